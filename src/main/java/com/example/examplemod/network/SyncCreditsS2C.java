/*
 * Pushes the player's credit balance from server to client as one variable-length long and keeps
 * the latest value in a static client cache for GUI rendering. The handler runs on the game thread
 * and logs each arrival. It writes the cache only when the context has a player; otherwise it logs
 * a warning and the previous value stays. Until the first packet arrives, getCredits returns 0.
 */
package com.example.examplemod.network;

import com.mojang.logging.LogUtils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Synchronizes player's credit balance from server to client.
 * Server sends this packet to update the client-side credit display.
 * The client caches the credit value for GUI rendering.
 */
public record SyncCreditsS2C(long credits) implements CustomPacketPayload {

    private static final Logger LOGGER = LogUtils.getLogger();
    public static final Type<SyncCreditsS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_credits")
    );

    /**
     * VAR_LONG takes fewer bytes than a fixed eight-byte long for small non-negative balances;
     * negative values take its longest form.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncCreditsS2C> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_LONG, SyncCreditsS2C::credits,
        SyncCreditsS2C::new
    );

    @Override
    public Type<SyncCreditsS2C> type() {
        return TYPE;
    }

    public static void handle(SyncCreditsS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            LOGGER.info("SyncCreditsS2C.handle() called with credits={}", packet.credits());

            // Store credits in client-side cache
            if (context.player() != null) {
                // Each packet overwrites the cached value instead of adding to it, so the client
                // always shows the server's latest balance.
                ClientCreditsCache.setCredits(packet.credits());
                LOGGER.info("ClientCreditsCache updated with {} credits", packet.credits());
            } else {
                LOGGER.warn("Handle called but context.player() is null");
            }
        });
    }

    /**
     * Client-side cache for credit display
     */
    public static class ClientCreditsCache {
        /**
         * This is a static value shared across the whole client, and nothing in this class resets
         * it apart from the next packet.
         */
        private static long cachedCredits = 0L;

        public static void setCredits(long credits) {
            cachedCredits = credits;
        }

        public static long getCredits() {
            return cachedCredits;
        }
    }
}
