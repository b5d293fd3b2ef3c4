// Stand-in for RenderSystem (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.blaze3d.systems;

/**
 * Render state switches. The offscreen GuiGraphics always alpha-blends and paints in call order,
 * so these only record the state (readable by the renderer and tests).
 */
public final class RenderSystem {
    private static boolean blend;
    private static boolean depthTest = true;
    private static boolean defaultBlendFunc = true;

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { defaultBlendFunc = true; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }

    public static boolean isBlendEnabled() { return blend; }
    public static boolean isDepthTestEnabled() { return depthTest; }
    public static boolean isDefaultBlendFunc() { return defaultBlendFunc; }
}
