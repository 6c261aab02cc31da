package com.beltania.kits.part8;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Locale;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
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
import net.minecraft.class_8103;
import net.minecraft.class_8113;

/** Shared helpers for the Batch D kits. */
final class BatchDUtil {
    private BatchDUtil() {}

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    /**
     * Rounds up to whole seconds, so any remaining tick shows as a full second: 1 tick gives 1, 20
     * gives 1, 21 gives 2. Negative input gives 0.
     */
    static int wholeSecs(int ticks) {
        return Math.max(0, (ticks + 19) / 20);
    }

    /**
     * One decimal in a fixed locale, so the text never uses a comma separator: 30 ticks gives
     * "1.5s". Negative input shows as "0.0s".
     */
    static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    /**
     * Only server players receive the message, on the action bar; other entities are ignored.
     */
    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    // ── teammate test (vanilla scoreboard team) ──────────────────────────────────────────────────

    static boolean teammate(class_1309 user, class_1309 e) {
        // Only living players other than the user count, and only when the user is on a scoreboard
        // team.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /**
     * Sand figures never count as fighters, so bodies and props are never chosen as targets.
     */
    static boolean fighter(class_1309 e) {
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }

    static boolean enemy(StandRuntime rt, class_1309 e) {
        return e != rt.p && fighter(e) && !teammate(rt.p, e);
    }

    /** Best living enemy of the caster inside `range` blocks of `from`, inside cone degrees of the
     *  aim, with clear sight. Scored by angle and distance; players are preferred over other mobs. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (!enemy(rt, e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Skips a target centred on the origin, since its direction cannot be normalised.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] so rounding cannot push acos out of range and
            // yield NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Each degree off-aim costs half a block of distance, and non-players carry a 6 block
            // penalty. A mob 3 blocks away and 10 degrees off scores 14, which loses to a player
            // 10 blocks away and 6 degrees off at 13.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Trim a slot's cooldown to at most `ticks`. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only lowers the cooldown; a cooldown already at or under `ticks` is left untouched.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    static StandRuntime runtime(class_1309 e) {
        return e == null ? null : StandManager.get(e);
    }

    static boolean guarding(class_1309 e) {
        StandRuntime o = runtime(e);
        return o != null && o.guarding;
    }

    // ── hazard and cliff awareness ───────────────────────────────────────────────────────────────

    static boolean hazard(class_2680 s) {
        // Lava fluid, plus a fixed set of block tags and blocks treated as damaging to stand in.
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092)
                || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** True when an entity can stand here: no hazard at feet or head, and solid ground within four blocks
     *  below with no hazard on the way down and no void. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The small lift keeps feet resting exactly on a block top inside the air block above it.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions at or within one block of the world bottom are treated as void.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() >= level.method_31607()) {
                class_2680 ahead = level.method_8320(p);
                if (hazard(ahead)) return false;
                // The first non-empty collision shape below counts as ground, even a partial one
                // like a slab.
                if (!ahead.method_26220(level, p).method_1110()) return true; // ground found
            } else {
                return false;
            }
        }
        return false;
    }

    /** How far a body could be pushed flat along `dir` before reaching a hazard, a drop, a solid wall,
     *  or the void. The probe walks half a block at a time and follows one step up when a ledge is a
     *  single block high, so ordinary terrain is never mistaken for a drop. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The small epsilon lets a `max` that is a multiple of 0.5 still test its last step.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A one block ledge is stepped onto. Two solid blocks in a column count as a wall and
            // end the walk.
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }

    /** Shorten a push of `blocks` so the entity stops short of unsafe ground; a clear path keeps it whole. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Probes 30% further plus one block, so the body's slide past the nominal push is also
        // checked.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // When the whole probe is clear, the push stays unchanged.
        if (safe + 0.5 > reach) return blocks;
        // Otherwise the extra margin is removed again. A safe distance of 3.6 gives (3.6 - 1) /
        // 1.3 = 2 blocks, and anything under one block gives 0.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Clamp a hit's knockback with `safePush`, pushing away from the hit origin when no direction is set. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            // With no push direction set, the push points away from the hit origin.
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** True when a two block tall wall stands just in front of the entity along `dir`. */
    static boolean wallAhead(class_1309 e, class_243 dir) {
        if (!(e.method_37908() instanceof class_3218 level)) return false;
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6) return false;
        // Checks just beyond the front edge of the hitbox: half the width plus 0.35.
        d = d.method_1029().method_1021(e.method_17681() / 2.0F + 0.35);
        class_243 p = e.method_19538().method_1019(d);
        class_2338 feet = class_2338.method_49637(p.field_1352, p.field_1351 + 0.2, p.field_1350);
        return solid(level, feet) && solid(level, feet.method_10084());
    }

    /** An invisible, silent sand figure that takes no damage and reports who struck it to its listener
     *  (tag 4 marks a projectile). */
    static final class Body extends SandFigureEntity {
        Struck listener;

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Always returns false, so the body never takes damage. It only reports hits on the
            // server while it is alive.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Ignores non-living sources and the owner, matched by entity id, so the caster cannot
            // trigger its own hurtbox.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (by instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            if (source.method_48789(class_8103.field_42246)) tags |= 4;
            if (listener != null) listener.struck(le, tags);
            return false;
        }

