// Stand-in for Minecraft's Items (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The items of the stand-in: those the mod names, the block items of Blocks and a few dozen
 * common items, with the game's stack sizes and durabilities.
 */
public final class Items {
    /**
     * Air is a plain Item here with no block behind it, unlike the game, where this item wraps the
     * air block.
     */
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item DIORITE = block(Blocks.DIORITE);
    public static final Item ANDESITE = block(Blocks.ANDESITE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COARSE_DIRT = block(Blocks.COARSE_DIRT);
    public static final Item PODZOL = block(Blocks.PODZOL);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item CLAY = block(Blocks.CLAY);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS);
    public static final Item BIRCH_PLANKS = block(Blocks.BIRCH_PLANKS);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item COAL_BLOCK = block(Blocks.COAL_BLOCK);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item GOLD_BLOCK = block(Blocks.GOLD_BLOCK);
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item EMERALD_BLOCK = block(Blocks.EMERALD_BLOCK);
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK);
    public static final Item LAPIS_BLOCK = block(Blocks.LAPIS_BLOCK);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item RAIL = block(Blocks.RAIL);
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    public static final Item BARRIER = block(Blocks.BARRIER);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item DEEPSLATE_COAL_ORE = block(Blocks.DEEPSLATE_COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item DEEPSLATE_IRON_ORE = block(Blocks.DEEPSLATE_IRON_ORE);
    public static final Item COPPER_ORE = block(Blocks.COPPER_ORE);
    public static final Item DEEPSLATE_COPPER_ORE = block(Blocks.DEEPSLATE_COPPER_ORE);
    public static final Item GOLD_ORE = block(Blocks.GOLD_ORE);
    public static final Item DEEPSLATE_GOLD_ORE = block(Blocks.DEEPSLATE_GOLD_ORE);
    public static final Item REDSTONE_ORE = block(Blocks.REDSTONE_ORE);
    public static final Item DEEPSLATE_REDSTONE_ORE = block(Blocks.DEEPSLATE_REDSTONE_ORE);
    public static final Item LAPIS_ORE = block(Blocks.LAPIS_ORE);
    public static final Item DEEPSLATE_LAPIS_ORE = block(Blocks.DEEPSLATE_LAPIS_ORE);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item DEEPSLATE_DIAMOND_ORE = block(Blocks.DEEPSLATE_DIAMOND_ORE);
    public static final Item EMERALD_ORE = block(Blocks.EMERALD_ORE);
    public static final Item DEEPSLATE_EMERALD_ORE = block(Blocks.DEEPSLATE_EMERALD_ORE);
    public static final Item NETHER_GOLD_ORE = block(Blocks.NETHER_GOLD_ORE);
    public static final Item NETHER_QUARTZ_ORE = block(Blocks.NETHER_QUARTZ_ORE);
    public static final Item ANCIENT_DEBRIS = block(Blocks.ANCIENT_DEBRIS);
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item RAW_GOLD = item("raw_gold", new Item.Properties());
    public static final Item RAW_COPPER = item("raw_copper", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item.Properties());
    public static final Item NETHERITE_SCRAP = item("netherite_scrap", new Item.Properties());
    public static final Item IRON_NUGGET = item("iron_nugget", new Item.Properties());
    public static final Item GOLD_NUGGET = item("gold_nugget", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item QUARTZ = item("quartz", new Item.Properties());
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", new Item.Properties());
    public static final Item AMETHYST_SHARD = item("amethyst_shard", new Item.Properties());
    public static final Item FLINT = item("flint", new Item.Properties());
    public static final Item CLAY_BALL = item("clay_ball", new Item.Properties());
    public static final Item BRICK = item("brick", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item WHEAT_SEEDS = item("wheat_seeds", new Item.Properties());
    /**
     * Food items such as this one get no food properties in this stub, so nothing here makes them
     * edible, unlike the game, where bread, apples, meats and the other foods carry food values.
     */
    public static final Item BREAD = item("bread", new Item.Properties());
    public static final Item APPLE = item("apple", new Item.Properties());
    public static final Item CARROT = item("carrot", new Item.Properties());
    public static final Item POTATO = item("potato", new Item.Properties());
    public static final Item BAKED_POTATO = item("baked_potato", new Item.Properties());
    public static final Item BEEF = item("beef", new Item.Properties());
    public static final Item COOKED_BEEF = item("cooked_beef", new Item.Properties());
    public static final Item PORKCHOP = item("porkchop", new Item.Properties());
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", new Item.Properties());
    public static final Item CHICKEN = item("chicken", new Item.Properties());
    public static final Item COOKED_CHICKEN = item("cooked_chicken", new Item.Properties());
    public static final Item COD = item("cod", new Item.Properties());
    public static final Item COOKED_COD = item("cooked_cod", new Item.Properties());
    public static final Item GOLDEN_CARROT = item("golden_carrot", new Item.Properties());
    public static final Item MELON_SLICE = item("melon_slice", new Item.Properties());
    public static final Item SUGAR = item("sugar", new Item.Properties());
    public static final Item SUGAR_CANE = item("sugar_cane", new Item.Properties());
    public static final Item LEATHER = item("leather", new Item.Properties());
    public static final Item FEATHER = item("feather", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item BONE = item("bone", new Item.Properties());
    public static final Item BONE_MEAL = item("bone_meal", new Item.Properties());
    public static final Item GUNPOWDER = item("gunpowder", new Item.Properties());
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item BLAZE_ROD = item("blaze_rod", new Item.Properties());
    public static final Item BLAZE_POWDER = item("blaze_powder", new Item.Properties());
    public static final Item GHAST_TEAR = item("ghast_tear", new Item.Properties());
    public static final Item SLIME_BALL = item("slime_ball", new Item.Properties());
    public static final Item ENDER_EYE = item("ender_eye", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item.Properties());
    public static final Item REDSTONE_TORCH = item("redstone_torch", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = item("phantom_membrane", new Item.Properties());
    public static final Item ROTTEN_FLESH = item("rotten_flesh", new Item.Properties());
    public static final Item SPIDER_EYE = item("spider_eye", new Item.Properties());
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties());
    public static final Item DRAGON_BREATH = item("dragon_breath", new Item.Properties());
    /**
     * Pearls, eggs, snowballs, buckets, potions and the other usable items below are plain Items
     * in this stub, so using them has no effect, unlike the game, which gives each its own item
     * class with that behaviour.
     */
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item SIGN = item("sign", new Item.Properties().stacksTo(16));
    public static final Item HONEY_BOTTLE = item("honey_bottle", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = item("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1));
    public static final Item MINECART = item("minecart", new Item.Properties().stacksTo(1));
    public static final Item SADDLE = item("saddle", new Item.Properties().stacksTo(1));
    public static final Item CAKE = item("cake", new Item.Properties().stacksTo(1));
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item WRITABLE_BOOK = item("writable_book", new Item.Properties().stacksTo(1));
    public static final Item COMPASS = item("compass", new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties().rarity(Rarity.RARE));
    public static final Item CLOCK = item("clock", new Item.Properties());
    /**
     * Each tool here gets only a durability: no tier, attack damage, attack speed or mining speed
     * is passed, unlike the game, where sword, pickaxe, axe, shovel and hoe items are built from a
     * tier that sets these. The durabilities match the game's tiers: wooden 59, stone 131, iron
     * 250, golden 32, diamond 1561, netherite 2031.
     */
    public static final Item WOODEN_SWORD = item("wooden_sword", new SwordItem(new Item.Properties().durability(59)));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", new PickaxeItem(new Item.Properties().durability(59)));
    public static final Item WOODEN_AXE = item("wooden_axe", new AxeItem(new Item.Properties().durability(59)));
    public static final Item WOODEN_SHOVEL = item("wooden_shovel", new ShovelItem(new Item.Properties().durability(59)));
    public static final Item WOODEN_HOE = item("wooden_hoe", new HoeItem(new Item.Properties().durability(59)));
    public static final Item STONE_SWORD = item("stone_sword", new SwordItem(new Item.Properties().durability(131)));
    public static final Item STONE_PICKAXE = item("stone_pickaxe", new PickaxeItem(new Item.Properties().durability(131)));
    public static final Item STONE_AXE = item("stone_axe", new AxeItem(new Item.Properties().durability(131)));
    public static final Item STONE_SHOVEL = item("stone_shovel", new ShovelItem(new Item.Properties().durability(131)));
    public static final Item STONE_HOE = item("stone_hoe", new HoeItem(new Item.Properties().durability(131)));
    public static final Item IRON_SWORD = item("iron_sword", new SwordItem(new Item.Properties().durability(250)));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new PickaxeItem(new Item.Properties().durability(250)));
    public static final Item IRON_AXE = item("iron_axe", new AxeItem(new Item.Properties().durability(250)));
    public static final Item IRON_SHOVEL = item("iron_shovel", new ShovelItem(new Item.Properties().durability(250)));
    public static final Item IRON_HOE = item("iron_hoe", new HoeItem(new Item.Properties().durability(250)));
    public static final Item GOLDEN_SWORD = item("golden_sword", new SwordItem(new Item.Properties().durability(32)));
    public static final Item GOLDEN_PICKAXE = item("golden_pickaxe", new PickaxeItem(new Item.Properties().durability(32)));
    public static final Item GOLDEN_AXE = item("golden_axe", new AxeItem(new Item.Properties().durability(32)));
    public static final Item GOLDEN_SHOVEL = item("golden_shovel", new ShovelItem(new Item.Properties().durability(32)));
    public static final Item GOLDEN_HOE = item("golden_hoe", new HoeItem(new Item.Properties().durability(32)));
    public static final Item DIAMOND_SWORD = item("diamond_sword", new SwordItem(new Item.Properties().durability(1561)));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new PickaxeItem(new Item.Properties().durability(1561)));
    public static final Item DIAMOND_AXE = item("diamond_axe", new AxeItem(new Item.Properties().durability(1561)));
    public static final Item DIAMOND_SHOVEL = item("diamond_shovel", new ShovelItem(new Item.Properties().durability(1561)));
    public static final Item DIAMOND_HOE = item("diamond_hoe", new HoeItem(new Item.Properties().durability(1561)));
    public static final Item NETHERITE_SWORD = item("netherite_sword", new SwordItem(new Item.Properties().durability(2031)));
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", new PickaxeItem(new Item.Properties().durability(2031)));
    public static final Item NETHERITE_AXE = item("netherite_axe", new AxeItem(new Item.Properties().durability(2031)));
    public static final Item NETHERITE_SHOVEL = item("netherite_shovel", new ShovelItem(new Item.Properties().durability(2031)));
    public static final Item NETHERITE_HOE = item("netherite_hoe", new HoeItem(new Item.Properties().durability(2031)));
    /**
     * Each piece's durability comes from the slot type and the multiplier, and no armor material
     * is passed, so no defense or toughness is set. In the game an ArmorItem is built from an
     * armor material that supplies these as well.
     */
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorItem.Type.HELMET, 5);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorItem.Type.CHESTPLATE, 5);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorItem.Type.LEGGINGS, 5);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorItem.Type.BOOTS, 5);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorItem.Type.HELMET, 15);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorItem.Type.CHESTPLATE, 15);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorItem.Type.LEGGINGS, 15);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorItem.Type.BOOTS, 15);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorItem.Type.HELMET, 15);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorItem.Type.CHESTPLATE, 15);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorItem.Type.LEGGINGS, 15);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorItem.Type.BOOTS, 15);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorItem.Type.HELMET, 7);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", ArmorItem.Type.CHESTPLATE, 7);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", ArmorItem.Type.LEGGINGS, 7);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", ArmorItem.Type.BOOTS, 7);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorItem.Type.HELMET, 33);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorItem.Type.CHESTPLATE, 33);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorItem.Type.LEGGINGS, 33);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorItem.Type.BOOTS, 33);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorItem.Type.HELMET, 37);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorItem.Type.CHESTPLATE, 37);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", ArmorItem.Type.LEGGINGS, 37);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", ArmorItem.Type.BOOTS, 37);
    public static final Item BOW = item("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = item("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = item("trident", new TridentItem(new Item.Properties().durability(250).rarity(Rarity.EPIC)));
    public static final Item SHIELD = item("shield", new ShieldItem(new Item.Properties().durability(336)));
    /**
     * Shears, flint and steel and the fishing rod are plain Items in this stub, unlike the game,
     * which gives each its own item class.
     */
    public static final Item SHEARS = item("shears", new Item(new Item.Properties().durability(238)));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item FISHING_ROD = item("fishing_rod", new Item(new Item.Properties().durability(64)));

    private Items() {
    }

    /** Nothing to do: the constants register themselves when this class is first used. */
    public static void bootstrap() {
    }

    private static Item item(String name, Item.Properties properties) {
        return item(name, new Item(properties));
    }

    private static Item item(String name, Item item) {
        return register(name, item);
    }

    private static Item armor(String name, ArmorItem.Type type, int durabilityMultiplier) {
        return register(name, new ArmorItem(type, new Item.Properties().durability(type.getDurability(durabilityMultiplier))));
    }

    private static Item block(Block block) {
        BlockItem item = new BlockItem(block, new Item.Properties());
        Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), item);
        Block.bindItem(block, item);
        return item;
    }

    private static Item register(String name, Item item) {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
        // The English display name is added to the language table at registration, whereas the
        // game reads its names from its bundled language files.
        Language.getInstance().add(item.getDescriptionId(), Language.englishName(name));
        return item;
    }
}
