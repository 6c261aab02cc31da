package com.beltania.kits.part7;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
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
import net.minecraft.class_8113;

/** Shared helpers for the Batch E kits. */
final class BatchEUtil {

    private BatchEUtil() {}

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    // ---------------------------------------------------------------- time

    /** Ticks rounded UP to a whole second, for player-facing text ("4s", never a fractional value). */
    static int wholeSecs(int ticks) {
        // Adding 19 before the integer divide rounds up: 1 tick gives 1s, 20 gives 1s, 21 gives
        // 2s. Negative input clamps to 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    /** Ticks as seconds with one decimal, for the short 0.4–2s windows where whole seconds collapse. */
    static String secs(int ticks) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale is, so 30 ticks
        // always reads "1.5s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    // ---------------------------------------------------------- eligibility

    /** True for a living player team-mate. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // A user with no team has no team-mates, so an unteamed player never treats anyone as an
        // ally here.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /** True for anything combatant we may hit — players (allies excluded by caller) and mobs, no sand figures. */
    static boolean fighter(class_1309 e) {
        return e.method_5805() && !(e instanceof SandFigureEntity);
    }

    /** A damageable foe for {@code user}: fighter, not an ally, and accepted by {@link Hitbox#valid}. */
    static boolean enemy(class_1309 user, class_1309 e) {
        return e != null && e != user && fighter(e) && !teammate(user, e)
                && Hitbox.valid(user, e);
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /**
     * Best fighter in line of sight within {@code range} and {@code coneDeg} of {@code look} from {@code from};
     * lower angle and distance score better, and players are preferred over mobs.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            // Team-mates and non-fighters are skipped, but Hitbox.valid is not checked, so the
            // pick can still be refused later by enemy().
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // A target centred on the origin has no direction, so it is skipped before normalising
            // a near-zero vector.
            if (to.method_1027() < 1.0e-6) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it slightly outside,
            // which would make acos return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Each degree off-axis costs half a block of distance, and mobs carry a 6-block
            // penalty. A mob at 2 blocks and 10 degrees scores 13, so a player at 4 blocks and 10
            // degrees (score 9) wins.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Convenience — target from the user's own eyes and view. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Caps the remaining cooldown of {@code own} at {@code ticks}. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // This only lowers the cooldown. A cooldown already at or under the cap is left as it is.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** True while blocking with a shield or while the entity's stand runtime is guarding. */
    static boolean guarding(class_1309 e) {
        if (e.method_6039()) return true;
        StandRuntime runtime = e instanceof class_3222 sp ? StandManager.get(sp) : null;
        return runtime != null && runtime.guarding;
    }

    // ------------------------------------------------------------- lava safety

    /** Blocks that are unsafe to stand in or on. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952) || s.method_27852(class_2246.field_10092)
                || s.method_26164(class_3481.field_23799) || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029) || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /**
     * True iff a user standing with feet at {@code feet} is unlikely to die on tile damage: no hazard in
     * the body/foot column, and a short fall onto something solid.
     */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet resting exactly on a block top inside the air cell above it,
        // not inside the floor block.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions within one block of the world bottom count as unsafe outright.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // scan a short fall (≤4 blocks) to a solid landing
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // The first non-empty collision shape within four blocks below counts as a landing. A
            // hazard met first makes the spot unsafe.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /**
     * Furthest horizontal push from {@code from} along {@code dir}, capped at {@code max}, that lands
     * on a floor and never into a hazard.
     * Returns the safe distance in blocks (may be 0).
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The path is sampled every half block. The epsilon lets max itself be tested despite
        // floating-point drift, and the first failing step stops the scan.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            // step up at most one block to follow terrain
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                // A wall two blocks tall blocks the push. A single block is stepped onto instead.
                if (solid(level, up)) break;
                p = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, p)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }

    /**
     * Shortens a knockback of {@code blocks} along {@code dir} so it does not carry the entity into a
     * hazard, off a ledge, or into solid terrain. Returns the allowed distance in blocks.
     */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // The scan reaches 30% past the push plus one block, leaving margin for knockback
        // overshoot.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // If the whole scan range is clear, the push is returned at full strength.
        if (safe + 0.5 > reach) return blocks;
        // Otherwise the same scaling is reversed: a safe distance of 3.6 gives (3.6 - 1) / 1.3 = 2
        // blocks, capped at the request and never below 0.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Applies {@link #safePush} before a player-directed {@link Hit} enters the normal combat pipeline. */
    static Hit safe(Hit h) {
        // The !(push > 0) test also passes a NaN push through unchanged.
        if (!(h.push > 0) || h.target == null) return h;
        // With no explicit direction, the target is pushed straight away from the hit origin.
        class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
        h.push = safePush(h.target, dir, h.push);
        return h;
    }

