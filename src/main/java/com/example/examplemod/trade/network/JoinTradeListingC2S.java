/*
 * Handles a player's request to join an existing trade listing on the server. It looks up the
 * listing in the level's TradeData and asks TradeData to create a session for the requesting
 * player. On success it first re-broadcasts the listings to every player, then sends the new
 * session to both participants. Each step is logged to the SLF4J logger and also printed to
 * standard output.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Packet sent from client to server when a player wants to join a trade listing.
 */
public record JoinTradeListingC2S(UUID listingId) implements CustomPacketPayload {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The id is built inline; it must match the id the client registers for this payload.
     */
    public static final CustomPacketPayload.Type<JoinTradeListingC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "join_trade_listing"));

    /**
     * The only field is the listing UUID, written and read with the buffer's UUID helpers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JoinTradeListingC2S> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUUID(packet.listingId);
            },
            (buf) -> new JoinTradeListingC2S(buf.readUUID())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final JoinTradeListingC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                System.out.println("[TRADE_SERVER] JoinTradeListingC2S received from " + player.getName().getString() + " for listing " + packet.listingId);
                LOGGER.info("Player {} joining trade listing {}", player.getName().getString(), packet.listingId);

                ServerLevel level = player.serverLevel();
                TradeData data = TradeData.get(level);

                // Get the listing
                TradeListing listing = data.getListing(packet.listingId);
                // An unknown listing id ends the handler with only a warning; the client gets no
                // response.
                if (listing == null) {
                    System.out.println("[TRADE_SERVER] Listing not found: " + packet.listingId);
                    LOGGER.warn("Listing {} not found", packet.listingId);
                    return;
                }

                System.out.println("[TRADE_SERVER] Creating session for listing: " + listing.getName());

                // Create a session for this player to join
                TradeSession session = data.createSession(
                        listing,
                        player.getUUID(),
                        player.getName().getString()
                );

                // A null session means TradeData refused to create one. In that case nothing is
                // broadcast and the joining client receives no reply, only a server-side log
                // entry.
                if (session != null) {
                    System.out.println("[TRADE_SERVER] Session created: " + session.getSessionId());

                    // Broadcast updated listings
                    SyncTradeListingsS2C.broadcastToAll(level);

                    // Each online participant is sent the session carrying the other's market
                    // inventory, which the lister's "Buyer's Market Inventory" panel shows.
                    SyncTradeSessionS2C.sendToParticipants(session, level.getServer());
                } else {
                    System.out.println("[TRADE_SERVER] Failed to create session!");
                    LOGGER.warn("Failed to create session for listing {}", packet.listingId);
                }
            }
        });
    }
}
