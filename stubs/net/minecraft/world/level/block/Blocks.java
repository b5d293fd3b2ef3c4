// Stand-in for Minecraft's Blocks (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

/** The blocks of the stand-in: common ones and every vanilla ore. */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate");
    public static final Block GRANITE = register("granite");
    public static final Block DIORITE = register("diorite");
    public static final Block ANDESITE = register("andesite");
    public static final Block DIRT = register("dirt");
    public static final Block COARSE_DIRT = register("coarse_dirt");
    public static final Block PODZOL = register("podzol");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block SAND = register("sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block CLAY = register("clay");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block SPRUCE_LOG = register("spruce_log");
    public static final Block BIRCH_LOG = register("birch_log");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block SPRUCE_PLANKS = register("spruce_planks");
    public static final Block BIRCH_PLANKS = register("birch_planks");
    public static final Block OAK_LEAVES = register("oak_leaves");
    public static final Block GLASS = register("glass");
    public static final Block WHITE_WOOL = register("white_wool");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block BEDROCK = register("bedrock");
    public static final Block COAL_BLOCK = register("coal_block");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block GOLD_BLOCK = register("gold_block");
    public static final Block DIAMOND_BLOCK = register("diamond_block");
    public static final Block EMERALD_BLOCK = register("emerald_block");
    public static final Block REDSTONE_BLOCK = register("redstone_block");
    public static final Block LAPIS_BLOCK = register("lapis_block");
    public static final Block CRAFTING_TABLE = register("crafting_table");
    public static final Block FURNACE = register("furnace");
    public static final Block CHEST = register("chest");
    public static final Block BARREL = register("barrel");
    public static final Block TORCH = register("torch");
    public static final Block RAIL = register("rail");
    public static final Block HOPPER = register("hopper");
    public static final Block PISTON = register("piston");
    public static final Block TNT = register("tnt");
    public static final Block BOOKSHELF = register("bookshelf");
    public static final Block BARRIER = register("barrier");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore");
    public static final Block COPPER_ORE = register("copper_ore");
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore");
    public static final Block REDSTONE_ORE = register("redstone_ore");
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore");
    public static final Block LAPIS_ORE = register("lapis_ore");
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore");
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore");
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore");
    public static final Block ANCIENT_DEBRIS = register("ancient_debris");

    private Blocks() {
    }

    /** Nothing to do: the constants register themselves when this class is first used. */
    public static void bootstrap() {
    }

    private static Block register(String name) {
        // Every block here is a plain Block with no properties. Minecraft instead builds each
        // block from its own properties, such as hardness and sound, and uses subclasses for many
        // of them.
        Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block());
        // The English name is put in the language table from code here. Minecraft instead reads
        // block names from its language files.
        Language.getInstance().add(block.getDescriptionId(), Language.englishName(name));
        return block;
    }
}
