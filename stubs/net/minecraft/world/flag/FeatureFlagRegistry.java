// Stand-in for Minecraft's FeatureFlagRegistry (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;

/** The known feature flags by name. */
public final class FeatureFlagRegistry {
    private final Map<ResourceLocation, FeatureFlag> flags = new LinkedHashMap<>();

    FeatureFlag create(ResourceLocation name) {
        return flags.computeIfAbsent(name, FeatureFlag::new);
    }

    public FeatureFlagSet allFlags() {
        return FeatureFlagSet.of(flags.values());
    }
}
