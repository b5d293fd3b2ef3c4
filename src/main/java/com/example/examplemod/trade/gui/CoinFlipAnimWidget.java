package com.example.examplemod.trade.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * ============================================================================
 * CoinFlipAnimWidget - Coinflip spinning animation renderer
 * ============================================================================
 * Renders a spinning gold coin animation between heads_coin.png and tails_coin.png
 * textures. Can be used to overlay on any screen.
 * 
 * Usage:
 *   CoinFlipAnimWidget widget = new CoinFlipAnimWidget();
 *   widget.setPosition(centerX, centerY);
 *   widget.start(Face.HEADS);  // or Face.TAILS for final result
 *   
 *   // In render():
 *   widget.render(gfx, mouseX, mouseY, partialTick);
 *   widget.tick();
 *   
 *   // Check if done:
 *   if (widget.isDone()) { ... }
 */
public class CoinFlipAnimWidget {

    // ========================================================================
    // CONSTANTS
    // ========================================================================

    private static final ResourceLocation HEADS_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/heads_coin.png");
    private static final ResourceLocation TAILS_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/tails_coin.png");

    // ========================================================================
    // ENUMS
    // ========================================================================

    public enum Face { HEADS, TAILS }

    /**
     * IDLE covers both never started and reset. DONE is reached only after the hold time runs out.
     * isRunning() is true only in SPINNING and HOLDING.
     */
    private enum Phase { IDLE, SPINNING, HOLDING, DONE }

    // ========================================================================
    // STATE
    // ========================================================================

    /** Configuration */
    private int spinDurationMs = 1800;   // how long the spinning animation lasts
    private int holdDurationMs = 2000;   // how long the final face is held after spin
    private int coinSize = 64;           // rendered coin size in pixels

    /** Runtime state */
    private Phase phase = Phase.IDLE;
    private Face finalFace = Face.HEADS;
    private Face displayFace = Face.HEADS;
    private long startTime = 0;
    private long holdStartTime = 0;
    private long lastToggleTime = 0;

    /** Callback when animation completes */
    private Runnable onFinished = null;

    /** Position for standalone rendering */
    private int centerX = 0;
    private int centerY = 0;

    // ========================================================================
    // PUBLIC API
    // ========================================================================

    /**
     * Start the coinflip animation. The coin will spin between heads and tails,
     * then settle on the specified final face.
     */
    public void start(Face finalFace) {
        // Calling start again mid-animation restarts from scratch. The callback and size settings
        // are kept.
        this.finalFace = finalFace;
        this.phase = Phase.SPINNING;
        this.startTime = System.currentTimeMillis();
        this.lastToggleTime = startTime;
        // The spin always begins on heads, whatever the final face is.
        this.displayFace = Face.HEADS;
    }

    /**
     * Check if the animation is currently running.
     */
    public boolean isRunning() {
        return phase != Phase.IDLE && phase != Phase.DONE;
    }

    /**
     * Check if the animation is complete and the result is shown.
     */
    public boolean isDone() {
        return phase == Phase.DONE;
    }

    /**
     * Set callback to run when the animation completes.
     */
    public void setOnFinished(Runnable callback) {
        this.onFinished = callback;
    }

    /**
     * Set the total spin duration in milliseconds.
     */
    public void setSpinDuration(int ms) {
        this.spinDurationMs = ms;
    }

    /**
     * Set the hold duration after spin finishes (showing final face).
     */
    public void setHoldDuration(int ms) {
        this.holdDurationMs = ms;
    }

    /**
     * Set the rendered coin size in pixels.
     */
    public void setCoinSize(int size) {
        this.coinSize = size;
    }

