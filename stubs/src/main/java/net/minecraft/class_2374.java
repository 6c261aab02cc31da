// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Position: a point in space (Vec3d is the one the stand-in uses).
package net.minecraft;

/** util/math/Position */
public interface class_2374 {
}
