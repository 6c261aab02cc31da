// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/Ownable: an entity with an owner.
package net.minecraft;

/** entity/Ownable */
public interface class_8046 {
    class_1297 method_24921();
}
