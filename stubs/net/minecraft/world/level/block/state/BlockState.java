// Stand-in for Minecraft's BlockState (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block in the world (blocks have a single state here). */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
