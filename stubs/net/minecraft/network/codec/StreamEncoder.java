// Stand-in for Minecraft's StreamEncoder (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
