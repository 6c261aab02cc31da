package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Net;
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
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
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
import net.minecraft.class_8103;

/** Shared helpers for the kits of this package. */
final class BatchFUtil {
    // kind values sent through cue()
    static final int CUE_MEMORY_START = 85;
    /**
     * CUE_MEMORY_START through CUE_DISC are consecutive kind values, 85 to 89, so each kind must
     * keep its own distinct number.
     */
    static final int CUE_MEMORY_END = 86;
    static final int CUE_MELT_START = 87;
    static final int CUE_MELT_END = 88;
    static final int CUE_DISC = 89;

    private BatchFUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /**
     * Converts at 20 ticks per second to one decimal, with a dot separator under Locale.ROOT;
     * negative input shows as 0.0s, and 30 ticks gives 1.5s.
     */
    static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    static void tell(class_1309 e, String msg) {
        // Only server players get the message; any other entity is ignored.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Sends an FX cue of the given kind to a player who is not disconnected. */
    static void cue(class_1309 to, int kind, double x, double y, double z, int entityId) {
        if (to instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, kind, x, y, z, entityId);
    }

    /** True when `e` is another living player on `user`'s team. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // A user without a team has no teammates, so everyone stays targetable.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /** Best target in `range` within `coneDeg` of the look direction and in line of sight; closer and
     *  more centred targets score better, and players are preferred over other mobs. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 from = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e)) continue;
            // Hurtboxes extend SandFigureEntity, so they are never picked as targets.
            if (e instanceof SandFigureEntity) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // A centre sitting on the eye point has no direction to normalize, so it is skipped.
            if (to.method_1027() < 1.0E-6) continue;
            // Rounding can push the dot product just past 1 or -1. Without the clamp, acos returns
            // NaN, and NaN would pass the cone test below.
            double ang = Math.toDegrees(Math.acos(
                    Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // The non-player penalty is 6. A player 8 blocks dead ahead scores 8, while a mob 3
            // blocks ahead scores 9, so the player wins.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Reveal a target's active Stand's cooldowns to the user's HUD. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime ort = StandManager.get(target);
        // Targets without a Stand send nothing.
        if (ort == null) return;
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        // Entries are in Slot.VALUES order, one per slot.
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        ServerPlayNetworking.send(rt.p,
                new Payloads.Intel(target.method_5628(), ort.kit.id, left, ticks));
    }

    /** Cap a cooldown at `ticks`. Only ever shortens. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Put a move on a cooldown of `ticks` unless already longer. */
    static void refuse(StandRuntime rt, Slot own, int ticks) {
        // Never shortens: with 30 ticks left and `ticks` 20, it stays 30.
        if (rt.cooldownLeft(own) < ticks) rt.setCooldown(own, ticks);
    }

    // --- terrain checks: moving a body must never drop it into a hazard ---

    /** Blocks a body must never be parked in or on. */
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
        // Any non-empty collision shape counts, including partial blocks.
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Could a body park here: no hazard at feet or head, and solid non-hazard ground within four blocks below. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift puts feet resting just under a block top, such as 63.999, in the block
        // above, not the ground.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // The bottom two layers of the level are treated as unsafe.
        if (at.method_10264() <= level.method_31607() + 1) return false;  // void or nearly
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {                      // look down for ground
            class_2338 p = at.method_10087(dy);
            // Going below the level's minimum height counts as void.
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // The first block with collision is the ground; a hazard met before it fails the
            // check.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;                                          // no ground close below
    }

    /** Is the spot itself free of blocks at feet and head. */
    static boolean roomAt(class_3218 level, class_243 feet) {
        // This uses the same 0.05 lift as safeAt, so both test the same block.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        return !solid(level, at) && !solid(level, at.method_10084());
    }

    /** The farthest distance, up to `max` blocks along the horizontal part of `dir`, that is safe to
     *  park at along the whole way. 0 means no part of the path works. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // The vertical part is dropped, so a straight up or down `dir` yields 0.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Samples are taken every half block. The epsilon keeps a final step landing exactly on
        // `max` despite rounding; max 2.0 samples 0.5, 1.0, 1.5 and 2.0.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A one-block rise is climbed; a wall two blocks tall ends the scan.
            if (solid(level, head)) {                       // step up onto a one-block rise
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            // The first unsafe sample ends the scan, so safe ground past a gap is never reached.
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }

    /** Clamp a push of `blocks` so it keeps the body on safe ground. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        // Entities in a level other than class_3218, and non-positive pushes, get 0.
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        double reach = blocks * 1.3 + 1;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        if (safe + 0.5 > reach) return blocks;
        // The scan reaches blocks*1.3+1. With blocks 4, reach is 6.2: a scan clearing 6.0 returns
        // the full 4, while safe 3.5 gives (3.5-1)/1.3, about 1.92.
        return Math.max(0, Math.min(blocks, (safe - 1) / 1.3));
    }

    /** Can a body travel from `a` to `b` passing only through air or blocks Hitbox allows phasing through,
     *  checked at feet and head height. */
    static boolean pathPhaseable(class_3218 level, class_243 a, class_243 b) {
        class_243 d = b.method_1020(a);
        double len = d.method_1033();
        // Near-zero moves pass without checking any block.
        if (len < 1.0E-4) return true;
        int steps = (int) Math.ceil(len * 3);            // a sample every 1/3 block
        // The loop runs to `steps` inclusive, so both endpoints are sampled.
        for (int i = 0; i <= steps; i++) {
            class_243 p = a.method_1019(d.method_1021((double) i / steps));
            class_2338 bp = class_2338.method_49638(p);
            if (!level.method_8320(bp).method_26215() && !Hitbox.canPhase(level, bp)) return false;
            if (!level.method_8320(bp.method_10084()).method_26215() && !Hitbox.canPhase(level, bp.method_10084())) return false;
        }
        return true;
    }

    /** Snap a point down to the floor of its column; `at` unchanged when no floor is found. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        // The column is probed from half a block above `at`. NaN from floorY means no floor was
        // found.
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Floor point under the crosshair within `range`, or `fallback` blocks ahead when nothing is hit. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        // The 0.05 lift keeps a hit exactly on a floor top above that floor for the lookup.
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /** Move a player or any other living entity to `to`. */
    static void place(class_1309 e, class_243 to) {
        if (e instanceof class_3222 sp) {
            // Players are moved through their network handler, which keeps their current yaw and
            // pitch; other entities are positioned directly.
            sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350,
                    sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
        e.field_6017 = 0;                   // a repositioned body keeps no fall distance
    }

    /** Apply a movement-speed modifier under `id`, capped at -0.45; replaced only when the value changes. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 speed = e.method_5996(class_5134.field_23719);
        if (speed == null) return;
        // The cap applies to strong slows: -0.7 becomes -0.45.
        double v = Math.max(-0.45, amount);
        class_1322 cur = speed.method_6199(id);
        // An unchanged value is left in place, so calling this every tick does not re-add the
        // modifier.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0E-4) return;
        // Removing first frees the id so the new modifier can be added under it.
        speed.method_6200(id);
        speed.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 speed = e.method_5996(class_5134.field_23719);
        if (speed != null) speed.method_6200(id);
    }

    // =====================================================================================
    //  SEAL — push a target's move cooldowns out to the sealed length and later restore them.
    //  Moves already cooling down at least that long are left alone. Returns the locked ticks
    //  after Status scales them.
    // =====================================================================================
    static final class Seal {
        final class_1657 owner;
        final StandRuntime ort;  // identity, so a swapped Stand's restore is dropped
        final Slot slot;
        /**
         * prevUntil and prevTotal hold the slot's state before the seal. setUntil is what the seal
         * wrote, and it is used to notice later changes.
         */
        final int prevUntil, prevTotal, setUntil;
        Seal(class_1657 owner, StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.owner = owner; this.ort = ort; this.slot = slot;
            this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }

    /**
     * Returns 0 when there is no target or Stand, or when Status cancels the seal. Otherwise it
     * returns the scaled ticks even if no slot changed.
     */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime ort = target == null ? null : StandManager.get(target);
        if (ort == null) return 0;
        int now = StandManager.now();
        int t = Status.of(ort.p).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            // Slots whose kit has no move are skipped.
            if (ort.kit.move(s) == null) continue;
            int i = s.ordinal();
            if (ort.cooldownLeft(s) >= t) continue;   // already at least as locked
            // The record is taken before setCooldown, so it holds the pre-seal values. setUntil
            // must equal what setCooldown writes, or unseal skips this record.
            Seal rec = new Seal(ort.p, ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
            ort.setCooldown(s, t);
            out.add(rec);
        }
        return t;
    }

    /** Restore only the cooldowns still as the seal set them. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            StandRuntime cur = StandManager.get(s.owner);
            if (cur == null || cur != s.ort) continue;        // Stand changed: not ours
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue; // changed since the seal
            // A cooldown that would have ended during the seal resumes as ending now.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            // The restored total is never below 1.
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // The list is emptied, so a second call restores nothing.
        seals.clear();
    }

    // ---------- HURTBOX: an invisible figure that reports hits on it ----------

    interface Struck { void struck(class_1309 attacker, int tags); }

    /** A sand figure that takes no damage and passes each valid hit to its listener. */
    static final class Hurtbox extends SandFigureEntity {
        Struck listener;
        Hurtbox(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Client copies and removed figures report nothing.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Hits with no living attacker are ignored, as are hits from the entity whose id
            // equals ownerId().
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (by instanceof Hurtbox) return false;      // hurtboxes ignore each other
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            // Tag bits combine: 4 for the damage-type tag, and 0x400 when the attacker struck
            // directly holding an item with either item tag.
            if (source.method_48789(class_8103.field_42246)) tags |= 4;
            if (source.method_5526() == le) {
                class_1799 held = le.method_6047();
                if (held.method_31573(class_3489.field_42611)
                        || held.method_31573(class_3489.field_42612)) tags |= 0x400;
            }
            if (listener != null) listener.struck(le, tags);
            // Returning false means the hit itself is never applied to the figure.
            return false;
        }

        @Override
        public void method_5773() {
            // life is refilled every tick before the parent tick, so the countdown never advances
            // far; removal is left to removeHurtbox.
            life = 1000000;
            super.method_5773();
        }
    }

    static Hurtbox hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Hurtbox h = new Hurtbox(rt.level());
        h.setup(rt.p, 2, "");
        h.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
        h.method_5875(true);
        h.method_5648(true);
        h.method_5803(true);
        class_1324 a = h.method_5996(class_5134.field_47760);
        // Scale is only set when the figure has this attribute.
        if (a != null) a.method_6192(scale);
        // The listener is set before spawning, so no hit can arrive without one.
        h.listener = listener;
        rt.level().method_8649(h);
        return h;
    }

    static void moveHurtbox(Hurtbox h, class_243 at) {
        // Null or already removed hurtboxes are ignored, so repeated calls do nothing.
        if (h != null && !h.method_31481()) h.method_5859(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeHurtbox(Hurtbox h) {
        // Null or already removed hurtboxes are ignored, so calling this twice does nothing.
        if (h != null && !h.method_31481()) h.method_31472();
    }
}
