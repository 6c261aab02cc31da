/*
 * Runs a stand kit whose core is a zone on the ground that shrinks foes as they close in.
 * PlantLawn or NeverArriving creates one Lawn in the per-user State. Each tick, tick() adds foes
 * on the armed lawn to the zeno map. It then grades each tracked foe's distance to the centre
 * against the last mark to add or remove size steps, and reapplies scale and speed modifiers from
 * that count. shrink() is the shared way for moves, tufts and the counter to add steps directly.
 * onIncoming() scales damage from shrunk attackers. onRemove() and endLawn() undo the dressing,
 * tags and modifiers that the lawn and steps left behind.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2246;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_8113;

/**
 * Green, Green Grass of Home.
 * Lay down HOME GROUND. Inside it, each time anyone halves their distance to the
 * middle they SHRINK a size, out to 1/8 (1/16 on the ultimate's lawn). Shrunk
 * fighters are smaller, slower and hit you softer. Backing off to twice the
 * distance, or leaving the lawn, grows them back a size at a time.
 */
public class GreenGreenGrassOfHome extends StandKit {
    /**
     * Fixed identifiers for the scale and speed modifiers, so that apply() replaces the same
     * modifier each tick instead of stacking new ones, and clear() can remove them by id.
     */
    static final class_2960 SHRINK_ID = BatchEUtil.id("gggoh_shrink"),
        SLOW_ID = BatchEUtil.id("gggoh_slow");
    /**
     * Tag keys on entities: K_ZENO is the size label on a shrunk foe, K_HOME the lawn timer on the
     * user, K_CALL the warnings, and K_RES the short result text after a hit or shrink.
     */
    static final String K_ZENO = "gggoh_zeno", K_HOME = "gggoh_home",
        K_CALL = "gggoh_call", K_RES = "gggoh_res";

    /**
     * Flat radii in blocks of the normal lawn and of the ultimate's lawn, measured from the centre
     * by flatDist.
     */
    static final double LAWN_R = 5.5, ULT_R = 12;
    /**
     * Times are in ticks. LAWN_LIFE and ULT_LIFE count from arming, so the normal lawn exists for
     * LAWN_ARM + LAWN_LIFE = 210 ticks. The MAX_STEPS values cap the size count: 3 steps reads 1/8
     * and 4 steps reads 1/16.
     */
    static final int LAWN_LIFE = 200, LAWN_ARM = 10, ULT_LIFE = 140, MAX_STEPS = 3, ULT_MAX_STEPS = 4;
    /**
     * Per-step amounts. Three steps give a scale modifier of -0.51 and a speed modifier of -0.33,
     * and incoming damage is cut by min(0.66, 0.22 × 3) = 66%.
     */
    static final float SCALE_PER_STEP = 0.17f, SLOW_PER_STEP = 0.11f, SOFTER_PER_STEP = 0.22f,
        TURF_PER_STEP = 8, TURF_PER_JAB = 4, HALVE_PER_STEP = 2;

    /**
     * Sets the kit's fixed description and HUD data, then binds one move to each slot. The jab is
     * the only move that builds Turf directly, through onDealtHit.
     */
    public GreenGreenGrassOfHome() {
        super("green_green_grass_of_home", "Green, Green Grass of Home");
        this.rig = RigFamily.HUMANOID;
        this.grounded = true;
        this.modelScale = 0.62f;
        this.palette = new int[]{0x1F2340, 0x3D7BE0, 0xF28A1E, 0xFFE14A, 0xD62C9A};
        this.resourceName = "Turf"; this.resourceColor = 0xFF6CCB4E;
        this.resourceHow = "Turf fills when someone shrinks a size on your ground (+8) and from your jabs (+4). The lawn costs 30, Seedfall 15, Halve Again 20, Never Arriving 60.";
        this.role = "Home-turf zoner / anti-rushdown";
        this.canonStats = "------";
        this.user = "The Green Baby";
        this.part = 6;
        this.plan = "Lay down home ground and fight from its middle: anyone who closes half the distance to you shrinks a size, so rushdown arrives tiny, slow and soft - then halve them again.";
        set(Slot.JAB, new ChainJab("Sod Swipe", 3, 5,
            Strike.of(2f).reach(3).stun(6).push(0.3).sound(class_3417.field_14720, 1.1f),
            Strike.of(2.5f).reach(3).stun(9).push(0.7).sound(class_3417.field_15037, 0.9f))
            .info("2 swipes, 3 blocks: 2.0 + 2.5 dmg, +" + (int) TURF_PER_JAB + " Turf each"));
        set(Slot.HEAVY, new BackToStart());
        set(Slot.SIGNATURE, new PlantLawn());
        set(Slot.SPECIAL_1, new Seedfall());
        set(Slot.SPECIAL_2, new HalveAgain());
        set(Slot.DEFENSIVE, new EndlessDivide());
        set(Slot.MOBILITY, new Homeward());
        set(Slot.ULTIMATE, new NeverArriving());
    }

