/*
 * Writes one info line per trade event through a single private helper. The helper does nothing
 * unless both the global DEBUG_ENABLED flag and the event's own category flag are set. Each public
 * method turns its arguments into alternating key and value fields under an event name. Item
 * stacks are shortened to a count and description id first. Categories are listings, sessions,
 * escrow, declines, coinflip, payouts, disconnects and persistence.
 */
package com.example.examplemod.trade;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Structured trade logging, each kind gated by its TradeDebugConfig flag. Logging never throws.
 */
public class TradeDebugLogger {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * fields alternate key, value, key, value. A line looks like "[TRADE] EVENT k1=v1 k2=v2".
     */
    private static void log(boolean enabled, String event, Object... fields) {
        // Both flags are read on every call, so switching either one takes effect at the next
        // event.
        if (!TradeDebugConfig.DEBUG_ENABLED || !enabled) return;
        try {
            StringBuilder line = new StringBuilder("[TRADE] ").append(event);
            // The loop stops when no value follows a key, so an odd trailing key is left out. For
            // example, ("a", 1, "b") prints only " a=1".
            for (int i = 0; i + 1 < fields.length; i += 2) {
                line.append(' ').append(fields[i]).append('=').append(fields[i + 1]);
            }
            LOGGER.info(line.toString());
        } catch (RuntimeException e) {
            LOGGER.warn("Trade debug logging failed for {}", event);
        }
    }

    /**
     * Example: a stack of three items prints as "3x" followed by the item's description id. A null
     * stack prints "null".
     */
    private static String describe(ItemStack stack) {
        return stack == null ? "null" : stack.getCount() + "x" + stack.getItem().getDescriptionId();
    }

    /**
     * The readable name goes under "lister" and the UUID under "listerId". The join, session and
     * escrow events use the same pairing.
     */
    public static void logListingCreate(UUID listingId, UUID listerId, String listerName, String name) {
        log(TradeDebugConfig.LOG_LISTINGS, "LISTING_CREATE", "listing", listingId, "lister", listerName, "listerId", listerId, "name", name);
    }

    /**
     * Unlike the events that carry a name, this one logs the player's UUID under the "player" key.
     */
    public static void logListingCancel(UUID listingId, UUID playerId, String reason) {
        log(TradeDebugConfig.LOG_LISTINGS, "LISTING_CANCEL", "listing", listingId, "player", playerId, "reason", reason);
    }

    public static void logListingJoin(UUID listingId, UUID joinerId, String joinerName, UUID sessionId) {
        log(TradeDebugConfig.LOG_LISTINGS, "LISTING_JOIN", "listing", listingId, "joiner", joinerName, "joinerId", joinerId, "session", sessionId);
    }

    /**
     * ageMs is printed as given, with no unit conversion.
     */
    public static void logListingExpire(UUID listingId, String listerName, long ageMs) {
        log(TradeDebugConfig.LOG_LISTINGS, "LISTING_EXPIRE", "listing", listingId, "lister", listerName, "ageMs", ageMs);
    }

    public static void logSessionStart(UUID sessionId, UUID listingId, UUID listerId, String listerName, UUID joinerId, String joinerName) {
        log(TradeDebugConfig.LOG_SESSIONS, "SESSION_START", "session", sessionId, "listing", listingId,
                "lister", listerName, "listerId", listerId, "joiner", joinerName, "joinerId", joinerId);
    }

    /**
     * The two escrow counts are logged as passed, with no check on them.
     */
    public static void logSessionClose(UUID sessionId, String reason, int listerEscrow, int joinerEscrow) {
        log(TradeDebugConfig.LOG_SESSIONS, "SESSION_CLOSE", "session", sessionId, "reason", reason,
                "listerEscrow", listerEscrow, "joinerEscrow", joinerEscrow);
    }

    /**
     * Before and after counts are joined with "->". A deposit of 4 from 10 items into an empty
     * escrow prints "inv=10->6 escrow=0->4".
     */
    public static void logDeposit(UUID sessionId, UUID playerId, String playerName, ItemStack stack, int count, int slot,
                                  int invBefore, int invAfter, int escrowBefore, int escrowAfter) {
        log(TradeDebugConfig.LOG_ESCROW, "DEPOSIT", "session", sessionId, "player", playerName, "playerId", playerId,
                "item", describe(stack), "count", count, "slot", slot, "inv", invBefore + "->" + invAfter,
                "escrow", escrowBefore + "->" + escrowAfter);
    }

    /**
     * The escrow pair comes before the inventory pair here, the reverse of the deposit order.
     */
    public static void logWithdraw(UUID sessionId, UUID playerId, String playerName, ItemStack stack, int count, int offerIndex,
                                   int escrowBefore, int escrowAfter, int invBefore, int invAfter) {
        log(TradeDebugConfig.LOG_ESCROW, "WITHDRAW", "session", sessionId, "player", playerName, "playerId", playerId,
                "item", describe(stack), "count", count, "index", offerIndex, "escrow", escrowBefore + "->" + escrowAfter,
                "inv", invBefore + "->" + invAfter);
    }

