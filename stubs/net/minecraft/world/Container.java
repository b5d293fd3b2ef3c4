// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to count items out of the slot. */
    ItemStack removeItem(int slot, int count);

    void setChanged();

    default int getMaxStackSize() {
        return 99;
    }
}
