package com.example.examplemod.trade;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * State for coin flip overlay.
 * Tracks coin flip request/approval/result flow between two players.
 */
public class CoinFlipOverlayState {

    /**
     * Coin flip trade status.
     */
    public enum Status {
        NONE,           // No active request
        REQUESTED,      // One player requested (waiting for other to approve)
        CHOOSING,       // Approver is choosing heads or tails
        ACTIVE,         // Side chosen, result already determined
        RESULT          // Result is being displayed
    }

    /**
     * Coin side choice.
     */
    public enum CoinSide {
        HEADS,  // 正面
        TAILS   // 反面
    }

    private Status status = Status.NONE;
    private UUID requestedBy = null;        // Who initiated the coin flip
    private UUID requestedTo = null;        // Who needs to approve and choose
    private UUID resultWinner = null;       // Who won (determined when the side is chosen)
    private CoinSide chooserChoice = null;  // Which side the chooser picked
    private CoinSide resultSide = null;     // Which side the coin landed on
    private long statusChangedAt = 0;       // Timestamp of last status change

    /**
     * Timeout durations in milliseconds.
     */
    private static final long REQUEST_TIMEOUT_MS = 30_000;      // 30 seconds for approval
    private static final long CHOOSING_TIMEOUT_MS = 30_000;     // 30 seconds for choice
    private static final long RESULT_DISPLAY_MS = 3_000;        // 3 seconds for result display

    // ========== Getters ==========

    /**
     * Gets the current status.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Gets who initiated the coin flip.
     */
    public UUID getRequestedBy() {
        return requestedBy;
    }

    /**
     * Gets who needs to approve and choose.
     */
    public UUID getRequestedTo() {
        return requestedTo;
    }

    /**
     * Gets who won (null if no result yet).
     */
    public UUID getResultWinner() {
        return resultWinner;
    }

    /**
     * Gets the chooser's side choice.
     */
    public CoinSide getChooserChoice() {
        return chooserChoice;
    }

    /**
     * Gets the side the coin landed on.
     */
    public CoinSide getResultSide() {
        return resultSide;
    }

    /**
     * Gets when the status last changed.
     */
    public long getStatusChangedAt() {
        return statusChangedAt;
    }

    // ========== State Queries ==========

    /**
     * Returns true if there is an active coin flip.
     */
    public boolean isActive() {
        return status != Status.NONE;
    }

    // ========== State Transitions ==========

