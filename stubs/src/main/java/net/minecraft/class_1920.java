// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/BlockRenderView: light and sky access for drawing.
package net.minecraft;

/** world/BlockRenderView */
public interface class_1920 extends class_1922 {
    boolean method_8311(class_2338 pos);
    int method_8314(class_1944 type, class_2338 pos);
}
