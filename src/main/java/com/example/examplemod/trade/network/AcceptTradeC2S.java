/*
 * Carries a client's acceptance of the current trade to the server. With no fields, the codec
 * sends an empty body and the packet type is the whole message; handle passes the sending player
 * to TradeManager.acceptTrade.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AcceptTradeC2S() implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "accept_trade");

    public static final Type<AcceptTradeC2S> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, AcceptTradeC2S> CODEC = StreamCodec.of(
        (buf, pkt) -> {},
        buf -> new AcceptTradeC2S()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The call runs later on the main server thread through enqueueWork, and only when the
     * context's player is a ServerPlayer; otherwise the packet is silently ignored.
     */
    public static void handle(AcceptTradeC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                TradeManager.acceptTrade(sp);
            }
        });
    }
}
