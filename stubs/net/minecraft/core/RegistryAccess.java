// Stand-in for Minecraft's RegistryAccess (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/** Access to the registries by registry key. BUILTIN serves BuiltInRegistries (what every Level hands out). */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = BuiltInRegistries::byKey;

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registry(key);
    }
}
