package com.example.examplemod.marketplace.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * UI widget for displaying category filtering with icons.
 * An icon-based left rail filter.
 *
 * Features:
 * - Item-graphic icons for each category
 * - Hover tooltips with category names
 * - Hover glow and active state accent bar on left
 */
public class CategoryIconRail {
    /**
     * Declaration order sets the top-to-bottom order on the rail and in click hit-testing.
     */
    public enum Category {
        ALL("All", Items.CHEST),
        COMBAT("Combat", Items.DIAMOND_SWORD),
        TOOLS("Tools", Items.DIAMOND_PICKAXE),
        MATERIALS("Materials", Items.IRON_INGOT),
        MAGIC("Magic", Items.ENCHANTED_BOOK),
        TECH("Tech", Items.REDSTONE),
        MISC("Misc", Items.MINECART);

        public final String label;
        public final ItemStack icon;

        Category(String label, ItemLike item) {
            this.label = label;
            // One stack per category, built once at class load and shared by every rail.
            this.icon = new ItemStack(item);
        }
    }

    // Dimensions
    private final int x, y, width, height;
    private final Font font;
    private final Consumer<Category> onCategorySelected;

    // State
    private Category activeCategory = Category.ALL;
    private Category hoveredCategory = null;

    // Layout
    private static final int ICON_SIZE = 28;
    /**
     * Each row takes 28 + 8 = 36 px, so seven categories need 6 + 7 * 36 - 8 = 250 px. Rows past
     * the rail height are clipped.
     */
    private static final int ICON_SPACING = 8;
    private static final int PADDING = 6;
    private static final int ACCENT_BAR_WIDTH = 3;

    // Colors - Premium Surface Design
    private static final int PANEL_SURFACE = 0xFF3A3F47; // Solid surface: dark slate, distinct from canvas
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF; // Subtle light highlight on top border
    private static final int INNER_SHADOW_TOP = 0x40000000; // Thin inner shadow under top highlight
    private static final int HOVER_GLOW = 0x30FFFFFF;
    private static final int ACCENT_BAR = 0xFFFFD700; // Gold accent bar on left

    public CategoryIconRail(int x, int y, int width, int height, Font font,
                           Consumer<Category> onCategorySelected) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.onCategorySelected = onCategorySelected;
    }

    /**
     * Render the category icon rail.
     *
     * @param gfx GuiGraphics context
     * @param mouseX Mouse X position
     * @param mouseY Mouse Y position
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        // Confines all rail drawing to its bounds. It must be disabled before returning, or later
        // drawing stays clipped.
        gfx.enableScissor(x, y, x + width, y + height);

        // Control Surface background - Premium solid surface design
        gfx.fill(x, y, x + width, y + height, PANEL_SURFACE);

        // Top highlight border - subtle light rim
        gfx.fill(x, y, x + width, y + 1, TOP_HIGHLIGHT);

        // Inner shadow under highlight - thin depth separator
        gfx.fill(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        // Cleared each frame and set again by renderCategoryIcon, so renderTooltip only shows
        // something after a render in the same frame.
        hoveredCategory = null;
        int currentY = y + PADDING;

        for (Category category : Category.values()) {
            renderCategoryIcon(gfx, category, currentY, mouseX, mouseY);
            currentY += ICON_SIZE + ICON_SPACING;
        }

        gfx.disableScissor();
    }

    /**
     * Render a single category icon.
     */
    private void renderCategoryIcon(GuiGraphics gfx, Category category, int iconY,
                                    int mouseX, int mouseY) {
        // With the 30 px rail from MarketLayout, (30 - 28) / 2 puts the icon 1 px in from the rail
        // edge.
        int iconX = x + (width - ICON_SIZE) / 2;

        // The hover test ignores the scissor, so an icon clipped off the bottom still reacts to
        // the mouse.
        boolean isHovered = mouseX >= iconX && mouseX < iconX + ICON_SIZE &&
                          mouseY >= iconY && mouseY < iconY + ICON_SIZE;

        boolean isActive = category == activeCategory;

        // Track hovered category for tooltip rendering
        if (isHovered) {
            hoveredCategory = category;
        }

        // Hover glow (subtle)
        if (isHovered) {
            gfx.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, HOVER_GLOW);
        }

        // Active state: accent bar on left
        if (isActive) {
            // The bar covers x + 2 to x + 5, overlapping the left edge of the icon cell on a 30 px
            // rail.
            gfx.fill(x + 2, iconY, x + 2 + ACCENT_BAR_WIDTH, iconY + ICON_SIZE, ACCENT_BAR);
        }

        // Render item icon
        int itemX = iconX + (ICON_SIZE - 16) / 2;
        // Items are 16 px, so an offset of (28 - 16) / 2 = 6 centres them in the cell.
        int itemY = iconY + (ICON_SIZE - 16) / 2;
        gfx.renderItem(category.icon, itemX, itemY);
    }

    /**
     * Render tooltip for hovered category (call after main render).
     */
    public void renderTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (hoveredCategory != null) {
            // Placed at an offset from the cursor and moved only against the right and bottom
            // screen edges, leaving a 4 px margin.
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY + 8;

            // Get game window for screen bounds (using Minecraft's window)
            Minecraft mc = Minecraft.getInstance();
            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int screenHeight = mc.getWindow().getGuiScaledHeight();

            Component text = Component.literal(hoveredCategory.label);
            int tooltipWidth = font.width(text) + 8;
            // A fixed height estimate for a single-line tooltip.
            int tooltipHeight = 18;

            // Keep tooltip within screen bounds
            if (tooltipX + tooltipWidth > screenWidth) {
                tooltipX = screenWidth - tooltipWidth - 4;
            }
            if (tooltipY + tooltipHeight > screenHeight) {
                tooltipY = screenHeight - tooltipHeight - 4;
            }

            // Move to front and disable depth test for overlay
            gfx.pose().pushPose();
            // Lifting to z 500 with depth testing off makes the tooltip draw over item icons. The
            // push/pop and disable/enable calls must stay paired.
            gfx.pose().translate(0.0F, 0.0F, 500.0F);
            RenderSystem.disableDepthTest();
            gfx.renderTooltip(font, text, tooltipX, tooltipY);
            RenderSystem.enableDepthTest();
            gfx.pose().popPose();
        }
    }

    /**
     * Handle mouse click on category icon.
     *
     * @return true if a category was clicked and selected
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button 0 is the left mouse button.
        if (button != 0) return false; // Only left-click

        int currentY = y + PADDING;

        for (Category category : Category.values()) {
            // Must use the same start Y, step and centred X as render, or clicks hit a different
            // icon than the one shown.
            int iconX = x + (width - ICON_SIZE) / 2;

            if (mouseX >= iconX && mouseX < iconX + ICON_SIZE &&
                mouseY >= currentY && mouseY < currentY + ICON_SIZE) {
                // Set before the callback so the callback sees the new category. Clicking the
                // active icon again still fires it.
                activeCategory = category;
                onCategorySelected.accept(category);
                return true;
            }

            currentY += ICON_SIZE + ICON_SPACING;
        }

        return false;
    }

    /**
     * Get the currently active category.
     */
    public Category getActiveCategory() {
        return activeCategory;
    }

    /**
     * Set the active category programmatically.
     */
    public void setActiveCategory(Category category) {
        // Does not notify onCategorySelected.
        this.activeCategory = category;
    }
}
