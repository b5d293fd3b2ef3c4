// Stand-in for Minecraft's client packet listener (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.multiplayer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client's end of the connection: what the server sends is handled on the client thread
 * (queued with Minecraft.execute, run when the client program drains its tasks); what the game
 * and the mod send (payloads, commands, slot clicks, closing a container) goes out here.
 */
public class ClientPacketListener implements IPayloadContext {
    private final Minecraft minecraft;
    private final Connection connection;
    private volatile String disconnectReason;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        NetworkRegistry.toServer = this::sendPayload;
        minecraft.setHooks(new Minecraft.Hooks() {
            @Override
            public void closeContainer(int containerId) {
                connection.send(Connection.Kind.CLOSE_CONTAINER, new FriendlyByteBuf().writeVarInt(containerId));
            }

            @Override
            public void clickSlot(int containerId, int slotId, int button, ClickType clickType) {
                connection.send(Connection.Kind.CLICK_SLOT, new FriendlyByteBuf().writeVarInt(containerId)
                    .writeVarInt(slotId).writeVarInt(button).writeEnum(clickType));
            }
        });
        connection.startReading("Client connection", frame -> minecraft.execute(() -> handle(frame)),
            () -> minecraft.execute(() -> {
                if (disconnectReason == null) disconnectReason = "Connection lost";
            }));
    }

    public void login(String name) {
        connection.send(Connection.Kind.LOGIN, new FriendlyByteBuf().writeUtf(name));
    }

    public void sendCommand(String command) {
        connection.send(Connection.Kind.COMMAND, new FriendlyByteBuf().writeUtf(command));
    }

    public void sendPayload(CustomPacketPayload payload) {
        connection.sendPayload(payload, minecraft.level.registryAccess());
    }

    /** Leaves the server. */
    public void disconnect() {
        connection.send(Connection.Kind.DISCONNECT, new FriendlyByteBuf().writeUtf("Quit"));
        connection.close();
    }

    /** Why the connection ended (the server's reason), or null while connected. */
    public String getDisconnectReason() {
        return disconnectReason;
    }

    private void handle(Connection.Frame frame) {
        FriendlyByteBuf buf = frame.buf();
        Player player = minecraft.player;
        switch (frame.kind()) {
            case PAYLOAD -> NetworkRegistry.handle(Connection.readPayload(buf, minecraft.level.registryAccess()), this);
            case MESSAGE -> {
                boolean actionBar = buf.readBoolean();
                player.displayClientMessage(Component.literal(buf.readUtf()), actionBar);
            }
            case OPEN_SCREEN -> {
                int containerId = buf.readVarInt();
                // The menu type comes as a resource location and the title as a plain string
                // turned into a literal, whereas vanilla's open-screen packet sends the menu
                // type's numeric registry id and a full text component, so styling in the title is
                // lost here.
                var type = BuiltInRegistries.MENU.get(buf.readResourceLocation());
                MenuScreens.create(type, minecraft, containerId, Component.literal(buf.readUtf()));
            }
            case CLOSE_CONTAINER -> {
                if (player.containerMenu.containerId == buf.readVarInt()) {
                    player.containerMenu = player.inventoryMenu;
                    if (minecraft.screen instanceof MenuAccess<?>) minecraft.setScreen(null);
                }
            }
            case INVENTORY -> Connection.readInventory(frame.body(), player, minecraft.level.registryAccess());
            case DISCONNECT -> {
                disconnectReason = buf.readUtf();
                connection.close();
            }
            default -> {
            }
        }
    }

    // ---- IPayloadContext of the payloads the server sends ----

    @Override
    public Player player() {
        return minecraft.player;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            // If the task throws, this stub never completes the returned future, whereas
            // NeoForge's enqueueWork gives a future that completes exceptionally.
            task.run();
            done.complete(null);
        });
        return done;
    }

    @Override
    public PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    @Override
    public void reply(CustomPacketPayload payload) {
        sendPayload(payload);
    }
}
