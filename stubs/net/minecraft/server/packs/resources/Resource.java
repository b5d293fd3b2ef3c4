// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One data file found by a ResourceManager. */
public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String sourceName, IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
