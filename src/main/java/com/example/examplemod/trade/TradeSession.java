package com.example.examplemod.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Represents an active trade session between two parties.
 * 
 * Flow: Lister creates session (preparing) → Buyer joins → 
 *       Both lock items → Lister accepts/declines →
 *       If declined 3 times, trade is cancelled permanently
 */
public class TradeSession {
    private static final int MAX_DECLINES = 3;
    
    // Chat message for trade communication
    public static class ChatMessage {
        /**
         * An immutable chat entry. The timestamp is in epoch milliseconds from the system clock.
         */
        private final UUID senderId;
        private final String senderName;
        private final String message;
        private final long timestamp;
        
        public ChatMessage(UUID senderId, String senderName, String message, long timestamp) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.message = message;
            this.timestamp = timestamp;
        }
        
        public UUID getSenderId() { return senderId; }
        public String getSenderName() { return senderName; }
        public String getMessage() { return message; }
        public long getTimestamp() { return timestamp; }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("senderId", senderId);
            tag.putString("senderName", senderName);
            tag.putString("message", message);
            tag.putLong("timestamp", timestamp);
            return tag;
        }
        
        public static ChatMessage load(CompoundTag tag) {
            return new ChatMessage(
                tag.getUUID("senderId"),
                tag.getString("senderName"),
                tag.getString("message"),
                tag.getLong("timestamp")
            );
        }
    }
    /**
     * 15 * 60 * 1000 = 900,000 ms, which fits in int arithmetic before widening. The expiry is
     * fixed at creation and is not extended when a buyer joins.
     */
    private static final long SESSION_TIMEOUT_MS = 15 * 60 * 1000; // 15 minutes
    
    public enum SessionState {
        PREPARING,         // Waiting for buyer to join (no buyer yet)
        NEGOTIATING,       // One or both locking items
        LISTER_LOCKED,     // Lister locked, waiting for buyer
        JOINER_LOCKED,     // Buyer locked, waiting for lister
        BOTH_LOCKED,       // Both locked, lister can accept or decline
        COINFLIP_REQUESTED, // A player requested coinflip, waiting for the other to accept/decline
        COINFLIP_CONFIRMED, // Both players accepted coinflip, waiting for resolution
        RESOLVING,         // Executing trade
        COMPLETED,         // Trade completed
        TERMINATED,        // Trade cancelled permanently (e.g., 3 declines)
        CLOSED             // Session ended/closed
    }
    
    public enum CloseReason {
        COMPLETED,         // Trade was completed successfully
        BUYER_LEFT,        // Buyer disconnected
        LISTER_LEFT,       // Lister disconnected  
        BUYER_KICKED,      // Lister kicked buyer
        DECLINED_MAX,      // Lister declined too many times
        EXPIRED,           // Session timed out
        DISCONNECT,        // Generic disconnect
        LISTING_CLOSED     // Listing was closed/cancelled by lister
    }
    
    private final UUID sessionId;
    private final UUID listingId;
    private final UUID listerId;
    private UUID joinerId;        // Can be null when in PREPARING state
    private final String listerName;
    private String joinerName;    // Can be "Waiting for buyer..." when in PREPARING
    
    private TradeOffer listerOffer;
    private TradeOffer joinerOffer;
    private int listerDeclineCount;
    private SessionState state;
    private CloseReason closeReason;
    private final long createdAtMs;
    private final long expiresAtMs;
    
    // Coinflip state
    private UUID coinflipRequesterId; // Who requested the coinflip
    /**
     * Three-valued, so null must be kept distinct from false when saving and loading.
     */
    private Boolean coinflipResult;   // null = pending, true = lister wins, false = joiner wins
    private boolean coinflipDenied;   // True if the last coinflip request was declined (prevents instant re-request)
    private final CoinFlipOverlayState coinFlipOverlay;
    
    // Trade chat log
    private final List<ChatMessage> chatLog;
    /**
     * The log holds at most this many entries, with the oldest dropped first.
     */
    private static final int MAX_CHAT_MESSAGES = 100;
    
    /**
     * Create a new trade session with a buyer already present.
     * The session starts in NEGOTIATING state.
     */
    public TradeSession(UUID listingId, UUID listerId, String listerName, 
                        UUID joinerId, String joinerName) {
        this.sessionId = UUID.randomUUID();
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.joinerId = joinerId;
        this.joinerName = joinerName;
        
        this.listerOffer = new TradeOffer(listerId);
        this.joinerOffer = new TradeOffer(joinerId);
        this.listerDeclineCount = 0;
        this.state = SessionState.NEGOTIATING;
        this.closeReason = null;
        this.createdAtMs = System.currentTimeMillis();
        this.expiresAtMs = createdAtMs + SESSION_TIMEOUT_MS;
        this.coinflipRequesterId = null;
        this.coinflipResult = null;
        this.coinflipDenied = false;
        this.coinFlipOverlay = new CoinFlipOverlayState();
        this.chatLog = new ArrayList<>();
    }
    
    /**
     * Create a new trade session when a lister creates it.
     * The session starts in PREPARING state waiting for a buyer.
     */
    public TradeSession(UUID listingId, UUID listerId, String listerName) {
        this.sessionId = UUID.randomUUID();
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.joinerId = null;
        // This placeholder is also restored on load when no joiner was saved.
        this.joinerName = "Waiting for buyer...";
        
        this.listerOffer = new TradeOffer(listerId);
        this.joinerOffer = new TradeOffer(null);  // No buyer yet
        this.listerDeclineCount = 0;
        this.state = SessionState.PREPARING;
        this.closeReason = null;
        this.createdAtMs = System.currentTimeMillis();
        this.expiresAtMs = createdAtMs + SESSION_TIMEOUT_MS;
        this.coinflipRequesterId = null;
        this.coinflipResult = null;
        this.coinflipDenied = false;
        this.coinFlipOverlay = new CoinFlipOverlayState();
        this.chatLog = new ArrayList<>();
    }
    
    /**
     * Add a buyer to a session in PREPARING state.
     * @return true if buyer was successfully added
     */
    public boolean joinBuyer(UUID buyerId, String buyerName) {
        if (this.state != SessionState.PREPARING) return false;
        // The lister cannot become the buyer of their own session.
        if (this.listerId.equals(buyerId)) return false;  // Can't join own listing
        
        this.joinerId = buyerId;
        this.joinerName = buyerName;
        // Any earlier joiner offer is discarded, so each buyer starts with an empty, unlocked
        // offer.
        this.joinerOffer = new TradeOffer(buyerId);
        this.state = SessionState.NEGOTIATING;
        return true;
    }
    
    /**
     * Check if session is in preparing state waiting for buyer
     */
    public boolean isPreparing() {
        return state == SessionState.PREPARING;
    }
    
    /**
     * Remove the buyer from a session (returns to preparing state).
     * @return true if buyer was removed
     */
    public boolean removeBuyer() {
        // Any other state, including coinflip and RESOLVING, is rolled back to PREPARING.
        if (state == SessionState.COMPLETED || state == SessionState.TERMINATED || state == SessionState.CLOSED) {
            return false;  // Can't remove from finished sessions
        }
        if (joinerId == null) {
            return false;  // Already no buyer
        }
        
        // Clear buyer data
        this.joinerId = null;
        this.joinerName = "Waiting for buyer...";
        this.joinerOffer = new TradeOffer(null);
        
        // Unlock lister's items
        listerOffer.setLocked(false);
        listerOffer.setCoinflipAccepted(false);
        
        // Reset state, decline count and coinflip (fresh start for next buyer)
        this.listerDeclineCount = 0;
        this.coinflipRequesterId = null;
        this.coinflipDenied = false;
        coinFlipOverlay.reset();
        this.state = SessionState.PREPARING;
        
        return true;
    }
    
    /**
     * Check if session has a buyer
     */
    public boolean hasBuyer() {
        return joinerId != null;
    }
    
    // Full constructor for NBT loading
    private TradeSession(UUID sessionId, UUID listingId, UUID listerId, String listerName,
                        UUID joinerId, String joinerName, TradeOffer listerOffer, 
                        TradeOffer joinerOffer, int listerDeclineCount, SessionState state, 
                        CloseReason closeReason, long createdAtMs, long expiresAtMs,
                        UUID coinflipRequesterId, Boolean coinflipResult,
                        CoinFlipOverlayState coinFlipOverlay, List<ChatMessage> chatLog) {
        this.sessionId = sessionId;
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.joinerId = joinerId;
        this.joinerName = joinerName;
        this.listerOffer = listerOffer;
        this.joinerOffer = joinerOffer;
        this.listerDeclineCount = listerDeclineCount;
        this.state = state;
        this.closeReason = closeReason;
        this.createdAtMs = createdAtMs;
        this.expiresAtMs = expiresAtMs;
        this.coinflipRequesterId = coinflipRequesterId;
        this.coinflipResult = coinflipResult;
        // A null overlay is replaced with a fresh one. The chat list is kept as passed, and load
        // always passes a new list.
        this.coinFlipOverlay = coinFlipOverlay != null ? coinFlipOverlay : new CoinFlipOverlayState();
        this.chatLog = chatLog;
    }
    
    // Getters
    public UUID getSessionId() { return sessionId; }
    public UUID getListingId() { return listingId; }
    public UUID getListerId() { return listerId; }
    public UUID getJoinerId() { return joinerId; }
    public String getListerName() { return listerName; }
    public String getJoinerName() { return joinerName; }
    public TradeOffer getListerOffer() { return listerOffer; }
    public TradeOffer getJoinerOffer() { return joinerOffer; }
    public int getListerDeclineCount() { return listerDeclineCount; }
    public int getMaxDeclines() { return MAX_DECLINES; }
    public SessionState getState() { return state; }
    public CloseReason getCloseReason() { return closeReason; }
    public UUID getCoinflipRequesterId() { return coinflipRequesterId; }
    public Boolean getCoinflipResult() { return coinflipResult; }
    public CoinFlipOverlayState getCoinFlipOverlay() { return coinFlipOverlay; }
    /**
     * This returns a copy, so changes by callers never touch the stored log or its cap.
     */
    public List<ChatMessage> getChatLog() { return new ArrayList<>(chatLog); }
    
    public boolean isExpired() {
        // Expiry is inclusive, so the session counts as expired at exactly expiresAtMs.
        return System.currentTimeMillis() >= expiresAtMs;
    }
    
    /**
     * Check if a player is a participant in this session
     */
    public boolean isParticipant(UUID playerId) {
        // A null playerId or a missing joiner both yield false without throwing.
        return listerId.equals(playerId) || (joinerId != null && joinerId.equals(playerId));
    }
    
    /**
     * Check if a player is the lister
     */
    public boolean isLister(UUID playerId) {
        return listerId.equals(playerId);
    }
    
    /**
     * Get a player's offer
     */
    public TradeOffer getOfferFor(UUID playerId) {
        if (listerId.equals(playerId)) return listerOffer;
        if (joinerId != null && joinerId.equals(playerId)) return joinerOffer;
        return null;
    }
    
    /**
     * Get the opponent's offer from a player's perspective
     */
    public TradeOffer getOpponentOffer(UUID playerId) {
        if (listerId.equals(playerId)) return joinerOffer;
        if (joinerId != null && joinerId.equals(playerId)) return listerOffer;
        return null;
    }

    public UUID getOpponentId(UUID playerId) {
        // While PREPARING, the lister's opponent id is null.
        if (listerId.equals(playerId)) return joinerId;
        if (joinerId != null && joinerId.equals(playerId)) return listerId;
        return null;
    }

    public String getOpponentName(UUID playerId) {
        if (listerId.equals(playerId)) return joinerName;
        if (joinerId != null && joinerId.equals(playerId)) return listerName;
        // While PREPARING, the lister gets the placeholder name, and non-participants get
        // "Unknown".
        return "Unknown";
    }
    
    /**
     * Lister declines the trade.
     * @return true if trade is now terminated (declined too many times)
     */
    public boolean decline(UUID playerId) {
        if (!listerId.equals(playerId)) return false;
        if (state != SessionState.BOTH_LOCKED) return false;
        
        // The count goes up before the check. With MAX_DECLINES of 3, declines one and two reopen
        // negotiation and the third terminates.
        listerDeclineCount++;
        
        if (listerDeclineCount >= MAX_DECLINES) {
            // On termination the offers are left locked, so nothing can be edited after a
            // DECLINED_MAX close.
            state = SessionState.TERMINATED;
            closeReason = CloseReason.DECLINED_MAX;
            return true;
        }
        
        // Unlock both offers so they can modify
        listerOffer.setLocked(false);
        joinerOffer.setLocked(false);
        // A denied coinflip may be requested again once the offers have been reopened.
        coinflipDenied = false; // Clear previous denial when trade changes
        state = SessionState.NEGOTIATING;
        return false;
    }
    
    /**
     * Lock a player's offer
     * @return true if successfully locked
     */
    public boolean lockOffer(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.NEGOTIATING && 
            state != SessionState.LISTER_LOCKED && 
            state != SessionState.JOINER_LOCKED) return false;
        
        TradeOffer offer = getOfferFor(playerId);
        // An empty offer cannot be locked. Relocking an already locked offer is refused rather
        // than treated as a no-op.
        if (offer == null || offer.isEmpty()) return false;
        if (offer.isLocked()) return false;
        
        offer.setLocked(true);
        
        // Update state based on who locked
        boolean isLister = listerId.equals(playerId);
        // BOTH_LOCKED is reached only when the second, different party locks while the first is
        // already locked.
        if (state == SessionState.NEGOTIATING) {
            state = isLister ? SessionState.LISTER_LOCKED : SessionState.JOINER_LOCKED;
        } else if ((state == SessionState.LISTER_LOCKED && !isLister) || 
                   (state == SessionState.JOINER_LOCKED && isLister)) {
            state = SessionState.BOTH_LOCKED;
        }
        
        return true;
    }
    
    /**
     * Unlock a player's offer
     */
    public boolean unlockOffer(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        
        TradeOffer offer = getOfferFor(playerId);
        if (offer == null || !offer.isLocked()) return false;
        // Only a single-locked state can be unlocked. From BOTH_LOCKED only the lister's decline
        // reopens the offers, and a coinflip, a resolution or a finished session stays locked.
        if (state != SessionState.LISTER_LOCKED && state != SessionState.JOINER_LOCKED) {
            return false; // Cannot modify after both locked or terminated
        }
        
        offer.setLocked(false);
        // Only the player who locked can be in a single-locked state, so returning to NEGOTIATING
        // leaves no other offer locked.
        state = SessionState.NEGOTIATING;
        return true;
    }
    
    /**
     * Lister accepts the trade (only when both locked)
     * @return true if trade completed
     */
    public boolean acceptTrade(UUID playerId) {
        // Only the lister can finish the trade, and only from BOTH_LOCKED.
        if (!listerId.equals(playerId)) return false;
        if (state != SessionState.BOTH_LOCKED) return false; // Must be fully locked
        state = SessionState.COMPLETED;
        closeReason = CloseReason.COMPLETED;
        return true;
    }
    
    /**
     * Check if trade is completed
     */
    public boolean isCompleted() {
        return state == SessionState.COMPLETED;
    }
    
    public boolean isTerminated() {
        return state == SessionState.TERMINATED;
    }
    
    /**
     * Either player can request a coinflip to determine the winner.
     * Moves session to COINFLIP_REQUESTED state.
     */
    public boolean requestCoinflip(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.BOTH_LOCKED) return false;
        if (coinflipDenied) return false; // Cannot re-request after denial
        // Both offers are already non-empty once BOTH_LOCKED is reached, because lockOffer refuses
        // empty offers.
        if (listerOffer.isEmpty() || joinerOffer.isEmpty()) return false; // Both offers must have items
        
        // The requester counts as accepted immediately; only the other participant can accept or
        // decline.
        this.coinflipRequesterId = playerId;
        this.state = SessionState.COINFLIP_REQUESTED;
        
        // Set the requester as "accepted" - they approved their own request
        getOfferFor(playerId).setCoinflipAccepted(true);
        
        // Show coinflip overlay
        UUID otherPlayer = playerId.equals(listerId) ? joinerId : listerId;
        coinFlipOverlay.request(playerId, otherPlayer);
        
        return true;
    }
    
    /**
     * The other player accepts the coinflip request.
     * Once both accept, moves session to COINFLIP_CONFIRMED state.
     */
    public boolean acceptCoinflip(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.COINFLIP_REQUESTED) return false;
        if (playerId.equals(coinflipRequesterId)) return false; // Requester cannot accept their own request
        
        // This player accepts
        getOfferFor(playerId).setCoinflipAccepted(true);
        
        // Check if BOTH players have accepted
        if (listerOffer.isCoinflipAccepted() && joinerOffer.isCoinflipAccepted()) {
            // The requester's flag was already set in requestCoinflip, so the first acceptance by
            // the other player always completes the pair and reaches this branch.
            state = SessionState.COINFLIP_CONFIRMED;
            // Lock both offers so no more changes during coinflip
            listerOffer.setLocked(true);
            joinerOffer.setLocked(true);
            
            // Record the approval on the coinflip overlay
            coinFlipOverlay.approve(playerId);
            return true;
        }
        
        // This is reached only if the requester's flag was cleared between request and acceptance.
        return false; // Not yet fully accepted
    }
    
    /**
     * The other player declines the coinflip request.
     * Returns the session to the both-locked state.
     */
    public boolean declineCoinflip(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.COINFLIP_REQUESTED) return false;
        if (playerId.equals(coinflipRequesterId)) return false; // Requester cannot decline their own request
        
        // Reset coinflip state - RESET both players' accepted status for a fresh re-request
        listerOffer.setCoinflipAccepted(false);
        joinerOffer.setCoinflipAccepted(false);
        coinflipRequesterId = null;
        // The denial holds until the lister declines the trade, the buyer is removed or
        // resetCoinflipDenied is called.
        // It is not saved, so a loaded session starts with it false.
        coinflipDenied = true; // Prevent immediate re-request after denial
        state = SessionState.BOTH_LOCKED; // Back to both-locked state
        
        // Hide coinflip overlay
        coinFlipOverlay.reset();
        
        return true;
    }
    
    /**
     * Check if coinflip was denied recently (prevents immediate re-request)
     */
    public boolean isCoinflipDenied() {
        return coinflipDenied;
    }
    
    /**
     * Reset coinflip denied state
     */
    public void resetCoinflipDenied() {
        this.coinflipDenied = false;
    }
    
    /**
     * Move the session to RESOLVING state.
     */
    public void startResolution() {
        // There is no state check here; the caller decides when resolution may begin.
        state = SessionState.RESOLVING;
    }
    
    /**
     * Set the coinflip result.
     * @param listerWins true if lister wins, false if joiner wins
     */
    public void setCoinflipResult(boolean listerWins) {
        // This does not check state. If there is no buyer, a joiner win passes a null winner to
        // the overlay.
        coinflipResult = listerWins;
        // Update coinflip overlay with result
        UUID winner = listerWins ? listerId : joinerId;
        coinFlipOverlay.setResult(winner);
    }
    
    /**
     * Force close the session
     */
    public void close(CloseReason reason) {
        // This overwrites any state, including COMPLETED, and replaces the recorded close reason.
        state = SessionState.CLOSED;
        closeReason = reason;
    }
    
    public void close() {
        // The no-argument form records COMPLETED as the reason even when the trade was not
        // accepted.
        close(CloseReason.COMPLETED);
    }
    
    /**
     * Add a chat message to the trade session
     */
    public void addChatMessage(UUID senderId, String senderName, String message) {
        // The cap is enforced by dropping the oldest message. At 100 entries, adding one removes
        // index 0 and the size stays 100.
        if (chatLog.size() >= MAX_CHAT_MESSAGES) {
            chatLog.remove(0);
        }
        chatLog.add(new ChatMessage(senderId, senderName, message, System.currentTimeMillis()));
    }
    
    /**
     * Validate critical session fields - called on save/load to ensure data integrity.
     * Returns true if session is valid, false otherwise.
     */
    public boolean validate() {
        // Checks run in this order and stop at the first failure. joinerOffer is not checked
        // because save skips it when null.
        if (sessionId == null) {
            System.err.println("[TRADE_SESSION] INVALID: sessionId is null");
            return false;
        }
        if (listerId == null) {
            System.err.println("[TRADE_SESSION] INVALID: listerId is null for session " + sessionId);
            return false;
        }
        if (listingId == null) {
            System.err.println("[TRADE_SESSION] INVALID: listingId is null for session " + sessionId);
            return false;
        }
        if (listerOffer == null) {
            System.err.println("[TRADE_SESSION] INVALID: listerOffer is null for session " + sessionId);
            return false;
        }
        // Note: joinerId can be null while no buyer has joined
        return true;
    }
    
    // ==================== NBT Serialization ====================
    
    /**
     * Safely put a UUID if not null.
     */
    private static void putUuidIfPresent(CompoundTag tag, String key, UUID uuid) {
        if (uuid != null) {
            tag.putUUID(key, uuid);
        }
    }
    
    /**
     * Safely get a UUID if present - returns null if not.
     */
    private static UUID getUuidIfPresent(CompoundTag tag, String key) {
        return tag.hasUUID(key) ? tag.getUUID(key) : null;
    }
    
    public CompoundTag save(HolderLookup.Provider registries) {
        // Validate before saving
        if (!validate()) {
            System.err.println("[TRADE_SESSION] Skipping save of invalid session");
            return null;
        }
        
        CompoundTag tag = new CompoundTag();
        tag.putUUID("sessionId", sessionId);
        tag.putUUID("listingId", listingId);
        tag.putUUID("listerId", listerId);
        tag.putString("listerName", listerName);
        
        // Use safe UUID helpers for nullable fields
        putUuidIfPresent(tag, "joinerId", joinerId);
        // A null name is written as an empty string, which load turns back into the placeholder
        // only when there is no joiner id.
        tag.putString("joinerName", joinerName != null ? joinerName : "");
        
        tag.put("listerOffer", listerOffer.save(registries));
        if (joinerOffer != null) {
            tag.put("joinerOffer", joinerOffer.save(registries));
        }
        tag.putInt("listerDeclineCount", listerDeclineCount);
        // The state is stored by enum name, which is what load passes to valueOf.
        tag.putString("state", state.name());
        if (closeReason != null) {
            tag.putString("closeReason", closeReason.name());
        }
        tag.putLong("createdAtMs", createdAtMs);
        tag.putLong("expiresAtMs", expiresAtMs);
        
        // Use safe UUID helpers for nullable fields
        putUuidIfPresent(tag, "coinflipRequesterId", coinflipRequesterId);
        if (coinflipResult != null) {
            tag.putBoolean("coinflipResult", coinflipResult);
        }
        tag.put("coinFlipOverlay", coinFlipOverlay.save());
        
        // Save chat log
        ListTag chatListTag = new ListTag();
        for (ChatMessage msg : chatLog) {
            chatListTag.add(msg.save());
        }
        tag.put("chatLog", chatListTag);
        
        return tag;
    }
    
    public static TradeSession load(CompoundTag tag, HolderLookup.Provider registries) {
        // Load required fields
        UUID sessionId = tag.getUUID("sessionId");
        UUID listingId = tag.getUUID("listingId");
        UUID listerId = tag.getUUID("listerId");
        String listerName = tag.getString("listerName");
        
        // Use safe UUID helpers for nullable fields
        UUID joinerId = getUuidIfPresent(tag, "joinerId");
        String joinerName = tag.getString("joinerName");
        // This restores the placeholder only when there is no buyer. A buyer whose saved name is
        // empty keeps the empty name.
        if (joinerName.isEmpty() && joinerId == null) {
            joinerName = "Waiting for buyer...";
        }
        
        TradeOffer listerOffer = TradeOffer.load(tag.getCompound("listerOffer"), registries);
        TradeOffer joinerOffer;
        if (tag.contains("joinerOffer")) {
            joinerOffer = TradeOffer.load(tag.getCompound("joinerOffer"), registries);
        } else {
            // With no saved joiner offer, a new empty offer is created, owned by the loaded joiner
            // or by null.
            joinerOffer = new TradeOffer(joinerId); // Create empty offer for the joiner (may be null)
        }
        int listerDeclineCount = tag.getInt("listerDeclineCount");
        // A missing or renamed state name makes valueOf throw. Enum constants must keep their
        // names for saved sessions to load.
        SessionState state = SessionState.valueOf(tag.getString("state"));
        CloseReason closeReason = tag.contains("closeReason") ? 
            CloseReason.valueOf(tag.getString("closeReason")) : null;
        long createdAtMs = tag.getLong("createdAtMs");
        // The saved absolute expiry is kept, so wall-clock time spent unloaded still counts toward
        // the 15 minutes.
        long expiresAtMs = tag.getLong("expiresAtMs");
        
        // Use safe UUID helpers for nullable fields
        UUID coinflipRequesterId = getUuidIfPresent(tag, "coinflipRequesterId");
        Boolean coinflipResult = tag.contains("coinflipResult") ? tag.getBoolean("coinflipResult") : null;
        CoinFlipOverlayState coinFlipOverlay = tag.contains("coinFlipOverlay") ? 
            CoinFlipOverlayState.load(tag.getCompound("coinFlipOverlay")) : 
            new CoinFlipOverlayState();
        
        // Load chat log
        List<ChatMessage> chatLog = new ArrayList<>();
        ListTag chatListTag = tag.getList("chatLog", Tag.TAG_COMPOUND);
        for (int i = 0; i < chatListTag.size(); i++) {
            chatLog.add(ChatMessage.load(chatListTag.getCompound(i)));
        }
        
        TradeSession session = new TradeSession(sessionId, listingId, listerId, listerName, joinerId, joinerName,
                                               listerOffer, joinerOffer, listerDeclineCount, state, closeReason, 
                                               createdAtMs, expiresAtMs, coinflipRequesterId, coinflipResult,
                                               coinFlipOverlay, chatLog);
        
        // Validate loaded session
        if (!session.validate()) {
            System.err.println("[TRADE_SESSION] Loaded invalid session from NBT - may cause issues");
            // Still return the session but it may be unusable
        }
        
        return session;
    }
}
