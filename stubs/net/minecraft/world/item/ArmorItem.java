// Stand-in for Minecraft's ArmorItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** A piece of armour, worn in the slot of its type. */
public class ArmorItem extends Item {
    public enum Type {
        HELMET(11),
        CHESTPLATE(16),
        LEGGINGS(15),
        BOOTS(13);

        private final int durabilityBase;

        Type(int durabilityBase) {
            this.durabilityBase = durabilityBase;
        }

        /** Durability of a piece of this type for a material's durability multiplier. */
        public int getDurability(int multiplier) {
            return durabilityBase * multiplier;
        }
    }

    public ArmorItem(Type type, Properties properties) {
        super(properties);
    }
}
