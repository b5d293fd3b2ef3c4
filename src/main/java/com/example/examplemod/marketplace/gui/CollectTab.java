/*
 * Draws the mailbox list of marketplace transactions held in the client collect cache, and turns
 * clicks on a row's Collect button into collect packets for the server. renderContent and
 * mouseClicked walk the same visible window of the cached ListTag, using the same row height,
 * start offset and scrollOffset, so a click lands on the entry drawn under the cursor.
 * mouseScrolled moves that window. Each entry's buyer and seller UUIDs are compared with the
 * viewing player's to choose colours, labels and which collect request applies. The first
 * activation or render asks the server for the data once per tab instance.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.SyncCollectDataS2C;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Collect tab: shows the player's purchases and sales (mailbox) from the client collect data cache.
 */
public class CollectTab extends MarketScreenTab {
    /**
     * The viewing player. Its UUID decides the role in every row, and requests are sent only when
     * it is a LocalPlayer.
     */
    private final Player player;

    /**
     * Pixel height of one row. The render, scroll and click code all divide the available height
     * by it.
     */
    private static final int ITEM_HEIGHT = 36;
    /**
     * Index of the cached entry shown in the top row. mouseScrolled keeps it between 0 and the
     * entry count minus the visible rows.
     */
    private int scrollOffset = 0;
    /**
     * Set once the request has gone out, so later frames don't resend it. Each new CollectTab
     * starts false again.
     */
    private boolean hasRequestedCollectData = false;

