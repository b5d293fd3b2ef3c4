// Stand-in for Minecraft's HolderLookup (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface HolderLookup {
    /** Gives the registries that saved data refers to (items, enchantments ...). */
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
    }
}
