// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/PacketCallbacks: only the members the project calls.
package net.minecraft;

/** network/PacketCallbacks */
public interface class_7648 {
}
