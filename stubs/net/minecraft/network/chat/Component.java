// Stand-in for Minecraft's text Component (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

/** A piece of text (literal or translatable) with a style and appended siblings. */
public interface Component {
    Style getStyle();

    /** The plain text of this component and all its siblings. */
    String getString();

    /** The plain text of this component alone, without siblings. */
    String getContentsString();

    List<Component> getSiblings();

    /** Deep copy, siblings included, that can be changed. */
    MutableComponent copy();

    /** Copy of the contents only: no style, no siblings. */
    MutableComponent plainCopy();

    /**
     * Walks this component and its siblings in order, giving each piece of text with its style
     * (parents' styles applied), e.g. for drawing coloured text.
     */
    default void visit(BiConsumer<Style, String> visitor, Style parent) {
        Style s = getStyle().applyTo(parent);
        String text = getContentsString();
        if (!text.isEmpty()) visitor.accept(s, text);
        for (Component sibling : getSiblings()) sibling.visit(visitor, s);
    }

    /** The text ready for drawing. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.of(this);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableOf(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

}
