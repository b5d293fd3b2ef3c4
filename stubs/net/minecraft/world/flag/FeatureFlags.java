// Stand-in for Minecraft's FeatureFlags (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry();
    public static final FeatureFlag VANILLA = REGISTRY.create(ResourceLocation.withDefaultNamespace("vanilla"));

    private FeatureFlags() {
    }
}
