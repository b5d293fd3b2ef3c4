package com.example.examplemod.marketplace.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A styled tab button for the Marketplace GUI.
 */
public class TabButton extends Button {
    /**
     * Fixed at construction, so switching tabs means building new buttons.
     */
    private final boolean selected;

    public TabButton(int x, int y, int width, int height, Component message, boolean selected, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.selected = selected;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Selected takes priority over hover, and a selected tab keeps white text even when it is
        // inactive.
        boolean hovered = this.isHovered;

        // Background color based on state
        int bg = selected ? MarketTheme.TAB_SELECTED :
                 hovered  ? MarketTheme.TAB_HOVER :
                            MarketTheme.TAB_INACTIVE;

        // Border color
        int border = selected ? 0xFF74A7FF : MarketTheme.PANEL_BORDER;

        // Text color
        int text = selected ? MarketTheme.TEXT_PRIMARY :
                   this.active ? MarketTheme.TEXT_SECONDARY :
                                 MarketTheme.TEXT_MUTED;
        int x0 = getX();
        int y0 = getY();
        int x1 = x0 + width;
        int y1 = y0 + height;

        // Draw border
        g.fill(x0, y0, x1, y1, border);

        // Draw background (1px inset = border thickness)
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, bg);

        // Extend background over the bottom border if selected
        if (selected) {
            // Covers the bottom border row and one pixel below it, so the selected tab merges into
            // the content beneath.
            g.fill(x0 + 1, y1 - 1, x1 - 1, y1 + 1, bg);
        }

        // Center text vertically and horizontally
        Font font = Minecraft.getInstance().font;
        // A label wider than the tab gets a negative offset and spills past both edges.
        int labelX = x0 + (width - font.width(getMessage())) / 2;
        // Assumes 8 px tall text. Example: an 18 px tab puts the text 5 px down.
        int labelY = y0 + (height - 8) / 2;
        // The final false disables the text shadow.
        g.drawString(font, getMessage(), labelX, labelY, text, false);
    }
}
