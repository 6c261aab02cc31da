/*
 * Implements a Stand kit that shrinks other fighters and keeps them shrunk. Each victim's shrink
 * depth (0 to 100) lives in the per-runtime State map; `shrink()` raises it, `tick()` decays it
 * every half-second, and `apply()` turns it into a scale modifier and a slow. The combat hooks
 * read the same depth: blows dealt to shrunk fighters grow, and blows they land shrink both in
 * damage and depth. The moves add depth, drag a victim back inside the leash, place a watching
 * doll, or stomp an area. `tick()` also drives the heel walk and the doll, and `onRemove()` undoes
 * every modifier, tag and doll.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_8113;

/**
 * Goo Goo Dolls: a shrinker. A touch shrinks a fighter; shrunk fighters are
 * smaller, slower, hit you softer and take more from you. Within the leash the
 * shrink holds; outside it they grow back. So the whole kit is about keeping
 * them small: call them back (Heel!), set a doll on watch to shrink strays, or
 * drop a foot on the smallest.
 */
public class GooGooDolls extends StandKit {

    /**
     * Effect passed to every pink trail, ring and burst `method_14199` call in this kit.
     */
    static final class_2390 PINK = new class_2390(new org.joml.Vector3f(0.98f, 0.62f, 0.78f), 0.7f);
    /**
     * Effect used only for the Underfoot shadow ring and fill.
     */
    static final class_2390 SHADOW = new class_2390(new org.joml.Vector3f(0.08f, 0.06f, 0.1f), 1.4f);
    /**
     * Identifier of this kit's own scale modifier; `shrinkFloor()` skips it so the shrink never
     * counts against its own limit.
     */
    static final net.minecraft.class_2960 SCALE_ID = BatchAUtil.id("goo_goo_dolls_shrink");
    /**
     * Identifier passed to `BatchAUtil.slow` and `unslow`, so the shrink slow can be replaced or
     * removed without touching other slows.
     */
    static final net.minecraft.class_2960 SLOW_ID = BatchAUtil.id("goo_goo_dolls_slow");
    /**
     * Tag keys for `Tags.show` and `Tags.clear`: each overhead label has its own key, so one can
     * be replaced or cleared without disturbing the others.
     */
    static final String K_SHRINK = "ggd_shrink";
    static final String K_HEEL = "ggd_heel";
    static final String K_DOLL = "ggd_doll";
    static final String K_ULT = "ggd_ult";
    static final String K_PANIC = "ggd_panic";
    /** Past this distance from you, shrunk fighters grow back. */
    static final double LEASH = 8;
    /** Touch range used by the shrinking touch. */
    static final double TOUCH_REACH = 3.5;
    /** Shrink shaken off per blow a shrunk fighter lands on you. */
    static final float SHED_PER_BLOW = 3;
    /** Extra damage a shrunk fighter takes from you, at 100% shrunk. */
    static final float SOFT_BLOWS = 0.5f;
    static final int TOUCH_DEPTH = 60;
    static final int FADE_AFTER = 200;
    static final int DOLL_ARM = 10;
    static final int DOLL_LIFE = 240;

    /**
     * Per-victim shrink record, created on the first `shrink()` and dropped when its depth decays
     * to 0 or the victim is no longer alive.
     */
    static final class Shrink {
        /** 0..100. */
        float depth;
        /** Last time they were touched/slapped (for shrink decay). */
        int lastTouch;
        /** The scale modifier currently applied. */
        double applied;
    }

    /**
     * Per-runtime state returned by `newState()`; every static helper reaches it through `rt.st()`
     * and a cast.
     */
    static final class State {
        /**
         * Keyed by object identity, so each fighter object has one record; `tick()` prunes dead or
         * fully regrown entries, and `onRemove()` clears them all after undoing their modifiers.
         */
        final Map<class_1309, Shrink> victims = new IdentityHashMap<>();
        // doll
        Doll doll;
        // heel
        class_1309 heeled;
        /**
         * Tick at which the heel walk ends, set with `puppetUntil` from the seal budget in
         * `Heel.tick`.
         */
        int heelUntil;
        // panic
        int panicUntil;
        // ult
        class_1309 ultMark;
    }

    /**
     * One placed doll: it trails in from the hand until `armedAt`, then watches until `until` or
     * its second touch, whichever comes first.
     */
    static final class Doll {
        final class_243 pos;
        final int armedAt;
        final int until;
        /**
         * Earliest tick the doll may touch again; 0 at creation, then now + 30 after each landed
         * touch.
         */
        int readyAt;
        int touches;
        /**
         * Built on the first armed tick; null before then and after `removeDoll()`.
         */
        BatchAUtil.Body body;
        /**
         * Scene pieces in build order, so index 0 is the body piece that carries the doll's label.
         */
        final List<class_8113> pics = new ArrayList<>();

