// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A single-player argument: a player name, a UUID, or @s / @p / @r. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw CommandSyntaxException.at("Missing selector type", reader);
            }
            char type = reader.read();
            // No bracketed selector options are read, so @a[limit=1], which vanilla accepts as a
            // single player, is rejected here. Any text after the type letter is left to the
            // dispatcher.
            if (type == 'a' || type == 'e') {
                reader.setCursor(start);
                throw CommandSyntaxException.at("Only one player is allowed, but the provided selector allows more than one", reader);
            }
            if (type != 's' && type != 'p' && type != 'r') {
                reader.setCursor(start);
                throw CommandSyntaxException.at("Unknown selector type '@" + type + "'", reader);
            }
            return EntitySelector.forSelector(type);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw CommandSyntaxException.at("Invalid name or UUID", reader);
        }
        return EntitySelector.forName(name);
    }
}
