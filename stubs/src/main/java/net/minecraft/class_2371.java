// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/collection/DefaultedList: only the members the project calls.
package net.minecraft;

/** util/collection/DefaultedList */
public class class_2371 {
    public static net.minecraft.class_2371 method_10213(int arg0, java.lang.Object arg1) { throw new UnsupportedOperationException("stand-in: ofSize"); }
}
