// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/s2c/play/BlockUpdateS2CPacket: only the members the project calls.
package net.minecraft;

/** network/packet/s2c/play/BlockUpdateS2CPacket */
public class class_2626 {
}
