// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/PacketCallbacks: callbacks of a sent packet (the in-process connection has none to run).
package net.minecraft;

/** network/PacketCallbacks */
public interface class_7648 {
}
