// Stand-in for Minecraft's Enchantments (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The keys of the game's enchantments. Data-driven in the game; here a fixed set, registered in
 * BuiltInRegistries.ENCHANTMENT (RegistryAccess serves it under Registries.ENCHANTMENT).
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4);
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = register("fire_protection", 4);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 4);
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = register("blast_protection", 4);
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = register("projectile_protection", 4);
    public static final ResourceKey<Enchantment> RESPIRATION = register("respiration", 3);
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = register("aqua_affinity", 1);
    public static final ResourceKey<Enchantment> THORNS = register("thorns", 3);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5);
    public static final ResourceKey<Enchantment> SMITE = register("smite", 5);
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5);
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback", 2);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2);
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 3);
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = register("sweeping_edge", 3);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> POWER = register("power", 5);
    public static final ResourceKey<Enchantment> PUNCH = register("punch", 2);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 1);
    public static final ResourceKey<Enchantment> INFINITY = register("infinity", 1);
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = register("luck_of_the_sea", 3);
    public static final ResourceKey<Enchantment> LURE = register("lure", 3);
    public static final ResourceKey<Enchantment> LOYALTY = register("loyalty", 3);
    public static final ResourceKey<Enchantment> IMPALING = register("impaling", 5);
    public static final ResourceKey<Enchantment> RIPTIDE = register("riptide", 3);
    public static final ResourceKey<Enchantment> CHANNELING = register("channeling", 1);
    public static final ResourceKey<Enchantment> MULTISHOT = register("multishot", 1);
    public static final ResourceKey<Enchantment> QUICK_CHARGE = register("quick_charge", 3);
    public static final ResourceKey<Enchantment> PIERCING = register("piercing", 4);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);

    private Enchantments() {
    }

    /** Nothing to do: the constants register themselves when this class is first used. */
    public static void bootstrap() {
    }

    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        String key = id.toLanguageKey("enchantment");
        Language.getInstance().add(key, Language.englishName(name));
        // The max level goes to the Enchantment constructor, which keeps only the name, so nothing
        // in this stub enforces it. In the game each enchantment's definition carries its max
        // level. The English name is added to the language table here, whereas the game reads it
        // from its language files.
        Registry.register(BuiltInRegistries.ENCHANTMENT, id, new Enchantment(Component.translatable(key), maxLevel));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
