// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.inventory;

/** Kinds of clicks on a menu slot (the stand-in handles PICKUP and QUICK_MOVE). */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
