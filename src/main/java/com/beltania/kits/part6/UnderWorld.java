/*
 * Records where blows and shots happen near the user as short-lived memories, and lets the user's
 * moves replay those memories on whoever stands on the spot later. Each tick, `tick` reads the
 * health of nearby living entities and turns a drop of 0.75 or more into a strike memory. It also
 * samples their positions into trails every 5 ticks and logs each new fast projectile once.
 * `remember` keeps at most 24 memories and pays resource for them at a limited rate. Dig Up and
 * Relive take a memory through `memNear`, then use `replayFigure` and, a few ticks later,
 * `strikeReplay` unless the figure was struck. Memory of the Crash runs its windup inside the
 * move, after which the kit's `tick` drives `crashTick` until `endCrash` tears it down; all of
 * this shares the per-user `State` reached through `rt.st()`.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * THE MEMORY DIGGER
 *
 * Every blow and shot the ground sees is kept as a memory where it
 * happened. Under World digs those memories back up and plays them on
 * whoever stands in them NOW: drag a fighter back to where they were
 * hit ("Relive"), and the hit lands on them again.
 */
public class UnderWorld extends StandKit {

    /**
     * Particle options, each built from an RGB vector and a scale. SKY marks ordinary memories,
     * replays and the crash windup ring. SKY_SMALL uses the same colour at 0.55 scale for faint
     * glyphs, the dig line and the silhouette. AMBER marks buried memories and the running crash
     * ring, and SEAT marks survivors' seats.
     */
    static final class_2390 SKY = new class_2390(new Vector3f(0.55f, 0.78f, 0.95f), 1f);
    static final class_2390 SKY_SMALL = new class_2390(new Vector3f(0.55f, 0.78f, 0.95f), 0.55f);
    static final class_2390 AMBER = new class_2390(new Vector3f(0.98f, 0.62f, 0.22f), 1f);
    static final class_2390 SEAT = new class_2390(new Vector3f(0.45f, 0.95f, 0.55f), 1.1f);
    /**
     * Block-state particle that `dirt` sprays for every digging, heaving and burrowing effect.
     */
    static final class_2388 DIRT = new class_2388(class_2398.field_11217, class_2246.field_10253.method_9564());

    /**
     * Label keys for `Tags.show` and `Tags.clear`. Each kind of label keeps one key so that
     * `endCrash`, `onRemove` and the moves' `end` methods can clear it by key without knowing
     * which text was last shown.
     */
    static final String K_DIG = "uw_dig";
    static final String K_REM = "uw_rem";
    static final String K_BURIED = "uw_buried";
    static final String K_CRASH = "uw_crash";
    static final String K_SEAT = "uw_seat";
    static final String K_HERE = "uw_here";
    static final String K_SHOT = "uw_shot";

    /**
     * Modifier id shared by `BatchFUtil.slow` and `unslow`, so the crash's 20% slow can be lifted
     * on breakout and again in `endCrash`.
     */
    static final class_2960 CRASH_SLOW = BatchFUtil.id("under_world_crash");

    /**
     * `STRIKE` and `SHOT` are the two values of `Mem.kind`; `glyph`, `what`, Dig Up and Relive
     * branch on them.
     */
    static final int STRIKE = 0, SHOT = 1;
    /**
     * Memories expire 600 ticks after `Mem.at` (removed in `tick`), and `remember` drops the
     * oldest once more than 24 are held.
     */
    static final int MEM_LIFE = 600;
    static final int MEM_CAP = 24;
    /**
     * Trail positions are sampled every 5 ticks and 16 are kept, so a trail spans about 80 ticks.
     * Relive looks 5 to 10 samples back, which is 25 to 50 ticks (for example, 10 samples × 5
     * ticks = 2.5 s).
     */
    static final int TRAIL_EVERY = 5, TRAIL_LEN = 16;
    /**
     * LISTEN is the radius for health sampling and the half-size of the projectile scan box.
     * DIG_RANGE is how far Dig Up aims, and DIG_FIND is how far from the aimed point `memNear`
     * searches.
     */
    static final double LISTEN = 20, DIG_RANGE = 14, DIG_FIND = 4.0;
    static final float RELIVE_COST = 20f;
    static final float ULT_COST = 60f;
    static final double RELIVE_FIND = 3.5;
    static final int DIG_HOLD = 6;
    /**
     * Incoming stun below this value is cancelled during ground work; 12 or more still staggers.
     */
    static final int HEAVY_STUN = 12;
    /**
     * Relive's windup length. At this tick the pull happens, and a replay hold runs for 6 more
     * ticks after it.
     */
    static final int RELIVE_HOLD = 10;
    static final int DIG = 8;
    /**
     * Radius of a replayed blow around the memory spot raised 0.9. `replayFigure` warns 0.1
     * further out than `strikeReplay` hits, so someone at the edge still sees the warning.
     */
    static final double REPLAY_R = 2.3;
    static final float REPLAY_DMG = 5.6f, REPLAY_BURIED_DMG = 6.4f;
    /**
     * The crash spends 20 ticks digging, 60 ticks running, and then lands. Its circle has a
     * horizontal radius of 6.
     */
    static final int CRASH_WINDUP = 20, CRASH_TICKS = 60;
    static final double CRASH_R = 6.0;

    /**
     * True only while Upheaval, Dig Up or Relive is the current action and its windup has not yet
     * elapsed. `onIncoming` uses it to ignore light stun during that window.
     */
    static boolean groundWork(StandRuntime rt) {
        Move m = rt.action;
        return (m instanceof Upheaval || m instanceof DigUp || m instanceof Relive)
            && rt.now() < rt.windupUntil;
    }

    /** A remembered thing. It is NOT attached to whoever was there. */
    static final class Mem {
        /**
         * Either STRIKE or SHOT.
         */
        final int kind;
        /**
         * `pos` is where the blow landed or where the shot was seen. `from` is where a blow came
         * from (the shot's own position for shots). `dir` is a normalized direction that replays
         * use for push and for the glyph's orientation.
         */
        final class_243 pos, from, dir;
        /**
         * Recorded projectile speed; only shot memories set it, and Dig Up clamps it when firing
         * again.
         */
        final double speed;
        /**
         * Tick of recording. It drives expiry after MEM_LIFE and gives `memNear` a small bias
         * toward newer memories.
         */
        final int at;
        /**
         * Set only for memories made by Buried Blow. It selects the amber glyph and the 6.4 replay
         * damage.
         */
        boolean buried;
        Mem(int k, class_243 p, class_243 f, class_243 d, double sp, int at) {
            kind = k; pos = p; from = f; dir = d; speed = sp; this.at = at;
        }
    }

    /**
     * Everything one Memory of the Crash needs between its start and `endCrash`, which discards
     * the whole object.
     */
    static final class Crash {
        class_243 centre;
        /**
         * Three seat points chosen once the dig finishes; standing within 1.4 of any of them when
         * the crash lands avoids the damage.
         */
        final List<class_243> seats = new ArrayList<>();
        /**
         * Entities that stood within the circle at some running tick. They stay tracked even if
         * pushed out, and `endCrash` removes their slow and label.
         */
        final Set<class_1309> caught = new HashSet<>();
        /** Breaking out once does it - a held fighter is held, then free. */
        final Set<class_1309> released = new HashSet<>();
        /**
         * Players sent the crash cue (85), so `endCrash` can send each of them cue 86 exactly
         * once.
         */
        final Set<class_3222> cued = new HashSet<>();
        /**
         * Plane display pieces, paired index by index with their offsets in `planeOff`;
         * `movePlane` depends on the two lists staying parallel.
         */
        final List<class_8113> plane = new ArrayList<>();
        final List<class_243> planeOff = new ArrayList<>();
        final List<class_8113> seatLook = new ArrayList<>();
        /**
         * The start and end of the plane's descent, set in `buildPlane`.
         */
        class_243 planeFrom, planeTo;
        /**
         * Set when the windup completes. From then on the kit's `tick` drives the crash, and the
         * move's `end` leaves it alone.
         */
        boolean running;
        int startedAt;
        /**
         * Last `t` passed to `crashTick`. It starts at -1 so the first tick is never skipped, and
         * the kit's `tick` only calls `crashTick` for a larger `t`, so no tick runs twice.
         */
        int lastT = -1;
    }

