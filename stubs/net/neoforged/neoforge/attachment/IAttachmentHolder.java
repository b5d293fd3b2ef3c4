// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Something that carries data attachments (an entity, a player). */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The value, created from the type's default on first use. */
    <T> T getData(AttachmentType<T> type);

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

}
