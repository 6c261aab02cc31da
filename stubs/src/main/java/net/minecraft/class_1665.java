// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/PersistentProjectileEntity: an arrow-like projectile with a damage value that sticks
// in blocks and hurts by its speed times its damage.
package net.minecraft;

/** entity/projectile/PersistentProjectileEntity */
public class class_1665 extends class_1682 {
    private double damage = 2.0;
    private boolean inGround;

    protected class_1665(class_1299<? extends class_1665> type, class_1937 world) {
        super(type, world);
    }

    public void method_7438(double damage) { this.damage = damage; }
    public double method_7448() { return damage; }

    @Override
    protected double method_7490() { return 0.05; }

    @Override
    public void method_5773() {
        if (inGround) {
            method_5670();
            // This counts the projectile's whole age; the game counts only the ticks spent in the
            // ground before removing it at 1200.
            if (field_6012 > 1200) method_31472();
            return;
        }
        super.method_5773();
    }

    @Override
    protected void method_7454(class_3966 hit) {
        class_1297 target = hit.method_17782();
        float dmg = (float) Math.ceil(Math.max(0.0, method_18798().method_1033() * damage));
        class_1297 owner = method_24921();
        if (target.method_5643(method_48923().arrow(this, owner == null ? this : owner), dmg)) {
            method_31472();
        } else {
            method_18799(method_18798().method_1021(-0.1));
        }
    }

    @Override
    protected void method_24920(class_3965 hit) {
        super.method_24920(hit);
        class_243 p = hit.method_17784();
        method_5814(p.field_1352, p.field_1351, p.field_1350);
        method_18799(class_243.field_1353);
        inGround = true;
    }
}
