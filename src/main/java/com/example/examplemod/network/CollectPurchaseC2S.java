/*
 * Handles a client request to collect the items of a marketplace purchase, doing the work on the
 * server thread. The handler loads the purchase record by id from PurchaseData and checks two
 * things: that the sender is the recorded buyer, and that the record is not already flagged as
 * collected. It then rebuilds an ItemStack for the quantity still owed and inserts it into the
 * player's market inventory. A full insert marks the purchase collected, while a partial insert
 * only adds to the collected quantity so a later request can take the rest. Afterwards the player
 * receives fresh market-inventory contents and collect-tab data.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.PurchaseData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The only payload field is the purchase id string, which the server uses as the key into
 * PurchaseData.
 */
public record CollectPurchaseC2S(String purchaseId) implements CustomPacketPayload {
    /**
     * Payload type returned by type(); both sides must use the same namespace and path for this
     * packet to be matched to its codec.
     */
    public static final Type<CollectPurchaseC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "collect_purchase")
    );

    /**
     * Reads and writes the single purchaseId field as a UTF-8 string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CollectPurchaseC2S> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            CollectPurchaseC2S::purchaseId,
            CollectPurchaseC2S::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the body to the main server thread, so the reads and writes on
     * PurchaseData and the market inventory happen in step with the game tick rather than on the
     * network thread.
     */
    public static void handle(CollectPurchaseC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // With no player attached to the context there is no one to check or pay, so nothing
            // happens.
            if (player == null) return;

            try {
                // The cast sits inside the try, so a level that is not a ServerLevel ends in the
                // catch block with a "Failed to collect" message.
                ServerLevel level = (ServerLevel) player.level();
                PurchaseData purchaseData = PurchaseData.get(level);

                // A null record means no purchase is stored under this id.
                CompoundTag purchase = purchaseData.getPurchaseData(packet.purchaseId);
                if (purchase == null) {
                    player.displayClientMessage(Component.literal("Purchase not found!")
                        .withStyle(ChatFormatting.RED), true);
                    return;
                }

                // Only the buyer collects the items of a purchase
                if (!purchase.getUUID("buyer").equals(player.getUUID())) {
                    player.displayClientMessage(Component.literal("You are not the buyer of this item!")
                        .withStyle(ChatFormatting.RED), true);
                    return;
                }
                
                // Check if already collected
                if (purchase.getBoolean("collected")) {
                    player.displayClientMessage(Component.literal("This purchase has already been collected!")
                        .withStyle(ChatFormatting.YELLOW), true);
                    return;
                }

                // Get item data
                String itemId = purchase.getString("itemId");
                // The remaining amount is worked out from the record. For example, quantity 64
                // with collectedQuantity 40 leaves 24. A record without collectedQuantity reads as
                // 0, so a fresh purchase yields its full quantity.
                long quantity = purchase.getLong("quantity")
                    - purchase.getLong("collectedQuantity"); // less what an earlier collect took
                
                // Get the ItemStack NBT
                CompoundTag itemStackNBT = purchase.contains("itemStackNBT") 
                    ? purchase.getCompound("itemStackNBT") 
                    : new CompoundTag();
                // Assigned by exactly one of the two branches below: the stored stack NBT if
                // present, otherwise a plain item looked up by id.
                ItemStack itemStack;
                
                // If we have stored NBT, parse it directly (preserves durability, enchantments, etc.)
                if (!itemStackNBT.isEmpty()) {
                    // A failed parse yields an empty Optional, which falls back to ItemStack.EMPTY
                    // and is reported by the emptiness check further down.
                    Optional<ItemStack> parsed = 
                        ItemStack.parse(level.registryAccess(), itemStackNBT);
                    itemStack = parsed.orElse(ItemStack.EMPTY);
                    if (!itemStack.isEmpty()) {
                        // The stored NBT carries the stack as it was saved, so its count is
                        // replaced by the remaining amount. In the 64/40 example the stack becomes
                        // 24.
                        itemStack.setCount((int) quantity); // Override quantity from purchase record
                    }
                } else {
                    // Fallback: create a fresh item from the registry
                    Registry<Item> itemRegistry = level.registryAccess().registryOrThrow(Registries.ITEM);
                    // A malformed id string makes ResourceLocation.parse throw, which lands in the
                    // catch block below.
                    ResourceLocation itemRL = ResourceLocation.parse(itemId);
                    Item item = itemRegistry.get(itemRL);
                    if (item != null) {
                        itemStack = new ItemStack(item, (int) quantity);
                    } else {
                        itemStack = ItemStack.EMPTY;
                    }
                }
                
                // An empty stack covers a failed parse, a missing registry item, and also a
                // remaining quantity of zero or less, since a stack with such a count is empty. In
                // every one of these cases no record is changed.
                if (itemStack.isEmpty()) {
                    player.displayClientMessage(Component.literal("Item not found in registry: " + itemId)
                        .withStyle(ChatFormatting.RED), true);
                    return;
                }

                // Get market inventory capability
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                
                // Try to insert items into market inventory
                ItemStack leftover = marketInventory.insertItem(itemStack);
                // Inserted equals the amount offered minus what came back. For example, offering
                // 24 with 10 left over gives 14 inserted.
                int inserted = (int) (quantity - leftover.getCount());
                
                // When nothing fit, the purchase record is left untouched, so the same request can
                // be retried once space is freed.
                if (inserted == 0) {
                    player.displayClientMessage(Component.literal("Your market inventory is full!")
                        .withStyle(ChatFormatting.RED), true);
                    return;
                }

                // Mark as collected in server data; what did not fit stays to collect later
                if (leftover.isEmpty()) {
                    // Everything fit, so the purchase is flagged collected and later requests stop
                    // at the already-collected check.
                    purchaseData.markCollected(packet.purchaseId);
                } else {
                    // Only part fit, so the inserted count is added to collectedQuantity. The next
                    // request then computes a smaller remaining amount, for example 24 − 14 = 10.
                    purchaseData.addCollectedQuantity(packet.purchaseId, inserted);
                }

                // Format item name for display
                String itemName = formatItemName(itemId);
                // Passing false sends this to chat instead of the action bar used by the error
                // messages.
                player.displayClientMessage(Component.literal("Collected " + inserted + "x " + itemName + "!")
                    .withStyle(ChatFormatting.GREEN), false);

                // Sync market inventory to client
                // Send inventory contents as a map
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Only non-empty slots go into the map, keyed by slot index. Copies are taken so
                // the packet does not hold the inventory's own stacks.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.isEmpty()) {
                        slotItems.put(i, stack.copy());
                    }
                }
                // The inventory version travels with the contents so the client can tell which
                // state the snapshot reflects.
                PacketDistributor.sendToPlayer((ServerPlayer) player, 
                    new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                
                // Purchase data sync for collect tab
                PacketDistributor.sendToPlayer((ServerPlayer) player, 
                    new SyncCollectDataS2C(purchaseData, player.getUUID()));

            } catch (Exception e) {
                // Any exception thrown in the steps above is printed and shown to the player with
                // its message.
                e.printStackTrace();
                player.displayClientMessage(Component.literal("Failed to collect: " + e.getMessage())
                    .withStyle(ChatFormatting.RED), true);
            }
        });
    }

    /**
     * Strips everything up to the first colon, upper-cases the first character and turns
     * underscores into spaces. For example, "minecraft:diamond_sword" becomes "Diamond sword".
     */
    private static String formatItemName(String itemId) {
        // Remove mod prefix and capitalize
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
