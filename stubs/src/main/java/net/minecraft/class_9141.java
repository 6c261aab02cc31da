// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/codec/PacketDecoder: only the members the project calls.
package net.minecraft;

/** network/codec/PacketDecoder */
public interface class_9141 {
}
