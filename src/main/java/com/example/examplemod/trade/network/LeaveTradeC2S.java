/*
 * Client-to-server signal that the player wants to leave or cancel their current trade. It carries
 * no data, and the server works out which trade is meant by calling TradeManager.leaveTrade with
 * the sending player.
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
 * C2S packet to leave/cancel the current trade.
 */
public record LeaveTradeC2S() implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "leave_trade");
    public static final CustomPacketPayload.Type<LeaveTradeC2S> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Empty payload: the encoder writes nothing and the decoder builds a fresh record without
     * reading from the buffer.
     */
    public static final StreamCodec<FriendlyByteBuf, LeaveTradeC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> {},
            buf -> new LeaveTradeC2S()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final LeaveTradeC2S packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Only the sending player is passed on; everything else is decided inside
                // TradeManager.
                TradeManager.leaveTrade(player);
            }
        });
    }
}
