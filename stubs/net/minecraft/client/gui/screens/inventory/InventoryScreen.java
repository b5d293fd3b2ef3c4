// Stand-in for InventoryScreen (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The player's inventory (its InventoryMenu): armour, offhand, 27 main and 9 hotbar slots. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final Player player;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.literal("Inventory"));
        this.player = player;
        this.titleLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x0 = leftPos, y0 = topPos, x1 = x0 + imageWidth, y1 = y0 + imageHeight;
        g.fill(x0, y0, x1, y1, 0xFF000000);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFFFFFFF);
        g.fill(x0 + 2, y0 + 2, x1 - 1, y1 - 1, 0xFF555555);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFFC6C6C6);
        // Where the game shows the player model: a black box with the player's name.
        g.fill(x0 + 26, y0 + 8, x0 + 75, y0 + 70, 0xFF000000);
        String name = player.getName().getString();
        g.drawString(font, font.plainSubstrByWidth(name, 46), x0 + 28, y0 + 39, 0xFFFFFFFF, false);
    }
}
