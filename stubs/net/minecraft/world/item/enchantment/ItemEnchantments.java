// Stand-in for Minecraft's ItemEnchantments (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The enchantments of a stack with their levels (in the order they were added). Immutable. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    /** A map "enchantment id" -> level; unknown ids are an error. */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Codec.INT).xmap(map -> {
        Mutable m = new Mutable(EMPTY);
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            // Ids are resolved in the built-in registry, so decoding needs no registry context.
            // The game's codec resolves enchantments through the world's registries.
            Holder<Enchantment> holder = BuiltInRegistries.ENCHANTMENT.getHolder(ResourceLocation.parse(e.getKey()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + e.getKey()));
            m.set(holder, e.getValue());
        }
        return m.toImmutable();
    }, ench -> {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
            String id = e.getKey().unwrapKey().map(k -> k.location().toString())
                .orElseThrow(() -> new IllegalArgumentException("Unregistered enchantment " + e.getKey().value()));
            map.put(id, e.getIntValue());
        }
        return map;
    });

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(enchantments).object2IntEntrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ItemEnchantments{");
        boolean first = true;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enchantments.object2IntEntrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(e.getKey().unwrapKey().map(k -> k.location().toString()).orElse("?")).append('=').append(e.getIntValue());
        }
        return sb.append('}').toString();
    }

    /** A changeable copy, to build new enchantments from. */
    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments from) {
            this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments);
        }

        /** Sets the level; 0 or less removes the enchantment. Levels are capped at 255. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                enchantments.removeInt(enchantment);
            } else {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        /** Raises the level to at least level. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > enchantments.getInt(enchantment)) set(enchantment, level);
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments));
        }
    }
}
