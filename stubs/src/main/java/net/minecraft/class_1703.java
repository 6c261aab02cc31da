// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/ScreenHandler: the open container of a player (the stand-in opens none but the player's own).
package net.minecraft;

/** screen/ScreenHandler */
public class class_1703 {
    /** Stand-in: the sync id of the open screen (0 is the player's own inventory). */
    public final int syncId;

    public class_1703(int syncId) { this.syncId = syncId; }
}
