// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/PersistentState: only the members the project calls.
package net.minecraft;

/** world/PersistentState */
public class class_18 {
    public net.minecraft.class_2487 method_75(net.minecraft.class_2487 arg0, net.minecraft.class_7225.class_7874 arg1) { throw new UnsupportedOperationException("stand-in: writeNbt"); }
    public void method_80() { throw new UnsupportedOperationException("stand-in: markDirty"); }
    /** world/PersistentState$Type */
    public static class class_8645 {
    }
}
