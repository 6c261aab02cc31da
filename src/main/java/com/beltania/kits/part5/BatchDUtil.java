package com.beltania.kits.part5;

import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Payloads;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_6880;

/** Shared helpers for the batch D kits. */
final class BatchDUtil {
    private BatchDUtil() {}

    /** Best target inside a forward cone. Score = angular error + distance, players
     *  preferred, sand figures ignored; with {@code needSight} a line-of-sight ray keeps a
     *  finisher from sniping through walls. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg, boolean needSight) {
        // Aim from the eye so the angle and distance match the view.
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e instanceof SandFigureEntity) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] so acos never gets a value pushed out of range
            // by rounding, which would give NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg) continue;
            if (needSight && !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Half a block per degree of error, plus 6 for non-players. The weights match
            // BatchCTools.findTarget.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static StandRuntime runtime(class_1309 e) { return e == null ? null : StandManager.get(e); }

    /**
     * Unlike BatchCTools.alive, spectators are not excluded, and the argument order is reversed.
     */
    static boolean alive(class_1309 e, StandRuntime rt) {
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908();
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Never SHORTEN a cooldown — only ever push it out. */
    static void extendCooldown(StandRuntime rt, Slot slot, int ticks) {
        // A longer existing cooldown is kept.
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    /** Send the fighter's player the target's current cooldowns. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime ort = runtime(target);
        if (ort == null) return;
        // One entry per slot in Slot.VALUES order. The client reads them by that index.
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        // Targets without a stand send nothing.
        ServerPlayNetworking.send(rt.p, new Payloads.Intel(target.method_5628(), ort.kit.id, left, ticks));
    }

    /**
     * 20 ticks make one second, so 30 ticks prints "1.5s". Negative values print "0.0s".
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    /** A cooldown-seal rollback record: remembers the slot's PRIOR lockout AND what we
     *  stamped, so the release can roll back exactly — but only if the slot still ends
     *  exactly where we left it (no one else re-stamped it). */
    static final class Seal {
        final class_1657 owner; final StandRuntime ort;
        final Slot slot; final int prevUntil, prevTotal, setUntil;
        Seal(class_1657 o, StandRuntime r, Slot s, int pu, int pt, int st) {
            owner = o; ort = r; slot = s; prevUntil = pu; prevTotal = pt; setUntil = st;
        }
    }

    /** Seal the given slots on a stand fighter for {@code ticks} (as reduced by its Status),
     *  only on slots NOT already locked longer; records go to {@code out} if given.
     *  Returns the applied duration, or 0 when nothing was sealed. */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        var ort = runtime(target);
        if (ort == null) return 0;
        int now = StandManager.now();
        // The duration is scaled by the owner's Status before use. A fully resisted seal returns 0
        // and changes no slot.
        int t = Status.of(ort.p).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            if (ort.kit.move(s) == null) continue;
            int i = s.ordinal();
            if (ort.cooldownLeft(s) < t) {                // free or shorter: safe to stamp
                Seal rec = new Seal(ort.p, ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
                ort.setCooldown(s, t);
                // Slots are stamped even when out is null; they simply can't be rolled back then.
                if (out != null) out.add(rec);
            }
        }
        return t;
    }

    /** Release seals, rolling back only the slots nobody else re-stamped. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal e = seals.get(k);
            var cur = StandManager.get(e.owner);
            if (cur == null || cur != e.ort) continue;
            int i = e.slot.ordinal();
            if (cur.cooldownUntil[i] != e.setUntil) continue;   // re-stamped by someone -> their CD stays
            // The slot is restored to its earlier lockout, but never to a time already past.
            cur.cooldownUntil[i] = Math.max(now, e.prevUntil);
            // A total below 1 is raised to 1.
            cur.cooldownTotal[i] = Math.max(1, e.prevTotal);
        }
        seals.clear();
    }

    /** Release one owner's seals within a shared list. */
    static void unsealOf(List<Seal> seals, class_1309 who) {
        // Matching is by identity on the owner player.
        List<Seal> mine = new ArrayList<>();
        for (Seal e : seals) if (e.owner == who) mine.add(e);
        // Removing first keeps the other owners' seals in the shared list, since unseal clears
        // only its own argument.
        seals.removeAll(mine); unseal(mine);
    }

    /** (Re)set a named multiplicative attribute modifier idempotently — same id = replace,
     *  so re-stamping never stacks, and amount ~0 clears it. */
    static void modifier(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount) {
        if (e == null) return;
        class_1324 inst = e.method_5996(attr);
        if (inst == null) return;
        class_1322 cur = inst.method_6199(id);
        // An amount near zero means clear: remove if present, never add.
        if (Math.abs(amount) < 1.0E-4) { if (cur != null) inst.method_6200(id); return; }
        // The tolerance here is 1e-3, looser than setMod's 1e-4.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0E-3) return;   // already correct
        inst.method_6200(id);
        inst.method_26835(new class_1322(id, amount, class_1322.class_1323.field_6331));
    }

    /** True if, looking down up to four cells from {@code feet}, a block with collision or
     *  water is reached before any lava, fire or other hazard, and before the world floor. */
    static boolean safeGround(class_3218 level, class_243 feet) {
        // The 0.2 lift puts feet resting on a surface in the air cell above it.
        class_2338 c = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.2, feet.field_1350);
        If: {
            // Below the world floor there is nothing to land on.
            if (c.method_10264() < level.method_31607()) break If;
            // Four cells from the feet cell down are checked (d=0..3), one fewer than safeAt.
            for (int d = 0; d <= 3; d++) {
                class_2338 u = c.method_10087(d);
                if (u.method_10264() < level.method_31607()) break If;
                class_2680 s = level.method_8320(u);
                if (s.method_27852(class_2246.field_10164) || s.method_26164(class_3481.field_21952)
                        || s.method_27852(class_2246.field_10092) || s.method_27852(class_2246.field_17350)
                        || s.method_27852(class_2246.field_23860)
                        || level.method_8316(u).method_15767(class_3486.field_15518)) break If;
                // A solid block is checked before water, so a waterlogged solid block counts as
                // ground.
                if (!s.method_26220(level, u).method_1110()) return true;
                if (level.method_8316(u).method_15767(class_3486.field_15517)) return true;
            }
        }
        return false;
    }

