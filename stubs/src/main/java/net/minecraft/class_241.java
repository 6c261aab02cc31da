// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Vec2f: two floats (a rotation: x is the pitch, y the yaw).
package net.minecraft;

/** util/math/Vec2f */
public class class_241 {
    public final float field_1343; // x
    public final float field_1342; // y

    public class_241(float x, float y) { field_1343 = x; field_1342 = y; }

    @Override public String toString() { return "(" + field_1343 + ", " + field_1342 + ")"; }
}
