// Stand-in for Minecraft's AxeItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class AxeItem extends DiggerItem {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
