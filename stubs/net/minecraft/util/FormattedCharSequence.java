// Stand-in for Minecraft's FormattedCharSequence (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import java.util.function.BiConsumer;

/** Text ready for drawing: runs of characters, each with its style. */
public interface FormattedCharSequence {
    /** Gives each run of text with its style, in order. */
    void visit(BiConsumer<Style, String> visitor);

    /** All the text, without styles. */
    default String getText() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> sb.append(text));
        return sb.toString();
    }

    /** The runs of a component and its siblings. */
    static FormattedCharSequence of(Component component) {
        return visitor -> component.visit(visitor, Style.EMPTY);
    }
}
