package com.example.examplemod.marketplace.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet to open the market screen.
 * Sent by the server to tell the client to open the market GUI.
 */
public record OpenMarketScreenPacket() implements CustomPacketPayload {
    // Type of this packet
    public static final Type<OpenMarketScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("swells_marketplace", "open_market")
    );

    // This packet has no data
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMarketScreenPacket> STREAM_CODEC = StreamCodec.unit(new OpenMarketScreenPacket());

    /**
     * The id in TYPE must match on client and server. The unit codec writes no bytes, and every
     * decode returns the same shared instance, which is fine because the record has no fields.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
