/*
 * Client-side tab of a marketplace screen that shows trade listings, lets the player create a
 * listing through a modal form, join or cancel listings, and manage their own listing through a
 * details dialog. Listing data enters only through the static updateListings, which swaps in a new
 * shared list and bumps a version counter. Each render calls refreshListingsIfNeeded, which adopts
 * that list when the version has moved and re-binds the selection by listingId. Two flags pick
 * which of three views is drawn and receives input: the create form first, then the details
 * dialog, then the list. The render and click methods each compute the same geometry, so a layout
 * change in one must be repeated in the other. Actions go to the server as packets, and the tab
 * changes no listing locally.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.RequestTradeListingsC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeSessionClientCache;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Rows, badges and dialogs are drawn by hand with fills and strings, and hit testing repeats the
 * drawing coordinates instead of using widgets.
 */
public class TradeTab extends MarketScreenTab {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean DEBUG_UI = true;
    
    /**
     * A row and its gap take 40 px together, and both renderContent and mouseClicked divide the
     * free height by that step to get the number of visible rows.
     */
    private static final int LISTING_HEIGHT = 36;
    private static final int LISTING_PADDING = 4;
    
    private final Player player;
    /**
     * Holds the same list object as the static cache, not a copy, because updateListings replaces
     * the static reference instead of changing the old list, so a list held here stays as it was
     * until the next refresh.
     */
    private List<TradeListingEntry> listings = new ArrayList<>();
    /**
     * Kept as an object reference. A cache refresh swaps in the entry with the same listingId, so
     * the highlight and the details dialog follow the listing's current state.
     */
    private TradeListingEntry selectedListing = null;
    
    /**
     * While true, renderContent draws only the create form, and mouseClicked, keyPressed and
     * charTyped all send their input to it.
     */
    private boolean showCreateDialog = false;
    private String listingName = "";
    private String listingDescription = "";
    private ItemStack selectedIcon = ItemStack.EMPTY;
    /**
     * Chooses which of the two strings keyPressed and charTyped edit; a Tab press sets it to
     * "desc" only when it is "name", and to "name" otherwise.
     */
    private String focusedField = "name"; // "name" or "desc"
    
    // Details dialog (for viewing own listing)
    private boolean showDetailsDialog = false;
    
    // Tooltip for slot badge
    private String pendingTooltip = null;
    /**
     * Filled in by a badge that is hovered while the rows are drawn, then used by renderContent
     * after every row is done, so the tooltip is drawn over later rows.
     */
    private int pendingTooltipX = 0;
    private int pendingTooltipY = 0;
    
    // ============ STATIC CACHE FOR LISTINGS ============
    // Shared across all instances so updates work even when tab recreated
    private static List<TradeListingEntry> cachedListings = new ArrayList<>();
    /**
     * Counts calls to updateListings; localCacheVersion starts at -1, which never equals a counter
     * that starts at 0 and only goes up, so the first render of each instance always adopts the
     * cache.
     */
    private static int cacheVersion = 0;
    private int localCacheVersion = -1;
    
