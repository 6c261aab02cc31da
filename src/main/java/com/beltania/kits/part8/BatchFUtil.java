package com.beltania.kits.part8;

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

/** Local helpers for batch F. */
final class BatchFUtil {
    private BatchFUtil() {}

    // ---- generic ----

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    /**
     * Rounds up to whole seconds at 20 ticks per second, so 1 tick reads as 1 and 21 ticks as 2.
     * Zero or negative input gives 0.
     */
    static int wholeSecs(int ticks) {
        return Math.max(0, (ticks + 19) / 20);
    }

    /**
     * One decimal place with a fixed locale, so 30 ticks always reads "1.5s" and never "1,5s".
     * Negative input shows as "0.0s".
     */
    static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    /**
     * The message goes to the action bar. Non-player entities get nothing.
     */
    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /**
     * Only live players other than the user count as teammates, and only when the user is on a
     * team.
     */
    static boolean teammate(class_1309 user, class_1309 e) {
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /**
     * Sand figures never count as fighters, so targeting and hit logic skip them.
     */
    static boolean fighter(class_1309 e) {
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }

    /**
     * Requires the entity to be both not removed and alive. A dead entity that has not been
     * removed yet is not live.
     */
    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /** Best-scoring enemy fighter seen from {@code from} within {@code coneDeg} of {@code look}. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        // Lower scores are better. The score starts at the maximum, so any entity that qualifies
        // replaces it.
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            double dist = to.method_1033();
            // An entity whose center sits on the origin has no direction, and normalising it would
            // divide by zero, so it is skipped.
            if (to.method_1027() < 1e-6) continue;
            // The dot product is clamped to [-1, 1] because rounding could push it just outside,
            // and acos would then return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                    to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Each degree off-axis costs half a block. For example, a player 10 blocks away at 20
            // degrees scores 20, while a figure at the same spot scores 26.
            double score = ang * 0.5 + dist + (e instanceof class_1657 ? 0 : 6); // players over figures
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * Aims from the user's eyes along the current look direction.
     */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Teammate closest to the look direction within {@code range} and {@code coneDeg}. */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        // Starting at the cone limit means only allies strictly inside the cone can win. The
        // nearest angle wins, and distance does not matter.
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            // This is a cheap range check, measured to the player's position, before the angle and
            // line-of-sight work.
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                    to.method_1029().method_1026(rt.look().method_1029())))));
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) {
                bestAng = ang;
                best = o;
            }
        }
        return best;
    }

    /** Shave a move's remaining cooldown down to {@code ticks} without extending it. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // The cooldown is only ever lowered. A cooldown that is already shorter, or idle, is left
        // as it is.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Horizontal blocks-per-tick speed this tick. A runtime's move vector wins when set;
     *  otherwise the larger of the entity's velocity and its movement since last tick. */
    static double speedOf(class_1309 e) {
        // An explicit move vector stands for intended motion, so it wins over physics velocity
        // even when it is smaller.
        StandRuntime runtime = StandManager.get(e);
        if (runtime != null && runtime.moveVec != null) {
            return Math.sqrt(runtime.moveVec.field_1352 * runtime.moveVec.field_1352
                    + runtime.moveVec.field_1350 * runtime.moveVec.field_1350);
        }
        class_243 v = e.method_18798();
        double d = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        // Position delta against last tick's position. This catches motion that leaves velocity at
        // zero, such as teleports or being carried along.
        double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
                + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
        return Math.max(d, moved);
    }

    // ---- placement / knockback safety ----

    /** A block that must never be pushed onto: lava, fire, magma, campfires, berry bushes,
     *  cactus, powder snow. Water is not included. */
    static boolean hazard(class_2680 s) {
        // Checks fluid state instead of the block, so flowing lava and waterlogged states are
        // covered as well.
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    /** Solid at this block (has any collision). */
    static boolean solid(class_3218 level, class_2338 p) {
        // Any non-empty collision shape counts as solid, including slabs and fences.
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** True if nothing harmful is at foot or head level above {@code feet} and solid ground
     *  lies within four blocks below with nothing harmful on the way down. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // A small upward nudge keeps feet resting exactly on a block top from flooring into the
        // block below.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Within one block of the world bottom is treated as void and unsafe.
        if (at.method_10264() <= level.method_31607() + 1) return false; // void
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) { // look up to four blocks down for a floor
            class_2338 p = at.method_10087(dy);
            // The scan must not read below the world minimum.
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // The first collision found ends the scan, so a hazard lower down is never seen.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false; // no floor within reach -> a fall/drop would follow
    }

    /** Furthest distance (blocks, stepping 0.5) a mob at {@code from} can be pushed along
     *  horizontal {@code dir} and still stand safely (it steps up one block for low ledges).
     *  Returns a value <= {@code max}; 0 if even the first step is unsafe. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        // A vertical or zero direction, or a non-positive max, gives 0 before normalising.
        if (d.method_1027() < 1e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The epsilon lets max itself be tested despite float steps. For example, max 2.0 tests
        // 0.5, 1.0, 1.5 and 2.0.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            // step up one block if the forward block column is solid (ledge)
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                // Stopping at the first blocked or unsafe step means pushes never pass through an
                // obstacle to a safe spot beyond it.
                if (solid(level, up)) break;          // two-high wall: can't step up
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350); // stood on top of the ledge
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }

    /** {@code safeDistance} wrapper that also clamps so the resulting position is safe. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // The path is checked further than the push itself, to allow for overshoot. For example, 2
        // blocks gives a reach of 3.6.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // When the whole reach within half a block is clear, the requested distance is kept
        // unchanged.
        if (safe + 0.5 > reach) return blocks; // free to fly: no hazard in sight
        // back off a block so a marginal landing can't slide off the ledge
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Clamp a hit's {@code push} along {@code pushDir} (or away from its origin) so the
     *  target is never shoved into a hazard or off a drop. Call once on a hit being returned. */
    static Hit safe(Hit h) {
        // A hit with no push or no target passes through unchanged. The Hit is changed in place
        // and then returned.
        if (h.push > 0 && h.target != null) {
            // With no explicit direction, the push goes away from the hit origin.
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** A stand position near {@code want}: step onto a ledge one block up, sink up to 3
     *  blocks for a short drop, and reject anything unsafe. {@code null} if none. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Order matters: the step-up at +1 is tried first, then the same height, then drops of up
        // to 3. The first fit wins.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084())) continue;       // no room
            if (!solid(level, p.method_10074())) continue;                         // no floor here
            // land on the top face (handles slabs / partial blocks), then sanity-check it
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052),
                    want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** The floor height under {@code at} as found from half a block above it; {@code at}
     *  itself when no floor is found. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        // Probing half a block up lets a floor at or just above the point still be found.
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Floor point the user aims at within {@code range}; {@code fallback} blocks straight
     *  ahead when the ray hits no block. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 ray = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at;
        if (ray.method_17783() == class_239.class_240.field_1333) {
            // With no block hit, the fallback is measured from the feet along the flattened look,
            // so it stays level.
            at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback));
        } else {
            at = ray.method_17784();
        }
        // The nudge keeps a point lying on a surface from flooring into the block under it.
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /** Safe end point for sliding {@code e} toward {@code to}: as far as the ground allows,
     *  settled onto a stand position; the current position if none. */
    static class_243 safeSlide(class_1309 e, class_243 to) {
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538();
        class_243 d = to.method_1020(from);
        // Only horizontal distance is used. Height is applied later as a lift for standAt.
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double ok = safeDistance(level, from, d, len);
        // Nearly no safe travel means staying in place instead of settling on a nearby spot.
        if (ok <= 0.01) return from;
        class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok));
        // Upward travel raises the settle probe. Downward travel is ignored because standAt
        // already searches down.
        class_243 feet = standAt(level, want.method_1031(0, Math.max(0, d.field_1351), 0));
        return feet == null ? from : feet;
    }

    /** Put a living thing at {@code at} (players are repositioned with a connection teleport). */
    static void teleport(class_1309 e, class_243 at) {
        if (e instanceof class_3222 sp) {
            sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(),
                    sp.method_36455());
        } else {
            // For a non-player the position is set directly. After either branch, velocity and
            // fall distance are reset so no fall damage carries across the move.
            e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        }
        e.method_18799(class_243.field_1353);
        // Marks velocity as changed so that clients pick up the zeroed motion.
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** Turn a living entity's facing by {@code degrees} on the server (players via a
     *  position packet; others directly). */
    static void wrench(class_1309 e, float degrees) {
        float yaw = e.method_36454() + degrees;
        if (e instanceof class_3222 sp) {
            // The x, y, z and pitch flags make those values relative with zero change, so only the
            // yaw is taken as absolute.
            sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw, sp.method_36455(),
                    EnumSet.of(class_2709.field_12400, class_2709.field_12398, class_2709.field_12403));
        } else {
            e.method_36456(yaw);
            e.method_5847(yaw);
            e.method_5636(yaw);
        }
    }

    /** Apply a temporary movement-speed multiplier to a target, clamped to [-0.45, 0]. Reuses
     *  the modifier {@code id}: each call replaces it when the value changed, so calling it every
     *  tick lets the slow follow a changing amount and vanish once it reaches 0.
     *  No-op without a movement attribute. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attribute = e.method_5996(class_5134.field_23719);
        if (attribute == null) return;
        // The clamp keeps a slow to at most a 45% cut and never turns it into a boost. The
        // multiplier is applied to the total.
        double v = Math.max(-0.45, Math.min(0.0, amount));
        class_1322 cur = attribute.method_6199(id);
        // Skipping re-adding an equal modifier avoids a needless attribute update every tick.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.0001) return; // unchanged: avoid resync
        attribute.method_6200(id);
        // At a value of about 0 the modifier is removed and not re-added.
        if (v < -1.0e-4) {
            attribute.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
        }
    }

    /** Remove the slow modifier with this id (call when the ability ends or toggles off). */
    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attribute = e.method_5996(class_5134.field_23719);
        if (attribute != null) attribute.method_6200(id);
    }

    /** A cooldown a seal overrode: what the slot held before, and the until-tick the seal set. */
    static final class Seal {
        final StandRuntime ort;
        final Slot slot;
        final int prevUntil;
        final int prevTotal;
        final int setUntil;

        Seal(StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.ort = ort;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    /**
     * Pin a target's cooldowns on {@code slots} for up to {@code ticks}, as reduced by Status.
     * A cooldown already running longer is left alone. Each override is added to
     * {@code recorder} when it is not null. Returns the applied ticks, 0 when nothing applied.
     */
    static int seal(class_1309 target, int ticks, List<Seal> recorder, Slot... slots) {
        // A target with no stand has no cooldowns to seal.
        StandRuntime runtime = StandManager.get(target);
        if (runtime == null) return 0;
        int now = StandManager.now();
        // Status may shorten or cancel the seal. A result of 0 or less means nothing was applied.
        int t = Status.of(target).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            // Slots with no move in the kit are skipped.
            if (runtime.kit.move(s) == null) continue;
            int i = s.ordinal();
            if (runtime.cooldownLeft(s) < t) {
                // The previous state is captured before setCooldown overwrites it.
                Seal rec = new Seal(runtime, s, runtime.cooldownUntil[i],
                        runtime.cooldownTotal[i], now + t);
                runtime.setCooldown(s, t);
                if (recorder != null) recorder.add(rec);
            }
        }
        return t;
    }

    /** Restore a seal only if nothing else has set that same slot in the meantime. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            // The seal is skipped for a missing or disconnected player, and also when the stand
            // changed since the seal.
            if (s.ort.p == null || s.ort.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.ort.p);
            if (cur != s.ort) continue;
            int i = s.slot.ordinal();
            // A matching until-tick shows the seal's own value is still in place. Any other write
            // wins.
            if (cur.cooldownUntil[i] != s.setUntil) continue; // something else already moved it
            // An old cooldown that has already passed becomes now, meaning ready. The total is
            // kept at 1 or more, which suggests it is used as a divisor.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // Every record is dropped, including skipped ones, so each seal is restored at most once.
        seals.clear();
    }

    // ---- hand-moved projectiles ----

    /** A gravity-free projectile of the user, placed at {@code at} and moved by hand. */
    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0f, 0);
        p.setState(2);
        // A very long life means the projectile only goes away through removeFlier.
        p.life = 100000;
        p.method_5875(true); // no gravity: positioned by hand
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        if (size != 1f) p.size(size);
        rt.level().method_8649(p);
        return p;
    }

    static void moveFlier(StandProjectileEntity p, class_243 at) {
        if (p == null || p.method_31481()) return;
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeFlier(StandProjectileEntity p) {
        if (p == null || p.method_31481()) return;
        p.method_31472();
    }

    // ---- collision ----

    /** First non-teammate whose body meets the segment {@code from}→{@code to}, skipping
     *  the ids in {@code skip} and the user's own figures. */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius, Set<Integer> skip) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1e-4) return null;
        // The first entity in capsule order is returned, which need not be the nearest.
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            if (teammate(rt.p, e) || (skip != null && skip.contains(e.method_5628()))) continue;
            // The user's own figures do not block the sweep, but other players' figures do.
            if (e instanceof SandFigureEntity f && f.ownerId() == rt.p.method_5628()) continue;
            return e;
        }
        return null;
    }

    /** Block the segment {@code from}→{@code to} strikes first (null if clear). */
    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1e-4) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    // ---- other-viewer broadcasts ----

    /** Show a tag on {@code on} to every other player within 48 blocks. */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            // Compared as squared distance, 48 squared = 2304, so no square root is needed.
            if (p == on || p.method_5858(on) >= 48 * 48) continue;
            Tags.showTo(p, on, key, text, color, ticks);
        }
    }

    static void clearOthers(class_1309 on, String key) {
        // Empty text with 0 ticks clears the tag.
        showOthers(on, key, "", 0, 0);
    }

    // ---- client cues ----

    /** A cue for one viewer; no-op unless {@code viewer} is a connected player. */
    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        if (viewer instanceof class_3222 sp && !sp.method_14239())
            Net.cue(sp, kind, x, y, z, entityId);
    }

    /** A prompt cue carrying its duration in ticks, the prompt id and a number. */
    static void prompt(class_1309 viewer, int id, int ticks, double num) {
        // Cue 947 packs its fields into coordinate slots: x holds ticks, y holds the id and z
        // holds the number.
        cue(viewer, 947, ticks, id, num, -1);
    }

    static void clearPrompt(class_1309 viewer, int id) {
        prompt(viewer, id, 0, 0);
    }

    /** A screen cue of {@code kind} aimed at the viewer itself. */
    static void screen(class_1309 viewer, int kind, int ticks, double y, double z) {
        cue(viewer, kind, ticks, y, z, viewer.method_5628());
    }

    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) if (p.method_19538().method_1025(at) <= r * r)
            Net.cue(p, kind, x, y, z, entityId);
    }

    // ---- bodies: sand figures that can walk ----

    /** A sand figure that never takes damage, hands each hit to its listener and, when it
     *  walks, holds a set horizontal velocity, faces it and hops over obstacles. */
    static final class Body extends SandFigureEntity {
        Struck listener;
        boolean walks;
        class_243 walk = class_243.field_1353; // horizontal velocity held while walking

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Always returns false, so the figure never takes damage. A hit only reaches the
            // listener on the server.
            if (method_37908().field_9236 || this.method_31481()) return false;
            class_1297 by = source.method_5529();
            // Only living attackers other than the owner pass. Hits with no attacker, such as the
            // environment, are ignored.
            if (!(by instanceof class_1309 le && by.method_5628() != this.ownerId())) return false;
            if (by instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            if (source.method_48789(class_8103.field_42246)) tags |= 4;
            if (listener != null) listener.struck(le, tags);
            return false; // the listener decides the reaction — the dummy itself never dies
        }

        @Override
        public void method_5773() {
            // Life is refreshed every tick, so the body never expires by age.
            this.life = 1_000_000;
            if (walks && !method_37908().field_9236) {
                // Vertical velocity is kept so that gravity and jumps still work.
                this.method_18800(this.walk.field_1352, this.method_18798().field_1351, this.walk.field_1350);
                if (this.walk.method_1027() > 1.0e-4) {
                    // Minecraft yaw is measured from +Z, so atan2 uses -x and z. For example,
                    // walking toward +X gives -90.
                    float yaw = (float) Math.toDegrees(Math.atan2(-this.walk.field_1352, this.walk.field_1350));
                    this.method_36456(yaw); // face the walk direction
                    this.method_5847(yaw);
                    this.method_5636(yaw);
                }
                // Jumps when blocked horizontally while on the ground, which is enough to clear
                // one-block steps.
                if (this.field_5976 && this.method_24828()) this.method_6043();
            }
            super.method_5773();
        }

        @Override
        public boolean method_5747(float distance, float multiplier, class_1282 source) {
            // Returning false means fall damage never applies.
            return false;
        }
    }

    /** Receives each hit on a {@link Body}: the attacker and damage tags (4 = explosion). */
    interface Struck {
        void struck(class_1309 attacker, int tags);
    }

    /** Spawn a body for the user at {@code at}; walkers keep gravity, the rest float in place. */
    static Body body(StandRuntime rt, class_243 at, int kind, float scale, boolean walks, Struck listener) {
        Body b = new Body(rt.level());
        b.setup(rt.p, kind, rt.kit.id);
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0f);
        // Gravity is on only for walkers. Non-walkers stay at their spawn height.
        b.method_5875(!walks); // non-walkers hang in place
        b.walks = walks;
        b.noSandDust = true;
        b.method_5648(true);
        b.method_5803(true);
        class_1324 attribute = b.method_5996(class_5134.field_47760);
        // The scale is set as the base value of the scale attribute.
        if (attribute != null) attribute.method_6192(scale);
        b.listener = listener;
        rt.level().method_8649(b);
        return b;
    }

    /** Set a body's position and yaw; no-op once it is removed. */
    static void place(Body b, class_243 at, float yRot) {
        if (b == null || b.method_31481()) return;
        b.method_5859(at.field_1352, at.field_1351, at.field_1350);
        b.method_36456(yRot);
        b.method_5847(yRot);
        b.method_5636(yRot);
    }

    static void remove(class_1297 b) {
        if (b == null || b.method_31481()) return;
        b.method_31472();
    }
}
