/*
 * Turns enemies' health loss near the user into the Omen resource and runs at most one autonomous
 * chase, a stone that rolls toward a chosen prey. All per-user data lives in one State object
 * reached through rt.st(): health tracks, three timed mark maps, the list of sensed labels and the
 * current Chase. Moves only start things, such as sending a chase, adding a mark, opening a
 * counter window or sinking the stone. tick then moves the chase forward each server tick through
 * the ROLL, SUNK and LIKENESS phases. Every way a chase ends passes through endChase, which strips
 * labels and removes the figure and hit line; the NPC playbook at the end reads the same live
 * chase to pick its moves.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.entity.Owned;
import com.beltania.entity.SandFigureEntity;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Rolling Stones: fate reader and autonomous pursuer.
 *
 * <p>Omen gathers from the HP that enemies within 24 blocks lose. Once an enemy is fated, the stone
 * rolls after the most fated one on its own: at half speed out of their sight, climbing 1-block
 * ledges, sinking under terrain and rising near them, and taking their likeness up close. It is shed
 * by healing, by outrunning it past 20 blocks, or by three hits.</p>
 */
public class RollingStones extends StandKit {

    /**
     * Shared particle styles: STONE for stall and counter puffs, FATE for marks, the contrail and
     * endings, and GRIT for dust whenever the stone moves, sinks, rises or is struck.
     */
    static final class_2390 STONE = new class_2390(new Vector3f(0.56f, 0.55f, 0.52f), 1.0f);
    static final class_2390 FATE = new class_2390(new Vector3f(0.74f, 0.64f, 0.9f), 0.8f);
    static final class_2388 GRIT = new class_2388(class_2398.field_11217, class_2246.field_27165.method_9564());

    /**
     * Search radius for prey when the stone is rolled or the ultimate is used, and for Foretell's
     * target.
     */
    static final double RANGE = 20.0;
    /**
     * Speeds are blocks per tick, so 0.24 × 20 ticks gives 4.8 blocks a second; out of sight tick
     * halves it to 0.12.
     */
    static final double SPEED = 0.24;          // 4.8 b/s
    static final double ULT_SPEED = 0.27;      // 5.4 b/s - just under a sprint
    /**
     * Both are horizontal distances from stone to prey: within SHAPE_AT a rolling stone takes the
     * likeness, and beyond LOSE_AT the chase ends as outrun.
     */
    static final double SHAPE_AT = 6.0;
    static final double LOSE_AT = 20.0;
    /**
     * Lifetimes in ticks: a normal chase lasts LIFE, and an ultimate lasts RISE + ULT_LIFE = 16 +
     * 96 = 112 ticks, counted from send.
     */
    static final int LIFE = 160;               // 8 s
    static final int ULT_LIFE = 96;
    static final int RISE = 16;
    static final int SINK = 30;
    /**
     * Starting hit count of each new Chase; struck decrements it and shatters the stone at zero.
     */
    static final int STONE_HITS = 3;
    /**
     * Damage inside the last RECENT_TICKS (80 ticks) counts as recent, and a recent total of at
     * least RECENT (3 HP) makes an enemy fated.
     */
    static final int RECENT_TICKS = 80;
    /**
     * Health fraction at or under which an enemy is fated: with 20 max health the line sits at 17
     * HP.
     */
    static final float FATE_LINE = 0.85f;
    static final float RECENT = 3.0f;
    /**
     * Touch damage for the rolled stone and for the ultimate's likeness.
     */
    static final float TOUCH = 6.0f;
    static final float ULT_TOUCH = 8.0f;
    /**
     * How far above its health at send the prey must heal for the stone to be shed, capped at max
     * health.
     */
    static final float SHED = 3.0f;

    /**
     * Values of Chase.phase, checked throughout tick and sunkTick.
     */
    static final int ROLL = 0;
    static final int SUNK = 1;
    static final int LIKENESS = 2;

    /**
     * Separate label keys, so that showing or clearing one kind of label on an entity leaves the
     * others alone.
     */
    static final String K_FATE = "rs_fate";
    static final String K_FORE = "rs_foretold";
    static final String K_DUST = "rs_dust";
    static final String K_FACE = "rs_face";
    static final String K_SENSE = "rs_sense";
    static final String K_WORDS = "rs_words";
    static final String K_WAVER = "rs_waver";
    static final String K_STONE = "rs_stone";

    /**
     * Health history of one watched enemy: lastHp is -1 until the first sample, seenAt is the tick
     * of that sample, and losses holds {tick, amount} pairs oldest first.
     */
    static final class Track {
        float lastHp = -1;
        int seenAt;
        final ArrayDeque<float[]> losses = new ArrayDeque<>();
    }

    /**
     * The single live chase. until is the absolute end tick, phaseAt the tick a sunk phase ends,
     * shedAt the health that sheds it, blocked counts ticks in a row with no ground ahead,
     * willSank allows Sink once per stone, and rising marks the ultimate's emergence.
     */
    static final class Chase {
        class_1309 prey;
        class_243 head;      // the rolling core, feet at ground level
        int phase, until, phaseAt;
        int hits = STONE_HITS;
        int stallUntil, blocked, step;
        float shedAt, dmg;
        double speed;
        double surfaceDist;
        class_243 surfaceDir;
        boolean ult, willSank, rising;
        SandFigureEntity figure;
        LineEntity hitbox;
    }

    /**
     * Mark maps hold absolute expiry ticks; WeakHashMap keys let entries for entities no longer
     * referenced elsewhere drop out without an explicit remove.
     */
    static final class State {
        final Map<class_1309, Track> tracks = new WeakHashMap<>();
        final Map<class_1309, Integer> foretold = new WeakHashMap<>();
        final Map<class_1309, Integer> dust = new WeakHashMap<>();
        final Map<class_1309, Integer> words = new WeakHashMap<>();
        final List<class_1309> sensed = new ArrayList<>();
        Chase chase;
        int senseUntil;
        int stallReadyAt;
        int wordsUntil;
        boolean wordsHit;
    }

