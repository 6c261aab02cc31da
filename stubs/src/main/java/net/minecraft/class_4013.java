// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/SynchronousResourceReloader: only the members the project calls.
package net.minecraft;

/** resource/SynchronousResourceReloader */
public interface class_4013 {
    public default void method_14491(net.minecraft.class_3300 arg0) { throw new UnsupportedOperationException("stand-in: reload"); }
}
