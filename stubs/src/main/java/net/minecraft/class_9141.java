// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/codec/PacketDecoder: reads a value from a buffer.
package net.minecraft;

/** network/codec/PacketDecoder */
@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
