package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Payloads;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3489;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;

/** Small shared helpers for the batch C kits so the kits read as the moves they are. */
final class BatchCUtil {

    private BatchCUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /**
     * Negative tick counts print as 0.0s; 20 ticks make one second, so 30 ticks reads "1.5s".
     */
    static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    // ---- messages ----

    static void tell(class_1309 e, String msg) {
        // Only server players get the text, shown on the action bar; any other entity is silently
        // skipped.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    // ---- runtimes ----

    static StandRuntime runtime(class_1309 e) { return e == null ? null : StandManager.get(e); }

    static boolean alive(StandRuntime rt, class_1309 e) {
        // Also requires the same level as the runtime's player, so a target that changed dimension
        // counts as gone.
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908();
    }

    static boolean teammate(class_1309 user, class_1309 e) {
        // A user with no team has no teammates; the user is never their own teammate.
        return e != user && e.method_5805() && user.method_5781() != null && user.method_5722(e);
    }

    /** A fighter, not summoned set dressing. */
    static boolean fighter(class_1309 e) { return !(e instanceof SandFigureEntity); }

    // ---- targeting ----

    /**
     * Best non-teammate fighter in a forward cone with line of sight, or null. Scored by angle plus
     * distance plus a bias toward players.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 c : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, c) || !fighter(c)) continue;
            class_243 to = c.method_5829().method_1005().method_1020(from);
            // Skips a candidate centred on the origin point, whose direction cannot be normalised.
            if (to.method_1027() < 1e-6) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it just outside and
            // acos would return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, c.method_5829().method_1005(), rt.p)) continue;
            // Lower is better: each degree off-axis weighs half a block, and non-players pay a
            // flat 6 blocks, so a player at 10 blocks and 20 degrees (score 20) beats a mob at 5
            // blocks and 10 degrees (score 16)? No: 16 wins; the bias only decides close calls.
            double score = ang * 0.5 + to.method_1033() + (c instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = c; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Enemy intel packet: remaining cooldown of every slot of the target's kit, sent to the user. */
    static void intel(StandRuntime rt, class_1309 e, int ticks) {
        StandRuntime ort = runtime(e);
        if (ort == null) return;
        // One entry per slot in Slot.VALUES order, so the receiver can index by slot ordinal.
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        ServerPlayNetworking.send(rt.p,
            new Payloads.Intel(e.method_5628(), ort.kit.id, left, ticks));
    }

    // ---- next-move payoff ----

    /** Cap one cooldown at the given number of ticks; never lengthens it. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only shortens: a cooldown already at or below the cap is left alone.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    // ---- particles ----

    static void particles(class_3218 world, class_2394 p, class_243 at, int n, double spread, double speed) {
        world.method_14199(p, at.field_1352, at.field_1351, at.field_1350, n, spread, spread, spread, speed);
    }

    static void ring(class_3218 world, class_2394 p, class_243 center, double radius, int n) {
        for (int i = 0; i < n; i++) {
            // Points are evenly spaced on a horizontal circle at the centre's height; n of 0 draws
            // nothing.
            double a = (Math.PI * 2 * i) / n;
            world.method_14199(p, center.field_1352 + Math.cos(a) * radius, center.field_1351, center.field_1350 + Math.sin(a) * radius,
                1, 0.02, 0.02, 0.02, 0);
        }
    }

    // ---- world safety ----

    /** Blocks and fluids that void a safe spot. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
            || s.method_26164(class_3481.field_21952)
            || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
            || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
            || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 pos) {
        return !level.method_8320(pos).method_26220(level, pos).method_1110();
    }

    /**
     * A safe spot has no hazard at feet or head level and solid floor within four blocks below,
     * with no hazard in between.
     */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Spots at or just above the world floor are never safe.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // A drop deeper than 4 blocks is a fall, not a walk off a curb.
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            // A floor search that leaves the world bottom counts as no floor.
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true; // floor found 1..4 below
        }
        return false;
    }

    /**
     * Farthest distance along {@code dir} (horizontal), in half-block steps, where every step is a
     * safe spot, allowing a one-block step up.
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 horiz = new class_243(dir.field_1352, 0, dir.field_1350);
        // Straight up or down, or a non-positive max, gives 0 rather than dividing by a zero
        // length.
        if (horiz.method_1027() < 1e-6 || max <= 0) return 0;
        horiz = horiz.method_1029();
        double ok = 0;
        // The epsilon lets max itself be tested despite floating-point drift in the half-block
        // steps.
        for (double d = 0.5; d <= max + 1e-6; d += 0.5) {
            class_243 p = from.method_1019(horiz.method_1021(d));
            // stepping up a ledge is fine; we probe from wherever the entity would actually stand
            class_2338 feetB = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            class_243 probe = p;
            if (solid(level, feetB)) {
                // the block we walked into: allow one step up, anything taller is a wall
                if (!solid(level, feetB.method_10084())) probe = new class_243(p.field_1352, feetB.method_10084().method_10264(), p.field_1350);
                else break;
            }
            if (!safeAt(level, probe)) break;
            ok = d;
        }
        // Returns the last safe step, so the first unsafe step ends the walk even if later ones
        // are safe.
        return Math.min(ok, max);
    }

    /**
     * Horizontal cap for a forced push: how far the entity may be moved along {@code dir} without
     * being carried off safe ground.
     */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // probe a touch past the intended end point so a run-up still recognises the far floor
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // Safe is a multiple of 0.5, so this is true only when the last probed step was safe.
        if (safe + 0.5 > reach) return blocks; // every probed step was safe: the full push is allowed
        // Inverts the reach formula with a block of margin: safe 4.0 gives (4 - 1) / 1.3, about
        // 2.3 blocks.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** The floor under a point, or the point itself if no floor is found. */
    static class_243 floor(class_3218 level, class_243 at) {
        // Searching from half a block up lets a point slightly inside the floor still find it.
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /**
     * Where the crosshair block is, or a point {@code fallback} blocks ahead on a miss, snapped down
     * to the floor under it.
     */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 hit = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = hit.method_17783() == class_239.class_240.field_1333
            ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback))
            : hit.method_17784();
        // The small lift keeps a hit on the top face from snapping to the block below.
        return floor(rt.level(), at.method_1031(0, 0.05, 0));
    }

    /** How high the entity stands over the floor beneath it; 99 if no floor is found. */
    static double aboveFloor(class_1309 e) {
        // Entities in a non-server level are treated as grounded.
        if (!(e.method_37908() instanceof class_3218 level)) return 0;
        double y = SceneDressing.floorY(level, e.method_23317(), e.method_23318() + 0.2, e.method_23321());
        return Double.isNaN(y) ? 99 : (e.method_23318() - y);
    }

    /** Apply/refresh a named attribute modifier. */
    static void setMod(class_1309 e, class_6880<class_1320> attr, class_2960 key, double amount, class_1322.class_1323 op) {
        class_1324 inst = e.method_5996(attr);
        if (inst == null) return;
        class_1322 cur = inst.method_6199(key);
        // An equal amount is left in place so refreshing each tick does not churn the modifier.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0E-4) return;
        // The old modifier must be removed first; the same key cannot be added twice.
        inst.method_6200(key);
        inst.method_26835(new class_1322(key, amount, op));
    }

    static void clearMod(class_1309 e, class_6880<class_1320> attr, class_2960 key) {
        class_1324 inst = e.method_5996(attr);
        if (inst != null) inst.method_6200(key);
    }

    static void slow(class_1309 e, class_2960 key, double frac) {
        // The slow is floored at -0.45, so no key removes more than 45 percent of base speed.
        setMod(e, class_5134.field_23719, key, Math.max(-0.45, frac), class_1322.class_1323.field_6331);
    }

    // ---- move seal: stretch their cooldowns, give back EXACTLY what was stretched ----

    static final class Seal {
        final class_1657 owner; final StandRuntime ort; final Slot slot;
        /**
         * prevUntil and prevTotal are what unseal restores; setUntil is the until value this seal
         * wrote.
         */
        final int prevUntil, prevTotal, setUntil; // setUntil lets us know if anyone else touched it
        Seal(class_1657 owner, StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.owner = owner; this.ort = ort; this.slot = slot;
            this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }

    /** Stretch the given slots' cooldowns; returns how long this pass sealed (0 = nothing sealed). */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime ort = runtime(target);
        if (ort == null) return 0;
        int now = StandManager.now();
        int t = Status.of(ort.p).sealTicks(now, ticks);
        // Status may shorten or refuse the seal; the returned length is the actual one used.
        if (t <= 0) return 0;                   // the target cannot be sealed right now
        for (Slot s : slots) {
            if (s == null) continue;
            if (ort.kit.move(s) == null) continue; // the kit has no move in this slot
            int i = s.ordinal();
            // Only slots with less time left than the seal are stretched and recorded, so unseal
            // never touches the rest.
            if (ort.cooldownLeft(s) < t) {      // never touch a lock that is already longer
                out.add(new Seal(ort.p, ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t));
                ort.setCooldown(s, t);
            }
        }
        return t;
    }

    /** Give back the sealed cooldowns, restoring their previous values. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            StandRuntime cur = StandManager.get(s.owner);
            // Skips targets whose runtime was replaced, for example by a kit change, so stale
            // arrays are never written.
            if (cur == null || cur != s.ort) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue; // a later move owns this lock now, not us
            // A previous cooldown that has already expired restores as ready now rather than in
            // the past.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            // The total is kept at least 1, so anything dividing by it stays defined.
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        seals.clear();
    }

    /** Forget seals whose window ran out naturally (the cooldown is no longer ours to restore). */
    static void prune(List<Seal> seals) {
        int now = StandManager.now();
        // Once the sealed window ends, the entry is dropped without restoring anything.
        seals.removeIf(s -> now >= s.setUntil);
    }

    /** Upper-case move name for a slot, "" if the kit has no move there. */
    static String moveName(StandRuntime ort, Slot slot) {
        return (ort == null || ort.kit.move(slot) == null) ? "" : ort.kit.move(slot).name.toUpperCase(java.util.Locale.ROOT);
    }

    // ---- hurtboxes ----

    interface Struck { void struck(class_1309 target, int tagA); }

    /**
     * Invisible figure that reports valid hits from living attackers to a listener, with tags
     * describing the hit, and never takes damage itself.
     */
    static class Hurtbox extends SandFigureEntity {
        Struck listener;
        Hurtbox(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }
        @Override public boolean method_5643(class_1282 source, float amount) {
            // Only the server reports hits, and a removed box reports none.
            if (this.method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Hits from the box's owner and non-living sources are ignored.
            if (!(by instanceof class_1309 atk) || by.method_5628() == ownerId()) return false;
            if (by instanceof SandFigureEntity) return false; // figures do not count as attackers
            if (!Hitbox.valid(atk, this)) return false;
            int tagA = 0;
            if (source.method_48789(class_8103.field_42246)) tagA |= 0b100;
            // Bit 0b010 marks a hit whose direct source differs from the attacker, such as a
            // projectile.
            if (source.method_5526() != atk) tagA |= 0b010;       // ranged / projectile
            if (source.method_5526() == atk) {
                class_1799 held = atk.method_6047();
                if (held.method_31573(class_3489.field_42611) || held.method_31573(class_3489.field_42612))
                    tagA |= 0b100_0000_0000;                    // direct hit with a tagged held tool
            }
            if (listener != null) listener.struck(atk, tagA);
            // Always false, so the box never takes damage or dies from hits.
            return false;                                       // the hurtbox only listens
        }
        /**
         * Life is reset every tick so the figure never expires on its own; only removeHurtbox ends
         * it.
         */
        @Override public void method_5773() { life = 1_000_000; super.method_5773(); }
    }

    static Hurtbox hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Hurtbox box = new Hurtbox(rt.level());
        box.setup(rt.p, 2, "");
        box.noSandDust = true;
        box.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
        box.method_5875(true);
        box.method_5648(true);
        box.method_5803(true);
        class_1324 sc = box.method_5996(class_5134.field_47760);
        // The scale attribute resizes the hit area; a missing attribute leaves default size.
        if (sc != null) sc.method_6192(scale);
        box.listener = listener;
        rt.level().method_8649(box);
        return box;
    }

    static void removeHurtbox(SandFigureEntity box) {
        if (box != null && !box.method_31481()) box.method_31472();
    }
}
