// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

/** Writes an attachment value to a tag and reads it back. */
public interface IAttachmentSerializer<S extends Tag, T> {
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    /** The saved form, or null to save nothing. */
    S write(T attachment, HolderLookup.Provider provider);
}