        Doll(class_243 pos, int armedAt, int until) {
            this.pos = pos;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    /**
     * Sets the kit's fixed identity, look and resource text, then binds one move to each slot.
     */
    public GooGooDolls() {
        super("goo_goo_dolls", "Goo Goo Dolls");
        rig = RigFamily.HUMANOID;
        // The chain jab's landed hits feed `onDealtHit`, which adds SHED_PER_BLOW depth whenever
        // the current action is a ChainJab.
        modelScale = 0.5f;
        palette = new int[]{0xf4a6c6, 0x5a3d6e, 0xf7e27a, 0xffe0f0};
        resourceName = "Collar";
        resourceColor = 0xfff4a6c6;
        resourceHow = "Collar comes from shrinking people: +6 per Shrinking Touch, +2 per blow on someone shrunk, +1/s for each shrunk fighter kept within your reach (at most 2/s). Spend it on Heel! (20), Doll on Watch (15) and Underfoot (60).";
        role = "Shrinker / close-range keeper";
        canonStats = "DBCDBC";
        user = "Gwess";
        part = 6;
        plan = "Touch them small and keep them close: inside your reach they stay small, hit like a doll and break easily; if they run they grow back, so call them to heel or chase them down for the foot.";

        set(Slot.JAB, new ChainJab("Doll Fists", 3, 5,
                Strike.of(1.5f).reach(3.0).stun(6).sound(net.minecraft.class_3417.field_14625, 1.5f),
                Strike.of(1.6f).reach(3.0).stun(6).sound(net.minecraft.class_3417.field_14625, 1.6f),
                Strike.of(2.0f).reach(3.1).stun(12).push(0.6).sound(net.minecraft.class_3417.field_14840, 1.6f))
                .info("3 little punches, 3 reach: 1.5 / 1.6 / 2.0 dmg (6 / 6 / 12 stun). On someone shrunk: +3% shrink and the 10 s fade timer resets"));
        set(Slot.HEAVY, new Smack());
        set(Slot.SIGNATURE, new ShrinkingTouch());
        set(Slot.SPECIAL_1, new Heel());
        set(Slot.SPECIAL_2, new DollOnWatch());
        set(Slot.DEFENSIVE, new TinyPanic());
        set(Slot.MOBILITY, new Scurry());
        set(Slot.ULTIMATE, new Underfoot());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        return 50f;
    }

    // --- queries ---

    static Shrink of(StandRuntime rt, class_1309 e) {
        // Returns null both for a null fighter and for one never shrunk, so callers can treat both
        // alike.
        return e == null ? null : ((State) rt.st()).victims.get(e);
    }

    static float depth(StandRuntime rt, class_1309 e) {
        Shrink v = of(rt, e);
        // Fighters without a record read as 0 depth, which turns off every depth-based bonus and
        // option.
        return v == null ? 0 : v.depth;
    }

    /** Most-shrunk fighter within {@code r} of you, at least {@code min} shrunk. */
    static class_1309 deepest(StandRuntime rt, double r, float min) {
        // Starting `bd` at `min` and comparing with `>=` means a fighter exactly at `min`
        // qualifies. On equal depths the later entry wins, and since identity-map iteration order
        // is unspecified, ties are settled arbitrarily.
        class_1309 best = null;
        float bd = min;
        for (var e : ((State) rt.st()).victims.entrySet()) {
            class_1309 v = e.getKey();
            // Dead fighters and those farther than `r` are skipped, but they stay in the map; only
            // `tick()` removes dead ones.
            if (!BatchAUtil.alive(v, rt) || v.method_5739(rt.p) > r) {
                continue;
            }
            if (e.getValue().depth >= bd) {
                bd = e.getValue().depth;
                best = v;
            }
        }
        return best;
    }

    /**
     * Bit 1 uses the same 30% threshold as Smack's toss, but it checks anyone within 6 rather than
     * the fighter Smack actually hits at reach 3. So the "Pick Up & Toss" label can show while the
     * swing lands on someone shallower, and that swing stays a plain smack.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        // Flag 1: someone 30%+ shrunk within 6 - Smack becomes a toss.
        return deepest(rt, 6, 30) != null ? 1 : 0;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Counts every tracked victim, including those outside the leash that are still growing
        // back.
        return ((State) rt.st()).victims.size();
    }

    // --- shrink application: a real size change ---
    // Every 5% of depth takes 2.75% off the scale (Multiply_Base), never past
    // the floor from shrinkFloor(); clearVictim() removes it again.

    /** Make {@code e} gain {@code amount} shrink depth and (re)apply it. */
    static void shrink(StandRuntime rt, class_1309 e, float amount) {
        // Non-fighters get no record at all, so they never show up in `deepest()` or the damage
        // hooks.
        if (!BatchAUtil.fighter(e)) {
            return;
        }
        if (e == rt.p) {
            return; // we never shrink ourselves
        }
        State s = (State) rt.st();
        // The first shrink creates the record with `applied` at 0, so the scale write in `apply()`
        // always counts as a shrink.
        Shrink v = s.victims.computeIfAbsent(e, k -> new Shrink());
        // Depth saturates at 100: a fighter at 60 touched for another 60 ends at 100, not 120.
        v.depth = Math.min(100f, v.depth + amount);
        // Every shrink resets the fade clock that `tick()` checks against 200 ticks.
        v.lastTouch = rt.now();
        apply(rt, e, v);
        show(rt, e, v);
    }

    // The smallest total scale a shrink may bring a fighter to.
    static final double MIN_TOTAL_SCALE = 0.4;

    /** How far the shrink can apply here: 0 = nothing, negative = shrink. */
    static double shrinkFloor(class_1309 e) {
        // With no such attribute on the fighter, the floor is -0.55, exactly the value `apply()`
        // reaches at full depth, so it never bites there.
        net.minecraft.class_1324 a = e.method_5996(net.minecraft.class_5134.field_47760);
        if (a == null) {
            return -0.55;
        }
        // Rebuilds the attribute's total from `method_6201()` and every modifier except ours:
        // additive ones sum into `add`, field_6330 ones into `mulBase`, and each field_6331 one
        // multiplies `mulTotal` by (1 + amount).
        double add = a.method_6201();
        double mulBase = 0.0, mulTotal = 1.0;
        for (var m : a.method_6195()) {
            if (m.comp_2447().equals(SCALE_ID)) {
                continue;
            }
            switch (m.comp_2450()) {
                case field_6328 -> add += m.comp_2449();
                case field_6330 -> mulBase += m.comp_2449();
                case field_6331 -> mulTotal *= 1.0 + m.comp_2449();
            }
        }
        // The total scale is `add` × (1 + mulBase + ours) × `mulTotal`; `unit` collects the two
        // parts that do not depend on our modifier.
        double unit = add * mulTotal;
        // A near-zero or negative unit returns 0, so no shrink is applied at all.
        if (unit <= 1e-4) {
            return 0;
        }
        // Lowest modifier that keeps the total scale at 0.4 or above, given
        // the other modifiers on the attribute.
        double targetFrac = 0.4;
        // Solves unit × (1 + mulBase + ours) = 0.4 for ours. With unit 1 and no other modifiers
        // that gives -0.6. With another field_6330 of -0.2 it gives -0.4, and the sum -0.6 still
        // lands on 0.4. If unit is below 0.4, the result is positive and `Math.min` returns 0.
        double minBefore = targetFrac / unit - 1.0;
        return Math.min(0.0, minBefore - mulBase);
    }

    /**
     * Turns depth into the scale modifier and the slow. Called after every depth change from
     * `shrink()` and from `tick()`'s half-second update, but not after the shed in `onIncoming`.
     */
    static void apply(StandRuntime rt, class_1309 e, Shrink v) {
        // Depth is rounded to 5% steps, each worth -0.0275. For example, 60 gives -12 × 0.0275 =
        // -0.33, 100 gives -0.55, and 3 rounds to 1 step, giving -0.0275.
        double want = -Math.round(v.depth / 5.0) * 0.0275;
        // Clamped to lie between `shrinkFloor()` and 0, so the modifier never enlarges anyone.
        want = Math.min(0.0, Math.max(want, shrinkFloor(e)));
        // Shrinking always applies; growing back only where the bigger body fits.
        if (want < v.applied - 1e-3 || BatchAUtil.fitsAtScale(e, e.method_55693() * (1.0 + want) / Math.max(0.05, 1.0 + v.applied))) {
            BatchAUtil.modifier(e, net.minecraft.class_5134.field_47760, SCALE_ID, want,
                    net.minecraft.class_1322.class_1323.field_6330);
            v.applied = want;
        }
        // Read as weak too: slowed with depth (never below 70% at full).
        BatchAUtil.slow(e, SLOW_ID, -0.30 * v.depth / 100.0);
    }

    static void show(StandRuntime rt, class_1309 e, Shrink v) {
        int pct = Math.round(v.depth);
        // The label wording switches at LEASH, which is 8. `show()` checks only the distance,
        // whereas `tick()` also treats everyone as far while the Stand is down, so the two can
        // disagree.
        boolean far = e.method_5739(rt.p) > LEASH;
        Tags.show(e, K_SHRINK, far ? "GROWING BACK " + pct + "% - OUT OF THEIR REACH"
                : "SHRUNK " + pct + "% - GET " + (int) LEASH + " AWAY TO GROW", far ? 0xfff0f0f0 : 0xffff8ac8, 15);
    }

    /**
     * Undoes everything `apply()` and `show()` put on a fighter; callers remove the map entry
     * themselves.
     */
    static void clearVictim(class_1309 e) {
        BatchAUtil.unmodify(e, net.minecraft.class_5134.field_47760, SCALE_ID);
        BatchAUtil.unslow(e, SLOW_ID);
        Tags.clear(e, K_SHRINK);
    }

    /**
     * Runs every tick: shrink decay and Collar income, the leash ring, the heel walk, then the
     * doll.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();

        // --- shrink arithmetic ---
        int running = 0;
        // The explicit iterator lets dead or regrown victims be removed mid-loop without a
        // concurrent-modification failure.
        for (var it = s.victims.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            Shrink v = en.getValue();
            // Dead fighters are cleared before anything else, so they never earn Collar or get a
            // scale write.
            if (!BatchAUtil.alive(e, rt)) {
                clearVictim(e);
                it.remove();
                continue;
            }
            // With the Stand down, everyone counts as out of reach.
            boolean far = !rt.standActive() || e.method_5739(rt.p) > LEASH;
            // `running` is counted every tick but read only on half-second ticks; each victim
            // within the leash at 10% depth or more adds one.
            if (!far && v.depth >= 10) {
                running++;
            }
            // Changes (and the scale write) at most once a half-second.
            if (now % 10 != 0) {
                continue;
            }
            // Per half-second, a far victim loses 3 (6%/s), and one untouched for over 200 ticks
            // loses 4 more; far and stale together lose 7. A near, recently touched victim keeps
            // its depth but is still re-applied, which retries any growth that was blocked.
            float dv = far ? -3f : 0f; // outside the leash they grow back
            if (now - v.lastTouch > 200) {
                dv -= 4f; // 10 s untouched - fades faster
            }
            v.depth = Math.max(0, Math.min(100f, v.depth + dv));
            // Reaching 0 clears the record. Depth lowered to 0 by `onIncoming` is removed here at
            // the next half-second tick.
            if (v.depth <= 0) {
                clearVictim(e);
                it.remove();
                continue;
            }
            apply(rt, e, v);
            show(rt, e, v);
            if (!far) {
                level.method_14199(PINK, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 3, 0.2, 0.05, 0.2,
                        0);
            }
        }
        // Collar drip: +1/s for each shrunk fighter kept within reach (max 2/s).
        if (now % 10 == 0 && running > 0) {
            // Paid every half-second at 0.5 per kept victim, capped at 2 victims. One victim gives
            // 1 per second; three still give 1.0 per tick here, which is 2 per second.
            rt.addResource(Math.min(2, running) * 0.5f);
        }

        // The leash ring around you, so you can SEE where the line is.
        if (!s.victims.isEmpty() && now % 20 == 0) {
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2 / 16;
                class_243 q = rt.p.method_19538().method_1031(Math.cos(a) * LEASH, 0.1, Math.sin(a) * LEASH);
                level.method_14199(PINK, q.field_1352, q.field_1351, q.field_1350, 1, 0.05, 0, 0.05, 0);
            }
        }

        // --- heel walk: drag the heeled fighter back to you ---
        if (s.heeled != null) {
            class_1309 e = s.heeled;
            Status st = Status.of(e);
            // The walk ends on death, timeout, the puppet being taken by another owner or
            // expiring, or the fighter arriving within 2.0.
            if (!BatchAUtil.alive(e, rt) || now >= s.heelUntil || st.puppetBy != rt.p || !st.puppeted(now)
                    || e.method_5739(rt.p) < 2.0) {
                endHeel(rt);
            } else {
                // Only the horizontal offset is used. When it is near zero, the probe stays at the
                // fighter's position instead of stepping 0.6 along a zero direction.
                class_243 to = rt.p.method_19538().method_1020(e.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                class_243 step = flat.method_1027() < 1e-4 ? e.method_19538()
                        : e.method_19538().method_1019(flat.method_1029().method_1021(0.6));
                // Stop at a hazard / drop rather than march them in.
                if (!BatchAUtil.safeAt(level, step) && BatchAUtil.standAt(level, step) == null) {
                    endHeel(rt);
                } else {
                    // The target is refreshed every tick, so the fighter keeps following a moving
                    // player.
                    st.puppetTarget = rt.p.method_19538();
                    if (now % 10 == 0) {
                        Tags.show(e, K_HEEL, "HEEL!", 0xffff8ac8, 15);
                    }
                }
            }
        }

        // --- doll on watch ---
        tickDoll(rt);
    }

    /**
     * Releases the heeled fighter. It only shortens `puppetUntil`, never extends it, and only when
     * this runtime owns the puppet.
     */
    static void endHeel(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.heeled != null) {
            // `peek` is used so that ending a heel never creates a Status for the fighter.
            Status st = Status.peek(s.heeled);
            if (st != null && st.puppetBy == rt.p) {
                st.puppetUntil = Math.min(st.puppetUntil, rt.now());
            }
            Tags.clear(s.heeled, K_HEEL);
        }
        s.heeled = null;
    }

