package com.example.examplemod.trade;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Server-side saved data for the trade system.
 * Persists listings, sessions, and escrow items across server restarts.
 */
public class TradeData extends SavedData {
    /**
     * Three maps are kept in step: every playerToSession value should name a session in sessions
     * in which that player is lister or joiner, and cleanupStalePlayerMappings drops entries that
     * break this.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key under which the level's data storage saves and finds this data; a different name leaves
     * existing trade data unread and starts empty.
     */
    private static final String FILE_NAME = "trade_data";

    // Active listings by listing ID
    private final Map<UUID, TradeListing> listings = new HashMap<>();

    // Active sessions by session ID
    private final Map<UUID, TradeSession> sessions = new HashMap<>();

    // Player to session mapping for quick lookup (as seller or joiner)
    private final Map<UUID, UUID> playerToSession = new HashMap<>();

    // Upper bound on loop iterations in cleanup and save
    private static final int MAX_LOOP_ITERATIONS = 10000;

    public int getListingCount() {
        return listings.size();
    }

    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * This is the live values view of the map, not a copy; iterating it while this class adds or
     * removes sessions throws ConcurrentModificationException.
     */
    public Collection<TradeSession> getAllSessions() {
        return sessions.values();
    }

    public Collection<TradeListing> getAllListings() {
        return listings.values();
    }

    /**
     * Reset all trade data. Clears all listings, sessions, and player mappings.
     */
    public void clearAllData() {
        LOGGER.info("Clearing all trade data: {} listings, {} sessions, {} player mappings",
            listings.size(), sessions.size(), playerToSession.size());

        listings.clear();
        sessions.clear();
        playerToSession.clear();
        // Marked dirty so the empty state is written on the next save instead of the old file
        // being reloaded.
        setDirty();

        LOGGER.info("Trade data cleared successfully");
    }

