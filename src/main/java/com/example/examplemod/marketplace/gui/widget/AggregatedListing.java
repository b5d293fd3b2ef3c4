package com.example.examplemod.marketplace.gui.widget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * Data model for a single item type in the marketplace.
 * Aggregates all active listings for the same item (sorted by price ascending).
 */
public class AggregatedListing {
    private final ItemStack displayStack; // Representative stack for icon
    private final String itemKey; // Unique identifier (e.g., registry name)
    private int totalAvailable;
    private long minPrice;
    /**
     * Re-sorted by unit price after every addListing. Equal prices keep insertion order because
     * List.sort is stable.
     */
    private final List<ListingRow> rowsSortedByPrice;

    // Aggregated listing data: one entry per unique seller + price combination
    public AggregatedListing(ItemStack displayStack, String itemKey) {
        this.displayStack = displayStack;
        this.itemKey = itemKey;
        this.totalAvailable = 0;
        // MAX_VALUE marks that there are no listings yet; getMinPrice maps it to 0.
        this.minPrice = Long.MAX_VALUE;
        this.rowsSortedByPrice = new ArrayList<>();
    }

    /**
     * Add a listing for this item (consolidates by seller + price).
     * Never show a seller multiple times at the same price.
     * If seller has multiple orders at same unit price, merge them (increment qty).
     */
    public void addListing(String sellerName, int qty, long unitPrice, String orderId, UUID sellerId) {
        // Check if this seller already has a listing at this exact unit price
        // If yes, merge the quantities. If no, add a new row.
        ListingRow existingRow = null;
        // A seller matches on sellerId plus the exact unit price. Every stored row needs a
        // non-null sellerId, or this equals call throws.
        for (ListingRow row : rowsSortedByPrice) {
            if (row.getSellerId().equals(sellerId) && row.getUnitPrice() == unitPrice) {
                existingRow = row;
                break;
            }
        }

        if (existingRow != null) {
            // Merge: create a new row with combined qty and update total/min price
            rowsSortedByPrice.remove(existingRow);
            // The merged row carries the latest orderId and sellerName; the earlier orderId is no
            // longer held. Quantities add as int.
            ListingRow consolidatedRow = new ListingRow(sellerName, existingRow.getQty() + qty, unitPrice, orderId, sellerId);
            // The merged row is re-added at the end, so after the stable sort it sits last among
            // rows with the same price.
            rowsSortedByPrice.add(consolidatedRow);
        } else {
            // No existing listing at this price; add new row
            ListingRow row = new ListingRow(sellerName, qty, unitPrice, orderId, sellerId);
            rowsSortedByPrice.add(row);
        }

        // Counts every call's qty, merged or not, so it always equals the sum of the row
        // quantities.
        totalAvailable += qty;
        // Only ever lowers. Nothing here removes rows, so it never needs recomputing.
        if (unitPrice < minPrice) {
            minPrice = unitPrice;
        }

        // Re-sort after modification
        rowsSortedByPrice.sort(Comparator.comparingLong(ListingRow::getUnitPrice));
    }

    /**
     * Get display icon (representative item stack for this item type)
     */
    public ItemStack getDisplayStack() {
        return displayStack;
    }

    /**
     * Get unique key for this item type
     */
    public String getItemKey() {
        return itemKey;
    }

    /**
     * Total units available across all sellers
     */
    public int getTotalAvailable() {
        return totalAvailable;
    }

    /**
     * Minimum unit price across all sellers
     */
    public long getMinPrice() {
        return minPrice == Long.MAX_VALUE ? 0 : minPrice;
    }

    /**
     * All individual listing rows, sorted by price ascending
     */
    public List<ListingRow> getRowsSortedByPrice() {
        // Returns the live list. Changing it bypasses totalAvailable and minPrice.
        return rowsSortedByPrice;
    }

    /**
     * Get the cheapest listing row
     */
    public ListingRow getCheapestRow() {
        // Null when nothing has been added.
        return rowsSortedByPrice.isEmpty() ? null : rowsSortedByPrice.get(0);
    }

    /**
     * Individual marketplace listing row for a specific seller.
     * Represents one unique seller + price combination (consolidated from multiple orders).
     */
    public static class ListingRow {
        private final String sellerName;
        private final int qty;
        private final long unitPrice;
        private final String orderId;
        private final UUID sellerId;

        public ListingRow(String sellerName, int qty, long unitPrice, String orderId, UUID sellerId) {
            this.sellerName = sellerName;
            this.qty = qty;
            this.unitPrice = unitPrice;
            this.orderId = orderId;
            this.sellerId = sellerId;
        }

        public String getSellerName() { return sellerName; }
        public int getQty() { return qty; }
        public long getUnitPrice() { return unitPrice; }
        public String getOrderId() { return orderId; }
        public UUID getSellerId() { return sellerId; }
    }
}
