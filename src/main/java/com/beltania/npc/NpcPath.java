/*
 * Called each tick, next marks the plan stale when it is missing, used up, aimed more than 4
 * blocks from the goal, 40 ticks old, or when the bot has stalled for over 30 ticks. It lets plan
 * run at most once every 10 ticks. plan places a planner entity on the bot and searches from
 * there. next then passes over nodes already reached and returns the block centre of the first
 * remaining one.
 */
package com.beltania.npc;

import net.minecraft.class_11;
import net.minecraft.class_1299;
import net.minecraft.class_1324;
import net.minecraft.class_1642;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_5134;
import net.minecraft.class_9;

/**
 * Pathfinding through a helper {@link class_1642}'s navigation: it plans from the bot's own
 * position, re-plans on a cadence or when stuck, and hands back the next waypoint; the bot
 * walks straight for it. Far goals are capped to a leg of {@link #LEG} blocks.
 */
final class NpcPath {
    private static final double LEG = 40;
    private final NpcPlayer me;
    private class_1642 planner;
    private class_11 path;
    private class_243 aimedAt;
    private int repathAt, stuckSince;
    private class_243 lastPos = class_243.field_1353;
    int plans, failed, waypoints;
    /**
     * Earliest tick plan may run again, so a failing or stalled bot re-plans at most once every 10
     * ticks.
     */
    private int nextPlanAt;

    NpcPath(NpcPlayer me) { this.me = me; }

    void clear() { path = null; aimedAt = null; }

    class_243 next(class_243 dest, int now) {
        // A squared step above 0.04 means the bot moved more than 0.2 blocks since the last call,
        // which resets the stall clock.
        boolean moved = me.method_19538().method_1025(lastPos) > 0.04;
        if (moved) stuckSince = now;
        lastPos = me.method_19538();
        boolean stale = path == null || path.method_46() || aimedAt == null
                || aimedAt.method_1025(dest) > 16 || now >= repathAt || now - stuckSince > 30;
        if (stale && now >= nextPlanAt) plan(dest, now);
        if (path == null) return null;
        while (!path.method_46()) {
            class_9 n = path.method_29301();
            double dx = n.field_40 + 0.5 - me.method_23317(), dz = n.field_38 + 0.5 - me.method_23321();
            // A node counts as reached within 0.6 blocks of its block centre (0.36 squared) and
            // within 1.5 blocks vertically. Reached nodes are passed over, so the bot is never
            // sent to a spot it already stands on.
            if (dx * dx + dz * dz < 0.36 && Math.abs(n.field_39 - me.method_23318()) < 1.5) path.method_44();
            else break;
        }
        if (path.method_46()) return null;
        class_9 n = path.method_29301();
        waypoints++;
        return new class_243(n.field_40 + 0.5, n.field_39, n.field_38 + 0.5);
    }

    private void plan(class_243 dest, int now) {
        repathAt = now + 40;
        nextPlanAt = now + 10;
        stuckSince = now;
        aimedAt = dest;
        // Cleared first, so an early return or a failed search leaves next with no path and a null
        // result.
        path = null;
        if (planner == null || planner.method_37908() != me.method_37908()) {
            planner = class_1299.field_6051.method_5883(me.method_37908());
            if (planner == null) return;
            class_1324 range = planner.method_5996(class_5134.field_23717);
            if (range != null) range.method_6192(56);
            planner.method_5942().method_23964(4);
        }
        planner.method_5808(me.method_23317(), me.method_23318(), me.method_23321(), me.method_36454(), 0);
        planner.method_24830(true);
        class_243 to = dest;
        class_243 flat = dest.method_1020(me.method_19538()).method_18805(1, 0, 1);
        // Example: bot at x 0 and goal at x 100 on the same z gives p at x 40, with y taken from
        // the height query at that column.
        if (flat.method_1033() > LEG) {
            class_243 p = me.method_19538().method_1019(flat.method_1029().method_1021(LEG));
            int y = me.method_37908().method_8624(class_2902.class_2903.field_13203, (int) Math.floor(p.field_1352), (int) Math.floor(p.field_1350));
            to = new class_243(p.field_1352, y, p.field_1350);
        }
        plans++;
        try { path = planner.method_5942().method_6348(class_2338.method_49638(to), 1); }
        catch (RuntimeException e) { path = null; }
        if (path == null) failed++;
    }
}