    /**
     * Per-user state created by `newState`. Every static helper and move casts `rt.st()` to this
     * type.
     */
    static final class State {
        final List<Mem> mems = new ArrayList<>();
        /**
         * Health read on the previous tick. It is replaced each tick by a fresh map, so an entity
         * that leaves the LISTEN radius loses its reading, and the first tick after it returns
         * records no drop.
         */
        Map<class_1309, Float> lastHp = new HashMap<>();
        /**
         * Projectile id mapped to the tick it was first logged, so each projectile yields at most
         * one memory. Entries are pruned after 200 ticks.
         */
        final Map<Integer, Integer> seenShots = new HashMap<>();
        /**
         * Per entity, its sampled positions with the oldest first; `pastSpot` reads them from the
         * newest end.
         */
        final Map<class_1309, ArrayDeque<class_243>> trail = new HashMap<>();
        /** When each fighter last struck, was struck or fired a shot, for Read the Ground. */
        final Map<class_1309, Integer> involved = new HashMap<>();
        /**
         * Attacker mapped to the tick its "buried blow" label expires. `buriedOn` and the `tick`
         * countdown read it.
         */
        final Map<class_1309, Integer> buried = new HashMap<>();
        /**
         * The current Relive target, kept so its label can be cleared from `end` or `onRemove`
         * even if the move stops early.
         */
        class_1309 remembered;
        /**
         * `buryUntil` ends Buried Blow's catch window and `listenUntil` ends Read the Ground's
         * bright glyphs. `incomeWindow` and `incomeUsed` rate-limit `remember`'s resource gain.
         */
        int buryUntil, listenUntil, incomeWindow;
        float incomeUsed;
        boolean digging;
        Crash crash;
        /**
         * Projectiles fired by Dig Up's shot replays. `tick` trails particles on them, and
         * `onRemove` discards any still alive.
         */
        final List<StandProjectileEntity> replays = new ArrayList<>();
    }

    public UnderWorld() {
        super("under_world", "Under World");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x9CC8E8, 0xE38A2E, 0xD9B43C, 0xF4F8FF};
        resourceName = "Memory";
        resourceColor = 0xFF8CC8F0;
        extraName = "Memories";
        resourceHow = "+1 for each blow or shot the ground records within 20 of you (at most 2/s), +3 per hit you land, +5 for each fighter Read the Ground finds. Relive costs 20, Memory of the Crash 60.";
        role = "Memory digger / setplay";
        canonStats = "-CAC--";
        user = "Donatello Versus";
        part = 6;
        plan = "Let the fight happen, then dig it back up: every blow and shot is buried where it happened, and Under World replays it on whoever stands there now - drag them back to where they were hit, and bury them in the memory of a crash.";

        set(Slot.JAB, new ChainJab("Spade Hands", 3, 5,
            Strike.of(1.5f).reach(3).stun(6).push(0.4).sound(class_3417.field_28603, 1.1f),
            Strike.of(1.9f).reach(3).stun(9).push(0.9).sound(class_3417.field_14999, 1.0f))
            .anims(new int[]{1}, 2)
            .info("2 hits, 3 reach: 1.5 / 1.9 dmg. You are no brawler"));

        // ===== HEAVY: Upheaval =====
        set(Slot.HEAVY, new Upheaval());

        // ===== SIGNATURE: Dig Up =====
        set(Slot.SIGNATURE, new DigUp());

        // ===== SPECIAL 1: Relive =====
        set(Slot.SPECIAL_1, new Relive());

        // ===== SPECIAL 2: Read the Ground =====
        set(Slot.SPECIAL_2, new ReadTheGround());

        // ===== DEFENSIVE: Buried Blow =====
        set(Slot.DEFENSIVE, new BuriedBlow());

        // ===== MOBILITY: Tunnel =====
        set(Slot.MOBILITY, new Tunnel());

