/*
 * Sends the player's orders from server to client as an NBT list and keeps them in a static client
 * cache. The server builds the packet from MarketOrder objects through the convenience
 * constructor, which serializes each order to a compound. The codec wraps the list in a compound
 * under "orders" because writeNbt takes a compound, and the decoder unwraps it, keeping only
 * compound entries. handleClient stores a copy on the game thread, and the cache hands out copies
 * too, so callers never edit the cached list.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketOrder;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Response from server to client with player's orders.
 */
public record SyncMyOrdersS2C(ListTag ordersList) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_my_orders");
    public static final Type<SyncMyOrdersS2C> TYPE = new Type<>(ID);

    // Orders are sent as NBT, wrapped in a CompoundTag under the "orders" key
    public static final StreamCodec<FriendlyByteBuf, SyncMyOrdersS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        CompoundTag wrapper = new CompoundTag();
                        // The list is wrapped because the buffer writes a whole compound tag, not
                        // a bare list.
                        wrapper.put("orders", packet.ordersList);
                        buf.writeNbt(wrapper);
                    },
                    buf -> {
                        CompoundTag tag = buf.readNbt();
                        // A null read is treated as an empty compound, which gives an empty order
                        // list instead of an exception.
                        if (tag == null) tag = new CompoundTag();
                        // Only compound entries are read.
                        ListTag list = tag.getList("orders", Tag.TAG_COMPOUND);
                        return new SyncMyOrdersS2C(list != null ? list : new ListTag());
                    }
            );

    // Convenience constructor from list of orders
    public SyncMyOrdersS2C(List<MarketOrder> orders) {
        this(buildListTag(orders));
    }

    private static ListTag buildListTag(List<MarketOrder> orders) {
        ListTag list = new ListTag();
        for (MarketOrder order : orders) {
            // Entries keep the order of the given list, so the client sees orders in the sequence
            // the caller passed them in.
            list.add(order.serializeNBT());
        }
        return list;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncMyOrdersS2C packet, IPayloadContext context) {
        // Storing a copy detaches the cache from the list held by the packet.
        context.enqueueWork(() -> ClientMyOrdersCache.setOrders(packet.ordersList.copy()));
    }

    /**
     * Client-side cache for player's orders.
     */
    public static class ClientMyOrdersCache {
        private static ListTag myOrders = new ListTag();

        public static void setOrders(ListTag orders) {
            myOrders = orders;
        }

        public static ListTag getOrders() {
            // Callers may change the returned list without affecting the cache, but each call
            // allocates a new copy.
            return myOrders.copy();
        }

        public static void clear() {
            // Resets to the same empty state the cache has before the first sync.
            myOrders = new ListTag();
        }
    }
}
