package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Net;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

/** Shared helpers for the Part 6 kits: targeting, wall- and hazard-safe movement,
 *  keyed attribute modifiers, block dressing and proxy bodies. Cooldowns are ticks. */
final class BatchBUtil {
    static final int BODY_KIND = 62;

    private BatchBUtil() {
    }

    /** Id in this mod's namespace. */
    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    static int wholeSecs(int ticks) {
        // Rounds up to whole seconds, so 1 tick shows as 1 and 21 ticks as 2; negative input gives
        // 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    static String secs(int ticks) {
        // One decimal in the root locale, so the separator is always a dot; e.g. 30 ticks gives
        // "1.5s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Another living player on the user's team. */
    static boolean teammate(class_1309 user, class_1309 e) {
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    static boolean fighter(class_1309 e) {
        return e.method_5805() && !(e instanceof SandFigureEntity);
    }

    /** Cone + line-of-sight picker; favours small angles, short distances and players. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Skip targets whose centre sits on the origin, since normalising a zero vector has no
            // direction.
            if (to.method_1027() < 1.0e-6) continue;
            // The dot product is clamped to [-1, 1] so rounding never pushes acos out of its
            // domain and returns NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Score mixes half the angle in degrees with distance in blocks; non-players pay a
            // 6-point penalty, so a mob must be 6 blocks closer to beat a player at the same
            // angle.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Teammate within range and cone, in line of sight, closest to the look direction. */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        // Starting at the cone limit both applies the cone and keeps the smallest angle found.
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(rt.look().method_1029())))));
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) {
                bestAng = ang;
                best = o;
            }
        }
        return best;
    }

    /** Cap a cooldown at {@code ticks}. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only lowers the cooldown; a shorter remaining cooldown is left as is.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Raise a cooldown to at least {@code ticks}. */
    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        // Only raises the cooldown; a longer remaining cooldown is left as is.
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    // ---- world / reach -------------------------------------------------------------

    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092)
                || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Feet and head cells are hazard-free and solid ground lies within four blocks
     *  below, with no hazard on the way down and not at the bottom of the world. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet resting exactly on a block top in the cell above that block,
        // not in the block itself.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions within one block of the world's minimum Y are never safe.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Scan down for the first collidable block.
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /** March horizontally along {@code dir} in half-block steps, stepping up at most one
     *  block, and return the farthest distance that stays on safe ground.
     *  {@code max <= 0} or no horizontal direction gives 0. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        // Only horizontal movement counts; a straight up or down dir, or a non-positive max, gives
        // 0.
        if (d.method_1027() < 1.0e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Half-block steps; the 1e-6 slack keeps the final step when max is an exact multiple of
        // 0.5 despite float drift.
        for (double s = 0.5; s <= max + 1.0e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A solid head cell means a one-block step up; two solid cells in a row count as a
            // wall and end the march.
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // ok can only reach max rounded down to a half block, so the min clamp covers float slack
        // on the last step.
        return Math.min(ok, max);
    }

    /** Shorten a push of {@code blocks} along {@code dir} so it stops before walls,
     *  drops or hazards; the full push is kept when the path is clear. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Probe 30% past the push plus one block, so a wall or drop just beyond the landing spot
        // still shortens it.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // A clear path returns the full push; otherwise the safe distance is converted back
        // through the 1.3 scale with a one-block margin, e.g. blocks 2 gives reach 3.6, and safe
        // 2.5 gives (2.5 - 1.0) / 1.3, about 1.15.
        return safe + 0.5 > reach ? blocks : Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Apply {@link #safePush} to a hit's knockback, using its push direction or the
     *  direction away from its origin. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** Standing spot in the column at {@code want}, searching from one block above to
     *  three below: two free cells over a solid block, on its top surface. Null if none. */
    static class_243 standAt(class_3218 level, class_243 want) {
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // Needs free feet and head cells over a solid block; the feet are then set on that
            // block's top surface height, so slabs and partial blocks are honoured.
            if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052),
                    want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** Drop a point onto the floor below it; unchanged if no floor is found. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Floored block hit along the look, or a point {@code fallback} blocks ahead on a miss. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback))
                : r.method_17784();
        // The small lift keeps a hit point on a block face from starting the floor search inside
        // that block.
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /** Snap a player/mob to a position, clearing velocity and fall distance. */
    static void teleport(class_1309 e, class_243 at) {
        // Server players are moved through their connection so the client position agrees; other
        // entities are set directly.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350,
                sp.method_36454(), sp.method_36455());
        else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        e.method_18799(class_243.field_1353);
        // Velocity and fall distance are reset so the snap does not carry momentum or cause fall
        // damage.
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** Keyed movement-speed slow, clamped to [-0.45, 0]; replaced when the amount
     *  changes and removed when it is zero. A missing attribute is tolerated. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // Clamped so a slow never exceeds 45% and a positive value never speeds the target up.
        double v = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = a.method_6199(id);
        // An unchanged amount returns early, so calling this every tick does not churn modifiers.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0e-4) return;
        a.method_6200(id);
        // Re-added only for a real slow; an amount of zero simply leaves the modifier removed.
        if (v < -1.0e-4) a.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    /** Remove a keyed movement-speed modifier. */
    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    /** Keyed attribute modifier, replaced when the amount changes. A missing
     *  attribute is tolerated. */
    static void modifier(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount,
                         class_1322.class_1323 op) {
        class_1324 a = e.method_5996(attr);
        if (a == null) return;
        class_1322 cur = a.method_6199(id);
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0e-4) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, amount, op));
    }

    /** Remove a keyed modifier set by {@link #modifier}. */
    static void unmodify(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
        class_1324 a = e.method_5996(attr);
        if (a != null) a.method_6200(id);
    }

    // ---- dressing ------------------------------------------------------------------

    /** Block display from {@link SceneDressing#block} with a short teleport interpolation
     *  so later moves glide. May return {@code null}. */
    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz, float yaw) {
        class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, yaw);
        if (d != null) {
            // Failing to set the interpolation is ignored; the display still works without it.
            try {
                class_2487 t = d.method_5647(new class_2487());
                t.method_10569("teleport_duration", 2);
                d.method_5651(t);
            } catch (RuntimeException ignored) {
            }
        }
        return d;
    }

    static void add(List<class_8113> into, class_8113 d) {
        if (d != null) into.add(d);
    }

    /** Reposition dressing only while it is alive; {@code move(null, …)} stays a safe no-op. */
    static void move(class_8113 d, class_243 corner) {
        if (d != null && !d.method_31481()) d.method_5859(corner.field_1352, corner.field_1351, corner.field_1350);
    }

    // ---- presentation --------------------------------------------------------------

    /** Send one cue to every player within {@code r} of {@code at}. */
    static void cueNear(class_3218 level, class_243 at, double r, int kind,
                        double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
        }
    }

    // ---- timed bodies --------------------------------------------------------------

    /** Callback for a struck {@link Body}; bit 4 of {@code damageType} is set for
     *  tagged sources or a burning attacker's direct hit. */
    interface Struck {
        void struck(class_1309 attacker, int damageType);
    }

    /** Sand figure that never takes damage; valid hits from anyone but its owner or
     *  other figures are forwarded to {@code listener}. */
    static final class Body extends SandFigureEntity {
        Struck listener;

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Only handled on the server, and never for a removed body.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // The owner's own hits are ignored, as are hits from non-living sources and from other
            // sand figures.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (by instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            // Bit 4 marks fire: either a tagged source or a burning attacker striking directly.
            if (source.method_48789(class_8103.field_42246)) tags |= 4;
            if (le.method_5809() && source.method_5526() == le) tags |= 4;
            if (listener != null) listener.struck(le, tags);
            return false; // the body itself never takes the hit
        }

        @Override
        public void method_5773() {
            // Life is pinned every tick so the figure never expires by itself; callers end it with
            // remove.
            life = 1000000;
            super.method_5773();
        }
    }

    static Body hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        return body(rt, at, scale, false, null, listener);
    }

    /** Spawn a scaled {@link Body} owned by the user: drawn with an optional player
     *  likeness, or invisible and silent as a plain hurtbox. */
    static Body body(StandRuntime rt, class_243 at, float scale, boolean drawn,
                     class_1309 likeness, Struck listener) {
        Body b = new Body(rt.level());
        // A drawn body uses BODY_KIND and the kit id; a hurtbox uses kind 2 with an empty id.
        b.setup(rt.p, drawn ? BODY_KIND : 2, drawn ? rt.kit.id : "");
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        b.method_5875(true);
        b.noSandDust = true;
        if (drawn) b.wearLikeness(likeness instanceof class_1657 ? likeness : null);
        else {
            // A hurtbox is made invisible and silent so only its collision matters.
            b.method_5648(true);
            b.method_5803(true);
        }
        class_1324 a = b.method_5996(class_5134.field_47760);
        // Scale goes through the attribute, so it is skipped if the entity lacks it.
        if (a != null) a.method_6192(scale);
        b.listener = listener;
        rt.level().method_8649(b);
        return b;
    }

    /** Move and turn a live body. */
    static void place(Body b, class_243 at, float yRot) {
        if (b == null || b.method_31481()) return;
        b.method_5859(at.field_1352, at.field_1351, at.field_1350);
        b.method_36456(yRot);
        b.method_5847(yRot);
        b.method_5636(yRot);
    }

    static void remove(Body b) {
        if (b != null && !b.method_31481()) b.method_31472();
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }
}
