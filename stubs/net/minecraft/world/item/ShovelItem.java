// Stand-in for Minecraft's ShovelItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Properties properties) {
        super(properties);
    }
}
