// Stand-in for Minecraft's CrossbowItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
