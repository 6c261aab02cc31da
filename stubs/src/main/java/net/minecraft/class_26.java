// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/PersistentStateManager: only the members the project calls.
package net.minecraft;

/** world/PersistentStateManager */
public class class_26 {
    public net.minecraft.class_18 method_17924(net.minecraft.class_18.class_8645 arg0, java.lang.String arg1) { throw new UnsupportedOperationException("stand-in: getOrCreate"); }
}
