// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// state/State: only the members the project calls.
package net.minecraft;

/** state/State */
public class class_2688 {
    public java.lang.Comparable method_11654(net.minecraft.class_2769 arg0) { throw new UnsupportedOperationException("stand-in: get"); }
    public java.lang.Object method_11657(net.minecraft.class_2769 arg0, java.lang.Comparable arg1) { throw new UnsupportedOperationException("stand-in: with"); }
    public boolean method_28498(net.minecraft.class_2769 arg0) { throw new UnsupportedOperationException("stand-in: contains"); }
}
