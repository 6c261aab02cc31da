// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/ZombieEntity: the zombie: a hostile walker with zombie attributes.
package net.minecraft;

/** entity/mob/ZombieEntity */
public class class_1642 extends class_1588 {
    public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
        super(type, world);
    }

    /** Stand-in: the zombie's default attributes. */
    public static class_5132.class_5133 createZombieAttributes() {
        // The game also adds the spawn-reinforcements attribute here.
        return method_26827()
                .add(class_5134.field_23717, 35.0)
                .add(class_5134.field_23719, 0.23)
                .add(class_5134.field_23721, 3.0)
                .add(class_5134.ARMOR, 2.0);
    }
}
