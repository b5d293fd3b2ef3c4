package com.example.examplemod.marketplace.gui.widget;

/**
 * Tracks the freshness of market listing data.
 */
public class MarketDataFreshnessTracker {
    /**
     * Static, so it is shared by every caller. A value of 0 means no sync has happened yet, and
     * isStale and getAgeSeconds treat that as fresh and age 0.
     */
    private static long lastSyncTime = 0;
    private static long syncVersion = 0;
    private static final long STALE_THRESHOLD_MS = 10000; // 10 seconds
    
    /**
     * Mark that data was just synced from server.
     */
    public static void markSynced() {
        lastSyncTime = System.currentTimeMillis();
        // The version rises on every sync, so a caller can compare a saved version against it to
        // detect new data.
        syncVersion++;
    }
    
    /**
     * Get the current sync version.
     */
    public static long getSyncVersion() {
        return syncVersion;
    }
    
    /**
     * Check if data is older than the stale threshold.
     */
    public static boolean isStale() {
        if (lastSyncTime == 0) return false; // Never synced yet, assume fresh
        return System.currentTimeMillis() - lastSyncTime > STALE_THRESHOLD_MS;
    }
    
    /**
     * Get age of current data in seconds.
     */
    public static long getAgeSeconds() {
        if (lastSyncTime == 0) return 0;
        return (System.currentTimeMillis() - lastSyncTime) / 1000;
    }
}
