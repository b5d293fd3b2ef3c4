// Stand-in for Minecraft's Registry (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.Optional;

/** Values by id. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Id of a registered value, null if it is not registered. */
    ResourceLocation getKey(T value);

    /** The value under id, null if none (a defaulted registry gives its default). */
    T get(ResourceLocation id);

    /** The value under id, empty if none (also for a defaulted registry). */
    Optional<T> getOptional(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return getHolder(key.location());
    }

    /** The holder of a registered value; throws if it is not registered. */
    Holder.Reference<T> wrapAsHolder(T value);

    /** Adds a value under a new id and gives its holder (stand-in entry point of register). */
    Holder.Reference<T> registerEntry(ResourceLocation id, T value);

    /** Sets the members of a tag (stand-in: tags are bound in code, not loaded from data). */
    void bindTag(TagKey<T> tag, Collection<? extends T> members);

    boolean isInTag(TagKey<T> tag, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerEntry(id, value);
        return value;
    }

}
