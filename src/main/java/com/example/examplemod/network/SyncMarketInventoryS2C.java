/*
 * Delivers a full replacement of the player's market inventory from server to client. The custom
 * codec writes the version, the entry count, then each slot index followed by its stack, and the
 * decoder reads them back in the same order into a new map. On the client, handle empties every
 * local slot and then places a copy of each received stack whose index is within the local slot
 * range, so slots missing from the map end up empty. The version is carried and logged, but it is
 * never compared with anything.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server to client packet for market inventory synchronization.
 *
 * Carries the full inventory contents (non-empty slots) and version; the client
 * clears its copy and replaces it with the received state.
 */
public record SyncMarketInventoryS2C(
    Map<Integer, ItemStack> slotItems,  // slot index -> ItemStack
    int version                          // inventory version
) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncMarketInventoryS2C.class);
    public static final Type<SyncMarketInventoryS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "sync_market_inventory")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncMarketInventoryS2C> STREAM_CODEC =
        StreamCodec.of(
            // Encoder (S2C: send full inventory)
            (buf, packet) -> {
                // The write order here must match the decoder exactly: version, count, then index
                // and stack pairs.
                buf.writeInt(packet.version());
                buf.writeInt(packet.slotItems().size());
                for (Map.Entry<Integer, ItemStack> entry : packet.slotItems().entrySet()) {
                    buf.writeInt(entry.getKey());
                    // OPTIONAL_STREAM_CODEC also accepts empty stacks, so an empty entry is
                    // encoded instead of causing a failure.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, entry.getValue());
                }
            },
            // Decoder
            buf -> {
                int version = buf.readInt();
                int size = buf.readInt();
                // If the stream repeats a slot index, the last stack read for that index is the
                // one kept.
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    int slot = buf.readInt();
                    ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                    slotItems.put(slot, stack);
                }
                return new SyncMarketInventoryS2C(slotItems, version);
            }
        );

    @Override
    public Type<SyncMarketInventoryS2C> type() {
        return TYPE;
    }

    public static void handle(SyncMarketInventoryS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // S2C packet - handle on client
            if (context.flow().isClientbound()) {
                Player player = context.player();
                if (player != null) {
                    MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);

                    LOGGER.debug("[SyncMarketInventory] Received sync with {} items, version {}",
                        packet.slotItems().size(), packet.version());

                    // Clear all slots first
                    for (int i = 0; i < marketInventory.getSlots(); i++) {
                        // Clearing first makes slots the server no longer lists become empty. For
                        // example, a local item in slot 3 with a map holding only slot 0 leaves
                        // slot 3 empty.
                        marketInventory.setStackInSlot(i, ItemStack.EMPTY);
                    }

                    // Set items from sync
                    for (Map.Entry<Integer, ItemStack> entry : packet.slotItems().entrySet()) {
                        int slot = entry.getKey();
                        ItemStack stack = entry.getValue();
                        // Indices outside 0 to getSlots() minus 1 are skipped without a log entry,
                        // so entries beyond the client's slot count are dropped.
                        if (slot >= 0 && slot < marketInventory.getSlots()) {
                            // Copying keeps the inventory's stack separate from the packet's map
                            // entry.
                            marketInventory.setStackInSlot(slot, stack.copy());
                            LOGGER.debug("[SyncMarketInventory] Set slot {} to {} x{}",
                                slot, stack.getHoverName().getString(), stack.getCount());
                        }
                    }
                }
            }
        });
    }
}
