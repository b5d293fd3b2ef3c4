/*
 * Reads the sender's balance from the level's CreditsManager by player UUID and sends it back in a
 * SyncCreditsS2C. The server thread handles the request, and only for a server player.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the server for the sender's credit balance; it answers with SyncCreditsS2C.
 */
public record RequestCreditsC2S() implements CustomPacketPayload {

    public static final Type<RequestCreditsC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_credits"));

    public static final StreamCodec<FriendlyByteBuf, RequestCreditsC2S> STREAM_CODEC = StreamCodec.unit(new RequestCreditsC2S());

    @Override
    public Type<RequestCreditsC2S> type() {
        return TYPE;
    }

    public static void handle(RequestCreditsC2S packet, IPayloadContext context) {
        // The work is queued onto the main server thread, so the balance is read there. A sender
        // that is not a server player gets no reply.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                long credits = CreditsManager.get(player.serverLevel()).getCredits(player.getUUID());
                PacketDistributor.sendToPlayer(player, new SyncCreditsS2C(credits));
            }
        });
    }
}
