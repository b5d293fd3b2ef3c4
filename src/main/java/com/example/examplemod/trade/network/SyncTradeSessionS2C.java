/*
 * Sends a snapshot of one trade session to a client, whose handler passes it to
 * TradeSessionClientCache.updateSession. The snapshot copies both sides' offer items, coinflip and
 * lock flags, the decline counters, the coinflip request and result, and the coin flip overlay
 * state. sendToParticipants builds one copy for each online participant, holding the other side's
 * non-empty market inventory slots. sendToPlayer uses buildSessionData, which leaves that
 * inventory empty. sendClosedToPlayer sends a stub in the CLOSED state that carries a message in
 * the joinerName field. Nullable values go over the wire as a presence flag followed by the value.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeOffer;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * S2C packet to sync trade session data to clients.
 */
public record SyncTradeSessionS2C(
        SessionData sessionData
) implements CustomPacketPayload {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    public static final Type<SyncTradeSessionS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_trade_session")
    );
    
    /**
     * encode and decode must keep the same field order; adding a SessionData component means
     * writing it and reading it back at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTradeSessionS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Only joinerId, coinflipRequesterId, coinflipResult and the overlay's requestedBy,
     * requestedTo, resultWinner and resultSide may be null, since each has a presence flag; a null
     * in any other field makes encoding fail.
     */
    private static void encode(RegistryFriendlyByteBuf buf, SyncTradeSessionS2C packet) {
        SessionData data = packet.sessionData;
        buf.writeUUID(data.sessionId);
        buf.writeUUID(data.listerId);
        buf.writeUtf(data.listerName, 64);
        
        // Joiner (optional)
        buf.writeBoolean(data.joinerId != null);
        if (data.joinerId != null) {
            buf.writeUUID(data.joinerId);
        }
        // joinerName is written even when there is no joiner, so it must be non-null. It also
        // carries sendClosedToPlayer's message, so it takes up to 256 characters.
        buf.writeUtf(data.joinerName, 256);
        
        // The state goes over by enum name, so the client's SessionState must have a constant with
        // the same name, or decode fails at valueOf.
        buf.writeUtf(data.state.name(), 32);
        // The decline counters are fixed four-byte ints, not VarInts, so decode must read them
        // with readInt.
        buf.writeInt(data.listerDeclineCount);
        buf.writeInt(data.maxDeclines);
        
        // Lister offer items
        buf.writeVarInt(data.listerOfferItems.size());
        for (var item : data.listerOfferItems) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item.stack);
            buf.writeInt(item.count);
        }
        buf.writeBoolean(data.listerCoinflipAccepted);
        buf.writeBoolean(data.listerOfferLocked);
        
        // Joiner offer items
        buf.writeVarInt(data.joinerOfferItems.size());
        for (var item : data.joinerOfferItems) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item.stack);
            buf.writeInt(item.count);
        }
        buf.writeBoolean(data.joinerCoinflipAccepted);
        buf.writeBoolean(data.joinerOfferLocked);
        
        // Coinflip data
        buf.writeBoolean(data.coinflipRequesterId != null);
        if (data.coinflipRequesterId != null) {
            buf.writeUUID(data.coinflipRequesterId);
        }
        // coinflipResult is a three-way Boolean: no flag means no result yet, otherwise a second
        // boolean follows; a result of false is sent as true then false.
        buf.writeBoolean(data.coinflipResult != null);
        if (data.coinflipResult != null) {
            buf.writeBoolean(data.coinflipResult);
        }
        
        // Coinflip overlay data
        CoinFlipOverlayData overlay = data.coinFlipOverlay;
        // overlay.status() has no presence flag, so it must be non-null; its name is limited to 32
        // characters.
        buf.writeUtf(overlay.status().name(), 32);
        buf.writeBoolean(overlay.requestedBy() != null);
        if (overlay.requestedBy() != null) {
            buf.writeUUID(overlay.requestedBy());
        }
        buf.writeBoolean(overlay.requestedTo() != null);
        if (overlay.requestedTo() != null) {
            buf.writeUUID(overlay.requestedTo());
        }
        buf.writeBoolean(overlay.resultWinner() != null);
        if (overlay.resultWinner() != null) {
            buf.writeUUID(overlay.resultWinner());
        }
        buf.writeBoolean(overlay.resultSide() != null);
        if (overlay.resultSide() != null) {
            // The side's name is limited to 16 characters, matching the readUtf(16) in decode.
            buf.writeUtf(overlay.resultSide().name(), 16);
        }
        
        // Opponent's market inventory
        buf.writeVarInt(data.opponentMarketInventory.size());
        for (ItemStack stack : data.opponentMarketInventory) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    }
    
    /**
     * Reads fields in exactly the order encode wrote them; a reordering on either side shifts
     * every later read.
     */
    private static SyncTradeSessionS2C decode(RegistryFriendlyByteBuf buf) {
        UUID sessionId = buf.readUUID();
        UUID listerId = buf.readUUID();
        String listerName = buf.readUtf(64);
        UUID joinerId = buf.readBoolean() ? buf.readUUID() : null;
        // Reads joinerName with the same 256 limit as encode, so the longer message in a closed
        // notice fits.
        String joinerName = buf.readUtf(256);
        // valueOf throws IllegalArgumentException for an unknown name, and nothing here catches
        // it, so decoding the whole packet fails.
        TradeSession.SessionState state = TradeSession.SessionState.valueOf(buf.readUtf(32));
        int listerDeclineCount = buf.readInt();
        int maxDeclines = buf.readInt();
        
        int listerItemCount = buf.readVarInt();
        List<OfferItem> listerItems = new ArrayList<>(listerItemCount);
        for (int i = 0; i < listerItemCount; i++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            int count = buf.readInt();
            listerItems.add(new OfferItem(stack, count));
        }
        boolean listerCoinflipAccepted = buf.readBoolean();
        boolean listerOfferLocked = buf.readBoolean();
        
        int joinerItemCount = buf.readVarInt();
        List<OfferItem> joinerItems = new ArrayList<>(joinerItemCount);
        for (int i = 0; i < joinerItemCount; i++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            int count = buf.readInt();
            joinerItems.add(new OfferItem(stack, count));
        }
        boolean joinerCoinflipAccepted = buf.readBoolean();
        boolean joinerOfferLocked = buf.readBoolean();
        
        UUID coinflipRequesterId = buf.readBoolean() ? buf.readUUID() : null;
        Boolean coinflipResult = buf.readBoolean() ? Boolean.valueOf(buf.readBoolean()) : null;
        
        // Coinflip overlay data
        CoinFlipOverlayState.Status overlayStatus;
        try {
            // An unknown overlay status falls back to NONE instead of failing, so the overlay then
            // reports isActive false.
            overlayStatus = CoinFlipOverlayState.Status.valueOf(buf.readUtf(32));
        } catch (IllegalArgumentException e) {
            overlayStatus = CoinFlipOverlayState.Status.NONE;
        }
        UUID overlayRequestedBy = buf.readBoolean() ? buf.readUUID() : null;
        UUID overlayRequestedTo = buf.readBoolean() ? buf.readUUID() : null;
        UUID overlayResultWinner = buf.readBoolean() ? buf.readUUID() : null;
        CoinFlipOverlayState.CoinSide overlayResultSide = null;
        if (buf.readBoolean()) {
            try {
                // The side name is read before valueOf runs, so its bytes are consumed even when
                // the name is unknown and becomes null, which keeps later reads aligned.
                overlayResultSide = CoinFlipOverlayState.CoinSide.valueOf(buf.readUtf(16));
            } catch (IllegalArgumentException e) {
                overlayResultSide = null;
            }
        }
        CoinFlipOverlayData coinFlipOverlay = new CoinFlipOverlayData(
                overlayStatus, overlayRequestedBy, overlayRequestedTo, overlayResultWinner, overlayResultSide);
        
        // Opponent's market inventory
        int opponentInvCount = buf.readVarInt();
        // Stacks are rebuilt in the order they were sent; positions match the compacted list, not
        // the original inventory slots.
        List<ItemStack> opponentMarketInventory = new ArrayList<>(opponentInvCount);
        for (int i = 0; i < opponentInvCount; i++) {
            opponentMarketInventory.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        }
        
        return new SyncTradeSessionS2C(new SessionData(
                sessionId, listerId, listerName, joinerId, joinerName,
                state, listerDeclineCount, maxDeclines,
                listerItems, listerCoinflipAccepted, listerOfferLocked,
                joinerItems, joinerCoinflipAccepted, joinerOfferLocked,
                coinflipRequesterId, coinflipResult,
                coinFlipOverlay, opponentMarketInventory
        ));
    }
    
    public static void handle(SyncTradeSessionS2C packet, IPayloadContext context) {
        // Runs on the client main thread instead of the network thread before updating the client
        // session cache.
        context.enqueueWork(() -> {
            LOGGER.info("Received trade session update: {} (state: {})", 
                    packet.sessionData.sessionId, packet.sessionData.state);
            // Update client-side session cache
            TradeSessionClientCache.updateSession(packet.sessionData);
        });
    }
    
    /**
     * Sends session data to a player who is part of the session.
     * The data carries no opponent market inventory.
     */
    public static void sendToPlayer(ServerPlayer player, TradeSession session) {
        // Uses buildSessionData, so the player receives an empty opponent market inventory.
        SessionData data = buildSessionData(session);
        PacketDistributor.sendToPlayer(player, new SyncTradeSessionS2C(data));
    }
    
    /**
     * Sends session data to both participants.
     * Each participant receives the opponent's market inventory.
     */
    public static void sendToParticipants(TradeSession session, MinecraftServer server) {
        // Get lister and joiner player objects if online
        ServerPlayer lister = server.getPlayerList().getPlayer(session.getListerId());
        // getPlayer returns null for an offline player, and joiner is also null while the session
        // has no joiner; each of the two sends below is skipped when its recipient is null.
        ServerPlayer joiner = session.getJoinerId() != null ? 
            server.getPlayerList().getPlayer(session.getJoinerId()) : null;
        
        // Send lister's data (including joiner's market inventory)
        if (lister != null) {
            // The lister's copy holds the joiner's inventory; if the joiner is absent or offline,
            // opponent is null and the list stays empty.
            SessionData listerData = buildSessionDataForPlayer(session, lister, joiner);
            PacketDistributor.sendToPlayer(lister, new SyncTradeSessionS2C(listerData));
        }
        
        // Send joiner's data (including lister's market inventory)
        if (joiner != null) {
            SessionData joinerData = buildSessionDataForPlayer(session, joiner, lister);
            PacketDistributor.sendToPlayer(joiner, new SyncTradeSessionS2C(joinerData));
        }
    }
    
    /**
     * Builds SessionData for a specific player, including their opponent's market inventory.
     */
    private static SessionData buildSessionDataForPlayer(TradeSession session, ServerPlayer recipient, ServerPlayer opponent) {
        // Build base session data
        List<OfferItem> listerItems = new ArrayList<>();
        // A missing offer gives an empty item list, and the matching coinflip and lock flags below
        // become false.
        if (session.getListerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getListerOffer().getEntries()) {
                listerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }
        
        List<OfferItem> joinerItems = new ArrayList<>();
        if (session.getJoinerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getJoinerOffer().getEntries()) {
                joinerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }
        
        boolean joinerCoinflipAccepted = session.getJoinerOffer() != null
                && session.getJoinerOffer().isCoinflipAccepted();
        boolean joinerOfferLocked = session.getJoinerOffer() != null
                && session.getJoinerOffer().isLocked();
        
        // Get opponent's market inventory
        List<ItemStack> opponentMarketInventory = new ArrayList<>();
        // Only non-empty slots are copied, so slot positions are lost: slots [A, empty, B] become
        // [A, B]; copy() keeps later changes to the live inventory out of the snapshot.
        if (opponent != null) {
            MarketInventoryCapability marketInv = 
                MarketInventoryAttachment.getMarketInventory(opponent);
            for (int i = 0; i < marketInv.getSlots(); i++) {
                ItemStack stack = marketInv.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    opponentMarketInventory.add(stack.copy());
                }
            }
        }
        
        // Arguments must follow SessionData's component order; the lister flags are computed
        // inline here, the same way as the joiner flags above.
        return new SessionData(
                session.getSessionId(),
                session.getListerId(),
                session.getListerName(),
                session.getJoinerId(),
                session.getJoinerName(),
                session.getState(),
                session.getListerDeclineCount(),
                session.getMaxDeclines(),
                listerItems,
                session.getListerOffer() != null && session.getListerOffer().isCoinflipAccepted(),
                session.getListerOffer() != null && session.getListerOffer().isLocked(),
                joinerItems,
                joinerCoinflipAccepted,
                joinerOfferLocked,
                session.getCoinflipRequesterId(),
                session.getCoinflipResult(),
                buildCoinFlipOverlayData(session),
                opponentMarketInventory
        );
    }
    
    /**
     * Builds CoinFlipOverlayData from the session's overlay state.
     */
    private static CoinFlipOverlayData buildCoinFlipOverlayData(TradeSession session) {
        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();
        // Copies the overlay's five fields into the record; encode then requires the status to be
        // non-null.
        return new CoinFlipOverlayData(
                overlay.getStatus(),
                overlay.getRequestedBy(),
                overlay.getRequestedTo(),
                overlay.getResultWinner(),
                overlay.getResultSide()
        );
    }
    
    /**
     * Builds SessionData from a TradeSession (without opponent market inventory).
     * Use buildSessionDataForPlayer for participant-specific data.
     */
    private static SessionData buildSessionData(TradeSession session) {
        // Repeats buildSessionDataForPlayer without the market inventory, so both builders need
        // the same change whenever SessionData changes.
        List<OfferItem> listerItems = new ArrayList<>();
        if (session.getListerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getListerOffer().getEntries()) {
                listerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }
        
        List<OfferItem> joinerItems = new ArrayList<>();
        if (session.getJoinerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getJoinerOffer().getEntries()) {
                joinerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }
        
        boolean joinerCoinflipAccepted = session.getJoinerOffer() != null
                && session.getJoinerOffer().isCoinflipAccepted();
        boolean joinerOfferLocked = session.getJoinerOffer() != null
                && session.getJoinerOffer().isLocked();
        
        return new SessionData(
                session.getSessionId(),
                session.getListerId(),
                session.getListerName(),
                session.getJoinerId(),
                session.getJoinerName(),
                session.getState(),
                session.getListerDeclineCount(),
                session.getMaxDeclines(),
                listerItems,
                session.getListerOffer() != null && session.getListerOffer().isCoinflipAccepted(),
                session.getListerOffer() != null && session.getListerOffer().isLocked(),
                joinerItems,
                joinerCoinflipAccepted,
                joinerOfferLocked,
                session.getCoinflipRequesterId(),
                session.getCoinflipResult(),
                buildCoinFlipOverlayData(session),
                List.of() // Empty opponent market inventory for non-participant-specific calls
        );
    }
    
    /**
     * Plain snapshot of a session as the client sees it; the list components must be non-null for
     * encode, and the three nullable components marked by presence flags in encode may be null.
     */
    public record SessionData(
            UUID sessionId,
            UUID listerId,
            String listerName,
            UUID joinerId,
            String joinerName,
            TradeSession.SessionState state,
            int listerDeclineCount,
            int maxDeclines,
            List<OfferItem> listerOfferItems,
            boolean listerCoinflipAccepted,
            boolean listerOfferLocked,
            List<OfferItem> joinerOfferItems,
            boolean joinerCoinflipAccepted,
            boolean joinerOfferLocked,
            UUID coinflipRequesterId,
            Boolean coinflipResult,
            CoinFlipOverlayData coinFlipOverlay,
            List<ItemStack> opponentMarketInventory
    ) {}
    
    /**
     * Coinflip overlay data for client sync.
     */
    public record CoinFlipOverlayData(
            CoinFlipOverlayState.Status status,
            UUID requestedBy,
            UUID requestedTo,
            UUID resultWinner,
            CoinFlipOverlayState.CoinSide resultSide
    ) {
        /**
         * Any status other than NONE counts as active, including the NONE fallback that decode
         * uses for unknown names.
         */
        public boolean isActive() {
            return status != CoinFlipOverlayState.Status.NONE;
        }
    }
    
    /**
     * Pairs an escrowed stack with the count held in escrow, which is encoded separately from the
     * stack.
     */
    public record OfferItem(ItemStack stack, int count) {}
    
    /**
     * Sends a closed session notification to a player.
     */
    public static void sendClosedToPlayer(ServerPlayer player, UUID sessionId, TradeSession.CloseReason reason, String message) {
        // The notice reuses the normal session payload: the player's own UUID fills both
        // participant ids, the message travels in joinerName, the decline counters are fixed at 0
        // and 3, and the offers, coinflip values and overlay are empty or NONE.
        System.out.println("[TRADE_SERVER] Sending closed session to " + player.getName().getString() + ": " + reason + " - " + message);
        
        // Create a minimal session data with CLOSED state for notification
        SessionData data = new SessionData(
            sessionId,
            player.getUUID(),
            player.getName().getString(),
            player.getUUID(),
            message,
            TradeSession.SessionState.CLOSED,
            0, 3,
            List.of(), //ListerItems
            false, false,
            List.of(), //JoinerItems
            false, false,
            null, null,  // coinflip
            new CoinFlipOverlayData(CoinFlipOverlayState.Status.NONE, null, null, null, null),
            List.of()  // opponentMarketInventory
        );
        
        // Only this player is notified; the session is not looked up or changed here.
        PacketDistributor.sendToPlayer(player, new SyncTradeSessionS2C(data));
    }
}
