/*
 * Adds one line to the client's trade session chat: the payload carries the sender's name, the
 * text and a timestamp. The client handler appends all three to TradeSessionClientCache on the
 * main thread.
 */
package com.example.examplemod.trade.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C packet appending a chat message to the client's trade session chat.
 */
public record TradeChatAppendS2C(String senderName, String message, long timestamp) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "trade_chat_append");
    public static final Type<TradeChatAppendS2C> TYPE = new Type<>(ID);

    /**
     * Writes name, message and timestamp in that order; strings over 64 or 200 characters fail to
     * encode, and the reader uses the same limits.
     */
    public static final StreamCodec<FriendlyByteBuf, TradeChatAppendS2C> CODEC =
        StreamCodec.of((buf, pkt) -> {
            buf.writeUtf(pkt.senderName, 64);
            buf.writeUtf(pkt.message, 200);
            buf.writeLong(pkt.timestamp);
        }, buf -> new TradeChatAppendS2C(buf.readUtf(64), buf.readUtf(200), buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradeChatAppendS2C packet, IPayloadContext ctx) {
        // Deferred to the client main thread so that the cache is not changed from the network
        // thread.
        ctx.enqueueWork(() -> {
            System.out.println("[TRADE_CLIENT] Received chat message from " + packet.senderName + ": " + packet.message);
            TradeSessionClientCache.appendChatMessage(packet.senderName, packet.message, packet.timestamp);
        });
    }
}
