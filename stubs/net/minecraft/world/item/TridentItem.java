// Stand-in for Minecraft's TridentItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** Kind of item the mod tells apart by class; it behaves as a plain item here. */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
