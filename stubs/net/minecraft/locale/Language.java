// Stand-in for Minecraft's Language (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The English names of translation keys; items and blocks add theirs when they are registered. */
public final class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The text for key, or the key itself if there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public void add(String key, String text) {
        entries.put(key, text);
    }

    /** "diamond_sword" -> "Diamond Sword". */
    public static String englishName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
