/*
 * Holds one buy or sell order. Its owner, item, price and quantity are fixed; the filled amount,
 * status, modification time and listing slot can change. fill and cancel are the status
 * transitions defined here, and isActive counts ACTIVE and PARTIALLY_FILLED as still matchable.
 * serializeNBT and deserializeNBT map each field to a tag key of the same name. On read,
 * slotNumber, playerName and itemStackNBT get defaults, so tags lacking them still load.
 */
package com.example.examplemod.marketplace;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * MarketOrder - Represents a buy or sell order
 * Immutable order data with mutable fill state
 */
public class MarketOrder {
    public enum OrderType {
        BUY, SELL
    }

    public enum OrderStatus {
        ACTIVE,           // Order is active and can be filled
        PARTIALLY_FILLED, // Order has been partially filled
        FILLED,           // Order has been completely filled
        CANCELLED         // Order was cancelled
    }

    /**
     * A random UUID string for new orders, or the saved value when loaded.
     */
    private final String orderId;
    private final UUID playerUUID;
    private final String playerName; // Store player name for display
    private final OrderType type;
    private final String itemId;
    private final CompoundTag itemStackNBT; // Store the actual item stack with components
    private final long pricePerUnit;
    private final long quantity;

    private long filledQuantity; // Tracks how much has been filled
    private final long createdTime;
    private long lastModified; // Tracks when order was last modified
    private OrderStatus status;
    private int slotNumber; // Which listing slot this order uses for the player (0-19)

    /**
     * A new order gets a fresh id, equal created and modified times, status ACTIVE and no fill.
     * Its slot stays 0 until setSlotNumber is called. Price and quantity are stored as given.
     */
    public MarketOrder(UUID playerUUID, String playerName, OrderType type, String itemId, CompoundTag itemStackNBT,
                      long pricePerUnit, long quantity) {
        this.orderId = UUID.randomUUID().toString();
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.type = type;
        this.itemId = itemId;
        // Null is replaced with an empty tag so serializeNBT always has a tag to store.
        this.itemStackNBT = itemStackNBT != null ? itemStackNBT : new CompoundTag();
        this.pricePerUnit = pricePerUnit;
        this.quantity = quantity;
        this.filledQuantity = 0;
        this.createdTime = System.currentTimeMillis();
        this.lastModified = this.createdTime;
        this.status = OrderStatus.ACTIVE;
    }

    /**
     * Private constructor for deserialization
     */
    private MarketOrder(String orderId, UUID playerUUID, String playerName, OrderType type, String itemId,
                       CompoundTag itemStackNBT, long pricePerUnit, long quantity, long filledQuantity,
                       long createdTime, long lastModified, OrderStatus status, int slotNumber) {
        // Every field is restored exactly as saved; status is not recomputed from the quantities.
        this.orderId = orderId;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.type = type;
        this.itemId = itemId;
        this.itemStackNBT = itemStackNBT != null ? itemStackNBT : new CompoundTag();
        this.pricePerUnit = pricePerUnit;
        this.quantity = quantity;
        this.filledQuantity = filledQuantity;
        this.createdTime = createdTime;
        this.lastModified = lastModified;
        this.status = status;
        this.slotNumber = slotNumber;
    }
    
    /**
     * Fills part or all of this order
     * @param amount The amount to fill
     */
    public void fill(long amount) {
        long beforeFilled = this.filledQuantity;

        // Clamped so filledQuantity never passes quantity. Example: quantity 64, filled 60,
        // fill(10) gives 64, with an actual fill of 4.
        this.filledQuantity = Math.min(this.filledQuantity + amount, this.quantity);
        this.lastModified = System.currentTimeMillis();

        // Debug logging of each fill
        long afterFilled = this.filledQuantity;
        long actualFilled = afterFilled - beforeFilled;

        // Prints only the first 8 characters of the order id.
        System.out.println(String.format("[MarketOrder] FILL TRANSACTION - Order: %s, Thread: %s, Requested: %d, Actual: %d, Before: %d/%d, After: %d/%d",
            orderId.substring(0, 8), Thread.currentThread().getName(), amount, actualFilled,
            beforeFilled, quantity, afterFilled, quantity));

        // Reaching quantity sets FILLED. Any other positive fill sets PARTIALLY_FILLED. A zero
        // fill on an untouched order leaves the status unchanged.
        if (this.filledQuantity >= this.quantity) {
            this.status = OrderStatus.FILLED;
        } else if (this.filledQuantity > 0) {
            this.status = OrderStatus.PARTIALLY_FILLED;
        }
    }
    
