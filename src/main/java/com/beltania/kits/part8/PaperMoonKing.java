/*
 * Runs a stand kit built on a Paper resource and a CONFUSED status, which is kept per target as an
 * expiry tick. Moves put objects into the world: hopping frogs, doubles that wear the user's
 * likeness, bananas, a car, and a ring of doubles for the ultimate. One shared State records all
 * of them, and tick() advances them. Confusion is applied only through confuse(), which pays 5
 * Paper when it is new. onIncoming reads it to redirect a confused attacker's blow onto a nearby
 * double. onDealtHit pays 3 Paper per landed hit, onDesummon and onRemove take down what State
 * holds, and the closing playbook lets a bot drive the same moves.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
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
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * PART 8 - PAPER MOON KING (Tsurugi Higashikata).
 *
 * Origami confusion. The resource is PAPER: +3 per hit that LANDS, +5 each time
 * someone new is CONFUSED. Folded frogs hop at people on the ground and each
 * frog that touches them makes them CONFUSED - and to a confused fighter, EVERY
 * paper double looks exactly like you: their next blow on you lands on a double
 * instead (it tears, and they see through it - CONFUSED ends), and a double
 * struck by someone confused cuts them back for 1.2. Same Face: a ring of
 * doubles folds up around one target and rushes in, each one that reaches them
 * hitting and confusing them.
 */
public class PaperMoonKing extends StandKit {

    /**
     * Particle options built from an RGB colour and a size. They are passed to every particle call
     * in this kit, so changing one recolours all effects that use it.
     */
    static final class_2390 PAPER = new class_2390(new Vector3f(0.96f, 0.95f, 0.9f), 0.8f);
    static final class_2390 PAPER_GREEN = new class_2390(new Vector3f(0.45f, 0.85f, 0.55f), 0.7f);
    static final class_2390 MOON = new class_2390(new Vector3f(1f, 0.88f, 0.45f), 1f);

    /**
     * Keys for the floating tags, so later calls with the same key refresh or clear the same tag
     * on an entity.
     */
    static final String K_CONF = "pmk_conf";
    static final String K_DOUBLE = "pmk_double";
    static final String K_SAME = "pmk_same";
    static final String K_BANANA = "pmk_banana";
    /**
     * Paper costs. Each move checks its cost in canStart, but each move spends it at its own
     * point, so a move that fails part-way may keep the Paper.
     */
    static final float FROG_COST = 15, DOUBLE_COST = 20, BANANA_COST = 10, ULT_COST = 60;
    /**
     * Counted in ticks. An 80-tick life with a hop every 8 ticks gives a frog up to 10 hops, and
     * the move text gives 80 ticks as 4 s.
     */
    static final int FROGS = 3, FROG_LIFE = 80, FROG_HOP = 8;
    /**
     * Confusion lengths in ticks. The move texts give 60 as 3 s, 50 as 2.5 s and 120 as 6 s.
     */
    static final int CONF_FROG = 60, CONF_CICADA = 50, CONF_BANANA = 60, CONF_PALM = 50, CONF_ULT = 120;
    /**
     * At most three doubles are live. addDouble evicts the oldest before folding a fourth, and
     * each lasts 200 ticks unless struck or left behind.
     */
    static final int MAX_DOUBLES = 3, DOUBLE_LIFE = 200;
    /**
     * A banana is inert for 12 ticks after placement and then live for 300 more. At most two
     * exist, and the oldest is evicted first.
     */
    static final int MAX_BANANAS = 2, BANANA_ARM = 12, BANANA_LIFE = 300;
    /**
     * The ultimate folds 5 doubles, holds them through a 12-tick windup, then lets them rush for
     * 14 ticks.
     */
    static final int RING = 5, ULT_WINDUP = 12, RUSH_TICKS = 14;
    /**
     * Damage of the paper cut dealt to a confused fighter whose blow lands on a double.
     */
    static final float CUT_DMG = 1.2f;
    /**
     * Distance from the user within which a double can take a confused attacker's blow, compared
     * squared, so 6.25.
     */
    static final double DOUBLE_TAKE = 2.5;

    /**
     * One hopping frog. The frog is purely positional, with its visible projectile moved each tick
     * to follow.
     */
    static final class Frog {
        final StandProjectileEntity view;
        /**
         * pos is the frog's current ground point. from and to are the ends of the hop in progress,
         * and their difference is reused as the heading when no target is in sight.
         */
        class_243 pos, from, to;
        /**
         * Tick of spawn. The frog's age, and so its hop phase and expiry, is measured from it.
         */
        final int born;

        /**
         * Starts with from, to and pos equal. OrigamiFrogs overwrites to at once so the first hop
         * has a heading.
         */
        Frog(StandProjectileEntity view, class_243 pos, int born) {
            this.view = view;
            this.pos = pos;
            this.from = pos;
            this.to = pos;
            this.born = born;
        }
    }

    /**
     * A standing double with the tick at which it expires. The body is the struck-listening object
     * the kit removes.
     */
    static final class Double {
        final BatchCUtil.Body body;
        final int until;

        Double(BatchCUtil.Body body, int until) {
            this.body = body;
            this.until = until;
        }
    }

    /**
     * A placed banana. pos is its floor point, used for both the trigger zone and the effects.
     */
    static final class Banana {
        final StandProjectileEntity view;
        final class_243 pos;
        /**
         * armAt is the tick it becomes live, and until the tick it expires. Both are absolute
         * ticks fixed at placement.
         */
        final int armAt, until;

        Banana(StandProjectileEntity view, class_243 pos, int armAt, int until) {
            this.view = view;
            this.pos = pos;
            this.armAt = armAt;
            this.until = until;
        }
    }

    /**
     * Per-runtime state shared by every move and hook in the kit. Each one reaches it by casting
     * rt.st(), so it must be the object newState() returned.
     */
    static final class State {
        final List<Frog> frogs = new ArrayList<>();
        final List<Double> doubles = new ArrayList<>();
        final List<Banana> bananas = new ArrayList<>();
        /**
         * Bodies of the ultimate's ring. They are kept apart from doubles so they neither count
         * toward the three-double cap nor take redirected blows.
         */
        final List<BatchCUtil.Body> ring = new ArrayList<>();
        /**
         * Maps each confused entity to the tick its confusion ends. Entries past expiry stay until
         * tick() sweeps them.
         */
        final Map<class_1309, Integer> confused = new HashMap<>();
        /**
         * Tick until which Paper Palm's halving window is open. Zero means closed, and it is
         * cleared on use and at the move's end.
         */
        int palmUntil;
        /**
         * The active car projectile, or null. Only one exists, since starting the car removes any
         * previous one.
         */
        StandProjectileEntity car;
        int carUntil;
    }

