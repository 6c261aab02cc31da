// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ItemEntity: a dropped stack that falls, slides and expires after five minutes.
package net.minecraft;

/** entity/ItemEntity */
public class class_1542 extends class_1297 {
    private static final int NEVER = 32767;
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;
    private int itemAge;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.ITEM, world);
        method_5814(x, y, z);
        method_36456(random.method_43057() * 360.0f);
        method_18800(random.method_43058() * 0.2 - 0.1, 0.2, random.method_43058() * 0.2 - 0.1);
        this.stack = stack;
    }

    public void method_6989() { pickupDelay = NEVER; }

    @Override
    protected double method_7490() { return 0.04; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (pickupDelay > 0 && pickupDelay != NEVER) pickupDelay--;
        resetPosition();
        class_243 v = method_18798();
        if (!method_5740()) method_18800(v.field_1352, v.field_1351 - getFinalGravity(), v.field_1350);
        method_5784(class_1313.field_6308, method_18798());
        float f = method_24828() ? 0.6f * 0.98f : 0.98f;
        v = method_18798();
        method_18800(v.field_1352 * f, v.field_1351 * 0.98, v.field_1350 * f);
        if (method_24828() && v.field_1351 < 0) method_18800(method_18798().field_1352, v.field_1351 * -0.5, method_18798().field_1350);
        if (itemAge != -32768) itemAge++;
        if (!method_37908().field_9236 && (itemAge >= 6000 || stack.method_7960())) method_31472();
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (source.isIn("is_fire") && isFireImmune()) return false;
        // Any damage that passes the checks above removes the item at once. The game's item entity
        // has 5 health and is removed only when hits bring that to zero or below.
        method_31472();
        return true;
    }

    @Override
    public boolean method_5732() { return false; }
}