    // --- combat reads ---

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // Hits flagged 4096 or with no target get no bonus.
        if (hit.target == null || hit.has(4096)) {
            return false;
        }
        // Shrunk things BREAK: more damage dealt.
        float d = depth(rt, hit.target);
        if (d > 0) {
            // Damage scales by 1 + 0.5 × depth/100: depth 60 gives ×1.3, and depth 100 gives ×1.5.
            hit.damage *= 1f + SOFT_BLOWS * d / 100f;
        }
        return false;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(4096) || hit.target == null) {
            return;
        }
        Shrink v = of(rt, hit.target);
        // Only blows struck during a ChainJab deepen the shrink, by 3, and reset the fade clock;
        // other moves add depth through their own `shrink()` calls.
        if (v != null && rt.action instanceof ChainJab) {
            v.depth = Math.min(100f, v.depth + SHED_PER_BLOW);
            v.lastTouch = rt.now(); // still in contact - the fade timer resets
        }
        // Hits flagged 64, such as the Underfoot stomp, earn no Collar here.
        if (v != null && !hit.has(64)) {
            rt.addResource(2f); // Collar on every blow on a shrunk thing
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 attacker = hit.attacker;
        // A shrunk attacker is looked up by identity; attackers not in the map are unaffected.
        Shrink v = attacker == null ? null : s.victims.get(attacker);
        // Shrunk fighters hit softer.
        if (v != null && !hit.has(4096)) {
            // Depth 100 halves the blow, and depth 40 cuts it by 20%. The depth shed happens after
            // the damage scaling, so the blow itself uses the pre-shed depth.
            hit.damage *= 1f - SOFT_BLOWS * v.depth / 100f;
            // Each blow they land shakes off a little shrink.
            v.depth = Math.max(0, v.depth - SHED_PER_BLOW);
        }
        // Tiny Panic: the next hit taken is halved.
        if (rt.action instanceof TinyPanic && now < s.panicUntil && !hit.has(32) && !hit.has(64)
                && !hit.has(4096)) {
            // Zeroing `panicUntil` makes the halving apply once. Setting the action flag tells
            // `TinyPanic.tick` to skip its whiff recovery and hold the move to tick 14.
            s.panicUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(net.minecraft.class_3417.field_15164, 1.2f, 1.6f);
            Tags.show(rt.p, K_PANIC, "EEK!", 0xffff8ac8, 14);
            // An attacker close by gets flicked away or shrunk.
            if (attacker != null && attacker != rt.p && attacker.method_5739(rt.p) < 4 && BatchAUtil.fighter(attacker)) {
                class_1309 att = attacker;
                // Deferred one tick and re-checked for life, since the attacker may die from other
                // effects in the meantime.
                rt.schedule(1, () -> {
                    if (!BatchAUtil.alive(att, rt)) {
                        return;
                    }
                    // At 20% or deeper they are knocked away; shallower or untracked attackers are
                    // shrunk by 20 instead.
                    if (of(rt, att) != null && depth(rt, att) >= 20) {
                        // Already 20%+ shrunk: flick them away.
                        Hit h = Hit.of(rt.p, att, 0.5f).stun(8).push(2.5, 0.3)
                                .flags(129);
                        Combat.hit(BatchAUtil.safe(h));
                    } else {
                        GooGooDolls.shrink(rt, att, 20f);
                        rt.soundAt(att.method_19538(), net.minecraft.class_3417.field_15219, 1.0f, 1.8f);
                    }
                });
            }
        }
        return false; // never cancels
    }

