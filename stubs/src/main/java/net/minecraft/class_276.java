// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gl/Framebuffer: the in-memory image the GUI and HUD draw into.
package net.minecraft;

import java.awt.image.BufferedImage;

/** client/gl/Framebuffer */
public class class_276 {
    BufferedImage image;

    class_276(int width, int height) {
        resize(width, height);
    }

    void resize(int width, int height) {
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        }
    }

    /** A copy of the current pixels (what ScreenshotRecorder saves). */
    BufferedImage snapshot() {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