    /**
     * Sets the kit's display fields and binds each of the eight slots to its move.
     */
    public PaperMoonKing() {
        super("paper_moon_king", "Paper Moon King");
        rig = RigFamily.OBJECT;
        heldGrip = new float[]{0f, 2f, 0f, 0.55f};
        palette = new int[]{0xF4F0E4, 0x3FA864, 0xE8C547, 0xFFE9A8, 0xD8555E, 0x5B7FC9};
        resourceName = "Paper";
        resourceColor = 0xFFF2EAD0;
        extraName = "Doubles";
        resourceHow = "+3 for every hit that lands, +5 each time someone new is CONFUSED. Frogs cost 15, Paper Doubles 20, a Banana 10, Same Face 60.";
        role = "Trickster / origami confusion";
        canonStats = "EECCBE";
        user = "Tsurugi Higashikata";
        part = 8;
        plan = "Let the origami touch them: a CONFUSED fighter sees every paper double as you, so their blows land on paper that cuts back - then pick them apart with darts, frogs and bananas.";

        set(Slot.JAB, new PaperDarts());
        set(Slot.HEAVY, new OrigamiCicada());
        set(Slot.SIGNATURE, new OrigamiFrogs());
        set(Slot.SPECIAL_1, new PaperDoubles());
        set(Slot.SPECIAL_2, new OrigamiBanana());
        set(Slot.DEFENSIVE, new PaperPalm());
        set(Slot.MOBILITY, new OrigamiCar());
        set(Slot.ULTIMATE, new SameFace());
    }


    /**
     * Gives each runtime its own fresh State, so every rt.st() cast in the kit resolves to this
     * type.
     */
    @Override
    public Object newState() {
        return new State();
    }

    public static boolean confused(StandRuntime rt, class_1309 e) {
        // Confusion counts only while the stored tick is strictly after now. An entry expiring
        // exactly this tick already reads as not confused, even before tick() removes it.
        State s = (State) rt.st();
        Integer u = s.confused.get(e);
        return u != null && u > rt.now();
    }

    /** live hopping frogs */
    public static int frogs(StandRuntime rt) {
        // The count includes frogs whose view has been removed until the next frogTick drops them.
        State s = (State) rt.st();
        return s.frogs.size();
    }

    /** live bananas down */
    public static int bananas(StandRuntime rt) {
        State s = (State) rt.st();
        return s.bananas.size();
    }

    /** live folded doubles */
    public static int doubles(StandRuntime rt) {
        State s = (State) rt.st();
        return s.doubles.size();
    }

    /** a folded double's position, by index */
    public static class_243 doubleAt(StandRuntime rt, int i) {
        // Returns null for an index past the end or a double with no body, so callers can probe by
        // index without their own size check.
        State s = (State) rt.st();
        return i < s.doubles.size() && s.doubles.get(i).body != null
                ? s.doubles.get(i).body.method_19538() : null;
    }

    // ============ CONFUSION ============

    static void confuse(StandRuntime rt, class_1309 e, int ticks) {
        // Non-fighters, teammates and the user are never confused, so these paths pay no Paper.
        if (!BatchCUtil.fighter(e) || BatchCUtil.teammate(rt.p, e) || e == rt.p) return;
        State s = (State) rt.st();
        int now = rt.now();
        Integer cur = s.confused.get(e);
        // A new confusion is one with no entry or an entry already expired. Only that pays the 5
        // Paper, so refreshing someone still confused earns nothing.
        boolean fresh = cur == null || cur <= now;
        // The expiry only ever extends. For example, with now 100, an entry at 130 and 60 ticks,
        // until becomes max(130, 160) = 160, and no Paper is paid because 130 is still after 100.
        int until = Math.max(cur == null ? 0 : cur, now + ticks);
        s.confused.put(e, until);
        if (fresh) rt.addResource(5);
        // The tag shows the remaining ticks through secs(). tick() refreshes it every 10 ticks of
        // countdown.
        Tags.show(e, K_CONF, "CONFUSED " + BatchCUtil.secs(until - now), 0xFFF0F0F0, 15);
        // Only player targets get the cue, carrying the remaining duration and the user's entity
        // id.
        if (e instanceof class_3222 sp)
            BatchCUtil.cue(sp, 881, until - now, 0.0, 0.0, rt.p.method_5628());
        rt.level().method_14199(PAPER, e.method_23317(), e.method_23318() + 1.6, e.method_23321(), 10, 0.3, 0.3, 0.3, 0.02);
        rt.soundAt(e.method_19538(), class_3417.field_17481, 1f, 1.6f);
    }

    static void unconfuse(StandRuntime rt, class_1309 e) {
        // Clears only the visible tag and the player cue. Callers remove the map entry themselves,
        // before or after calling this.
        if (e == null) return;
        Tags.clear(e, K_CONF);
        if (e instanceof class_3222 sp)
            BatchCUtil.cue(sp, 881, 0.0, 0.0, 0.0, rt.p.method_5628());
    }

    /**
     * The misdirected blow: a confused fighter struck a double and the paper
     * cuts them back.
     */
    static void paperCut(StandRuntime rt, class_1309 by, class_243 from) {
        // Teammates and non-fighters take no cut, even when a double reports being struck by one.
        if (!BatchCUtil.fighter(by) || BatchCUtil.teammate(rt.p, by)) return;
        Hit h = Hit.of(rt.p, by, CUT_DMG).stun(6).flags(2176);
        // The hit's origin is the double's position rather than the user's, so the cut comes from
        // where the paper stood.
        h.origin = from;
        Combat.hit(h);
        rt.level().method_14199(class_2398.field_11227,
                by.method_23317(), by.method_23318() + 1.1, by.method_23321(), 1, 0, 0, 0, 0);
        if (by instanceof class_3222 sp) BatchCUtil.prompt(sp, 6, 30);
    }

    // ============ PAPER DOUBLE ============

    static BatchCUtil.Body fold(StandRuntime rt, class_243 at, float yaw, BatchCUtil.Struck listener) {
        // Shared by both kinds of double. It builds the body with the struck listener, dresses it
        // in the user's likeness, and stands it at the given yaw. The caller owns the result and
        // must track it so it can later be crumpled.
        BatchCUtil.Body b = BatchCUtil.body(rt, at, 895, 1f, false, listener);
        b.wearLikeness(rt.p);
        BatchCUtil.place(b, at, yaw);
        rt.level().method_14199(PAPER, at.field_1352, at.field_1351 + 1, at.field_1350, 16, 0.3, 0.6, 0.3, 0.02);
        return b;
    }

    /** fold one double near a spot, capped at 3 (the oldest crumples) */
    static boolean addDouble(StandRuntime rt, class_243 want, int life) {
        State s = (State) rt.st();
        // Snaps the wanted spot to a standable floor. When there is none, nothing is evicted and
        // false is returned, so callers can count successes.
        class_243 at = BatchCUtil.standAt(rt.level(), want);
        if (at == null) return false;
        // Evicts from the front, which is always the oldest since doubles are appended. For
        // example, with three live, a fourth crumples index 0 quietly first.
        while (s.doubles.size() >= MAX_DOUBLES)
            crumple(rt, s.doubles.remove(0), false);
        // A one-element holder lets the struck listener refer to the Double that is only built
        // after fold() returns.
        Double[] self = new Double[1];
        BatchCUtil.Body b = fold(rt, at, rt.p.method_36454(),
                (by, tags) -> doubleStruck(rt, self[0], by));
        self[0] = new Double(b, rt.now() + life);
        s.doubles.add(self[0]);
        Tags.show(b, K_DOUBLE, "PAPER DOUBLE", 0xFFF0F0F0, 20);
        return true;
    }

