// Stand-in for Minecraft's BuiltInRegistries (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's registries. Blocks, items, enchantments and entity types fill theirs in their classes'
 * static init, which each registry runs before its first read.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> BY_KEY = new ConcurrentHashMap<>();

    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>("minecraft:air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>("minecraft:air", Registries.ITEM));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    /** Data-driven in the game; a fixed set here (see Enchantments). */
    public static final Registry<Enchantment> ENCHANTMENT = add(new MappedRegistry<>(Registries.ENCHANTMENT));

    static {
        BLOCK.setLoader(Blocks::bootstrap);
        ITEM.setLoader(Items::bootstrap);
        ((MappedRegistry<Enchantment>) ENCHANTMENT).setLoader(Enchantments::bootstrap);
        ((MappedRegistry<EntityType<?>>) ENTITY_TYPE).setLoader(() -> {
            try {
                Class.forName("net.minecraft.world.entity.EntityType", true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private BuiltInRegistries() {
    }

    private static <R extends Registry<?>> R add(R registry) {
        BY_KEY.put(registry.key().location(), registry);
        return registry;
    }

    /** Adds another registry (e.g. one of NeoForge's) so that RegistryAccess finds it. */
    public static void addRegistry(Registry<?> registry) {
        add(registry);
    }

    @SuppressWarnings("unchecked")
    public static <E> Optional<Registry<E>> byKey(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) BY_KEY.get(key.location()));
    }
}