    /**
     * Runs when the kit is removed: undoes every victim's scale, slow and label, releases the
     * heel, removes the doll without a message and drops the Underfoot mark.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        for (class_1309 e : s.victims.keySet()) {
            clearVictim(e);
        }
        s.victims.clear();
        endHeel(rt);
        removeDoll(rt, null);
        if (s.ultMark != null) {
            Tags.clear(s.ultMark, K_ULT);
        }
        s.ultMark = null;
        s.panicUntil = 0;
        // The player's own tags are cleared only when `method_14239()` returns false.
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_ULT);
            Tags.clear(rt.p, K_PANIC);
        }
    }

    // --- the doll on watch ---

    static void tickDoll(StandRuntime rt) {
        State s = (State) rt.st();
        Doll d = s.doll;
        if (d == null) {
            return;
        }
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();
        // Expiry and the second touch share one exit, which removes the doll with a message.
        if (now >= d.until || d.touches >= 2) {
            removeDoll(rt, "THE DOLL SCAMPERS BACK");
            return;
        }
        if (now < d.armedAt) {
            // Pull in from you to the floor.
            class_243 hand = rt.p.method_19538().method_1031(0, 1, 0);
            // The fraction runs 0 at ten ticks before `armedAt` up to 0.9 on the last tick before
            // it, so particles travel from a point 1 above the player toward the doll spot.
            class_243 q = hand.method_35590(d.pos, 1.0 - (d.armedAt - now) / 10.0);
            level.method_14199(PINK, q.field_1352, q.field_1351, q.field_1350, 2, 0.05, 0.05, 0.05, 0);
            return;
        }
        // The body is built once, on the first armed tick; later ticks reuse it.
        if (d.body == null) {
            buildDoll(rt, d);
            rt.soundAt(d.pos, net.minecraft.class_3417.field_14693, 1, 1.6f);
        }
        // Refresh the doll's tag twice a second.
        if (now % 10 == 0 && !d.pics.isEmpty()) {
            Tags.show(d.pics.get(0), K_DOLL, "DOLL ON WATCH", 0xffff8ac8, 15);
        }
        // After each touch the doll waits 30 ticks before checking again.
        if (now < d.readyAt) {
            return;
        }
        // The search is centred 0.3 above the doll with radius 1.8, and only the first eligible
        // fighter found is tried each tick.
        for (class_1309 e : Hitbox.sphere(level, rt.p, d.pos.method_1031(0, 0.3, 0), 1.8)) {
            if (!BatchAUtil.fighter(e) || BatchAUtil.teammate(rt, e)) {
                continue;
            }
            Hit h = Hit.of(rt.p, e, 1.0f).slot(Slot.SPECIAL_2).stun(6).flags(1);
            h.origin = d.pos;
            // Only a landed hit counts as a touch: it adds 25 depth and starts the 30-tick wait.
            if (Combat.hit(h)) {
                shrink(rt, e, 25f);
                d.touches++;
                d.readyAt = now + 30;
                rt.soundAt(d.pos, net.minecraft.class_3417.field_15219, 1.2f, 1.9f);
                if (!d.pics.isEmpty()) {
                    Tags.show(d.pics.get(0), K_DOLL, "GOTCHA!", 0xffff8ac8, 14);
                }
                level.method_14199(PINK, e.method_23317(), e.method_23318() + 0.6, e.method_23321(), 10, 0.3, 0.3, 0.3,
                        0.02);
            }
            // The loop ends after the first eligible fighter whether the hit landed or not, so one
            // doll never touches two fighters in a tick.
            break;
        }
    }

    /**
     * Builds four scene pieces with the body first, then registers a hit body of size 0.4 whose
     * callback swats the doll.
     */
    static void buildDoll(StandRuntime rt, Doll d) {
        net.minecraft.class_3218 level = rt.level();
        class_243 p = d.pos;
        BatchAUtil.add(d.pics, BatchAUtil.piece(level, net.minecraft.class_2246.field_10459.method_9564(),
                p.method_1031(-0.12, 0, -0.10), 0.24f, 0.26f, 0.20f)); // body
        BatchAUtil.add(d.pics, BatchAUtil.piece(level, net.minecraft.class_2246.field_10434.method_9564(),
                p.method_1031(-0.14, 0.26, -0.13), 0.28f, 0.24f, 0.26f)); // head
        BatchAUtil.add(d.pics, BatchAUtil.piece(level, net.minecraft.class_2246.field_10206.method_9564(),
                p.method_1031(-0.15, 0.48, -0.14), 0.30f, 0.06f, 0.28f)); // hair
        BatchAUtil.add(d.pics, BatchAUtil.piece(level, net.minecraft.class_2246.field_10542.method_9564(),
                p.method_1031(-0.08, 0.34, -0.14), 0.16f, 0.04f, 0.02f)); // eyes
        d.body = BatchAUtil.body(rt, p, 0.4f, (by, tags) -> {
            State s = (State) rt.st();
            // Ignores callbacks from a doll that has already been replaced or removed.
            if (s.doll != d) {
                return;
            }
            // The doll is removed before the feedback hit lands, so `s.doll` is already null by
            // then.
            removeDoll(rt, "SWATTED!");
            // The swatter, `by`, is credited with a 0.5 hit on the player.
            Hit h = Hit.of(by, rt.p, 0.5f).flags(4224);
            h.origin = d.pos;
            Combat.hit(h);
            rt.soundAt(d.pos, net.minecraft.class_3417.field_15164, 1.2f, 1.6f);
            BatchAUtil.tell(rt.p, "The doll was swatted!");
        });
    }

