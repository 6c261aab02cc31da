// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/s2c/play/ChunkDeltaUpdateS2CPacket: only the members the project calls.
package net.minecraft;

/** network/packet/s2c/play/ChunkDeltaUpdateS2CPacket */
public class class_2637 {
    public static net.minecraft.class_9139 field_47964; // CODEC
}
