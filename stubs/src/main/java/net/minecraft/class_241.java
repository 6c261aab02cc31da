// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Vec2f: only the members the project calls.
package net.minecraft;

/** util/math/Vec2f */
public class class_241 {
}
