// Stand-in for Minecraft's MappedRegistry (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A registry kept in maps, in registration order. Thread-safe for reads after registration. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private volatile Runnable loader;

    /**
     * Code that fills this registry (e.g. the class init of Items), run once before the first read,
     * so the registry is full whichever class is touched first.
     */
    public void setLoader(Runnable loader) {
        this.loader = loader;
    }

    protected void load() {
        Runnable l = loader;
        if (l != null) {
            l.run();
            loader = null;
        }
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * This stub never freezes, so it accepts registration at any time, whereas Minecraft's
     * MappedRegistry throws once the registry is frozen.
     */
    @Override
    public synchronized Holder.Reference<T> registerEntry(ResourceLocation id, T value) {
        if (value == null) throw new IllegalArgumentException("Can't register null under " + id);
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        @SuppressWarnings("unchecked")
        ResourceKey<T> entryKey = ResourceKey.create((ResourceKey<Registry<T>>) key, id);
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public ResourceLocation getKey(T value) {
        load();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public T get(ResourceLocation id) {
        load();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        load();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        load();
        return byId.containsKey(id);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        load();
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * This throws for an unregistered value, whereas Minecraft's MappedRegistry gives a direct
     * holder of that value instead.
     */
    @Override
    public Holder.Reference<T> wrapAsHolder(T value) {
        load();
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Not registered in " + key.location() + ": " + value);
        return ref;
    }

    @Override
    public synchronized void bindTag(TagKey<T> tag, Collection<? extends T> members) {
        Set<T> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(members);
        tags.put(tag, set);
    }

    @Override
    public boolean isInTag(TagKey<T> tag, T value) {
        load();
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    @Override
    public Iterator<T> iterator() {
        load();
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
