/*
 * Tracks a per-victim shrink stack from 0 to 100 in the runtime's State, and turns it into scale
 * and speed modifiers on those victims. onDealtHit is the only path from the three cutting moves
 * into cut(), which feeds grow() and then apply(); Shrink Away and Pocket-Sized write to the same
 * victim records directly. Each tick, tick() grows victims with an open wound, lets the others
 * shrink back down, and drops fully recovered ones. The user's own downsize is a separate pair of
 * modifiers, gated by the tiny, paid and selfScaled flags. Dropped objects are armed, expired or
 * snapped back by objectsTick, whose objLive flag drives the HUD labels, the follow-up and the
 * playbook.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2246;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Little Feet: cuts open wounds that keep shrinking their victims, who get
 * slower and hit softer. The user can shrink down too, drop shrunken objects
 * that snap back to full size, and grow back into people for a burst.
 * Pocket-Sized is the finisher.
 */
public class LittleFeet extends StandKit {

    /**
     * Per-victim record, created on the first cut or Pocket-Sized hit and removed by tick() once
     * the victim is dead, or back to zero stack with no scale left applied.
     */
    final static class Shrink {
        /** 0..100; 70 is TINY (her cuts deal +25%) */
        float stack;
        /** the wound keeps shrinking them until this tick */
        int woundUntil;
        /** tick of the last cut (growback clock) */
        int lastCut;
        /**
         * Not read or written by any code here; TINY status is always derived from stack >= TINY.
         */
        boolean tiny;
        /** pocket-sized through this tick; no growback until it passes */
        int pocketUntil;
        /** scale modifier currently applied to this victim */
        double applied;
    }

    /**
     * A dropped trap: its position, the tick it becomes armed, the tick it expires, and the props
     * that represent it, which are removed when the trap goes.
     */
    final static class Obj {
        final class_243 pos;
        final int armedAt, until;
        final List<class_8113> look = new ArrayList<>();

        Obj(class_243 pos, int armedAt, int until) {
            this.pos = pos; this.armedAt = armedAt; this.until = until;
        }
    }

    /**
     * Kit state returned by newState() and fetched through rt.st() everywhere. tiny/paid/tinyUntil
     * describe the user's own shrink, selfScaled says whether her SELF_ID scale modifier is still
     * on, and objLive is recomputed every tick by objectsTick.
     */
    final static class State {
        /**
         * Identity map, so a victim is found by reference and never by equals(); each victim has
         * at most one record.
         */
        final Map<class_1309, Shrink> victims = new IdentityHashMap<>();
        final List<Obj> objects = new ArrayList<>();
        /**
         * True while she counts as small, whether from Shrink Down (paid, drains Edge) or from a
         * Shrink Away dodge (free, paid false).
         */
        boolean tiny;
        int tinyUntil;
        /**
         * selfScaled can stay true after tiny ends: tick() keeps calling restoreSelf until her
         * full size fits.
         */
        boolean paid, selfScaled;
        /** tick the next shrunk cut ambushes from below; MAX = spent */
        int ambushReady;
        /**
         * End of Shrink Away's 10-tick dodge window; zeroed once a hit is dodged, so only one hit
         * per window is softened.
         */
        int dodgeUntil;
        /**
         * Set by objectsTick when any armed object has someone within 2.5; read as HUD bit 2 and
         * by the playbook and the Shrunken Object follow-up.
         */
        boolean objLive;
        /** victim to clear "SHRINKING FAST" from mid-telegraph */
        class_1309 ultMark;
    }

    /**
     * Effect option drawn around shrinking victims, charging cuts, armed-pending objects and her
     * own shrink; the colour values are used as given.
     */
    final static class_2390 SHRINK =
            new class_2390(new Vector3f(0.62f, 0.82f, 0.38f), 0.7f);
    /**
     * Effect option drawn on each landed cut in cut().
     */
    final static class_2390 CUT =
            new class_2390(new Vector3f(0.85f, 0.2f, 0.22f), 0.8f);

    /**
     * Modifier id for the victim scale; shrinkFloor skips it, so the floor is worked out from
     * every other scale modifier.
     */
    final static class_2960 SCALE_ID = BeltaNia.id("little_feet_shrink");
    final static class_2960 SLOW_ID = BeltaNia.id("little_feet_slow");
    final static class_2960 SELF_ID = BeltaNia.id("little_feet_self");
    final static class_2960 SELF_SPEED_ID = BeltaNia.id("little_feet_self_speed");
    /**
     * Stack threshold for TINY: crossing it pays 10 Edge, and from it on her cuts deal TINY_MULT.
     */
    final static float TINY = 70.0f;
    /** most a shrunk attacker's blows on her are softened: 45% */
    final static float SOFTEN_MAX = 0.45f;
    /**
     * Damage multiplier applied by bonus() to targets at or above TINY.
     */
    final static float TINY_MULT = 1.25f;
    /**
     * Lowest combined scale factor a victim may reach through this kit; see shrinkFloor.
     */
    final static double MIN_TOTAL_SCALE = 0.25;
    final static String K_SHRINK = "lf_shrink", K_POP = "lf_pop",
            K_SELF = "lf_self", K_ULT = "lf_ult";

    public LittleFeet() {
        super("little_feet", "Little Feet");
        this.user = "Formaggio"; this.part = 5; this.rig = RigFamily.HUMANOID; this.modelScale = 0.9f;
        this.palette = new int[]{0x3F4290, 0x6E7896, 0xA8D4F0, 0x6FE05A};
        this.role = "Shrinking duelist / trickster";
        this.canonStats = "DBEADC";
        this.resourceName = "Edge"; this.resourceColor = 0xFFB5D46A;
        this.resourceHow = "Edge comes from cutting: +4 per cut that lands, +0.5/s per open wound, +10 when someone shrinks to TINY. Spend it on Shrink Down (15, then 2/s), Shrunken Objects (15) and Pocket-Sized (60).";
        this.plan = "Open a wound with the fingernail and keep them shrinking - smaller every second, slower and softer - while you duck in and out at your own tiny size; finish them when they are pocket-sized.";

        set(Slot.JAB, new Fingernail());
        set(Slot.HEAVY, new LongCut());
        set(Slot.SIGNATURE, new ShrinkingCut());
        set(Slot.SPECIAL_1, new ShrinkDown());
        set(Slot.SPECIAL_2, new ShrunkenObject());
        set(Slot.DEFENSIVE, new ShrinkAway());
        set(Slot.MOBILITY, new Scurry());
        set(Slot.ULTIMATE, new PocketSized());
    }

