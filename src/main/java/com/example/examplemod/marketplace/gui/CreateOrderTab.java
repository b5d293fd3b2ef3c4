/*
 * Client-side market tab that lists the stacks in the player's market inventory attachment and
 * lets the player withdraw one or open a dialog to post it as a sell order. renderContent polls
 * the server with RequestMarketInventoryC2S, copies the attachment into cachedDepositedItems, and
 * draws either the list, an empty-state hint or the order dialog. Mouse clicks are resolved
 * against that same copy, so a row on screen maps back to the slot that was drawn there. Choosing
 * List stores the stack, slot and registry id in the selected* fields, shows the dialog, and sends
 * later clicks, keys and typed characters to the dialog handlers. Creating an order checks the two
 * text inputs, sends CreateSellOrderC2S, and resets the dialog state and the cache so the next
 * frame fetches fresh data.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Create Order tab - List deposited items for sale
 *
 * Workflow:
 * 1. List items directly from Market GUI tab
 * 2. Set quantity and price
 * 3. Create sell order
 */
@SuppressWarnings("removal")
public class CreateOrderTab extends MarketScreenTab {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Client player whose market inventory attachment is read for the list and the click checks;
     * when it is a LocalPlayer, validation errors go to its action bar.
     */
    private final Player player;

    /**
     * Index of the list entry drawn in the top row; only mouseScrolled changes it, and it clamps
     * the value to 0..(items − visible rows).
     */
    private int scrollOffset = 0;
    /**
     * Row pitch in pixels; the render, click and scroll code each divide the space below the 36 px
     * header by this to get the visible row count.
     */
    private static final int ITEM_HEIGHT = 18;
    private static final int ROW_PADDING = 6;
    private static final int ICON_SIZE = 18;
    /**
     * Resolves to 28 px (6 + 18 + 4); renderItemRow adds ICON_SIZE again, so row text starts 46 px
     * right of the tab edge, clear of the X button and the icon.
     */
    private static final int TEXT_LEFT_OFFSET = ROW_PADDING + ICON_SIZE + 4;

    // Track if we've already requested the inventory this session
    private boolean hasRequestedInventory = false;
    /**
     * Wall-clock milliseconds of the last inventory request; set to 0 after a withdraw or an order
     * so the cooldown test passes on the next frame.
     */
    private long lastInventoryRequestTime = 0;
    /**
     * Once the first request is out, renderContent sends another whenever more than 300 ms have
     * passed, so while the list is visible the server is asked at most about three times a second.
     */
    private static final long INVENTORY_REQUEST_COOLDOWN = 300L; // milliseconds between requests

    // Fields for the order dialog
    private ItemStack selectedItem = ItemStack.EMPTY;
    /**
     * Market slot of the stack being listed, -1 when no selection is active; sent to the server as
     * the source slot of the order.
     */
    private int selectedSlotIndex = -1;
    /**
     * Registry id captured when List is clicked; createSellOrder refuses to send while it is
     * empty.
     */
    private String selectedItemId = "";
    /**
     * While true, clicks, keys and typed characters go to the dialog and renderContent sends no
     * inventory requests.
     */
    private boolean showOrderDialog = false;

    // Cache for deposited items to maintain consistency between render and click
    private List<InventoryItem> cachedDepositedItems = new ArrayList<>();

    // Dialog inputs
    private int orderQuantity = 1;
    private long orderPricePerItem = 1;
    /**
     * Raw text of the two dialog fields; charTyped only appends digits, so each holds a digit
     * string of at most 2 or 10 characters, or is empty after backspacing.
     */
    private String quantityInput = "1";
    private String priceInput = "1";
    /**
     * Names the field that receives typed digits; an empty string means none, and charTyped then
     * ignores input.
     */
    private String focusedField = ""; // "quantity" or "price"


