// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.fml.event;

/** Marker for events that are posted on a mod's own bus rather than the game bus. */
public interface IModBusEvent {
}
