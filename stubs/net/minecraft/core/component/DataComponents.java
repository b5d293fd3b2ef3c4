// Stand-in for Minecraft's DataComponents (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The item data kinds the stand-in knows. */
public final class DataComponents {
    /**
     * Only the eight types below exist here, though Minecraft has many more, so any other
     * component id fails to parse.
     */
    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();

    /**
     * Codec.INT takes any int, whereas Minecraft bounds max_stack_size to 1..99.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<Boolean> UNBREAKABLE = register("unbreakable", Codec.BOOL);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Rarity> RARITY = register("rarity", Rarity.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(ResourceLocation.withDefaultNamespace(name), codec);
        BY_ID.put(type.id(), type);
        return type;
    }

    /** The type with that id, or null. */
    public static DataComponentType<?> byId(ResourceLocation id) {
        return BY_ID.get(id);
    }
}
