// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/TypedActionResult: only the members the project calls.
package net.minecraft;

/** util/TypedActionResult */
public class class_1271 {
    public static net.minecraft.class_1271 method_22427(java.lang.Object arg0) { throw new UnsupportedOperationException("stand-in: success"); }
    public static net.minecraft.class_1271 method_22428(java.lang.Object arg0) { throw new UnsupportedOperationException("stand-in: consume"); }
    public static net.minecraft.class_1271 method_22430(java.lang.Object arg0) { throw new UnsupportedOperationException("stand-in: pass"); }
    public static net.minecraft.class_1271 method_22431(java.lang.Object arg0) { throw new UnsupportedOperationException("stand-in: fail"); }
    public static net.minecraft.class_1271 method_29237(java.lang.Object arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: success"); }
}
