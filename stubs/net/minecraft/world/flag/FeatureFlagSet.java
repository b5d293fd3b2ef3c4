// Stand-in for Minecraft's FeatureFlagSet (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.flag;

import java.util.Collection;
import java.util.Set;

/** An immutable set of feature flags. */
public final class FeatureFlagSet {
    private final Set<FeatureFlag> flags;

    private FeatureFlagSet(Collection<FeatureFlag> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static FeatureFlagSet of(Collection<FeatureFlag> flags) {
        return new FeatureFlagSet(flags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet s && s.flags.equals(flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + flags;
    }
}
