package com.beltania.moves;

import com.beltania.BeltaNia;
import com.beltania.combat.History;
import com.beltania.entity.Owned;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/** The hit-detection kit: shared hitbox primitives with one target filter. Segment tests stop at blocks,
 *  and capsule tests also check the lag-comp {@link History} boxes. */
public final class Hitbox {
    private Hitbox() {}

    /** Who can be hit by {@code attacker}: living, not a spectator, and neither the attacker nor something
     *  the attacker owns. */
    public static boolean valid(class_1309 attacker, class_1297 e) {
        // Non-living, dead entities and the attacker itself are never targets.
        if (!(e instanceof class_1309 le) || e == attacker || !le.method_5805()) return false;
        if (e instanceof class_1657 p && p.method_7325()) return false; // spectators aren't targets
        // Without an attacker, owned entities are not excluded.
        if (e instanceof Owned o && attacker != null && o.ownerId() == attacker.method_5628()) return false;
        return true;
    }

    /** Entities along a segment (swept capsule of {@code radius}), stopping at blocks, nearest first.
     *  Current and historical boxes both count. */
    public static List<class_1309> capsule(class_3218 level, class_1309 attacker, class_243 from, class_243 dir, double reach, double radius) {
        class_243 d = dir.method_1029();
        class_243 to = from.method_1019(d.method_1021(reach));
        // The segment is cut at the first block, so nothing behind a wall is hit.
        class_243 wallStop = blockHit(level, from, d, reach, attacker);
        if (wallStop != null) to = wallStop;
        // The search box is padded 2 beyond the radius so entities whose box only reaches the
        // segment are still queried.
        class_238 area = new class_238(from, to).method_1014(radius + 2);
        int rewind = History.rewindTicks(attacker);
        List<class_1309> out = new ArrayList<>();
        for (class_1297 e : level.method_8333(attacker, area, x -> valid(attacker, x))) {
            class_238 box = e.method_5829().method_1014(radius);
            // The past box at the rewind time also counts, so a target that just moved away can
            // still be hit.
            class_238 then = History.boxAt(e, rewind).method_1014(radius);
            // A segment starting inside a box gets no clip result, so containment of from is
            // checked as well.
            if (box.method_1006(from) || box.method_992(from, to).isPresent()
                    || then.method_1006(from) || then.method_992(from, to).isPresent()) out.add((class_1309) e);
        }
        class_243 f = from;
        // Sorted by squared distance to the start so the first element is the nearest.
        out.sort(Comparator.comparingDouble(e -> e.method_5707(f)));
        return out;
    }

