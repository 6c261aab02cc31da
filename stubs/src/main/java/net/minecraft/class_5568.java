// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/entity/EntityLike: what the world's entity lists need of an entity.
package net.minecraft;

/** world/entity/EntityLike */
public interface class_5568 {
    int method_5628();
    java.util.UUID method_5667();
    class_2338 method_24515();
    boolean method_31746();
}