    /**
     * Position, size and font go to MarketScreenTab; the player is kept for attachment lookups and
     * action-bar feedback.
     */
    public CreateOrderTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }
    
    /**
     * Clears the request flag and empties the snapshot, so the next renderContent both sends a
     * request and rebuilds the list from the attachment; lastInventoryRequestTime can stay as it
     * is because the cleared flag alone passes the request test.
     */
    @Override
    public void onTabActivated() {
        // Clear cache to force fresh data reload
        hasRequestedInventory = false;
        cachedDepositedItems.clear();
        LOGGER.info("[CreateOrder] Tab activated - cache cleared");
    }

    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Only request inventory once per session or if cooldown has expired
        long currentTime = System.currentTimeMillis();
        // Skipped entirely while the dialog is open; otherwise it fires on the first frame and
        // again each time more than 300 ms have passed since the last request.
        if (!showOrderDialog && (!hasRequestedInventory || currentTime - lastInventoryRequestTime > INVENTORY_REQUEST_COOLDOWN)) {
            PacketDistributor.sendToServer(new RequestMarketInventoryC2S());
            hasRequestedInventory = true;
            lastInventoryRequestTime = currentTime;
            LOGGER.debug("CreateOrderTab - Requesting fresh inventory from server");
        }
        
        // Check if we should show the order dialog
        if (showOrderDialog && !selectedItem.isEmpty()) {
            // The dialog replaces the list for this frame, and the early return also skips the
            // cache rebuild, keeping the snapshot the List click was resolved against.
            renderOrderDialog(gfx, mouseX, mouseY);
            return;
        }
        
        // Get cached deposited items from market virtual slots
        // Update cache only if we're not showing the dialog (to maintain consistency)
        List<InventoryItem> depositedItems = getDepositedItems();
        // The snapshot is rebuilt when it is empty or differs from the attachment in slot, item,
        // components or count. Example: adding 4 more of an item already in slot 2 changes only
        // that entry's count, which listsMatch catches and the size check alone would miss.
        boolean needsUpdate = !showOrderDialog && (
            cachedDepositedItems.isEmpty() ||
            cachedDepositedItems.size() != depositedItems.size() ||
            !listsMatch(cachedDepositedItems, depositedItems)
        );

        if (needsUpdate) {
            // A new list is assigned rather than the old one refilled; its entries hold the copies
            // made by getDepositedItems, so the snapshot never references the attachment's own
            // stacks.
            cachedDepositedItems = new ArrayList<>(depositedItems);
            LOGGER.debug("[CreateOrder] Cache updated - {} deposited items", cachedDepositedItems.size());

            // Log first few items for debugging
            for (int i = 0; i < Math.min(5, cachedDepositedItems.size()); i++) {
                InventoryItem item = cachedDepositedItems.get(i);
                LOGGER.debug("[CreateOrder] Cached item {}: {} at slot {}",
                    i, item.stack.getDisplayName().getString(), item.slotIndex);
            }
        }
        
        // With the dialog closed, an empty snapshot here means the attachment holds no stacks,
        // because an empty cache always forces the rebuild above.
        if (cachedDepositedItems.isEmpty()) {
            renderEmptyState(gfx);
            return;
        }

        // Render item list using cached data
        renderItemList(gfx, cachedDepositedItems, mouseX, mouseY);
    }
    
    /**
     * Order-sensitive comparison: entries must agree index by index on slot, item plus data
     * components, and count. The same stacks in a different order count as different, which never
     * happens between two reads here because getDepositedItems walks slots in ascending order.
     */
    private boolean listsMatch(List<InventoryItem> list1, List<InventoryItem> list2) {
        if (list1.size() != list2.size()) return false;
        for (int i = 0; i < list1.size(); i++) {
            InventoryItem a = list1.get(i);
            InventoryItem b = list2.get(i);
            if (a.slotIndex != b.slotIndex ||
                !ItemStack.isSameItemSameComponents(a.stack, b.stack) ||
                a.stack.getCount() != b.stack.getCount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wrapper class to track items with their source slot
     */
    private static class InventoryItem {
        /**
         * A copy of the slot's stack taken by getDepositedItems, so drawing and dialog setup work
         * on the copy and not on the attachment's stack.
         */
        ItemStack stack;
        /**
         * Market slot the copy came from; withdraw and order packets address the server by this
         * index, not by list position.
         */
        int slotIndex;

        InventoryItem(ItemStack stack, int slotIndex) {
            this.stack = stack;
            this.slotIndex = slotIndex;
        }
    }

    /**
     * Walks every slot of the market attachment in ascending order and returns a copy of each
     * non-empty stack with its slot number. Empty slots are dropped, so list position and slot can
     * differ: with slots 0 and 3 filled, entries 0 and 1 carry slots 0 and 3. Returns an empty
     * list when the player has no attachment.
     */
    private List<InventoryItem> getDepositedItems() {
        List<InventoryItem> items = new ArrayList<>();

        // Get items from market virtual slots (deposited via icon)
        // We keep track of which slot each item came from
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            for (int i = 0; i < marketInv.getSlots(); i++) {
                ItemStack item = marketInv.getStackInSlot(i);
                if (!item.isEmpty()) {
                    items.add(new InventoryItem(item.copy(), i));
                }
            }
        }

        return items;
    }

    /**
     * Shown when the snapshot is empty; the text begins 34 px below the tab top, under the 14 px
     * header band plus a 20 px gap.
     */
    private void renderEmptyState(GuiGraphics gfx) {
        int textX = x + 6;
        int startY = y + 14 + 20;
        
        gfx.drawString(font, "No items deposited", textX, startY, 0xFFE6E6E6, false);
        gfx.drawString(font, "Drag items to Market icon to deposit", textX, startY + 16, 0xFFAAAAAA, false);
        gfx.drawString(font, "Then return here to create sell orders", textX, startY + 32, 0xFFAAAAAA, false);
    }
    
    private void renderItemList(GuiGraphics gfx, List<InventoryItem> items, int mouseX, int mouseY) {
        int textX = x + 6;
        int listStartY = y + 14 + ROW_PADDING;
        
        gfx.drawString(font, "Deposited Items", textX, y + 4, 0xFFFFFFFF, false);
        gfx.drawString(font, "Click an item to create a sell order", textX, listStartY, 0xFFAAAAAA, false);
        
        // Rows start at y + 36 (14 + 6 + 16); mouseClicked and mouseScrolled write the same 36
        // directly, so their hit tests land on the row drawn here. Changing ROW_PADDING moves
        // these rows without moving those tests.
        int itemListY = listStartY + 16;
        // Rows that fit below the header, leaving 8 px at the bottom. Example: height 200 gives
        // (200 − 36 − 8) / 18 = 8 rows.
        int maxVisibleItems = (height - (itemListY - y) - 8) / ITEM_HEIGHT;
        
        // Render items starting from scroll offset
        for (int i = 0; i < Math.min(items.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            // Guards the last page: with 10 items, 8 rows and scrollOffset 2, rows 0..7 map to
            // entries 2..9, and a larger offset stops early instead of indexing past the end.
            if (displayIndex >= items.size()) break;

            InventoryItem item = items.get(displayIndex);
            int itemY = itemListY + i * ITEM_HEIGHT;
            renderItemRow(gfx, item, itemY, mouseX, mouseY);
        }

        // Show scroll indicator if needed
        if (items.size() > maxVisibleItems) {
            renderScrollIndicator(gfx, items.size(), maxVisibleItems, itemListY);
        }
    }
    
    /**
     * Lays out one 18 px row from left to right: red X withdraw button at x + 4, item icon at x +
     * 22, name and count at x + 46, and a blue List button at the right edge. mouseClicked
     * recomputes the same button rectangles rather than sharing them, so both must change
     * together.
     */
    private void renderItemRow(GuiGraphics gfx, InventoryItem invItem, int itemY, int mouseX, int mouseY) {
        ItemStack item = invItem.stack;

        // Hover covers the full row width, buttons included, for the highlight; the tooltip check
        // at the end narrows it.
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;

        // Hover effect
        if (isHovered) {
            gfx.fill(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0x40FFFFFF);
        }

        // Draw X button for withdrawal
        int xButtonX = x + ROW_PADDING - 2;
        int xButtonY = itemY + 2;
        int xButtonSize = 14;
        boolean xButtonHovered = mouseX >= xButtonX && mouseX < xButtonX + xButtonSize &&
                mouseY >= xButtonY && mouseY < xButtonY + xButtonSize;

        int xButtonColor = xButtonHovered ? 0xFFCC0000 : 0xFF660000;
        gfx.fill(xButtonX, xButtonY, xButtonX + xButtonSize, xButtonY + xButtonSize, xButtonColor);
        gfx.drawCenteredString(font, "X", xButtonX + xButtonSize / 2, xButtonY + 3, 0xFFFFFF);

        // Draw item icon
        int iconX = x + ROW_PADDING + xButtonSize + 2;
        // The icon sits 2 px right of the X button: x + 6 + 14 + 2 = x + 22.
        int iconY = itemY + 1;
        gfx.renderItem(item, iconX, iconY);

        // Draw item name and count
        int textX = x + TEXT_LEFT_OFFSET + ICON_SIZE;
        // With ITEM_HEIGHT 18 and a 9 px font line this is itemY + 4; the name draws 4 px above it
        // and the count 6 px below it, giving two stacked lines in the row.
        int textY = itemY + (ITEM_HEIGHT - 9) / 2;
        
        String displayName = ItemDisplayUtil.getDisplayName(item).getString();
        // Only the first modifier line is appended to the name, in gray.
        List<Component> modifierComponentLines = ItemDisplayUtil.buildModifierLines(item, 1);
        if (!modifierComponentLines.isEmpty()) {
            String modifierText = modifierComponentLines.get(0).getString();
            // Color the modifier text in gray to distinguish it
            displayName = displayName + " " + ChatFormatting.GRAY + modifierText;
        }
        
        // Text may use the space from textX to 50 px short of the right edge, where the List
        // button sits, which is width − 96 px. A longer name is cut to 3 px less than that and
        // given an ellipsis.
        if (font.width(displayName) > x + width - textX - 50) {
            displayName = font.plainSubstrByWidth(displayName, x + width - textX - 53) + "...";
        }
        
        String countText = "x" + item.getCount();
        
        gfx.drawString(font, displayName, textX, textY - 4, 0xFFFFFFFF, false);
        gfx.drawString(font, countText, textX, textY + 6, 0xFFE6E6E6, false);
        
        // Draw "List" button
        int buttonW = 40;
        // Right-aligned 6 px from the edge, so the button spans x + width − 46 to x + width − 6.
        int buttonX = x + width - buttonW - 6;
        int buttonY = itemY + 1;
        int buttonH = 16;
        
        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                mouseY >= buttonY && mouseY < buttonY + buttonH;
        
        int buttonColor = buttonHovered ? 0xFF5A9DFF : 0xFF3C82FF;

        // Fill first, then four 1 px edges in the border colour; the dialog frame and dialog
        // buttons use the same pattern.
        gfx.fill(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonColor);
        gfx.fill(buttonX, buttonY, buttonX + buttonW, buttonY + 1, 0xFF404552);
        gfx.fill(buttonX, buttonY + buttonH - 1, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        gfx.fill(buttonX, buttonY, buttonX + 1, buttonY + buttonH, 0xFF404552);
        gfx.fill(buttonX + buttonW - 1, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF404552);

        gfx.drawCenteredString(font, "List", buttonX + buttonW / 2, buttonY + 4, 0xFFFFFFFF);
        
        // The tooltip shows only left of the List button, so it doesn't cover the button; hovering
        // the X button still shows it.
        if (isHovered && mouseX < buttonX) {
            gfx.renderTooltip(font, item, mouseX + 10, mouseY + 10);
        }
    }

    /**
     * Entry point for clicks. It compares the snapshot with a fresh read of the attachment and
     * logs both lists when they differ, then resolves the click against the snapshot so the rows
     * tested are the rows last drawn.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.debug("CreateOrderTab.mouseClicked BASE OVERRIDE called at ({}, {})", mouseX, mouseY);

        // Use the cached list that was used for rendering so that row order and slot indices match
        LOGGER.debug("[CreateOrder] Using cached items for click handling: {} items", cachedDepositedItems.size());

        // VALIDATION: Double-check that cached list matches current state
        List<InventoryItem> freshItems = getDepositedItems();
        // Only sizes are compared, so a same-size change, such as a new count in one slot, is not
        // logged here.
        if (freshItems.size() != cachedDepositedItems.size()) {
            LOGGER.error("[CreateOrder] CACHE MISMATCH! Cached: {}, Fresh: {}",
                cachedDepositedItems.size(), freshItems.size());
            LOGGER.error("[CreateOrder] Cached items:");
            for (int i = 0; i < cachedDepositedItems.size(); i++) {
                InventoryItem item = cachedDepositedItems.get(i);
                LOGGER.error("[CreateOrder]   Cached[{}]: {} at slot {}", i,
                    item.stack.getDisplayName().getString(), item.slotIndex);
            }
            LOGGER.error("[CreateOrder] Fresh items:");
            for (int i = 0; i < freshItems.size(); i++) {
                InventoryItem item = freshItems.get(i);
                LOGGER.error("[CreateOrder]   Fresh[{}]: {} at slot {}", i,
                    item.stack.getDisplayName().getString(), item.slotIndex);
            }
        }

        for (int i = 0; i < Math.min(5, cachedDepositedItems.size()); i++) {
            InventoryItem item = cachedDepositedItems.get(i);
            LOGGER.debug("[CreateOrder] Click handling item {}: {} at slot {}",
                i, item.stack.getDisplayName().getString(), item.slotIndex);
        }
        // The snapshot is used even after a size mismatch; the List handler checks the target slot
        // again before acting.
        return mouseClicked(mouseX, mouseY, button, cachedDepositedItems);
    }

    /**
     * With the dialog open, clicks go to the dialog controls; otherwise each visible row's X and
     * List buttons are tested. Returns true when a control took the click and false for empty
     * space.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, List<InventoryItem> items) {
        LOGGER.debug("CreateOrderTab.mouseClicked INTERNAL - showOrderDialog={} items.size={}",
            showOrderDialog, items.size());
        LOGGER.debug("Tab bounds x={} y={} width={} height={}", x, y, width, height);
        LOGGER.debug("Mouse at ({}, {})", mouseX, mouseY);

        // Check if dialog is open and handle dialog clicks first
        if (showOrderDialog) {
            LOGGER.debug("Dialog already open, handling dialog click");
            return handleOrderDialogClick(mouseX, mouseY, button);
        }
        
        // Equals itemListY in renderItemList (y + 36), so visual row i spans listStartY + 18·i to
        // 18 px below that.
        int listStartY = y + 14 + 22;
        // Same formula as renderItemList, so both agree on how many rows can be clicked.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;

        LOGGER.debug("[CreateOrder] Click check: scrollOffset={}, maxVisibleItems={}, items.size()={}",
            scrollOffset, maxVisibleItems, items.size());

        for (int i = 0; i < Math.min(items.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= items.size()) break;

            // Use the list passed in, which is the one that was rendered
            InventoryItem invItem = items.get(displayIndex);
            ItemStack item = invItem.stack;

            int itemY = listStartY + i * ITEM_HEIGHT;

            LOGGER.debug("[CreateOrder] Checking click for visual row {}: displayIndex={}, slot={}, item={}",
                i, displayIndex, invItem.slotIndex, item.getDisplayName().getString());

            // Check X button click for withdrawal
            int xButtonX = x + ROW_PADDING - 2;
            int xButtonY = itemY + 2;
            int xButtonSize = 14;

            if (mouseX >= xButtonX && mouseX < xButtonX + xButtonSize &&
                mouseY >= xButtonY && mouseY < xButtonY + xButtonSize) {
                // The id is used only for the log line; the withdraw packet is given the slot and
                // the copy's full count.
                String itemId = "minecraft:air";
                if (item.getItem().builtInRegistryHolder().key() != null) {
                    itemId = item.getItem().builtInRegistryHolder().key().location().toString();
                }
                LOGGER.debug("Withdraw button clicked for item {} in slot {}", itemId, invItem.slotIndex);

                // Send withdrawal request to server
                PacketDistributor.sendToServer(new WithdrawMarketSlotC2S(invItem.slotIndex, item.getCount()));

                // Clear cache to allow re-requesting inventory
                cachedDepositedItems.clear();
                // Dropping the snapshot and zeroing the request time makes the next frame send a
                // request and rebuild the rows from the attachment.
                hasRequestedInventory = false;
                lastInventoryRequestTime = 0;

                return true;
            }

            // Check "List" button click
            int buttonW = 40;
            int buttonX = x + width - buttonW - 6;
            int buttonY = itemY + 1;
            int buttonH = 16;

            // Within a row the X and List rectangles don't overlap, and both buttons are shorter
            // than the 18 px pitch, so at most one control matches any click.
            if (mouseX >= buttonX && mouseX < buttonX + buttonW &&
                mouseY >= buttonY && mouseY < buttonY + buttonH) {

                LOGGER.error("[CreateOrder] ===== LIST BUTTON CLICKED =====");
                LOGGER.error("[CreateOrder] Visual row clicked: {} (displayIndex: {})", i, displayIndex);
                LOGGER.error("[CreateOrder] Item from list: {} at slot {}",
                    item.getDisplayName().getString(), invItem.slotIndex);

                // CRITICAL VALIDATION - Verify that the slot contains what we think it contains
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
                    ItemStack slotContents = marketInv.getStackInSlot(invItem.slotIndex);
                    LOGGER.error("[CreateOrder] VERIFICATION - Slot {} actually contains: {}",
                        invItem.slotIndex, slotContents.getDisplayName().getString());

                    // Verify the items match
                    if (!ItemStack.isSameItemSameComponents(slotContents, item)) {
                        LOGGER.error("[CreateOrder] *** CRITICAL MISMATCH! ***");
                        LOGGER.error("[CreateOrder] Visual shows: {}", item.getDisplayName().getString());
                        LOGGER.error("[CreateOrder] Slot {} contains: {}", invItem.slotIndex,
                            slotContents.getDisplayName().getString());

                        // List all slots for debugging
                        LOGGER.error("[CreateOrder] Current slot contents:");
                        for (int debugSlot = 0; debugSlot < marketInv.getSlots(); debugSlot++) {
                            ItemStack debugStack = marketInv.getStackInSlot(debugSlot);
                            if (!debugStack.isEmpty()) {
                                LOGGER.error("[CreateOrder]   Slot {}: {}", debugSlot,
                                    debugStack.getDisplayName().getString());
                            }
                        }

                        // ABORT - don't proceed with wrong item
                        return true;
                    }
                }

                LOGGER.info("[CreateOrder] List button clicked for item: {} at slot {} (registry: {})",
                    item.getDisplayName().getString(), invItem.slotIndex, BuiltInRegistries.ITEM.getKey(item.getItem()));

                // Double-check slot contents before proceeding
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
                    ItemStack slotContents = marketInv.getStackInSlot(invItem.slotIndex);
                    LOGGER.info("[CreateOrder] Slot {} contains: {} (clicked item was: {})",
                        invItem.slotIndex, slotContents.getDisplayName().getString(),
                        item.getDisplayName().getString());

                    // If they don't match, there's a bug
                    if (!ItemStack.isSameItemSameComponents(slotContents, item)) {
                        LOGGER.error("[CreateOrder] SLOT MISMATCH! Clicked {} but slot {} contains {}",
                            item.getDisplayName().getString(), invItem.slotIndex,
                            slotContents.getDisplayName().getString());
                    }
                }

                // Store the selected item and its slot index
                selectedItem = item.copy();
                // The selection is copied out of the snapshot, so later cache rebuilds don't
                // change what the dialog shows or which slot the order names.
                selectedSlotIndex = invItem.slotIndex;
                // This namespaced id string is what the order packet carries as the item id.
                selectedItemId = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
                LOGGER.info("[CreateOrder] Selected item ID: {} from slot {}", selectedItemId, selectedSlotIndex);

                // Initialize inputs
                quantityInput = "1";
                priceInput = "1";
                // Starting with focus on quantity lets typed digits go there at once.
                focusedField = "quantity";

                // Show the order dialog
                showOrderDialog = true;
                LOGGER.debug("showOrderDialog set to true");

                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Appends a tag based on the first enchantment entry: " [Enchanted]" at level 1 and "
     * [Enchanted N]" above that. Example: a first entry at level 3 adds " [Enchanted 3]" after the
     * display name; an unenchanted stack returns the display name alone.
     */
    private String getEnhancedDisplayName(ItemStack stack) {
        String baseName = stack.getDisplayName().getString();
        StringBuilder nameBuilder = new StringBuilder(baseName);
        
        // Add primary enchantment name if enchanted
        ItemEnchantments enchantments = stack.getEnchantments();
        if (!enchantments.isEmpty()) {
            // Get the first enchantment entry
            enchantments.entrySet().stream().findFirst().ifPresent(entry -> {
                // Show "Enchanted" without the specific enchantment name
                String enchName = "Enchanted";
                int level = entry.getValue();
                nameBuilder.append(" [").append(enchName);
                if (level > 1) {
                    nameBuilder.append(" ").append(level);
                }
                nameBuilder.append("]");
            });
        }
        
        return nameBuilder.toString();
    }
    
    /**
     * Builds a key from the registry id, plus "#" and the hex String.hashCode of the component
     * patch's text when the patch is non-empty. Stacks with no patch share the bare id, and
     * because the hash is 32 bits, two different patches can yield the same key.
     */
    private String createItemDisplayKey(ItemStack stack) {
        StringBuilder key = new StringBuilder();
        
        // Base item type
        key.append(stack.getItem().builtInRegistryHolder().key().location().toString());
        
        // Include the data component patch for identification
        DataComponentPatch patch = stack.getComponentsPatch();
        if (!patch.isEmpty()) {
            // Hash the data component patch to create a consistent key
            String tagHash = patch.toString();
            key.append("#").append(Integer.toHexString(tagHash.hashCode()));
        }
        
        return key.toString();
    }
    
    /**
     * Draws a 240×170 dialog centred on the tab over a half-transparent black overlay.
     * handleOrderDialogClick repeats every control offset from dialogX and dialogY, so moving a
     * control here means moving it there too.
     */
    private void renderOrderDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Dialog dimensions
        int dialogW = 240;
        int dialogH = 170;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Semi-transparent overlay
        gfx.fill(x, y, x + width, y + height, 0x80000000);

        // Dialog background
        gfx.fill(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        gfx.fill(dialogX, dialogY, dialogX + dialogW, dialogY + 1, 0xFF404552);
        gfx.fill(dialogX, dialogY + dialogH - 1, dialogX + dialogW, dialogY + dialogH, 0xFF404552);
        gfx.fill(dialogX, dialogY, dialogX + 1, dialogY + dialogH, 0xFF404552);
        gfx.fill(dialogX + dialogW - 1, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF404552);

        // Dialog title
        gfx.drawCenteredString(font, "Create Sell Order", dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);

        // Item display (use full item name here)
        gfx.renderItem(selectedItem, dialogX + 10, dialogY + 25);
        String itemName = selectedItem.getDisplayName().getString();
        // Cut by character count, not pixel width: names over 24 characters keep 21 plus "...",
        // giving exactly 24 characters.
        if (itemName.length() > 24) {
            itemName = itemName.substring(0, 21) + "...";
        }
        gfx.drawString(font, itemName, dialogX + 30, dialogY + 28, 0xFFFFFFFF, false);

        // Quantity input
        gfx.drawString(font, "Quantity:", dialogX + 10, dialogY + 50, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 100, dialogY + 45, 60, 16, quantityInput, mouseX, mouseY);

        // Show max quantity
        int maxQuantity = Math.min(256, selectedItem.getCount());
        if (selectedItem.getMaxStackSize() == 1) {
            maxQuantity = 1;
        }
        gfx.drawString(font, "/ " + maxQuantity, dialogX + 165, dialogY + 50, 0xFF00FF00, false);
        
        // Price input
        gfx.drawString(font, "Price each:", dialogX + 10, dialogY + 75, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 100, dialogY + 70, 60, 16, priceInput, mouseX, mouseY);
        gfx.drawString(font, "credits", dialogX + 165, dialogY + 75, 0xFFAAAAAA, false);

        // Quick-set price buttons
        int quickActionY = dialogY + 90;
        renderPriceQuickActions(gfx, dialogX + 100, quickActionY, mouseX, mouseY);

        // Market activity info
        MarketActivityInfo activityInfo = getMarketActivity();
        if (activityInfo.hasData) {
            String activityText = "Market: " + activityInfo.sellerCount + " seller" +
                (activityInfo.sellerCount != 1 ? "s" : "") + ", avg " + activityInfo.avgPrice + " cr";
            gfx.drawString(font, activityText, dialogX + 10, dialogY + 106, 0xFF88A0B8, false);
        }

        // Total calculation
        try {
            // Empty fields count as 0 so a total still shows while the user edits. qty is widened
            // to long before the multiply because price is long, so 99 × 9,999,999,999 still fits.
            int qty = Integer.parseInt(quantityInput.isEmpty() ? "0" : quantityInput);
            long price = Long.parseLong(priceInput.isEmpty() ? "0" : priceInput);
            long total = qty * price;
            gfx.drawString(font, "Total: " + total + " credits", dialogX + 10, dialogY + 120, 0xFF4CAF50, false);
        } catch (NumberFormatException e) {
            gfx.drawString(font, "Total: Invalid input", dialogX + 10, dialogY + 120, 0xFFF44336, false);
        }
        
        // Buttons
        renderDialogButton(gfx, "Cancel", dialogX + 10, dialogY + 135, 70, 20, mouseX, mouseY);
        renderDialogButton(gfx, "Create Order", dialogX + 160, dialogY + 135, 70, 20, mouseX, mouseY);
    }
    
    /**
     * Highlights the border while the mouse is over the field, whatever focusedField says; the x
     * and y parameters shadow the tab's own fields.
     */
    private void renderInputField(GuiGraphics gfx, int x, int y, int w, int h, String text, int mouseX, int mouseY) {
        boolean focused = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        
        // Background
        gfx.fill(x, y, x + w, y + h, 0xFF1A1F26);
        
        // Border
        int borderColor = focused ? 0xFF5A9DFF : 0xFF404552;
        gfx.fill(x, y, x + w, y + 1, borderColor);
        gfx.fill(x, y + h - 1, x + w, y + h, borderColor);
        gfx.fill(x, y, x + 1, y + h, borderColor);
        gfx.fill(x + w - 1, y, x + w, y + h, borderColor);
        
        // Text
        gfx.drawString(font, text, x + 2, y + 4, 0xFFFFFFFF, false);
    }
    
    /**
     * Same look as a row's List button: blue fill that brightens on hover, and a 1 px border.
     */
    private void renderDialogButton(GuiGraphics gfx, String text, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        
        int bg = hovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.fill(x, y, x + w, y + h, bg);
        gfx.fill(x, y, x + w, y + 1, 0xFF404552);
        gfx.fill(x, y + h - 1, x + w, y + h, 0xFF404552);
        gfx.fill(x, y, x + 1, y + h, 0xFF404552);
        gfx.fill(x + w - 1, y, x + w, y + h, 0xFF404552);
        
        gfx.drawCenteredString(font, text, x + w / 2, y + 6, 0xFFFFFFFF);
    }
    
    /**
     * Follows renderOrderDialog's geometry: fields at +100 across and +45 and +70 down,
     * quick-price buttons at +90, Cancel and Create at +135. Controls are tested in that order and
     * the first hit wins; a click on none of them clears focus and returns false.
     */
    private boolean handleOrderDialogClick(double mouseX, double mouseY, int button) {
        int dialogW = 240;
        int dialogH = 170;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        // Check quantity input click
        int qtyFieldX = dialogX + 100;
        int qtyFieldY = dialogY + 45;
        int fieldW = 60;
        int fieldH = 16;
        
        if (mouseX >= qtyFieldX && mouseX < qtyFieldX + fieldW &&
            mouseY >= qtyFieldY && mouseY < qtyFieldY + fieldH) {
            focusedField = "quantity";
            return true;
        }
        
        // Check price input click
        int priceFieldX = dialogX + 100;
        int priceFieldY = dialogY + 70;
        
        if (mouseX >= priceFieldX && mouseX < priceFieldX + fieldW &&
            mouseY >= priceFieldY && mouseY < priceFieldY + fieldH) {
            focusedField = "price";
            return true;
        }
        
        // Check quick price action buttons
        int quickActionY = dialogY + 90;
        int quickActionX = dialogX + 100;
        int buttonW = 38;
        int buttonH = 14;
        int spacing = 2;

        // -10% button
        if (mouseX >= quickActionX && mouseX < quickActionX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            try {
                long currentPrice = Long.parseLong(priceInput);
                // Truncates to 90% with a floor of 1. Example: 10 gives 9, 15 gives 13 (13.5
                // truncated), and 1 gives 0, raised to 1. A field that doesn't parse, such as an
                // empty one, resets to 1.
                long newPrice = Math.max(1, (long)(currentPrice * 0.9));
                priceInput = String.valueOf(newPrice);
                return true;
            } catch (NumberFormatException e) {
                priceInput = "1";
                return true;
            }
        }

        // Market price button
        int marketBtnX = quickActionX + buttonW + spacing;
        if (mouseX >= marketBtnX && mouseX < marketBtnX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            long marketPrice = getMarketPrice();
            priceInput = String.valueOf(marketPrice);
            return true;
        }

        // +10% button
        int plusBtnX = quickActionX + (buttonW + spacing) * 2;
        if (mouseX >= plusBtnX && mouseX < plusBtnX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            try {
                long currentPrice = Long.parseLong(priceInput);
                // Truncated like the -10% step, but at least 1 more. For example, 20 gives 22, 15
                // gives 16 and 1 gives 2.
                long newPrice = Math.max(currentPrice + 1, (long)(currentPrice * 1.1));
                priceInput = String.valueOf(Math.max(1, newPrice));
                return true;
            } catch (NumberFormatException e) {
                priceInput = "1";
                return true;
            }
        }

        // Check Cancel button
        int cancelBtnX = dialogX + 10;
        int cancelBtnY = dialogY + 135;
        int btnW = 70;
        int btnH = 20;
        
        // Cancel closes the dialog and drops the selection; the inputs are left as they are, and
        // List sets them back to "1" before the dialog reopens.
        if (mouseX >= cancelBtnX && mouseX < cancelBtnX + btnW &&
            mouseY >= cancelBtnY && mouseY < cancelBtnY + btnH) {
            LOGGER.debug("Cancel button clicked");
            showOrderDialog = false;
            selectedItem = ItemStack.EMPTY;
            selectedSlotIndex = -1;
            focusedField = "";
            return true;
        }
        
        // Check Create button
        int createBtnX = dialogX + 160;
        int createBtnY = dialogY + 135;
        
        // The dialog closes after createSellOrder returns, whether or not a packet was sent; its
        // validation messages go to the action bar.
        if (mouseX >= createBtnX && mouseX < createBtnX + btnW &&
            mouseY >= createBtnY && mouseY < createBtnY + btnH) {
            LOGGER.debug("Create Order button clicked, selectedSlotIndex={}", selectedSlotIndex);
            createSellOrder();
            showOrderDialog = false;
            selectedItem = ItemStack.EMPTY;
            selectedSlotIndex = -1;
            return true;
        }
        
        // Click outside inputs
        focusedField = "";
        return false;
    }
    
    /**
     * Checks in order: both fields non-empty, quantity within 1..max, price above 0, a selection
     * present. Each failure shows a red action-bar message to a LocalPlayer and returns without
     * touching state. On success it sends CreateSellOrderC2S with the stored id, slot, quantity
     * and price, then resets the selection, inputs and cache and forces a fresh inventory request.
     */
    private void createSellOrder() {
        LOGGER.debug("createSellOrder() called - selectedItem={} selectedSlotIndex={}",
                selectedItem.getDisplayName(), selectedSlotIndex);
        
        if (quantityInput.isEmpty() || priceInput.isEmpty()) {
            LOGGER.debug("Empty input validation failed");
            if (player instanceof LocalPlayer localPlayer) {
                localPlayer.displayClientMessage(
                    Component.literal("Please enter both quantity and price!").withStyle(ChatFormatting.RED), 
                    true
                );
            }
            return;
        }
        
        try {
            int qty = Integer.parseInt(quantityInput);
            // Ten digits can exceed int but fit a long, which is why price is parsed as long;
            // quantity has at most two digits.
            long price = Long.parseLong(priceInput);
            LOGGER.debug("Parsed qty={} price={}", qty, price);
            
            // Validation for stackable items
            int maxQuantity = Math.min(99, selectedItem.getCount());
            if (selectedItem.getMaxStackSize() == 1) {
                maxQuantity = 1;
            }
            
            // Also rejects "0" or "00" typed into the field.
            if (qty <= 0 || qty > maxQuantity) {
                LOGGER.debug("Invalid quantity validation failed: qty={} maxQuantity={}", qty, maxQuantity);
                if (player instanceof LocalPlayer localPlayer) {
                    localPlayer.displayClientMessage(
                        Component.literal("Invalid quantity! Max " + maxQuantity + " for this item").withStyle(ChatFormatting.RED),
                        true
                    );
                }
                return;
            }
            
            if (price <= 0) {
                LOGGER.debug("Invalid price validation failed");
                if (player instanceof LocalPlayer localPlayer) {
                    localPlayer.displayClientMessage(
                        Component.literal("Price must be positive!").withStyle(ChatFormatting.RED),
                        true
                    );
                }
                return;
            }
            
            // Use the stored item ID
            if (selectedItem.isEmpty() || selectedItemId.isEmpty()) {
                LOGGER.debug("selectedItemId check failed - itemId='{}' item.isEmpty={}", selectedItemId, selectedItem.isEmpty());
                if (player instanceof LocalPlayer localPlayer) {
                    localPlayer.displayClientMessage(
                        Component.literal("Error: Invalid item selection!").withStyle(ChatFormatting.RED),
                        true
                    );
                }
                return;
            }
            
            // Send order creation to server - using stored item ID
            LOGGER.info("[CreateOrder] Sending CreateSellOrderC2S packet - itemId={}, slot={}, qty={}, price={}",
                    selectedItemId, selectedSlotIndex, qty, price);

            // A send failure is logged and not rethrown, and the reset below still runs.
            try {
                PacketDistributor.sendToServer(new CreateSellOrderC2S(selectedItemId, selectedSlotIndex, qty, price));
                LOGGER.info("[CreateOrder] Packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[CreateOrder] FAILED to send packet!", e);
            }

            // Request fresh data after order creation
            hasRequestedInventory = false;
            // Together with the cleared flag, the zeroed time makes the next frame request the
            // inventory at once.
            lastInventoryRequestTime = 0;

            // Clear cache
            cachedDepositedItems.clear();

            // Reset dialog state
            selectedItem = ItemStack.EMPTY;
            selectedSlotIndex = -1;
            selectedItemId = "";
            quantityInput = "1";
            priceInput = "1";
            focusedField = "";
            showOrderDialog = false;
            
        } catch (NumberFormatException e) {
            // Nothing is sent and no state is reset on a parse failure.
            if (player instanceof LocalPlayer localPlayer) {
                localPlayer.displayClientMessage(
                    Component.literal("Invalid number format!").withStyle(ChatFormatting.RED),
                    true
                );
            }
        }
    }
    
    /**
     * Builds a three-line tooltip (display name, count, hint) and draws its lines as formatted
     * text at the given point.
     */
    private void renderItemTooltip(GuiGraphics gfx, ItemStack item, int mouseX, int mouseY) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(item.getDisplayName());
        tooltip.add(Component.literal("Count: " + item.getCount()));
        tooltip.add(Component.literal("Click 'List' to create sell order"));
        
        gfx.renderTooltip(font, tooltip.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }
    
    // Implement keyboard input for the order dialog
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys are taken only while the dialog is open; the codes are GLFW's Escape (256), Tab
        // (258) and Backspace (259).
        if (!showOrderDialog) {
            return false;
        }
        
        // Handle ESC key
        if (keyCode == 256) {
            // Escape closes the dialog and resets the inputs; selectedSlotIndex and selectedItemId
            // keep their values until the next List click overwrites them.
            showOrderDialog = false;
            selectedItem = ItemStack.EMPTY;
            quantityInput = "1";
            priceInput = "1";
            focusedField = "";
            return true;
        }
        
        // Handle Tab key
        if (keyCode == 258) {
            // Toggles between the two fields; with no focus it goes to quantity.
            focusedField = focusedField.equals("quantity") ? "price" : "quantity";
            return true;
        }
        
        // Handle Backspace
        if (keyCode == 259) {
            // Backspace on an empty field, or with no focus, falls through and returns false.
            if (focusedField.equals("quantity") && !quantityInput.isEmpty()) {
                quantityInput = quantityInput.substring(0, quantityInput.length() - 1);
                return true;
            } else if (focusedField.equals("price") && !priceInput.isEmpty()) {
                priceInput = priceInput.substring(0, priceInput.length() - 1);
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Appends digits to the focused field only. Quantity stops at 2 characters, so 99 is the
        // largest value that can be typed; price stops at 10 characters, up to 9,999,999,999. Any
        // other character returns false.
        if (!showOrderDialog || focusedField.isEmpty()) {
            return false;
        }
        
        // Only allow numeric input
        if (focusedField.equals("quantity")) {
            if (Character.isDigit(codePoint) && quantityInput.length() < 2) { // Max 99
                quantityInput += codePoint;
                return true;
            }
        } else if (focusedField.equals("price")) {
            if (Character.isDigit(codePoint) && priceInput.length() < 10) {
                priceInput += codePoint;
                return true;
            }
        }
        
        return false;
    }
    
    // Scroll support
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listStartY) {
        // A 4 px track at the right edge, covering the row area down to 8 px above the bottom.
        int scrollbarX = x + width - 8;
        int scrollbarH = height - (listStartY - y) - 8;
        
        // Scrollbar background
        gfx.fill(scrollbarX, listStartY, scrollbarX + 4, listStartY + scrollbarH, 0xFF1A1F26);
        
        // Scrollbar thumb
        float scrollProgress = (float) scrollOffset / (totalItems - visibleItems);
        // scrollProgress is scrollOffset / (total − visible); the divisor is positive because this
        // is drawn only when total > visible. Example: 10 items, 8 visible and offset 1 give 0.5,
        // so the 20 px thumb sits halfway along the track's free length.
        int thumbY = listStartY + (int)(scrollProgress * (scrollbarH - 20));
        gfx.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + 20, 0xFF404552);
    }
    
    /**
     * Draws the -10%, Market and +10% buttons 38 px wide with 2 px gaps, at offsets 0, 40 and 80
     * from startX; handleOrderDialogClick tests the same rectangles.
     */
    private void renderPriceQuickActions(GuiGraphics gfx, int startX, int startY, int mouseX, int mouseY) {
        int buttonW = 38;
        int buttonH = 14;
        int spacing = 2;

        // Render 3 buttons: -10%, Market, +10%
        renderSmallButton(gfx, "-10%", startX, startY, buttonW, buttonH, mouseX, mouseY);
        renderSmallButton(gfx, "Market", startX + buttonW + spacing, startY, buttonW, buttonH, mouseX, mouseY);
        renderSmallButton(gfx, "+10%", startX + (buttonW + spacing) * 2, startY, buttonW, buttonH, mouseX, mouseY);
    }
    
    /**
     * Flat button with a 1 px lighter top edge; the label is centred from its measured width.
     */
    private void renderSmallButton(GuiGraphics gfx, String text, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hovered ? 0xFF4A5568 : 0xFF3A4452;
        
        gfx.fill(x, y, x + w, y + h, bg);
        gfx.fill(x, y, x + w, y + 1, 0xFF5A6578);
        
        // Center text
        int textWidth = font.width(text);
        gfx.drawString(font, text, x + (w - textWidth) / 2, y + 3, 0xFFCCCCCC, false);
    }
    
    /**
     * Get the current market price for the selected item from synced order data.
     * Returns the lowest price among orders with remaining quantity, or a default.
     */
    private long getMarketPrice() {
        // With no selection there is nothing to match, so the default of 10 is returned.
        if (selectedItem.isEmpty()) {
            return 10; // Default price
        }

        // Matched against each order's "itemId" string only, so components play no part: enchanted
        // and plain stacks of one item share prices.
        String itemId = selectedItem.getItem().builtInRegistryHolder().key().location().toString();
        long lowestPrice = Long.MAX_VALUE;
        boolean foundAny = false;

        try {
            // Read from the synced browse data cache
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();

            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.getCompound(i);

                // Filter by itemId
                String orderItemId = orderNbt.getString("itemId");
                if (!orderItemId.equals(itemId)) {
                    continue;
                }

                // Only count orders with available quantity
                long quantity = orderNbt.getLong("quantity");
                long filledQuantity = orderNbt.getLong("filledQuantity");
                // Orders whose filled amount has reached their quantity are skipped. Example:
                // orders at 12 (3 left), 8 (fully filled) and 15 (5 left) give 12.
                long availableQty = quantity - filledQuantity;

                if (availableQty <= 0) {
                    continue;
                }

                // foundAny turns true on the first open order priced below Long.MAX_VALUE, since
                // every such price beats the starting value.
                long pricePerUnit = orderNbt.getLong("pricePerUnit");
                if (pricePerUnit < lowestPrice) {
                    lowestPrice = pricePerUnit;
                    foundAny = true;
                }
            }

        } catch (Exception e) {
            // After an exception the lowest price found before it is kept; if none was found, 10
            // is returned.
            LOGGER.warn("Failed to get market price: {}", e.getMessage());
        }

        // Return lowest price or default
        return foundAny ? lowestPrice : 10;
    }
    
    // Market activity indicator (simple version)
    private static class MarketActivityInfo {
        /**
         * False only from the no-argument constructor, which renderOrderDialog treats as nothing
         * to draw.
         */
        boolean hasData;
        int sellerCount;
        long avgPrice;

        MarketActivityInfo() {
            this.hasData = false;
            this.sellerCount = 0;
            this.avgPrice = 0;
        }

        MarketActivityInfo(int sellerCount, long avgPrice) {
            this.hasData = true;
            this.sellerCount = sellerCount;
            this.avgPrice = avgPrice;
        }
    }

    /**
     * Get market activity info for the selected item from synced order data.
     */
    private MarketActivityInfo getMarketActivity() {
        // No selection means no data, so the activity line stays hidden.
        if (selectedItem.isEmpty()) {
            return new MarketActivityInfo();
        }

        String itemId = selectedItem.getItem().builtInRegistryHolder().key().location().toString();
        int sellerCount = 0;
        int orderCount = 0;
        long totalPrice = 0;

        try {
            // Read from the synced browse data cache
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();

            // Sellers are counted by the order's playerUUID, so several open orders from one
            // seller count once.
            Set<UUID> uniqueSellers = new HashSet<>();

            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.getCompound(i);

                // Filter by itemId
                String orderItemId = orderNbt.getString("itemId");
                if (!orderItemId.equals(itemId)) {
                    continue;
                }

                // Only count orders with available quantity
                long quantity = orderNbt.getLong("quantity");
                long filledQuantity = orderNbt.getLong("filledQuantity");
                long availableQty = quantity - filledQuantity;

                if (availableQty <= 0) {
                    continue;
                }

                long pricePerUnit = orderNbt.getLong("pricePerUnit");
                UUID sellerId = orderNbt.getUUID("playerUUID");

                uniqueSellers.add(sellerId);
                totalPrice += pricePerUnit;
                orderCount++;
            }

            sellerCount = uniqueSellers.size();

            if (sellerCount > 0) {
                // The average is taken over orders, not sellers, and rounds down. Example: seller
                // A at 10 and 20 and seller B at 15 give 2 sellers and 45 / 3 = 15. orderCount is
                // at least sellerCount, so it is above zero here.
                long avgPrice = totalPrice / orderCount;
                return new MarketActivityInfo(sellerCount, avgPrice);
            }

        } catch (Exception e) {
            // Any exception discards the partial counts and returns the no-data result.
            LOGGER.warn("Failed to get market activity: {}", e.getMessage());
        }

        return new MarketActivityInfo();
    }
    
    /**
     * Scrolls by whole rows: a positive scrollY (wheel up) lowers scrollOffset, clamped to
     * 0..(items − visible rows); with 12 items and 8 rows it stays within 0..4. It reads the
     * attachment directly rather than the snapshot, and returns false without scrolling when every
     * item fits.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        List<InventoryItem> items = getDepositedItems();
        // The rows renderItemList draws: 36 px of header and hint above them, 8 px below.
        int maxVisibleItems = (height - 36 - 8) / ITEM_HEIGHT;
        
        if (items.size() > maxVisibleItems) {
            scrollOffset = Math.max(0, Math.min(items.size() - maxVisibleItems, scrollOffset - (int)scrollY));
            return true;
        }
        
        return false;
    }
    
}