    public CollectTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }
    
    /**
     * Sends the collect data request the first time the tab is shown. It shares its guard flag
     * with renderContent, so at most one request is sent per instance.
     */
    @Override
    public void onTabActivated() {
        // Request collect data when tab is first opened
        if (!hasRequestedCollectData && player instanceof LocalPlayer) {
            PacketDistributor.sendToServer(new RequestCollectDataC2S());
            hasRequestedCollectData = true;
        }
    }

    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Request collect data if we haven't yet
        if (!hasRequestedCollectData && player instanceof LocalPlayer) {
            PacketDistributor.sendToServer(new RequestCollectDataC2S());
            hasRequestedCollectData = true;
        }
        
        gfx.drawString(font, "Mailbox - Purchases & Sales", x + 4, y + 4, 0xFFFFFFFF, false);

        // The cache is read on every frame, so rows update as soon as a sync packet replaces its
        // contents.
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();

        if (purchasesList.isEmpty()) {
            gfx.drawString(font, "No transactions yet", x + 6, y + 14 + 10, 0xFFAAAAAA, false);
            return;
        }

        int listStartY = y + 14 + 8;
        // Counts the rows that fit below the 22-pixel header with an 8-pixel bottom margin,
        // rounded down. For example, a height of 200 gives (200 - 22 - 8) / 36 = 4 rows.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;

        for (int i = 0; i < Math.min(purchasesList.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            // Stops the loop once the scrolled window runs past the last entry. This covers an
            // offset left over from a longer list after the cache has shrunk.
            if (displayIndex >= purchasesList.size()) break;

            CompoundTag purchaseTag = purchasesList.getCompound(displayIndex);
            int itemY = listStartY + i * ITEM_HEIGHT;

            renderPurchaseRow(gfx, purchaseTag, itemY, mouseX, mouseY);
        }
    }

    private void renderPurchaseRow(GuiGraphics gfx, CompoundTag purchaseTag, int itemY, int mouseX, int mouseY) {
        // A row can match the player as buyer, seller, both or neither. The buyer role wins for
        // colour, label and price text.
        boolean isBuyer = purchaseTag.getUUID("buyer").equals(player.getUUID());
        boolean isSeller = purchaseTag.getUUID("seller").equals(player.getUUID());
        // Get separate collect status for buyer and seller
        boolean buyerCollected = purchaseTag.getBoolean("collected");
        boolean sellerCollected = purchaseTag.getBoolean("sellerCollected");

        // The role colour is used only as the hover fill; rows that aren't hovered get a flat dark
        // fill.
        int rowColor = 0xFF2A3038;
        if (isBuyer) rowColor = 0xFF1A2A3A; // Darker for buyer
        else if (isSeller) rowColor = 0xFF2A3A1A; // Greenish for seller

        boolean isHovered = mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
        if (isHovered) {
            gfx.fill(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT - 1, rowColor);
        } else {
            gfx.fill(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT - 1, 0xFF1F1F1F);
        }

        // Get purchase info
        String itemId = purchaseTag.getString("itemId");
        long quantity = purchaseTag.getLong("quantity");
        long totalPrice = purchaseTag.getLong("totalPrice");
        String purchaseId = purchaseTag.getString("purchaseId");

        // Extract item name from ID
        String itemName = formatItemName(itemId);
        // Caps the name at 20 characters: a longer name keeps its first 17 characters plus an
        // ellipsis.
        if (itemName.length() > 20) itemName = itemName.substring(0, 17) + "...";

        // Determine transaction type
        String tag = isBuyer ? "PURCHASE" : "SOLD";
        // Any row where the player isn't the buyer, including a row matching neither role, is
        // labelled SOLD in green.
        int tagColor = isBuyer ? 0xFF6BA3FF : 0xFF6BFF6B;

        // Draw purchase info
        int textX = x + 10;
        gfx.drawString(font, tag, textX, itemY + 2, tagColor, false);
        gfx.drawString(font, itemName, textX + 65, itemY + 4, 0xFFFFFFFF, false);
        gfx.drawString(font, "Qty: " + quantity, textX + 65, itemY + 14, 0xFFE6E6E6, false);

        // The same totalPrice is shown as paid or earned depending on the role.
        if (isBuyer) {
            gfx.drawString(font, "Paid: " + totalPrice + " \ud83d\udcb0", textX + 65, itemY + 24, 0xFF6BA3FF, false);
        } else {
            gfx.drawString(font, "Earned: " + totalPrice + " \ud83d\udcb0", textX + 65, itemY + 24, 0xFF6BFF6B, false);
        }

        // Draw collect button or status
        int buttonX = x + width - 75;
        int buttonY = itemY + 8;
        int buttonW = 65;
        int buttonH = 20;

        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                                mouseY >= buttonY && mouseY < buttonY + buttonH;

        // Uses the collected flag for this player's own role, so a buyer and a seller see separate
        // states on the same entry. A player in both roles sees DONE only once both are collected,
        // as mouseClicked keeps the button active until then.
        boolean isCollected = (!isBuyer || buyerCollected) && (!isSeller || sellerCollected);

        if (isCollected) {
            gfx.drawString(font, "[DONE]", buttonX, buttonY + 3, 0xFF00AA00, false);
        } else {
            int buttonBg = buttonHovered ? 0xFF3D5A3D : 0xFF2A4A2A;
            gfx.fill(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonBg);
            gfx.drawCenteredString(font, "Collect", buttonX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);

            // Store button coords
            purchaseTag.putInt("buttonX", buttonX);
            purchaseTag.putInt("buttonY", buttonY);
            purchaseTag.putInt("buttonW", buttonW);
            purchaseTag.putInt("buttonH", buttonH);
        }
    }

    /**
     * Drops everything up to and including the first colon, capitalises the first letter and turns
     * underscores into spaces. For example, minecraft:iron_ingot becomes Iron ingot.
     */
    private String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }

    /**
     * Scrolls, and consumes the event, only when the list is longer than the visible rows.
     * Subtracting scrollY moves the window toward the top for a positive wheel delta.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        // Scrolling only happens when there are more entries than the rows renderContent draws.
        int maxVisibleItems = (height - (14 + 8) - 8) / ITEM_HEIGHT;

        if (purchasesList.size() > maxVisibleItems) {
            // Clamps after applying the delta, so the offset stays within range however fast the
            // wheel moves. For example, 10 entries and 4 visible rows limit the offset to 0
            // through 6.
            scrollOffset = Math.max(0, Math.min(purchasesList.size() - maxVisibleItems, scrollOffset - (int) scrollY));
            return true;
        }

        return false;
    }

    /**
     * Handles left clicks only (button 0), hit-testing each visible row's Collect button with the
     * geometry renderContent draws. It returns true on the first hit, which stops
     * CustomMarketScreen from passing the click on to its own widgets.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        int listStartY = y + 14 + 8;
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;

        for (int i = 0; i < Math.min(purchasesList.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= purchasesList.size()) break;

            CompoundTag purchaseTag = purchasesList.getCompound(displayIndex);
            int itemY = listStartY + i * ITEM_HEIGHT;

            // Check if user can collect this purchase
            boolean buyerCollected = purchaseTag.getBoolean("collected");
            boolean sellerCollected = purchaseTag.getBoolean("sellerCollected");
            boolean isBuyer = purchaseTag.getUUID("buyer").equals(player.getUUID());
            boolean isSeller = purchaseTag.getUUID("seller").equals(player.getUUID());
            
            // Only check collection if current user hasn't collected yet
            boolean shouldShowCollect = false;
            if (isBuyer && !buyerCollected) {
                shouldShowCollect = true;
            } else if (isSeller && !sellerCollected) {
                shouldShowCollect = true;
            }

            if (shouldShowCollect) {
                int buttonX = x + width - 75;
                int buttonY = itemY + 8;
                int buttonW = 65;
                int buttonH = 20;

                if (mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + buttonH) {
                    // The entry is identified to the server by its purchaseId. A player in both
                    // roles collects the item first, and the payment on a later click once the
                    // synced buyer flag is set.
                    String purchaseId = purchaseTag.getString("purchaseId");

                    // Send collect packet
                    if (isBuyer && !buyerCollected) {
                        // Buyer collecting item
                        PacketDistributor.sendToServer(new CollectPurchaseC2S(purchaseId));
                    } else if (isSeller) {
                        // Seller collecting payment
                        PacketDistributor.sendToServer(new CollectSalesC2S(purchaseId));
                    }

                    // The click is consumed without touching the cache here. The row's state
                    // changes only when the cache is replaced.
                    return true;
                }
            }
        }

        return false;
    }
}
