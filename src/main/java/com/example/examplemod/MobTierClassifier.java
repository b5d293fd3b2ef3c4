package com.example.examplemod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Classifies mobs into payout tiers based on:
 * 1. Override entries in rewards.json (if present)
 * 2. Derived heuristics from the entity (max health, hostile vs passive)
 */
public class MobTierClassifier {
    
    /**
     * Tiers 1 to 7 only. Tier 0 and any other key pay 0 through getOrDefault.
     */
    private static final Map<Integer, Long> TIER_VALUES = new HashMap<>();
    
    static {
        TIER_VALUES.put(1, 2L);    // Tiny passives
        TIER_VALUES.put(2, 4L);    // Small passives
        TIER_VALUES.put(3, 8L);    // Standard passives, weak hostiles
        TIER_VALUES.put(4, 18L);   // Common hostiles
        TIER_VALUES.put(5, 60L);   // Heavy hitters
        TIER_VALUES.put(6, 300L);  // Bosses: wither, ender dragon
        TIER_VALUES.put(7, 1200L); // Custom "mega boss" tier
    }
    
    /**
     * Result of mob classification
     */
    public static class ClassificationResult {
        public final int tier;
        public final long basePayout;
        public final boolean isHostile;
        public final float maxHealth;
        public final boolean isOverride;
        public final String reason;
        
        public ClassificationResult(int tier, long basePayout, boolean isHostile, 
                                  float maxHealth, boolean isOverride, String reason) {
            this.tier = tier;
            this.basePayout = basePayout;
            this.isHostile = isHostile;
            this.maxHealth = maxHealth;
            this.isOverride = isOverride;
            this.reason = reason;
        }
    }
    
    /**
     * Classify a mob entity type into a payout tier
     * @param entityType The entity type to classify
     * @param entity The entity instance (for attributes) - can be null
     * @param level The server level
     * @return Classification result with payout information
     */
    public static ClassificationResult classify(EntityType<?> entityType, LivingEntity entity, ServerLevel level) {
        // Registry id such as "minecraft:zombie", used as the key into the "mobs" object of
        // rewards.json.
        String entityId = entityType.builtInRegistryHolder().key().location().toString();
        
        // 1. Check for override in rewards.json
        long override = RewardsConfig.getMobReward(entityId);
        // Checked before the null-entity test, so an override pays even without an instance. Its
        // tier is reported as 0. A configured value of 0 or less counts as no override.
        if (override > 0) {
            return new ClassificationResult(
                0, // Tier 0 for override
                override, 
                isHostile(entity), 
                getMaxHealth(entity),
                true, 
                "Override from config"
            );
        }
        
        // 2. Derive from attributes (requires entity instance)
        if (entity == null) {
            // Without an instance there is no health or hostility to derive from, so the payout is
            // 0.
            return new ClassificationResult(0, 0, false, 0.0f, false, "Not a LivingEntity");
        }
        
        // Skip players
        if (entity instanceof Player) {
            return new ClassificationResult(0, 0, false, 0.0f, false, "Player entity");
        }
        
        float maxHealth = getMaxHealth(entity);
        boolean hostile = isHostile(entity);
        
        // Vanilla boss overrides
        if (entity instanceof WitherBoss || entity instanceof EnderDragon) {
            return new ClassificationResult(
                6, 
                TIER_VALUES.get(6), 
                true, 
                maxHealth, 
                false, 
                "Vanilla boss"
            );
        }
        
        // Derive tier from health and hostility
        int tier = calculateTierByHealth(maxHealth, hostile);
        // calculateTierByHealth only returns 1 to 7, so the default is never used here.
        long payout = TIER_VALUES.getOrDefault(tier, 0L);
        
        String reason = String.format("Health: %.1f, Hostile: %b -> Tier %d", maxHealth, hostile, tier);
        
        return new ClassificationResult(tier, payout, hostile, maxHealth, false, reason);
    }
    
    /**
     * Calculate tier based on max health and hostility.
     * Hostile mobs rank one tier above passives of the same health band.
     */
    private static int calculateTierByHealth(float maxHealth, boolean hostile) {
        // Only passives can reach tier 1. A hostile under 10 health falls through to tier 3. Upper
        // bounds are inclusive: a passive with exactly 10 health is tier 2, and a hostile with 30
        // is tier 3 (8).
        if (maxHealth < 10f && !hostile) {
            return 1; // Tiny passives
        } else if (maxHealth <= 30f) {
            return hostile ? 3 : 2;
        } else if (maxHealth <= 80f) {
            return hostile ? 4 : 3;
        } else if (maxHealth <= 200f) {
            return hostile ? 5 : 4;
        } else if (maxHealth <= 600f) {
            return hostile ? 6 : 5;
        } else {
            // Above 600 health a hostile reaches tier 7 (1200) and a passive reaches tier 6 (300).
            return hostile ? 7 : 6;
        }
    }
    
    /**
     * Check if entity is hostile
     */
    private static boolean isHostile(LivingEntity entity) {
        if (entity == null) return false;
        // Check if entity is a Monster (hostile mob)
        return entity instanceof Monster;
    }
    
    /**
     * Get max health from entity
     */
    private static float getMaxHealth(LivingEntity entity) {
        if (entity == null) return 0.0f;
        return entity.getMaxHealth();
    }
    
    /**
     * Calculate payout for a tier
     */
    public static long getTierPayout(int tier) {
        // Returns 0 for tier 0 (overrides) and for any tier outside 1 to 7.
        return TIER_VALUES.getOrDefault(tier, 0L);
    }
}
