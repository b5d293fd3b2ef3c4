/*
 * Creates a trade listing from a name, description and icon item sent by the client. The server
 * handler records it in the level's TradeData under the sender's UUID and current name, broadcasts
 * the full listing set to every player, then sends the listing's preparation session only to the
 * creator. If createListing returns null, a warning is logged and nothing is sent to anyone.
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * ============================================================================
 * CREATE TRADE LISTING PACKET
 * ============================================================================
 * 
 * C2S packet for creating a new trade listing. Player specifies name,
 * description, and icon; the lister is sent the listing's preparation session.
 * 
 * ============================================================================
 */
public record CreateTradeListingC2S(
    String name,
    String description,
    ItemStack iconStack
) implements CustomPacketPayload {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    public static final CustomPacketPayload.Type<CreateTradeListingC2S> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("swells_marketplace", "create_trade_listing")
        );
    
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateTradeListingC2S> STREAM_CODEC =
        StreamCodec.of(CreateTradeListingC2S::encode, CreateTradeListingC2S::decode);
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Fields go out as name, description, then icon, and decode must read them in that same order.
     * writeUtf refuses strings longer than its limit, so a name over 64 or a description over 256
     * characters fails to encode on the client.
     */
    private static void encode(RegistryFriendlyByteBuf buf, CreateTradeListingC2S packet) {
        buf.writeUtf(packet.name, 64);
        buf.writeUtf(packet.description, 256);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, packet.iconStack);
    }
    
    /**
     * readUtf applies the same limits on the server, so a longer incoming string fails to decode
     * instead of reaching createListing. The optional item codec accepts an empty stack, so a
     * listing can be sent without an icon.
     */
    private static CreateTradeListingC2S decode(RegistryFriendlyByteBuf buf) {
        String name = buf.readUtf(64);
        String description = buf.readUtf(256);
        ItemStack iconStack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        return new CreateTradeListingC2S(name, description, iconStack);
    }
    
    public static void handle(CreateTradeListingC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                System.out.println("[TRADE_SERVER] CreateTradeListingC2S received from " + player.getName().getString());
                // isEmpty is checked first so that an empty icon logs EMPTY instead of its item.
                System.out.println("[TRADE_SERVER]   name='" + packet.name + "' desc='" + packet.description + "' icon=" + (packet.iconStack.isEmpty() ? "EMPTY" : packet.iconStack.getItem()));
                LOGGER.info("Player {} creating trade listing: {}", player.getName().getString(), packet.name);
                
                ServerLevel level = player.serverLevel();
                TradeData data = TradeData.get(level);
                
                // Create the listing
                TradeListing listing = data.createListing(
                    player.getUUID(),
                    player.getName().getString(),
                    packet.name,
                    packet.description,
                    packet.iconStack
                );
                
                // Broadcasting happens before the session send, so every player, the creator
                // included, receives the new listing before the creator gets its preparation
                // session.
                if (listing != null) {
                    System.out.println("[TRADE_SERVER] Listing created: id=" + listing.getListingId() + ", broadcasting...");
                    
                    // Broadcast updated listings to ALL players so everyone sees the new listing immediately
                    SyncTradeListingsS2C.broadcastToAll(level);
                    
                    // Send preparation session data to the creator
                    UUID prepSessionId = listing.getPreparationSessionId();
                    // Both the session id and the session are null-checked; if either is missing
                    // the listing still counts as created and is broadcast, but the creator
                    // receives no session sync.
                    if (prepSessionId != null) {
                        TradeSession prepSession = data.getSession(prepSessionId);
                        if (prepSession != null) {
                            System.out.println("[TRADE_SERVER] Sending preparation session to lister: " + prepSessionId);
                            SyncTradeSessionS2C.sendToPlayer(player, prepSession);
                        }
                    }
                    
                    System.out.println("[TRADE_SERVER] Broadcast complete");
                } else {
                    System.out.println("[TRADE_SERVER] Failed to create listing!");
                    LOGGER.warn("Failed to create listing for {}", player.getName().getString());
                }
            }
        });
    }
}
