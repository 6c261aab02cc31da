// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/PathAwareEntity: a mob that walks by paths.
package net.minecraft;

/** entity/mob/PathAwareEntity */
public class class_1314 extends class_1308 {
    protected class_1314(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
    }
}
