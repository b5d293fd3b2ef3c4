/*
 * Lets the lister of a trade session remove the joined buyer on the server. The handler checks
 * that the session exists and that the sender is its lister. It then returns the joiner's escrow
 * through TradeManager and asks TradeData to kick the buyer. On success it updates the lister's
 * session view, sends the kicked buyer a closed notice if they are online, and re-broadcasts
 * listings to everyone.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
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
 * Packet sent from client to server when lister kicks a buyer from a trade.
 * Server returns the joiner's escrow via TradeManager.returnJoinerEscrowWithLogging() before kicking.
 */
public record KickBuyerFromTradeC2S(UUID sessionId) implements CustomPacketPayload {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final CustomPacketPayload.Type<KickBuyerFromTradeC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "kick_buyer_from_trade"));

    /**
     * The payload holds only the session UUID.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, KickBuyerFromTradeC2S> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUUID(packet.sessionId);
            },
            (buf) -> new KickBuyerFromTradeC2S(buf.readUUID())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final KickBuyerFromTradeC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                System.out.println("[TRADE_SERVER] KickBuyerFromTradeC2S received from " + player.getName().getString() + " for session " + packet.sessionId);
                LOGGER.info("Player {} kicking buyer from session {}", player.getName().getString(), packet.sessionId);

                ServerLevel level = player.serverLevel();
                TradeData data = TradeData.get(level);

                // Get the session first to find the buyer
                TradeSession session = data.getSession(packet.sessionId);
                // An unknown session id is logged and ignored.
                if (session == null) {
                    System.out.println("[TRADE_SERVER] Kick failed: session not found");
                    LOGGER.warn("Session {} not found", packet.sessionId);
                    return;
                }

                // Verify player is the lister
                if (!session.getListerId().equals(player.getUUID())) {
                    System.out.println("[TRADE_SERVER] Kick failed: player is not the lister");
                    LOGGER.warn("Player {} tried to kick but is not the lister", player.getName().getString());
                    return;
                }

                // The buyer is resolved from the player list before the kick. getPlayer yields
                // null when that UUID is not online, and the null check below then skips the
                // closed notice.
                UUID buyerId = session.getJoinerId();
                ServerPlayer buyer = level.getServer().getPlayerList().getPlayer(buyerId);

                // Return the joiner's escrow
                TradeManager manager = TradeManager.get(level);
                // Escrow is returned before kickBuyer runs, so it is handed back whatever
                // kickBuyer later reports.
                manager.returnJoinerEscrowWithLogging(session, "kick");

                // Now kick the buyer
                boolean success = data.kickBuyer(packet.sessionId, player.getUUID());

                // On success there are three sends: the lister gets the session object held here,
                // the buyer gets a closed notice, and every player gets the refreshed listings.
                if (success) {
                    System.out.println("[TRADE_SERVER] Kick successful");

                    // Sync session to lister
                    SyncTradeSessionS2C.sendToPlayer(player, session);

                    // Notify the kicked buyer
                    if (buyer != null) {
                        // Closes the buyer's trade view with reason BUYER_KICKED and a message
                        // naming the lister; the cooldown it mentions is not applied in this
                        // handler.
                        SyncTradeSessionS2C.sendClosedToPlayer(buyer, packet.sessionId,
                            TradeSession.CloseReason.BUYER_KICKED,
                            "You were kicked by " + session.getListerName() + ". 5 minute cooldown.");
                    }

                    // Broadcast updated listings to all
                    SyncTradeListingsS2C.broadcastToAll(level);
                } else {
                    // A failed kick only prints to standard output; neither player is sent
                    // anything.
                    System.out.println("[TRADE_SERVER] Kick failed");
                }
            }
        });
    }
}
