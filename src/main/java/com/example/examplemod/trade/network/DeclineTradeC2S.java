/*
 * Tells the server that a player declined the current trade. Nothing is encoded, since the packet
 * type is the whole message; handle passes the sending player to TradeManager.declineTrade.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeclineTradeC2S() implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "decline_trade");

    public static final Type<DeclineTradeC2S> TYPE = new Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, DeclineTradeC2S> CODEC = StreamCodec.of(
        (buf, pkt) -> {},
        buf -> new DeclineTradeC2S()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * enqueueWork moves the decline onto the main server thread, and the instanceof check skips
     * any sender that is not a server player.
     */
    public static void handle(DeclineTradeC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                TradeManager.declineTrade(sp);
            }
        });
    }
}
