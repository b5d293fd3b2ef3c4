/*
 * Client-side market tab that shows the player's own listings from a cache filled by server sync.
 * It merges listings that share item id, unit price and quantity into one row, and unlists a row's
 * listings after a confirmation dialog. renderContent asks the server for the list once per
 * activation, then each frame rebuilds the groups from the cache and draws the rows, the scrollbar
 * and the dialog. mouseScrolled and mouseClicked rebuild the same groups on their own. A row
 * button click records the chosen group and opens the dialog; while it is open, clicks go to
 * handleCancelDialogClick, which sends UnlistOrderC2S packets on confirm.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.RequestMyOrdersC2S;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.network.UnlistOrderC2S;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Geometry comes from the inherited x, y, width, height and font. Click handling recomputes the
 * same rectangles the render methods draw: row buttons are 50 by 28 and the dialog is 200 by 100.
 * A size changed on one side must be changed on the other, or clicks will land away from what is
 * drawn.
 */
public class MyOrdersTab extends MarketScreenTab {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Kept only for the LocalPlayer check in renderContent; any other Player type never sends the
     * order request.
     */
    private final Player player;
    
    // Layout constants
    private static final int ITEM_HEIGHT = 32;
    /**
     * Icons are 16 px inside 32 px rows; renderOrderRow centres them at (32 - 16) / 2 = 8 px below
     * the row top.
     */
    private static final int ITEM_ICON_SIZE = 16;
    
    // State for server-synced orders
    private boolean hasRequestedMyOrders = false;
    /**
     * Counted in grouped rows, not pixels. mouseScrolled moves it, renderContent pulls it back when
     * fewer groups are left, and opening the tab returns it to 0.
     */
    private int scrollOffset = 0;
    
    // Cancel confirmation dialog state
    private boolean showCancelDialog = false;
    /**
     * Copy of the chosen group's first order, or null. Together with showCancelDialog it decides
     * whether the dialog is drawn and whether clicks go to it. Its itemId, pricePerUnit and
     * quantity rebuild the group key each frame.
     */
    private CompoundTag selectedOrder = null;
    /**
     * Index into consolidatedOrders, or -1 when no row is selected. renderContent finds the
     * selected group again by its key each frame, since a resync can move it.
     */
    private int selectedOrderIndex = -1;
    
    // Consolidated orders from the last render, used by the cancel dialog
    private List<ConsolidatedOrder> consolidatedOrders = new ArrayList<>();
    
