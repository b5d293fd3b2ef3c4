package com.example.examplemod.network;

import com.example.examplemod.marketplace.PurchaseData;

import java.util.UUID;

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

/**
 * Network packet to sync collect data from server to client.
 * Contains CompoundTag with player purchases and sales.
 */
public class SyncCollectDataS2C implements CustomPacketPayload {

    public static final Type<SyncCollectDataS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_collect_data")
    );

    private final CompoundTag collectData;

    // Constructor principal que recibe PurchaseData y UUID específico del player
    public SyncCollectDataS2C(PurchaseData purchaseData, UUID playerUUID) {
        // Server-side constructor. The tag is built once here, filtered to a single player.
        this.collectData = serializePurchaseData(purchaseData, playerUUID);
    }

    // Constructor para el StreamCodec (deserialización)
    public SyncCollectDataS2C(CompoundTag collectData) {
        this.collectData = collectData;
    }

    // Usar ByteBufCodecs para CompoundTag
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncCollectDataS2C> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG,
            SyncCollectDataS2C::getCollectData,
            SyncCollectDataS2C::new
        );

    @Override
    public Type<SyncCollectDataS2C> type() {
        return TYPE;
    }

    public CompoundTag getCollectData() {
        return collectData;
    }

    public static void handle(SyncCollectDataS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Skips a missing player or a non-client level, so only the client cache is ever
            // written.
            if (player == null || !player.level().isClientSide) return;

            try {
                // Replaces the whole cache. If this throws, the previous cache stays in place.
                ClientCollectDataCache.setCollectData(packet.collectData);
            } catch (Exception e) {
                // Errors are ignored
            }
        });
    }

    // Serializar PurchaseData a CompoundTag (solo compras del player específico)
    private static CompoundTag serializePurchaseData(PurchaseData purchaseData, UUID playerUUID) {
        CompoundTag tag = new CompoundTag();
        ListTag purchasesList = new ListTag();

        // Como jugador, ver:
        // 1) Lo que he comprado
        for (CompoundTag purchase : purchaseData.getBuyerPurchases(playerUUID)) {
            purchasesList.add(purchase);
        }

        // 2) Lo que he vendido, SOLO si el comprador no soy yo
        for (CompoundTag sale : purchaseData.getSellerSales(playerUUID)) {
            UUID buyerId = sale.getUUID("buyer");
            // A sale where the player is also the buyer is a self-trade. It is skipped here so it
            // cannot be added by both loops.
            if (!buyerId.equals(playerUUID)) {
                purchasesList.add(sale);
            }
        }

        // The "purchases" key must match the one read by ClientCollectDataCache.getPurchases.
        tag.put("purchases", purchasesList);
        return tag;
    }

    // Client-side cache for collect data
    public static class ClientCollectDataCache {
        /**
         * Starts empty, so getPurchases returns an empty list before the first sync.
         */
        private static CompoundTag cachedCollectData = new CompoundTag();

        public static void setCollectData(CompoundTag data) {
            cachedCollectData = data;
        }

        public static CompoundTag getCollectData() {
            return cachedCollectData;
        }

        public static ListTag getPurchases() {
            // Only compound entries are returned.
            return cachedCollectData.getList("purchases", Tag.TAG_COMPOUND);
        }
    }
}
