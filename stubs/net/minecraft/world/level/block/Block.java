// Stand-in for Minecraft's Block (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A kind of block. It has one state here. */
public class Block implements ItemLike {
    private static final Map<Block, Item> ITEMS = new ConcurrentHashMap<>();

    private final BlockState defaultState = new BlockState(this);

    public Block() {
    }

    /** Records the item of a block (done by Items for its block items). */
    public static void bindItem(Block block, Item item) {
        ITEMS.put(block, item);
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The block's item, air if it has none. */
    @Override
    public Item asItem() {
        Items.bootstrap();
        return ITEMS.getOrDefault(this, Items.AIR);
    }

    public String getDescriptionId() {
        return BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block");
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
