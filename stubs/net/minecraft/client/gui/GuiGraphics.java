// Stand-in for GuiGraphics (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the GUI into an offscreen ARGB image in GUI-scaled coordinates. Every operation goes
 * through the current pose (translate/scale) and the current scissor rectangle, and blends with
 * what is already drawn (source-over).
 */
public class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new ConcurrentHashMap<>();

    private final BufferedImage target;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /**
     * Draws with Java2D into this image, unlike Minecraft's GuiGraphics, which batches vertices
     * for the GPU. Colours blend source-over, and nothing is antialiased or smoothed.
     */
    public GuiGraphics(BufferedImage target) {
        this.target = target;
        this.g = target.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public int guiWidth() { return target.getWidth(); }
    public int guiHeight() { return target.getHeight(); }
    public PoseStack pose() { return pose; }

    /** Releases the AWT graphics; the image keeps what was drawn. */
    public void close() { g.dispose(); }

    private Graphics2D prepare() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
        g.setTransform(pose.last().toAffineTransform());
        return g;
    }

    // ---- fills ----

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if (x1 == x2 || y1 == y2) return;
        Graphics2D gr = prepare();
        gr.setColor(new Color(color, true));
        gr.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** Vertical gradient from colorFrom (top) to colorTo (bottom), per channel incl. alpha. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        int h = y2 - y1;
        for (int i = 0; i < h; i++) {
            fill(x1, y1 + i, x2, y1 + i + 1, lerpColor(colorFrom, colorTo, h == 1 ? 0 : (float) i / (h - 1)));
        }
    }

    private static int lerpColor(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return out;
    }

    // ---- scissor ----

    public void enableScissor(int x1, int y1, int x2, int y2) {
        PoseStack.Pose p = pose.last();
        int dx1 = Math.round(p.x(x1)), dy1 = Math.round(p.y(y1));
        int dx2 = Math.round(p.x(x2)), dy2 = Math.round(p.y(y2));
        Rectangle r = new Rectangle(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
        if (!scissors.isEmpty()) {
            r = r.intersection(scissors.peek());
            if (r.width < 0 || r.height < 0) r = new Rectangle(r.x, r.y, 0, 0);
        }
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    // ---- text ----

    private static int textColor(int color) {
        // A colour given without alpha is drawn opaque.
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private static int shadowColor(int color) {
        int r = ((color >> 16) & 0xFF) / 4, gr = ((color >> 8) & 0xFF) / 4, b = (color & 0xFF) / 4;
        return (color & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return (int) x;
        int c = textColor(color);
        Graphics2D gr = prepare();
        if (dropShadow) font.draw(gr, text, x + 1, y + 1, shadowColor(c));
        font.draw(gr, text, x, y, c);
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** Each styled piece in its own colour (a style colour wins over the one passed in, alpha kept). */
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        int[] cx = {x};
        int base = textColor(color);
        text.visit((style, piece) -> {
            int c = style.getColor() == null ? base : (base & 0xFF000000) | (style.getColor().getValue() & 0xFFFFFF);
            drawString(font, piece, cx[0], y, c, dropShadow);
            cx[0] += font.width(piece);
        }, Style.EMPTY);
        return cx[0] + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    // ---- items ----

    /** A 16x16 placeholder: a box coloured from the item id, with the id's first letters. */
    public void renderItem(ItemStack stack, int x, int y) {
        // Minecraft renders the item's model here, but this stub never does, whatever the item. It
        // draws a box whose hue comes from the id's hash, with two letters of the path:
        // "oak_planks" gives "OP" and "stick" gives "St".
        if (stack == null || stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id == null ? "?" : id.getPath();
        int rgb = Color.HSBtoRGB((id == null ? 0 : (id.toString().hashCode() & 0xFFFF)) / 65536f, 0.55f, 0.85f) & 0xFFFFFF;
        fill(x, y, x + 16, y + 16, 0xFF000000 | darker(rgb));
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
        String letters = letters(path);
        int lum = ((rgb >> 16) & 0xFF) * 3 + ((rgb >> 8) & 0xFF) * 6 + (rgb & 0xFF);
        Graphics2D gr = prepare();
        Font font = ItemFont.FONT;
        font.draw(gr, letters, x + 8 - font.width(letters) / 2f, y + 4, lum > 1400 ? 0xFF000000 : 0xFFFFFFFF);
    }

    /** The stack count in the bottom-right corner when it is more than one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn. Minecraft also draws the durability bar of a damaged item and
        // the cooldown overlay here.
        if (stack == null || stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    private static int darker(int rgb) {
        return (((rgb >> 16) & 0xFF) / 2 << 16) | (((rgb >> 8) & 0xFF) / 2 << 8) | ((rgb & 0xFF) / 2);
    }

    static String letters(String path) {
        String[] words = path.split("_");
        if (words.length >= 2 && !words[0].isEmpty() && !words[1].isEmpty()) {
            return ("" + words[0].charAt(0) + words[1].charAt(0)).toUpperCase();
        }
        String w = path.isEmpty() ? "?" : path;
        return Character.toUpperCase(w.charAt(0)) + (w.length() > 1 ? w.substring(1, 2) : "");
    }

    private static final class ItemFont {
        static final Font FONT = new Font();
    }

    // ---- tooltips ----

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        List<String> lines = new ArrayList<>();
        // Only the hover name is shown. Minecraft shows the item's full tooltip here, with lore,
        // enchantments and the like.
        lines.add(stack.getHoverName().getString());
        renderTooltipLines(font, lines, x, y);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderTooltipLines(font, List.of(text.getString()), x, y);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        List<String> text = new ArrayList<>();
        // Styles are dropped, and each line is drawn as plain text: the first in white, the rest
        // in grey. Minecraft keeps each line's own colours and formatting.
        for (FormattedCharSequence l : lines) text.add(Font.textOf(l));
        renderTooltipLines(font, text, x, y);
    }

    /** A dark box with a border, 12 px right of and above the mouse, kept on screen. */
    private void renderTooltipLines(Font font, List<String> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (String l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() == 1 ? 8 : 8 + 2 + (lines.size() - 1) * 10;
        int tx = mouseX + 12, ty = mouseY - 12;
        if (tx + w + 4 > guiWidth()) tx = Math.max(4, mouseX - 16 - w);
        if (ty + h + 4 > guiHeight()) ty = guiHeight() - h - 4;
        if (ty < 4) ty = 4;
        fill(tx - 3, ty - 4, tx + w + 3, ty + h + 4, 0xF0100010);
        fill(tx - 4, ty - 3, tx + w + 4, ty + h + 3, 0xF0100010);
        fill(tx - 3, ty - 3, tx + w + 3, ty - 2, 0x505000FF);
        fill(tx - 3, ty + h + 2, tx + w + 3, ty + h + 3, 0x5028007F);
        fill(tx - 3, ty - 2, tx - 2, ty + h + 2, 0x505000FF);
        fill(tx + w + 2, ty - 2, tx + w + 3, ty + h + 2, 0x505000FF);
        int ly = ty;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), tx, ly, i == 0 ? 0xFFFFFFFF : 0xFFAAAAAA, true);
            ly += i == 0 ? 12 : 10;
        }
    }

    // ---- textures ----

    /**
     * Draws the width x height region at (u, v) of a texture whose full size is
     * textureWidth x textureHeight; the PNG is stretched if its real size differs.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /** Draws the uWidth x vHeight region at (u, v) of the texture stretched to width x height. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage img = texture(texture);
        double fx = (double) img.getWidth() / textureWidth, fy = (double) img.getHeight() / textureHeight;
        int sx1 = (int) Math.round(u * fx), sy1 = (int) Math.round(v * fy);
        int sx2 = (int) Math.round((u + uWidth) * fx), sy2 = (int) Math.round((v + vHeight) * fy);
        prepare().drawImage(img, x, y, x + width, y + height, sx1, sy1, sx2, sy2, null);
    }

    /** The texture at assets/<namespace>/<path> on the classpath; a magenta/black check if missing. */
    public static BufferedImage texture(ResourceLocation id) {
        return TEXTURES.computeIfAbsent(id, GuiGraphics::loadTexture);
    }

    private static BufferedImage loadTexture(ResourceLocation id) {
        // Read from the classpath only. Minecraft goes through its resource manager, so resource
        // packs can replace a texture.
        String res = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = GuiGraphics.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(res)) {
            if (in != null) {
                BufferedImage img = ImageIO.read(in);
                if (img != null) return img;
            }
        } catch (IOException e) {
            // fall through to the missing texture
        }
        org.slf4j.LoggerFactory.getLogger(GuiGraphics.class).warn("Missing texture {}", res);
        BufferedImage missing = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < 16; py++) {
            for (int px = 0; px < 16; px++) {
                missing.setRGB(px, py, ((px < 8) ^ (py < 8)) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return missing;
    }
}