    @Override
    public Object newState() { return new State(); }
    @Override
    public float startResource() { return 30; }

    /**
     * False when there is no target or the target has no record; otherwise true while the wound
     * timer is running. This gates the playbook's opening Shrinking Cut.
     */
    private static boolean woundOpen(Ctx ctx) {
        Shrink v = ctx.target == null ? null : of(ctx.rt, ctx.target);
        return v != null && ctx.now < v.woundUntil;
    }

    /**
     * Priorities for the automated player; the custom hook at the end handles object placement,
     * restoring objects and the Grow Back decision.
     */
    @Override
    public Playbook playbook() {
        // The Pocket-Sized option below fires at a stack of 35 or more, a target locked for 14, or
        // target HP under 45%.
        return new Playbook("Open a wound with the Shrinking Cut and keep it open, cut with nail and Long Cut while they shrink, duck in small for the ambush cut and Grow Back into them, leave shrunken objects in their path; Pocket-Sized once they are slowed")
                .range(2.8).mobility(0.65f)
                // 0. open the wound - the only move that starts the snowball
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.1).weight(6)
                        .when(ctx -> !woundOpen(ctx)).note("open the wound"))
                // 1. the nail rings up the count and feeds the edge meter
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2))
                // 2. long cut after the nail, or on a busy / TINY target
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3)
                        .after(Slot.JAB, 14).note("long cut"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(4)
                        .when(ctx -> ctx.targetBusy() ||
                                stack(ctx.rt, ctx.target) >= TINY))
                // 3. shrink down on the way in: small = faster, then the
                // ambush cut and a Grow Back in their face
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.5, 8.0).weight(3)
                        .keep(15).when(ctx -> !((State) ctx.st()).tiny
                                && !((State) ctx.st()).selfScaled &&
                                ctx.hp() > 0.4f).note("shrink down"))
                // 4. pocket-sized: the finisher - when they're already
                // shrunk, locked or low
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 7.0).weight(10)
                        .when(ctx -> stack(ctx.rt, ctx.target) >= 35
                                || ctx.targetLockedFor(14)
                                || ctx.targetHp() < 0.45f))
                // 5. close with the scurry
                .opt(Opt.tap(Slot.MOBILITY).range(6, 11).gapClose().weight(2))
                // 6. escape and counter
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                // shrunken objects: restore one when someone is near it,
                // drop one ahead of a target closing in
                .custom(ctx -> {
                    // Returns true after tapping a slot and false to leave the choice to the
                    // options above.
                    State s = (State) ctx.st();
                    if (ctx.busy()) return false;
                    // An armed object with someone near it gets restored first, through the
                    // Shrunken Object follow-up.
                    if (s.objLive) { ctx.tap(Slot.SPECIAL_2); return true; }
                    // Places a trap only while fewer than two exist, so placing never evicts one,
                    // and only while she is normal-sized, has 30 meter, and the target is 5 to 13
                    // away and closing.
                    if (s.objects.size() < 2 && !s.tiny &&
                            ctx.ready(Slot.SPECIAL_2) && ctx.meter() >= 30 &&
                            !ctx.saving() &&
                            ctx.distFeet() > 5 && ctx.distFeet() < 13 &&
                            ctx.closing()) {
                        // Flattened unit direction from her to the target; the Y component is
                        // zeroed before normalising.
                        class_243 to = ctx.target.method_19538()
                                .method_1020(ctx.me.method_19538())
                                .method_18805(1, 0, 1).method_1029();
                        // Drops the object min(5.5, distFeet - 3) along that line: at distFeet 7
                        // it lands 4 ahead, leaving 3 of gap; at 12 it is capped at 5.5. The gap
                        // keeps it clear of start()'s 2.5 "too close" check.
                        double at = Math.min(5.5, ctx.distFeet() - 3.0);
                        ctx.tapAt(Slot.SPECIAL_2,
                                ctx.me.method_19538().method_1019(to.method_1021(at)));
                        return true;
                    }
                    // grow back when the ambush is spent or the shrink is ending
                    if (s.tiny && s.paid) {
                        // ambushReady is set to MAX_VALUE once the from-below bonus has been
                        // spent.
                        boolean spent = s.ambushReady == Integer.MAX_VALUE;
                        // Ending means under 15 ticks left, under 4 meter (the drain is 2/s), or
                        // she was hit within the last 6 ticks.
                        boolean ending = s.tinyUntil - ctx.now < 15
                                || ctx.meter() < 4 || ctx.sinceWeWereHit() < 6;
                        // Up close, grows back for the burst once the ambush is used or the shrink
                        // is about to lapse anyway.
                        if (ctx.dist <= 2.4 && (spent || ending)) {
                            ctx.tap(Slot.SPECIAL_1); return true;
                        }
                        // At range, grows back early only when the shrink is ending and she is
                        // under half HP or out of meter.
                        if (ending && ctx.dist > 2.4 &&
                                (ctx.hp() < 0.5f || ctx.meter() < 4)) {
                            ctx.tap(Slot.SPECIAL_1); return true;
                        }
                    }
                    return false;
                });
    }

    /** shrink stack 0..100 for huds/moves in other kits */
    public static float shrinkOf(StandRuntime rt, class_1309 e) {
        // Returns 0 for anyone with no record.
        return stack(rt, e);
    }

    static Shrink of(StandRuntime rt, class_1309 e) {
        return ((State) rt.st()).victims.get(e);
    }

    /**
     * Untracked victims read as stack 0, so bonus() gives them 1 and playbook checks treat them as
     * unshrunk.
     */
    static float stack(StandRuntime rt, class_1309 e) {
        Shrink v = of(rt, e);
        return v == null ? 0 : v.stack;
    }

    /** damage multiplier her cuts deal to a victim */
    static double bonus(StandRuntime rt, class_1309 e) {
        // A step, not a ramp: at stack 69.9 the multiplier is 1; at 70 it is 1.25.
        return stack(rt, e) >= TINY ? TINY_MULT : 1;
    }

    /** a landed cut: shrink them and optionally open or extend the wound */
    static void cut(StandRuntime rt, class_1309 e, float amount, int woundTicks) {
        // Cuts on dead or invalid targets make no record at all.
        if (!BatchCTools.alive(rt, e)) return;
        State s = (State) rt.st();
        int now = rt.now();
        // Creates the record on the first cut; later cuts reuse it, so stacks add up across moves.
        Shrink v = s.victims.computeIfAbsent(e, k -> new Shrink());
        // Resets the growback clock: tick() only starts shrinking the stack back 60 ticks after
        // this.
        v.lastCut = now;
        // Only extends the wound, never shortens it: a second Shrinking Cut at 100 ticks left
        // still leaves max(old end, now + 160). A woundTicks of 0 leaves the timer alone.
        if (woundTicks > 0) v.woundUntil = Math.max(v.woundUntil, now + woundTicks);
        grow(rt, e, v, amount);
        rt.level().method_14199(CUT, e.method_23317(),
                e.method_23318() + e.method_17682() * 0.6, e.method_23321(),
                5, 0.2, 0.2, 0.2, 0.02);
        show(rt, e, v);
    }

    static void grow(StandRuntime rt, class_1309 e, Shrink v, float amount) {
        // Only an upward crossing of TINY pays; a victim who grows back below 70 and is cut past
        // it again pays again.
        boolean wasTiny = v.stack >= TINY;
        // Clamped to 0..100, so negative amounts from growback and overshooting cuts are both
        // safe. Example: 60 + 15 = 75, which crosses TINY and adds 10 Edge.
        v.stack = Math.max(0, Math.min(100, v.stack + amount));
        if (!wasTiny && v.stack >= TINY) {
            rt.addResource(10); // she cashed it in
            Tags.show(e, K_POP, "TINY!", 0xFF7CFF7C, 25);
            rt.soundAt(e.method_19538(), class_3417.field_15219, 1.2f, 1.8f);
        }
        apply(rt, e, v);
    }

    /** push the scale/slow onto the victim: shrinking always applies,
     *  growing back only when the larger size fits where they stand */
    static void apply(StandRuntime rt, class_1309 e, Shrink v) {
        // While pocket-sized, both the scale and the slow are fixed values, whatever the stack.
        boolean pocket = rt.now() < v.pocketUntil;
        // The scale moves in steps of 5 stack points at 0.025 each: stack 50 gives round(10) *
        // 0.025 = -0.25, stack 47 gives round(9.4) = 9, so -0.225, and stack 100 gives -0.5.
        double want = pocket ? -0.75 : -Math.round(v.stack / 5.0) * 0.025;
        // total scale floor: no one is below a quarter size, combined
        want = Math.min(0, Math.max(want, shrinkFloor(e)));
        // Shrinking by more than 1e-3 is always written; equal or larger values go through fitsTo.
        // applied is updated only when the write happens, so a blocked growback is retried on
        // later ticks.
        if (want < v.applied - 1e-3 || fitsTo(e, v.applied, want)) {
            BatchCTools.setMod(e, class_5134.field_47760, SCALE_ID, want,
                    class_1322.class_1323.field_6330);
            v.applied = want;
        }
        // slow scales with the stack
        BatchCTools.slow(e, SLOW_ID, pocket ? -0.45 : -Math.round(v.stack / 5.0) * 0.0125);
    }

    /** the most a shrink may take this victim: a 0.25x total scale floor,
     *  counting other kits' scale modifiers */
    static double shrinkFloor(class_1309 e) {
        // Folds every other scale modifier by operation: the first kind is summed into add (on top
        // of the base), the second into mulBase, and the third multiplied into mulTotal as (1 +
        // value).
        class_1324 attr = e.method_5996(class_5134.field_47760);
        // With no scale attribute, falls back to the floor for a plain base of 1.
        if (attr == null) return -MIN_TOTAL_SCALE * 3;
        double add = attr.method_6201(), mulBase = 0, mulTotal = 1;
        for (class_1322 m : attr.method_6195()) {
            if (m.comp_2447().equals(SCALE_ID)) continue;
            switch (m.comp_2450()) {
                case field_6328 -> add += m.comp_2449();
                case field_6330 -> mulBase += m.comp_2449();
                case field_6331 -> mulTotal *= (1 + m.comp_2449());
                default -> { }
            }
        }
        // unit is the factor with no base-multiplied modifiers; a non-positive or near-zero unit
        // returns 0, so no shrink is allowed.
        double unit = add * mulTotal; // scale factor at drain 0
        if (unit <= 1e-4) return 0;
        // factor at d = unit*(d+1+mulBase) >= MIN_TOTAL_SCALE
        return MIN_TOTAL_SCALE / unit - 1 - mulBase;
    }

    /** would scaling the victim from `from` to `to` fit where they stand?
     *  Shrinking always fits; growing back is checked. */
    static boolean fitsTo(class_1309 e, double from, double to) {
        // Equal or smaller targets skip the space check entirely.
        if (to <= from) return true;
        // approximate: physical size ~ base size * factor
        double cur = e.method_55693();
        // Rescales the current size by the ratio of new to old factor. Example: current 0.5 with
        // from -0.5 and to -0.25 gives 0.5 * 0.75 / 0.5 = 0.75. The 0.05 floor prevents dividing
        // by zero at from = -1.
        double next = cur * (1 + to) / Math.max(0.05, 1 + from);
        return BatchCTools.fitsAtScale(e, next);
    }

    /**
     * Tag priority: pocket-sized countdown, then the wound percentage, then a plain shrunk
     * percentage; nothing is shown at 0%.
     */
    static void show(StandRuntime rt, class_1309 e, Shrink v) {
        int now = rt.now();
        int pct = Math.round(v.stack);
        if (now < v.pocketUntil) {
            Tags.show(e, K_SHRINK, "POCKET-SIZED " + BatchCTools.secs(v.pocketUntil - now), 0xFF7CFF7C, 15);
        } else if (now < v.woundUntil) {
            Tags.show(e, K_SHRINK, "SHRINKING " + pct + "%" + (pct >= TINY ? " - TINY" : ""), 0xFF7CFF7C, 15);
        } else if (pct > 0) {
            Tags.show(e, K_SHRINK, (pct >= TINY ? "TINY " : "SHRUNK ") + pct + "%", 0xFFF0F0F0, 15);
        }
    }

    /**
     * Removes both modifiers and the tag; the record itself is removed by the caller.
     */
    static void clearVictim(class_1309 e) {
        BatchCTools.clearMod(e, class_5134.field_47760, SCALE_ID);
        BatchCTools.clearMod(e, class_5134.field_23719, SLOW_ID);
        Tags.clear(e, K_SHRINK);
    }

    // ---- her own downsize -------------------------------------------------

    static void setSelf(StandRuntime rt, double amount) {
        // Overwrites any earlier SELF_ID amount, so a Shrink Away snap at -0.6 replaces Shrink
        // Down's -0.67.
        State s = (State) rt.st();
        BatchCTools.setMod(rt.p, class_5134.field_47760, SELF_ID, amount,
                class_1322.class_1323.field_6330);
        s.selfScaled = true;
    }

    static boolean restoreSelf(StandRuntime rt) {
        State s = (State) rt.st();
        // Returns true when there is nothing to undo, so callers can treat "already full size" as
        // success.
        if (!s.selfScaled) return true;
        var attr = rt.p.method_5996(class_5134.field_47760);
        var mod = attr == null ? null : attr.method_6199(SELF_ID);
        // Divides out her own modifier to estimate full size: 0.33 at -0.67 gives 0.33 / 0.33 =
        // 1.0.
        double full = mod == null ? rt.p.method_55693()
                : rt.p.method_55693() / Math.max(0.05, 1 + mod.comp_2449());
        // Leaves her small and selfScaled set if full size doesn't fit; tick() tries again every
        // tick.
        if (!BatchCTools.fitsAtScale(rt.p, full)) return false;
        BatchCTools.clearMod(rt.p, class_5134.field_47760, SELF_ID);
        // The speed modifier is removed only here, together with the scale, so the speed boost
        // lasts until she actually regrows.
        BatchCTools.clearMod(rt.p, class_5134.field_23719, SELF_SPEED_ID);
        s.selfScaled = false;
        return true;
    }

    /**
     * Clears only the flags and the HUD tag; the body size is restored separately by restoreSelf.
     */
    static void endTiny(StandRuntime rt) {
        State s = (State) rt.st();
        s.tiny = false;
        s.paid = false;
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
    }

    /** the growback pop: hurts the crowd into space */
    static void growthBurst(StandRuntime rt, class_243 center, double r, float dmg) {
        // Each entity in the sphere, centred 0.5 above the given point, is hit once. The upward
        // push of 0.3 is added only when safePush allows more than 0.5.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, center.method_1031(0, 0.5, 0), r)) {
            class_243 away = e.method_19538().method_1020(center);
            double push = BatchCTools.safePush(e, away, 2.5);
            Hit h = Hit.of(rt.p, e, dmg).stun(8)
                    .push(push, push > 0.5 ? 0.3 : 0).dir(away)
                    .flags(1);
            h.origin = center;
            Combat.hit(h);
        }
        // Ten effect points at 36-degree steps on a ring of radius 2 around the centre.
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5;
            rt.level().method_14199(class_2398.field_11203,
                    center.field_1352 + Math.cos(a) * 2.0, center.field_1351 + 0.2,
                    center.field_1350 + Math.sin(a) * 2.0, 2, 0.1, 0.1, 0.1, 0.02);
        }
        rt.soundAt(center, class_3417.field_15134, 1.4f, 0.7f);
    }

    // ---- framework --------------------------------------------------------

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 means she is small, which relabels Shrink Down "Grow Back!". Bit 2 means an object
        // is live, which relabels Shrunken Object "Restore!".
        int f = s.tiny ? 1 : 0;
        if (s.objLive) f |= 2;
        return f;
    }

    @Override
    public float damageTakenMult(StandRuntime rt) {
        // shrunk, she takes more damage
        State s = (State) rt.st();
        // This applies to a free Shrink Away shrink as well as a paid one.
        return s.tiny ? 1.25f : 1f;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Uses an explicit iterator, so dead or recovered victims can be removed during the walk.
        Iterator<Map.Entry<class_1309, Shrink>> it = s.victims.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Shrink> en = it.next();
            class_1309 e = en.getKey();
            Shrink v = en.getValue();
            if (!BatchCTools.alive(rt, e)) { clearVictim(e); it.remove(); continue; }
            // The wound only works within 32 of her; further away it is treated as closed, but the
            // timer keeps running.
            boolean wound = now < v.woundUntil && e.method_5739(rt.p) <= 32;
            if (wound) {
                // 0.2 per tick is 4 stack per second; each wounded victim also gives 0.5 Edge per
                // second.
                grow(rt, e, v, 0.2f); // 4%/s while bleeding
                if (now % 20 == 0) rt.addResource(0.5f);
                if (now % 6 == 0)
                    level.method_14199(SHRINK, e.method_23317(),
                            e.method_23318() + e.method_17682() * 0.5,
                            e.method_23321(), 1, 0.2, 0.3, 0.2, 0);
            } else if (now >= v.pocketUntil && now - v.lastCut > 60 && v.stack > 0) {
                // grow back 8%/s, starting 3 s after the last cut
                v.stack = Math.max(0, v.stack - 0.4f);
                apply(rt, e, v);
            } else if (now % 5 == 0) {
                apply(rt, e, v); // retry a growback that didn't fit yet
            }
            if (now % 10 == 0) show(rt, e, v);
            // fully grown back: drop the victim
            if (v.stack <= 0 && now >= v.pocketUntil && !wound && Math.abs(v.applied) < 1e-3) {
                clearVictim(e); it.remove(); continue;
            }
            // stack is gone but the scale is still applied: keep trying to restore it
            if (v.stack <= 0 && now >= v.pocketUntil && !wound)
                apply(rt, e, v);
        }

        // her own shrink: pay per tick while paid, end when time or Edge
        // runs out or the stand is desummoned
        if (s.tiny) {
            // A paid shrink drains 0.1 per tick, which is 2 Edge per second.
            if (s.paid) rt.addResource(-2f / 20);
            // A free shrink ends only on time or desummon; an empty meter ends only a paid one.
            if (now >= s.tinyUntil || (s.paid && rt.resource <= 0) || !rt.summoned) {
                endTiny(rt);
            } else if (now % 10 == 0)
                Tags.showTo(rt.p, rt.p, K_SELF, "SHRUNK " + BatchCTools.secs(s.tinyUntil - now), 0xFF7CFF7C, 15);
        }
        // restore her size only when the full size would physically fit
        if (!s.tiny && s.selfScaled) restoreSelf(rt);

        // Runs last, so objLive reflects this tick's positions for the HUD and the playbook.
        objectsTick(rt, s, now);
    }

    private static void objectsTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Cleared first and set again only by an armed object with someone near it, so a stale
        // true never outlives a tick.
        s.objLive = false;
        Iterator<Obj> it = s.objects.iterator();
        while (it.hasNext()) {
            Obj o = it.next();
            // Expired objects lose their props and are removed, whether or not they are armed.
            if (now >= o.until) { BatchCTools.removeAll(o.look); it.remove(); continue; }
            // Objects are not armed for the first 12 ticks: no near check and no trigger, only the
            // pending effect every third tick.
            if (now < o.armedAt) {
                if (now % 3 == 0)
                    level.method_14199(SHRINK, o.pos.field_1352,
                            o.pos.field_1351 + 0.1, o.pos.field_1350, 1, 0.05, 0.02, 0.05, 0);
                continue;
            }
            // a faint glint now and then
            if (now % 20 == 0)
                level.method_14199(class_2398.field_29642,
                        o.pos.field_1352, o.pos.field_1351 + 0.08, o.pos.field_1350, 1, 0.02, 0.02, 0.02, 0);
            // someone is near: the follow-up can restore it
            if (!Hitbox.sphere(level, rt.p, o.pos.method_1031(0, 0.4, 0), 2.5).isEmpty())
                s.objLive = true;
            // someone stepped on it: snap back
            if (!Hitbox.sphere(level, rt.p, o.pos.method_1031(0, 0.4, 0), 1.2).isEmpty()) {
                // Removal goes through the iterator, so the list stays valid mid-walk.
                restoreObject(rt, o);
                it.remove();
            }
        }
    }

    static void restoreObject(StandRuntime rt, Obj o) {
        // Props go first; the hit and effects use only the stored position.
        BatchCTools.removeAll(o.look);
        // the object snaps back to full size and knocks up whoever is near
        class_243 center = o.pos;
        // Hits everyone within 1.8 of a point 0.4 above the object for 3 damage, 12 stun and a 0.5
        // upward push, with flags(2).
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, center.method_1031(0, 0.4, 0), 1.8)) {
            class_243 away = e.method_19538().method_1020(center);
            double push = BatchCTools.safePush(e, away, 1.0);
            Hit h = Hit.of(rt.p, e, 3f).stun(12).push(push, 0.5).dir(away)
                    .flags(2);
            h.origin = center;
            Combat.hit(h);
            Tags.show(e, K_POP, "RESTORED!", 0xFFFF5A5A, 20);
        }
        rt.level().method_14199(class_2398.field_11205,
                center.field_1352, center.field_1351 + 0.5, center.field_1350,
                20, 0.3, 0.6, 0.3, 0.2);
        rt.soundAt(center, class_3417.field_15134, 1.6f, 0.6f);
        rt.soundAt(center, class_3417.field_14833, 0.5f, 1.5f);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // The three cutting moves reach this hook through their hits; Shrink Away and Pocket-Sized
        // call cut() or edit records directly instead.
        State s = (State) rt.st();
        // only clean, damaging cuts from her own cutting moves shrink
        if (hit.blocked || hit.perfectGuarded ||
                hit.has(4096) || hit.has(64) ||
                !hit.has(1)) return;
        float amount = 0;
        int wound = 0;
        // The shrink amount depends on the move being performed, not on the hit itself; only
        // Shrinking Cut opens a wound (160 ticks, 8 s).
        if (rt.action instanceof Fingernail) amount = 6;
        else if (rt.action instanceof LongCut) amount = 18;
        else if (rt.action instanceof ShrinkingCut) { amount = 15; wound = 160; }
        else return;
        // shrunk ambush from below
        if (s.tiny && rt.now() >= s.ambushReady) {
            s.ambushReady = Integer.MAX_VALUE;
            amount += 15;
            Tags.show(hit.target, K_POP, "CUT FROM BELOW", 0xFF7CFF7C, 20);
        }
        // +4 Edge for each counted cut, paid before cut() so the TINY bonus from grow() stacks on
        // top.
        rt.addResource(4);
        cut(rt, hit.target, amount, wound);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // a shrunk attacker hits her softer
        class_1309 attacker = hit.attacker;
        if (attacker != null) {
            // Softening is read from the attacker's own record, so only victims she has shrunk hit
            // softer.
            Shrink v = s.victims.get(attacker);
            if (v != null && v.stack > 0) {
                // Pocket-sized attackers deal half. Otherwise k = 1 - 0.45 * min(1, stack / 100):
                // stack 70 gives 0.685 and stack 100 gives 0.55.
                float k = rt.now() < v.pocketUntil ? 0.5f
                        : 1f - SOFTEN_MAX * Math.min(1f, v.stack / 100f);
                hit.damage *= k;
            }
        }
        // Shrink Away
        if (rt.action instanceof ShrinkAway && rt.now() < s.dodgeUntil &&
                !hit.has(32) && !hit.has(64) &&
                !hit.has(4096)) {
            // Closes the window at once, so a second hit in the same window is taken in full.
            s.dodgeUntil = 0;
            hit.damage *= 0.5f;
            // Tells ShrinkAway.tick that the dodge landed, which extends the move and skips the
            // whiff recovery.
            ActionData.of(rt).flag = true;
            // The shrink and the nick run one tick later.
            rt.schedule(1, () -> {
                State st = (State) rt.st();
                setSelf(rt, -0.6);
                // A free shrink of 30 ticks, without drain, starts only if she is not already
                // small; an ongoing Shrink Down keeps its timer and paid status but takes the -0.6
                // scale.
                if (!st.tiny) {
                    st.tiny = true; st.paid = false;
                    st.tinyUntil = rt.now() + 30;
                    st.ambushReady = rt.now();
                }
                // Only hits carrying bit 1 from an attacker within 4 are nicked; this goes
                // straight to cut(), so no Edge and no ambush bonus.
                if (attacker != null && hit.has(1) &&
                        BatchCTools.alive(rt, attacker) &&
                        attacker.method_5739(rt.p) <= 4)
                    cut(rt, attacker, 10, 0);
            });
            rt.sound(class_3417.field_15219, 1f, 1.6f);
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // Ends only the tiny flags; the size is restored by tick() through restoreSelf.
        if (s.tiny) endTiny(rt);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // A null state means there is nothing to undo.
        if (s == null) return;
        // Strips modifiers and tags from every victim, including ones no longer in range.
        for (class_1309 e : s.victims.keySet()) clearVictim(e);
        s.victims.clear();
        for (Obj o : s.objects) BatchCTools.removeAll(o.look);
        s.objects.clear();
        s.tiny = false; s.selfScaled = false;
        BatchCTools.clearMod(rt.p, class_5134.field_47760, SELF_ID);
        BatchCTools.clearMod(rt.p, class_5134.field_23719, SELF_SPEED_ID);
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
        Tags.clear(rt.p, K_POP);
        // Covers removal during a Pocket-Sized telegraph, when the target's tag would otherwise
        // stay up.
        if (s.ultMark != null) Tags.clear(s.ultMark, K_ULT);
        s.ultMark = null;
    }

    // ---- moves ------------------------------------------------------------

    /** Jab: two fast nail touches up close. */
    final static class Fingernail extends ChainJab {
        Fingernail() {
            super("Fingernail", 3, 5,
                    Strike.of(1.7f).reach(3.0).radius(0.5).stun(5).push(0.3)
                            .sound(class_3417.field_14706, 1.7f),
                    Strike.of(2.0f).reach(3.0).radius(0.5).stun(9).push(0.7)
                            .sound(class_3417.field_14706, 1.3f));
            info("2 fingernail cuts (1.7, 2.0), 3 reach: each shrinks them 6%; +25% damage on someone TINY");
            anims(new int[]{14, 14}, 14);
        }

        @Override
        protected Strike strike(StandRuntime rt, int i) {
            // Each target hit gets its own bonus, so a TINY and a normal target in the same swing
            // are scaled differently.
            return hits[i].copy().scale(e -> bonus(rt, e));
        }
    }

    /** Heavy: the wide slash. */
    final static class LongCut extends Move {
        LongCut() {
            super("Long Cut", 80);
            stamina = 8;
            info = "6-tick windup slash, 3.5 reach, wide: 3.8 dmg, 14 stun, shrinks them 18% (+25% damage on someone TINY). Whiff = 12 recovery. When: Use it on someone shrunk or TINY";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The blow lands on tick 6, after this 6-tick windup.
            rt.anim(3); rt.windup(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(14);
                Strike st = Strike.of(3.8f).reach(3.5).arc(40).stun(14)
                        .push(0.9).sound(class_3417.field_14706, 0.9f)
                        .scale(e -> bonus(rt, e));
                // Only a whiff with no targets hit adds the 12-tick recovery.
                if (st.hit(rt).isEmpty()) rt.recover(12);
            }
            // The move lasts 13 ticks.
            return t < 13;
        }
    }

    /** Signature: cut and open the wound. */
    final static class ShrinkingCut extends Move {
        ShrinkingCut() {
            super("Shrinking Cut", 110);
            stamina = 6;
            info = "6-tick windup, 3.2 reach: 1.5 dmg, 10 stun, shrinks them 15% at once and opens a wound for 8 s that keeps shrinking them (+4%/s). Shrunk: up to 25% slower, half size, and up to 45% softer blows on you; TINY at 70%. A guarded cut opens nothing; the wound closes when it runs out or you go 32 blocks away, and 3 s after the last cut they grow back (8%/s). Whiff = 12 recovery. When: Open with it: the wound shrinks them for 8 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3); rt.windup(6);
            rt.sound(class_3417.field_14706, 0.8f, 1.9f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Ticks 0, 2 and 4 draw the charging effect 2 blocks ahead of her eyes and 0.35 down.
            if (t < 6 && t % 2 == 0) {
                class_243 tip = rt.p.method_33571().method_1019(rt.look().method_1021(2.0))
                        .method_1031(0, -0.35, 0);
                rt.level().method_14199(SHRINK, tip.field_1352, tip.field_1351,
                        tip.field_1350, 2, 0.05, 0.05, 0.05, 0);
            }
            if (t == 6) {
                rt.anim(13);
                // Only the first entity along a 3.2-long, 0.55-wide ray is hit.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.55);
                if (e == null) {
                    rt.recover(12);
                    rt.sound(class_3417.field_14914, 1f, 1.4f);
                } else {
                    // 1.5 damage, or 1.875 on a TINY target. flags(1) lets onDealtHit count the
                    // cut and open the wound.
                    Hit h = Hit.of(rt.p, e, (float) (1.5 * bonus(rt, e)))
                            .stun(10).push(0.3).flags(1);
                    h.pushDir = rt.look();
                    Combat.hit(h);
                    rt.soundAt(e.method_19538(), class_3417.field_15016, 0.9f, 1.6f);
                }
            }
            return t < 12;
        }
    }

    /** Shrink Down: go small, get fast, slip through gaps. */
    final static class ShrinkDown extends Move {
        ShrinkDown() {
            super("Shrink Down", 160);
            resourceCost = 15;
            info = "15 Edge, then 2/s, up to 6 s: you shrink to a third of your size in an instant (10% faster, slip under 1-block gaps, but you take 25% more damage). The first cut you land while small shrinks them 15% more. R again: Grow Back! - everyone within 2.5: 2 dmg, 8 stun, thrown 2.5 blocks (only if there is room to grow). When: Go small on the way in, then land the first cut from below";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Shrink Down and the other two costly moves check Edge here and deny with a message,
            // so nothing is spent when the check fails.
            if (rt.resource < 15) { rt.deny("Needs 15 Edge"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Costs 15 at once; tick() then drains 2/s while paid.
            rt.spendResource(15);
            // Both the scale and the speed modifier are removed together in restoreSelf.
            setSelf(rt, -0.67); // about a third of her size
            BatchCTools.setMod(rt.p, class_5134.field_23719, SELF_SPEED_ID, 0.10,
                    class_1322.class_1323.field_6331);
            s.tiny = true; s.paid = true;
            // 120 ticks is the 6 s maximum; an empty meter can end it sooner.
            s.tinyUntil = rt.now() + 120;
            s.ambushReady = rt.now(); // the next cut is the ambush
            Tags.showTo(rt.p, rt.p, K_SELF, "SHRUNK 6.0s", 0xFF7CFF7C, 15);
            rt.level().method_14199(SHRINK, rt.p.method_23317(),
                    rt.p.method_23318() + 0.2, rt.p.method_23321(),
                    14, 0.4, 0.2, 0.4, 0.02);
            rt.sound(class_3417.field_15219, 1f, 2f);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Grow Back!" : name;
        }

        @Override
        public boolean hudUsable(int hudFlags) { return true; }

        @Override
        public boolean followUp(StandRuntime rt) {
            // grow back and push everyone near apart - only when there is
            // room to actually grow back
            State s = (State) rt.st();
            // Neither small nor still scaled means there is nothing to grow back from.
            if (!s.tiny && !s.selfScaled) return false;
            // Busy returns true, so the press is used up without growing.
            if (rt.busy()) return true;
            // The position is taken before regrowing, so the burst is centred where she stood.
            class_243 pos = rt.p.method_19538();
            // tiny ends even if regrowing fails; she then stays scaled and tick() regrows her once
            // there is room, but without a burst.
            endTiny(rt);
            if (!restoreSelf(rt)) {
                rt.deny("No room to grow");
                return true;
            }
            growthBurst(rt, pos, 2.5, 2f);
            rt.anim(24);
            return true;
        }
    }

    /** Shrunken Object: a trap that snaps back to full size. */
    final static class ShrunkenObject extends Move {
        ShrunkenObject() {
            super("Shrunken Object", 100);
            stamina = 4;
            resourceCost = 15;
            info = "15 Edge: drop a shrunken object (a tiny rod) up to 6 blocks away (2 max, 20 s; not within 2.5 of an enemy; ready after 0.6 s; it glints now and then). Anyone stepping within 1.2 makes it snap back to full size: 3 dmg, 12 stun, knocked up. G again while an enemy is within 2.5 of one: restore it now. When: Drop it in their path";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Needs 15 Edge"); return false; }
            return true;
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // restore every armed object someone is close to
            State s = (State) rt.st();
            // Returns false when nothing is near or she is busy.
            if (!s.objLive || rt.busy()) return false;
            boolean any = false;
            Iterator<Obj> it = s.objects.iterator();
            while (it.hasNext()) {
                Obj o = it.next();
                // Objects still arming are never restored by hand.
                if (rt.now() < o.armedAt) continue;
                if (!Hitbox.sphere(rt.level(), rt.p, o.pos.method_1031(0, 0.4, 0), 2.5).isEmpty()) {
                    restoreObject(rt, o);
                    it.remove();
                    any = true;
                }
            }
            if (any) {
                s.objLive = false;
                rt.anim(11);
                return true;
            }
            return false;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Restore!" : name;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Aims up to 6 ahead; when the result type is field_1333, the point falls back to 3
            // along the flat look.
            class_3965 ray = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 6.0, rt.p);
            class_243 at = ray.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(3)) : ray.method_17784();
            // drop it on the ground: snap to the floor so it's findable
            class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.6, 0),
                    new class_243(0, -1, 0), 5.0, rt.p);
            if (ground != null) at = ground;
            // Checked before spending, so a denied drop costs no Edge and only gets a 10-tick
            // cooldown.
            if (!Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 2.5).isEmpty()) {
                rt.deny("Too close to them - leave it in their way");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            rt.spendResource(15);
            // The cap is two: the oldest object (index 0) and its props are removed first.
            while (s.objects.size() >= 2) {
                BatchCTools.removeAll(s.objects.get(0).look);
                s.objects.remove(0);
            }
            // Armed after 12 ticks (0.6 s); expires after 400 ticks (20 s).
            Obj o = new Obj(at, rt.now() + 12, rt.now() + 20 * 20);
            class_8113 rod = BatchCTools.prop(rt.level(), class_2246.field_10455.method_9564(),
                    at, 0.12f, 0.12f, 0.12f, rt.p.method_36454());
            // A failed prop spawn still leaves a working trap, just with nothing to show it.
            if (rod != null) o.look.add(rod);
            s.objects.add(o);
            rt.anim(8);
            rt.soundAt(at, class_3417.field_24062, 0.6f, 2f);
            return false;
        }
    }

    /** Shrink Away: dodge by size. */
    final static class ShrinkAway extends Move {
        ShrinkAway() {
            super("Shrink Away", 110);
            info = "10-tick window: the next hit (not binds/ultimates) deals half and you snap small for 1.5 s (free); a melee attacker within 4 is nicked: shrunk 10%. Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the flag from an earlier use, so tick starts from a fresh state.
            ActionData.reset(rt);
            ((State) rt.st()).dodgeUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14581.comp_349(), 1f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no dodge by tick 11, 14 ticks of recovery are added.
            if (t == 11 && !d.flag) rt.recover(14);
            // The move lasts through tick 10 without a dodge and runs to tick 13 after one.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).dodgeUntil = 0;
        }
    }

    /** Mobility: small and quick. */
    final static class Scurry extends Move {
        Scurry() {
            super("Scurry", 70);
            stamina = 10;
            info = "Dash ~5 blocks the way you move (~7 while you're small)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Only the horizontal part of the move input is used; with almost no input the dash
            // follows the flat look.
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = mv.method_1027() > 4e-4 ? mv.method_1029() : rt.flatLook();
            // 1.15 horizontal speed when small versus 0.9 normally, with the same 0.22 lift.
            double k = s.tiny ? 1.15 : 0.9;
            rt.velocity(new class_243(dir.field_1352 * k, 0.22, dir.field_1350 * k));
            rt.level().method_14199(SHRINK, rt.p.method_23317(), rt.p.method_23318() + 0.1,
                    rt.p.method_23321(), 6, 0.3, 0.05, 0.3, 0);
            rt.sound(class_3417.field_15091, 1f, 1.2f);
            return false;
        }
    }

    /** Ultimate: the finisher. */
    final static class PocketSized extends Move {
        PocketSized() {
            super("Pocket-Sized", 800);
            resourceCost = 60;
            info = "60 Edge: the target in front within 8. 14-tick telegraph (SHRINKING FAST over them), then a deep cut: 4 dmg, unblockable, and they're POCKET-SIZED for 3 s - a quarter size, 45% slower, half damage to you, and TINY for your cuts. Then they grow back from 80%. Break line of sight or get 9+ blocks away during the telegraph. When: Use it on someone already shrunk, or held";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Edge"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resets the shared action data, then stores whether a target was found and which one.
            ActionData d = ActionData.reset(rt);
            class_1309 target = BatchCTools.findTarget(rt, 8, 30);
            // With no target within 8 there is no spend: a 100-tick cooldown, 15 recovery and a
            // short tick run.
            if (target == null) {
                rt.deny("No one to shrink");
                rt.setCooldown(Slot.ULTIMATE, 100);
                rt.recover(15);
                d.flag = false; // failed - tick sees !flag and closes
                return true;
            }
            rt.spendResource(60);
            d.flag = true;
            d.target = target;
            ((State) rt.st()).ultMark = target;
            Tags.show(target, K_ULT, "SHRINKING FAST 0.7s", 0xFF7CFF7C, 16);
            rt.anim(3); rt.windup(14);
            rt.soundAt(target.method_19538(), class_3417.field_14891, 1.2f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The failed start runs for 4 ticks, then ends.
            if (!d.flag) return t < 4; // no target was found
            class_1309 target = d.target;
            if (target == null) return false;
            // Ticks 0 to 13 are the telegraph: the effect over the target every other tick.
            if (t < 14) {
                if (t % 2 == 0)
                    rt.level().method_14199(SHRINK, target.method_23317(),
                            target.method_23318() + target.method_17682() + 0.3, target.method_23321(),
                            4, 0.3, 0.1, 0.3, 0);
                return true;
            }
            if (t == 14) {
                Tags.clear(target, K_ULT);
                ((State) rt.st()).ultMark = null;
                // The target escapes if it is dead, more than 9 away, or out of line of sight at
                // tick 14; Edge is not refunded.
                boolean ok = BatchCTools.alive(rt, target) && target.method_5739(rt.p) <= 9 &&
                        Hitbox.los(rt.level(), rt.p.method_33571(), target.method_33571(), rt.p);
                if (!ok) {
                    if (target.method_5805()) Tags.show(target, K_POP, "OUT OF REACH", 0xFF7CFF7C, 20);
                    rt.recover(15);
                    return false;
                }
                rt.anim(14);
                // flags(81) includes bit 64, so the hit bypasses the dodge, the shrink-on-hit path
                // and Shrink Away.
                Hit h = Hit.of(rt.p, target, 4f).stun(14)
                        .flags(81);
                h.origin = rt.p.method_19538();
                // A failed or perfect-guarded hit only costs 15 recovery.
                if (!Combat.hit(h) || h.perfectGuarded) {
                    rt.recover(15);
                    return false;
                }
                // pocket sized
                State s = (State) rt.st();
                Shrink v = s.victims.computeIfAbsent(target, k -> new Shrink());
                // 60 ticks (3 s) of pocket scale; the stack is raised to at least 80, so TINY
                // applies and growback starts from there.
                v.pocketUntil = rt.now() + 60;
                // lastCut is set to now, so the 60-tick growback delay and the pocket end fall on
                // the same tick unless a wound is open.
                v.lastCut = rt.now();
                v.stack = Math.max(v.stack, 80);
                apply(rt, target, v);
                show(rt, target, v);
                rt.level().method_14199(SHRINK, target.method_23317(),
                        target.method_23318() + 0.3, target.method_23321(),
                        30, 0.3, 0.3, 0.3, 0.05);
                rt.soundAt(target.method_19538(), class_3417.field_15219, 1.6f, 2f);
            }
            // The move runs until tick 20.
            return t < 20;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Clears the telegraph tag when the move is interrupted before tick 14.
            if (s.ultMark != null) Tags.clear(s.ultMark, K_ULT);
            s.ultMark = null;
        }
    }
}
