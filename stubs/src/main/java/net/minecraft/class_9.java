// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ai/pathing/PathNode: only the members the project calls.
package net.minecraft;

/** entity/ai/pathing/PathNode */
public class class_9 {
    public int field_38; // z
    public int field_39; // y
    public int field_40; // x
}
