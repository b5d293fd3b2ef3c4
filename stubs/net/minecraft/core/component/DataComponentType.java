// Stand-in for Minecraft's DataComponentType (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

/** A kind of item data (custom name, damage ...) with the codec that saves it. */
public final class DataComponentType<T> {
    private final ResourceLocation id;
    private final Codec<T> codec;

    DataComponentType(ResourceLocation id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public ResourceLocation id() {
        return id;
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