    /** First entity along a segment (nearest), or null. */
    public static class_1309 first(class_3218 level, class_1309 attacker, class_243 from, class_243 dir, double range, double radius) {
        List<class_1309> all = capsule(level, attacker, from, dir, range, radius);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Horizontal cone from a point: within reach, within half-angle of {@code facing}, with line of sight. */
    public static List<class_1309> arc(class_3218 level, class_1309 attacker, class_243 center, class_243 facing, double reach, double halfAngleDeg) {
        // Facing is flattened, so the cone ignores pitch; a straight up or down facing gives a
        // zero vector.
        class_243 f = new class_243(facing.field_1352, 0, facing.field_1350).method_1029();
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        List<class_1309> out = new ArrayList<>();
        for (class_1297 e : level.method_8333(attacker, new class_238(center, center).method_1014(reach + 1), x -> valid(attacker, x))) {
            class_243 to = e.method_5829().method_1005().method_1020(center);
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            // Measure to the hitbox surface, not the centre, so tall or wide targets near the edge of reach
            // still count. Vertical slack = half-height.
            double dist = Math.sqrt(flat.method_1027() + Math.max(0, Math.abs(to.field_1351) - e.method_17682() / 2) * Math.max(0, Math.abs(to.field_1351) - e.method_17682() / 2)) - e.method_17681() / 2;
            if (dist > reach) continue;
            // Targets within 0.2 horizontally skip the angle test, since their direction is not
            // well defined.
            if (flat.method_1027() > 0.04 && flat.method_1029().method_1026(f) < cos) continue;
            // Line of sight runs centre to centre, so a target hidden at its centre is skipped
            // even if partly visible.
            if (!los(level, center, e.method_5829().method_1005(), attacker)) continue;
            out.add((class_1309) e);
        }
        return out;
    }

    /** Sphere around a point. */
    public static List<class_1309> sphere(class_3218 level, class_1309 attacker, class_243 center, double radius) {
        List<class_1309> out = new ArrayList<>();
        for (class_1297 e : level.method_8333(attacker, new class_238(center, center).method_1014(radius), x -> valid(attacker, x)))
            if (e.method_5829().method_49271(center) <= radius * radius) out.add((class_1309) e);
        return out;
    }

    /** First solid block along a segment → hit point, or null if clear to range. */
    public static class_243 blockHit(class_3218 level, class_243 from, class_243 dir, double range, class_1297 source) {
        class_243 to = from.method_1019(dir.method_1029().method_1021(range));
        class_3965 r = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, source));
        // A miss result becomes null, so callers must handle null as "clear to range".
        return r.method_17783() == class_239.class_240.field_1333 ? null : r.method_17784();
    }

    /** Full block ray result (with side), for precise block-aim logic. */
    public static class_3965 blockRay(class_3218 level, class_243 from, class_243 dir, double range, class_1297 source) {
        class_243 to = from.method_1019(dir.method_1029().method_1021(range));
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, source));
    }

    public static final class_6862<class_2248> UNPHASEABLE = class_6862.method_40092(class_7924.field_41254, BeltaNia.id("unphaseable"));
    public static final double MAX_LOS = 96;

    public static boolean canPhase(class_3218 level, class_2338 pos) {
        class_2680 s = level.method_8320(pos);
        // A negative hardness marks unbreakable blocks, which cannot be phased, and neither can
        // tagged ones.
        return s.method_26214(level, pos) >= 0 && !s.method_26164(UNPHASEABLE);
    }

    /** Clear sight line between two points, no further apart than MAX_LOS. */
    public static boolean los(class_3218 level, class_243 a, class_243 b, class_1297 source) {
        // Beyond 96 blocks it returns false without casting a ray.
        if (a.method_1025(b) > MAX_LOS * MAX_LOS) return false;
        return level.method_17742(new class_3959(a, b, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, source)).method_17783() == class_239.class_240.field_1333;
    }

    /** Minimum distance between two 3D segments (closest-point algorithm). */
    public static double segmentDistance(class_243 p1, class_243 p2, class_243 q1, class_243 q2) {
        class_243 d1 = p2.method_1020(p1), d2 = q2.method_1020(q1), r = p1.method_1020(q1);
        double a = d1.method_1026(d1), e = d2.method_1026(d2), f = d2.method_1026(r);
        double s, t;
        // Both segments are points: the plain point distance.
        if (a < 1e-9 && e < 1e-9) return p1.method_1022(q1);
        if (a < 1e-9) { s = 0; t = clamp(f / e); }
        else {
            double c = d1.method_1026(r);
            if (e < 1e-9) { t = 0; s = clamp(-c / a); }
            else {
                double b = d1.method_1026(d2), denom = a * e - b * b;
                // Parallel segments (denominator 0) start from s = 0, then t is clamped to the
                // segment.
                s = denom != 0 ? clamp((b * f - c * e) / denom) : 0;
                t = (b * s + f) / e;
                // When t falls outside 0..1 it is clamped and s is recomputed for that endpoint.
                if (t < 0) { t = 0; s = clamp(-c / a); } else if (t > 1) { t = 1; s = clamp((b - c) / a); }
            }
        }
        class_243 c1 = p1.method_1019(d1.method_1021(s)), c2 = q1.method_1019(d2.method_1021(t));
        return c1.method_1022(c2);
    }

    /** Whether a segment touches a box inflated by {@code radius}. */
    public static boolean segmentTouches(class_238 box, class_243 a, class_243 b, double radius) {
        class_238 inflated = box.method_1014(radius);
        if (inflated.method_1006(a) || inflated.method_1006(b)) return true;
        Optional<class_243> hit = inflated.method_992(a, b);
        return hit.isPresent();
    }

    private static double clamp(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
