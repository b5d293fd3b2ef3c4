/*
 * Client-side screen for a two-player trade session. It draws the seller's side on the left, a
 * centre column with status, action buttons and chat, and the buyer's side on the right, all from
 * the session snapshot held by TradeSessionClientCache. Each frame, render reads that snapshot and
 * watches for state changes to run local countdowns. It then draws the columns, tooltips and any
 * open popup or coin flip overlay, lifting the upper layers with pose z translations. The input
 * handlers repeat the render methods' pixel geometry and turn clicks, wheel turns and keys into
 * C2S packets, and the next server sync changes what is drawn. Every way out of the screen goes
 * through onClose, which clears the cache and reopens the market screen.
 */
package com.example.examplemod.trade.gui;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C.OfferItem;
import com.example.examplemod.trade.network.SyncTradeSessionS2C.SessionData;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.TradeSessionClientCache;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Trade Session Screen - dark theme
 * Layout: Seller panel (left), Center controls, Buyer panel (right)
 * Z-Layer ordering prevents layer bleeding between panels and overlays
 */
public class TradeSessionScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // ==================== COLOR PALETTE ====================
    // Background colors
    private static final int BG_OVERLAY = 0xCC000000;
    /**
     * Colours are packed ARGB ints as taken by GuiGraphics.fill and drawString. The high byte is
     * alpha, so the same black channels can be drawn at different opacities.
     */
    private static final int VIGNETTE_EDGE = 0x60000000;
    
    // Panel colors
    private static final int PANEL_BG = 0xE8101318;
    private static final int PANEL_BORDER = 0xFF2A3038;
    private static final int PANEL_SHADOW = 0x40000000;
    private static final int PANEL_HEADER_BG = 0xFF161B22;
    private static final int PANEL_INNER_BG = 0xCC0D1117;
    
    // Accent colors
    private static final int ACCENT_SELLER = 0xFF4A9EFF;
    private static final int ACCENT_BUYER = 0xFF7C4DFF;
    private static final int ACCENT_SUCCESS = 0xFF4CAF50;
    private static final int ACCENT_DANGER = 0xFFE53935;
    private static final int ACCENT_WARNING = 0xFFFFB300;
    
    // Text colors
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFB0B8C0;
    private static final int TEXT_MUTED = 0xFF6C7580;
    private static final int TEXT_HEADER = 0xFFE8ECF0;
    
    // Button colors
    private static final int BTN_DANGER = 0xFFC62828;
    private static final int BTN_DANGER_HOVER = 0xFFE53935;
    private static final int BTN_DANGER_PRESSED = 0xFFA51D1D;
    private static final int BTN_SUCCESS = 0xFF2E7D32;
    private static final int BTN_SUCCESS_HOVER = 0xFF43A047;
    private static final int BTN_SUCCESS_PRESSED = 0xFF1B5E20;
    private static final int BTN_DISABLED = 0xFF404550;
    private static final int BTN_DISABLED_TEXT = 0xFF808890;
    
    // Slot colors
    private static final int SLOT_BG = 0xFF1A1F26;
    private static final int SLOT_BORDER = 0xFF343A44;
    private static final int SLOT_HOVER = 0xFF3A4250;
    
    // ==================== Z-LAYER CONSTANTS ====================
    // Prevents rendering layer bleeding between panels and overlays
    private static final int Z_BACKGROUND = 0;           // Main background
    private static final int Z_PANELS = 10;              // Column panels
    private static final int Z_PANEL_CONTENT = 20;       // Panel text, buttons
    private static final int Z_ITEM_ICONS = 30;          // Item icons and basic info
    /**
     * Each Z value is pushed as a pose z translation before a layer is drawn, and a larger value
     * draws over a smaller one. The grid renderers use this one for stack count text so it stays
     * visible over the item icons.
     */
    private static final int Z_ITEM_QUANTITY = 200;      // Quantity labels (above items)
    private static final int Z_TOOLTIPS = 300;           // Tooltips
    private static final int Z_DEPOSIT_POPUP = 400;      // Deposit popup
    private static final int Z_QUANTITY_POPUP = 450;     // Quantity selection popup
    private static final int Z_COINFLIP_OVERLAY = 500;   // Coin flip overlay
    
    // Chat colors
    private static final int CHAT_BG = 0xFF1A1F26;
    private static final int CHAT_BORDER = 0xFF343A44;
    private static final int CHAT_TEXT = 0xFFE0E0E0;
    private static final int CHAT_INPUT_BG = 0xFF22272E;
    private static final int CHAT_INPUT_FOCUSED = 0xFF3C82FF;

    /**
     * The local player. Its main inventory feeds the deposit popup, its market inventory feeds the
     * own grid, and its UUID sets the coin flip roles in the overlay. The control buttons read
     * minecraft.player instead.
     */
    private final Player player;
    
    // Layout dimensions
    private int panelX, panelY, panelW, panelH;
    /**
     * calculateLayout sets these from the screen size. render and every input handler read the
     * same fields, which keeps hit boxes lined up with what was drawn.
     */
    private int leftColX, leftColW;
    private int centerColX, centerColW;
    private int rightColX, rightColW;
    private int headerH;
    private int contentY, contentH;
    private int offerAreaY, offerAreaH;
    private int invAreaY, invAreaH;
    
    // Chat state
    private String chatInput = "";
    /**
     * chatInput is the text being typed. charTyped appends to it only while chatFocused is set,
     * and a click on the input box sets the flag while a click anywhere else clears it.
     */
    private boolean chatFocused = false;
    
    // Scroll offsets
    private int ownInvScroll = 0;
    /**
     * The inventory offsets count rows of five and the offer offsets count whole items.
     * mouseScrolled moves and clamps them, and the render methods clamp them again every frame
     * because a sync can shrink the lists in between.
     */
    private int leftOfferScroll = 0;
    private int rightOfferScroll = 0;
    private int opponentInvScroll = 0; // Scroll for opponent's market inventory view
    
    // Session timer
    private long sessionOpenedTime = 0;
    /**
     * sessionOpenedTime is set in the constructor and set again when the state goes from PREPARING
     * to NEGOTIATING, so the clock starts over once a buyer joins. The header counts down from
     * this many minutes, and the value only drives that display.
     */
    private static final int SESSION_TIMEOUT_MINUTES = 15;
    
    // Inventory slot dimensions
    private static final int SLOT_SIZE = 18;
    /**
     * Grids step by SLOT_SIZE plus a 2-pixel padding, so each slot takes 20 pixels across and
     * down. Five per row spans 102 pixels including the inset.
     */
    private static final int SLOTS_PER_ROW = 5;
    
    // Animation/feedback state
    private boolean cancelPressed = false;
    /**
     * These flags are set in mouseClicked and cleared together in mouseReleased. They only pick
     * the darker pressed colour while a mouse button is held, and the Lock button shares
     * coinflipPressed with the flip button.
     */
    private boolean declinePressed = false;
    private boolean coinflipPressed = false;
    private boolean approvePressed = false;
    
    // Deposit popup state
    private boolean showingDepositPopup = false;
    /**
     * The deposit popup is toggled by the Deposit Items button, and a click outside it closes it.
     * depositPopupScroll counts rows of nine and goes back to 0 each time the button toggles the
     * popup.
     */
    private int depositPopupScroll = 0;
    
    // Quantity selection popup state
    private boolean showingQuantityPopup = false;
    /**
     * These fields are filled by showQuantityPopup when a market slot with more than one item is
     * clicked. quantityPopupSlot is the capability slot from findSourceSlotFor, and quantityInput
     * holds only digits.
     */
    private ItemStack quantityPopupStack = ItemStack.EMPTY;
    private int quantityPopupSlot = -1;
    private boolean quantityPopupFromMarket = false;
    private String quantityInput = "";
    private int quantityMax = 1;
    
    // Lock confirmation popup state (for buyer)
    private boolean showingLockConfirmPopup = false;
    
    // Both locked countdown (60 seconds)
    private long bothLockedTime = 0;
    /**
     * bothLockedTime holds when BOTH_LOCKED was first seen, or 0 when no countdown runs. After
     * this many seconds, render sends DeclineTradeC2S once and zeroes the start time.
     */
    private static final int BOTH_LOCKED_COUNTDOWN_SECONDS = 60;
    
    // Trade completion countdown
    private SessionState lastKnownState = null;
    /**
     * lastKnownState starts null, so the first rendered frame counts as a state change.
     * tradeCompletedTime stays 0 until startTradeCompleteCountdown is called. The completion
     * overlay then waits one second and counts down TRADE_COMPLETE_COUNTDOWN_SECONDS before
     * closing.
     */
    private long tradeCompletedTime = 0;
    private static final int TRADE_COMPLETE_COUNTDOWN_SECONDS = 5;
    
    // Flip result auto-close countdown
    private long flipResultStartTime = 0;
    /**
     * flipResultStartTime is 0 until the result coin stops running. The overlay then closes the
     * screen this many seconds later.
     */
    private static final int FLIP_RESULT_TIMEOUT_SECONDS = 3;
    
    // Coin flip animation widget
    private final CoinFlipAnimWidget coinFlipAnim = new CoinFlipAnimWidget();
    /**
     * This flag stops start being called on the widget every frame, and the overlay's
     * status-change logic clears it so a new flip can start. lastOverlayStatus holds the status
     * from the previous overlay frame so those changes can be detected.
     */
    private boolean coinFlipAnimStarted = false;
    private CoinFlipOverlayState.Status lastOverlayStatus = CoinFlipOverlayState.Status.NONE;

    /**
     * Construction starts the header clock and tells TradeSessionClientCache that a session screen
     * is open.
     */
    public TradeSessionScreen(Player player) {
        super(Component.literal("Trade Session"));
        this.player = player;
        this.sessionOpenedTime = System.currentTimeMillis();
        TradeSessionClientCache.setSessionScreenOpen(true);
    }

    /**
     * init runs when the screen opens and again when the window is resized. Recomputing the layout
     * here keeps every hit box in step with the current size.
     */
    @Override
    protected void init() {
        super.init();
        calculateLayout();
    }

    /**
     * Sizes the panel to at most 560 by 400, keeping a margin on small windows, then splits it
     * into three columns and two vertical bands. On a 640 by 480 window: panelW is 560 and panelX
     * is 40. totalColW is 560 - 32 = 528, so the side columns are 528 * 35 / 100 = 184 wide and
     * the centre is 158, starting at x 48, 240 and 406. With panelH 400 and panelY 40, contentH is
     * 360. The offer band is 162 high from y 76 and the inventory band is 186 high from y 242.
     */
    private void calculateLayout() {
        panelW = Math.min(560, width - 40);
        panelH = Math.min(400, height - 60);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        
        headerH = 32;
        contentY = panelY + headerH;
        contentH = panelH - headerH - 8;
        
        // 3-column layout: Seller (left), Center (controls), Buyer (right)
        int colSpacing = 8;
        // Four gaps of colSpacing are reserved: one before each column and one at the right edge.
        // The rounded-down percentages then leave a right margin of 10 pixels in the example
        // above.
        int totalColW = panelW - (colSpacing * 4);
        
        leftColW = (totalColW * 35) / 100;  // 35% for seller
        centerColW = (totalColW * 30) / 100; // 30% for center controls
        rightColW = (totalColW * 35) / 100;  // 35% for buyer
        
        leftColX = panelX + colSpacing;
        centerColX = leftColX + leftColW + colSpacing;
        rightColX = centerColX + centerColW + colSpacing;
        
        // Offer section is 45% of content, inventory takes the rest
        offerAreaY = contentY + 4;
        offerAreaH = (contentH * 45) / 100;
        invAreaY = offerAreaY + offerAreaH + 4;
        // This subtracts the two 4-pixel gaps and 4 more, so the inventory band ends at contentY +
        // contentH - 4. All three columns end at that same line.
        invAreaH = contentH - offerAreaH - 12;
    }

    /**
     * Darkens the whole screen, then adds side vignettes one pixel column at a time. On a 640-wide
     * screen each vignette is 160 columns. The left one's alpha falls from 60 at x 0 to 0, and the
     * right one rises from 0 to 59 at the right edge.
     */
    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Dark overlay
        gfx.fill(0, 0, width, height, BG_OVERLAY);
        
        // Vignette effect
        int vignetteW = width / 4;
        // Shifting the alpha into the top byte, with zero colour channels, gives a translucent
        // black column.
        for (int i = 0; i < vignetteW; i++) {
            int alpha = (int)(60.0 * (1.0 - (float)i / vignetteW));
            int color = alpha << 24;
            gfx.fill(i, 0, i + 1, height, color);
        }
        for (int i = 0; i < vignetteW; i++) {
            // The right side mirrors the left one: the alpha grows with i, so the darkest column
            // sits at the screen edge.
            int alpha = (int)(60.0F * i / vignetteW);
            int x = width - vignetteW + i;
            int color = alpha << 24;
            gfx.fill(x, 0, x + 1, height, color);
        }
    }

    /**
     * Draws one frame in a fixed order so that later layers cover earlier ones: panel, header, the
     * three columns, tooltips, then the overlay, popups and completion countdown. With no session
     * it shows a placeholder and stops. The frame also runs the client timers: state changes start
     * or clear the 60-second BOTH_LOCKED countdown and restart the header clock, and an expired
     * countdown sends the automatic decline.
     */
    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // super.render is called first so this screen's own fills are drawn over whatever the base
        // class draws.
        super.render(gfx, mouseX, mouseY, partialTick);
        
        // Layer 0: Main background
        renderMainPanel(gfx);
        
        // The cache is filled from SyncTradeSessionS2C. Without a session no state tracking or
        // countdown runs.
        SessionData session = TradeSessionClientCache.getCurrentSession();
        if (session == null) {
            renderNoSession(gfx);
            return;
        }
        
        // Track state transitions for countdowns
        SessionState currentState = session.state();
        // This block runs once per state change. Any state other than BOTH_LOCKED clears the
        // countdown, so an unlock or a flip request stops it.
        if (currentState != lastKnownState) {
            // Start both locked countdown when transitioning to BOTH_LOCKED
            if (currentState == SessionState.BOTH_LOCKED) {
                bothLockedTime = System.currentTimeMillis();
            } else {
                bothLockedTime = 0;
            }
            
            // Reset timer when trade starts (PREPARING → NEGOTIATING)
            if (lastKnownState == SessionState.PREPARING && currentState == SessionState.NEGOTIATING) {
                // Restarting the clock here makes the 15-minute display measure from the buyer
                // joining.
                sessionOpenedTime = System.currentTimeMillis();
            }
            
            lastKnownState = currentState;
        }
        
        // Check both locked timeout (60 seconds)
        if (currentState == SessionState.BOTH_LOCKED && bothLockedTime > 0) {
            // Example: if BOTH_LOCKED was seen at time t, elapsed reaches 60 at t + 60 s and
            // DeclineTradeC2S goes out. Zeroing the start time stops further sends, and the
            // transition block above does not restart the countdown while the state is unchanged.
            long elapsed = (System.currentTimeMillis() - bothLockedTime) / 1000;
            if (elapsed >= BOTH_LOCKED_COUNTDOWN_SECONDS) {
                // Auto-decline when timer expires
                PacketDistributor.sendToServer(new DeclineTradeC2S());
                bothLockedTime = 0; // Prevent multiple sends
            }
        }
        
        // Header
        renderHeader(gfx, session, mouseX, mouseY);
        
        // Column panels
        // Block interactions if overlay is active or popup is showing
        SyncTradeSessionS2C.CoinFlipOverlayData flipOverlay = session.coinFlipOverlay();
        // While the deposit, quantity or lock popup or an active coin flip overlay is showing, the
        // columns receive -1 as the mouse position. No hover test inside the panel matches it, so
        // nothing under a modal layer highlights.
        boolean coinFlipActive = flipOverlay != null && flipOverlay.isActive();
        int effectiveMouseX = (showingDepositPopup || showingQuantityPopup || showingLockConfirmPopup || coinFlipActive) ? -1 : mouseX;
        int effectiveMouseY = (showingDepositPopup || showingQuantityPopup || showingLockConfirmPopup || coinFlipActive) ? -1 : mouseY;
        
        // The three columns get the possibly blanked mouse position. The header and the modal
        // layers get the real one.
        renderSellerColumn(gfx, session, effectiveMouseX, effectiveMouseY);
        renderCenterColumn(gfx, session, effectiveMouseX, effectiveMouseY);
        renderBuyerColumn(gfx, session, effectiveMouseX, effectiveMouseY);
        
        // Tooltips on top of panels
        if (!showingDepositPopup && !showingQuantityPopup && !showingLockConfirmPopup && !coinFlipActive) {
            // Tooltips use the real mouse, but only when no modal layer is up, since each modal
            // layer draws its own content on top.
            renderItemTooltips(gfx, session, mouseX, mouseY);
        }
        
        // Coin Flip Overlay (layer 500)
        if (coinFlipActive) {
            renderCoinFlipOverlay(gfx, session, flipOverlay, mouseX, mouseY);
        }
        
        // Deposit popup (layer 400)
        if (showingDepositPopup && !showingQuantityPopup) {
            renderDepositPopup(gfx, mouseX, mouseY);
        }
        
        // Quantity selection popup (layer 450 - above deposit popup)
        if (showingQuantityPopup) {
            renderQuantityPopup(gfx, mouseX, mouseY);
        }
        
        // Lock confirmation popup (layer 450)
        if (showingLockConfirmPopup) {
            renderLockConfirmPopup(gfx, mouseX, mouseY);
        }
        
        // Trade completion countdown (layer 600 - above everything)
        if (session.state() == SessionState.COMPLETED && tradeCompletedTime > 0) {
            // The completion overlay needs both COMPLETED from the server and a start time from
            // startTradeCompleteCountdown; either one alone shows nothing.
            renderTradeCompleteCountdown(gfx);
        }
    }
    
    /**
     * The shadow is offset 3 pixels down and right and drawn first, so the panel body covers all
     * of it except a thin strip on two sides.
     */
    private void renderMainPanel(GuiGraphics gfx) {
        // Shadow
        gfx.fill(panelX + 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 3, PANEL_SHADOW);
        // Background
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_BG);
        // Border
        drawPanelBorder(gfx, panelX, panelY, panelW, panelH, PANEL_BORDER);
    }
    
    /**
     * Shown when the cache has no session. render returns right after this, so the panel stays
     * empty apart from these two lines.
     */
    private void renderNoSession(GuiGraphics gfx) {
        int centerY = panelY + panelH / 2;
        gfx.drawCenteredString(font, "No active trade session", panelX + panelW / 2, centerY - 10, TEXT_MUTED);
        gfx.drawCenteredString(font, "Press ESC to close", panelX + panelW / 2, centerY + 5, TEXT_MUTED);
    }
    
    /**
     * The title and subtitle depend on whether the state is PREPARING. The opponent's name comes
     * from the role flag: a lister sees joinerName and a joiner sees listerName. The centred timer
     * counts down from 15 minutes since sessionOpenedTime and is hidden once time runs out or the
     * trade is COMPLETED.
     */
    private void renderHeader(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        // Header background
        gfx.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + headerH, PANEL_HEADER_BG);
        gfx.fill(panelX, panelY + headerH - 1, panelX + panelW, panelY + headerH, PANEL_BORDER);
        
        // Title
        String title = session.state() == SessionState.PREPARING ? "Trade Session - Preparing" : "Trade Session";
        gfx.drawString(font, title, panelX + 12, panelY + 8, TEXT_HEADER, true);
        
        // Subtitle based on state
        String subtitle;
        if (session.state() == SessionState.PREPARING) {
            subtitle = "Waiting for buyer to join...";
        } else {
            String opponentName = TradeSessionClientCache.isLister() 
                ? session.joinerName() : session.listerName();
            subtitle = "Trading with " + opponentName;
        }
        gfx.drawString(font, subtitle, panelX + 12, panelY + 19, TEXT_SECONDARY, false);
        
        // Timer display (top center)
        long elapsedMs = System.currentTimeMillis() - sessionOpenedTime;
        // Example: 13 min 5 s after the clock started, remainingMs is 115000, or 115 seconds,
        // drawn as 1:55. That shows in the warning colour because it is under 180; under 60 it
        // switches to the danger colour.
        long remainingMs = (SESSION_TIMEOUT_MINUTES * 60 * 1000L) - elapsedMs;
        
        if (remainingMs > 0 && session.state() != SessionState.COMPLETED) {
            int remainingSeconds = (int)(remainingMs / 1000);
            int minutes = remainingSeconds / 60;
            int seconds = remainingSeconds % 60;
            String timeText = String.format("%d:%02d", minutes, seconds);
            
            // Color based on time remaining
            int timerColor = remainingSeconds < 60 ? ACCENT_DANGER : 
                            remainingSeconds < 180 ? ACCENT_WARNING : TEXT_MUTED;
            
            gfx.drawCenteredString(font, timeText, panelX + panelW / 2, panelY + 12, timerColor);
        }
        
        // Cancel button (X style)
        int closeBtnSize = 20;
        // A 20-pixel square, 8 pixels in from the panel's right edge and 6 below its top.
        // mouseClicked tests the same box, and the pressed colour wins over hover.
        int closeBtnX = panelX + panelW - closeBtnSize - 8;
        int closeBtnY = panelY + 6;
        boolean closeHovered = mouseX >= closeBtnX && mouseX < closeBtnX + closeBtnSize &&
                              mouseY >= closeBtnY && mouseY < closeBtnY + closeBtnSize;
        
        int closeBg = cancelPressed ? BTN_DANGER_PRESSED : (closeHovered ? BTN_DANGER_HOVER : BTN_DANGER);
        drawButton(gfx, closeBtnX, closeBtnY, closeBtnSize, closeBtnSize, closeBg, true);
        gfx.drawCenteredString(font, "X", closeBtnX + closeBtnSize / 2, closeBtnY + 6, TEXT_PRIMARY);
    }
    
    /**
     * The left column always shows the lister's side. The lister sees their own offer and market
     * inventory grid; the joiner sees the lister's offer and an empty box where an inventory would
     * be. The column spans both bands plus the 4-pixel gap between them.
     */
    private void renderSellerColumn(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        boolean isOwn = TradeSessionClientCache.isLister();
        String headerTitle = isOwn ? "Your Offer" : "Seller's Offer";
        int accentColor = ACCENT_SELLER;
        
        // Column panel background
        renderColumnPanel(gfx, leftColX, offerAreaY, leftColW, offerAreaH + invAreaH + 4, headerTitle, accentColor, session.listerName());
        
        // Locked status badge in header
        boolean sellerLocked = session.listerOfferLocked();
        // The 48-pixel badge starts 55 pixels in from the column's right edge, so it ends 7 pixels
        // inside the column.
        renderReadyBadge(gfx, leftColX + leftColW - 55, offerAreaY + 4, sellerLocked);
        
        // Offer items section
        int offerContentY = offerAreaY + 24;
        // The offer list starts 24 pixels below the band top, under the 22-pixel header, and is 28
        // pixels shorter, so it ends 4 pixels above the band's bottom. getHoveredOfferItem,
        // mouseScrolled and mouseClicked repeat these offsets.
        int offerContentH = offerAreaH - 28;
        
        // The cached list is picked by role: getOwnOffer for the lister and getOpponentOffer for
        // the joiner. The right column picks the opposite, so both players see the lister's items
        // on the left.
        renderOfferItems(gfx, leftColX + 4, offerContentY, leftColW - 8, offerContentH, 
            TradeSessionClientCache.isLister() ? TradeSessionClientCache.getOwnOffer() : TradeSessionClientCache.getOpponentOffer(),
            isOwn, true, session, mouseX, mouseY);
        
        // Inventory section
        if (isOwn) {
            renderInventorySection(gfx, leftColX + 4, invAreaY, leftColW - 8, invAreaH, session, mouseX, mouseY);
        } else {
            // Opponent's inventory placeholder
            gfx.fill(leftColX + 4, invAreaY, leftColX + leftColW - 4, invAreaY + invAreaH, PANEL_INNER_BG);
            // A joiner gets no view of the seller's inventory, only this labelled box.
            drawPanelBorder(gfx, leftColX + 4, invAreaY, leftColW - 8, invAreaH, SLOT_BORDER);
            gfx.drawCenteredString(font, "Seller's Inventory", leftColX + leftColW / 2, invAreaY + invAreaH / 2 - 5, TEXT_MUTED);
        }
    }
    
    /**
     * The right column always shows the joiner's side. While PREPARING it draws only the waiting
     * placeholder. After that, the joiner sees their own inventory grid and the lister sees the
     * joiner's market inventory from the cache as a read-only grid.
     */
    private void renderBuyerColumn(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        boolean isOwn = !TradeSessionClientCache.isLister();
        String headerTitle = isOwn ? "Your Offer" : "Buyer's Offer";
        int accentColor = ACCENT_BUYER;
        
        // If still preparing (no joiner yet), show waiting state
        if (session.state() == SessionState.PREPARING) {
            renderWaitingForBuyer(gfx);
            return;
        }
        
        // Column panel
        renderColumnPanel(gfx, rightColX, offerAreaY, rightColW, offerAreaH + invAreaH + 4, headerTitle, accentColor, session.joinerName());
        
        // Kick button for lister (top right inside header)
        if (TradeSessionClientCache.isLister() && session.state() == SessionState.NEGOTIATING) {
            // Only the lister gets this 12-pixel button, and only while NEGOTIATING. mouseClicked
            // tests the same box and state before sending KickBuyerFromTradeC2S with the session
            // id.
            int kickBtnX = rightColX + rightColW - 70;
            int kickBtnY = offerAreaY + 5;
            int kickBtnSize = 12;
            boolean kickHovered = mouseX >= kickBtnX && mouseX < kickBtnX + kickBtnSize &&
                                 mouseY >= kickBtnY && mouseY < kickBtnY + kickBtnSize;
            gfx.fill(kickBtnX, kickBtnY, kickBtnX + kickBtnSize, kickBtnY + kickBtnSize, 
                     kickHovered ? ACCENT_DANGER : BTN_DANGER);
            gfx.drawCenteredString(font, "K", kickBtnX + kickBtnSize / 2, kickBtnY + 2, TEXT_PRIMARY);
        }
        
        // Locked status badge in header
        boolean buyerLocked = session.joinerOfferLocked();
        renderReadyBadge(gfx, rightColX + rightColW - 55, offerAreaY + 4, buyerLocked);
        
        // Offer items section
        int offerContentY = offerAreaY + 24;
        int offerContentH = offerAreaH - 28;
        
        renderOfferItems(gfx, rightColX + 4, offerContentY, rightColW - 8, offerContentH,
            TradeSessionClientCache.isLister() ? TradeSessionClientCache.getOpponentOffer() : TradeSessionClientCache.getOwnOffer(),
            isOwn, false, session, mouseX, mouseY);
        
        // Inventory section
        if (isOwn) {
            renderInventorySection(gfx, rightColX + 4, invAreaY, rightColW - 8, invAreaH, session, mouseX, mouseY);
        } else {
            // Show opponent's market inventory (read-only view)
            renderOpponentInventory(gfx, rightColX + 4, invAreaY, rightColW - 8, invAreaH, mouseX, mouseY);
        }
    }
    
    /**
     * Fills the whole right column with a placeholder while no joiner exists. Nothing here is
     * clickable.
     */
    private void renderWaitingForBuyer(GuiGraphics gfx) {
        // Column panel place holder
        gfx.fill(rightColX, offerAreaY, rightColX + rightColW, offerAreaY + offerAreaH + invAreaH + 4, PANEL_INNER_BG);
        drawPanelBorder(gfx, rightColX, offerAreaY, rightColW, offerAreaH + invAreaH + 4, PANEL_BORDER);
        
        // Vertical centre of the two bands, ignoring the 4-pixel gap between them.
        int centerY = offerAreaY + (offerAreaH + invAreaH) / 2;
        
        // Animated dot
        long time = System.currentTimeMillis();
        // The pulse is sin(time / 500 ms) * 0.3 + 0.7, so opacity swings between 0.4 and 1.0
        // (alpha 102 to 255) about every 3.1 seconds. The colour bits are ORed in under that
        // alpha.
        float pulse = (float)(Math.sin(time / 500.0) * 0.3 + 0.7);
        int dotAlpha = (int)(pulse * 255);
        int dotColor = (dotAlpha << 24) | 0xFFB300;
        
        int dotX = rightColX + rightColW / 2;
        int dotY = centerY - 20;
        gfx.fill(dotX - 4, dotY - 4, dotX + 4, dotY + 4, dotColor);
        
        gfx.drawCenteredString(font, "Waiting for", rightColX + rightColW / 2, centerY, TEXT_SECONDARY);
        gfx.drawCenteredString(font, "buyer to join...", rightColX + rightColW / 2, centerY + 12, TEXT_MUTED);
    }
    
    /**
     * The status box, buttons and chat are stacked at fixed offsets of 0, 58 and 88 pixels below
     * offerAreaY. mouseClicked uses the same offsets.
     */
    private void renderCenterColumn(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        // Status section
        renderStatusSection(gfx, session, mouseX, mouseY);
        
        // Control buttons
        renderControlButtons(gfx, session, mouseX, mouseY);
        
        // Chat section
        renderChatSection(gfx, session, mouseX, mouseY);
    }
    
    /**
     * The 50-pixel status box holds the state name in its state colour, an optional decline
     * counter and a lock marker for the locked and flipping states.
     */
    private void renderStatusSection(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        int statusY = offerAreaY;
        int statusH = 50;
        
        // Status panel
        gfx.fill(centerColX, statusY, centerColX + centerColW, statusY + statusH, PANEL_INNER_BG);
        drawPanelBorder(gfx, centerColX, statusY, centerColW, statusH, PANEL_BORDER);
        
        // State text
        String stateText = getStateDisplay(session);
        int stateColor = getStateColor(session);
        gfx.drawCenteredString(font, stateText, centerColX + centerColW / 2, statusY + 10, stateColor);
        
        // Decline count if any
        if (session.listerDeclineCount() > 0 || session.state() == SessionState.BOTH_LOCKED) {
            // The counter appears once the lister has declined at least once, and always in
            // BOTH_LOCKED. It shows the lister's count against the session's maxDeclines.
            String declineInfo = "Declines: " + session.listerDeclineCount() + "/" + session.maxDeclines();
            gfx.drawCenteredString(font, declineInfo, centerColX + centerColW / 2, statusY + 25, TEXT_MUTED);
        }
        
        // Lock status indicator
        if (session.state() == SessionState.BOTH_LOCKED) {
            gfx.drawCenteredString(font, "[OFFERS LOCKED]", centerColX + centerColW / 2, statusY + 38, ACCENT_WARNING);
        } else if (session.state() == SessionState.COINFLIP_CONFIRMED || session.state() == SessionState.RESOLVING) {
            gfx.drawCenteredString(font, "[LOCKED]", centerColX + centerColW / 2, statusY + 38, ACCENT_WARNING);
        }
    }
    
    /**
     * Picks one button layout from the session state, checked in this order. COINFLIP_REQUESTED
     * comes first, COINFLIP_CONFIRMED or RESOLVING show no buttons, then BOTH_LOCKED, and every
     * other state gets the single Lock or Unlock button. mouseClicked rebuilds the same positions,
     * so any change here must be made there too.
     */
    private void renderControlButtons(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        int btnY = offerAreaY + 58;
        int btnW = 50;
        int btnH = 22;
        int btnSpacing = 6;
        int totalBtnW = btnW * 3 + btnSpacing * 2;
        // The row is three 50-pixel buttons with 6-pixel gaps, 162 pixels wide, centred in the
        // column. With centerColW 158, startX comes out as centerColX - 2.
        int startX = centerColX + (centerColW - totalBtnW) / 2;
        
        boolean isLister = TradeSessionClientCache.isLister();
        boolean ownOfferLocked = isLister ? session.listerOfferLocked() : session.joinerOfferLocked();
        SessionState state = session.state();
        UUID myId = minecraft.player.getUUID();
        // The receiver is any player whose id is not the requester's; both flags are false when no
        // flip has been requested.
        boolean isCoinflipRequester = session.coinflipRequesterId() != null && session.coinflipRequesterId().equals(myId);
        boolean isCoinflipReceiver = session.coinflipRequesterId() != null && !session.coinflipRequesterId().equals(myId);
        
        // Receiver during COINFLIP_REQUESTED - Show "Accept" button to confirm the flip
        if (state == SessionState.COINFLIP_REQUESTED) {
            renderCoinflipRequestedButtons(gfx, session, mouseX, mouseY, startX, btnY, btnW, btnH, btnSpacing, 
                isCoinflipRequester, isCoinflipReceiver);
            return;
        }
        
        // Coinflip confirmed or resolving - locked state, no buttons
        if (state == SessionState.COINFLIP_CONFIRMED || state == SessionState.RESOLVING) {
            return;
        }
        
        // BOTH_LOCKED state - show Decline, Flip, Accept
        if (state == SessionState.BOTH_LOCKED) {
            renderBothLockedButtons(gfx, session, mouseX, mouseY, startX, btnY, btnW, btnH, btnSpacing, isLister);
            return;
        }
        
        // Otherwise show single Lock/Unlock button
        renderLockUnlockButtons(gfx, session, mouseX, mouseY, startX, btnY, btnW, btnH, btnSpacing, 
            isLister, ownOfferLocked, state);
    }
    
    /**
     * Renders buttons when a coinflip has been requested
     */
    private void renderCoinflipRequestedButtons(GuiGraphics gfx, SessionData session, int mouseX, int mouseY, 
            int startX, int btnY, int btnW, int btnH, int btnSpacing, boolean isCoinflipRequester, boolean isCoinflipReceiver) {
        
        // Only the middle slot of the three-button row is used. The requester sees a disabled
        // Waiting button, and the other player sees Accept, which mouseClicked turns into
        // AcceptCoinflipC2S.
        int centerBtnX = startX + btnW + btnSpacing;
        
        // Requester sees disabled "Waiting" button
        if (isCoinflipRequester) {
            drawButton(gfx, centerBtnX, btnY, btnW, btnH, BTN_DISABLED, false);
            gfx.drawCenteredString(font, "Waiting", centerBtnX + btnW / 2, btnY + 7, BTN_DISABLED_TEXT);
        } 
        // Receiver sees "Accept" button to confirm the flip
        else if (isCoinflipReceiver) {
            boolean acceptHover = mouseX >= centerBtnX && mouseX < centerBtnX + btnW &&
                                mouseY >= btnY && mouseY < btnY + btnH;
            // The pressed colour takes precedence over the hover colour.
            int bg = approvePressed ? BTN_SUCCESS_PRESSED : (acceptHover ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
            drawButton(gfx, centerBtnX, btnY, btnW, btnH, bg, true);
            gfx.drawCenteredString(font, "Accept", centerBtnX + btnW / 2, btnY + 7, TEXT_PRIMARY);
        }
        
        // Show who requested below the buttons
        String requesterName = session.coinflipRequesterId() != null 
            ? (session.coinflipRequesterId().equals(session.listerId()) ? session.listerName() : session.joinerName())
            : "?";
        // The requester is named by comparing their id with listerId. Any other id is shown with
        // joinerName, and a null id shows a question mark.
        gfx.drawCenteredString(font, requesterName + " requested flip", 
            centerColX + centerColW / 2, btnY + btnH + 4, TEXT_MUTED);
    }
    
    /**
     * Renders buttons for BOTH_LOCKED state
     */
    private void renderBothLockedButtons(GuiGraphics gfx, SessionData session, int mouseX, int mouseY,
            int startX, int btnY, int btnW, int btnH, int btnSpacing, boolean isLister) {
        
        // These three flags split the request into none, mine and theirs, and exactly one case
        // holds. That case picks the flip button's label: Flip? to request, Pending while waiting,
        // Flip! to accept.
        boolean flipRequested = session.coinflipRequesterId() != null;
        UUID myId = minecraft.player.getUUID();
        boolean iAmRequester = flipRequested && session.coinflipRequesterId().equals(myId);
        boolean otherRequested = flipRequested && !iAmRequester;
        
        // The lister gets Decline, Flip and Accept across the row; the joiner gets only the flip
        // button. mouseClicked follows the same split, so only the lister can send DeclineTradeC2S
        // or AcceptTradeC2S from here.
        if (isLister) {
            // Lister sees: Decline | Flip | Accept
            // Decline (first)
            int declineBtnX = startX;
            boolean declineHover = mouseX >= declineBtnX && mouseX < declineBtnX + btnW &&
                                mouseY >= btnY && mouseY < btnY + btnH;
            int declineBg = declinePressed ? BTN_DANGER_PRESSED : (declineHover ? BTN_DANGER_HOVER : BTN_DANGER);
            drawButton(gfx, declineBtnX, btnY, btnW, btnH, declineBg, true);
            gfx.drawCenteredString(font, "Decline", declineBtnX + btnW / 2, btnY + 7, TEXT_PRIMARY);
            
            // Flip (second)
            int flipBtnX = startX + btnW + btnSpacing;
            boolean flipHover = mouseX >= flipBtnX && mouseX < flipBtnX + btnW &&
                               mouseY >= btnY && mouseY < btnY + btnH;
            if (otherRequested) {
                // Other player requested - User can click to accept
                int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                drawButton(gfx, flipBtnX, btnY, btnW, btnH, flipBg, true);
                gfx.drawCenteredString(font, "Flip!", flipBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
            } else if (iAmRequester) {
                // I requested - waiting for them
                drawButton(gfx, flipBtnX, btnY, btnW, btnH, BTN_DISABLED, false);
                gfx.drawCenteredString(font, "Pending", flipBtnX + btnW / 2, btnY + 7, BTN_DISABLED_TEXT);
            } else {
                // Neither - allow request
                int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                drawButton(gfx, flipBtnX, btnY, btnW, btnH, flipBg, true);
                gfx.drawCenteredString(font, "Flip?", flipBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
            }
            
            // Accept (third)
            int acceptBtnX = startX + (btnW + btnSpacing) * 2;
            // The third slot is startX plus two button widths and two gaps, 112 pixels in.
            boolean acceptHover = mouseX >= acceptBtnX && mouseX < acceptBtnX + btnW &&
                                mouseY >= btnY && mouseY < btnY + btnH;
            int acceptBg = approvePressed ? BTN_SUCCESS_PRESSED : (acceptHover ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
            drawButton(gfx, acceptBtnX, btnY, btnW, btnH, acceptBg, true);
            gfx.drawCenteredString(font, "Accept", acceptBtnX + btnW / 2, btnY + 7, TEXT_PRIMARY);
        } else {
            // Opener (buyer) sees only the Flip!/Flip? button (center)
            int centerBtnX = centerColX + (centerColW - btnW) / 2;
            // The joiner's single button is centred on its own, (centerColW - 50) / 2 pixels in.
            // mouseClicked uses this same formula, not the lister's middle-slot position.
            boolean flipHover = mouseX >= centerBtnX && mouseX < centerBtnX + btnW &&
                               mouseY >= btnY && mouseY < btnY + btnH;
            
            if (otherRequested) {
                // Lister requested - Opener can accept
                int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                drawButton(gfx, centerBtnX, btnY, btnW, btnH, flipBg, true);
                gfx.drawCenteredString(font, "Flip!", centerBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
            } else if (iAmRequester) {
                // Opener requested - waiting for seller
                drawButton(gfx, centerBtnX, btnY, btnW, btnH, BTN_DISABLED, false);
                gfx.drawCenteredString(font, "Pending", centerBtnX + btnW / 2, btnY + 7, BTN_DISABLED_TEXT);
            } else {
                // Allow request
                int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                drawButton(gfx, centerBtnX, btnY, btnW, btnH, flipBg, true);
                gfx.drawCenteredString(font, "Flip?", centerBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
            }
        }
        
        // Draw countdown timer below buttons
        if (bothLockedTime > 0) {
            // Shows the seconds left in the BOTH_LOCKED window; render sends the decline when it
            // reaches 0. Example: 25 s after locking, 35 remain and are drawn muted. At 30 or less
            // the text takes a warning colour and at 10 or less the danger colour. Math.max keeps
            // the number at 0 until the state changes.
            long elapsed = (System.currentTimeMillis() - bothLockedTime) / 1000;
            int remaining = BOTH_LOCKED_COUNTDOWN_SECONDS - (int) elapsed;
            remaining = Math.max(0, remaining);
            
            // Color based on time remaining
            int timerColor;
            if (remaining <= 10) {
                timerColor = ACCENT_DANGER;
            } else if (remaining <= 30) {
                timerColor = 0xFFFFAA00;
            } else {
                timerColor = TEXT_MUTED;
            }
            String timerText = "Time remaining: " + remaining + "s";
            gfx.drawCenteredString(font, timerText, centerColX + centerColW / 2, btnY + btnH + 6, timerColor);
        }
    }
    
    /**
     * Renders the single Lock/Unlock button
     */
    private void renderLockUnlockButtons(GuiGraphics gfx, SessionData session, int mouseX, int mouseY,
            int startX, int btnY, int btnW, int btnH, int btnSpacing, boolean isLister, 
            boolean ownOfferLocked, SessionState state) {
        
        // The buyer may lock only after the seller has locked. Locking also needs a non-empty own
        // offer and one of NEGOTIATING, LISTER_LOCKED or JOINER_LOCKED. Unlocking is offered for a
        // locked offer outside BOTH_LOCKED, COMPLETED and TERMINATED. When neither applies, the
        // button is drawn disabled with muted text.
        int lockBtnX = centerColX + (centerColW - btnW) / 2;
        
        // Check buyer rule - buyer can only lock after seller has locked
        boolean buyerCanLock = isLister || session.listerOfferLocked();
        
        // Can lock if not already locked AND has items AND (is lister OR seller already locked)
        boolean canLock = !ownOfferLocked && !TradeSessionClientCache.getOwnOffer().isEmpty() && buyerCanLock &&
                         (state == SessionState.NEGOTIATING || state == SessionState.LISTER_LOCKED || state == SessionState.JOINER_LOCKED);
        // Can unlock anytime before BOTH_LOCKED
        boolean canUnlock = ownOfferLocked && state != SessionState.BOTH_LOCKED &&
                           state != SessionState.COMPLETED && state != SessionState.TERMINATED;
        
        boolean lockEnabled = canLock || canUnlock;
        
        boolean lockHover = mouseX >= lockBtnX && mouseX < lockBtnX + btnW && 
                           mouseY >= btnY && mouseY < btnY + btnH;
        
        // The label follows the player's own lock flag, not whether the action is allowed. For
        // example, a joiner with an empty offer sees a disabled Lock.
        String lockText = ownOfferLocked ? "Unlock" : "Lock";
        int lockBg = !lockEnabled ? BTN_DISABLED : 
                    (coinflipPressed ? 0xFF9E7700 : (lockHover ? ACCENT_WARNING : 0xFFE6A100));
        // drawButton receives the enabled flag, so a disabled button also loses its highlight line
        // and gets a fainter border.
        drawButton(gfx, lockBtnX, btnY, btnW, btnH, lockBg, lockEnabled);
        gfx.drawCenteredString(font, lockText, lockBtnX + btnW / 2, btnY + 7, lockEnabled ? 0xFF1A1A1A : BTN_DISABLED_TEXT);
    }
    
    /**
     * Rebuilds the message list every frame from the cache's chat history. Each message becomes
     * "Name: text", word-wrapped to the column, and only the newest lines that fit are drawn, so
     * older lines leave at the top. The first line of each message shows the name in the seller or
     * buyer accent. A one-line input box sits below, and mouseClicked recomputes its hit area.
     */
    private void renderChatSection(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        // Push Z-layer for chat / CENTER COLUMN layer
        PoseStack pose = gfx.pose();
        pose.pushPose();
        pose.translate(0, 0, Z_PANEL_CONTENT);
        
        // Example with offerAreaY 76, invAreaY 242 and invAreaH 186: chatY is 164, chatH 260 and
        // messagesH 236. The message box then runs from y 176 to 412, with room for 22 ten-pixel
        // lines starting at y 180.
        int chatY = offerAreaY + 88;
        int chatH = (invAreaY + invAreaH) - chatY - 4;
        int inputH = 18;
        int messagesH = chatH - inputH - 6;
        
        // Chat label
        gfx.drawString(font, "Chat", centerColX + 4, chatY, TEXT_SECONDARY, false);
        
        // Message area
        int msgY = chatY + 12;
        gfx.fill(centerColX, msgY, centerColX + centerColW, msgY + messagesH, CHAT_BG);
        drawPanelBorder(gfx, centerColX, msgY, centerColW, messagesH, CHAT_BORDER);
        
        // Messages - wrap text to avoid overflow
        List<TradeSessionClientCache.ChatMessage> messages = TradeSessionClientCache.getChatHistory();
        int msgTextY = msgY + 4;
        int maxMsgY = msgY + messagesH - 4;
        int maxMsgWidth = centerColW - 10;
        int lineHeight = 10;
        
        // Collect all wrapped lines with their colors
        List<ChatLine> wrappedLines = new ArrayList<>();
        for (TradeSessionClientCache.ChatMessage msg : messages) {
            // The accent is picked by comparing the sender's name with the session's listerName.
            boolean isSenderLister = session.listerName().equals(msg.senderName());
            int nameColor = isSenderLister ? ACCENT_SELLER : ACCENT_BUYER;
            
            // Build the display string: "Name: message"
            String prefix = msg.senderName() + ": ";
            String content = msg.message();
            
            // Wrap text that might be too long
            List<String> lines = wrapText(prefix + content, maxMsgWidth);
            for (int i = 0; i < lines.size(); i++) {
                // Only the first wrapped line of a message records the prefix length; continuation
                // lines are plain chat text.
                wrappedLines.add(new ChatLine(lines.get(i), i == 0 ? nameColor : CHAT_TEXT, i == 0 ? prefix.length() : 0));
            }
        }
        
        // Calculate how many lines we can show
        int maxLines = (maxMsgY - msgTextY) / lineHeight;
        int startLine = Math.max(0, wrappedLines.size() - maxLines);
        
        // Render lines
        for (int i = startLine; i < wrappedLines.size() && msgTextY <= maxMsgY - lineHeight; i++, msgTextY += lineHeight) {
            ChatLine line = wrappedLines.get(i);
            
            // Draw name part and message part separately for different colors
            if (line.prefixLen > 0) {
                // The name colour covers prefixLen characters of the first line. If a long name
                // wrapped, leaving the first line shorter than the prefix, the whole line takes
                // the name colour and the message part is empty.
                String namePart = line.text.substring(0, Math.min(line.prefixLen, line.text.length()));
                String msgPart = line.text.length() > line.prefixLen ? line.text.substring(line.prefixLen) : "";
                
                gfx.drawString(font, namePart, centerColX + 5, msgTextY, line.nameColor, false);
                if (!msgPart.isEmpty()) {
                    gfx.drawString(font, msgPart, centerColX + 5 + font.width(namePart), msgTextY, CHAT_TEXT, false);
                }
            } else {
                gfx.drawString(font, line.text, centerColX + 5, msgTextY, CHAT_TEXT, false);
            }
        }
        
        // If no messages, show placeholder
        if (messages.isEmpty()) {
            gfx.drawCenteredString(font, "No messages yet", centerColX + centerColW / 2, msgY + messagesH / 2 - 4, TEXT_MUTED);
        }
        
        // Input field
        int inputY = msgY + messagesH + 4;
        int inputBorder = chatFocused ? CHAT_INPUT_FOCUSED : CHAT_BORDER;
        
        gfx.fill(centerColX, inputY, centerColX + centerColW, inputY + inputH, CHAT_INPUT_BG);
        drawPanelBorder(gfx, centerColX, inputY, centerColW, inputH, inputBorder);
        
        // Input text - show character count warning
        String charCount = (chatInput.length() >= 150) ? " (" + chatInput.length() + "/200)" : "";
        // The count appears from 150 characters, and the text turns to the danger colour at 200,
        // the cap kept by charTyped. When text, caret and count overflow the box, only the tail
        // that fits in centerColW - 20 is kept, after an ellipsis.
        String displayInput = chatInput + (chatFocused ? "|" : "") + charCount;
        if (font.width(displayInput) > centerColW - 10) {
            displayInput = "..." + font.plainSubstrByWidth(displayInput, centerColW - 20, true);
        }
        int inputColor = chatInput.length() >= 200 ? ACCENT_DANGER : 
                        (chatInput.isEmpty() && !chatFocused ? TEXT_MUTED : CHAT_TEXT);
        // The placeholder shows only while the box is empty and unfocused; once focused, even when
        // empty, the caret is drawn instead.
        gfx.drawString(font, displayInput.isEmpty() && !chatFocused ? "Type a message..." : displayInput, 
                      centerColX + 5, inputY + 5, inputColor, false);
        
        pose.popPose(); // Pop Z-layer for chat
    }
    
    // Helper class for chat lines
    private record ChatLine(String text, int nameColor, int prefixLen) {}
    
    // Helper to wrap long text across multiple lines
    private List<String> wrapText(String text, int maxWidth) {
        // Greedy word wrap on single spaces: each word joins the current line while the font width
        // stays within maxWidth; otherwise the line is closed and the word starts a new one. A
        // word wider than maxWidth on its own is cut into pieces that each fit, and each piece
        // becomes a full line. Example: "Bob: hi" stays one line, while a 300-pixel word in a
        // 148-pixel box needs at least three lines. Null or empty text gives an empty list.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        
        StringBuilder currentLine = new StringBuilder();
        String[] words = text.split(" ");
        
        for (String word : words) {
            // testLine measures the line as it would be with a separating space, without changing
            // currentLine.
            String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
            if (font.width(testLine) <= maxWidth) {
                if (!currentLine.isEmpty()) currentLine.append(" ");
                currentLine.append(word);
            } else {
                if (!currentLine.isEmpty()) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }
                if (font.width(word) > maxWidth) {
                    // Break a too-long word into smaller chunks
                    String remaining = word;
                    while (!remaining.isEmpty()) {
                        // plainSubstrByWidth returns the longest leading part that fits in
                        // maxWidth, and the loop goes on with what is left.
                        String part = font.plainSubstrByWidth(remaining, maxWidth);
                        lines.add(part);
                        remaining = remaining.substring(part.length());
                    }
                } else {
                    currentLine.append(word);
                }
            }
        }
        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }
        return lines;
    }
    
    /**
     * Draws a column box with a 3-pixel accent stripe and a header strip. The title is followed by
     * the player's name in brackets unless that text is wider than the column minus 60 pixels, the
     * room kept for the lock badge.
     */
    private void renderColumnPanel(GuiGraphics gfx, int x, int y, int w, int h, String title, int accentColor, String playerName) {
        // Panel background
        gfx.fill(x, y, x + w, y + h, PANEL_INNER_BG);
        
        // Accent line at top
        gfx.fill(x, y, x + w, y + 3, accentColor);
        
        // Panel border
        drawPanelBorder(gfx, x, y, w, h, PANEL_BORDER);
        
        // Header
        gfx.fill(x + 1, y + 3, x + w - 1, y + 22, PANEL_HEADER_BG);
        
        // Title
        String headerText = title + " (" + playerName + ")";
        if (font.width(headerText) > w - 60) {
            headerText = title; // Drop the name if it doesn't fit
        }
        gfx.drawString(font, headerText, x + 6, y + 8, TEXT_HEADER, false);
    }
    
    /**
     * Delegates to renderLockBadge; the badge shows the offer's lock flag passed in by the column
     * renderer.
     */
    private void renderReadyBadge(GuiGraphics gfx, int x, int y, boolean ready) {
        // Shows the offer lock state
        renderLockBadge(gfx, x, y, ready);
    }
    
    /**
     * Lock status badge: shows LOCKED (amber) or OPEN (gray)
     */
    private void renderLockBadge(GuiGraphics gfx, int x, int y, boolean locked) {
        // The badge is 48 by 14 pixels with its text centred by measured width. The amber fill and
        // warning border mark a locked offer, and grey with the plain panel border marks an open
        // one.
        int badgeW = 48;
        int badgeH = 14;
        int bgColor = locked ? 0xC0FFB300 : 0xC0404550; // Amber if locked, gray if open
        int textColor = locked ? 0xFF1A1A1A : TEXT_MUTED;
        String text = locked ? "LOCKED" : "OPEN";
        
        gfx.fill(x, y, x + badgeW, y + badgeH, bgColor);
        drawPanelBorder(gfx, x, y, badgeW, badgeH, locked ? ACCENT_WARNING : PANEL_BORDER);
        
        int textX = x + (badgeW - font.width(text)) / 2;
        gfx.drawString(font, text, textX, y + 3, textColor, false);
    }
    
    /**
     * Draws one column's offer as 20-pixel rows from the stored scroll offset: count at 0.75
     * scale, item icon, then name. The lock flag comes from whoever owns the column, this player
     * for isOwn and the opponent otherwise, and a locked offer gets a darker fill and an amber
     * border. The clamped scroll is written back, so the hover and click code, which read the
     * stored offset, line up with these rows.
     */
    private void renderOfferItems(GuiGraphics gfx, int x, int y, int w, int h, 
                                  List<OfferItem> items, boolean isOwn, boolean isLeftColumn,
                                  SessionData session, int mouseX, int mouseY) {
        // Offer area background - tinted if locked
        // Lock status: listerOfferLocked/joinerOfferLocked
        boolean isLister = TradeSessionClientCache.isLister();
        boolean offerLocked;
        if (isOwn) {
            offerLocked = isLister ? session.listerOfferLocked() : session.joinerOfferLocked();
        } else {
            offerLocked = isLister ? session.joinerOfferLocked() : session.listerOfferLocked();
        }
        int bgColor = offerLocked ? 0xFF2A2A30 : SLOT_BG;
        gfx.fill(x, y, x + w, y + h, bgColor);
        drawPanelBorder(gfx, x, y, w, h, offerLocked ? ACCENT_WARNING : SLOT_BORDER);
        
        if (items.isEmpty()) {
            gfx.drawCenteredString(font, "No items", x + w / 2, y + h / 2 - 4, TEXT_MUTED);
            return;
        }
        
        int itemH = 20;
        // Example: h 134 gives (134 - 8) / 20 = 6 visible rows, and the loop's bound also stops
        // after 6. With 10 items maxScroll is 4, so a stored offset of 7 is pulled back to 4.
        int visibleItems = (h - 8) / itemH;
        int totalItems = items.size();
        
        // Get current scroll offset
        int scroll = isLeftColumn ? leftOfferScroll : rightOfferScroll;
        int maxScroll = Math.max(0, totalItems - visibleItems);
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        
        // Update stored scroll
        if (isLeftColumn) {
            leftOfferScroll = scroll;
        } else {
            rightOfferScroll = scroll;
        }
        
        int itemY = y + 4;
        // Rows stop at the end of the list or when the next row would cross the 4-pixel bottom
        // margin, whichever comes first.
        for (int i = scroll; i < items.size() && itemY + itemH <= y + h - 4; i++, itemY += itemH) {
            OfferItem item = items.get(i);
            boolean hovered = mouseX >= x + 4 && mouseX < x + w - 4 &&
                             mouseY >= itemY && mouseY < itemY + itemH;
            
            // Item row background
            if (hovered) {
                gfx.fill(x + 2, itemY, x + w - 2, itemY + itemH, SLOT_HOVER);
            }
            
            // Quantity number on outside-left of item icon
            String quantityText = String.valueOf(item.count());
            float scale = 0.75f;
            // Measure at original font size, then scale down
            int scaledQuantityW = (int)(font.width(quantityText) * scale);
            // The count is measured at full size and multiplied by the scale, so the icon starts
            // right after the shrunken text. Example: an 11-pixel label scales to 8, which puts
            // the icon at x + 14.
            int quantityX = x + 4;
            
            // Use pose transform with proper pivot point (top-left like left align)
            PoseStack pose = gfx.pose();
            pose.pushPose();
            // Translating to the label's spot before scaling keeps its top-left corner fixed;
            // scaling first would also shrink the offset.
            pose.translate(quantityX, itemY + 7, 0);
            pose.scale(scale, scale, 1f);
            gfx.drawString(font, quantityText, 0, 0, 0xFFCCCCCC, false);
            pose.popPose();
            
            // Item icon
            int iconX = quantityX + scaledQuantityW + 2;
            // copyWithCount draws the icon with the offered count rather than whatever count the
            // stored stack carries.
            ItemStack displayStack = item.stack().copyWithCount(item.count());
            gfx.renderItem(displayStack, iconX, itemY + 2);
            
            // Item name
            int nameX = iconX + 18;
            String name = item.stack().getHoverName().getString();
            // 20 pixels are kept free for the remove button, and a name that does not fit is cut
            // 10 pixels shorter to leave room for the dots.
            int maxNameW = w - (nameX - x) - 20;
            if (font.width(name) > maxNameW) {
                name = font.plainSubstrByWidth(name, maxNameW - 10) + "...";
            }
            gfx.drawString(font, name, nameX, itemY + 6, TEXT_PRIMARY, false);
            
            // Check if can modify offer (remove items) - disabled during BOTH_LOCKED, COINFLIP in progress, etc.
            boolean canWithdraw = !offerLocked && 
                                 session.state() != SessionState.BOTH_LOCKED &&
                                 session.state() != SessionState.COINFLIP_REQUESTED &&
                                 session.state() != SessionState.COINFLIP_CONFIRMED &&
                                 session.state() != SessionState.RESOLVING &&
                                 session.state() != SessionState.COMPLETED;
            
            // Remove button (X) - only show on hover if can modify
            if (isOwn && hovered && canWithdraw) {
                // The X appears only on the hovered row of the player's own offer while it can
                // still be changed. mouseClicked tests the same 14-pixel box at x + w - 18 and
                // sends the row's list index.
                int btnX = x + w - 18;
                int btnY = itemY + 3;
                gfx.fill(btnX, btnY, btnX + 14, btnY + 14, BTN_DANGER);
                gfx.drawCenteredString(font, "x", btnX + 7, btnY + 3, TEXT_PRIMARY);
            }
        }
        
        // Scroll indicator
        if (totalItems > visibleItems) {
            // The thumb height is the visible share of the track, at least 10 pixels, and its top
            // moves in proportion to scroll / maxScroll. Example: a 130-pixel track with 6 of 10
            // items visible gives a 78-pixel thumb, which starts 26 pixels down at scroll 2 of 4.
            int scrollBarX = x + w - 4;
            int scrollBarY = y + 2;
            int scrollBarH = h - 4;
            int thumbH = Math.max(10, (scrollBarH * visibleItems) / totalItems);
            int thumbY = scrollBarY + ((scrollBarH - thumbH) * scroll) / Math.max(1, maxScroll);
            
            gfx.fill(scrollBarX, scrollBarY, scrollBarX + 3, scrollBarY + scrollBarH, 0x40FFFFFF);
            gfx.fill(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0x80FFFFFF);
        }
    }
    
    /**
     * Draws the local player's market inventory as a packed grid, five per row, from
     * getMarketInventory. Empty capability slots are skipped, so a grid index is not a capability
     * slot; mouseClicked maps a clicked index back with findSourceSlotFor. The Deposit Items
     * button is drawn in every state, but mouseClicked only acts on it while the offer can be
     * changed.
     */
    private void renderInventorySection(GuiGraphics gfx, int x, int y, int w, int h,
                                        SessionData session, int mouseX, int mouseY) {
        // Section label
        gfx.drawString(font, "Market Inventory", x, y, TEXT_SECONDARY, false);
        
        // Deposit button
        int depositBtnW = 70;
        int depositBtnH = 10;
        int depositBtnX = x + w - depositBtnW;
        int depositBtnY = y - 1;
        boolean depositHovered = mouseX >= depositBtnX && mouseX < depositBtnX + depositBtnW &&
                                mouseY >= depositBtnY && mouseY < depositBtnY + depositBtnH;
        int depositBtnColor = depositHovered ? BTN_SUCCESS_HOVER : BTN_SUCCESS;
        gfx.fill(depositBtnX, depositBtnY, depositBtnX + depositBtnW, depositBtnY + depositBtnH, depositBtnColor);
        gfx.drawCenteredString(font, "Deposit Items", depositBtnX + depositBtnW / 2, depositBtnY + 1, TEXT_PRIMARY);
        
        // The grid starts under the 12-pixel label line, and the Deposit Items button sits on that
        // line at the right.
        int gridY = y + 12;
        int gridH = h - 12;
        
        // Grid background
        gfx.fill(x, gridY, x + w, gridY + gridH, SLOT_BG);
        drawPanelBorder(gfx, x, gridY, w, gridH, SLOT_BORDER);
        
        // Inventory grid
        List<ItemStack> invItems = getMarketInventory();
        int padding = 2;
        // Example: invAreaH 186 gives gridH 174 and (174 - 4) / 20 = 8 visible rows, or 40 slots.
        // 23 items fill 5 rows, so no scroll bar is drawn.
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        int totalRows = (int)Math.ceil((double)invItems.size() / SLOTS_PER_ROW);
        
        // The stored scroll is clamped every frame, so a shrunken list is not left scrolled past
        // its end; hover and click code read the clamped value.
        ownInvScroll = Math.max(0, Math.min(Math.max(0, totalRows - visibleRows), ownInvScroll));
        
        int slotY = gridY + 2;
        // The row bound stops at the last row that holds items, and the inner break stops partway
        // through a partly filled last row.
        for (int row = 0; row < Math.min(visibleRows, totalRows - ownInvScroll); row++) {
            for (int col = 0; col < SLOTS_PER_ROW; col++) {
                int idx = (row + ownInvScroll) * SLOTS_PER_ROW + col;
                if (idx >= invItems.size()) break;
                
                // Slot columns step 20 pixels from a 2-pixel inset, so five slots span x + 2 to x
                // + 100.
                int slotX = x + 2 + col * (SLOT_SIZE + padding);
                
                // Slot
                boolean slotHovered = mouseX >= slotX && mouseX < slotX + SLOT_SIZE &&
                                    mouseY >= slotY && mouseY < slotY + SLOT_SIZE;
                int slotBg = slotHovered ? SLOT_HOVER : 0xFF22272E;
                gfx.fill(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, slotBg);
                drawPanelBorder(gfx, slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);
                
                // Item
                ItemStack stack = invItems.get(idx);
                if (!stack.isEmpty()) {
                    gfx.renderItem(stack, slotX + 1, slotY + 1);
                    if (stack.getCount() > 1) {
                        String count = String.valueOf(stack.getCount());
                        
                        // Push Z for stack count labels
                        PoseStack pose = gfx.pose();
                        pose.pushPose();
                        // Z_ITEM_QUANTITY lifts the count above the item model drawn by
                        // renderItem.
                        pose.translate(0, 0, Z_ITEM_QUANTITY);
                        
                        gfx.drawString(font, count, slotX + SLOT_SIZE - font.width(count) - 1, 
                                      slotY + SLOT_SIZE - 9, 0xFFFFFFFF, true);
                        
                        pose.popPose();
                    }
                }
            }
            slotY += SLOT_SIZE + padding;
        }
        
        // Scroll indicator
        if (totalRows > visibleRows) {
            int scrollY = gridY + 2;
            int scrollH = gridH - 4;
            int thumbH = Math.max(10, (scrollH * visibleRows) / totalRows);
            int thumbY = scrollY + ((scrollH - thumbH) * ownInvScroll) / Math.max(1, totalRows - visibleRows);
            gfx.fill(x + w - 4, scrollY, x + w - 1, scrollY + scrollH, 0x40FFFFFF);
            gfx.fill(x + w - 4, thumbY, x + w - 1, thumbY + thumbH, 0x80FFFFFF);
        }
    }
    
    /**
     * Renders the opponent's market inventory as a read-only grid.
     */
    private void renderOpponentInventory(GuiGraphics gfx, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Section label
        gfx.drawString(font, "Buyer's Market Inventory", x, y, TEXT_SECONDARY, false);
        // Uses the same grid as renderInventorySection, fed from the cache's copy of the
        // opponent's market inventory, with no hover shading and no click handling. It is only
        // reached when the lister views the right column, which is why the label names the buyer.
        // An empty list returns before the scroll clamp, leaving opponentInvScroll unchanged.
        gfx.drawString(font, "(View Only)", x + w - font.width("(View Only)"), y, TEXT_MUTED, false);
        
        int gridY = y + 12;
        int gridH = h - 12;
        
        // Grid background
        gfx.fill(x, gridY, x + w, gridY + gridH, SLOT_BG);
        drawPanelBorder(gfx, x, gridY, w, gridH, SLOT_BORDER);
        
        List<ItemStack> invItems = TradeSessionClientCache.getOpponentMarketInventory();
        
        // An empty list draws a message instead of a grid, and no scroll bar appears.
        if (invItems.isEmpty()) {
            gfx.drawCenteredString(font, "No items", x + w / 2, gridY + gridH / 2 - 4, TEXT_MUTED);
            return;
        }
        
        int padding = 2;
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        int totalRows = (int)Math.ceil((double)invItems.size() / SLOTS_PER_ROW);
        int maxScroll = Math.max(0, totalRows - visibleRows);
        
        // Apply scroll limit
        opponentInvScroll = Math.max(0, Math.min(maxScroll, opponentInvScroll));
        
        int slotY = gridY + 2;
        for (int row = 0; row < Math.min(visibleRows, totalRows - opponentInvScroll); row++) {
            for (int col = 0; col < SLOTS_PER_ROW; col++) {
                int idx = (row + opponentInvScroll) * SLOTS_PER_ROW + col;
                if (idx >= invItems.size()) break;
                
                int slotX = x + 2 + col * (SLOT_SIZE + padding);
                
                // Slot (no hover for read-only)
                gfx.fill(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, 0xFF22272E);
                drawPanelBorder(gfx, slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);
                
                // Item
                ItemStack stack = invItems.get(idx);
                if (!stack.isEmpty()) {
                    gfx.renderItem(stack, slotX + 1, slotY + 1);
                    if (stack.getCount() > 1) {
                        String count = String.valueOf(stack.getCount());
                        
                        PoseStack pose = gfx.pose();
                        pose.pushPose();
                        pose.translate(0, 0, Z_ITEM_QUANTITY);
                        
                        gfx.drawString(font, count, slotX + SLOT_SIZE - font.width(count) - 1, 
                                      slotY + SLOT_SIZE - 9, 0xFFFFFFFF, true);
                        
                        pose.popPose();
                    }
                }
            }
            slotY += SLOT_SIZE + padding;
        }
        
        // Scroll indicator
        if (totalRows > visibleRows) {
            int scrollY = gridY + 2;
            int scrollH = gridH - 4;
            int thumbH = Math.max(10, (scrollH * visibleRows) / totalRows);
            int thumbY = scrollY + ((scrollH - thumbH) * opponentInvScroll) / Math.max(1, maxScroll);
            gfx.fill(x + w - 4, scrollY, x + w - 1, scrollY + scrollH, 0x40FFFFFF);
            gfx.fill(x + w - 4, thumbY, x + w - 1, thumbY + thumbH, 0x80FFFFFF);
        }
    }
    
    /**
     * Offer rows take priority; the own inventory grid is checked only when no offer row is under
     * the mouse.
     */
    private void renderItemTooltips(GuiGraphics gfx, SessionData session, int mouseX, int mouseY) {
        ItemStack hoveredStack = getHoveredOfferItem(session, mouseX, mouseY);
        if (hoveredStack == null) {
            hoveredStack = getHoveredInventoryItem(mouseX, mouseY);
        }
        if (hoveredStack != null && !hoveredStack.isEmpty()) {
            gfx.renderTooltip(font, hoveredStack, mouseX, mouseY);
        }
    }
    
    /**
     * Reads the scroll offsets that renderOfferItems clamped earlier in the same frame, so the
     * hovered row matches the drawn row. The right column is skipped in PREPARING because only the
     * waiting placeholder is drawn there.
     */
    private ItemStack getHoveredOfferItem(SessionData session, int mouseX, int mouseY) {
        // Left column items (always the "left" offer from this player's perspective)
        List<OfferItem> leftItems = TradeSessionClientCache.isLister() ? 
            TradeSessionClientCache.getOwnOffer() : TradeSessionClientCache.getOpponentOffer();
        ItemStack stack = checkOfferItemsHover(leftColX + 4, offerAreaY + 24, leftColW - 8, offerAreaH - 28,
            leftItems, leftOfferScroll, mouseX, mouseY);
        if (stack != null) return stack;
        
        // Right column items
        if (session.state() != SessionState.PREPARING) {
            List<OfferItem> rightItems = TradeSessionClientCache.isLister() ? 
                TradeSessionClientCache.getOpponentOffer() : TradeSessionClientCache.getOwnOffer();
            stack = checkOfferItemsHover(rightColX + 4, offerAreaY + 24, rightColW - 8, offerAreaH - 28,
                rightItems, rightOfferScroll, mouseX, mouseY);
        }
        return stack;
    }
    
    /**
     * Walks the same rows as renderOfferItems: 20 pixels each from y + 4, starting at scroll and
     * stopping 4 pixels above the bottom. Returns null when the mouse is over no row.
     */
    private ItemStack checkOfferItemsHover(int x, int y, int w, int h, List<OfferItem> items, int scroll,
                                           int mouseX, int mouseY) {
        int itemH = 20;
        int itemY = y + 4;
        for (int i = scroll; i < items.size() && itemY + itemH <= y + h - 4; i++, itemY += itemH) {
            if (mouseX >= x + 4 && mouseX < x + w - 4 &&
                mouseY >= itemY && mouseY < itemY + itemH) {
                return items.get(i).stack();
            }
        }
        return null;
    }
    
    /**
     * Only the player's own grid gives tooltips. A bounds test on the grid rejects most positions
     * first, then each visible slot is tested.
     */
    private ItemStack getHoveredInventoryItem(int mouseX, int mouseY) {
        // The column and grid offsets match renderInventorySection for the player's own column:
        // left for the lister, right for the joiner.
        int invX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
        int gridY = invAreaY + 12;
        int gridH = invAreaH - 12;
        int w = (TradeSessionClientCache.isLister() ? leftColW : rightColW) - 8;
        
        // A position outside the grid's 2-pixel inset returns at once, before the market inventory
        // list is built.
        if (mouseX < invX + 2 || mouseX > invX + w - 2 ||
            mouseY < gridY + 2 || mouseY > gridY + gridH - 2) {
            return null;
        }
        
        List<ItemStack> invItems = getMarketInventory();
        int padding = 2;
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        int slotY = gridY + 2;
        
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < SLOTS_PER_ROW; col++) {
                int idx = (row + ownInvScroll) * SLOTS_PER_ROW + col;
                if (idx >= invItems.size()) return null;
                
                int slotX = invX + 2 + col * (SLOT_SIZE + padding);
                if (mouseX >= slotX && mouseX < slotX + SLOT_SIZE &&
                    mouseY >= slotY && mouseY < slotY + SLOT_SIZE) {
                    return invItems.get(idx);
                }
            }
            slotY += SLOT_SIZE + padding;
        }
        return null;
    }
    
    /**
     * A flat fill with a thin light line along the top when enabled, and a translucent dark border
     * that is fainter when disabled.
     */
    private void drawButton(GuiGraphics gfx, int x, int y, int w, int h, int bgColor, boolean enabled) {
        gfx.fill(x, y, x + w, y + h, bgColor);
        
        // Button highlight
        if (enabled) {
            int highlight = 0x20FFFFFF;
            gfx.fill(x + 1, y + 1, x + w - 1, y + 2, highlight);
        }
        
        // Border
        int borderColor = enabled ? 0x40000000 : 0x20000000;
        drawPanelBorder(gfx, x, y, w, h, borderColor);
    }
    
    /**
     * Four 1-pixel fills along the inside edges, so a border never grows the area that x, y, w and
     * h describe.
     */
    private void drawPanelBorder(GuiGraphics gfx, int x, int y, int w, int h, int color) {
        gfx.fill(x, y, x + w, y + 1, color);
        gfx.fill(x, y + h - 1, x + w, y + h, color);
        gfx.fill(x, y, x + 1, y + h, color);
        gfx.fill(x + w - 1, y, x + w, y + h, color);
    }
    
    // ==================== COIN FLIP OVERLAY RENDERING ====================
    
    /**
     * Renders the coin flip overlay on top of everything.
     * States: REQUESTED (waiting for approval), CHOOSING (picking a side), ACTIVE (coin spinning), RESULT (showing outcome)
     */
    private void renderCoinFlipOverlay(GuiGraphics gfx, SessionData session, 
            SyncTradeSessionS2C.CoinFlipOverlayData overlay, int mouseX, int mouseY) {
        
        // Runs each frame while the session's overlay is active and draws a modal panel over
        // everything at Z_COINFLIP_OVERLAY. Status changes reset the animation first. Leaving
        // ACTIVE for anything but RESULT cancels the spin, NONE clears everything, entering ACTIVE
        // allows a new start, and reaching RESULT without ACTIVE clears everything so the result
        // state runs its own short spin. Going from ACTIVE to RESULT keeps the running animation,
        // so the coin lands without restarting. The status then picks which state renderer fills
        // the panel.
        CoinFlipOverlayState.Status currentStatus = overlay.status();
        System.out.println("[COINFLIP] Frame: currentStatus=" + currentStatus + " lastStatus=" + lastOverlayStatus
                + " animStarted=" + coinFlipAnimStarted + " animRunning=" + coinFlipAnim.isRunning() + " phase="
                + coinFlipAnim.getPhase());
        
        // Reset the animation state on status transitions
        if (currentStatus != lastOverlayStatus) {
            System.out.println("[COINFLIP] STATUS CHANGE: " + lastOverlayStatus + " -> " + currentStatus);
            if (lastOverlayStatus == CoinFlipOverlayState.Status.ACTIVE
                    && currentStatus != CoinFlipOverlayState.Status.RESULT) {
                System.out.println("[COINFLIP] Leaving ACTIVE (cancelled) - resetting");
                coinFlipAnim.reset();
                coinFlipAnimStarted = false;
            } else if (currentStatus == CoinFlipOverlayState.Status.NONE) {
                System.out.println("[COINFLIP] Status NONE - resetting all");
                coinFlipAnim.reset();
                coinFlipAnimStarted = false;
                flipResultStartTime = 0;
            } else if (lastOverlayStatus != CoinFlipOverlayState.Status.ACTIVE
                    && currentStatus == CoinFlipOverlayState.Status.ACTIVE) {
                System.out.println("[COINFLIP] Entered ACTIVE - resetting animStarted");
                coinFlipAnimStarted = false;
            } else if (lastOverlayStatus != CoinFlipOverlayState.Status.ACTIVE
                    && currentStatus == CoinFlipOverlayState.Status.RESULT) {
                System.out.println("[COINFLIP] Entered RESULT directly (skipped ACTIVE) - resetting all");
                coinFlipAnim.reset();
                coinFlipAnimStarted = false;
                flipResultStartTime = 0;
            }
            lastOverlayStatus = currentStatus;
        }
        
        PoseStack pose = gfx.pose();
        pose.pushPose();
        pose.translate(0, 0, Z_COINFLIP_OVERLAY);
        
        // Full screen dark overlay - block all input visually
        gfx.fill(0, 0, width, height, 0xE0000000);
        
        // Roles here come from the overlay's requestedBy and requestedTo ids, not from the
        // session's coinflipRequesterId that the control buttons use.
        UUID myId = player.getUUID();
        boolean iAmRequester = overlay.requestedBy() != null && overlay.requestedBy().equals(myId);
        boolean iAmReceiver = overlay.requestedTo() != null && overlay.requestedTo().equals(myId);
        
        // Panel for overlay - centered
        int centerX = width / 2;
        int centerY = height / 2;
        // The overlay panel is a fixed 280 by 180, centred on the screen. These locals shadow the
        // trade panel fields of the same names.
        int panelW = 280;
        int panelH = 180;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - panelH / 2;
        
        // Panel background
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_BG);
        drawPanelBorder(gfx, panelX, panelY, panelW, panelH, ACCENT_WARNING);
        
        // Debug: show current status
        gfx.drawString(font, "Status: " + overlay.status() + " resultSide: " + overlay.resultSide(), 5, 5, 0xFFFF00);
        
        switch (overlay.status()) {
            case REQUESTED:
                renderFlipRequestedState(gfx, panelX, panelY, panelW, panelH, iAmRequester, iAmReceiver, mouseX, mouseY);
                break;
            case CHOOSING:
                renderFlipChoosingState(gfx, panelX, panelY, panelW, panelH, iAmRequester, iAmReceiver, mouseX, mouseY);
                break;
            case ACTIVE:
                renderFlipActiveState(gfx, panelX, panelY, panelW, panelH, overlay);
                break;
            case RESULT:
                renderFlipResultState(gfx, panelX, panelY, panelW, panelH, overlay, myId, mouseX, mouseY);
                break;
            default:
                break;
        }
        
        pose.popPose();
    }
    
    /**
     * The requester sees a pulsing wait dot and the receiver sees Approve and Decline. The button
     * rectangles are stored as x, y, width and height for handleCoinFlipOverlayClick, so a click
     * works only after this state has been drawn at least once. With 80-pixel buttons and a
     * 20-pixel gap, Approve spans centerX - 90 to centerX - 10 and Decline centerX + 10 to centerX
     * + 90.
     */
    private void renderFlipRequestedState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
            boolean iAmRequester, boolean iAmReceiver, int mouseX, int mouseY) {
        
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;
        
        gfx.drawCenteredString(font, "Coin Flip Request", centerX, panelY + 15, ACCENT_WARNING);
        
        if (iAmRequester) {
            // Requester side: "Waiting for response..." from the other role
            gfx.drawCenteredString(font, "Waiting for " + (TradeSessionClientCache.isLister() ? "buyer" : "seller") + " to respond...", centerX, centerY - 10, TEXT_SECONDARY);
            
            // Animated waiting indicator
            long time = System.currentTimeMillis();
            // This is the same pulse as the buyer column's waiting dot but faster: sin(time / 400
            // ms) repeats about every 2.5 seconds.
            float pulse = (float)(Math.sin(time / 400.0) * 0.3 + 0.7);
            int dotAlpha = (int)(pulse * 255);
            int dotColor = (dotAlpha << 24) | 0xFFB300;
            gfx.fill(centerX - 4, centerY + 15, centerX + 4, centerY + 23, dotColor);
            
        } else if (iAmReceiver) {
            // Receiver side: Approve/Decline buttons
            gfx.drawCenteredString(font, (TradeSessionClientCache.isLister() ? "Buyer" : "Seller") + " has requested a coin flip!", centerX, centerY - 30, TEXT_PRIMARY);
            gfx.drawCenteredString(font, "Do you want to proceed?", centerX, centerY - 15, TEXT_SECONDARY);
            
            // Approve button
            int btnW = 80;
            int btnH = 22;
            int btnSpacing = 20;
            int approveX = centerX - btnW - btnSpacing / 2;
            int declineX = centerX + btnSpacing / 2;
            int btnY = centerY + 15;
            
            boolean approveHover = mouseX >= approveX && mouseX < approveX + btnW &&
                                   mouseY >= btnY && mouseY < btnY + btnH;
            gfx.fill(approveX, btnY, approveX + btnW, btnY + btnH, approveHover ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
            gfx.drawCenteredString(font, "Approve", approveX + btnW / 2, btnY + 6, TEXT_PRIMARY);
            
            // Decline button
            boolean declineHover = mouseX >= declineX && mouseX < declineX + btnW &&
                                   mouseY >= btnY && mouseY < btnY + btnH;
            gfx.fill(declineX, btnY, declineX + btnW, btnY + btnH, declineHover ? ACCENT_DANGER : BTN_DANGER);
            gfx.drawCenteredString(font, "Decline", declineX + btnW / 2, btnY + 6, TEXT_PRIMARY);
            
            // Store button positions for click handling
            flipApproveBtn = new int[]{approveX, btnY, btnW, btnH};
            flipDeclineBtn = new int[]{declineX, btnY, btnW, btnH};
        }
    }
    
    /**
     * Only the receiver picks a side, while the requester waits. Each coin is a 48-pixel texture,
     * heads at centerX - 68 and tails at centerX + 20, with a 2-pixel amber frame drawn behind it
     * on hover. Their rectangles go to flipHeadsBtn and flipTailsBtn, and a click there sends
     * ChooseCoinflipSideC2S.
     */
    private void renderFlipChoosingState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
            boolean iAmRequester, boolean iAmReceiver, int mouseX, int mouseY) {
        
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;
        
        gfx.drawCenteredString(font, "Coin Flip", centerX, panelY + 15, ACCENT_WARNING);
        
        if (iAmRequester) {
            // Requester waits while the other player chooses
            gfx.drawCenteredString(font, (TradeSessionClientCache.isLister() ? "Buyer" : "Seller") + " is choosing Heads or Tails...", centerX, centerY - 10, TEXT_SECONDARY);
            
            // Animated waiting indicator
            long time = System.currentTimeMillis();
            float pulse = (float)(Math.sin(time / 400.0) * 0.3 + 0.7);
            int dotAlpha = (int)(pulse * 255);
            int dotColor = (dotAlpha << 24) | 0xFFB300;
            gfx.fill(centerX - 4, centerY + 15, centerX + 4, centerY + 23, dotColor);
            
        } else if (iAmReceiver) {
            // Receiver can choose - show heads or tails as clickable coins
            gfx.drawCenteredString(font, "Choose your side!", centerX, centerY - 40, TEXT_PRIMARY);
            
            int coinSize = 48;
            int btnSpacing = 40;
            int headsX = centerX - coinSize - btnSpacing / 2;
            int tailsX = centerX + btnSpacing / 2;
            int coinY = centerY - 5;
            
            // blit's texture size arguments match the drawn size, so the whole texture is scaled
            // into the 48-pixel square.
            ResourceLocation headsTexture = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/heads_coin.png");
            boolean headsHover = mouseX >= headsX && mouseX < headsX + coinSize &&
                                mouseY >= coinY && mouseY < coinY + coinSize;
            if (headsHover) {
                gfx.fill(headsX - 2, coinY - 2, headsX + coinSize + 2, coinY + coinSize + 2, ACCENT_WARNING);
            }
            gfx.blit(headsTexture, headsX, coinY, 0.0F, 0.0F, coinSize, coinSize, coinSize, coinSize);
            gfx.drawCenteredString(font, "HEADS", headsX + coinSize / 2, coinY + coinSize + 5, headsHover ? ACCENT_WARNING : TEXT_PRIMARY);
            
            ResourceLocation tailsTexture = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/tails_coin.png");
            boolean tailsHover = mouseX >= tailsX && mouseX < tailsX + coinSize &&
                                mouseY >= coinY && mouseY < coinY + coinSize;
            if (tailsHover) {
                gfx.fill(tailsX - 2, coinY - 2, tailsX + coinSize + 2, coinY + coinSize + 2, ACCENT_WARNING);
            }
            gfx.blit(tailsTexture, tailsX, coinY, 0.0F, 0.0F, coinSize, coinSize, coinSize, coinSize);
            gfx.drawCenteredString(font, "TAILS", tailsX + coinSize / 2, coinY + coinSize + 5, tailsHover ? ACCENT_WARNING : TEXT_PRIMARY);
            
            flipHeadsBtn = new int[]{headsX, coinY, coinSize, coinSize};
            flipTailsBtn = new int[]{tailsX, coinY, coinSize, coinSize};
        }
    }
    
    /**
     * Starts the coin once, aimed at the result side already in the overlay, with a 3.5 s spin and
     * a 2.5 s hold. coinFlipAnimStarted then stays true through ACTIVE and into RESULT. Any result
     * side other than HEADS lands on TAILS.
     */
    private void renderFlipActiveState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
            SyncTradeSessionS2C.CoinFlipOverlayData overlay) {
        
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;
        
        gfx.drawCenteredString(font, "Coin Flip!", centerX, panelY + 15, ACCENT_WARNING);
        
        // Start the spin once, landing on the result side
        if (!coinFlipAnimStarted) {
            CoinFlipAnimWidget.Face finalFace = (overlay.resultSide() == CoinFlipOverlayState.CoinSide.HEADS)
                    ? CoinFlipAnimWidget.Face.HEADS
                    : CoinFlipAnimWidget.Face.TAILS;
            System.out.println("[COINFLIP ACTIVE] Starting animation! finalFace=" + finalFace + " resultSide="
                    + overlay.resultSide());
            coinFlipAnim.setPosition(centerX, centerY - 10);
            coinFlipAnim.setCoinSize(64);
            coinFlipAnim.setSpinDuration(3500);
            coinFlipAnim.setHoldDuration(2500);
            coinFlipAnim.start(finalFace);
            coinFlipAnimStarted = true;
            System.out.println("[COINFLIP ACTIVE] Animation started, isRunning=" + coinFlipAnim.isRunning() + " phase="
                    + coinFlipAnim.getPhase());
        }
        
        coinFlipAnim.render(gfx, 0, 0, 0.0F);
        
        int coinSize = 64;
        int coinY = centerY - 10;
        gfx.drawCenteredString(font, "Flipping...", centerX, coinY + coinSize / 2 + 20, TEXT_SECONDARY);
    }
    
    /**
     * Shows the outcome and closes the screen by itself. If no spin carried over from ACTIVE, it
     * starts a 1.2 s spin to the result side. When the widget stops running, a 3-second hold
     * begins with the winner title, name and a countdown; at its end the state is reset and
     * onClose returns to the market. Until then, a Coin Flip! title and Flipping... are shown.
     */
    private void renderFlipResultState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
            SyncTradeSessionS2C.CoinFlipOverlayData overlay, UUID myId, int mouseX, int mouseY) {
        
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;
        
        // This is true only when the server named this player as the winner; a null winner shows
        // the losing title.
        boolean iWon = overlay.resultWinner() != null && overlay.resultWinner().equals(myId);
        
        // Start the animation once if not already started - spin to the target face, then halt
        CoinFlipAnimWidget.Face finalFace = 
            (overlay.resultSide() == CoinFlipOverlayState.CoinSide.HEADS) 
                ? CoinFlipAnimWidget.Face.HEADS 
                : CoinFlipAnimWidget.Face.TAILS;
        
        // Skipped while a spin started in ACTIVE is still going. The reset first discards whatever
        // state the widget held.
        if (!coinFlipAnimStarted) {
            System.out.println("[COINFLIP DEBUG] Starting animation in RESULT state, finalFace=" + finalFace);
            coinFlipAnim.reset(); // Reset first to clear any old state
            coinFlipAnim.setPosition(centerX, centerY - 20);
            coinFlipAnim.setCoinSize(64);
            coinFlipAnim.setSpinDuration(1200); // 1.2s spin at start
            coinFlipAnim.setHoldDuration(2500); // 2.5s hold at end
            coinFlipAnim.start(finalFace);
            coinFlipAnimStarted = true;
            System.out.println("[COINFLIP DEBUG] Animation started, isRunning=" + coinFlipAnim.isRunning() + ", phase=" + coinFlipAnim.getPhase());
        }
        
        // Start the hold countdown once animation finishes
        if (flipResultStartTime == 0 && !coinFlipAnim.isRunning()) {
            flipResultStartTime = System.currentTimeMillis();
        }
        
        // Calculate elapsed time since animation finished
        long elapsed = flipResultStartTime > 0 ? (System.currentTimeMillis() - flipResultStartTime) : 0;
        // Example: if the widget stopped at time t, secondsRemaining at t + 1.4 s is 3 - 1 = 2,
        // and at t + 3 s the check below closes the screen.
        int secondsRemaining = Math.max(0, FLIP_RESULT_TIMEOUT_SECONDS - (int)(elapsed / 1000));
        
        // Auto-close result screen after 3 seconds of holding
        if (flipResultStartTime > 0 && elapsed >= FLIP_RESULT_TIMEOUT_SECONDS * 1000L) {
            // The timer and animation are cleared before onClose so nothing carries into the
            // widget's next use.
            flipResultStartTime = 0; // Reset for next time
            coinFlipAnimStarted = false; // Reset animation
            coinFlipAnim.reset();
            onClose(); // Auto-close back to market
            return;
        }
        
        // Result title (winner) - shown AFTER animation finishes
        boolean animationDone = !coinFlipAnim.isRunning();
        // The widget finishing switches the title and the lines below from the spinning view to
        // the result view.
        if (animationDone) {
            String title = iWon ? "YOU WIN!" : "You Lose...";
            int titleColor = iWon ? ACCENT_SUCCESS : ACCENT_DANGER;
            gfx.drawCenteredString(font, title, centerX, panelY + 15, titleColor);
        } else {
            gfx.drawCenteredString(font, "Coin Flip!", centerX, panelY + 15, ACCENT_WARNING);
        }
        
        // Coin animation widget
        int coinSize = 64;
        int coinY = centerY - 20;
        // Once the spin has finished, the static texture of the result side is drawn where the
        // coin was.
        if (coinFlipAnim.isRunning()) {
            System.out.println("[COINFLIP DEBUG] Rendering active animation, phase=" + coinFlipAnim.getPhase());
            coinFlipAnim.render(gfx, mouseX, mouseY, 0.0F);
        } else {
            System.out.println("[COINFLIP DEBUG] Animation not running, showing static coin");
            // Fallback to static texture if animation is not running
            boolean isHeads = overlay.resultSide() == CoinFlipOverlayState.CoinSide.HEADS;
            ResourceLocation texture = isHeads 
                    ? ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/heads_coin.png")
                    : ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/tails_coin.png");
            int x = centerX - coinSize / 2;
            int y = coinY - coinSize / 2;
            gfx.blit(texture, x, y, 0.0F, 0.0F, coinSize, coinSize, coinSize, coinSize);
        }
        
        // Result text - show winner name AFTER animation finishes
        if (animationDone) {
            // The winner's name comes from the current session. An id equal to listerId shows
            // listerName, any other id shows joinerName, and a missing session or winner shows
            // "Winner".
            SessionData currentSession = TradeSessionClientCache.getCurrentSession();
            String winnerName;
            if (currentSession != null && overlay.resultWinner() != null) {
                if (overlay.resultWinner().equals(currentSession.listerId())) {
                    winnerName = currentSession.listerName();
                } else {
                    winnerName = currentSession.joinerName();
                }
            } else {
                winnerName = "Winner";
            }
            gfx.drawCenteredString(font, winnerName + " wins!", centerX, coinY + coinSize / 2 + 15, TEXT_SECONDARY);
        } else {
            gfx.drawCenteredString(font, "Flipping...", centerX, coinY + coinSize / 2 + 15, TEXT_SECONDARY);
        }
        
        int messageY = coinY + coinSize / 2 + 35;
        if (animationDone) {
            if (iWon) {
                gfx.drawCenteredString(font, "Items collected automatically!", centerX, messageY, ACCENT_SUCCESS);
            } else {
                gfx.drawCenteredString(font, "Better luck next time!", centerX, messageY, TEXT_SECONDARY);
            }
        }
        
        // Auto-close countdown - show once the animation has finished and we're officially holding
        if (animationDone && flipResultStartTime > 0) {
            gfx.drawCenteredString(font, "Closing in " + secondsRemaining + "s...", centerX, messageY + 15, TEXT_MUTED);
        }
    }
    
    // Button positions for flip overlay (stored for click handling)
    private int[] flipApproveBtn = null;
    /**
     * Each array is the x, y, width and height of a clickable area. The overlay renderers fill
     * them, and each stays null until its state has been drawn.
     */
    private int[] flipDeclineBtn = null;
    private int[] flipExitBtn = null;
    private int[] flipHeadsBtn = null;
    private int[] flipTailsBtn = null;
    
    // ==================== HELPERS ====================
    
    private String getStateDisplay(SessionData session) {
        // A switch expression over the enum with no default, so every SessionState constant needs
        // a case. A new constant will not compile until both this method and getStateColor handle
        // it.
        return switch (session.state()) {
            case PREPARING -> "Preparing Trade";
            case NEGOTIATING -> "Negotiating";
            case LISTER_LOCKED -> "Seller Locked";
            case JOINER_LOCKED -> "Buyer Locked";
            case BOTH_LOCKED -> "Both Locked - Awaiting Decision";
            case COINFLIP_REQUESTED -> "Coin Flip Requested";
            case COINFLIP_CONFIRMED -> "Flipping...";
            case RESOLVING -> "Resolving...";
            case COMPLETED -> "Trade Completed!";
            case TERMINATED -> "Trade Terminated";
            case CLOSED -> "Trade Closed";
        };
    }
    
    private int getStateColor(SessionData session) {
        // The same exhaustive switch: locks and requests get the warning colour, decisive states
        // success, TERMINATED danger, and PREPARING and CLOSED the muted colour.
        return switch (session.state()) {
            case PREPARING -> TEXT_MUTED;
            case NEGOTIATING -> TEXT_PRIMARY;
            case LISTER_LOCKED, JOINER_LOCKED -> ACCENT_WARNING;
            case BOTH_LOCKED -> ACCENT_SUCCESS;
            case COINFLIP_REQUESTED -> ACCENT_WARNING;
            case COINFLIP_CONFIRMED, RESOLVING -> ACCENT_SUCCESS;
            case COMPLETED -> ACCENT_SUCCESS;
            case TERMINATED -> ACCENT_DANGER;
            case CLOSED -> TEXT_MUTED;
        };
    }
    
    /**
     * Lists the player's non-empty main-inventory stacks, packed together, nine per row in a 200
     * by 180 popup. handleDepositPopupClick rebuilds the same packed order to find the real slot.
     * The tooltip is found by arithmetic on the mouse position rather than by testing each slot,
     * using the same formula as the click handler.
     */
    private void renderDepositPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // Push Z-layer for deposit popup (layer 400)
        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, Z_DEPOSIT_POPUP);
        
        // Darken background
        gfx.fill(0, 0, width, height, 0xE0000000);
        
        int popupW = 200;
        int popupH = 180;
        int popupX = (width - popupW) / 2;
        int popupY = (height - popupH) / 2;
        
        // Popup background
        gfx.fill(popupX, popupY, popupX + popupW, popupY + popupH, PANEL_BG);
        drawPanelBorder(gfx, popupX, popupY, popupW, popupH, PANEL_BORDER);
        
        // Title
        gfx.drawCenteredString(font, "Deposit Items to Market", popupX + popupW / 2, popupY + 8, TEXT_PRIMARY);
        
        // Instructions
        gfx.drawString(font, "Click items to deposit", popupX + 8, popupY + 22, TEXT_MUTED, false);
        
        // Close button
        int closeBtnX = popupX + popupW - 18;
        // A 14-pixel X at the popup's top right; handleDepositPopupClick tests the same box.
        int closeBtnY = popupY + 4;
        boolean closeHovered = mouseX >= closeBtnX && mouseX < closeBtnX + 14 &&
                              mouseY >= closeBtnY && mouseY < closeBtnY + 14;
        gfx.fill(closeBtnX, closeBtnY, closeBtnX + 14, closeBtnY + 14, 
                closeHovered ? BTN_DANGER : SLOT_BG);
        gfx.drawCenteredString(font, "X", closeBtnX + 7, closeBtnY + 3, TEXT_PRIMARY);
        
        // Player inventory grid
        List<ItemStack> playerItems = new ArrayList<>();
        // Inventory.INVENTORY_SIZE covers the 36 main slots, so armour and offhand items are not
        // listed here.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                playerItems.add(stack);
            }
        }
        
        // Grid
        int gridX = popupX + 8;
        int gridY = popupY + 38;
        int gridW = popupW - 16;
        int gridH = popupH - 50;
        gfx.fill(gridX, gridY, gridX + gridW, gridY + gridH, SLOT_BG);
        drawPanelBorder(gfx, gridX, gridY, gridW, gridH, SLOT_BORDER);
        
        // Render inventory slots
        int padding = 2;
        int slotsPerRow = 9;
        // Example: gridH 130 gives (130 - 4) / 20 = 6 visible rows of nine. At most 36 stacks fill
        // at most 4 rows, so the scroll bar below stays hidden.
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        int totalRows = (int)Math.ceil((double)playerItems.size() / slotsPerRow);
        
        int slotY = gridY + 2;
        // The row bound stops at the last filled row, and depositPopupScroll is clamped by
        // mouseScrolled before it gets here.
        for (int row = 0; row < Math.min(visibleRows, totalRows - depositPopupScroll); row++) {
            for (int col = 0; col < slotsPerRow; col++) {
                int idx = (row + depositPopupScroll) * slotsPerRow + col;
                if (idx >= playerItems.size()) break;
                
                int slotX = gridX + 2 + col * (SLOT_SIZE + padding);
                
                boolean slotHovered = mouseX >= slotX && mouseX < slotX + SLOT_SIZE &&
                                    mouseY >= slotY && mouseY < slotY + SLOT_SIZE;
                int slotBg = slotHovered ? SLOT_HOVER : 0xFF22272E;
                gfx.fill(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, slotBg);
                drawPanelBorder(gfx, slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);
                
                ItemStack stack = playerItems.get(idx);
                if (!stack.isEmpty()) {
                    gfx.renderItem(stack, slotX + 1, slotY + 1);
                    if (stack.getCount() > 1) {
                        String count = String.valueOf(stack.getCount());
                        
                        PoseStack pose = gfx.pose();
                        pose.pushPose();
                        pose.translate(0, 0, Z_ITEM_QUANTITY);
                        
                        gfx.drawString(font, count, slotX + SLOT_SIZE - font.width(count) - 1, 
                                      slotY + SLOT_SIZE - 9, 0xFFFFFFFF, true);
                        
                        pose.popPose();
                    }
                }
            }
            slotY += SLOT_SIZE + padding;
        }
        
        // Scroll indicator
        if (totalRows > visibleRows) {
            int scrollY = gridY + 2;
            int scrollH = gridH - 4;
            int thumbH = Math.max(10, (scrollH * visibleRows) / totalRows);
            int thumbY = scrollY + ((scrollH - thumbH) * depositPopupScroll) / Math.max(1, totalRows - visibleRows);
            gfx.fill(gridX + gridW - 4, scrollY, gridX + gridW - 1, scrollY + scrollH, 0x40FFFFFF);
            gfx.fill(gridX + gridW - 4, thumbY, gridX + gridW - 1, thumbY + thumbH, 0x80FFFFFF);
        }
        
        // Render tooltips
        if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
            // Clicks in the gaps between slots count toward the slot on their left. A column of 9
            // or more, reachable at the grid's right edge, is rejected by col < slotsPerRow.
            int col = (mouseX - gridX - 2) / (SLOT_SIZE + padding);
            int row = (mouseY - gridY - 2) / (SLOT_SIZE + padding) + depositPopupScroll;
            int idx = row * slotsPerRow + col;
            if (col < slotsPerRow && idx >= 0 && idx < playerItems.size()) {
                ItemStack stack = playerItems.get(idx);
                if (!stack.isEmpty()) {
                    gfx.renderTooltip(font, stack, mouseX, mouseY);
                }
            }
        }
        
        // Pop Z-layer
        gfx.pose().popPose();
    }
    
    /**
     * Keeps a copy of the stack for the preview, starts the input at the full count and caps the
     * choice at that count. The slot and fromMarket are passed unchanged to DepositToOfferC2S.
     */
    private void showQuantityPopup(ItemStack stack, int slot, boolean fromMarket) {
        showingQuantityPopup = true;
        quantityPopupStack = stack.copy();
        quantityPopupSlot = slot;
        quantityPopupFromMarket = fromMarket;
        quantityInput = String.valueOf(stack.getCount());
        quantityMax = stack.getCount();
    }
    
    /**
     * The 160 by 100 popup shows the item, the typed digits and the maximum.
     * handleQuantityPopupClick recomputes the Cancel and Confirm positions: two 50-pixel buttons
     * 10 apart, centred 26 pixels above the bottom.
     */
    private void renderQuantityPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // Push Z-layer for quantity popup (layer 450)
        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, Z_QUANTITY_POPUP);
        
        // Darken background
        gfx.fill(0, 0, width, height, 0xE0000000);
        
        int popupW = 160;
        int popupH = 100;
        int popupX = (width - popupW) / 2;
        int popupY = (height - popupH) / 2;
        
        // Popup background
        gfx.fill(popupX, popupY, popupX + popupW, popupY + popupH, PANEL_BG);
        drawPanelBorder(gfx, popupX, popupY, popupW, popupH, PANEL_BORDER);
        
        // Title
        gfx.drawCenteredString(font, "Select Quantity", popupX + popupW / 2, popupY + 8, TEXT_PRIMARY);
        
        // Item preview
        int itemY = popupY + 24;
        gfx.renderItem(quantityPopupStack, popupX + 8, itemY);
        String itemName = quantityPopupStack.getHoverName().getString();
        if (font.width(itemName) > popupW - 35) {
            itemName = font.plainSubstrByWidth(itemName, popupW - 45) + "...";
        }
        gfx.drawString(font, itemName, popupX + 28, itemY + 4, TEXT_PRIMARY, false);
        
        // Input field
        int inputY = popupY + 48;
        int inputW = popupW - 16;
        gfx.fill(popupX + 8, inputY, popupX + 8 + inputW, inputY + 16, SLOT_BG);
        drawPanelBorder(gfx, popupX + 8, inputY, inputW, 16, SLOT_BORDER);
        // The trailing underscore marks where typed digits are added.
        gfx.drawString(font, quantityInput + "_", popupX + 12, inputY + 4, TEXT_PRIMARY, false);
        
        // Max indicator
        gfx.drawString(font, "/ " + quantityMax, popupX + 8 + inputW - font.width("/ " + quantityMax) - 4, inputY + 4, TEXT_MUTED, false);
        
        // Buttons
        int btnY = popupY + popupH - 26;
        int btnW = 50;
        int btnSpacing = 10;
        int totalBtnW = btnW * 2 + btnSpacing;
        int btnStartX = popupX + (popupW - totalBtnW) / 2;
        
        // Cancel button
        boolean cancelHovered = mouseX >= btnStartX && mouseX < btnStartX + btnW &&
                               mouseY >= btnY && mouseY < btnY + 18;
        gfx.fill(btnStartX, btnY, btnStartX + btnW, btnY + 18, cancelHovered ? BTN_DANGER_HOVER : BTN_DANGER);
        gfx.drawCenteredString(font, "Cancel", btnStartX + btnW / 2, btnY + 5, TEXT_PRIMARY);
        
        // Confirm button
        int confirmX = btnStartX + btnW + btnSpacing;
        boolean confirmHovered = mouseX >= confirmX && mouseX < confirmX + btnW &&
                                mouseY >= btnY && mouseY < btnY + 18;
        gfx.fill(confirmX, btnY, confirmX + btnW, btnY + 18, confirmHovered ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
        gfx.drawCenteredString(font, "Confirm", confirmX + btnW / 2, btnY + 5, TEXT_PRIMARY);
        
        // Pop Z-layer
        gfx.pose().popPose();
    }
    
    /**
     * Shown to the joiner after a Lock click that passed the lock checks. Yes sends
     * LockOfferC2S(true) and No only closes the popup. It shares the quantity popup's z layer.
     */
    private void renderLockConfirmPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // Push Z-layer for popup (layer 450)
        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, Z_QUANTITY_POPUP);
        
        // Darken background
        gfx.fill(0, 0, width, height, 0xE0000000);
        
        int popupW = 180;
        int popupH = 80;
        int popupX = (width - popupW) / 2;
        int popupY = (height - popupH) / 2;
        
        // Popup background
        gfx.fill(popupX, popupY, popupX + popupW, popupY + popupH, PANEL_BG);
        drawPanelBorder(gfx, popupX, popupY, popupW, popupH, PANEL_BORDER);
        
        // Title
        gfx.drawCenteredString(font, "Lock Your Offer?", popupX + popupW / 2, popupY + 10, TEXT_PRIMARY);
        gfx.drawCenteredString(font, "Are you sure you want to lock?", popupX + popupW / 2, popupY + 28, TEXT_MUTED);
        
        // Buttons
        int btnY = popupY + popupH - 28;
        int btnW = 50;
        int btnSpacing = 20;
        int totalBtnW = btnW * 2 + btnSpacing;
        int btnStartX = popupX + (popupW - totalBtnW) / 2;
        
        // No button
        boolean noHovered = mouseX >= btnStartX && mouseX < btnStartX + btnW &&
                           mouseY >= btnY && mouseY < btnY + 18;
        gfx.fill(btnStartX, btnY, btnStartX + btnW, btnY + 18, noHovered ? BTN_DANGER_HOVER : BTN_DANGER);
        gfx.drawCenteredString(font, "No", btnStartX + btnW / 2, btnY + 5, TEXT_PRIMARY);
        
        // Yes button
        int yesX = btnStartX + btnW + btnSpacing;
        boolean yesHovered = mouseX >= yesX && mouseX < yesX + btnW &&
                            mouseY >= btnY && mouseY < btnY + 18;
        gfx.fill(yesX, btnY, yesX + btnW, btnY + 18, yesHovered ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
        gfx.drawCenteredString(font, "Yes", yesX + btnW / 2, btnY + 5, TEXT_PRIMARY);
        
        // Pop Z-layer
        gfx.pose().popPose();
    }
    
    /**
     * Renders the trade completion countdown overlay
     * Shows "ACCEPTED" in large green text, "Closing Trade" in white,
     * "in X seconds" countdown before auto-closing
     */
    private void renderTradeCompleteCountdown(GuiGraphics gfx) {
        // Waits one second after startTradeCompleteCountdown, then counts down five seconds and
        // calls onClose. Example: 3.5 s after the start, countdownElapsed is (3500 - 1000) / 1000
        // = 2, so 3 seconds are shown; at 6 s remaining is 0 and the screen closes.
        long elapsedMs = System.currentTimeMillis() - tradeCompletedTime;
        // Wait 1 second before starting countdown
        if (elapsedMs < 1000) {
            return;
        }
        // Calculate remaining countdown
        long countdownElapsed = (elapsedMs - 1000) / 1000; // Seconds since countdown started
        // Integer division rounds the elapsed seconds down, so each number stays on screen for a
        // full second.
        int remaining = TRADE_COMPLETE_COUNTDOWN_SECONDS - (int)countdownElapsed;
        
        if (remaining <= 0) {
            // Countdown finished, close screen
            onClose();
            return;
        }
        
        // Push Z-layer for overlay
        PoseStack pose = gfx.pose();
        pose.pushPose();
        // 600 is above the coin flip overlay's 500, so nothing else on this screen covers the
        // completion message.
        pose.translate(0, 0, 600); // Highest layer
        
        // Darken background
        gfx.fill(0, 0, width, height, 0xC0000000);
        
        // "ACCEPTED" text (green, large)
        String acceptedText = "ACCEPTED";
        pose.pushPose();
        // Translating to the target point and then scaling by 3 makes the text's centre land
        // there, because it is drawn centred at 0, 0 in the scaled space.
        pose.translate(width / 2.0f, height / 2.0f - 40, 0);
        pose.scale(3.0f, 3.0f, 1.0f);
        gfx.drawCenteredString(font, acceptedText, 0, 0, ACCENT_SUCCESS);
        pose.popPose();
        
        // "Closing Trade" text (white)
        String closingText = "Closing Trade";
        gfx.drawCenteredString(font, closingText, width / 2, height / 2 + 5, TEXT_PRIMARY);
        
        // Countdown text
        String countdownText = "in " + remaining + " seconds...";
        gfx.drawCenteredString(font, countdownText, width / 2, height / 2 + 20, TEXT_MUTED);
        
        pose.popPose();
    }
    
    /**
     * Gets the list of items in Market Inventory ONLY.
     * These are the ONLY items tradeable in the trading system.
     */
    private List<ItemStack> getMarketInventory() {
        // Returns copies of the non-empty stacks in capability slot order, so a list index is a
        // packed position, not a slot number. Callers that need the slot go through
        // findSourceSlotFor. A player without a market inventory gets an empty list.
        List<ItemStack> items = new ArrayList<>();
        
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            // Copying means the grid and click code hold snapshots, never the capability's own
            // stacks.
            for (int i = 0; i < marketInv.getSlots(); i++) {
                ItemStack stack = marketInv.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    items.add(stack.copy());
                }
            }
        }
        
        return items;
    }
    
    /**
     * Result record for finding source slot
     */
    private record InventorySlotResult(int slot, boolean isMarketInventory) {}
    
    /**
     * Finds the source slot for a display index.
     * Market Inventory is the ONLY source for trading.
     */
    private InventorySlotResult findSourceSlotFor(int displayIndex) {
        // Check Market Inventory
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            // Maps a packed index back to a capability slot by counting non-empty slots in the
            // same order getMarketInventory uses. Example: with slots 0 and 2 filled and slot 1
            // empty, display index 1 returns slot 2. Null means no market inventory or an index
            // past the last item; isMarketInventory is always true from this method.
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            int itemCount = 0;
            for (int i = 0; i < marketInv.getSlots(); i++) {
                if (!marketInv.getStackInSlot(i).isEmpty()) {
                    if (itemCount == displayIndex) {
                        return new InventorySlotResult(i, true);
                    }
                    itemCount++;
                }
            }
        }
        
        return null;
    }
    
    // ==================== INPUT HANDLING ====================
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Walks the layers from top to bottom, and the first layer that claims the click returns
        // true. The coin flip overlay and the quantity, lock and deposit popups each swallow every
        // click while open. After them come the close button, the kick button, the state's control
        // buttons, the own offer's remove buttons and deposit controls, and last the chat input. A
        // click that hits nothing unfocuses the chat and goes to the base class.
        SessionData session = TradeSessionClientCache.getCurrentSession();
        if (session == null) return super.mouseClicked(mouseX, mouseY, button);
        
        // Coordinates are truncated to ints to match the integer hit boxes used in rendering.
        int mx = (int) mouseX;
        int my = (int) mouseY;
        
        // Block all interactions when coin flip overlay is active
        SyncTradeSessionS2C.CoinFlipOverlayData flipOverlay = session.coinFlipOverlay();
        // While the overlay is active, every click returns true whether or not it hit a button, so
        // nothing under the overlay reacts.
        if (flipOverlay != null && flipOverlay.isActive()) {
            // Check for flip overlay button clicks
            if (handleCoinFlipOverlayClick(flipOverlay, mx, my)) {
                return true;
            }
            // Block all other interactions
            return true;
        }
        
        // Block all interactions when quantity popup is showing (layer 450 - above everything)
        if (showingQuantityPopup) {
            if (handleQuantityPopupClick(mx, my)) {
                return true;
            }
            return true; // Block all other interactions
        }
        
        // Block all interactions when lock confirm popup is showing (layer 450)
        if (showingLockConfirmPopup) {
            if (handleLockConfirmPopupClick(mx, my)) {
                return true;
            }
            return true; // Block all other interactions
        }
        
        // Block all interactions when deposit popup is showing (layer 400)
        if (showingDepositPopup) {
            // Only handle popup clicks, not underlying UI
            if (handleDepositPopupClick(mx, my)) {
                return true;
            }
            // Check if click is inside popup area
            int popupW = 200;
            int popupH = 180;
            int popupX = (width - popupW) / 2;
            int popupY = (height - popupH) / 2;
            // A click inside the popup but not on a slot or the X is swallowed; a click outside
            // closes the popup.
            if (mx >= popupX && mx <= popupX + popupW && my >= popupY && my <= popupY + popupH) {
                return true; // Consume click inside popup
            }
            // Click outside popup closes it
            showingDepositPopup = false;
            return true;
        }
        
        // Cancel button (X style at top right)
        int closeBtnSize = 20;
        int closeBtnX = panelX + panelW - closeBtnSize - 8;
        int closeBtnY = panelY + 6;
        // cancelPressed must be set before onClose, because onClose sends LeaveTradeC2S only when
        // the flag is false; that way the packet goes out once.
        if (mx >= closeBtnX && mx < closeBtnX + closeBtnSize &&
            my >= closeBtnY && my < closeBtnY + closeBtnSize) {
            cancelPressed = true;
            PacketDistributor.sendToServer(new LeaveTradeC2S());
            onClose();
            return true;
        }
        
        // Kick buyer (lister only, in header)
        if (TradeSessionClientCache.isLister() && session.state() == SessionState.NEGOTIATING) {
            // Same box and state as the kick button drawn in renderBuyerColumn.
            int kickBtnX = rightColX + rightColW - 70;
            int kickBtnY = offerAreaY + 5;
            int kickBtnSize = 12;
            if (mx >= kickBtnX && mx < kickBtnX + kickBtnSize &&
                my >= kickBtnY && my < kickBtnY + kickBtnSize) {
                PacketDistributor.sendToServer(new KickBuyerFromTradeC2S(session.sessionId()));
                return true;
            }
        }
        
        // === CONTROL BUTTONS (center column) ===
        int btnY = offerAreaY + 58;
        // Same numbers as renderControlButtons, so clicks land on the drawn buttons.
        int btnW = 50;
        int btnH = 22;
        int btnSpacing = 6;
        int totalBtnW = btnW * 3 + btnSpacing * 2;
        int startX = centerColX + (centerColW - totalBtnW) / 2;
        
        boolean isLister = TradeSessionClientCache.isLister();
        boolean ownOfferLocked = isLister ? session.listerOfferLocked() : session.joinerOfferLocked();
        SessionState state = session.state();
        UUID myId = minecraft.player.getUUID();
        boolean isCoinflipRequester = session.coinflipRequesterId() != null && session.coinflipRequesterId().equals(myId);
        boolean isCoinflipReceiver = session.coinflipRequesterId() != null && !session.coinflipRequesterId().equals(myId);
        
        // COINFLIP_REQUESTED state - receiver can accept
        if (state == SessionState.COINFLIP_REQUESTED) {
            // Center button - Accept
            int centerBtnX = startX + btnW + btnSpacing;
            
            // Only the receiver's Accept does anything here; a click on the requester's Waiting
            // button falls through to the later checks.
            if (mx >= centerBtnX && mx < centerBtnX + btnW &&
                my >= btnY && my < btnY + btnH) {
                if (isCoinflipReceiver) {
                    // Receiver accepts the flip
                    approvePressed = true;
                    PacketDistributor.sendToServer(new AcceptCoinflipC2S());
                    return true;
                }
            }
        }
        // BOTH_LOCKED state - Decline | Flip | Accept
        else if (state == SessionState.BOTH_LOCKED) {
            // Same none, mine or theirs split as renderBothLockedButtons.
            boolean flipRequested = session.coinflipRequesterId() != null;
            boolean iAmRequester = flipRequested && session.coinflipRequesterId().equals(myId);
            boolean otherRequested = flipRequested && !iAmRequester;
            
            if (isLister) {
                // Lister: Decline | Flip | Accept
                // Decline (first)
                int declineBtnX = startX;
                // Lister only: Decline sends DeclineTradeC2S and the server decides what follows.
                if (mx >= declineBtnX && mx < declineBtnX + btnW &&
                    my >= btnY && my < btnY + btnH) {
                    declinePressed = true;
                    PacketDistributor.sendToServer(new DeclineTradeC2S());
                    return true;
                }
                
                // Flip (second)
                int flipBtnX = startX + btnW + btnSpacing;
                // The flip button requests a flip when nobody has, accepts when the other player
                // has, and ignores a click on this player's own pending request, which then falls
                // through.
                if (mx >= flipBtnX && mx < flipBtnX + btnW &&
                    my >= btnY && my < btnY + btnH) {
                    if (otherRequested) {
                        // Accept the other player's request
                        coinflipPressed = true;
                        PacketDistributor.sendToServer(new AcceptCoinflipC2S());
                        return true;
                    } else if (!iAmRequester && !flipRequested) {
                        // Request the coinflip
                        coinflipPressed = true;
                        PacketDistributor.sendToServer(new RequestCoinflipC2S());
                        return true;
                    }
                }
                
                // Accept (third)
                int acceptBtnX = startX + (btnW + btnSpacing) * 2;
                if (mx >= acceptBtnX && mx < acceptBtnX + btnW &&
                    my >= btnY && my < btnY + btnH) {
                    approvePressed = true;
                    PacketDistributor.sendToServer(new AcceptTradeC2S());
                    return true;
                }
            } else {
                // Opener: Only Flip!/Flip? button (center)
                int centerBtnX = centerColX + (centerColW - btnW) / 2;
                // The joiner's flip button uses the same rules as the lister's.
                if (mx >= centerBtnX && mx < centerBtnX + btnW &&
                    my >= btnY && my < btnY + btnH) {
                    if (otherRequested) {
                        // Accept the lister's request
                        coinflipPressed = true;
                        PacketDistributor.sendToServer(new AcceptCoinflipC2S());
                        return true;
                    } else if (!iAmRequester && !flipRequested) {
                        // Request the coinflip
                        coinflipPressed = true;
                        PacketDistributor.sendToServer(new RequestCoinflipC2S());
                        return true;
                    }
                }
            }
        }
        // Single LOCK button (center) - Lock/Unlock based on state
        else if (state == SessionState.NEGOTIATING || state == SessionState.LISTER_LOCKED || state == SessionState.JOINER_LOCKED) {
            // In these three states the render method's extra unlock exclusions never apply, so
            // canUnlock here is just the lock flag.
            int lockBtnX = centerColX + (centerColW - btnW) / 2;
            
            if (mx >= lockBtnX && mx < lockBtnX + btnW &&
                my >= btnY && my < btnY + btnH) {
                // Determine if we can lock or unlock
                boolean isListerForLock = TradeSessionClientCache.isLister();
                boolean buyerCanLock = isListerForLock || session.listerOfferLocked();
                boolean canLock = !ownOfferLocked && !TradeSessionClientCache.getOwnOffer().isEmpty() && buyerCanLock;
                boolean canUnlock = ownOfferLocked;
                
                if (canLock) {
                    coinflipPressed = true;
                    // Buyer needs confirmation - lister can lock directly
                    if (!isListerForLock) {
                        showingLockConfirmPopup = true;
                    } else {
                        // The lister's lock goes straight to the server, while the buyer's lock
                        // above waits for the confirmation popup.
                        PacketDistributor.sendToServer(new LockOfferC2S(true));
                    }
                    return true;
                } else if (canUnlock) {
                    // Unlock directly - always allowed
                    coinflipPressed = true;
                    PacketDistributor.sendToServer(new LockOfferC2S(false));
                    return true;
                }
            }
        }
        
        // Check remove from offer buttons / deposit button / inventory slots
        // Block all modifications if: offer is locked OR both locked/accepted
        boolean isListerForWithdraw = TradeSessionClientCache.isLister();
        boolean ownOfferLockedForWithdraw = isListerForWithdraw ? session.listerOfferLocked() : session.joinerOfferLocked();
        // Remove buttons, the Deposit Items button and the market slots all need an unlocked own
        // offer outside the listed states.
        boolean canModifyOffer = !ownOfferLockedForWithdraw && 
                                session.state() != SessionState.BOTH_LOCKED &&
                                session.state() != SessionState.COINFLIP_REQUESTED &&
                                session.state() != SessionState.COINFLIP_CONFIRMED &&
                                session.state() != SessionState.RESOLVING &&
                                session.state() != SessionState.COMPLETED &&
                                session.state() != SessionState.CLOSED;
        
        if (canModifyOffer) {
            // Own offer remove buttons
            int offerX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
            int offerW = TradeSessionClientCache.isLister() ? leftColW - 8 : rightColW - 8;
            int offerContentY = offerAreaY + 24;
            int offerContentH = offerAreaH - 28;
            List<OfferItem> ourItems = TradeSessionClientCache.getOwnOffer();
            int itemY = offerContentY + 4;
            int itemH = 20;
            // Rows start at the column's scroll offset, as rendered
            int ownOfferScroll = TradeSessionClientCache.isLister() ? leftOfferScroll : rightOfferScroll;
            
            // i starts at the own column's scroll offset and is the real index into the offer list
            // that WithdrawFromOfferC2S carries. The X box is tested on every visible row, where
            // it appears on hover.
            for (int i = ownOfferScroll; i < ourItems.size() && itemY + itemH <= offerContentY + offerContentH - 4; i++, itemY += itemH) {
                int btnX2 = offerX + offerW - 18;
                int btnY2 = itemY + 3;
                if (mx >= btnX2 && mx < btnX2 + 14 && my >= btnY2 && my < btnY2 + 14) {
                    PacketDistributor.sendToServer(new WithdrawFromOfferC2S(i));
                    return true;
                }
            }
        }
        
        // Deposit button (only when can modify)
        if (canModifyOffer) {
            int invX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
            int invW = TradeSessionClientCache.isLister() ? leftColW - 8 : rightColW - 8;
            int depositBtnW = 70;
            int depositBtnH = 10;
            int depositBtnX = invX + invW - depositBtnW;
            int depositBtnY = invAreaY - 1;
            
            if (mx >= depositBtnX && mx < depositBtnX + depositBtnW &&
                my >= depositBtnY && my < depositBtnY + depositBtnH) {
                // Toggles the popup and starts it at its top row.
                showingDepositPopup = !showingDepositPopup;
                depositPopupScroll = 0;
                return true;
            }
            
            // Market inventory slots - show quantity popup
            int gridY = invAreaY + 12;
            int gridH = invAreaH - 12;
            
            // The click is first bounded to the grid's inner area, then each visible slot is
            // tested with the same scroll offset the grid was drawn with.
            if (mx >= invX + 2 && mx < invX + invW - 2 &&
                my >= gridY + 2 && my < gridY + gridH - 2) {
                List<ItemStack> invItems = getMarketInventory();
                int padding = 2;
                int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
                
                int slotY = gridY + 2;
                for (int row = 0; row < visibleRows; row++) {
                    for (int col = 0; col < SLOTS_PER_ROW; col++) {
                        int idx = (row + ownInvScroll) * SLOTS_PER_ROW + col;
                        if (idx >= invItems.size()) break;
                        
                        int slotX = invX + 2 + col * (SLOT_SIZE + padding);
                        if (mx >= slotX && mx < slotX + SLOT_SIZE &&
                            my >= slotY && my < slotY + SLOT_SIZE) {
                            // Clicked on market inventory slot - show quantity popup
                            ItemStack stack = invItems.get(idx);
                            // A single item is deposited straight away; a larger stack opens the
                            // quantity popup. Either way, the packed grid index is first turned
                            // back into the capability slot.
                            if (!stack.isEmpty()) {
                                InventorySlotResult result = findSourceSlotFor(idx);
                                if (result != null) {
                                    if (stack.getCount() > 1) {
                                        // Show quantity selection popup
                                        showQuantityPopup(stack, result.slot(), result.isMarketInventory());
                                    } else {
                                        // Deposit directly
                                        PacketDistributor.sendToServer(new DepositToOfferC2S(result.slot(), 1, result.isMarketInventory()));
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    slotY += SLOT_SIZE + padding;
                }
            }
        }
        
        // Chat input field
        int chatY = offerAreaY + 88;
        // Same layout math as renderChatSection: the input box's top is chatY + 12 + messagesH +
        // 4.
        int chatH = (invAreaY + invAreaH) - chatY - 4;
        int inputH = 18;
        int messagesH = chatH - inputH - 6;
        int inputY = chatY + 12 + messagesH + 4;
        
        if (mx >= centerColX && mx < centerColX + centerColW &&
            my >= inputY && my < inputY + inputH) {
            chatFocused = true;
            return true;
        }
        
        // Any click that reaches here missed the input box, so focus is dropped and keys stop
        // feeding the chat.
        chatFocused = false;
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    /**
     * Releasing any mouse button clears all four pressed flags, so buttons go back to their hover
     * or idle colours.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release all button press states
        cancelPressed = false;
        declinePressed = false;
        coinflipPressed = false;
        approvePressed = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @SuppressWarnings("unused")
    private int findInventorySlotFor(ItemStack target) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, target)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Handle clicks on the coin flip overlay buttons
     * @return true if a button was clicked (consume event)
     */
    private boolean handleCoinFlipOverlayClick(SyncTradeSessionS2C.CoinFlipOverlayData overlay, int mx, int my) {
        // REQUESTED state - receiver can click Approve/Decline
        if (overlay.status() == CoinFlipOverlayState.Status.REQUESTED) {
            // Only the buttons for the current status are checked, using the rectangles the
            // overlay renderers stored. The receiver gets Approve or Decline in REQUESTED and
            // Heads or Tails in CHOOSING. Returns false when nothing matched, and mouseClicked
            // swallows the click either way.
            UUID myId = player.getUUID();
            boolean iAmReceiver = overlay.requestedTo() != null && overlay.requestedTo().equals(myId);
            
            // The null checks cover frames before the REQUESTED view has been drawn for this
            // receiver.
            if (iAmReceiver && flipApproveBtn != null && flipDeclineBtn != null) {
                // Check if clicked approve button
                if (mx >= flipApproveBtn[0] && mx < flipApproveBtn[0] + flipApproveBtn[2] &&
                    my >= flipApproveBtn[1] && my < flipApproveBtn[1] + flipApproveBtn[3]) {
                    approvePressed = true;
                    PacketDistributor.sendToServer(new AcceptCoinflipC2S());
                    return true;
                }
                // Check if clicked decline button
                if (mx >= flipDeclineBtn[0] && mx < flipDeclineBtn[0] + flipDeclineBtn[2] &&
                    my >= flipDeclineBtn[1] && my < flipDeclineBtn[1] + flipDeclineBtn[3]) {
                    PacketDistributor.sendToServer(new DeclineCoinflipC2S());
                    return true;
                }
            }
        }
        
        // CHOOSING state - receiver can select heads or tails
        if (overlay.status() == CoinFlipOverlayState.Status.CHOOSING) {
            UUID myId = player.getUUID();
            boolean iAmReceiver = overlay.requestedTo() != null && overlay.requestedTo().equals(myId);
            
            // Heads and tails share one rule: only the receiver's click sends a choice, carrying
            // the side as CoinSide.
            if (iAmReceiver && flipHeadsBtn != null && flipTailsBtn != null) {
                // Check if clicked heads button
                if (mx >= flipHeadsBtn[0] && mx < flipHeadsBtn[0] + flipHeadsBtn[2] &&
                    my >= flipHeadsBtn[1] && my < flipHeadsBtn[1] + flipHeadsBtn[3]) {
                    PacketDistributor.sendToServer(new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.HEADS));
                    return true;
                }
                // Check if clicked tails button
                if (mx >= flipTailsBtn[0] && mx < flipTailsBtn[0] + flipTailsBtn[2] &&
                    my >= flipTailsBtn[1] && my < flipTailsBtn[1] + flipTailsBtn[3]) {
                    PacketDistributor.sendToServer(new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.TAILS));
                    return true;
                }
            }
        }
        
        // RESULT state - loser acknowledges
        if (overlay.status() == CoinFlipOverlayState.Status.RESULT) {
            UUID myId = player.getUUID();
            boolean iWon = overlay.resultWinner() != null && overlay.resultWinner().equals(myId);
            
            if (!iWon) {
                // Loser - check if clicked exit button
                if (flipExitBtn != null && mx >= flipExitBtn[0] && mx < flipExitBtn[0] + flipExitBtn[2] &&
                    my >= flipExitBtn[1] && my < flipExitBtn[1] + flipExitBtn[3]) {
                    flipResultStartTime = 0; // Reset timeout timer
                    onClose(); // Immediately close
                    return true;
                }
            }
            // Winner's screen auto-closes
        }
        
        return false; // Button not clicked
    }
    
    /**
     * Handle clicks on the quantity selection popup
     * @return true if a button was clicked (consume event)
     */
    private boolean handleQuantityPopupClick(int mx, int my) {
        // Recomputes the popup's button layout from the screen size. A click on neither button
        // returns false but is still swallowed by mouseClicked.
        int popupW = 160;
        int popupH = 100;
        int popupX = (width - popupW) / 2;
        int popupY = (height - popupH) / 2;
        
        int btnY = popupY + popupH - 26;
        int btnW = 50;
        int btnSpacing = 10;
        int totalBtnW = btnW * 2 + btnSpacing;
        int btnStartX = popupX + (popupW - totalBtnW) / 2;
        
        // Cancel button
        if (mx >= btnStartX && mx < btnStartX + btnW && my >= btnY && my < btnY + 18) {
            // Cancel sends nothing; clearing the preview stack drops the copy taken in
            // showQuantityPopup.
            showingQuantityPopup = false;
            quantityPopupStack = ItemStack.EMPTY;
            return true;
        }
        
        // Confirm button
        int confirmX = btnStartX + btnW + btnSpacing;
        if (mx >= confirmX && mx < confirmX + btnW && my >= btnY && my < btnY + 18) {
            // Empty input makes parseInt throw, and the catch falls back to the maximum. The
            // result is then clamped to 1..quantityMax, so 0 becomes 1 and 999 with a maximum of
            // 64 becomes 64.
            int qty = 1;
            try {
                qty = Integer.parseInt(quantityInput);
            } catch (NumberFormatException e) {
                qty = quantityMax;
            }
            qty = Math.max(1, Math.min(qty, quantityMax));
            
            // Send the deposit packet with selected quantity
            PacketDistributor.sendToServer(new DepositToOfferC2S(quantityPopupSlot, qty, quantityPopupFromMarket));
            
            // Close popup
            showingQuantityPopup = false;
            quantityPopupStack = ItemStack.EMPTY;
            return true;
        }
        
        return false;
    }
    
    /**
     * Handle clicks on the lock confirmation popup
     * @return true if a button was clicked (consume event)
     */
    private boolean handleLockConfirmPopupClick(int mx, int my) {
        // Same geometry as renderLockConfirmPopup: 50-pixel buttons 20 apart, 28 pixels above the
        // popup's bottom.
        int popupW = 180;
        int popupH = 80;
        int popupX = (width - popupW) / 2;
        int popupY = (height - popupH) / 2;
        
        int btnY = popupY + popupH - 28;
        int btnW = 50;
        int btnSpacing = 20;
        int totalBtnW = btnW * 2 + btnSpacing;
        int btnStartX = popupX + (popupW - totalBtnW) / 2;
        
        // No button
        if (mx >= btnStartX && mx < btnStartX + btnW && my >= btnY && my < btnY + 18) {
            showingLockConfirmPopup = false;
            return true;
        }
        
        // Yes button
        int yesX = btnStartX + btnW + btnSpacing;
        // Yes sends the lock; the server's next sync sets the lock flag and the badge.
        if (mx >= yesX && mx < yesX + btnW && my >= btnY && my < btnY + 18) {
            // Send the lock packet
            PacketDistributor.sendToServer(new LockOfferC2S(true));
            showingLockConfirmPopup = false;
            return true;
        }
        
        return false;
    }
    
    /**
     * Handle clicks on the deposit popup
     * @return true if a button was clicked (consume event)
     */
    private boolean handleDepositPopupClick(int mx, int my) {
        // Turns a grid position into a packed index with the same arithmetic as the popup tooltip.
        // It then rebuilds the list of non-empty main-inventory slots to get the real slot number
        // that DepositPlayerSlotToMarketC2S carries. Example: with slots 0, 3, 7 and 10 filled,
        // display index 3 sends slot 10.
        int popupW = 200;
        int popupH = 180;
        int popupX = (width - popupW) / 2;
        int popupY = (height - popupH) / 2;
        
        // Close button (X style at top right of popup)
        int closeBtnX = popupX + popupW - 18;
        int closeBtnY = popupY + 4;
        if (mx >= closeBtnX && mx < closeBtnX + 14 && my >= closeBtnY && my < closeBtnY + 14) {
            showingDepositPopup = false;
            return true;
        }
        
        // Inventory grid
        int gridX = popupX + 8;
        int gridY = popupY + 38;
        int gridW = popupW - 16;
        int gridH = popupH - 50;
        
        if (mx >= gridX && mx < gridX + gridW && my >= gridY && my < gridY + gridH) {
            int padding = 2;
            int slotsPerRow = 9;
            
            int col = (mx - gridX - 2) / (SLOT_SIZE + padding);
            int row = (my - gridY - 2) / (SLOT_SIZE + padding) + depositPopupScroll;
            int displayIdx = row * slotsPerRow + col;
            
            // Get items list
            List<Integer> playerSlots = new ArrayList<>();
            // This list has to follow the same order as the one renderDepositPopup builds, or a
            // click would pick a different stack than the one drawn.
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                if (!player.getInventory().getItem(i).isEmpty()) {
                    playerSlots.add(i);
                }
            }
            
            // A negative or out-of-range index, from a click below the last item or past the ninth
            // column, sends nothing.
            if (col < slotsPerRow && displayIdx >= 0 && displayIdx < playerSlots.size()) {
                int actualSlot = playerSlots.get(displayIdx);
                PacketDistributor.sendToServer(new DepositPlayerSlotToMarketC2S(actualSlot));
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Sends the wheel to the first area under the mouse: the deposit popup grid, the left offer,
     * the right offer, the own inventory grid, then the opponent's column grid. A positive scrollY
     * (wheel up) lowers the offset by its whole part, so a trackpad step of 0.5 moves nothing, and
     * each result is clamped to 0..maxScroll. Example: offset 3 with one notch up becomes 2.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Handle deposit popup scrolling
        if (showingDepositPopup) {
            int popupW = 200;
            int popupH = 180;
            int popupX = (width - popupW) / 2;
            int popupY = (height - popupH) / 2;
            int gridX = popupX + 8;
            int gridY = popupY + 38;
            int gridW = popupW - 16;
            int gridH = popupH - 50;
            
            // Scrolling applies only with the mouse over the popup grid, and the row count is
            // recounted from the inventory each time.
            if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
                int padding = 2;
                int slotsPerRow = 9;
                int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
                int itemCount = 0;
                for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                    if (!player.getInventory().getItem(i).isEmpty()) itemCount++;
                }
                int totalRows = (int)Math.ceil((double)itemCount / slotsPerRow);
                int maxScroll = Math.max(0, totalRows - visibleRows);
                depositPopupScroll = Math.max(0, Math.min(maxScroll, depositPopupScroll - (int)scrollY));
                return true;
            }
        }
        
        // Calculate bounds for own inventory area
        int invX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
        // The own inventory is the left column for the lister and the right one for the joiner;
        // the opponent's area is the other column.
        int invW = TradeSessionClientCache.isLister() ? leftColW - 8 : rightColW - 8;
        int gridY = invAreaY + 12;
        int gridH = invAreaH - 12;
        
        // Calculate offer content area bounds
        int offerContentY = offerAreaY + 24;
        int offerContentH = offerAreaH - 28;
        
        // Scroll left column offer
        if (mouseX >= leftColX + 4 && mouseX < leftColX + leftColW - 4 &&
            mouseY >= offerContentY && mouseY < offerContentY + offerContentH) {
            // Uses the same visible-row count as renderOfferItems, so the clamped offset never
            // shows an empty tail.
            List<OfferItem> leftItems = TradeSessionClientCache.isLister() ?
                TradeSessionClientCache.getOwnOffer() : TradeSessionClientCache.getOpponentOffer();
            int itemH = 20;
            int visibleItems = (offerContentH - 8) / itemH;
            int totalItems = leftItems.size();
            int maxScroll = Math.max(0, totalItems - visibleItems);
            leftOfferScroll = Math.max(0, Math.min(maxScroll, leftOfferScroll - (int)scrollY));
            return true;
        }
        
        // Scroll right column offer
        if (mouseX >= rightColX + 4 && mouseX < rightColX + rightColW - 4 &&
            mouseY >= offerContentY && mouseY < offerContentY + offerContentH) {
            List<OfferItem> rightItems = TradeSessionClientCache.isLister() ?
                TradeSessionClientCache.getOpponentOffer() : TradeSessionClientCache.getOwnOffer();
            int itemH = 20;
            int visibleItems = (offerContentH - 8) / itemH;
            int totalItems = rightItems.size();
            int maxScroll = Math.max(0, totalItems - visibleItems);
            rightOfferScroll = Math.max(0, Math.min(maxScroll, rightOfferScroll - (int)scrollY));
            return true;
        }
        
        // Scroll own inventory
        if (mouseX >= invX && mouseX < invX + invW &&
            mouseY >= gridY && mouseY < gridY + gridH) {
            // The maximum is recomputed from the current market inventory, so the offset cannot
            // run past the last row.
            List<ItemStack> invItems = getMarketInventory();
            int totalRows = (int)Math.ceil(invItems.size() / (double)SLOTS_PER_ROW);
            int visibleRows = (gridH - 4) / (SLOT_SIZE + 2);
            int maxScroll = Math.max(0, totalRows - visibleRows);
            ownInvScroll = Math.max(0, Math.min(maxScroll, ownInvScroll - (int)scrollY));
            return true;
        }
        
        // Scroll opponent's market inventory (other column)
        int oppInvX = TradeSessionClientCache.isLister() ? rightColX + 4 : leftColX + 4;
        int oppInvW = TradeSessionClientCache.isLister() ? rightColW - 8 : leftColW - 8;
        // Same clamp as the own grid, against the cached opponent list.
        if (mouseX >= oppInvX && mouseX < oppInvX + oppInvW &&
            mouseY >= gridY && mouseY < gridY + gridH) {
            List<ItemStack> oppInvItems = TradeSessionClientCache.getOpponentMarketInventory();
            int totalRows = (int)Math.ceil(oppInvItems.size() / (double)SLOTS_PER_ROW);
            int visibleRows = (gridH - 4) / (SLOT_SIZE + 2);
            int maxScroll = Math.max(0, totalRows - visibleRows);
            opponentInvScroll = Math.max(0, Math.min(maxScroll, opponentInvScroll - (int)scrollY));
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    /**
     * The quantity popup takes every key: ESC cancels, Enter confirms with the same parsing and
     * clamping as the Confirm button, and Backspace deletes a digit. With chat focused, Enter
     * sends non-blank text, Backspace deletes and ESC only unfocuses. Without chat focus, ESC
     * closes through onClose, and other keys go to the base class.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle quantity popup input
        if (showingQuantityPopup) {
            if (keyCode == 256) { // ESC key
                showingQuantityPopup = false;
                quantityPopupStack = ItemStack.EMPTY;
                return true;
            }
            if (keyCode == 257) { // Enter key - confirm
                int qty = 1;
                try {
                    qty = Integer.parseInt(quantityInput);
                } catch (NumberFormatException e) {
                    qty = quantityMax;
                }
                qty = Math.max(1, Math.min(qty, quantityMax));
                
                PacketDistributor.sendToServer(new DepositToOfferC2S(quantityPopupSlot, qty, quantityPopupFromMarket));
                
                showingQuantityPopup = false;
                quantityPopupStack = ItemStack.EMPTY;
                return true;
            }
            if (keyCode == 259) { // Backspace
                if (!quantityInput.isEmpty()) {
                    // Backspace on empty input does nothing, and a later confirm then falls back
                    // to the maximum.
                    quantityInput = quantityInput.substring(0, quantityInput.length() - 1);
                }
                return true;
            }
            // Keys other than those above are swallowed so they cannot reach the trade screen
            // behind the popup.
            return true; // Block other keys when popup is showing
        }
        
        // Handle chat input
        if (chatFocused) {
            if (keyCode == 257) { // Enter key
                // Blank text is neither sent nor cleared; the box empties only after a send.
                if (!chatInput.isBlank()) {
                    System.out.println("[TRADE_CLIENT] Sending chat message: " + chatInput);
                    PacketDistributor.sendToServer(new TradeChatSendC2S(chatInput));
                    chatInput = "";
                }
                return true;
            }
            if (keyCode == 259 && !chatInput.isEmpty()) { // Backspace
                chatInput = chatInput.substring(0, chatInput.length() - 1);
                return true;
            }
            // ESC in chat only drops focus, so closing the screen takes a second ESC.
            if (keyCode == 256) { // ESC key - unfocus chat but don't close screen
                chatFocused = false;
                return true;
            }
        } else {
            // Only close screen if chat is not focused
            if (keyCode == 256) { // ESC key
                onClose();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * In the quantity popup only digits are kept, at most six, so the number stays well within int
     * range; every other character is swallowed. Chat accepts any character up to 200.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Handle quantity popup input - only allow digits
        if (showingQuantityPopup) {
            // Six digits allow at most 999999, which the confirm step then clamps to the stack
            // count.
            if (Character.isDigit(codePoint) && quantityInput.length() < 6) {
                quantityInput += codePoint;
                return true;
            }
            return true;
        }
        
        // Allow up to 200 characters for chat
        if (chatFocused && chatInput.length() < 200) {
            chatInput += codePoint;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Every way out passes through here: the X, ESC, the flip result timeout and the completion
     * countdown. It stops the coin animation and tells the server the player left, unless the X
     * already did or the session is CLOSED, COMPLETED or TERMINATED. It then clears the client
     * cache and opens the market screen instead of returning to the game.
     */
    @Override
    public void onClose() {
        // Clean up coin flip animation widget
        if (coinFlipAnim.isRunning()) {
            // A running spin is stopped before the reset, so the widget ends in its idle state
            // either way.
            coinFlipAnim.stop(false);
        }
        coinFlipAnim.reset();
        coinFlipAnimStarted = false;
        
        // Send leave trade packet to server
        if (!cancelPressed) {
            // Only send leave trade if not cancelled via X button (cancel sends the packet itself)
            SessionData session = TradeSessionClientCache.getCurrentSession();
            // No leave is sent for a session that has already ended, and none when the cache holds
            // no session.
            if (session != null && session.state() != SessionState.CLOSED 
                    && session.state() != SessionState.COMPLETED
                    && session.state() != SessionState.TERMINATED) {
                PacketDistributor.sendToServer(new LeaveTradeC2S());
            }
        }
        // Clean up all client-side trade state
        TradeSessionClientCache.clear();
        
        // Open main market screen on the TRADE tab
        CustomMarketScreen marketScreen = new CustomMarketScreen(player);
        // The market screen opens on its TRADE tab, replacing this screen.
        marketScreen.setStartingTab(CustomMarketScreen.Tab.TRADE);
        Minecraft.getInstance().setScreen(marketScreen);
    }

    /**
     * Returning false keeps a single-player world ticking while the screen is open, so the session
     * and its timers keep running.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    /**
     * Start the trade completion countdown.
     */
    public void startTradeCompleteCountdown() {
        // Entry point for other client code to start the completion overlay. render draws it only
        // once the session state is COMPLETED, and it closes the screen six seconds after this
        // call.
        tradeCompletedTime = System.currentTimeMillis();
    }
}
