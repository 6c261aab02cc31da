// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/ChunkPos: only the members the project calls.
package net.minecraft;

/** util/math/ChunkPos */
public class class_1923 {
    public int field_9180; // z
    public int field_9181; // x
}