    /** Nudge an entity horizontally by {@code blocks} along {@code dir} (clamped to a safe landing). */
    static void tug(class_1309 e, class_243 dir, double blocks) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0e-6 || blocks <= 0) return;
        double ok = safePush(e, d, blocks);
        if (ok <= 0.05) return;
        // The velocity is set to 0.42 times the allowed distance, so reaching that distance relies
        // on the entity's own movement and friction.
        class_243 v = d.method_1029().method_1021(ok * 0.42);
        e.method_18799(e.method_18798().method_1031(v.field_1352, 0, v.field_1350));
        // Marks the velocity change so it is sent to clients; otherwise players would not see the
        // nudge.
        e.field_6037 = true;
    }

    /** Find a safe feet position in the column around {@code want}, from one block above to three below. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Candidates are tried from one block above down to three below, so the highest valid spot
        // wins.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084())) continue;
            if (!solid(level, p.method_10074())) continue;
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** Snaps {@code at} down to the floor beneath it, or returns it unchanged when none is found. */
    static class_243 floor(class_3218 level, class_243 at) {
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Floor point under the aimed block, or {@code fallback} blocks ahead of the user when the ray misses. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 hit = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = hit.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : hit.method_17784();
        return floor(rt.level(), at.method_1031(0, 0.05, 0));
    }

    // ------------------------------------------------------------ wet / slow

    static boolean wet(class_1309 e) {
        return e.method_5799();
    }

    /** A move-scoped movement penalty, refreshed rather than stacked. Total slow is capped below freeze. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // The amount is clamped to [-0.45, 0]: this can only slow, and never by more than 45%.
        double v = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = attr.method_6199(id);
        // An unchanged amount is skipped so the modifier is not removed and re-added every tick.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0e-4) return;
        attr.method_6200(id);
        // A zero amount just removes the modifier, which makes slow(e, id, 0) act like unslow.
        if (v < -1.0e-4) attr.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    // ----------------------------------------------------- display blocks

    /** A block display of size {@code sx}×{@code sy}×{@code sz} centred on {@code center}, turned by {@code yawDeg}. */
    static class_8113 squareAt(class_3218 level, class_2680 state, class_243 center, float sx, float sy, float sz,
            float yawDeg) {
        double t = Math.toRadians(yawDeg);
        double a = sx / 2.0;
        double b = sz / 2.0;
        // rotated half-extent, so the display's corner origin lands with its middle on center
        double ox = a * Math.cos(t) + b * Math.sin(t);
        double oz = -a * Math.sin(t) + b * Math.cos(t);
        return SceneDressing.block(level, state,
                new class_243(center.field_1352 - ox, center.field_1351, center.field_1350 - oz), sx, sy, sz, yawDeg);
    }

    // ------------------------------------------------------ cues to viewers

    /** Shows prompt {@code promptId} to {@code viewer} for {@code ticks}. */
    static void prompt(class_1309 viewer, int promptId, int ticks, double param) {
        // Prompt cues go only to connected server players. Players with method_14239 set are
        // skipped.
        if (viewer instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, 780, ticks, promptId, param, -1);
        }
    }

    static void unprompt(class_1309 viewer, int promptId) {
        if (viewer instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, 781, 0.0, promptId, 0.0, -1);
        }
    }

    /** Broadcast a cue to players in a sphere (kit visuals). */
    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            // Distances are compared squared to avoid a square root.
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
        }
    }

    // -------------------------------------------------------- struck-hitbox helper

    /** Called when something strikes a {@link BatchEUtil#hurtbox}. */
    interface Struck {
        void struck(class_1309 by);
    }

    /** A permanent hurtbox shell; reports strikes but is never killed by ordinary player damage. */
    static final class Body extends SandFigureEntity {
        Struck listener;

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Clients and removed shells ignore damage. Damage from the owner's own entity id is
            // not reported.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 src = source.method_5529();
            if (src instanceof class_1309 living && src.method_5628() != ownerId()) {
                // Figures striking figures are ignored so shells cannot trigger each other.
                if (src instanceof SandFigureEntity) return false;
                if (!Hitbox.valid(living, this)) return false;
                if (listener != null) listener.struck(living);
            }
            return false; // the shell is immortal — it is a hurtbox, not a character
        }

        @Override
        public void method_5773() {
            // Life is refilled every tick before the parent tick runs, so the figure's lifetime
            // never runs out on its own.
            life = 1000000; // effectively permanent
            super.method_5773();
        }
    }

    /** A body reporting strikes, unable to be killed by ordinary player damage. Size from {@code scale}. */
    static Body hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Body b = new Body(rt.level());
        // The shell belongs to the user so the owner check in method_5643 ignores the user's own
        // hits.
        b.setup(rt.p, 2, ""); // nameless shell
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0.0F);
        b.method_5875(true);
        b.noSandDust = true;
        b.method_5648(true);
        b.method_5803(true);
        class_1324 attr = b.method_5996(class_5134.field_47760);
        // Scale is set as the base of the scale attribute, which sizes the hitbox.
        if (attr != null) attr.method_6192(scale);
        b.listener = listener;
        // The listener is attached before spawning, so strikes from the first tick are reported.
        rt.level().method_8649(b);
        return b;
    }

    static void place(Body b, class_243 at) {
        if (b != null && !b.method_31481()) b.method_5859(at.field_1352, at.field_1351, at.field_1350);
    }

    static void remove(class_1297 b) {
        if (b != null && !b.method_31481()) b.method_31472();
    }

}
