// Stand-in for Minecraft's ComponentSerialization (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Codec of components: a map with "text" (literal) or "translate" plus "with" (arguments as
 * components), the set style fields ("color" as "#RRGGBB" or a name, "bold", "italic",
 * "underlined", "strikethrough", "obfuscated") and "extra" (siblings).
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decode(ops, input));
            } catch (RuntimeException e) {
                return DataResult.error("Bad component: " + e.getMessage());
            }
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component c) {
        Map<String, T> map = new LinkedHashMap<>();
        if (c instanceof MutableComponent m && m.getTranslationKey() != null) {
            map.put("translate", ops.createString(m.getTranslationKey()));
            Object[] args = m.getArgs();
            if (args.length > 0) {
                List<T> with = new ArrayList<>();
                for (Object a : args) {
                    with.add(encode(ops, a instanceof Component ac ? ac : Component.literal(String.valueOf(a))));
                }
                map.put("with", ops.createList(with));
            }
        } else {
            map.put("text", ops.createString(c.getContentsString()));
        }
        // Only colour and the five flags are carried. Minecraft's Style also has click and hover
        // events, insertion and font, which this stub has no fields for.
        Style s = c.getStyle();
        if (s.getColor() != null) map.put("color", ops.createString(s.getColor().serialize()));
        putFlag(ops, map, "bold", s.boldRaw());
        putFlag(ops, map, "italic", s.italicRaw());
        putFlag(ops, map, "underlined", s.underlinedRaw());
        putFlag(ops, map, "strikethrough", s.strikethroughRaw());
        putFlag(ops, map, "obfuscated", s.obfuscatedRaw());
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sib : c.getSiblings()) extra.add(encode(ops, sib));
            map.put("extra", ops.createList(extra));
        }
        return ops.createMap(map);
    }

    private static <T> void putFlag(DynamicOps<T> ops, Map<String, T> map, String name, Boolean value) {
        if (value != null) map.put(name, ops.createBoolean(value));
    }

    private static <T> Boolean flag(DynamicOps<T> ops, Map<String, T> map, String name) {
        T t = map.get(name);
        return t == null ? null : ops.getNumberValue(t).getOrThrow().intValue() != 0;
    }

    private static <T> Component decode(DynamicOps<T> ops, T input) {
        // Only a map is accepted here, so a bare string or a list fails with "Bad component".
        // Minecraft's codec also reads a plain string as a literal and a list as a component with
        // the rest as siblings. When encoding, Minecraft can write an unstyled literal with no
        // siblings as a plain string; this stub always writes a map.
        Map<String, T> map = ops.getMap(input).getOrThrow();
        MutableComponent c;
        if (map.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T a : ops.getList(map.get("with")).getOrThrow()) args.add(decode(ops, a));
            }
            c = Component.translatable(ops.getStringValue(map.get("translate")).getOrThrow(), args.toArray());
        } else {
            T text = map.get("text");
            c = Component.literal(text == null ? "" : ops.getStringValue(text).getOrThrow());
        }
        Style s = Style.EMPTY;
        if (map.containsKey("color")) s = s.withColor(TextColor.parseColor(ops.getStringValue(map.get("color")).getOrThrow()));
        s = s.withBold(flag(ops, map, "bold")).withItalic(flag(ops, map, "italic"))
            .withUnderlined(flag(ops, map, "underlined")).withStrikethrough(flag(ops, map, "strikethrough"))
            .withObfuscated(flag(ops, map, "obfuscated"));
        c.setStyle(s);
        if (map.containsKey("extra")) {
            for (T sib : ops.getList(map.get("extra")).getOrThrow()) c.append(decode(ops, sib));
        }
        return c;
    }
}
