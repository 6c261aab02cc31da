// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/listener/PacketListener: only the members the project calls.
package net.minecraft;

/** network/listener/PacketListener */
public interface class_2547 {
    public default void method_10839(net.minecraft.class_9812 arg0) { throw new UnsupportedOperationException("stand-in: onDisconnected"); }
}
