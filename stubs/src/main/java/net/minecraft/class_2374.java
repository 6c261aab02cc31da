// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Position: only the members the project calls.
package net.minecraft;

/** util/math/Position */
public interface class_2374 {
}
