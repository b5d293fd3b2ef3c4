// Stand-in for RenderSystem (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.blaze3d.systems;

/**
 * Render state switches. The offscreen GuiGraphics always alpha-blends and paints in call order,
 * so these have nothing to switch.
 */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
}
