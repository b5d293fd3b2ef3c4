package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Manages buy and sell orders for a specific item.
 * Buy orders are sorted by highest price first (descending).
 * Sell orders are sorted by lowest price first (ascending).
 */
public class MarketOrderBook {

    private final String itemId;
    private final PriorityQueue<MarketOrder> buyOrders;  // Highest price first
    private final PriorityQueue<MarketOrder> sellOrders; // Lowest price first
    private final Map<String, MarketOrder> orderIndex;   // Quick lookup by order ID

    public MarketOrderBook(String itemId) {
        this.itemId = itemId;

        // Buy orders: highest price first (reverse order), then oldest first for same price
        this.buyOrders = new PriorityQueue<>((a, b) -> {
            // Reversed arguments sort higher prices first, e.g. 100 before 90; equal prices fall
            // through to the older order.
            int priceCompare = Long.compare(b.getPricePerUnit(), a.getPricePerUnit());
            if (priceCompare != 0) return priceCompare;
            return Long.compare(a.getCreatedTime(), b.getCreatedTime());
        });

        // Sell orders: lowest price first (natural order), then oldest first for same price
        this.sellOrders = new PriorityQueue<>((a, b) -> {
            // Price and creation time must not change while an order is queued, or the queue's
            // ordering no longer holds.
            int priceCompare = Long.compare(a.getPricePerUnit(), b.getPricePerUnit());
            if (priceCompare != 0) return priceCompare;
            return Long.compare(a.getCreatedTime(), b.getCreatedTime());
        });

        // Holds both buy and sell orders by ID. Adding an order with an ID already present
        // replaces the index entry, but the earlier order stays in its queue.
        this.orderIndex = new HashMap<>();
    }

    /**
     * Add an order to the book
     */
    public void addOrder(MarketOrder order) {
        // Any type other than BUY goes to the sell side.
        if (order.getType() == MarketOrder.OrderType.BUY) {
            buyOrders.add(order);
        } else {
            sellOrders.add(order);
        }
        orderIndex.put(order.getOrderId(), order);
    }

    /**
     * Get an order by ID
     */
    public MarketOrder getOrder(String orderId) {
        return orderIndex.get(orderId);
    }

    /**
     * Remove an order from the book
     */
    public void removeOrder(String orderId) {
        // An unknown ID does nothing. PriorityQueue.remove matches by equals and scans the whole
        // queue.
        MarketOrder order = orderIndex.remove(orderId);
        if (order != null) {
            if (order.getType() == MarketOrder.OrderType.BUY) {
                buyOrders.remove(order);
            } else {
                sellOrders.remove(order);
            }
        }
    }

    /**
     * Get all active buy orders (highest price first)
     */
    public List<MarketOrder> getActiveBuyOrders() {
        return buyOrders.stream()
                .filter(MarketOrder::isActive)
                .sorted(buyOrders.comparator())
                .collect(Collectors.toList());
    }

    /**
     * Get all active sell orders (lowest price first)
     */
    public List<MarketOrder> getActiveSellOrders() {
        return sellOrders.stream()
                .filter(MarketOrder::isActive)
                .sorted(sellOrders.comparator())
                .collect(Collectors.toList());
    }

    /**
     * Get the top buy order (best price offered to buy)
     * Returns Optional.empty() if no active buy orders
     */
    public Optional<MarketOrder> getTopBuyOrder() {
        // Inactive orders are skipped here but never removed from the queue.
        return buyOrders.stream()
                .filter(MarketOrder::isActive)
                .sorted(buyOrders.comparator())
                .findFirst();
    }

    /**
     * Get the top sell order (best price offered to sell)
     * Returns Optional.empty() if no active sell orders
     */
    public Optional<MarketOrder> getTopSellOrder() {
        return sellOrders.stream()
                .filter(MarketOrder::isActive)
                .sorted(sellOrders.comparator())
                .findFirst();
    }

    /**
     * Get the current spread (difference between best buy and best sell)
     * Returns Optional.empty() if either side is empty
     */
    public Optional<MarketSpread> getSpread() {
        Optional<MarketOrder> topBuy = getTopBuyOrder();
        Optional<MarketOrder> topSell = getTopSellOrder();

        // Needs an active order on both sides; one empty side gives no spread.
        if (topBuy.isPresent() && topSell.isPresent()) {
            return Optional.of(new MarketSpread(
                    topBuy.get().getPricePerUnit(),
                    topSell.get().getPricePerUnit()
            ));
        }

        return Optional.empty();
    }

    /**
     * Get all orders for a specific player
     */
    public List<MarketOrder> getPlayerOrders(UUID playerUUID) {
        List<MarketOrder> playerOrders = new ArrayList<>();
        // Includes inactive orders. Buy orders come before sell orders.
        playerOrders.addAll(buyOrders.stream()
                .filter(o -> o.getPlayerUUID().equals(playerUUID))
                .collect(Collectors.toList()));
        playerOrders.addAll(sellOrders.stream()
                .filter(o -> o.getPlayerUUID().equals(playerUUID))
                .collect(Collectors.toList()));
        return playerOrders;
    }

    public String getItemId() {
        return itemId;
    }
    
    public int getTotalOrders() {
        // Counts every indexed order, active or not.
        return orderIndex.size();
    }

    /**
     * Spread information for display
     */
    public static class MarketSpread {
        public final long topBuyPrice;
        public final long topSellPrice;
        public final long spread;

        public MarketSpread(long topBuyPrice, long topSellPrice) {
            this.topBuyPrice = topBuyPrice;
            this.topSellPrice = topSellPrice;
            // Positive when the best sell price is above the best buy price, e.g. buy 90, sell 100
            // gives 10. It is negative when the bids cross.
            this.spread = topSellPrice - topBuyPrice;
        }
    }
}
