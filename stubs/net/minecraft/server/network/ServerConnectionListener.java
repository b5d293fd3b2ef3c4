// Stand-in for Minecraft's server network listener (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.slf4j.Logger;

/**
 * Accepts clients on a loopback port. Every frame a client sends is handed to the server thread
 * (MinecraftServer.execute) and handled there; tick() (server thread, after each server tick)
 * sends each player's inventory when it changed.
 */
public class ServerConnectionListener implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final MinecraftServer server;
    private final ServerSocket socket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    public ServerConnectionListener(MinecraftServer server, int port) throws IOException {
        this.server = server;
        // Listens only on the loopback address through a plain blocking socket and its own accept
        // thread, where the game binds the configured address through Netty.
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "Server connections");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Listening on {}:{}", socket.getInetAddress().getHostAddress(), socket.getLocalPort());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Client client = new Client(new Connection(s));
                clients.add(client);
                // Every frame, payloads included, is decoded and handled on the server thread
                // here, while the game reads packets on its network threads.
                client.connection.startReading("Client " + s.getPort(),
                    frame -> server.execute(() -> client.handle(frame)),
                    () -> server.execute(client::closed));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Server thread: sends every logged-in player's inventory and carried stack if they changed. */
    public void tick() {
        // The game's tick goes over its connections, ticking them and dropping closed ones; this
        // one only pushes changed inventories, and clients leave the list from closed().
        for (Client client : clients) {
            client.syncInventory();
        }
    }

    /** Disconnects every client and stops listening. */
    @Override
    public void close() throws IOException {
        socket.close();
        for (Client client : clients) {
            client.disconnect(Component.literal("Server closed"));
        }
    }

    /** One client's connection; once logged in, the way out of its ServerPlayer. */
    private final class Client implements ServerGamePacketListenerImpl.Sender, IPayloadContext {
        final Connection connection;
        ServerGamePacketListenerImpl listener;
        byte[] lastInventory;

        Client(Connection connection) {
            this.connection = connection;
        }

        void handle(Connection.Frame frame) {
            FriendlyByteBuf buf = frame.buf();
            if (frame.kind() == Connection.Kind.LOGIN) {
                if (listener != null) return;
                try {
                    listener = server.getPlayerList().placeNewPlayer(GameProfile.offline(buf.readUtf()), this).connection;
                } catch (IllegalStateException e) {
                    disconnect(Component.literal(e.getMessage()));
                }
                return;
            }
            if (listener == null) return;
            ServerPlayer player = listener.player;
            switch (frame.kind()) {
                case PAYLOAD -> NetworkRegistry.handle(Connection.readPayload(buf, server.registryAccess()), this);
                case COMMAND -> {
                    String command = buf.readUtf();
                    LOGGER.info("{} issued server command: {}", player.getGameProfile().getName(), command);
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
                }
                case CLOSE_CONTAINER -> {
                    if (player.containerMenu.containerId == buf.readVarInt()) player.doCloseContainer();
                }
                case CLICK_SLOT -> {
                    int containerId = buf.readVarInt();
                    int slot = buf.readVarInt();
                    int button = buf.readVarInt();
                    ClickType type = buf.readEnum(ClickType.class);
                    if (player.containerMenu.containerId == containerId) {
                        player.containerMenu.clicked(slot, button, type, player);
                    }
                }
                case DISCONNECT -> connection.close();
                default -> LOGGER.warn("Unexpected frame {} from {}", frame.kind(), player.getGameProfile().getName());
            }
        }

        /** The connection ended (quit or dropped): the player is logged out. */
        void closed() {
            clients.remove(this);
            if (listener != null) {
                server.getPlayerList().remove(listener.player);
                listener = null;
            }
        }

        void syncInventory() {
            if (listener == null) return;
            byte[] body = Connection.inventoryBody(listener.player, server.registryAccess());
            if (!Arrays.equals(body, lastInventory)) {
                lastInventory = body;
                connection.send(Connection.Kind.INVENTORY, new FriendlyByteBuf(body));
            }
        }

        // ---- Sender ----

        @Override
        public void sendPayload(CustomPacketPayload payload) {
            connection.sendPayload(payload, server.registryAccess());
        }

        @Override
        public void sendSystemMessage(Component message, boolean overlay) {
            connection.send(Connection.Kind.MESSAGE, new FriendlyByteBuf().writeBoolean(overlay).writeUtf(message.getString()));
        }

        @Override
        public void sendOpenScreen(int containerId, MenuType<?> type, Component title) {
            connection.send(Connection.Kind.OPEN_SCREEN, new FriendlyByteBuf().writeVarInt(containerId)
                .writeResourceLocation(BuiltInRegistries.MENU.getKey(type)).writeUtf(title.getString()));
        }

        @Override
        public void sendCloseContainer(int containerId) {
            connection.send(Connection.Kind.CLOSE_CONTAINER, new FriendlyByteBuf().writeVarInt(containerId));
        }

        @Override
        public void disconnect(Component reason) {
            connection.send(Connection.Kind.DISCONNECT, new FriendlyByteBuf().writeUtf(reason.getString()));
            connection.close();
        }

        // ---- IPayloadContext of the payloads this client sends ----

        @Override
        public Player player() {
            return listener.player;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return server.submit(task);
        }

        @Override
        public PacketFlow flow() {
            return PacketFlow.SERVERBOUND;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            sendPayload(payload);
        }
    }
}
