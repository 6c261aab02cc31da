// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/Text: only the members the project calls.
package net.minecraft;

/** text/Text */
public interface class_2561 extends net.minecraft.class_5348 {
    public static net.minecraft.class_5250 method_43470(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: literal"); }
    public static net.minecraft.class_5250 method_43472(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: keybind"); }
    public static net.minecraft.class_5250 method_43473() { throw new UnsupportedOperationException("stand-in: empty"); }
}
