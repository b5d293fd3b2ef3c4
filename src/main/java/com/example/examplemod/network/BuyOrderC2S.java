/*
 * Handles a client's request to buy a quantity from a sell order identified by id, with all work
 * queued onto the server thread. The handler first checks the player, the server level, the market
 * data, and the order's existence, type and active status. It then takes a lock on the order from
 * TransactionValidator. Inside a try whose finally releases that lock, it clamps the quantity to
 * what remains, guards against overflow, checks and deducts credits, resolves the item, fills or
 * removes the order, records the sale for the seller, and pushes updated credits, orders, browse
 * and collection data to clients. Any exception is reported to the buyer as a chat message.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.marketplace.TransactionValidator;
import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Both fields come straight from the client. quantity is only checked for being positive after the
 * order lock has been taken.
 */
public record BuyOrderC2S(String orderId, long quantity) implements CustomPacketPayload {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final CustomPacketPayload.Type<BuyOrderC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "buy_order"));

    /**
     * Fields are written and read in the order orderId (UTF-8) then quantity (VAR_LONG), which
     * matches the record constructor used to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyOrderC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    BuyOrderC2S::orderId,
                    ByteBufCodecs.VAR_LONG,
                    BuyOrderC2S::quantity,
                    BuyOrderC2S::new
            );

    @Override
    public CustomPacketPayload.Type<BuyOrderC2S> type() {
        return TYPE;
    }

    public static void handle(final BuyOrderC2S packet, final IPayloadContext context) {
        // This log runs when the packet is received, before the queued work, so it appears even
        // for requests that are later rejected.
        LOGGER.info("[Buy Debug] BuyOrderC2S received - OrderId: {}, Qty: {}", packet.orderId, packet.quantity);

        context.enqueueWork(() -> {
            Player player = context.player();
            // A missing player or a client-side level ends the work silently apart from a warning;
            // nothing is sent back.
            if (player == null) {
                LOGGER.warn("[Buy Debug] Player is null!");
                return;
            }
            if (player.level().isClientSide) {
                LOGGER.warn("[Buy Debug] Received on client side - ignoring");
                return;
            }
            Level playerLevel = player.level();
            // Only a ServerLevel gives access to the saved market, credits and purchase data; any
            // other level falls through to the warning at the end.
            if (playerLevel instanceof ServerLevel serverLevel) {

                LOGGER.info("[Buy Debug] Processing purchase for player: {}", player.getGameProfile().getName());

                try {
                    MarketData marketData = MarketData.get(serverLevel);
                    // A null MarketData ends the purchase with an action-bar message (the true
                    // flag), and nothing else changes.
                    if (marketData == null) {
                        player.displayClientMessage(Component.literal("Market data not available!")
                                .withStyle(ChatFormatting.RED), true);
                        return;
                    }

                    // Get the order being purchased
                    MarketOrder order = marketData.getOrder(packet.orderId);
                    // This is the only place in the handler that sends BuyFailedS2C. That packet
                    // makes the client request fresh browse data and credits and cache the reason.
                    if (order == null) {
                        // Order doesn't exist - send failure to trigger auto-refresh
                        String reason = "Item no longer available";
                        player.displayClientMessage(Component.literal(reason + "!")
                                .withStyle(ChatFormatting.RED), true);
                        PacketDistributor.sendToPlayer((ServerPlayer) player,
                            new BuyFailedS2C(reason));
                        LOGGER.warn("[Market] Purchase failed - Order {} not found", packet.orderId);
                        return;
                    }

                    // Check order type and status
                    if (order.getType() != MarketOrder.OrderType.SELL) {
                        // Only SELL orders can be bought from. Buying from any other type is
                        // refused before any lock is taken.
                        player.displayClientMessage(Component.literal("Invalid order type!")
                                .withStyle(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Order {} is not a sell order", packet.orderId);
                        return;
                    }

                    if (!order.isActive()) {
                        // Inactive orders are refused with the status logged. The check runs again
                        // only if the order is reread, so the lock below is what guards concurrent
                        // buyers.
                        player.displayClientMessage(Component.literal("Order is no longer active!")
                                .withStyle(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Order {} is not active (status: {})",
                            packet.orderId, order.getStatus());
                        return;
                    }

                    // TRANSACTION VALIDATION: Try to acquire lock on this order
                    TransactionValidator.TransactionResult lockResult = TransactionValidator.tryAcquireLock(
                        packet.orderId, player.getUUID(), packet.quantity);

                    // The lock is keyed by order id, buyer and quantity. A refusal shows the
                    // validator's reason in yellow and returns before the try block, so
                    // releaseLock is never called for a lock that was not granted.
                    if (!lockResult.success) {
                        player.displayClientMessage(Component.literal(lockResult.failureReason)
                                .withStyle(ChatFormatting.YELLOW), true);
                        LOGGER.warn("[Market] Purchase blocked by TransactionValidator: {}", lockResult.failureReason);
                        return;
                    }

                    // This flag stays false through every early return inside the try. releaseLock
                    // in the finally therefore learns whether the purchase went through, and it is
                    // set true only as the last step.
                    boolean transactionSuccessful = false;
                    try {
                    // Allow partial fulfillment
                    long remainingQuantity = order.getRemainingQuantity();
                    // Starts at the requested amount and is lowered to the remaining amount when
                    // the request exceeds it.
                    long actualPurchaseQty = packet.quantity; // Track actual purchase quantity

                    // The log call after this one takes the first eight characters of orderId. A
                    // shorter id throws there, and the outer catch turns that into a "Failed to
                    // buy" message with the lock still released by the finally.
                    LOGGER.info("[Buy Debug] Initial values - Requested qty: {}, Remaining in order: {}", packet.quantity, remainingQuantity);

                    // Log the exact quantities for debugging
                    LOGGER.info("[Purchase Protection] Order {}: Player {} requesting {} units, {} remaining (Thread: {})",
                        packet.orderId.substring(0, 8),
                        player.getGameProfile().getName(),
                        packet.quantity,
                        remainingQuantity,
                        Thread.currentThread().getName());

                    // Check if we can fulfill ANY of the requested amount
                    if (packet.quantity <= 0) {
                        // Player requested 0 or negative - this shouldn't happen
                        PacketDistributor.sendToPlayer((ServerPlayer) player,
                            new BuyResultS2C(
                                packet.orderId,
                                false,
                                "Invalid quantity",
                                (int)remainingQuantity,
                                0,
                                0L
                            )
                        );
                        // A zero or negative request gets a BuyResultS2C with success false and 0
                        // bought. The remaining quantity, cast to int, goes in availableQty, so
                        // the client also prints "Available: n" when n is above zero.
                        LOGGER.warn("[Market] Purchase failed - Invalid quantity: {}", packet.quantity);
                        return;
                    }

                    // This is where the request is clamped. If 10 are requested and 4 remain,
                    // actualPurchaseQty becomes 4 and the buyer is charged for 4. If 0 remain, a
                    // failure result with availableQty 0 is sent instead, so the client shows only
                    // the message.
                    if (packet.quantity > remainingQuantity) {
                        // Requested more than available - partial fulfillment!
                        if (remainingQuantity <= 0) {
                            // Nothing available at all - full failure
                            PacketDistributor.sendToPlayer((ServerPlayer) player,
                                new BuyResultS2C(
                                    packet.orderId,
                                    false,
                                    "Item no longer available!",
                                    0,
                                    0,
                                    0L
                                )
                            );
                            // The lock was acquired, so returning here still runs the finally,
                            // which releases it with transactionSuccessful false.
                            LOGGER.warn("[Market] Purchase failed - No items available. Requested: {}", packet.quantity);
                            return;
                        }
                        // We have some items - fulfill partially
                        actualPurchaseQty = remainingQuantity;
                        // A partial fill does not fail the purchase. The difference from the
                        // request is reported to the client later through BuyResultS2C.
                        LOGGER.info("[Market] Partial fulfillment - Requested: {}, Available: {}, Will purchase: {}",
                            packet.quantity, remainingQuantity, actualPurchaseQty);
                    }

                    // Calculate total cost for ACTUAL purchase amount
                    long currentPrice = order.getPricePerUnit();
                    // The quantity must fit in an int because it is cast to int for fill and the
                    // result packet. The product must also fit in a long. For example, at price
                    // 1,000,000,000,000, Long.MAX_VALUE / price is 9,223,372, so a quantity of
                    // 10,000,000 is rejected. For a negative price, Long.MIN_VALUE / price is
                    // positive and bounds the product from below. A zero price skips both price
                    // checks and costs 0.
                    if (actualPurchaseQty > Integer.MAX_VALUE
                            || (currentPrice > 0 && actualPurchaseQty > Long.MAX_VALUE / currentPrice)
                            || (currentPrice < 0 && actualPurchaseQty > Long.MIN_VALUE / currentPrice)) {
                        player.displayClientMessage(Component.literal("Invalid quantity!")
                                .withStyle(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Quantity {} at price {} out of range",
                            actualPurchaseQty, currentPrice);
                        return;
                    }
                    // Cannot overflow, because the guard above bounds actualPurchaseQty against
                    // the price in both signs.
                    long totalCost = actualPurchaseQty * currentPrice;

                    CreditsManager creditsManager = CreditsManager.get(serverLevel);
                    // The balance is read once here for the check. It is read again after the
                    // deduction so the buyer is synced with the stored value.
                    long playerCredits = creditsManager.getCredits(player.getUUID());

                    // Check if player has sufficient credits for actual purchase
                    if (playerCredits < totalCost) {
                        // The comparison uses the clamped cost, so a partly available order only
                        // needs credits for the units that remain. Failing here changes nothing
                        // and sends no sync packet.
                        player.displayClientMessage(Component.literal(
                            "Insufficient credits! Need " + totalCost + ", have " + playerCredits)
                                .withStyle(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Insufficient credits. Player: {}, Required: {}, Available: {}",
                            player.getGameProfile().getName(), totalCost, playerCredits);
                        return;
                    }

                    // This log reads getRemainingQuantity again rather than reusing the local copy
                    // taken before the checks.
                    LOGGER.info("[Race Protection] ATOMIC EXECUTION START - Order {}: {} purchasing {} units for {} credits (validated remaining: {})",
                        packet.orderId.substring(0, 8),
                        player.getGameProfile().getName(),
                        actualPurchaseQty,
                        totalCost,
                        order.getRemainingQuantity());

                    LOGGER.info("[Market] Processing purchase: Order {} by {} - {} items at {} each (total: {})",
                            packet.orderId, player.getGameProfile().getName(), actualPurchaseQty, currentPrice, totalCost);

                    // Deduct credits from buyer
                    creditsManager.deductCredits(player.getUUID(), totalCost);
                    // This post-deduction balance is what the SyncCreditsS2C near the end carries
                    // to the buyer.
                    long buyerBalanceAfter = creditsManager.getCredits(player.getUUID());

                    // Look up the item in the registry
                    Item item = serverLevel.registryAccess()
                        .registry(Registries.ITEM)
                        .flatMap(reg -> Optional.ofNullable(ResourceLocation.tryParse(order.getItemId())))
                        .flatMap(loc -> serverLevel.registryAccess().registry(Registries.ITEM)
                            .flatMap(reg -> reg.getOptional(loc)))
                        .orElse(null);

                    // Credits were already deducted, so this path adds totalCost back before
                    // returning and leaves the order unfilled. item is null when the stored id
                    // fails to parse or names no registered item.
                    if (item == null) {
                        // Refund credits if item doesn't exist (shouldn't happen)
                        creditsManager.addCredits(player.getUUID(), totalCost);
                        // Credits have been added back by this point, so the SyncCreditsS2C below
                        // sends the restored balance.
                        player.displayClientMessage(Component.literal("Item no longer exists!")
                                .withStyle(ChatFormatting.RED), true);
                        LOGGER.error("[Market] Purchase failed - Invalid item: {}. Credits refunded to {}",
                            order.getItemId(), player.getGameProfile().getName());
                        // Sync credits to player
                        PacketDistributor.sendToPlayer((ServerPlayer) player,
                            new SyncCreditsS2C(creditsManager.getCredits(player.getUUID())));
                        return;
                    }

                    // Calculate actual amounts for partial fulfillment
                    int purchasedQty = (int) actualPurchaseQty;
                    // purchasedQty is promoted to long before multiplying. Because the guard kept
                    // actualPurchaseQty within int range, this equals totalCost: the seller is
                    // credited exactly what the buyer paid.
                    long sellerPayment = purchasedQty * currentPrice;

                    LOGGER.info("[Buy Debug] About to fill order - actualPurchaseQty: {}, purchasedQty (int): {}, totalCost: {}",
                        actualPurchaseQty, purchasedQty, totalCost);

                    // Fill the order (reduce remaining quantity)
                    order.fill(purchasedQty);
                    // The order is marked dirty straight after fill. It is marked dirty again with
                    // the other saved data below, so all three are flagged even if only part of
                    // the path runs.
                    marketData.setDirty(); // Mark as changed so it saves

                    LOGGER.info("[Market] Order {} filled {} items - remaining: {}, status: {}",
                            order.getOrderId(), purchasedQty, order.getRemainingQuantity(), order.getStatus());

                    // Get the seller if online, for notifications
                    ServerPlayer seller = serverLevel.getServer().getPlayerList()
                        .getPlayer(order.getPlayerUUID());

                    // Check if the order should be completed and removed
                    if (order.isFilled() || order.getRemainingQuantity() <= 0) {
                        // Remove the filled order from market
                        marketData.cancelOrder(order.getOrderId());

                        // Free the market slot for the seller
                        if (order.getSlotNumber() > 0) {
                            // A completed order is taken off the market through cancelOrder. Its
                            // seller's listing slot is freed only when the slot number is above
                            // zero.
                            PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                            playerListings.freeSlot(order.getPlayerUUID(), order.getSlotNumber());
                            LOGGER.info("[Market] Order {} completed - freed slot {} for seller {}",
                                    order.getOrderId(), order.getSlotNumber(), order.getPlayerUUID());
                        }
                    } else {
                        // Order partially filled - keep it active
                        LOGGER.info("[Market] Order {} partially filled - remaining: {}",
                                order.getOrderId(), order.getRemainingQuantity());
                    }

                    // If seller is online, sync their orders list
                    if (seller != null) {
                        // Resending the seller's order list lets an online seller see the new
                        // remaining quantity, or see that the listing is gone.
                        PacketDistributor.sendToPlayer(seller,
                            new SyncMyOrdersS2C(marketData.getPlayerOrders(seller.getUUID())));
                    }

                    // Record this purchase for the seller to collect
                    PurchaseData purchaseData = PurchaseData.get(serverLevel);
                    // The payment is recorded here rather than added to the seller's credits
                    // directly. It is collected later from PurchaseData, whose contents are pushed
                    // to an online seller below.
                    purchaseData.recordPurchase(
                        player.getUUID(),           // buyer
                        order.getPlayerUUID(),      // seller
                        order.getItemId(),          // item
                        order.getItemStackNBT(),    // NBT data (for enchantments, custom names, etc.)
                        purchasedQty,               // quantity
                        sellerPayment,              // total price paid
                        System.currentTimeMillis()  // timestamp
                    );

                    // Mark all data as dirty so it saves
                    marketData.setDirty();
                    // Purchase and credit data are flagged together so the sale record and the
                    // balance change are both saved.
                    purchaseData.setDirty();
                    creditsManager.setDirty();

                    // Notify seller if online
                    if (seller != null) {
                        // The false flag sends this to chat rather than the action bar, so the
                        // seller keeps a record of the sale.
                        seller.displayClientMessage(Component.literal(
                            "✓ Sold " + purchasedQty + " items for " + sellerPayment + " credits!")
                                .withStyle(ChatFormatting.GOLD), false);
                    }

                    // Notify buyer
                    String itemName = formatItemName(order.getItemId());
                    // This message is shown for full and partial purchases alike. For a partial
                    // purchase, the BuyResultS2C below carries the requested, bought and charged
                    // figures.
                    player.displayClientMessage(Component.literal(
                        "✓ Purchased " + purchasedQty + "x " + itemName + " for " + totalCost + " credits!")
                            .withStyle(ChatFormatting.GREEN), false);

                    // If this was a partial fulfillment, send informative message to player
                    if (actualPurchaseQty < packet.quantity) {
                        // Send special message about partial fulfillment
                        PacketDistributor.sendToPlayer((ServerPlayer) player,
                            new BuyResultS2C(
                                packet.orderId,
                                true,
                                "Partial fulfillment",
                                (int)packet.quantity,    // How many were asked for
                                (int)actualPurchaseQty,  // How many they got
                                totalCost               // What they paid
                            ));
                    }

                    // Sync updated credits to buyer
                    PacketDistributor.sendToPlayer((ServerPlayer) player, new SyncCreditsS2C(buyerBalanceAfter));

                    // Broadcast fresh market data to ALL online players
                    LOGGER.info("[Market Sync] Broadcasting market update to all {} players after purchase by {}",
                        serverLevel.getServer().getPlayerList().getPlayerCount(),
                        player.getGameProfile().getName());

                    // The market data is fetched again and sent to every online player, buyer and
                    // seller included, so open market screens show the new quantities.
                    MarketData freshData = MarketData.get(serverLevel);
                    for (ServerPlayer onlinePlayer : serverLevel.getServer().getPlayerList().getPlayers()) {
                        // Send fresh browse data to each player
                        PacketDistributor.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(freshData));
                        LOGGER.debug("[Market Sync] Sent fresh market data to player: {}",
                            onlinePlayer.getGameProfile().getName());
                    }

                    // If seller is online, sync their collection data
                    if (seller != null) {
                        // The seller's collection data is rebuilt from PurchaseData for that
                        // seller's UUID only.
                        PacketDistributor.sendToPlayer(seller,
                            new SyncCollectDataS2C(purchaseData, seller.getUUID()));
                    }

                    // Log the successful purchase
                    LOGGER.info("[Market] Purchase completed successfully: {} bought {}x{} for {} credits from {}",
                            player.getGameProfile().getName(), purchasedQty, itemName, totalCost,
                            seller != null ? seller.getGameProfile().getName() : order.getPlayerUUID());

                        // Mark transaction as successful
                        transactionSuccessful = true;

                    } finally {
                        // Always release the lock, even if something fails
                        TransactionValidator.releaseLock(packet.orderId, player.getUUID(), transactionSuccessful);
                    }

                } catch (Exception e) {
                    // This catches any exception raised inside the work, including those raised
                    // after credits were deducted. The inner finally has already released the lock
                    // by the time this runs.
                    e.printStackTrace();
                    player.displayClientMessage(Component.literal("Failed to buy: " + e.getMessage())
                            .withStyle(ChatFormatting.RED), true);
                }
            } else {
                // Reached when the player's level is not a ServerLevel; the purchase is skipped
                // with only this warning.
                LOGGER.warn("[Buy Debug] Not a server level!");
            }
        });
    }

    /**
     * Strips everything up to and including the first colon, capitalises the first letter, and
     * turns underscores into spaces. For example, "minecraft:diamond_sword" becomes "Diamond
     * sword". An id with nothing after the colon, or an empty id, throws at substring(0, 1).
     */
    static String formatItemName(String itemId) {
        // Convert "minecraft:diamond" to "Diamond"
        if (itemId.contains(":")) {
            // Only the first colon is used as the split point, so any later colons stay in the
            // displayed name.
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        // Capitalize first letter and replace underscores with spaces
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
