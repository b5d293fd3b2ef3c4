// Stand-in for Minecraft's network connection (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * One end of a client-server connection (a loopback socket, or any pair of streams). A frame is
 * a kind byte, a length and that many bytes; both programs use this class for both directions.
 */
public class Connection implements AutoCloseable {
    /** What a frame carries (its body, written with FriendlyByteBuf). */
    public enum Kind {
        LOGIN,           // C2S name
        PAYLOAD,         // both: payload id, bytes from its registered codec
        COMMAND,         // C2S command line
        MESSAGE,         // S2C action bar?, text
        OPEN_SCREEN,     // S2C container id, menu type id, title
        CLOSE_CONTAINER, // both: container id
        CLICK_SLOT,      // C2S container id, slot, button, click type
        INVENTORY,       // S2C container id, 41 stacks, carried stack
        DISCONNECT       // both: reason
    }

    public record Frame(Kind kind, byte[] body) {
        public FriendlyByteBuf buf() {
            return new FriendlyByteBuf(body);
        }
    }

    private final DataInputStream in;
    private final DataOutputStream out;
    private final Closeable closer;
    private volatile boolean open = true;

    public Connection(Socket socket) throws IOException {
        this(socket.getInputStream(), socket.getOutputStream(), socket);
        socket.setTcpNoDelay(true);
    }

    public Connection(InputStream in, OutputStream out, Closeable closer) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
        this.closer = closer;
    }

    /** Sends one frame; a broken connection is closed (the reader then reports it). */
    public synchronized void send(Kind kind, FriendlyByteBuf body) {
        if (!open) return;
        byte[] bytes = body.toByteArray();
        try {
            out.writeByte(kind.ordinal());
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** The next frame, or null when the other side closed. */
    public Frame read() throws IOException {
        int kind;
        try {
            kind = in.readUnsignedByte();
        } catch (EOFException e) {
            return null;
        }
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new Frame(Kind.values()[kind], body);
    }

    /** Reads frames on a daemon thread until the connection ends, then calls onClosed. */
    public void startReading(String threadName, Consumer<Frame> onFrame, Runnable onClosed) {
        Thread reader = new Thread(() -> {
            try {
                Frame frame;
                while (open && (frame = read()) != null) {
                    onFrame.accept(frame);
                }
            } catch (IOException e) {
                // dropped: same as closed
            }
            close();
            onClosed.run();
        }, threadName);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() {
        open = false;
        try {
            closer.close();
        } catch (IOException e) {
            // already gone
        }
    }

    // ---- bodies shared by both sides ----

    public void sendPayload(CustomPacketPayload payload, RegistryAccess access) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeResourceLocation(payload.type().id());
        buf.writeByteArray(NetworkRegistry.encode(payload, access));
        send(Kind.PAYLOAD, buf);
    }

    public static CustomPacketPayload readPayload(FriendlyByteBuf buf, RegistryAccess access) {
        return NetworkRegistry.decode(buf.readResourceLocation(), buf.readByteArray(), access);
    }

    /** The open container's id, every inventory slot and the carried stack. */
    public static byte[] inventoryBody(Player player, RegistryAccess access) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(access);
        buf.writeVarInt(player.containerMenu.containerId);
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, inventory.getItem(i));
        }
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, player.containerMenu.getCarried());
        return buf.toByteArray();
    }

    /** Applies an inventory body to the player (the carried stack only if the same container is open). */
    public static void readInventory(byte[] body, Player player, RegistryAccess access) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(body, access);
        int containerId = buf.readVarInt();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        }
        ItemStack carried = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.setCarried(carried);
        }
    }
}
