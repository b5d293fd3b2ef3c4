/*
 * Tells the server which of the sending player's offer entries to withdraw. The codec sends the
 * position as a 4-byte signed int and reads it back unchanged. handle defers to the server thread
 * and passes that player and the raw index to TradeManager.withdrawFromOffer.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload sent from client to server when player withdraws an item from their offer
 */
public record WithdrawFromOfferC2S(int offerIndex) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "swells_marketplace", "withdraw_from_offer");

    public static final CustomPacketPayload.Type<WithdrawFromOfferC2S> TYPE =
            new CustomPacketPayload.Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, WithdrawFromOfferC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The index is written as a full signed int, so negative or large values reach the
                // server exactly as sent.
                buf.writeInt(pkt.offerIndex);
            },
            buf -> new WithdrawFromOfferC2S(
                    buf.readInt()
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle the packet on the server
     */
    public static void handle(WithdrawFromOfferC2S packet, IPayloadContext ctx) {
        // Work is queued so that TradeManager runs on the server's main thread rather than in the
        // network callback.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Non-server players are ignored, and the index is forwarded without any bounds check.
            if (player instanceof ServerPlayer serverPlayer) {
                TradeManager.withdrawFromOffer(serverPlayer, packet.offerIndex);
            }
        });
    }
}
