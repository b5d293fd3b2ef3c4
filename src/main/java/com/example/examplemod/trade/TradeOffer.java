/*
 * Holds one party's escrowed items in a trade, merging identical items into entries that store a
 * single-count template plus a separate integer count. addItem and removeItem are refused while
 * the offer is locked, and collectAllItems rebuilds full stacks from the templates. Coinflip
 * acceptance and the lock are plain flags that callers set. save and load round-trip the owner,
 * flags and entries through NBT.
 */
package com.example.examplemod.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class TradeOffer {
    private final UUID ownerId;
    private final List<EscrowEntry> entries;
    private boolean coinflipAccepted;
    private boolean locked;
    
    public TradeOffer(UUID ownerId) {
        this.ownerId = ownerId;
        this.entries = new ArrayList<>();
        this.coinflipAccepted = false;
        this.locked = false;
    }
    
    private TradeOffer(UUID ownerId, List<EscrowEntry> entries, boolean coinflipAccepted, boolean locked) {
        this.ownerId = ownerId;
        this.entries = entries;
        this.coinflipAccepted = coinflipAccepted;
        this.locked = locked;
    }
    
    public UUID getOwnerId() { return ownerId; }
    /**
     * Copies the list but shares the entry objects, so addCount on a returned entry still changes
     * this offer.
     */
    public List<EscrowEntry> getEntries() { return new ArrayList<>(entries); }
    public boolean isCoinflipAccepted() { return coinflipAccepted; }
    public boolean isLocked() { return locked; }
    
    public void setCoinflipAccepted(boolean accepted) { this.coinflipAccepted = accepted; }
    public void setLocked(boolean locked) { this.locked = locked; }
    
    public boolean isEmpty() { return entries.isEmpty(); }
    
    public int getTotalItemCount() {
        // Sums counts across entries; for example, entries of 48 and 3 give 51.
        return entries.stream().mapToInt(EscrowEntry::getCount).sum();
    }
    
    public boolean addItem(ItemStack stack) {
        // Returns false and stores nothing when the offer is locked or the stack is empty.
        if (locked || stack.isEmpty()) return false;
        
        // Check if same item already exists (merge stacks)
        for (EscrowEntry entry : entries) {
            // Matching ignores count, so adding 16 and then 32 of the same item with the same
            // components gives one entry of 48; the input stack itself is never changed.
            if (ItemStack.isSameItemSameComponents(entry.getStack(), stack)) {
                entry.addCount(stack.getCount());
                return true;
            }
        }
        
        // Both the copy and the count are passed, and EscrowEntry cuts the copy down to a one-item
        // template.
        entries.add(new EscrowEntry(stack.copy(), stack.getCount()));
        return true;
    }
    
    public ItemStack removeItem(int index) {
        // A locked offer or an out-of-range index returns ItemStack.EMPTY and leaves entries
        // unchanged; a removal shifts later entries down by one index.
        if (locked || index < 0 || index >= entries.size()) return ItemStack.EMPTY;
        
        EscrowEntry entry = entries.remove(index);
        ItemStack result = entry.getStack().copy();
        // Merged counts are not capped here, so the returned count can be larger than the item's
        // usual stack size.
        result.setCount(entry.getCount());
        return result;
    }
    
    public List<ItemStack> collectAllItems() {
        List<ItemStack> items = new ArrayList<>();
        for (EscrowEntry entry : entries) {
            // Each stack is a fresh copy, so changing the returned stacks does not affect the
            // entries, and the entries stay in place.
            ItemStack stack = entry.getStack().copy();
            stack.setCount(entry.getCount());
            items.add(stack);
        }
        return items;
    }
    
    public void clear() {
        // Unlike addItem and removeItem, this ignores the locked flag.
        entries.clear();
    }
    
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // hasOwner records whether ownerId exists, so a null owner survives the round trip.
        tag.putBoolean("hasOwner", ownerId != null);
        if (ownerId != null) {
            tag.putUUID("ownerId", ownerId);
        }
        tag.putBoolean("coinflipAccepted", coinflipAccepted);
        tag.putBoolean("locked", locked);
        
        ListTag entriesList = new ListTag();
        for (EscrowEntry entry : entries) {
            entriesList.add(entry.save(registries));
        }
        tag.put("entries", entriesList);
        
        return tag;
    }
    
    public static TradeOffer load(CompoundTag tag, HolderLookup.Provider registries) {
        UUID ownerId = null;
        // Both the flag and the UUID are required; if either is missing the owner loads as null.
        if (tag.getBoolean("hasOwner") && tag.hasUUID("ownerId")) {
            ownerId = tag.getUUID("ownerId");
        }
        boolean coinflipAccepted = tag.getBoolean("coinflipAccepted");
        boolean locked = tag.getBoolean("locked");
        
        List<EscrowEntry> entries = new ArrayList<>();
        // getList with TAG_COMPOUND yields an empty list when the key is missing or holds another
        // type, which gives an offer with no entries.
        ListTag entriesList = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entriesList.size(); i++) {
            entries.add(EscrowEntry.load(entriesList.getCompound(i), registries));
        }
        
        return new TradeOffer(ownerId, entries, coinflipAccepted, locked);
    }
    
    /**
     * Keeps the item's identity apart from its quantity, so one entry can hold more than a single
     * stack's worth.
     */
    public static class EscrowEntry {
        private final ItemStack stack;
        private int count;
        
        public EscrowEntry(ItemStack stack, int count) {
            // copyWithCount(1) stores a one-item template, and the real quantity lives only in
            // count.
            this.stack = stack.copyWithCount(1);
            this.count = count;
        }
        
        public ItemStack getStack() { return stack; }
        public int getCount() { return count; }
        
        public void addCount(int amount) { this.count += amount; }
        
        public CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            // An empty template (an item that no longer parsed on load) cannot be encoded, so it is
            // left out and loads again as ItemStack.EMPTY.
            if (!stack.isEmpty()) {
                tag.put("stack", stack.save(registries));
            }
            tag.putInt("count", count);
            return tag;
        }
        
        public static EscrowEntry load(CompoundTag tag, HolderLookup.Provider registries) {
            ItemStack stack = ItemStack.parse(registries, tag.getCompound("stack")).orElse(ItemStack.EMPTY);
            int count = tag.getInt("count");
            return new EscrowEntry(stack, count);
        }
    }
}
