// Stand-in for Minecraft's Item (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

/** A kind of item. Its Properties give the default components of its stacks. */
public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final DataComponentMap components;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
    }

    public DataComponentMap components() {
        return components;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** "item.<namespace>.<path>" from the registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            descriptionId = BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item");
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return getDescription();
    }

    /** The path of the registry id, e.g. "diamond_sword". */
    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id.getPath();
    }

    public static class Properties {
        private int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;

        public Properties stacksTo(int size) {
            if (maxDamage > 0) throw new IllegalStateException("Unable to have damage AND stack.");
            if (size < 1 || size > 99) throw new IllegalArgumentException("Bad max stack size " + size);
            this.maxStackSize = size;
            return this;
        }

        /** A damageable item: it does not stack. */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /**
         * The defaults here hold only stack size, rarity and empty enchantments, plus damage for a
         * damageable item. Minecraft's common item defaults also include lore, repair cost and
         * attribute modifiers. A stack here gives null for those components unless it sets them
         * itself.
         */
        DataComponentMap buildComponents() {
            DataComponentMap.Builder b = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, maxStackSize)
                .set(DataComponents.RARITY, rarity)
                .set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            if (maxDamage > 0) {
                b.set(DataComponents.MAX_DAMAGE, maxDamage).set(DataComponents.DAMAGE, 0);
            }
            return b.build();
        }
    }
}
