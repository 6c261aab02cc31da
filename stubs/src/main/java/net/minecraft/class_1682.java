// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/thrown/ThrownEntity: a projectile that flies by its velocity with drag and gravity,
// hitting the first entity or block on its way each tick.
package net.minecraft;

/** entity/projectile/thrown/ThrownEntity */
public class class_1682 extends class_1676 {
    protected class_1682(class_1299<? extends class_1682> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected double method_7490() { return 0.03; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_31481()) return;
        class_239 hit = findCollision();
        if (hit != null && hit.method_17783() != class_239.class_240.field_1333) {
            onCollision(hit);
            if (method_31481()) return;
        }
        checkBlockCollision();
        class_243 v = method_18798();
        class_243 next = method_19538().method_1019(v);
        float drag = method_5799() ? 0.8f : 0.99f;
        method_18799(v.method_1021(drag));
        double g = getFinalGravity();
        if (g != 0.0) method_18800(method_18798().field_1352, method_18798().field_1351 - g, method_18798().field_1350);
        method_5814(next.field_1352, next.field_1351, next.field_1350);
        updateRotation();
    }

    /** Turns to face along the velocity. */
    protected void updateRotation() {
        class_243 v = method_18798();
        double h = v.method_37267();
        if (v.method_1027() < 1.0E-10) return;
        // The game eases pitch and yaw from their previous values; this stub snaps straight to the
        // velocity's angles.
        method_36457((float) Math.toDegrees(Math.atan2(v.field_1351, h)));
        method_36456((float) Math.toDegrees(Math.atan2(v.field_1352, v.field_1350)));
    }
}
