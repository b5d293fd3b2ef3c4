// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A player on the server, with its connection to its client. */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this, null);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** Sends the message to this player's client (chat or action bar). */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        connection.sendSystemMessage(message, actionBar);
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** The permission level: 4 for ops, 0 otherwise. */
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), getPermissionLevel(), getGameProfile().getName(),
            server, this);
    }

    /**
     * Closes any open menu, creates the provider's menu under a new container id (1-100), makes it
     * this player's containerMenu and tells the client to open it.
     */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        connection.sendOpenScreen(menu.containerId, menu.getType(), provider.getDisplayName());
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Server-side close: tells the client, then closes here. */
    public void closeContainer() {
        connection.sendCloseContainer(containerMenu.containerId);
        doCloseContainer();
    }

    /** Closes the open menu here (also when the client closed it): back to the inventory menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Dead: the open menu closes and the inventory drops; PlayerList.respawn makes the new player. */
    @Override
    protected void onDeath(DamageSource source) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        inventoryMenu.removed(this);
        getInventory().dropAll();
    }
}
