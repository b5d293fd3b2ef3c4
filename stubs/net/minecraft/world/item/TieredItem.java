// Stand-in for Minecraft's TieredItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class TieredItem extends Item {
    public TieredItem(Properties properties) {
        super(properties);
    }
}
