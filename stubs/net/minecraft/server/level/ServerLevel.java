// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level on the server; its SavedData live in <folder>/data. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path levelFolder) {
        super(false, dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(levelFolder.resolve("data"), registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Writes the level's dirty SavedData. */
    public void save() {
        dataStorage.save();
    }
}
