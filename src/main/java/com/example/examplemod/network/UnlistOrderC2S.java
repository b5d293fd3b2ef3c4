/*
 * Cancels one of the sender's market orders on the server and moves the order's unfilled quantity
 * into the sender's market inventory, not the main inventory. The client sends only the order id.
 * The handler runs on the server thread and looks the order up in MarketData. It checks that the
 * order exists, belongs to the sender and still has a positive remaining quantity, then rebuilds
 * the item stack from stored NBT, or from the item id when that fails. After inserting the stack
 * it cancels the order, frees the listing slot in PlayerMarketListings, sends the sender a fresh
 * order list and sends browse data to every online player.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.mojang.logging.LogUtils;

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

import org.slf4j.Logger;

/**
 * Packet sent from client to server to unlist/cancel a marketplace order
 * Returns items to player's market inventory (not main inventory)
 * Handles partial fulfillment - only returns unfulfilled items
 */
public record UnlistOrderC2S(String orderId) implements CustomPacketPayload {

    /**
     * Used for the restore and sync log lines; the catch block prints stack traces on its own.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Payload id that both network sides must register identically for this packet to be routed.
     */
    public static final Type<UnlistOrderC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "unlist_order")
    );

    /**
     * The wire form is a single UTF-8 string, the order id, decoded back through the record
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlistOrderC2S> STREAM_CODEC = 
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            UnlistOrderC2S::orderId,
            UnlistOrderC2S::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle unlisting order (cancel order and return items to market inventory)
     */
    public static void handle(UnlistOrderC2S packet, IPayloadContext context) {
        // Payload handlers run off the main thread, so all world and saved-data access is deferred
        // to the server thread with enqueueWork.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Nothing to do when the context carries no player.
            if (player == null) return;
            
            // Server-side only code
            if (player.level().isClientSide) return;
            
            try {
                // The cast holds because client-side levels have already returned above.
                ServerLevel serverLevel = (ServerLevel) player.level();
                // The same MarketData instance is used later to cancel the order and to build both
                // sync packets.
                MarketData marketData = MarketData.get(serverLevel);

                // Get the order by ID
                MarketOrder order = marketData.getOrder(packet.orderId);
                
                // Validate order exists
                if (order == null) {
                    // Each rejection goes to the action bar (true) and returns before any state
                    // change, so a failed check leaves the order and the inventories untouched.
                    player.displayClientMessage(
                        Component.literal("Order not found!").withStyle(ChatFormatting.RED), 
                        true
                    );
                    return;
                }
                
                // Validate ownership: order.playerUUID == player.getUUID()
                if (!order.getPlayerUUID().equals(player.getUUID())) {
                    player.displayClientMessage(
                        Component.literal("You don't own this order!").withStyle(ChatFormatting.RED), 
                        true
                    );
                    return;
                }
                
                // Calculate remaining quantity and create ItemStack
                long remainingQty = order.getRemainingQuantity();
                // A remaining quantity of zero or less means the order was fully filled, so
                // nothing is returned and nothing is cancelled.
                if (remainingQty <= 0) {
                    player.displayClientMessage(
                        Component.literal("This order has already been fulfilled!").withStyle(ChatFormatting.RED), 
                        true
                    );
                    return;
                }
                
                ItemStack itemStack;
                CompoundTag storedNBT = order.getItemStackNBT();
                
                // Stored NBT holds the full stack including data components; a null or empty tag
                // goes straight to the id-only path.
                if (storedNBT != null && !storedNBT.isEmpty()) {
                    // Restore full ItemStack with components from stored NBT
                    Optional<ItemStack> parsed = ItemStack.parse(serverLevel.registryAccess(), storedNBT);
                    // An empty Optional and a parsed-but-empty stack both fall back to rebuilding
                    // from the item id.
                    if (parsed.isPresent() && !parsed.get().isEmpty()) {
                        itemStack = parsed.get();
                        // The stored count is replaced by the unfilled quantity, narrowed from
                        // long to int; e.g. an order for 100 with 40 filled restores 60.
                        itemStack.setCount((int) remainingQty);
                        LOGGER.info("[UnlistOrder] Restored ItemStack from NBT: {} x{}", itemStack.getHoverName().getString(), remainingQty);
                    } else {
                        // Fallback: create basic item if NBT parsing failed
                        LOGGER.warn("[UnlistOrder] Failed to parse stored NBT, falling back to basic item: {}", order.getItemId());
                        // This rebuild uses the item id alone, so components the original stack
                        // carried are absent. ResourceLocation.parse throws on a malformed id,
                        // which ends in the catch block.
                        Registry<Item> itemRegistry = serverLevel.registryAccess().registryOrThrow(Registries.ITEM);
                        ResourceLocation itemRL = ResourceLocation.parse(order.getItemId());
                        Item item = itemRegistry.get(itemRL);
                        if (item == null) {
                            player.displayClientMessage(
                                Component.literal("Item no longer exists!").withStyle(ChatFormatting.RED), 
                                true
                            );
                            return;
                        }
                        itemStack = new ItemStack(item, (int) remainingQty);
                    }
                } else {
                    // Fallback: create basic item if no NBT stored
                    LOGGER.warn("[UnlistOrder] Order has no stored NBT, creating basic item: {}", order.getItemId());
                    // Same id-only rebuild as above, used when the order never stored NBT.
                    Registry<Item> itemRegistry = serverLevel.registryAccess().registryOrThrow(Registries.ITEM);
                    ResourceLocation itemRL = ResourceLocation.parse(order.getItemId());
                    Item item = itemRegistry.get(itemRL);
                    if (item == null) {
                        player.displayClientMessage(
                            Component.literal("Item no longer exists!").withStyle(ChatFormatting.RED), 
                            true
                        );
                        return;
                    }
                    itemStack = new ItemStack(item, (int) remainingQty);
                }
                
                // Add remaining items to MARKET INVENTORY
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                // Try to insert the item stack into market inventory
                ItemStack leftover = marketInventory.insertItem(itemStack);
                // insertItem returns what did not fit, so inserted is the remaining quantity minus
                // the leftover; e.g. 60 remaining with 15 left over gives 45 inserted.
                int inserted = (int) remainingQty - leftover.getCount();
                // With a partial fit the handler still goes on to cancel the order. The reported
                // difference is not placed anywhere by this code.
                if (!leftover.isEmpty()) {
                    // Partial fulfillment: some items couldn't fit
                    if (inserted == 0) {
                        // Nothing could be inserted - market inventory is full
                        player.displayClientMessage(
                            Component.literal("Market inventory is full!").withStyle(ChatFormatting.RED), 
                            true
                        );
                        // A full market inventory stops the handler before cancellation, so the
                        // order stays listed with its whole remaining quantity.
                        return;
                    } else {
                        // Partial fulfillment - inform player but continue
                        player.displayClientMessage(
                            Component.literal("Only " + inserted + " items could fit in market inventory. " + 
                                (remainingQty - inserted) + " were lost!").withStyle(ChatFormatting.YELLOW), 
                            false
                        );
                    }
                }
                
                // Get orders BEFORE cancellation to verify removal
                int ordersBeforeCount = marketData.getPlayerOrders(player.getUUID()).size();
                
                // Remove order from market data
                marketData.cancelOrder(packet.orderId);
                
                // VERIFY removal
                int ordersAfterCount = marketData.getPlayerOrders(player.getUUID()).size();
                
                // FREE the slot
                PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                // A stored slot number of 0 or less is treated as unset and triggers a lookup that
                // uses the order id as the listing id.
                int freedSlot = order.getSlotNumber();
                if (freedSlot > 0) {
                    playerListings.freeSlot(player.getUUID(), freedSlot);
                } else {
                    // Fallback: try to find slot by listing ID if not stored
                    freedSlot = playerListings.getSlotByListingId(player.getUUID(), packet.orderId);
                    // If the lookup also yields 0 or less, no slot is freed, and that value is
                    // what gets logged.
                    if (freedSlot > 0) {
                        playerListings.freeSlot(player.getUUID(), freedSlot);
                    }
                }
                
                // remainingOrders is the sender's order count taken after cancelOrder ran.
                LOGGER.info("Unlist success: orderId={}, player={}, freedSlot={}, remainingOrders={}", 
                    packet.orderId, player.getGameProfile().getName(), freedSlot, ordersAfterCount);
                
                // Success message with item name
                String itemName = formatItemName(order.getItemId());
                player.displayClientMessage(
                    Component.literal("✓ Unlisted " + inserted + "x " + itemName + ". Items returned to market inventory.")
                        .withStyle(ChatFormatting.GREEN),
                    false
                );
                
                // Send updated orders to requesting player
                PacketDistributor.sendToPlayer((ServerPlayer) player, 
                    new SyncMyOrdersS2C(marketData.getPlayerOrders(player.getUUID())));
                
                // Broadcast browse data to all online players
                int totalPlayers = serverLevel.getServer().getPlayerList().getPlayerCount();
                // Each online player receives a new SyncBrowseDataS2C built from the updated
                // MarketData, so every client gets browse data reflecting the cancellation.
                LOGGER.info("[Market Sync] Broadcasting market update to all {} players after order cancellation by {}", 
                    totalPlayers, player.getGameProfile().getName());
                for (ServerPlayer onlinePlayer : serverLevel.getServer().getPlayerList().getPlayers()) {
                    PacketDistributor.sendToPlayer(onlinePlayer, 
                        new SyncBrowseDataS2C(marketData));
                }
                
            } catch (Exception e) {
                // Any exception is printed and reported to the sender with its message. Steps
                // finished before the throw, such as insertion, are not rolled back.
                e.printStackTrace();
                player.displayClientMessage(
                    Component.literal("Failed to unlist: " + e.getMessage()).withStyle(ChatFormatting.RED), 
                    true
                );
            }
        });
    }
    
    /**
     * Format item name for display
     */
    private static String formatItemName(String itemId) {
        // Strips everything up to the first colon, capitalizes the first letter and turns
        // underscores into spaces; e.g. "minecraft:oak_log" becomes "Oak log".
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        itemId = itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
        return itemId;
    }
}
