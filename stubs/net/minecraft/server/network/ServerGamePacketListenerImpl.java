// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;

/**
 * A player's connection on the server. What leaves through it goes to a pluggable Sender that the
 * server program (a socket) or a test (a recorder) provides.
 */
public class ServerGamePacketListenerImpl {
    /** The way out to the player's client. */
    public interface Sender {
        void sendPayload(CustomPacketPayload payload);

        /** A chat (overlay false) or action-bar (overlay true) message. */
        void sendSystemMessage(Component message, boolean overlay);

        /** Tells the client to build the menu of this type with this id and open its screen. */
        void sendOpenScreen(int containerId, MenuType<?> type, Component title);

        void sendCloseContainer(int containerId);

        void disconnect(Component reason);
    }

    public ServerPlayer player;
    private volatile Sender sender;

    public ServerGamePacketListenerImpl(ServerPlayer player, Sender sender) {
        this.player = player;
        this.sender = sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void send(CustomPacketPayload payload) {
        Sender s = sender;
        if (s != null) {
            s.sendPayload(payload);
        }
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        Sender s = sender;
        if (s != null) {
            s.sendSystemMessage(message, overlay);
        }
    }

    public void sendOpenScreen(int containerId, MenuType<?> type, Component title) {
        Sender s = sender;
        if (s != null) {
            s.sendOpenScreen(containerId, type, title);
        }
    }

    public void sendCloseContainer(int containerId) {
        Sender s = sender;
        if (s != null) {
            s.sendCloseContainer(containerId);
        }
    }
}