    /**
     * The single active lawn. armAt is the tick from which it grades distances, until is the tick
     * it closes, and ult marks the ultimate's version, which changes the grading factor, the step
     * cap and the closing damage.
     */
    static final class Lawn {
        class_243 c; double r; int armAt; int until; boolean ult;
        final List<class_8113> deco = new ArrayList<>(); // dressing, removed with the lawn
    }
    /**
     * Per-foe tracking. low is the distance at the last mark (a step gained or lost). top is the
     * farthest distance reached since that mark, which is the baseline a halving is measured from.
     * in records whether the foe was on the armed lawn at the last grade. regrowAt is the earliest
     * tick a step may be given back.
     */
    static final class Zeno { int steps; double top, low; boolean in; int regrowAt; }
    /**
     * A seed that took root: it is inactive until armAt and is dropped at until or when it trips
     * someone.
     */
    static final class Tuft { class_243 c; int armAt; int until; }
    /**
     * Per-user state, kept by the runtime through newState(). The zeno map is keyed by entity, so
     * each foe has at most one Zeno. seeds holds live seed shots until tick() turns landed ones
     * into tufts. touchUntil is the end tick of the Endless Divide window.
     */
    static final class State {
        Lawn lawn;
        final Map<class_1309, Zeno> zeno = new HashMap<>();
        final List<BatchEUtil.ImpactShot> seeds = new ArrayList<>();
        final List<Tuft> tufts = new ArrayList<>();
        int touchUntil; boolean homeShown;
    }

    @Override public Object newState() { return new State(); }
    /**
     * False when there is no lawn, so callers do not need a separate null check.
     */
    static boolean armed(Lawn l, int now) { return l != null && now >= l.armAt; }
    /**
     * Horizontal distance only; height is ignored, so standing on a block above the centre does
     * not change the grade.
     */
    static double flatDist(class_243 a, class_243 b) { double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350; return Math.sqrt(dx * dx + dz * dz); }
    /**
     * A point counts as inside when it is within the radius horizontally and less than 4 blocks
     * above or below the centre. Returns false when there is no lawn.
     */
    static boolean inside(Lawn l, class_243 p) { return l != null && flatDist(p, l.c) <= l.r && Math.abs(p.field_1351 - l.c.field_1351) < 4; }
    /**
     * An untracked entity counts as 0 steps, so callers such as onIncoming and the NPC checks need
     * no map lookup of their own.
     */
    static int steps(StandRuntime rt, class_1309 e) { Zeno z = ((State) rt.st()).zeno.get(e); return z == null ? 0 : z.steps; }

    /**
     * Any count above 3 reads 1/16, which only the ultimate's cap of 4 can reach.
     */
    static String fraction(int steps) { return steps == 1 ? "1/2" : steps == 2 ? "1/4" : steps == 3 ? "1/8" : "1/16"; }
    /**
     * Called every tick with the current count, and after each change in shrink(). The ids make
     * each call overwrite the previous amount, so going from 3 steps to 2 changes the scale
     * modifier from -0.51 to -0.34.
     */
    static void apply(class_1309 e, int steps) {
        BatchEUtil.modifier(e, class_5134.field_47760, SHRINK_ID, -SCALE_PER_STEP * steps, class_1322.class_1323.field_6331);
        BatchEUtil.slow(e, SLOW_ID, -SLOW_PER_STEP * steps);
    }
    /**
     * Removes both modifiers and the size and warning tags. K_RES is left to expire unless
     * onRemove clears it.
     */
    static void clear(class_1309 e) {
        BatchEUtil.unmodify(e, class_5134.field_47760, SHRINK_ID);
        BatchEUtil.unmodify(e, class_5134.field_23719, SLOW_ID);
        Tags.clear(e, K_ZENO); Tags.clear(e, K_CALL);
    }
    /**
     * On first sighting, low and top both start at the current distance. An existing entry is
     * returned untouched, so calling this every tick from tick() does not reset the grading.
     */
    static Zeno track(State s, class_1309 e, double d) {
        Zeno z = s.zeno.get(e);
        if (z == null) { z = new Zeno(); z.low = d; z.top = d; s.zeno.put(e, z); }
        return z;
    }
    /**
     * Temporarily makes this runtime and slot the running ones, so that creditEffect attributes
     * the shrink to that move. The finally block restores the previous runtime and slot even if
     * crediting throws, because StandRuntime.running is shared static state.
     */
    static void creditAs(StandRuntime rt, Slot slot, class_1309 e) {
        StandRuntime before = StandRuntime.running; Slot beforeSlot = rt.curSlot;
        StandRuntime.running = rt; rt.curSlot = slot;
        try { StandRuntime.creditEffect(e); } finally { rt.curSlot = beforeSlot; StandRuntime.running = before; }
    }
    /**
     * Adds n steps directly, up to max, and marks the foe's current distance to the lawn centre
     * (or 0 without a lawn) as the new baseline. The next halving is then measured from where they
     * were shrunk, and regrowAt delays any give-back by 30 ticks. Turf, particles and sound happen
     * only when the count actually rose. For example, a foe already at 3 steps with max 3 gains
     * nothing, and the caller pays the cost anyway.
     */
    static void shrink(StandRuntime rt, class_1309 e, int n, int max) {
        State s = (State) rt.st();
        double d = s.lawn != null ? flatDist(e.method_19538(), s.lawn.c) : 0;
        Zeno z = track(s, e, d);
        int before = z.steps;
        z.steps = Math.min(max, z.steps + n); z.top = d; z.low = d; z.regrowAt = rt.now() + 30;
        if (z.steps > before) {
            // Turf scales with the steps actually gained: the ultimate's two-step shrink on a
            // fresh foe gives 2 × 8 = 16.
            rt.addResource(TURF_PER_STEP * (z.steps - before));
            apply(e, z.steps); label(e, z);
            rt.level().method_14199(class_2398.field_17741, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 10, 0.3, 0.2, 0.3, 0.02);
            rt.soundAt(e.method_19538(), class_3417.field_26980, 0.9f, 0.6f + 0.25f * z.steps);
        }
    }
    /**
     * The label's colour depends on the step count (one colour for 3 or more, another for 2, a
     * third for 1). The hint text switches on z.in between backing off on the lawn and growing
     * back while off it.
     */
    static void label(class_1309 e, Zeno z) {
        int c = z.steps >= 3 ? 0xFFFF5A5A : z.steps == 2 ? 0xFFFFC94A : 0xFF7CFF7C;
        Tags.show(e, K_ZENO, "SHRUNK TO " + fraction(z.steps) + (z.in ? " - BACK OFF TO GROW" : " - GROWING BACK"), c, 15);
    }

