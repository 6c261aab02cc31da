// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/InputUtil: only the members the project calls.
package net.minecraft;

/** client/util/InputUtil */
public class class_3675 {
    public static net.minecraft.class_3675.class_306 field_16237; // UNKNOWN_KEY
    public static boolean method_15987(long arg0, int arg1) { throw new UnsupportedOperationException("stand-in: isKeyPressed"); }
    /** client/util/InputUtil$Key */
    public static class class_306 {
        public net.minecraft.class_3675.class_307 method_1442() { throw new UnsupportedOperationException("stand-in: getCategory"); }
        public int method_1444() { throw new UnsupportedOperationException("stand-in: getCode"); }
    }
    /** client/util/InputUtil$Type */
    public static enum class_307 {
        field_1668, field_1672;
    }
}
