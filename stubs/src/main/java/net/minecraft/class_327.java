// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/font/TextRenderer: measures and draws text with a built-in java.awt font (9 px lines).
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

/** client/font/TextRenderer */
public class class_327 {
    /**
     * Widths and drawing use this AWT font, not the game's glyph providers, so measured widths
     * generally differ from the game's.
     */
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontMetrics METRICS;
    static {
        java.awt.image.BufferedImage scratch = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = scratch.createGraphics();
        METRICS = g.getFontMetrics(FONT);
        g.dispose();
    }
    /** fontHeight */
    final int fontHeight = 9;

    class_327() {
    }

    /** The text of a Text, or of any other StringVisitable given to the renderer. */
    static String plain(Object text) {
        if (text == null) return "";
        if (text instanceof net.minecraft.class_2561 t) return t.getString();
        if (text instanceof net.minecraft.class_5348 v) return v.getString();
        if (text instanceof net.minecraft.class_5481 o) {
            StringBuilder b = new StringBuilder();
            o.accept((index, style, codePoint) -> {
                b.appendCodePoint(codePoint);
                return true;
            });
            return b.toString();
        }
        return text.toString();
    }

    /** Drops section-sign formatting codes. */
    static String strip(String s) {
        if (s.indexOf('\u00a7') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7' && i + 1 < s.length()) { i++; continue; }
            b.append(c);
        }
        return b.toString();
    }

    /** getWidth */
    public int method_1727(java.lang.String text) {
        return text == null ? 0 : METRICS.stringWidth(strip(text));
    }

    /** wrapLines: word-wrapped lines no wider than width. */
    public java.util.List<net.minecraft.class_5481> method_1728(net.minecraft.class_5348 text, int width) {
        List<net.minecraft.class_5481> out = new ArrayList<>();
        for (String paragraph : plain(text).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (method_1727(candidate) <= width || line.length() == 0) {
                    line.setLength(0);
                    line.append(candidate);
                    while (method_1727(line.toString()) > width && line.length() > 1) {
                        String head = method_27523(line.toString(), width);
                        if (head.isEmpty()) head = line.substring(0, 1);
                        out.add(line(head));
                        String rest = line.substring(head.length());
                        line.setLength(0);
                        line.append(rest);
                    }
                } else {
                    out.add(line(line.toString()));
                    line.setLength(0);
                    line.append(word);
                }
            }
            out.add(line(line.toString()));
        }
        return out;
    }

    /** draw(text, x, y, color, shadow, matrix, consumers, layerType, background, light): glyph quads into the consumers; returns the end x. */
    public int method_27521(java.lang.String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
                            net.minecraft.class_4597 consumers, net.minecraft.class_327.class_6415 layerType, int background, int light) {
        String s = strip(text);
        int width = method_1727(s);
        net.minecraft.class_4588 buf = consumers.getBuffer(layerType.layer);
        if ((background >>> 24) != 0) {
            quad(buf, matrix, x - 1, y - 1, x + width + 1, y + fontHeight, background, light);
        }
        float cx = x;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int w = METRICS.charWidth(c);
            if (!Character.isWhitespace(c)) {
                if (shadow) quad(buf, matrix, cx + 1, y + 1, cx + w + 1, y + 8, dim(color), light);
                // Each visible character becomes one solid quad, 7 px tall with texture
                // coordinates 0 to 1; the shadow quad is offset by one and 8 px tall. The game
                // draws a textured glyph from its font atlas instead.
                quad(buf, matrix, cx, y, cx + w, y + 7, tweak(color), light);
            }
            cx += w;
        }
        return (int) (x + width) + (shadow ? 1 : 0);
    }

    private static void quad(net.minecraft.class_4588 buf, org.joml.Matrix4f m, float x0, float y0, float x1, float y1, int color, int light) {
        buf.method_22918(m, x0, y0, 0).method_39415(color).method_22913(0, 0).method_60803(light);
        buf.method_22918(m, x0, y1, 0).method_39415(color).method_22913(0, 1).method_60803(light);
        buf.method_22918(m, x1, y1, 0).method_39415(color).method_22913(1, 1).method_60803(light);
        buf.method_22918(m, x1, y0, 0).method_39415(color).method_22913(1, 0).method_60803(light);
    }

    /** A colour with no alpha bits counts as opaque, as in the game. */
    static int tweak(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    /** The shadow colour: a quarter of the brightness. */
    static int dim(int color) {
        int c = tweak(color);
        return (c & 0xFF000000) | ((c & 0xFCFCFC) >> 2);
    }

    /** trimToWidth: the longest start of text that fits in width. */
    public java.lang.String method_27523(java.lang.String text, int width) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            w += METRICS.charWidth(c);
            if (w > width) return text.substring(0, i);
        }
        return text;
    }

    int ascent() {
        return METRICS.getAscent();
    }

    /** One wrapped line. */
    private static net.minecraft.class_5481 line(String text) {
        return net.minecraft.class_5481.styled(text, net.minecraft.class_2583.EMPTY);
    }

    /** client/font/TextRenderer$TextLayerType */
    public enum class_6415 {
        field_33993(net.minecraft.class_1921.text("text")), // NORMAL
        field_33994(net.minecraft.class_1921.text("text_see_through")), // SEE_THROUGH
        field_33995(net.minecraft.class_1921.text("text_polygon_offset")); // POLYGON_OFFSET

        final net.minecraft.class_1921 layer;

        class_6415(net.minecraft.class_1921 layer) {
            this.layer = layer;
        }
    }
}