    public static void logEscrowReturn(UUID sessionId, UUID playerId, String playerName, int returned, int dropped, String reason) {
        log(TradeDebugConfig.LOG_ESCROW, "ESCROW_RETURN", "session", sessionId, "player", playerName, "playerId", playerId,
                "returned", returned, "dropped", dropped, "reason", reason);
    }

    /**
     * The count and limit are joined as "declines=2/3", and closing shows whether this decline
     * ends the session.
     */
    public static void logDecline(UUID sessionId, UUID playerId, String playerName, int declines, int maxDeclines, boolean closing) {
        log(TradeDebugConfig.LOG_DECLINES, "DECLINE", "session", sessionId, "player", playerName, "playerId", playerId,
                "declines", declines + "/" + maxDeclines, "closing", closing);
    }

    /**
     * As with a cancelled listing, the player field here holds a UUID rather than a name.
     */
    public static void logDeclineRejected(UUID sessionId, UUID playerId, String reason) {
        log(TradeDebugConfig.LOG_DECLINES, "DECLINE_REJECTED", "session", sessionId, "player", playerId, "reason", reason);
    }

    public static void logCoinflipRequest(UUID sessionId, UUID playerId, String playerName, int listerItems, int joinerItems) {
        log(TradeDebugConfig.LOG_COINFLIP, "COINFLIP_REQUEST", "session", sessionId, "player", playerName, "playerId", playerId,
                "listerItems", listerItems, "joinerItems", joinerItems);
    }

    public static void logCoinflipAccept(UUID sessionId, UUID playerId, String playerName, boolean approved) {
        log(TradeDebugConfig.LOG_COINFLIP, "COINFLIP_ACCEPT", "session", sessionId, "player", playerName, "playerId", playerId,
                "approved", approved);
    }

    public static void logCoinflipResult(UUID sessionId, boolean listerWins, String winnerName, UUID winnerId, int totalItems) {
        log(TradeDebugConfig.LOG_COINFLIP, "COINFLIP_RESULT", "session", sessionId, "listerWins", listerWins,
                "winner", winnerName, "winnerId", winnerId, "items", totalItems);
    }

    public static void logPayoutStart(UUID sessionId, UUID winnerId, String winnerName, int totalItems) {
        log(TradeDebugConfig.LOG_PAYOUTS, "PAYOUT_START", "session", sessionId, "winner", winnerName, "winnerId", winnerId, "items", totalItems);
    }

    /**
     * delivered and dropped are two separate flags, so each item shows whether it reached the
     * winner or was dropped.
     */
    public static void logPayoutItem(UUID sessionId, UUID winnerId, ItemStack stack, boolean delivered, boolean dropped) {
        log(TradeDebugConfig.LOG_PAYOUTS, "PAYOUT_ITEM", "session", sessionId, "winnerId", winnerId, "item", describe(stack),
                "delivered", delivered, "dropped", dropped);
    }

    public static void logPayoutComplete(UUID sessionId, UUID winnerId, int delivered, int dropped) {
        log(TradeDebugConfig.LOG_PAYOUTS, "PAYOUT_COMPLETE", "session", sessionId, "winnerId", winnerId, "delivered", delivered, "dropped", dropped);
    }

    /**
     * Logs the session, listing and escrow count the player had when disconnecting. Any of the ids
     * may be printed as "null" if the caller passes null.
     */
    public static void logPlayerDisconnect(UUID playerId, String playerName, UUID sessionId, UUID listingId, int escrowCount) {
        log(TradeDebugConfig.LOG_DISCONNECTS, "PLAYER_DISCONNECT", "player", playerName, "playerId", playerId,
                "session", sessionId, "listing", listingId, "escrow", escrowCount);
    }

    public static void logDisconnectHandled(UUID playerId, String outcome, int returned, int dropped) {
        log(TradeDebugConfig.LOG_DISCONNECTS, "DISCONNECT_HANDLED", "playerId", playerId, "outcome", outcome,
                "returned", returned, "dropped", dropped);
    }

    /**
     * Save, load and cleanup share the persistence flag, so they are enabled or disabled together.
     */
    public static void logPersistenceSave(int listings, int sessions, int escrowItems) {
        log(TradeDebugConfig.LOG_PERSISTENCE, "PERSIST_SAVE", "listings", listings, "sessions", sessions, "escrowItems", escrowItems);
    }

    public static void logPersistenceLoad(int listings, int sessions, int escrowItems) {
        log(TradeDebugConfig.LOG_PERSISTENCE, "PERSIST_LOAD", "listings", listings, "sessions", sessions, "escrowItems", escrowItems);
    }

    public static void logPersistenceCleanup(int listingsRemoved, int sessionsRemoved) {
        log(TradeDebugConfig.LOG_PERSISTENCE, "PERSIST_CLEANUP", "listingsRemoved", listingsRemoved, "sessionsRemoved", sessionsRemoved);
    }
}
