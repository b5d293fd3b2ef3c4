// Stand-in for Minecraft's Enchantment (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment: its name. */
public final class Enchantment {
    private final Component description;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
    }

    public Component description() {
        return description;
    }

    @Override
    public String toString() {
        return "Enchantment " + description.getString();
    }
}