    /**
     * Runs when a double's body is struck. The contains check ignores a double already removed by
     * expiry, swap or redirection, so a later report cannot crumple it twice.
     */
    static void doubleStruck(StandRuntime rt, Double d, class_1309 by) {
        State s = (State) rt.st();
        if (d == null || !s.doubles.contains(d) || by == rt.p
                || BatchCUtil.teammate(rt.p, by)) return;
        // Removes the double before crumpling, so any re-entrant strike report fails the contains
        // check above.
        s.doubles.remove(d);
        // Confusion is read before any cut, so only a confused striker is cut back. An unconfused
        // striker simply destroys the double.
        boolean fooled = confused(rt, by);
        crumple(rt, d, true);
        // The cut's origin is the struck double's position, read from its body after crumpling.
        if (fooled) paperCut(rt, by, d.body.method_19538());
    }

    /**
     * Quiet crumples only remove the body and clear its tag. Loud ones also burst paper and play a
     * sound.
     */
    static void crumple(StandRuntime rt, Double d, boolean loud) {
        if (d == null) return;
        crumpleBody(rt, d.body, loud);
    }

    static void crumpleBody(StandRuntime rt, BatchCUtil.Body b, boolean loud) {
        if (b == null) return;
        // Effects and tag clearing are skipped for an already-removed body, but remove() is still
        // called either way.
        if (!b.method_31481()) {
            class_243 p = b.method_19538();
            if (loud) {
                rt.level().method_14199(PAPER, p.field_1352, p.field_1351 + 1, p.field_1350, 22, 0.3, 0.6, 0.3, 0.06);
                rt.soundAt(p, class_3417.field_17482, 1f, 0.8f);
            }
            Tags.clear(b, K_DOUBLE);
        }
        BatchCUtil.remove(b);
    }

    /**
     * Picks the live double closest to the point. Ties at or under the squared radius go to the
     * later one, since the test is <=.
     */
    static Double nearestDouble(State s, class_243 at, double within) {
        Double best = null;
        // Starts from the squared radius, so a double exactly at the limit still qualifies.
        double bd = within * within;
        for (Double d : s.doubles) {
            if (d.body == null || d.body.method_31481()) continue;
            double dd = d.body.method_19538().method_1025(at);
            if (dd <= bd) {
                bd = dd;
                best = d;
            }
        }
        return best;
    }

    // ============ TICK ============

