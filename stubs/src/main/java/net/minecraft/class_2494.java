// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtFloat: a float element.
package net.minecraft;

/** nbt/NbtFloat */
public final class class_2494 extends NbtScalar {
    private class_2494(float v) { super(FLOAT_TYPE, v); }

    /** of */
    public static class_2494 method_23244(float v) { return new class_2494(v); }
}
