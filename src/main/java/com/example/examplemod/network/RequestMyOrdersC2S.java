/*
 * Answers a client's request for its own orders. On the game thread the handler resolves the
 * sender's server and the ServerLevel for the dimension the player is in, loads MarketData for
 * that level, and takes the player's orders by UUID. Orders whose remaining quantity is zero or
 * less are dropped. The rest go back to the same player as a SyncMyOrdersS2C, which serializes
 * them to NBT.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Request from client to server to sync player's own orders.
 */
public record RequestMyOrdersC2S() implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_my_orders");
    public static final Type<RequestMyOrdersC2S> TYPE = new Type<>(ID);

    /**
     * No fields are sent, so the unit codec writes nothing and always decodes to the same
     * instance.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestMyOrdersC2S> STREAM_CODEC =
            StreamCodec.unit(new RequestMyOrdersC2S());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestMyOrdersC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;

            // Resolve the player's server level
            MinecraftServer server = player.getServer();
            // Each of these null checks ends the handler without a reply, so the client gets no
            // SyncMyOrdersS2C and its cached order list stays as it was.
            if (server == null) return;
            ServerLevel level = server.getLevel(player.level().dimension());
            if (level == null) return;

            MarketData marketData = MarketData.get(level);

            // Get all orders for this player
            List<MarketOrder> playerOrders = marketData.getPlayerOrders(player.getUUID());

            // Filter to only active orders (with remaining quantity > 0)
            var activeOrders = playerOrders.stream()
                    .filter(order -> order.getRemainingQuantity() > 0)
                    .toList();

            // Send to client
            PacketDistributor.sendToPlayer(
                    (ServerPlayer) player,
                    new SyncMyOrdersS2C(activeOrders)
            );
        });
    }
}
