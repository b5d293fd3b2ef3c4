/*
 * Client-to-server request for a fresh copy of all trade listings. It carries no data; the server
 * answers by sending SyncTradeListingsS2C to the requesting player only, unlike the broadcasts
 * other handlers use after listings change.
 */
package com.example.examplemod.trade.network;

import com.mojang.logging.LogUtils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Packet sent from client to server to request a sync of all available trade listings.
 */
public record RequestTradeListingsC2S() implements CustomPacketPayload {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final CustomPacketPayload.Type<RequestTradeListingsC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_trade_listings"));

    /**
     * Empty payload; the decoder ignores the buffer and returns a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTradeListingsC2S> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                // No data needed for this packet
            },
            (buf) -> new RequestTradeListingsC2S()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final RequestTradeListingsC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                LOGGER.debug("Player {} requesting trade listings", player.getName().getString());
                // Replies only to the sender, so other clients' listing views are not refreshed by
                // this request.
                SyncTradeListingsS2C.sendToPlayer(player);
            }
        });
    }
}
