/*
 * Moves the whole stack in one player inventory slot into the player's market inventory on the
 * server, leaves whatever does not fit in that slot, and sends the updated market inventory back
 * to the client. The record carries only the slot index. The handler runs on the server thread and
 * checks three things before changing anything: the slot is in range, the stack is not empty, and
 * the market attachment exists. The inventory is written and a sync is sent only when at least one
 * item actually moved.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.mojang.logging.LogUtils;

import java.util.HashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * C2S packet to deposit the full stack from a player inventory slot into market inventory.
 * If the full stack doesn't fit, returns leftover items to the player slot.
 */
public record DepositPlayerSlotToMarketC2S(int playerSlot) implements CustomPacketPayload {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The namespace and path form the payload id, so the client and server must register this type
     * under the same id for the packet to be routed.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "deposit_player_slot_to_market");
    public static final CustomPacketPayload.Type<DepositPlayerSlotToMarketC2S> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * The payload is a single var-int slot index, read back into the record constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, DepositPlayerSlotToMarketC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DepositPlayerSlotToMarketC2S::playerSlot,
            DepositPlayerSlotToMarketC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DepositPlayerSlotToMarketC2S packet, final IPayloadContext ctx) {
        // Queued onto the main server thread so that inventory and attachment access does not run
        // on the network thread that decoded the packet.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                int slot = packet.playerSlot();
                // Only indices 0 through getContainerSize() - 1 pass; a negative or too-large
                // index from the client is logged and dropped with no reply.
                if (slot < 0 || slot >= player.getInventory().getContainerSize()) {
                    LOGGER.warn("Invalid slot {} from player {}", slot, player.getName().getString());
                    return;
                }

                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.isEmpty()) {
                    return;
                }

                if (!MarketInventoryAttachment.hasMarketInventory(player)) {
                    LOGGER.warn("Player {} has no market inventory", player.getName().getString());
                    return;
                }

                // The market inventory gets a copy, so the player's stack keeps its original count
                // for the deposited calculation below.
                var marketInv = MarketInventoryAttachment.getMarketInventory(player);

                // Try to insert the full stack into market inventory
                ItemStack leftover = marketInv.insertItem(stack.copy());

                // Calculate how much was deposited
                int deposited = stack.getCount() - leftover.getCount();

                // Worked case: a stack of 64 with a leftover of 14 gives deposited = 50, and the
                // slot is set to the 14 that remain. A full fit leaves an empty leftover, which
                // clears the slot. If nothing fits, deposited is 0, so neither inventory is
                // touched and no sync is sent.
                if (deposited > 0) {
                    // Some or all items were deposited - update player's inventory
                    player.getInventory().setItem(slot, leftover);
                    // Marks the player inventory as modified after the slot was replaced.
                    player.getInventory().setChanged();

                    LOGGER.info("Player {} deposited {}x {} from slot {} to market inventory",
                            player.getName().getString(), deposited, stack.getItem().getDescriptionId(), slot);

                    // Sync updated market inventory to client
                    var slotItems = new HashMap<Integer, ItemStack>();
                    // Collects only non-empty market slots, keyed by their slot index, so the sync
                    // map holds no entries for empty slots.
                    for (int i = 0; i < marketInv.getSlots(); i++) {
                        ItemStack s = marketInv.getStackInSlot(i);
                        if (!s.isEmpty()) {
                            slotItems.put(i, s);
                        }
                    }
                    PacketDistributor.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
                }
            }
        });
    }
}
