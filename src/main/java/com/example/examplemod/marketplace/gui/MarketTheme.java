package com.example.examplemod.marketplace.gui;

/**
 * Consistent color scheme for the Marketplace GUI.
 * Uses alpha-channel values for overlays and highlights.
 */
public class MarketTheme {
    // Backgrounds and panels
    public static final int PANEL_BG = 0xFF2A2F38;        // Dark slate panel
    /**
     * All colours are 0xAARRGGBB. FF-prefixed values are opaque, and lower top bytes blend with
     * whatever is drawn beneath.
     */
    public static final int PANEL_BORDER = 0xFF404552;    // Subtle border
    public static final int PANEL_SHADOW = 0x60000000;    // Drop shadow (alpha 0x60 = 38%)
    /**
     * Alpha 0x30 is about 19%.
     */
    public static final int PANEL_HIGHLIGHT = 0x30FFFFFF; // Subtle top highlight

    // Tabs
    public static final int TAB_SELECTED = 0xFF3C82FF;    // Bright blue when active
    public static final int TAB_INACTIVE = 0xFF343A44;    // Dark gray when inactive
    public static final int TAB_HOVER = 0xFF4C5866;       // Lighter slate gray on hover

    // Text
    public static final int TEXT_PRIMARY = 0xFFFFFFFF;    // White
    public static final int TEXT_SECONDARY = 0xFFE6E6E6;  // Light gray
    public static final int TEXT_MUTED = 0xFFAAAAAA;      // Muted gray
    public static final int TEXT_SUCCESS = 0xFF4CAF50;    // Green
    public static final int TEXT_ERROR = 0xFFF44336;      // Red

    // Rows and cells
    public static final int ROW_EVEN = 0x20FFFFFF;        // Low alpha for zebra striping
    /**
     * Zebra rows: 0x20 is about 12.5% white and 0x10 about 6%.
     */
    public static final int ROW_ODD = 0x10FFFFFF;         // Lower alpha
    public static final int ROW_HOVER = 0x40FFFFFF;       // White hover glow (25% alpha)
    public static final int ROW_SELECTED = 0x603C82FF;    // Blue selection with alpha

    // Buttons
    public static final int BUTTON_BG = 0xFF3C82FF;       // Same as tab selected
    /**
     * BUTTON_BG holds the same value as TAB_SELECTED; change both together to keep them matching.
     */
    public static final int BUTTON_HOVER = 0xFF5A9DFF;    // Bright highlight
    public static final int BUTTON_DISABLED = 0xFF666666; // Grayed out
    public static final int BUTTON_TEXT = 0xFFFFFFFF;     // White text

    // Slots
    public static final int SLOT_BG = 0xFF1A1F26;         // Nearly black slot background
    /**
     * Same value as PANEL_BORDER.
     */
    public static final int SLOT_BORDER = 0xFF404552;     // Subtle slot border
    public static final int SLOT_HOVER = 0xFF4C5866;      // Slate gray hover highlight
}
