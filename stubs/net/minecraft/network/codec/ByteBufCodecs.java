// Stand-in for Minecraft's ByteBufCodecs (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Codecs of plain values over any FriendlyByteBuf. */
public final class ByteBufCodecs {
    /**
     * In Minecraft these plain codecs are typed on Netty's ByteBuf; this stub types them on
     * FriendlyByteBuf.
     */
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    /** A compound tag; null is refused. */
    public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
        (buf, tag) -> buf.writeNbt(java.util.Objects.requireNonNull(tag, "null compound tag")),
        buf -> {
            CompoundTag tag = buf.readNbt();
            // Minecraft's COMPOUND_TAG reads under an NBT size quota and throws a DecoderException
            // on null. This stub has no quota and throws IllegalArgumentException.
            if (tag == null) throw new IllegalArgumentException("Expected a compound tag, got null");
            return tag;
        });

    private ByteBufCodecs() {
    }

}
