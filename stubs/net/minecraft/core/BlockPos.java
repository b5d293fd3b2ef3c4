// Stand-in for Minecraft's BlockPos (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core;

/** The position of a block. */
public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
}
