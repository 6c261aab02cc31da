// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Util: only the members the project calls.
package net.minecraft;

/** util/Util */
public class class_156 {
    public static long method_658() { throw new UnsupportedOperationException("stand-in: getMeasuringTimeMs"); }
}
