// Stand-in for DataFixerUpper's Codec (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Turns values of A into a DynamicOps format and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            // Tests intValue(), where DynamicOps' default getBooleanValue tests byteValue(), so
            // 256 reads as true here and as false there.
            return ops.getNumberValue(input).map(n -> n.intValue() != 0);
        }
    };

    /** A codec over B that goes through this one; a failing conversion gives an error result. */
    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B input) {
                // A RuntimeException from either conversion becomes an error result here, where
                // DataFixerUpper's xmap lets it propagate.
                try {
                    return self.encodeStart(ops, from.apply(input));
                } catch (RuntimeException e) {
                    return DataResult.error(String.valueOf(e.getMessage()));
                }
            }

            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> {
                    try {
                        return DataResult.success(to.apply(a));
                    } catch (RuntimeException e) {
                        return DataResult.error(String.valueOf(e.getMessage()));
                    }
                });
            }
        };
    }


    /** A map with string keys, written as a map of the format. */
    static <V> Codec<Map<String, V>> unboundedMap(Codec<V> valueCodec) {
        // Takes only a value codec with String keys, where DataFixerUpper's unboundedMap also
        // takes a key codec.
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<String, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<String, V> e : input.entrySet()) {
                    DataResult<T> r = valueCodec.encodeStart(ops, e.getValue());
                    if (r.isError()) return r;
                    out.put(e.getKey(), r.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<Map<String, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<String, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<V> r = valueCodec.parse(ops, e.getValue());
                        if (r.isError()) return DataResult.error(r.errorMessage().orElse(""));
                        out.put(e.getKey(), r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }
}
