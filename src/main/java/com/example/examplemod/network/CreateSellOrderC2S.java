/*
 * Turns part of one stack in the player's market inventory into a sell listing. The handler finds
 * the stack by matching its registry id, first in the slot the client named and then by scanning
 * every slot. It clamps the quantity to 1–99 and rejects multiples of non-stackable items,
 * quantities above what that one stack holds, and non-positive prices. It then reserves a listing
 * slot in PlayerMarketListings, records a MarketOrder holding the stack's saved NBT in MarketData,
 * and only after that extracts the items. If fewer items come out than listed, the order is
 * cancelled and the slot freed. On success the player's inventory is synced and browse data is
 * broadcast to all players.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * itemId is the registry id the client expects to sell, slotIndex is a hint for where to look,
 * quantity is clamped server-side, and pricePerItem is the credit price of each item.
 */
public record CreateSellOrderC2S(String itemId, int slotIndex, int quantity, long pricePerItem) implements CustomPacketPayload {
    /**
     * Traces each step of the request, including the found slot, the extraction result and the
     * broadcast.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    
    public static final Type<CreateSellOrderC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "create_sell_order")
    );

    /**
     * Fields are encoded in order as string, int, int, var-long; the record constructor takes them
     * back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateSellOrderC2S> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            CreateSellOrderC2S::itemId,
            ByteBufCodecs.INT,
            CreateSellOrderC2S::slotIndex,
            ByteBufCodecs.INT,
            CreateSellOrderC2S::quantity,
            ByteBufCodecs.VAR_LONG,
            CreateSellOrderC2S::pricePerItem,
            CreateSellOrderC2S::new
        );

    @Override
    public Type<CreateSellOrderC2S> type() {
        return TYPE;
    }

    /**
     * The first log line runs on the network thread as the packet arrives; everything inside
     * enqueueWork runs later on the main server thread.
     */
    public static void handle(CreateSellOrderC2S packet, IPayloadContext context) {
        LOGGER.info("[CreateSellOrder] Handler called - itemId={}, qty={}, price={}", 
            packet.itemId(), packet.quantity(), packet.pricePerItem());
        
        context.enqueueWork(() -> {
            LOGGER.info("[CreateSellOrder] Enqueued work starting");
            
            Player player = context.player();
            if (player == null) {
                LOGGER.warn("[CreateSellOrder] Player is null!");
                return;
            }
            
            if (player.level().isClientSide) {
                LOGGER.warn("[CreateSellOrder] Called on client side, ignoring");
                return;
            }
            
            LOGGER.info("[CreateSellOrder] Processing for player: {}", player.getGameProfile().getName());

            // Verify player has market inventory
            if (!MarketInventoryAttachment.hasMarketInventory(player)) {
                player.displayClientMessage(
                    Component.literal("You don't have a market inventory!")
                        .withStyle(ChatFormatting.RED),
                    true
                );
                return;
            }

            // Only reached once hasMarketInventory has confirmed the attachment exists.
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);

            // Verify item exists in market inventory
            String requestedItemId = packet.itemId();
            int requestedSlot = packet.slotIndex();
            
            LOGGER.info("[CreateSellOrder] Requested item ID: {}, slot: {}, qty: {}, price: {}", 
                requestedItemId, requestedSlot, packet.quantity(), packet.pricePerItem());
            // -1 means no matching slot has been found yet; both the hint check and the scan set
            // it together with foundItem.
            int foundSlot = -1;
            ItemStack foundItem = ItemStack.EMPTY;
            
            // If the item registry is absent this is null, and every stack then compares under the
            // id "minecraft:air".
            Registry<Item> itemRegistry = player.level().registryAccess()
                .registry(Registries.ITEM)
                .orElse(null);
            
            // Try exact slot first (from packet)
            if (requestedSlot >= 0 && requestedSlot < marketInventory.getSlots()) {
                // Reached only for a hint within 0 to getSlots()−1; an out-of-range hint goes
                // straight to the scan below.
                ItemStack slotStack = marketInventory.getStackInSlot(requestedSlot);
                if (!slotStack.isEmpty()) {
                    // Default id used when the registry is missing or has no key for the item.
                    String slotItemId = "minecraft:air";
                    if (itemRegistry != null) {
                        ResourceLocation key = itemRegistry.getKey(slotStack.getItem());
                        if (key != null) {
                            slotItemId = key.toString();
                        }
                    }
                    
                    // Matching is an exact string comparison of full ids such as
                    // "minecraft:diamond", so a hint pointing at a different item falls through to
                    // the scan.
                    if (slotItemId.equals(requestedItemId)) {
                        foundSlot = requestedSlot;
                        foundItem = slotStack;
                        LOGGER.info("[CreateSellOrder] Verified item {} in slot {} with {} available", 
                            slotItemId, requestedSlot, slotStack.getCount());
                    }
                }
            }
            
            // Fallback: search inventory if not found in expected slot
            if (foundSlot == -1) {
                // The scan walks slots from 0 upward and also covers the hinted slot again.
                LOGGER.warn("[CreateSellOrder] Slot {} didn't contain expected item {}, searching...", 
                    requestedSlot, requestedItemId);
                
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.isEmpty()) {
                        String stackItemId = "minecraft:air";
                        if (itemRegistry != null) {
                            ResourceLocation key = itemRegistry.getKey(stack.getItem());
                            if (key != null) {
                                stackItemId = key.toString();
                            }
                        }
                        
                        if (stackItemId.equals(requestedItemId)) {
                            foundSlot = i;
                            foundItem = stack;
                            LOGGER.info("[CreateSellOrder] Found matching item {} in slot {} with {} available", 
                                stackItemId, i, stack.getCount());
                            // The lowest-indexed matching slot wins, even if a later slot holds
                            // more of the same item.
                            break;
                        }
                    }
                }
            }
            
