// Stand-in for Minecraft's RegistryFriendlyByteBuf (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A buffer that also carries the registries, for codecs that write items and such. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /** Shares the bytes and positions of source. */
    public RegistryFriendlyByteBuf(FriendlyByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        this(new FriendlyByteBuf(bytes), registryAccess);
    }

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this(new FriendlyByteBuf(), registryAccess);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