    /**
     * Requests a coin flip (player A initiates).
     * @param requester The player who initiated
     * @param acceptor The player who needs to approve
     * @return True if successful
     */
    public boolean request(UUID requester, UUID acceptor) {
        // Only one flip can exist at a time. A second request is refused until the state is back
        // at NONE.
        if (status != Status.NONE) {
            return false;
        }
        if (requester == null || acceptor == null) {
            return false;
        }
        // A player cannot flip against themselves.
        if (requester.equals(acceptor)) {
            return false;
        }

        this.status = Status.REQUESTED;
        this.requestedBy = requester;
        this.requestedTo = acceptor;
        // Clears the outcome fields so a new request never carries the previous round's winner or
        // sides.
        this.resultWinner = null;
        this.chooserChoice = null;
        this.resultSide = null;
        // This is a wall-clock timestamp. Every transition restarts it, and the timeout checks
        // measure from it.
        this.statusChangedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Approves a coin flip request (moves to CHOOSING status).
     * @param approver Must be the requestedTo player
     * @return True if successful
     */
    public boolean approve(UUID approver) {
        if (status != Status.REQUESTED) {
            return false;
        }
        // Only the acceptor can approve. A call from the requester returns false and the state
        // stays REQUESTED.
        if (!approver.equals(requestedTo)) {
            return false;
        }

        this.status = Status.CHOOSING;
        this.statusChangedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Chooses a side for the coin flip (transitions to ACTIVE status with determined result).
     * @param chooser Must be the requestedTo player
     * @param choice The player's chosen side (heads or tails)
     * @param actualResult The actual result of the flip
     * @param requester The player who requested (winner if the choice misses)
     * @param chooserPlayer Unused
     * @return True if successful
     */
    public boolean chooseSide(UUID chooser, CoinSide choice, CoinSide actualResult, UUID requester, UUID chooserPlayer) {
        if (status != Status.CHOOSING) {
            return false;
        }
        if (!chooser.equals(requestedTo)) {
            return false;
        }

        this.chooserChoice = choice;
        this.resultSide = actualResult;
        // Determine winner based on actual result: if result matches chooser choice, chooser wins
        this.resultWinner = (actualResult == choice) ? chooser : requester;
        this.status = Status.ACTIVE;
        this.statusChangedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Declines a coin flip request (cancels the request).
     * @param decliner Must be the requestedTo player
     * @return True if successful
     */
    public boolean decline(UUID decliner) {
        // Declining is allowed only before approval. Once CHOOSING, the round ends through
        // chooseSide, a timeout check or reset.
        if (status != Status.REQUESTED) {
            return false;
        }
        if (!decliner.equals(requestedTo)) {
            return false;
        }

        reset();
        return true;
    }

    /**
     * Moves from ACTIVE to RESULT display status.
     * @param winner Used only if no winner was determined in the ACTIVE phase
     * @return True if successful
     */
    public boolean setResult(UUID winner) {
        if (status != Status.ACTIVE) {
            return false;
        }
        if (winner == null) {
            return false;
        }

        this.status = Status.RESULT;
        // A winner recorded by chooseSide takes precedence. The argument fills in only when none
        // was set, but it must be non-null either way.
        if (this.resultWinner == null) {
            this.resultWinner = winner;
        }
        this.statusChangedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Transitions from ACTIVE to RESULT status, if a winner is known.
     * @return True if successful
     */
    public boolean transitionToResult() {
        if (status != Status.ACTIVE) {
            return false;
        }
        // The winner must already be recorded, normally by chooseSide.
        if (resultWinner == null) {
            return false;
        }

        this.status = Status.RESULT;
        this.statusChangedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Resets the coin flip to NONE state.
     */
    public void reset() {
        this.status = Status.NONE;
        this.requestedBy = null;
        this.requestedTo = null;
        this.resultWinner = null;
        this.chooserChoice = null;
        this.resultSide = null;
        // Zero goes with NONE. Each timeout check returns false outside its own status, so this
        // value is never measured against.
        this.statusChangedAt = 0;
    }

    /**
     * Checks if the request has timed out.
     * @return True if timed out
     */
    public boolean isRequestTimedOut() {
        if (status != Status.REQUESTED) {
            return false;
        }
        // The comparison is strict, so the request has not timed out at exactly 30,000 ms elapsed.
        // This only reports; the caller must reset or act on it.
        return System.currentTimeMillis() - statusChangedAt > REQUEST_TIMEOUT_MS;
    }

    /**
     * Checks if the choosing phase has timed out.
     * @return True if timed out
     */
    public boolean isChoosingTimedOut() {
        if (status != Status.CHOOSING) {
            return false;
        }
        return System.currentTimeMillis() - statusChangedAt > CHOOSING_TIMEOUT_MS;
    }

    /**
     * Checks if the result display has expired.
     * @return True if result display is expired
     */
    public boolean isResultExpired() {
        if (status != Status.RESULT) {
            return false;
        }
        // The result stays displayed for 3,000 ms after the move to RESULT.
        return System.currentTimeMillis() - statusChangedAt > RESULT_DISPLAY_MS;
    }

    // ========== Serialization ==========

    /**
     * Saves the state to an NBT tag.
     * @return The saved NBT tag
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Status is always written. The other fields are written only when non-null, so load
        // leaves absent ones null.
        tag.putString("status", status.name());

        if (requestedBy != null) {
            tag.putUUID("requestedBy", requestedBy);
        }
        if (requestedTo != null) {
            tag.putUUID("requestedTo", requestedTo);
        }
        if (resultWinner != null) {
            tag.putUUID("resultWinner", resultWinner);
        }
        if (chooserChoice != null) {
            tag.putString("chooserChoice", chooserChoice.name());
        }
        if (resultSide != null) {
            tag.putString("resultSide", resultSide.name());
        }
        // This is stored as wall-clock milliseconds, so timeouts keep running across save and
        // load. A state loaded long after saving can be timed out immediately.
        tag.putLong("statusChangedAt", statusChangedAt);

        return tag;
    }

    /**
     * Loads the state from an NBT tag.
     * @param tag The NBT tag to load from
     * @return The loaded state
     */
    public static CoinFlipOverlayState load(CompoundTag tag) {
        CoinFlipOverlayState state = new CoinFlipOverlayState();
        try {
            // An unrecognised status name falls back to NONE instead of failing the load.
            state.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException e) {
            state.status = Status.NONE;
        }

        if (tag.hasUUID("requestedBy")) {
            state.requestedBy = tag.getUUID("requestedBy");
        }
        if (tag.hasUUID("requestedTo")) {
            state.requestedTo = tag.getUUID("requestedTo");
        }
        if (tag.hasUUID("resultWinner")) {
            state.resultWinner = tag.getUUID("resultWinner");
        }
        // An unrecognised side name leaves the field null rather than throwing.
        if (tag.contains("chooserChoice")) {
            try {
                state.chooserChoice = CoinSide.valueOf(tag.getString("chooserChoice"));
            } catch (IllegalArgumentException e) {
                state.chooserChoice = null;
            }
        }
        if (tag.contains("resultSide")) {
            try {
                state.resultSide = CoinSide.valueOf(tag.getString("resultSide"));
            } catch (IllegalArgumentException e) {
                state.resultSide = null;
            }
        }
        state.statusChangedAt = tag.getLong("statusChangedAt");

        return state;
    }

    @Override
    public String toString() {
        return "CoinFlipOverlayState{" +
                "status=" + status +
                ", requestedBy=" + requestedBy +
                ", requestedTo=" + requestedTo +
                ", resultWinner=" + resultWinner +
                ", chooserChoice=" + chooserChoice +
                ", resultSide=" + resultSide +
                '}';
    }
}
