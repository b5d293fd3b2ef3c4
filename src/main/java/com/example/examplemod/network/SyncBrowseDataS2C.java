/*
 * Carries a snapshot of the market's open sell listings to the client for browsing. On the server,
 * the MarketData constructor keeps each order whose type is SELL and that isActive, and stores its
 * serializeNBT compound in an "orders" list; the whole compound travels as one NBT tag. On the
 * client, handle stores the received tag in ClientBrowseDataCache, marks
 * MarketDataFreshnessTracker as synced, and logs the order count. GUI code then reads the list
 * through getOrders. Each sync replaces the cached tag outright instead of merging into it.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

/**
 * Network packet to sync browse data from server to client.
 * Contains CompoundTag with active sell orders.
 */
public class SyncBrowseDataS2C implements CustomPacketPayload {

    public static final Type<SyncBrowseDataS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_browse_data")
    );

    /**
     * Holds the whole payload: serializeMarketData builds it on the server, and the codec's
     * decoded value fills it on the client.
     */
    private final CompoundTag browseData;

    // Constructor principal que recibe MarketData
    public SyncBrowseDataS2C(MarketData marketData) {
        this.browseData = serializeMarketData(marketData);
    }

    // Constructor para el StreamCodec (deserialización)
    public SyncBrowseDataS2C(CompoundTag browseData) {
        this.browseData = browseData;
    }

    // Usar ByteBufCodecs para CompoundTag
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBrowseDataS2C> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG,
            SyncBrowseDataS2C::getBrowseData,
            SyncBrowseDataS2C::new
        );

    @Override
    public Type<SyncBrowseDataS2C> type() {
        return TYPE;
    }

    public CompoundTag getBrowseData() {
        return browseData;
    }

    public static void handle(SyncBrowseDataS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Returns early when there is no player or the player's level is not client-side, so
            // the cache is only written on the client.
            if (player == null || !player.level().isClientSide) return;

            try {
                // The cache is written before markSynced, so the freshness mark is only set after
                // the new tag is in place.
                ClientBrowseDataCache.setBrowseData(packet.browseData);
                MarketDataFreshnessTracker.markSynced();
                // Debug logging
                if (packet.browseData != null && packet.browseData.contains("orders")) {
                    // Only compound entries are counted.
                    int orderCount = packet.browseData.getList("orders", Tag.TAG_COMPOUND).size();
                    LoggerFactory.getLogger("SyncBrowseDataS2C").info("[Market Sync] Received browse data with {} orders from server", orderCount);
                } else {
                    LoggerFactory.getLogger("SyncBrowseDataS2C").warn("[Market Sync] Received browse data but no orders found");
                }
            } catch (Exception e) {
                // Only the message is logged and the exception is not rethrown, so a failure never
                // escapes the queued task.
                LoggerFactory.getLogger("SyncBrowseDataS2C").warn("Failed to handle browse data: {}", e.getMessage());
            }
        });
    }

    // Serializar MarketData a CompoundTag (solo órdenes SELL activas)
    private static CompoundTag serializeMarketData(MarketData marketData) {
        CompoundTag tag = new CompoundTag();
        ListTag ordersList = new ListTag();

        // Obtener TODAS las órdenes que están en MarketData
        for (MarketOrder order : marketData.getAllOrders()) {
            // Solo las órdenes SELL activas
            if (order.getType() == MarketOrder.OrderType.SELL && order.isActive()) {
                CompoundTag orderData = order.serializeNBT();

                // Log para debug - ver qué quantity se está enviando
                long originalQty = orderData.getLong("quantity");
                long filledQty = orderData.getLong("filledQuantity");
                // For example, quantity 64 with filledQuantity 16 gives remaining 48, which is
                // logged as 48/64; a missing key reads as 0.
                long remaining = originalQty - filledQty;

                // Solo log si hay diferencia (compra parcial)
                if (filledQty > 0) {
                    LoggerFactory.getLogger("SyncBrowseDataS2C").debug(
                        "[Sync] Order {}: {}/{} remaining after partial purchase",
                        order.getOrderId().substring(0, 8), remaining, originalQty);
                }

                // The full serialized order is sent, including quantity and filledQuantity, so the
                // client works out the remaining amount itself.
                ordersList.add(orderData);
            }
        }

        // The "orders" key is written even when the list is empty, so the client's contains check
        // passes and it logs 0 orders instead of the no-orders warning.
        tag.put("orders", ordersList);
        return tag;
    }

    // Client-side cache for browse data
    public static class ClientBrowseDataCache {
        /**
         * Starts as an empty compound, so getOrders returns an empty list before the first sync.
         */
        private static CompoundTag cachedBrowseData = new CompoundTag();

        public static void setBrowseData(CompoundTag data) {
            // Replaces the reference with the packet's own tag object; nothing is copied.
            cachedBrowseData = data;
        }

        public static CompoundTag getBrowseData() {
            return cachedBrowseData;
        }

        public static ListTag getOrders() {
            // A missing key, or a list whose elements are not compounds, comes back as an empty
            // list.
            return cachedBrowseData.getList("orders", Tag.TAG_COMPOUND);
        }
    }
}