    /**
     * Cancels this order
     */
    public void cancel() {
        // filledQuantity is left alone, so getRemainingQuantity still reports the unfilled amount
        // after cancelling.
        this.status = OrderStatus.CANCELLED;
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * Gets the remaining quantity to be filled
     */
    public long getRemainingQuantity() {
        return quantity - filledQuantity;
    }

    /**
     * Checks if this order is still active (can be matched)
     */
    public boolean isActive() {
        // FILLED and CANCELLED orders are excluded.
        return status == OrderStatus.ACTIVE || status == OrderStatus.PARTIALLY_FILLED;
    }

    /**
     * Checks if this order is completely filled
     */
    public boolean isFilled() {
        return status == OrderStatus.FILLED;
    }
    
    // Getters
    public String getOrderId() {
        return orderId;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public OrderType getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public CompoundTag getItemStackNBT() {
        return itemStackNBT;
    }

    public long getPricePerUnit() {
        return pricePerUnit;
    }

    public long getQuantity() {
        return quantity;
    }

    public long getFilledQuantity() {
        return filledQuantity;
    }

    public long getRemainingCredits() {
        // Example: 10 units remaining at 25 per unit gives 250 credits.
        return getRemainingQuantity() * pricePerUnit;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    /**
     * Lets slot assignment record the slot after construction or loading.
     */
    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("orderId", orderId);
        tag.putUUID("playerUUID", playerUUID);
        // A null name is written as "Unknown", matching the default used on read.
        tag.putString("playerName", playerName != null ? playerName : "Unknown");
        tag.putString("type", type.name());
        tag.putString("itemId", itemId);
        tag.put("itemStackNBT", itemStackNBT); // Save full item stack NBT
        tag.putLong("pricePerUnit", pricePerUnit);
        tag.putLong("quantity", quantity);
        tag.putLong("filledQuantity", filledQuantity);
        tag.putLong("createdTime", createdTime);
        tag.putLong("lastModified", lastModified);
        // Enums are stored by name. valueOf on read throws IllegalArgumentException if the stored
        // name matches no constant.
        tag.putString("status", status.name());
        tag.putInt("slotNumber", slotNumber);
        return tag;
    }

    public static MarketOrder deserializeNBT(CompoundTag tag) {
        // If slotNumber doesn't exist, default to 0
        int slotNum = tag.contains("slotNumber") ? tag.getInt("slotNumber") : 0;
        // A missing name falls back to "Unknown", as serializeNBT does for null.
        String playerName = tag.contains("playerName") ? tag.getString("playerName") : "Unknown";
        // A missing item tag becomes an empty tag rather than null.
        CompoundTag itemNBT = tag.contains("itemStackNBT") ? tag.getCompound("itemStackNBT") : new CompoundTag();

        return new MarketOrder(
            tag.getString("orderId"),
            tag.getUUID("playerUUID"),
            playerName,
            OrderType.valueOf(tag.getString("type")),
            tag.getString("itemId"),
            itemNBT,
            tag.getLong("pricePerUnit"),
            tag.getLong("quantity"),
            tag.getLong("filledQuantity"),
            tag.getLong("createdTime"),
            tag.getLong("lastModified"),
            OrderStatus.valueOf(tag.getString("status")),
            slotNum
        );
    }
}
