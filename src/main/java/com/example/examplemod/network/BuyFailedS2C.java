/*
 * A server-to-client payload that carries a single purchase-failure reason. When it arrives, the
 * handler queues work on the client's game thread. That work logs the reason, asks the server for
 * fresh browse data and a fresh credit balance, and stores the reason in a static cache along with
 * the current time. Readers of the cache get the reason back for five seconds after it was stored,
 * and null after that.
 */
package com.example.examplemod.network;

import com.mojang.logging.LogUtils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

public record BuyFailedS2C(String reason) implements CustomPacketPayload {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final CustomPacketPayload.Type<BuyFailedS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "buy_failed"));

    /**
     * The wire form is the reason alone, written as a UTF-8 string, so decoding rebuilds the
     * record through its single-field constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyFailedS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    BuyFailedS2C::reason,
                    BuyFailedS2C::new
            );

    @Override
    public CustomPacketPayload.Type<BuyFailedS2C> type() {
        return TYPE;
    }

    /**
     * The two refresh requests and the cache update run inside enqueueWork, so they happen on the
     * main client thread rather than the network thread that delivered the packet.
     */
    public static void handle(final BuyFailedS2C packet, final IPayloadContext context) {
        // Client-side handler - triggers automatic refresh when purchase fails
        context.enqueueWork(() -> {
            LOGGER.info("Buy failed: {}. Auto-refreshing market data...", packet.reason);

            // Request fresh market data to get current available items
            PacketDistributor.sendToServer(new RequestBrowseDataC2S());

            // Also request fresh credits
            PacketDistributor.sendToServer(new RequestCreditsC2S());

            // Cache the failure for UI display
            ClientBuyFailureCache.setLastFailure(packet.reason);
        });
    }

    /**
     * Client-side cache for buy failure notifications
     */
    public static class ClientBuyFailureCache {
        /**
         * Both fields are static, so every caller shares one slot. A newer failure overwrites the
         * older reason and restarts its timer.
         */
        private static String lastFailure = null;
        private static long failureTime = 0;

        public static void setLastFailure(String reason) {
            lastFailure = reason;
            failureTime = System.currentTimeMillis();
        }

        /**
         * Expiry is checked only when read. If a failure is stored at 1000 ms, a read at 6000
         * still returns it because the gap is exactly 5000, while a read at 6001 clears it and
         * returns null.
         */
        public static String getLastFailure() {
            // Clear after 5 seconds
            if (System.currentTimeMillis() - failureTime > 5000) {
                lastFailure = null;
            }
            return lastFailure;
        }

        /**
         * This drops the reason but leaves failureTime unchanged, which is harmless because a null
         * reason stays null until the next setLastFailure.
         */
        public static void clear() {
            lastFailure = null;
        }
    }
}
