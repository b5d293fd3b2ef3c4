// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.commands.arguments.selector;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * A parsed player target: a name or UUID, or @s (the source), @p (the source's player, else the
 * first online player), @r (a random online player).
 */
public class EntitySelector {
    public static final String NO_PLAYER = "No player was found";

    private final String playerName;
    private final char selector;

    private EntitySelector(String playerName, char selector) {
        this.playerName = playerName;
        this.selector = selector;
    }

    public static EntitySelector forName(String name) {
        return new EntitySelector(name, (char) 0);
    }

    public static EntitySelector forSelector(char selector) {
        return new EntitySelector(null, selector);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        ServerPlayer found = null;
        if (playerName != null) {
            found = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (found == null) {
                try {
                    found = source.getServer().getPlayerList().getPlayer(UUID.fromString(playerName));
                } catch (IllegalArgumentException notUuid) {
                    found = null;
                }
            }
        } else if (selector == 's') {
            found = source.getPlayer();
        } else if (selector == 'p') {
            // Vanilla @p picks the player nearest the source's position. This stub has no
            // positions, so a source that is not a player gets the first player in the online
            // list.
            found = source.getPlayer() != null ? source.getPlayer() : online.isEmpty() ? null : online.get(0);
        } else if (selector == 'r' && !online.isEmpty()) {
            found = online.get(ThreadLocalRandom.current().nextInt(online.size()));
        }
        if (found == null) {
            throw new CommandSyntaxException(NO_PLAYER);
        }
        return found;
    }
}
