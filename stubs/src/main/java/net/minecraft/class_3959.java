// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/RaycastContext: only the members the project calls.
package net.minecraft;

/** world/RaycastContext */
public class class_3959 {
    /** world/RaycastContext$FluidHandling */
    public static enum class_242 {
        field_1347, field_1348;
    }
    /** world/RaycastContext$ShapeType */
    public static enum class_3960 {
        field_17558;
    }
}
