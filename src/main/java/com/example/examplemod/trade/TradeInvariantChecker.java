/*
 * Offers boolean gates that trade code calls before changing a session. Each gate returns false
 * through violation, which logs the failure and may throw instead. It also holds a static set that
 * lets each session be closed only once. snapshotBefore and checkConservation are meant to bracket
 * an operation. They sum all items held by both players and both escrows, then compare the total
 * before and after.
 */
package com.example.examplemod.trade;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

import org.slf4j.Logger;

/**
 * State gates and item-conservation checks for trade sessions. The gates always apply; the checks
 * run under TradeDebugConfig.ENABLE_INVARIANTS. A violation is logged, and throws only under
 * STRICT_INVARIANTS.
 */
public class TradeInvariantChecker {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every session on the server and safe for concurrent adds. Ids leave it only when
     * clearClosedTracking empties the whole set.
     */
    private static final Set<UUID> CLOSING_SESSIONS = ConcurrentHashMap.newKeySet();

    /** Item totals of both participants (inventory, market inventory, escrow) before an operation. */
    public record ItemSnapshot(String operation, int total) {}

    /**
     * Returns false so a gate can write "return violation(...)". Under STRICT_INVARIANTS it throws
     * before returning.
     */
    private static boolean violation(String message) {
        LOGGER.error("[TRADE INVARIANT] {}", message);
        if (TradeDebugConfig.STRICT_INVARIANTS) {
            throw new IllegalStateException(message);
        }
        return false;
    }

    /** Deposits and withdrawals are allowed while the own offer is not locked and nothing is resolving. */
    private static boolean canModifyOffer(TradeSession session, UUID playerId, String action) {
        // The checks run in a fixed order: a missing session, then a non-participant, then the
        // session state, then the player's own lock. Only the first failure is reported.
        if (session == null) return violation(action + " without a session by " + playerId);
        if (!session.isParticipant(playerId)) return violation(action + " by non-participant " + playerId);
        SessionState state = session.getState();
        // PREPARING counts only for the lister. A joiner who deposits in that state is refused.
        boolean stateOk = state == SessionState.NEGOTIATING || state == SessionState.LISTER_LOCKED
                || state == SessionState.JOINER_LOCKED
                || (state == SessionState.PREPARING && session.isLister(playerId));
        if (!stateOk) return violation(action + " in state " + state + " by " + playerId);
        if (session.getOfferFor(playerId).isLocked()) return violation(action + " into a locked offer by " + playerId);
        return true;
    }

    public static boolean canDeposit(TradeSession session, UUID playerId) {
        return canModifyOffer(session, playerId, "Deposit");
    }

    public static boolean canWithdraw(TradeSession session, UUID playerId) {
        return canModifyOffer(session, playerId, "Withdraw");
    }

    public static boolean canDecline(TradeSession session, UUID playerId) {
        // A null session and a player who is not the lister give the same message.
        if (session == null || !session.isLister(playerId)) return violation("Decline by non-lister " + playerId);
        if (session.getState() != SessionState.BOTH_LOCKED) return violation("Decline in state " + session.getState());
        return true;
    }

    public static boolean canRequestCoinflip(TradeSession session, UUID playerId) {
        // After the participant check, the rest must all hold: both offers locked, no earlier
        // denial, items on both sides, and no overlay already running.
        if (session == null || !session.isParticipant(playerId)) return violation("Coinflip request by non-participant " + playerId);
        if (session.getState() != SessionState.BOTH_LOCKED) return violation("Coinflip request in state " + session.getState());
        if (session.isCoinflipDenied()) return violation("Coinflip re-requested after denial by " + playerId);
        if (session.getListerOffer().isEmpty() || session.getJoinerOffer().isEmpty()) {
            return violation("Coinflip request with an empty offer by " + playerId);
        }
        if (session.getCoinFlipOverlay().isActive()) return violation("Coinflip already under way in " + session.getSessionId());
        return true;
    }

    /** True only the first time for a session id, so a session is closed and paid out once. */
    public static boolean markClosing(UUID sessionId) {
        // Set.add returns false when the id is already there. A second close of the same session
        // therefore gets false and should stop.
        return CLOSING_SESSIONS.add(sessionId);
    }

    public static void clearClosedTracking() {
        CLOSING_SESSIONS.clear();
    }

    public static void checkEscrowOwnership(TradeSession session) {
        if (!TradeDebugConfig.ENABLE_INVARIANTS || session == null) return;
        // The lister offer is always checked. The joiner offer is checked only when both the
        // joiner id and its offer exist.
        if (!session.getListerId().equals(session.getListerOffer().getOwnerId())) {
            violation("Lister offer of " + session.getSessionId() + " owned by " + session.getListerOffer().getOwnerId());
        }
        if (session.getJoinerId() != null && session.getJoinerOffer() != null
                && !session.getJoinerId().equals(session.getJoinerOffer().getOwnerId())) {
            violation("Joiner offer of " + session.getSessionId() + " owned by " + session.getJoinerOffer().getOwnerId());
        }
    }

    /**
     * Adds up the stack counts of every vanilla inventory slot and every market inventory slot. An
     * absent player, such as a missing joiner, counts as 0.
     */
    private static int count(ServerPlayer player) {
        if (player == null) return 0;
        int total = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            total += inv.getItem(i).getCount();
        }
        MarketInventoryCapability market = MarketInventoryAttachment.getMarketInventory(player);
        for (int i = 0; i < market.getSlots(); i++) {
            total += market.getStackInSlot(i).getCount();
        }
        return total;
    }

    private static int escrow(TradeSession session) {
        // A session without a joiner offer counts the lister's escrow alone.
        int total = session.getListerOffer().getTotalItemCount();
        return session.getJoinerOffer() == null ? total : total + session.getJoinerOffer().getTotalItemCount();
    }

    public static ItemSnapshot snapshotBefore(String operation, TradeSession session, ServerPlayer lister, ServerPlayer joiner) {
        // When checks are off, the total is 0 and no items are counted. checkConservation returns
        // early under the same flag.
        if (!TradeDebugConfig.ENABLE_INVARIANTS) return new ItemSnapshot(operation, 0);
        return new ItemSnapshot(operation, count(lister) + count(joiner) + escrow(session));
    }

    /** Items only move between the participants' inventories and escrow, so the total stays the same. */
    public static void checkConservation(String operation, ItemSnapshot before, TradeSession session,
                                         ServerPlayer lister, ServerPlayer joiner) {
        if (!TradeDebugConfig.ENABLE_INVARIANTS || before == null) return;
        // Example: the lister holds 64, the joiner 10 and escrow 5, for 79. Depositing 5 more only
        // moves items from the lister into escrow, so the total stays 79.
        int after = count(lister) + count(joiner) + escrow(session);
        if (after != before.total()) {
            violation(operation + " changed the item total of " + session.getSessionId() + " from " + before.total() + " to " + after);
        }
    }

    public static void logEscrowState(String label, TradeSession session, ServerPlayer lister, ServerPlayer joiner) {
        if (!TradeDebugConfig.ENABLE_INVARIANTS || session == null) return;
        // Goes out at debug level, apart from the info lines of TradeDebugLogger, and only while
        // invariant checks are on.
        LOGGER.debug("[TRADE] {} session={} state={} listerEscrow={} joinerEscrow={} listerItems={} joinerItems={}",
                label, session.getSessionId(), session.getState(), session.getListerOffer().getTotalItemCount(),
                session.getJoinerOffer() == null ? 0 : session.getJoinerOffer().getTotalItemCount(),
                count(lister), count(joiner));
    }
}
