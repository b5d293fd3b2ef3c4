// Stand-in for Minecraft's FeatureFlag (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

/** A named game feature that content can require. */
public record FeatureFlag(ResourceLocation name) {
}