            // With no match anywhere, the request ends before any listing slot or order is
            // touched.
            if (foundSlot == -1 || foundItem.isEmpty()) {
                LOGGER.warn("[CreateSellOrder] Item {} NOT FOUND in inventory!", requestedItemId);
                player.displayClientMessage(
                    Component.literal("Item not found in market inventory!")
                        .withStyle(ChatFormatting.RED),
                    true
                );
                return;
            }

            // Availability is the count of this one slot only; the same item in other slots is not
            // added in.
            int availableQuantity = foundItem.getCount();
            LOGGER.info("[CreateSellOrder] {} has {} available in slot {}", 
                foundItem.getDisplayName().getString(), availableQuantity, foundSlot);

            // Verify quantity and price
            int clampedQuantity = Mth.clamp(packet.quantity(), 1, 99);
            // The clamp on the line above maps a request of 0 to 1 and 500 to 99. The price is
            // kept as sent and is bounded only by the positivity check below.
            long pricePerItem = packet.pricePerItem();
            
            // Check stackability: non-stackable items (max stack size 1) can only be sold one at a time
            if (foundItem.getMaxStackSize() == 1 && clampedQuantity > 1) {
                // This check runs before the availability check, so asking for 2 of a single tool
                // gets this message rather than the quantity one.
                player.displayClientMessage(
                    Component.literal("Non-stackable items can only be listed with quantity 1!")
                        .withStyle(ChatFormatting.RED),
                    true
                );
                return;
            }
            
            // Example: a request of 500 becomes 99 after the clamp, which fails here if the slot
            // holds only 30.
            if (clampedQuantity <= 0 || clampedQuantity > availableQuantity) {
                player.displayClientMessage(
                    Component.literal("Invalid quantity! You only have " + availableQuantity + " (max 99 per listing)")
                        .withStyle(ChatFormatting.RED),
                    true
                );
                return;
            }

            // A zero or negative price is refused before any listing state is created.
            if (pricePerItem <= 0) {
                player.displayClientMessage(
                    Component.literal("Price must be positive!")
                        .withStyle(ChatFormatting.RED),
                    true
                );
                return;
            }

