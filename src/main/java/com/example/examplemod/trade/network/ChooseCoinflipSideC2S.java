/*
 * Sends the side a player picks in a coinflip to the server as a single CoinSide value, then hands
 * the sender and that side to TradeManager.chooseCoinflipSide on the main server thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide choice)
        implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "choose_coinflip_side");

    public static final Type<ChooseCoinflipSideC2S> TYPE = new Type<>(ID);

    /**
     * writeEnum and readEnum transfer the constant's ordinal, not its name, so client and server
     * need the same CoinSide constants in the same order for a choice to arrive as the side that
     * was picked.
     */
    public static final StreamCodec<FriendlyByteBuf, ChooseCoinflipSideC2S> CODEC = StreamCodec.of(
        (buf, pkt) -> buf.writeEnum(pkt.choice),
        buf -> new ChooseCoinflipSideC2S(buf.readEnum(CoinFlipOverlayState.CoinSide.class))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Only a ServerPlayer sender is acted on, and the call is queued onto the main server thread
     * rather than run on the network thread.
     */
    public static void handle(ChooseCoinflipSideC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                TradeManager.chooseCoinflipSide(sp, packet.choice);
            }
        });
    }
}
