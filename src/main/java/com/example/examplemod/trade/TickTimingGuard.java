package com.example.examplemod.trade;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Tick Timing Guard
 *
 * Monitors and warns about tasks that take too long to execute.
 * Helps identify performance bottlenecks and stuck operations.
 *
 * Usage:
 * <pre>
 * try (TickTimingGuard guard = TickTimingGuard.start("operationName", null)) {
 *     // long operation here
 * }
 * </pre>
 */
public class TickTimingGuard implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Threshold in milliseconds for slow tasks (default 50ms = 1 tick)
    private static final long WARN_THRESHOLD_MS = 50;
    // Higher threshold for critical warnings
    private static final long ERROR_THRESHOLD_MS = 200;
    // Rate limit for same operation warnings (5 seconds)
    private static final long RATE_LIMIT_MS = 5000;

    // Track last warning time per operation name
    private static final Map<String, Long> lastWarningTime = new ConcurrentHashMap<>();
    // Track current operation for stuck detection
    private static final ThreadLocal<String> currentOperation = new ThreadLocal<>();
    private static final ThreadLocal<Long> operationStartTime = new ThreadLocal<>();
    // Statistics
    private static final AtomicLong totalOperations = new AtomicLong(0);
    private static final AtomicLong slowOperations = new AtomicLong(0);

    private final String operation;
    private final String context;
    private final long startTime;
    // The enclosing guard's tracking on this thread, handed back on close (null when none)
    private final String outerOperation;
    private final Long outerStartTime;

    private TickTimingGuard(String operation, String context) {
        this.operation = operation;
        this.context = context;
        this.outerOperation = currentOperation.get();
        this.outerStartTime = operationStartTime.get();
        // nanoTime is used only for differences, so wall-clock adjustments cannot skew elapsed
        // times.
        this.startTime = System.nanoTime();
        // These are per-thread slots, so getCurrentOperation on one thread never sees another
        // thread's guard.
        currentOperation.set(operation);
        operationStartTime.set(this.startTime);
    }

    /**
     * Starts timing an operation.
     * @param operation Name of the operation being timed
     * @param context Additional context (e.g., player name, trade ID)
     * @return TickTimingGuard instance for use in try-with-resources
     */
    public static TickTimingGuard start(String operation, String context) {
        return new TickTimingGuard(operation, context);
    }

    /**
     * Starts timing an operation without additional context.
     * @param operation Name of the operation being timed
     */
    public static TickTimingGuard start(String operation) {
        return new TickTimingGuard(operation, null);
    }

    @Override
    public void close() {
        long elapsedNanos = System.nanoTime() - startTime;
        // Integer division truncates. For example, 49.9 ms becomes 49 and is not counted as slow.
        long elapsedMs = elapsedNanos / 1_000_000;

        // Hand current operation tracking back to the enclosing guard, if any
        currentOperation.set(outerOperation);
        operationStartTime.set(outerStartTime);

        totalOperations.incrementAndGet();

        // At 50 ms or more the operation counts as slow. It is counted even when its log line is
        // rate-limited.
        if (elapsedMs >= WARN_THRESHOLD_MS) {
            slowOperations.incrementAndGet();
            logSlowOperation(operation, elapsedMs, context);
        }
    }

    /**
     * Marks entry into an operation (for non-try-with-resources usage).
     * Must be paired with exit().
     * @param operation Name of the operation
     */
    public static void enter(String operation) {
        currentOperation.set(operation);
        operationStartTime.set(System.nanoTime());
    }

    /**
     * Marks exit from an operation (for non-try-with-resources usage).
     * @param operation Name of the operation
     */
    public static void exit(String operation, String context) {
        Long start = operationStartTime.get();
        // Without a matching enter, nothing is recorded, but the slots are still cleared.
        if (start != null) {
            long elapsedNanos = System.nanoTime() - start;
            long elapsedMs = elapsedNanos / 1_000_000;

            totalOperations.incrementAndGet();

            if (elapsedMs >= WARN_THRESHOLD_MS) {
                slowOperations.incrementAndGet();
                logSlowOperation(operation, elapsedMs, context);
            }
        }
        currentOperation.remove();
        operationStartTime.remove();
    }

    /**
     * Convenience method for exit with format string.
     * Usage: TickTimingGuard.exit("operation", "prefix=%s", prefix);
     */
    public static void exit(String operation, String contextFormat, Object... args) {
        // The context is formatted on every exit, whether or not the operation turns out slow.
        String context = String.format(contextFormat, args);
        exit(operation, context);
    }

    /**
     * Gets the currently executing operation (if any).
     */
    public static String getCurrentOperation() {
        String op = currentOperation.get();
        Long start = operationStartTime.get();
        if (op != null && start != null) {
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            return op + " (running for " + elapsedMs + "ms)";
        }
        // Returns the bare name when no start time is stored, and null when nothing is running.
        return op;
    }

    /**
     * Checks if the current operation is stuck (exceeding error threshold).
     */
    public static boolean isCurrentOperationStuck() {
        Long start = operationStartTime.get();
        if (start != null) {
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            return elapsedMs >= ERROR_THRESHOLD_MS;
        }
        return false;
    }

    private static void logSlowOperation(String operation, long elapsedMs, String context) {
        long now = System.currentTimeMillis();
        Long lastWarning = lastWarningTime.get(operation);

        // Rate limit warnings for same operation
        if (lastWarning != null && (now - lastWarning) < RATE_LIMIT_MS) {
            return;
        }
        // The time is recorded only when a line is actually logged, so the window runs from the
        // last emitted warning.
        lastWarningTime.put(operation, now);

        // For example, 250 ms logs as ERROR through LOGGER.error, and 120 ms logs as WARN.
        String level = elapsedMs >= ERROR_THRESHOLD_MS ? "ERROR" : "WARN";
        String contextStr = context != null ? " | " + context : "";

        if (elapsedMs >= ERROR_THRESHOLD_MS) {
            LOGGER.error("[TICK_TIMING] {} | {} took {}ms{}", level, operation, elapsedMs, contextStr);
        } else {
            LOGGER.warn("[TICK_TIMING] {} | {} took {}ms{}", level, operation, elapsedMs, contextStr);
        }
    }

    /**
     * Gets statistics for monitoring.
     */
    public static long getTotalOperations() {
        return totalOperations.get();
    }

    /**
     * Gets count of slow operations.
     */
    public static long getSlowOperations() {
        return slowOperations.get();
    }

    /**
     * Resets statistics.
     */
    public static void resetStats() {
        // Clearing lastWarningTime as well means the next slow operation logs immediately.
        totalOperations.set(0);
        slowOperations.set(0);
        lastWarningTime.clear();
    }
}
