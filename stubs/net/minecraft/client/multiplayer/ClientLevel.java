// Stand-in for ClientLevel (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's copy of the level the player is in. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