    public static TradeData get(ServerLevel level) {
        // Returns the instance already held by the level, otherwise reads the file through load,
        // otherwise builds an empty one.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(TradeData::new, TradeData::load),
            FILE_NAME
        );
    }

    /**
     * Create a new trade listing.
     * Each player can only have ONE listing at a time.
     */
    public TradeListing createListing(UUID listerId, String listerName, String name, String description,
                                       ItemStack iconStack) {
        // Ensure player doesn't already have an active listing (one listing per player)
        boolean hasActiveListing = listings.values().stream()
            .anyMatch(l -> l.getListerId().equals(listerId) && l.getState() != TradeListing.ListingState.CLOSED);
        // Any listing not CLOSED counts, including one locked in a session, so a lister mid-trade
        // cannot open a second listing.
        if (hasActiveListing) {
            System.out.println("[TRADE_SERVER] Player " + listerId + " already has an active listing - rejecting");
            LOGGER.warn("Player {} already has an active listing", listerId);
            return null;
        }

        // Ensure player isn't already in a trade session
        if (playerToSession.containsKey(listerId)) {
            System.out.println("[TRADE_SERVER] Player " + listerId + " already in a session - rejecting");
            LOGGER.warn("Player {} is already in a session", listerId);
            return null;
        }

        // Create the listing
        TradeListing listing = new TradeListing(listerId, listerName, name, description, iconStack);
        listings.put(listing.getListingId(), listing);

        // Create a PREPARING session for pre-trade negotiation
        TradeSession prepSession = new TradeSession(listing.getListingId(), listerId, listerName);
        sessions.put(prepSession.getSessionId(), prepSession);
        // From here the lister is mapped to the PREPARING session, so isPlayerInSession is true
        // for every lister with a live listing and they cannot join another listing.
        playerToSession.put(listerId, prepSession.getSessionId());

        // Link the preparation session to the listing
        listing.setPreparationSession(prepSession.getSessionId());

        setDirty();

        System.out.println("[TRADE_SERVER] Created listing: id=" + listing.getListingId() + " name='" + name + "' by " + listerName);
        System.out.println("[TRADE_SERVER] Created preparation session: " + prepSession.getSessionId());
        // getOpenListings filters and sorts every listing just for this log line.
        System.out.println("[TRADE_SERVER] Total listings now: " + listings.size() + " (open: " + getOpenListings().size() + ")");

        LOGGER.info("Created trade listing {} by {} with prep session {}",
            listing.getListingId(), listerName, prepSession.getSessionId());
        return listing;
    }

    /**
     * Get a listing by ID.
     */
    public TradeListing getListing(UUID listingId) {
        return listings.get(listingId);
    }

    /**
     * Get all open listings, sorted by newest creation first.
     */
    public List<TradeListing> getOpenListings() {
        // A listing still OPEN but past its expiry is hidden here even before tickExpiry closes
        // it. Newest first: createdAtMs 2000 sorts before 1000.
        List<TradeListing> open = new ArrayList<>();
        for (TradeListing listing : listings.values()) {
            if (listing.getState() == TradeListing.ListingState.OPEN && !listing.isExpired()) {
                open.add(listing);
            }
        }
        // Sort by newest creation first (descending by createdAtMs)
        open.sort((a, b) -> Long.compare(b.getCreatedAtMs(), a.getCreatedAtMs()));
        return open;
    }

    /**
     * Close a listing (seller canceled).
     * Also removes any associated preparation session and its player mappings.
     */
    public void closeListing(UUID listingId) {
        TradeListing listing = listings.get(listingId);
        if (listing != null) {
            // Remove the associated preparation session if it exists
            UUID prepSessionId = listing.getPreparationSessionId();
            if (prepSessionId != null) {
                // Both participants' mappings go with the session, and the listing is closed
                // whether or not a preparation session was found; an unknown listing ID changes
                // nothing and marks nothing dirty.
                TradeSession session = sessions.get(prepSessionId);
                if (session != null) {
                    // Remove player mappings
                    playerToSession.remove(session.getListerId());
                    if (session.getJoinerId() != null) {
                        playerToSession.remove(session.getJoinerId());
                    }
                    // Remove the session
                    sessions.remove(prepSessionId);
                    System.out.println("[TRADE_SERVER] Closed preparation session " + prepSessionId + " for listing " + listingId);
                }
            }
            listing.close();
            setDirty();
        }
    }

    /**
     * Create a trade session between lister and joiner.
     * Synchronized so that concurrent joins are handled one at a time.
     */
    public synchronized TradeSession createSession(TradeListing listing, UUID joinerId, String joinerName) {
        // Verify listing is available
        if (!listing.canJoin(joinerId)) {
            // The lock covers only this method; the other mutating methods do not take it, so it
            // orders joins only against each other.
            String reason = listing.getJoinDeniedReason(joinerId);
            System.out.println("[TRADE_SERVER] Join denied for " + joinerName + ": " + reason);
            LOGGER.warn("Player {} cannot join listing {}: {}", joinerId, listing.getListingId(), reason);
            return null;
        }

        // Verify joiner isn't already in a session
        if (playerToSession.containsKey(joinerId)) {
            System.out.println("[TRADE_SERVER] Joiner already in a session");
            LOGGER.warn("Player {} is already in a session", joinerId);
            return null;
        }

        // Check if there's a preparation session waiting for a buyer
        UUID prepSessionId = listing.getPreparationSessionId();
        // On this path the lister is already mapped to the preparation session from createListing,
        // so only the joiner's mapping is added and the session ID stays the same.
        if (prepSessionId != null) {
            TradeSession prepSession = sessions.get(prepSessionId);
            if (prepSession != null && prepSession.isPreparing()) {
                // Join the existing preparation session as buyer
                if (prepSession.joinBuyer(joinerId, joinerName)) {
                    playerToSession.put(joinerId, prepSession.getSessionId());
                    listing.startSession(prepSession.getSessionId(), joinerId);
                    setDirty();

                    System.out.println("[TRADE_SERVER] Buyer " + joinerName + " joined preparation session " + prepSession.getSessionId());
                    LOGGER.info("Buyer {} joined preparation session {}", joinerName, prepSession.getSessionId());
                    return prepSession;
                }
            }
        }

        // No usable preparation session - create a new session
        // Safety: ensure lister isn't already in a session before creating a new one
        if (playerToSession.containsKey(listing.getListerId())) {
            // Reached when there is no preparation session, it has left PREPARING, or joinBuyer
            // refused. In those cases the lister is normally still mapped to the preparation
            // session, so a new session is created only once that mapping is gone.
            System.out.println("[TRADE_SERVER] Lister already in a session");
            LOGGER.warn("Lister {} is already in a session", listing.getListerId());
            return null;
        }

        // Create the session
        TradeSession session = new TradeSession(
            listing.getListingId(),
            listing.getListerId(), listing.getListerName(),
            joinerId, joinerName
        );

        // Start the session on the listing
        listing.startSession(session.getSessionId(), joinerId);

        // Store session and player mappings
        sessions.put(session.getSessionId(), session);
        // Lister and joiner both point at the new session, so either one closing it through
        // closeSession clears both.
        playerToSession.put(listing.getListerId(), session.getSessionId());
        playerToSession.put(joinerId, session.getSessionId());
        setDirty();

        System.out.println("[TRADE_SERVER] Created trade session " + session.getSessionId() + " between " + listing.getListerName() + " and " + joinerName);
        LOGGER.info("Created trade session {} between {} and {}", session.getSessionId(),
            listing.getListerName(), joinerName);

        return session;
    }

    /**
     * Get a session by ID.
     */
    public TradeSession getSession(UUID sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Get session for a player.
     */
    public TradeSession getPlayerSession(UUID playerId) {
        UUID sessionId = playerToSession.get(playerId);
        // Null both when the player has no mapping and when the mapping names a session already
        // removed.
        return sessionId != null ? sessions.get(sessionId) : null;
    }

    /**
     * Check if a player is in an active trade session.
     */
    public boolean isPlayerInSession(UUID playerId) {
        return playerToSession.containsKey(playerId);
    }

    /**
     * Remove player from session mapping.
     */
    public void removePlayerFromSession(UUID playerId) {
        // Only the mapping goes; the session still names the player as participant and is
        // otherwise unchanged.
        playerToSession.remove(playerId);
        setDirty();
    }

    /**
     * Cleanup stale player-session mappings.
     * A mapping is stale if:
     * - The session does not exist
     * - The session is closed
     * - The session is expired
     * - The player is no longer a participant in the session
     */
    public int cleanupStalePlayerMappings() {
        // Check order matters: a missing session is tested before its state is read. An expired
        // session is closed here but stays in sessions until the next cleanup pass. Its other
        // participant's entry then meets the CLOSED branch, so both mappings go in one pass.
        int removed = 0;
        Iterator<Map.Entry<UUID, UUID>> iter = playerToSession.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, UUID> entry = iter.next();
            UUID playerId = entry.getKey();
            UUID sessionId = entry.getValue();

            TradeSession session = sessions.get(sessionId);
            if (session == null) {
                // Session doesn't exist - remove mapping
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} referenced non-existent session {}", playerId, sessionId);
            } else if (session.getState() == TradeSession.SessionState.CLOSED) {
                // Session is closed - remove mapping
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} in closed session {}", playerId, sessionId);
            } else if (session.isExpired()) {
                // Session is expired - close it and remove mapping
                session.close(TradeSession.CloseReason.EXPIRED);
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} in expired session {}", playerId, sessionId);
            } else if (!session.isParticipant(playerId)) {
                // Player is not a participant in the session - remove mapping
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} not a participant in session {}", playerId, sessionId);
            }
        }
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /**
     * Close a session and clean up.
     * @param unlockListing If true, unlock the listing for new joins
     */
    public void closeSession(UUID sessionId, TradeSession.CloseReason reason, boolean unlockListing) {
        TradeSession session = sessions.get(sessionId);
        if (session != null) {
            // The session is closed before removal, so holders of the object see the given reason.
            session.close(reason);

            // Remove player mappings
            playerToSession.remove(session.getListerId());
            if (session.getJoinerId() != null) {
                playerToSession.remove(session.getJoinerId());
            }

            // Remove session
            sessions.remove(sessionId);

            // Handle listing unlocking
            TradeListing listing = listings.get(session.getListingId());
            if (listing != null) {
                // Closing a PREPARING session always closes the listing, even with unlockListing
                // true.
                if (unlockListing && !session.isPreparing()) {
                    // Keep the listing alive for new joins
                    listing.unlockListing();
                    System.out.println("[TRADE_SERVER] Listing unlocked: " + listing.getName());
                } else {
                    // Normal close - close the listing
                    listing.close();
                }
            }

            setDirty();

            System.out.println("[TRADE_SERVER] Closed session " + sessionId + " reason=" + reason + " unlockListing=" + unlockListing);
            LOGGER.info("Closed trade session {} reason={}", sessionId, reason);
        }
    }

    /**
     * Close a session and clean up (without unlocking listing).
     */
    public void closeSession(UUID sessionId) {
        // Counts as COMPLETED and closes the listing.
        closeSession(sessionId, TradeSession.CloseReason.COMPLETED, false);
    }

    /**
     * Kick buyer from session.
     * Removes the joiner and unlocks the listing for others.
     */
    public boolean kickBuyer(UUID sessionId, UUID kickerId) {
        // Only the lister may kick, and only once a buyer has joined. The session stays stored and
        // the lister stays mapped to it; only the buyer is detached.
        TradeSession session = sessions.get(sessionId);
        if (session == null) {
            System.out.println("[TRADE_SERVER] Kick failed: session not found");
            return false;
        }

        if (!session.getListerId().equals(kickerId)) {
            System.out.println("[TRADE_SERVER] Kick failed: not the lister");
            return false;
        }

        if (session.isPreparing() || session.getJoinerId() == null) {
            System.out.println("[TRADE_SERVER] Kick failed: no buyer in session (PREPARING state)");
            return false;
        }

        // Ban the buyer to prevent insta-rejoin
        UUID buyerId = session.getJoinerId();
        TradeListing listing = listings.get(session.getListingId());
        if (listing != null && buyerId != null) {
            listing.banPlayer(buyerId);
            System.out.println("[TRADE_SERVER] Banned player " + buyerId + " from listing for 5 minutes");

            // Unlock the listing for new joins
            listing.unlockListing();
            System.out.println("[TRADE_SERVER] Unlocked listing after buyer kick");
        }

        // Remove buyer from playerToSession mapping
        // Without this, kicked buyer remains blocked from joining other listings
        // because playerToSession.containsKey(buyerId) returns true
        playerToSession.remove(buyerId);
        System.out.println("[TRADE_SERVER] Removed buyer " + buyerId + " from playerToSession mapping");

        // Remove buyer from session
        session.removeBuyer();

        setDirty();
        return true;
    }

    /**
     * Expire old listings and sessions based on creation time.
     * Returns list of expired sessions that need payout.
     */
    public List<TradeSession> tickExpiry() {
        // Only OPEN listings are closed here. Expired sessions are returned but not closed or
        // removed, so the caller must pay out and close them or they are returned again on the
        // next call.
        List<TradeSession> expiredSessions = new ArrayList<>();

        // Check listings for expiry
        for (TradeListing listing : new ArrayList<>(listings.values())) {
            if (listing.isExpired() && listing.getState() == TradeListing.ListingState.OPEN) {
                // Log listing expiry
                long ageMs = System.currentTimeMillis() - listing.getCreatedAtMs();
                TradeDebugLogger.logListingExpire(listing.getListingId(), listing.getListerName(), ageMs);

                // Close the listing
                listing.close();
                setDirty();
                LOGGER.info("Listing {} expired", listing.getListingId());
            }
        }

        // Check sessions for expiry
        for (TradeSession session : new ArrayList<>(sessions.values())) {
            if (session.isExpired() && session.getState() != TradeSession.SessionState.CLOSED) {
                expiredSessions.add(session);
            }
        }

        return expiredSessions;
    }

    /**
     * Cleanup old data.
     */
    public void cleanup() {
        // The 1,800,000 ms window runs from expiresAtMs, not from when the listing was closed. A
        // listing the seller closed early is kept until its scheduled expiry plus 30 minutes.
        long now = System.currentTimeMillis();
        // Remove closed listings 30 minutes after they expire
        long cleanupThreshold = 30 * 60 * 1000L;

        int listingsRemoved = 0;
        int sessionsRemoved = 0;

        Iterator<Map.Entry<UUID, TradeListing>> listingIter = listings.entrySet().iterator();
        int listingIterations = 0;
        while (listingIter.hasNext()) {
            // Entries past the 10,000th in iteration order are not examined in this pass.
            if (++listingIterations > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] cleanup() listing loop exceeded {} iterations, breaking",
                    MAX_LOOP_ITERATIONS);
                break;
            }
            TradeListing listing = listingIter.next().getValue();
            if (listing.getState() == TradeListing.ListingState.CLOSED &&
                now - listing.getExpiresAtMs() > cleanupThreshold) {
                listingIter.remove();
                listingsRemoved++;
            }
        }

        Iterator<Map.Entry<UUID, TradeSession>> sessionIter = sessions.entrySet().iterator();
        int sessionIterations = 0;
        while (sessionIter.hasNext()) {
            if (++sessionIterations > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] cleanup() session loop exceeded {} iterations, breaking",
                    MAX_LOOP_ITERATIONS);
                break;
            }
            TradeSession session = sessionIter.next().getValue();
            // Closed sessions go at once with no grace period. Mappings still naming them fall
            // into the missing-session branch of cleanupStalePlayerMappings just below. Sessions
            // that call closes as expired stay until the next cleanup.
            if (session.getState() == TradeSession.SessionState.CLOSED) {
                sessionIter.remove();
                sessionsRemoved++;
            }
        }

        // Also clean up stale player mappings
        int staleMappingsRemoved = cleanupStalePlayerMappings();

        // Clean up invariant checker tracking
        TradeInvariantChecker.clearClosedTracking();

        if (listingsRemoved > 0 || sessionsRemoved > 0 || staleMappingsRemoved > 0) {
            // Only listing and session counts reach this log; the stale-mapping count is logged
            // separately.
            TradeDebugLogger.logPersistenceCleanup(listingsRemoved, sessionsRemoved);
            if (staleMappingsRemoved > 0) {
                LOGGER.info("Cleanup removed {} stale player-session mappings", staleMappingsRemoved);
            }
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // exit runs in finally so the timing guard is balanced even when doSave throws.
        TickTimingGuard.enter("TradeData.save");
        try {
            return doSave(tag, registries);
        } finally {
            TickTimingGuard.exit("TradeData.save", "listings=%d sessions=%d",
                listings.size(), sessions.size());
        }
    }

    private CompoundTag doSave(CompoundTag tag, HolderLookup.Provider registries) {
        // Save listings
        ListTag listingsTag = new ListTag();
        int listingSaveCount = 0;
        for (TradeListing listing : listings.values()) {
            // Listings past the cap are not written and so are absent after the next load.
            if (++listingSaveCount > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] save() listing loop exceeded {} iterations, breaking",
                    MAX_LOOP_ITERATIONS);
                break;
            }
            listingsTag.add(listing.save(registries));
        }
        tag.put("listings", listingsTag);

        // Save sessions, skipping invalid ones
        ListTag sessionsTag = new ListTag();
        int totalEscrowItems = 0;
        int skippedSessions = 0;
        int sessionSaveCount = 0;
        for (TradeSession session : sessions.values()) {
            if (++sessionSaveCount > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] save() session loop exceeded {} iterations, breaking",
                    MAX_LOOP_ITERATIONS);
                break;
            }
            CompoundTag sessionTag = session.save(registries);
            // A session whose save returns null is left out of the file, and its escrow is not
            // counted in the total.
            if (sessionTag == null) {
                skippedSessions++;
                continue;
            }
            sessionsTag.add(sessionTag);
            totalEscrowItems += session.getListerOffer().getTotalItemCount();
            // The joiner offer can be null, so it is counted only when present.
            if (session.getJoinerOffer() != null) {
                totalEscrowItems += session.getJoinerOffer().getTotalItemCount();
            }
        }
        if (skippedSessions > 0) {
            System.err.println("[TRADE_DATA] WARNING: Skipped " + skippedSessions + " invalid session(s) during save");
        }
        tag.put("sessions", sessionsTag);

        // The session count is the map size, so it includes sessions skipped above while the
        // escrow total does not.
        TradeDebugLogger.logPersistenceSave(listings.size(), sessions.size(), totalEscrowItems);

        return tag;
    }

    public static TradeData load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key yields an empty list, so a file without trade entries loads as empty data.
        TradeData data = new TradeData();

        // Load listings
        ListTag listingsTag = tag.getList("listings", Tag.TAG_COMPOUND);
        for (int i = 0; i < listingsTag.size(); i++) {
            TradeListing listing = TradeListing.load(listingsTag.getCompound(i), registries);
            // Listings are loaded without an expiry check; tickExpiry closes expired OPEN ones
            // later.
            data.listings.put(listing.getListingId(), listing);
        }

        // Load sessions
        ListTag sessionsTag = tag.getList("sessions", Tag.TAG_COMPOUND);
        int totalEscrowItems = 0;
        int expiredSessionsMarked = 0;
        for (int i = 0; i < sessionsTag.size(); i++) {
            TradeSession session = TradeSession.load(sessionsTag.getCompound(i), registries);
            data.sessions.put(session.getSessionId(), session);
            totalEscrowItems += session.getListerOffer().getTotalItemCount();
            totalEscrowItems += session.getJoinerOffer().getTotalItemCount();

            // Validate sessions on load
            if (session.getState() != TradeSession.SessionState.CLOSED) {
                // Sessions expired while the server was down are closed here but kept in sessions
                // until cleanup, and get no player mapping. Nothing here marks the data dirty, so
                // the closure is written only after a later change does.
                if (session.isExpired()) {
                    session.close(TradeSession.CloseReason.EXPIRED);
                    expiredSessionsMarked++;
                    LOGGER.info("Session {} was expired on load, marking as CLOSED", session.getSessionId());
                } else {
                    // Rebuild player mappings for active sessions
                    data.playerToSession.put(session.getListerId(), session.getSessionId());
                    if (session.getJoinerId() != null) {
                        data.playerToSession.put(session.getJoinerId(), session.getSessionId());
                    }
                }
            }
        }

        if (expiredSessionsMarked > 0) {
            LOGGER.warn("Marked {} expired sessions as CLOSED during load", expiredSessionsMarked);
        }

        // Clean up stale player mappings after loading all sessions
        int staleMappingsRemoved = data.cleanupStalePlayerMappings();
        if (staleMappingsRemoved > 0) {
            LOGGER.warn("Cleaned up {} stale player-session mappings during load", staleMappingsRemoved);
        }

        TradeDebugLogger.logPersistenceLoad(data.listings.size(), data.sessions.size(), totalEscrowItems);

        LOGGER.info("Loaded {} trade listings and {} sessions", data.listings.size(), data.sessions.size());

        return data;
    }
}
