package com.example.examplemod.marketplace.gui.widget;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Matcher for filtering marketplace entries by item category.
 * Uses item registry data (Minecraft tags + class detection) for categorization.
 *
 * This is a best-effort implementation based on vanilla Minecraft item structure.
 * Game mods with custom item classes may require adjustments to categorization logic.
 */
public class CategoryMatcher {
    /**
     * Check if a market entry matches the given category.
     *
     * @param entry The market entry to check
     * @param category The category to match
     * @return true if entry matches the category
     */
    public static boolean matchesCategory(MarketEntryView entry, CategoryIconRail.Category category) {
        // ALL matches everything, including empty stacks.
        if (category == CategoryIconRail.Category.ALL) {
            return true;
        }

        ItemStack stack = entry.getDisplayStack();
        // An empty stack matches no category other than ALL.
        if (stack.isEmpty()) {
            return false;
        }

        // Categories can overlap: an enchanted sword is both MAGIC and COMBAT, and an axe is both
        // COMBAT and TOOLS, so an item can appear under several icons.
        return switch (category) {
            case MAGIC -> isMagic(stack);
            case COMBAT -> isCombat(stack);
            case TOOLS -> isTools(stack);
            case MATERIALS -> isMaterials(stack);
            case TECH -> isTech(stack);
            // MISC is the complement of the five checks above. A new category must be excluded
            // here too, or its items also appear in MISC.
            case MISC -> !isMagic(stack) && !isCombat(stack) && !isTools(stack) &&
                         !isMaterials(stack) && !isTech(stack);
            // Only ALL reaches this branch, and it has already returned above.
            default -> true;
        };
    }

    /**
     * Check if item is magic-related (enchantments, potions, spell items, books).
     */
    private static boolean isMagic(ItemStack stack) {
        // Check for component-based enchantments
        if (!EnchantmentHelper.getEnchantmentsForCrafting(stack).isEmpty()) {
            // Any enchantment reported for the stack makes it MAGIC, whatever its item type.
            return true;
        }

        // Check for common magic/potion-related items
        String itemName = stack.getItem().toString().toLowerCase();
        return itemName.contains("potion") ||
               itemName.contains("book") ||
               itemName.contains("enchant") ||
               itemName.contains("magic") ||
               itemName.contains("spell") ||
               itemName.contains("totem") ||
               itemName.contains("charm") ||
               itemName.contains("amulet") ||
               itemName.contains("dragon_breath") ||
               itemName.contains("ender_pearl") ||
               itemName.contains("blaze_rod") ||
               itemName.contains("ghast_tear");
    }

    /**
     * Check if item is combat-related (armor, weapons, shields, bows).
     */
    private static boolean isCombat(ItemStack stack) {
        // Class checks only. Weapons that do not extend these classes fall into other categories.
        Item item = stack.getItem();

        // Armor
        if (item instanceof ArmorItem) {
            return true;
        }

        // Weapons
        if (item instanceof ShieldItem ||
            item instanceof SwordItem ||
            item instanceof AxeItem ||
            item instanceof BowItem ||
            item instanceof CrossbowItem ||
            item instanceof TridentItem) {
            return true;
        }

        return false;
    }

    /**
     * Check if item is tool-related (tools, digging tools).
     */
    private static boolean isTools(ItemStack stack) {
        Item item = stack.getItem();

        // Tools
        if (item instanceof DiggerItem) {
            return true; // Pickaxes, shovels, axes, hoes
        }

        // Catches tiered items that are not diggers, while keeping swords out of TOOLS.
        if (item instanceof TieredItem && !(item instanceof SwordItem)) {
            return true; // Tiered non-sword items
        }

        // Common tool tags/names
        if (stack.is(ItemTags.PICKAXES) ||
            stack.is(ItemTags.SHOVELS) ||
            stack.is(ItemTags.AXES) ||
            stack.is(ItemTags.HOES)) {
            return true;
        }

        // Name fallback for tools outside the tiered classes and tags.
        String itemName = stack.getItem().toString().toLowerCase();
        return itemName.contains("wrench") ||
               itemName.contains("hammer") ||
               itemName.contains("screwdriver") ||
               itemName.contains("shears");
    }

    /**
     * Check if item is a material (crafting ingredients, raw materials, blocks).
     */
    private static boolean isMaterials(ItemStack stack) {
        // Common material tags
        if (stack.is(ItemTags.COALS) ||
            stack.is(ItemTags.LOGS) ||
            stack.is(ItemTags.PLANKS) ||
            stack.is(ItemTags.STONE_TOOL_MATERIALS) ||
            stack.is(ItemTags.DIRT)) {
            return true;
        }

        // Common material names
        String itemName = stack.getItem().toString().toLowerCase();
        // Loose matching: 'ore' also matches names such as 'core'. && binds tighter than ||, so
        // the 'command' exclusion only limits the 'block' test.
        return itemName.contains("ingot") ||
               itemName.contains("gem") ||
               itemName.contains("dust") ||
               itemName.contains("ore") ||
               itemName.contains("nugget") ||
               itemName.contains("shard") ||
               itemName.contains("crystal") ||
               itemName.contains("essence") ||
               itemName.contains("raw_") ||
               itemName.contains("scrap") ||
               itemName.contains("debris") ||
               itemName.contains("block") && !itemName.contains("command");
    }

    /**
     * Check if item is tech-related (machines, electrical, infrastructure).
     */
    private static boolean isTech(ItemStack stack) {
        // Unlike the other checks, this uses the namespaced registry id, so a namespace containing
        // a keyword matches every item in it.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }
        String itemName = itemId.toString().toLowerCase();
        // Each exclusion binds only to its own term. 'minecraft:furnace' is excluded by exact
        // match, so other ids containing 'furnace' still count as tech.
        return itemName.contains("machine") ||
               itemName.contains("cable") ||
               itemName.contains("pipe") ||
               itemName.contains("conduit") && !itemName.contains("minecraft:conduit") ||
               itemName.contains("energy") ||
               itemName.contains("power") ||
               itemName.contains("generator") ||
               itemName.contains("motor") ||
               itemName.contains("battery") ||
               itemName.contains("capacitor") ||
               itemName.contains("mechanism") ||
               itemName.contains("circuit") ||
               itemName.contains("processor") ||
               itemName.contains("conveyor") ||
               itemName.contains("furnace") && !itemName.equals("minecraft:furnace") ||
               itemName.contains("hopper") ||
               itemName.contains("piston") ||
               itemName.contains("redstone") ||
               itemName.contains("repeater") ||
               itemName.contains("comparator");
    }
}
