// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Identifier: only the members the project calls.
package net.minecraft;

/** util/Identifier */
public class class_2960 {
    public static net.minecraft.class_2960 method_12829(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: tryParse"); }
    public java.lang.String method_12832() { throw new UnsupportedOperationException("stand-in: getPath"); }
    public java.lang.String method_12836() { throw new UnsupportedOperationException("stand-in: getNamespace"); }
    public static net.minecraft.class_2960 method_60655(java.lang.String arg0, java.lang.String arg1) { throw new UnsupportedOperationException("stand-in: of"); }
    public static net.minecraft.class_2960 method_60656(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: ofVanilla"); }
}
