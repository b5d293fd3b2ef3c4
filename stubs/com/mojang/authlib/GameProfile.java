// Stand-in for Mojang's authlib (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.authlib;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A player's identity: UUID and name. */
public record GameProfile(UUID id, String name) {
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The profile an offline-mode server gives a name (UUID derived from "OfflinePlayer:" + name). */
    public static GameProfile offline(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
