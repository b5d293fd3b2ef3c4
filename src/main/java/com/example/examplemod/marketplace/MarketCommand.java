/*
 * Registers the /market command. Run bare, it opens the server-side market menu for the calling
 * player. The purge subcommand, limited to permission level 2, clears market orders, purchases,
 * credits and the market slots of players now online. Purge fetches each saved data object from
 * the source's level in a fixed order and reports a summary. Any exception stops it part way and
 * returns 0.
 */
package com.example.examplemod.marketplace;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.server.MarketMenu;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;

public class MarketCommand {
    
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root executes handles plain /market; only the purge literal carries the permission
        // check.
        dispatcher.register(Commands.literal("market")
            .then(Commands.literal("purge")
                .requires(source -> source.hasPermission(2))  // Requires OP level 2
                .executes(MarketCommand::purgeMarketData)
            )
            .executes(MarketCommand::openMarketGUI)
        );
    }
    
    private static int openMarketGUI(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // Sources without a player entity, such as the server console, get a failure and 0.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("Only players can use this command"));
            return 0;
        }

        // The factory runs on the server with the container id and inventory; the third player
        // argument is not used.
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new MarketMenu(id, inv),
            Component.literal("Market")
        ));
        
        return 1;
    }
    
    private static int purgeMarketData(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            // All three data stores are looked up on this level, so purging from another dimension
            // would touch that level's storage.
            ServerLevel level = source.getLevel();
            
            // 1. Clear all market orders
            MarketData marketData = MarketData.get(level);
            marketData.clearAllOrders();
            
            // 2. Clear all purchases
            PurchaseData purchaseData = PurchaseData.get(level);
            purchaseData.clearAllPurchases();
            
            // 3. Clear all credits
            CreditsManager creditsManager = CreditsManager.get(level);
            creditsManager.clearAllCredits();
            
            // 4. Clear market inventory slots for all online players
            int[] playersCleared = {0};
            // Only players online now are covered; offline players keep their market inventory
            // slots.
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                // Players without the attachment are skipped and not counted.
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability inventory = MarketInventoryAttachment.getMarketInventory(player);
                    for (int i = 0; i < inventory.getSlots(); i++) {
                        inventory.setStackInSlot(i, ItemStack.EMPTY);
                    }
                    playersCleared[0]++;
                }
            }
            
            // Passing true asks the command source to also relay the message to other operators.
            source.sendSuccess(() -> Component.literal("✓ Marketplace data purged successfully!")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal("\n  - Orders cleared").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n  - Purchases cleared").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n  - Credits cleared").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n  - Player market inventories cleared (" + playersCleared[0] + " players)")
                    .withStyle(ChatFormatting.GRAY)),
                true
            );
            
            return 1;
            
        } catch (Exception e) {
            // Steps that finished before the exception are not undone, so a failure can leave data
            // partly purged.
            source.sendFailure(Component.literal("Failed to purge marketplace data: " + e.getMessage())
                .withStyle(ChatFormatting.RED));
            return 0;
        }
    }
}
