// Stand-in for Minecraft's ArmorItem (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

/** A piece of armour, worn in the slot of its type. */
public class ArmorItem extends Item {
    public enum Type {
        HELMET("helmet", 11),
        CHESTPLATE("chestplate", 16),
        LEGGINGS("leggings", 15),
        BOOTS("boots", 13);

        private final String name;
        private final int durabilityBase;

        Type(String name, int durabilityBase) {
            this.name = name;
            this.durabilityBase = durabilityBase;
        }

        public String getName() {
            return name;
        }

        /** Durability of a piece of this type for a material's durability multiplier. */
        public int getDurability(int multiplier) {
            return durabilityBase * multiplier;
        }
    }

    private final Type type;

    public ArmorItem(Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
