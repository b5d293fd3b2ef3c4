package com.example.examplemod.server;

import com.example.examplemod.ExampleMod;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The menu that /market opens. It has no slots of its own: the market screens work through the
 * mod's packets.
 */
public class MarketMenu extends AbstractContainerMenu {

    public MarketMenu(int containerId, Inventory inventory) {
        super(ExampleMod.MARKET_MENU.get(), containerId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
