// Stand-in for MenuAccess (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen that shows a container menu. */
public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
