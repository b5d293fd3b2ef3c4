// Stand-in for Minecraft's DataComponentPatch (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The components of a stack that differ from its item's defaults. Immutable; kept sorted by type
 * id, so equal patches encode alike. Encoded as a map "type id" -> value.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(new TreeMap<>());

    /**
     * Minecraft's codec also reads and writes removed components as keys with a leading '!', but
     * this one handles only set values.
     */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, Entry<?>> e : patch.entries.entrySet()) {
                DataResult<T> r = e.getValue().encode(ops);
                if (r.isError()) return r;
                out.put(e.getKey().toString(), r.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Builder b = builder();
                for (Map.Entry<String, T> e : map.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                    DataComponentType<?> type = id == null ? null : DataComponents.byId(id);
                    if (type == null) return DataResult.error("Unknown component type: " + e.getKey());
                    DataResult<String> r = b.parseInto(type, ops, e.getValue());
                    if (r.isError()) return DataResult.error(r.errorMessage().orElse(""));
                }
                return DataResult.success(b.build());
            });
        }
    };

    private record Entry<V>(DataComponentType<V> type, V value) {
        <T> DataResult<T> encode(DynamicOps<T> ops) {
            return type.codec().encodeStart(ops, value);
        }
    }

    private final TreeMap<ResourceLocation, Entry<?>> entries;

    private DataComponentPatch(TreeMap<ResourceLocation, Entry<?>> entries) {
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(DataComponentType<? extends T> type) {
        Entry<?> e = entries.get(type.id());
        return e == null ? Optional.empty() : Optional.of((T) e.value());
    }

    public Set<DataComponentType<?>> types() {
        Set<DataComponentType<?>> set = new java.util.LinkedHashSet<>();
        for (Entry<?> e : entries.values()) set.add(e.type());
        return Collections.unmodifiableSet(set);
    }

    /** Each changed component type with its value. */
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        // Each Optional here is present because this stub records no removals, whereas in
        // Minecraft an empty Optional marks a removed component.
        Set<Map.Entry<DataComponentType<?>, Optional<?>>> set = new java.util.LinkedHashSet<>();
        for (Entry<?> e : entries.values()) set.add(Map.entry(e.type(), Optional.of(e.value())));
        return Collections.unmodifiableSet(set);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Entry<?> e : entries.values()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(e.type().id()).append("=>").append(e.value());
        }
        return sb.append('}').toString();
    }

    public static final class Builder {
        private final TreeMap<ResourceLocation, Entry<?>> entries = new TreeMap<>();

        private Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            entries.put(type.id(), new Entry<>(type, value));
            return this;
        }

        private <V, T> DataResult<String> parseInto(DataComponentType<V> type, DynamicOps<T> ops, T input) {
            DataResult<V> r = type.codec().parse(ops, input);
            if (r.isError()) return DataResult.error(type.id() + ": " + r.errorMessage().orElse(""));
            set(type, r.getOrThrow());
            return DataResult.success("");
        }

        public DataComponentPatch build() {
            return entries.isEmpty() ? EMPTY : new DataComponentPatch(new TreeMap<>(entries));
        }
    }
}
