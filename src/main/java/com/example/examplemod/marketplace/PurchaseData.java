/*
 * Keeps marketplace purchase records as tags in a map keyed by each record's random purchase ID,
 * and shares one instance per level through the world's data storage. recordPurchase builds a
 * record with both collection flags false. The buyer and seller queries each filter on their own
 * flag and return copies. markCollected, addCollectedQuantity and markSellerCollected edit the
 * stored tags and call setDirty, so save writes the map out as a list that load reads back.
 */
package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Manages persistent storage of purchase records.
 * Tracks what each player has bought for collection.
 * Stores purchases as CompoundTags directly.
 */
public class PurchaseData extends SavedData {

    /**
     * Storage key for this data; get uses it both to find the live instance and to name what is
     * saved.
     */
    private static final String FILE_NAME = "marketplace_purchases";

    // Store purchases as CompoundTags mapped by ID
    private final Map<String, CompoundTag> purchases = new HashMap<>();

    /**
     * computeIfAbsent returns the instance already held, otherwise builds one through load from
     * saved data, or through the empty constructor, so callers on the same level share one map.
     */
    public static PurchaseData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(PurchaseData::new, PurchaseData::load),
            FILE_NAME
        );
    }

    public PurchaseData() {
    }

    /**
     * Record a new purchase
     */
    public void recordPurchase(UUID buyerUUID, UUID sellerUUID, String itemId, CompoundTag itemStackNBT, 
                               long quantity, long totalPrice, long timestamp) {
        CompoundTag purchaseTag = new CompoundTag();
        // The ID is kept inside the tag as well as used as the map key, so load can rebuild the
        // key from the tag alone.
        purchaseTag.putString("purchaseId", UUID.randomUUID().toString());
        purchaseTag.putUUID("buyer", buyerUUID);
        purchaseTag.putUUID("seller", sellerUUID);
        purchaseTag.putString("itemId", itemId);
        purchaseTag.put("itemStackNBT", itemStackNBT);
        purchaseTag.putLong("quantity", quantity);
        purchaseTag.putLong("totalPrice", totalPrice);
        purchaseTag.putLong("timestamp", timestamp);
        purchaseTag.putBoolean("collected", false);
        purchaseTag.putBoolean("sellerCollected", false);
        
        purchases.put(purchaseTag.getString("purchaseId"), purchaseTag);
        // Marks the data for writing on the next save; without it the new record could be lost.
        setDirty();
    }

    /**
     * Get all uncollected purchases for a buyer
     */
    public List<CompoundTag> getBuyerPurchases(UUID buyerUUID) {
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag purchase : purchases.values()) {
            // Only the buyer's collected flag is checked, so a record with a partial
            // collectedQuantity is still returned until markCollected is called.
            if (purchase.getUUID("buyer").equals(buyerUUID) && 
                !purchase.getBoolean("collected")) {
                // Copies are returned, so edits to them never reach storage. State changes go
                // through markCollected, addCollectedQuantity or markSellerCollected.
                result.add(purchase.copy());
            }
        }
        return result;
    }

    /**
     * Get all uncollected earnings for a seller
     */
    public List<CompoundTag> getSellerSales(UUID sellerUUID) {
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag purchase : purchases.values()) {
            // sellerCollected is separate from the buyer's flag, so the buyer collecting does not
            // hide the earnings from the seller.
            if (purchase.getUUID("seller").equals(sellerUUID) && 
                !purchase.getBoolean("sellerCollected")) {
                result.add(purchase.copy());
            }
        }
        return result;
    }

    /**
     * Mark a purchase as collected by buyer
     */
    public void markCollected(String purchaseId) {
        // An unknown ID is ignored and nothing is marked dirty.
        CompoundTag purchase = purchases.get(purchaseId);
        if (purchase != null) {
            purchase.putBoolean("collected", true);
            setDirty();
        }
    }

    /**
     * Count items a buyer collected while the rest did not fit
     */
    public void addCollectedQuantity(String purchaseId, long amount) {
        CompoundTag purchase = purchases.get(purchaseId);
        if (purchase != null) {
            // collectedQuantity is not written by recordPurchase, and a missing long reads as 0,
            // so amounts 5 then 3 store 5, then 8.
            purchase.putLong("collectedQuantity", purchase.getLong("collectedQuantity") + amount);
            setDirty();
        }
    }

    /**
     * Mark earnings as collected by seller
     */
    public void markSellerCollected(String purchaseId) {
        CompoundTag purchase = purchases.get(purchaseId);
        if (purchase != null) {
            purchase.putBoolean("sellerCollected", true);
            setDirty();
        }
    }

    /**
     * Get a specific purchase
     */
    public CompoundTag getPurchaseData(String purchaseId) {
        CompoundTag purchase = purchases.get(purchaseId);
        // Returns a copy, or null for an unknown ID.
        return purchase != null ? purchase.copy() : null;
    }

    /**
     * Clear all purchase data
     */
    public void clearAllPurchases() {
        // Marking dirty after clearing makes the next save write an empty list.
        purchases.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag purchasesList = new ListTag();
        for (CompoundTag purchase : purchases.values()) {
            purchasesList.add(purchase);
        }
        tag.put("purchases", purchasesList);
        return tag;
    }

    public static PurchaseData load(CompoundTag tag, HolderLookup.Provider provider) {
        PurchaseData data = new PurchaseData();
        ListTag purchasesList = tag.getList("purchases", Tag.TAG_COMPOUND);
        for (int i = 0; i < purchasesList.size(); i++) {
            CompoundTag purchaseTag = purchasesList.getCompound(i);
            // Records are keyed by their stored purchaseId, so two records with the same ID leave
            // only the later one.
            data.purchases.put(purchaseTag.getString("purchaseId"), purchaseTag);
        }
        return data;
    }
}
