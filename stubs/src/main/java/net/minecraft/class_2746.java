// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/BooleanProperty: only the members the project calls.
package net.minecraft;

/** state/property/BooleanProperty */
public class class_2746 {
    public static net.minecraft.class_2746 method_11825(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: of"); }
}
