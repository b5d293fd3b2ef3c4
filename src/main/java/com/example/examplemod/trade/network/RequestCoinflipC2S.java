/*
 * Client-to-server request to start a coinflip in the sender's trade. It carries no data, and the
 * server hands the sending player to TradeManager.requestCoinflip on the main thread.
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
 * C2S packet to request a coinflip.
 */
public record RequestCoinflipC2S() implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_coinflip");
    public static final CustomPacketPayload.Type<RequestCoinflipC2S> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Nothing is serialized; every instance decodes to an identical empty record.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestCoinflipC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> {},
            buf -> new RequestCoinflipC2S()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final RequestCoinflipC2S packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // All checks and the flip itself happen inside TradeManager, keyed only on the
                // requesting player.
                TradeManager.requestCoinflip(player);
            }
        });
    }
}
