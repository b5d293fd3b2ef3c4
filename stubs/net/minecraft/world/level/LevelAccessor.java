// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.level;

/** What block events hand out as their level; Level implements it. */
public interface LevelAccessor {
    boolean isClientSide();
}
