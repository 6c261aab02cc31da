// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/IntProperty: only the members the project calls.
package net.minecraft;

/** state/property/IntProperty */
public class class_2758 {
    public static net.minecraft.class_2758 method_11867(java.lang.String arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: of"); }
}
