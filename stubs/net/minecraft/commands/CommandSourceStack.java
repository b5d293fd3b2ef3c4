// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: where feedback goes, the permission level, the level and the entity (if any). */
public class CommandSourceStack {
    public static final String PLAYER_REQUIRED = "A player is required to run this command here";

    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
            MinecraftServer server, Entity entity) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(PLAYER_REQUIRED);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Feedback to the source. With broadcastToAdmins it is also shown, as "[name: message]", to
     * the other online ops and the console.
     */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean broadcastToAdmins) {
        Component message = messageSupplier.get();
        source.sendSystemMessage(message);
        // Unlike vanilla, which tells the ops only when the sendCommandFeedback game rule is on
        // and the console only when logAdminCommands is on, this stub checks no game rules, and
        // sendSuccess and sendFailure here always reach the source.
        if (broadcastToAdmins) {
            broadcastToAdmins(message);
        }
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void broadcastToAdmins(Component message) {
        Component notice = Component.literal("[" + textName + ": " + message.getString() + "]")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != source && server.getPlayerList().isOp(player.getGameProfile())) {
                player.sendSystemMessage(notice);
            }
        }
        if (source != server) {
            server.sendSystemMessage(notice);
        }
    }
}