    public RollingStones() {
        super("rolling_stones", "Rolling Stones");
        rig = RigFamily.OBJECT;
        grounded = true;
        modelScale = 1.0f;
        palette = new int[]{0x8E8B84, 0x4A4743, 0xB8A5D8, 0xEDE4FA};
        resourceName = "Omen";
        resourceColor = 0xFFB8A5D8;
        resourceHow = "Omen gathers as death draws near: +1 for every HP an enemy within 24 blocks loses (from anything), +2 per landed chisel blow, +4 per "
                + "Sculptor's Blow, +10 when fate is met, +8 when someone strikes you through Please Kill Me. Foretell costs 30, Sink 20, Merciful Death 60.";
        role = "Fate reader / autonomous pursuer";
        canonStats = "-BAAE-";
        user = "Scolippi";
        part = 5;
        plan = "Wear them down until fate marks them, then let the stone roll after them on its own while you keep away; it can't be stopped, only outrun, healed off, or smashed.";
        set(Slot.JAB, new ChainJab("Chisel & Mallet", 3, 5,
                Strike.of(1.8f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_14658, 1.4f),
                Strike.of(2.2f).reach(3.0).stun(9).push(0.8).sound(class_3417.field_15026, 1.2f))
                .anims(new int[]{2, 1}, 2)
                .info("2 blows with a sculptor's chisel and mallet, 3 reach: 1.8 / 2.2 dmg, +2 Omen each"));
        set(Slot.HEAVY, new SculptorsBlow());
        set(Slot.SIGNATURE, new FateRolls());
        set(Slot.SPECIAL_1, new Foretell());
        set(Slot.SPECIAL_2, new SenseFate());
        set(Slot.DEFENSIVE, new PleaseKillMe());
        set(Slot.MOBILITY, new StepAside());
        set(Slot.ULTIMATE, new MercifulDeath());
    }

    /**
     * Each runtime gets its own fresh State, and Omen starts at 20.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 20.0f; }

    /**
     * Also requires the same world as the user, so a prey that changes world counts as gone and
     * tick ends the chase silently.
     */
    static boolean alive(StandRuntime rt, class_1309 e) {
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908();
    }

