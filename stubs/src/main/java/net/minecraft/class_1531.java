// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/decoration/ArmorStandEntity: a living stand that holds equipment and takes no knockback.
package net.minecraft;

/** entity/decoration/ArmorStandEntity */
public class class_1531 extends class_1309 {
    public class_1531(class_1299<? extends class_1531> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public void takeKnockback(double strength, double x, double z) {}

    @Override
    public boolean method_5810() { return false; }
}
