// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/HuskEntity: the husk (the training dummy's type): a zombie whose hits also make hungry.
package net.minecraft;

/** entity/mob/HuskEntity */
public class class_1576 extends class_1642 {
    public class_1576(class_1299<? extends class_1576> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public boolean tryAttack(class_1297 target) {
        boolean hit = super.tryAttack(target);
        if (hit && target instanceof class_1309 living) {
            // Fixed 140 ticks; the game scales by difficulty and needs an empty hand.
            living.method_6092(new class_1293(class_1294.field_5903, 140, 0));
        }
        return hit;
    }
}
