// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// component/ComponentHolder: only the members the project calls.
package net.minecraft;

/** component/ComponentHolder */
public interface class_9322 {
    public default boolean method_57826(net.minecraft.class_9331 arg0) { throw new UnsupportedOperationException("stand-in: contains"); }
}
