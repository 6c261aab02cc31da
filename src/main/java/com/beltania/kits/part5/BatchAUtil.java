package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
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
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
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

/** Shared helpers for the Part 5 batch. */
final class BatchAUtil {
    private BatchAUtil() {}

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    /**
     * Twenty ticks make one second and negative input shows as zero, so 30 ticks gives "1.5s" and
     * -5 gives "0.0s".
     */
    static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    /** Usable in-world entity: alive, not removed, in the caster's level, not a spectator player. */
    static boolean alive(class_1309 e, StandRuntime rt) {
        // A target that left for another level counts as gone, even if it is still alive there.
        if (e == null || !e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) return false;
        return !(e instanceof class_3222 sp) || !sp.method_14239();
    }

    /** Combat target: anything but a summoned sand figure. */
    static boolean fighter(class_1309 e) {
        return !(e instanceof SandFigureEntity);
    }

    /** Best visible non-teammate fighter within range inside a view cone, preferring players. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (!fighter(e) || teammate(rt, e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // A target whose center sits on the eye has no direction, so it is skipped rather than
            // normalized.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] so rounding just past either end cannot make
            // acos return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Lower is better: half a point per degree off-axis plus one per block, with six extra
            // for non-players. A mob 4 blocks away at 10 degrees scores 15 and loses to a player 9
            // blocks away at 10 degrees, who scores 14.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Nearest visible non-teammate fighter around a point. */
    static class_1309 nearestSeen(StandRuntime rt, class_243 at, double r) {
        class_1309 best = null;
        // The search starts at the squared radius, so only entities strictly inside it can be
        // picked.
        double bd = r * r;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, r)) {
            if (!fighter(e) || teammate(rt, e)) continue;
            class_243 c = e.method_5829().method_1005();
            double d = c.method_1025(at);
            if (d < bd && Hitbox.los(rt.level(), at, c, rt.p)) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /** Another living player allied with the caster (the caster must be on a team). */
    static boolean teammate(StandRuntime rt, class_1309 e) {
        // When the caster has no team, nobody counts as a teammate, whatever the other player's
        // team is.
        return e instanceof class_1657 && e != rt.p && e.method_5805()
                && rt.p.method_5781() != null && rt.p.method_5722(e);
    }

    /** A visible teammate within range in the caster's forward cone, or null. */
    static class_1309 teammateInFront(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            // A teammate right on the eye has no direction to test against the cone, so it counts
            // as in front.
            if (to.method_1027() < 1.0E-6) return o; // standing on the caster
            // Comparing the dot product against the cosine of the cone angle avoids an acos for
            // each player.
            if (to.method_1029().method_1026(look) < Math.cos(Math.toRadians(coneDeg))) continue;
            if (Hitbox.los(rt.level(), eye, o.method_33571(), rt.p)) return o;
        }
        return null;
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Send a target's Stand id and cooldowns to the caster's client. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        // A target with no active Stand gets no packet at all.
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return;
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        ServerPlayNetworking.send(rt.p, new Payloads.Intel(target.method_5628(), ort.kit.id, left, ticks));
    }

    // ---- ground ---------------------------------------------------------------------------------

    /** Where the caster aims (or a flat fallback distance ahead on a miss), snapped to the floor
     *  below when one is found. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 hit = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // On a miss the fallback is measured flat from the feet along the horizontal look, not
        // along the aim ray.
        class_243 at = hit.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : hit.method_17784();
        // The floor probe starts 0.3 above the hit point, so a point resting exactly on a surface
        // still finds that surface. NaN means no floor was found, and the raw height is kept.
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.3, at.field_1350);
        return new class_243(at.field_1352, Double.isNaN(y) ? at.field_1351 : y, at.field_1350);
    }

    /** Lethal or damaging material — lava, fire and a handful of harmful blocks. */
    static boolean hazard(class_2680 state) {
        return state.method_26227().method_15767(class_3486.field_15518) || state.method_26164(class_3481.field_21952)
                || state.method_27852(class_2246.field_10092) || state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860) || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_10029) || state.method_27852(class_2246.field_27879);
    }

    /** Solid world material (any block with a collision shape). */
    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** A foot position is safe when it sits above the world bottom, the two cells the body fills hold
     *  nothing hazardous, and solid ground lies within four blocks below with no hazard in between. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet that rest exactly on a block top in the cell above that top
        // rather than inside the block.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Feet within one block of the world bottom are never safe.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 pos = at.method_10087(dy);
            if (pos.method_10264() < level.method_31607()) return false;
            class_2680 state = level.method_8320(pos);
            if (hazard(state)) return false;
            // The first block with a collision shape ends the scan. A hazard found higher up
            // already returned false, so a drop of more than four blocks, or into lava, is unsafe.
            if (!state.method_26220(level, pos).method_1110()) return true;
        }
        return false;
    }

    /** How far one may travel horizontally along {@code dir}, in half-block steps up to {@code max},
     *  before a wall or unsafe ground; one-block steps up are allowed. 0 when even the first step
     *  fails. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0.0, dir.field_1350);
        // A vertical or zero direction, or a non-positive limit, gives no travel.
        if (d.method_1027() < 1.0E-6 || max <= 0.0) return 0.0;
        d = d.method_1029();
        double ok = 0.0;
        // The small epsilon lets the last half-step land exactly on max despite floating-point
        // drift, so max 2.0 tests 0.5, 1.0, 1.5 and 2.0.
        for (double step = 0.5; step <= max + 1.0E-6; step += 0.5) {
            class_243 point = from.method_1019(d.method_1021(step));
            class_243 feet = point;
            class_2338 head = class_2338.method_49637(point.field_1352, point.field_1351 + 0.05, point.field_1350);
            if (solid(level, head)) {
                // a one-block step up is fine if the cell above it is clear
                if (solid(level, head.method_10084())) break;
                // After stepping up, the feet rise to the top of the blocking cell, and safeAt
                // checks that raised position.
                feet = new class_243(point.field_1352, head.method_10084().method_10264(), point.field_1350);
            }
            if (!safeAt(level, feet)) break;
            ok = step;
        }
        // Only whole half-steps that passed are counted, so the result is a multiple of 0.5 and
        // never more than max.
        return Math.min(ok, max);
    }

    /** Limit a knockback so the victim can't be shoved onto unsafe ground or off a ledge. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0.0;
        // The path is checked 30% past the push plus one block of margin. A 3-block push checks
        // 4.9 blocks.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        if (safe + 0.5 > reach) return blocks; // checked all the way out — a full-power throw is fine
        // The push is scaled back into push units. With reach 4.9 and only 3.0 safe, the push
        // becomes (3.0-1.0)/1.3, about 1.54 blocks.
        return Math.max(0.0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Clamp a hit's push with {@link #safePush} and return the hit. */
    static Hit safe(Hit h) {
        // Written as not (push <= 0) so that a NaN push also skips clamping.
        if (!(h.push <= 0.0) && h.target != null) {
            // With no explicit direction the push points away from the hit's origin.
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** A safe standing position near {@code want}: scans from one block above down to three below for
     *  a free two-high cell over solid ground, with the feet on that block's collision top. Returns
     *  null if none is safe. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Candidates are tried from highest to lowest, so the first safe spot wins, starting one
        // block above the requested height.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084())) continue; // would fill this, or start inside
            if (!solid(level, p.method_10074())) continue;                   // nothing to stand on here
            // stand on that block's real collision top
            class_265 shape =
                    level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052),
                    want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** A collision box sized like {@code e} with its feet at {@code feet}. */
    static class_238 boxAt(class_1309 e, class_243 feet) {
        // The entity's current box is shifted by the same offset that moves its feet onto the
        // target, so the size stays unchanged.
        return e.method_5829().method_989(feet.field_1352 - e.method_23317(), feet.field_1351 - e.method_23318(),
                feet.field_1350 - e.method_23321());
    }

    /** Move {@code e} to {@code to} (a teleport for server players), clear its fall distance and grant
     *  a one-second no-fall window. */
    static void place(class_1309 e, class_243 to) {
        // Server players are moved through their connection so the client agrees with the new
        // position.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350,
                sp.method_36454(), sp.method_36455());
        else e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        e.field_6017 = 0.0F;
        // Any longer no-fall window already in place is kept rather than shortened.
        Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, StandManager.now() + 20);
    }

    /** Slow a living entity's movement speed by a multiplier modifier at {@code id}, capped at a 45%
     *  reduction. Re-applying the same value is a no-op; a different value replaces the modifier. No-op
     *  when the target has no speed attribute. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // The value is a multiplier on the total, so -0.45 is at most a 45% reduction. Positive
        // amounts pass through unchanged and speed the target up.
        double value = Math.max(-0.45, amount);
        class_1322 cur = attr.method_6199(id);
        // Skipping an identical value avoids removing and re-adding the modifier every tick.
        if (cur != null && Math.abs(cur.comp_2449() - value) < 1.0E-4) return; // already set
        attr.method_6200(id);
        attr.method_26835(new class_1322(id, value, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    /** One window of cooldown sealing, with what's needed to undo it. */
    static final class Seal {
        final class_1657 owner;
        final StandRuntime ort;
        final Slot slot;
        /**
         * setUntil is the lock this seal wrote. Unsealing compares against it to see whether
         * anything else has touched the slot since.
         */
        final int prevUntil, prevTotal, setUntil;
        Seal(class_1657 owner, StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.owner = owner;
            this.ort = ort;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    /** Callback for when a {@link Body} is struck by another living entity. */
    interface Struck {
        void struck(class_1309 attacker, float dmg, boolean fire);
    }

    /**
     * Seal move cooldowns on {@code target}'s active Stand for up to {@code ticks} (as far as
     * {@code Status.sealTicks} allows) by setting each slot's cooldown to the seal. Slots with a move
     * whose remaining cooldown is shorter than the seal are overwritten and recorded into {@code out},
     * if given, so {@link #unseal} can restore them; longer cooldowns are left untouched. Returns the
     * applied duration (0 if immune or no Stand).
     */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return 0;
        int now = StandManager.now();
        int t = Status.of(target).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            // Empty slots are never sealed or recorded.
            if (ort.kit.move(s) == null) continue;
            int i = s.ordinal();
            // A slot whose own cooldown already covers the seal is not recorded, so unsealing
            // never touches it.
            if (ort.cooldownLeft(s) >= t) continue; // already locked at least as long — untouched
            // The previous values are captured before setCooldown overwrites them.
            Seal rec = new Seal(ort.p, ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
            ort.setCooldown(s, t);
            if (out != null) out.add(rec);
        }
        return t;
    }

    /**
     * Restore the cooldown state {@link #seal} overwrote, and clear {@code seals}. A seal whose owner
     * no longer has the same runtime, or whose slot was re-locked since, is skipped.
     */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            class_1657 owner = s.owner;
            StandRuntime cur = StandManager.get(owner);
            // A runtime swapped since sealing, for example after a Stand change, must not receive
            // stale cooldowns.
            if (cur == null || cur != s.ort) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue; // re-locked by another effect — hands off
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil); // never restore a lock already elapsed
            // The total is kept at least 1, so a slot that never had a cooldown still holds a
            // non-zero total after restore.
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        seals.clear();
    }

    /** Drop seals whose window has ended, without restoring them. */
    static void pruneSeals(List<Seal> seals) {
        int now = StandManager.now();
        // A seal that ends on its own leaves the slot at its natural expiry, and nothing is
        // restored.
        seals.removeIf(s -> now >= s.setUntil);
    }

    // ---- block-display props --------------------------------------------------------------------

    /** Spawn a block-display prop at {@code corner} with the given scale, set to interpolate
     *  teleports over 2 ticks. */
    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz) {
        class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, 0f);
        if (d != null) {
            // The prop is serialized, edited and read back because teleport_duration is set
            // through its saved data here.
            try {
                class_2487 tag = d.method_5647(new class_2487());
                tag.method_10569("teleport_duration", 2); // moves interpolate ~2 ticks instead of snapping
                d.method_5651(tag);
            } catch (RuntimeException ignored) {
                // interpolation is optional; the prop still works without it
            }
        }
        return d;
    }

    /** Reposition a prop; the move interpolates via teleport_duration. */
    static void move(class_8113 d, class_243 corner) {
        if (d == null || d.method_31481()) return;
        d.method_5859(corner.field_1352, corner.field_1351, corner.field_1350);
    }

    /** A sand figure that never takes damage; hits from other living entities (not its owner or
     *  another figure) are reported to {@code listener}. */
    static final class Body extends SandFigureEntity {
        Struck listener;

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Hits are handled only on the server. Every path returns false, so the figure never
            // takes damage or knockback from any source.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // A source with no living attacker, such as the environment or an owner-less
            // projectile, is ignored, as are the figure's own owner's hits.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (by instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;
            // A hit counts as fire when the damage is fire-tagged or when the attacker is burning.
            boolean fire = source.method_48789(class_8103.field_42246) || le.method_5809();
            if (listener != null) listener.struck(le, amount, fire);
            return false;
        }

        @Override
        public void method_5773() {
            // The lifetime is reset every tick before the parent tick runs, so any countdown there
            // never reaches zero.
            life = 1000000; // never expires on its own; removed explicitly
            super.method_5773();
        }
    }

    /** Spawn a {@link Body} at {@code at} facing the caster's yaw, without gravity; an undrawn body is
     *  hidden and silent and carries no Stand id. */
    static Body body(StandRuntime rt, class_243 at, int kind, float scale, boolean drawn, Struck listener) {
        Body b = new Body(rt.level());
        // An empty Stand id is what marks an undrawn body.
        b.setup(rt.p, kind, drawn ? rt.kit.id : "");
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0.0F);
        // Gravity is turned off, so the body stays at whatever height it was placed.
        b.method_5875(true);
        b.noSandDust = true;
        if (!drawn) {
            b.method_5648(true);
            b.method_5803(true);
        }
        class_1324 attr = b.method_5996(class_5134.field_47760);
        // Scale is set as the attribute's base value, and it is skipped when the attribute is
        // absent.
        if (attr != null) attr.method_6192(scale);
        b.listener = listener;
        rt.level().method_8649(b);
        return b;
    }

    /** Move a body and turn it to {@code yRot}. Null-safe. */
    static void place(Body b, class_243 at, float yRot) {
        if (b == null || b.method_31481()) return;
        b.method_5859(at.field_1352, at.field_1351, at.field_1350);
        // Body, head and yaw are all set, so the figure does not visibly twist back toward a stale
        // facing.
        b.method_36456(yRot);
        b.method_5847(yRot);
        b.method_5636(yRot);
    }

    /** Despawn a body now. Null-safe. */
    static void remove(Body b) {
        if (b != null && !b.method_31481()) b.method_31472();
    }
}
