// Stand-in for Minecraft's StreamDecoder (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
