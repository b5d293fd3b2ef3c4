/*
 * Moves a quantity of a deposited item from the player's market inventory into their main
 * inventory, picking the source slot by item registry id. The handler runs on the server thread
 * and takes the first market slot whose item id matches. It extracts the requested count, then
 * spreads it over matching partial stacks and then empty slots of the player's inventory. Whatever
 * does not fit is inserted back into the market inventory. A snapshot of all non-empty market
 * slots, with the inventory version, is then sent to the client.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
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
 * Withdraw items from deposited inventory directly to player's main inventory
 */
public record WithdrawMarketItemC2S(String itemId, int quantity) implements CustomPacketPayload {

    /**
     * Payload id used to route this packet between client and server.
     */
    public static final Type<WithdrawMarketItemC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "withdraw_market_item")
    );

    /**
     * The wire order is the item id string, then the quantity int, matching the record's component
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WithdrawMarketItemC2S> STREAM_CODEC = 
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            WithdrawMarketItemC2S::itemId,
            ByteBufCodecs.INT,
            WithdrawMarketItemC2S::quantity,
            WithdrawMarketItemC2S::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WithdrawMarketItemC2S packet, IPayloadContext context) {
        // Deferred to the server thread because payload handlers are invoked off the main thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;
            
            // Server-side only code
            if (player.level().isClientSide) return;
            
            try {
                // Get market inventory
                if (!MarketInventoryAttachment.hasMarketInventory(player)) {
                    return;
                }
                
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                
                // Find the slot with this item
                int slotIndex = -1;
                // Matching is on registry id only, so the first slot holding that item wins, even
                // when a later slot holds the same item with different components.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.isEmpty()) {
                        // Builds the id in namespace:path form, e.g. "minecraft:diamond", to
                        // compare with the id the client sent.
                        String stackItemId = ResourceLocation.fromNamespaceAndPath(
                            BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace(),
                            BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()
                        ).toString();
                        
                        if (stackItemId.equals(packet.itemId())) {
                            slotIndex = i;
                            break;
                        }
                    }
                }
                
                // No slot holds that id, so nothing is extracted and the player is asked to
                // refresh.
                if (slotIndex == -1) {
                    player.displayClientMessage(
                        Component.literal("Item not found in your deposited inventory! Please refresh.").withStyle(ChatFormatting.RED), 
                        true
                    );
                    return;
                }
                
                ItemStack item = marketInventory.getStackInSlot(slotIndex);
                
                // The quantity must lie in 1 to the slot's count; e.g. a slot of 32 accepts 1 to
                // 32, and anything else gets the Invalid quantity message.
                if (packet.quantity() > 0 && packet.quantity() <= item.getCount()) {
                    // Extract items from market inventory
                    ItemStack extracted = marketInventory.extractItem(slotIndex, packet.quantity(), false);
                    
                    // extractItem with simulate false really removes the items. An empty result
                    // means nothing was taken, so the handler stops before touching the main
                    // inventory.
                    if (extracted.isEmpty()) {
                        player.displayClientMessage(
                            Component.literal("Failed to withdraw item!").withStyle(ChatFormatting.RED), 
                            true
                        );
                        return;
                    }
                    
                    // Try to add to main inventory
                    Inventory mainInventory = player.getInventory();
                    // A copy is shrunk by the passes below while extracted keeps the amount
                    // originally taken.
                    ItemStack leftover = extracted.copy();
                    int inserted = 0;
                    
                    // Try to fill existing stacks first
                    for (int i = 0; i < mainInventory.getContainerSize(); i++) {
                        // The first pass tops up stacks with the same item and components.
                        // getContainerSize spans the whole vanilla Inventory, including armor and
                        // offhand slots. E.g. withdrawing 100 next to an existing stack of 50 with
                        // max 64 adds 14, leaving 86.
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
                        // The second pass puts at most one max-size stack in each empty slot;
                        // continuing the example, 86 becomes 64 in one empty slot and 22 in the
                        // next.
                        for (int i = 0; i < mainInventory.getContainerSize(); i++) {
                            ItemStack slot = mainInventory.getItem(i);
                            if (slot.isEmpty()) {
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
                        // returned is the part of the leftover that the market inventory could not
                        // take back.
                        ItemStack returned = marketInventory.insertItem(leftover);
                        if (!returned.isEmpty()) {
                            player.displayClientMessage(
                                Component.literal("Your inventory is full! " + returned.getCount() + " items remain in market inventory.").withStyle(ChatFormatting.YELLOW), 
                                true
                            );
                        } else if (inserted > 0) {
                            // Shown only when the market took back the whole leftover and at least
                            // one item reached the main inventory. When nothing was inserted and
                            // nothing was returned, no message is sent.
                            player.displayClientMessage(
                                Component.literal("Partially withdrawn: " + inserted + " items fit in inventory, " + leftover.getCount() + " remain.").withStyle(ChatFormatting.YELLOW), 
                                false
                            );
                        }
                    } else {
                        // Success - all items withdrawn
                        player.displayClientMessage(
                            Component.literal("✓ Withdrew " + inserted + "x " + item.getDisplayName().getString()).withStyle(ChatFormatting.GREEN), 
                            false
                        );
                    }
                    
                    // Send updated market inventory to client
                    Map<Integer, ItemStack> slotItems = new HashMap<>();
                    // Snapshot keyed by slot index with only non-empty slots, each copied so later
                    // inventory changes do not alter the packet's stacks. Sent on every path that
                    // got past extraction.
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
                // Exceptions are printed and reported to the sender; any extraction already done
                // is not reversed here.
                e.printStackTrace();
                player.displayClientMessage(
                    Component.literal("Failed to withdraw: " + e.getMessage()).withStyle(ChatFormatting.RED), 
                    true
                );
            }
        });
    }
}
