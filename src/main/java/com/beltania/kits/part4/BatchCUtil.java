/*
 * Helpers that pick a target in the caster's look cone, test whether a point lies within a living
 * entity's view, probe terrain for hazards and firm footing, find the nearest burning block and
 * send status messages. findTarget and facing use the same clamped dot-product angle test and both
 * require a clear line via Hitbox.los. safeStand and fireNear both build on hazard, so changing
 * what hazard accepts changes both.
 */
package com.beltania.kits.part4;

import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3922;

/** Shared targeting/terrain helpers for the Batch C kits. */
final class BatchCUtil {

    private BatchCUtil() {}

    /** Best-scoring living target in the player's look cone, with LOS; players preferred. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates come from a sphere around the caster's feet, but angle and distance are
        // measured from the eyes to each bounding-box center.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e instanceof SandFigureEntity) {
                continue;
            }
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // A center on the eye has no direction to normalize, so it is skipped.
            if (to.method_1027() < 1.0e-6) {
                continue;
            }
            // Rounding can push the dot product just past ±1, where acos returns NaN, and a NaN
            // angle would slip past the cone check below.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) {
                continue;
            }
            // Lower wins: a player 10 blocks off at 20° scores 20*0.5+10 = 20, while a mob 4
            // blocks off at 0° scores 0+4+6 = 10 and is chosen; on a tie the earlier candidate
            // stays.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Is `at` inside `who`'s forward cone and in line of sight? */
    static boolean facing(class_1309 who, class_243 at, double coneDeg) {
        class_243 to = at.method_1020(who.method_33571());
        // A point at the eye counts as seen without any line-of-sight check.
        if (to.method_1027() < 1.0e-6) {
            return true;
        }
        double ang = Math.toDegrees(Math.acos(Math.max(-1.0,
                Math.min(1.0, to.method_1029().method_1026(who.method_5720())))));
        if (ang > coneDeg) {
            return false;
        }
        // Outside a server level the answer is always false.
        return who.method_37908() instanceof class_3218 sl
                && Hitbox.los(sl, who.method_33571(), at, who);
    }

    /** Lava, fire, magma, Stand fire or a lit campfire at this position. */
    static boolean hazard(class_3218 sl, class_2338 pos) {
        class_2680 st = sl.method_8320(pos);
        if (sl.method_8316(pos).method_15767(class_3486.field_15518)) {
            return true;
        }
        return st.method_27852(class_2246.field_10036) || st.method_27852(class_2246.field_22089)
                || st.method_27852(class_2246.field_10092) || st.method_27852(ModBlocks.STAND_FIRE)
                || (st.method_26204() instanceof class_3922 && st.method_11654(class_3922.field_17352));
    }

    /** Safe-ground test shared by movement/return positions. */
    static boolean safeStand(class_3218 sl, class_243 pos) {
        // The 0.05 lift maps a position sunk slightly below a block top to the block above it.
        class_2338 feet = class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.05, pos.field_1350);
        if (feet.method_10264() < sl.method_31607()) {
            return false;
        }
        // Scans the feet block and up to four below: a hazard fails at once, even on solid magma,
        // while the first solid collision shape or water succeeds; five empty blocks or the world
        // bottom fail.
        for (int dy = 0; dy <= 4; dy++) {
            class_2338 p = feet.method_10087(dy);
            if (p.method_10264() < sl.method_31607()) {
                return false;
            }
            if (hazard(sl, p)) {
                return false;
            }
            if (!sl.method_8320(p).method_26220(sl, p).method_1110()) {
                return true;
            }
            if (sl.method_8316(p).method_15767(class_3486.field_15517)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches a box radius blocks wide and two blocks up or down for a hazard or one of three
     * block types with that boolean property set, keeping the nearest within radius squared, so
     * box corners are skipped; returns null when nothing matches.
     */
    static class_243 fireNear(class_3218 sl, class_243 c, int radius) {
        class_2338 center = class_2338.method_49638(c);
        class_243 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_2338 p : class_2338.method_10097(center.method_10069(-radius, -2, -radius),
                center.method_10069(radius, 2, radius))) {
            class_2680 s = sl.method_8320(p);
            boolean fire = hazard(sl, p) || ((s.method_27852(class_2246.field_10181) || s.method_27852(class_2246.field_16333)
                    || s.method_27852(class_2246.field_16334)) && s.method_11654(class_2741.field_12548));
            if (!fire) {
                continue;
            }
            class_243 v = class_243.method_24953(p);
            double dist = v.method_1025(c);
            if (dist < bestDist && dist <= radius * radius) {
                bestDist = dist;
                best = v;
            }
        }
        return best;
    }

    /**
     * Non-player entities get nothing; players see the text as an overlay.
     */
    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 p) {
            p.method_7353(class_2561.method_43470(msg), true);
        }
    }

    /**
     * Only the caster, spectators and dead players are excluded.
     */
    static boolean isEnemyPlayer(StandRuntime rt, class_3222 other) {
        return other != rt.p && !other.method_7325() && other.method_5805();
    }

    /** Current Stand-manager tick. */
    static int now() {
        return StandManager.now();
    }
}
