// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/DiffuseLighting: only the members the project calls.
package net.minecraft;

/** client/render/DiffuseLighting */
public class class_308 {
    public static void method_24211() { throw new UnsupportedOperationException("stand-in: enableGuiDepthLighting"); }
    public static void method_34742() { throw new UnsupportedOperationException("stand-in: ?"); }
}
