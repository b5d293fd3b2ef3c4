// Stand-in for NeoForge's INBTSerializable (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

/** Something that saves itself to an NBT tag and loads from one. */
public interface INBTSerializable<T extends Tag> {
    T serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, T nbt);
}
