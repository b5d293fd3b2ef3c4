/*
 * Withdraws items from one market inventory slot, chosen by index, into the player's main
 * inventory. On the server thread it checks the index against the market inventory size and the
 * quantity against that slot's count. It then extracts and fills matching stacks before empty ones
 * in the main storage list. Items that do not fit are inserted back into the market inventory. The
 * client receives a fresh snapshot of all non-empty market slots together with the inventory
 * version.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Withdraw items from a specific market inventory slot by slot index
 */
public record WithdrawMarketSlotC2S(int slotIndex, int quantity) implements CustomPacketPayload {

    /**
     * Payload id that keeps this packet apart from the id-based withdraw packet.
     */
    public static final Type<WithdrawMarketSlotC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "withdraw_market_slot")
    );

    /**
     * Encoded as two ints, slot index first and then quantity.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WithdrawMarketSlotC2S> STREAM_CODEC = 
        StreamCodec.composite(
            ByteBufCodecs.INT,
            WithdrawMarketSlotC2S::slotIndex,
            ByteBufCodecs.INT,
            WithdrawMarketSlotC2S::quantity,
            WithdrawMarketSlotC2S::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WithdrawMarketSlotC2S packet, IPayloadContext context) {
        // Deferred to the server thread because payload handlers are invoked off the main thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;
            
            if (player.level().isClientSide) return;
            
            try {
                // Get market inventory
                if (!MarketInventoryAttachment.hasMarketInventory(player)) {
                    // A player without the market attachment gets no reply at all.
                    return;
                }
                
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                
                // Validate slot index
                if (packet.slotIndex < 0 || packet.slotIndex >= marketInventory.getSlots()) {
                    // Rejects indexes outside 0 to getSlots() minus 1 before any slot access, e.g.
                    // -1 or a value equal to the slot count.
                    player.displayClientMessage(
                        Component.literal("Invalid slot index!").withStyle(ChatFormatting.RED), 
                        true
                    );
                    return;
                }
                
                // Get item at that exact slot
                ItemStack item = marketInventory.getStackInSlot(packet.slotIndex);
                // An empty slot has nothing to withdraw, so the handler stops before the quantity
                // check.
                if (item.isEmpty()) {
                    player.displayClientMessage(
                        Component.literal("No item in that slot!").withStyle(ChatFormatting.RED), 
                        true
                    );
                    return;
                }
                
                // The quantity must lie in 1 to the slot's count; e.g. a slot of 16 accepts 1 to
                // 16.
                if (packet.quantity > 0 && packet.quantity <= item.getCount()) {
                    // Extract items from market inventory
                    ItemStack extracted = marketInventory.extractItem(packet.slotIndex, packet.quantity, false);
                    
                    // An empty extraction result means nothing was removed, so the main inventory
                    // is left alone.
                    if (extracted.isEmpty()) {
                        player.displayClientMessage(
                            Component.literal("Failed to withdraw item!").withStyle(ChatFormatting.RED), 
                            true
                        );
                        return;
                    }
                    
                    // Try to add to main inventory
                    Inventory mainInventory = player.getInventory();
                    // A copy is shrunk by the passes below while extracted keeps the amount taken,
                    // which the success message uses.
                    ItemStack leftover = extracted.copy();
                    int inserted = 0;
                    
                    // Try to fill existing stacks first
                    for (int i = 0; i < mainInventory.items.size(); i++) {
                        // Iterates Inventory.items, the main storage list only, so armor and
                        // offhand slots are never filled here. E.g. 100 withdrawn beside a stack
                        // of 50 with max 64 adds 14, leaving 86.
                        ItemStack slot = mainInventory.getItem(i);
                        if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, leftover)) {
                            int space = slot.getMaxStackSize() - slot.getCount();
                            if (space > 0) {
                                int toAdd = Math.min(leftover.getCount(), space);
                                slot.grow(toAdd);
                                leftover.shrink(toAdd);
                                inserted += toAdd;
                                if (leftover.isEmpty()) break;
                            }
                        }
                    }
                    
                    // Try to place in empty slots
                    if (!leftover.isEmpty()) {
                        for (int i = 0; i < mainInventory.items.size(); i++) {
                            ItemStack slot = mainInventory.getItem(i);
                            if (slot.isEmpty()) {
                                // Each empty slot gets at most one max-size stack; continuing the
                                // example, 86 becomes 64 and then 22.
                                int toInsert = Math.min(leftover.getCount(), leftover.getMaxStackSize());
                                ItemStack toPlace = leftover.copy();
                                toPlace.setCount(toInsert);
                                mainInventory.setItem(i, toPlace);
                                leftover.shrink(toInsert);
                                inserted += toInsert;
                                if (leftover.isEmpty()) break;
                            }
                        }
                    }
                    
                    // If some items couldn't fit, put them back in market inventory
                    if (!leftover.isEmpty()) {
                        // Leftover goes back through insertItem; returned is whatever the market
                        // inventory could not take back.
                        ItemStack returned = marketInventory.insertItem(leftover);
                        if (!returned.isEmpty()) {
                            player.displayClientMessage(
                                Component.literal("Your inventory is full! " + returned.getCount() + " items remain in market inventory.").withStyle(ChatFormatting.YELLOW), 
                                true
                            );
                        } else if (inserted > 0) {
                            // Shown only when the market took back all the leftover and some items
                            // reached the main inventory; with nothing inserted and nothing
                            // returned, no message is sent.
                            player.displayClientMessage(
                                Component.literal("Partially withdrawn: " + inserted + " items fit in inventory, " + leftover.getCount() + " remain.").withStyle(ChatFormatting.YELLOW), 
                                false
                            );
                        }
                    } else {
                        // Success - all items withdrawn
                        player.displayClientMessage(
                            Component.literal("✓ Withdrew " + inserted + "x " + extracted.getDisplayName().getString()).withStyle(ChatFormatting.GREEN), 
                            false
                        );
                    }
                    
                    // Send updated market inventory to client
                    Map<Integer, ItemStack> slotItems = new HashMap<>();
                    // Snapshot of non-empty slots keyed by index, with copied stacks and the
                    // current inventory version.
                    for (int i = 0; i < marketInventory.getSlots(); i++) {
                        ItemStack stack = marketInventory.getStackInSlot(i);
                        if (!stack.isEmpty()) {
                            slotItems.put(i, stack.copy());
                        }
                    }
                    PacketDistributor.sendToPlayer((ServerPlayer) player, 
                        new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                } else {
                    player.displayClientMessage(
                        Component.literal("Invalid quantity!").withStyle(ChatFormatting.RED), 
                        true
                    );
                }
                
            } catch (Exception e) {
                // Exceptions are printed and reported to the sender; an extraction already done is
                // not reversed here.
                e.printStackTrace();
                player.displayClientMessage(
                    Component.literal("Failed to withdraw: " + e.getMessage()).withStyle(ChatFormatting.RED), 
                    true
                );
            }
        });
    }
}
