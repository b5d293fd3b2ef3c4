// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Makes a menu and names its screen (what ServerPlayer.openMenu takes). */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