    /**
     * Does nothing when no lawn exists, so callers can call it unconditionally.
     */
    static void endLawn(StandRuntime rt, State s) {
        Lawn l = s.lawn; if (l == null) return;
        s.lawn = null; SceneDressing.remove(l.deco);
        Tags.clear(rt.p, K_HOME); s.homeShown = false;
        // with the lawn gone nobody is on it any more
        for (Map.Entry<class_1309, Zeno> en : s.zeno.entrySet()) { en.getValue().in = false; Tags.clear(en.getKey(), K_CALL); }
    }
    /**
     * Ends any previous lawn first, so only one lawn exists at a time and replanting removes the
     * old dressing. The lawn's lifetime is counted from the arming tick.
     */
    static void newLawn(StandRuntime rt, State s, class_243 c, double r, int life, int arm, boolean ult) {
        endLawn(rt, s);
        class_243 unused = null;
        Lawn l = new Lawn(); l.c = c; l.r = r; l.armAt = rt.now() + arm; l.until = rt.now() + arm + life; l.ult = ult;
        s.lawn = l;
        // dressing: a ring of grass along the rim and a scattering of grass and flowers inside
        class_3218 level = rt.level();
        // Rim tufts are spaced evenly, 18 for the normal lawn (20° apart) and 36 for the ultimate.
        // Each sits 0.3 inside the edge and is turned to face the angle.
        int ring = ult ? 36 : 18;
        for (int i = 0; i < ring; i++) {
            double a = i * Math.PI * 2 / ring;
            class_243 at = BatchEUtil.floor(level, c.method_1031(Math.cos(a) * (r - 0.3), 0.5, Math.sin(a) * (r - 0.3)));
            class_8113 d = SceneDressing.block(level, class_2246.field_10479.method_9564(),
                at.method_1031(-0.35, 0, -0.35), 0.7f, 0.6f, 0.7f, (float) Math.toDegrees(a));
            // Dressing that could not be created is skipped, so the deco list only holds pieces
            // that endLawn must remove.
            if (d != null) l.deco.add(d);
        }
        // Inner pieces go at a random angle and at a distance of 1.2 to r - 0.6, which is 1.2 to
        // 4.9 blocks on the normal lawn. Every third piece uses the other block.
        int inner = ult ? 18 : 8;
        class_5819 rnd = level.field_9229;
        for (int i = 0; i < inner; i++) {
            double a = rnd.method_43058() * Math.PI * 2, dd = 1.2 + rnd.method_43058() * (r - 1.8);
            class_243 at = BatchEUtil.floor(level, c.method_1031(Math.cos(a) * dd, 0.5, Math.sin(a) * dd));
            class_8113 d = SceneDressing.block(level,
                (i % 3 == 0 ? class_2246.field_10182 : class_2246.field_10479).method_9564(),
                at.method_1031(-0.25, 0, -0.25), 0.5f, 0.45f, 0.5f, 0f);
            if (d != null) l.deco.add(d);
        }
    }
    /**
     * Draws edge motes. While arming, the ring grows with elapsed arming time, with a floor of 15%
     * of the radius: with 5 of 10 arming ticks left the ring sits at 5.5 × 0.5 = 2.75. The
     * ultimate arms at once, so its ring is always full size.
     */
    static void lawnFx(StandRuntime rt, Lawn l, int now) {
        class_3218 level = rt.level();
        boolean arming = now < l.armAt;
        double r = arming ? l.r * Math.max(0.15, 1 - (l.armAt - now) / (double) LAWN_ARM) : l.r;
        int n = arming ? 10 : 6;
        // no motes right around the user
        class_243 me = rt.p.method_19538();
        for (int i = 0; i < n; i++) {
            double a = level.field_9229.method_43058() * Math.PI * 2;
            double x = l.c.field_1352 + Math.cos(a) * r, z = l.c.field_1350 + Math.sin(a) * r;
            // Squared flat distance under 2 skips motes within about 1.41 blocks of the user.
            if ((x - me.field_1352) * (x - me.field_1352) + (z - me.field_1350) * (z - me.field_1350) < 2) continue;
            level.method_14199(class_2398.field_17741, x, l.c.field_1351 + 0.15, z, 1, 0.05, 0.02, 0.05, 0);
        }
    }

