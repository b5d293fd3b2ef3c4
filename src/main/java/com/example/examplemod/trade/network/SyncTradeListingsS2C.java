/*
 * Carries the open trade listings from the server to one client, as each player should see them.
 * buildListingDataForPlayer reads every open listing from the level's TradeData and adds that
 * player's ban flag and remaining ban time. sendToPlayer and broadcastToAll then send the result
 * through PacketDistributor. On the client, handle turns each record into a
 * TradeTab.TradeListingEntry and passes the full list to TradeTab.updateListings. encode and
 * decode must handle the same fields in the same order, or every field after the first mismatch is
 * read wrongly.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.marketplace.gui.TradeTab;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * S2C packet syncing the open trade listings to a client.
 * Lock and ban state are computed for the receiving player.
 */
public record SyncTradeListingsS2C(
        List<ListingData> listings
) implements CustomPacketPayload {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Identifies this payload type on the wire by the namespace and path given here, so sender and
     * receiver must build the same location.
     */
    public static final Type<SyncTradeListingsS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_trade_listings")
    );
    
    /**
     * Routes both directions through encode and decode, so a field added to ListingData has to be
     * added to both methods at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTradeListingsS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    private static void encode(RegistryFriendlyByteBuf buf, SyncTradeListingsS2C packet) {
        // Sends the count first as a VarInt so that decode knows how many records follow, for
        // example 3 and then three records; an empty list sends only 0.
        buf.writeVarInt(packet.listings.size());
        for (var listing : packet.listings) {
            buf.writeUUID(listing.listingId);
            buf.writeUUID(listing.listerId);
            // writeUtf rejects strings longer than its limit, so names over 64 characters or
            // descriptions over 256 fail to encode; decode uses the same limits.
            buf.writeUtf(listing.listerName, 64);
            buf.writeUtf(listing.name, 64);
            buf.writeUtf(listing.description, 256);
            // Uses the optional codec because a listing's icon may be an empty stack, which the
            // non-optional ItemStack codec does not accept.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, listing.iconStack);
            // The remaining time is a value taken at build time; nothing here counts it down once
            // it reaches the client.
            buf.writeLong(listing.remainingTimeMs);
            buf.writeBoolean(listing.isLocked);
            buf.writeBoolean(listing.isBannedForPlayer);
            buf.writeLong(listing.banRemainingMs);
        }
    }
    
    private static SyncTradeListingsS2C decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Sizes the list to the received count, since exactly that many records are read.
        List<ListingData> listings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID listingId = buf.readUUID();
            UUID listerId = buf.readUUID();
            String listerName = buf.readUtf(64);
            String name = buf.readUtf(64);
            String description = buf.readUtf(256);
            ItemStack iconStack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            long remainingTimeMs = buf.readLong();
            boolean isLocked = buf.readBoolean();
            boolean isBannedForPlayer = buf.readBoolean();
            long banRemainingMs = buf.readLong();
            listings.add(new ListingData(listingId, listerId, listerName, name, description, 
                    iconStack, remainingTimeMs, isLocked, isBannedForPlayer, banRemainingMs));
        }
        return new SyncTradeListingsS2C(listings);
    }
    
    public static void handle(SyncTradeListingsS2C packet, IPayloadContext context) {
        // Defers the work to the client main thread because the payload arrives on the network
        // thread, and TradeTab state is touched below.
        context.enqueueWork(() -> {
            LOGGER.info("[TRADE_UI] Received SyncTradeListingsS2C with {} listings", packet.listings.size());
            for (var data : packet.listings) {
                LOGGER.info("[TRADE_UI]   - Listing: id={} name='{}' lister={} locked={} banned={}", 
                        data.listingId, data.name, data.listerName, data.isLocked, data.isBannedForPlayer);
            }
            // Convert packet data to TradeTab entries and update client cache
            List<TradeTab.TradeListingEntry> entries = new ArrayList<>();
            // Copies the fields one by one in constructor order, so the order of
            // TradeListingEntry's parameters must match this call.
            for (var data : packet.listings) {
                entries.add(new TradeTab.TradeListingEntry(
                        data.listingId,
                        data.listerId,
                        data.listerName,
                        data.name,
                        data.description,
                        data.iconStack,
                        data.remainingTimeMs,
                        data.isLocked,
                        data.isBannedForPlayer,
                        data.banRemainingMs
                ));
            }
            // Each packet holds every open listing rather than only the changes, so the whole
            // converted list is handed over at once.
            TradeTab.updateListings(entries);
            LOGGER.info("[TRADE_UI] Cache updated, new size={}", entries.size());
        });
    }
    
    /**
     * Sends all listings to a player.
     */
    public static void sendToPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Reads listings from the TradeData attached to the player's current level.
        TradeData data = TradeData.get(level);
        List<ListingData> listingData = buildListingDataForPlayer(data, player.getUUID());
        System.out.println("[TRADE_SERVER] Sending " + listingData.size() + " listings to " + player.getName().getString());
        PacketDistributor.sendToPlayer(player, new SyncTradeListingsS2C(listingData));
    }
    
    /**
     * Broadcasts all listings to all players.
     */
    public static void broadcastToAll(ServerLevel level) {
        TradeData data = TradeData.get(level);
        System.out.println("[TRADE_SERVER] Broadcasting listings to all players");
        // Builds a separate list for each online player because the ban fields depend on who
        // receives them: if player A is banned from a listing and B is not, the same listing is
        // sent with isBannedForPlayer true to A and false to B.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            List<ListingData> listingData = buildListingDataForPlayer(data, player.getUUID());
            System.out.println("[TRADE_SERVER] Sending " + listingData.size() + " listings to " + player.getName().getString());
            PacketDistributor.sendToPlayer(player, new SyncTradeListingsS2C(listingData));
        }
    }
    
    private static List<ListingData> buildListingDataForPlayer(TradeData data, UUID playerId) {
        List<ListingData> result = new ArrayList<>();
        // Only open listings are included; isLocked applies to the whole listing, while isBanned
        // and getRemainingBanTimeMs are asked for this player's UUID.
        for (TradeListing listing : data.getOpenListings()) {
            boolean isLocked = listing.isLocked();
            boolean isBanned = listing.isBanned(playerId);
            long banRemainingMs = listing.getRemainingBanTimeMs(playerId);
            result.add(new ListingData(
                    listing.getListingId(),
                    listing.getListerId(),
                    listing.getListerName(),
                    listing.getName(),
                    listing.getDescription(),
                    listing.getIconStack(),
                    listing.getRemainingTimeMs(),
                    isLocked,
                    isBanned,
                    banRemainingMs
            ));
        }
        // Returns an empty list when there are no open listings, which encodes as a count of 0.
        return result;
    }
    
    /**
     * Listing data for sync to client.
     */
    public record ListingData(
            UUID listingId,
            UUID listerId,
            String listerName,
            String name,
            String description,
            ItemStack iconStack,
            long remainingTimeMs,
            boolean isLocked,
            boolean isBannedForPlayer,
            long banRemainingMs
    ) {}
}
