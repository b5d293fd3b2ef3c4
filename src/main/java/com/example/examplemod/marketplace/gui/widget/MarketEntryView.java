/*
 * Holds what the market GUI shows for one listing: stack, title, price, available quantity,
 * optional seller id and entry id. The shorter constructors take the title from the stack's hover
 * name, leave the seller null and the id empty. The one-argument form also sets price and quantity
 * to zero, so hasPrice returns false. Emptiness follows the stack alone.
 */
package com.example.examplemod.marketplace.gui.widget;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Minimal market entry view for GUI rendering.
 */
public class MarketEntryView {
    private final ItemStack displayStack;
    private final Component title;
    private final long price;
    private final int availableQty;
    private final UUID sellerId;
    private final String entryId;
    
    public MarketEntryView(
        ItemStack displayStack, 
        Component title, 
        long price, 
        int availableQty,
        UUID sellerId,
        String entryId
    ) {
        this.displayStack = displayStack;
        this.title = title;
        this.price = price;
        this.availableQty = availableQty;
        this.sellerId = sellerId;
        this.entryId = entryId;
    }
    
    public MarketEntryView(ItemStack displayStack, long price, int availableQty) {
        // displayStack must be non-null here because its hover name is read.
        this(displayStack, displayStack.getHoverName(), price, availableQty, null, "");
    }
    
    public MarketEntryView(ItemStack displayStack) {
        this(displayStack, 0, 0);
    }
    
    public ItemStack getDisplayStack() { return displayStack; }
    public Component getTitle() { return title; }
    public long getPrice() { return price; }
    public int getAvailableQty() { return availableQty; }
    /**
     * The seller is null when one of the shorter constructors was used, so it is wrapped in an
     * Optional.
     */
    public Optional<UUID> getSellerId() { return Optional.ofNullable(sellerId); }
    public String getEntryId() { return entryId; }
    public boolean hasPrice() { return price > 0; }
    public boolean isEmpty() { return displayStack.isEmpty(); }
}
