/*
 * Runs one stand kit: the constructor binds one move object to each of eight slots, and every
 * helper shares a per-user State got by casting rt.st(). tick drives three passive routines each
 * tick. trackSteps keeps a short trail of positions for each nearby enemy, fuseTick moves the
 * single hair fuse from unlit to lit to burned, and readTick updates Read the Touches. Moves write
 * into State: GrowFromSteps snapshots a trail, HairFuse creates the fuse and a second press lights
 * it, and ReadTheTouches picks who is read. The hooks react to hits dealt and taken, and
 * onDesummon and onRemove tear the state down.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * LOVE LOVE DELUXE.
 * Make the opponent's own hair grow out of everything they touched: their footsteps
 * tangle them if they double back, a strand out of them becomes a fuse you light, and
 * their touches tell you which keys they pressed.
 */
public class LoveLoveDeluxe extends StandKit {
    /**
     * Sets the kit's display data and puts a fresh move instance in each slot; the cost figures in
     * resourceHow repeat GROW_COST, FUSE_COST, READ_COST and ULT_COST.
     */
    public LoveLoveDeluxe() {
        super("love_love_deluxe", "Love Love Deluxe");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xE8C64A, 0xE8862A, 0x8E949C, 0xFF9A3C};
        resourceName = "Locks"; resourceColor = HAIR; resourceHow = "Locks fill as you fight: +5 for every jab or braid that lands, +15 when their footprints tangle them, +10 when a fuse burns them. Grow From the Steps costs 20, Hair Fuse 15, Read the Touches 10, Burning Locks 60.";
        role = "Trapper / trail reader"; canonStats = "------"; user = "Karera Sakunami"; part = 8;
        plan = "Make their own hair grow out of everything they touched: their footprints tangle them if they double back, a strand out of them is a fuse you light, and their touches tell you which keys they pressed.";

