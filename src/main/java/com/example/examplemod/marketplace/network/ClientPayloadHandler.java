package com.example.examplemod.marketplace.network;

import com.example.examplemod.server.MarketMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side payload handlers.
 */
public class ClientPayloadHandler {

    /**
     * Handles opening the market screen.
     * This is called when the server sends the OpenMarketScreenPacket.
     */
    public static void handleOpenMarketScreen(final OpenMarketScreenPacket packet, final IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        // minecraft.player is null while no world is loaded, so a packet that arrives then opens
        // nothing. The packet carries no data, so the menu is built only from the local player's
        // inventory.
        if (player != null) {
            // Open the MarketMenu directly
            player.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, playerEntity) ->
                    new MarketMenu(containerId, playerInventory),
                Component.literal("Market")
            ));
        }
    }
}
