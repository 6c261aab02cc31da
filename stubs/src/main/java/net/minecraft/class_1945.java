// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/ModifiableWorld: changes blocks and adds entities.
package net.minecraft;

/** world/ModifiableWorld */
public interface class_1945 {
    boolean method_8649(class_1297 entity);
    boolean method_8650(class_2338 pos, boolean move);
    boolean method_8652(class_2338 pos, class_2680 state, int flags);
    boolean method_22352(class_2338 pos, boolean drop);
}
