/*
 * Client-to-server toggle for the sender's trade offer. A single boolean picks whether the handler
 * calls TradeManager.lockOffer or TradeManager.unlockOffer, and that call runs on the server
 * thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet to lock/unlock the player's offer.
 */
public record LockOfferC2S(boolean lock) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "lock_offer");
    public static final CustomPacketPayload.Type<LockOfferC2S> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * One boolean is written and read; true means lock and false means unlock.
     */
    public static final StreamCodec<FriendlyByteBuf, LockOfferC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeBoolean(pkt.lock),
            buf -> new LockOfferC2S(buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final LockOfferC2S packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The flag is used as sent; whether a lock or unlock is allowed in the current
                // trade state is left to TradeManager.
                if (packet.lock) {
                    TradeManager.lockOffer(player);
                } else {
                    TradeManager.unlockOffer(player);
                }
            }
        });
    }
}
