// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/NativeImage: an RGBA pixel buffer (colours packed ABGR, red in the low byte).
package net.minecraft;

/** client/texture/NativeImage */
public final class class_1011 implements AutoCloseable {
    final int width;
    final int height;
    private int[] pixels;

    /**
     * useStb is ignored and the pixels live in a Java int array, fixed to packed RGBA; the game's
     * NativeImage keeps them in native memory, with this flag choosing how it is allocated.
     */
    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    /** setColor(x, y, abgr) */
    public void method_4305(int x, int y, int color) {
        check(x, y);
        pixels[y * width + x] = color;
    }

    int getColor(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    /** fillRect(x, y, width, height, abgr) */
    public void method_4326(int x, int y, int w, int h, int color) {
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) method_4305(xx, yy, color);
        }
    }

    /** The mean colour (ARGB) of the pixels with any alpha. */
    int averageArgb() {
        long a = 0, r = 0, g = 0, b = 0, n = 0;
        for (int p : pixels) {
            int alpha = p >>> 24;
            if (alpha == 0) continue;
            a += alpha; r += p & 0xFF; g += (p >> 8) & 0xFF; b += (p >> 16) & 0xFF; n++;
        }
        if (n == 0) return 0;
        return (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    static class_1011 fromImage(java.awt.image.BufferedImage img) {
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return out;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
