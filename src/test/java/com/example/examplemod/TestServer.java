/*
 * Hosts the tests in-process. start loads the mod into the DEDICATED_SERVER dist once per JVM and
 * boots a MinecraftServer on a new temporary world with data read from the classpath; restart
 * stops it and boots a fresh one on that same folder. TestPlayer stands in for a client
 * connection: payloads to the player pass through their registered codecs into received, and send
 * pushes a client payload through the same round trip before handling it on the server. join,
 * console, send and command each end with runAllTasks, so their effects are visible when they
 * return.
 */
package com.example.examplemod;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The in-process server of the tests: the mod loaded once per JVM by the host's loader, a server
 * on a temporary world, and players whose payloads cross through their registered codecs.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Guarded by the class lock, so concurrent starts load the mod only once.
     */
    private static boolean loaded;

    public final Path world;
    /**
     * Replaced by restart, so any holder of the old server or level must fetch it again.
     */
    public MinecraftServer server;

    private TestServer(Path world) {
        this.world = world;
        boot();
    }

    public static TestServer start() {
        synchronized (TestServer.class) {
            if (!loaded) {
                ModLoader.load(Dist.DEDICATED_SERVER);
                loaded = true;
            }
        }
        try {
            // A new temporary folder for each start keeps the worlds of different tests apart.
            return new TestServer(Files.createTempDirectory("world"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void boot() {
        // Data comes from the classpath's data folder, which is where the shipped rewards.json is
        // read from.
        server = new MinecraftServer(world, ResourceManager.fromClasspath("data", TestServer.class.getClassLoader()));
        server.startServer();
    }

    /** Stops the server (saving everything) and starts a new one on the same world. */
    public void restart() {
        // The stop comes first, so the new server opens the world only after the old one has
        // written it.
        server.stopServer();
        boot();
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public TestPlayer join(String name) {
        TestPlayer client = new TestPlayer(this);
        // The TestPlayer is passed as the connection's sender, so all traffic to this player lands
        // in its lists; its player field is set only once placeNewPlayer returns.
        client.player = server.getPlayerList().placeNewPlayer(GameProfile.offline(name), client);
        // Draining queued work here means payloads sent on joining are already in received when
        // join returns.
        server.runAllTasks();
        return client;
    }

    /** Runs a console command; returns what the console was told. */
    public List<String> console(String command) {
        List<String> out = new ArrayList<>();
        // Each call installs a new console sink, so lists returned by earlier calls stop growing.
        server.setConsoleOutput(message -> out.add(message.getString()));
        // The command runs from the server's own command source, which has full permissions.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        server.runAllTasks();
        return out;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    @Override
    public void close() {
        server.stopServer();
    }

    /** One logged-in player and what its client received. */
    public static final class TestPlayer implements ServerGamePacketListenerImpl.Sender {
        private final TestServer host;
        public ServerPlayer player;
        public final List<CustomPacketPayload> received = new ArrayList<>();
        public final List<String> messages = new ArrayList<>();
        public final List<String> screens = new ArrayList<>();
        public boolean disconnected;

        TestPlayer(TestServer host) {
            this.host = host;
        }

        /** Sends a C2S payload as the client does: encoded, decoded on the server, handled there. */
        public void send(CustomPacketPayload payload) {
            // Encoding and then decoding checks that the payload survives its codec, and the
            // server handles the decoded copy rather than the original object.
            byte[] bytes = NetworkRegistry.encode(payload, host.server.registryAccess());
            CustomPacketPayload decoded = NetworkRegistry.decode(payload.type().id(), bytes, host.server.registryAccess());
            // Handlers see the sending player and the server-bound flow; queued work goes to the
            // server's task queue, and replies go back into this player's received list.
            NetworkRegistry.handle(decoded, new IPayloadContext() {
                public Player player() {
                    return player;
                }

                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    return host.server.submit(task);
                }

                public PacketFlow flow() {
                    return PacketFlow.SERVERBOUND;
                }

                public void reply(CustomPacketPayload reply) {
                    sendPayload(reply);
                }
            });
            // Runs the work the handler queued, so its effects are visible when send returns.
            host.server.runAllTasks();
        }

        /** Runs a chat command as this player. */
        public void command(String command) {
            host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            host.server.runAllTasks();
        }

        public <T> List<T> all(Class<T> type) {
            return received.stream().filter(type::isInstance).map(type::cast).toList();
        }

        public <T> T last(Class<T> type) {
            List<T> list = all(type);
            // Null when nothing of that type has arrived.
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        @Override
        public void sendPayload(CustomPacketPayload payload) {
            byte[] bytes = NetworkRegistry.encode(payload, host.server.registryAccess());
            // Stored as decoded copies, so tests read what a client would read.
            received.add(NetworkRegistry.decode(payload.type().id(), bytes, host.server.registryAccess()));
        }

        @Override
        public void sendSystemMessage(Component message, boolean overlay) {
            messages.add(message.getString());
        }

        @Override
        public void sendOpenScreen(int containerId, MenuType<?> type, Component title) {
            screens.add(title.getString());
        }

        @Override
        public void sendCloseContainer(int containerId) {
        }

        @Override
        public void disconnect(Component reason) {
            // Only recorded as a flag.
            disconnected = true;
        }
    }
}
