// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/InputUtil: keys and mouse buttons, and the window's live key state through GLFW.
package net.minecraft;

/** client/util/InputUtil */
public class class_3675 {
    public static final net.minecraft.class_3675.class_306 field_16237 = new class_306(class_307.field_1668, -1); // UNKNOWN_KEY

    /** isKeyPressed(window, keyCode): asks GLFW for the key's state in that window. */
    public static boolean method_15987(long window, int keyCode) {
        // Codes below 32 and a zero window give false without asking GLFW; the game's method
        // passes any window and code straight to glfwGetKey.
        if (window == 0L || keyCode < 32) return false;
        return org.lwjgl.glfw.GLFW.glfwGetKey(window, keyCode) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    /** client/util/InputUtil$Key */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        /** getCategory */
        public net.minecraft.class_3675.class_307 method_1442() {
            return type;
        }

        /** getCode */
        public int method_1444() {
            return code;
        }

        /** The key's name as the controls screen shows it ("X", "Left Alt", "Left Button"). */
        String displayName() {
            // Fixed English names, and the raw character for codes 33 to 96; the game uses
            // translated names and, for printable keys, GLFW's name for the keyboard layout.
            if (code < 0) return "Not Bound";
            if (type == class_307.field_1672) {
                return switch (code) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (code + 1);
                };
            }
            return switch (code) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT -> "Left Alt";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT -> "Right Alt";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL -> "Right Control";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> "Space";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> "Tab";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER -> "Enter";
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> "Escape";
                default -> code >= 33 && code <= 96 ? String.valueOf((char) code)
                    : code >= org.lwjgl.glfw.GLFW.GLFW_KEY_F1 && code <= org.lwjgl.glfw.GLFW.GLFW_KEY_F25 ? "F" + (code - org.lwjgl.glfw.GLFW.GLFW_KEY_F1 + 1)
                    : "Key " + code;
            };
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 k && k.type == type && k.code == code;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + code;
        }

        @Override
        public String toString() {
            return type + "." + code;
        }
    }

    /** client/util/InputUtil$Type */
    public enum class_307 {
        field_1668, // KEYSYM
        field_1671, // SCANCODE
        field_1672; // MOUSE

        /** createFromCode */
        net.minecraft.class_3675.class_306 key(int code) {
            return code < 0 ? field_16237 : new class_306(this, code);
        }
    }
}
