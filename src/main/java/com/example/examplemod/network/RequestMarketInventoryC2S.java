/*
 * Answers a client's request for its market inventory. The payload carries no data; on the game
 * thread the handler reads the sender's market inventory attachment, calls compressIfNeeded on it,
 * then snapshots each non-empty slot into a slot-index map along with the inventory version. The
 * map and version go back to the same player as a SyncMarketInventoryS2C, whose client handler
 * replaces its local copy with them. The version is read after compressIfNeeded, so the reply
 * matches the state left by that call.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client request to get all items stored in the market inventory.
 * Server will respond with SyncMarketInventoryS2C containing full contents.
 */
public record RequestMarketInventoryC2S() implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestMarketInventoryC2S.class);
    public static final Type<RequestMarketInventoryC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "request_market_inventory")
    );

    /**
     * The payload has no fields, so the unit codec writes nothing and decodes to the one shared
     * instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMarketInventoryC2S> STREAM_CODEC =
        StreamCodec.unit(new RequestMarketInventoryC2S());

    @Override
    public Type<RequestMarketInventoryC2S> type() {
        return TYPE;
    }

    public static void handle(RequestMarketInventoryC2S packet, IPayloadContext context) {
        // enqueueWork runs the body on the main game thread instead of the network thread, so the
        // inventory is read in step with other game-thread changes.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;

            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);

            // Compress before sending
            marketInventory.compressIfNeeded();

            // Build map of non-empty slots
            int version = marketInventory.getVersion();
            // Keys are slot indices and only non-empty slots are added, so an inventory holding
            // items only in slots 0 and 5 yields a two-entry map.
            Map<Integer, ItemStack> slotItems = new HashMap<>();

            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack stack = marketInventory.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    // Copying makes the outgoing stack a separate object, so later edits to the
                    // live slot cannot alter what is encoded for the client.
                    slotItems.put(i, stack.copy());
                }
            }

            LOGGER.debug("[RequestMarketInventory] Sending {} items to client, version {}",
                slotItems.size(), version);

            PacketDistributor.sendToPlayer((ServerPlayer) player, new SyncMarketInventoryS2C(slotItems, version));
        });
    }
}
