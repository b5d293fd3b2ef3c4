/*
 * Pays a seller the credits from one purchase record when the client asks. On the server thread
 * the handler loads the record from PurchaseData and requires two things: the sender's UUID must
 * match the stored seller, and the sellerCollected flag must be unset. It adds the stored
 * totalPrice to the player's balance through CreditsManager and then sets that flag. Finally it
 * sends the player the new balance and refreshed collect data, and writes a log line.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.PurchaseData;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Packet sent from client to server when seller collects their earnings
 */
public record CollectSalesC2S(String purchaseId) implements CustomPacketPayload {
    /**
     * Used for the log line recording each payout with the resulting balance.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    
    public static final CustomPacketPayload.Type<CollectSalesC2S> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("swells_marketplace", "collect_sales")
    );

    /**
     * Carries only the purchase id, as a UTF-8 string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CollectSalesC2S> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            CollectSalesC2S::purchaseId,
            CollectSalesC2S::new
        );

    @Override
    public CustomPacketPayload.Type<CollectSalesC2S> type() {
        return TYPE;
    }

    /**
     * Runs on the main server thread through enqueueWork. The credit, the flag and the syncs are
     * therefore done together before any other queued packet is handled.
     */
    public static void handle(CollectSalesC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A missing player or a client-side level ends the request with no message.
            if (player == null || player.level().isClientSide) return;
            
            // The pattern both checks the level type and binds it for the PurchaseData and
            // CreditsManager lookups.
            if (!(player.level() instanceof ServerLevel level)) return;
            
            PurchaseData purchaseData = PurchaseData.get(level);
            CompoundTag purchase = purchaseData.getPurchaseData(packet.purchaseId);
            
            if (purchase == null) {
                player.displayClientMessage(Component.literal("Purchase record not found!")
                    .withStyle(ChatFormatting.RED), true);
                return;
            }
            
            // Verify player is the seller
            java.util.UUID sellerUUID = purchase.getUUID("seller");
            // Only the recorded seller may take the earnings; any other sender is told so and
            // nothing changes.
            if (!sellerUUID.equals(player.getUUID())) {
                player.displayClientMessage(Component.literal("You are not the seller of this item!")
                    .withStyle(ChatFormatting.RED), true);
                return;
            }
            
            // Check if already collected
            if (purchase.getBoolean("sellerCollected")) {
                // The sellerCollected flag is the only thing that stops the same record from
                // paying out twice.
                player.displayClientMessage(Component.literal("You already collected these earnings!")
                    .withStyle(ChatFormatting.RED), true);
                return;
            }
            
            // Get total price
            long earnedCredits = purchase.getLong("totalPrice");
            
            // Add credits to player
            CreditsManager creditsManager = CreditsManager.get(level);
            // Credits are added before markSellerCollected sets the flag. Because both happen in
            // this one server-thread task, no other collect request can be processed between them.
            creditsManager.addCredits(player.getUUID(), earnedCredits);
            
            // Mark as collected
            purchaseData.markSellerCollected(packet.purchaseId);
            
            // Sync credits
            long newBalance = creditsManager.getCredits(player.getUUID());
            // The balance is read back after the addition, so the client receives the updated
            // total rather than the earned amount.
            PacketDistributor.sendToPlayer((ServerPlayer) player, 
                new SyncCreditsS2C(newBalance));
            
            // Get item name for message
            String itemName = purchase.getString("itemId");
            // For ids with a namespace, the part after the first colon is kept and underscores
            // become spaces. For example, "minecraft:oak_log" becomes "oak log". Ids without a
            // colon are shown unchanged.
            if (itemName.contains(":")) {
                itemName = itemName.substring(itemName.indexOf(":") + 1).replace("_", " ");
            }
            
            // The escape is a check-mark character at the start of the success message.
            player.displayClientMessage(Component.literal("\u2713 Collected " + earnedCredits + " credits from " + itemName + " sales!")
                .withStyle(ChatFormatting.GREEN), false);
            
            // Logs the player name, the amount paid and the balance after payment.
            LOGGER.info("Player {} collected {} credits from sales. New balance: {}", 
                player.getName().getString(), earnedCredits, newBalance);
            
            // Refresh collect data
            PacketDistributor.sendToPlayer((ServerPlayer) player, 
                new SyncCollectDataS2C(purchaseData, player.getUUID()));
        });
    }
}
