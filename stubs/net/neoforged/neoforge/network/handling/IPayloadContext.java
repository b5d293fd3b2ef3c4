// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * What a payload handler sees. The host program implements it for each received payload:
 * on the server player() is the sending ServerPlayer, on the client the local player.
 */
public interface IPayloadContext {
    /** The player of this connection. */
    Player player();

    /** Runs the work on the receiving side's main thread; the future completes after it ran. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The direction of the received payload (CLIENTBOUND when handled on the client). */
    PacketFlow flow();

    /** Sends a payload back over the same connection. */
    void reply(CustomPacketPayload payload);
}