    /**
     * Passes geometry and font to the superclass before storing the player.
     */
    public MyOrdersTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font); // Call super first
        this.player = player;
    }
    
    /**
     * Runs when the tab is shown: the next renderContent sends a fresh request, and the list
     * starts at the first group.
     */
    @Override
    public void onTabActivated() {
        // Reset request flag to fetch fresh data
        hasRequestedMyOrders = false;
        scrollOffset = 0; // Reset scroll position
    }
    
    /**
     * Steps run in a fixed order each frame: send the request if due, group the cached orders,
     * relocate the selection, draw the count, stop early if nothing is listed, clamp the scroll
     * offset, and draw the visible rows and the scrollbar. The dialog is drawn last so it covers
     * the rows.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Request data if not already requested
        if (!hasRequestedMyOrders && player instanceof LocalPlayer) {
            // Sent at most once until the flag is reset. The cache is read on every frame
            // regardless, so the rows show whatever the cache already holds until the sync packet
            // updates it.
            PacketDistributor.sendToServer(new RequestMyOrdersC2S());
            hasRequestedMyOrders = true;
        }
        
        // Header
        gfx.drawString(font, "Your Active Orders", x + 4, y + 4, 0xFFFFFFFF, false);
        
        // Get data directly from cache each render
        ListTag rawOrdersList = SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();

        // Consolidate identical orders (same item, price, quantity)
        // Use LinkedHashMap to preserve order of first occurrence
        Map<String, ConsolidatedOrder> consolidatedMap = new LinkedHashMap<>();
        // The grouping key is itemId@price x quantity; filledQuantity and orderId are not part of
        // it. Example: two orders of minecraft:diamond at 10 for 5 and one at 12 for 5 give the
        // keys minecraft:diamond@10x5 and minecraft:diamond@12x5. That makes two rows, the first
        // holding 2 orders.
        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.getCompound(i);
            String itemId = orderTag.getString("itemId");
            long pricePerUnit = orderTag.getLong("pricePerUnit");
            long quantity = orderTag.getLong("quantity");

            // Create consolidation key: itemId@price x quantity
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;

            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                // Add this order to the existing consolidation
                existing.addOrder(orderTag);
            } else {
                // Create new consolidation
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }
        // The LinkedHashMap keeps groups in the order their first order appears in the cache, so
        // row order follows the cached list.
        consolidatedOrders = new ArrayList<>(consolidatedMap.values());
        // Rebuilds the selected group's key and finds its current position. indexOf gives -1 when
        // the group is gone after a resync; the dialog then uses the single-item title and unlists
        // only selectedOrder's id.
        if (selectedOrder != null) {
            selectedOrderIndex = new ArrayList<>(consolidatedMap.keySet()).indexOf(selectedOrder.getString("itemId")
                    + "@" + selectedOrder.getLong("pricePerUnit") + "x" + selectedOrder.getLong("quantity"));
        }

        // Order count display with limit indicator
        // Count individual listings (total number of entries in the list)
        int individualListings = rawOrdersList.size();
        // Count consolidated entries (unique item/price combinations)
        int consolidatedListings = consolidatedOrders.size();
        // Used only in the count text; nothing in this class limits listings to it. Example: 5
        // listings forming 3 groups show (5/20) [3 shown]; with no merges the bracket part is left
        // off.
        int totalSlots = 20;
        String countText = "(" + individualListings + "/" + totalSlots + ")";
        if (individualListings != consolidatedListings) {
            countText += " [" + consolidatedListings + " shown]";
        }
        // Placed 8 px after the measured header width so the two strings never overlap.
        int countX = x + 4 + font.width("Your Active Orders") + 8;
        gfx.drawString(font, countText, countX, y + 4, 0xFFE6E6E6, false);
        
        // An empty cache returns before the row loop, the scrollbar and the dialog, so an open
        // dialog is closed: nothing is left to unlist.
        if (consolidatedOrders.isEmpty()) {
            gfx.drawString(font, "No active listings", x + 6, y + 14 + 10, 0xFFAAAAAA, false);
            showCancelDialog = false;
            selectedOrder = null;
            return;
        }
        
        // List rows with scrolling
        int listStartY = y + 14 + 8;
        // Counts the rows that fit below the header: listStartY is 22 px below y, and 8 px is kept
        // free at the bottom. With height 200, (200 - 22 - 8) / 32 = 5 rows; integer division
        // drops the partial row.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;
        // Unlisting can leave fewer groups than the offset assumed; keep the last page full.
        scrollOffset = Math.max(0, Math.min(scrollOffset, consolidatedOrders.size() - maxVisibleItems));
        
        // Draws at most maxVisibleItems rows starting at scrollOffset; the break covers a window
        // that would run past the last group.
        for (int i = 0; i < Math.min(consolidatedOrders.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= consolidatedOrders.size()) break;
            
            ConsolidatedOrder consolidatedOrder = consolidatedOrders.get(displayIndex);
            int itemY = listStartY + i * ITEM_HEIGHT;
            
            // displayIndex, not i, is passed so the index refers to consolidatedOrders whatever
            // the scroll position.
            renderConsolidatedOrderRow(gfx, consolidatedOrder, itemY, mouseX, mouseY, displayIndex);
        }
        
        // Show scrollbar if needed
        if (consolidatedOrders.size() > maxVisibleItems) {
            renderScrollIndicator(gfx, consolidatedOrders.size(), maxVisibleItems, listStartY);
        }
        
        // Cancel confirmation dialog
        if (showCancelDialog && selectedOrder != null) {
            renderCancelDialog(gfx, mouseX, mouseY);
        }
    }
    
    /**
     * Draws one raw order tag: a registry-resolved icon or a grey square, a truncated name, the
     * first modifier line, remaining and total quantity with price, an Unlist button, and a
     * tooltip on hover.
     */
    private void renderOrderRow(GuiGraphics gfx, CompoundTag orderTag, int itemY, int mouseX, int mouseY, int orderIndex) {
        boolean isHovered = mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
        
        // Background
        if (isHovered) {
            gfx.fill(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0x40FFFFFF);
        }
        
        // Extract order data
        String itemId = orderTag.getString("itemId");
        long pricePerUnit = orderTag.getLong("pricePerUnit");
        long quantity = orderTag.getLong("quantity");
        long filledQuantity = orderTag.getLong("filledQuantity");
        // Units still for sale; quantity 64 with 10 filled shows Qty: 54 / 64.
        long remaining = quantity - filledQuantity;
        
        // Item icon
        ItemStack itemStack = getItemStackFromId(itemId);
        int iconX = x + 6;
        int iconY = itemY + (ITEM_HEIGHT - ITEM_ICON_SIZE) / 2;
        
        if (!itemStack.isEmpty()) {
            gfx.renderItem(itemStack, iconX, iconY);
        } else {
            // Fallback icon background
            gfx.fill(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
        }
        
        // Item name and details
        String itemName = !itemStack.isEmpty() ? 
            ItemDisplayUtil.getDisplayName(itemStack).getString() :
            formatItemName(itemId);
        
        int textStartX = iconX + ITEM_ICON_SIZE + 8;
        
        // Truncate long item names
        int textWidth = x + width - 70 - textStartX; // Leave room for unlist button
        // Trims one character per pass until the name fits left of the 70 px reserved at the right
        // edge. The length check ends the loop with an empty string when not even one character
        // fits.
        while (font.width(itemName) > textWidth && itemName.length() > 0) {
            itemName = itemName.substring(0, itemName.length() - 1);
        }
        gfx.drawString(font, itemName, textStartX, itemY + 4, 0xFFFFFFFF, false);
        
        // Modifiers if present
        if (!itemStack.isEmpty()) {
            // Only the first returned line is drawn, trimmed the same way, on the middle text
            // line.
            List<Component> modifierComponentLines = ItemDisplayUtil.buildModifierLines(itemStack, 1);
            if (!modifierComponentLines.isEmpty()) {
                // Get the first modifier line as text
                String modifierText = modifierComponentLines.get(0).getString();
                while (font.width(modifierText) > textWidth && modifierText.length() > 0) {
                    modifierText = modifierText.substring(0, modifierText.length() - 1);
                }
                gfx.drawString(font, modifierText, textStartX, itemY + 13, 0xFFAAAAFF, false);
            }
        }
        
        // Order details (remaining quantity and price)
        String quantityText = "Qty: " + remaining + " / " + quantity;
        String priceText = " @ " + pricePerUnit + "\ud83d\udcb0";
        gfx.drawString(font, quantityText + priceText, textStartX, itemY + 22, 0xFFE6E6E6, false);
        
        // Unlist button
        int buttonW = 65;
        // The button is right-aligned with a 6 px margin, inside the 70 px kept clear of the name.
        int buttonX = x + width - buttonW - 6;
        int buttonY = itemY + 6;
        int buttonH = 20;
        
        // Button background
        gfx.fill(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF3E4552);
        // Button border
        gfx.fill(buttonX, buttonY, buttonX + buttonW, buttonY + 1, 0xFF404552);
        gfx.fill(buttonX, buttonY + buttonH - 1, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        gfx.fill(buttonX, buttonY, buttonX + 1, buttonY + buttonH, 0xFF404552);
        gfx.fill(buttonX + buttonW - 1, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        
        // Button text
        gfx.drawCenteredString(font, "Unlist", buttonX + buttonW/2, buttonY + 6, 0xFFFFFFFF);
        
        // Render tooltip if hovered and not on button
        if (isHovered && mouseX < buttonX - 5) {
            // The tooltip appears only while the pointer is more than 5 px left of the button, so
            // hovering the button shows no item tooltip.
            renderOrderTooltip(gfx, orderTag, mouseX, mouseY, itemStack);
        }
    }
    
    /**
     * Builds the tooltip lines. When the item resolves, they are the stack's own lines plus a
     * blank spacer; otherwise the formatted id is used. Then come remaining, sold, unit price and
     * the value of the unsold part; for example, 54 remaining at 3 each gives 162.
     */
    private void renderOrderTooltip(GuiGraphics gfx, CompoundTag orderTag, int mouseX, int mouseY, ItemStack itemStack) {
        List<Component> tooltip = new ArrayList<>();
        
        String itemId = orderTag.getString("itemId");
        long pricePerUnit = orderTag.getLong("pricePerUnit");
        long quantity = orderTag.getLong("quantity");
        long filledQuantity = orderTag.getLong("filledQuantity");
        long remaining = quantity - filledQuantity;
        
        if (!itemStack.isEmpty()) {
            tooltip.addAll(ItemDisplayUtil.buildTooltipLines(itemStack));
            tooltip.add(Component.literal(""));
        } else {
            tooltip.add(Component.literal(formatItemName(itemId)));
        }
        
        tooltip.add(Component.literal("Remaining: " + remaining + " / " + quantity));
        tooltip.add(Component.literal("Sold: " + filledQuantity));
        tooltip.add(Component.literal("Price: " + pricePerUnit + "\ud83d\udcb0 each"));
        
        // Calculate potential earnings
        long totalValue = remaining * pricePerUnit;
        tooltip.add(Component.literal("Potential Value: " + totalValue + "\ud83d\udcb0"));
        
        // Components are turned into visual-order text for renderTooltip, anchored 10 px right of
        // the cursor.
        gfx.renderTooltip(font, tooltip.stream().map(Component::getVisualOrderText).toList(), mouseX + 10, mouseY);
    }
    
    /**
     * Dims the whole tab, then centres a 200 by 100 box: with width 300, dialogX = x + (300 - 200)
     * / 2 = x + 50. The title and count line depend on how many orders the selected group holds.
     * The item name comes from selectedOrder, so it still shows when the group index is -1.
     */
    private void renderCancelDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Overlay over the tab area
        gfx.fill(x, y, x + width, y + height, 0x88000000);
        
        // Dialog box
        int dialogW = 200;
        int dialogH = 100;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        // Dialog background
        gfx.fill(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2D2D2D);
        gfx.fill(dialogX, dialogY, dialogX + dialogW, dialogY + 1, 0xFFE6E6E6);
        gfx.fill(dialogX, dialogY + dialogH - 1, dialogX + dialogW, dialogY + dialogH, 0xFFE6E6E6);
        gfx.fill(dialogX, dialogY, dialogX + 1, dialogY + dialogH, 0xFFE6E6E6);
        gfx.fill(dialogX + dialogW - 1, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFFE6E6E6);

        // Get the consolidated order info
        ConsolidatedOrder consolidatedOrder = null;
        // selectedOrderIndex can be -1, or beyond a list that shrank since the click, so it is
        // range-checked before use.
        if (selectedOrderIndex >= 0 && selectedOrderIndex < consolidatedOrders.size()) {
            consolidatedOrder = consolidatedOrders.get(selectedOrderIndex);
        }

        // Dialog text
        String title = consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1 ?
                       "Unlist All?" : "Unlist Item?";
        gfx.drawCenteredString(font, title, dialogX + dialogW/2, dialogY + 8, 0xFFE6E6E6);

        // Item name
        String itemId = selectedOrder.getString("itemId");
        String itemName = formatItemName(itemId);
        gfx.drawCenteredString(font, itemName, dialogX + dialogW/2, dialogY + 25, 0xFFCFCFCF);

        // Show count if multiple
        if (consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1) {
            String countMsg = "(" + consolidatedOrder.getOrderCount() + " orders)";
            gfx.drawCenteredString(font, countMsg, dialogX + dialogW/2, dialogY + 38, 0xFFFFAA00);
        }
        
        // Confirm button
        int confirmW = 80;
        int confirmH = 20;
        // Confirm sits 5 px left of the dialog centre and Cancel 5 px right, leaving a 10 px gap;
        // both are 30 px above the bottom edge. handleCancelDialogClick repeats these numbers for
        // hit testing.
        int confirmX = dialogX + dialogW/2 - confirmW - 5;
        int confirmY = dialogY + dialogH - 30;
        
        boolean confirmHovered = mouseX >= confirmX && mouseX < confirmX + confirmW &&
                                 mouseY >= confirmY && mouseY < confirmY + confirmH;
        
        gfx.fill(confirmX, confirmY, confirmX + confirmW, confirmY + confirmH, 
                 confirmHovered ? 0xFF4CAF50 : 0xFF3E4552);
        gfx.drawCenteredString(font, "Confirm", confirmX + confirmW/2, confirmY + 6, 0xFFE6E6E6);
        
        // Cancel button
        int cancelW = 80;
        int cancelH = 20;
        int cancelX = dialogX + dialogW/2 + 5;
        int cancelY = dialogY + dialogH - 30;
        
        boolean cancelHovered = mouseX >= cancelX && mouseX < cancelX + cancelW &&
                                mouseY >= cancelY && mouseY < cancelY + cancelH;
        
        gfx.fill(cancelX, cancelY, cancelX + cancelW, cancelY + cancelH, 
                 cancelHovered ? 0xFFF44336 : 0xFF3E4552);
        gfx.drawCenteredString(font, "Cancel", cancelX + cancelW/2, cancelY + 6, 0xFFE6E6E6);
        
        // Dialog interactions handled by mouseClicked via handleCancelDialogClick
    }
    
    /**
     * Thumb height is proportional to the visible share, with a minimum of 10 px, and its position
     * maps scrollOffset onto the track. Example: a 170 px track with 5 of 8 rows visible gives
     * thumbH = 170 * 5 / 8 = 106. At offset 3, thumbY = top + (170 - 106) * 3 / 3 = top + 64,
     * flush with the bottom. Math.max(1, ...) keeps the divisor non-zero.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listStartY) {
        int scrollBarX = x + width - 4;
        int scrollBarY = listStartY;
        int scrollBarH = height - (listStartY - y) - 8;
        int thumbH = Math.max(10, (scrollBarH * visibleItems) / totalItems);
        int thumbY = scrollBarY + ((scrollBarH - thumbH) * scrollOffset) / Math.max(1, totalItems - visibleItems);
        
        // Scrollbar background
        gfx.fill(scrollBarX, scrollBarY, scrollBarX + 2, scrollBarY + scrollBarH, 0xFF404552);
        
        // Scrollbar thumb
        gfx.fill(scrollBarX, thumbY, scrollBarX + 2, thumbY + thumbH, 0xFFFFFFFF);
    }
    
    /**
     * Resolves a namespaced id through the client level's item registry. It returns
     * ItemStack.EMPTY when no level is loaded, when the id is not registered, or when parsing or
     * lookup throws, which is logged. Callers treat an empty stack as having no icon.
     */
    private ItemStack getItemStackFromId(String itemId) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                LOGGER.debug("Level is null, cannot get item registry");
                return ItemStack.EMPTY;
            }
            var registry = mc.level.registryAccess().registryOrThrow(Registries.ITEM);
            var location = ResourceLocation.parse(itemId);
            var item = registry.getOptional(location);
            return item.map(ItemStack::new).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            LOGGER.error("Failed to get item stack from ID: {}", itemId, e);
            return ItemStack.EMPTY;
        }
    }
    
    /**
     * Turns an id into a title-cased label: minecraft:oak_log becomes Oak Log. Only the text up to
     * the first colon is dropped, and empty pieces from repeated underscores are skipped, so no
     * double spaces appear.
     */
    private String formatItemName(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return "Unknown Item";
        }
        
        // Remove namespace
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(':') + 1);
        }
        
        // Convert underscores to spaces and capitalize
        String[] parts = itemId.split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                result.append(Character.toUpperCase(part.charAt(0)))
                      .append(part.substring(1))
                      .append(" ");
            }
        }
        
        // trim removes the space appended after the last word.
        return result.toString().trim();
    }
    
    /**
     * Rebuilds the groups from the cache instead of using the field, then moves the offset by the
     * wheel delta; a positive scrollY scrolls up. height - 30 gives the same row count as
     * renderContent's 22 + 8 px margins. Example: with 8 groups, 5 visible, offset 1 and scrollY
     * -1, the result is min(3, 2) = 2.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Get the current consolidated orders
        ListTag rawOrdersList = SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        Map<String, ConsolidatedOrder> consolidatedMap = new LinkedHashMap<>();
        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.getCompound(i);
            String itemId = orderTag.getString("itemId");
            long pricePerUnit = orderTag.getLong("pricePerUnit");
            long quantity = orderTag.getLong("quantity");
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;
            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }
        List<ConsolidatedOrder> consolidatedOrders = new ArrayList<>(consolidatedMap.values());

        int maxVisibleItems = (height - 30) / ITEM_HEIGHT;

        if (consolidatedOrders.size() > maxVisibleItems) {
            // The cast truncates, so a delta smaller than one whole step does not move the list.
            // When every group fits, the method returns false and the event counts as unhandled.
            scrollOffset = Math.max(0, Math.min(
                consolidatedOrders.size() - maxVisibleItems,
                scrollOffset - (int) scrollY
            ));
            return true;
        }
        return false;
    }
    
    /**
     * While the dialog is open, every click goes to the dialog handler. Otherwise the groups are
     * rebuilt from the cache and only the row button rectangles are tested; a click elsewhere
     * returns false. The mouse button number is not checked here.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handle cancel dialog clicks first if dialog is open
        if (showCancelDialog && selectedOrder != null) {
            return handleCancelDialogClick(mouseX, mouseY, button);
        }

        // Get the current consolidated orders
        ListTag rawOrdersList = SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        Map<String, ConsolidatedOrder> consolidatedMap = new LinkedHashMap<>();
        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.getCompound(i);
            String itemId = orderTag.getString("itemId");
            long pricePerUnit = orderTag.getLong("pricePerUnit");
            long quantity = orderTag.getLong("quantity");
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;
            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }
        List<ConsolidatedOrder> consolidatedOrders = new ArrayList<>(consolidatedMap.values());

        // Check if clicking on consolidated order rows
        int listStartY = y + 14 + 8;
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;

        // Uses the same window and row positions as renderContent. A button hit therefore maps to
        // the group drawn at that spot, as long as the cache did not change between the frame and
        // the click.
        for (int i = 0; i < Math.min(consolidatedOrders.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= consolidatedOrders.size()) break;

            ConsolidatedOrder consolidatedOrder = consolidatedOrders.get(displayIndex);
            int itemY = listStartY + i * ITEM_HEIGHT;
            int buttonW = 50;
            int buttonX = x + width - buttonW - 6;
            int buttonY = itemY + 2;
            int buttonH = 28;

            if (mouseX >= buttonX && mouseX < buttonX + buttonW &&
                mouseY >= buttonY && mouseY < buttonY + buttonH) {

                // Single order: show the confirmation dialog
                if (consolidatedOrder.getOrderCount() == 1) {
                    LOGGER.debug("Cancel button clicked for single order");
                    // copy() keeps the selection separate from the tag held in the cache. The
                    // index recorded is the position in this freshly built list, and renderContent
                    // re-derives it from the key on the next frame.
                    selectedOrder = consolidatedOrder.getRepresentativeOrder().copy();
                    selectedOrderIndex = displayIndex;
                    showCancelDialog = true;
                } else {
                    // For multiple orders, show dialog with count
                    LOGGER.debug("Cancel All button clicked for {} identical orders", consolidatedOrder.getOrderCount());
                    selectedOrder = consolidatedOrder.getRepresentativeOrder().copy();
                    selectedOrderIndex = displayIndex;
                    showCancelDialog = true;
                }
                return true;
            }
        }

        return false;
    }
    
    /**
     * Accepts only button 0, with geometry matching renderCancelDialog. On confirm, the group is
     * read from the consolidatedOrders field filled by the last render, not from the cache. A
     * group of more than one sends one UnlistOrderC2S per orderId; otherwise only selectedOrder's
     * id is sent.
     */
    private boolean handleCancelDialogClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        int dialogW = 200;
        int dialogH = 100;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Confirm button
        int confirmW = 80;
        int confirmH = 20;
        int confirmX = dialogX + dialogW/2 - confirmW - 5;
        int confirmY = dialogY + dialogH - 30;

        if (mouseX >= confirmX && mouseX < confirmX + confirmW &&
            mouseY >= confirmY && mouseY < confirmY + confirmH) {
            LOGGER.debug("Confirmed unlisting order");

            // Get the consolidated order to check if we need to cancel all
            ConsolidatedOrder consolidatedOrder = null;
            if (selectedOrderIndex >= 0 && selectedOrderIndex < consolidatedOrders.size()) {
                consolidatedOrder = consolidatedOrders.get(selectedOrderIndex);
            }

            if (consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1) {
                // Cancel all identical orders
                LOGGER.info("Cancelling {} identical orders", consolidatedOrder.getOrderCount());
                for (CompoundTag order : consolidatedOrder.getAllOrders()) {
                    String orderId = order.getString("orderId");
                    LOGGER.debug("Cancelling order: {}", orderId);
                    PacketDistributor.sendToServer(new UnlistOrderC2S(orderId));
                }
            } else {
                // Cancel just the selected order
                String orderId = selectedOrder.getString("orderId");
                PacketDistributor.sendToServer(new UnlistOrderC2S(orderId));
            }

            // Clearing the selection closes the dialog. Resetting hasRequestedMyOrders makes the
            // next frame ask the server for the updated list.
            showCancelDialog = false;
            selectedOrder = null;
            selectedOrderIndex = -1;
            hasRequestedMyOrders = false; // Refresh list
            return true;
        }

        // Cancel button
        int cancelW = 80;
        int cancelH = 20;
        int cancelX = dialogX + dialogW/2 + 5;
        int cancelY = dialogY + dialogH - 30;

        // Cancel only closes the dialog; no packet is sent.
        if (mouseX >= cancelX && mouseX < cancelX + cancelW &&
            mouseY >= cancelY && mouseY < cancelY + cancelH) {
            showCancelDialog = false;
            selectedOrder = null;
            return true;
        }

        // Other clicks are swallowed while the dialog is open
        return true;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Acts only while the dialog is open, closing it without sending anything; every other key
        // returns false.
        if (showCancelDialog && keyCode == 256) { // ESC - close dialog
            showCancelDialog = false;
            selectedOrder = null;
            return true;
        }
        return false;
    }

    /**
     * Helper class to consolidate identical orders
     */
    private static class ConsolidatedOrder {
        /**
         * These fields are taken from the first order and are the parts of the grouping key; later
         * orders are only appended to the list.
         */
        private final String itemId;
        private final long pricePerUnit;
        private final long quantity;
        /**
         * Orders in the sequence they were read from the cache; getAllOrders returns this list
         * itself.
         */
        private final List<CompoundTag> orders;
        private final CompoundTag representativeOrder; // First order for display

        public ConsolidatedOrder(CompoundTag firstOrder) {
            this.itemId = firstOrder.getString("itemId");
            this.pricePerUnit = firstOrder.getLong("pricePerUnit");
            this.quantity = firstOrder.getLong("quantity");
            this.orders = new ArrayList<>();
            this.orders.add(firstOrder);
            this.representativeOrder = firstOrder;
        }

        /**
         * There is no duplicate check: each call counts as one more order.
         */
        public void addOrder(CompoundTag order) {
            this.orders.add(order);
        }

        public String getItemId() { return itemId; }
        public long getPricePerUnit() { return pricePerUnit; }
        public long getQuantity() { return quantity; }
        /**
         * Listed quantity times order count; for example, 3 orders of 16 give 48. Filled amounts
         * are not subtracted.
         */
        public long getTotalQuantity() { return quantity * orders.size(); }
        public int getOrderCount() { return orders.size(); }
        public CompoundTag getRepresentativeOrder() { return representativeOrder; }
        public List<CompoundTag> getAllOrders() { return orders; }
    }

    /**
     * Draws one group row: an icon parsed from the first order's itemStackNBT, the name with its
     * count, the unit price, and a button labelled for one or many orders. The button uses the 50
     * by 28 rectangle that mouseClicked tests.
     */
    private void renderConsolidatedOrderRow(GuiGraphics gfx, ConsolidatedOrder consolidatedOrder, int itemY, int mouseX, int mouseY, int index) {
        CompoundTag orderTag = consolidatedOrder.getRepresentativeOrder();

        // Background
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                          mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;

        if (isHovered) {
            gfx.fill(x, itemY, x + width, itemY + ITEM_HEIGHT, 0x20FFFFFF);
        }

        // Item icon
        int iconX = x + 6;
        int iconY = itemY + 2;
        if (orderTag.contains("itemStackNBT")) {
            CompoundTag itemStackNBT = orderTag.getCompound("itemStackNBT");
            try {
                // With no client level, calling registryAccess on null throws, and the catch turns
                // that into the grey square. A tag that parses to an empty stack draws nothing.
                ItemStack stack = ItemStack.parseOptional(Minecraft.getInstance().level.registryAccess(), itemStackNBT);
                if (!stack.isEmpty()) {
                    gfx.renderItem(stack, iconX, iconY);
                }
            } catch (Exception e) {
                gfx.fill(iconX, iconY, iconX + 16, iconY + 16, 0xFF3E4552);
            }
        } else {
            gfx.fill(iconX, iconY, iconX + 16, iconY + 16, 0xFF3E4552);
        }

        // Item name and order count
        int textStartX = iconX + 16 + 8;
        // Strips only the minecraft: prefix and swaps underscores for spaces without capitalising:
        // minecraft:iron_ingot becomes iron ingot, while other namespaces keep their prefix.
        String itemName = orderTag.getString("itemId").replace("minecraft:", "").replace("_", " ");

        // Show consolidated info
        String displayText;
        if (consolidatedOrder.getOrderCount() > 1) {
            // Shows the group total from getTotalQuantity, e.g. iron ingot x48 (3 orders).
            displayText = String.format("%s x%d (%d orders)", itemName, consolidatedOrder.getTotalQuantity(), consolidatedOrder.getOrderCount());
        } else {
            displayText = String.format("%s x%d", itemName, consolidatedOrder.getTotalQuantity());
        }

        gfx.drawString(font, displayText, textStartX, itemY + 3, 0xFFFFFFFF, false);

        // Price info
        String priceText = consolidatedOrder.getPricePerUnit() + " credits each";
        gfx.drawString(font, priceText, textStartX, itemY + 15, 0xFFE6E6E6, false);

        // Cancel / Cancel All button
        int buttonW = 50;
        int buttonX = x + width - buttonW - 6;
        int buttonY = itemY + 2;
        int buttonH = 28;

        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                              mouseY >= buttonY && mouseY < buttonY + buttonH;

        int buttonColor = buttonHovered ? 0xFF5F2020 : 0xFF3F1010;
        gfx.fill(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonColor);

        String buttonText = consolidatedOrder.getOrderCount() == 1 ? "Cancel" : "Cancel All";
        int textWidth = font.width(buttonText);
        // Centres the label in the 50 by 28 button from its measured width and font.lineHeight.
        int textX = buttonX + (buttonW - textWidth) / 2;
        int textY = buttonY + (buttonH - font.lineHeight) / 2;
        gfx.drawString(font, buttonText, textX, textY, 0xFFFFFFFF, false);
    }
}
