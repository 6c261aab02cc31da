package com.beltania.kits.part7;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

/**
 * Shared helpers for the kits of this package: targeting, terrain safety,
 * movement, cooldown seals, marker projectiles and stand-in bodies.
 */
final class BatchBUtil {
    private BatchBUtil() {}

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    static int wholeSecs(int ticks) {
        // Rounds up to whole seconds and floors negatives at zero, so 21 ticks gives 2 and -5
        // gives 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    static String secs(int ticks) {
        // Tenths of a second with a dot separator in every locale, so 30 ticks gives "1.5s" and
        // negatives give "0.0s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    // ---- actor queries

    static void tell(class_1309 e, String msg) {
        // Only server players get the message, shown in the action bar; other actors are silently
        // skipped.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Another living player on the user's scoreboard team. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // A user with no team has no teammates, so the team check runs before the shared-team
        // test.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /** Living actor that is not a sand figure. */
    static boolean fighter(class_1309 e) {
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /**
     * Best non-teammate fighter inside a cone with line of sight from
     * {@code from}; lower angle and distance win, players are preferred.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Skips a target centred on the origin, whose direction cannot be normalised.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] so rounding cannot push acos out of its domain
            // and yield NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Half a degree of angle weighs like one block of distance, and non-players carry a
            // six-block penalty; a player 10 blocks away at 20 degrees scores 20, while a mob at
            // the same spot scores 26.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /**
     * Teammate closest to the user's aim within range and cone, with line of
     * sight — the mirror of {@link #findTarget}.
     */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        // Starting from the cone limit means nothing outside the cone can win, and the smallest
        // angle is kept.
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt.p, o)) continue;
            if (o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(rt.look().method_1029())))));
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) { bestAng = ang; best = o; }
        }
        return best;
    }

    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only ever lowers the cooldown; a cooldown already at or under {@code ticks} is left
        // alone.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Horizontal speed: from the runtime's move vector if present, else by velocity or position change. */
    static double speedOf(class_1309 e) {
        StandRuntime ort = StandManager.get(e);
        if (ort != null && ort.moveVec != null)
            return Math.sqrt(ort.moveVec.field_1352 * ort.moveVec.field_1352 + ort.moveVec.field_1350 * ort.moveVec.field_1350);
        class_243 v = e.method_18798();
        double d = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        // Also measures the change since the previous tick, because a server-side velocity can
        // read near zero while the entity is still moving.
        double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
                + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
        return Math.max(d, moved);
    }

    // ---- terrain safety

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

    /**
     * Whether {@code feet} is safe footing: above the void, no hazard at feet
     * or head, and a solid non-hazard block within four blocks below.
     */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet resting exactly on a block top inside the air block above it.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        if (at.method_10264() <= level.method_31607() + 1) return false;     // void
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            // Below the minimum build height there is no floor left to find.
            if (p.method_10264() < level.method_31607()) return false;       // the shaft ends in the void
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true;        // floor within range
        }
        return false;                                                        // no floor within range: a pit
    }

    /**
     * Max horizontal distance (in 0.5 steps, capped at {@code max}) that stays
     * on safe footing, stepping up one block where there is head room.
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Only the horizontal direction counts; a purely vertical direction gives zero distance.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The epsilon lets the last half-block step count despite floating-point drift, so with a
        // max of 2 the steps are 0.5, 1, 1.5 and 2.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;                  // wall at least two blocks high
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);  // step-up top
            }
            if (!safeAt(level, feet)) break;                  // unsafe footing ahead
            ok = s;
        }
        // Each step that passed overwrites {@code ok}, so the first unsafe step stops the scan at
        // the last good distance.
        return Math.min(ok, max);
    }

    /** Scale a push so it stops before unsafe ground. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Checks a margin past the push itself, 1.3 times the distance plus one block, because a
        // pushed body slides beyond its nominal distance.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // The whole margin is clear, so the push is kept as it is.
        if (safe + 0.5 > reach) return blocks;
        // Reverses the margin formula; for example a 4-block push checks 6.2 blocks, and if only
        // 3.5 are safe the push becomes (3.5 - 1) / 1.3, about 1.92.
        return Math.max(0.0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Clamp a hit's push so it never pushes onto unsafe ground. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            // Without an explicit direction the push points away from the hit's origin.
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /**
     * Safe standing position near {@code want}, searched from one block above
     * down to three below, or null.
     */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Searches downward first from one block above, so a step-up wins over a drop.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // Needs two free blocks for body and head and a solid block under the feet.
            if (solid(level, p) || solid(level, p.method_10084())) continue;
            if (!solid(level, p.method_10074())) continue;
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** Snap to the floor height reported by SceneDressing, if it finds one. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // A NaN from SceneDressing means no floor was found, and the point is returned unchanged.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Where the user aims on a floor, or {@code fallback} blocks straight ahead if nothing is hit. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // A miss falls back to a point along the flat look from the feet, not from the eyes.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /**
     * Furthest safe resting position on the way to {@code to}; the origin
     * itself when blocked or no standing spot is found.
     */
    static class_243 safeSlide(class_1309 e, class_243 to) {
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538();
        class_243 d = to.method_1020(from);
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double ok = safeDistance(level, from, d, len);
        if (ok <= 0.01) return from;
        class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok));
        // An upward target raises the search start, so the slide can end on higher ground.
        class_243 feet = standAt(level, want.method_1031(0, Math.max(0, d.field_1351), 0));
        return feet == null ? from : feet;
    }

    /** Teleport and reset velocity and fall distance (players through their network handler). */
    static void teleport(class_1309 e, class_243 at) {
        // Players are moved through their connection so the client position matches the server's.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350,
                sp.method_36454(), sp.method_36455());
        else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        e.method_18799(class_243.field_1353);
        // Clearing velocity and fall distance stops stored momentum or fall damage from carrying
        // through the teleport.
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** Turn an entity's yaw by {@code degrees}; players get a position packet, others are set directly. */
    static void wrench(class_1309 e, float degrees) {
        float yaw = e.method_36454() + degrees;
        if (e instanceof class_3222 sp)
            sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(),
                    yaw, sp.method_36455(), EnumSet.of(
                            class_2709.field_12400, class_2709.field_12398, class_2709.field_12403));
        else { e.method_36456(yaw); e.method_5847(yaw); e.method_5636(yaw); }
    }

    /** Movement slow via a keyed attribute entry (refresh-safe: re-applying same amount is a no-op). */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // The amount is clamped to between -0.45 and 0; a positive amount just clears the slow.
        double v = Math.max(-0.45, Math.min(0.0, amount));   // cap: never a total lockdown
        class_1322 cur = a.method_6199(id);
        // Re-applying an equal amount returns early, so a slow can be refreshed every tick without
        // resetting it.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0E-4) return;
        a.method_6200(id);
        // Uses a multiplied-total modifier, so -0.45 leaves 55 percent of movement speed.
        if (v < -1.0E-4) a.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    // ---- cooldown seals: overwrite cooldowns with a remembered restore so real
    // recovery time is never shortened

    /** One sealed slot: the cooldown it had before and the end the seal set. */
    static final class Seal {
        final StandRuntime ort;
        final Slot slot;
        /**
         * The earlier end and total let unseal restore the original cooldown.
         */
        final int prevUntil;
        final int prevTotal;
        /**
         * The end this seal wrote, used to tell whether the slot has been recast since.
         */
        final int setUntil;

        Seal(StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.ort = ort;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    interface Struck { void struck(class_1309 attacker, int tags); }

    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return 0;
        int now = StandManager.now();
        // Status can shorten or cancel the requested seal length; zero or less means no seal at
        // all.
        int t = Status.of(target).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            // Slots with no move in this kit are skipped.
            if (ort.kit.move(s) == null) continue;
            int i = s.ordinal();
            if (ort.cooldownLeft(s) >= t) continue;     // never shorten
            // Stores the state from before the overwrite, so it must be recorded before
            // setCooldown.
            Seal rec = new Seal(ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
            ort.setCooldown(s, t);
            if (out != null) out.add(rec);
        }
        return t;
    }

    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            // Skips a seal whose player is gone or whose runtime has been replaced.
            if (s.ort.p == null || s.ort.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.ort.p);
            if (cur != s.ort) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue;   // recast since: leave it
            // The old end is never set in the past, and the total is at least 1, which keeps later
            // fractions from dividing by zero.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // The list is always emptied, restored or not, so no seal is undone twice.
        seals.clear();
    }

    /** A motionless, gravity-free projectile used as a visual marker. */
    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0f, 0);
        p.setState(2);
        // A very long life keeps the marker around until removeFlier is called.
        p.life = 100000;
        p.method_5875(true);
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        if (size != 1.0F) p.size(size);
        rt.level().method_8649(p);
        return p;
    }

    static void moveFlier(StandProjectileEntity p, class_243 at) {
        if (p != null && !p.method_31481()) p.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeFlier(StandProjectileEntity p) {
        if (p != null && !p.method_31481()) p.method_31472();
    }

    /**
     * First non-teammate actor crossing the segment at {@code radius}, or null;
     * ids in {@code skip} and the user's own sand figures are ignored.
     */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius, Set<Integer> skip) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 0.0001) return null;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            if (!teammate(rt.p, e) && (skip == null || !skip.contains(e.method_5628()))
                    && (!(e instanceof SandFigureEntity f) || f.ownerId() != rt.p.method_5628())) return e;
        }
        return null;
    }

    /** First block hit along the segment, or null. */
    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 0.0001) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    /** Show a floating tag over {@code on} to other players within 48 blocks. */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456())
            if (p != on && p.method_5858(on) < 2304.0) Tags.showTo(p, on, key, text, color, ticks);
    }

    static void clearOthers(class_1309 on, String key) {
        // An empty tag with zero time clears the key on every viewer within range.
        showOthers(on, key, "", 0, 0);
    }

    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        if (viewer instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, kind, x, y, z, entityId);
    }

    /** Prompt cue (kind 729) carrying which prompt and for how many ticks. */
    static void prompt(class_1309 viewer, int which, int ticks) {
        // The prompt index goes in x and the tick count in y.
        cue(viewer, 729, which, ticks, 0.0, -1);
    }

    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456())
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
    }

    /**
     * An undamageable sand figure: blows from anyone but its owner are passed
     * to {@code listener} (tag 4 for projectile-type damage) instead of hurting
     * it. When {@code walks} is set it is steered along {@code walk} each
     * server tick, facing its direction and jumping when it bumps into a wall.
     */
    static final class Body extends SandFigureEntity {
        Struck listener;
        boolean walks;
        class_243 walk = class_243.field_1353;

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Blows from its owner, non-living sources, or other sand figures are ignored.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (by instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            if (source.method_48789(class_8103.field_42246)) tags |= 4;
            if (listener != null) listener.struck(le, tags);
            // Always reports no damage, so the body never takes harm.
            return false;
        }

        @Override
        public void method_5773() {
            // Resets life every tick, so the figure only goes away when removed explicitly.
            life = 1000000;
            if (walks && !method_37908().field_9236) {
                method_18800(walk.field_1352, method_18798().field_1351, walk.field_1350);
                if (walk.method_1027() > 0.0001) {
                    float yaw = (float) Math.toDegrees(Math.atan2(-walk.field_1352, walk.field_1350));
                    method_36456(yaw);
                    method_5847(yaw);
                    method_5636(yaw);
                }
                // Jumps only when blocked sideways while on the ground.
                if (field_5976 && method_24828()) method_6043();
            }
            super.method_5773();
        }

        @Override
        public boolean method_5747(float distance, float multiplier, class_1282 source) {
            // Fall damage is always refused.
            return false;
        }
    }

    static Body body(StandRuntime rt, class_243 at, int kind, float scale, boolean walks, Struck listener) {
        Body b = new Body(rt.level());
        b.setup(rt.p, kind, rt.kit.id);
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0.0F);
        // Standing bodies ignore gravity, and walking ones fall normally.
        b.method_5875(!walks);
        b.walks = walks;
        b.noSandDust = true;
        b.method_5648(true);
        b.method_5803(true);
        class_1324 a = b.method_5996(class_5134.field_47760);
        // Scale goes through the scale attribute when the entity has one.
        if (a != null) a.method_6192(scale);
        b.listener = listener;
        rt.level().method_8649(b);
        return b;
    }

    static void place(Body b, class_243 at, float yRot) {
        // A removed or missing body is left alone.
        if (b == null || b.method_31481()) return;
        b.method_5859(at.field_1352, at.field_1351, at.field_1350);
        b.method_36456(yRot);
        b.method_5847(yRot);
        b.method_5636(yRot);
    }

    static void remove(class_1297 b) {
        if (b != null && !b.method_31481()) b.method_31472();
    }
}
