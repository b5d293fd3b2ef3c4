// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.api.distmarker;

/** The side a program runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
