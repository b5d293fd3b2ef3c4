/*
 * Client-to-server request to move a count of items from a slot into the player's trade offer. The
 * source is either the player inventory or the market inventory, chosen by fromMarketInventory.
 * The handler only dispatches to TradeManager.depositToOffer on the server thread, so all checks
 * on slot, count and trade state happen there.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet to deposit an item from inventory or market inventory to offer slot.
 */
public record DepositToOfferC2S(int slotIndex, int count, boolean fromMarketInventory) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "deposit_to_offer");
    public static final CustomPacketPayload.Type<DepositToOfferC2S> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Writes two fixed-width ints and a boolean. The reader must consume them in exactly this
     * order (slotIndex, count, flag), or the fields are swapped.
     */
    public static final StreamCodec<FriendlyByteBuf, DepositToOfferC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeInt(pkt.slotIndex);
                buf.writeInt(pkt.count);
                buf.writeBoolean(pkt.fromMarketInventory);
            },
            buf -> new DepositToOfferC2S(buf.readInt(), buf.readInt(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DepositToOfferC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Raw client values are forwarded unchecked; this handler does no validation of
                // its own.
                TradeManager.depositToOffer(
                        player,
                        packet.slotIndex,
                        packet.count,
                        packet.fromMarketInventory
                );
            }
        });
    }
}
