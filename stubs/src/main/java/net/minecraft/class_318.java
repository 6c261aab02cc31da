// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/ScreenshotRecorder: saves the framebuffer image as a PNG under <dir>/screenshots/.
package net.minecraft;

/** client/util/ScreenshotRecorder */
public class class_318 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("ScreenshotRecorder");

    /** saveScreenshot(gameDirectory, fileName (null: dated name), framebuffer, messageReceiver) */
    public static void method_22690(java.io.File gameDirectory, java.lang.String fileName, net.minecraft.class_276 framebuffer,
                                    java.util.function.Consumer<net.minecraft.class_2561> messageReceiver) {
        java.io.File dir = new java.io.File(gameDirectory, "screenshots");
        java.io.File out;
        if (fileName == null) {
            String base = new java.text.SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new java.util.Date());
            out = new java.io.File(dir, base + ".png");
            for (int i = 1; out.exists(); i++) out = new java.io.File(dir, base + "_" + i + ".png");
        } else {
            out = new java.io.File(dir, fileName);
        }
        try {
            dir.mkdirs();
            // The image is written and the message sent on the calling thread in this stub, while
            // the game does both on its I/O worker thread.
            javax.imageio.ImageIO.write(framebuffer.snapshot(), "png", out);
            LOG.info("Saved screenshot as {}", out);
            messageReceiver.accept(net.minecraft.class_2561.method_43470("Saved screenshot as " + out.getName()));
        } catch (java.io.IOException | RuntimeException e) {
            LOG.warn("Couldn't save screenshot", e);
            messageReceiver.accept(net.minecraft.class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
