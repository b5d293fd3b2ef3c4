// Stand-in for DataFixerUpper's DynamicOps (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A data format a Codec writes to and reads from (NbtOps for NBT). Kept to what the codecs here use. */
public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    /** Keys keep their insertion order. */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
