// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtFloat: only the members the project calls.
package net.minecraft;

/** nbt/NbtFloat */
public class class_2494 {
    public static net.minecraft.class_2494 method_23244(float arg0) { throw new UnsupportedOperationException("stand-in: of"); }
}
