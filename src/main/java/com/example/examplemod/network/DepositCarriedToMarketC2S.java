/*
 * Moves the stack the player is carrying in their open container menu into the player's market
 * inventory, as far as it fits, on the server thread. Only the part that did not fit stays
 * carried. After any change, the client gets a sync with the market inventory's non-empty slots.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;

import java.util.HashMap;

import net.minecraft.world.item.ItemStack;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent when the carried stack is released over the market icon: the server moves what fits into the
 * player's market inventory and leaves the remainder carried.
 */
public record DepositCarriedToMarketC2S() implements CustomPacketPayload {

    public static final Type<DepositCarriedToMarketC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "deposit_carried_to_market"));

    public static final StreamCodec<FriendlyByteBuf, DepositCarriedToMarketC2S> STREAM_CODEC = StreamCodec.unit(new DepositCarriedToMarketC2S());

    @Override
    public Type<DepositCarriedToMarketC2S> type() {
        return TYPE;
    }

    public static void handle(DepositCarriedToMarketC2S packet, IPayloadContext context) {
        // The work is queued onto the main server thread, so reading and changing the carried
        // stack happens there.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack carried = player.containerMenu.getCarried();
                if (carried.isEmpty()) return;
                var marketInv = MarketInventoryAttachment.getMarketInventory(player);
                // A copy is inserted, so the carried stack is untouched until setCarried. Example:
                // with 64 carried and 20 returned as leftover, 44 move to the market and 20 stay
                // carried.
                ItemStack leftover = marketInv.insertItem(carried.copy());
                // If nothing fit, the carried stack is kept and no sync is sent.
                if (leftover.getCount() == carried.getCount()) return;
                player.containerMenu.setCarried(leftover);

                // The sync map holds only occupied slots, keyed by slot index.
                var slotItems = new HashMap<Integer, ItemStack>();
                for (int i = 0; i < marketInv.getSlots(); i++) {
                    ItemStack s = marketInv.getStackInSlot(i);
                    if (!s.isEmpty()) {
                        slotItems.put(i, s);
                    }
                }
                PacketDistributor.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
            }
        });
    }
}
