// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// network/packet/s2c/play/PositionFlag: only the members the project calls.
package net.minecraft;

/** network/packet/s2c/play/PositionFlag */
public enum class_2709 {
    field_12397, field_12398, field_12400, field_12403;
    public static java.util.Set field_40710; // VALUES
}
