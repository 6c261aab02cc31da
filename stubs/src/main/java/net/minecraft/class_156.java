// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Util: small helpers.
package net.minecraft;

/** util/Util */
public final class class_156 {
    private class_156() {}

    /** getMeasuringTimeMs: a monotonic clock in milliseconds. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
}
