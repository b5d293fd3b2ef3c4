// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.function.Consumer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Client side: hands the payloads to NetworkRegistry.toServer (the client's connection). */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Consumer<CustomPacketPayload> sender = NetworkRegistry.toServer;
        if (sender == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        sender.accept(payload);
        for (CustomPacketPayload p : payloads) {
            sender.accept(p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Each payload goes out as its own packet here; NeoForge wraps several payloads into one
        // bundle packet.
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) {
            player.connection.send(p);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Cannot send to all players without a running server");
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
