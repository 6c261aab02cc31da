// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/RotationAxis: only the members the project calls.
package net.minecraft;

/** util/math/RotationAxis */
public interface class_7833 {
}