            // Create market order
            try {
                // Named before the extraction below, which empties foundItem when the whole slot is listed.
                String itemName = foundItem.getDisplayName().getString();
                // This id has already matched the found stack's registry key, so it is what the
                // listing and order store.
                String itemId = requestedItemId; // Use the verified item ID
                
                // IMPORTANT: Assign listing slot FIRST before creating order
                int slotNumber = -1;
                // The listing slot is reserved before the order exists, so a full allowance stops
                // the request with nothing yet written.
                if (player.level() instanceof ServerLevel level) {
                    // Stale slots are cleaned against the full order list before counting, so the
                    // availability check sees only slots still tied to orders.
                    PlayerMarketListings playerListings = PlayerMarketListings.get(level);
                    MarketData marketData = MarketData.get(level);
                    
                    // Cleanup stale slots
                    playerListings.cleanupStaleSlots(player.getUUID(), marketData.getAllOrders());
                    
                    // Check if player has available slots
                    if (!playerListings.hasAvailableSlots(player.getUUID())) {
                        player.displayClientMessage(
                            Component.literal("You can only have 20 active listings at a time!")
                                .withStyle(ChatFormatting.RED),
                            true
                        );
                        return; // Early return - no need to restore
                    }
                    
                    // Assign a listing slot
                    slotNumber = playerListings.assignListing(player.getUUID(), itemId, clampedQuantity, pricePerItem);
                    // -1 from assignListing means no slot was given, and the request stops before
                    // the order is built.
                    if (slotNumber == -1) {
                        player.displayClientMessage(
                            Component.literal("Failed to assign listing slot!")
                                .withStyle(ChatFormatting.RED),
                            true
                        );
                        return; // Early return - no need to restore
                    }
                }
                
                // Save ItemStack to NBT
                Tag savedTag = foundItem.save(player.level().registryAccess());
                // Any saved tag that is not a CompoundTag is replaced by an empty compound, so the
                // order always holds a compound.
                CompoundTag itemStackNBT = savedTag instanceof CompoundTag ? (CompoundTag) savedTag : new CompoundTag();
                
                // The order stores the seller's UUID and name, the SELL type, the id, the saved
                // NBT, the price per item and the clamped quantity.
                MarketOrder order = new MarketOrder(
                    player.getUUID(),
                    player.getGameProfile().getName(),
                    MarketOrder.OrderType.SELL,
                    itemId,
                    itemStackNBT,
                    pricePerItem,
                    clampedQuantity
                );
                
                // Set the slot number on the order
                order.setSlotNumber(slotNumber);
                
                // Update the slot with the order ID
                if (player.level() instanceof ServerLevel level) {
                    PlayerMarketListings playerListings = PlayerMarketListings.get(level);
                    // Links the reserved listing slot to the new order's id, so the slot and the
                    // order can later be matched up or freed together.
                    playerListings.setSlotOrderId(player.getUUID(), slotNumber, order.getOrderId());
                }

                // Add to server market data
                if (player.level() instanceof ServerLevel level) {
                    MarketData marketData = MarketData.get(level);
                    // From here on the order is visible in MarketData, which is why a failed
                    // extraction below must cancel it.
                    marketData.addOrder(order);
                }

                // ONLY AFTER order is successfully added to ledger, extract items from market inventory
                LOGGER.info("[CreateSellOrder] Extracting {} items from slot {} (item: {})", 
                    clampedQuantity, foundSlot, foundItem.getDisplayName().getString());
                
                // simulate is false, so this call actually removes up to clampedQuantity items
                // from the found slot.
                ItemStack extracted = marketInventory.extractItem(foundSlot, clampedQuantity, false);
                
                // CRITICAL: Check if extraction succeeded to prevent dupe!
                if (extracted.getCount() != clampedQuantity) {
                    // On a mismatch, for example 10 listed but 7 extracted, the order is cancelled
                    // in MarketData and its listing slot freed in PlayerMarketListings.
                    LOGGER.error("EXTRACTION FAILED! Expected {} but got {} - DUPE PREVENTED", 
                        clampedQuantity, extracted.getCount());
                    
                    // Cancel the order since extraction failed
                    if (player.level() instanceof ServerLevel level) {
                        MarketData marketData = MarketData.get(level);
                        marketData.cancelOrder(order.getOrderId());
                        PlayerMarketListings playerListings = PlayerMarketListings.get(level);
                        playerListings.freeSlot(player.getUUID(), order.getSlotNumber());
                    }
                    
                    player.displayClientMessage(
                        Component.literal("Failed to extract items! Order cancelled.")
                            .withStyle(ChatFormatting.RED),
                        true
                    );
                    // Returns without the inventory sync or browse broadcast that the success path
                    // sends.
                    return; // EXIT without syncing - better to fail than dupe!
                }
                
                LOGGER.info("[CreateSellOrder] Successfully extracted {} items from slot {}", 
                    extracted.getCount(), foundSlot);

                // Uses the name captured before extraction. If the whole slot was listed,
                // foundItem is empty by this point.
                player.displayClientMessage(
                    Component.literal("\u2713 Listed " + clampedQuantity + "x " + itemName + " for " + pricePerItem + " credits each")
                        .withStyle(ChatFormatting.GREEN),
                    false
                );
                
                // Sync market inventory
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Snapshot of the non-empty slots after extraction, keyed by index, with copies so
                // the packet does not share the inventory's stacks.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.isEmpty()) {
                        slotItems.put(i, stack.copy());
                    }
                }
                PacketDistributor.sendToPlayer((ServerPlayer) player, 
                    new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                
                // Broadcast market update to all players
                if (player.level() instanceof ServerLevel level) {
                    MarketData marketData = MarketData.get(level);
                    LOGGER.info("[Market Sync] Broadcasting market update to all {} players after order creation by {}", 
                        level.getServer().getPlayerList().getPlayerCount(), player.getGameProfile().getName());
                    // Every online player gets fresh browse data built from MarketData, so the new
                    // listing shows up for all of them.
                    PacketDistributor.sendToAllPlayers(
                        new SyncBrowseDataS2C(marketData)
                    );
                }

            } catch (Exception e) {
                // An exception thrown in any step after validation is reported to the player with
                // its message.
                player.displayClientMessage(
                    Component.literal("Failed to create order: " + e.getMessage())
                        .withStyle(ChatFormatting.RED),
                    true
                );
            }
        });
    }
}
