/*
 * Static helpers that turn an ItemStack into display text for the marketplace. One builds a capped
 * list of enchantment lines plus a custom-name marker; the other builds a tooltip with the name,
 * every enchantment, combat and armour stats, and durability. extractStats fills an ItemStats
 * holder that buildTooltipLines reads through its has flags, each flag gating one line. Both
 * builders format enchantment levels through getRomanNumeral.
 */
package com.example.examplemod.marketplace.gui;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemDisplayUtil {

	/**
	 * Returns the stack's hover name, which reflects a custom name when one is set.
	 */
	public static Component getDisplayName(ItemStack stack) {
		return stack.getHoverName();
	}

	/**
	 * A maxLines of zero or less means no cap. With a cap, for example 5 enchantments and maxLines
	 * 3, the result is three lines followed by +2 more....
	 */
	public static List<Component> buildModifierLines(ItemStack stack, int maxLines) {
		List<Component> lines = new ArrayList<>();

		ItemEnchantments enchantments = stack.getEnchantments();
		if (!enchantments.isEmpty()) {
			int count = 0;
			for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
				if (maxLines > 0 && count >= maxLines) break;
				String enchName = entry.getKey().value().description().getString();
				int level = entry.getIntValue();
				Component line = Component.literal(enchName + " ")
					.append(Component.literal(getRomanNumeral(level)))
					.withStyle(ChatFormatting.GRAY);
				lines.add(line);
				count++;
			}
			
			if (maxLines > 0 && enchantments.size() > maxLines) {
				lines.add(Component.literal("+" + (enchantments.size() - maxLines) + " more...").withStyle(ChatFormatting.DARK_GRAY));
			}
		}

		// Adds a "Custom" marker when the stack carries a custom name.
		if (stack.get(DataComponents.CUSTOM_NAME) != null) {
			lines.add(Component.literal("Custom").withStyle(ChatFormatting.ITALIC, ChatFormatting.DARK_PURPLE));
		}

		return lines;
	}

	/**
	 * Lines come in a fixed order: name, indented enchantments, then each stat whose flag
	 * extractStats set, then durability.
	 */
	public static List<Component> buildTooltipLines(ItemStack stack) {
		List<Component> lines = new ArrayList<>();

		lines.add(getDisplayName(stack));

		ItemEnchantments enchantments = stack.getEnchantments();
		if (!enchantments.isEmpty()) {
			for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
				String enchName = entry.getKey().value().description().getString();
				int level = entry.getIntValue();
				Component line = Component.literal("  " + enchName + " " + getRomanNumeral(level))
					.withStyle(ChatFormatting.GRAY);
				lines.add(line);
			}
		}

		ItemStats stats = extractStats(stack);
        
		if (stats.hasDamage) {
			lines.add(Component.literal("  Damage: " + String.format("%.1f", stats.damage))
				.withStyle(ChatFormatting.DARK_GREEN));
		}
		if (stats.hasAttackSpeed) {
			lines.add(Component.literal("  Attack Speed: " + String.format("%.1f", stats.attackSpeed))
				.withStyle(ChatFormatting.DARK_GREEN));
		}
		if (stats.hasArmor) {
			lines.add(Component.literal("  Armor: " + stats.armor)
				.withStyle(ChatFormatting.BLUE));
		}
		if (stats.hasToughness) {
			lines.add(Component.literal("  Toughness: " + String.format("%.1f", stats.toughness))
				.withStyle(ChatFormatting.BLUE));
		}
        
		if (stats.hasDurability) {
			ChatFormatting durabilityColor = ChatFormatting.WHITE;
			// The remaining fraction picks the colour: below 0.25 is red, below 0.5 is gold,
			// anything else is white. For example, 100/400 is exactly 0.25 and so shows gold.
			float durabilityPercent = (float) stats.durability / stats.maxDurability;
			if (durabilityPercent < 0.25f) {
				durabilityColor = ChatFormatting.RED;
			} else if (durabilityPercent < 0.5f) {
				durabilityColor = ChatFormatting.GOLD;
			}
			lines.add(Component.literal("  Durability: " + stats.durability + "/" + stats.maxDurability)
				.withStyle(durabilityColor));
		}

		return lines;
	}

	/**
	 * Damage, attack speed, armour and toughness are fixed numbers chosen by the item's class,
	 * while durability is read from the stack. Swords get 3.0 damage and 1.6 speed, axes get 5.0
	 * and 1.0, and armour items get 2 armour and 0.0 toughness.
	 */
	public static ItemStats extractStats(ItemStack stack) {
		ItemStats stats = new ItemStats();
        
		Item item = stack.getItem();
        
		if (item instanceof SwordItem) {
			stats.hasDamage = true;
			stats.damage = 3.0f;
			stats.hasAttackSpeed = true;
			stats.attackSpeed = 1.6f;
		} else if (item instanceof AxeItem) {
			stats.hasDamage = true;
			stats.damage = 5.0f;
			stats.hasAttackSpeed = true;
			stats.attackSpeed = 1.0f;
		}

		// Checked separately from the sword and axe branch, so armour values are added regardless
		// of the weapon result.
		if (item instanceof ArmorItem armorItem) {
			stats.hasArmor = true;
			stats.armor = 2;
			stats.hasToughness = true;
			stats.toughness = 0.0f;
		}

		if (stack.isDamageableItem()) {
			stats.hasDurability = true;
			// Remaining uses are max damage minus damage taken. For example, 250 max with 50 taken
			// gives 200.
			stats.durability = stack.getMaxDamage() - stack.getDamageValue();
			stats.maxDurability = stack.getMaxDamage();
		}

		return stats;
	}

	/**
	 * Plain holder whose has flags tell buildTooltipLines which values to show. Values left unset
	 * stay zero.
	 */
	public static class ItemStats {
		public boolean hasDamage = false;
		public float damage = 0.0f;
        
		public boolean hasAttackSpeed = false;
		public float attackSpeed = 0.0f;
        
		public boolean hasArmor = false;
		public int armor = 0;
        
		public boolean hasToughness = false;
		public float toughness = 0.0f;
        
		public boolean hasDurability = false;
		public int durability = 0;
		public int maxDurability = 0;
	}

	/**
	 * Levels 1 to 10 map to Roman numerals. Anything else, including 0, negative levels or 11 and
	 * above, is shown as decimal digits.
	 */
	private static String getRomanNumeral(int level) {
		return switch (level) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			case 5 -> "V";
			case 6 -> "VI";
			case 7 -> "VII";
			case 8 -> "VIII";
			case 9 -> "IX";
			case 10 -> "X";
			default -> String.valueOf(level);
		};
	}
}
