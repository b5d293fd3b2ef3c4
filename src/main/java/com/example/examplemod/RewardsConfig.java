package com.example.examplemod;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Loads reward values from data/swells_marketplace/rewards.json
 * Optional file for overrides; falls back to derived values if missing
 */
public class RewardsConfig {
    
    private static final Gson GSON = new Gson();
    /**
     * Shared static state, replaced as a whole on each successful load.
     */
    private static Map<String, Long> mobRewards = new HashMap<>();
    private static Map<String, Long> oreRewards = new HashMap<>();
    
    /**
     * Load rewards configuration from datapack
     */
    public static void load() {
        try {
            // Needs a running server. Only IOException is caught below, so other exceptions reach
            // the caller.
            ResourceManager resourceManager = ServerLifecycleHooks.getCurrentServer().getResourceManager();
            
            ResourceLocation rewardsLoc = ResourceLocation.fromNamespaceAndPath("swells_marketplace", "rewards.json");
            Optional<Resource> resource = resourceManager.getResource(rewardsLoc);
            // A missing file returns before the maps are cleared, so values from any earlier load
            // stay in effect.
            if (resource.isEmpty()) {
                return;
            }
            
            JsonObject rewards;
            try (InputStreamReader reader = new InputStreamReader(resource.get().open())) {
                rewards = GSON.fromJson(reader, JsonObject.class);
            }
            
            // Clear existing data
            mobRewards.clear();
            oreRewards.clear();
            
            // Load mob rewards
            if (rewards.has("mobs")) {
                JsonObject mobs = rewards.getAsJsonObject("mobs");
                mobs.entrySet().forEach(entry -> {
                    // Each value must be numeric or getAsLong throws. Zero or negative values are
                    // stored, but the mob lookup treats them as absent.
                    mobRewards.put(entry.getKey(), entry.getValue().getAsLong());
                });
            }
            
            // Load ore rewards
            if (rewards.has("ores")) {
                JsonObject ores = rewards.getAsJsonObject("ores");
                ores.entrySet().forEach(entry -> {
                    oreRewards.put(entry.getKey(), entry.getValue().getAsLong());
                });
            }
            
        } catch (IOException e) {
            // Unreadable file - keep derived values
        }
    }
    
    /**
     * Get reward amount for a mob
     * @param entityType The entity type string (e.g., "minecraft:zombie")
     * @return Reward amount, or 0 if no override exists
     */
    public static long getMobReward(String entityType) {
        // 0 means no override, and MobTierClassifier only uses values above 0.
        return mobRewards.getOrDefault(entityType, 0L);
    }
    
    /**
     * Get reward amount for an ore block
     * @param block The block string (e.g., "minecraft:diamond_ore")
     * @return Reward amount, or 0 if no override exists
     */
    public static long getOreReward(String block) {
        return oreRewards.getOrDefault(block, 0L);
    }
}
