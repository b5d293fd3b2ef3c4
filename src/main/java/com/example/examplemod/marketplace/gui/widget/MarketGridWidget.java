package com.example.examplemod.marketplace.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;

/**
 * Center market grid.
 * - Scrollable grid of market entries
 * - Flat panel with subtle structure
 * - Amber highlight for the selected entry
 */
public class MarketGridWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int cellSize;
    private final int columns;
    
    private final Font font;
    private static final int CELL_PADDING = 4;
    private final Consumer<MarketEntryView> onSelect;
    private final Supplier<List<MarketEntryView>> entriesSupplier;
    
    /**
     * Index of the first visible row. render, mouseScrolled and setScrollRow keep it within
     * 0..max(0, totalRows - rowsVisible).
     */
    private int scrollRow = 0;
    /**
     * Matched by identity in render, so the amber highlight only shows while the supplier keeps
     * returning this same instance.
     */
    private MarketEntryView selected = null;
    private MarketEntryView hovered = null;
    /**
     * Replaced from the supplier on every render, so a list given to setEntries only lasts until
     * the next frame. The click and scroll handlers use whatever the last render fetched.
     */
    private List<MarketEntryView> entries = new ArrayList<>();
    
    // Palette
    private static final int BACKGROUND = 0xFF2D2D2D;         // Darkest base
    private static final int PANEL_SURFACE = 0xFF3A3F47;      // Desaturated graphite
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;      // Directional light from above
    private static final int INNER_SHADOW_TOP = 0x40000000;   // Inset depth at top edge

    private static final int SLOT_BG = 0xFF4A5568;            // Cell background
    private static final int SLOT_BORDER_DEFAULT = 0x20FFFFFF; // Visible borders for structure
    private static final int SLOT_BORDER_HOVER = 0x80FFFFFF; // Soft highlight
    private static final int HOVER_OVERLAY = 0x20FFFFFF;      // Very faint hover tint
    private static final int SELECTED_BORDER = 0xFFFFD700;    // Amber

    private static final int SELECTED_GLOW = 0x40FFD700;      // Faint amber glow
    private static final int INNER_SHADOW = 0x40000000;       // Inner depth (top dark)
    private static final int INNER_HIGHLIGHT = 0x20FFFFFF;    // Inner light (bottom faint)
    
    public MarketGridWidget(int x, int y, int width, int height, int cellSize, 
                           int columns, Consumer<MarketEntryView> onSelect, 
                           Supplier<List<MarketEntryView>> entriesSupplier, Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cellSize = cellSize;
        this.columns = columns;
        this.onSelect = onSelect;
        this.entriesSupplier = entriesSupplier;
        this.font = font;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Refresh entries
        entries = entriesSupplier.get();
        
        // Clip to panel bounds to prevent overflow
        gfx.enableScissor(x, y, x + width, y + height);
        
        // Background - dark graphite base
        gfx.fill(x, y, x + width, y + height, PANEL_SURFACE);
        
        // Top highlight - light source from above
        gfx.fill(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        
        // Inner shadow - depth cue at top edge
        gfx.fill(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);
        
        int padding = CELL_PADDING;
        // Only whole rows that fit inside the padding count; rows step cellSize + 2. For example,
        // height 200, padding 4 and cellSize 24 give (200 - 8) / 26 = 7 rows.
        int rowsVisible = (height - padding * 2) / (cellSize + 2);
        int totalRows = (int) Math.ceil((double) entries.size() / columns);
        // The supplier may return fewer entries than when the grid was scrolled, e.g. after filtering.
        scrollRow = Math.max(0, Math.min(scrollRow, totalRows - rowsVisible));
        
        // Cleared every frame and set only when a drawn cell is under the mouse, so it is null
        // once the pointer leaves the grid.
        hovered = null;
        
        // Render grid cells
        int startIndex = scrollRow * columns;
        int maxVisibleSlots = rowsVisible * columns;
        int endIndex = Math.min(entries.size(), startIndex + maxVisibleSlots);
        for (int i = startIndex; i < endIndex; i++) {
            int gridIndex = i - startIndex;
            int row = gridIndex / columns;
            int col = gridIndex % columns;
            
            if (row >= rowsVisible) break;
            
            int cellX = x + padding + col * (cellSize + 2); // 2px spacing for separation
            int cellY = y + padding + row * (cellSize + 2);
            
            MarketEntryView entry = entries.get(i);
            
            // Slots are cellSize - 4 wide and cells step cellSize + 2, so the 6px between slots
            // never hovers or clicks.
            int slotSize = cellSize - 4; // Slightly smaller than the cell

            // Check hover and selection state
            boolean isHovered = mouseX >= cellX && mouseX < cellX + slotSize &&
                               mouseY >= cellY && mouseY < cellY + slotSize;
            boolean isSelected = (entry == selected);
            
            if (isHovered) hovered = entry;
            
            // Render cell structure (slot background, bevels, borders, highlights)
            renderCell(gfx, entry, cellX, cellY, isHovered, isSelected);
        }
        
        gfx.disableScissor();
    }

    /**
     * The arguments are not used. This returns the entry found by the last render.
     */
    public MarketEntryView getHoveredEntry(int mouseX, int mouseY) {
        // Hovered field is updated during render
        return hovered;
    }

    /**
     * Reads hovered from the last render, so it belongs after render in the same frame.
     */
    public void renderHoverLabel(GuiGraphics gfx, int mouseX, int mouseY) {
        if (hovered == null || hovered.isEmpty()) return;

        ItemStack stack = hovered.getDisplayStack();
        Component displayName = stack.getHoverName();

        Font font = Minecraft.getInstance().font;

        // Position tooltip near mouse
        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        int tooltipX = mouseX + 10;
        int tooltipY = mouseY + 8;
        int tooltipWidth = font.width(displayName) + 8;
        int tooltipHeight = 18;

        // Pulls the box back to 4px inside the screen edge. For example, on a 320-wide screen a
        // 100px label at x 250 moves to 216.
        if (tooltipX + tooltipWidth > screenWidth) {
            tooltipX = screenWidth - tooltipWidth - 4;
        }
        if (tooltipY + tooltipHeight > screenHeight) {
            tooltipY = screenHeight - tooltipHeight - 4;
        }

        gfx.pose().pushPose();
        // The Z of 500 lifts the label above item models, which render with depth.
        gfx.pose().translate(0.0F, 0.0F, 500.0F); // Above everything

        // Disable depth test so the tooltip renders on top of items
        RenderSystem.disableDepthTest();

        // Vanilla tooltip rendering
        gfx.renderTooltip(font, displayName, tooltipX, tooltipY);

        // Re-enable depth test
        RenderSystem.enableDepthTest();

        gfx.pose().popPose();
    }

    private void renderCell(GuiGraphics gfx, MarketEntryView entry, int cellX, int cellY, 
                           boolean isHovered, boolean isSelected) {
        int slotSize = cellSize - 4;
        
        // 1. Slot background
        gfx.fill(cellX, cellY, cellX + slotSize, cellY + slotSize, SLOT_BG);
        
        // 2. Soft bevel - top shadow, bottom highlight
        gfx.fill(cellX, cellY, cellX + slotSize, cellY + 1, INNER_SHADOW);  // Top
        gfx.fill(cellX, cellY + slotSize - 1, cellX + slotSize, cellY + slotSize, INNER_HIGHLIGHT);  // Bottom
        
        // 3. Border - state indicator
        int borderColor;
        if (isSelected) {
            borderColor = SELECTED_BORDER;
        } else if (isHovered) {
            borderColor = SLOT_BORDER_HOVER;
        } else {
            borderColor = SLOT_BORDER_DEFAULT;
        }
        
        // Top and bottom borders
        gfx.fill(cellX, cellY, cellX + slotSize, cellY + 2, borderColor);
        gfx.fill(cellX, cellY + slotSize - 2, cellX + slotSize, cellY + slotSize, borderColor);
        // Left and right borders
        gfx.fill(cellX, cellY, cellX + 2, cellY + slotSize, borderColor);
        gfx.fill(cellX + slotSize - 2, cellY, cellX + slotSize, cellY + slotSize, borderColor);
        
        // 4. Selected state - soft glow
        if (isSelected) {
            // Subtle glow around selected slot
            gfx.fill(cellX - 2, cellY - 2, cellX + slotSize + 2, cellY, SELECTED_GLOW);
            gfx.fill(cellX - 2, cellY + slotSize, cellX + slotSize + 2, cellY + slotSize + 2, SELECTED_GLOW);
            gfx.fill(cellX - 2, cellY, cellX, cellY + slotSize, SELECTED_GLOW);
            gfx.fill(cellX + slotSize, cellY, cellX + slotSize + 2, cellY + slotSize, SELECTED_GLOW);
        }
        
        // 5. Hover overlay (very faint)
        if (isHovered && !isSelected) {
            gfx.fill(cellX + 2, cellY + 2, cellX + slotSize - 2, cellY + slotSize - 2, HOVER_OVERLAY);
        }

        // 5.5. Rarity glow behind the item
        if (!entry.isEmpty()) {
            Integer rarityColor = extractRarityColor(entry.getDisplayStack());
            if (rarityColor != null) {
                float intensity = isSelected ? 0.25f : (isHovered ? 0.25f : 0.10f); // Stronger when selected or hovered
                int glowCenterX = cellX + slotSize / 2;
                int glowCenterY = cellY + slotSize / 2;
                // The glow is kept smaller than the slot. For example, a 20px slot gives 12, and
                // the outer layer is 12 * 1.4 = 16px, still inside the slot.
                int glowSize = slotSize - 8; // Smaller than slot
                renderRadialGlow(gfx, glowCenterX, glowCenterY, glowSize, rarityColor, intensity);
            }
        }

        // 6. Item icon
        if (!entry.isEmpty()) {
            // Calculate icon size - fit within slot
            int padding = 2;
            int desiredIconSize = slotSize - padding * 2;
            // For example, a 20px slot gives 16 and scale 1.0. A 30px slot is capped at 20 (scale
            // 1.25). A 14px slot would give 10, which is raised to 14.
            int iconSize = Math.max(14, Math.min(20, desiredIconSize)); // clamp between 14 and 20

            float scale = iconSize / 16f;

            // Center the scaled icon
            int iconX = cellX + (slotSize - iconSize) / 2;
            int iconY = cellY + (slotSize - iconSize) / 2;
            
            gfx.pose().pushPose();
            gfx.pose().translate(iconX, iconY, 0);
            gfx.pose().scale(scale, scale, 1.0f);
            gfx.renderItem(entry.getDisplayStack(), 0, 0);
            gfx.pose().popPose();
        }
    }

    // Extract rarity color from the item name color, falling back to vanilla rarity
    private Integer extractRarityColor(ItemStack stack) {
        // Check for explicit color in the item name
        TextColor nameColor =
            stack.getHoverName().getStyle().getColor();

        if (nameColor != null) {
            return nameColor.getValue();
        }

        // Fallback: check vanilla rarity
        ChatFormatting rarityFormatting =
            stack.getRarity().color();

        if (rarityFormatting != null && rarityFormatting.getColor() != null) {
            return rarityFormatting.getColor();
        }

        return null;
    }

    // Radial glow centered behind item, tinted with the rarity color
    private void renderRadialGlow(GuiGraphics gfx, int centerX, int centerY, int size, int color, float intensity) {
        // Keeps only the RGB bits so the computed alpha can be OR'd into the top byte.
        int rgb = color & 0xFFFFFF;
        int steps = 4;

        // Draw multiple concentric layers for gradient effect
        for (int i = steps; i > 0; i--) {
            float progress = (float) i / steps;
            int layerSize = (int) (size * (1f + progress * 0.4f)); // slight outward growth

            int alpha = (int) (intensity * progress * progress * 255); // quadratic falloff
            alpha = Math.min(255, Math.max(0, alpha));
            int layerColor = (alpha << 24) | rgb;

            // Draw centered square
            int halfSize = layerSize / 2;
            gfx.fill(centerX - halfSize, centerY - halfSize,
                    centerX + halfSize, centerY + halfSize, layerColor);
        }
    }

    /**
     * Only the left button selects. The loop repeats render's geometry against the entries it last
     * fetched, so hits match the cells on screen. Empty entries return false so the click can go
     * to other handlers.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        
        int rowsVisible = (height - CELL_PADDING * 2) / (cellSize + 2);
        int startIndex = scrollRow * columns;
        int endIndex = Math.min(entries.size(), (scrollRow + rowsVisible) * columns);
        for (int i = startIndex; i < endIndex; i++) {
            int gridIndex = i - startIndex;
            int row = gridIndex / columns;
            int col = gridIndex % columns;
            int cellX = x + CELL_PADDING + col * (cellSize + 2);
            int cellY = y + CELL_PADDING + row * (cellSize + 2);
            int slotSize = cellSize - 4;
            if (mouseX >= cellX && mouseX < cellX + slotSize &&
                mouseY >= cellY && mouseY < cellY + slotSize) {
                MarketEntryView entry = entries.get(i);
                if (!entry.isEmpty()) {
                    selected = entry;
                    onSelect.accept(entry);
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * The mouse position is not checked. Returns false when all rows fit, leaving the event to
     * other handlers. For example, 23 entries in 5 columns is 5 rows; with 4 visible the maximum
     * scroll is 1.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int padding = CELL_PADDING;
        int rowsVisible = (height - padding * 2) / (cellSize + 2);
        int totalRows = (int) Math.ceil((double) entries.size() / columns);
        int maxScroll = Math.max(0, totalRows - rowsVisible);
        if (maxScroll > 0) {
            // Positive scrollY moves toward the top. The int cast truncates, so a delta below 1
            // scrolls nothing.
            scrollRow = Math.max(0, Math.min(maxScroll, scrollRow - (int) scrollY));
            return true;
        }
        return false;
    }

    public void setEntries(List<MarketEntryView> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public MarketEntryView getSelected() {
        return selected;
    }

    /**
     * onSelect is not called here, so listeners keep the last selected entry.
     */
    public void clearSelection() {
        selected = null;
    }

    /**
     * Clamped to the same range as scrolling, so a value out of range lands on the nearest valid
     * row.
     */
    public void setScrollRow(int row) {
        int padding = CELL_PADDING;
        int rowsVisible = (height - padding * 2) / (cellSize + 2);
        int totalRows = (int) Math.ceil((double) entries.size() / columns);
        int maxScroll = Math.max(0, totalRows - rowsVisible);
        scrollRow = Math.max(0, Math.min(maxScroll, row));
    }

    public int getScrollRow() {
        return scrollRow;
    }

    public int getTotalRows() {
        return (int) Math.ceil((double) entries.size() / columns);
    }

    public int getVisibleRows() {
        int padding = CELL_PADDING;
        return (height - padding * 2) / (cellSize + 2);
    }
}