    /**
     * Takes everything Hitbox.sphere returns around the user, skipping Owned entities and any for
     * which method_5722 holds against the user.
     */
    static List<class_1309> enemies(StandRuntime rt, double r) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), r)) {
            if (e instanceof Owned || e.method_5722(rt.p)) continue;
            out.add(e);
        }
        return out;
    }

    /**
     * Same test as exposed: true exactly while a Chase is stored.
     */
    public static boolean stoneOut(StandRuntime rt) {
        return ((State) rt.st()).chase != null;
    }

    /**
     * Expiry ticks are exclusive: stored 120 means marked at tick 119 but not at tick 120.
     */
    static boolean marked(Map<class_1309, Integer> m, class_1309 e, int now) {
        Integer u = m.get(e);
        return u != null && now < u;
    }

    /**
     * Sums only entries inside the window, whether or not tick has pruned the older ones yet;
     * losses of 2 at tick 10 and 2 at tick 60 read as 4 at tick 85, and as 2 from tick 91 on.
     */
    static float recentLoss(State s, class_1309 e, int now) {
        Track t = s.tracks.get(e);
        if (t == null) return 0;
        float sum = 0;
        for (float[] l : t.losses)
            if (now - (int) l[0] <= RECENT_TICKS)
                sum += l[1];
        return sum;
    }

    /**
     * Any one of five tests is enough: a live Foretold, dust or words mark, health at or below 85%
     * of max (the 0.001 absorbs float error), or 3 HP lost recently.
     */
    static boolean fated(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        int now = rt.now();
        return marked(s.foretold, e, now) || marked(s.dust, e, now) || marked(s.words, e, now)
                || e.method_6032() <= e.method_6063() * FATE_LINE + 0.001f
                || recentLoss(s, e, now) >= RECENT;
    }

    /** Lower = more fated. Raw HP pressure, with a bonus for recent damage and for marks. */
    static double vulnerability(StandRuntime rt, class_1309 e) {
        // Example: 10 of 20 HP with 4 HP lost recently gives 0.5 − 0.5 × 4 / 20 = 0.4, and a live
        // mark lowers it to 0.1; max is floored at 1 to avoid dividing by zero.
        State s = (State) rt.st();
        int now = rt.now();
        float max = Math.max(1f, e.method_6063());
        double v = e.method_6032() / max - 0.5 * recentLoss(s, e, now) / max;
        if (marked(s.foretold, e, now) || marked(s.dust, e, now) || marked(s.words, e, now)) v -= 0.3;
        return v;
    }

    /**
     * Returns the fated enemy with the lowest score, or null when none in range is fated; distance
     * adds 0.002 per block, so 10 blocks adds only 0.02 and mostly breaks near-ties.
     */
    static class_1309 mostFated(StandRuntime rt, double r) {
        class_1309 best = null;
        double bv = Double.MAX_VALUE;
        for (class_1309 e : enemies(rt, r)) {
            if (!fated(rt, e)) continue;
            double v = vulnerability(rt, e) + e.method_5739(rt.p) * 0.002;
            if (v < bv) {
                bv = v;
                best = e;
            }
        }
        return best;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the server locale, e.g. 12.25 prints as
     * "12.3".
     */
    static String hp(float v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** First solid top within 1 of 'fromY' at (x,z), or null if nothing holds the stone. */
    static class_243 ground(class_3218 level, class_243 at, double fromY) {
        // Searches from one block above fromY and rejects floors more than 1.05 above it, so from
        // y 64 the stone may climb onto 65 but not onto 66; NaN means no floor was found.
        double y = SceneDressing.floorY(level, at.field_1352, fromY + 1.0, at.field_1350);
        if (Double.isNaN(y) || y > fromY + 1.05) return null;
        return new class_243(at.field_1352, y, at.field_1350);
    }

    /** A safe stand spot at 'dist' from 'prey' that prey can see, nearest to 'dir'. */
    static class_243 spot(StandRuntime rt, class_1309 prey, class_243 dir, double dist) {
        // Used both for surfacing a sunk stone and for placing the ultimate's likeness; returns
        // null when all eight headings fail.
        class_3218 level = rt.level();
        // Only the horizontal part of dir counts, and a near-zero direction falls back to +z so
        // normalising never divides by zero.
        class_243 base = new class_243(dir.field_1352, 0, dir.field_1350);
        if (base.method_1027() < 1.0e-4) base = new class_243(0, 0, 1);
        base = base.method_1029();
        for (int i = 0; i < 8; i++) {
            // Headings fan out from dir in 45° steps, alternating sides: 0, −45, +45, −90, +90,
            // −135, +135, then −180.
            float turn = (float) (((i + 1) / 2) * Math.PI / 4 * ((i & 1) == 0 ? 1 : -1));
            class_243 at = prey.method_19538().method_1019(base.method_1024(turn).method_1021(dist));
            // The prey must see the spot from its eyes to 0.8 above the ground there, so the stone
            // always rises where the prey can see it.
            if (!Hitbox.los(level, prey.method_33571(), at.method_1031(0, 0.8, 0), prey)) continue;
            double y = SceneDressing.floorY(level, at.field_1352, prey.method_23318() + 1.0, at.field_1350);
            // A floor more than 1.5 above or below the prey's feet is rejected, so the stone never
            // surfaces on a different level.
            if (Double.isNaN(y) || Math.abs(y - prey.method_23318()) > 1.5) continue;
            class_243 feet = new class_243(at.field_1352, y, at.field_1350);
            // The first candidate that also passes BatchFUtil.safeAt wins.
            if (BatchFUtil.safeAt(level, feet)) return feet;
        }
        return null;
    }

    /**
     * Starts a chase from 'from'; shared by Fate Rolls (ult false) and Merciful Death (ult true).
     */
    static void send(StandRuntime rt, class_1309 prey, class_243 from, boolean ult) {
        State s = (State) rt.st();
        // Any earlier stone ends silently first (null reason), so only one chase can exist and no
        // burst or label shows for it.
        endChase(rt, null, 0);
        Chase c = new Chase();
        c.prey = prey;
        c.head = from;
        c.ult = ult;
        c.speed = ult ? ULT_SPEED : SPEED;
        c.dmg = ult ? ULT_TOUCH : TOUCH;
        // Example: sent at tick 1000, a normal stone expires at 1160 and an ultimate at 1000 + 16
        // + 96 = 1112.
        c.until = rt.now() + (ult ? RISE + ULT_LIFE : LIFE);
        float hp = prey.method_6032(), max = prey.method_6063();
        // A prey at 12 of 20 HP sheds at min(20, 15) = 15; a prey within 0.05 of full gets
        // Float.MAX_VALUE, which healing can never reach, and its label reads OUTRUN IT instead.
        c.shedAt = hp >= max - 0.05f ? Float.MAX_VALUE : Math.min(max, hp + SHED);
        // The ultimate starts underground and rising for RISE ticks; a normal stone rolls from
        // 'from' at once.
        if (ult) {
            c.phase = SUNK;
            c.phaseAt = rt.now() + RISE;
            c.rising = true;
        } else {
            c.phase = ROLL;
        }
        s.chase = c;
        // The new prey's dust mark is dropped, since it is already being chased.
        Tags.clear(prey, K_DUST);
        s.dust.remove(prey);
        BatchFUtil.tell(prey, ult ? "Your likeness is rising out of the ground - run!" : "A stone is rolling toward you...");
        rt.soundAt(from, class_3417.field_16865, 0.8f, 0.6f);
    }

    /**
     * A null reason ends the chase silently: no FATE label on the prey and no particle burst.
     */
    static void endChase(StandRuntime rt, String why, int color) {
        State s = (State) rt.st();
        Chase c = s.chase;
        if (c == null) return;
        // Cleared first, so exposed, stoneOut and hudFlags report no stone while the cleanup below
        // runs.
        s.chase = null;
        if (c.prey != null) {
            Tags.clear(c.prey, K_FATE);
            Tags.clear(c.prey, K_WAVER);
            if (why != null) Tags.show(c.prey, K_FATE, why, color, 30);
        }
        // The figure's face label is cleared and the figure removed only if it still exists.
        if (c.figure != null && !c.figure.method_31481()) {
            Tags.clear(c.figure, K_FACE);
            c.figure.method_31472();
        }
        c.figure = null;
        if (c.hitbox != null) c.hitbox.method_31472();
        c.hitbox = null;
        // The burst plays only for named endings, so silent replacement or desummoning leaves
        // nothing behind.
        if (c.head != null && why != null) {
            rt.level().method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.6, c.head.field_1350, 30, 0.35, 0.4, 0.35, 0.1);
            rt.level().method_14199(FATE, c.head.field_1352, c.head.field_1351 + 0.8, c.head.field_1350, 12, 0.3, 0.5, 0.3, 0.01);
        }
        // The stand's stone label goes, and a detached stand is set back from the remote position
        // tick kept it at.
        if (rt.stand != null && !rt.stand.method_31481()) {
            Tags.clear(rt.stand, K_STONE);
            if (rt.stand.isDetached()) rt.stand.setRemote(null);
        }
    }

    /** The stone is struck. Three hits shatter it, and its dust keeps the prey fated for a while; a sunk stone can't be hit. */
    static void struck(StandRuntime rt, class_1309 by) {
        // Routed here from both the hit line's listener and the likeness figure's onStruck.
        State s = (State) rt.st();
        Chase c = s.chase;
        // The user's own hits never count, and a sunk stone is immune.
        if (c == null || by == rt.p || c.phase == SUNK) return;
        c.hits--;
        rt.level().method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.6, c.head.field_1350, 14, 0.3, 0.3, 0.3, 0.08);
        rt.soundAt(c.head, class_3417.field_14658, 1.2f, 0.7f);
        // The first two hits only give feedback; the third shatters the stone.
        if (c.hits > 0) return;
        class_1309 prey = c.prey;
        // prey was saved above because endChase drops the Chase; the dust mark set after it keeps
        // that prey fated for 120 ticks (6 s).
        endChase(rt, "SHATTERED", 0xFFF0F0F0);
        rt.soundAt(c.head, class_3417.field_15026, 1.4f, 0.5f);
        if (by instanceof class_3222 player) player.method_7353(class_2561.method_43470("You broke the stone - but its dust remembers"), true);
        rt.deny("The stone was broken");
        // Dust is only recorded for a prey still alive in the user's world.
        if (alive(rt, prey)) s.dust.put(prey, rt.now() + 120);
    }

    /** The hittable line at the stone; strikes on it count against the stone. */
    static void hitbox(StandRuntime rt, Chase c, double height) {
        // A missing or already removed line is rebuilt and given the listener; otherwise the same
        // line is moved to span the stone's current height.
        if (c.hitbox == null || c.hitbox.method_31481()) {
            LineEntity l = Shots.line(rt, 5, 0xFFFFFF);
            l.startAt(c.head).endAt(c.head.method_1031(0, height, 0));
            l.listener = (line, by, tags) -> struck(rt, by);
            Shots.addLine(rt, l);
            c.hitbox = l;
        } else {
            c.hitbox.startAt(c.head).endAt(c.head.method_1031(0, height, 0));
        }
    }

    /**
     * Puts a visible stone underground for 'ticks'; sunkTick later calls spot with surfaceDir and
     * surfaceDist to choose where it rises.
     */
    static void sink(StandRuntime rt, Chase c, class_243 dir, double dist, int ticks, String why) {
        c.phase = SUNK;
        c.phaseAt = rt.now() + ticks;
        c.surfaceDir = dir;
        c.surfaceDist = dist;
        // Resetting blocked stops a stone that surfaces into terrain again from sinking at once on
        // the next tick.
        c.blocked = 0;
        // Figure and hit line are removed because a sunk stone can't be struck; tick rebuilds the
        // line once it surfaces.
        if (c.figure != null && !c.figure.method_31481()) c.figure.method_31472();
        c.figure = null;
        if (c.hitbox != null) c.hitbox.method_31472();
        c.hitbox = null;
        rt.level().method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.3, c.head.field_1350, 24, 0.4, 0.2, 0.4, 0.05);
        rt.soundAt(c.head, class_3417.field_15211, 1.2f, 0.6f);
        if (why != null) Tags.show(c.prey, K_WAVER, why, 0xFFC79CFF, 25);
    }

    /** Enter the likeness phase; a player prey gets a figure wearing their likeness. */
    static void shape(StandRuntime rt, Chase c) {
        // The phase changes for any prey, but only a player gets a figure; a non-player prey keeps
        // being chased by the bare stone, labelled IT TAKES YOUR SHAPE.
        c.phase = LIKENESS;
        if (!(c.prey instanceof class_1657)) return;
        SandFigureEntity f = Shots.figure(rt, 0);
        f.wearLikeness(c.prey);
        f.noSandDust = true;
        f.life = 400;
        f.method_5875(true);
        f.method_5814(c.head.field_1352, c.head.field_1351, c.head.field_1350);
        // A non-living striker is passed as null, which is never rt.p, so it still counts as a
        // hit; the handler always returns false.
        f.onStruck = by -> {
            struck(rt, by instanceof class_1309 living ? living : null);
            return false;
        };
        rt.level().method_8649(f);
        c.figure = f;
        rt.level().method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.8, c.head.field_1350, 30, 0.3, 0.7, 0.3, 0.05);
        rt.soundAt(c.head, class_3417.field_28976, 1.2f, 0.6f);
    }

    /**
     * The chase ends whether or not the hit lands, but only a landed touch adds the 10 Omen and
     * reads FATE MET.
     */
    static void touch(StandRuntime rt, Chase c) {
        class_1309 prey = c.prey;
        Hit h = Hit.of(rt.p, prey, c.dmg).stun(c.ult ? 20 : 12)
                .flags(0x10 | (c.ult ? 64 : 0)).slot(c.ult ? Slot.ULTIMATE : Slot.SIGNATURE);
        h.origin = c.head;
        boolean ok = Combat.hit(h);
        if (ok) rt.addResource(10.0f);
        class_243 p = prey.method_19538().method_1031(0, prey.method_17682() * 0.6, 0);
        rt.level().method_14199(FATE, p.field_1352, p.field_1351, p.field_1350, 30, 0.35, 0.6, 0.35, 0.02);
        rt.level().method_14199(class_2398.field_11207, p.field_1352, p.field_1351, p.field_1350, 8, 0.3, 0.5, 0.3, 0.02);
        rt.soundAt(prey.method_19538(), class_3417.field_19167, 1.0f, 1.4f);
        rt.soundAt(prey.method_19538(), class_3417.field_26980, 1.4f, 0.6f);
        endChase(rt, ok ? "FATE MET" : "FATE TURNED ASIDE", ok ? 0xFFC79CFF : 0xFFF0F0F0);
    }

    // ----- exposure windows and reactions -----

    @Override public boolean exposed(StandRuntime rt) {
        return ((State) rt.st()).chase != null;
    }

    /**
     * Bit 1 is set while the stone is out, not yet sunk and not underground, which is when Sink
     * can be used; SenseFate.label turns it into "Sink".
     */
    @Override public int hudFlags(StandRuntime rt) {
        Chase c = ((State) rt.st()).chase;
        return c != null && !c.willSank && c.phase != SUNK ? 1 : 0;
    }

    /** Your chisel marks it: +2 Omen per landed chisel blow. */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only hits landed during a ChainJab and not blocked add Omen, so other moves' hits don't.
        if (rt.action instanceof ChainJab && !hit.blocked) rt.addResource(2.0f);
    }

    /** Taking damage makes the stone waver: it stalls briefly, at most once every 30 ticks. */
    @Override public void onDamaged(StandRuntime rt, float amount) {
        // Damage under 0.5, a sunk stone, or the 30-tick gap since the last stall all skip the
        // stall.
        State s = (State) rt.st();
        Chase c = s.chase;
        if (c == null || amount < 0.5f || rt.now() < s.stallReadyAt || c.phase == SUNK) return;
        // Ten ticks of stall, with the next stall allowed 30 ticks after this one; at most one
        // stall per 30 ticks.
        c.stallUntil = rt.now() + 10;
        s.stallReadyAt = rt.now() + 30;
        Tags.show(c.prey, K_WAVER, "THE STONE WAVERS", 0xFFF0F0F0, 12);
        rt.level().method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.3, c.head.field_1350, 8, 0.3, 0.1, 0.3, 0.02);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Only during PleaseKillMe's 10-tick window, only for its first hit, and never for hits
        // flagged 64 (which the ultimate's touch sets) or 4096.
        if (rt.action instanceof PleaseKillMe && rt.now() < s.wordsUntil && !s.wordsHit
                && !hit.has(64) && !hit.has(4096)) {
            s.wordsHit = true;
            // The flag tells PleaseKillMe.tick the window was used, so it skips the whiff
            // recovery.
            ActionData.of(rt).flag = true;
            // Damage and stun are halved in place; returning false lets the reduced hit go on.
            hit.damage *= 0.5f;
            hit.stun /= 2;
            class_1309 attacker = hit.attacker;
            // The mark is applied one tick later, and only if the attacker is still alive, is not
            // the user, and stands within 12 blocks of the user.
            rt.schedule(1, () -> {
                rt.sound(class_3417.field_14658, 1.2f, 0.6f);
                if (attacker != null && attacker != rt.p && attacker.method_5805() && attacker.method_5739(rt.p) <= 12) {
                    // The words mark lasts 80 ticks (4 s) and makes the attacker fated.
                    s.words.put(attacker, rt.now() + 80);
                    rt.addResource(8.0f);
                    Tags.show(attacker, K_WORDS, "PLEASE KILL ME", 0xFFC79CFF, 60);
                    rt.level().method_14199(FATE, attacker.method_23317(), attacker.method_23318() + attacker.method_17682() * 0.6,
                            attacker.method_23321(), 14, 0.25, 0.4, 0.25, 0);
                    BatchFUtil.tell(attacker, "Words are written on your skin: you are fated (4 s)");
                }
            });
        }
        return false;
    }

    @Override public void onDesummon(StandRuntime rt) {
        // Desummoning ends the chase silently.
        endChase(rt, null, 0);
    }

    // ----- the world: fate watching, marks, the chase -----

    @Override
    public void tick(StandRuntime rt) {
        // Runs every tick: health watching, then label upkeep, then one chase step.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Fate watches (24 m, every other tick): accrue HP loss as gauge.
        if (now % 2 == 0)
            for (class_1309 e : enemies(rt, 24.0)) {
                // A new enemy gets a Track whose lastHp of -1 means the first sample records
                // health without counting a loss.
                Track t = s.tracks.computeIfAbsent(e, k -> new Track());
                float hp = e.method_6032();
                // A loss counts only if the previous sample is at most 4 ticks old, so an enemy
                // that leaves and comes back hurt adds nothing; a drop from 15 to 12 adds 3 Omen.
                if (t.lastHp >= 0 && now - t.seenAt <= 4 && hp < t.lastHp - 0.01f) {
                    float d = t.lastHp - hp;
                    t.losses.add(new float[]{now, d});
                    rt.addResource(d);
                }
                t.lastHp = hp;
                t.seenAt = now;
                while (!t.losses.isEmpty() && now - (int) t.losses.peekFirst()[0] > RECENT_TICKS) t.losses.pollFirst();
            }

        // Labels refresh every 10 ticks and each show lasts 15 ticks, so refreshed labels overlap
        // without gaps.
        if (now % 10 == 0) {
            // Marks: timed labels for whoever still carries them.
            marks(s.foretold, K_FORE, "FORETOLD", now);
            marks(s.dust, K_DUST, "THE DUST REMEMBERS", now);
            marks(s.words, K_WORDS, "PLEASE KILL ME", now);
            // Sense Fate repaints its labels while active; they are cleared once it ends.
            if (now < s.senseUntil) sense(rt);
            else if (!s.sensed.isEmpty()) {
                // Empty text with zero duration removes each sensed label once Sense Fate runs
                // out.
                for (class_1309 e : s.sensed) Tags.showTo(rt.p, e, K_SENSE, "", 0, 0);
                s.sensed.clear();
            }
        }

        Chase c = s.chase;
        if (c == null) return;
        class_1309 prey = c.prey;
        // Desummoning or losing the prey ends the chase silently.
        if (!rt.summoned || !alive(rt, prey)) {
            endChase(rt, null, 0);
            return;
        }
        // Running out of time ends it with a named reason.
        if (now >= c.until) {
            endChase(rt, "FATE PASSED YOU BY", 0xFFF0F0F0);
            return;
        }
        // Shed by healing: the wound it was built on closed.
        if (prey.method_6032() >= c.shedAt - 0.01f) {
            endChase(rt, "FATE SHED", 0xFF7CFF7C);
            return;
        }

        // Underground, none of the closing, moving or follower steps below run.
        if (c.phase == SUNK) {
            sunkTick(rt, c);
            return;
        }

        // Closing: touch, give up past 20, shape up close.
        class_243 to = prey.method_19538().method_1020(c.head);
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        double dist = flat.method_1033();
        if (dist <= 1.0 && Math.abs(to.field_1351) < 1.6) {
            touch(rt, c);
            return;
        }
        if (dist > LOSE_AT) {
            endChase(rt, "OUTRAN FATE", 0xFF7CFF7C);
            return;
        }
        // Shape runs once, on the first ROLL tick within 6 blocks; after that the phase is
        // LIKENESS.
        if (c.phase == ROLL && dist <= SHAPE_AT) shape(rt, c);

        // Roll toward them; half speed when it can't see them.
        boolean sees = Hitbox.los(level, c.head.method_1031(0, 0.6, 0), prey.method_33571(), rt.p);
        // A stalled stone stays where it is, puffing every third tick.
        if (now < c.stallUntil) {
            if (now % 3 == 0) level.method_14199(STONE, c.head.field_1352, c.head.field_1351 + 0.2, c.head.field_1350, 2, 0.2, 0.05, 0.2, 0);
        } else {
            // Example: a stone that can't see its prey moves 0.12 blocks a tick (2.4 a second)
            // instead of 0.24.
            double speed = c.speed * (sees ? 1.0 : 0.5);
            // If the stone sits right on the prey horizontally, the user's flat look gives the
            // direction.
            class_243 dir = dist < 1.0e-4 ? rt.flatLook() : flat.method_1029();
            // The straight step is capped at the remaining distance so the stone can't overshoot;
            // the loop below then tries ±60° turns at full speed.
            class_243 g = ground(level, c.head.method_1019(dir.method_1021(Math.min(speed, dist))), c.head.field_1351);
            for (int sgn = -1; sgn <= 1 && g == null; sgn += 2)
                g = ground(level, c.head.method_1019(dir.method_1024((float) (sgn * Math.PI / 3)).method_1021(speed)), c.head.field_1351);
            // No floor in any of the three directions leaves the stone where it is for this tick.
            if (g == null) {
                // Terrain: sink under it and come up near the prey.
                if (++c.blocked > 20) {
                    // After 21 blocked ticks in a row, it sinks for 30 ticks and aims to rise 6
                    // blocks from the prey on the side facing the user.
                    class_243 back = rt.p.method_19538().method_1020(prey.method_19538());
                    sink(rt, c, back, 6.0, 30, "IT SANK INTO THE GROUND...");
                    return;
                }
            } else {
                // Any successful step clears the blocked count.
                c.blocked = 0;
                c.head = g;
                c.step++;
                // Dust every second step and a rolling or footstep sound every sixth.
                if (c.step % 2 == 0) level.method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.05, c.head.field_1350, 2, 0.15, 0.0, 0.15, 0);
                if (c.step % 6 == 0) rt.soundAt(c.head, c.phase == LIKENESS ? class_3417.field_14921 : class_3417.field_16865, 0.6f, 0.5f);
            }
        }

        // Followers: the likeness, the hit line, the stand over the stone.
        boolean figure = c.figure != null && !c.figure.method_31481();
        // The figure stands on the stone and faces along the flat direction to the prey.
        if (figure) {
            c.figure.method_5814(c.head.field_1352, c.head.field_1351, c.head.field_1350);
            // atan2(−x, z) gives a yaw in degrees: a prey due +z gives 0° and due −x gives 90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-flat.field_1352, flat.field_1350));
            c.figure.method_36456(yaw);
            c.figure.method_5847(yaw);
            c.figure.method_5636(yaw);
        }
        // The hit line spans 1.8 with a figure and 1.0 for a bare stone.
        hitbox(rt, c, figure ? 1.8 : 1.0);
        if (rt.stand != null && !rt.stand.method_31481())
            rt.stand.setRemote(figure ? c.head.method_1031(0, -2.2, 0) : c.head);
        // Contrail.
        if (now % 4 == 0)
            level.method_14199(FATE, c.head.field_1352, c.head.field_1351 + (figure ? 1.9 : 1.0), c.head.field_1350, 1, 0.15, 0.05, 0.15, 0);
        // Every 10 ticks the prey sees state, distance rounded up and how to shed it; the label
        // goes on the figure if there is one, otherwise on the stand.
        if (now % 10 == 0) {
            // Example: shedAt 15 reads "HEAL TO 15.0", and a full-health prey reads "OUTRUN IT".
            String shed = c.shedAt == Float.MAX_VALUE ? "OUTRUN IT" : "HEAL TO " + hp(c.shedAt);
            String what = c.phase == LIKENESS ? (figure ? "IT WEARS YOUR FACE" : "IT TAKES YOUR SHAPE") : "A STONE ROLLS";
            Tags.show(prey, K_FATE, "FATED: " + what + " " + (int) Math.ceil(dist) + "m - " + shed, 0xFFC79CFF, 15);
            String who = prey.method_5477().getString();
            if (figure) Tags.show(c.figure, K_FACE, "FATED: " + who, 0xFFC79CFF, 15);
            else if (rt.stand != null) Tags.show(rt.stand, K_STONE, "FATE: " + who, 0xFFC79CFF, 15);
        }
    }

    /** A stone in the ground: the ult's likeness rising, or a sunk stone waiting to surface near the prey. */
    private static void sunkTick(StandRuntime rt, Chase c) {
        // Handles both the ultimate's rise and a sunk stone; the stand is held 2.2 blocks below
        // the stone, as it is under a figure.
        class_3218 level = rt.level();
        int now = rt.now();
        class_1309 prey = c.prey;
        if (rt.stand != null && !rt.stand.method_31481()) rt.stand.setRemote(c.head.method_1031(0, -2.2, 0));
        if (c.rising) {
            // Dust rises 0.1 block per elapsed tick, from 0.2 above the ground on the first tick
            // to 1.7 when left reaches 0.
            int left = c.phaseAt - now;
            if (now % 2 == 0)
                level.method_14199(GRIT, c.head.field_1352, c.head.field_1351 + 0.1 + (RISE - left) * 0.1, c.head.field_1350, 6, 0.3, 0.1, 0.3, 0.02);
            if (now % 4 == 0) rt.soundAt(c.head, class_3417.field_14697, 1.0f, 0.5f);
            Tags.show(prey, K_FATE, "YOUR LIKENESS RISES " + BatchFUtil.secs(left) + " - RUN", 0xFFC79CFF, 6);
            // At the end of the rise the ultimate goes straight to its likeness phase without
            // rolling first.
            if (now >= c.phaseAt) {
                c.rising = false;
                shape(rt, c);
            }
            return;
        }
        // Sunk: dust at the prey's feet until it surfaces.
        if (now % 4 == 0)
            level.method_14199(GRIT, prey.method_23317(), prey.method_23318() + 0.05, prey.method_23321(), 3, 1.2, 0.0, 1.2, 0);
        // While sunk, dust shows at the prey's feet, not at the stone.
        if (now % 10 == 0) Tags.show(prey, K_FATE, "FATED: IT'S UNDER THE GROUND...", 0xFFC79CFF, 15);
        // Until phaseAt nothing moves; the stone's position changes only when it surfaces.
        if (now < c.phaseAt) return;
        // Surfaces via spot around the prey, using the direction and distance recorded by sink.
        class_243 at = spot(rt, prey, c.surfaceDir, c.surfaceDist);
        if (at == null) {
            // With no valid spot it tries again every 10 ticks; until still applies and ends the
            // chase if time runs out.
            c.phaseAt = now + 10;
            return;
        }
        // The stone surfaces rolling; if the spot is within 6 blocks of the prey it takes the
        // likeness at once.
        c.head = at;
        c.phase = ROLL;
        level.method_14199(GRIT, at.field_1352, at.field_1351 + 0.4, at.field_1350, 24, 0.3, 0.3, 0.3, 0.08);
        rt.soundAt(at, class_3417.field_14609, 1.2f, 0.6f);
        Tags.show(prey, K_WAVER, "IT ROSE AGAIN", 0xFFC79CFF, 20);
        if (at.method_1022(prey.method_19538()) <= SHAPE_AT) shape(rt, c);
    }

    /** Refresh the timed labels; clear the dead/expired. */
    private static void marks(Map<class_1309, Integer> m, String key, String text, int now) {
        // Shared by the three mark maps: live marks get a countdown label, and expired marks or
        // dead entities lose their label and entry.
        Iterator<Map.Entry<class_1309, Integer>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            if (now < en.getValue() && e.method_5805())
                Tags.show(e, key, text + " " + BatchFUtil.secs(en.getValue() - now), 0xFFC79CFF, 15);
            else {
                // Entries are removed through the iterator so the map can change while it is being
                // walked.
                Tags.clear(e, key);
                it.remove();
            }
        }
    }

    /**
     * Labels go only to the user through showTo, and last 15 ticks so tick's 10-tick refresh keeps
     * them up.
     */
    private static void sense(StandRuntime rt) {
        State s = (State) rt.st();
        // Old labels are cleared first so enemies that have left range lose theirs.
        for (class_1309 e : s.sensed) Tags.showTo(rt.p, e, K_SENSE, "", 0, 0);
        s.sensed.clear();
        for (class_1309 e : enemies(rt, 24.0)) {
            String txt;
            if (fated(rt, e)) txt = "FATED - " + hp(e.method_6032()) + " HP";
            else {
                // Example: 19 of 20 HP gives 19 − 17 = 2, shown as "19.0 HP - 2.0 TO FATE"; the
                // floor at 0 stops negative readings.
                float gone = Math.max(0.0f, e.method_6032() - e.method_6063() * FATE_LINE);
                txt = hp(e.method_6032()) + " HP - " + hp(gone) + " TO FATE";
            }
            Tags.showTo(rt.p, e, K_SENSE, txt, fated(rt, e) ? 0xFFC79CFF : 0xFFF0F0F0, 15);
            s.sensed.add(e);
        }
    }

    /**
     * A null state means nothing was set up, so there is nothing to clear.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        endChase(rt, null, 0);
        // Key sets are copied before the labels are cleared.
        for (class_1309 e : new ArrayList<>(s.foretold.keySet())) Tags.clear(e, K_FORE);
        for (class_1309 e : new ArrayList<>(s.dust.keySet())) Tags.clear(e, K_DUST);
        for (class_1309 e : new ArrayList<>(s.words.keySet())) Tags.clear(e, K_WORDS);
        for (class_1309 e : s.sensed) Tags.showTo(rt.p, e, K_SENSE, "", 0, 0);
        s.foretold.clear();
        s.dust.clear();
        s.words.clear();
        s.sensed.clear();
        s.tracks.clear();
        s.senseUntil = 0;
        s.wordsUntil = 0;
    }

    // ----- moves -----

    /** Heavy: a single mallet blow. */
    static final class SculptorsBlow extends Move {
        /**
         * Second super argument is 90; its meaning lives in Move.
         */
        SculptorsBlow() {
            super("Sculptor's Blow", 90);
            stamina = 8;
            info = "8-tick windup, 3.2 reach: 3.5 dmg + 12 stun, short ledge-safe push, +4 Omen. Whiff = 12 recovery. "
                    + "When: Use it to keep someone off you while fate does the work";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14574, 1.0f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // The blow lands on tick 8, when the 8-tick windup ends; the move runs to tick 14.
            if (t == 8) {
                rt.anim(4);
                // Hits the first entity along the look ray within 3.2 reach.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.6);
                boolean ok = false;
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(BatchFUtil.safePush(e, rt.flatLook(), 1.5)).flags(1);
                    if (Combat.hit(h)) {
                        ok = true;
                        rt.addResource(4.0f);
                        rt.level().method_14199(GRIT, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 12, 0.25, 0.25, 0.25, 0.1);
                    }
                }
                // A miss, or a hit Combat rejects, adds 12 recovery.
                if (!ok) rt.recover(12);
            }
            return t < 14;
        }
    }

    /** The stone rolls after the most fated enemy - autonomously, for 8 s. */
    static final class FateRolls extends Move {
        FateRolls() {
            super("Fate Rolls", 240);
            stamina = 6;
            info = "The stone rolls after the most fated enemy within 20 (85% HP or less, hurt 3+ HP in the last 4 s, or Foretold) - you don't choose and "
                    + "can't call it back. 4.8 b/s (half out of its sight), climbs 1 block, sinks through walls and rises near them, 8 s. Within 6 it takes "
                    + "their likeness; its touch: 6 unblockable + 12 stun. Shed it by healing 3 HP, outrunning it past 20, or 3 hits (the dust remembers "
                    + "6 s). While it's out you're Exposed. Nobody fated: 1.5 s cooldown. When: Roll it when someone is hurt or Foretold";
        }

        @Override public boolean start(StandRuntime rt) {
            // The user never chooses a target: the prey is whoever mostFated picks within 20.
            class_1309 prey = mostFated(rt, RANGE);
            rt.anim(11);
            // The stone starts on the ground 1.2 blocks ahead, or at the user's feet if there is
            // no floor there.
            class_243 from = ground(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)), rt.p.method_23318());
            if (from == null) from = rt.p.method_19538();
            // With no one fated, a short trail of 6 dust puffs 0.5 apart shows the miss and the
            // slot cools for 30 ticks.
            if (prey == null) {
                for (int i = 0; i < 6; i++) {
                    class_243 p = from.method_1019(rt.flatLook().method_1021(i * 0.5));
                    rt.level().method_14199(GRIT, p.field_1352, p.field_1351 + 0.1, p.field_1350, 3, 0.1, 0.0, 0.1, 0);
                }
                rt.deny("No one is fated yet");
                rt.recover(8);
                rt.setCooldown(Slot.SIGNATURE, 30);
                return true;
            }
            // send ends any earlier stone, so rolling again replaces it.
            send(rt, prey, from, false);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // Keeps the action going for 6 ticks after the send.
            return t < 6;
        }
    }

    /** Mark an enemy Foretold (fated whatever their HP). */
    static final class Foretell extends Move {
        /**
         * Length of the read in ticks; the mark is set on tick READ.
         */
        static final int READ = 10;

        Foretell() {
            super("Foretell", 160);
            stamina = 6;
            resourceCost = 30;
            info = "30 Omen: an enemy within 20 in sight: 10 ticks of reading (they see it), then they're Foretold for 6 s - fated whatever their HP, and "
                    + "first for the stone. Breaking sight during the read stops it. When: Mark someone at full health so the stone rolls after them";
        }

        /**
         * Only checks the 30 Omen up front; it is spent on tick READ, so a read that is broken off
         * costs nothing.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 30) {
                rt.deny("Needs 30 Omen");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_1309 e = BatchFUtil.findTarget(rt, RANGE, 25.0);
            rt.anim(7);
            if (e == null) {
                rt.deny("No one to read");
                rt.recover(8);
                rt.setCooldown(Slot.SPECIAL_1, 20);
                // flag marks an action with no target, so tick just ends it after 6 ticks.
                d.flag = true;
                return true;
            }
            d.target = e;
            rt.windup(READ);
            rt.sound(class_3417.field_43154, 1.0f, 0.7f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag) return t < 6;
            class_1309 e = d.target;
            // If the target dies or leaves the world, the read stops without a mark.
            if (!alive(rt, e)) return false;
            if (t < READ) {
                // Losing line of sight at any point before tick READ stops the read with 6
                // recovery.
                if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    Tags.show(e, K_FORE, "UNREAD", 0xFFF0F0F0, 20);
                    rt.recover(6);
                    return false;
                }
                if (t % 2 == 0) {
                    // A spiral of 0.6 radians per tick, rising 0.15 blocks per tick, around the
                    // target.
                    double a = t * 0.6;
                    rt.level().method_14199(FATE, e.method_23317() + Math.cos(a) * 0.6, e.method_23318() + 0.2 + t * 0.15,
                            e.method_23321() + Math.sin(a) * 0.6, 2, 0.02, 0.02, 0.02, 0);
                }
                Tags.show(e, K_FORE, "FATE BEING READ", 0xFFC79CFF, 6);
                return true;
            }
            if (t == READ) {
                // If the Omen is no longer there, the move stops without marking.
                if (!rt.spendResource(30)) return false;
                State s = (State) rt.st();
                // Foretold lasts 120 ticks (6 s); a fresh Foretell on the same target replaces its
                // expiry.
                s.foretold.put(e, rt.now() + 120);
                Tags.show(e, K_FORE, "FORETOLD 6.0s", 0xFFC79CFF, 15);
                rt.soundAt(e.method_19538(), class_3417.field_17265, 0.8f, 0.6f);
                rt.level().method_14199(FATE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 16, 0.3, 0.5, 0.3, 0.01);
            }
            return t < READ + 4;
        }
    }

    /** See how near each enemy is to fate - and, with a stone out, Sink it to rise beyond the prey. */
    static final class SenseFate extends Move {
        SenseFate() {
            super("Sense Fate", 100);
            info = "See how near each enemy within 24 is to fate (HP and how far above the 85% line) for 5 s, only you. "
                    + "With the stone out, G is Sink (20 Omen, once per stone): it dives into the ground and rises 0.5 s later 4 blocks beyond them. "
                    + "When: Check who's closest to fate before you roll the stone";
        }

        /**
         * Refuses the follow-up with no live stone, a sunk stone, one already sunk once, or a prey
         * no longer alive.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            Chase c = s.chase;
            if (c == null || c.willSank || c.phase == SUNK || !alive(rt, c.prey)) return false;
            if (rt.resource < 20) {
                rt.deny("Needs 20 Omen");
                // Without 20 Omen it only denies, but still returns true.
                return true;
            }
            rt.spendResource(20);
            c.willSank = true;
            // prey − stone points through the prey, so spot puts the stone 4 blocks beyond them;
            // it rises 10 ticks later.
            class_243 beyond = c.prey.method_19538().method_1020(c.head);
            sink(rt, c, beyond, 4.0, 10, "IT SANK... WHERE WILL IT RISE?");
            BatchFUtil.atLeast(rt, Slot.SPECIAL_2, 60);
            rt.anim(11);
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Sense lasts 100 ticks (5 s); tick repaints the labels every 10 ticks until then.
            s.senseUntil = rt.now() + 100;
            sense(rt);
            rt.anim(16);
            rt.sound(class_3417.field_26980, 0.8f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        /**
         * The same slot reads "Sink" while hudFlags has bit 1 set.
         */
        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Sink" : name;
        }
    }

    /** Halve the next hit and mark the attacker fated. */
    static final class PleaseKillMe extends Move {
        PleaseKillMe() {
            super("Please Kill Me", 120);
            info = "10-tick window: the stone takes half of the next non-ultimate hit (half stun); the attacker within 12 has \"please kill me\" "
                    + "written on their skin - fated for 4 s - and you gain 8 Omen. Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            // Opens a 10-tick window for onIncoming and rearms it for one hit.
            s.wordsUntil = rt.now() + 10;
            s.wordsHit = false;
            rt.anim(6);
            rt.sound(class_3417.field_14574, 1.0f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // Stone puffs a block in front of the user on ticks 0, 3, 6 and 9.
            if (t % 3 == 0 && t <= 10) {
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0));
                rt.level().method_14199(STONE, c.field_1352, c.field_1351 + 0.6, c.field_1350, 4, 0.3, 0.3, 0.3, 0);
            }
            // The whiff recovery check runs on tick 11, the tick on which the action returns
            // false.
            if (t == 11 && !ActionData.of(rt).flag) rt.recover(14);
            return t <= 10;
        }

        /**
         * Ending the move closes the window even if it is interrupted early.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).wordsUntil = 0;
        }
    }

    /** Step away along the move direction. */
    static final class StepAside extends Move {
        StepAside() {
            super("Step Aside", 70);
            stamina = 10;
            info = "Step 4.5 blocks the way you're moving (straight back if still) - keep away while fate does the work";
        }

        @Override public boolean start(StandRuntime rt) {
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Uses the horizontal move direction when moving, otherwise straight back from the
            // flat look.
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook().method_1021(-1.0);
            rt.velocity(new class_243(dir.field_1352 * 1.0, 0.15, dir.field_1350 * 1.0));
            rt.anim(20);
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(GRIT, c.field_1352, c.field_1351 + 0.05, c.field_1350, 8, 0.3, 0.02, 0.3, 0.02);
            rt.sound(class_3417.field_14798, 1.0f, 1.0f);
            return false;
        }
    }

    /** Merciful Death - the likeness rises nearby and chases them down at a run. */
    static final class MercifulDeath extends Move {
        MercifulDeath() {
            super("Merciful Death", 800);
            resourceCost = 60;
            info = "60 Omen: the most fated enemy within 20: their likeness rises out of the ground 5 blocks away (16 ticks, labelled), then walks after "
                    + "them at 5.4 b/s for 4.8 s - just under a sprint. Its touch: 8 unblockable + 20 stun. Heal 3 HP, outrun it past 20, or 3 hits to "
                    + "break it. Nobody fated: 5 s cooldown. When: Use it on someone fated who's low";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Omen");
                return false;
            }
            return true;
        }

        /**
         * Omen is spent only once a fated prey is found, so a miss costs only the 100-tick
         * cooldown.
         */
        @Override public boolean start(StandRuntime rt) {
            class_1309 prey = mostFated(rt, RANGE);
            rt.anim(7);
            if (prey == null) {
                rt.deny("No one is fated yet");
                rt.recover(12);
                rt.setCooldown(Slot.ULTIMATE, 100);
                return true;
            }
            rt.spendResource(60);
            // The likeness is placed 5 blocks from the prey on the side facing the user.
            class_243 at = spot(rt, prey, rt.p.method_19538().method_1020(prey.method_19538()), 5.0);
            if (at == null) {
                // If no spot passes the checks, it goes 3 blocks from the prey toward the user
                // with no sight or floor check.
                class_243 toUser = rt.p.method_19538().method_1020(prey.method_19538()).method_18805(1, 0, 1);
                class_243 dir = toUser.method_1027() > 1.0e-4 ? toUser.method_1029() : rt.flatLook().method_1021(-1.0);
                at = prey.method_19538().method_1019(dir.method_1021(3.0));
            }
            send(rt, prey, at, true);
            rt.sound(class_3417.field_19167, 1.2f, 0.5f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            return t < 10;
        }
    }

    // ----- Stand NPC -----

    static Chase npcChase(Ctx c) {
        return ((State) c.st()).chase;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Chisel them under the fate line (or Foretell them), send the stone after them and keep away while it rolls; "
                + "Sink it ahead of runners, and Merciful Death the most fated")
                .range(2.8).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).when(c -> npcChase(c) == null || c.dist < 3.2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 14).when(c -> npcChase(c) == null))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).when(c -> npcChase(c) == null && (c.targetBusy() || c.targetStunned())))
                // Send the stone after the most fated - one release per stone.
                .opt(Opt.tap(Slot.SIGNATURE).range(0, RANGE - 1).noLos().weight(6)
                        .when(c -> npcChase(c) == null && mostFated(c.rt, RANGE) != null).note("fate rolls"))
                // Mark them first if they're not yet fated and the stone isn't already out.
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 18).weight(4)
                        .when(c -> npcChase(c) == null && !fated(c.rt, c.target) && c.cooldownLeft(Slot.SIGNATURE) < 20).note("foretell"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> true))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // Ultimate on a low, fated target unless a likeness is out or the stone still has time left.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, RANGE - 1).noLos().weight(9)
                        .when(c -> (npcChase(c) == null || (!npcChase(c).ult && npcChase(c).until - c.now < 40))
                                && fated(c.rt, c.target) && c.targetHp() < 0.6f))
                // Chased: keep the gap open, and sink the stone ahead of runners.
                .custom(c -> {
                    // While a stone is out, the NPC stays back from its target and may sink the
                    // stone.
                    Chase ch = npcChase(c);
                    if (ch == null) return false;
                    c.wantRange(8, 13, 12);
                    // Sink is pressed only once per stone, with the stone above ground and 20 Omen
                    // or more.
                    if (!ch.willSank && ch.phase != SUNK && c.meter() >= 20 && ch.prey != null && ch.head != null) {
                        double gap = ch.head.method_1022(ch.prey.method_19538());
                        // A prey that is also the target counts as running if it is fleeing; for
                        // another prey, any gap over 9 counts.
                        boolean running = ch.prey == c.target ? c.targetFleeing() : gap > 9;
                        // Sinks when the prey runs more than 7 ahead, or when the stone has been
                        // stuck for over 6 ticks.
                        if ((gap > 7 && running) || ch.blocked > 6) {
                            c.tap(Slot.SPECIAL_2);
                            return true;
                        }
                    }
                    return false;
                });
    }
}
