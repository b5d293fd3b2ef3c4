// Stand-in for Minecraft's ItemStack (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;

import java.util.Optional;

/**
 * A count of an item with its own components (custom name, enchantments, damage ...), kept as a
 * patch over the item's defaults. equals is identity; compare with isSameItemSameComponents.
 * Saved to NBT as {id, count, components}.
 */
public final class ItemStack {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Empty stacks allowed: a count of 0 stands for EMPTY. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
        (buf, stack) -> {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
            } else {
                buf.writeVarInt(stack.getCount());
                buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                buf.writeNbt((CompoundTag) DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, stack.getComponentsPatch()).getOrThrow());
            }
        },
        buf -> {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            ResourceLocation id = buf.readResourceLocation();
            CompoundTag components = buf.readNbt();
            Item item = itemRegistry(buf.registryAccess()).get(id);
            ItemStack stack = new ItemStack(item, count);
            if (components != null) {
                stack.applyComponents(DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, components).getOrThrow());
            }
            return stack.isEmpty() ? EMPTY : stack;
        });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private static Registry<Item> itemRegistry(HolderLookup.Provider provider) {
        if (provider == null) return BuiltInRegistries.ITEM;
        return provider.<Item>lookup(Registries.ITEM).orElse(BuiltInRegistries.ITEM);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to amount off this stack and gives it as a new stack. */
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    // --- components ---

    /** The stack's value of a component: its own, else the item's default (null if neither). */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        return getItem().components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    /** Sets a component (null removes the stack's own value); gives the previous value. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        if (this == EMPTY) return old;
        if (value == null || value.equals(getItem().components().get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return old;
    }

    /** The components that differ from the item's defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            b.set((DataComponentType) e.getKey(), e.getValue());
        }
        return b.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch components) {
        for (DataComponentType<?> type : components.types()) {
            set((DataComponentType) type, components.get(type).orElse(null));
        }
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    /** Adds an enchantment, keeping a higher level already there. */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !getOrDefault(DataComponents.UNBREAKABLE, false);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    /** The custom name if there is one, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The hover name in square brackets, in the colour of the rarity. */
    public Component getDisplayName() {
        MutableComponent name = Component.literal("[").append(getHoverName().copy()).append("]");
        return isEmpty() ? name : name.withStyle(getRarity().color());
    }

    /** The item's rarity, raised one step (to at least rare) when enchanted. */
    public Rarity getRarity() {
        Rarity base = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (!isEnchanted()) return base;
        return switch (base) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> base;
        };
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    /** Same item and same components; the counts do not matter. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    // --- NBT ---

    /** {id, count, components}; an empty stack saves as id minecraft:air, count 0 (which parses as empty). */
    public Tag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", itemRegistry(provider).getKey(getItem()).toString());
        tag.putInt("count", getCount());
        DataComponentPatch p = getComponentsPatch();
        if (!p.isEmpty()) {
            tag.put("components", DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, p).getOrThrow());
        }
        return tag;
    }

    /** The stack saved in tag; empty if it is not a stack, names an unknown item or has bad components. */
    public static Optional<ItemStack> parse(HolderLookup.Provider provider, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id", Tag.TAG_STRING)) {
            LOGGER.error("Tried to load invalid item: '{}'", tag);
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        Registry<Item> registry = itemRegistry(provider);
        if (id == null || !registry.containsKey(id)) {
            LOGGER.error("Tried to load invalid item: '{}'", tag);
            return Optional.empty();
        }
        int count = c.contains("count", Tag.TAG_ANY_NUMERIC) ? c.getInt("count") : 1;
        ItemStack stack = new ItemStack(registry.get(id), count);
        if (c.contains("components", Tag.TAG_COMPOUND)) {
            DataResult<DataComponentPatch> components = DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, c.get("components"));
            if (components.isError()) {
                LOGGER.error("Tried to load invalid item: '{}' ({})", tag, components.errorMessage().orElse(""));
                return Optional.empty();
            }
            stack.applyComponents(components.getOrThrow());
        }
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    /** EMPTY for an empty compound or an unreadable stack. */
    public static ItemStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(provider, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()) + (patch.isEmpty() ? "" : " " + getComponentsPatch());
    }

}
