// Stand-in for Font (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A simple monospaced font: every code point is CHAR_WIDTH pixels wide and a line is 9 pixels
 * high. Glyphs are drawn with AWT's monospaced face, one per cell, so width() matches the drawing.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    public int width(String text) {
        if (text == null) return 0;
        int n = text.codePointCount(0, text.length());
        // A legacy formatting code (section sign and the character after it) is not drawn.
        for (int i = text.indexOf('\u00a7'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\u00a7', i + 2)) n -= 2;
        return n * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text == null ? "" : text.getString());
    }

    /** The longest prefix of text that fits in maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int cps = text.codePointCount(0, text.length());
        if (cps <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The longest suffix of text that fits in maxWidth pixels when tail is set, else the prefix. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (!tail) return plainSubstrByWidth(text, maxWidth);
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int cps = text.codePointCount(0, text.length());
        if (cps <= chars) return text;
        return text.substring(text.offsetByCodePoints(text.length(), -chars));
    }

    static String textOf(FormattedCharSequence seq) {
        return seq == null ? "" : seq.getText();
    }

    /** Draws text with its top-left at (x, y) in the current user space of g. */
    void draw(Graphics2D g, String text, float x, float y, int argb) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awtFont);
        g.setColor(new java.awt.Color(argb, true));
        float cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i++; // a legacy formatting code takes no cell (its colour is not applied here)
                continue;
            }
            if (cp != ' ') {
                if (awtFont.canDisplay(cp)) {
                    g.drawString(new String(Character.toChars(cp)), cx, y + 7);
                } else {
                    // No glyph: a small hollow box, as an unknown character.
                    g.drawRect(Math.round(cx), Math.round(y), CHAR_WIDTH - 2, 7);
                }
            }
            cx += CHAR_WIDTH;
        }
    }
}
