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
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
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

/**
 * Shared helpers for the part-8 batch G scripts: timed state fields, targeting, movement
 * safety (never shove anyone into the void), and cooldown shorteners. Everything here
 * operates on StandRuntime / any LivingEntity user.
 */
final class BatchGUtil {
    private BatchGUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    // ----- timed-field readouts -----
    /** Whole seconds for a GUI timer (rounded up, never "0s" while a field still lives). */
    static int wholeSecs(int ticks) { return Math.max(0, (ticks + 19) / 20); }
    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server locale; 30 ticks prints
     * "1.5s".
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    // ----- chat -----
    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    // ----- targeting -----
    /** Same team as {@code user}? Only players count. */
    static boolean teammate(class_1309 user, class_1309 e) {
        return e instanceof class_1657 && e != user && e.method_5805() && user.method_5781() != null && user.method_5722(e);
    }
    /** A fighter (not a sand figure, not dead). */
    static boolean fighter(class_1309 e) {
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }
    static boolean live(class_1297 e) { return e != null && !e.method_31481() && e.method_5805(); }
    /** A valid enemy for a binding/control effect: alive, a fighter, not their own user, not a teammate. */
    static boolean enemy(class_1309 user, class_1309 e) {
        return e != user && fighter(e) && !teammate(user, e);
    }
    /** Best enemy inside a cone and in sight: smallest angle plus distance wins, players preferred over mobs. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Skips a target whose centre coincides with the origin, since normalizing a zero
            // vector has no direction.
            if (to.method_1027() < 1.0e-6) continue;
            // The dot product is clamped to [-1, 1] first, because rounding can push it just
            // outside and acos would return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Half a point per degree plus one per block, with a 6-point penalty for non-players:
            // a mob 2 blocks off at 10 degrees scores 13 and loses to a player 8 blocks off at 10
            // degrees, who scores 13 minus nothing but 5 more blocks... that player scores 13 too,
            // so the earlier one in the list wins ties.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    // ----- cooldown shorteners (only ever shorten) -----
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only lowers a cooldown; a cooldown already at or under the given ticks is left as it is.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    // ---------------------------------------------------------------- movement safety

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
    /** Feet position is safe to stand in: solid ground, no hazard at feet or head, not over the void. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Refuses the lowest two layers above the world bottom, so a spot counts as over the void
        // before the floor search runs.
        if (at.method_10264() <= level.method_31607() + 1) return false;              // over the void
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // floor within a few blocks below the feet block
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }
    /**
     * How far you can travel from {@code from} along {@code dir} (horizontal) without leaving safe
     * ground (no hazard, no void, at most a one-block step up). Returns the safe distance (<= max).
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Samples every half block out to max, with a small epsilon so that max itself is still
        // tested; it stops at the first unsafe sample, so a gap cannot be jumped.
        for (double s = 0.5; s <= max + 1.0e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            // step up a block allowance, but otherwise stay level / downhill
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                // try stepping up one block
                class_2338 up = head.method_10084();
                // A wall two blocks high ends the path, since only a one-block step up is allowed.
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }
    /**
     * Clamp a push onto {@code e} so the ENTIRE path stays on safe ground:
     * if the knock would carry them off a ledge / into a hole / the void, shorten it to the safe
     * distance. Returns the same strength when the path is fully safe.
     */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // For a push of 2 the path checked is 2 * 1.3 + 1 = 3.6 blocks.
        double travel = blocks * 1.3 + 1.0;     // ~1.3 blocks per unit of push, plus one block
        double safe = safeDistance(level, e.method_19538(), dir, travel);
        // The half-block slack covers the sampling grid, because the safe distance only ever lands
        // on multiples of 0.5.
        if (safe + 0.5 > travel) return blocks;
        // This reverses the travel formula without the extra block. For example, 2.5 safe blocks
        // gives (2.5 - 1) / 1.3, about 1.15, and anything under 1 safe block gives 0.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }
    /** Shorten a Hit's knockback to the edge-safe distance. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            // With no explicit push direction, the push runs away from the hit origin.
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /**
     * Find a standable feet position at {@code want} (one above down to 3 below), solid ground
     * under, clear feet/head, no hazard. Null if none.
     */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Tries one block above first and then works down, so the highest standable spot wins.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084())) continue;
            if (solid(level, p.method_10074())) {
                class_265 floor = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
                class_243 feet = new class_243(want.field_1352,
                        p.method_10074().method_10264() + floor.method_1105(class_2350.class_2351.field_11052), want.field_1350);
                if (safeAt(level, feet)) return feet;
            }
        }
        return null;
    }
    /** Snap a position down onto the floor below it; unchanged when no floor is found. */
    static class_243 floor(class_3218 level, class_243 at) {
        // The search starts half a block up so a point resting on the floor surface still finds
        // that floor; a NaN result means no floor.
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }
    /**
     * Floor point the user aims at, at most {@code range} away; on a miss, {@code fallback}
     * blocks ahead along the flat look.
     */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        // A hit beyond range, or a fallback longer than range, is pulled back along the same
        // direction to exactly range.
        if (at.method_1022(rt.p.method_19538()) > range)
            at = rt.p.method_19538().method_1019(at.method_1020(rt.p.method_19538()).method_1029().method_1021(range));
        return floor(rt.level(), at.method_1031(0, 0.05, 0));
    }
    /** How far toward {@code to} an entity can slide on safe ground; its own position when nowhere. */
    static class_243 safeSlideTarget(class_1309 e, class_243 to) {
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538();
        class_243 d = to.method_1020(from);
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double ok = safeDistance(level, from, d, len);
        // Hardly any safe room means the entity stays where it is rather than being moved a
        // sliver.
        if (ok <= 0.01) return from;
        class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok));
        // A target above the entity raises the search height so a step up toward it can be found.
        class_243 feet = standAt(level, want.method_1031(0, Math.max(0, d.field_1351), 0));
        return feet == null ? from : feet;
    }
    /** Put an entity at a position (players through their connection). */
    static void teleport(class_1309 e, class_243 at) {
        // Players are moved through their connection so the client accepts the new position; yaw
        // and pitch are kept.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        e.method_18799(class_243.field_1353);
        // Zeroing motion and fall distance stops a teleport from carrying old momentum or from
        // dealing fall damage.
        e.field_6037 = true;
        e.field_6017 = 0;
    }
    /**
     * Rotate {@code e}'s view by {@code degrees} (yaw only). Players get the new yaw through a
     * position packet from their connection; other entities just get new yaw.
     */
    static void wrench(class_1309 e, float degrees) {
        float yaw = e.method_36454() + degrees;
        if (e instanceof class_3222 sp) {
            sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw, sp.method_36455(),
                    EnumSet.of(class_2709.field_12400, class_2709.field_12398, class_2709.field_12403));
        } else {
            // Body, head and yaw are all set so a mob does not snap back to its previous facing.
            e.method_36456(yaw); e.method_5847(yaw); e.method_5636(yaw);
        }
    }

    /** Approximate horizontal speed of an entity (blocks/tick). */
    static double speedOf(class_1309 e) {
        StandRuntime r = StandManager.get(e);
        // A runtime's own move vector takes priority; otherwise the larger of the last tick's
        // displacement and the current velocity is used.
        if (r != null && r.moveVec != null) return Math.sqrt(r.moveVec.field_1352 * r.moveVec.field_1352 + r.moveVec.field_1350 * r.moveVec.field_1350);
        double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
                + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
        class_243 v = e.method_18798();
        return Math.max(moved, Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350));
    }

    /**
     * Add/replace a percentage movement-speed debuff modifier under {@code id}. Negative
     * {@code amount} = slow, clamped to at most -0.45 ("percentage" op scales the move-speed multiplier).
     */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // leave an existing modifier alone when it already has this amount
        double v = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = attr.method_6199(id);
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0e-4) return;     // already set
        attr.method_6200(id);
        // An amount of about zero only removes the modifier, which makes slow(e, id, 0) the same
        // as unslow.
        if (v < -1.0e-4) attr.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }
    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    /**
     * Seal a target's moves by PUSHING existing cooldowns out.
     * {@code out} gets one entry per seal so it can be undone exactly with
     * {@link #unseal(List)}.
     */
    static final class Seal {
        /**
         * Holds enough state to restore one slot: what was there before and the deadline the seal
         * itself wrote.
         */
        final StandRuntime ort; final Slot slot;
        final int prevUntil, prevTotal, setUntil;
        Seal(StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.ort = ort; this.slot = slot;
            this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }
    /** Seal the given move slots for {@code ticks}; only ever pushes a cooldown OUT. Returns ticks applied. */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime t = StandManager.get(target);
        if (t == null) return 0;
        int now = StandManager.now();
        // The status track may shorten or refuse the seal; its result, not the requested ticks, is
        // what gets applied.
        int t2 = Status.of(target).sealTicks(now, ticks);
        if (t2 <= 0) return 0;                                       // status track says no push
        for (Slot s : slots) {
            if (t.kit.move(s) == null) continue;
            int i = s.ordinal();
            // Slots already cooling down for longer are neither touched nor recorded, so unseal
            // leaves them alone.
            if (t.cooldownLeft(s) < t2) {
                Seal rec = new Seal(t, s, t.cooldownUntil[i], t.cooldownTotal[i], now + t2);
                t.setCooldown(s, t2);                                // extends previous cooldown only
                if (out != null) out.add(rec);
            }
        }
        return t2;
    }
    /**
     * Undo a seal exactly — but only if nothing else has touched the slot since (if its
     * cooldownUntil is still the value we set, restore the pre-seal value; otherwise leave it,
     * so an independent cooldown is never clobbered).
     */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            // Seals on players who have disconnected are dropped without restoring anything.
            if (s.ort.p == null || s.ort.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.ort.p);
            // If the player has a new runtime, such as after a stand change, the old record no
            // longer applies.
            if (cur != s.ort) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue;        // something else changed it
            // A pre-seal cooldown that has already run out is restored as "now" rather than a past
            // tick; the total stays at least 1.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // The list is emptied even for skipped entries, so one seal can never be undone twice.
        seals.clear();
    }

    // ---------------------------------------------------------------- visual furniture

    /**
     * A stand projectile spawned as a stationary prop.
     * Caller moves it via {@link #moveProp} and removes via {@link #removeProp}; {@code life}
     * is raised high so age-lifetime never kills a prop.
     */
    static StandProjectileEntity prop(StandRuntime rt, String visual, class_243 at,
                                      float yaw, float size) {
        StandProjectileEntity pe = Shots.projectile(rt, visual, 0, 0);
        pe.setState(2);
        // Props live until removeProp is called; the caller owns their removal.
        pe.life = 100000;
        pe.method_5875(true);
        pe.method_5814(at.field_1352, at.field_1351, at.field_1350);
        pe.method_36456(yaw); pe.field_5982 = yaw;
        if (size != 1.0f) pe.size(size);
        rt.level().method_8649(pe);
        return pe;
    }
    static void moveProp(StandProjectileEntity pe, class_243 at) {
        if (pe != null && !pe.method_31481()) pe.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }
    static void removeProp(class_1297 pe) {
        if (pe != null && !pe.method_31481()) pe.method_31472();
    }
    /**
     * Show a status tag hovering over a body to every other PLAYER within 48 blocks.
     */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            if (p == on) continue;
            // Squared distance is compared against 48 * 48 so no square root is needed.
            if (p.method_5858(on) < 48 * 48) Tags.showTo(p, on, key, text, color, ticks);
        }
    }

    // ---------------------------------------------------------------- client cues

    /** Plain cue send that skips disconnected players. */
    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        if (viewer instanceof class_3222 sp && !sp.method_14239())
            Net.cue(sp, kind, x, y, z, entityId);
    }

    /** Show part 8 batch G prompts to the wielder. */
    static void prompt(class_1309 viewer, int which, int ticks) {
        // The prompt index and duration travel in the x and y fields of the cue packet; z and
        // entity id are unused.
        cue(viewer, 960, which, ticks, 0, -1);
    }
}
