/*
 * Lets a player cancel one of their own open trade listings by sending only its UUID. The server
 * handler checks that the listing exists, belongs to the sender and is still OPEN, returns any
 * escrow held in the listing's preparation session, closes the listing in the level's TradeData
 * and finally broadcasts the updated listings to every player.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeManager;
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
 * ============================================================================
 * CANCEL TRADE LISTING PACKET
 * ============================================================================
 * 
 * C2S packet for canceling an open trade listing.
 * 
 * ============================================================================
 */
public record CancelTradeListingC2S(UUID listingId) implements CustomPacketPayload {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    public static final CustomPacketPayload.Type<CancelTradeListingC2S> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("swells_marketplace", "cancel_trade_listing")
        );
    
    /**
     * The body is just the listing UUID, written and read as its two 64-bit halves, 16 bytes in
     * all.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelTradeListingC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, packet) -> buf.writeUUID(packet.listingId),
            buf -> new CancelTradeListingC2S(buf.readUUID())
        );
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(CancelTradeListingC2S packet, IPayloadContext context) {
        // Queued onto the main server thread so TradeData is read and changed there; each return
        // below ends only this queued task, not the handler.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                System.out.println("[TRADE_SERVER] CancelTradeListingC2S received from " 
                    + player.getName().getString() + " for listing " + packet.listingId);
                LOGGER.info("Player {} canceling trade listing {}", player.getName().getString(), packet.listingId);
                
                ServerLevel level = player.serverLevel();
                // The TradeData is taken from the sender's own server level, so the lookup, the
                // escrow return and the broadcast all use that level.
                TradeData data = TradeData.get(level);
                
                // Validate the listing exists and belongs to the player
                TradeListing listing = data.getListing(packet.listingId);
                // Each failed check logs and returns with nothing changed and nothing broadcast,
                // so a stale or unknown id leaves all listings as they were.
                if (listing == null) {
                    System.out.println("[TRADE_SERVER] Listing not found: " + packet.listingId);
                    LOGGER.warn("Listing {} not found", packet.listingId);
                    return;
                }
                // Ownership is decided by comparing UUIDs rather than display names, so only the
                // player recorded as lister can cancel, even after a name change.
                if (!listing.getListerId().equals(player.getUUID())) {
                    System.out.println("[TRADE_SERVER] Player doesn't own listing. Lister=" 
                        + listing.getListerId() + " Player=" + player.getUUID());
                    LOGGER.warn("Player {} tried to cancel listing they don't own", player.getName().getString());
                    return;
                }
                // Only the OPEN state can be cancelled; every other state is rejected here before
                // any escrow is touched.
                if (listing.getState() != TradeListing.ListingState.OPEN) {
                    System.out.println("[TRADE_SERVER] Cannot cancel - state is " + listing.getState());
                    LOGGER.warn("Cannot cancel listing {} - state is {}", packet.listingId, listing.getState());
                    return;
                }
                
                // The preparation session may hold the lister's escrow; it goes back before
                // closeListing drops that session.
                TradeSession prepSession = data.getSession(listing.getPreparationSessionId());
                // When no preparation session is found, no escrow is returned but the listing is
                // still closed and the broadcast still goes out.
                if (prepSession != null) {
                    TradeManager.get(level).returnAllEscrowWithLogging(prepSession, "listing_cancelled");
                }
                
                // Close the listing
                data.closeListing(packet.listingId);
                
                System.out.println("[TRADE_SERVER] Listing cancelled successfully, broadcasting...");
                
                // Broadcast updated listings to ALL players
                SyncTradeListingsS2C.broadcastToAll(level);
            }
        });
    }
}
