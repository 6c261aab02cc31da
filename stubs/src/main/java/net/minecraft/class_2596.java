// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/Packet: only the members the project calls.
package net.minecraft;

/** network/packet/Packet */
public interface class_2596 {
}
