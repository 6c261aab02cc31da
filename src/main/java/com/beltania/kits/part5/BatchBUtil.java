package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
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
import net.minecraft.class_3489;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

/**
 * Shared machinery for batch B stands.
 */
final class BatchBUtil {
    private BatchBUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /**
     * Negative ticks show as 0.0s; 20 ticks make one second, so 30 ticks reads "1.5s".
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    /**
     * Rounds up to whole seconds: 21 ticks gives 2 and 20 gives 1. Negative input clamps to 0.
     */
    static int wholeSecs(int ticks) { return Math.max(0, (ticks + 19) / 20); }

    static void tell(class_1309 target, String msg) {
        if (target instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Players on the user's team are never valid targets. */
    static boolean teammate(class_1309 user, class_1309 entity) {
        // Dead entities, the user and non-players never count. A user with no team is never
        // anyone's teammate.
        return entity instanceof class_1657 && entity != user && entity.method_5805()
                && user.method_5781() != null && user.method_5722(entity);
    }

    /** Best-scored living non-teammate in line of sight within {@code range} and {@code coneDeg} of the view from {@code from}; players are preferred. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 c : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, c)) continue;
            class_243 to = c.method_5829().method_1005().method_1020(from);
            // A target centred on the origin gives no direction to measure, so it is skipped.
            if (to.method_1027() < 1.0e-6) continue;
            // The dot product is clamped to [-1, 1] so rounding never hands acos a value outside
            // its domain and returns NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, c.method_5829().method_1005(), rt.p)) continue;
            // Lower is better. Each degree off-axis costs half a block, and non-players carry a
            // six-block handicap. Example: a player at 8 blocks and 10 degrees scores 13, while a
            // mob at 4 blocks and 4 degrees scores 12 and still wins.
            double score = ang * 0.5 + to.method_1033() + (c instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = c; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Sends a target's stand and cooldowns to the user's client for {@code ticks}. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime tr = StandManager.get(target);
        // Entities without a stand send nothing.
        if (tr == null) return;
        // One entry per slot, in Slot.VALUES order, so the client can index cooldowns by slot.
        int[] cds = new int[Slot.VALUES.length];
        for (int i = 0; i < cds.length; i++) cds[i] = tr.cooldownLeft(Slot.VALUES[i]);
        ServerPlayNetworking.send(rt.p,
                new Payloads.Intel(target.method_5628(), tr.kit.id, cds, ticks));
    }

    /** Only ever lowers a cooldown. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Only ever raises a cooldown, to at least {@code ticks}. */
    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    /** Blocks that harm whoever stands in or on them. */
    static boolean hazard(class_2680 state) {
        return state.method_26227().method_15767(class_3486.field_15518) || state.method_26164(class_3481.field_21952)
                || state.method_27852(class_2246.field_10092) || state.method_26164(class_3481.field_23799)
                || state.method_27852(class_2246.field_16999) || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_27879);
    }

    /** True if the block at {@code p} carries collision (a solid you stand/strike on). */
    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /**
     * True if an entity with feet at {@code feet} is above the world floor, is not standing in a
     * hazard, and has solid ground within four blocks below with no hazard on the way down.
     */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet resting exactly on a block surface inside the air block above
        // it, not the floor block.
        class_2338 foot = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Within one block of the bottom of the world there is no room to find ground below.
        if (foot.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(foot)) || hazard(level.method_8320(foot.method_10084()))) return false;
        // Look down for the ground, failing on any hazard on the way.
        for (int h = 1; h <= 4; h++) {
            class_2338 at = foot.method_10087(h);
            if (at.method_10264() < level.method_31607()) return false;
            class_2680 state = level.method_8320(at);
            if (hazard(state)) return false;
            // The first block with any collision counts as ground; stepping past four blocks
            // without one fails.
            if (!state.method_26220(level, at).method_1110()) return true;
        }
        return false;
    }

    /**
     * How far an entity may travel from {@code from} along {@code dir} measured horizontally,
     * no more than {@code max}, before {@link #safeAt} stops it. It walks the lane in half-block
     * steps and climbs a one-block rise; a two-block wall stops it.
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        if (flat.method_1027() < 1.0e-6 || max <= 0) return 0;
        flat = flat.method_1029();
        double ok = 0;
        // Steps run 0.5, 1.0, ... up to max; the epsilon keeps the last step when max is a whole
        // number of half-blocks. The loop stops at the first bad step, so ok is the longest
        // unbroken safe run.
        for (double d = 0.5; d <= max + 1.0e-6; d += 0.5) {
            // Step up onto whatever rises one block in the way.
            class_243 at = from.method_1019(flat.method_1021(d));
            class_243 place = at;
            class_2338 head = class_2338.method_49637(at.field_1352, at.field_1351 + 0.05, at.field_1350);
            if (solid(level, head)) {
                // A block above the rise too makes a two-block wall, which stops the walk.
                if (solid(level, head.method_10084())) break;
                place = new class_243(at.field_1352, head.method_10084().method_10264(), at.field_1350);
            }
            if (!safeAt(level, place)) break;
            ok = d;
        }
        return Math.min(ok, max);
    }

    /**
     * The distance {@code e} may actually be pushed along {@code dir}, shortened so the push never
     * drags it into a block or over an unsafe spot.
     */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Checks 30% past the push plus one block, as slack for the body's width and for sliding
        // on after the push.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // The first branch covers a lane clear with half a block to spare, so the full push is
        // kept; otherwise it inverts reach, taking off the one-block margin and the 1.3 factor.
        // Example: blocks 2 gives reach 3.6; a safe 2.3 yields (2.3 - 1.0) / 1.3 = 1.0.
        return safe + 0.5 > reach ? blocks : Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /**
     * A safe place to stand near {@code want}, searching from one block above to three below for a
     * clear two-block space over a solid floor. Null if none is found.
     */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Tries heights from one block up to three down, in that order, so the highest fitting
        // spot wins.
        for (int f = 1; f >= -3; f--) {
            class_2338 at = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + f, want.field_1350);
            if (solid(level, at) || solid(level, at.method_10084())) continue;    // head must be clear
            if (!solid(level, at.method_10074())) continue;                       // need a floor beneath
            class_265 floor = level.method_8320(at.method_10074()).method_26220(level, at.method_10074());
            class_243 feet = new class_243(want.field_1352,
                    at.method_10074().method_10264() + floor.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /**
     * Grounds {@code at} on the floor surface under it, or leaves it unchanged if none is found.
     */
    static class_243 floor(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // NaN means no floor was found.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /**
     * The floor under where the user aims; if the ray misses, the floor {@code fallback} blocks
     * ahead along the flat look.
     */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 hit = Hitbox.blockRay(rt.level(),
                rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = hit.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : hit.method_17784();
        // The small lift keeps a hit on a block top from searching beneath that surface.
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /** True if the entity's eyes are in direct sunlight. */
    static boolean inSunlight(class_1309 e) {
        class_1937 l = e.method_37908();
        return l.method_8530() && !l.method_8419() && l.method_8311(class_2338.method_49638(e.method_33571()));
    }

    /** Direct sunlight at a world position. */
    static boolean inSunlight(class_1937 l, class_243 at) {
        return l.method_8530() && !l.method_8419()
                && l.method_8311(class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350));
    }

    /** A lit spot: light level 13 and up. */
    static boolean bright(class_1937 l, class_243 at) {
        // 13 is inclusive.
        return l.method_22339(
                class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350)) >= 13;
    }

    /** Sets or refreshes a named movement-speed slow.
        Idempotent: the modifier is left alone when the amount is unchanged.
        To lift a slow, use {@link #unslow}. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // Floor the amount so a slow never zeroes or reverses movement.
        double value = Math.max(-0.45, amount);
        var cur = a.method_6199(id);
        // Re-adding an unchanged modifier is skipped; a changed amount replaces the old one under
        // the same id.
        if (cur != null && Math.abs(cur.comp_2449() - value) < 1.0e-4) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, value, class_1322.class_1323.field_6331));
    }

    /** Lifts a named movement-speed slow early. */
    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    /** Sets or refreshes a named modifier on any attribute: like {@link #slow}, but without a floor.
        Idempotent — re-added only when the amount changes. */
    static void modifier(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount,
                         class_1322.class_1323 op) {
        class_1324 a = e.method_5996(attr);
        if (a == null) return;
        var cur = a.method_6199(id);
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0e-4) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, amount, op));
    }

    /** Lifts a named modifier from any attribute early. */
    static void unmodify(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
        class_1324 a = e.method_5996(attr);
        if (a != null) a.method_6200(id);
    }

    /** Spawns a block display with its teleport duration set to 2 ticks, so a moved piece eases
        to its new position instead of jumping. */
    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz) {
        class_8113 e = SceneDressing.block(level, state, corner, sx, sy, sz, 0f);
        if (e != null) {
            // The tag round-trip is best effort: on a runtime failure the display is still
            // returned, just without easing.
            try {
                class_2487 tag = e.method_5647(new class_2487());
                tag.method_10569("teleport_duration", 2);
                e.method_5651(tag);
            } catch (RuntimeException ignored) {}
        }
        return e;
    }

    static void add(List<class_8113> into, class_8113 e) {
        if (e != null) into.add(e);
    }

    static final class ImpactShot extends StandProjectileEntity {
        final int firedBy;
        boolean impacted;
        class_243 impactAt;

        ImpactShot(class_1937 level, int firedBy) { super(ModEntities.STAND_PROJECTILE, level); this.firedBy = firedBy; }

        @Override protected void method_7454(class_3966 r) {
            // Impacts are recorded only on the server, and only while the shot is still owned by
            // whoever fired it.
            if (!method_37908().field_9236 && ownerId() == firedBy) { impacted = true; impactAt = r.method_17784(); }
            super.method_7454(r);
        }

        @Override protected void method_24920(class_3965 r) {
            if (!method_37908().field_9236 && ownerId() == firedBy) { impacted = true; impactAt = r.method_17784(); }
            super.method_24920(r);
        }

        /** True once this shot has landed or used up its range. */
        boolean endedNaturally() { return ownerId() == firedBy && (impacted || life <= 0); }

        /** Where the shot ended — its impact point, else where it now sits. */
        class_243 endPos() { return impacted && impactAt != null ? impactAt : method_19538(); }
    }

    interface Struck { void struck(class_1309 attacker, int tags); }

    /** Creates an impact-tracking shot owned by the user. */
    static ImpactShot shot(StandRuntime rt, String visual, float damage, int stun) {
        ImpactShot s = new ImpactShot(rt.level(), rt.p.method_5628());
        s.setup(rt.p, visual, damage, stun);
        return s;
    }

    /** A moving hurtbox that reports hits to its listener and never takes damage itself. */
    static final class Hurtbox extends SandFigureEntity {
        Struck listener;

        Hurtbox(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }

        @Override public boolean method_5643(class_1282 source, float amount) {
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 src = source.method_5529();
            // Hits from non-living sources or from the owner are ignored.
            if (!(src instanceof class_1309 attacker) || src.method_5628() == ownerId()) return false;
            if (src instanceof Hurtbox) return false;
            if (!Hitbox.valid(attacker, this)) return false;
            int tags = 0;
            // Bit 4 marks fire damage, or a direct hit from a burning attacker. Bit 0x400 marks a
            // direct hit with a held item in either tag checked below.
            if (source.method_48789(class_8103.field_42246)
                    || (attacker.method_5809() && source.method_5526() == attacker)) tags |= 4;
            if (source.method_5526() == attacker) {
                class_1799 held = attacker.method_6047();
                if (held.method_31573(class_3489.field_42611) || held.method_31573(class_3489.field_42612)) tags |= 0x400;
            }
            if (listener != null) listener.struck(attacker, tags);
            // Always false: the hurtbox takes no damage and never dies, and the listener gets the
            // hit instead.
            return false;
        }

        @Override public void method_5773() {
            // Keeps the hurtbox from expiring on its own.
            life = 1_000_000;
            super.method_5773();
        }
    }

    static Hurtbox hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Hurtbox h = new Hurtbox(rt.level());
        // The empty string is passed as this figure's visual argument.
        h.setup(rt.p, 2, "");
        h.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
        // These flags make the hurtbox invisible, silent and unaffected by gravity, so it stays
        // put until moved.
        h.method_5875(true);
        h.method_5648(true);
        h.method_5803(true);
        class_1324 a = h.method_5996(class_5134.field_47760);
        // Sets the base of the scale attribute, so the hitbox grows with scale.
        if (a != null) a.method_6192(scale);
        h.listener = listener;
        rt.level().method_8649(h);
        return h;
    }

    static void moveHurtbox(Hurtbox h, class_243 at) {
        // Removed or missing hurtboxes are ignored, so this is safe to call after removal.
        if (h != null && !h.method_31481()) h.method_5859(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeHurtbox(Hurtbox h) {
        if (h != null && !h.method_31481()) h.method_31472();
    }
}
