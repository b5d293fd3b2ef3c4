// Stand-in for Window (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.blaze3d.platform;

/** The offscreen window: a framebuffer size and a GUI scale (GUI size = framebuffer / scale). */
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
