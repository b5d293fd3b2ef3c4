// Stand-in for Minecraft's ItemLike (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item, a block). */
public interface ItemLike {
    Item asItem();
}
