// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtList: only the members the project calls.
package net.minecraft;

/** nbt/NbtList */
public class class_2499 {
    public net.minecraft.class_2487 method_10602(int arg0) { throw new UnsupportedOperationException("stand-in: getCompound"); }
}
