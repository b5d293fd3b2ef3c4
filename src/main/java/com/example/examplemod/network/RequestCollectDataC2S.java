/*
 * Replies to the sender with a SyncCollectDataS2C built from the level's PurchaseData and the
 * sender's UUID. The server thread builds the reply after confirming the sender is a server
 * player.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.PurchaseData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the server for the sender's purchases and sales to collect; it answers with SyncCollectDataS2C.
 */
public record RequestCollectDataC2S() implements CustomPacketPayload {

    public static final Type<RequestCollectDataC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_collect_data"));

    public static final StreamCodec<FriendlyByteBuf, RequestCollectDataC2S> STREAM_CODEC = StreamCodec.unit(new RequestCollectDataC2S());

    @Override
    public Type<RequestCollectDataC2S> type() {
        return TYPE;
    }

    public static void handle(RequestCollectDataC2S packet, IPayloadContext context) {
        // The work is queued onto the main server thread before PurchaseData is read, and a sender
        // that is not a server player gets no reply.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player,
                    new SyncCollectDataS2C(PurchaseData.get(player.serverLevel()), player.getUUID()));
            }
        });
    }
}
