// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/DrawContext: paints rectangles, gradients, text and GUI-space quads into the
// framebuffer image (java.awt), through its matrix stack and scissor stack.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.Deque;

/** client/gui/DrawContext */
public class class_332 {
    private final net.minecraft.class_310 client;
    private final Graphics2D g;
    private final int guiScale;
    private final int scaledWidth, scaledHeight;
    private final net.minecraft.class_4587 matrices = new net.minecraft.class_4587();
    private final net.minecraft.class_4597.class_4598 vertexConsumers;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    class_332(net.minecraft.class_310 client, Graphics2D g, int guiScale, int scaledWidth, int scaledHeight) {
        this.client = client;
        this.g = g;
        this.guiScale = guiScale;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.vertexConsumers = new net.minecraft.class_4597.class_4598(this::paintQuad);
        g.setFont(net.minecraft.class_327.FONT);
        g.setComposite(AlphaComposite.SrcOver);
    }

    /** The current pose as a 2D transform on top of the GUI scale. */
    private AffineTransform transform() {
        org.joml.Matrix4f m = matrices.method_23760().method_23761();
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        // Only the 2D part of the pose is kept, and the z translation and other 3D terms are
        // dropped. Without a depth test, later draws cover earlier ones, unlike the game.
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return t;
    }

    private static Color color(int argb) {
        return new Color(argb, true);
    }

    private void paint(Shape shape, java.awt.Paint paint) {
        AffineTransform old = g.getTransform();
        g.setTransform(transform());
        g.setPaint(paint);
        g.fill(shape);
        g.setTransform(old);
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        paint(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)), color(color));
    }

    /** fillGradient: top colour to bottom colour. */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        int top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        paint(new Rectangle2D.Float(Math.min(x1, x2), top, Math.abs(x2 - x1), bottom - top),
            new GradientPaint(0, top, color(colorStart), 0, bottom, color(colorEnd)));
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(net.minecraft.class_327 renderer, java.lang.String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    /** drawTextWithShadow */
    public int method_25303(net.minecraft.class_327 renderer, java.lang.String text, int x, int y, int color) {
        return method_51433(renderer, text, x, y, color, true);
    }

    /** enableScissor: clip to the box (intersected with the enclosing one). */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(Math.min(x1, x2) * guiScale, Math.min(y1, y2) * guiScale,
            Math.abs(x2 - x1) * guiScale, Math.abs(y2 - y1) * guiScale);
        if (!scissors.isEmpty()) r = r.intersection(scissors.peekLast());
        scissors.addLast(r);
        g.setClip(r);
    }

    /** disableScissor */
    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
        g.setClip(scissors.isEmpty() ? null : scissors.peekLast());
    }

    /** getScaledWindowWidth */
    public int method_51421() {
        return scaledWidth;
    }

    /** getScaledWindowHeight */
    public int method_51443() {
        return scaledHeight;
    }

    /** drawText(OrderedText) */
    public int method_51430(net.minecraft.class_327 renderer, net.minecraft.class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(renderer, net.minecraft.class_327.plain(text), x, y, color, shadow);
    }

    /** drawText(String): returns the x after the text. */
    public int method_51433(net.minecraft.class_327 renderer, java.lang.String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        String s = net.minecraft.class_327.strip(text);
        int c = net.minecraft.class_327.tweak(color);
        AffineTransform old = g.getTransform();
        g.setTransform(transform());
        int baseline = y + renderer.ascent() - 1;
        if (shadow) {
            g.setColor(color(net.minecraft.class_327.dim(color)));
            g.drawString(s, x + 1, baseline + 1);
        }
        g.setColor(color(c));
        g.drawString(s, x, baseline);
        g.setTransform(old);
        // Each drawn string, with formatting codes removed, is also recorded in the client's
        // textDrawnThisFrame, which the game's client does not have.
        client.textDrawnThisFrame.add(s);
        return x + renderer.method_1727(s) + (shadow ? 1 : 0);
    }

    /** getMatrices */
    public net.minecraft.class_4587 method_51448() {
        return matrices;
    }

    /** getVertexConsumers */
    public net.minecraft.class_4597.class_4598 method_51450() {
        return vertexConsumers;
    }

    /** draw: flushes buffered quads into the image. */
    public void method_51452() {
        vertexConsumers.method_22993();
    }

    /** A GUI-space quad: filled with its vertex colour times the texture's average colour. */
    private void paintQuad(net.minecraft.class_1921 layer, float[] xs, float[] ys, int[] colors) {
        // Quads on text layers are dropped, because drawText paints strings directly with AWT
        // rather than through the vertex consumers as the game does.
        if (layer.isText()) return;
        int tex = layer.texture == null ? 0xFFFFFFFF : client.method_1531().averageColor(layer.texture);
        // The four vertex colours are averaged rather than interpolated, and the texture
        // contributes only its average colour. The quad is filled flat instead of being sampled
        // per pixel as in the game.
        int a = 0, r = 0, gr = 0, b = 0;
        for (int c : colors) {
            a += c >>> 24; r += (c >> 16) & 0xFF; gr += (c >> 8) & 0xFF; b += c & 0xFF;
        }
        a = a / 4 * (tex >>> 24) / 255;
        r = r / 4 * ((tex >> 16) & 0xFF) / 255;
        gr = gr / 4 * ((tex >> 8) & 0xFF) / 255;
        b = b / 4 * (tex & 0xFF) / 255;
        if (a == 0) return;
        Path2D.Float p = new Path2D.Float();
        p.moveTo(xs[0], ys[0]);
        for (int i = 1; i < 4; i++) p.lineTo(xs[i], ys[i]);
        p.closePath();
        AffineTransform old = g.getTransform();
        g.setTransform(AffineTransform.getScaleInstance(guiScale, guiScale));
        g.setColor(new Color(r, gr, b, a));
        g.fill(p);
        g.setTransform(old);
    }

    /** A tooltip box with its lines next to the mouse. */
    void drawTooltip(net.minecraft.class_327 renderer, java.util.List<? extends net.minecraft.class_5481> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (net.minecraft.class_5481 l : lines) w = Math.max(w, renderer.method_1727(net.minecraft.class_327.plain(l)));
        int h = lines.size() * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w + 4 > scaledWidth) x = Math.max(4, mouseX - 16 - w);
        if (y + h + 4 > scaledHeight) y = scaledHeight - h - 4;
        if (y < 4) y = 4;
        matrices.method_22903();
        // This z offset of 400 has no effect here, because transform() ignores z. The tooltip
        // shows on top only because it is painted after everything before it.
        matrices.method_46416(0, 0, 400);
        method_25294(x - 3, y - 3, x + w + 3, y + h + 1, 0xF0100010);
        method_25294(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) {
            method_51430(renderer, lines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
        }
        matrices.method_22909();
    }
}
