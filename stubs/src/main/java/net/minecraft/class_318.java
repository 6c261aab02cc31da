// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/ScreenshotRecorder: only the members the project calls.
package net.minecraft;

/** client/util/ScreenshotRecorder */
public class class_318 {
    public static void method_22690(java.io.File arg0, java.lang.String arg1, net.minecraft.class_276 arg2, java.util.function.Consumer arg3) { throw new UnsupportedOperationException("stand-in: saveScreenshot"); }
}
