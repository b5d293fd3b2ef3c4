/*
 * Carries a client's acceptance of a pending coinflip to the server. The record has no fields, so
 * the codec writes and reads zero bytes and the packet type alone is the message; handle then
 * passes the sending player to TradeManager.acceptCoinflip.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AcceptCoinflipC2S() implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "accept_coinflip");

    public static final Type<AcceptCoinflipC2S> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, AcceptCoinflipC2S> CODEC = StreamCodec.of(
        (buf, pkt) -> {},
        buf -> new AcceptCoinflipC2S()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * enqueueWork runs the call on the main server thread instead of the network thread, and the
     * instanceof check drops the packet when the sender is not a server player.
     */
    public static void handle(AcceptCoinflipC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                TradeManager.acceptCoinflip(sp);
            }
        });
    }
}
