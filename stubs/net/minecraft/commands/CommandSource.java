// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command feedback goes: a player's chat or the server console. */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