        @Override
        public void method_5773() {
            // Resets life every tick, so the body never expires on its own and must be discarded.
            life = 1_000_000;
            super.method_5773();
        }
    }

    interface Struck {
        void struck(class_1309 attacker, int tags);
    }

    static Body hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Body body = new Body(rt.level());
        body.setup(rt.p, 2, "");
        body.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        body.method_5648(true);
        body.noSandDust = true;
        body.method_5875(true);
        body.method_5803(true);
        class_1324 a = body.method_5996(class_5134.field_47760);
        // Sets the base value of this attribute to `scale`, so the hit area grows with the visual.
        if (a != null) a.method_6192(scale);
        body.listener = listener;
        rt.level().method_8649(body);
        return body;
    }

    static void place(Body b, class_243 at) {
        if (b != null && !b.method_31481()) b.method_5859(at.field_1352, at.field_1351, at.field_1350);
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /** Find a stand point at the wanted spot, scanning from one block above to three below for a two tall
     *  clear column on solid, safe ground. Null when none is found. */
    static class_243 standAt(class_3218 level, class_243 want) {
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // Needs air at feet and head and a solid block beneath. The scan starts one block
            // above and works downward, so the highest fit wins.
            if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
            // top of the collision shape below, so slabs and fences put the feet on their real surface
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** Floor a point down to the ground below it; unchanged when no floor is found. */
    static class_243 floor(class_3218 level, class_243 at) {
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Aim point on real ground within range: where the aim ray struck terrain, else a forward point
     *  `fallbackDist` blocks out, then floored down to the surface. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallbackDist) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // A miss falls back to a flat forward point from the feet, not from the eyes.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallbackDist))
                : r.method_17784();
        // The lift stops a point exactly on a surface from flooring into the block below.
        return floor(rt.level(), at.method_1031(0, 0.05, 0));
    }

    /** Move a living entity, keeping a player's view, and clear its velocity and fall distance. */
    static void teleport(class_1309 e, class_243 at) {
        if (e instanceof class_3222 sp) {
            // Players are moved through their network connection with their current yaw and pitch,
            // so the client agrees and the view is kept.
            sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        }
        e.method_18799(class_243.field_1353);
        // Marks velocity as changed so the zero motion is sent to clients.
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    static float yawTo(class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        // Minecraft yaw: 0 faces +Z and positive angles turn toward -X.
        return (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
    }

    static float projYaw(class_243 dir) {
        // Uses the opposite sign from `yawTo`, as the projectile model expects.
        return (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
    }

    // ── slow: one modifier per id, reapplying replaces it, never compounds ────────────────────────

    static class_243 flat(class_243 v, class_243 fallback) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        return f.method_1027() < 1.0E-6 ? fallback : f.method_1029();
    }

    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // The slow is clamped to [-0.45, 0]. A positive amount removes the modifier and never
        // speeds anyone up.
        double v = Math.max(-0.45, Math.min(0.0, amount));
        class_1322 cur = attr.method_6199(id);
        // Skips removing and re-adding the modifier when the value is unchanged.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0E-4) return; // already at this value
        attr.method_6200(id);
        if (v < -1.0E-4) {
            // A multiplier on the total value, so -0.45 takes 45% off the final speed.
            attr.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
        }
    }

    static void unslow(class_1309 e, class_2960 id) {
        if (e == null) return;
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    // ── scenery pieces (block displays) ──────────────────────────────────────────────────────────

    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz, float yaw) {
        class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, yaw);
        if (d != null) {
            // Any failure while editing the NBT leaves the display with its default interpolation.
            try {
                class_2487 t = d.method_5647(new class_2487());
                t.method_10569("teleport_duration", 2); // smooth position updates over two ticks
                d.method_5651(t);
            } catch (RuntimeException ignored) {
            }
        }
        return d;
    }

    static void move(class_8113 d, class_243 corner) {
        if (d != null && !d.method_31481()) d.method_5859(corner.field_1352, corner.field_1351, corner.field_1350);
    }

    /** A motionless, gravity free projectile spawned as a prop facing `facing`, with an effectively
     *  unlimited life; the moveset moves and discards it. */
    static StandProjectileEntity prop(StandRuntime rt, String visual, class_243 at, class_243 facing, float scale) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0, 0);
        p.method_5875(true);
        // Zero speed and state 2 keep the prop motionless.
        p.setState(2);
        p.life = 100_000;
        if (scale != 1) p.size(scale);
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        float yaw = projYaw(facing);
        p.method_36456(yaw);
        // Setting the previous yaw as well stops the client from interpolating a spin on its first
        // frame.
        p.field_5982 = yaw;
        rt.level().method_8649(p);
        return p;
    }

    /** Reposition a prop, stop it, face it along `facing` when given, and renew its life. */
    static void place(StandProjectileEntity p, class_243 at, class_243 facing) {
        if (p == null || p.method_31481()) return;
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        p.method_18799(class_243.field_1353);
        if (facing != null && facing.method_1027() > 1.0E-6) p.method_36456(projYaw(facing));
        p.life = 100_000; // keep alive between re-placements
    }

    static void discard(class_1297 e) {
        if (e != null && !e.method_31481()) e.method_31472();
    }

    // ── client cues ──────────────────────────────────────────────────────────────────────────────

    static void cue(class_1309 to, int kind, double x, double y, double z, int entityId) {
        // Spectators are skipped.
        if (to instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, kind, x, y, z, entityId);
        }
    }

    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            // Uses squared distance, so no square root is taken. Spectators within range are
            // included.
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
        }
    }
}
