package com.example.examplemod.marketplace.network;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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
        // nothing. The packet carries no data; the screen fetches its data through the mod's
        // packets, as when opened from the inventory's market icon.
        if (player != null) {
            // Open the market screen directly (only the server opens menus)
            minecraft.setScreen(new CustomMarketScreen(player));
        }
    }
}
