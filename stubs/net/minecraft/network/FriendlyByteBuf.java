// Stand-in for Minecraft's FriendlyByteBuf (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A growable byte buffer (big-endian) with a write and a read position: new FriendlyByteBuf() to
 * write, new FriendlyByteBuf(bytes) to read, toByteArray() for what was written. Reading past the
 * end throws IndexOutOfBoundsException.
 */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    /** The bytes and positions; shared by buffers that wrap one another. */
    private static final class Storage {
        byte[] data;
        int writerIndex;
        int readerIndex;
    }

    private final Storage storage;

    public FriendlyByteBuf() {
        storage = new Storage();
        storage.data = new byte[64];
    }

    public FriendlyByteBuf(byte[] bytes) {
        storage = new Storage();
        storage.data = bytes.clone();
        storage.writerIndex = bytes.length;
    }

    /** A view of the same bytes and positions. */
    protected FriendlyByteBuf(FriendlyByteBuf source) {
        storage = source.storage;
    }

    public int readableBytes() {
        return storage.writerIndex - storage.readerIndex;
    }

    /** The bytes written so far (from the start, whatever has been read). */
    public byte[] toByteArray() {
        return Arrays.copyOf(storage.data, storage.writerIndex);
    }

    private void ensure(int more) {
        int need = storage.writerIndex + more;
        if (need > storage.data.length) {
            storage.data = Arrays.copyOf(storage.data, Math.max(need, storage.data.length * 2));
        }
    }

    private void need(int n) {
        if (readableBytes() < n) {
            throw new IndexOutOfBoundsException("readerIndex(" + storage.readerIndex + ") + length(" + n + ") exceeds writerIndex(" + storage.writerIndex + ")");
        }
    }

    public FriendlyByteBuf writeByte(int b) {
        ensure(1);
        storage.data[storage.writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        need(1);
        return storage.data[storage.readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, storage.data, storage.writerIndex, bytes.length);
        storage.writerIndex += bytes.length;
        return this;
    }

    public byte[] readBytes(int length) {
        if (length < 0) throw new IllegalArgumentException("Negative length " + length);
        need(length);
        byte[] out = Arrays.copyOfRange(storage.data, storage.readerIndex, storage.readerIndex + length);
        storage.readerIndex += length;
        return out;
    }

    public FriendlyByteBuf writeBoolean(boolean b) {
        return writeByte(b ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeShort(int v) {
        writeByte(v >> 8);
        return writeByte(v);
    }

    public short readShort() {
        return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public FriendlyByteBuf writeInt(int v) {
        writeShort(v >> 16);
        return writeShort(v);
    }

    public int readInt() {
        return ((readShort() & 0xFFFF) << 16) | (readShort() & 0xFFFF);
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >> 32));
        return writeInt((int) v);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /** 7 bits per byte, low bits first, high bit set while more bytes follow. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int readVarInt() {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte((int) v);
    }

    public long readVarLong() {
        long result = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalStateException("VarLong too big");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] readByteArray() {
        return readBytes(readVarInt());
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    /** UTF-8 bytes with their length as a VarInt; at most maxLength characters. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            // This stub throws IllegalArgumentException where Minecraft throws Netty's
            // EncoderException, and it never checks the encoded length, which Minecraft also
            // rejects above three UTF-8 bytes per allowed character.
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) {
            // Both length checks throw IllegalArgumentException here; Minecraft throws Netty's
            // DecoderException for them.
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        String s = new String(readBytes(length), StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // Minecraft makes no such check and indexes the constants array directly, so a bad ordinal
        // gives ArrayIndexOutOfBoundsException there.
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("Bad " + type.getSimpleName() + " ordinal " + ordinal);
        return values[ordinal];
    }

    /** A compound in binary NBT, or a single 0 byte for null. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(bytes));
            return writeBytes(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CompoundTag readNbt() {
        need(1);
        if (storage.data[storage.readerIndex] == 0) {
            storage.readerIndex++;
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(storage.data, storage.readerIndex, readableBytes());
        int before = in.available();
        try {
            CompoundTag tag = NbtIo.read(new DataInputStream(in));
            storage.readerIndex += before - in.available();
            return tag;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad NBT in buffer: " + e.getMessage(), e);
        }
    }
}
