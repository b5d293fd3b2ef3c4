// Stand-in for Minecraft's BlockItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item of a block; it carries the block's name. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
