package com.example.examplemod.marketplace;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Transaction validator to prevent duplicate purchases and race conditions.
 * Uses time-based locking to ensure atomic purchase operations.
 */
public class TransactionValidator {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Track active transactions to prevent duplicates
    private static final Map<String, TransactionLock> activeTransactions = new ConcurrentHashMap<>();
    
    // Track recent successful transactions per order and buyer (prevents spam)
    private static final Map<String, Long> recentTransactions = new ConcurrentHashMap<>();

    /**
     * Measured from the last successful release for an order and buyer pair. Success at 1000 ms
     * blocks a retry at 1400 ms (400 < 500) and allows one at 1500 ms.
     */
    private static final long DUPLICATE_PREVENTION_WINDOW_MS = 500; // 500ms window to prevent rapid duplicates
    private static final long MAX_LOCK_DURATION_MS = 10000;         // 10 second max lock (safety timeout)
    
    /**
     * Result of a transaction validation
     */
    public static class TransactionResult {
        public final boolean success;
        public final String failureReason;
        public final TransactionLock lock;
        
        private TransactionResult(boolean success, String failureReason, TransactionLock lock) {
            this.success = success;
            this.failureReason = failureReason;
            this.lock = lock;
        }
        
        public static TransactionResult success(TransactionLock lock) {
            return new TransactionResult(true, null, lock);
        }
        
        public static TransactionResult failure(String reason) {
            return new TransactionResult(false, reason, null);
        }
    }
    
    /**
     * Transaction lock information
     */
    public static class TransactionLock {
        public final String orderId;
        public final UUID buyerUUID;
        public final long requestedQuantity;
        public final long acquiredAt;
        
        public TransactionLock(String orderId, UUID buyerUUID, long requestedQuantity, long acquiredAt) {
            this.orderId = orderId;
            this.buyerUUID = buyerUUID;
            this.requestedQuantity = requestedQuantity;
            this.acquiredAt = acquiredAt;
        }
    }
    
    /**
     * Attempt to acquire a transaction lock for a purchase.
     * Prevents duplicate purchases from racing conditions.
     * 
     * @param orderId The order being purchased
     * @param buyerUUID Player making the purchase
     * @param requestedQuantity Quantity requested
     * @return TransactionResult - success if lock acquired, failure if duplicate
     */
    public static TransactionResult tryAcquireLock(String orderId, UUID buyerUUID, long requestedQuantity) {
        long now = System.currentTimeMillis();
        // Keyed on order and buyer, so one buyer's cooldown does not block other buyers on the
        // same order.
        String transactionKey = orderId + ":" + buyerUUID.toString();
        
        // Check if recent transaction exists (rapid duplicate prevention)
        Long lastAttempt = recentTransactions.get(transactionKey);
        if (lastAttempt != null && (now - lastAttempt) < DUPLICATE_PREVENTION_WINDOW_MS) {
            LOGGER.warn("[TransactionValidator] BLOCKED duplicate purchase attempt - Order: {}, Buyer: {}, Time since last: {}ms",
                    orderId.substring(0, 8), buyerUUID.toString().substring(0, 8), now - lastAttempt);
            return TransactionResult.failure("Please wait before purchasing again");
        }
        
        // Check if order is already locked by this or another player
        final TransactionResult[] result = new TransactionResult[1];
        
        // compute runs atomically per key. The check and the lock replacement happen as one step,
        // so two buyers cannot both get the lock on one order.
        activeTransactions.compute(orderId, (key, existingLock) -> {
            if (existingLock != null) {
                // Check if lock has expired (safety timeout)
                if ((now - existingLock.acquiredAt) > MAX_LOCK_DURATION_MS) {
                    LOGGER.warn("[TransactionValidator] Releasing stale lock on order {} (held for {}ms)",
                            orderId.substring(0, 8), now - existingLock.acquiredAt);
                    // Lock expired, allow new acquisition
                } else {
                    // Lock still held - block this request
                    LOGGER.warn("[TransactionValidator] BLOCKED concurrent purchase - Order: {} already locked by {}",
                            orderId.substring(0, 8), existingLock.buyerUUID.toString().substring(0, 8));
                    result[0] = TransactionResult.failure("Order is being purchased by another player");
                    // Returning the existing lock leaves the mapping unchanged.
                    return existingLock; // Keep existing lock
                }
            }
            
            // Acquire lock
            TransactionLock newLock = new TransactionLock(orderId, buyerUUID, requestedQuantity, now);
            LOGGER.info("[TransactionValidator] Lock acquired - Order: {}, Buyer: {}, Qty: {}",
                    orderId.substring(0, 8), buyerUUID.toString().substring(0, 8), requestedQuantity);
            result[0] = TransactionResult.success(newLock);
            return newLock;
        });
        
        return result[0];
    }
    
    /**
     * Release a transaction lock after purchase completes (success or failure).
     * Records successful transactions for duplicate prevention.
     */
    public static void releaseLock(String orderId, UUID buyerUUID, boolean wasSuccessful) {
        long now = System.currentTimeMillis();
        // The lock is removed by order ID alone; buyerUUID is not compared with the lock holder.
        TransactionLock lock = activeTransactions.remove(orderId);
        
        if (lock != null) {
            long duration = now - lock.acquiredAt;
            LOGGER.info("[TransactionValidator] Lock released - Order: {}, Duration: {}ms, Success: {}",
                    orderId.substring(0, 8), duration, wasSuccessful);
        }
        
        // Record successful transaction for duplicate prevention
        if (wasSuccessful) {
            // Only successful purchases start the cooldown, so a failed attempt can be retried at
            // once.
            String transactionKey = orderId + ":" + buyerUUID.toString();
            recentTransactions.put(transactionKey, now);
        }
        
        // Occasionally clean up old entries, based on the current time
        if ((now % 100) < 10) {
            recentTransactions.entrySet().removeIf(entry -> 
                (now - entry.getValue()) > (DUPLICATE_PREVENTION_WINDOW_MS * 20)); // 10 second cleanup
        }
    }
    
    /**
     * Check if an order is currently locked (being purchased)
     */
    public static boolean isOrderLocked(String orderId) {
        TransactionLock lock = activeTransactions.get(orderId);
        if (lock == null) return false;
        
        // Check if lock has expired
        long now = System.currentTimeMillis();
        // An expired lock is removed here too, so it stops counting as locked even if
        // tryAcquireLock never sees it.
        if ((now - lock.acquiredAt) > MAX_LOCK_DURATION_MS) {
            activeTransactions.remove(orderId); // Clean up stale lock
            return false;
        }
        
        return true;
    }
}
