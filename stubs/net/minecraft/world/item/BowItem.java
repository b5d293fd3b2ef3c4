// Stand-in for Minecraft's BowItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
