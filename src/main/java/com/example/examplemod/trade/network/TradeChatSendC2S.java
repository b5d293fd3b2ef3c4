/*
 * Carries one trade-chat message from client to server. The codec writes the text as a UTF string
 * capped at 200 and reads it back with the same cap. handle then defers to the server thread,
 * where TradeManager.sendChatMessage receives the sending player and the text.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload sent from client to server when player sends a chat message
 */
public record TradeChatSendC2S(String message) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "swells_marketplace", "trade_chat_send");

    public static final CustomPacketPayload.Type<TradeChatSendC2S> TYPE =
            new CustomPacketPayload.Type<>(ID);

    public static final StreamCodec<FriendlyByteBuf, TradeChatSendC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The 200 limit here must match the one in readUtf below, so any text that encodes
                // also decodes.
                buf.writeUtf(pkt.message, 200);
            },
            buf -> new TradeChatSendC2S(
                    buf.readUtf(200)
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle the packet on the server
     */
    public static void handle(TradeChatSendC2S packet, IPayloadContext ctx) {
        // The handler's caller may not be on the main thread, so TradeManager is reached only
        // through enqueued work.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Only a ServerPlayer sender is forwarded; any other player type drops the message
            // silently.
            if (player instanceof ServerPlayer serverPlayer) {
                TradeManager.sendChatMessage(serverPlayer, packet.message);
            }
        });
    }
}
