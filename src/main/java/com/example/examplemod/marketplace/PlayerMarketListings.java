package com.example.examplemod.marketplace;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Tracks which listing slots each player has used.
 * Each player has exactly 20 slots (1-20) that they can list items on.
 * When they remove a listing, that slot becomes available again.
 */
public class PlayerMarketListings extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only applies when a player's slots are first created. Loaded players keep whatever slots
     * were saved.
     */
    private static final int SLOTS_PER_PLAYER = 20;
    
    /**
     * Represents one listing slot for a player
     */
    public static class ListingSlot {
        public int slotNumber;
        public String listingId;
        public String itemId;
        public int quantity;
        public long pricePerUnit;
        
        public ListingSlot(int slotNumber, String listingId) {
            this.slotNumber = slotNumber;
            this.listingId = listingId;
            this.itemId = null;
            this.quantity = 0;
            this.pricePerUnit = 0;
        }
        
        /**
         * Only the item ID decides occupancy; quantity and price are not checked.
         */
        public boolean isEmpty() {
            return itemId == null || itemId.isEmpty();
        }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("slotNumber", slotNumber);
            tag.putString("listingId", listingId);
            // The key is written only for an occupied slot. Load uses contains() to restore null,
            // so a free slot stays free after a save.
            if (itemId != null) {
                tag.putString("itemId", itemId);
            }
            tag.putInt("quantity", quantity);
            tag.putLong("pricePerUnit", pricePerUnit);
            return tag;
        }
        
        public static ListingSlot load(CompoundTag tag) {
            int slotNumber = tag.getInt("slotNumber");
            String listingId = tag.getString("listingId");
            ListingSlot slot = new ListingSlot(slotNumber, listingId);
            slot.itemId = tag.contains("itemId") ? tag.getString("itemId") : null;
            slot.quantity = tag.getInt("quantity");
            slot.pricePerUnit = tag.getLong("pricePerUnit");
            return slot;
        }
    }

    // Map of Player UUID -> Map of Slot Number -> Listing Slot
    private final Map<UUID, Map<Integer, ListingSlot>> playerSlots = new HashMap<>();

    public static PlayerMarketListings get(ServerLevel level) {
        // The string is the saved data name. Every caller on this level shares the one instance.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(PlayerMarketListings::new, PlayerMarketListings::load),
            "marketplace_player_listings"
        );
    }

    /**
     * Get or initialize slots for a player
     */
    private Map<Integer, ListingSlot> getPlayerSlots(UUID playerUUID) {
        // Read-only calls such as getSlot or hasAvailableSlots also create and store a player's 20
        // slots here. Creating them does not call setDirty.
        return playerSlots.computeIfAbsent(playerUUID, k -> initializeSlots());
    }

    /**
     * Initialize 20 empty slots for a player, each with a random listing ID
     */
    private Map<Integer, ListingSlot> initializeSlots() {
        // LinkedHashMap keeps slots in order 1..20, so "first empty" below means the lowest free
        // number.
        Map<Integer, ListingSlot> slots = new LinkedHashMap<>();
        for (int i = 1; i <= SLOTS_PER_PLAYER; i++) {
            // Every slot gets a listing ID up front, so getSlotByListingId can match even a free
            // slot.
            slots.put(i, new ListingSlot(i, UUID.randomUUID().toString()));
        }
        return slots;
    }

    /**
     * Assign an item to the first available slot for a player.
     * Returns the slot number (1-20) or -1 if all slots are full.
     */
    public int assignListing(UUID playerUUID, String itemId, int quantity, long pricePerUnit) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        
        // Count empty slots for diagnostics
        long emptySlots = slots.values().stream().mapToLong(s -> s.isEmpty() ? 1 : 0).sum();
        LOGGER.info("PlayerMarketListings - Before assignment: Player {} has {}/{} slots available", 
                   playerUUID, emptySlots, slots.size());
        
        // Log which slots are occupied
        for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
            ListingSlot slot = entry.getValue();
            if (!slot.isEmpty()) {
                LOGGER.info("  Slot {} occupied: {} x{} @ {}", 
                           entry.getKey(), slot.itemId, slot.quantity, slot.pricePerUnit);
            }
        }
        
        // Find first empty slot (1-20)
        for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
            if (entry.getValue().isEmpty()) {
                // Found empty slot, assign it (listingId is left unchanged)
                ListingSlot slot = entry.getValue();
                slot.itemId = itemId;
                slot.quantity = quantity;
                slot.pricePerUnit = pricePerUnit;
                
                setDirty();
                
                long emptyAfter = slots.values().stream().mapToLong(s -> s.isEmpty() ? 1 : 0).sum();
                LOGGER.info("PlayerMarketListings - Assigned {} to slot {} for player {} ({}/{} slots now available)", 
                    itemId, entry.getKey(), playerUUID, emptyAfter, slots.size());
                return entry.getKey();
            }
        }
        
        LOGGER.warn("PlayerMarketListings - All slots full for player {}", playerUUID);
        // -1 is the only failure value; valid slot numbers start at 1.
        return -1; // All slots occupied
    }

    /**
     * Get a listing slot for a player
     */
    public ListingSlot getSlot(UUID playerUUID, int slotNumber) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        // Returns null for any number not stored, e.g. 0 or 21.
        return slots.get(slotNumber);
    }

    /**
     * Free up a slot when a listing is removed
     */
    public void freeSlot(UUID playerUUID, int slotNumber) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        ListingSlot slot = slots.get(slotNumber);
        if (slot != null) {
            slot.itemId = null;
            slot.quantity = 0;
            slot.pricePerUnit = 0;
            // A fresh ID means lookups by the old listing or order ID no longer find this slot.
            slot.listingId = UUID.randomUUID().toString(); // Reset for next use
            setDirty();
            LOGGER.info("PlayerMarketListings - Freed slot {} for player {}", slotNumber, playerUUID);
        }
    }

    /**
     * Set the order ID for a slot (called after creating the MarketOrder)
     */
    public void setSlotOrderId(UUID playerUUID, int slotNumber, String orderId) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        ListingSlot slot = slots.get(slotNumber);
        // Only occupied slots accept an order ID, so this must follow assignListing. Afterwards
        // getSlotByListingId finds the slot by that order ID.
        if (slot != null && !slot.isEmpty()) {
            slot.listingId = orderId;
            setDirty();
            LOGGER.info("PlayerMarketListings - Set slot {} order ID to {} for player {}", slotNumber, orderId, playerUUID);
        }
    }

    /**
     * Get all active listings for a player as slots
     */
    public List<ListingSlot> getActiveListings(UUID playerUUID) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        List<ListingSlot> active = new ArrayList<>();
        for (ListingSlot slot : slots.values()) {
            if (!slot.isEmpty()) {
                active.add(slot);
            }
        }
        return active;
    }

    /**
     * Check whether a player has at least one empty slot
     */
    public boolean hasAvailableSlots(UUID playerUUID) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        long emptySlots = slots.values().stream().mapToLong(s -> s.isEmpty() ? 1 : 0).sum();
        long totalSlots = slots.size();
        
        // Log for debugging
        LOGGER.info("PlayerMarketListings - Player {} has {}/{} slots available", 
                   playerUUID, emptySlots, totalSlots);
        
        // Debug: Log which slots are occupied
        for (ListingSlot slot : slots.values()) {
            if (!slot.isEmpty()) {
                LOGGER.info("  Slot {} occupied by {} (qty={})", 
                    slot.slotNumber, slot.itemId, slot.quantity);
            }
        }
        
        return emptySlots > 0;
    }

    /**
     * Clean up stale listings that no longer have matching orders in the marketplace
     */
    public void cleanupStaleSlots(UUID playerUUID, Collection<MarketOrder> activeOrders) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        
        // Create a set of active order IDs for quick lookup
        Set<String> activeOrderIds = new HashSet<>();
        for (MarketOrder order : activeOrders) {
            if (order.getPlayerUUID().equals(playerUUID)) {
                activeOrderIds.add(order.getOrderId());
            }
        }
        
        boolean cleaned = false;
        for (ListingSlot slot : slots.values()) {
            if (!slot.isEmpty()) {
                // Check if one of the player's active orders uses this slot
                boolean hasActiveOrder = false;
                for (MarketOrder order : activeOrders) {
                    // Matching is by the player's UUID and slot number, not by order ID.
                    if (order.getPlayerUUID().equals(playerUUID) && order.getSlotNumber() == slot.slotNumber) {
                        hasActiveOrder = true;
                        break;
                    }
                }
                
                // If no active order found for this slot, free it up
                if (!hasActiveOrder) {
                    LOGGER.info("PlayerMarketListings - Cleaning stale slot {} for player {} (had {})", 
                        slot.slotNumber, playerUUID, slot.itemId);
                    // Unlike freeSlot, listingId is kept, so the slot still answers lookups by its
                    // last ID.
                    slot.itemId = null;
                    slot.quantity = 0;
                    slot.pricePerUnit = 0;
                    cleaned = true;
                }
            }
        }
        
        if (cleaned) {
            setDirty();
        }
    }

    /**
     * Find the slot number for a specific listing ID
     */
    public int getSlotByListingId(UUID playerUUID, String listingId) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
            // listingId must be non-null for every slot. The first match wins.
            if (entry.getValue().listingId.equals(listingId)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag playersList = new ListTag();
        for (Map.Entry<UUID, Map<Integer, ListingSlot>> playerEntry : playerSlots.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("player", playerEntry.getKey());
            
            ListTag slotsList = new ListTag();
            for (ListingSlot slot : playerEntry.getValue().values()) {
                slotsList.add(slot.save());
            }
            playerTag.put("slots", slotsList);
            playersList.add(playerTag);
        }
        tag.put("players", playersList);
        return tag;
    }

    public static PlayerMarketListings load(CompoundTag tag, HolderLookup.Provider provider) {
        PlayerMarketListings listings = new PlayerMarketListings();
        ListTag playersList = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag playerTag = playersList.getCompound(i);
            // A missing "players" list loads as empty, giving a data set with no players.
            UUID playerUUID = playerTag.getUUID("player");
            
            Map<Integer, ListingSlot> slots = new LinkedHashMap<>();
            ListTag slotsList = playerTag.getList("slots", Tag.TAG_COMPOUND);
            for (int j = 0; j < slotsList.size(); j++) {
                CompoundTag slotTag = slotsList.getCompound(j);
                ListingSlot slot = ListingSlot.load(slotTag);
                // If two saved slots share a number, the later one replaces the earlier.
                slots.put(slot.slotNumber, slot);
            }
            // The loaded map is used as saved. It is neither padded nor trimmed to 20 slots.
            listings.playerSlots.put(playerUUID, slots);
        }
        return listings;
    }
}
