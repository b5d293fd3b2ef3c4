// Stand-in for Minecraft's Enchantment (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment: its name and highest level. */
public final class Enchantment {
    private final Component description;
    private final int maxLevel;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    public Component description() {
        return description;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment " + description.getString();
    }
}
