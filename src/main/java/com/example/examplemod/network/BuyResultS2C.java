/*
 * A server-to-client result for a buy that failed outright or was only partly filled. The codec
 * carries six fields in declaration order. On the client thread, the handler prints either a
 * failure message or a two-line partial-fill notice. The meaning of availableQty depends on the
 * sender: BuyOrderC2S fills it with the order's remaining quantity on failures, and with the
 * quantity the buyer asked for on partial fills.
 */
package com.example.examplemod.network;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to client with the result of a buy order that failed or was only partially filled
 */
public record BuyResultS2C(
    String orderId,
    boolean success,
    String message,
    int availableQty,
    int actuallyPurchased,
    long actualCharges
) implements CustomPacketPayload {

    /**
     * The packet is identified by this type in the same namespace as the other market packets.
     */
    public static final Type<BuyResultS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "buy_result"));

    /**
     * Encoding order must match the record's component order: string, boolean, string, two
     * var-ints, then a var-long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyResultS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    BuyResultS2C::orderId,
                    ByteBufCodecs.BOOL,
                    BuyResultS2C::success,
                    ByteBufCodecs.STRING_UTF8,
                    BuyResultS2C::message,
                    ByteBufCodecs.VAR_INT,
                    BuyResultS2C::availableQty,
                    ByteBufCodecs.VAR_INT,
                    BuyResultS2C::actuallyPurchased,
                    ByteBufCodecs.VAR_LONG,
                    BuyResultS2C::actualCharges,
                    BuyResultS2C::new
            );

    @Override
    public Type<BuyResultS2C> type() {
        return TYPE;
    }

    /**
     * Messages are shown only when a player exists and its level is client-side, so the work does
     * nothing when no world is loaded.
     */
    public static void handle(final BuyResultS2C packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Any other combination prints nothing. For example, success with actuallyPurchased
            // equal to availableQty matches neither branch below.
            if (player != null && player.level().isClientSide) {
                // Show appropriate message to player
                if (!packet.success && packet.actuallyPurchased == 0) {
                    // Complete failure - nothing was purchased
                    player.displayClientMessage(Component.literal(packet.message)
                        .withStyle(ChatFormatting.RED), false);

                    // A failure for an order that had run out carries availableQty 0, so only the
                    // red message is shown.
                    if (packet.availableQty > 0) {
                        player.displayClientMessage(Component.literal("Available: " + packet.availableQty)
                            .withStyle(ChatFormatting.YELLOW), false);
                    }
                } else if (packet.actuallyPurchased > 0 && packet.actuallyPurchased < packet.availableQty) {
                    // Partial fulfillment - show informative message
                    player.displayClientMessage(Component.literal("Sorry, one of your purchase orders was not available")
                        .withStyle(ChatFormatting.YELLOW), false);
                    // For a partial fill from BuyOrderC2S, the fields are requested 10, bought 4,
                    // charged 4 times the price. The branch above matches because 0 < 4 < 10, and
                    // this line reports the 4 and the charge.
                    player.displayClientMessage(Component.literal("We filled " + packet.actuallyPurchased +
                        " instead and charged you " + packet.actualCharges + " credits")
                        .withStyle(ChatFormatting.GREEN), false);
                }
            }
        });
    }
}
