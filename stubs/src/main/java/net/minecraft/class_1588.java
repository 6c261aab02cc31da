// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/HostileEntity: a path-aware mob that goes for players.
package net.minecraft;

/** entity/mob/HostileEntity */
public class class_1588 extends class_1314 {
    private int attackCooldown;
    private int repathIn;

    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected class_3419 soundCategory() { return class_3419.field_15251; }

    /** Picks the nearest attackable player within the follow range, walks to it and hits it in reach. */
    @Override
    protected void tickGoals() {
        if (attackCooldown > 0) attackCooldown--;
        class_1324 follow = method_5996(class_5134.field_23717);
        double range = follow == null ? 16.0 : follow.method_6194();
        class_1309 target = getTarget();
        if (target != null && (!target.method_5805() || target.method_37908() != method_37908() || method_5858(target) > range * range
                || target instanceof class_1657 p && (p.method_7337() || p.method_7325()))) {
            target = null;
        }
        // Every 10 ticks this picks the nearest living player who is neither in creative nor in
        // spectator mode. In the game, the hostile mob itself does no targeting or melee; these
        // come from goals that subclasses such as the zombie register.
        if (target == null && range > 0 && field_6012 % 10 == 0) {
            double best = range * range;
            for (class_1657 p : method_37908().method_18456()) {
                if (!p.method_5805() || p.method_7337() || p.method_7325()) continue;
                double d = method_5858(p);
                if (d <= best) { best = d; target = p; }
            }
        }
        setTarget(target);
        if (target == null) return;
        method_5702(class_2183.class_2184.field_9851, target.method_33571());
        method_36457(0);
        double reach = method_17681() * 2.0 * method_17681() * 2.0 + target.method_17681();
        double d = method_5858(target);
        if (d <= reach) {
            method_5942().stop();
            if (attackCooldown <= 0) {
                method_6104(class_1268.field_5808);
                tryAttack(target);
                attackCooldown = 20;
            }
        } else if (--repathIn <= 0 || method_5942().isIdle()) {
            repathIn = 10;
            method_5942().startMovingAlong(method_5942().method_6348(target.method_24515(), 1), 1.0);
        }
    }
}
