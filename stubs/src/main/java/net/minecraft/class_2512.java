// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtHelper: only the members the project calls.
package net.minecraft;

/** nbt/NbtHelper */
public class class_2512 {
    public static net.minecraft.class_2487 method_10686(net.minecraft.class_2680 arg0) { throw new UnsupportedOperationException("stand-in: fromBlockState"); }
}
