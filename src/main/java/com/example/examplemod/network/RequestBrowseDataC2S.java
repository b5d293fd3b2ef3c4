/*
 * Replies to the sender alone with browse data built from the server level's MarketData. The reply
 * is sent on the server thread and only when the sender is a server player.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the server for the active sell orders; it answers the sender with SyncBrowseDataS2C.
 */
public record RequestBrowseDataC2S() implements CustomPacketPayload {

    public static final Type<RequestBrowseDataC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_browse_data"));

    public static final StreamCodec<FriendlyByteBuf, RequestBrowseDataC2S> STREAM_CODEC = StreamCodec.unit(new RequestBrowseDataC2S());

    @Override
    public Type<RequestBrowseDataC2S> type() {
        return TYPE;
    }

    public static void handle(RequestBrowseDataC2S packet, IPayloadContext context) {
        // The work is queued so MarketData is read on the main server thread rather than the
        // network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, new SyncBrowseDataS2C(MarketData.get(player.serverLevel())));
            }
        });
    }
}