    @Override
    public void tick(StandRuntime rt) {
        // Runs once per tick in a fixed order: frogs, then doubles, bananas, confusion expiry, and
        // finally the car.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        frogTick(rt, s, now);

        // the doubles: expire them, turn them toward the nearest fighter, refresh their tag
        Iterator<Double> it = s.doubles.iterator();
        while (it.hasNext()) {
            Double d = it.next();
            // A double ends when its body is gone, its time is up, it is in another world, or it
            // is more than 48 from the user. Leaving the area crumples them.
            if (d.body == null || d.body.method_31481() || now >= d.until
                    || d.body.method_37908() != level || d.body.method_5739(rt.p) > 48) {
                // Removed through the iterator, since crumple may fire callbacks and the list is
                // being walked.
                it.remove();
                // Loud only when the body still exists. A body removed elsewhere gets no burst or
                // sound.
                crumple(rt, d, d.body != null && !d.body.method_31481());
                continue;
            }
            // Turning every 5 ticks keeps the search for the nearest fighter off most ticks.
            if (now % 5 == 0) {
                // face the nearest fighter in reach
                class_1309 near = nearestEnemy(rt, d.body.method_19538(), 12);
                if (near != null) {
                    class_243 to = near.method_19538().method_1020(d.body.method_19538());
                    // The yaw comes from atan2(-x, z) of the offset to the target, the same
                    // convention the ultimate's ring uses.
                    BatchCUtil.place(d.body, d.body.method_19538(),
                            (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
                }
            }
            if (now % 10 == 0) Tags.show(d.body, K_DOUBLE, "PAPER DOUBLE", 0xFFF0F0F0, 15);
        }

        // bananas: arm, then the first to tread on one slips and is CONFUSED
        for (Banana b : new ArrayList<>(s.bananas)) {
            if (!s.bananas.contains(b)) continue;
            if (now >= b.until || b.view == null || b.view.method_31481()) {
                s.bananas.remove(b);
                BatchCUtil.removeFlier(b.view);
                continue;
            }
            // While arming, the banana grows from 0.4 toward full size. For example, 6 ticks
            // before armAt gives 0.4 + 0.6 * (1 - 6/12) = 0.7.
            if (now < b.armAt) {
                b.view.size(0.4f + 0.6f * (1f - (b.armAt - now) / (float) BANANA_ARM));
                continue;
            }
            class_1309 victim = null;
            for (class_1309 e : Hitbox.sphere(level, rt.p,
                    b.pos.method_1031(0, 0.5, 0), 1.6)) {
                if (!BatchCUtil.fighter(e) || BatchCUtil.teammate(rt.p, e)) continue;
                double dx = e.method_23317() - b.pos.field_1352, dz = e.method_23321() - b.pos.field_1350;
                // Trips only someone within 0.8 horizontally of the banana and less than 1.0 above
                // or below it. The first such fighter found wins.
                if (dx * dx + dz * dz <= 0.8 * 0.8 && Math.abs(e.method_23318() - b.pos.field_1351) < 1.0) {
                    victim = e;
                    break;
                }
                // A fighter within 2.5 horizontally, compared as 6.25, gets a rustle every 20
                // ticks. Fighters checked after the victim are skipped by the break.
                if (now % 20 == 0 && dx * dx + dz * dz < 6.25)
                    rt.soundAt(b.pos, class_3417.field_17481, 0.4f, 1.9f);
            }
            if (victim != null) {
                // slip them the way they were MOVING: a still target skids
                // along facing, a runner keeps running
                class_243 slide = BatchCUtil.speedOf(victim) > 0.02 ? victim.method_18798() : victim.method_5720();
                Hit h = Hit.of(rt.p, victim, 1.5f).stun(14).push(0.4, 0.45)
                        .dir(new class_243(slide.field_1352, 0, slide.field_1350)).flags(2048).slot(Slot.SPECIAL_2);
                h.origin = b.pos;
                // Confusion follows only a hit that landed. The banana is spent even if the hit
                // fails.
                if (Combat.hit(BatchCUtil.safe(h))) confuse(rt, victim, CONF_BANANA);
                level.method_14199(PAPER, b.pos.field_1352, b.pos.field_1351 + 0.2, b.pos.field_1350, 14, 0.3, 0.1, 0.3, 0.05);
                rt.soundAt(b.pos, class_3417.field_15095, 1f, 1.5f);
                Tags.show(victim, K_BANANA, "SLIPPED", 0xFFFFC94A, 20);
                s.bananas.remove(b);
                BatchCUtil.removeFlier(b.view);
            }
        }

        // confusion expiry, the countdown tag and the paper mote
        Iterator<Map.Entry<class_1309, Integer>> ci = s.confused.entrySet().iterator();
        while (ci.hasNext()) {
            Map.Entry<class_1309, Integer> en = ci.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            // Entries go when expired, when the entity is dead, or when it was removed. unconfuse
            // clears the visible side for each.
            if (left <= 0 || !e.method_5805() || e.method_31481()) {
                ci.remove();
                unconfuse(rt, e);
                continue;
            }
            // Refreshes the countdown tag every 10 ticks of remaining time, matching the 15-tick
            // tag life so it does not lapse between refreshes.
            if (left % 10 == 0)
                Tags.show(e, K_CONF, "CONFUSED " + BatchCUtil.secs(left), 0xFFF0F0F0, 15);
            if (now % 8 == 0)
                level.method_14199(PAPER, e.method_23317(), e.method_23318() + 2.1, e.method_23321(), 1, 0.25, 0.05, 0.25, 0);
        }

        // the origami car rides along under you
        if (s.car != null) {
            // The car is dropped once its 9 ticks pass or its projectile is gone. Otherwise it is
            // re-placed just under the user and turned to their flat look.
            if (now >= s.carUntil || s.car.method_31481()) {
                BatchCUtil.removeFlier(s.car);
                s.car = null;
            } else {
                BatchCUtil.moveFlier(s.car, rt.p.method_19538().method_1031(0, 0.05, 0));
                s.car.method_36456((float) Math.toDegrees(Math.atan2(rt.flatLook().field_1352, rt.flatLook().field_1350)));
            }
        }
    }

    static class_1309 nearestEnemy(StandRuntime rt, class_243 at, double r) {
        // Returns the closest fighter that is not a teammate, strictly inside r, or null. The
        // frogs and the doubles' facing both use it.
        class_1309 best = null;
        double bd = r * r;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, r)) {
            if (!BatchCUtil.fighter(e) || BatchCUtil.teammate(rt.p, e)) continue;
            double d = e.method_19538().method_1025(at);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /** the frogs hop: short arcs toward the nearest fighter, biting whoever they touch */
    static void frogTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Walks a copy so frogs can be removed while looping. The contains check skips any already
        // removed.
        for (Frog f : new ArrayList<>(s.frogs)) {
            if (!s.frogs.contains(f)) continue;
            int age = now - f.born;
            // Expired or vanished frogs are dropped. The fold puff plays only if the view still
            // exists.
            if (age >= FROG_LIFE || f.view == null || f.view.method_31481()) {
                s.frogs.remove(f);
                if (f.view != null && !f.view.method_31481())
                    level.method_14199(PAPER_GREEN, f.pos.field_1352, f.pos.field_1351 + 0.2, f.pos.field_1350, 6, 0.15, 0.1, 0.15, 0.01);
                BatchCUtil.removeFlier(f.view);
                continue;
            }
            // Each hop spans FROG_HOP ticks, and phase 0 plans the next one from the frog's
            // current spot.
            int phase = age % FROG_HOP;
            if (phase == 0) {
                // plan this hop: toward the nearest fighter in sight, else on along the last hop
                class_243 dir = f.to.method_1020(f.from);
                class_1309 near = nearestEnemy(rt, f.pos, 7);
                if (near != null && Hitbox.los(level, f.pos.method_1031(0, 0.3, 0),
                        near.method_19538().method_1031(0, 0.5, 0), rt.p))
                    dir = near.method_19538().method_1020(f.pos);
                dir = new class_243(dir.field_1352, 0, dir.field_1350);
                // A near-zero flat heading falls back to the user's flat look, so normalising
                // never divides by zero.
                if (dir.method_1027() < 1e-4) dir = rt.flatLook();
                dir = dir.method_1029();
                // The hop length is the distance to the target, clamped to 0.4..1.7. For example,
                // a target 1.0 away gives a 1.0 hop so the frog lands on them, and with no target
                // it is the full 1.7.
                double len = near != null ? Math.min(1.7, Math.max(0.4, near.method_19538().method_1022(f.pos))) : 1.7;
                class_243 want = f.pos.method_1019(dir.method_1021(len));
                class_243 wall = BatchCUtil.wall(rt, f.pos.method_1031(0, 0.3, 0), want.method_1031(0, 0.3, 0));
                // A wall shortens the hop to 0.3 short of it. For example, a wall 1.0 away gives a
                // 0.7 hop, and one closer than 0.3 gives zero.
                if (wall != null)
                    want = f.pos.method_1019(dir.method_1021(Math.max(0, wall.method_1022(f.pos.method_1031(0, 0.3, 0)) - 0.3)));
                class_243 floor = BatchCUtil.standAt(level, want.method_1031(0, 0.6, 0));
                f.from = f.pos;
                // With no standable floor at the landing spot, the frog hops in place.
                f.to = floor == null ? f.pos : floor;
                f.view.method_36456((float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350)));
                // The first plan, at age 0, makes no sound, so frogs spawn silently.
                if (age > 0) rt.soundAt(f.pos, class_3417.field_37318, 0.5f, 1.7f);
            }
            // The hop is spread over the phase ticks with k from 1/8 to 1, so the frog reaches
            // `to` on the last phase.
            float k = (phase + 1) / (float) FROG_HOP;
            class_243 prev = f.pos;
            class_243 flat = f.from.method_35590(f.to, k);
            f.pos = flat;
            // The arc is sin(k*pi)*0.7, peaking at 0.7 when k = 0.5 (phase 3) and back to zero on
            // landing. It only lifts the view and sweep, not pos.
            double arc = Math.sin(k * Math.PI) * 0.7;
            BatchCUtil.moveFlier(f.view, flat.method_1031(0, 0.1 + arc, 0));
            // Sweeps from the previous to the new point so fast hops cannot skip over someone
            // between ticks.
            class_1309 e = BatchCUtil.sweep(rt, prev.method_1031(0, 0.4, 0),
                    flat.method_1031(0, 0.4 + arc, 0), 0.55, null);
            if (e != null && BatchCUtil.fighter(e)) {
                Hit h = Hit.of(rt.p, e, 1.0f).stun(4).flags(2050);
                h.origin = prev;
                h.via = f.view;
                // Only a landed bite confuses, but the frog is spent on any contact with a
                // fighter.
                if (Combat.hit(h)) confuse(rt, e, CONF_FROG);
                level.method_14199(PAPER_GREEN, flat.field_1352, flat.field_1351 + 0.4, flat.field_1350, 10, 0.2, 0.2, 0.2, 0.03);
                s.frogs.remove(f);
                BatchCUtil.removeFlier(f.view);
            }
        }
    }

    // ============ BEATS ============

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying this flag are ignored entirely: no Paper and no confusion.
        if (hit.has(4096)) return;
        // every blow that lands pays 3 Paper back
        if (!hit.has(64)) rt.addResource(3);
        // Only the cicada projectile confuses through this hook. A blocked cicada hit still pays
        // Paper above but confuses no one.
        if (hit.via instanceof StandProjectileEntity sp)
            if ("pmk_cicada".equals(sp.visual()) && !hit.blocked)
                confuse(rt, hit.target, CONF_CICADA);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 a = hit.attacker;

