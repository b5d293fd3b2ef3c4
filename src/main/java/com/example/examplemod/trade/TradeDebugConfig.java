package com.example.examplemod.trade;

/**
 * Central configuration for trade system debugging and instrumentation.
 * All flags except strict invariants are enabled.
 */
public class TradeDebugConfig {

    /**
     * Master debug toggle. When false, all logging and invariants are disabled.
     */
    public static final boolean DEBUG_ENABLED = true;

    /**
     * Log all listing lifecycle events (create, open, start, close, expire).
     */
    public static final boolean LOG_LISTINGS = DEBUG_ENABLED;

    /**
     * Log all session lifecycle events (start, state_change, confirm, revoke, complete, cancel).
     */
    public static final boolean LOG_SESSIONS = DEBUG_ENABLED;

    /**
     * Log all escrow deposit/withdraw operations.
     */
    public static final boolean LOG_ESCROW = DEBUG_ENABLED;

    /**
     * Log coinflip resolution details.
     */
    public static final boolean LOG_COINFLIP = DEBUG_ENABLED;

    /**
     * Log payout operations.
     */
    public static final boolean LOG_PAYOUTS = DEBUG_ENABLED;

    /**
     * Log decline/cancel events with reason codes.
     */
    public static final boolean LOG_DECLINES = DEBUG_ENABLED;

    /**
     * Log disconnect/timeout/expiry events.
     */
    public static final boolean LOG_DISCONNECTS = DEBUG_ENABLED;

    /**
     * Log persistence load/save operations.
     */
    public static final boolean LOG_PERSISTENCE = DEBUG_ENABLED;

    /**
     * Enable invariant assertions.
     */
    public static final boolean ENABLE_INVARIANTS = DEBUG_ENABLED;

    /**
     * Enable strict invariants that throw exceptions (vs just logging).
     */
    public static final boolean STRICT_INVARIANTS = false;
}