    /**
     * Set the center position for standalone rendering.
     */
    public void setPosition(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    // ========================================================================
    // TICK
    // ========================================================================

    /**
     * Call this every screen tick (e.g., from Screen.tick()).
     * Handles the frame-toggling logic for the spin animation.
     */
    public void tick() {
        // Nothing advances before start or after completion, so the callback fires at most once
        // per start.
        if (phase == Phase.IDLE || phase == Phase.DONE) return;

        long now = System.currentTimeMillis();

        if (phase == Phase.SPINNING) {
            long elapsed = now - startTime;
            // A spin duration of zero or less moves straight to HOLDING on the first tick. That
            // also keeps the division below from running with a zero divisor.
            if (elapsed >= spinDurationMs) {
                // Transition to hold phase
                phase = Phase.HOLDING;
                // The final face is forced here, so the toggle count never decides the result.
                displayFace = finalFace;
                holdStartTime = now;
                return;
            }

            // Ease-out: slow down the toggling over time
            float progress = (float) elapsed / spinDurationMs;
            // Ease-out quadratic: starts fast, ends slow
            float easeOut = 1.0f - (1.0f - progress) * (1.0f - progress);
            // Toggle speed: starts at ~40ms intervals, ends at ~220ms intervals
            int minInterval = 40;
            int maxInterval = 220;
            // At 50% progress easeOut is 0.75, so the interval is 40 + 180 * 0.75 = 175 ms. It
            // starts at 40 ms and approaches 220 ms at the end.
            int toggleInterval = (int) (minInterval + (maxInterval - minInterval) * easeOut);

            // Toggles are timed by wall clock but happen at most once per call. Callers ticking
            // less often than the interval see fewer flips.
            if (now - lastToggleTime >= toggleInterval) {
                displayFace = (displayFace == Face.HEADS) ? Face.TAILS : Face.HEADS;
                lastToggleTime = now;
            }

        } else if (phase == Phase.HOLDING) {
            long holdElapsed = now - holdStartTime;
            if (holdElapsed >= holdDurationMs) {
                // DONE is set before the callback runs. A callback that calls start or stop
                // therefore sees a finished widget and cannot re-fire it.
                phase = Phase.DONE;
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }
    }

    // ========================================================================
    // RENDER
    // ========================================================================

    /**
     * Render the coin animation at the configured center position.
     * Call this during screen render.
     *
     * @param gfx GuiGraphics instance
     * @param mouseX not used currently
     * @param mouseY not used currently
     * @param partialTick not used currently
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // render ticks by itself. Calling tick() as well does no harm, because progress depends on
        // elapsed time, not on the call count.
        if (phase == Phase.IDLE) return;

        // Auto-tick
        tick();

        // Nothing is drawn once done; the final face is visible only during HOLDING.
        if (phase == Phase.DONE) return;

        // Determine scale pulse for visual flair
        float scale = 1.0f;
        if (phase == Phase.SPINNING) {
            // sin(elapsed * 0.015) repeats about every 419 ms, so the scale swings between 0.95
            // and 1.05.
            long elapsed = System.currentTimeMillis() - startTime;
            // Subtle bounce pulse while spinning
            scale = 1.0f + 0.05f * (float) Math.sin(elapsed * 0.015);
        } else if (phase == Phase.HOLDING) {
            // Slight pop on reveal
            long holdElapsed = System.currentTimeMillis() - holdStartTime;
            // The pop starts at 1.05 and shrinks linearly to 1.0 over the first 200 ms of the
            // hold, for example 1.025 at 100 ms.
            float holdProgress = Math.min(1.0f, holdElapsed / 200.0f);
            scale = 1.0f + 0.05f * (1.0f - holdProgress);
        }

        // Select texture
        ResourceLocation texture = (displayFace == Face.HEADS) ? HEADS_TEXTURE : TAILS_TEXTURE;

        // Calculate render bounds
        int scaledSize = Math.round(coinSize * scale);
        // With size 64 at scale 1.05, the coin is round(67.2) = 67 wide and half is 33. The extra
        // pixel of an odd size falls right and below the center.
        int halfSize = scaledSize / 2;
        int x = centerX - halfSize;
        int y = centerY - halfSize;

        // Render the coin texture scaled to the current size
        PoseStack pose = gfx.pose();
        pose.pushPose();

        // Enable blend for transparency
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The texture size is passed as the drawn size, so the whole image is stretched onto the
        // square.
        gfx.blit(texture, x, y, 0, 0, scaledSize, scaledSize, scaledSize, scaledSize);

        pose.popPose();
    }

    /**
     * Render the coin animation centered on the provided screen dimensions.
     * Convenience method for full-screen overlays.
     *
     * @param gfx GuiGraphics instance
     * @param screenWidth width of the screen
     * @param screenHeight height of the screen
     * @param mouseX not used currently
     * @param mouseY not used currently
     * @param partialTick not used currently
     */
    public void renderWithOverlay(GuiGraphics gfx, int screenWidth, int screenHeight,
                                   int mouseX, int mouseY, float partialTick) {
        // In DONE the dark overlay is still filled, but no coin is drawn on top.
        if (phase == Phase.IDLE) return;

        // Semi-transparent dark overlay
        gfx.fill(0, 0, screenWidth, screenHeight, 0xE0000000);

        // Center the coin
        if (centerX == 0 && centerY == 0) {
            // (0,0) counts as unset, so the center is taken once from the first screen size.
            // reset() keeps it, so a later resize does not recenter.
            setPosition(screenWidth / 2, screenHeight / 2);
        }

        render(gfx, mouseX, mouseY, partialTick);
    }

    // ========================================================================
    // UTILITY
    // ========================================================================

    /**
     * Reset the widget to idle state (for reuse).
     */
    public void reset() {
        // finalFace, the callback, the durations, the size and the position all survive a reset.
        this.phase = Phase.IDLE;
        this.displayFace = Face.HEADS;
        this.startTime = 0;
        this.holdStartTime = 0;
        this.lastToggleTime = 0;
    }

    /**
     * Immediately stop the animation and, if requested, fire the callback if not already done.
     */
    public void stop(boolean fireCallback) {
        // The callback fires only when the animation is interrupted mid-run. A finished run has
        // already fired it.
        if (phase != Phase.IDLE && phase != Phase.DONE) {
            if (fireCallback && onFinished != null) {
                onFinished.run();
            }
        }
        reset();
    }

    /**
     * Get the current phase.
     */
    public Phase getPhase() {
        return phase;
    }

    /**
     * Get the final face that this animation will land on.
     */
    public Face getFinalFace() {
        return finalFace;
    }

    /**
     * Get the currently displayed face.
     */
    public Face getDisplayFace() {
        return displayFace;
    }
}
