// Stand-in for NeoForge (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Every registered payload type (id -> codec, handler, direction). The host programs encode
 * outgoing payloads and decode and handle incoming ones through it.
 */
public final class NetworkRegistry {
    /** One registered payload type. flow is the direction it travels (SERVERBOUND = client to server). */
    public record Entry(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec,
            IPayloadHandler<CustomPacketPayload> handler, PacketFlow flow, String version) {
    }

    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    /** Where PacketDistributor.sendToServer hands payloads: set by the client program (or a test). */
    public static volatile Consumer<CustomPacketPayload> toServer;

    private NetworkRegistry() {
    }

    @SuppressWarnings("unchecked")
    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {
        ResourceLocation id = type.id();
        if (ENTRIES.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
        ENTRIES.put(id, new Entry(id, (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codec,
            (IPayloadHandler<CustomPacketPayload>) handler, flow, version));
    }

    public static synchronized Entry get(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    public static synchronized Collection<Entry> entries() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(ENTRIES.values()));
    }

    private static Entry require(ResourceLocation id) {
        Entry entry = get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown payload " + id);
        }
        return entry;
    }

    /** The payload's bytes through its registered codec (the id travels beside them). */
    public static byte[] encode(CustomPacketPayload payload, RegistryAccess access) {
        Entry entry = require(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), access);
        entry.codec().encode(buf, payload);
        return buf.toByteArray();
    }

    public static CustomPacketPayload decode(ResourceLocation id, byte[] data, RegistryAccess access) {
        Entry entry = require(id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(data, access);
        return entry.codec().decode(buf);
    }

    /**
     * Runs the payload's handler. The context's flow must be the payload's registered direction
     * (a client-to-server payload is only handled on the server, and the other way round).
     */
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        Entry entry = require(payload.type().id());
        if (entry.flow() != context.flow()) {
            throw new IllegalStateException("Payload " + entry.id() + " is registered " + entry.flow()
                + " but was received " + context.flow());
        }
        entry.handler().handle(payload, context);
    }
}
