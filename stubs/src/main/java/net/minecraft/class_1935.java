// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// item/ItemConvertible: only the members the project calls.
package net.minecraft;

/** item/ItemConvertible */
public interface class_1935 {
}
