// Stand-in for Minecraft's DiggerItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class DiggerItem extends TieredItem {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
