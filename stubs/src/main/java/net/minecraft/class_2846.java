// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerActionC2SPacket: only the members the project calls.
package net.minecraft;

/** network/packet/c2s/play/PlayerActionC2SPacket */
public class class_2846 {
}
