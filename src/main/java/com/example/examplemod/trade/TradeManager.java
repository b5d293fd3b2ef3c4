package com.example.examplemod.trade;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.mojang.logging.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Server-side trade orchestrator. Handles all trade operations with escrow.
 * 
 * INVARIANT: All deposits are escrowed. All exits return items.
 * INVARIANT: State machine gates operations - wrong-state requests are rejected.
 * 
 * SECURITY: Deposits and withdrawals are gated by TradeInvariantChecker.canDeposit/Withdraw.
 */
public class TradeManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Cryptographically secure RNG for coinflips - not predictable by players
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    
    // Single point of truth - get via TradeManager.get(level)
    private final ServerLevel level;
    private final TradeData data;
    
    // Expiry check interval (every second)
    private int tickCounter = 0;
    /**
     * 20 ticks is one second at the normal 20 ticks per second. The cleanup interval of 6000 ticks
     * is 300 seconds.
     */
    private static final int EXPIRY_CHECK_INTERVAL = 20;
    
    // Cleanup interval (every 5 minutes)
    private static final int CLEANUP_INTERVAL = 6000;
    
    // Singleton management
    private static final Map<ServerLevel, TradeManager> MANAGERS = new WeakHashMap<>();
    
    /**
     * There is one manager per level. A manager holds its level, so the weak keys alone never drop
     * an entry; the managers of another server's levels (a world unloaded in this process) are
     * dropped here. WeakHashMap is not synchronized, so get must be called from the server thread.
     */
    public static TradeManager get(ServerLevel level) {
        MANAGERS.keySet().removeIf(l -> l.getServer() != level.getServer());
        return MANAGERS.computeIfAbsent(level, TradeManager::new);
    }
    
    public TradeManager(ServerLevel level) {
        this.level = level;
        // The manager keeps the TradeData fetched here and works on it for its whole life.
        this.data = TradeData.get(level);
    }
    
    // ==================== PUBLIC API ====================
    
    public static void depositToOffer(ServerPlayer player, int slot, int count, boolean fromMarketInventory) {
        // Each static entry point resolves the manager for the player's current level, so sessions
        // are looked up in that level's data.
        TradeManager manager = get(player.serverLevel());
        manager.doDepositToOffer(player, slot, count, fromMarketInventory);
    }
    
    public static void withdrawFromOffer(ServerPlayer player, int offerIndex) {
        TradeManager manager = get(player.serverLevel());
        manager.doWithdrawFromOffer(player, offerIndex);
    }
    
    public static void requestCoinflip(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doRequestCoinflip(player);
    }
    
    public static void acceptCoinflip(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doAcceptCoinflip(player);
    }
    
    public static void declineCoinflip(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doDeclineCoinflip(player);
    }
    
    /**
     * Chooser makes their HEADS/TAILS choice.
     */
    public static void chooseCoinflipSide(ServerPlayer player, CoinFlipOverlayState.CoinSide choice) {
        TradeManager manager = get(player.serverLevel());
        manager.doChooseCoinflipSide(player, choice);
    }
    
    public static void declineTrade(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.decline(player);
    }
    
    /**
     * Lock offer - enters LOCKED state, waiting for lister to accept.
     */
    public static void lockOffer(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doLockOffer(player);
    }
    
    /**
     * Unlock offer - returns to PREPARING state.
     */
    public static void unlockOffer(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doUnlockOffer(player);
    }
    
    /**
     * Accept trade - triggers item swap, requires BOTH_LOCKED state.
     */
    public static void acceptTrade(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doAcceptTrade(player);
    }
    
    public static void leaveTrade(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.leaveSession(player);
    }
    
    /**
     * Send a chat message in the trade session.
     */
    public static void sendChatMessage(ServerPlayer player, String message) {
        TradeManager manager = get(player.serverLevel());
        manager.doSendChatMessage(player, message);
    }
    
    /**
     * Handle player disconnection - always-safe cleanup.
     * MUST BE CALLED by disconnect handler to prevent escrow leaks.
     */
    public static void handlePlayerDisconnect(ServerPlayer player) {
        TradeManager manager = get(player.serverLevel());
        manager.doHandlePlayerDisconnect(player);
    }
    
    /**
     * Create a new trade listing.
     */
    public TradeListing createListing(ServerPlayer player, String name, String description, ItemStack iconStack) {
        // Truncate name if too long
        if (name.length() > 32) {
            // Names are cut to 32 characters and descriptions to 128. name must not be null, while
            // a null description becomes an empty string.
            name = name.substring(0, 32);
        }
        if (description != null && description.length() > 128) {
            description = description.substring(0, 128);
        }
        
        TradeListing listing = data.createListing(
            player.getUUID(),
            player.getName().getString(),
            name,
            description != null ? description : "",
            iconStack
        );
        
        // createListing may return null. The caller then gets null, and nothing is logged or
        // broadcast.
        if (listing != null) {
            TradeDebugLogger.logListingCreate(
                listing.getListingId(),
                player.getUUID(),
                player.getName().getString(),
                name
            );
            broadcastListings();
        }
        
        return listing;
    }
    
    /**
     * Cancel a listing.
     */
    public boolean cancelListing(ServerPlayer player, UUID listingId) {
        TradeListing listing = data.getListing(listingId);
        if (listing == null) {
            return false;
        }
        
        // Only the lister may cancel, and only while the listing is OPEN.
        if (!listing.getListerId().equals(player.getUUID())) {
            LOGGER.warn("Player {} tried to cancel listing they don't own", player.getName().getString());
            return false;
        }
        
        if (listing.getState() != TradeListing.ListingState.OPEN) {
            return false;
        }
        
        TradeDebugLogger.logListingCancel(listingId, player.getUUID(), "player_cancelled");
        data.closeListing(listingId);
        broadcastListings();
        return true;
    }
    
    /**
     * Join a listing and start a trade session.
     */
    public TradeSession joinListing(ServerPlayer joiner, UUID listingId) {
        TradeListing listing = data.getListing(listingId);
        if (listing == null) {
            LOGGER.warn("Player {} tried to join non-existent listing {}", 
                        joiner.getName().getString(), listingId);
            return null;
        }
        
        // createSession may return null. The caller then gets null, and nothing is broadcast or
        // synced.
        TradeSession session = data.createSession(listing, joiner.getUUID(), joiner.getName().getString());
        
        if (session != null) {
            TradeDebugLogger.logListingJoin(
                listingId,
                joiner.getUUID(),
                joiner.getName().getString(),
                session.getSessionId()
            );
            TradeDebugLogger.logSessionStart(
                session.getSessionId(),
                listingId,
                session.getListerId(),
                session.getListerName(),
                session.getJoinerId(),
                session.getJoinerName()
            );
            // Invariant check: ensure no duplicate ownership
            TradeInvariantChecker.checkEscrowOwnership(session);
            broadcastListings();
            syncSessionToParticipants(session);
        }
        
        return session;
    }
    
    /**
     * Deposit items from a player or market inventory slot to their offer.
     * 
     * GATE: canDeposit() enforces state machine BEFORE any mutation.
     * 
     * CONSERVATION PROOF: Snapshots items before/after, verifies nothing lost.
     */
    private void doDepositToOffer(ServerPlayer player, int inventorySlot, int count, boolean fromMarketInventory) {
        // canDeposit must return false for a null session. The session and its offer are used
        // below without further null checks.
        TradeSession session = data.getPlayerSession(player.getUUID());
        
        // GATE: Reject wrong-state deposits - NO mutation on failure
        if (!TradeInvariantChecker.canDeposit(session, player.getUUID())) {
            LOGGER.warn("Cannot deposit - state gate check failed for {}", player.getName().getString());
            return;
        }
        
        TradeOffer offer = session.getOfferFor(player.getUUID());
        
        // CONSERVATION: Get players for snapshot
        ServerPlayer lister = level.getServer().getPlayerList().getPlayer(session.getListerId());
        ServerPlayer joiner = level.getServer().getPlayerList().getPlayer(session.getJoinerId());
        
        // Snapshot BEFORE the items leave their source
        TradeInvariantChecker.ItemSnapshot before = TradeInvariantChecker.snapshotBefore(
            "DEPOSIT", session, lister, joiner
        );
        
        ItemStack removed;
        int invCountBefore;
        
        if (fromMarketInventory) {
            // Deposit from market inventory
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
            
            if (inventorySlot < 0 || inventorySlot >= marketInventory.getSlots()) {
                LOGGER.warn("Invalid market inventory slot: {}", inventorySlot);
                return;
            }
            
            ItemStack stack = marketInventory.getStackInSlot(inventorySlot);
            if (stack.isEmpty()) {
                LOGGER.warn("Market inventory slot {} is empty", inventorySlot);
                return;
            }
            
            // invCountBefore is read before extraction. With 40 in the slot and a request for 64,
            // actualCount is 40 and the slot ends at 0.
            invCountBefore = stack.getCount();
            
            // Never take more than the slot holds
            int actualCount = Math.min(count, stack.getCount());
            removed = marketInventory.extractItem(inventorySlot, actualCount, false);
            
            // Sync market inventory to client
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack s = marketInventory.getStackInSlot(i);
                if (!s.isEmpty()) {
                    slotItems.put(i, s);
                }
            }
            PacketDistributor.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
        } else {
            // Deposit from player inventory
            Inventory inventory = player.getInventory();
            
            if (inventorySlot < 0 || inventorySlot >= inventory.getContainerSize()) {
                LOGGER.warn("Invalid player inventory slot: {}", inventorySlot);
                return;
            }
            
            ItemStack stack = inventory.getItem(inventorySlot);
            if (stack.isEmpty()) {
                LOGGER.warn("Player inventory slot {} is empty", inventorySlot);
                return;
            }
            
            invCountBefore = stack.getCount();
            
            // Never take more than the slot holds
            int actualCount = Math.min(count, stack.getCount());
            removed = inventory.removeItem(inventorySlot, actualCount);
        }
        
        // An empty result means nothing left the source, so there is nothing to put back.
        if (removed.isEmpty()) {
            LOGGER.warn("Failed to remove items from inventory");
            return;
        }
        
        int escrowCountBefore = offer.getTotalItemCount();
        
        // Add to escrow; on failure the removed items go back to their source
        if (!offer.addItem(removed)) {
            // Failed to add to escrow - return items
            if (fromMarketInventory) {
                // Nothing is in escrow on this path yet. The removed stack goes back to the kind
                // of inventory it came from.
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                marketInventory.insertItem(removed);
            } else {
                player.getInventory().add(removed);
            }
            LOGGER.warn("Deposit failed - returned items to player");
            return;
        }
        
        // This reads the same slot after extraction. A slot that was emptied reads as the empty
        // stack with count 0.
        int invCountAfter = fromMarketInventory 
            ? MarketInventoryAttachment.getMarketInventory(player).getStackInSlot(inventorySlot).getCount()
            : player.getInventory().getItem(inventorySlot).getCount();
        int escrowCountAfter = offer.getTotalItemCount();
        
        // Debug log: DEPOSIT
        TradeDebugLogger.logDeposit(
            session.getSessionId(),
            player.getUUID(),
            player.getName().getString(),
            removed,
            removed.getCount(),
            inventorySlot,
            invCountBefore,
            invCountAfter,
            escrowCountBefore,
            escrowCountAfter
        );
        
        LOGGER.info("Deposited {} x{} from {} inventory slot {} to escrow", 
            removed.getHoverName().getString(), removed.getCount(), 
            fromMarketInventory ? "market" : "player", inventorySlot);
        
        // CONSERVATION: Check immediately
        TradeInvariantChecker.checkConservation("DEPOSIT", before, session, lister, joiner);
        TradeInvariantChecker.checkEscrowOwnership(session);
        
        // INVARIANT: Log state after deposit
        TradeInvariantChecker.logEscrowState("AFTER_DEPOSIT", session, lister, joiner);
        
        // Marks the trade data for saving after the escrow change.
        data.setDirty();
        syncSessionToParticipants(session);
    }
    
    /**
     * Withdraw an item from an offer back to market inventory.
     * 
     * GATE: canWithdraw() enforces state machine BEFORE any mutation.
     * 
     * CONSERVATION PROOF: Snapshots items before/after, verifies nothing lost.
     */
    private void doWithdrawFromOffer(ServerPlayer player, int offerIndex) {
        // canWithdraw must return false for a null session. The session and its offer are used
        // below without further null checks.
        TradeSession session = data.getPlayerSession(player.getUUID());
        
        // GATE: Reject wrong-state withdraws - NO mutation on failure
        if (!TradeInvariantChecker.canWithdraw(session, player.getUUID())) {
            return;
        }
        
        TradeOffer offer = session.getOfferFor(player.getUUID());
        
        // offerIndex is a position in the offer's entry list, so it is checked against the entries
        // and not against any inventory size.
        if (offerIndex < 0 || offerIndex >= offer.getEntries().size()) {
            return;
        }
        
        // CONSERVATION: Get players for snapshot
        ServerPlayer lister = level.getServer().getPlayerList().getPlayer(session.getListerId());
        ServerPlayer joiner = level.getServer().getPlayerList().getPlayer(session.getJoinerId());
        
        // Snapshot BEFORE
        TradeInvariantChecker.ItemSnapshot before = TradeInvariantChecker.snapshotBefore(
            "WITHDRAW", session, lister, joiner
        );
        
                int escrowCountBefore = offer.getTotalItemCount();
                int invCountBefore = countPlayerItems(player);
        
                ItemStack removed = offer.removeItem(offerIndex);
                // Returning here leaves escrow and inventories untouched, and the snapshot taken
                // above is discarded.
                if (removed.isEmpty()) return;
        
                // Add to market inventory
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                // A copy is inserted so that removed keeps its count for the log below, whatever
                // insertItem does to the stack it is given.
                ItemStack leftover = marketInventory.insertItem(removed.copy());
                boolean dropped = false;
                if (!leftover.isEmpty()) {
                    // Whatever the market inventory cannot hold is dropped in the world at the
                    // player; it does not stay in escrow.
                    player.drop(leftover, false);
                    dropped = true;
                }
        
        // Sync market inventory
        Map<Integer, ItemStack> slotItems = new HashMap<>();
        for (int i = 0; i < marketInventory.getSlots(); i++) {
            ItemStack s = marketInventory.getStackInSlot(i);
            if (!s.isEmpty()) {
                slotItems.put(i, s);
            }
        }
        PacketDistributor.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
        
                int escrowCountAfter = offer.getTotalItemCount();
                int invCountAfter = countPlayerItems(player);
        
                // Debug log: WITHDRAW
                TradeDebugLogger.logWithdraw(
                        session.getSessionId(),
                        player.getUUID(),
                        player.getName().getString(),
                        removed,
                        removed.getCount(),
                        offerIndex,
                        escrowCountBefore,
                        escrowCountAfter,
                        invCountBefore,
                        invCountAfter
                );
        
        // CONSERVATION: Check immediately
        TradeInvariantChecker.checkConservation("WITHDRAW", before, session, lister, joiner);
        TradeInvariantChecker.checkEscrowOwnership(session);
        
        // INVARIANT: Log state after withdraw
        TradeInvariantChecker.logEscrowState("AFTER_WITHDRAW", session, lister, joiner);
        
        data.setDirty();
        syncSessionToParticipants(session);
    }
    
    /**
     * Count total items in player's main inventory.
     */
    private int countPlayerItems(ServerPlayer player) {
        // This sums stack sizes over every container slot, not distinct items. For example, 64
        // cobblestone and 3 diamonds give 67.
        int count = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            count += inv.getItem(i).getCount();
        }
        return count;
    }
    
    /**
     * Decline the trade. Only lister can decline.
     * 
     * GATE: canDecline() rejects non-listers and invalid states.
     * When the session reports it should close: all escrow returned, session closed.
     * Otherwise both players are synced.
     */
    public void decline(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        
        if (session == null) {
            return;
        }
        
        // GATE: Only lister can decline
        if (!TradeInvariantChecker.canDecline(session, player.getUUID())) {
            TradeDebugLogger.logDeclineRejected(session.getSessionId(), player.getUUID(), "not_lister_or_invalid_state");
            return;
        }
        
        // decline returns true when this decline should end the session. The counts logged next
        // are read after the session has applied the decline.
        boolean shouldClose = session.decline(player.getUUID());
        
        TradeDebugLogger.logDecline(
            session.getSessionId(),
            player.getUUID(),
            player.getName().getString(),
            session.getListerDeclineCount(),
            session.getMaxDeclines(),
            shouldClose
        );
        
        // Escrow is returned before the close, so both offers are empty when closeSessionSafely
        // logs their counts and removes the session.
        if (shouldClose) {
            // Final decline - return all escrow
            returnAllEscrowWithLogging(session, "third_decline");
            closeSessionSafely(session, "Trade declined 3 times");
            broadcastListings();
        } else {
            data.setDirty();
            syncSessionToParticipants(session);
        }
    }
    
    /**
     * Lock offer - enters LOCKED state, waiting for lister to accept.
     * 
     * Responsibilities:
     * - Find session for player
     * - Validate offer is non-empty
     * - Delegate state transition to session.lockOffer()
     * - Sync if successful
     */
    private void doLockOffer(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            LOGGER.warn("Player {} tried to lock offer but has no session", player.getName().getString());
            return;
        }
        
        // Get this player's offer and validate it's non-empty
        TradeOffer offer = session.getOfferFor(player.getUUID());
        // A player cannot lock an empty offer, and a null offer is rejected the same way.
        if (offer == null || offer.isEmpty()) {
            LOGGER.warn("Player {} tried to lock empty offer", player.getName().getString());
            return;
        }
        
        // Delegate state transition to data layer
        if (!session.lockOffer(player.getUUID())) {
            LOGGER.warn("Player {} failed to lock offer - invalid state", player.getName().getString());
            return;
        }
        
        LOGGER.info("Player {} locked their offer in session {} (state: {})", 
            player.getName().getString(), session.getSessionId(), session.getState());
        
        data.setDirty();
        syncSessionToParticipants(session);
    }
    
    /**
     * Unlock offer - returns to PREPARING state.
     */
    private void doUnlockOffer(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            return;
        }
        
        // Delegate state transition to data layer
        if (!session.unlockOffer(player.getUUID())) {
            LOGGER.warn("Player {} failed to unlock offer - invalid state", player.getName().getString());
            return;
        }
        
        LOGGER.info("Player {} unlocked their offer in session {}", 
            player.getName().getString(), session.getSessionId());
        
        data.setDirty();
        syncSessionToParticipants(session);
    }
    
    /**
     * Accept trade - triggers item swap, requires BOTH_LOCKED state.
     * Only lister can call this.
     */
    private void doAcceptTrade(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            LOGGER.warn("Player {} tried to accept trade but has no session", player.getName().getString());
            return;
        }
        
        // Lister-only is checked here as well as inside acceptTrade, so a joiner's request is
        // rejected before the session is asked to change state.
        if (!session.isLister(player.getUUID())) {
            LOGGER.warn("Player {} tried to accept trade but is not the lister", player.getName().getString());
            return;
        }
        
        // Delegate state transition to data layer
        if (!session.acceptTrade(player.getUUID())) {
            LOGGER.warn("Player {} failed to accept trade - invalid state ({})", 
                player.getName().getString(), session.getState());
            return;
        }
        
        LOGGER.info("Trade accepted by lister {} in session {}", 
            player.getName().getString(), session.getSessionId());
        
        // Execute trade swap
        executeTradeSwap(session);
    }
    
    /**
     * Execute the trade swap - lister receives joiner's items, joiner receives lister's items.
     * Items for an offline participant are lost.
     */
    private void executeTradeSwap(TradeSession session) {
        // Guard against double-execution (idempotent close check)
        if (!TradeInvariantChecker.markClosing(session.getSessionId())) {
            // markClosing is checked before anything is delivered, so a second call for the same
            // session delivers nothing. It also turns any later closeSessionSafely for this id
            // into a no-op.
            LOGGER.error("Trade swap blocked - session already closing: {}", session.getSessionId());
            return;
        }
        
        ServerPlayer lister = level.getServer().getPlayerList().getPlayer(session.getListerId());
        ServerPlayer joiner = level.getServer().getPlayerList().getPlayer(session.getJoinerId());
        
        // Get items BEFORE clearing
        List<ItemStack> listerItems = new ArrayList<>(session.getListerOffer().collectAllItems());
        // The offers' item lists are copied before delivery because both offers are cleared
        // afterwards. Each stack is copied again at its insert.
        List<ItemStack> joinerItems = new ArrayList<>(session.getJoinerOffer().collectAllItems());
        int listerItemCount = listerItems.stream().mapToInt(ItemStack::getCount).sum();
        int joinerItemCount = joinerItems.stream().mapToInt(ItemStack::getCount).sum();
        
        // The counts are crossed on purpose: the lister receives the joiner's items and the joiner
        // receives the lister's.
        LOGGER.info("Executing trade swap: lister gets {} items, joiner gets {} items", 
            joinerItemCount, listerItemCount);
        
        // Deliver joiner's items to LISTER
        if (lister != null) {
            MarketInventoryCapability listerMarketInv = MarketInventoryAttachment.getMarketInventory(lister);
            for (ItemStack item : joinerItems) {
                ItemStack leftover = listerMarketInv.insertItem(item.copy());
                if (!leftover.isEmpty()) {
                    lister.drop(leftover, false);
                    LOGGER.info("Dropped item for lister (market inventory full): {}", leftover);
                }
            }
            // Sync market inventory
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < listerMarketInv.getSlots(); i++) {
                ItemStack s = listerMarketInv.getStackInSlot(i);
                if (!s.isEmpty()) {
                    slotItems.put(i, s);
                }
            }
            PacketDistributor.sendToPlayer(lister, new SyncMarketInventoryS2C(slotItems, 0));
        } else {
            // Lister offline - items are lost!
            LOGGER.warn("Lister {} offline, {} items lost!", session.getListerId(), joinerItemCount);
        }
        
        // Deliver lister's items to JOINER
        if (joiner != null) {
            MarketInventoryCapability joinerMarketInv = MarketInventoryAttachment.getMarketInventory(joiner);
            for (ItemStack item : listerItems) {
                ItemStack leftover = joinerMarketInv.insertItem(item.copy());
                if (!leftover.isEmpty()) {
                    joiner.drop(leftover, false);
                    LOGGER.info("Dropped item for joiner (market inventory full): {}", leftover);
                }
            }
            // Sync market inventory
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < joinerMarketInv.getSlots(); i++) {
                ItemStack s = joinerMarketInv.getStackInSlot(i);
                if (!s.isEmpty()) {
                    slotItems.put(i, s);
                }
            }
            PacketDistributor.sendToPlayer(joiner, new SyncMarketInventoryS2C(slotItems, 0));
        } else {
            // Joiner offline - items are lost!
            LOGGER.warn("Joiner {} offline, {} items lost!", session.getJoinerId(), listerItemCount);
        }
        
        // Clear offers (already delivered)
        session.getListerOffer().clear();
        // Both offers are emptied before the final sync. Clients then see empty escrow, and any
        // later escrow return for this session moves nothing.
        session.getJoinerOffer().clear();
        
        // Sync session to participants before closing
        syncSessionToParticipants(session);
        
        // Close session immediately
        TradeDebugLogger.logSessionClose(session.getSessionId(), "trade_completed", 0, 0);
        // The session is removed directly instead of through closeSessionSafely. This session is
        // already marked closing above, so that path would skip it.
        data.closeSession(session.getSessionId());
        broadcastListings();
    }
    
    // ==================== COINFLIP OVERLAY STATE MACHINE METHODS ====================
    
    /**
     * Request a coinflip.
     * 
     * GATE: canRequestCoinflip() and session.requestCoinflip() must both allow it.
     */
    private void doRequestCoinflip(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            return;
        }
        
        // GATE: State machine enforcement
        if (!TradeInvariantChecker.canRequestCoinflip(session, player.getUUID())) {
            return;
        }
        
        // Request the coinflip - this starts the overlay state
        if (!session.requestCoinflip(player.getUUID())) {
            return;
        }
        
        TradeDebugLogger.logCoinflipRequest(
            session.getSessionId(),
            player.getUUID(),
            player.getName().getString(),
            session.getListerOffer().getTotalItemCount(),
            session.getJoinerOffer().getTotalItemCount()
        );
        
        data.setDirty();
        syncSessionToParticipants(session);
    }
    
    /**
     * Accept a coinflip request.
     */
    private void doAcceptCoinflip(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            return;
        }
        
        // The session is synced and marked dirty whether or not the accept was approved, so both
        // clients always see the current coinflip state.
        boolean approved = session.acceptCoinflip(player.getUUID());
        
        TradeDebugLogger.logCoinflipAccept(
            session.getSessionId(),
            player.getUUID(),
            player.getName().getString(),
            approved
        );
        
        data.setDirty();
        syncSessionToParticipants(session);
    }
    
    /**
     * Chooser makes their HEADS/TAILS choice.
     * The server rolls the actual side, records the choice on the overlay,
     * then schedules the result after the flip animation.
     */
    private void doChooseCoinflipSide(ServerPlayer player, CoinFlipOverlayState.CoinSide choice) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            LOGGER.warn("No session found for player {} choosing coinflip side", player.getName().getString());
            return;
        }
        
        // Overlay must be in CHOOSING state
        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();
        // Only the CHOOSING phase accepts a side. Any other phase rejects the request without
        // touching the overlay.
        if (overlay.getStatus() != CoinFlipOverlayState.Status.CHOOSING) {
            LOGGER.warn("Cannot choose coinflip side - not in CHOOSING state: {}", overlay.getStatus());
            return;
        }
        
        // Player must be the chooser
        if (!player.getUUID().equals(overlay.getRequestedTo())) {
            // Only the player the flip was requested to picks the side; the requester cannot
            // choose.
            LOGGER.warn("Player {} is not the chooser for this coin flip", player.getName().getString());
            return;
        }
        
        // Generate actual result (cryptographically secure - not predictable)
        CoinFlipOverlayState.CoinSide actualResult = SECURE_RANDOM.nextBoolean() ? CoinFlipOverlayState.CoinSide.HEADS : CoinFlipOverlayState.CoinSide.TAILS;
        
        // The requester is passed along so the overlay can determine the winner
        UUID requesterId = overlay.getRequestedBy();
        
        // Apply the choice
        boolean success = overlay.chooseSide(player.getUUID(), choice, actualResult, requesterId, null);
        // The result is rolled on the server before chooseSide is called. If the choice is not
        // recorded, nothing is scheduled and no payout follows.
        if (!success) {
            LOGGER.error("Failed to record coin flip choice");
            return;
        }
        
        LOGGER.info("Coin flip choice made by {}: chose={}, result={}, winner={}", 
            player.getName().getString(), choice, actualResult, overlay.getResultWinner());
        
        // Clients are synced with the recorded choice before the delayed result is scheduled.
        data.setDirty();
        syncSessionToParticipants(session);
        
        // Schedule flip execution after animation duration (80 ticks)
        scheduleFlipExecution(session);
    }
    
    /**
     * Schedule the flip result to execute after the animation delay.
     */
    private void scheduleFlipExecution(TradeSession session) {
        // Schedule on next server tick, then additional 80 ticks
        level.getServer().execute(() -> {
            // Schedule after animation completes
            MinecraftServer server = level.getServer();
            // The task holds the session object itself, not its id, so it still runs if the
            // session was removed from data in the meantime. Only the closing mark in
            // executeCoinflipWithWinner keeps such a late run from paying out.
            server.tell(new TickTask(server.getTickCount() + 80, () -> {
                executeFlipResult(session);
            }));
        });
    }
    
    /**
     * Execute the flip result after animation completes.
     * Transitions to RESULT and awards the winner.
     * If the transition fails but a winner is already known, the payout still runs.
     */
    private void executeFlipResult(TradeSession session) {
        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();
        
        // A failed transition with a recorded winner still pays out. markClosing in the payout
        // stops a second payout if this runs more than once.
        if (!overlay.transitionToResult()) {
            LOGGER.warn("Could not transition to RESULT - overlay state: {}", overlay.getStatus());
            
            // No winner computed, cannot proceed
            if (overlay.getResultWinner() == null) {
                return;
            }
        }
        
        // Execute the actual payout
        executeCoinflipWithWinner(session, overlay.getResultWinner());
    }
    
    /**
     * Award all escrowed items to the coinflip winner.
     * 
     * Items are transferred to winner immediately, then session closes after a delay
     * so players can see the result overlay.
     */
    private void executeCoinflipWithWinner(TradeSession session, UUID winnerId) {
        // Guard against double-execution (idempotent close check)
        if (!TradeInvariantChecker.markClosing(session.getSessionId())) {
            // This guard is what stops a late payout when the session was already closed another
            // way during the animation. closeSessionSafely and executeTradeSwap mark the same id,
            // so after a disconnect has returned the escrow, this call pays nothing a second time.
            LOGGER.error("Coinflip execution blocked - session already closing: {}", session.getSessionId());
            return;
        }
        
        // Mark as resolving
        session.startResolution();
        
        // Get winner info
        String winnerName = winnerId.equals(session.getListerId()) ? session.getListerName() : session.getJoinerName();
        // winnerId must not be null, because it is dereferenced here and on the line above. Any id
        // other than the lister's counts as the joiner winning.
        boolean listerWins = winnerId.equals(session.getListerId());
        session.setCoinflipResult(listerWins);
        
        // Collect ALL items before clearing
        List<ItemStack> allItems = new ArrayList<>();
        allItems.addAll(session.getListerOffer().collectAllItems());
        allItems.addAll(session.getJoinerOffer().collectAllItems());
        
        // For example, a lister escrow of 10 and a joiner escrow of 5 give totalItems 15, and the
        // winner receives both sides.
        int totalItems = allItems.stream().mapToInt(ItemStack::getCount).sum();
        
        // Log the result
        TradeDebugLogger.logCoinflipResult(
            session.getSessionId(),
            listerWins,
            winnerName,
            winnerId,
            totalItems
        );
        
        // Award items to winner via market inventory
        ServerPlayer winner = level.getServer().getPlayerList().getPlayer(winnerId);
        int itemsDelivered = 0;
        int itemsDropped = 0;
        
        TradeDebugLogger.logPayoutStart(session.getSessionId(), winnerId, winnerName, totalItems);
        
        if (winner != null) {
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(winner);
            for (ItemStack item : allItems) {
                ItemStack leftover = marketInventory.insertItem(item.copy());
                // For each stack, inserted plus dropped equals the stack's count. With 15 items
                // and room for 12, itemsDelivered is 12 and itemsDropped is 3.
                int inserted = item.getCount() - leftover.getCount();
                itemsDelivered += inserted;
                if (!leftover.isEmpty()) {
                    winner.drop(leftover, false);
                    itemsDropped += leftover.getCount();
                    TradeDebugLogger.logPayoutItem(session.getSessionId(), winnerId, item, false, true);
                } else {
                    TradeDebugLogger.logPayoutItem(session.getSessionId(), winnerId, item, true, false);
                }
            }
            // Sync market inventory
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack s = marketInventory.getStackInSlot(i);
                if (!s.isEmpty()) {
                    slotItems.put(i, s);
                }
            }
            PacketDistributor.sendToPlayer(winner, new SyncMarketInventoryS2C(slotItems, 0));
        } else {
            // Winner offline - save to collect inbox instead of dropping
            LOGGER.info("Winner {} offline, sending {} items to collect inbox", winnerId, totalItems);
            // An offline winner's items go to the collect inbox. Each stack becomes its own entry,
            // with the loser as the other party and a price of 0.
            PurchaseData purchaseData = PurchaseData.get(level);
            
            // Record each item as a separate purchase entry in the collect inbox
            UUID loserId = winnerId.equals(session.getListerId()) ? session.getJoinerId() : session.getListerId();
            for (ItemStack item : allItems) {
                String itemId = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
                Tag savedTag = item.save(level.registryAccess());
                // A save result that is not a compound is stored as an empty compound tag, leaving
                // only the item id and count recorded with it.
                CompoundTag itemNBT = savedTag instanceof CompoundTag ? (CompoundTag) savedTag : new CompoundTag();
                purchaseData.recordPurchase(winnerId, loserId, itemId, itemNBT, item.getCount(), 0L, System.currentTimeMillis());
                // Items sent to the inbox count as delivered, so itemsDropped stays 0 for an
                // offline winner.
                itemsDelivered += item.getCount();
            }
            purchaseData.setDirty();
            LOGGER.info("Saved {} items to collect inbox for winner {}", totalItems, winnerId);
        }
        
        // Log payout complete
        TradeDebugLogger.logPayoutComplete(session.getSessionId(), winnerId, itemsDelivered, itemsDropped);
        
        // Clear offers (already delivered)
        session.getListerOffer().clear();
        session.getJoinerOffer().clear();
        
        // Sync the result to both players immediately (but don't close yet!)
        data.setDirty();
        // The session stays in data here with empty offers so clients can show the result. Removal
        // happens in the delayed task below.
        syncSessionToParticipants(session);
        
        // DELAY the close so players can see the overlay result
        UUID sessionId = session.getSessionId();
        level.getServer().execute(() -> {
            // Schedule close on main thread after 60 ticks (~3 seconds)
            MinecraftServer server = level.getServer();
            server.tell(new TickTask(server.getTickCount() + 60, () -> {
                // Here the session is looked up again by id instead of captured. If something else
                // removed it during the delay, this close is skipped rather than repeated.
                TradeSession sessionToClose = data.getSession(sessionId);
                if (sessionToClose != null) {
                    // Session still exists - close it now
                    TradeDebugLogger.logSessionClose(sessionId, "coinflip_complete", 0, 0);
                    data.closeSession(sessionId);
                    broadcastListings();
                    LOGGER.info("Closed coinflip session {} after result display", sessionId);
                }
            }));
        });
        // Listings are broadcast now and again when the delayed close runs.
        SyncTradeListingsS2C.broadcastToAll(level);
        
        LOGGER.info("Coin flip complete in session {}: {} wins, {} items awarded", 
            session.getSessionId(), winnerName, totalItems);
    }
    
    /**
     * Decline a coinflip - cancels the flip request.
     */
    private void doDeclineCoinflip(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            return;
        }
        
        // Only a successful decline syncs. A rejected decline changes nothing and sends nothing.
        boolean declined = session.declineCoinflip(player.getUUID());
        if (declined) {
            LOGGER.info("Coinflip declined by {} in session {}, reverting to BOTH_LOCKED", 
                player.getName().getString(), session.getSessionId());
            data.setDirty();
            syncSessionToParticipants(session);
        }
    }
    
    /**
     * Return all escrow items from a session to their owners.
     */
    private void returnAllEscrow(TradeSession session) {
        returnAllEscrowWithLogging(session, "unknown");
    }
    
    /**
     * Return all escrow items from a session to their owners with debug logging.
     */
    public void returnAllEscrowWithLogging(TradeSession session, String reason) {
        // The lister's escrow is returned first, then the joiner's. Each offer is cleared after
        // its return, so calling this again returns nothing.
        returnEscrowToPlayerWithLogging(session.getSessionId(), session.getListerId(), session.getListerName(), session.getListerOffer(), reason);
        returnEscrowToPlayerWithLogging(session.getSessionId(), session.getJoinerId(), session.getJoinerName(), session.getJoinerOffer(), reason);
    }
    
    /**
     * Return only joiner's escrow items.
     */
    public void returnJoinerEscrowWithLogging(TradeSession session, String reason) {
        returnEscrowToPlayerWithLogging(session.getSessionId(), session.getJoinerId(), session.getJoinerName(), session.getJoinerOffer(), reason);
    }
    
    /**
     * Return escrow items to a specific player.
     * @return total items returned (inserted + dropped)
     */
    private int returnEscrowToPlayerWithLogging(UUID sessionId, UUID playerId, String playerName, TradeOffer offer, String reason) {
        // A null joiner id or a null offer returns 0 and clears nothing.
        if (playerId == null || offer == null) {
            return 0;
        }
        
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        List<ItemStack> items = offer.collectAllItems();
        int totalItems = items.stream().mapToInt(ItemStack::getCount).sum();
        int itemsReturned = 0;
        int itemsDropped = 0;
        
        if (player == null) {
            // Player is offline - cannot return items
            LOGGER.warn("Player {} offline, cannot return {} escrow items", playerId, totalItems);
            // Offline items are counted as dropped and then cleared with the offer. The return
            // value still equals totalItems even though nothing reached the owner.
            itemsDropped = totalItems; // All items dropped (lost)
        } else {
            // Return to market inventory
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
            for (ItemStack item : items) {
                ItemStack leftover = marketInventory.insertItem(item.copy());
                int inserted = item.getCount() - leftover.getCount();
                itemsReturned += inserted;
                if (!leftover.isEmpty()) {
                    player.drop(leftover, false);
                    itemsDropped += leftover.getCount();
                    LOGGER.warn("Market inventory full for {}, dropped {} items", playerName, leftover.getCount());
                }
            }
            // Sync market inventory
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack s = marketInventory.getStackInSlot(i);
                if (!s.isEmpty()) {
                    slotItems.put(i, s);
                }
            }
            PacketDistributor.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
        }
        
        // The offer is cleared even when its owner is offline, so escrow is handed out only once.
        // A second return for the same offer finds it empty and reports 0.
        offer.clear(); // Clear after returning
        
        TradeDebugLogger.logEscrowReturn(sessionId, playerId, playerName, itemsReturned, itemsDropped, reason);
        
        // This always equals totalItems, because each stack splits into inserted plus dropped. For
        // example, 20 items with room for 14 give 14 returned and 6 dropped, and 20 is returned
        // here.
        return itemsReturned + itemsDropped;
    }
    
    /**
     * Safely close a session - ensures only one caller performs the close.
     * 
     * INVARIANT: Close chokepoint is idempotent. Only one caller wins.
     */
    private void closeSessionSafely(TradeSession session, String reason) {
        // markClosing succeeds once per session id. Later callers return here without closing or
        // notifying again.
        if (!TradeInvariantChecker.markClosing(session.getSessionId())) {
            // Session is already being closed
            LOGGER.warn("Session {} already closing, skipping duplicate close", session.getSessionId());
            return;
        }
        
        // The logged counts are whatever is still in escrow, so callers that returned escrow first
        // log 0 and 0.
        TradeDebugLogger.logSessionClose(
            session.getSessionId(),
            reason,
            session.getListerOffer().getTotalItemCount(),
            session.getJoinerOffer().getTotalItemCount()
        );
        data.closeSession(session.getSessionId());
        // This runs after the session has been removed from data, so its sync is the participants'
        // last view of the session.
        notifySessionClosed(session, reason);
    }
    
    /**
     * Player leaves a trade session.
     * If buyer leaves: return only their escrow, session converts to PREPARING (lister can accept new buyers)
     * If lister leaves (or buyer removal fails): return all escrow and close session
     */
    public void leaveSession(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            return;
        }
        
        boolean isLister = session.isLister(player.getUUID());
        
        // The buyer path needs a joiner on record. A non-lister with no joiner id falls through to
        // the full close below.
        if (!isLister && session.getJoinerId() != null) {
            // Buyer is leaving - return their items and convert session to PREPARING
            LOGGER.info("Buyer {} leaving session {}, reverting to PREPARING", player.getName().getString(), session.getSessionId());
            
            // Return buyer's escrow immediately
            returnEscrowToPlayerWithLogging(session.getSessionId(), player.getUUID(), player.getName().getString(), 
                session.getJoinerOffer(), "buyer_left");
            
            // Remove buyer from the session
            if (session.removeBuyer()) {
                data.setDirty();
                data.removePlayerFromSession(player.getUUID());
                
                // Unlock listing so another buyer can join
                TradeListing listing = data.getListing(session.getListingId());
                // The listing may already be gone. The buyer still leaves, and only the unlock and
                // the cooldown are skipped.
                if (listing != null) {
                    listing.unlockListing();
                    // Add cooldown so this player can't immediately rejoin
                    listing.addLeaveCooldown(player.getUUID());
                    LOGGER.info("Unlocked listing {} and added 1-minute cooldown for {}", 
                        listing.getListingId(), player.getName().getString());
                }
                
                // Sync back to lister so they see the session without a buyer
                ServerPlayer lister = level.getServer().getPlayerList().getPlayer(session.getListerId());
                if (lister != null) {
                    // Only the lister is sent the session here; the leaving buyer is sent the
                    // listings instead.
                    SyncTradeSessionS2C.sendToPlayer(lister, session);
                }
                
                // Sync listings state to the leaving buyer so their menu updates
                SyncTradeListingsS2C.sendToPlayer(player);
                broadcastListings();
                return;
            }
        }
        
        // Lister is leaving OR buyer removal failed - close session completely
        returnAllEscrowWithLogging(session, "player_left_" + player.getName().getString());
        // The joiner's offer may already be empty from the buyer path above. Returning it again
        // moves nothing, so if removeBuyer failed only the lister's items go back here.
        closeSessionSafely(session, player.getName().getString() + " left the trade");
        broadcastListings();
    }
    
    /**
     * Internal handler for player disconnect - always-safe cleanup.
     * Called by handlePlayerDisconnect(ServerPlayer).
     */
    private void doHandlePlayerDisconnect(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null) {
            return;
        }
        
        // getOfferFor is assumed to return an offer for any participant of the session found
        // above.
        int escrowCount = session.getOfferFor(player.getUUID()).getTotalItemCount();
        
        TradeDebugLogger.logPlayerDisconnect(
            player.getUUID(),
            player.getName().getString(),
            session.getSessionId(),
            session.getListingId(),
            escrowCount
        );
        
        // Return all escrow - critical for safety
        returnAllEscrowWithLogging(session, "player_disconnect_" + player.getName().getString());
        // A disconnect by either participant closes the whole session and returns both sides'
        // escrow, not only the leaver's.
        closeSessionSafely(session, "Player disconnected: " + player.getName().getString());
        broadcastListings();
        
        TradeDebugLogger.logDisconnectHandled(
            player.getUUID(),
            "session_closed_escrow_returned",
            escrowCount,
            0
        );
    }
    
    /**
     * Internal handler for chat message.
     */
    private void doSendChatMessage(ServerPlayer player, String message) {
        System.out.println("[TRADE_SERVER] doSendChatMessage called from " + player.getName().getString() + ": " + message);
        TradeSession session = data.getPlayerSession(player.getUUID());
        if (session == null || session.getState() == TradeSession.SessionState.CLOSED) {
            System.out.println("[TRADE_SERVER] No active session for player, ignoring chat");
            return;
        }
        
        // Null or whitespace-only messages are dropped before anything is stored.
        if (message == null || message.isBlank()) {
            System.out.println("[TRADE_SERVER] Message is blank, ignoring");
            return;
        }
        
        // Truncate very long messages (server safety)
        if (message.length() > 200) {
            // For example, a 250-character message is stored and sent as its first 200 characters.
            message = message.substring(0, 200);
        }
        
        // The timestamp goes only into the append packet; addChatMessage is not given it.
        long timestamp = System.currentTimeMillis();
        
        // Add to session data
        session.addChatMessage(player.getUUID(), player.getName().getString(), message);
        data.setDirty();
        
        // Sync to participants
        syncChatMessage(session, player.getName().getString(), message, timestamp);
    }
    
    /**
     * Called every server tick. Handles expiry checks and periodic cleanup.
     */
    public void tick() {
        // The counter increases once per call. Both intervals are multiples of 20, so every
        // cleanup tick is also an expiry tick; at tick 6000 expiry runs first, then cleanup.
        tickCounter++;
        
        // Check expirations every second
        if (tickCounter % EXPIRY_CHECK_INTERVAL == 0) {
            // try-with-resources closes the guard even if expiry handling throws.
            try (TickTimingGuard guard = TickTimingGuard.start("TradeManager.tickExpiry", "listings=" + data.getListingCount() + " sessions=" + data.getSessionCount())) {
                List<TradeSession> expired = data.tickExpiry();
                for (TradeSession session : expired) {
                    // Expired sessions have their escrow returned and are removed directly,
                    // without markClosing, before participants are notified.
                    returnAllEscrow(session);
                    data.closeSession(session.getSessionId());
                    notifySessionClosed(session, "Trade session expired");
                }
                
                if (!expired.isEmpty()) {
                    broadcastListings();
                }
            }
        }
        
        // Cleanup every 5 minutes
        if (tickCounter % CLEANUP_INTERVAL == 0) {
            try (TickTimingGuard guard = TickTimingGuard.start("TradeManager.cleanup", "listings=" + data.getListingCount() + " sessions=" + data.getSessionCount())) {
                data.cleanup();
            }
        }
    }
    
    /**
     * Broadcast listing updates to all players.
     */
    public void broadcastListings() {
        SyncTradeListingsS2C.broadcastToAll(level);
    }
    
    /**
     * Sync trade session state to both participants.
     */
    private void syncSessionToParticipants(TradeSession session) {
        // Each online participant gets its own packet, carrying the opponent's market inventory;
        // chat reaches clients only through TradeChatAppendS2C.
        SyncTradeSessionS2C.sendToParticipants(session, level.getServer());
    }
    
    /**
     * Broadcast the coinflip result to both players.
     */
    private void syncCoinflipResult(TradeSession session, boolean listerWins) {
        // Send final session state which includes the coinflip result
        syncSessionToParticipants(session);
    }
    
    /**
     * Sync a chat message to both session participants.
     */
    private void syncChatMessage(TradeSession session, String senderName, String message, long timestamp) {
        TradeChatAppendS2C packet = new TradeChatAppendS2C(senderName, message, timestamp);
        
        System.out.println("[TRADE_SERVER] Syncing chat message from " + senderName + ": " + message);
        
        ServerPlayer lister = level.getServer().getPlayerList().getPlayer(session.getListerId());
        ServerPlayer joiner = level.getServer().getPlayerList().getPlayer(session.getJoinerId());
        
        if (lister != null) {
            System.out.println("[TRADE_SERVER] Sending chat to lister: " + lister.getName().getString());
            PacketDistributor.sendToPlayer(lister, packet);
        }
        if (joiner != null) {
            System.out.println("[TRADE_SERVER] Sending chat to joiner: " + joiner.getName().getString());
            PacketDistributor.sendToPlayer(joiner, packet);
        }
    }
    
    /**
     * Notify participants that a session was closed.
     */
    private void notifySessionClosed(TradeSession session, String reason) {
        // Session is already removed from data by caller
        // close() marks the object the caller holds, which is no longer in data, so the sync below
        // carries the closed state.
        session.close();
        syncSessionToParticipants(session);
        
        LOGGER.info("Trade session {} closed: {}", session.getSessionId(), reason);
    }
    
    /**
     * Called on server stopping.
     * Cleans up all active sessions and listings.
     */
    public static void handleServerShutdown(ServerLevel level) {
        // This reads the map directly instead of calling get, so shutdown never creates a manager
        // for a level that had none.
        TradeManager manager = MANAGERS.get(level);
        if (manager != null) {
            manager.doServerShutdownCleanup();
        }
    }
    
    /**
     * Server shutdown cleanup - return all escrow, log listings, clear all trade data.
     */
    private void doServerShutdownCleanup() {
        LOGGER.info("=== SERVER SHUTDOWN: Beginning trade cleanup ===");
        
        int sessionsProcessed = 0;
        int listingsProcessed = 0;
        int itemsReturned = 0;
        
        // 1. Return all escrow from active sessions
        List<TradeSession> allSessions = new ArrayList<>(data.getAllSessions());
        // The sessions are copied before the loop because clearAllData wipes the data afterwards.
        LOGGER.info("Processing {} active sessions", allSessions.size());
        
        for (TradeSession session : allSessions) {
            // Each session is handled on its own, so one failure does not stop escrow returns for
            // the rest.
            try {
                int listerItems = returnEscrowToPlayerWithLogging(
                    session.getSessionId(), 
                    session.getListerId(), 
                    session.getListerName(), 
                    session.getListerOffer(), 
                    "server_shutdown"
                );
                int joinerItems = returnEscrowToPlayerWithLogging(
                    session.getSessionId(), 
                    session.getJoinerId(), 
                    session.getJoinerName(), 
                    session.getJoinerOffer(), 
                    "server_shutdown"
                );
                itemsReturned += (listerItems + joinerItems);
                sessionsProcessed++;
                LOGGER.info("Cleaned up session {} - returned {} items", 
                    session.getSessionId(), (listerItems + joinerItems));
            } catch (Exception e) {
                LOGGER.error("Error cleaning up session {}: {}", session.getSessionId(), e.getMessage());
            }
        }
        
        // 2. Log all listings
        List<TradeListing> allListings = new ArrayList<>(data.getAllListings());
        // Listings hold no items, so this pass only counts and logs them.
        LOGGER.info("Processing {} listings", allListings.size());
        
        for (TradeListing listing : allListings) {
            try {
                // Listings don't hold escrow - they're just info
                listingsProcessed++;
                LOGGER.info("Closed listing {} by {}", listing.getListingId(), listing.getListerName());
            } catch (Exception e) {
                LOGGER.error("Error closing listing {}: {}", listing.getListingId(), e.getMessage());
            }
        }
        
        // 3. Clear all trade data
        data.clearAllData();
        
        // itemsReturned includes items dropped at a full inventory and items of offline owners,
        // because returnEscrowToPlayerWithLogging counts both as dropped.
        LOGGER.info("=== SERVER SHUTDOWN CLEANUP COMPLETE ===");
        LOGGER.info("Sessions processed: {}", sessionsProcessed);
        LOGGER.info("Listings closed: {}", listingsProcessed);
        LOGGER.info("Items returned to market inventories: {}", itemsReturned);
    }
}
