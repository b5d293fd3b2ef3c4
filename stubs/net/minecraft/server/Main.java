// Stand-in for the Minecraft dedicated server program (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * The server: --port N --world DIR. Loads the mod, starts the world, accepts clients on loopback
 * and ticks 20 times a second on this thread; console lines (standard input) run as commands at
 * permission level 4. The stop command ends the loop: everything is saved and the program exits.
 */
public final class Main {
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 25565;
        Path world = Path.of("run/world");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--world" -> world = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, ResourceManager.fromClasspath("data", Main.class.getClassLoader()));
        server.startServer();
        try (ServerConnectionListener listener = new ServerConnectionListener(server, port)) {
            Thread console = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        String command = line.trim();
                        if (!command.isEmpty()) {
                            server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                        }
                    }
                } catch (IOException e) {
                    // no console
                }
            }, "Server console");
            console.setDaemon(true);
            console.start();

            long next = System.nanoTime();
            while (server.isRunning()) {
                server.tickServer();
                listener.tick();
                next += TICK_NANOS;
                long sleep = next - System.nanoTime();
                if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                else next = System.nanoTime();
            }
            server.stopServer();
        }
        System.exit(0);
    }
}
