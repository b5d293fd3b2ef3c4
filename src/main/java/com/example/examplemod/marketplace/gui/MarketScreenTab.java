package com.example.examplemod.marketplace.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Represents a content panel for a tab in the Marketplace GUI.
 * Each tab has its own subclass.
 *
 * Manages rendering within a fixed region and handles tab-specific input.
 */
public abstract class MarketScreenTab {
    /**
     * The bounds are final, so a tab must be recreated when the layout changes.
     */
    protected final int x; // Content area X
    protected final int y; // Content area Y
    protected final int width; // Content area width
    protected final int height; // Content area height
    protected final Font font;

    /**
     * Pixels scrolled down from the top. mouseScrolled never lets it go below 0.
     */
    protected int scrollOffset = 0;

    // Layout metrics
    protected static final int HEADER_HEIGHT = 14;
    protected static final int LINE_HEIGHT = 10;

    protected MarketScreenTab(int x, int y, int width, int height, Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
    }

    /**
     * Render this tab's content.
     * Called every frame while this tab is active.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw header background
        renderHeader(g);

        // Render tab-specific content
        renderContent(g, mouseX, mouseY, partialTick);
    }

    /**
     * Called when this tab is activated (selected).
     * Override to trigger data loading, updates, etc.
     */
    public void onTabActivated() {
        // Default: no-op
    }

    /**
     * Handle mouse clicks within this tab's content area.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false; // Default: not handled
    }

    /**
     * Handle keyboard input (for search filters, etc.).
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false; // Default: not handled
    }

    /**
     * Handle character input (for search filters, etc.).
     */
    public boolean charTyped(char codePoint, int modifiers) {
        return false; // Default: not handled
    }

    /**
     * Render the tab's header bar.
     */
    protected void renderHeader(GuiGraphics g) {
        // Header background (translucent dark overlay)
        int headerBg = 0x22000000;
        int headerBorder = 0xFF3E4552;

        // The header is inset 2 px on each side. The 1 px border under it ends at y +
        // HEADER_HEIGHT + 1, where body content can start.
        g.fill(x + 2, y, x + width - 2, y + HEADER_HEIGHT, headerBg);
        g.fill(x + 2, y + HEADER_HEIGHT, x + width - 2, y + HEADER_HEIGHT + 1, headerBorder);
    }

    /**
     * Render the tab's body content.
     * Subclasses override this.
     */
    protected abstract void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /**
     * Handle scroll wheel events.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves 10 px. A positive scrollY (wheel up) scrolls back toward the top.
        scrollOffset = (int) (scrollOffset - scrollY * 10.0);
        // Only the lower bound is enforced here.
        scrollOffset = Math.max(scrollOffset, 0);
        // Always consumes the event, even when the offset was already 0.
        return true;
    }
}
