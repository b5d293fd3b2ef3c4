// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Keeps attachment values by type. Serializable ones are saved under their registry id
 * (NeoForgeRegistries.ATTACHMENT_TYPES).
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    public synchronized boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments.put(type, value);
        }
        return value;
    }

    /** The serializable attachments, keyed by their registry id. */
    public synchronized CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            Tag saved = write(entry.getKey(), entry.getValue(), provider);
            if (saved == null) {
                continue;
            }
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            if (id == null) {
                throw new IllegalStateException("Attachment type is not registered: " + entry.getKey());
            }
            tag.put(id.toString(), saved);
        }
        return tag;
    }

    /** Reads what serializeAttachments wrote; unknown ids are skipped. */
    public synchronized void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.getOptional(id).orElse(null);
            if (type == null || type.serializer() == null) {
                // Unknown or unparsable ids are dropped silently here. NeoForge logs an error for
                // an unknown attachment type before skipping it.
                continue;
            }
            attachments.put(type, read(type, this, tag.get(key), provider));
        }
    }

    /**
     * Copies the serializable attachments of one holder to another through their serializers
     * (only the copyOnDeath ones when onlyCopyOnDeath).
     */
    public static void copyAttachments(HolderLookup.Provider provider, AttachmentHolder from, AttachmentHolder to,
            boolean onlyCopyOnDeath) {
        Map<AttachmentType<?>, Object> source;
        synchronized (from) {
            source = new LinkedHashMap<>(from.attachments);
        }
        for (Map.Entry<AttachmentType<?>, Object> entry : source.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            if (type.serializer() == null || (onlyCopyOnDeath && !type.copyOnDeath())) {
                continue;
            }
            Tag saved = write(type, entry.getValue(), provider);
            if (saved != null) {
                synchronized (to) {
                    to.attachments.put(type, read(type, to, saved, provider));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        IAttachmentSerializer<?, T> serializer = type.serializer();
        return serializer == null ? null : serializer.write((T) value, provider);
    }

    @SuppressWarnings("unchecked")
    private static <S extends Tag, T> T read(AttachmentType<T> type, IAttachmentHolder holder, Tag tag,
            HolderLookup.Provider provider) {
        IAttachmentSerializer<S, T> serializer = (IAttachmentSerializer<S, T>) type.serializer();
        return serializer.read(holder, (S) tag, provider);
    }
}