        // the misdirection: a confused fighter's blow lands on the nearest
        // double within reach instead of you
        if (a != null && a != rt.p && confused(rt, a) && !hit.has(64)
                && !hit.has(4096) && !hit.has(32)) {
            // The double is searched around the user, not the attacker, within DOUBLE_TAKE.
            Double d = nearestDouble(s, rt.p.method_19538(), DOUBLE_TAKE);
            if (d != null) {
                s.doubles.remove(d);
                class_243 at = d.body.method_19538();
                crumple(rt, d, true);
                // The cut only reaches an attacker within 4 of the user, so a distant confused
                // attacker loses the blow but takes no damage.
                if (a.method_5739(rt.p) < 4) paperCut(rt, a, at);
                // they see through it at once
                s.confused.remove(a);
                unconfuse(rt, a);
                BatchCUtil.prompt(rt.p, 5, 30);
                // The only path that returns true. It happens after a double has absorbed the
                // blow.
                return true;
            }
        }

        // the palm window: the next BLOW is halved + a double (+ a one-shot CONFUSE)
        if (rt.action instanceof PaperPalm && now < s.palmUntil && !hit.has(32)
                && !hit.has(64) && !hit.has(4096)) {
            // Closing the window first makes it one-shot. Setting the action's flag tells
            // PaperPalm.tick it connected, so it skips the whiff recovery.
            s.palmUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_17481, 1.2f, 0.7f);
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 5) {
                // Confusion and the extra double are deferred by a tick, and the aliveness check
                // runs again then.
                rt.schedule(1, () -> {
                    if (!a.method_5805()) return;
                    confuse(rt, a, CONF_PALM);
                    // The side vector is the flat look turned a quarter turn, so the double folds
                    // 1.6 beside the user and counts toward the three-double cap.
                    class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
                    addDouble(rt, rt.p.method_19538().method_1019(side.method_1021(1.6)), DOUBLE_LIFE);
                });
            }
        }
        return false;
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        return s.doubles.size();
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 means at least one double exists, and PaperDoubles reads it to relabel itself Swap
        // at zero cost. Bit 2 means a still-confused entity is within 24 of the user.
        int f = 0;
        if (!s.doubles.isEmpty()) f |= 1;
        int now = rt.now();
        for (Map.Entry<class_1309, Integer> en : s.confused.entrySet())
            if (en.getValue() > now && en.getKey().method_5739(rt.p) < 24) {
                f |= 2;
                break;
            }
        return f;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Putting the stand away removes frogs, bananas and doubles. Confusion entries, the
        // ultimate's ring and the car are left to their own expiry here.
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // put away: frogs fold flat in a puff of paper, bananas vanish, doubles crumple
        for (Frog f : s.frogs) {
            if (f.view != null && !f.view.method_31481())
                level.method_14199(PAPER_GREEN, f.pos.field_1352, f.pos.field_1351 + 0.2, f.pos.field_1350, 6, 0.15, 0.1, 0.15, 0.01);
            BatchCUtil.removeFlier(f.view);
        }
        s.frogs.clear();
        for (Banana b : s.bananas) BatchCUtil.removeFlier(b.view);
        s.bananas.clear();
        for (Double d : s.doubles) crumple(rt, d, true);
        s.doubles.clear();
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Full teardown. The null check covers a runtime whose state was never created.
        State s = (State) rt.st();
        if (s == null) return;
        // everything this kit put in the world goes at once, quietly
        for (Frog f : s.frogs) BatchCUtil.removeFlier(f.view);
        s.frogs.clear();
        for (Double d : s.doubles) crumple(rt, d, false);
        s.doubles.clear();
        for (BatchCUtil.Body b : s.ring) crumpleBody(rt, b, false);
        s.ring.clear();
        for (Banana b : s.bananas) BatchCUtil.removeFlier(b.view);
        s.bananas.clear();
        // Clears each confused entity's tag and cue before the map is emptied, so no CONFUSED
        // display outlives the kit.
        for (class_1309 e : s.confused.keySet()) unconfuse(rt, e);
        s.confused.clear();
        BatchCUtil.removeFlier(s.car);
        s.car = null;
        s.palmUntil = 0;
    }

    // ============ MOVES ============

    static final class PaperDarts extends ChainJab {
        /**
         * Three chained strikes, each fired as its own projectile rather than a melee hitbox.
         */
        PaperDarts() {
            super("Paper Darts", 3, 5,
                    Strike.of(0.6f).stun(2).push(0.0),
                    Strike.of(0.7f).stun(2).push(0.0),
                    Strike.of(0.9f).stun(5).push(0.25));
            info("3 paper darts flicked straight ahead (about 11 blocks): 0.6 / 0.7 / 0.9 dmg, 2 / 2 / 5 stun; the first two never push");
            anims(new int[]{8, 8}, 8);
            chainCooldown = 26;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The index of the strike in the chain comes from the action data's count, set by the
            // ChainJab base.
            int i = d.count;
            int s = rt.actionSlot.ordinal();
            int w = rt.kit.ticks(rt, windup);
            boolean last = i == hits.length - 1;
            // The projectile fires on the single windup tick. Range is its life times its speed: 7
            // ticks at 1.6 is about 11 blocks.
            if (t == w) {
                Strike k = hits[i];
                StandProjectileEntity p = Shots.projectile(rt, "pmk_dart", k.damage, k.stun);
                p.push = k.push;
                p.life = 7;   // a flick's reach - about 11 blocks, then it drops
                class_243 look = rt.look();
                class_243 from = rt.p.method_33571().method_1019(look.method_1021(0.6)).method_1031(0, -0.18, 0);
                Shots.fire(rt, p, from, look, 1.6);
                rt.sound(class_3417.field_17481, 0.6f, 1.9f + i * 0.05f);
                // Records the next chain step and when it happened, so a follow-up press can
                // continue the chain.
                rt.chain[s] = i + 1;
                rt.chainAt[s] = rt.now();
                // The last strike resets the chain, applies lastRecovery plus the 26-tick chain
                // cooldown, and reports the chain as finished.
                if (last) {
                    rt.chain[s] = 0;
                    if (chainCooldown > 0) rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, lastRecovery + Math.max(0, chainCooldown)));
                    rt.kit.onChainFinished(rt, false);
                }
            }
            // Holds the action until the windup tick plus recovery, using the longer lastRecovery
            // after the final dart.
            return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
        }
    }

    static final class OrigamiCicada extends Move {
        OrigamiCicada() {
            // The number passed here is the move's cooldown, as with every move in this kit.
            super("Origami Cicada", 90);
            stamina = 8;
            info = "8-tick fold, then a paper cicada flies at the one you face (turns a little toward them, about 27 blocks): 3.0 dmg, 8 stun, and they're CONFUSED for 2.5 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(8);
            rt.sound(class_3417.field_17481, 1f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Paper particles at the hand on even ticks of the 8-tick fold.
            if (t < 8 && t % 2 == 0) {
                class_243 hand = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.9)).method_1031(0, 1.2, 0);
                rt.level().method_14199(PAPER, hand.field_1352, hand.field_1351, hand.field_1350, 2, 0.08, 0.08, 0.08, 0);
            }
            if (t == 8) {
                rt.anim(8);
                StandProjectileEntity p = Shots.projectile(rt, "pmk_cicada", 3.0f, 8);
                p.push = 0.6;
                p.life = 30;
                // Homes on a target found within 18 and 25, turning at most 3 degrees a tick, so
                // it only bends gently toward them. The move text gives its reach as 30 ticks at
                // 0.9, about 27 blocks.
                p.homing = BatchCUtil.findTarget(rt, 18, 25);
                p.homingDegPerTick = 3f;
                class_243 look = rt.look();
                Shots.fire(rt, p, rt.p.method_33571().method_1019(look.method_1021(0.7)).method_1031(0, -0.2, 0), look, 0.9);
                rt.sound(class_3417.field_20612, 1f, 2f);
            }
            // The action lasts 16 ticks, 8 of fold and 8 after the throw. Confusion is applied
            // later, in onDealtHit, when the cicada lands.
            return t < 16;
        }
    }

    static final class OrigamiFrogs extends Move {
        OrigamiFrogs() {
            super("Origami Frogs", 70);
            stamina = 6;
            resourceCost = FROG_COST;
            info = "15 Paper. 6-tick fold: " + FROGS + " paper frogs hop out where you face (a hop every " + FROG_HOP + " ticks, 1.7 blocks), "
                    + "each hopping at the nearest enemy within 7, for 4 s. A frog that touches someone: 1 dmg and CONFUSED for 3 s - "
                    + "a confused fighter sees every paper double as you. Putting your stand away folds your frogs, bananas and doubles flat";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refuses up front without enough Paper. tick re-checks by spending, since Paper may
            // change during the fold.
            if (rt.resource < FROG_COST) {
                rt.deny("Needs " + (int) FROG_COST + " Paper");
                BatchCUtil.refuse(rt, Slot.SIGNATURE, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(6);
            rt.sound(class_3417.field_17481, 1f, 1.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // The spend happens at release. If it fails the action ends with no frogs.
                if (!rt.spendResource(FROG_COST)) return false;
                State s = (State) rt.st();
                class_243 f = rt.flatLook();
                for (int i = 0; i < FROGS; i++) {
                    // Spreads the three frogs at -22, 0 and +22 degrees around the flat look, each
                    // 1.0 out from the user.
                    class_243 dir = Shots.spread(f, (i - 1) * 22, 0);
                    dir = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
                    class_243 want = rt.p.method_19538().method_1019(dir.method_1021(1.0));
                    class_243 at = BatchCUtil.standAt(rt.level(), want.method_1031(0, 0.5, 0));
                    // Without floor at the wanted spot, the frog spawns at the user's feet.
                    if (at == null) at = rt.p.method_19538();
                    StandProjectileEntity v = BatchCUtil.flier(rt, "pmk_frog", at.method_1031(0, 0.1, 0), 1f);
                    v.method_36456((float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350)));
                    Frog fr = new Frog(v, at, rt.now());
                    // The tiny offset along the spread direction gives the first hop a from-to
                    // heading, so it can continue outward without a target.
                    fr.to = at.method_1019(dir.method_1021(0.01));
                    s.frogs.add(fr);
                }
                rt.anim(11);
                rt.soundAt(rt.p.method_19538(), class_3417.field_37313, 0.8f, 1.6f);
            }
            // The action lasts 10 ticks. The frogs live on in State, driven by frogTick.
            return t < 10;
        }
    }

    static final class PaperDoubles extends Move {
        PaperDoubles() {
            super("Paper Doubles", 110);
            stamina = 6;
            resourceCost = DOUBLE_COST;
            info = "20 Paper: two paper doubles of you fold up 2 blocks to your left and right for 10 s (" + MAX_DOUBLES + " at most). Any blow crumples one. "
                    + "To someone CONFUSED they look exactly like you: their next blow on you lands on a double within " + DOUBLE_TAKE
                    + " of you instead (it tears, and they see through it: CONFUSED ends), and a double struck by someone confused cuts them (" + CUT_DMG
                    + " dmg; a blow it takes for you cuts them if they're within 4). R again while doubles are out: "
                    + "swap places with the one nearest your aim (in sight, 20 blocks) - it's spent";
        }

        /**
         * Runs on a repeat press. With no doubles it returns false, and otherwise it always
         * returns true, even when no swap happens.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            // the swap: you and the double nearest your AIM trade places - the
            // double crumples where you stood, you arrive where it stood; spent.
            State s = (State) rt.st();
            if (s.doubles.isEmpty()) return false;
            Double best = null;
            // Picks the double whose centre is the smallest angle from the look, under 75 degrees,
            // within 20 and in line of sight.
            double bestAng = 75.0;
            class_243 eye = rt.p.method_33571();
            for (Double d : s.doubles) {
                if (d.body == null || d.body.method_31481()) continue;
                if (d.body.method_5739(rt.p) > 20.0f) continue;
                class_243 c = d.body.method_19538().method_1031(0, 1.0, 0);
                if (!Hitbox.los(rt.level(), eye, c, rt.p)) continue;
                class_243 to = c.method_1020(eye).method_1029();
                // The dot product is clamped to [-1, 1] before acos, so rounding cannot give NaN.
                // For example, a dot of 0.966 gives about 15 degrees.
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1026(rt.look())))));
                if (ang < bestAng) {
                    bestAng = ang;
                    best = d;
                }
            }
            if (best == null) {
                rt.deny("No double in sight to swap with");
                return true;
            }
            // Both positions are read before the crumple, so the user arrives where the double
            // stood and the burst plays where the user was.
            class_243 mine = rt.p.method_19538();
            class_243 theirs = best.body.method_19538();
            s.doubles.remove(best);
            crumple(rt, best, true);
            BatchCUtil.teleport(rt.p, theirs);
            rt.level().method_14199(PAPER, mine.field_1352, mine.field_1351 + 1, mine.field_1350, 24, 0.3, 0.6, 0.3, 0.05);
            rt.soundAt(mine, class_3417.field_17481, 1.2f, 0.6f);
            rt.soundAt(theirs, class_3417.field_14941, 1f, 1.5f);
            BatchCUtil.prompt(rt.p, 7, 24);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < DOUBLE_COST) {
                rt.deny("Needs " + (int) DOUBLE_COST + " Paper");
                BatchCUtil.refuse(rt, Slot.SPECIAL_1, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The side vector is the flat look turned a quarter turn. The loop tries -2 and +2
            // along it, one double each side.
            class_243 f = rt.flatLook();
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            int made = 0;
            for (int sgn = -1; sgn <= 1; sgn += 2)
                if (addDouble(rt, rt.p.method_19538().method_1019(side.method_1021(2.0 * sgn)), DOUBLE_LIFE)) made++;
            // If neither side has floor, no Paper is spent and only a 20-tick cooldown applies.
            if (made == 0) {
                rt.deny("No room for a double here");
                BatchCUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            // Paper is spent once even when only one of the two doubles fits.
            rt.spendResource(DOUBLE_COST);
            rt.anim(7);
            rt.sound(class_3417.field_17481, 1f, 1f);
            // Returns false because the move finishes within start.
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // Follows hud bit 1 from hudFlags: while doubles are out, the slot reads Swap and
            // costs nothing.
            return (hudFlags & 1) != 0 ? "Swap" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 1) != 0 ? 0 : DOUBLE_COST;
        }

        @Override
        public String costText() {
            return "20 (Swap: 0)";
        }
    }

    static final class OrigamiBanana extends Move {
        OrigamiBanana() {
            super("Origami Banana", 60);
            stamina = 4;
            resourceCost = BANANA_COST;
            info = "10 Paper: a paper banana on the floor where you aim (within 8, never right under someone), unfolded after " + BANANA_ARM
                    + " ticks, for 15 s (" + MAX_BANANAS + " at most). Whoever steps on it slips: 1.5 dmg, 14 stun and CONFUSED for 3 s. It rustles when someone walks close";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < BANANA_COST) {
                rt.deny("Needs " + (int) BANANA_COST + " Paper");
                BatchCUtil.refuse(rt, Slot.SPECIAL_2, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Aims at a floor point within 8 of the user, with 2.5 as the second limit.
            class_243 at = BatchCUtil.aimFloor(rt, 8, 2.5);
            // not where someone stands - nudge it back toward you
            class_243 me = rt.p.method_19538();
            // Steps the spot 0.5 back toward the user, at most 8 times, while someone stands on
            // it. It stops once under 0.6 from the user.
            for (int i = 0; i < 8 && occupied(rt, at); i++) {
                class_243 back = me.method_1020(at);
                if (back.method_37267() < 0.6) break;
                at = BatchCUtil.floor(rt, at.method_1019(new class_243(back.field_1352, 0, back.field_1350)
                        .method_1029().method_1021(0.5)));
            }
            // If the spot is still taken, the banana goes 1.2 behind the user instead. That spot
            // is not re-checked.
            if (occupied(rt, at)) at = BatchCUtil.floor(rt, me.method_1019(rt.flatLook().method_1021(-1.2)));
            rt.spendResource(BANANA_COST);
            while (s.bananas.size() >= MAX_BANANAS) BatchCUtil.removeFlier(s.bananas.remove(0).view);
            StandProjectileEntity v = BatchCUtil.flier(rt, "pmk_banana", at.method_1031(0, 0.02, 0), 0.4f);
            v.method_36456(rt.p.method_36454() + 90);
            // armAt and until are both fixed here, so the banana lives BANANA_ARM + BANANA_LIFE
            // ticks in all.
            s.bananas.add(new Banana(v, at, rt.now() + BANANA_ARM, rt.now() + BANANA_ARM + BANANA_LIFE));
            rt.anim(8);
            rt.level().method_14199(PAPER, at.field_1352, at.field_1351 + 0.1, at.field_1350, 6, 0.15, 0.05, 0.15, 0);
            rt.soundAt(at, class_3417.field_17481, 0.8f, 1.4f);
            return false;
        }

        /**
         * Counts anyone within 1.2 horizontally, compared as 1.44, as occupying the spot, except
         * sand figures. Unlike the trigger, it ignores team and fighter status.
         */
        static boolean occupied(StandRuntime rt, class_243 at) {
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 1.6)) {
                if (e instanceof SandFigureEntity) continue;
                double dx = e.method_23317() - at.field_1352, dz = e.method_23321() - at.field_1350;
                if (dx * dx + dz * dz < 1.44) return true;
            }
            return false;
        }
    }

    static final class PaperPalm extends Move {
        PaperPalm() {
            super("Paper Palm", 110);
            info = "10-tick window: the next hit (not grabs, ultimates or damage over time) is halved; an attacker within 5 is CONFUSED for 2.5 s and a paper double folds up beside you (it counts toward the " + MAX_DOUBLES + "). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).palmUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_17481, 1f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Paper particles every third tick of the window, 1.3 in front of the user.
            if (t <= 10 && t % 3 == 0) {
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3));
                rt.level().method_14199(PAPER, c.field_1352, c.field_1351 + 1, c.field_1350, 4, 0.3, 0.4, 0.3, 0.01);
            }
            // A whiff, with no hit caught by tick 11, costs 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // A caught hit keeps the action running until tick 14. Otherwise it ends after tick
            // 10.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).palmUntil = 0;
        }
    }

    static final class OrigamiCar extends Move {
        OrigamiCar() {
            super("Origami Car", 80);
            stamina = 10;
            info = "Unfold a paper car and drive about 6 blocks where you're looking, along the ground";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Replaces any existing car, so only one is ever tracked.
            BatchCUtil.removeFlier(s.car);
            s.car = BatchCUtil.flier(rt, "pmk_car", rt.p.method_19538().method_1031(0, 0.05, 0), 1f);
            // The car lives 9 ticks. tick() keeps it under the user for that time, while the
            // motion carries them.
            s.carUntil = rt.now() + 9;
            rt.motion(1, class_243.field_1353, 0.9, 7);
            rt.anim(20);
            rt.sound(class_3417.field_17481, 1f, 0.8f);
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(PAPER, at.field_1352, at.field_1351 + 0.2, at.field_1350, 8, 0.4, 0.1, 0.4, 0.02);
            // The move finishes in start, and the car and motion carry on without an action.
            return false;
        }
    }

    static final class SameFace extends Move {
        SameFace() {
            super("Same Face", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Paper. On the one you face within 10: five paper doubles of you fold up in a ring 3 blocks around them ("
                    + ULT_WINDUP + " ticks, SAME FACE over them; a blow crumples one), then all five rush in for " + RUSH_TICKS
                    + " ticks: each that reaches them deals 1.5 and leaves them CONFUSED for 6 s. "
                    + "7.5 max. Nobody there: no Paper spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Paper");
                BatchCUtil.refuse(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Targets the one faced within 10 and 35. With no one found, no Paper is spent, and it
            // applies a 100-tick short cooldown and 10 recovery.
            ActionData d = ActionData.reset(rt);
            d.target = BatchCUtil.findTarget(rt, 10.0, 35);
            if (d.target == null) {
                rt.deny("Nobody in front to fool");
                BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.recover(10);
                return false;
            }
            State s = (State) rt.st();
            class_1309 e = d.target;
            for (int i = 0; i < RING; i++) {
                // Spaces the five doubles 72 degrees apart at radius 3.2 around the target, with
                // the whole ring rotated by now * 0.1.
                double a = i * Math.PI * 2 / RING + rt.now() * 0.1;
                class_243 want = e.method_19538().method_1031(Math.cos(a) * 3.2, 0.5, Math.sin(a) * 3.2);
                class_243 at = BatchCUtil.standAt(rt.level(), want);
                // Spots with no floor are skipped, so the ring can hold fewer than five.
                if (at == null) continue;
                class_243 to = e.method_19538().method_1020(at);
                BatchCUtil.Body[] self = new BatchCUtil.Body[1];
                // The holder array lets this double's struck listener remove exactly this body.
                // The remove check stops it being crumpled twice.
                self[0] = fold(rt, at, (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)),
                        (by, tags) -> {
                            // a blow crumples THIS one
                            if (by != rt.p && !BatchCUtil.teammate(rt.p, by)
                                    && s.ring.remove(self[0]))
                                crumpleBody(rt, self[0], true);
                        });
                s.ring.add(self[0]);
            }
            Tags.show(e, K_SAME, "SAME FACE!", 0xFFF0F0F0, ULT_WINDUP + 2);
            BatchCUtil.showOthers(rt.p, K_SAME, "PAPER MOON KING", 0xFFFFC94A, ULT_WINDUP + 2);
            rt.anim(7);
            rt.windup(ULT_WINDUP);
            rt.sound(class_3417.field_17481, 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_1309 e = d.target;
            class_3218 level = rt.level();
            // During the windup, moon particles rise over each surviving double every other tick.
            if (t < ULT_WINDUP) {
                if (t % 2 == 0) for (BatchCUtil.Body b : s.ring)
                    if (!b.method_31481())
                        level.method_14199(MOON, b.method_23317(), b.method_23318() + 1.9, b.method_23321(), 1, 0.1, 0.1, 0.1, 0);
                return true;
            }
            if (t == ULT_WINDUP) {
                // Paper is spent only here, after the windup. A dead target or an empty ring ends
                // the move unpaid, with the same 100-tick short cooldown.
                if (!BatchCUtil.live(e) || s.ring.isEmpty() || !rt.spendResource(ULT_COST)) {
                    BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    rt.recover(10);
                    return false;
                }
                rt.anim(11);
                rt.soundAt(e.method_19538(), class_3417.field_14545, 1.2f, 1.4f);
            }
            // The rush covers ticks 13 through 26, and only while the target is alive.
            if (t > ULT_WINDUP && t <= ULT_WINDUP + RUSH_TICKS && BatchCUtil.live(e)) {
                // every double surges toward the target; any that reaches
                // them hits and confuses
                class_243 goal = e.method_19538();
                // Walks a copy of the ring so doubles can be removed mid-loop. The contains check
                // skips any already removed.
                for (BatchCUtil.Body b : new ArrayList<>(s.ring)) {
                    if (!s.ring.contains(b)) continue;
                    if (b.method_31481()) {
                        s.ring.remove(b);
                        continue;
                    }
                    class_243 to = goal.method_1020(b.method_19538());
                    double len = to.method_37267();
                    // A double within 0.9 that is less than 2.0 apart vertically hits the target.
                    // For example, five doubles that all reach deal 5 * 1.5 = 7.5.
                    if (len < 0.9 && Math.abs(to.field_1351) < 2.0) {
                        Hit h = Hit.of(rt.p, e, 1.5f).stun(8).flags(2112);
                        h.origin = b.method_19538();
                        // Only a landed hit confuses, for 120 ticks. The double is spent either
                        // way.
                        if (Combat.hit(h)) confuse(rt, e, CONF_ULT);
                        s.ring.remove(b);
                        crumpleBody(rt, b, true);
                        continue;
                    }
                    // Steps at most 0.5 a tick horizontally, never overshooting, then snaps to
                    // floor when there is any.
                    class_243 step = new class_243(to.field_1352, 0, to.field_1350)
                            .method_1029().method_1021(Math.min(len, 0.5));
                    class_243 next = b.method_19538().method_1019(step);
                    class_243 floor = BatchCUtil.standAt(level, next.method_1031(0, 0.6, 0));
                    BatchCUtil.place(b, floor == null ? next : floor,
                            (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
                }
            }
            // At tick 26 the remaining doubles crumple, and the action lingers until tick 30.
            if (t >= ULT_WINDUP + RUSH_TICKS) {
                for (BatchCUtil.Body b : s.ring) crumpleBody(rt, b, true);
                s.ring.clear();
                return t < ULT_WINDUP + RUSH_TICKS + 4;
            }
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            for (BatchCUtil.Body b : s.ring) crumpleBody(rt, b, true);
            s.ring.clear();
            ActionData d = ActionData.of(rt);
            if (d.target != null) Tags.clear(d.target, K_SAME);
            BatchCUtil.clearOthers(rt.p, K_SAME);
        }
    }

    // ============ NPC ============

    static boolean targetConfused(Ctx c) {
        // Shared by the playbook conditions to test the bot's current target against the confusion
        // map.
        return c.target != null && confused(c.rt, c.target);
    }

    @Override
    public Playbook playbook() {
        // Cicada and frogs are offered only while the target is not confused. The ultimate waits
        // for confusion or target health under 0.5.
        return new Playbook("Zoner and trickster: send frogs hopping at them so they're CONFUSED, fold doubles beside you so their blows land on paper, "
                + "flick darts from range, bananas where they'll walk, and Same Face when they're confused or hurt")
                .range(6.0).keepAway(3.5).mobility(0.7f)
                .opt(Opt.tap(Slot.JAB).range(0.0, 10.0).lead(1.6).weight(3))
                .opt(Opt.tap(Slot.HEAVY).range(3.0, 14.0).lead(0.9).weight(4).when(c -> !targetConfused(c)))
                .opt(Opt.tap(Slot.SIGNATURE).range(2.0, 9.0).feet().weight(6).when(c -> !targetConfused(c) && c.meter() >= FROG_COST))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0.0, 12.0).weight(5).setup().when(c -> ((State) c.st()).doubles.isEmpty()
                        && c.meter() >= DOUBLE_COST && (targetConfused(c) || c.dist < 6)))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(0.0, 3.5).away().weight(3).when(c -> c.closing()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 9.0).weight(10).when(c -> c.meter() >= ULT_COST && (targetConfused(c) || c.targetHp() < 0.5f)))
                .custom(c -> {
                    // Custom rules run alongside the options. A true return means one of them
                    // acted this tick.
                    State s = (State) c.st();
                    // they're closing in from mid range: put a banana in their path
                    if (s.bananas.size() < MAX_BANANAS && c.ready(Slot.SPECIAL_2) && c.meter() >= 20.0f
                            && c.dist > 3 && c.dist < 9 && c.closing()) {
                        // Drops the banana at a point 0.4 of the way from the target toward the
                        // bot, in the path of a target that is closing.
                        c.tapAt(Slot.SPECIAL_2, c.target.method_19538().method_35590(c.me.method_19538(), 0.4));
                        return true;
                    }
                    // hit recently with them close and a double out away from them: swap to it
                    if (!s.doubles.isEmpty() && c.dist < 2.5 && c.sinceWeWereHit() < 20)
                        for (Double d : s.doubles)
                            if (d.body != null && !d.body.method_31481()
                                    && d.body.method_5739(c.target) > 4) {
                                c.lookAt(d.body.method_19538().method_1031(0, 1, 0));
                                c.followUp(Slot.SPECIAL_1);
                                return true;
                            }
                    return false;
                });
    }
}
