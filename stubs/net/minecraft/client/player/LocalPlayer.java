// Stand-in for LocalPlayer (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The player on this client. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** Shows the message in this client's chat (or action bar). */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().showMessage(message, actionBar);
    }

    /**
     * Tells the server the open container closed and closes it here too: the carried stack goes
     * back to the inventory and the inventory menu is current again.
     */
    public void closeContainer() {
        Minecraft.getInstance().hooks().closeContainer(containerMenu.containerId);
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
