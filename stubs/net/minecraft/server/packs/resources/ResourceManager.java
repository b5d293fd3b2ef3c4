// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds data files by id. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Serves <root>/<namespace>/<path> from the class path (root "data" for the server's data). */
    static ResourceManager fromClasspath(String root, ClassLoader loader) {
        return location -> {
            String name = root + "/" + location.getNamespace() + "/" + location.getPath();
            URL url = loader.getResource(name);
            if (url == null) {
                return Optional.empty();
            }
            return Optional.of(new Resource(url.toString(), url::openStream));
        };
    }
}