    /**
     * Removes the current doll; with a null `why` it goes silently, and calling it with no doll
     * does nothing.
     */
    static void removeDoll(StandRuntime rt, String why) {
        State s = (State) rt.st();
        Doll d = s.doll;
        if (d == null) {
            return;
        }
        if (!d.pics.isEmpty()) {
            // The old label is cleared first, so the farewell text replaces it rather than
            // stacking.
            Tags.clear(d.pics.get(0), K_DOLL);
            if (why != null) {
                Tags.show(d.pics.get(0), K_DOLL, why, 0xfff0f0f0, 16);
            }
        }
        SceneDressing.remove(d.pics);
        BatchAUtil.remove(d.body);
        d.body = null;
        s.doll = null;
    }

    // --- moves ---

    static final class ShrinkingTouch extends Move {
        ShrinkingTouch() {
            // The 60 passed here differs from the 60 depth added in `tick()` below; that value is
            // written out where `shrink()` is called.
            super("Shrinking Touch", 60);
            stamina = 6;
            info = "6-tick windup, 3.5 reach: 2 dmg, 8 stun and SHRUNK +60%. Within " + (int) LEASH
                    + " blocks of you the shrink holds; further away they grow back 6%/s; 10 s after the last touch it fades fast. Shrunk = up to 55% smaller, up to 30% slower, deal up to 50% less to you and take up to 50% more from you; each blow they land on you shakes off 3%. +6 Collar. Whiff = 12 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(6);
            rt.sound(net.minecraft.class_3417.field_26980, 1f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // During the 6-tick windup, particles gather 1.2 ahead of the look direction.
            if (t < 6) {
                class_243 at = rt.origin().method_1019(rt.look().method_1021(1.2));
                rt.level().method_14199(PINK, at.field_1352, at.field_1351, at.field_1350, 2, 0.08, 0.08, 0.08, 0);
            }
            if (t == 6) {
                rt.anim(13);
                // At tick 6, the first entity along the look ray within TOUCH_REACH (3.5) with
                // width 0.6 is tested.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), TOUCH_REACH, 0.6);
                if (e != null && BatchAUtil.fighter(e)) {
                    Hit h = Hit.of(rt.p, e, 2.0f).stun(8).push(0.3).flags(1);
                    // The hit goes through `BatchAUtil.safe`; only a landed, unblocked touch adds
                    // 60 depth and 6 Collar.
                    if (Combat.hit(BatchAUtil.safe(h)) && !h.blocked) {
                        d.flag = true;
                        shrink(rt, e, 60f);
                        rt.addResource(6f);
                        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15219, 1.4f, 1.4f);
                        rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 14, 0.3, 0.5,
                                0.3, 0.02);
                    } else if (h.blocked) {
                        // A blocked touch still counts as contact, so no whiff recovery follows.
                        d.flag = true;
                    }
                }
                // Whiffs, non-fighters and failed hits add 12 recovery ticks.
                if (!d.flag) {
                    rt.recover(12);
                }
            }
            // The move runs through tick 13.
            return t < 14;
        }
    }

    static final class Smack extends Move {
        Smack() {
            super("Smack", 90);
            stamina = 8;
            info = "8-tick windup, 3 reach. Someone 30%+ shrunk: picked up and tossed 4 blocks - 2 + up to 2.5 dmg by size, 14 stun (a grab: guard doesn't stop it). Anyone else: a 3.4 dmg smack, 12 stun. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(8);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Everything resolves on the tick the 8-tick windup ends.
            if (t == 8) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.0, 0.7);
                if (e != null && BatchAUtil.fighter(e)) {
                    float dep = depth(rt, e);
                    Hit h;
                    // The branch depends on the depth of the fighter actually hit: 30% or more
                    // tosses them.
                    if (dep >= 30) {
                        rt.anim(8);
                        // Toss damage is 2 + 2.5 × depth/100: depth 30 gives 2.75, and depth 100
                        // gives 4.5, pushed 4.0 along the flat look direction.
                        h = Hit.of(rt.p, e, 2f + 2.5f * dep / 100f).stun(14).push(4.0, 0.5).dir(rt.flatLook())
                                .flags(32);
                        Tags.show(e, K_SHRINK, "PICKED UP!", 0xffff8ac8, 14);
                        rt.sound(net.minecraft.class_3417.field_15197, 1.2f, 0.8f);
                    } else {
                        rt.anim(4);
                        h = Hit.of(rt.p, e, 3.4f).stun(12).push(1.0).flags(1);
                    }
                    // Recovery is skipped only when `Combat.hit` reports the blow landed.
                    d.flag = Combat.hit(BatchAUtil.safe(h));
                } else {
                    rt.anim(4);
                }
                if (!d.flag) {
                    rt.recover(14);
                }
            }
            return t < 18;
        }

        @Override
        public String label(int hudFlags) {
            // Bit 1 comes from `hudFlags()`.
            return (hudFlags & 1) != 0 ? "Pick Up & Toss" : name;
        }
    }

    static final class Heel extends Move {
        Heel() {
            super("Heel!", 160);
            resourceCost = 20;
            info = "20 Collar: the most-shrunk fighter within 18 (25%+ shrunk) gets HEEL! over them for 10 ticks, then walks back toward you for up to 1.5 s (their moves locked; seal budget). Resolve Burst breaks it; it stops at 2 blocks, at a drop or a hazard. Nobody shrunk enough: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // This only checks that 20 Collar is available; it is spent at tick 10 of `Heel.tick`.
            if (rt.resource < 20) {
                rt.deny("Needs 20 Collar");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Only fighters within 18 at 25% or deeper are considered, the most shrunk first.
            class_1309 e = deepest(rt, 18, 25);
            rt.anim(11);
            rt.sound(net.minecraft.class_3417.field_14989.comp_349(), 1.2f, 1.8f);
            // With no candidate, no Collar is spent; the slot gets a 20-tick cooldown and 6
            // recovery, and the move does not start.
            if (e == null) {
                rt.deny("Nobody's shrunk enough to heel");
                BatchAUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                rt.recover(6);
                return false;
            }
            d.target = e;
            rt.windup(10);
            Tags.show(e, K_HEEL, "HEEL!", 0xffff8ac8, 12);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            if (t == 10) {
                // At the end of the windup the target must still be alive, within 20, and the 20
                // Collar must be spendable; otherwise the label is cleared and the move stops.
                if (!BatchAUtil.alive(e, rt) || e.method_5739(rt.p) > 20 || !rt.spendResource(20)) {
                    if (e != null) {
                        Tags.clear(e, K_HEEL);
                    }
                    return false;
                }
                // The heel length comes from the target's seal budget, capped at 30 ticks; no
                // budget means no heel.
                int ticks = Status.of(e).sealTicks(rt.now(), 30);
                if (ticks <= 0) {
                    Tags.show(e, K_HEEL, "WON'T HEEL", 0xfff0f0f0, 14);
                    return false;
                }
                // Releases any earlier heel before taking the new one, since State tracks only one
                // heeled fighter.
                endHeel(rt);
                State s = (State) rt.st();
                Status st = Status.of(e);
                st.puppetBy = rt.p;
                st.puppetUntil = rt.now() + ticks;
                st.puppetTarget = rt.p.method_19538();
                s.heeled = e;
                s.heelUntil = rt.now() + ticks;
                // Heeling counts as a touch: the fade timer resets.
                Shrink v = of(rt, e);
                if (v != null) {
                    v.lastTouch = rt.now();
                }
                rt.sound(net.minecraft.class_3417.field_14989.comp_349(), 1.4f, 1.4f);
            }
            // The move lasts to tick 11; the walk itself continues in the kit's `tick()`.
            return t < 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // An interrupted heel clears the label only if it never became the active heel; an
            // active heel keeps its tag until `endHeel()`.
            if (interrupted && d.target != null && ((State) rt.st()).heeled != d.target) {
                Tags.clear(d.target, K_HEEL);
            }
        }
    }

    static final class DollOnWatch extends Move {
        DollOnWatch() {
            super("Doll on Watch", 200);
            stamina = 4;
            resourceCost = 15;
            info = "15 Collar: the doll hops to the floor where you aim (10 blocks; not within 2.5 of a foe), settles in 0.5 s and watches 12 s: a foe who comes within 1.8 is touched - 1 dmg, SHRUNK +25% (once per 1.5 s, twice, then it comes back). A blow on the doll swats it (you feel it, 0.5)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) {
                rt.deny("Needs 15 Collar");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(8);
            // The spot is taken from `aimFloor` with arguments 10.0 and 5.0.
            class_243 at = BatchAUtil.aimFloor(rt, 10.0, 5.0);
            // Refused if any foe is within 2.5 of the spot, with a 10-tick cooldown and no Collar
            // spent.
            if (BatchAUtil.foeNear(rt, at, 2.5)) {
                rt.deny("Too close to them - set it down ahead");
                BatchAUtil.shortCooldown(rt, Slot.SPECIAL_2, 10);
                return false;
            }
            rt.spendResource(15);
            // Any earlier doll is removed silently, so only one watches at a time.
            removeDoll(rt, null);
            // Arms 10 ticks from now and expires 240 ticks after arming.
            s.doll = new Doll(at, rt.now() + 10, rt.now() + 10 + 240);
            rt.sound(net.minecraft.class_3417.field_15091, 1f, 1.4f);
            // Returning false ends the move at once; the doll lives on through `tickDoll()`.
            return false;
        }
    }

    static final class TinyPanic extends Move {
        TinyPanic() {
            super("Tiny Panic", 110);
            info = "10-tick window: the next hit (not binds or ultimates) deals half. An attacker within 4: shrunk 20%+ already - flicked 2.5 blocks away; otherwise the doll grabs their hand - SHRUNK +20%. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).panicUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14693, 0.8f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Particles appear every third tick through tick 9, 1.1 ahead on the flat look.
            if (t <= 10 && t % 3 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.1));
                rt.level().method_14199(PINK, at.field_1352, at.field_1351 + 0.8, at.field_1350, 2, 0.15, 0.2, 0.15, 0);
            }
            // Tick 11 without a caught hit means a whiff: 14 recovery.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Runs through tick 10; a caught hit keeps it going to tick 13.
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Zeroing the window here stops it from outliving the move when the move ends early.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).panicUntil = 0;
        }
    }

    static final class Scurry extends Move {
        Scurry() {
            super("Scurry", 60);
            stamina = 10;
            info = "A quick scurry about 5 blocks the way you face";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The arguments are passed straight to `rt.motion`.
            rt.motion(1, class_243.field_1353, 1.15, 5);
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_15091, 1f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(PINK, at.field_1352, at.field_1351 + 0.1, at.field_1350, 1, 0.2, 0.05, 0.2, 0);
            // Runs for five ticks, leaving a particle trail at the player's feet.
            return t < 5;
        }
    }

    static final class Underfoot extends Move {
        Underfoot() {
            super("Underfoot", 800);
            resourceCost = 60;
            info = "60 Collar: a shadow falls on the most-shrunk fighter within 10 (or the foe in front within 8, or where you aim): UNDERFOOT! over them. It follows them 8 ticks, then stays put; at 14 ticks the foot comes down on the shadow (1.8 radius): 4 dmg + up to 4 more by how shrunk they are (8 at most), 16 stun, SHRUNK +20%. 60%+ shrunk: too small to brace (guard doesn't stop it). Walk out of the shadow";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Collar");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // A minimum of 1 means any tracked victim within 10 at depth 1 or more is chosen
            // first; otherwise `findTarget` is tried, and failing that, an aimed floor point.
            class_1309 e = deepest(rt, 10, 1);
            if (e == null) {
                e = BatchAUtil.findTarget(rt, 8.0, 35.0);
            }
            d.target = e;
            d.point = e != null ? e.method_19538() : BatchAUtil.aimFloor(rt, 10.0, 4.0);
            if (e != null) {
                // The mark is stored so that `end()` and `onRemove()` can clear its label.
                s.ultMark = e;
                Tags.show(e, K_ULT, "UNDERFOOT!", 0xffff8ac8, 16);
            }
            Tags.show(rt.p, K_ULT, "UNDERFOOT!", 0xffff8ac8, 16);
            rt.anim(19);
            rt.windup(14);
            rt.sound(net.minecraft.class_3417.field_14929, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            net.minecraft.class_3218 level = rt.level();
            class_1309 e = d.target;

            // The shadow tracks a live target through tick 8, then stays where it was.
            if (t <= 8 && e != null && BatchAUtil.alive(e, rt)) {
                d.point = e.method_19538();
            }
            if (t < 14) {
                // The radius shrinks from 2.92 at tick 0 to 1.88 at tick 13, reaching 1.8, the hit
                // radius, on the strike.
                double r = 1.8 + (14 - t) * 0.08; // the shadow tightens
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI * 2 / 12 + t * 0.2;
                    class_243 q = d.point.method_1031(Math.cos(a) * r, 0.08, Math.sin(a) * r);
                    level.method_14199(SHADOW, q.field_1352, q.field_1351, q.field_1350, 1, 0.02, 0, 0.02, 0);
                }
                level.method_14199(SHADOW, d.point.field_1352, d.point.field_1351 + 0.08, d.point.field_1350, 4, 0.8, 0,
                        0.8, 0);
                if (t % 4 == 0) {
                    rt.soundAt(d.point, net.minecraft.class_3417.field_14929, 0.8f, 0.5f);
                }
                return true;
            }
            if (t == 14) {
                // If the Collar cannot be paid, the move ends with no strike; `end()` then clears
                // the labels.
                if (!rt.spendResource(60)) {
                    return false;
                }
                State s = (State) rt.st();
                if (s.ultMark != null) {
                    Tags.clear(s.ultMark, K_ULT);
                }
                s.ultMark = null;
                Tags.clear(rt.p, K_ULT);
                rt.anim(12);
                rt.soundAt(d.point, net.minecraft.class_3417.field_14833, 1.2f, 0.5f);
                rt.soundAt(d.point, net.minecraft.class_3417.field_15152.comp_349(), 0.5f, 1.4f);
                level.method_14199(net.minecraft.class_2398.field_11236, d.point.field_1352, d.point.field_1351 + 0.3,
                        d.point.field_1350, 1, 0, 0, 0, 0);
                level.method_14199(PINK, d.point.field_1352, d.point.field_1351 + 0.2, d.point.field_1350, 24, 1.0, 0.1,
                        1.0, 0.05);
                // The hit sphere is centred 0.5 above the shadow with radius 1.8, and teammates
                // and non-fighters are skipped.
                for (class_1309 v : Hitbox.sphere(level, rt.p, d.point.method_1031(0, 0.5, 0), 1.8)) {
                    if (!BatchAUtil.fighter(v) || BatchAUtil.teammate(rt, v)) {
                        continue;
                    }
                    float dep = depth(rt, v);
                    // Depth 0 gives min(4, 10) = 4, depth 60 gives min(7, 7.69) = 7, and depth 100
                    // gives min(9, 6.67) = 6.67. The cap is 10 divided by `onOutgoing`'s
                    // multiplier, so if that multiplier is applied to this hit, the product stays
                    // at most 10; the cap takes over at about depth 68.
                    float dmg = Math.min(4f + 5f * dep / 100f, 10f / (1f + SOFT_BLOWS * dep / 100f));
                    Hit h = Hit.of(rt.p, v, dmg).stun(16)
                            .flags(0x40 | (dep >= 60 ? 16 : 0));
                    // The hit origin sits 3 above the shadow.
                    h.origin = d.point.method_1031(0, 3, 0);
                    // Only landed hits add 20 depth.
                    if (Combat.hit(h)) {
                        shrink(rt, v, 20f);
                    }
                }
                rt.recover(8);
            }
            // After the strike, the move runs through tick 17.
            return t < 18;
        }

        /**
         * Runs however the move ends, so the mark and the player's label never outlive it.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            if (s.ultMark != null) {
                Tags.clear(s.ultMark, K_ULT);
            }
            s.ultMark = null;
            Tags.clear(rt.p, K_ULT);
        }
    }

    // --- the gameplay mind ---

    static float npcDepth(Ctx c) {
        // No target reads as 0 depth, which favours the shrinking-touch option.
        return c.target == null ? 0 : depth(c.rt, c.target);
    }

    @Override
    public Playbook playbook() {
        // The options switch on the target's depth: shallow targets draw the touch, 30%+ the toss,
        // 25%+ at range 6 to 18 the heel, and 50%+ or a weakened or locked target the stomp.
        return new Playbook("Keeper: touch them small and stay on them inside 8 blocks, beating on a"
                + " body that hits like a doll; if they run to grow back, Heel! them back or chase"
                + " them, and drop the foot on a small one")
                .range(2.6)
                .mobility(0.6f)
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(7)
                        .when(c -> npcDepth(c) < 25)
                        .note("shrinking touch"))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(3)
                        .when(c -> npcDepth(c) >= 25 && npcDepth(c) < 70))
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(5)
                        .when(c -> npcDepth(c) >= 30)
                        .note("pick up and toss"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(2)
                        .after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.SPECIAL_1).range(6, 18).noLos().weight(7)
                        .when(c -> npcDepth(c) >= 25)
                        .note("heel"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(6, 12).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 10).noLos().weight(10)
                        .when(c -> npcDepth(c) >= 50 || (c.targetHp() < 0.45f && c.dist < 6)
                                || c.targetLockedFor(14)))
                .custom(c -> {
                    // Set the doll down halfway between us and the target.
                    if (c.ready(Slot.SPECIAL_2) && c.meter() >= 35 && ((State) c.st()).doll == null
                            && c.dist > 5 && c.dist < 11 && !c.threatened()) {
                        // The doll is set at the midpoint. Because `dist` is over 5, that point is
                        // more than 2.5 from the target, which clears Doll on Watch's 2.5 check
                        // for that target.
                        class_243 me = c.me.method_19538();
                        c.tapAt(Slot.SPECIAL_2,
                                me.method_35590(c.target.method_19538(), 0.50));
                        return true;
                    }
                    return false;
                });
    }
}