        set(Slot.JAB,        new FurJabs());
        set(Slot.HEAVY,      new BraidLash());
        set(Slot.SIGNATURE,  new GrowFromSteps());
        set(Slot.SPECIAL_1,  new HairFuse());
        set(Slot.SPECIAL_2,  new ReadTheTouches());
        set(Slot.DEFENSIVE,  new GrownIntoTheHand());
        set(Slot.MOBILITY,   new CutAndRun());
        set(Slot.ULTIMATE,   new BurningLocks());
    }

    /**
     * ARGB with full alpha and the same RGB as the second palette entry; HairFuse passes it as the
     * colour of the fuse line.
     */
    static final int HAIR = 0xFFE8862A;
    /**
     * Particle options built from an RGB colour vector and a scale; LOCK marks hair landing and
     * LOCK_SMALL, at scale 0.6, marks tells and trails.
     */
    static final class_2390 LOCK = new class_2390(new Vector3f(0.91f, 0.53f, 0.17f), 1.0f);
    static final class_2390 LOCK_SMALL = new class_2390(new Vector3f(0.96f, 0.66f, 0.28f), 0.6f);

    /**
     * Label keys, one per feature, passed to Tags.show, showTo and clear so each feature's label
     * is addressed separately.
     */
    static final String K_GROW = "lld_grow", K_FUSE = "lld_fuse", K_READ = "lld_read", K_HAND = "lld_hand", K_NEST = "lld_nest";
    /**
     * Each cost is checked in its move's canStart and taken through rt.spendResource only once a
     * target is found; the playbook compares the same values against the meter.
     */
    static final float GROW_COST = 20f, FUSE_COST = 15f, READ_COST = 10f, ULT_COST = 60f;
    static final float READ_DMG = 0.6f;
    /**
     * STEP_LIFE 80 ticks is the 4 s footstep window; GROW_TELL is both the delay before Grow From
     * the Steps lands and the minimum tick gap between two hair growths during a read, which
     * READ_GROWS caps at 5.
     */
    static final int READ_GROWS = 5, STEP_LIFE = 80, GROW_TELL = 10, ROOT_TICKS = 20;
    /**
     * Lifetimes in ticks: an unlit fuse lasts 160 (8 s), a lit one burns for 14 before it hits,
     * and a read lasts 120 (6 s).
     */
    static final int FUSE_LIFE = 160, FUSE_BURN = 14, READ_LIFE = 120;
    /**
     * CATCH_RADIUS is the horizontal reach of a footprint in onAny; NEST_RADIUS is the ring radius
     * used for particles and for the inside test of Burning Locks.
     */
    static final double CATCH_RADIUS = 1.1, NEST_RADIUS = 3.0;

    /**
     * Each runtime gets its own State; every static helper casts rt.st() to State, so they only
     * work on runtimes of this kit.
     */
    @Override public Object newState() { return new State(); }

    /** Is {@code e} the target of this user's hair fuse? */
    public static boolean fuseOn(StandRuntime rt, class_1309 e) {
        // Compares by reference, so it is true only for the exact entity the live fuse was grown
        // from, lit or not; it is false when there is no fuse.
        State s = (State) rt.st();
        return s.fuse != null && s.fuse.target == e;
    }

    /** How many footsteps the user is tracking on {@code e}. */
    public static int stepsOf(StandRuntime rt, class_1309 e) {
        // Footsteps are keyed by the entity's integer id, so the count is zero for anyone
        // trackSteps has not sampled or has pruned.
        State s = (State) rt.st();
        ArrayDeque<Step> q = s.steps.get(e.method_5628());
        return q == null ? 0 : q.size();
    }

    // ---- state ----

    /** A footstep: where they stood, and when. */
    record Step(class_243 at, int t) {}

    /**
     * Per-user mutable state, shared by the passive tick routines, the hooks and the moves.
     */
    static final class State {
        /**
         * Which move last set a burn on each target; onOutgoing reads it to tag later slotless
         * burn hits. Entries are overwritten, never removed one by one.
         */
        final Map<class_1309, Slot> burnSlot = new HashMap<>();

        /**
         * Footstep queues per entity id, oldest first; trackSteps appends, ages out and caps them.
         */
        final Map<Integer, ArrayDeque<Step>> steps = new HashMap<>();

        /** The one live hair fuse. */
        Fuse fuse;
        /** Read the Touches state. */
        class_1309 read;      // the fighter being read
        /**
         * Tick at which readTick ends the current read.
         */
        int readUntil;
        /**
         * actionStart of the last move counted for the read; -1 means none, and
         * ReadTheTouches.start seeds it with a move already running so that move is not counted.
         */
        int readLastStart = -1;
        /**
         * Growths done in this read, compared with READ_GROWS; clearRead resets it.
         */
        int readGrown;
        /**
         * Starts at -100 so the first growth passes the GROW_TELL gap at any tick of 0 or more,
         * since now + 100 >= 10.
         */
        int readGrewAt = -100;
        final List<String> readOrder = new ArrayList<>(); // last keys pressed, in order

        /**
         * GrownIntoTheHand.start sets it to now + 10; onIncoming and end set it to 0, so only one
         * hit can use a window.
         */
        int guardUntil;       // Grown Into the Hand window closes at this tick
        /**
         * Seal records passed to BatchGUtil.seal by onIncoming and released together by onRemove.
         */
        final List<BatchGUtil.Seal> seals = new ArrayList<>();
    }

    /**
     * The fuse's target and line are fixed at creation; until is the tick an unlit fuse expires,
     * and litAt is written once by light.
     */
    static final class Fuse {
        final class_1309 target;
        final LineEntity line;
        final int until;
        int litAt = -1;       // -1 = not lit yet
        Fuse(class_1309 t, LineEntity line, int until) { target = t; this.line = line; this.until = until; }
    }

    // ---------------- passive: footsteps ----------------

    static void trackSteps(StandRuntime rt, State s, int now) {
        if (now % 4 != 0) return;
        class_3218 level = rt.level();
        Set<Integer> seen = new HashSet<>();
        // Only this radius is sampled; the seen set built here drives the pruning at the end.
        for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 24)) {
            if (!BatchGUtil.enemy(rt.p, e)) continue;
            seen.add(e.method_5628());
            ArrayDeque<Step> q = s.steps.computeIfAbsent(e.method_5628(), k -> new ArrayDeque<>());
            Step last = q.peekLast();
            if (last == null || last.at.method_1022(e.method_19538()) > 0.5 || now - last.t >= 12)
                q.addLast(new Step(e.method_19538(), now));
            while (!q.isEmpty() && now - q.peekFirst().t > STEP_LIFE) q.pollFirst();
            while (q.size() > 30) q.pollFirst();
        }
        // Drops the whole trail of anyone not sampled this time, so leaving the 24-block radius or
        // dying erases their footprints at once.
        s.steps.keySet().removeIf(id -> !seen.contains(id));
    }

    /** All footstep positions a target touched, plus where they stand now. */
    static List<class_243> touched(State s, class_1309 e) {
        // Builds a new list, oldest step first with the current position last, so a caller keeps a
        // snapshot that later sampling does not change.
        List<class_243> out = new ArrayList<>();
        ArrayDeque<Step> q = s.steps.get(e.method_5628());
        if (q != null) for (Step st : q) out.add(st.at);
        out.add(e.method_19538());
        return out;
    }

    /**
     * A spot catches when it is within CATCH_RADIUS horizontally and under 1.5 blocks vertically.
     * Example: spot (0, 64, 0) and feet (0.8, 64, 0.7) give 0.64 + 0.49 = 1.13, which is at most
     * 1.21, so caught.
     */
    static boolean onAny(class_1309 e, List<class_243> spots) {
        class_243 f = e.method_19538();
        for (class_243 p : spots) {
            double dx = p.field_1352 - f.field_1352, dz = p.field_1350 - f.field_1350;
            if (dx * dx + dz * dz <= CATCH_RADIUS * CATCH_RADIUS && Math.abs(p.field_1351 - f.field_1351) < 1.5) return true;
        }
        return false;
    }

    // ---------------- Hair Fuse ----------------

    static void clearFuse(StandRuntime rt, String why) {
        // Does nothing when there is no fuse. s.fuse is set to null before the line is touched, so
        // any nested clearFuse call, such as from the line's listener, sees null and returns.
        State s = (State) rt.st();
        Fuse f = s.fuse;
        if (f == null) return;
        s.fuse = null;
        // The line is removed only if it is not already gone.
        if (f.line != null && !f.line.method_31481()) f.line.method_31472();
        if (f.target != null && !f.target.method_31481()) {
            // With a reason, the target is shown it in green for 24 ticks; without one, the fuse
            // label is simply cleared.
            if (why != null) Tags.show(f.target, K_FUSE, why, 0xFF7CFF7C, 24);
            else Tags.clear(f.target, K_FUSE);
        }
    }

    /**
     * Order of checks: drop silently if the target or line is invalid, snap beyond 14 blocks, then
     * either count down the unlit fuse or move the spark of a lit one.
     */
    static void fuseTick(StandRuntime rt, State s, int now) {
        Fuse f = s.fuse;
        if (f == null) return;
        class_1309 e = f.target;
        // A dead target, a target on another level or a line already removed ends the fuse with no
        // label.
        if (!BatchGUtil.live(e) || e.method_37908() != rt.level() || f.line == null || f.line.method_31481()) {
            clearFuse(rt, null); return;
        }
        if (e.method_5739(rt.p) > 14f) { // the strand stretches tight and snaps
            rt.soundAt(e.method_19538(), class_3417.field_14975, 0.8f, 1.6f);
            clearFuse(rt, "FUSE SNAPPED"); return;
        }
        // Unlit: expires quietly at until; every 10 ticks the countdown label and both prompts are
        // refreshed, each lasting 15 or 12 ticks so they overlap.
        if (f.litAt < 0) {
            if (now >= f.until) { clearFuse(rt, null); return; }
            if (now % 10 == 0) {
                Tags.show(e, K_FUSE, "HAIR FUSE " + BatchGUtil.wholeSecs(f.until - now) + "s - CUT IT", 0xFFFFC94A, 15);
                BatchGUtil.prompt(e, 2, 12);
                BatchGUtil.prompt(rt.p, 1, 12);
            }
            return;
        }
        // lit: the spark runs from the user toward them
        int t = now - f.litAt;
        class_243 a = f.line.start(), b = f.line.end();
        class_243 spark = a.method_35590(b, Math.min(1.0, t / (double) FUSE_BURN));
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11240, spark.field_1352, spark.field_1351, spark.field_1350, 3, 0.05, 0.05, 0.05, 0.01);
        level.method_14199(class_2398.field_11251, spark.field_1352, spark.field_1351 + 0.1, spark.field_1350, 1, 0.05, 0.05, 0.05, 0.01);
        // Every 5 ticks the sound, the red label and both prompts are refreshed, each lasting 8
        // ticks so they don't lapse.
        if (t % 5 == 0) {
            rt.soundAt(spark, class_3417.field_14576, 0.5f, 1.4f);
            Tags.show(e, K_FUSE, "FUSE LIT! CUT IT", 0xFFFF5A5A, 8);
            BatchGUtil.prompt(e, 3, 8);
            BatchGUtil.prompt(rt.p, 15, 8);
        }
        // The spark reaches the target at t = 14.
        if (t < FUSE_BURN) return;
        // it reaches them: the hair burns
        Hit h = Hit.of(rt.p, e, 4.5f).stun(8).flags(2052);
        h.origin = spark;
        if (Combat.hit(h)) {
            rt.addResource(10f);
            Status st = Status.of(e);
            st.burnUntil = Math.max(st.burnUntil, now + 40);
            st.burnBy = rt.p;
            s.burnSlot.put(e, Slot.SPECIAL_1);
        }
        level.method_14199(class_2398.field_11240, b.field_1352, b.field_1351, b.field_1350, 24, 0.3, 0.5, 0.3, 0.04);
        rt.soundAt(b, class_3417.field_15013, 1.0f, 1.0f);
        // The fuse is cleared whether or not the hit landed, so each fuse burns at most once.
        clearFuse(rt, null);
    }

    /**
     * No-op with no fuse or with one already lit, so repeated presses never restart the burn;
     * setting litAt is what makes fuseTick switch to the lit branch.
     */
    static void light(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.fuse == null || s.fuse.litAt >= 0) return;
        s.fuse.litAt = rt.now();
        s.fuse.line.setColor(0xFFFF5A1A);
        s.fuse.line.setVisualState(2);
        rt.sound(class_3417.field_15145, 1.0f, 1.2f);
        rt.anim(11);
    }

    // ---------------- Read the Touches ----------------

    static String keyOf(Slot s) {
        // Maps a slot to the key shown in the read label; GUARD and DEFENSIVE both show C. As a
        // switch expression with no default, it has to list every Slot constant to compile.
        return switch (s) {
            case JAB -> "LMB"; case HEAVY -> "X"; case SIGNATURE -> "Z"; case SPECIAL_1 -> "R";
            case SPECIAL_2 -> "G"; case GUARD, DEFENSIVE -> "C"; case MOBILITY -> "ALT";
            case ULTIMATE -> "H"; case REMOTE -> "V";
        };
    }

    /**
     * Hides the user's read label with an empty 0-tick showTo, but only when method_14239 on the
     * user is false. It resets order, last start and growth count; readUntil is left alone because
     * a null read already stops readTick.
     */
    static void clearRead(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.read != null && !rt.p.method_14239())
            Tags.showTo(rt.p, s.read, K_READ, "", 0, 0);
        s.read = null;
        s.readOrder.clear();
        s.readLastStart = -1;
        s.readGrown = 0;
    }

    /**
     * Ends the read when the target is dead, on another level, past readUntil or over 32 blocks
     * away; otherwise it notes new moves and redraws the label.
     */
    static void readTick(StandRuntime rt, State s, int now) {
        class_1309 e = s.read;
        if (e == null) return;
        if (!BatchGUtil.live(e) || e.method_37908() != rt.level() || now >= s.readUntil || e.method_5739(rt.p) > 32f) {
            clearRead(rt); return;
        }
        // Each new move they start: note its key and grow hair out of their hand.
        StandRuntime ort = StandManager.get(e);
        // A new move is detected by a change in actionStart, so one long move is counted once
        // however many ticks it runs.
        if (ort != null && ort.action != null && ort.actionSlot != null && ort.actionStart != s.readLastStart) {
            s.readLastStart = ort.actionStart;
            s.readOrder.add(keyOf(ort.actionSlot));
            while (s.readOrder.size() > 4) s.readOrder.remove(0);
            // Growth needs the user's stand summoned, fewer than 5 growths this read, and
            // GROW_TELL ticks since the last one. Example: moves started at ticks 100 and 105 are
            // both recorded, but only the first grows hair.
            if (rt.summoned && s.readGrown < READ_GROWS && now - s.readGrewAt >= GROW_TELL) {
                s.readGrown++;
                s.readGrewAt = now;
                // 0.6 damage and no stun; +5 Locks only when the hit lands.
                Hit h = Hit.of(rt.p, e, READ_DMG).stun(0).flags(2176);
                h.origin = e.method_19538().method_1019(e.method_5720());
                if (Combat.hit(h)) rt.addResource(5f);
                // Effect point half a block along their look vector and 1.1 blocks up.
                class_243 hand = e.method_19538().method_1019(e.method_5720().method_1021(0.5)).method_1031(0, 1.1, 0);
                rt.level().method_14199(LOCK, hand.field_1352, hand.field_1351, hand.field_1350, 8, 0.15, 0.15, 0.15, 0.03);
                rt.soundAt(hand, class_3417.field_15226, 0.9f, 1.5f);
            }
        }
        // The label is rebuilt every 5 ticks and shown for 8, so it stays up without gaps.
        if (now % 5 != 0) return;
        String text;
        if (ort == null) {
            text = "READ: NO STAND - NOTHING TOUCHED";
        } else {
            StringBuilder cool = new StringBuilder();
            // GUARD and empty slots are skipped, and only cooldowns with more than 10 ticks left
            // are listed, as key then whole seconds.
            for (Slot sl : Slot.VALUES) {
                if (sl == Slot.GUARD || ort.kit.move(sl) == null) continue;
                int left = ort.cooldownLeft(sl);
                if (left > 10) cool.append(' ').append(keyOf(sl)).append(' ').append(BatchGUtil.wholeSecs(left)).append('s');
            }
            String order = s.readOrder.isEmpty() ? "-" : String.join(">", s.readOrder);
            // Result reads like "PRESSED LMB>X | COOLING NONE | METER 42"; Locale.ROOT keeps the
            // number format the same on every system locale.
            text = "PRESSED " + order + " | COOLING" + (cool.length() == 0 ? " NONE" : cool.toString())
                    + String.format(Locale.ROOT, " | METER %d", Math.round(ort.resource));
        }
        // showTo puts the label over the read fighter for the user only.
        Tags.showTo(rt.p, e, K_READ, text, 0xFFFFC94A, 8);
    }

    // ---------------- hooks ----------------

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // A slotless hit carrying flags 4 and 16 on a target with a burnSlot entry takes that
        // slot, so the burn set by Hair Fuse or Burning Locks is credited to that move. It returns
        // false in every case.
        if (hit.slot == null && hit.has(4) && hit.has(16) && hit.target != null) {
            Slot by = ((State) rt.st()).burnSlot.get(hit.target);
            if (by != null) hit.slot = by;
        }
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Each routine runs inside P8Credit.as with its move's slot; the order is steps, then
        // fuse, then read.
        State s = (State) rt.st();
        int now = rt.now();
        P8Credit.as(rt, Slot.SIGNATURE, () -> trackSteps(rt, s, now));
        P8Credit.as(rt, Slot.SPECIAL_1, () -> fuseTick(rt, s, now));
        P8Credit.as(rt, Slot.SPECIAL_2, () -> readTick(rt, s, now));
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // +5 Locks for a landed hit that has flag 1 and none of flags 256, 64, 4096 or 32.
        if (hit.has(1) && !hit.has(256) && !hit.has(64)
                && !hit.has(4096) && !hit.has(32)) {
            rt.addResource(5f);
        }
    }

    /**
     * Bit 1: an unlit fuse exists; bit 2: a lit fuse; bit 4: a read is active. HairFuse uses bit 1
     * to relabel its slot "Light It" and show it at no cost.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.fuse != null && s.fuse.litAt < 0) f |= 1;
        if (s.fuse != null && s.fuse.litAt >= 0) f |= 2;
        if (s.read != null) f |= 4;
        return f;
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Applies only while the current action is GrownIntoTheHand, the window is open, and the
        // hit has none of flags 32, 64 or 4096. Zeroing guardUntil uses the window up, and
        // ActionData.flag tells the move's tick that it caught a hit.
        State s = (State) rt.st();
        int now = rt.now();
        if (rt.action instanceof GrownIntoTheHand && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            rt.sound(class_3417.field_14628, 1.2f, 0.7f);
            // their hand is grown into you: JAB/HEAVY sealed (shared budget,
            // 1.5 s), or a short root if they can't be sealed
            if (a != null && a != rt.p && a.method_5805() && hit.has(1)
                    && a.method_5739(rt.p) < 5f) {
                // Runs one tick later and re-checks method_5805 on the attacker. BatchGUtil.seal
                // for 30 ticks on JAB and HEAVY; a result of 0 or less falls back to a 10-tick
                // root, and the label lasts for whichever applied.
                rt.schedule(1, () -> {
                    if (!a.method_5805()) return;
                    int t = BatchGUtil.seal(a, 30, s.seals, Slot.JAB, Slot.HEAVY);
                    if (t <= 0) { // no stand / budget spent: a short root instead
                        t = 10;
                        Status.of(a).root(rt.now(), t);
                    }
                    Tags.show(a, K_HAND, "HAND GROWN IN " + BatchGUtil.secs(t), 0xFFFFC94A, t);
                    // Particles rise one block above the midpoint between attacker and user: (a +
                    // user) * 0.5.
                    class_243 m = a.method_19538().method_1019(rt.p.method_19538()).method_1021(0.5);
                    rt.level().method_14199(LOCK, m.field_1352, m.field_1351 + 1, m.field_1350, 16, 0.4, 0.3, 0.4, 0.02);
                });
            }
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // No state means nothing to tear down. Read is set to null even when clearRead is skipped,
        // so readTick stops either way.
        State s = (State) rt.st();
        if (s == null) return;
        clearFuse(rt, null); // the fuse withers with the stand
        if (!rt.p.method_14239()) clearRead(rt);
        s.read = null;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // As onDesummon, and also releases every seal, drops all footstep trails and closes the
        // guard window; burnSlot is left as it is.
        State s = (State) rt.st();
        if (s == null) return;
        clearFuse(rt, null);
        if (!rt.p.method_14239()) clearRead(rt);
        s.read = null;
        BatchGUtil.unseal(s.seals);
        s.steps.clear();
        s.guardUntil = 0;
    }

    // ---------------- scripted play ----------------

    @Override
    public Playbook playbook() {
        // Scripted options with range, weight and conditions; the custom rule presses SPECIAL_1
        // again, which HairFuse.followUp turns into lighting. Since until is FUSE_LIFE after
        // creation, until - now <= 150 holds from 10 ticks after the fuse is set: set at 1000,
        // until 1160, and at 1010 the gap is 150.
        return new Playbook("Jab and lash up close; grow hair from their footprints when they hold still or double back; set a fuse and light it when they can't cut it; read their cooldowns before committing")
            .range(3.0).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.6).weight(3).after(Slot.JAB, 14))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.6).weight(3).when(Ctx::targetGuarding))
            // grow hair from the footprints of someone stunned, guarding or standing still
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 15).weight(5).when(c ->
                c.target != null && c.meter() >= GROW_COST
                && (c.targetStunned() || c.targetGuarding() || BatchGUtil.speedOf(c.target) < 0.08))
                .note("grow"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3, 11).weight(4).when(c -> ((State) c.st()).fuse == null && c.meter() >= FUSE_COST)
                .note("fuse"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 15).weight(4).when(c -> ((State) c.st()).read == null && c.meter() >= 20f && c.trt != null)
                .note("read: hair from every key they touch"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 9).weight(10).when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetLockedFor(14) || c.targetHp() < 0.5f))
                .note("burning locks"))
            // light an unlit fuse when they're stunned or busy, or once it has aged a little
            .custom(c -> {
                State s = (State) c.st();
                Fuse f = s.fuse;
                if (f != null && f.litAt < 0 && (c.targetStunned() || c.targetBusy() || f.until - c.now < 20 || f.until - c.now <= FUSE_LIFE - 10)) {
                    c.followUp(Slot.SPECIAL_1); return true;
                }
                return false;
            });
    }

    // =================== MOVES ===================

    static final class FurJabs extends ChainJab {
        /**
         * Three chained strikes at 3 reach; the third has more damage, stun and push than the
         * first two.
         */
        FurJabs() {
            super("Fur Glove Jabs", 3, 5,
                Strike.of(1.9f).reach(3).stun(6).push(0.3).sound(class_3417.field_14628, 1.2f),
                Strike.of(2.0f).reach(3).stun(7).push(0.3).sound(class_3417.field_14628, 1.0f),
                Strike.of(2.5f).reach(3).stun(10).push(0.8).sound(class_3417.field_14999, 1.1f));
            info("3 jabs, 1.9 / 2.0 / 2.5 dmg, 3 reach (+5 Locks a hit)");
        }
    }

    static final class BraidLash extends ChargedStrike {
        BraidLash() {
            // Two strikes, uncharged and fully charged; only the charged one adds flags(8) and a
            // lift of 0.15 to its push.
            super("Braid Lash", 70, 14,
                Strike.of(3.5f).reach(3.6).radius(0.6).stun(10).push(0.6),
                Strike.of(5.2f).reach(4.0).radius(0.6).stun(15).push(1.0, 0.15).flags(8));
            stamina = 10;
            info = "Hold up to 14 ticks: the zipper braid lashes for 3.5 to 5.2 dmg, 3.6 to 4 reach (+5 Locks); a full charge cracks guard";
        }
    }

    static final class GrowFromSteps extends Move {
        /**
         * start finds the target first and spends Locks only after that, so a miss costs nothing
         * but a 10-tick recovery and a 30-tick cooldown. The snapshot from touched goes into
         * d.obj, and tick tests that frozen list when the tell ends, so the position where the
         * target stood at cast time counts as a trap too.
         */
        GrowFromSteps() { super("Grow From the Steps", 120); stamina = 6; resourceCost = GROW_COST;
            info = "20 Locks. The fighter you face within 16 blocks: hair sprouts from every spot they stood on in the last 4 s and where they stand now (10-tick tell, a label over them). If their feet are within 1.1 blocks of any of those spots when it grows, it tangles them: 2 dmg, rooted 1 s (+15 Locks). Keep moving and don't double back. Nobody in sight: no Locks spent, 1.5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < GROW_COST) { rt.deny("Needs " + (int) GROW_COST + " Locks"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt); State s = (State) rt.st();
            rt.anim(7);
            class_1309 e = BatchGUtil.findTarget(rt, 16, 30);
            if (e == null) {
                rt.recover(10); BatchGUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
                rt.deny("Nobody in sight to grow hair on"); return false;
            }
            if (!rt.spendResource(GROW_COST)) return false;
            d.target = e;
            d.obj = touched(s, e);
            Tags.show(e, K_GROW, "HAIR SPROUTING FROM YOUR STEPS", 0xFFFF5A5A, 12);
            BatchGUtil.prompt(e, 0, 14);
            BatchGUtil.cue(e, 963, 14, 0, 0, -1);
            rt.sound(class_3417.field_17616, 1.2f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            class_1309 e = d.target;
            @SuppressWarnings("unchecked") List<class_243> spots = (List<class_243>) d.obj;
            if (e == null || spots == null) return false;
            class_3218 level = rt.level();
            // During the tell, particles on even ticks rise by up to 0.6 above each spot as grow
            // goes from 0 to 1.
            if (t <= GROW_TELL) {
                float grow = t / (float) GROW_TELL;
                for (class_243 p : spots) if (t % 2 == 0)
                    level.method_14199(LOCK_SMALL, p.field_1352, p.field_1351 + 0.1 + grow * 0.6, p.field_1350, 2, 0.15, 0.2 * grow, 0.15, 0);
            }
            if (t == GROW_TELL) {
                for (class_243 p : spots)
                    level.method_14199(LOCK, p.field_1352, p.field_1351 + 0.5, p.field_1350, 4, 0.2, 0.4, 0.2, 0.02);
                rt.soundAt(e.method_19538(), class_3417.field_17617, 1.2f, 0.6f);
                // At t = 10 a target still on one of the snapshot spots takes 2 damage; if that
                // lands it is rooted 20 ticks and the user gains 15 Locks.
                if (BatchGUtil.live(e) && e.method_37908() == level && onAny(e, spots)) {
                    Hit h = Hit.of(rt.p, e, 2f).flags(2080);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) {
                        Status.of(e).root(rt.now(), 20);
                        rt.addResource(15f);
                        Tags.show(e, K_GROW, "TANGLED IN YOUR OWN HAIR 1s", 0xFFFFC94A, 20);
                        level.method_14199(LOCK, e.method_23317(), e.method_23318() + 0.4, e.method_23321(), 30, 0.35, 0.4, 0.35, 0.03);
                        rt.soundAt(e.method_19538(), class_3417.field_15226, 1.4f, 0.6f);
                    }
                } else if (e.method_5805()) {
                    Tags.show(e, K_GROW, "STEPPED CLEAR", 0xFF7CFF7C, 20);
                }
            }
            // The action runs to t = 13, four ticks past the landing, then ends.
            return t < GROW_TELL + 4;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var d = ActionData.of(rt);
            // Only an interrupted cast clears the label; after a normal finish the result label
            // runs out by itself.
            if (interrupted && d.target != null && d.target.method_5805()) Tags.clear(d.target, K_GROW);
        }
    }

    static final class HairFuse extends Move {
        HairFuse() { super("Hair Fuse", 140); stamina = 6; resourceCost = FUSE_COST;
            info = "15 Locks, 6-tick windup: a strand of the hair of the fighter you face (12 blocks) grows into a fuse back to your hand. It lasts 8 s; 3 blows on the strand (2 if one is a cut or fire) or getting 14 blocks away snap it. R again: light it - the flame runs down the strand for 0.7 s, then 4.5 dmg and 2 s of burning (+10 Locks). Recalling your stand withers it. Nobody in sight: no Locks spent, 1.5 s cooldown"; }
        /**
         * A second press with a fuse present is consumed here: it lights an unlit fuse and does
         * nothing to a lit one. With no fuse it returns false.
         */
        @Override public boolean followUp(StandRuntime rt) { State s = (State) rt.st(); if (s.fuse == null) return false; if (s.fuse.litAt < 0) LoveLoveDeluxe.light(rt); return true; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < FUSE_COST) { rt.deny("Needs " + (int) FUSE_COST + " Locks"); return false; } return true; }
        /**
         * Locks are not spent at start; the target search and payment wait for tick 6, after the
         * 6-tick windup.
         */
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); rt.anim(9); rt.windup(6); rt.sound(class_3417.field_15226, 1.0f, 1.4f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                class_1309 e = BatchGUtil.findTarget(rt, 12, 30);
                // No target or failed payment costs a 10-tick recovery and a 30-tick cooldown;
                // only the no-target case gets a message.
                if (e == null || !rt.spendResource(FUSE_COST)) {
                    rt.recover(10); BatchGUtil.shortCooldown(rt, Slot.SPECIAL_1, 30);
                    if (e == null) rt.deny("Nobody in sight to grow a fuse from");
                    return false;
                }
                State s = (State) rt.st();
                // Any earlier fuse is removed first, keeping a single live fuse.
                clearFuse(rt, null);
                LineEntity l = Shots.line(rt, 0, HAIR);
                // The strand runs from 1.1 above the user to 1.6 above the target, with 3 hit
                // points.
                l.startAt(rt.p, 1.1f).endAt(e, 1.6f);
                l.hp = 3;
                // Blows from the user or teammates are ignored. A blow whose tags share a bit with
                // 0x404 costs 2 hp, any other 1, so one such blow and one plain blow cut it: 3 - 2
                // - 1 = 0.
                l.listener = (line, by, tags) -> {
                    if (by == rt.p || (by != null && BatchGUtil.teammate(rt.p, by))) return;
                    line.hp -= (tags & 0x404) != 0 ? 2 : 1;
                    rt.soundAt(line.method_19538(), class_3417.field_14975, 0.9f, 1.4f);
                    if (line.hp <= 0) clearFuse(rt, "STRAND CUT");
                };
                Shots.addLine(rt, l);
                // The fuse is stored after the line is registered, and expires FUSE_LIFE ticks
                // from now unless lit.
                s.fuse = new Fuse(e, l, rt.now() + FUSE_LIFE);
                Tags.show(e, K_FUSE, "HAIR FUSE 8s - CUT IT", 0xFFFFC94A, 15);
                BatchGUtil.prompt(e, 2, 30);
                BatchGUtil.prompt(rt.p, 1, 30);
                rt.level().method_14199(LOCK, e.method_23317(), e.method_23318() + 1.6, e.method_23321(), 10, 0.2, 0.2, 0.2, 0.02);
            }
            // The action ends after tick 8.
            return t < 9;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Light It" : name; }
        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 1) != 0 ? 0 : FUSE_COST; }
    }

    static final class ReadTheTouches extends Move {
        /**
         * start returns false, so the move ends at once; the read itself lives in State and is run
         * by readTick. A miss costs no Locks and gives a 30-tick cooldown.
         */
        ReadTheTouches() { super("Read the Touches", 300); stamina = 4; resourceCost = READ_COST;
            info = "10 Locks. The fighter you face (16 blocks): for 6 s you alone see, over them, the keys they press in order, every move of theirs with over half a second of cooldown left, and their meter - and every move they start grows hair out of the hand that touched its key: 0.6 dmg, no stun, +5 Locks (at most once every half second, 5 times a read). They're told they're being read. Recalling your stand ends it. Nobody in sight: no Locks spent, 1.5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < READ_COST) { rt.deny("Needs " + (int) READ_COST + " Locks"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            class_1309 e = BatchGUtil.findTarget(rt, 16, 30);
            rt.anim(11);
            if (e == null) {
                BatchGUtil.shortCooldown(rt, Slot.SPECIAL_2, 30);
                rt.deny("Nobody in sight to read"); return false;
            }
            if (!rt.spendResource(READ_COST)) return false;
            State s = (State) rt.st();
            // Clears any earlier read before the new target is set, so reads never overlap.
            clearRead(rt);
            s.read = e;
            s.readUntil = rt.now() + READ_LIFE;
            s.readLastStart = -1;
            StandRuntime ort = StandManager.get(e);
            // Seeds readLastStart with a move the target already has running, so only moves
            // started after the cast are counted.
            if (ort != null && ort.action != null) s.readLastStart = ort.actionStart;
            // both sides are told: the reader and the one being read
            BatchGUtil.prompt(rt.p, 4, 40);
            BatchGUtil.prompt(e, 14, 40);
            rt.level().method_14199(LOCK_SMALL, e.method_23317(), e.method_23318() + 2.1, e.method_23321(), 12, 0.3, 0.1, 0.3, 0.01);
            rt.sound(class_3417.field_15015.comp_349(), 0.8f, 1.6f);
            return false;
        }
    }

    /**
     * Opens a 10-tick window that onIncoming checks; after a catch the action runs to t = 12, and
     * after a whiff tick 11 adds 14 recovery.
     */
    static final class GrownIntoTheHand extends Move {
        GrownIntoTheHand() { super("Grown Into the Hand", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; a melee attacker within 5 blocks has their hand grown into you: their LMB and X are sealed 1.5 s (when their stand can't be sealed - no stand, or the shared seal budget is spent - they're rooted 0.5 s instead). Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15226, 1.0f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closing the window on end keeps a leftover guardUntil from applying outside this action.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    /**
     * Horizontal dash from moveVec, or backwards along the flat look when moveVec is null or its
     * squared length is 0.001 or less; speed 1.05 per axis after normalising, plus 0.2 upward.
     * start returns false, so it is a one-tick action.
     */
    static final class CutAndRun extends Move {
        CutAndRun() { super("Cut and Run", 70); stamina = 10;
            info = "A 5-block dash the way you're moving (backwards if standing still)"; }
        @Override public boolean start(StandRuntime rt) {
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook().method_1021(-1);
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(LOCK_SMALL, f.field_1352, f.field_1351 + 0.1, f.field_1350, 8, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_15181, 1.0f, 1.3f);
            return false;
        }
    }

    /**
     * Center point is fixed at the target's feet at cast time. Twelve props, 30 degrees apart and
     * 3 blocks out, start sunk 0.6 below the floor. Locks are taken only at TELL and only if an
     * enemy is inside; a miss at start costs 12 recovery and a 100-tick cooldown.
     */
    static final class BurningLocks extends Move {
        static final int TELL = 14, IGNITE = 24;
        BurningLocks() { super("Burning Locks", 800); stamina = 10; resourceCost = ULT_COST;
            info = "60 Locks. The fighter you face within 10: a ring of hair 3 blocks round where they stand grows for 14 ticks (HAIR NEST over them). Then anyone inside is wrapped (1 dmg, rooted 0.8 s; Resolve Burst breaks it) and 0.5 s later the lighter: the nest burns everyone still inside for 7 dmg and 2 s of burning. Nobody in sight, or nobody inside when it closes: no Locks spent, 5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Locks"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt);
            class_1309 e = BatchGUtil.findTarget(rt, 10, 35);
            rt.anim(7);
            if (e == null) {
                rt.recover(12); BatchGUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody close enough to grow a nest round"); return false;
            }
            d.target = e;
            d.point = e.method_19538();
            // a ring of 12 tuft props, sunk into the floor to grow out of it
            List<StandProjectileEntity> tufts = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI * 2 / 12;
                class_243 at = BatchGUtil.floor(rt.level(), d.point.method_1031(Math.cos(a) * 3, 0, Math.sin(a) * 3));
                tufts.add(BatchGUtil.prop(rt, "lld_tuft", at.method_1023(0, 0.6, 0), (float) Math.toDegrees(a), 1.2f));
            }
            d.obj = tufts;
            Tags.show(e, K_NEST, "HAIR NEST - GET OUT", 0xFFFF5A5A, 16);
            rt.sound(class_3417.field_17616, 1.4f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            class_243 c = d.point;
            if (c == null) return false;
            class_3218 level = rt.level();
            @SuppressWarnings("unchecked") List<StandProjectileEntity> tufts = (List<StandProjectileEntity>) d.obj;
            // Over the 14-tick tell the props rise to the floor level, the particle ring turns by
            // 0.05 rad a tick, and enemies within 4.5 blocks are warned on ticks 1, 6 and 11.
            if (t <= TELL) {
                float grow = Math.min(1f, t / (float) TELL);
                if (tufts != null) for (StandProjectileEntity p : tufts) {
                    class_243 at = p.method_19538();
                    BatchGUtil.moveProp(p, new class_243(at.field_1352, BatchGUtil.floor(level, at.method_1031(0, 1, 0)).field_1351 - 0.6 + grow * 0.6, at.field_1350));
                }
                if (t % 2 == 0) for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8 + t * 0.05;
                    level.method_14199(LOCK_SMALL, c.field_1352 + Math.cos(a) * NEST_RADIUS, c.field_1351 + 0.2 + grow,
                        c.field_1350 + Math.sin(a) * NEST_RADIUS, 1, 0, 0.1, 0, 0);
                }
                if (t % 5 == 1) for (class_1309 e : Hitbox.sphere(level, rt.p, c, NEST_RADIUS + 1.5)) {
                    if (!BatchGUtil.enemy(rt.p, e)) continue;
                    BatchGUtil.prompt(e, 5, 8);
                    BatchGUtil.cue(e, 963, 8, 0, 0, -1);
                }
            }
            // Nobody inside or a failed payment ends the action with a 100-tick cooldown; end then
            // removes the props.
            if (t == TELL) {
                List<class_1309> in = inside(rt, c);
                if (in.isEmpty() || !rt.spendResource(ULT_COST)) {
                    BatchGUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    rt.deny("Nobody left inside the nest");
                    return false;
                }
                // Wrap: 1 damage and, if it lands, a 16-tick root.
                for (class_1309 e : in) {
                    Hit h = Hit.of(rt.p, e, 1f).flags(2144);
                    h.origin = c;
                    if (Combat.hit(h)) {
                        Status.of(e).root(rt.now(), 16);
                        Tags.show(e, K_NEST, "WRAPPED - BURST OUT (ALT)", 0xFFFF5A5A, 16);
                    }
                }
                level.method_14199(LOCK, c.field_1352, c.field_1351 + 1, c.field_1350, 50, 1.5, 0.6, 1.5, 0.03);
                rt.soundAt(c, class_3417.field_15226, 1.5f, 0.5f);
            }
            if (t == 18) rt.sound(class_3417.field_15145, 1.2f, 0.9f);
            // At tick 24 whoever is inside now, rooted or newly entered, takes 7 damage, 10 stun
            // and a burn to at least now + 40 credited to ULTIMATE; the props go away here, and
            // the action ends after tick 27.
            if (t == IGNITE) {
                for (class_1309 e : inside(rt, c)) {
                    Hit h = Hit.of(rt.p, e, 7f).stun(10).push(0.6, 0.2)
                        .flags(2116);
                    h.origin = c;
                    if (Combat.hit(BatchGUtil.safe(h))) {
                        Status st = Status.of(e);
                        st.burnUntil = Math.max(st.burnUntil, rt.now() + 40);
                        st.burnBy = rt.p;
                        ((State) rt.st()).burnSlot.put(e, Slot.ULTIMATE);
                    }
                }
                level.method_14199(class_2398.field_11240, c.field_1352, c.field_1351 + 0.6, c.field_1350, 80, 1.5, 0.5, 1.5, 0.05);
                level.method_14199(class_2398.field_11237, c.field_1352, c.field_1351 + 1.2, c.field_1350, 20, NEST_RADIUS * 0.4, 0.4, NEST_RADIUS * 0.4, 0.02);
                rt.soundAt(c, class_3417.field_15013, 1.6f, 0.7f);
                rt.soundAt(c, class_3417.field_14970, 1.0f, 0.6f);
                removeTufts(d);
            }
            return t < IGNITE + 4;
        }
        static List<class_1309> inside(StandRuntime rt, class_243 c) {
            // The sphere of NEST_RADIUS + 1 is a coarse pass; the test is horizontal distance
            // within 3 and height within 2.5. Example: dx = dz = 2 gives 8, inside; dx = dz = 2.2
            // gives 9.68, outside.
            List<class_1309> out = new ArrayList<>();
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, NEST_RADIUS + 1)) {
                if (!BatchGUtil.enemy(rt.p, e)) continue;
                double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
                if (dx * dx + dz * dz <= NEST_RADIUS * NEST_RADIUS && Math.abs(e.method_23318() - c.field_1351) < 2.5) out.add(e);
            }
            return out;
        }
        static void removeTufts(ActionData d) {
            // Nulling d.obj makes a second call do nothing, since both IGNITE and end call it.
            if (d.obj instanceof List<?> l) {
                for (Object o : l) if (o instanceof StandProjectileEntity p) BatchGUtil.removeProp(p);
                d.obj = null;
            }
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Runs on every end, normal or interrupted, so props never outlive the action.
            var d = ActionData.of(rt);
            removeTufts(d);
            if (d.target != null && d.target.method_5805()) Tags.clear(d.target, K_NEST);
        }
    }
}
