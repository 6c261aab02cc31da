// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// network/packet/s2c/play/PositionFlag: which parts of a teleport are relative to the current position.
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

/** network/packet/s2c/play/PositionFlag */
public enum class_2709 {
    /** X */
    field_12400,
    /** Y */
    field_12398,
    /** Z */
    field_12403,
    /** Y_ROT */
    field_12401,
    /** X_ROT */
    field_12397;

    public static final Set<class_2709> field_40710 = java.util.Collections.unmodifiableSet(EnumSet.allOf(class_2709.class)); // VALUES
}
