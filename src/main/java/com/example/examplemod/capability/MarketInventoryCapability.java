package com.example.examplemod.capability;

import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.slf4j.Logger;

/**
 * Item handler with 54 slots by default, capped at 99 items per slot. It tracks a change counter
 * (version) and a flag that asks for merging of matching stacks.
 */
public class MarketInventoryCapability extends ItemStackHandler {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Default size; resized on load if the saved size differs
    public static final int DEFAULT_SIZE = 54;
    
    // Flag to track when inventory needs compression
    private boolean needsCompression = false;
    
    /**
     * Bumped on every mutating call and saved in NBT.
     */
    private int version = 0;
    
    public MarketInventoryCapability() {
        super(DEFAULT_SIZE);
    }
    
    public MarketInventoryCapability(int size) {
        super(size);
    }
    
    public int getVersion() {
        return version;
    }
    
    private void incrementVersion() {
        version++;
    }
    
    @Override
    public ItemStack getStackInSlot(int slot) {
        // Return the actual stack from the parent class to preserve any modifications
        return super.getStackInSlot(slot);
    }
    
    /**
     * Returns the live stored stack. Changing it alters the inventory without bumping version.
     */
    public ItemStack getStackInSlotRaw(int slot) {
        return super.getStackInSlot(slot);
    }
    
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack result = super.insertItem(slot, stack, simulate);
        // Counts as a change only when the returned remainder differs from the stack passed in,
        // that is, when something was accepted.
        if (!simulate && !result.equals(stack)) {
            // Mark that we need compression after this insertion
            needsCompression = true;
            incrementVersion();
        }
        return result;
    }
    
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) {
            return ItemStack.EMPTY;
        }
        
        validateSlotIndex(slot);
        
        ItemStack existing = this.stacks.get(slot);
        
        if (existing.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Bounded only by the stored count, not the item's max stack size. With 99 stored, asking
        // for 64 gives 64 and asking for 200 gives 99.
        int toExtract = Math.min(amount, existing.getCount());
        
        if (toExtract <= 0) {
            return ItemStack.EMPTY;
        }
        
        if (simulate) {
            ItemStack result = existing.copy();
            result.setCount(toExtract);
            return result;
        }
        
        // Extract the items
        ItemStack result = existing.copy();
        result.setCount(toExtract);
        
        // Shrinks the stored stack in place, and the slot becomes EMPTY once it reaches 0.
        existing.shrink(toExtract);
        
        if (existing.isEmpty()) {
            this.stacks.set(slot, ItemStack.EMPTY);
        }
        
        onContentsChanged(slot);
        // Mark that we need compression after this extraction
        needsCompression = true;
        incrementVersion();
        
        return result;
    }
    
    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        // Just set the stack normally without any compression
        super.setStackInSlot(slot, stack);
        // Runs on each merge step of compressStacks as well, so a single merge bumps version
        // twice.
        incrementVersion();
    }
    
    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        // Mark that we might need compression after this change
        needsCompression = true;
    }
    
    /**
     * Checks if the inventory needs compression
     * @return true if compression is needed
     */
    public boolean needsCompression() {
        return needsCompression;
    }
    
    /**
     * Compresses the inventory if needed
     */
    public void compressIfNeeded() {
        // Cleared before compressing. A merge calls setStackInSlot, which sets the flag again, so
        // the flag is true after any merge.
        if (needsCompression) {
            needsCompression = false;
            compressStacks();
        }
    }
    
    /**
     * Compresses the inventory, then inserts the item into the first slots that accept it.
     * @param stack The item to insert
     * @return The part of the item that did not fit
     */
    public ItemStack insertItem(ItemStack stack) {
        // Always compresses first, whatever the flag. The copy leaves the caller's stack
        // unchanged, and filling starts at slot 0.
        compressStacks();
        ItemStack remaining = stack.copy();
        for (int i = 0; i < getSlots(); i++) {
            remaining = insertItem(i, remaining, false);
            if (remaining.isEmpty()) {
                break;
            }
        }
        return remaining;
    }
    
    /**
     * Gets all non-empty stacks in the inventory
     * @return Array of non-empty ItemStacks
     */
    public ItemStack[] getNonEmptyStacks() {
        // The returned stacks are the stored instances, not copies.
        return stacks.stream()
            .filter(stack -> !stack.isEmpty())
            .toArray(ItemStack[]::new);
    }
    
    /**
     * Checks if an item can be inserted into the inventory
     * @param stack The item to check
     * @return true if the item can be inserted
     */
    public boolean canInsert(ItemStack stack) {
        // Simulate inserting the item to see if there's space
        ItemStack remaining = stack.copy();
        // Simulation only, with no compression first. It can report no space when
        // insertItem(ItemStack) would succeed after merging. An empty stack returns true when at
        // least one slot exists.
        for (int i = 0; i < getSlots(); i++) {
            remaining = insertItem(i, remaining, true);
            if (remaining.isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Compresses stacks in the inventory to optimize space usage.
     * Merges items with the same identity when possible.
     */
    public void compressStacks() {
        boolean modified = false;
        
        // Create a map to track stacks by their identity
        Map<String, List<Integer>> stacksByIdentity = new HashMap<>();
        
        // Group stacks by their identity
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = this.stacks.get(i);
            if (!stack.isEmpty()) {
                // Groups by identity key. The merge still requires isSameItemSameComponents, so
                // slots that share a key but differ in components stay separate.
                String identityKey = ItemStackIdentity.getIdentityKey(stack);
                stacksByIdentity.computeIfAbsent(identityKey, k -> new ArrayList<>()).add(i);
            }
        }
        
        // Merge stacks with the same identity
        for (List<Integer> slotIndices : stacksByIdentity.values()) {
            if (slotIndices.size() > 1) {
                // Try to merge stacks in these slots
                modified = mergeStackSlots(slotIndices) || modified;
            }
        }
    }
    
    /**
     * Attempts to merge stacks in the specified slots.
     * Returns true if any merging occurred.
     */
    private boolean mergeStackSlots(List<Integer> slotIndices) {
        boolean modified = false;
        
        // Sort slot indices to ensure consistent behavior
        slotIndices.sort(Integer::compareTo);
        
        // For each pair of slots, try to merge them
        for (int i = 0; i < slotIndices.size() - 1; i++) {
            int slot1 = slotIndices.get(i);
            ItemStack stack1 = this.stacks.get(slot1);
            
            // Skip if stack is empty
            if (stack1.isEmpty()) {
                continue;
            }
            
            // Try to merge with all subsequent slots
            for (int j = i + 1; j < slotIndices.size(); j++) {
                int slot2 = slotIndices.get(j);
                ItemStack stack2 = this.stacks.get(slot2);
                
                // Skip if stack is empty
                if (stack2.isEmpty()) {
                    continue;
                }
                
                // Check if the stacks are compatible for merging
                if (ItemStack.isSameItemSameComponents(stack1, stack2) && stack2.getCount() < getSlotLimit(slot2)) {
                    // Calculate how many items we can transfer
                    int transferable = Math.min(stack1.getCount(), getSlotLimit(slot2) - stack2.getCount());
                    
                    // Transfer items from stack1 to stack2
                    stack2.setCount(stack2.getCount() + transferable);
                    stack1.setCount(stack1.getCount() - transferable);
                    
                    // Update the slots
                    setStackInSlot(slot2, stack2);
                    setStackInSlot(slot1, stack1.isEmpty() ? ItemStack.EMPTY : stack1);
                    
                    modified = true;
                    
                    // If we've emptied stack1, we can stop merging it
                    if (stack1.isEmpty()) {
                        break;
                    }
                }
            }
        }
        
        return modified;
    }
    
    /**
     * Every slot holds up to 99.
     */
    @Override
    public int getSlotLimit(int slot) {
        // All stacks can hold up to 99 items
        return 99;
    }
    
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        // Custom serialization to use slot indices directly
        ListTag itemList = new ListTag();
        
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = this.stacks.get(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                // The slot index is stored so that gaps between items survive a reload.
                itemTag.putInt("Slot", i); // Store the actual slot index
                // Ensure we don't exceed 99 items when saving
                int safeCount = Math.min(stack.getCount(), 99);
                // Clamps the live stack too, so any count above 99 is lost in memory as well as on
                // disk.
                stack.setCount(safeCount);
                CompoundTag stackTag = (CompoundTag) stack.save(provider);
                itemTag.put("Item", stackTag);
                itemList.add(itemTag);
            }
        }
        
        CompoundTag tag = new CompoundTag();
        tag.put("Items", itemList);
        // Read on load to resize the handler before items are placed.
        tag.putInt("Size", getSlots());
        tag.putInt("Version", this.version);
        
        LOGGER.info("[MarketInventory] SAVING {} items to NBT", itemList.size());
        
        return tag;
    }
    
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        // Resize if needed
        int savedSize = nbt.getInt("Size");
        // A Size of 0 or a missing Size keeps the current slot count.
        if (savedSize > 0 && savedSize != getSlots()) {
            setSize(savedSize);
        }
        
        // Clear all slots before loading
        for (int i = 0; i < getSlots(); i++) {
            this.stacks.set(i, ItemStack.EMPTY);
        }
        
        // Load items
        ListTag itemList = nbt.getList("Items", Tag.TAG_COMPOUND);
        
        for (int i = 0; i < itemList.size(); i++) {
            CompoundTag itemTag = itemList.getCompound(i);
            int slot = itemTag.getInt("Slot");
            
            // Validate slot number
            if (slot >= 0 && slot < getSlots()) {
                CompoundTag stackTag = itemTag.getCompound("Item");
                // Stacks that fail to parse become EMPTY and are skipped.
                ItemStack stack = ItemStack.parse(provider, stackTag).orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    // Directly set in the stacks list
                    this.stacks.set(slot, stack);
                }
            }
        }
        
        // Load version after items are loaded
        this.version = nbt.getInt("Version");
        
        // Count loaded items for logging
        int loadedCount = 0;
        for (int i = 0; i < getSlots(); i++) {
            if (!this.stacks.get(i).isEmpty()) {
                loadedCount++;
            }
        }
        
        LOGGER.info("[MarketInventory] LOADED {} items from NBT", loadedCount);
    }
}
