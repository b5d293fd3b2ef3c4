// Stand-in for Minecraft's HoeItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class HoeItem extends DiggerItem {
    public HoeItem(Properties properties) {
        super(properties);
    }
}