    /**
     * Bit 1 means a lawn is up, which PlantLawn.label turns into "Replant". Bit 2 means that lawn
     * is the ultimate's.
     */
    @Override public int hudFlags(StandRuntime rt) { State s = (State) rt.st(); return (s.lawn != null ? 1 : 0) | (s.lawn != null && s.lawn.ult ? 2 : 0); }
    /**
     * Counts only tracked foes with at least one step. Foes tracked at 0 steps while on the lawn
     * are not counted.
     */
    @Override public int extra(StandRuntime rt) { int n = 0; for (Zeno z : ((State) rt.st()).zeno.values()) if (z.steps > 0) n++; return n; }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // hits carrying these flags give no Turf; jab hits add Turf
        if (hit.has(4096) || hit.has(64)) return;
        // Only hits landed while the jab slot runs a ChainJab give Turf, so two landed swipes give
        // 8.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab) rt.addResource(TURF_PER_JAB);
    }
    /**
     * Applies the shrunk-attacker reduction to every incoming hit, then the Endless Divide counter
     * on top of it. For example, 10 damage from a 2-step attacker becomes 10 × 0.56 = 5.6, and
     * halved inside the window it becomes 2.8.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // a shrunk attacker hits you softer
        if (hit.attacker != null) {
            int st = steps(rt, hit.attacker);
            // The reduction caps at 66%, so 3 and 4 steps both leave 34% of the damage.
            if (st > 0) hit.damage *= 1f - Math.min(0.66f, SOFTER_PER_STEP * st);
        }
        // Applies only while the defensive move is the current action and its window is open. Hits
        // carrying the listed flags pass through without being halved.
        if (rt.action instanceof EndlessDivide && rt.now() < s.touchUntil && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window makes it a one-hit counter, and setting the flag ends the move at
            // its next tick without the whiff recovery.
            s.touchUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f; hit.stun = Math.min(hit.stun, 6);
            class_1309 a = hit.attacker;
            if (a != null && a != rt.p && a.method_5739(rt.p) < 4.5 && BatchEUtil.foe(rt.p, a)) {
                shrink(rt, a, 1, s.lawn != null && s.lawn.ult ? 4 : 3); // the counter shrinks them too
                class_243 away = a.method_19538().method_1020(rt.p.method_19538());
                // The push distance comes from safePush, which may return 0; the push is then
                // skipped while the shrink still applies.
                double push = BatchEUtil.safePush(a, away, 2.0);
                if (push > 0) Combat.push(a, away, push, 0.15);
                Tags.show(a, K_RES, "HALF THE WAY AGAIN", 0xFF7CFF7C, 20);
            }
            rt.sound(class_3417.field_14653, 1.2f, 0.6f);
            return false;
        }
        return false;
    }
    /**
     * Runs the lawn, then seeds and tufts, then the grading of every tracked foe. The lawn checks
     * come first so that grading below sees a lawn that has already been ended or cleared this
     * tick.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        Lawn l = s.lawn;
        if (l != null && now >= l.until) {
            // the ultimate's lawn deals its closing damage before it goes
            if (l.ult) arrive(rt, s, l);
            endLawn(rt, s); l = null;
        }
        // Putting the stand away removes the lawn at once.
        if (l != null && !rt.standActive()) { endLawn(rt, s); l = null; }
        if (l != null) {
            if (now % 3 == 0) lawnFx(rt, l, now);
            if (now == l.armAt) rt.soundAt(l.c, class_3417.field_14653, 1.2f, 0.7f);
            if (now % 10 == 0) {
                Tags.show(rt.p, K_HOME, (l.ult ? "NEVER ARRIVING " : "HOME GROUND ") + BatchEUtil.secs(l.until - now), 0xFF7CFF7C, 15);
                s.homeShown = true;
            }
            if (armed(l, now)) {
                // The sphere uses radius r + 1 and inside() then filters horizontally and
                // vertically. track() only registers new foes, and the grading loop below marks
                // them as on the lawn.
                for (class_1309 e : Hitbox.sphere(level, rt.p, l.c, l.r + 1))
                    if (BatchEUtil.foe(rt.p, e) && inside(l, e.method_19538())) track(s, e, flatDist(e.method_19538(), l.c));
            }
        }
        // --- seeds: one that landed becomes a tuft; stepping in it trips and shrinks ---
        Iterator<BatchEUtil.ImpactShot> it = s.seeds.iterator();
        while (it.hasNext()) {
            BatchEUtil.ImpactShot sh = it.next();
            // Only shots that are no longer in flight are taken off the list.
            if (!sh.method_31481()) continue;
            it.remove();
            // Tufts are capped at 6; seeds landing beyond that leave nothing. A shot that did not
            // end naturally leaves no tuft.
            if (sh.endedNaturally() && s.tufts.size() < 6) {
                // The tuft sits on the ground below where the seed ended. It arms 12 ticks after
                // landing and expires 160 ticks after landing, so it is active for 148 ticks.
                Tuft t = new Tuft(); t.c = BatchEUtil.floor(level, sh.endPos().method_1031(0, 0.3, 0)); t.armAt = now + 12; t.until = now + 160;
                s.tufts.add(t);
            }
        }
        // The loop walks a copy so the tuft can be removed from the live list inside the loop.
        for (Tuft t : new ArrayList<>(s.tufts)) {
            if (!s.tufts.contains(t)) {
                continue; // already removed
            }
            if (now >= t.until) { s.tufts.remove(t); continue; }
            if (now < t.armAt) {
                if (now % 3 == 0) level.method_14199(class_2398.field_17741, t.c.field_1352, t.c.field_1351 + 0.1, t.c.field_1350, 3, 0.5, 0.05, 0.5, 0);
                if (now == t.armAt - 1) rt.soundAt(t.c, class_3417.field_14573, 0.7f, 1.4f);
                continue;
            }
            if (now % 12 == 0) level.method_14199(class_2398.field_17741, t.c.field_1352, t.c.field_1351 + 0.1, t.c.field_1350, 1, 0.3, 0.02, 0.3, 0);
            // An armed tuft triggers on the first foe in its 1.3-block sphere and is then used up
            // by the break, so a second foe standing in it is untouched.
            for (class_1309 e : Hitbox.sphere(level, rt.p, t.c.method_1031(0, 0.5, 0), 1.3)) {
                if (!BatchEUtil.foe(rt.p, e)) continue;
                Hit h = Hit.of(rt.p, e, 1f).slot(Slot.SPECIAL_1).stun(6).flags(128);
                h.origin = t.c;
                Combat.hit(h);
                // Tufts always cap at 3 steps, even on the ultimate's lawn.
                shrink(rt, e, 1, 3);
                Tags.show(e, K_RES, "TRIPPED IN THE GRASS", 0xFF7CFF7C, 20);
                level.method_14199(class_2398.field_17741, t.c.field_1352, t.c.field_1351 + 0.3, t.c.field_1350, 14, 0.5, 0.2, 0.5, 0.02);
                rt.soundAt(t.c, class_3417.field_15037, 1f, 0.8f);
                s.tufts.remove(t); break;
            }
        }
        // --- grade every shrunk victim's steps from their last mark ---
        double factor = l != null && l.ult ? 0.67 : 0.5;
        int max = l != null && l.ult ? ULT_MAX_STEPS : MAX_STEPS;
        Iterator<Map.Entry<class_1309, Zeno>> it1 = s.zeno.entrySet().iterator();
        while (it1.hasNext()) {
            Map.Entry<class_1309, Zeno> en = it1.next();
            class_1309 e = en.getKey(); Zeno z = en.getValue();
            // Dead or removed foes, and foes in another level, lose their modifiers and tracking
            // at once.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) { clear(e); it1.remove(); continue; }
            boolean in = armed(l, now) && inside(l, e.method_19538());
            if (in) {
                double d = flatDist(e.method_19538(), l.c);
                // Entering sets the baseline, with a floor of 0.6. A foe that enters at 4 blocks
                // gains a step at 2, another at 1 and a third at 0.5, after which top is no longer
                // above 0.9 and halving stops.
                if (!z.in) { z.in = true; z.top = z.low = Math.max(d, 0.6); }
                else if (d <= z.top * factor && z.top > 0.9) {
                    // a halving: one more size, plus Turf for you
                    if (z.steps < max) {
                        // At the cap the mark is still reset below, so a capped foe must back off
                        // and come in again from a new top rather than banking progress.
                        z.steps++;
                        creditAs(rt, l.ult ? Slot.ULTIMATE : Slot.SIGNATURE, e);
                        rt.addResource(TURF_PER_STEP);
                        rt.level().method_14199(class_2398.field_17741, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 10, 0.3, 0.2, 0.3, 0.02);
                        rt.soundAt(e.method_19538(), class_3417.field_26980, 0.9f, 0.6f + 0.25f * z.steps);
                    }
                    z.low = d; z.top = d; z.regrowAt = now + 20;
                    label(e, z);
                } else if (z.steps > 0 && d >= z.low * 2 && d - z.low >= 1.5 && now >= z.regrowAt) {
                    z.steps--; z.low = d; z.top = d; z.regrowAt = now + 20; // backed off clear: a size back
                } else z.top = Math.max(z.top, d);
            } else {
                z.in = false;
                // off the lawn: grow back a size at a time
                if (z.steps > 0 && now >= z.regrowAt) { z.steps--; z.regrowAt = now + 30; }
            }
            // Foes at 0 steps stay tracked while on the lawn so their baseline is kept. They are
            // dropped once both conditions hold.
            if (z.steps <= 0 && !in) { clear(e); it1.remove(); continue; }
            // Reapplied every tick so the modifiers follow the count after any change above,
            // including a give-back.
            apply(e, z.steps);
            if (now % 10 == 0) {
                if (z.steps > 0) label(e, z); else Tags.clear(e, K_ZENO);
                if (z.steps > 0) rt.level().method_14199(class_2398.field_17741, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 2, 0.25, 0.05, 0.25, 0);
            }
            // The final warning appears for the ultimate's lawn during its last 50 ticks,
            // refreshed every 10 ticks, for foes on it.
            if (l != null && l.ult && in && now % 10 == 0 && l.until - now <= 50)
                Tags.show(e, K_CALL, "NEVER ARRIVING " + BatchEUtil.secs(l.until - now) + " - LEAVE THE LAWN", 0xFFFF5A5A, 15);
        }
        if (l == null && s.homeShown) { Tags.clear(rt.p, K_HOME); s.homeShown = false; }
    }

    /**
     * Closing hit of the ultimate's lawn. Warnings are cleared for every tracked foe, but only
     * living shrunk foes still inside take damage of 1.6 per step, capped at 6.4, so 4 steps deal
     * 6.4 and 2 steps deal 3.2.
     */
    static void arrive(StandRuntime rt, State s, Lawn l) {
        for (Map.Entry<class_1309, Zeno> en : s.zeno.entrySet()) {
            class_1309 e = en.getKey(); Zeno z = en.getValue();
            Tags.clear(e, K_CALL);
            if (z.steps <= 0 || !e.method_5805() || !inside(l, e.method_19538())) continue;
            float dmg = Math.min(6.4f, 1.6f * z.steps);
            Hit h = Hit.of(rt.p, e, dmg).slot(Slot.ULTIMATE).stun(10).flags(80);
            h.origin = e.method_19538();
            if (Combat.hit(h)) {
                Tags.show(e, K_RES, "NEVER ARRIVED", 0xFFFF5A5A, 25);
                rt.level().method_14199(class_2398.field_17741, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 30, 0.4, 0.4, 0.4, 0.05);
            }
        }
        rt.soundAt(l.c, class_3417.field_15037, 2f, 0.5f);
        rt.soundAt(l.c, class_3417.field_43154, 1.5f, 0.5f);
    }

    /**
     * Tears everything down when the kit goes: the lawn and dressing, every tracked foe's
     * modifiers and tags, seeds still in flight, and tufts.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        endLawn(rt, s);
        for (class_1309 e : s.zeno.keySet()) { clear(e); Tags.clear(e, K_RES); }
        s.zeno.clear();
        for (BatchEUtil.ImpactShot sh : s.seeds) if (!sh.method_31481()) sh.method_31472();
        s.seeds.clear(); s.tufts.clear();
        Tags.clear(rt.p, K_HOME);
    }

    // ===================== Heavy: Back to the Start =====================

    static final class BackToStart extends Move {
        /**
         * Kick of 4.8 damage after a 7-tick windup, ending at tick 14.
         */
        BackToStart() { super("Back to the Start", 90); stamina = 10;
            info = "7-tick windup kick, 3.2 reach: 4.8 dmg, 12 stun, knocks them 3 blocks back (never off a ledge) - they have to cover the whole way again. Whiff = 12 recovery"; }
        @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(12);
                boolean landed = false;
                // only the first target in the capsule is kicked
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7)) {
                    class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                    // The knockback runs straight away from the user. safePush sizes it, up to 3
                    // blocks.
                    double push = BatchEUtil.safePush(e, dir, 3.0);
                    Hit h = Hit.of(rt.p, e, 4.8f).stun(12).push(push, 0.2).flags(1);
                    h.pushDir = dir;
                    if (Combat.hit(h)) {
                        landed = true;
                        rt.soundAt(e.method_19538(), class_3417.field_15037, 1f, 0.6f);
                    }
                    break;
                }
                // A miss, or a kick that Combat.hit rejects, adds 12 ticks of recovery.
                if (!landed) rt.recover(12);
            }
            return t < 14;
        }
    }

    // ===================== Signature: Green, Green Grass =====================

    static final class PlantLawn extends Move {
        PlantLawn() { super("Green, Green Grass", 200); resourceCost = 30; stamina = 6;
            info = "30 Turf: a lawn reaching 5.5 blocks out from the spot you aim at (10 blocks), spreading for 0.5 s, then home ground for 10 s. Inside it, each time someone halves their distance to its middle they shrink a size (up to 1/8): -17% size, -11% speed, -22% damage on you per size (66% at most). Backing off to twice the distance, or leaving, grows them back"; }
        /**
         * Refused while the ultimate's lawn is up, since planting would replace it through
         * newLawn.
         */
        @Override public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.lawn != null && s.lawn.ult) { BatchEUtil.refuse(rt, Slot.SIGNATURE, "The whole place is already your lawn", 10); return false; }
            if (rt.resource < 30) { BatchEUtil.refuse(rt, Slot.SIGNATURE, "Needs 30 Turf", 10); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Turf is checked in canStart and spent here. A failed spend returns before anything
            // is placed.
            if (!rt.spendResource(30)) return false;
            // The centre is the ground point aimed at, up to 10 blocks out.
            class_243 at = BatchEUtil.aimFloor(rt, 10.0, 0);
            newLawn(rt, (State) rt.st(), at, LAWN_R, LAWN_LIFE, LAWN_ARM, false);
            rt.anim(7);
            rt.sound(class_3417.field_14653, 1.2f, 0.8f);
            rt.sound(class_3417.field_26980, 0.8f, 0.6f);
            return false;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Replant" : name; }
    }

    // ===================== Special 1: Seedfall =====================

    static final class Seedfall extends Move {
        Seedfall() { super("Seedfall", 110); resourceCost = 15; stamina = 6;
            info = "15 Turf, 5-tick windup: 3 seeds in a fan (1.2 dmg each). Where they land a tuft takes root (rustles as it arms, 0.6 s) and lasts 8 s: whoever steps in takes 1 dmg and shrinks a size"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { BatchEUtil.refuse(rt, Slot.SPECIAL_1, "Needs 15 Turf", 10); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) { rt.anim(8); rt.windup(5); return true; }
        /**
         * Turf is spent at the firing tick rather than at start, so a move cut off during its
         * windup costs nothing.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                if (!rt.spendResource(15)) return false;
                State s = (State) rt.st();
                // Seeds start 0.8 blocks ahead of the eyes along the flat look direction and 0.3
                // blocks lower.
                class_243 from = rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, -0.3, 0);
                // Three seeds, with i of -1, 0 and 1, are spread in steps of 12 around the look
                // direction.
                for (int i = -1; i <= 1; i++) {
                    BatchEUtil.ImpactShot sh = BatchEUtil.shot(rt, "gggh_seed", 1.2f, 4);
                    sh.size(0.35f); sh.gravity = 0.04; sh.life = 40;
                    Shots.fire(rt, sh, from, Shots.spread(rt.look(), i * 12, -4), 1.0);
                    // Registered so that tick() can turn landed seeds into tufts.
                    s.seeds.add(sh);
                }
                rt.sound(class_3417.field_17611, 1f, 1.2f);
            }
            return t < 10;
        }
    }

    // ===================== Special 2: Halve Again =====================

    static final class HalveAgain extends Move {
        static final int WINDUP = 8;
        HalveAgain() { super("Halve Again", 120); resourceCost = 20; stamina = 6;
            info = "20 Turf. Everyone shrunk within 14 blocks sees an " + WINDUP + "-tick warning, then shrinks one more size and takes 2 dmg per size (up to " + (2 * MAX_STEPS) + ", through guard). Backing off in time grows them first. Nobody shrunk: short cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { BatchEUtil.refuse(rt, Slot.SPECIAL_2, "Needs 20 Turf", 10); return false; }
            return true;
        }
        /**
         * Marks are chosen at start: tracked foes with at least one step within 14 blocks. With
         * none, the move is refused with a short cooldown and 6 ticks of recovery, and no Turf is
         * spent.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            List<class_1309> marks = new ArrayList<>();
            for (Map.Entry<class_1309, Zeno> en : s.zeno.entrySet())
                if (en.getValue().steps > 0 && en.getKey().method_5739(rt.p) <= 14) marks.add(en.getKey());
            rt.anim(11);
            if (marks.isEmpty()) { rt.deny("Nobody is shrunk"); BatchEUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); rt.recover(6); return false; }
            ActionData.reset(rt).obj = marks;
            rt.windup(WINDUP);
            rt.sound(class_3417.field_43154, 1f, 1.4f);
            return true;
        }
        @SuppressWarnings("unchecked")
        @Override public boolean tick(StandRuntime rt, int t) {
            // The marks list comes from ActionData, set in start. Without it the move ends.
            List<class_1309> marks = (List<class_1309>) ActionData.of(rt).obj;
            if (marks == null) return false;
            State s = (State) rt.st();
            if (t < WINDUP) {
                // The warning is refreshed on ticks 1, 4 and 7, each lasting 6 ticks, so it stays
                // visible through the windup.
                if (t % 3 == 1) for (class_1309 e : marks) Tags.show(e, K_CALL, "HALVING AGAIN " + BatchEUtil.secs(WINDUP - t) + " - BACK OFF", 0xFFFFC94A, 6);
                return true;
            }
            if (t == WINDUP) {
                if (!rt.spendResource(20)) return false;
                int max = s.lawn != null && s.lawn.ult ? ULT_MAX_STEPS : MAX_STEPS;
                for (class_1309 e : marks) {
                    Tags.clear(e, K_CALL);
                    Zeno z = s.zeno.get(e);
                    // Foes that grew back to 0 during the warning, lost tracking, or died are
                    // skipped.
                    if (z == null || z.steps <= 0 || !e.method_5805()) continue;
                    shrink(rt, e, 1, max);
                    // Damage uses the count after shrink() has updated the same Zeno. A foe at 1
                    // step becomes 2 and takes 4; a foe at the cap of 3 stays at 3 and takes 6,
                    // the cap.
                    Hit h = Hit.of(rt.p, e, Math.min(HALVE_PER_STEP * 3, HALVE_PER_STEP * z.steps)).stun(6).flags(16);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) Tags.show(e, K_RES, "HALVED AGAIN", 0xFFFFC94A, 20);
                }
                rt.sound(class_3417.field_26980, 1.2f, 1.6f);
            }
            return t < WINDUP + 4;
        }
        /**
         * Clears the warnings in every case, including an interruption before the firing tick.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            Object o = ActionData.of(rt).obj;
            if (o instanceof List<?> l) for (Object e : l) if (e instanceof class_1309 le) Tags.clear(le, K_CALL);
        }
    }

    // ===================== Defensive: Endless Divide =====================

    static final class EndlessDivide extends Move {
        EndlessDivide() { super("Endless Divide", 110);
            info = "10-tick window: the next hit (not binds/ultimates) deals half and little stun; an attacker within 4.5 shrinks a size and is pushed 2 blocks back. Whiff = 14 recovery"; }
        /**
         * Opens a 10-tick window that onIncoming reads. The reset clears the flag that onIncoming
         * sets.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).touchUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14573, 1f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Reaching tick 11 means no hit arrived, so whiff recovery is applied as the move
            // ends.
            if (t == 10 + 1 && !d.flag) rt.recover(14);
            return t <= 10 && !d.flag;
        }
        /**
         * Closes the window when the move ends, so it cannot outlast the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).touchUntil = 0; }
    }

    // ===================== Mobility: Homeward =====================

    static final class Homeward extends Move {
        Homeward() { super("Homeward", 70); stamina = 10;
            info = "Dash 5 blocks the way you look; if your lawn is up and you're off it (within 20 blocks), you dash straight back to its middle instead"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            Lawn l = s.lawn;
            rt.anim(20);
            // Returning home needs an existing lawn, the user off it, and a flat distance under
            // 20. Otherwise it is a plain dash.
            if (l != null && !inside(l, rt.p.method_19538()) && flatDist(rt.p.method_19538(), l.c) < 20) {
                // The stored point makes tick() steer toward the centre.
                ActionData.reset(rt).point = l.c;
                rt.sound(class_3417.field_14573, 1f, 1.3f);
                return true;
            }
            ActionData.reset(rt);
            rt.motion(1, class_243.field_1353, 0.85, 6);
            rt.sound(class_3417.field_14573, 0.8f, 1.1f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 home = ActionData.of(rt).point;
            if (home != null) {
                class_243 to = home.method_1020(rt.p.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                if (flat.method_1033() < 1.2 || t > 14) return false;
                // Speed is half the remaining flat distance, capped at 1.1: 8 blocks out gives
                // 1.1, and 1.6 out gives 0.8. The move stops within 1.2 blocks or after tick 14.
                class_243 v = flat.method_1029().method_1021(Math.min(1.1, flat.method_1033() * 0.5));
                // Vertical speed is never set below 0, so the user does not fall during the dash.
                // It becomes 0.42 when field_5976 is set, unless the current upward speed is
                // already higher.
                rt.velocity(new class_243(v.field_1352, Math.max(rt.p.method_18798().field_1351, rt.p.field_5976 ? 0.42 : 0), v.field_1350));
            }
            if (t % 2 == 0) rt.level().method_14199(class_2398.field_17741, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 2, 0.3, 0.05, 0.3, 0);
            // A plain dash lasts until tick 6. A homeward dash ends only through the checks above.
            return home != null || t < 6;
        }
    }

    // ===================== Ultimate: Never Arriving =====================

    static final class NeverArriving extends Move {
        static final int WINDUP = 14;
        NeverArriving() { super("Never Arriving", 800); resourceCost = 60;
            info = "60 Turf, " + WINDUP + "-tick windup (you stand still while it spreads; everyone within 12 is warned): a lawn reaching 12 blocks out around you for 7 s. Everyone on it shrinks 2 sizes at once, shrinking goes to 1/16, and every third of the way shrinks them again. When it closes, whoever is still on it takes 1.6 dmg per size (up to 6.4)"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { BatchEUtil.refuse(rt, Slot.ULTIMATE, "Needs 60 Turf", 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(WINDUP);
            // Set at start and again every tick, and cleared in end(), to keep the user rooted
            // through the windup.
            rt.status().kitRoot = true;
            rt.sound(class_3417.field_43154, 1.5f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            rt.status().kitRoot = true;
            class_243 c = rt.p.method_19538();
            if (t < WINDUP) {
                // The warning ring grows from 1.5 toward 13.5 blocks over the windup, and its 20
                // motes rotate a little each tick.
                double r = 1.5 + ULT_R * t / (double) WINDUP;
                for (int i = 0; i < 20; i++) {
                    double a = i * Math.PI / 10 + t * 0.05;
                    rt.level().method_14199(class_2398.field_17741, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * r, 1, 0.1, 0.02, 0.1, 0);
                }
                // Every 4 ticks, foes within 12 blocks are warned for 6 ticks.
                if (t % 4 == 0)
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, ULT_R))
                        if (BatchEUtil.foe(rt.p, e))
                            Tags.show(e, K_CALL, "THE LAWN IS SPREADING " + BatchEUtil.secs(WINDUP - t) + " - GET OFF IT", 0xFF7CFF7C, 6);
                return true;
            }
            if (t == WINDUP) {
                if (!rt.spendResource(60)) return false;
                State s = (State) rt.st();
                // The lawn centres on the ground below the user, arms at once and closes 140 ticks
                // later, when tick() calls arrive.
                newLawn(rt, s, BatchEUtil.floor(rt.level(), c), ULT_R, ULT_LIFE, 0, true);
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, ULT_R))
                    if (BatchEUtil.foe(rt.p, e) && inside(s.lawn, e.method_19538())) {
                        Tags.clear(e, K_CALL);
                        // Foes caught on it gain 2 steps at once, up to the cap of 4, so an
                        // unshrunk foe starts at 1/4.
                        shrink(rt, e, 2, ULT_MAX_STEPS);
                        // marked as not yet on the lawn, so grading restarts from where they stand
                        Zeno z = s.zeno.get(e);
                        if (z != null) z.in = false;
                    }
                rt.sound(class_3417.field_14653, 2f, 0.5f);
                rt.sound(class_3417.field_14703, 0.8f, 1.6f);
            }
            return t < WINDUP + 4;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.status().kitRoot = false; }
    }

    // ===================== NPC playbook =====================

    static int npcSteps(Ctx c) { return c.target == null ? 0 : steps(c.rt, c.target); }
    static Lawn npcLawn(Ctx c) { return ((State) c.st()).lawn; }

    /**
     * The NPC options use the target's step count to choose between kicking fresh foes back,
     * halving shrunk ones and the ultimate. Mobility goes home when the lawn is up and the user is
     * off it.
     */
    @Override public Playbook playbook() {
        return new Playbook("Plant the lawn and hold its middle so anyone rushing in shrinks; kick them back to the start, seed the approaches, then halve the shrunk again")
            .range(2.8).mobility(0.4f)
            .opt(Opt.tap(Slot.JAB).range(0, 3))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).when(c -> npcSteps(c) == 0).note("send them back out"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3, 12).lead(0.8).weight(4).when(c -> c.meter() >= 30 && !c.saving()).note("seed their path"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 14).noLos().weight(6)
                .when(c -> npcSteps(c) >= 2 || (npcSteps(c) >= 1 && c.targetHp() < 0.35f)).note("halve again"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 20).noLos().weight(4)
                .when(c -> npcLawn(c) != null && !inside(npcLawn(c), c.me.method_19538())).note("go home"))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 10).noLos().weight(9)
                .when(c -> c.enemiesWithin(10) >= 2 || c.targetHp() < 0.7f || npcSteps(c) >= 2))
            .custom(c -> {
                Lawn l = npcLawn(c);
                // no lawn: plant one just ahead, unless the ultimate is ready to go instead
                if (l == null && !c.busy() && c.ready(Slot.SIGNATURE) && c.meter() >= 30 && c.dist < 14
                    && !(c.ready(Slot.ULTIMATE) && c.meter() >= 60 && c.dist < 9)) {
                    // Plants 0.3 blocks ahead along the look direction, which is close to the
                    // user's own position. The check above skips planting when the ultimate is
                    // ready and the target is within 9.
                    c.tapAt(Slot.SIGNATURE, c.me.method_19538().method_1031(c.me.method_5720().field_1352 * 0.3, 0, c.me.method_5720().field_1350 * 0.3));
                    return true;
                }
                // near but off the middle of the lawn: walk back toward it
                if (l != null && !c.busy() && flatDist(c.me.method_19538(), l.c) > 1.5 && flatDist(c.me.method_19538(), l.c) < l.r + 4 && c.dist > 3.5) {
                    // Walks toward the centre only within r + 4 of it and more than 1.5 from it,
                    // and only while the target is more than 3.5 away, so it does not walk away in
                    // the middle of close fighting.
                    c.goTo(l.c, 10);
                }
                return false;
            });
    }
}