    /**
     * Showing the cached list at once means a reopened tab has rows before the server answers the
     * request sent in onTabActivated.
     */
    public TradeTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
        // Start from cached data
        this.listings = cachedListings;
        LOGGER.info("[TRADE_UI] TradeTab created at x={} y={} w={} h={}", x, y, width, height);
    }
    
    @Override
    public void onTabActivated() {
        // Request listings from server
        PacketDistributor.sendToServer(new RequestTradeListingsC2S());
        LOGGER.info("[TRADE_UI] Tab activated - requesting listings, current cache size={}", 
            cachedListings.size());
    }
    
    /**
     * Updates the static cache so all TradeTab instances see the update.
     */
    public static void updateListings(List<TradeListingEntry> newListings) {
        // Copies the incoming list so that later changes by the caller do not show up in the rows,
        // and replaces the reference so tabs still holding the old list see the change only at
        // their next refresh.
        cachedListings = new ArrayList<>(newListings);
        cacheVersion++;
        LOGGER.info("[TRADE_UI] Listings cache updated: count={} version={}", 
            cachedListings.size(), cacheVersion);
    }
    
    /**
     * Refresh local listings from cache if version changed.
     */
    private void refreshListingsIfNeeded() {
        // Compares against the shared counter so the work runs once per update and not every
        // frame.
        if (localCacheVersion != cacheVersion) {
            listings = cachedListings;
            localCacheVersion = cacheVersion;
            if (selectedListing != null) {
                // The entry with the same listingId takes over as selection so the highlight and
                // the details dialog show fresh fields; if the listing is gone from the new list,
                // the old entry is kept and stays selected.
                selectedListing = listings.stream().filter(l -> l.listingId.equals(selectedListing.listingId))
                    .findFirst().orElse(selectedListing);
            }
            LOGGER.info("[TRADE_UI] Local listings refreshed from cache: count={}", listings.size());
        }
    }
    
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Refresh listings from cache if needed
        refreshListingsIfNeeded();
        
        // The create form takes precedence over everything else and replaces the list entirely, so
        // no row or header is drawn behind it apart from the dark overlay.
        if (showCreateDialog) {
            renderCreateDialog(gfx, mouseX, mouseY);
            return;
        }
        
        // Needs a selection as well as the flag; with no selection the list is drawn, and the next
        // click goes to handleDetailsDialogClick, which clears the flag.
        if (showDetailsDialog && selectedListing != null) {
            renderDetailsDialog(gfx, mouseX, mouseY);
            return;
        }
        
        // Header
        int textX = x + 6;
        int headerY = y + 4;
        gfx.drawString(font, "Trade Floor", textX, headerY, 0xFFFFFFFF, false);
        
        // Create button
        int createBtnW = 80;
        // Right aligned with a 6 px margin; mouseClicked uses the same width, offsets and height
        // for its hit test.
        int createBtnX = x + width - createBtnW - 6;
        int createBtnY = y + 2;
        int createBtnH = 16;
        
        boolean createHovered = mouseX >= createBtnX && mouseX < createBtnX + createBtnW &&
                               mouseY >= createBtnY && mouseY < createBtnY + createBtnH;
        int createBg = createHovered ? 0xFF5A9DFF : 0xFF3C82FF;
        
        gfx.fill(createBtnX, createBtnY, createBtnX + createBtnW, createBtnY + createBtnH, createBg);
        drawButtonBorder(gfx, createBtnX, createBtnY, createBtnW, createBtnH);
        gfx.drawCenteredString(font, "+ Create", createBtnX + createBtnW / 2, createBtnY + 4, 0xFFFFFFFF);
        
        // The list begins 20 px below the top, under the header row and the create button.
        int listY = y + 14 + 6;
        
        // Empty state
        if (listings.isEmpty()) {
            gfx.drawString(font, "No active trade listings", textX, listY + 20, 0xFFAAAAAA, false);
            gfx.drawString(font, "Create one to start trading!", textX, listY + 35, 0xFFAAAAAA, false);
            return;
        }
        
        // Reset pending tooltip
        pendingTooltip = null;
        
        // Draw listings
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);
        // The loop runs over at most maxVisible rows, and the break stops it when scrollOffset
        // pushes the index past the end; with 6 listings, 4 visible and scrollOffset 3, indexes 3,
        // 4 and 5 are drawn, and index 6 ends the loop.
        for (int i = 0; i < Math.min(listings.size(), maxVisible); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= listings.size()) break;
            
            TradeListingEntry listing = listings.get(displayIndex);
            // Placement uses the screen slot i and not displayIndex, so the first visible row
            // always sits at listY whatever the scroll position.
            int entryY = listY + i * (LISTING_HEIGHT + LISTING_PADDING);
            renderListingRow(gfx, listing, entryY, mouseX, mouseY);
        }
        
        // Draw pending tooltip (on top of everything)
        if (pendingTooltip != null) {
            renderBadgeTooltip(gfx, pendingTooltipX, pendingTooltipY, pendingTooltip);
        }
        
        // Scroll indicator
        if (listings.size() > maxVisible) {
            renderScrollIndicator(gfx, listings.size(), maxVisible, listY);
        }
    }
    
    /**
     * Renders a tooltip for badge hover with proper z-ordering.
     */
    private void renderBadgeTooltip(GuiGraphics gfx, int mouseX, int mouseY, String text) {
        // The tooltip is placed 8 px right of the cursor and above it, pulled left when it would
        // pass the tab's right edge, and moved 16 px below the cursor when it would rise above the
        // tab's top.
        int tooltipW = font.width(text) + 8;
        int tooltipH = 12;
        int tooltipX = mouseX + 8;
        int tooltipY = mouseY - tooltipH - 4;
        
        // Keep tooltip on screen
        if (tooltipX + tooltipW > x + width) {
            tooltipX = x + width - tooltipW - 4;
        }
        if (tooltipY < y) {
            tooltipY = mouseY + 16;
        }
        
        // Background
        gfx.fill(tooltipX - 2, tooltipY - 2, tooltipX + tooltipW + 2, tooltipY + tooltipH + 2, 0xF0101010);
        // Border
        gfx.fill(tooltipX - 2, tooltipY - 2, tooltipX + tooltipW + 2, tooltipY - 1, 0xFF505050);
        gfx.fill(tooltipX - 2, tooltipY + tooltipH + 1, tooltipX + tooltipW + 2, tooltipY + tooltipH + 2, 0xFF505050);
        gfx.fill(tooltipX - 2, tooltipY - 1, tooltipX - 1, tooltipY + tooltipH + 1, 0xFF505050);
        gfx.fill(tooltipX + tooltipW + 1, tooltipY - 1, tooltipX + tooltipW + 2, tooltipY + tooltipH + 1, 0xFF505050);
        
        gfx.drawString(font, text, tooltipX + 2, tooltipY + 2, 0xFFE0E0E0, false);
    }
    
    private void renderListingRow(GuiGraphics gfx, TradeListingEntry listing, int entryY, int mouseX, int mouseY) {
        int rowX = x + 4;
        int rowW = width - 8;
        int rowH = LISTING_HEIGHT;
        
        boolean isHovered = mouseX >= rowX && mouseX < rowX + rowW && 
                           mouseY >= entryY && mouseY < entryY + rowH;
        // Matching by listingId instead of by reference keeps the highlight on the right row after
        // a refresh has replaced the entry objects.
        boolean isSelected = selectedListing != null && selectedListing.listingId.equals(listing.listingId);
        
        // Background
        int bgColor = isSelected ? 0x603C82FF : (isHovered ? 0x40FFFFFF : 0x20FFFFFF);
        gfx.fill(rowX, entryY, rowX + rowW, entryY + rowH, bgColor);
        
        // Border
        if (isSelected) {
            gfx.fill(rowX, entryY, rowX + rowW, entryY + 1, 0xFF3C82FF);
            gfx.fill(rowX, entryY + rowH - 1, rowX + rowW, entryY + rowH, 0xFF3C82FF);
        }
        
        // Icon
        if (!listing.iconStack.isEmpty()) {
            gfx.renderItem(listing.iconStack, rowX + 4, entryY + (rowH - 16) / 2);
        }
        
        // Text content
        int textX = rowX + 26;
        gfx.drawString(font, listing.name, textX, entryY + 4, 0xFFFFFFFF, false);
        gfx.drawString(font, "by " + listing.listerName, textX, entryY + 14, 0xFFE6E6E6, false);
        
        String timeStr = formatTimeRemaining(listing.remainingTimeMs);
        // The text turns red when less than 60000 ms, one minute, remain.
        int timeColor = listing.remainingTimeMs < 60000 ? 0xFFF44336 : 0xFFAAAAAA; // Red if < 1 min
        gfx.drawString(font, timeStr, textX, entryY + 24, timeColor, false);
        
        // Right side indicators
        int indicatorY = entryY + (rowH - 12) / 2;
        int rightEdge = rowX + rowW;
        
        // Action button (Join/Cancel) - positioned at right edge
        boolean isOwner = listing.listerId.equals(player.getUUID());
        if (!isOwner) {
            int btnW = 50;
            int btnX = rightEdge - btnW - 4;
            int btnY = entryY + 4;
            int btnH = rowH - 8;
            
            // Render lock badge (left of button)
            int lockBadgeW = 18;
            // Layout runs right to left from the button: the lock badge ends 6 px before the
            // button and the slot badge ends 4 px before the lock badge, so with rightEdge R the
            // button starts at R - 54, the lock badge at R - 78 and the slot badge at R - 114.
            int lockBadgeX = btnX - lockBadgeW - 6;
            renderLockBadge(gfx, lockBadgeX, indicatorY, mouseX, mouseY, listing);
            
            // Render slot badge (left of lock badge)
            int slotBadgeW = 32;
            int slotBadgeX = lockBadgeX - slotBadgeW - 4;
            renderSlotBadge(gfx, slotBadgeX, indicatorY, mouseX, mouseY, listing);
            
            // Determine button state
            if (listing.isBanned) {
                // Player is banned - show timer
                String banText = formatBanTime(listing.banRemainingMs);
                int banBg = 0xFF5D4037; // Dark brown
                gfx.fill(btnX, btnY, btnX + btnW, btnY + btnH, banBg);
                gfx.drawCenteredString(font, banText, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFBDBDBD);
            } else if (listing.isLocked) {
                // Listing is in session - grey out
                int lockedBg = 0xFF616161; // Grey
                gfx.fill(btnX, btnY, btnX + btnW, btnY + btnH, lockedBg);
                gfx.drawCenteredString(font, "Full", btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFBDBDBD);
            } else {
                // Normal Join button
                boolean joinHovered = mouseX >= btnX && mouseX < btnX + btnW &&
                                    mouseY >= btnY && mouseY < btnY + btnH;
                int joinBg = joinHovered ? 0xFF2E7D32 : 0xFF1B5E20;
                gfx.fill(btnX, btnY, btnX + btnW, btnY + btnH, joinBg);
                gfx.drawCenteredString(font, "Join", btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
            }
        } else {
            // Cancel button for own listing
            int cancelBtnW = 60;
            int cancelBtnX = rightEdge - cancelBtnW - 4;
            int cancelBtnY = entryY + 4;
            int cancelBtnH = rowH - 8;
            
            // Slot badge for own listing
            int slotBadgeW = 32;
            // With the 60 px Cancel button and an 8 px gap, the slot badge for the player's own
            // listing starts 104 px left of the row's right edge.
            int slotBadgeX = cancelBtnX - slotBadgeW - 8;
            renderSlotBadge(gfx, slotBadgeX, indicatorY, mouseX, mouseY, listing);
            
            boolean cancelHovered = mouseX >= cancelBtnX && mouseX < cancelBtnX + cancelBtnW &&
                                   mouseY >= cancelBtnY && mouseY < cancelBtnY + cancelBtnH;
            int cancelBg = cancelHovered ? 0xFFC62828 : 0xFFB71C1C;
            gfx.fill(cancelBtnX, cancelBtnY, cancelBtnX + cancelBtnW, cancelBtnY + cancelBtnH, cancelBg);
            gfx.drawCenteredString(font, "Cancel", cancelBtnX + cancelBtnW / 2, cancelBtnY + (cancelBtnH - 8) / 2, 0xFFFFFFFF);
        }
    }
    
    /**
     * Renders the slot badge showing buyer capacity.
     * Preview only - shows 1/1 while the listing is locked, otherwise 0/1.
     */
    private void renderSlotBadge(GuiGraphics gfx, int x, int y, int mouseX, int mouseY, TradeListingEntry listing) {
        // The width must match slotBadgeW in renderListingRow, which uses it to place the badges
        // side by side without overlap.
        int badgeW = 32;
        int badgeH = 12;
        int bgColor = 0x40606060; // Grey tint
        
        // Background
        gfx.fill(x, y, x + badgeW, y + badgeH, bgColor);
        // Border (thin)
        int borderColor = 0x30808080;
        gfx.fill(x, y, x + badgeW, y + 1, borderColor);
        gfx.fill(x, y + badgeH - 1, x + badgeW, y + badgeH, borderColor);
        gfx.fill(x, y, x + 1, y + badgeH, borderColor);
        gfx.fill(x + badgeW - 1, y, x + badgeW, y + badgeH, borderColor);
        
        // Small dot for buyer slot
        String icon = "\u2022";
        gfx.drawString(font, icon, x + 2, y + 2, 0xFFAAAAAA, false);
        
        // Value text
        String slotText = listing.isLocked ? "1/1" : "0/1";
        int textColor = 0xFFB0B0B0; // Light grey text
        gfx.drawString(font, slotText, x + 10, y + 2, textColor, false);
        
        // Check hover
        boolean hovered = mouseX >= x && mouseX < x + badgeW && mouseY >= y && mouseY < y + badgeH;
        if (hovered) {
            pendingTooltip = "Session capacity (preview)";
            pendingTooltipX = mouseX;
            pendingTooltipY = mouseY;
        }
    }
    
    /**
     * Renders the locked badge (passive - not functional yet).
     */
    private void renderLockBadge(GuiGraphics gfx, int x, int y, int mouseX, int mouseY, TradeListingEntry listing) {
        int badgeW = 18;
        int badgeH = 12;
        int bgColor = 0x30505050; // Grey tint
        
        // Background
        gfx.fill(x, y, x + badgeW, y + badgeH, bgColor);
        
        // Lock icon as text
        int iconColor = 0xFF808060; // Grey
        String lockIcon = "\u26bf";
        gfx.drawString(font, "L", x + 5, y + 2, iconColor, false);
        
        // Check hover
        boolean hovered = mouseX >= x && mouseX < x + badgeW && mouseY >= y && mouseY < y + badgeH;
        // Same deferred-tooltip path as the slot badge; both badges sit side by side, so at most
        // one of them is hovered at a time.
        if (hovered) {
            pendingTooltip = "Password lock (not enforced yet)";
            pendingTooltipX = mouseX;
            pendingTooltipY = mouseY;
        }
    }
    
    /**
     * Formats ban time remaining (MM:SS or just "Xs").
     */
    private String formatBanTime(long ms) {
        // Integer division drops partial seconds; 125000 ms gives 125 s, which is 2 minutes and 5
        // seconds and prints "2:05", while 45000 ms prints "45s" and anything under 1000 ms prints
        // "0s".
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes > 0) {
            return minutes + ":" + String.format("%02d", seconds);
        } else {
            return seconds + "s";
        }
    }
    
    private void renderCreateDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        int dialogW = 220;
        int dialogH = 160;
        // Centers the fixed 220 by 160 dialog; for a tab 300 wide the dialog starts 40 px from the
        // left edge.
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        // Overlay background
        gfx.fill(x, y, x + width, y + height, 0x80000000);
        
        // Dialog background
        gfx.fill(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        drawPanelBorder(gfx, dialogX, dialogY, dialogW, dialogH);
        
        // Title
        gfx.drawCenteredString(font, "Create Trade Listing", dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);
        
        // Name label
        gfx.drawString(font, "Name:", dialogX + 10, dialogY + 30, 0xFFE6E6E6, false);
        // The field rectangles here must match the name and description hit areas in
        // handleCreateDialogClick: the name field spans 60 to 210 px across and 26 to 40 px down
        // from the dialog's corner.
        renderInputField(gfx, dialogX + 60, dialogY + 26, 150, 14, listingName, "name".equals(focusedField));
        
        // Description label
        gfx.drawString(font, "Description:", dialogX + 10, dialogY + 52, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 10, dialogY + 64, 200, 14, listingDescription, "desc".equals(focusedField));
        
        // Icon capture hint
        gfx.drawString(font, "Icon: Hold item & click here", dialogX + 10, dialogY + 90, 0xFFAAAAAA, false);
        
        // Icon slot (captures held item on click)
        int iconBoxX = dialogX + 10;
        // The 20 px icon box at this position is the same area handleCreateDialogClick tests to
        // capture the carried item.
        int iconBoxY = dialogY + 102;
        gfx.fill(iconBoxX, iconBoxY, iconBoxX + 20, iconBoxY + 20, 0xFF333333);
        if (!selectedIcon.isEmpty()) {
            gfx.renderItem(selectedIcon, iconBoxX + 2, iconBoxY + 2);
        }
        
        // Buttons
        int btnY = dialogY + dialogH - 24;
        renderDialogButton(gfx, "Cancel", dialogX + 10, btnY, 60, 16, mouseX, mouseY);
        // Cancel sits 10 px from the left and Create 70 px from the right, each 60 by 16, the same
        // boxes handleCreateDialogClick checks.
        renderDialogButton(gfx, "Create", dialogX + dialogW - 70, btnY, 60, 16, mouseX, mouseY);
    }
    
    private void renderInputField(GuiGraphics gfx, int fieldX, int fieldY, int fieldW, int fieldH, String text, boolean focused) {
        // Focus is shown both by a lighter fill and by a blue border instead of the grey one.
        int bgColor = focused ? 0xFF3E4552 : 0xFF2A2F3A;
        int borderColor = focused ? 0xFF3C82FF : 0xFF404552;
        
        gfx.fill(fieldX, fieldY, fieldX + fieldW, fieldY + fieldH, bgColor);
        gfx.fill(fieldX, fieldY, fieldX + fieldW, fieldY + 1, borderColor);
        gfx.fill(fieldX, fieldY + fieldH - 1, fieldX + fieldW, fieldY + fieldH, borderColor);
        gfx.fill(fieldX, fieldY, fieldX + 1, fieldY + fieldH, borderColor);
        gfx.fill(fieldX + fieldW - 1, fieldY, fieldX + fieldW, fieldY + fieldH, borderColor);
        
        String displayText = text;
        if (focused) {
            displayText = text + "_"; // Cursor indicator
        }
        // When the text no longer fits inside the 4px padding, the end that fits in fieldW - 12
        // (the newest text and the cursor) is drawn after "...", leaving room for the dots.
        if (font.width(displayText) > fieldW - 4) {
            displayText = "..." + font.plainSubstrByWidth(displayText, fieldW - 12, true);
        }
        gfx.drawString(font, displayText, fieldX + 3, fieldY + 3, 0xFFFFFFFF, false);
    }
    
    private void renderDialogButton(GuiGraphics gfx, String text, int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        int bgColor = hovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.fill(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawButtonBorder(gfx, btnX, btnY, btnW, btnH);
        gfx.drawCenteredString(font, text, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
    }
    
    /**
     * TEST BUTTON - Opens TradeSessionScreen directly for testing.
     */
    private void renderTestButton(GuiGraphics gfx, String text, int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        int bgColor = hovered ? 0xFFFFAA00 : 0xFFCC8800; // Orange for test button
        gfx.fill(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawButtonBorder(gfx, btnX, btnY, btnW, btnH);
        gfx.drawCenteredString(font, text, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFF000000);
    }
    
    private void drawButtonBorder(GuiGraphics gfx, int bx, int by, int bw, int bh) {
        gfx.fill(bx, by, bx + bw, by + 1, 0xFF404552);
        gfx.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF404552);
        gfx.fill(bx, by, bx + 1, by + bh, 0xFF404552);
        gfx.fill(bx + bw - 1, by, bx + bw, by + bh, 0xFF404552);
    }
    
    private void drawPanelBorder(GuiGraphics gfx, int px, int py, int pw, int ph) {
        gfx.fill(px, py, px + pw, py + 1, 0xFF404552);
        gfx.fill(px, py + ph - 1, px + pw, py + ph, 0xFF404552);
        gfx.fill(px, py, px + 1, py + ph, 0xFF404552);
        gfx.fill(px + pw - 1, py, px + pw, py + ph, 0xFF404552);
    }
    
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listY) {
        int scrollBarX = x + width - 6;
        int scrollBarH = height - (listY - y) - 10;
        // The thumb is proportional to the visible share but at least 20 px; with a 170 px bar, 4
        // visible of 10 items it is 170 * 4 / 10 = 68 px tall.
        int thumbH = Math.max(20, scrollBarH * visibleItems / totalItems);
        int maxScroll = totalItems - visibleItems;
        // The thumb moves over the free part of the bar in step with scrollOffset; with maxScroll
        // 6 and scrollOffset 3 it sits at listY + (170 - 68) * 3 / 6 = listY + 51, and Math.max
        // keeps the divisor at least 1.
        int thumbY = listY + (scrollBarH - thumbH) * scrollOffset / Math.max(1, maxScroll);
        
        gfx.fill(scrollBarX, listY, scrollBarX + 4, listY + scrollBarH, 0x40FFFFFF);
        gfx.fill(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbH, 0x80FFFFFF);
    }
    
    /**
     * Renders the Your Listing details dialog when clicking your own listing.
     */
    private void renderDetailsDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Repeats the caller's check so the method cannot read fields of a missing selection.
        if (selectedListing == null) return;
        
        int dialogW = 220;
        int dialogH = 140;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        // Overlay background
        gfx.fill(x, y, x + width, y + height, 0x80000000);
        
        // Dialog background
        gfx.fill(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        drawPanelBorder(gfx, dialogX, dialogY, dialogW, dialogH);
        
        // Title
        gfx.drawCenteredString(font, "Your Listing", dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);
        
        // Icon and name
        int iconX = dialogX + 10;
        int iconY = dialogY + 26;
        if (!selectedListing.iconStack.isEmpty()) {
            gfx.renderItem(selectedListing.iconStack, iconX, iconY);
        }
        // The name is drawn 22 px right of the icon position whether or not an icon exists, so a
        // listing without an icon shows a gap.
        gfx.drawString(font, selectedListing.name, iconX + 22, iconY + 4, 0xFFFFFFFF, false);
        
        // Description
        if (!selectedListing.description.isEmpty()) {
            gfx.drawString(font, selectedListing.description, dialogX + 10, dialogY + 48, 0xFFE6E6E6, false);
        }
        
        // Time remaining
        String timeStr = formatTimeRemaining(selectedListing.remainingTimeMs);
        int timeColor = selectedListing.remainingTimeMs < 60000 ? 0xFFF44336 : 0xFFAAAAAA;
        gfx.drawString(font, "Time: " + timeStr, dialogX + 10, dialogY + 64, timeColor, false);
        
        // Status
        if (selectedListing.isLocked) {
            gfx.drawString(font, "Status: In Session", dialogX + 10, dialogY + 80, 0xFF4CAF50, false);
            
            // Open Session and Kick Buyer buttons
            int btnY = dialogY + dialogH - 46;
            renderDialogButton(gfx, "Open Session", dialogX + 10, btnY, 95, 16, mouseX, mouseY);
            renderDialogButton(gfx, "Kick Buyer", dialogX + dialogW - 105, btnY, 95, 16, mouseX, mouseY);
        } else {
            gfx.drawString(font, "Status: Waiting for buyer", dialogX + 10, dialogY + 80, 0xFFAAAAAA, false);
            
            // TEST BUTTON - Opens TradeSessionScreen for testing
            int testBtnY = dialogY + dialogH - 46;
            renderTestButton(gfx, "[TEST] Open Session UI", dialogX + 10, testBtnY, 130, 16, mouseX, mouseY);
        }
        
        // Close and Cancel buttons
        int btnY = dialogY + dialogH - 24;
        // The bottom row is the same in both states: Close on the left and Cancel Listing on the
        // right.
        renderDialogButton(gfx, "Close", dialogX + 10, btnY, 60, 16, mouseX, mouseY);
        renderDialogButton(gfx, "Cancel Listing", dialogX + dialogW - 100, btnY, 90, 16, mouseX, mouseY);
    }
    
    private String formatTimeRemaining(long ms) {
        // Zero and negative times both print "Expired"; otherwise 754000 ms gives 754 s and prints
        // "12:34 remaining", and longer times are not split into hours, so two hours print "120:00
        // remaining".
        if (ms <= 0) return "Expired";
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%d:%02d remaining", minutes, seconds);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.info("[TRADE_UI] mouseClicked at ({}, {}) button={} showCreateDialog={} showDetailsDialog={}", 
            mouseX, mouseY, button, showCreateDialog, showDetailsDialog);
        
        // While the form is open every click is reported as consumed, even outside the dialog, so
        // nothing behind the overlay reacts.
        if (showCreateDialog) {
            boolean handled = handleCreateDialogClick(mouseX, mouseY, button);
            LOGGER.info("[TRADE_UI] Modal click handled={}", handled);
            return true;
        }
        
        // The details dialog catches clicks the same way, and it is checked after the form to keep
        // the render order.
        if (showDetailsDialog) {
            boolean handled = handleDetailsDialogClick(mouseX, mouseY, button);
            LOGGER.info("[TRADE_UI] Details dialog click handled={}", handled);
            return true;
        }
        
        // Create button
        int createBtnW = 80;
        int createBtnX = x + width - createBtnW - 6;
        int createBtnY = y + 2;
        int createBtnH = 16;
        
        if (mouseX >= createBtnX && mouseX < createBtnX + createBtnW &&
            mouseY >= createBtnY && mouseY < createBtnY + createBtnH) {
            LOGGER.info("[TRADE_UI] Create button clicked - opening dialog");
            // Opening the form always starts from empty fields and no icon, so text typed before
            // an earlier cancel is discarded.
            showCreateDialog = true;
            listingName = "";
            listingDescription = "";
            selectedIcon = ItemStack.EMPTY;
            focusedField = "name";
            return true;
        }
        
        // Listing rows
        int listY = y + 14 + 6;
        // Must match the geometry in renderContent, otherwise clicks would land on a different row
        // than the one drawn there.
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);
        
        LOGGER.info("[TRADE_UI] Checking listing clicks: listY={} maxVisible={} listings.size={}", 
            listY, maxVisible, listings.size());
        
        for (int i = 0; i < Math.min(listings.size(), maxVisible); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= listings.size()) break;
            
            TradeListingEntry listing = listings.get(displayIndex);
            int entryY = listY + i * (LISTING_HEIGHT + LISTING_PADDING);
            
            int rowX = x + 4;
            int rowW = width - 8;
            int rowH = LISTING_HEIGHT;
            
            if (mouseX >= rowX && mouseX < rowX + rowW && mouseY >= entryY && mouseY < entryY + rowH) {
                LOGGER.info("[TRADE_UI] Click on listing row: name='{}' isOwner={}", 
                    listing.name, listing.listerId.equals(player.getUUID()));
                
                // Check action button
                if (!listing.listerId.equals(player.getUUID())) {
                    // Join button area, same width as the rendered button
                    int btnW = 50;
                    // Matches the Join button in renderListingRow: 50 px wide, 4 px from the row's
                    // right edge, and inset 4 px top and bottom.
                    int btnX = rowX + rowW - btnW - 4;
                    int btnY = entryY + 4;
                    int btnH = rowH - 8;
                    
                    LOGGER.info("[TRADE_UI] Join btn bounds: x={}-{} y={}-{}, click at ({},{})", 
                        btnX, btnX + btnW, btnY, btnY + btnH, (int)mouseX, (int)mouseY);
                    
                    if (mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                        // Check if locked (in session) or banned
                        if (listing.isBanned) {
                            LOGGER.info("[TRADE_UI] Cannot join - player is banned from this listing");
                            return true;
                        }
                        if (listing.isLocked) {
                            LOGGER.info("[TRADE_UI] Cannot join - listing is locked (in session)");
                            return true;
                        }
                        
                        LOGGER.info("[TRADE_UI] Join button clicked for listing {}", listing.listingId);
                        // Only the request is sent; whether the join worked shows up in later data
                        // from the server, not through any change made here.
                        PacketDistributor.sendToServer(new JoinTradeListingC2S(listing.listingId));
                        LOGGER.info("Join listing: {}", listing.listingId);
                        return true;
                    }
                } else {
                    // Cancel button area
                    int cancelBtnW = 60;
                    int cancelBtnX = rowX + rowW - cancelBtnW - 4;
                    int cancelBtnY = entryY + 4;
                    int cancelBtnH = rowH - 8;
                    
                    LOGGER.info("[TRADE_UI] Cancel btn bounds: x={}-{} y={}-{}, click at ({},{})", 
                        cancelBtnX, cancelBtnX + cancelBtnW, cancelBtnY, cancelBtnY + cancelBtnH, (int)mouseX, (int)mouseY);
                    
                    if (mouseX >= cancelBtnX && mouseX < cancelBtnX + cancelBtnW &&
                        mouseY >= cancelBtnY && mouseY < cancelBtnY + cancelBtnH) {
                        LOGGER.info("[TRADE_UI] Cancel button clicked for listing {}", listing.listingId);
                        // Cancelling from the row does not select the listing or open the details
                        // dialog.
                        PacketDistributor.sendToServer(new CancelTradeListingC2S(listing.listingId));
                        LOGGER.info("Cancel listing: {}", listing.listingId);
                        return true;
                    }
                }
                LOGGER.info("[TRADE_UI] Listing selected: {}", listing.name);
                // Any click on a row outside its button selects it; only the player's own listing
                // also opens the details dialog, while other listings just get highlighted.
                selectedListing = listing;
                
                // Show details dialog for own listings
                if (listing.listerId.equals(player.getUUID())) {
                    showDetailsDialog = true;
                    LOGGER.info("[TRADE_UI] Opening details dialog for own listing");
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    private boolean handleCreateDialogClick(double mouseX, double mouseY, int button) {
        int dialogW = 220;
        int dialogH = 160;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        LOGGER.info("[TRADE_UI] Dialog click at ({}, {}) dialogBounds=({},{} {}x{})", 
            mouseX, mouseY, dialogX, dialogY, dialogW, dialogH);
        
        // Name field
        if (mouseX >= dialogX + 60 && mouseX < dialogX + 210 &&
            mouseY >= dialogY + 26 && mouseY < dialogY + 40) {
            focusedField = "name";
            LOGGER.info("[TRADE_UI] Name field focused");
            return true;
        }
        
        // Description field
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 210 &&
            mouseY >= dialogY + 64 && mouseY < dialogY + 78) {
            focusedField = "desc";
            LOGGER.info("[TRADE_UI] Description field focused");
            return true;
        }
        
        // Icon slot - click to capture held item
        int iconBoxX = dialogX + 10;
        int iconBoxY = dialogY + 102;
        if (mouseX >= iconBoxX && mouseX < iconBoxX + 20 &&
            mouseY >= iconBoxY && mouseY < iconBoxY + 20) {
            // Capture item from mouse cursor
            ItemStack carried = player.containerMenu.getCarried();
            LOGGER.info("[TRADE_UI] Icon box clicked - carried stack: {}", 
                carried.isEmpty() ? "EMPTY" : carried.getItem().toString());
            
            // Clicking with an item replaces the icon, and clicking with an empty cursor removes
            // an icon already set.
            if (!carried.isEmpty()) {
                selectedIcon = carried.copyWithCount(1);
                LOGGER.info("[TRADE_UI] Icon captured: {}", selectedIcon.getItem());
            } else if (!selectedIcon.isEmpty()) {
                // Clear icon if no item held
                selectedIcon = ItemStack.EMPTY;
                LOGGER.info("[TRADE_UI] Icon cleared");
            }
            return true;
        }
        
        int btnY = dialogY + dialogH - 24;
        
        // Cancel
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 70 &&
            mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Cancel button clicked - closing dialog");
            showCreateDialog = false;
            return true;
        }
        
        // Create
        if (mouseX >= dialogX + dialogW - 70 && mouseX < dialogX + dialogW - 10 &&
            mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Create button clicked - name='{}' desc='{}' icon={}", 
                listingName, listingDescription, selectedIcon.isEmpty() ? "NONE" : selectedIcon.getItem());
            
            // A blank name (empty or only whitespace) leaves the dialog open with nothing sent;
            // the icon is sent as it stands, which may be ItemStack.EMPTY.
            if (!listingName.isBlank()) {
                PacketDistributor.sendToServer(new CreateTradeListingC2S(
                    listingName, listingDescription, selectedIcon));
                LOGGER.info("Create listing: {} - {}", listingName, listingDescription);
                showCreateDialog = false;
            }
            return true;
        }
        
        // Clicks that hit nothing inside or outside the dialog are still consumed so they do not
        // reach the list.
        return true;
    }
    
    /**
     * Handles clicks in the "Your Listing" details dialog.
     */
    private boolean handleDetailsDialogClick(double mouseX, double mouseY, int button) {
        // With no selection the dialog has nothing to act on, so the click only closes it.
        if (selectedListing == null) {
            showDetailsDialog = false;
            return true;
        }
        
        int dialogW = 220;
        int dialogH = 140;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        LOGGER.info("[TRADE_UI] Details dialog click at ({}, {}) dialogBounds=({},{} {}x{})", 
            mouseX, mouseY, dialogX, dialogY, dialogW, dialogH);
        
        // Check buttons based on locked state
        if (selectedListing.isLocked) {
            // Open Session and Kick Buyer buttons
            int sessionBtnY = dialogY + dialogH - 46;
            
            // Open Session button (left)
            if (mouseX >= dialogX + 10 && mouseX < dialogX + 105 &&
                mouseY >= sessionBtnY && mouseY < sessionBtnY + 16) {
                LOGGER.info("[TRADE_UI] Open Session button clicked");
                // Open TradeSessionScreen
                if (TradeSessionClientCache.isInSession()) {
                    showDetailsDialog = false;
                    TradeSessionClientCache.forceOpenScreen();
                } else {
                    LOGGER.warn("[TRADE_UI] Not in a session - cannot open session screen");
                }
                return true;
            }
            
            // Kick Buyer button (right)
            if (mouseX >= dialogX + dialogW - 105 && mouseX < dialogX + dialogW - 10 &&
                mouseY >= sessionBtnY && mouseY < sessionBtnY + 16) {
                LOGGER.info("[TRADE_UI] Kick Buyer button clicked");
                // Get current session ID from cache
                SyncTradeSessionS2C.SessionData session = TradeSessionClientCache.getCurrentSession();
                if (session != null) {
                    PacketDistributor.sendToServer(new KickBuyerFromTradeC2S(session.sessionId()));
                    showDetailsDialog = false;
                }
                return true;
            }
        } else {
            // TEST BUTTON - Open Session UI directly (for testing without real session)
            int testBtnY = dialogY + dialogH - 46;
            // In the unlocked state the only middle button is 130 px wide and opens
            // TradeSessionScreen for the local player, replacing the current screen.
            if (mouseX >= dialogX + 10 && mouseX < dialogX + 140 &&
                mouseY >= testBtnY && mouseY < testBtnY + 16) {
                LOGGER.info("[TRADE_UI] TEST: Opening TradeSessionScreen for testing");
                showDetailsDialog = false;
                // Open the TradeSessionScreen for testing
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new TradeSessionScreen(mc.player));
                return true;
            }
        }
        
        // Bottom buttons: Close and Cancel Listing
        int btnY = dialogY + dialogH - 24;
        
        // Close button (left)
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 70 &&
            mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Close button clicked");
            showDetailsDialog = false;
            return true;
        }
        
        // Cancel Listing button (right)
        if (mouseX >= dialogX + dialogW - 100 && mouseX < dialogX + dialogW - 10 &&
            mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Cancel Listing button clicked");
            // The cancel request uses the selected listing's id, and the dialog closes without
            // waiting for the server; the selection stays set until a refresh or another click
            // changes it.
            PacketDistributor.sendToServer(new CancelTradeListingC2S(selectedListing.listingId));
            showDetailsDialog = false;
            return true;
        }
        
        return true;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        LOGGER.info("[TRADE_UI] keyPressed code={} showCreateDialog={} focusedField={}", 
            keyCode, showCreateDialog, focusedField);
        
        // Keys are left for other handlers unless the form is open, because the list view has no
        // keyboard input.
        if (!showCreateDialog) return false;
        
        // Backspace
        if (keyCode == 259) {
            // Backspace removes one char from the end of the focused field and does nothing on an
            // empty field.
            if ("name".equals(focusedField) && !listingName.isEmpty()) {
                listingName = listingName.substring(0, listingName.length() - 1);
                LOGGER.info("[TRADE_UI] Backspace in name field, new value='{}'", listingName);
            } else if ("desc".equals(focusedField) && !listingDescription.isEmpty()) {
                listingDescription = listingDescription.substring(0, listingDescription.length() - 1);
                LOGGER.info("[TRADE_UI] Backspace in desc field, new value='{}'", listingDescription);
            }
            return true;
        }
        
        // Tab to switch fields
        if (keyCode == 258) {
            focusedField = "name".equals(focusedField) ? "desc" : "name";
            LOGGER.info("[TRADE_UI] Tab pressed, now focused on '{}'", focusedField);
            return true;
        }
        
        // Escape to close
        if (keyCode == 256) {
            LOGGER.info("[TRADE_UI] Escape pressed - closing dialog");
            showCreateDialog = false;
            return true;
        }
        
        // Enter to submit
        if (keyCode == 257) {
            // Enter follows the same blank-name rule as the Create button, so both ways of
            // submitting act alike.
            if (!listingName.isBlank()) {
                LOGGER.info("[TRADE_UI] Enter pressed - creating listing '{}'", listingName);
                PacketDistributor.sendToServer(new CreateTradeListingC2S(
                    listingName, listingDescription, selectedIcon));
                showCreateDialog = false;
            } else {
                LOGGER.info("[TRADE_UI] Enter pressed but name is blank - ignoring");
            }
            return true;
        }
        
        // Every other key is consumed while the form is open so it does not trigger shortcuts
        // behind the dialog.
        return true;
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        LOGGER.info("[TRADE_UI] charTyped char='{}' (code={}) showCreateDialog={} focusedField={}", 
            codePoint, (int)codePoint, showCreateDialog, focusedField);
        
        if (!showCreateDialog) return false;
        
        // Only letters, digits and the listed punctuation are accepted; anything else is consumed
        // and dropped.
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' ' || codePoint == '-' || codePoint == '_' || 
            codePoint == '!' || codePoint == '.' || codePoint == ',' || codePoint == '?' || codePoint == '\'' || codePoint == ':') {
            // Names stop at 32 chars and descriptions at 128; further typing is consumed without
            // changing the text.
            if ("name".equals(focusedField) && listingName.length() < 32) {
                listingName += codePoint;
                LOGGER.info("[TRADE_UI] Typed in name field, new value='{}'", listingName);
            } else if ("desc".equals(focusedField) && listingDescription.length() < 128) {
                listingDescription += codePoint;
                LOGGER.info("[TRADE_UI] Typed in desc field, new value='{}'", listingDescription);
            }
            return true;
        }
        
        return true;
    }
    
    /**
     * Trade listing entry for client-side display.
     * Includes lock status if someone is already buying.
     */
    public static class TradeListingEntry {
        /**
         * listingId is the identity used to match the selection across refreshes and to address
         * join and cancel packets; listerId is compared with the local player's UUID to decide
         * ownership.
         */
        public UUID listingId;
        public UUID listerId;
        public String listerName;
        public String name;
        public String description;
        public ItemStack iconStack;
        public long remainingTimeMs;
        public boolean isLocked; // True if someone is already buying this listing
        public boolean isBanned; // True if current player is banned from this listing
        public long banRemainingMs; // How long the ban has left (0 if not banned)
        
        public TradeListingEntry(UUID listingId, UUID listerId, String listerName,
                                String name, String description, ItemStack iconStack, long remainingTimeMs) {
            // The short form builds an entry that is unlocked, not banned and with no ban time
            // left.
            this(listingId, listerId, listerName, name, description, iconStack, remainingTimeMs, false, false, 0);
        }
        
        public TradeListingEntry(UUID listingId, UUID listerId, String listerName,
                                String name, String description, ItemStack iconStack, long remainingTimeMs,
                                boolean isLocked, boolean isBanned, long banRemainingMs) {
            this.listingId = listingId;
            this.listerId = listerId;
            this.listerName = listerName;
            this.name = name;
            this.description = description;
            this.iconStack = iconStack;
            this.remainingTimeMs = remainingTimeMs;
            this.isLocked = isLocked;
            this.isBanned = isBanned;
            this.banRemainingMs = banRemainingMs;
        }
    }
}
