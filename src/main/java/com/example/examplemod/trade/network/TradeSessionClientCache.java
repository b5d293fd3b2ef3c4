package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Client-side cache of the current trade session state.
 * Updated by SyncTradeSessionS2C packets from the server.
 */
public class TradeSessionClientCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Current session data, or null if not in a session */
    private static SyncTradeSessionS2C.SessionData currentSession = null;

    /** Whether the trade session screen is currently open */
    private static boolean sessionScreenOpen = false;

    /**
     * Update the cached session data
     */
    public static void updateSession(SyncTradeSessionS2C.SessionData session) {
        boolean isNew = (currentSession == null || !currentSession.sessionId().equals(session.sessionId()));
        // The screen opens only while it is not marked open, and only for a new session that is
        // not CLOSED or for any NEGOTIATING sync. sessionScreenOpen changes only through
        // setSessionScreenOpen, so if the screen never reports itself open, every NEGOTIATING sync
        // opens it again.
        boolean needsScreenOpen = false;

        // Open screen if:
        // 1. New session started (transition from null or no session)
        // 2. Session is in NEGOTIATING state but screen isn't open (reconnection scenario)
        if (isNew && !sessionScreenOpen && session.state() != TradeSession.SessionState.CLOSED) {
            needsScreenOpen = true;
        } else if (!isNew && !sessionScreenOpen && session.state() == TradeSession.SessionState.NEGOTIATING
                   && currentSession != null && currentSession.state() == TradeSession.SessionState.PREPARING) {
            // Transition from PREPARING to NEGOTIATING - screen should open
            needsScreenOpen = true;
        } else if (!sessionScreenOpen && session.state() == TradeSession.SessionState.NEGOTIATING) {
            // Catch-all for reconnection: if we're in negotiating state but screen isn't open, open it
            // This handles cases where client reconnects mid-trade
            needsScreenOpen = true;
        }

        // Check if we just transitioned to COMPLETED state (for countdown trigger)
        boolean transitionedToCompleted = (currentSession != null
                && currentSession.state() != TradeSession.SessionState.COMPLETED
                && session.state() == TradeSession.SessionState.COMPLETED);

        // Both transition flags compare the old state with the new one, so they must be computed
        // before this overwrite.
        currentSession = session;
        LOGGER.debug("Session cache updated: {} (new={}, state={})",
                session.sessionId(), isNew, session.state());

        // Open screen if needed
        if (needsScreenOpen) {
            openTradeSessionScreen();
        }

        // Trigger countdown if transitioning to COMPLETED
        if (transitionedToCompleted) {
            // This fires only on the first sync that enters COMPLETED, and not if COMPLETED is the
            // first state ever cached. Repeated COMPLETED syncs do not restart the countdown.
            triggerTradeCompleteCountdown();
        }

        // If session closed, close the screen
        if (session.state() == TradeSession.SessionState.CLOSED) {
            // Closing the screen is queued on the client thread, but clear() runs at once. The
            // cache, flags and chat history are therefore empty before the screen actually closes.
            closeTradeSessionScreen();
            clear();
        }
    }

    /**
     * Close the TradeSessionScreen if it's currently open
     */
    private static void closeTradeSessionScreen() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The current screen is only closed if it is still a trade screen, so a different
            // screen opened in the meantime stays up.
            if (mc.screen instanceof TradeSessionScreen) {
                mc.setScreen(null);
                LOGGER.debug("Closed trade session screen due to session close");
            }
        });
    }

    /**
     * Get the current session data, or null if not in a session
     */
    public static SyncTradeSessionS2C.SessionData getCurrentSession() {
        return currentSession;
    }

    /**
     * Check if currently in an active session
     */
    public static boolean isInSession() {
        return currentSession != null && currentSession.state() != TradeSession.SessionState.CLOSED;
    }

    /**
     * Check if the local player is the lister
     */
    public static boolean isLister() {
        if (currentSession == null) return false;
        // This assumes a local player exists, which holds only while in a world.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        return currentSession.listerId().equals(playerId);
    }

    /**
     * Get the local player's offer
     */
    public static List<SyncTradeSessionS2C.OfferItem> getOwnOffer() {
        if (currentSession == null) return Collections.emptyList();
        // Any player who is not the lister is treated as the joiner.
        return isLister() ? currentSession.listerOfferItems() : currentSession.joinerOfferItems();
    }

    /**
     * Get the opponent's offer
     */
    public static List<SyncTradeSessionS2C.OfferItem> getOpponentOffer() {
        if (currentSession == null) return Collections.emptyList();
        return isLister() ? currentSession.joinerOfferItems() : currentSession.listerOfferItems();
    }

    /**
     * Get the opponent's market inventory
     */
    public static List<ItemStack> getOpponentMarketInventory() {
        if (currentSession == null) return Collections.emptyList();
        return currentSession.opponentMarketInventory();
    }

    /**
     * Get opponent's name
     */
    public static String getOpponentName() {
        if (currentSession == null) return "Unknown";
        return isLister() ? currentSession.joinerName() : currentSession.listerName();
    }

    /**
     * Clear the session cache
     */
    public static void clear() {
        currentSession = null;
        sessionScreenOpen = false;
        // Chat history belongs to the session and is dropped with it.
        chatHistory.clear();
    }

    /**
     * Mark session screen as open/closed
     */
    public static void setSessionScreenOpen(boolean open) {
        sessionScreenOpen = open;
    }

    // ============================================================
    // CHAT HISTORY CACHE
    // ============================================================

    /** Maximum number of chat messages to keep */
    private static final int MAX_CHAT_MESSAGES = 100;

    /** Chat message history */
    private static final List<ChatMessage> chatHistory = new ArrayList<>();

    /**
     * Chat message data
     */
    public record ChatMessage(String senderName, String message, long timestamp) {}

    /**
     * Append a chat message to the history
     */
    public static void appendChatMessage(String senderName, String message, long timestamp) {
        ChatMessage chatMsg = new ChatMessage(senderName, message, timestamp);
        chatHistory.add(chatMsg);

        // Keep only the most recent messages
        while (chatHistory.size() > MAX_CHAT_MESSAGES) {
            // The oldest messages go first. With a cap of 100, adding the 101st message removes
            // the first one.
            chatHistory.remove(0);
        }
    }

    /**
     * Get the chat history
     */
    public static List<ChatMessage> getChatHistory() {
        // This is a read-only view, not a copy, so later appends and clears show through it.
        return Collections.unmodifiableList(chatHistory);
    }

    // ============================================================
    // SCREEN MANAGEMENT
    // ============================================================

    /**
     * Open the TradeSessionScreen for the trading players.
     * Called automatically when a trade session starts.
     */
    private static void openTradeSessionScreen() {
        Minecraft mc = Minecraft.getInstance();

        // Make sure the player exists
        if (mc.player != null) {
            // With no local player nothing is queued, and there is no later retry.
            mc.execute(() -> {
                // mc.player is read again when the task runs, not when it was queued.
                mc.setScreen(new TradeSessionScreen(mc.player));
                LOGGER.info("Opened TradeSessionScreen");
            });
        }
    }

    /**
     * Trigger the trade complete countdown on the open TradeSessionScreen.
     * Called when transitioning to COMPLETED state.
     */
    private static void triggerTradeCompleteCountdown() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            Screen screen = mc.screen;
            // The countdown reaches only a trade screen that is open when the task runs. Otherwise
            // the signal is lost.
            if (screen instanceof TradeSessionScreen tradeScreen) {
                tradeScreen.startTradeCompleteCountdown();
                LOGGER.debug("Triggered trade complete countdown");
            }
        });
    }

    /**
     * Force open the screen (used on reconnection)
     */
    public static void forceOpenScreen() {
        if (isInSession()) {
            openTradeSessionScreen();
        }
    }
}