    /** True if every half-block step along the straight path {@code from}→{@code to} is safe
     *  ground too — a target may not be pulled over a hazard or an open drop. */
    static boolean safePath(class_3218 level, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        // One sample per half block, at least one. A 3-block pull checks 6 points, and the start
        // itself is not checked.
        int steps = Math.max(1, (int) Math.ceil(d.method_1033() * 2));
        for (int i = 1; i <= steps; i++)
            if (!safeGround(level, from.method_1019(d.method_1021((double) i / steps)))) return false;
        return true;
    }

    /** Move an entity and reset its fall distance. */
    static void place(class_1309 e, class_243 to) {
        if (e instanceof class_3222 sp)
            sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        // Fall distance is reset so the move does not carry a pending fall into damage.
        e.field_6017 = 0f;
    }

    /** First block surface straight down from 1.2 above {@code pos} (within 6 blocks).
     *  Returns pos unchanged when nothing is hit. */
    static class_243 onGround(StandRuntime rt, class_243 pos) {
        // The ray starts 1.2 up so a pos slightly inside the floor still finds its top surface.
        class_243 g = Hitbox.blockHit(rt.level(), pos.method_1031(0, 1.2, 0), new class_243(0, -1, 0), 6, rt.p);
        return g != null ? g : pos;
    }

    /**
     * A 0.6-wide, 1.25-tall body box, lifted 0.05 off the floor, must be free of collisions.
     */
    static boolean fits(class_3218 level, class_243 feet) {
        return level.method_18026(new class_238(feet.field_1352 - 0.3, feet.field_1351 + 0.05, feet.field_1350 - 0.3,
                                                feet.field_1352 + 0.3, feet.field_1351 + 1.3, feet.field_1350 + 0.3));
    }

    /** Snap {@code pos} onto the floor below it (within 6.5 blocks) if a body fits there;
     *  otherwise keep pos. */
    static class_243 groundBelow(StandRuntime rt, class_243 pos) {
        // The ray starts 0.5 up, and a floor spot where the body box does not fit is rejected.
        class_243 g = Hitbox.blockHit(rt.level(), pos.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 6.5, rt.p);
        return (g != null && fits(rt.level(), g)) ? g : pos;
    }

    /** One horizontal step along {@code delta}: tries the full step, then each axis alone
     *  (sliding along walls), each flat or with a one-block hop, and settles the result with
     *  {@link #groundBelow}. Returns pos when nothing fits. */
    static class_243 walk(StandRuntime rt, class_243 pos, class_243 delta) {
        class_3218 level = rt.level();
        // Full diagonal, then X only, then Z only, so a blocked diagonal still slides along a
        // wall.
        for (class_243 d : new class_243[] { delta, new class_243(delta.field_1352, 0, 0), new class_243(0, 0, delta.field_1350) }) {
            if (d.method_1027() < 1.0E-6) continue;
            class_243 to = pos.method_1031(d.field_1352, 0, d.field_1350);        // flat first: one wall-slide pass
            // The halfway point is also checked so a thin wall between pos and to is not stepped
            // through.
            if (fits(level, to) && fits(level, pos.method_1031(d.field_1352 * 0.5, 0, d.field_1350 * 0.5))) return groundBelow(rt, to);
            class_243 up = to.method_1031(0, 1, 0);             // one-block hop
            // The hop needs headroom above pos and room at the raised target.
            if (fits(level, pos.method_1031(0, 1, 0)) && fits(level, up)) return groundBelow(rt, up);
        }
        return pos;
    }

    /** Pull {@code e} horizontally toward {@code dest} at {@code speed} with vertical
     *  {@code lift}, only if the path there is safe ground. Grants 40 ticks of no fall damage.
     *  Returns false when already close or the path is unsafe. */
    static boolean safePull(class_3218 level, class_1309 e, class_243 dest, double speed, double lift) {
        class_243 from = e.method_19538();
        // Vertical distance is ignored, so only the horizontal gap decides.
        class_243 d = new class_243(dest.field_1352 - from.field_1352, 0.0, dest.field_1350 - from.field_1350);
        // 0.04 is the squared length, so targets within 0.2 blocks horizontally are not pulled.
        if (d.method_1027() < 0.04) return false;
        // The path is tested at the target's current height, not dest's.
        if (!safePath(level, from, new class_243(dest.field_1352, from.field_1351, dest.field_1350))) return false;
        class_243 v = d.method_1029().method_1021(speed);
        e.method_18800(v.field_1352, lift, v.field_1350);
        // Setting this flag makes the server send the new velocity to the client.
        e.field_6037 = true;
        // 40 ticks is two seconds, which covers the landing after the lift.
        Status.of(e).noFallUntil = StandManager.now() + 40;
        return true;
    }
}
