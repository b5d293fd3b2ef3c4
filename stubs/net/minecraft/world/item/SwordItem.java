// Stand-in for Minecraft's SwordItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class SwordItem extends TieredItem {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
