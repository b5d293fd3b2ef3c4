// Stand-in for NeoForge's IItemHandler (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of item stacks that can be inserted into and extracted from. */
public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; do not change it. */
    ItemStack getStackInSlot(int slot);

    /** Puts (part of) stack into the slot and gives back what did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount out of the slot. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
