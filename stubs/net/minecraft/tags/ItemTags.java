// Stand-in for Minecraft's ItemTags (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import java.util.List;

/** Item tags, bound to their members (from Items) when this class is first used. */
public final class ItemTags {
    public static final TagKey<Item> PICKAXES = bind("pickaxes", Items.WOODEN_PICKAXE, Items.STONE_PICKAXE,
        Items.IRON_PICKAXE, Items.GOLDEN_PICKAXE, Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE);
    public static final TagKey<Item> AXES = bind("axes", Items.WOODEN_AXE, Items.STONE_AXE, Items.IRON_AXE,
        Items.GOLDEN_AXE, Items.DIAMOND_AXE, Items.NETHERITE_AXE);
    public static final TagKey<Item> SHOVELS = bind("shovels", Items.WOODEN_SHOVEL, Items.STONE_SHOVEL,
        Items.IRON_SHOVEL, Items.GOLDEN_SHOVEL, Items.DIAMOND_SHOVEL, Items.NETHERITE_SHOVEL);
    public static final TagKey<Item> HOES = bind("hoes", Items.WOODEN_HOE, Items.STONE_HOE, Items.IRON_HOE,
        Items.GOLDEN_HOE, Items.DIAMOND_HOE, Items.NETHERITE_HOE);
    public static final TagKey<Item> COALS = bind("coals", Items.COAL, Items.CHARCOAL);
    public static final TagKey<Item> LOGS = bind("logs", Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG);
    public static final TagKey<Item> PLANKS = bind("planks", Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS);
    public static final TagKey<Item> STONE_TOOL_MATERIALS = bind("stone_tool_materials", Items.COBBLESTONE,
        Items.COBBLED_DEEPSLATE);
    public static final TagKey<Item> DIRT = bind("dirt", Items.DIRT, Items.COARSE_DIRT, Items.PODZOL, Items.GRASS_BLOCK);

    private ItemTags() {
    }

    private static TagKey<Item> bind(String name, Item... members) {
        TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.ITEM.bindTag(tag, List.of(members));
        return tag;
    }
}
