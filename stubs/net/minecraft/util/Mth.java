// Stand-in for Minecraft's Mth math helpers (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

}
