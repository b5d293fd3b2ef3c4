// Stand-in for the game's own commands (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The host's commands: op, give, kill, stop, and two stand-ins for play, slay and mine (the
 * calling player kills a fresh mob / breaks a block; from the console the player name comes first).
 */
public final class HostCommands {
    private HostCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the game's op, which takes a game-profile argument, this takes the name as a
        // plain word and ops an offline profile made from it, whether or not such a player has
        // joined.
        dispatcher.register(Commands.literal("op").requires(s -> s.hasPermission(3))
            .then(Commands.argument("player", StringArgumentType.word()).executes(HostCommands::op)));
        // give <player> <item> [count] [<enchantment>=<level> ...] [name=<custom name>]
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("item", StringArgumentType.word()).executes(c -> give(c, 1, ""))
                    .then(Commands.argument("count", LongArgumentType.longArg(1, 6400))
                        .executes(c -> give(c, (int) LongArgumentType.getLong(c, "count"), ""))
                        .then(Commands.argument("extras", StringArgumentType.greedyString())
                            .executes(c -> give(c, (int) LongArgumentType.getLong(c, "count"),
                                StringArgumentType.getString(c, "extras"))))))));
        // Unlike the game's kill, which takes any entities and defaults to the caller, this needs
        // exactly one player target.
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
            .then(Commands.argument("player", EntityArgument.player()).executes(HostCommands::kill)));
        dispatcher.register(Commands.literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            c.getSource().getServer().halt();
            return 1;
        }));
        dispatcher.register(Commands.literal("slay")
            .then(Commands.argument("a", StringArgumentType.word()).executes(c -> slay(c, c.getSource().getPlayerOrException(), "a"))
                .then(Commands.argument("b", StringArgumentType.word()).requires(s -> s.hasPermission(2))
                    .executes(c -> slay(c, named(c, "a"), "b")))));
        dispatcher.register(Commands.literal("mine")
            .then(Commands.argument("a", StringArgumentType.word()).executes(c -> mine(c, c.getSource().getPlayerOrException(), "a"))
                .then(Commands.argument("b", StringArgumentType.word()).requires(s -> s.hasPermission(2))
                    .executes(c -> mine(c, named(c, "a"), "b")))));
    }

    private static ServerPlayer named(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        return EntitySelector.forName(StringArgumentType.getString(c, arg)).findSinglePlayer(c.getSource());
    }

    private static ResourceLocation id(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(c, arg));
        if (id == null) throw new CommandSyntaxException("Invalid id: " + StringArgumentType.getString(c, arg));
        return id;
    }

    private static int op(CommandContext<CommandSourceStack> c) {
        GameProfile profile = GameProfile.offline(StringArgumentType.getString(c, "player"));
        c.getSource().getServer().getPlayerList().op(profile);
        c.getSource().sendSuccess(() -> Component.literal("Made " + profile.getName() + " a server operator"), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count, String extras) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        ResourceLocation itemId = id(c, "item");
        Item item = BuiltInRegistries.ITEM.getOptional(itemId)
            .orElseThrow(() -> new CommandSyntaxException("Unknown item '" + itemId + "'"));
        ItemStack template = new ItemStack(item);
        String rest = extras.trim();
        while (!rest.isEmpty()) {
            if (rest.startsWith("name=")) {
                template.set(DataComponents.CUSTOM_NAME, Component.literal(rest.substring(5)));
                break;
            }
            int space = rest.indexOf(' ');
            String option = space < 0 ? rest : rest.substring(0, space);
            rest = space < 0 ? "" : rest.substring(space + 1).trim();
            int eq = option.lastIndexOf('=');
            ResourceLocation enchantment = ResourceLocation.tryParse(eq < 0 ? option : option.substring(0, eq));
            var holder = enchantment == null ? null : BuiltInRegistries.ENCHANTMENT.getHolder(enchantment).orElse(null);
            if (holder == null) throw new CommandSyntaxException("Unknown enchantment '" + option + "'");
            try {
                template.enchant(holder, eq < 0 ? 1 : Integer.parseInt(option.substring(eq + 1)));
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Invalid enchantment level in '" + option + "'");
            }
        }
        for (int left = count; left > 0; ) {
            ItemStack stack = template.copyWithCount(Math.min(left, template.getMaxStackSize()));
            left -= stack.getCount();
            player.getInventory().add(stack);
            if (!stack.isEmpty()) player.drop(stack, false);
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [").append(template.getHoverName())
            .append("] to " + player.getGameProfile().getName()), true);
        return count;
    }

    /** Death (LivingDeathEvent), then the player respawns as a new ServerPlayer. */
    private static int kill(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        player.kill();
        // The game leaves a dead player dead until its client asks to respawn; here the respawn
        // happens at once, inside the command.
        if (player.isDeadOrDying()) {
            player.getServer().getPlayerList().respawn(player, true);
        }
        c.getSource().sendSuccess(() -> Component.literal("Killed " + player.getGameProfile().getName()), true);
        return 1;
    }

    private static int slay(CommandContext<CommandSourceStack> c, ServerPlayer player, String arg) throws CommandSyntaxException {
        ResourceLocation typeId = id(c, arg);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(typeId)
            .orElseThrow(() -> new CommandSyntaxException("Unknown entity type '" + typeId + "'"));
        Entity entity = type.create(player.serverLevel());
        if (!(entity instanceof LivingEntity mob)) throw new CommandSyntaxException("Cannot slay " + typeId);
        player.serverLevel().addFreshEntity(mob);
        mob.hurt(player.serverLevel().damageSources().playerAttack(player), Float.MAX_VALUE);
        c.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " slew " + typeId), false);
        return 1;
    }

    private static int mine(CommandContext<CommandSourceStack> c, ServerPlayer player, String arg) throws CommandSyntaxException {
        ResourceLocation blockId = id(c, arg);
        Block block = BuiltInRegistries.BLOCK.getOptional(blockId)
            .orElseThrow(() -> new CommandSyntaxException("Unknown block '" + blockId + "'"));
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, BlockPos.ZERO, block.defaultBlockState(), player)).isCanceled()) {
            c.getSource().sendFailure(Component.literal("The block was not broken"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " mined " + blockId), false);
        return 1;
    }
}
