// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's items: slots 0-35 main (0-8 the hotbar), 36-39 armour, 40 offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int ARMOR_SIZE = 4;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(ARMOR_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + ARMOR_SIZE + 1;
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 0 || slot >= getContainerSize()) {
            throw new IndexOutOfBoundsException("Slot " + slot + " not in [0," + getContainerSize() + ")");
        }
        return slot < INVENTORY_SIZE ? items : slot < SLOT_OFFHAND ? armor : offhand;
    }

    private int indexIn(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? slot - INVENTORY_SIZE : 0;
    }

    @Override
    public ItemStack getItem(int slot) {
        return listFor(slot).get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        listFor(slot).set(indexIn(slot), stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            listFor(slot).set(indexIn(slot), ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    /** First main slot that is empty, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** First main slot holding the same item and components with room left, or -1. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)
                    && in.getCount() < Math.min(in.getMaxStackSize(), getMaxStackSize())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the stack into the main slots, topping up equal stacks first, then empty slots. The
     * given stack shrinks by what went in; true if anything went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot >= 0) {
                ItemStack in = items.get(slot);
                int put = Math.min(stack.getCount(), Math.min(in.getMaxStackSize(), getMaxStackSize()) - in.getCount());
                in.grow(put);
                stack.shrink(put);
                continue;
            }
            slot = getFreeSlot();
            if (slot < 0) {
                break;
            }
            items.set(slot, stack.split(Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()))));
        }
        boolean added = stack.getCount() < before;
        if (added) {
            setChanged();
        }
        return added;
    }

    /** Drops every stack into the level (on death) and empties the slots. */
    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                listFor(i).set(indexIn(i), ItemStack.EMPTY);
                player.drop(stack, true);
            }
        }
        setChanged();
    }

    /** Copies every slot from another inventory (same-size copy, stacks copied). */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) {
            listFor(i).set(indexIn(i), other.getItem(i).copy());
        }
        selected = other.selected;
        setChanged();
    }

    @Override
    public void setChanged() {
    }

    /** The non-empty slots as {Slot, Item} compounds. */
    public ListTag save(ListTag list, HolderLookup.Provider provider) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", i);
                entry.put("Item", stack.save(provider));
                list.add(entry);
            }
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider provider) {
        items.clear();
        armor.clear();
        offhand.clear();
        for (int n = 0; n < list.size(); n++) {
            CompoundTag entry = list.getCompound(n);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < getContainerSize()) {
                listFor(slot).set(indexIn(slot), ItemStack.parseOptional(provider, entry.getCompound("Item")));
            }
        }
        setChanged();
    }
}
