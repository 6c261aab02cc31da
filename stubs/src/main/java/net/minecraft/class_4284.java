// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// datafixer/DataFixTypes: the kind of saved data to upgrade (the stand-in does no upgrading).
package net.minecraft;

/** datafixer/DataFixTypes */
public enum class_4284 {
    /** SAVED_DATA_COMMAND_STORAGE (unused) */
    field_19212;
}
