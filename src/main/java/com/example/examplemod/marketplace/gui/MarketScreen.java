package com.example.examplemod.marketplace.gui;

import com.example.examplemod.server.MarketMenu;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The market UI opened for the market menu: CustomMarketScreen bound to a MarketMenu.
 */
public class MarketScreen extends CustomMarketScreen implements MenuAccess<MarketMenu> {
    private final MarketMenu menu;

    public MarketScreen(MarketMenu menu, Inventory inventory, Component title) {
        super(inventory.player);
        this.menu = menu;
    }

    @Override
    public MarketMenu getMenu() {
        return menu;
    }

    @Override
    public void onClose() {
        // Closing the screen closes the container on both sides.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }
}
