/*
 * Draws a detail panel for whatever market entry the supplier returns at render time, and lets the
 * mouse wheel scroll its lower text block. render clips to the panel and paints the background. It
 * then either draws a centred placeholder or calls renderItemFocus. renderItemFocus stacks the
 * icon, name, modifier lines, quantity, divider, stats and description from top to bottom by
 * advancing one running y coordinate. renderDescription stores how far its text overflowed in
 * maxScroll, which mouseScrolled uses as its upper clamp, so the scroll limit always comes from
 * the last drawn frame.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.marketplace.gui.ItemDisplayUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Item focus panel for the selected market entry.
 * - Dark panel with subtle depth cues
 * - Order: icon > name and modifiers > availability > stats > price and description
 */
public class ItemFocusWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Font font;
    /**
     * Queried on every render call; a null result is drawn as the empty placeholder.
     */
    private final Supplier<MarketEntryView> selectedItemSupplier;

    // Palette
    private static final int PANEL_SURFACE = 0xFF3A3F47;  // Desaturated graphite
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;  // Directional light suggestion
    private static final int INNER_SHADOW_TOP = 0x40000000;  // Inset depth hint

    private static final int TEXT_PRIMARY = 0xFFFFFFFF;    // White
    private static final int TEXT_SECONDARY = 0xFFAAAAAA;  // Gray
    private static final int DIVIDER = 0xFF555555;         // Structure
    

    // Layout constants
    private static final int FOCUS_PAD = 12;
    /**
     * Matches a 16px item drawn at the 3x scale in renderItemFocus; the glow and the gap below the
     * icon are sized from this, so changing the scale alone would misalign them.
     */
    private static final int ICON_RENDER_SIZE = 48;
    private static final int ICON_SIZE = 48;  // 16 * 3 = 48
    private static final int TOP_SECTION_HEIGHT = 80;
    private static final int PADDING = 12;
    private static final int NAME_SPACING = 10;
    private static final int AVAILABILITY_SPACING = 6;
    private static final int DIVIDER_SPACING = 8;
    private static final int STATS_LINE_SPACING = 10;
    
    /**
     * Pixels the description block is shifted up. mouseScrolled keeps it within 0..maxScroll, and
     * reset() sets it back to 0.
     */
    private int scrollOffset = 0;
    /** How far the last drawn description overflowed its area; 0 when it fits. */
    private int maxScroll = 0;

    public ItemFocusWidget(int x, int y, int width, int height, Font font, 
                          Supplier<MarketEntryView> selectedItemSupplier) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.selectedItemSupplier = selectedItemSupplier;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        MarketEntryView selected = selectedItemSupplier.get();
        
        // Clip to panel bounds
        gfx.enableScissor(x, y, x + width, y + height);
        
        // Panel background
        gfx.fill(x, y, x + width, y + height, PANEL_SURFACE);
        
        // Top highlight - subtle light source from above
        gfx.fill(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        
        // Inner shadow - suggests depth
        gfx.fill(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);
        
        // Empty state
        if (selected == null || selected.isEmpty()) {
            String emptyText = "Select an item";
            int textWidth = font.width(emptyText);
            // Subtracting 4 from the vertical midpoint shifts the text up by about half a text
            // line, so the line sits centred.
            gfx.drawString(font, emptyText, x + (width - textWidth) / 2, y + height / 2 - 4, 
                    TEXT_SECONDARY, false);
            // The scissor from above is popped on this early return too, so later drawing is not
            // left clipped to the panel.
            gfx.disableScissor();
            return;
        }

        // Render item focus
        renderItemFocus(gfx, selected);
        
        gfx.disableScissor();
    }

    private void renderItemFocus(GuiGraphics gfx, MarketEntryView entry) {
        // Content starts 12 + 8 = 20px below the panel top.
        int currentY = y + PADDING + DIVIDER_SPACING;
        
        // 1. Enlarged icon - centered
        ItemStack stack = entry.getDisplayStack();
        int iconX = x + (width - ICON_RENDER_SIZE) / 2;
        int iconY = currentY;

        // The glow is filled before the item is rendered, so it sits behind the icon.
        Integer rarityColor = extractRarityColor(stack);
        if (rarityColor != null) {
            int glowCenterX = iconX + ICON_RENDER_SIZE / 2;
            int glowCenterY = iconY + ICON_RENDER_SIZE / 2;
            renderRadialGlow(gfx, glowCenterX, glowCenterY, ICON_RENDER_SIZE, rarityColor, 0.35f);
        }

        // The push/pop pair keeps the 3x scale from applying to the text drawn afterwards;
        // rendering at 0,0 in the scaled space puts the item's corner at iconX, iconY.
        gfx.pose().pushPose();
        gfx.pose().translate(iconX, iconY, 0);
        gfx.pose().scale(3f, 3f, 1f);  // 3x scale
        gfx.renderItem(stack, 0, 0);
        gfx.pose().popPose();
        
        // Moves past the icon and the name gap: 48 + 10 = 58px.
        currentY += ICON_RENDER_SIZE + NAME_SPACING;
        
        // 2. Item name
        Component displayName = ItemDisplayUtil.getDisplayName(stack);
        gfx.drawString(font, displayName, x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 20;

        // Modifier lines
        List<Component> modifierLines = ItemDisplayUtil.buildModifierLines(stack, 3);
        // Each modifier line takes one 10px stats step.
        for (Component line : modifierLines) {
            gfx.drawString(font, line, x + PADDING, currentY, TEXT_SECONDARY, false);
            currentY += STATS_LINE_SPACING;
        }
        // The extra 4px gap is added only when at least one modifier line was drawn.
        if (!modifierLines.isEmpty()) {
            currentY += 4;
        }
        
        // 3. Availability - secondary metadata
        String qtyText = entry.getAvailableQty() + " available";
        gfx.drawString(font, qtyText, x + PADDING, currentY, TEXT_SECONDARY, false);
        // Leaves 6 + 16 = 22px between the quantity line and the divider.
        currentY += AVAILABILITY_SPACING + 16;
        
        // Divider
        gfx.fill(x + PADDING, currentY, x + width - PADDING, currentY + 1, DIVIDER);
        currentY += DIVIDER_SPACING;
        
        // 4. Type-specific stats
        currentY = renderEnhancedItemStats(gfx, stack, x + PADDING, currentY);
        
        // 5. Description section
        int descAreaY = currentY;
        // Whatever height the earlier sections left, minus bottom padding; this can come out zero
        // or negative when those sections fill the panel.
        int descAreaHeight = y + height - currentY - PADDING;
        
        renderDescription(gfx, entry, x + PADDING, descAreaY, width - PADDING * 2, descAreaHeight);
    }
    
    /**
     * Draws only the stats that the extracted stats flag as present, one 10px line each. It
     * returns the next free y plus one spare line, e.g. damage and durability present gives startY
     * + 30.
     */
    private int renderEnhancedItemStats(GuiGraphics gfx, ItemStack stack, int startX, int startY) {
        int currentY = startY;
        ItemDisplayUtil.ItemStats stats = ItemDisplayUtil.extractStats(stack);
        
        // Attack damage
        if (stats.hasDamage) {
            // String.format uses the default locale, so the decimal separator follows it.
            gfx.drawString(font, "Attack Damage: " + String.format("%.1f", stats.damage), 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // Attack speed
        if (stats.hasAttackSpeed) {
            gfx.drawString(font, "Attack Speed: " + String.format("%.1f", stats.attackSpeed), 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // Armor
        if (stats.hasArmor) {
            gfx.drawString(font, "Armor: " + stats.armor, 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // Toughness (for armor)
        if (stats.hasToughness && stats.toughness > 0) {
            // Toughness is skipped when it is zero even if the flag is set.
            gfx.drawString(font, "Toughness: " + String.format("%.1f", stats.toughness), 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // Durability with color feedback
        if (stats.hasDurability) {
            float durabilityPercent = (float) stats.durability / stats.maxDurability;
            int color = TEXT_PRIMARY;
            // The thresholds are exclusive: 100/400 = 0.25 is orange, 99/400 is red, and 200/400 =
            // 0.5 stays white.
            if (durabilityPercent < 0.25f) {
                color = 0xFFFF5555; // Red
            } else if (durabilityPercent < 0.5f) {
                color = 0xFFFFAA00; // Orange
            }
            gfx.drawString(font, "Durability: " + stats.durability + "/" + stats.maxDurability, 
                startX, currentY, color, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // The spare line spacing separates the stats from the description area.
        return currentY + STATS_LINE_SPACING;
    }

    private void renderDescription(GuiGraphics gfx, MarketEntryView entry, 
            int descX, int descY, int descWidth, int descHeight) {
        // Clip description area for scrolling
        gfx.enableScissor(descX, descY, descX + descWidth, descY + descHeight);

        // Text starts scrollOffset pixels above the area, and the scissor hides lines that move
        // above descY.
        int currentY = descY - scrollOffset;
        ItemStack stack = entry.getDisplayStack();

        // Price
        String priceText = "Price: " + entry.getPrice() + " credits";
        gfx.drawString(font, priceText, descX, currentY, TEXT_PRIMARY, false);
        // Lines advance 12px, except the 10px step between the enchantment header and its count.
        currentY += 12;

        // Enchantments
        ItemEnchantments enchantments = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (!enchantments.isEmpty()) {
            gfx.drawString(font, "Enchantments:", descX, currentY, TEXT_SECONDARY, false);
            currentY += 10;

            // Only the number of enchantments is shown, not their names or levels.
            String enchText = "  " + enchantments.size() + " enchantment(s)";
            gfx.drawString(font, enchText, descX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
        }

        // Durability
        if (stack.isDamageableItem()) {
            // Remaining durability is max minus damage taken, e.g. max 250 with 40 damage shows
            // 210 / 250.
            int durability = stack.getMaxDamage() - stack.getDamageValue();
            int maxDurability = stack.getMaxDamage();
            String durText = "Durability: " + durability + " / " + maxDurability;
            gfx.drawString(font, durText, descX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
        }

        // Stack size
        if (stack.getMaxStackSize() > 1) {
            String stackText = "Max Stack: " + stack.getMaxStackSize();
            gfx.drawString(font, stackText, descX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
        }

        // currentY + scrollOffset is where the text would end unscrolled; subtracting the area's
        // bottom gives the overflow. For example, descY 200, height 30 and four 12px lines end at
        // 248, so maxScroll is 18.
        maxScroll = Math.max(0, currentY + scrollOffset - descY - descHeight);
        // Pops this clip so the panel clip set in render applies again.
        gfx.disableScissor();
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The hit test covers the whole panel with inclusive edges, not just the description area.
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            // Positive deltaY lowers the offset, and each unit of delta moves 10px. The int cast
            // truncates, so a delta under 0.1 moves nothing. The result stays within 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) (deltaY * 10)));
            return true;
        }
        return false;
    }

    /**
     * Only the offset is cleared; maxScroll is recomputed on the next render.
     */
    public void reset() {
        scrollOffset = 0;
    }

    /**
     * Prefers an explicit colour on the item's hover name and falls back to the rarity's
     * formatting colour. A null result means the icon gets no glow.
     */
    private Integer extractRarityColor(ItemStack stack) {
        TextColor nameColor = stack.getHoverName().getStyle().getColor();
        if (nameColor != null) {
            return nameColor.getValue();
        }

        ChatFormatting rarityFormatting = stack.getRarity().color();
        if (rarityFormatting != null && rarityFormatting.getColor() != null) {
            return rarityFormatting.getColor();
        }

        return null;
    }

    /**
     * Fills five concentric translucent squares, widest and most opaque first, so the centre
     * collects every layer. For size 48 and intensity 0.35, layer 5 is 72px at alpha 89, layer 4
     * is 67px at alpha 57, and layer 1 is 52px at alpha 3.
     */
    private void renderRadialGlow(GuiGraphics gfx, int centerX, int centerY, int size, int color, float intensity) {
        // Drops any alpha in the incoming colour so the computed per-layer alpha replaces it.
        int rgb = color & 0xFFFFFF;
        int steps = 5;

        for (int i = steps; i > 0; i--) {
            float progress = (float) i / steps;
            int layerSize = (int) (size * (1f + progress * 0.5f));
            int alpha = (int) (intensity * progress * progress * 255);
            // Keeps alpha within one byte so the shift cannot spill into other bits.
            alpha = Math.min(255, Math.max(0, alpha));
            int layerColor = (alpha << 24) | rgb;

            // Integer halving loses a pixel on odd sizes: 67 becomes 33 per side, 66px wide.
            int halfSize = layerSize / 2;
            gfx.fill(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize, layerColor);
        }
    }
}