        // ===== ULTIMATE: Memory of the Crash =====
        set(Slot.ULTIMATE, new MemoryOfTheCrash());
    }

    /**
     * Must return `State`, because every method here casts `rt.st()` to it.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Appends the memory and trims from the front, so the list stays in recording order with at
     * most MEM_CAP entries. Income works in 20-tick windows, each paying at most 2. For example,
     * memories at ticks 100, 101 and 102 with a window started at 100 pay +1, +1 and 0; a memory
     * at tick 120 starts a new window and pays again.
     */
    static void remember(StandRuntime rt, Mem m) {
        State s = (State) rt.st();
        s.mems.add(m);
        while (s.mems.size() > MEM_CAP) s.mems.remove(0);
        int now = rt.now();
        if (now - s.incomeWindow >= 20) { s.incomeWindow = now; s.incomeUsed = 0; }
        if (s.incomeUsed < 2) { rt.addResource(1f); s.incomeUsed += 1f; }
    }

    /** A pale figure replaying the memory from where the blow came. */
    static SandFigureEntity replayFigure(StandRuntime rt, Mem m, Runnable onStruck) {
        class_3218 level = rt.level();
        // The figure stands at `m.from` facing `m.pos`, with yaw taken from atan2(-dx, dz) of the
        // vector between them. A vector of (1, 0, 0) gives atan2(-1, 0), which is -90 degrees.
        SandFigureEntity fig = Shots.figure(rt, 2);
        class_243 face = m.pos.method_1020(m.from);
        float yaw = (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350));
        fig.method_5808(m.from.field_1352, m.from.field_1351, m.from.field_1350, yaw, 0);
        fig.method_5847(yaw); fig.method_5636(yaw);
        // Lives 14 ticks, enough to outlast the 6-tick delay before the replayed blow.
        fig.life = 14;
        // Striking the figure runs the caller's callback, which sets the flag the caller checks
        // when the blow is due. Returning true is this kit's answer to the figure's hook.
        fig.onStruck = by -> { onStruck.run(); return true; };
        level.method_8649(fig);
        Tags.show(fig, K_DIG, m.buried ? "REPLAYING A BURIED BLOW" : "REPLAYING AN OLD BLOW",
            0xFF7CC8FF, 12);

        // Warns every non-teammate who is standing where the blow will land, so they have a chance
        // to step out.
        for (class_1309 e : Hitbox.sphere(level, rt.p,
                m.pos.method_1031(0, 0.9, 0), REPLAY_R + 0.1)) {
            if (BatchFUtil.teammate(rt.p, e) || e instanceof SandFigureEntity) continue;
            Tags.show(e, K_HERE, "AN OLD BLOW LANDS HERE - MOVE", 0xFF7CC8FF, 8);
        }
        return fig;
    }

    /** The replayed blow. `buried` uses the heavier damage. */
    static void strikeReplay(StandRuntime rt, Mem m, boolean buried) {
        // Damages every non-teammate within REPLAY_R of the spot at body height, with 10 stun
        // along the old blow's direction. The push goes through `safePush` with strength 1.2.
        class_3218 level = rt.level();
        level.method_14199(SKY, m.pos.field_1352, m.pos.field_1351 + 1, m.pos.field_1350,
            20, 0.4, 0.5, 0.4, 0.05);
        rt.soundAt(m.pos, class_3417.field_14840, 1.5f, 0.7f);

        for (class_1309 e : Hitbox.sphere(level, rt.p, m.pos.method_1031(0, 0.9, 0), REPLAY_R)) {
            if (BatchFUtil.teammate(rt.p, e) || e instanceof SandFigureEntity) continue;
            Hit h = Hit.of(rt.p, e, buried ? REPLAY_BURIED_DMG : REPLAY_DMG)
                .stun(10).dir(m.dir).flags(1);
            h.push(BatchFUtil.safePush(e, m.dir, 1.2));
            // Sets the hit's origin to the memory's `from` point rather than to the user.
            h.origin = m.from;
            Combat.hit(h);
        }
    }

    /** Nearest unspent memory to a point, favouring buried and recent. */
    static Mem memNear(State s, class_243 at, double r) {
        // Keeps memories within `r` horizontally and 3 vertically. Score is distance, minus 10 if
        // buried, minus 0.001 × `at`. Callers search at most 4 blocks, so any buried memory in
        // range beats any unburied one. Memories expire after 600 ticks, so the recency term
        // shifts scores by at most 0.6. For example, an unburied memory 1.0 away recorded at tick
        // 1000 scores 0, while a buried one 3.0 away recorded at tick 900 scores -7.9 and wins.
        // Returns null when nothing qualifies; removing the chosen memory is left to the caller.
        Mem best = null; double bestScore = Double.MAX_VALUE;
        for (Mem m : s.mems) {
            class_243 p = m.pos;
            double dx = p.field_1352 - at.field_1352, dz = p.field_1350 - at.field_1350;
            double dy = Math.abs(p.field_1351 - at.field_1351);
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > r || dy > 3) continue;
            double score = d - (m.buried ? 10 : 0) - m.at * 0.001;
            if (score < bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    /** Where a fighter was N trail samples ago, for Relive. */
    static class_243 pastSpot(State s, class_1309 e, int samplesAgo) {
        // Walks from the newest sample, where 0 is the latest position. For example, with 16
        // samples, `samplesAgo` 10 returns the 11th newest, taken about 50 ticks ago. Returns null
        // when there are not enough samples.
        ArrayDeque<class_243> q = s.trail.get(e);
        if (q == null || q.size() <= samplesAgo) return null;
        int i = 0;
        for (Iterator<class_243> it = q.descendingIterator(); it.hasNext(); ) {
            class_243 v = it.next();
            if (i == samplesAgo) return v;
            i++;
        }
        return null;
    }

    /**
     * Sprays `n` dirt particles 0.2 above `at`, with `spread` horizontally and 0.15 vertically.
     */
    static void dirt(class_3218 level, class_243 at, int n, double spread) {
        level.method_14199(DIRT, at.field_1352, at.field_1351 + 0.2, at.field_1350,
            n, spread, 0.15, spread, 0.12);
    }

    /**
     * One particle with zero spread and speed, so it sits exactly on the point; `glyph` draws its
     * shapes from these.
     */
    private static void dot(class_3218 level, class_2390 c, class_243 at) {
        level.method_14199(c, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
    }

    /** A tiny glyph for a memory, so it can be READ rather than guessed. */
    static void glyph(class_3218 level, Mem m, boolean bright) {
        // Buried memories are always amber. Otherwise the bright SKY colour is used while
        // listening is boosted, and the smaller one the rest of the time.
        class_2390 c = m.buried ? AMBER : (bright ? SKY : SKY_SMALL);
        class_243 p = m.pos;
        if (m.kind == STRIKE) {
            // a ring on the ground
            class_243 g = new class_243(p.field_1352, p.field_1351 + 0.06, p.field_1350);
            // Ring of radius 0.55 just above the ground, with 12 dots when bright and 8 otherwise.
            int n = bright ? 12 : 8;
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n;
                dot(level, c, g.method_1031(Math.cos(a) * 0.55, 0, Math.sin(a) * 0.55));
            }
            // a cross inside the ring, turned to the blow's direction
            class_243 f = new class_243(m.dir.field_1352, 0, m.dir.field_1350);
            // Flattens the blow direction to the ground plane, falling back to +Z when it is
            // nearly vertical or zero so that normalizing cannot divide by zero.
            f = f.method_1027() < 1e-4 ? new class_243(0, 0, 1) : f.method_1029();
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            // `d1` and `d2` are the two diagonals between forward and side, each 0.17 long, which
            // form an X aligned to the blow.
            class_243 d1 = f.method_1019(side).method_1021(0.17), d2 = f.method_1020(side).method_1021(0.17);
            // `k` from -1 to 1 puts three dots on `d1`, including the centre, and two on `d2`,
            // skipping k = 0 so the centre is not drawn twice.
            for (int k = -1; k <= 1; k++) {
                dot(level, c, g.method_1019(d1.method_1021(k)));
                if (k != 0) dot(level, c, g.method_1019(d2.method_1021(k)));
            }
        } else {
            // Shot glyph: four dots 0.45 apart (0 to 1.35) along the shot's direction, with the
            // same near-zero fallback to +Z.
            class_243 d = m.dir.method_1027() < 1e-4 ? new class_243(0, 0, 1) : m.dir.method_1029();
            for (int i = 0; i < 4; i++) dot(level, c, p.method_1019(d.method_1021(i * 0.45)));
            // an arrowhead at the front
            class_243 tip = p.method_1019(d.method_1021(1.5));
            // Perpendicular from the cross product with up. A straight-up or straight-down shot
            // gives zero, so +X is used instead.
            class_243 perp = d.method_1036(new class_243(0, 1, 0));
            perp = perp.method_1027() < 1e-4 ? new class_243(1, 0, 0) : perp.method_1029();
            dot(level, c, tip);
            dot(level, c, tip.method_1020(d.method_1021(0.3)).method_1019(perp.method_1021(0.22)));
            dot(level, c, tip.method_1020(d.method_1021(0.3)).method_1020(perp.method_1021(0.22)));
        }
    }

    /**
     * Label text for Dig Up's preview. The shot check comes first, so only strike memories can
     * read as buried.
     */
    static String what(Mem m) {
        if (m == null) return "NOTHING HERE";
        if (m.kind == SHOT) return "AN OLD SHOT";
        return m.buried ? "A BURIED BLOW" : "AN OLD BLOW";
    }

    // ============================================================
    // BASE HOOKS
    // ============================================================

    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).mems.size(); }

    /**
     * True from the moment the ultimate creates a `Crash` until `endCrash` clears it, which covers
     * both windup and run.
     */
    @Override
    public boolean exposed(StandRuntime rt) { return ((State) rt.st()).crash != null; }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 4096 or 64 pay nothing. The crash's final hit carries 64, so it never
        // feeds its own meter, while replays (flag 1) and Upheaval do pay.
        if (hit.has(4096) || hit.has(64)) return;
        rt.addResource(3);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Cancels only light stun during ground work. Hits with 12+ stun, or carrying flag 32 or
        // 64, keep their stun and break the windup.
        if (groundWork(rt) && hit.stun < HEAVY_STUN && !hit.has(32) && !hit.has(64))
            hit.stun = 0;   // heavy blows stagger you out of the work
        // Buried Blow
        if (rt.action instanceof BuriedBlow && rt.now() < s.buryUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // The window closes on the first hit it catches, so only one hit per Buried Blow is
            // halved. The action flag tells `BuriedBlow.tick` to skip its whiff recovery.
            s.buryUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_28601, 1.5f, 0.6f);
            class_1309 a = hit.attacker;
            // Records only an attacker closer than 16 that is not the user. The memory sits at the
            // attacker's feet, with `from` at the user and `dir` pointing from user to attacker,
            // so digging it up pushes the attacker away from the user.
            if (a != null && a != rt.p && a.method_5739(rt.p) < 16) {
                // the blow is recorded under the attacker's feet
                class_243 dir = a.method_19538().method_1020(rt.p.method_19538());
                Mem m = new Mem(STRIKE, a.method_19538(), rt.p.method_19538(),
                    dir.method_1027() < 1e-4 ? rt.flatLook() : dir.method_1029(), 0, rt.now());
                m.buried = true;
                remember(rt, m);
                // 80 ticks matches the "4.0s" label. `tick` counts it down and removes it.
                s.buried.put(a, rt.now() + 80);
                Tags.show(a, K_BURIED, "BURIED BLOW 4.0s", 0xFFFFC94A, 15);
                dirt(rt.level(), a.method_19538(), 12, 0.4);
            }
        }
        return false;
    }

    /**
     * Order matters: the crash advances first, then health and trails are sampled, projectiles
     * logged, stale data pruned, and finally the visuals and buried labels are updated.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        class_243 me = rt.p.method_19538();

        if (s.crash != null && s.crash.running) {
            // Maps real time back onto the move's tick count. `startedAt` is set when `t` equals
            // CRASH_WINDUP, so on that tick `ct` equals `lastT` and is skipped, and the kit's
            // first call is `t` 21. For example, with `startedAt` 1000 and now 1005, `ct` is 25.
            int ct = CRASH_WINDUP + (now - s.crash.startedAt);
            if (ct > s.crash.lastT) MemoryOfTheCrash.crashTick(rt, s, ct);
        }

        Map<class_1309, Float> hp = new HashMap<>();
        List<class_1309> near = new ArrayList<>(Hitbox.sphere(level, rt.p, me, LISTEN));
        // The user is added so that blows taken by the user are remembered as well.
        near.add(rt.p);
        for (class_1309 e : near) {
            if (e instanceof SandFigureEntity) continue;
            float h = e.method_6032();
            hp.put(e, h);
            Float prev = s.lastHp.get(e);
            // A loss of at least 0.75 since last tick counts as a hit. When the attacker is not
            // known, or is 8 or more away, the source is estimated as 1.5 × the victim's flattened
            // `method_5720` vector behind them.
            if (prev != null && prev - h >= 0.75f) {
                // something hit them: record WHERE, with the likely direction
                class_1309 by = e.method_6065();
                class_243 from = by != null && by.method_5739(e) < 8 ? by.method_19538()
                    : e.method_19538().method_1020(e.method_5720().method_18805(1, 0, 1).method_1021(1.5));
                class_243 dir = e.method_19538().method_1020(from);
                remember(rt, new Mem(STRIKE, e.method_19538(), from,
                    dir.method_1027() < 1e-4 ? new class_243(0, 0, 1) : dir.method_1029(), 0, now));
                s.involved.put(e, now);
                if (by != null) s.involved.put(by, now);
            }
            // Trails are kept for others only. The deque is trimmed from the front, so it always
            // holds the newest TRAIL_LEN samples.
            if (now % TRAIL_EVERY == 0 && e != rt.p) {
                ArrayDeque<class_243> q = s.trail.computeIfAbsent(e, k -> new ArrayDeque<>());
                q.addLast(e.method_19538());
                while (q.size() > TRAIL_LEN) q.removeFirst();
            }
        }
        s.lastHp = hp;
        // Every 20 ticks, drops trails of dead entities and of any not sampled this tick. An
        // entity that leaves the 20-block radius loses its trail, and Relive then has nothing to
        // pull it back to.
        if (now % 20 == 0) s.trail.keySet().removeIf(e -> !e.method_5805() || !hp.containsKey(e));

        // shots recorded wherever they happened
        for (class_1676 p : level.method_18467(class_1676.class, new class_238(me, me).method_1014(LISTEN))) {
            // The scan is a cube of half-size LISTEN, not a sphere. Skips removed projectiles and
            // ones already logged.
            if (p.method_31481() || s.seenShots.containsKey(p.method_5628())) continue;
            class_243 v = p.method_18798();
            // Projectiles slower than 0.2 (speed squared below 0.04) are skipped without being
            // marked seen, so one can still be logged later once it moves fast enough.
            if (v.method_1027() < 0.04) continue;
            s.seenShots.put(p.method_5628(), now);
            // Stand projectiles whose `state()` is not 0 are marked seen but never remembered.
            if (p instanceof StandProjectileEntity sp && sp.state() != 0) continue;
            remember(rt, new Mem(SHOT, p.method_19538(), p.method_19538(),
                v.method_1029(), v.method_1033(), now));
            if (p.method_24921() instanceof class_1309 o2) s.involved.put(o2, now);
        }
        // Shot ids are forgotten after 200 ticks, checked every 40. Memories expire at MEM_LIFE,
        // and involvement after 200 ticks, which matches Read the Ground's 10-second window.
        if (now % 40 == 0) s.seenShots.values().removeIf(t -> now - t > 200);
        s.mems.removeIf(m -> now - m.at > MEM_LIFE);
        s.involved.values().removeIf(t -> now - t > 200);

        // listening: see where the past happened
        boolean loud = now < s.listenUntil;
        // Glyphs show while the stand is summoned or listening is boosted: every 10 ticks
        // normally, every 5 when boosted, and only for memories within 30.
        if ((rt.summoned || loud) && now % (loud ? 5 : 10) == 0) {
            for (Mem m : s.mems) {
                if (m.pos.method_1022(me) > 30) continue;
                glyph(level, m, loud);
            }
        }
        // replayed shots
        s.replays.removeIf(p -> p.method_31481());
        for (StandProjectileEntity p : s.replays)
            level.method_14199(SKY, p.method_23317(), p.method_23318(), p.method_23321(), 2, 0.05, 0.05, 0.05, 0);

        // buried marks
        Iterator<Map.Entry<class_1309, Integer>> it = s.buried.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            int left = en.getValue() - now;
            // Clears a mark once it expires or its holder dies. Otherwise it refreshes the
            // countdown every 10 ticks; for example, an expiry at 1080 read at 1020 leaves 60 and
            // shows `secs(60)`.
            if (left <= 0 || !en.getKey().method_5805()) {
                Tags.clear(en.getKey(), K_BURIED);
                it.remove();
            } else if (left % 10 == 0)
                Tags.show(en.getKey(), K_BURIED, "BURIED BLOW " + BatchFUtil.secs(left), 0xFFFFC94A, 15);
        }
    }

    /**
     * Does nothing without a crash, so it can be called freely. Called at the start of a new
     * ultimate, at the crash's landing, from the move's `end` before it runs, and from `onRemove`.
     */
    static void endCrash(StandRuntime rt, State s) {
        Crash c = s.crash;
        if (c == null) return;
        for (class_1309 e : c.caught) {
            BatchFUtil.unslow(e, CRASH_SLOW);
            Tags.clear(e, K_CRASH);
        }
        // Cue 86 goes to exactly the players who were sent cue 85.
        for (class_3222 p : c.cued) BatchFUtil.cue(p, 86, 0, 0, 0, rt.p.method_5628());
        // The user's label is left alone when `rt.p.method_14239()` is true.
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_CRASH);
        SceneDressing.remove(c.plane); c.plane.clear();
        SceneDressing.remove(c.seatLook); c.seatLook.clear();
        // Nulling the field ends `exposed` and stops the kit's `tick` from driving the crash.
        s.crash = null;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Tears down all kit state. Live replay projectiles are discarded, and all memories,
        // trails and health readings are dropped, so no replay can outlive the kit.
        endCrash(rt, s);
        for (class_1309 e : s.buried.keySet()) Tags.clear(e, K_BURIED);
        s.buried.clear();
        if (s.remembered != null) Tags.clear(s.remembered, K_REM);
        s.remembered = null;
        s.mems.clear();
        for (StandProjectileEntity p : s.replays) if (!p.method_31481()) p.method_31472();
        s.replays.clear();
        s.trail.clear(); s.lastHp.clear();
        s.digging = false; s.buryUntil = 0;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_DIG);
    }

    // ============================================================
    // MOVES
    // ============================================================

    static final class Upheaval extends Move {
        Upheaval() { super("Upheaval", 80); stamina = 8; info =
            "8-tick windup (light blows don't stagger you out of it; 12+ stun does): "
            + "the ground 3 blocks ahead heaves up - 4.2 dmg, 12 stun, lifts them a "
            + "little (2 wide). The blow is buried there at once. Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Targets the floor 3 blocks ahead along the flattened look, fixed at start.
            d.point = BatchFUtil.floor(rt, rt.p.method_19538().method_1019(rt.flatLook().method_1021(3)));
            rt.anim(3); rt.windup(8);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Warning dirt every other tick of the 8-tick windup, then the heave at tick 8.
            if (t < 8 && t % 2 == 0) dirt(rt.level(), d.point, 4, 0.5);
            if (t == 8) {
                rt.anim(24);
                dirt(rt.level(), d.point, 30, 0.8);
                rt.soundAt(d.point, class_3417.field_28601, 1.8f, 0.6f);
                boolean any = false;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, d.point.method_1031(0, 0.6, 0), 1.3)) {
                    if (BatchFUtil.teammate(rt.p, e)) continue;
                    Hit h = Hit.of(rt.p, e, 4.2f).stun(12).push(0.4, 0.45).flags(1);
                    h.origin = rt.p.method_19538();
                    // Each landed hit grants 40 ticks of no-fall and records a strike memory on
                    // the spot at once, with `from` at the user and `dir` along the user's flat
                    // look.
                    if (Combat.hit(h)) {
                        any = true;
                        Status.of(e).noFallUntil = rt.now() + 40;
                        Mem m = new Mem(STRIKE, e.method_19538(), rt.p.method_19538(),
                            rt.flatLook(), 0, rt.now());
                        remember(rt, m);
                    }
                }
                // No target hit at all leaves the user 14 ticks of recovery.
                if (!any) rt.recover(14);
            }
            // Runs through t = 12, giving 5 ticks of follow-through after the heave.
            return t < 13;
        }
    }

    static final class DigUp extends Move {
        DigUp() { super("Dig Up", 55); stamina = 6; info =
            "Dig for 8 ticks (14 blocks; light blows don't stop the dig, a heavy blow "
            + "of 12+ stun, a grab or an ultimate does) where you aim: the newest memory "
            + "within 4 blocks plays again. A remembered blow comes back as a pale figure "
            + "that strikes the old spot 6 ticks later, and whoever stands there is held "
            + "IN THE MEMORY until it does (5.6 dmg, 6.4 if it was a buried blow; hit the "
            + "figure to stop it). A remembered shot flies again along its old path (3 dmg). "
            + "Nothing there: the ground just bursts (1.5 dmg)"; }
        @Override public boolean start(StandRuntime rt) {
            // Aims the floor within 14. The peeked memory exists only for the preview label and
            // glyph; the real choice is made again when the dig finishes.
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            d.point = BatchFUtil.aimFloor(rt, DIG_RANGE, 6);
            // Written on start and cleared at the finish, in `end` and in `onRemove`.
            s.digging = true;
            rt.anim(9); rt.windup(DIG);
            rt.sound(class_3417.field_28604, 1.4f, 0.7f);
            Mem peek = memNear(s, d.point, DIG_FIND);
            d.obj = peek;
            Tags.show(rt.p, K_DIG, "DIGGING UP: " + what(peek), 0xFF7CC8FF, DIG + 6);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_3218 level = rt.level();

            if (t < DIG) {
                if (t % 2 == 0) {
                    dirt(level, d.point, 5, 0.6);
                    class_243 f = rt.flatLook();
                    class_243 hole = rt.p.method_19538().method_1019(f.method_1021(1.2));
                    // a short tunnel from you to the find, so the dig is READ-able
                    dirt(level, hole, 3, 0.2);
                    class_243 a = hole, b = d.point;
                    // One SKY_SMALL dot every 1.4 blocks from the hole to the target, clamped to
                    // 1–10 dots. For example, a distance of 7 gives 5 dots at fifths of the way,
                    // drawn at the lower of the two heights plus 0.1.
                    int n = (int) Math.min(10, Math.max(1, a.method_1022(b) / 1.4));
                    for (int i = 1; i <= n; i++)
                        level.method_14199(SKY_SMALL, a.field_1352 + (b.field_1352 - a.field_1352) * i / n,
                            Math.min(a.field_1351, b.field_1351) + 0.1,
                            a.field_1350 + (b.field_1350 - a.field_1350) * i / n, 1, 0.05, 0, 0.05, 0);
                    // The preview glyph is drawn only while the peeked memory is still stored,
                    // since it can expire or be used up during the dig.
                    if (d.obj instanceof Mem peek && s.mems.contains(peek))
                        glyph(level, peek, true);
                }
                return true;
            }
            if (t == DIG) {
                s.digging = false;
                Tags.clear(rt.p, K_DIG);
                // Searches again at the finish, because memories may have been added, expired or
                // spent during the 8 ticks.
                Mem m = memNear(s, d.point, DIG_FIND);
                // An empty spot bursts for 1.5 damage and 6 stun within 1.6, then gives 8 ticks of
                // recovery and ends the move.
                if (m == null) {
                    dirt(level, d.point, 24, 0.7);
                    rt.soundAt(d.point, class_3417.field_28601, 1.4f, 0.9f);
                    // nothing found: the ground just bursts
                    for (class_1309 e : Hitbox.sphere(level, rt.p, d.point.method_1031(0, 0.6, 0), 1.6)) {
                        if (BatchFUtil.teammate(rt.p, e) || e instanceof SandFigureEntity) continue;
                        Hit h = Hit.of(rt.p, e, 1.5f).stun(6).push(0.3, 0.3);
                        h.origin = d.point; Combat.hit(h);
                    }
                    rt.recover(8);
                    return false;
                }
                // Removing the memory spends it, so it cannot be dug up or relived a second time.
                s.mems.remove(m);
                d.obj = m;
                dirt(level, m.pos, 30, 0.6);
                rt.soundAt(m.pos, class_3417.field_23060.comp_349(), 1.6f, 0.8f);
                if (m.kind == SHOT) {
                    // the shot flies again, along its old line
                    StandProjectileEntity p = Shots.projectile(rt, "uw_round", 3f, 8);
                    p.life = 30;
                    // Flies along the old line at the old speed clamped to 1.2–2.4. A recorded 3.0
                    // fires at 2.4, and 0.5 fires at 1.2.
                    Shots.fire(rt, p, m.pos, m.dir, Math.max(1.2, Math.min(2.4, m.speed)));
                    // Pre-marked as seen so the kit's `tick` does not record the replayed shot as
                    // a new memory.
                    s.seenShots.put(p.method_5628(), rt.now());
                    s.replays.add(p);
                    Tags.show(p, K_SHOT, "AN OLD SHOT, FIRED AGAIN", 0xFF7CC8FF, 30);
                    level.method_14199(SKY, m.pos.field_1352, m.pos.field_1351, m.pos.field_1350, 12, 0.2, 0.2, 0.2, 0.02);
                    return t < 12;
                }
                // a pale figure replays the blow; whoever stands there is held until it lands
                d.target = replayFigure(rt, m, () -> d.flag = true);
                d.count = m.buried ? 1 : 0;
                // Roots every non-teammate in the replay radius (the user excluded) for 6 ticks,
                // which covers the time until the blow lands at tick 14.
                for (class_1309 e : Hitbox.sphere(level, rt.p, m.pos.method_1031(0, 0.9, 0), REPLAY_R)) {
                    if (BatchFUtil.teammate(rt.p, e) || e instanceof SandFigureEntity || e == rt.p) continue;
                    Status.of(e).root(rt.now(), 6);
                    Tags.show(e, K_REM, "IN THE MEMORY - THE OLD BLOW LANDS AGAIN", 0xFF7CC8FF, 8);
                }
            }
            Mem m = d.obj instanceof Mem mm ? mm : null;
            if (m != null && m.kind == SHOT) return t < 12;
            if (m != null && m.kind == STRIKE) {
                if (t < 14 && t % 2 == 0)
                    level.method_14199(SKY, m.pos.field_1352, m.pos.field_1351 + 0.1, m.pos.field_1350,
                        6, 0.6, 0.05, 0.6, 0);
                // At tick 14 the figure is discarded in any case. The blow lands only if the
                // figure was not struck and is still alive; otherwise a puff of smoke shows it was
                // stopped.
                if (t == 14) {
                    class_1309 fig = d.target;
                    boolean stopped = d.flag || fig == null || !fig.method_5805();
                    if (fig != null && fig.method_5805()) fig.method_31472();
                    if (stopped) {
                        level.method_14199(class_2398.field_11203, m.pos.field_1352, m.pos.field_1351 + 1,
                            m.pos.field_1350, 10, 0.3, 0.4, 0.3, 0.02);
                        return t < 18;
                    }
                    strikeReplay(rt, m, d.count == 1);
                }
            }
            // A strike replay runs to t = 17, and a shot replay ends at t = 11.
            return t < 18;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st(); s.digging = false;
            if (!rt.p.method_14239()) Tags.clear(rt.p, K_DIG);
            ActionData d = ActionData.of(rt);
            // An interrupted dig removes a figure that is still standing, so it cannot linger on
            // its 14-tick life.
            if (interrupted && d.target instanceof SandFigureEntity fig && fig.method_5805()) fig.method_31472();
        }
    }

    static final class Relive extends Move {
        Relive() { super("Relive", 90); stamina = 8; resourceCost = RELIVE_COST; info =
            "20 Memory. The fighter you face (14 blocks) is REMEMBERED for 10 "
            + "ticks (light blows don't stagger you out of it) - you see where "
            + "they stood 2.5 s ago - then they're put back on that spot (within "
            + "9 blocks, never through walls or onto unsafe ground; 6 stun). If a "
            + "blow is remembered within 3.5 of there, they live it again: held IN "
            + "THE MEMORY for 10 ticks while a pale figure replays it (5.6 dmg, 6.4 "
            + "if it was a buried blow; hit the figure to stop it; Resolve Burst "
            + "frees you). Breaking sight with you or a Perfect Guard stops it"; }
        @Override public boolean canStart(StandRuntime rt) {
            // The resource is checked here but spent only once `start` finds a target and a spot.
            if (rt.resource < RELIVE_COST) { rt.deny("Needs 20 Memory");
                BatchFUtil.refuse(rt, Slot.SPECIAL_1, 10); return false; }
            return true;
        }
        /**
         * Tries 10 samples back down to 5 (50 to 25 ticks ago) and returns the oldest spot that
         * passes. It must be 1–9 away, pass `safeAt` and `roomAt`, be in the target's line of
         * sight, and have a phaseable path. For example, if 10 back is 12 away and 9 back is 8
         * away and passes the checks, the latter is returned.
         */
        static class_243 spot(StandRuntime rt, class_1309 e) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            for (int ago : new int[]{10, 9, 8, 7, 6, 5}) {
                class_243 old = pastSpot(s, e, ago);
                if (old == null) continue;
                double dist = old.method_1022(e.method_19538());
                if (dist > 9 || dist < 1) continue;  // too far, or they barely moved
                if (BatchFUtil.safeAt(level, old) && BatchFUtil.roomAt(level, old)
                    && Hitbox.los(level, e.method_19538().method_1031(0, 1, 0), old.method_1031(0, 1, 0), e)
                    && BatchFUtil.pathPhaseable(level, e.method_19538().method_1031(0, 0.5, 0),
                    old.method_1031(0, 0.5, 0))) return old;
            }
            return null;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            rt.anim(11);
            class_1309 e = BatchFUtil.findTarget(rt, 14, 25);
            class_243 old = e == null ? null : spot(rt, e);
            // A failed start still returns true. It spends nothing, applies 6 ticks of recovery
            // and a short cooldown, and leaves `flag` unset, so `tick` ends the move after t = 5.
            if (e == null || old == null) {
                rt.deny(e == null ? "Nobody to remember" : "The ground has no clear memory of them");
                rt.recover(6); BatchFUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return true;
            }
            rt.spendResource(RELIVE_COST);
            // `flag` marks a real Relive for `tick`.
            d.target = e; d.point = old; d.flag = true;
            s.remembered = e;   // not held yet
            rt.windup(RELIVE_HOLD);
            Tags.show(e, K_REM, "REMEMBERED - PUT BACK WHERE YOU STOOD", 0xFF7CC8FF, RELIVE_HOLD + 2);
            rt.sound(class_3417.field_23060.comp_349(), 1.2f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 6;
            class_1309 e = d.target;
            class_3218 level = rt.level();
            if (t < RELIVE_HOLD && t % 2 == 0 && d.point != null) {
                level.method_14199(SKY, d.point.field_1352, d.point.field_1351 + 0.1, d.point.field_1350,
                    6, 0.3, 0.05, 0.3, 0);
                // the silhouette they're being put back into
                for (double y = 0.2; y < 1.9; y += 0.3) {
                    level.method_14199(SKY_SMALL, d.point.field_1352 - 0.2, d.point.field_1351 + y, d.point.field_1350,
                        1, 0, 0, 0, 0);
                    level.method_14199(SKY_SMALL, d.point.field_1352 + 0.2, d.point.field_1351 + y, d.point.field_1350,
                        1, 0, 0, 0, 0);
                }
            }
            if (t == RELIVE_HOLD) {
                State s = (State) rt.st();
                if (e != null) Tags.clear(e, K_REM);
                s.remembered = null;
                // Aborts with 8 ticks of recovery if the target is gone or dead, more than 18
                // away, or out of sight between the two `method_33571` points.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 18
                    || !Hitbox.los(level, rt.p.method_33571(), e.method_33571(), rt.p)) {
                    rt.recover(8); return false;
                }
                // re-check the spot
                class_243 old = d.point;
                // Checks the spot again, now allowing up to 10 from the target's current position.
                // Failing any check aborts with 8 ticks of recovery.
                if (!BatchFUtil.safeAt(level, old) || !BatchFUtil.roomAt(level, old)
                    || old.method_1022(e.method_19538()) > 10
                    || !BatchFUtil.pathPhaseable(level, e.method_19538().method_1031(0, 0.5, 0),
                    old.method_1031(0, 0.5, 0))) { rt.recover(8); return false; }

                Hit h = Hit.of(rt.p, e, 0.5f).stun(6).flags(160);
                h.origin = rt.p.method_19538();
                // The target is moved only if this 0.5-damage, 6-stun hit lands; it gets 40 ticks
                // of no-fall for the drop.
                if (Combat.hit(h)) {
                    level.method_14199(SKY, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                        14, 0.3, 0.5, 0.3, 0.02);
                    BatchFUtil.place(e, old);
                    Status.of(e).noFallUntil = rt.now() + 40;
                    dirt(level, old, 14, 0.4);
                    rt.soundAt(old, class_3417.field_28601, 1.4f, 1.2f);
                    BatchFUtil.tell(e, "The ground remembered where you were");
                    Tags.show(e, K_REM, "RELIVED: BACK ON YOUR OLD SPOT", 0xFF7CC8FF, 20);

                    // did something happen here? live it again
                    Mem m = memNear(s, old, RELIVE_FIND);
                    // Only strike memories are relived; a shot memory near the spot stays stored.
                    if (m != null && m.kind == STRIKE) {
                        s.mems.remove(m);
                        d.count = m.buried ? 1 : 0;
                        // `count` holds three states: 1 for a buried memory, 0 for a plain one,
                        // and -1 once the figure is struck (this overwrites the buried flag). The
                        // pair of memory and figure is stored for the following ticks.
                        SandFigureEntity fig = replayFigure(rt, m, () -> d.count = -1);
                        d.obj = new Object[]{m, fig};
                        // The root matches RELIVE_HOLD, so it spans the 6 ticks until the blow and
                        // a little beyond.
                        Status.of(e).root(rt.now(), RELIVE_HOLD);
                        Tags.show(e, K_REM, "IN THE MEMORY - THE OLD BLOW LANDS AGAIN", 0xFF7CC8FF, 12);
                        rt.soundAt(m.pos, class_3417.field_23060.comp_349(), 1.6f, 0.8f);
                    }
                }
            }
            if (d.obj instanceof Object[] held && t > RELIVE_HOLD) {
                Mem m = (Mem) held[0];
                if (t < RELIVE_HOLD + 6 && t % 2 == 0)
                    level.method_14199(SKY, m.pos.field_1352, m.pos.field_1351 + 0.1, m.pos.field_1350,
                        6, 0.6, 0.05, 0.6, 0);
                // The blow is due 6 ticks after the pull. The figure is discarded either way, and
                // the blow lands only if the figure survived unstruck.
                if (t == RELIVE_HOLD + 6) {
                    class_1309 fig = (class_1309) held[1];
                    boolean stopped = d.count < 0 || fig == null || !fig.method_5805();
                    if (fig != null && fig.method_5805()) fig.method_31472();
                    if (stopped) {
                        level.method_14199(class_2398.field_11203, m.pos.field_1352, m.pos.field_1351 + 1,
                            m.pos.field_1350, 10, 0.3, 0.4, 0.3, 0.02);
                        return t < RELIVE_HOLD + 9;
                    }
                    strikeReplay(rt, m, d.count == 1);
                }
                return t < RELIVE_HOLD + 9;
            }
            // Without a replay, the move runs to t = 12.
            return t < RELIVE_HOLD + 3;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            if (s.remembered != null) Tags.clear(s.remembered, K_REM);
            s.remembered = null;
            ActionData d = ActionData.of(rt);
            // Runs on every end, not just an interruption, so any live figure is removed.
            if (d.obj instanceof Object[] held && held[1] instanceof SandFigureEntity fig && fig.method_5805())
                fig.method_31472();
        }
    }

    static final class ReadTheGround extends Move {
        ReadTheGround() { super("Read the Ground", 160); selfOnly = true; stamina = 6; info =
            "Every fighter within 28 who struck, was struck or fired a shot in the "
            + "last 10 s is shown through walls for 4 s (+5 Memory each, at most 15); "
            + "the nearest one's cooldowns are read; and for 4 s you sense every buried "
            + "memory clearly"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(7);
            int now = rt.now();
            List<class_1309> found = new ArrayList<>();
            class_1309 nearest = null;
            // Counts enemies involved within the last 200 ticks that are alive, within 28, share
            // the user's `method_37908()`, and are not the user. The nearest of them gets the
            // cooldown read.
            for (Map.Entry<class_1309, Integer> en : s.involved.entrySet()) {
                class_1309 e = en.getKey();
                if (e == rt.p || !e.method_5805() || e.method_37908() != rt.p.method_37908()
                    || e.method_5739(rt.p) > 28 || BatchFUtil.teammate(rt.p, e)) continue;
                if (now - en.getValue() > 200) continue;
                found.add(e);
                if (nearest == null || e.method_5739(rt.p) < nearest.method_5739(rt.p)) nearest = e;
            }
            // With nobody involved, falls back to whatever `findTarget` picks for the read.
            if (nearest == null) nearest = BatchFUtil.findTarget(rt, 20, 30);
            if (!found.isEmpty()) {
                Net.reveal(rt.p, found, 80);
                rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
            }
            if (nearest != null) BatchFUtil.intel(rt, nearest, 80);
            // +5 per fighter found, capped at 15: 2 fighters give 10, and 4 give 15.
            rt.addResource(Math.min(15, 5 * found.size()));
            // Makes the kit's `tick` draw every memory bright, every 5 ticks, for 80 ticks.
            s.listenUntil = now + 80;
            dirt(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5)), 10, 0.3);
            rt.sound(class_3417.field_28081, 1.4f, 0.8f);
            // A quiet ground still runs the move; it only shows the message.
            if (found.isEmpty()) rt.deny("The ground is quiet");
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
    }

    static final class BuriedBlow extends Move {
        BuriedBlow() { super("Buried Blow", 110); info =
            "10-tick window: a hit (not grabs or ultimates) is halved and buried "
            + "under the attacker's feet as a BURIED BLOW (4 s, they see it): "
            + "Dig Up there replays it for 6.4. Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).buryUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_28605, 1.2f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t <= 10 && t % 3 == 0)
                dirt(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4)), 4, 0.4);
            // With no catch by tick 11, applies 14 ticks of recovery. A catch keeps the move
            // running to t = 13, and a whiff ends it after t = 10.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }
        /**
         * Closes the window whenever the move ends, so a cancelled counter cannot catch later
         * hits.
         */
        @Override public void end(StandRuntime rt, boolean i) { ((State) rt.st()).buryUntil = 0; }
    }

    static final class Tunnel extends Move {
        Tunnel() { super("Tunnel", 80); stamina = 10; info =
            "Burrow about 6 blocks the way you're moving (forward if standing), "
            + "throwing up earth"; }
        @Override public boolean start(StandRuntime rt) {
            // All the work happens in `start`: the burrow itself comes from `rt.motion`, and the
            // rest is sound and dirt at the user's feet.
            rt.motion(1, class_243.field_1353, 0.9, 7);
            rt.anim(20);
            rt.sound(class_3417.field_28601, 1.0f, 1.3f);
            dirt(rt.level(), rt.p.method_19538(), 14, 0.4);
            return false;
        }
    }

    static final class MemoryOfTheCrash extends Move {
        MemoryOfTheCrash() { super("Memory of the Crash", 800); resourceCost = ULT_COST; info =
            "60 Memory. Dig for 20 ticks (you're exposed; a hit that staggers "
            + "you ends it), then a plane crash plays out 6 blocks around where "
            + "you aim for 3 s: everyone inside is 20% slower and held inside "
            + "the memory (Resolve Burst frees you), and three survivors' seats "
            + "glow green. When it hits, everyone not in a seat takes 8 (guard "
            + "works). Keep digging all the way or it collapses"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Memory");
                BatchFUtil.refuse(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The 60 Memory is spent up front and never refunded, even if the dig collapses.
            rt.spendResource(ULT_COST);
            // Ends any earlier crash before replacing it, so its slows, cues and display pieces
            // are cleaned up.
            endCrash(rt, s);
            Crash c = new Crash();
            c.centre = BatchFUtil.aimFloor(rt, 10, 5);
            s.crash = c;
            rt.anim(9);
            rt.windup(CRASH_WINDUP);
            Tags.show(rt.p, K_CRASH, "DIGGING UP: A PLANE CRASH", 0xFFFF5A5A, CRASH_WINDUP + 4);
            rt.sound(class_3417.field_28601, 1.8f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            if (s.crash == null) return false;
            // During the windup the move drives `crashTick`. At `t` equal to CRASH_WINDUP,
            // `crashTick` returns false and the move ends with `running` set, and `end` then
            // leaves the crash to the kit's `tick`.
            if (t > CRASH_WINDUP) return false;   // after the dig, the kit's tick runs the crash
            return crashTick(rt, s, t);
        }

        static boolean crashTick(StandRuntime rt, State s, int t) {
            Crash c = s.crash;
            if (c == null) return false;
            c.lastT = t;
            class_3218 level = rt.level();
            int now = rt.now();
            class_243 o = c.centre;

            if (t % 3 == 0) {
                // Every 3 ticks, draws the ring with rotating dots. During windup it grows
                // linearly with 14 SKY dots (t = 9 gives 6 × 9 / 20 = 2.7); once running it stays
                // at 6 with 28 AMBER dots.
                double r = t < CRASH_WINDUP ? (CRASH_R * t / CRASH_WINDUP) : CRASH_R;
                int n = t < CRASH_WINDUP ? 14 : 28;
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2 / n + t * 0.05;
                    level.method_14199(t < CRASH_WINDUP ? SKY : AMBER, o.field_1352 + Math.cos(a) * r,
                        o.field_1351 + 0.15, o.field_1350 + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
                }
                if (t < CRASH_WINDUP) dirt(level, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)), 4, 0.25);
            }

            if (t == CRASH_WINDUP) {
                Tags.show(rt.p, K_CRASH, "THE MEMORY OF A CRASH", 0xFFFF5A5A, CRASH_TICKS + 4);
                c.running = true;
                c.startedAt = now;
                // three survivors' seats, out at the edge
                for (int i = 0; i < 3; i++) {
                    // Each seat takes a random angle within its own third of the circle, at a
                    // random radius of 3 to 4.8. If that floor fails `safeAt`, the seat moves to
                    // radius 2 on the same angle without a second check.
                    double a = rt.level().field_9229.method_43058() * Math.PI * 2 / 3 + i * Math.PI * 2 / 3;
                    double r = 3 + rt.level().field_9229.method_43058() * 1.8;
                    class_243 seat = BatchFUtil.floor(rt, o.method_1031(Math.cos(a) * r, 0.5, Math.sin(a) * r));
                    if (!BatchFUtil.safeAt(level, seat)) seat = BatchFUtil.floor(rt, o.method_1031(Math.cos(a) * 2.0, 0.5, Math.sin(a) * 2.0));
                    c.seats.add(seat);
                }
                // Players within 16 are considered. Only the user (fourth argument 1) and players
                // within 6.5 of the centre get cue 85 for the full run.
                for (class_3222 p : level.method_18456()) {
                    if (p.method_19538().method_1022(o) > CRASH_R + 10) continue;
                    // only the user and players inside the circle get the cue
                    boolean caught = p != rt.p && p.method_19538().method_1022(o) <= CRASH_R + 0.5;
                    if (p != rt.p && !caught) continue;
                    BatchFUtil.cue(p, 85, CRASH_TICKS, p == rt.p ? 1 : 0, 0, rt.p.method_5628());
                    c.cued.add(p);
                }
                rt.soundAt(o, class_3417.field_15238, 1.5f, 0.5f);
                rt.soundAt(o, class_3417.field_19167, 1.2f, 0.6f);
                buildPlane(rt, c);
            }

            if (t >= CRASH_WINDUP && t < CRASH_WINDUP + CRASH_TICKS) {
                // Ticks left until landing: t = 50 leaves 30.
                int left = CRASH_WINDUP + CRASH_TICKS - t;
                // the seats glow: if you stand in one, you walk out alive
                if (t % 4 == 0) {
                    for (class_243 seat : c.seats) {
                        level.method_14199(SEAT, seat.field_1352, seat.field_1351 + 0.1, seat.field_1350,
                            6, 0.35, 0.02, 0.35, 0);
                        level.method_14199(class_2398.field_11211, seat.field_1352, seat.field_1351 + 0.8,
                            seat.field_1350, 2, 0.2, 0.5, 0.2, 0);
                    }
                    level.method_14199(class_2398.field_11251, o.field_1352, o.field_1351 + 3.5,
                        o.field_1350, 8, 3, 1, 3, 0.01);
                }
                if (t % 20 == 0) rt.soundAt(o, class_3417.field_15238, 1.0f, 0.5f + (t - CRASH_WINDUP) * 0.01f);
                // Moves the plane every 2 ticks by the fraction of the run elapsed.
                if (t % 2 == 0) movePlane(level, c, (t - CRASH_WINDUP) / (float) CRASH_TICKS);

                for (class_1309 e : Hitbox.sphere(level, rt.p, o.method_1031(0, 1, 0), CRASH_R + 1.5)) {
                    if (e instanceof SandFigureEntity || BatchFUtil.teammate(rt.p, e)) continue;
                    class_243 flat = new class_243(e.method_23317() - o.field_1352, 0,
                        e.method_23321() - o.field_1350);
                    double dist = flat.method_1033();
                    // Entities are caught the first time they stand within 6 horizontally. After
                    // that they stay caught even if pushed out. Late arrivals who are players get
                    // the cue for the remaining ticks.
                    if (!c.caught.contains(e)) {
                        if (dist > CRASH_R) continue;   // outside the memory: untouched
                        c.caught.add(e);
                        if (e instanceof class_3222 sp && c.cued.add(sp))
                            BatchFUtil.cue(sp, 85, left, 0, 0, rt.p.method_5628());
                    }
                    if (c.released.contains(e)) continue;
                    // breaking out once does it: held, then free
                    if (Status.of(e).lastBurstAt >= c.startedAt) {
                        c.released.add(e);
                        BatchFUtil.unslow(e, CRASH_SLOW);
                        Tags.show(e, K_CRASH, "BROKE OUT OF THE MEMORY", 0xFF7CFF7C, 20);
                        continue;
                    }

                    // The slow is applied again every tick while held, and the countdown label
                    // refreshes every 10 ticks.
                    BatchFUtil.slow(e, CRASH_SLOW, -0.2);
                    if (left % 10 == 0)
                        Tags.show(e, K_CRASH, "IN THE MEMORY: CRASH " + BatchFUtil.secs(left), 0xFFFF5A5A, 15);
                    // held inside the circle
                    if (dist > CRASH_R - 0.4 && dist > 0.01) {
                        class_243 in = flat.method_1021(-1 / dist);
                        if (BatchFUtil.safeDistance(level, e.method_19538(), in, 1) >= 0.5) {
                            class_243 v = e.method_18798();
                            double out = v.field_1352 * -in.field_1352 + v.field_1350 * -in.field_1350;
                            e.method_18800(v.field_1352 + in.field_1352 * (0.25 + Math.max(0, out)), v.field_1351,
                                v.field_1350 + in.field_1350 * (0.25 + Math.max(0, out)));
                            e.field_6037 = true;
                        }
                    }
                }
            }

            if (t >= CRASH_WINDUP + CRASH_TICKS) {
                level.method_14199(class_2398.field_11221, o.field_1352, o.field_1351 + 1, o.field_1350, 1, 0, 0, 0, 0);
                level.method_14199(class_2398.field_11237, o.field_1352, o.field_1351 + 1, o.field_1350, 40, CRASH_R * 0.5, 0.8, CRASH_R * 0.5, 0.05);
                level.method_14199(class_2398.field_11240, o.field_1352, o.field_1351 + 0.5, o.field_1350, 30, CRASH_R * 0.5, 0.3, CRASH_R * 0.5, 0.02);
                rt.soundAt(o, class_3417.field_15152.comp_349(), 2.0f, 0.6f);

                // The landing hits every non-teammate in the sphere who is not within 1.4
                // horizontally of a seat, including anyone released. The hit is 8 damage with 14
                // stun, pushing away from the centre.
                for (class_1309 e : Hitbox.sphere(level, rt.p, o.method_1031(0, 1, 0), CRASH_R + 0.6)) {
                    if (e instanceof SandFigureEntity || BatchFUtil.teammate(rt.p, e)) continue;
                    boolean seated = false;
                    for (class_243 seat : c.seats)
                        if (new class_243(e.method_23317() - seat.field_1352, 0, e.method_23321() - seat.field_1350)
                            .method_1033() <= 1.4) seated = true;
                    if (seated) { Tags.show(e, K_SEAT, "SURVIVED", 0xFF7CFF7C, 30); continue; }
                    class_243 dir = new class_243(e.method_23317() - o.field_1352, 0,
                        e.method_23321() - o.field_1350);
                    // Someone standing exactly on the centre is pushed along the user's flat look.
                    if (dir.method_1027() < 1e-4) dir = rt.flatLook();
                    Hit h = Hit.of(rt.p, e, 8f).stun(14).dir(dir)
                        .flags(64).slot(Slot.ULTIMATE);
                    h.push(BatchFUtil.safePush(e, dir, 2.0), 0.3);
                    h.origin = o;
                    if (Combat.hit(h)) Status.of(e).noFallUntil = now + 40;
                }
                // Cleans everything up on landing and returns false.
                endCrash(rt, s);
                return false;
            }
            // Ends the move's own ticking at the handover tick and continues otherwise.
            return t != CRASH_WINDUP;
        }

        /** Builds the plane above the crash site and the survivors' seats. */
        static void buildPlane(StandRuntime rt, Crash c) {
            class_3218 level = rt.level();
            class_243 o = c.centre;
            // The plane descends from 16 along -X and 11 up to just above the centre.
            c.planeFrom = o.method_1031(-16, 11, 0);   // off towards -X, high
            c.planeTo = o.method_1031(0, 0.9, 0);
            class_2680 hull = class_2246.field_10107.method_9564();
            class_2680 grey = class_2246.field_10172.method_9564();
            // Each row is an offset from the plane's anchor (x, y, z), a size (x, y, z), and an
            // index into `look` for the block state.
            double[][] parts = {
                {-3.0, -0.45, -0.45, 6.0, 0.9, 0.9, 0},   // fuselage
                {3.0, -0.35, -0.35, 0.7, 0.7, 0.7, 1},    // nose
                {2.3, 0.12, -0.47, 0.6, 0.25, 0.94, 2},   // canopy
                {-0.7, -0.1, -3.6, 1.4, 0.15, 7.2, 1},    // wing
                {-3.0, 0.45, -0.08, 0.9, 1.1, 0.16, 3},   // tail fin
                {-3.0, 0.0, -1.4, 0.8, 0.12, 2.8, 1},     // tailplane
            };
            class_2680[] look = {hull, grey, class_2246.field_10271.method_9564(),
                class_2246.field_10210.method_9564()};
            for (double[] q : parts) {
                class_243 off = new class_243(q[0], q[1], q[2]);
                class_8113 d = BatchBUtil.piece(level, look[(int) q[6]],
                    c.planeFrom.method_1019(off), (float) q[3], (float) q[4], (float) q[5], 0);
                // `piece` may return null. Only real pieces are kept, each with its offset at the
                // same index.
                if (d != null) { c.plane.add(d); c.planeOff.add(off); }
            }
            class_2680 seat = class_2246.field_10028.method_9564();
            for (class_243 at : c.seats) {
                // Each seat is a base slab plus a thin back. The label is attached only when the
                // base exists.
                class_8113 base = BatchBUtil.piece(level, seat, at.method_1031(-0.4, 0, -0.4), 0.8f, 0.35f, 0.8f, 0);
                BatchBUtil.add(c.seatLook, base);
                BatchBUtil.add(c.seatLook, BatchBUtil.piece(level, seat, at.method_1031(-0.4, 0.35, 0.28), 0.8f, 0.75f, 0.12f, 0));
                if (base != null) Tags.show(base, K_SEAT, "SURVIVOR'S SEAT", 0xFF7CFF7C, CRASH_TICKS + 2);
            }
        }

        static void movePlane(class_3218 level, Crash c, float f) {
            if (c.planeFrom == null || c.plane.isEmpty()) return;
            // Progress eases in as 0.4f² + 0.6f. f = 0.5 gives 0.4, and f = 1 gives 1. The last
            // move, at t = 78, has f ≈ 0.967 and reaches about 0.954 of the way before the
            // landing.
            f = Math.max(0, Math.min(1, f));
            class_243 at = c.planeFrom.method_1019(c.planeTo.method_1020(c.planeFrom)
                .method_1021(f * f * 0.4 + f * 0.6));   // accelerating in
            for (int i = 0; i < c.plane.size(); i++)
                BatchBUtil.move(c.plane.get(i), at.method_1019(c.planeOff.get(i)));
            // Trailing particles 3.2 behind the anchor on the -X side, the side it flies from.
            level.method_14199(class_2398.field_11237, at.field_1352 - 3.2, at.field_1351 + 0.5,
                at.field_1350, 2, 0.2, 0.2, 0.2, 0.01);
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Once running, ending the move does nothing, because the kit's `tick` plays the crash
            // to the end.
            if (s.crash != null && s.crash.running) return;   // once running, the kit's tick plays it out
            if (interrupted && s.crash != null) {
                class_243 o = s.crash.centre;
                rt.level().method_14199(class_2398.field_11203, o.field_1352, o.field_1351 + 1,
                    o.field_1350, 30, CRASH_R * 0.4, 0.5, CRASH_R * 0.4, 0.02);
                for (class_1309 e : s.crash.caught)
                    BatchFUtil.tell(e, "The memory collapsed");
            }
            // Before the crash is running, any end of the move, interrupted or not, removes the
            // crash.
            endCrash(rt, s);
        }
    }

    // ============================================================

    static boolean memAtTarget(Ctx c) {
        // True when the AI's target stands within 1.6 of a stored memory.
        State s = (State) c.st();
        return c.target != null && memNear(s, c.target.method_19538(), 1.6) != null;
    }

    static boolean buriedOn(Ctx c) {
        // True while the target carries an unexpired buried mark from Buried Blow.
        State s = (State) c.st();
        Integer u = c.target == null ? null : s.buried.get(c.target);
        return u != null && c.now < u;
    }

    @Override
    public Playbook playbook() {
        // AI plan. Dig Up is weighted heavily when a memory or buried mark is under the target.
        // Relive needs 20 Memory and either a recent hit or Dig Up ready with 25 Memory. Read the
        // Ground is used after 60 ticks without landing a hit. The ultimate is used at 6–10 when
        // the target is stunned, below half health or guarding.
        return new Playbook("Hang back at 5-7: poke with Upheaval when they close "
                + "(it leaves a mark), bury their blows with the counter, then dig up "
                + "the marked memory right under them - Relive drags them back onto the "
                + "mark they were hit on and they live that blow again; read the ground "
                + "for fighters; the crash when they're slowed or stunned in its middle")
            .range(5.5).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(2.2, 3.8).weight(4).when(c -> !c.targetAirborne()))
            .opt(Opt.tap(Slot.HEAVY).range(2.2, 3.8).weight(3).after(Slot.JAB, 12))
            .opt(Opt.tap(Slot.SIGNATURE).range(2.0, 13.5).feet().weight(8)
                .when(c -> memAtTarget(c) || buriedOn(c)))
            .opt(Opt.tap(Slot.SIGNATURE).range(2.0, 13.5).feet().weight(2).spacing(60))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, 13.5).weight(7)
                .when(c -> c.meter() >= RELIVE_COST && c.sinceWeHit() < 60))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, 13.5).weight(3)
                .when(c -> c.ready(Slot.SIGNATURE) && c.meter() >= RELIVE_COST + 5))
            .opt(Opt.tap(Slot.SPECIAL_2).range(4, 26).noLos().weight(1).spacing(300)
                .when(c -> c.sinceWeHit() > 60))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(2).when(c -> c.hp() < 0.6f))
            .opt(Opt.tap(Slot.ULTIMATE).range(6, 10).feet().weight(10)
                .when(c -> c.targetStunned() || c.targetHp() < 0.5f || c.targetGuarding()))
            .custom(c -> {
                // dig under them at once if they carry a buried blow, or right after a landed Relive onto a memory
                if (buriedOn(c) && c.ready(Slot.SIGNATURE) && c.dist < 13.0
                    && !c.busy()) {
                    // A buried target within 13 is dug up at its feet at once, as long as Dig Up
                    // is ready and the AI is not busy.
                    c.tapAt(Slot.SIGNATURE, c.target.method_19538());
                    return true;
                }
                // Chains Dig Up onto the target when Relive was the last move, within 24 ticks,
                // landed, and left the target on a memory.
                if (c.lastSlot() == Slot.SPECIAL_1 && c.sinceLast() < 24 && c.landedSinceLast()
                    && memAtTarget(c) && c.ready(Slot.SIGNATURE)
                    && c.dist < 13.0 && !c.busy()) {
                    c.tapAt(Slot.SIGNATURE, c.target.method_19538());
                    return true;
                }
                return false;
            });
    }
}
