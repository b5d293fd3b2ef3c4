package com.example.examplemod.marketplace;

import com.example.examplemod.network.SyncBrowseDataS2C;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Per-world saved data holding every order, indexed by order id and by item id. Both maps must
 * change together.
 */
public class MarketData extends SavedData {
    private static final String FILE_NAME = "marketplace_data";

    // Map of itemId -> MarketOrderBook
    private final Map<String, MarketOrderBook> orderBooks = new HashMap<>();

    // Map of orderId -> MarketOrder (for quick lookup)
    private final Map<String, MarketOrder> allOrders = new HashMap<>();

    /**
     * Loads from the "marketplace_data" file or creates an empty instance on first use.
     */
    public static MarketData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(MarketData::new, MarketData::load),
            FILE_NAME
        );
    }

    public void addOrder(MarketOrder order) {
        // Check listing limit for sell orders
        if (order.getType() == MarketOrder.OrderType.SELL) {
            UUID playerUUID = order.getPlayerUUID();
            // Scans every stored order on each sell insert.
            long playerActiveListings = allOrders.values().stream()
                .filter(o -> o.getPlayerUUID().equals(playerUUID))
                .filter(o -> o.getType() == MarketOrder.OrderType.SELL)
                .filter(MarketOrder::isActive)
                .count();

            if (playerActiveListings >= 20) {
                // Log critical error - this should never happen if GUI/command checks are working
                Logger LOGGER = LogUtils.getLogger();
                LOGGER.error("[Market] CRITICAL: Player {} attempting to exceed 20 listing limit (currently has {}). Order {} rejected!",
                    playerUUID, playerActiveListings, order.getOrderId());
                return; // Reject the order
            }
        }

        // An existing orderId is overwritten in allOrders.
        allOrders.put(order.getOrderId(), order);

        String itemId = order.getItemId();
        orderBooks.computeIfAbsent(itemId, k -> new MarketOrderBook(itemId)).addOrder(order);

        setDirty();
    }
    
    public MarketOrderBook getOrderBook(String itemId) {
        // For an unknown item this returns a new empty book that is not stored, so orders added to
        // it are not kept.
        return orderBooks.getOrDefault(itemId, new MarketOrderBook(itemId));
    }
    
    public List<MarketOrder> getSellOrders(String itemId) {
        MarketOrderBook book = orderBooks.get(itemId);
        return book != null ? book.getActiveSellOrders() : new ArrayList<>();
    }
    
    public MarketOrder getOrder(String orderId) {
        return allOrders.get(orderId);
    }
    
    /**
     * Returns the live map view, so later adds and cancels show through it.
     */
    public Collection<MarketOrder> getAllOrders() {
        return allOrders.values();
    }
    
    public List<MarketOrder> getPlayerOrders(UUID playerUUID) {
        List<MarketOrder> result = new ArrayList<>();
        for (MarketOrder order : allOrders.values()) {
            if (order.getPlayerUUID().equals(playerUUID)) {
                result.add(order);
            }
        }
        return result;
    }
    
    public void cancelOrder(String orderId) {
        // An unknown id does nothing and does not mark the data dirty. This removes the order
        // entirely rather than setting CANCELLED.
        MarketOrder order = allOrders.remove(orderId);
        if (order != null) {
            MarketOrderBook book = orderBooks.get(order.getItemId());
            if (book != null) {
                book.removeOrder(orderId);
            }
            setDirty();
        }
    }

    /**
     * Does not touch the slots kept in PlayerMarketListings.
     */
    public void clearAllOrders() {
        allOrders.clear();
        orderBooks.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Only orders are written. On load, the order books are rebuilt through addOrder.
        ListTag ordersList = new ListTag();
        for (MarketOrder order : allOrders.values()) {
            ordersList.add(order.serializeNBT());
        }
        tag.put("orders", ordersList);
        return tag;
    }

    /**
     * Rebuilds the seller index for all orders after loading from disk.
     * This ensures the 20-listing limit is enforced correctly.
     * Also assigns slots to any orders that don't have them (cancels excess orders).
     */
    public void rebuildSellerIndexes(ServerLevel level) {
        PlayerMarketListings listings = PlayerMarketListings.get(level);
        Map<UUID, Set<String>> ordersByPlayer = new HashMap<>();

        // Group all orders by player
        for (MarketOrder order : allOrders.values()) {
            UUID playerUUID = order.getPlayerUUID();
            String orderId = order.getOrderId();

            ordersByPlayer.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(orderId);

            // Check if this order has a slot assigned
            int existingSlot = listings.getSlotByListingId(playerUUID, orderId);
            // -1 means no slot is recorded for this order.
            if (existingSlot == -1) {
                // Order doesn't have a slot - assign one if available
                int newSlot = listings.assignListing(playerUUID, order.getItemId(),
                    (int) order.getQuantity(), order.getPricePerUnit());
                if (newSlot != -1) {
                    listings.setSlotOrderId(playerUUID, newSlot, orderId);
                    // Also update the MarketOrder with the slot number
                    order.setSlotNumber(newSlot);
                    setDirty();
                    Logger LOGGER = LogUtils.getLogger();
                    LOGGER.info("[Market] Assigned orphaned order {} to slot {} for player {}", orderId, newSlot, playerUUID);
                } else {
                    // No slot available - cancel this order to enforce limit
                    Logger LOGGER = LogUtils.getLogger();
                    LOGGER.warn("[Market] Cannot assign slot for orphaned order {} - cancelling order to enforce limit for player {}", orderId, playerUUID);
                    // The order stays in both maps with CANCELLED status, so it no longer counts
                    // toward the 20-listing cap.
                    order.cancel();
                    setDirty();
                }
            }
        }

        Logger LOGGER = LogUtils.getLogger();
        LOGGER.info("[Market] Rebuilt seller indexes for {} players", ordersByPlayer.size());
    }

    public static MarketData load(CompoundTag tag, HolderLookup.Provider provider) {
        MarketData data = new MarketData();
        ListTag ordersList = tag.getList("orders", Tag.TAG_COMPOUND);
        for (int i = 0; i < ordersList.size(); i++) {
            CompoundTag orderTag = ordersList.getCompound(i);
            MarketOrder order = MarketOrder.deserializeNBT(orderTag);
            // Loading goes through addOrder, so the 20-active-sell cap applies here too. A 21st
            // stored active sell order for a player is dropped in list order.
            data.addOrder(order);
        }
        return data;
    }

    /**
     * Broadcasts a full market data sync to all online players.
     * This ensures all players see the same market state for the same pages.
     * 
     * @param level The server level
     * @param reason Human-readable reason for the update (for logging)
     */
    public static void broadcastMarketUpdate(ServerLevel level, String reason) {
        MarketData marketData = get(level);
        int playerCount = level.getServer().getPlayerList().getPlayerCount();
        
        Logger LOGGER = LogUtils.getLogger();
        LOGGER.info("[Market Sync] Broadcasting market update to all {} players - Reason: {}", playerCount, reason);
        
        // Send to all online players
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Each online player gets a full snapshot, one packet per player.
            PacketDistributor.sendToPlayer(player, new SyncBrowseDataS2C(marketData));
        }
    }
}
