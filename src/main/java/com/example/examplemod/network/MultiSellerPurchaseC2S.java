/*
 * Buys up to the requested number of units of one item from several sell orders, cheapest first,
 * on the server thread. A first pass adds up what that would cost and refuses the purchase if the
 * balance is short. A second pass fills each order under a per-order lock: it re-checks the order
 * and deducts credits for that order alone, then records the purchase. It also frees the order and
 * its seller slot once the order is used up. The buyer, online sellers and every online player
 * then get sync packets.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.marketplace.TransactionValidator;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Client request to buy up to quantity units of itemId across sellers, cheapest first, from sell
 * orders priced at most maxPrice whose stack has the components of variant. Each order is filled as
 * BuyOrderC2S fills one.
 */
public record MultiSellerPurchaseC2S(String itemId, int quantity, long maxPrice, ItemStack variant) implements CustomPacketPayload {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Type<MultiSellerPurchaseC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("swells_marketplace", "multi_seller_purchase"));

    /**
     * The codec reads and writes the four record components in declaration order. The variant uses
     * the optional stack codec, so an empty stack can also be sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MultiSellerPurchaseC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, MultiSellerPurchaseC2S::itemId,
                    ByteBufCodecs.VAR_INT, MultiSellerPurchaseC2S::quantity,
                    ByteBufCodecs.VAR_LONG, MultiSellerPurchaseC2S::maxPrice,
                    ItemStack.OPTIONAL_STREAM_CODEC, MultiSellerPurchaseC2S::variant,
                    MultiSellerPurchaseC2S::new
            );

    @Override
    public Type<MultiSellerPurchaseC2S> type() {
        return TYPE;
    }

    public static void handle(final MultiSellerPurchaseC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // A request for zero or fewer units is dropped without any reply to the client.
            if (!(context.player() instanceof ServerPlayer player) || packet.quantity <= 0) return;
            ServerLevel level = player.serverLevel();
            MarketData marketData = MarketData.get(level);
            CreditsManager creditsManager = CreditsManager.get(level);
            PurchaseData purchaseData = PurchaseData.get(level);

            // The order book lists these cheapest first; the sort keeps that order.
            List<MarketOrder> orders = marketData.getSellOrders(packet.itemId).stream()
                    .filter(order -> order.getPricePerUnit() <= packet.maxPrice)
                    .filter(order -> ItemStack.isSameItemSameComponents(
                            ItemStack.parseOptional(level.registryAccess(), order.getItemStackNBT()), packet.variant))
                    .sorted(Comparator.comparingLong(MarketOrder::getPricePerUnit))
                    .toList();

            // The estimate walks the same ordered list without changing it. Example: for 10 units
            // from orders of 4 at 5 and 20 at 7, it takes 4 and then 6, for 4*5 + 6*7 = 62. When
            // supply is short, left stays above zero and the cost covers only what is listed.
            long totalCost = 0;
            long left = packet.quantity;
            for (MarketOrder order : orders) {
                long take = Math.min(left, order.getRemainingQuantity());
                totalCost += take * order.getPricePerUnit();
                left -= take;
            }
            long credits = creditsManager.getCredits(player.getUUID());
            // The balance is checked only against this estimate. Each fill below deducts its own
            // cost again, so a fill is skipped if credits run out part way.
            if (credits < totalCost) {
                player.displayClientMessage(Component.literal(
                        "Insufficient credits! Need " + totalCost + ", have " + credits)
                        .withStyle(ChatFormatting.RED), true);
                return;
            }

            long bought = 0;
            long spent = 0;
            for (MarketOrder order : orders) {
                // The amount still wanted comes from units actually bought, so a skipped order
                // leaves its share for the orders after it.
                long take = Math.min(packet.quantity - bought, order.getRemainingQuantity());
                if (take <= 0) continue;
                // If the lock for this order and amount is refused, the order is skipped. Only
                // successful acquisitions reach the try block, so only those are released in
                // finally.
                if (!TransactionValidator.tryAcquireLock(order.getOrderId(), player.getUUID(), take).success) continue;
                // done tells releaseLock whether this fill went through. A continue inside the try
                // still runs finally, with done still false.
                boolean done = false;
                try {
                    long cost = take * order.getPricePerUnit();
                    // The order may have been closed by someone else since the list was built. No
                    // credits are taken if it is inactive, and the order is not filled if the
                    // deduction fails.
                    if (!order.isActive() || !creditsManager.deductCredits(player.getUUID(), cost)) continue;
                    order.fill(take);
                    // An order that is used up is removed from the book. The seller's listing slot
                    // is freed only when the order has a slot number above zero.
                    if (order.isFilled() || order.getRemainingQuantity() <= 0) {
                        marketData.cancelOrder(order.getOrderId());
                        if (order.getSlotNumber() > 0) {
                            PlayerMarketListings.get(level).freeSlot(order.getPlayerUUID(), order.getSlotNumber());
                        }
                    }
                    // The purchase is recorded for both buyer and seller. The seller's collect
                    // data below is built from this record.
                    purchaseData.recordPurchase(player.getUUID(), order.getPlayerUUID(), order.getItemId(),
                            order.getItemStackNBT(), take, cost, System.currentTimeMillis());
                    bought += take;
                    spent += cost;
                    done = true;

                    // Only an online seller gets the message and the refreshed order and collect
                    // lists.
                    ServerPlayer seller = level.getServer().getPlayerList().getPlayer(order.getPlayerUUID());
                    if (seller != null) {
                        seller.displayClientMessage(Component.literal(
                                "✓ Sold " + take + " items for " + cost + " credits!")
                                .withStyle(ChatFormatting.GOLD), false);
                        PacketDistributor.sendToPlayer(seller,
                                new SyncMyOrdersS2C(marketData.getPlayerOrders(seller.getUUID())));
                        PacketDistributor.sendToPlayer(seller, new SyncCollectDataS2C(purchaseData, seller.getUUID()));
                    }
                } finally {
                    TransactionValidator.releaseLock(order.getOrderId(), player.getUUID(), done);
                }
            }
            // The three stores are marked dirty once after the loop, even when nothing was bought.
            marketData.setDirty();
            purchaseData.setDirty();
            creditsManager.setDirty();
            LOGGER.info("[Market] Multi-seller purchase: {} bought {}/{} of {} for {} credits",
                    player.getGameProfile().getName(), bought, packet.quantity, packet.itemId, spent);

            // Buying nothing sends a failure reply. A partial buy also sends a result with the
            // requested and bought counts. bought never exceeds the int quantity, so the cast
            // keeps its value.
            if (bought == 0) {
                PacketDistributor.sendToPlayer(player, new BuyFailedS2C("Item no longer available"));
            } else {
                player.displayClientMessage(Component.literal("✓ Purchased " + bought + "x "
                        + BuyOrderC2S.formatItemName(packet.itemId) + " for " + spent + " credits!")
                        .withStyle(ChatFormatting.GREEN), false);
                if (bought < packet.quantity) {
                    PacketDistributor.sendToPlayer(player, new BuyResultS2C(packet.itemId, true,
                            "Partial fulfillment", packet.quantity, (int) bought, spent));
                }
            }
            // The buyer's balance is synced in every case. Every online player gets fresh browse
            // data, since order quantities may have changed.
            PacketDistributor.sendToPlayer(player, new SyncCreditsS2C(creditsManager.getCredits(player.getUUID())));
            for (ServerPlayer online : level.getServer().getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(online, new SyncBrowseDataS2C(marketData));
            }
        });
    }
}
