/*
 * Implements a stand kit whose ranged moves aim at remembered sound positions instead of live
 * positions. Each kit tick refills Water and runs a hearing pass. For every foe within 48 blocks,
 * that pass records the place and tick of its last noise. The tick then advances any running
 * Footstep Hunter and Water Ball. Those moves only set fields in the per-user State (hunt anchor
 * and aim, ball point), and the kit tick carries both effects on after the move has ended. Sand
 * Scatter and Water Veil force foes to count as heard for a while, and onRemove undoes effects and
 * clears the state.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

/**
 * Part 3 - a blind sound hunter. Foes that move, jump, sprint, start a move or get hurt
 * are heard; Geb remembers the last heard position of each foe nearby, and its ranged
 * moves (Footstep Hunter, Water Ball Barrage) aim at those positions. Silent foes can be
 * made findable with Sand Scatter. Melee is weak and short.
 */
public class Geb extends StandKit {

    /**
     * Sand-block particle, shared by the Footstep Hunter's trail and the Sand Scatter cone.
     */
    static final class_2388 SAND = new class_2388(class_2398.field_11217,
            class_2246.field_10102.method_9564());
    /** How many ticks a heard sound counts as fresh. */
    static final int FRESH = 6;
    /**
     * Ticks of bubbling between the hunter's arrival and its eruption, and also the delay before
     * the stand's remote position is released after an eruption.
     */
    static final int ERUPT_TELL = 8;

    /** Sound memory of one foe. */
    static final class Heard {
        /**
         * last is the position seen on the previous hearing pass and is used to measure one-tick
         * movement; pos is the position at the last noise and stays put while the foe is silent.
         */
        class_243 last, pos;
        /**
         * at is the tick of the last noise, starting far in the past; forcedUntil is the tick
         * before which the foe counts as noisy whatever it does.
         */
        int at = -1000, forcedUntil;
    }

    /**
     * Per-user state from newState, read through rt.st() by both the kit tick and the moves, so
     * the moves and the tick loop communicate only through these fields.
     */
    static final class State {
        /**
         * Keyed by entity id, and pruned every tick to the entities found by that tick's hearing
         * pass.
         */
        final Map<Integer, Heard> heard = new HashMap<>();
        class_243 huntPos;              // hunter's current anchor (null = absent)
        class_1309 huntTarget;          // foe it is following (null = fixed aim)
        class_243 huntAim;              // last known sounding place of the target / ground point
        /**
         * huntUntil is the tick deadline of the hunter's travel; eruptAt is 0 while the hunter
         * travels, and otherwise the tick on which it erupts.
         */
        int huntUntil, eruptAt;
        class_243 ballAt;               // ground point under the water ball
        /**
         * ballStart is the tick the ball was placed, used to derive its age; ballVolleys counts
         * volleys fired, from 0 to 5.
         */
        int ballStart, ballVolleys;
        /**
         * Set by Water Veil's start, and zeroed either by the first absorbed hit or when the move
         * ends.
         */
        int veilUntil;                  // Water Veil window
        /**
         * Highlighting in the kit tick runs only while now is below this value.
         */
        int listenUntil;
        final Set<class_1309> marked = new HashSet<>();   // entities given effects, cleared on remove
    }

    /**
     * Sets the display data and binds one move to each slot; the moves' own behaviour lives in the
     * nested classes below.
     */
    public Geb() {
        super("geb", "Geb");
        rig = RigFamily.OBJECT;
        grounded = true;
        modelScale = 1.2f;
        palette = new int[]{0x2E86C9, 0x0E3B66, 0x9FE8FF, 0xE6FBFF};
        resourceName = "Water";
        resourceColor = 0xFF3A8EE6;
        resourceHow = "Water refills 2.5/s (3.75/s in water or rain), +5/s more while you Listen, and +6 when Geb's water lands a hit. Pressure Cut 15, Footstep Hunter 25, Water Ball 50.";
        role = "Blind sniper / sound hunter";
        canonStats = "CBABDD";
        user = "N'Doul";
        part = 3;
        plan = "Make them move, listen for the footsteps, and strike from 20+ blocks with a hand that comes up out of the ground - anyone who stands still or sneaks is invisible to you until you throw sand on them.";
        set(Slot.JAB, new ChainJab("Water Lash", 3, 5,
                Strike.of(1.0f).reach(3.6).radius(0.5).stun(5).push(0.4).sound(class_3417.field_14810, 1.4f),
                Strike.of(1.3f).reach(3.6).radius(0.5).stun(7).push(0.8).sound(class_3417.field_14810, 1.1f))
                .info("2 water lashes (3.6 blocks): 1.0 / 1.3 dmg - the blind man is weak up close"));
        set(Slot.HEAVY, new PressureCut());
        set(Slot.SIGNATURE, new FootstepHunter());
        set(Slot.DEFENSIVE, new WaterVeil());
        set(Slot.SPECIAL_1, new SandScatter());
        set(Slot.SPECIAL_2, new Listen());
        set(Slot.MOBILITY, new Riptide());
        set(Slot.ULTIMATE, new WaterBall());
    }

    /**
     * Each runtime gets its own State, which every method here reads back by casting rt.st().
     */
    @Override public Object newState() { return new State(); }

    /**
     * Starting at 60 Water lets the 50-cost Water Ball be used at once.
     */
    @Override public float startResource() { return 60; }

    /**
     * True only when the AI's current target has a sound memory no more than 6 ticks old.
     */
    static boolean heardNow(Ctx c) { return c.target != null && freshlyHeard(c.rt, c.target); }
    /**
     * A non-null hunt anchor means a Footstep Hunter is still travelling or bubbling.
     */
    static boolean hunting(Ctx c) { return ((State) c.st()).huntPos != null; }

    /**
     * Builds the AI's option list; the conditions read the kit's hearing state, so the hunter and
     * ball are only chosen for targets that are currently heard.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Snipe from 14-22 blocks: send the Footstep Hunter at their ripples, "
                + "Sand Scatter anyone who goes silent, Pressure Cut them while they're launched or stuck, "
                + "veil the hits that reach you, plant the cane to Listen (and draw Water) when they're far "
                + "and the meter is low, and Water Ball them while they're still making noise")
                .range(17).keepAway(9).mobility(0.45f)
                // HUNT: a heard foe, while the hunter isn't already out
                .opt(Opt.tap(Slot.SIGNATURE).range(5, 27).noLos().weight(5).when(c -> heardNow(c) && !hunting(c)))
                // RE-BLIND: a foe that has gone silent gets sand thrown on it
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 8.5).weight(5).when(c -> !heardNow(c)))
                // Pressure Cut on a stunned, locked or freshly launched foe
                .opt(Opt.tap(Slot.HEAVY).range(3, 13.5).weight(6)
                        .when(c -> c.targetStunned() || c.targetLockedFor(9)
                                || (c.targetAirborne() && c.sinceWeHit() < 10)))
                // Pressure Cut on a busy or standing foe, keeping Water in reserve
                .opt(Opt.tap(Slot.HEAVY).range(3, 13.5).weight(2).keep(25)
                        .when(c -> c.targetBusy() || c.targetVel().method_37267() < 0.05))
                .opt(Opt.tap(Slot.JAB).range(0, 3.6).weight(2).when(c -> c.dist <= 3.6 || c.closing()))
                .opt(Opt.tap(Slot.HEAVY).range(5, 13.5).weight(3).keep(25).when(c -> c.los))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.hold(Slot.SPECIAL_2, 40).range(13, 60).noLos().weight(3)
                        .when(c -> c.meter() < 30 && !c.threatened() && !c.closing() && c.sinceWeWereHit() > 40))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2, 8.5).weight(4).when(c -> c.closing() && c.ready(Slot.MOBILITY)))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 6).away().weight(4).when(c -> c.closing() || c.dist < 3.5))
                // FINISH: a heard, moving foe that is low, grouped, or when the meter is nearly full
                .opt(Opt.tap(Slot.ULTIMATE).range(3, 27).noLos().weight(9)
                        .when(c -> heardNow(c) && c.targetVel().method_37267() > 0.08
                                && (c.targetHp() < 0.6f || c.enemiesWithin(28) >= 2
                                        || c.meterFrac() > 0.9f)));
    }

    /** In water or rain: faster refill and a longer Riptide. */
    static boolean wet(StandRuntime rt) {
        // The same check sets both the refill rate in tick and Riptide's dash strength.
        return rt.p.method_5721();
    }

    /**
     * Water Ball volleys carry flags 66, which include bit 64, so they do not refill; Pressure Cut
     * (1026) and the hunter's eruption (1) do.
     */
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // hits without flag 64 refill Water
        if (!hit.has(64)) rt.addResource(6);
    }

    /**
     * Exposed while a hunt is out and its anchor is more than 6 blocks from the user, measured in
     * full 3D distance; with no hunt it returns false.
     */
    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        return s.huntPos != null && s.huntPos.method_1022(rt.p.method_19538()) > 6;
    }

    // ---- hearing ----

    static boolean freshlyHeard(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Heard h = s.heard.get(e.method_5628());
        // Fresh means heard within 6 ticks: a noise at tick 100 counts through tick 106 and not at
        // 107.
        return h != null && h.pos != null && rt.now() - h.at <= 6;
    }

    /** Loudest memory (most recent heard footstep) among foes within range. */
    static class_1309 loudest(StandRuntime rt, double range, int maxAge) {
        State s = (State) rt.st();
        class_1309 best = null;
        int bestAt = -1;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            Heard h = s.heard.get(e.method_5628());
            if (h == null || h.pos == null || rt.now() - h.at > maxAge) continue;
            if (h.at > bestAt) {
                bestAt = h.at;
                best = e;
            }
        }
        return best;
    }

    /**
     * Forces a foe to count as heard for the given ticks and records its current position at once.
     * Math.max keeps a longer earlier mark from being shortened, so Sand Scatter's 100 ticks never
     * cuts a Veil's 120.
     */
    static void markHeard(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        Heard h = s.heard.computeIfAbsent(e.method_5628(), k -> new Heard());
        h.forcedUntil = Math.max(h.forcedUntil, rt.now() + ticks);
        h.pos = e.method_19538();
        h.at = rt.now();
    }

    // ---- tick ----

    @Override
    public void tick(StandRuntime rt) {
        // Order matters: hearing runs before the hunter and ball tick, so they follow positions
        // heard on this same tick.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // 0.125 per tick is 2.5 per second, and 0.1875 is 3.75 per second.
        rt.addResource(wet(rt) ? 0.1875f : 0.125f);   // 2.5 / 3.75 per second

        // drop dead or removed entities from the marked set
        if (now % 200 == 0) {
            // Pruned only every 200 ticks, so the set can briefly hold dead entities; onRemove
            // checks liveness again before touching them.
            s.marked.removeIf(e -> e == null || !e.method_5805() || e.method_31481());
        }

        // ---- passive hearing pass: the Geb never switches off ----
        List<class_1309> around = Hitbox.sphere(level, rt.p, rt.p.method_19538(), 48);
        // Ids found this tick; after the loop, any memory not in this set is dropped.
        Set<Integer> seen = new HashSet<>();
        for (class_1309 e : around) {
            seen.add(e.method_5628());
            Heard h = s.heard.computeIfAbsent(e.method_5628(), k -> new Heard());
            class_243 now3 = e.method_19538();
            boolean noisy = now < h.forcedUntil;   // Sand Scatter / Water Veil force "heard"
            if (h.last != null) {
                class_243 d = now3.method_1020(h.last);
                // Horizontal movement since the previous pass. For example, a shift of (0.05, 0,
                // 0.04) gives about 0.064, which is above 0.06, so the foe is noisy unless
                // sneaking.
                double flat = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
                if (flat > 0.06 && !e.method_5715()) noisy = true;        // walking without sneaking
                if (Math.abs(d.field_1351) > 0.2) noisy = true;           // jump or fall
            }
            if (e.method_5624()) noisy = true;                                              // sprinting
            if (e instanceof class_1657 pl) {
                StandRuntime ort = StandManager.get(pl);
                // Another stand user counts as noisy during the first 3 ticks of any move they
                // start.
                if (ort != null && ort.action != null && ort.actionT <= 3) noisy = true;    // just started a move
            }
            if (e.field_6235 > 0) noisy = true;                                              // recently hurt
            // Updated whether or not the foe was noisy, so the next pass measures a single tick of
            // movement; a new entry has no last and cannot be heard from movement on its first
            // tick.
            h.last = now3;
            if (noisy) {
                // Only noise moves pos, so a foe that goes still keeps the place where it was last
                // heard.
                h.pos = now3;
                h.at = now;
                if (now % 8 == 0) {
                    level.method_14199(class_2398.field_11244,
                            now3.field_1352, now3.field_1351 + 0.05, now3.field_1350, 3, 0.3, 0.0, 0.3, 0.01);
                }
            }
        }
        // A foe that leaves the 48-block sphere loses its memory, including any forced-heard
        // window.
        s.heard.keySet().removeIf(id -> !seen.contains(id));

        // Listen: anything heard recently stays highlighted while the cane is down
        if (now < s.listenUntil && now % 10 == 0) {
            List<class_1297> show = new ArrayList<>();
            for (class_1309 e : around) {
                // Every entity in around got an entry in the pass above, so the lookup cannot be
                // null; anything heard within the last 20 ticks is shown, and an entity never
                // heard keeps at = -1000 and is left out.
                if (freshlyHeard(rt, e) || now - s.heard.get(e.method_5628()).at <= 20) show.add(e);
            }
            Net.reveal(rt.p, show, 14);
            for (class_1297 e : show) {
                if (e instanceof class_1309 le) BatchFUtil.creditAs(rt, Slot.SPECIAL_2, le);
            }
        }

        // ---- the hunter's path ----
        if (s.huntPos != null) huntTick(rt, s);
        // ---- the water ball ----
        if (s.ballAt != null) ballTick(rt, s);
    }

    /**
     * Two phases driven by eruptAt. While it is 0, the anchor travels toward huntAim; once it is
     * set, the hunter bubbles in place until that tick and then erupts and clears the hunt.
     */
    private static void huntTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        int now = rt.now();
        if (s.eruptAt > 0) {
            class_243 p = s.huntPos;
            if (now < s.eruptAt) {   // bubbling
                // Eight points on a 1.2-block circle, rotating 0.4 radians per tick.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + now * 0.4;
                    level.method_14199(class_2398.field_11202, p.field_1352 + Math.cos(a) * 1.2, p.field_1351 + 0.1,
                            p.field_1350 + Math.sin(a) * 1.2, 2, 0, 0, 0, 0);
                }
                level.method_14199(class_2398.field_11241, p.field_1352, p.field_1351 + 0.2, p.field_1350, 3, 0.4, 0.05, 0.4, 0.0);
                if (now % 2 == 0) rt.soundAt(p, class_3417.field_15161, 1.0f, 1.2f);
                return;
            }
            // eruption
            level.method_14199(class_2398.field_11202, p.field_1352, p.field_1351 + 1, p.field_1350, 60, 0.4, 0.9, 0.4, 0.2);
            level.method_14199(class_2398.field_18306, p.field_1352, p.field_1351 + 2, p.field_1350, 20, 0.5, 0.5, 0.5, 0.0);
            rt.soundAt(p, class_3417.field_14876, 1.5f, 0.8f);
            if (rt.stand != null) rt.stand.setRemote(p.method_1031(0, 0.6, 0));
            // Every entity within 1.4 of a point 0.6 above the anchor is hit once, and the hit's
            // origin is set to the anchor.
            for (class_1309 e : Hitbox.sphere(level, rt.p, p.method_1031(0, 0.6, 0), 1.4)) {
                Hit h = Hit.of(rt.p, e, 3.5f).stun(10).push(0.3, 0.45).flags(1).slot(Slot.SIGNATURE);
                h.origin = p;
                Combat.hit(h);
            }
            // Clearing huntPos ends the hunt, which turns off both exposed and the HUD flag.
            s.eruptAt = 0;
            s.huntPos = null;
            s.huntTarget = null;
            // After the eruption, the stand's remote position is released, but only if no new hunt
            // has started in the meantime and claimed it.
            rt.schedule(ERUPT_TELL, () -> {
                if (rt.stand != null && ((State) rt.st()).huntPos == null) rt.stand.setRemote(null);
            });
            return;
        }
        // travelling
        if (s.huntTarget != null && s.huntTarget.method_5805() && freshlyHeard(rt, s.huntTarget)) {
            s.huntAim = s.heard.get(s.huntTarget.method_5628()).pos;
        }
        class_243 to = s.huntAim.method_1020(s.huntPos);
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        // Arrival (horizontal distance under 0.7) or the 80-tick deadline starts the bubbling; the
        // anchor does not move on this tick.
        if (flat.method_1033() < 0.7 || now >= s.huntUntil) {
            s.eruptAt = now + ERUPT_TELL;
            return;
        }
        // Capped so the step never overshoots. With 0.9 blocks left the step is 0.55, leaving
        // 0.35, which is below 0.7, so the next tick starts the eruption.
        class_243 step = flat.method_1029().method_1021(Math.min(0.55, flat.method_1033()));   // 0.55/tick = 11 blocks/s
        class_243 next = s.huntPos.method_1019(step);
        // find the surface under the next point
        class_243 ground = Hitbox.blockHit(level, next.method_1031(0, 1.5, 0), new class_243(0, -1, 0), 4.0, rt.p);
        s.huntPos = ground != null ? ground : next;
        class_243 p = s.huntPos;
        // sand trail + visible back
        level.method_14199(class_2398.field_11202, p.field_1352, p.field_1351 + 0.1, p.field_1350, 3, 0.2, 0.0, 0.2, 0.0);
        level.method_14199(SAND, p.field_1352, p.field_1351 + 0.1, p.field_1350, 1, 0.15, 0.0, 0.15, 0.0);
        if (now % 4 == 0) rt.soundAt(p, class_3417.field_15237, 0.8f, 1.6f);
        if (rt.stand != null) rt.stand.setRemote(p.method_1031(0, -1.1, 0));   // back breaking the surface
    }

    /**
     * The ball grows for its first 14 ticks and then fires at ages 14, 18, 22, 26 and 30; it
     * clears itself after the fifth volley.
     */
    private static void ballTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        int now = rt.now();
        // The ball sits 1.6 above the ground point it was placed on and does not follow any foe.
        class_243 c = s.ballAt.method_1031(0, 1.6, 0);
        int age = now - s.ballStart;
        if (age < 14) {   // growing
            // Radius grows from 0.4 at age 0 to 1.05 at age 13.
            double r = 0.4 + age * 0.05;
            level.method_14199(class_2398.field_11202, c.field_1352, c.field_1351, c.field_1350, 10, r, r, r, 0.0);
            level.method_14199(class_2398.field_11241, c.field_1352, c.field_1351, c.field_1350, 4, r, r, r, 0.0);
            if (age % 3 == 0) rt.soundAt(c, class_3417.field_14650, 1.2f, 1.0f);
            return;
        }
        // volleys every 4 ticks, 5 total
        if ((age - 14) % 4 == 0 && s.ballVolleys < 5) {
            s.ballVolleys++;
            rt.soundAt(c, class_3417.field_14753, 1.2f, 1.3f);
            for (int i = 0; i < 12; i++) {
                // Adding the volley count turns each ring of particles by one radian.
                double a = i * Math.PI / 6 + s.ballVolleys;
                level.method_14199(class_2398.field_11202, c.field_1352 + Math.cos(a) * 1.5, c.field_1351,
                        c.field_1350 + Math.sin(a) * 1.5, 2, 0, 0, 0, 0);
            }
            for (class_1309 e : Hitbox.sphere(level, rt.p, c, 8)) {
                // Foes inside the 8-block sphere are skipped unless there is line of sight from
                // the ball's centre.
                if (!Hitbox.los(level, c, e.method_33571(), rt.p)) continue;
                // Freshness is checked on every volley. Over 5 volleys a heard foe takes 4.25
                // damage with stun, and a silent one takes 2.0 with none.
                boolean aimed = freshlyHeard(rt, e);   // heard foes take more damage and are stunned
                Hit h = Hit.of(rt.p, e, aimed ? 0.85f : 0.4f).stun(aimed ? 6 : 0).flags(66).slot(Slot.ULTIMATE);
                h.origin = c;
                Combat.hit(h);
                class_243 tgt = e.method_19538().method_1031(0, 1, 0);   // a line of 5 particles to the foe
                for (int k = 1; k <= 5; k++) {
                    // Points at fractions 0.2 to 1.0 of the way from the ball to a point 1 above
                    // the foe.
                    class_243 p = c.method_35590(tgt, k / 5.0);
                    level.method_14199(class_2398.field_18306, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
                }
            }
        }
        // Clearing ballAt stops further ballTick calls from the kit tick.
        if (s.ballVolleys >= 5) {
            s.ballAt = null;
            level.method_14199(class_2398.field_11202, c.field_1352, c.field_1351, c.field_1350, 40, 0.8, 0.8, 0.8, 0.1);
        }
    }

    // ---- lifecycle ----

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        s.huntPos = null;
        s.huntTarget = null;
        s.eruptAt = 0;
        s.ballAt = null;
        s.heard.clear();
        s.listenUntil = 0;
        for (class_1309 e : s.marked) {
            if (e != null && e.method_5805()) {
                e.method_6016(class_1294.field_5912);
                e.method_6016(class_1294.field_5909);
            }
        }
        s.marked.clear();
        rt.status().kitRoot = false;
        if (rt.stand != null && rt.stand.isDetached()) rt.stand.setRemote(null);
    }

    /**
     * Clearing huntPos alone stops huntTick and makes both exposed and hudFlags report no hunt; a
     * ball already placed keeps firing.
     */
    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        s.huntPos = null;
        s.eruptAt = 0;   // the hunter is cancelled
    }

    // ---- incoming shields ----

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Applies only while Water Veil is the running action, the window is open, and the hit
        // lacks bit 64, so Water Ball-style hits pass through untouched.
        if (rt.action instanceof WaterVeil && rt.now() < s.veilUntil && !hit.has(64)) {
            // Closing the window means only the first qualifying hit is absorbed.
            s.veilUntil = 0;
            // Setting the flag tells WaterVeil.tick that the veil connected, so the whiff recovery
            // is skipped.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // Integer halving: a 9-tick stun becomes 4.
            hit.stun /= 2;
            hit.push = 0;
            hit.lift = 0;
            // The splash appears 0.9 blocks from the user toward the hit's origin, raised 1 block.
            class_243 m = rt.p.method_19538().method_1019(hit.origin.method_1020(rt.p.method_19538()).method_1029().method_1021(0.9))
                    .method_1031(0, 1, 0);
            rt.level().method_14199(class_2398.field_11202, m.field_1352, m.field_1351, m.field_1350, 30, 0.4, 0.5, 0.4, 0.1);
            rt.sound(class_3417.field_14810, 1.2f, 0.9f);
            class_1309 a = hit.attacker;
            if (a != null && a != rt.p) {
                // the attacker is WET: slowed, and heard for six seconds whatever they do
                a.method_6092(new class_1293(class_1294.field_5909, 30, 0));
                s.marked.add(a);
                // The attacker counts as heard for 120 ticks (6 s) even if it stands still.
                markHeard(rt, a, 120);
                rt.level().method_14199(class_2398.field_18306, a.method_23317(), a.method_23318() + 1.6,
                        a.method_23321(), 15, 0.3, 0.3, 0.3, 0.0);
            }
        }
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 is set while a hunt is out; FootstepHunter.label reads it to show its in-progress
        // text.
        State s = (State) rt.st();
        return s.huntPos != null ? 1 : 0;
    }

    /** Ground point where the user looks; when the ray misses, 3/4 of the range straight ahead. */
    static class_243 lookGround(StandRuntime rt, double range) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(range * 0.75))
                : r.method_17784();
        class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 6.0, rt.p);
        return ground != null ? ground : at;
    }

    // ---- moves ----

    /** Pressure Cut: a 14-block water cut after a 9-tick windup, 3.5 damage. */
    static final class PressureCut extends Move {
        PressureCut() {
            super("Pressure Cut", 85);
            resourceCost = 15;
            stamina = 8;
            info = "15 Water, 9-tick windup (a thin water line shows the aim): a 14-block "
                    + "high-pressure cut, 3.5 dmg, 9 stun, cuts strings and ropes";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refuses with a message below 15 Water, so start can spend the full amount without
            // checking.
            if (rt.resource < 15) {
                rt.deny("Needs 15 Water");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            rt.anim(3);
            rt.windup(9);
            rt.sound(class_3417.field_15126, 1, 1.4f);
            return true;
        }

        /**
         * The wall distance and aim are recomputed on every tick, so the preview line follows the
         * user's look during the windup.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 from = rt.origin();
            class_243 dir = rt.look();
            class_243 wall = Hitbox.blockHit(rt.level(), from, dir, 14, rt.p);
            double len = wall != null ? from.method_1022(wall) : 14;
            // The dotted preview is drawn on ticks 1, 3, 5 and 7, from 2 blocks out up to the wall
            // or 14 blocks.
            if (t < 9 && t % 2 == 1) {   // dotted line along the aim
                for (double d = 2; d < len; d += 1) {
                    class_243 p = from.method_1019(dir.method_1021(d));
                    rt.level().method_14199(class_2398.field_11232, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
                }
            }
            if (t == 9) {   // fire
                rt.anim(9);
                rt.sound(class_3417.field_14606.comp_349(), 1, 1.8f);
                for (double d = 1.5; d < len; d += 0.5) {   // the water line
                    class_243 p = from.method_1019(dir.method_1021(d));
                    rt.level().method_14199(class_2398.field_11202, p.field_1352, p.field_1351, p.field_1350,
                            2, 0.02, 0.02, 0.02, 0.0);
                }
                LineEntity.strikeAlong(rt.level(), from, from.method_1019(dir.method_1021(len)), 0.4,
                        rt.p, 1026);
                // The capsule runs only to the wall distance, so the cut does not pass through
                // blocks; each entity within 0.5 of the line is hit once.
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, dir, len, 0.5)) {
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(9).push(0.5).flags(1026);
                    h.origin = from;
                    Combat.hit(h);
                }
            }
            // The move lasts through tick 12, four ticks after firing.
            return t < 13;
        }
    }

    /** Footstep Hunter. */
    static final class FootstepHunter extends Move {
        FootstepHunter() {
            super("Footstep Hunter", 120);
            resourceCost = 25;
            info = "25 Water: Geb travels underground (0.55/tick, 4 s) to the foe heard "
                    + "most recently within 28, following each new footstep; on arrival, 8 "
                    + "ticks of bubbling, then a claw erupts (1.4 radius): 3.5 dmg, 10 stun "
                    + "and a hop into the air. Silent foes are hunted at their last sound. "
                    + "Nobody heard: where you look (16). You are Exposed while it is over 6 blocks out";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) {
                rt.deny("Needs 25 Water");
                return false;
            }
            return true;
        }

        /**
         * Only sets the hunt state and returns; huntTick in the kit tick moves the anchor at 0.55
         * per tick, so within the 80-tick limit it can cover at most 44 blocks.
         */
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(25);
            // Prefers the most recently heard foe within 28 blocks, with a memory of up to 60
            // ticks; the aim is that foe's last heard position, not where it stands now.
            class_1309 t = loudest(rt, 28, 60);
            s.huntTarget = t;
            s.huntAim = t != null ? s.heard.get(t.method_5628()).pos : lookGround(rt, 16);
            // starts 1.5 blocks in front of the user
            s.huntPos = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
            // Starting again while a hunt is out overwrites the running hunt, including its
            // deadline.
            s.huntUntil = rt.now() + 80;
            s.eruptAt = 0;
            rt.anim(7);
            rt.sound(class_3417.field_14810, 1, 0.7f);
            rt.particles(class_2398.field_11202, s.huntPos.method_1031(0, 0.1, 0), 20, 0.3, 0.05);
            return false;   // the hunter runs on from the kit tick
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Hunting..." : name;
        }
    }

    /** Water Veil. */
    static final class WaterVeil extends Move {
        WaterVeil() {
            super("Water Veil", 120);
            info = "12-tick window: the first non-ultimate hit (melee or shot) deals half, "
                    + "with no knockback; the attacker is soaked: Slowness I 1.5 s and heard "
                    + "for 6 s even if still. Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resetting the action data clears the flag that onIncoming sets, so every use begins
            // as a whiff.
            ActionData.reset(rt);
            ((State) rt.st()).veilUntil = rt.now() + 12;
            rt.anim(6);
            rt.sound(class_3417.field_14834, 1, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The spinning ring is drawn on ticks 0, 3, 6, 9 and 12.
            if (t % 3 == 0 && t <= 12) {   // veil spins around the user
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.3;
                    rt.level().method_14199(class_2398.field_11202, c.field_1352 + Math.cos(a) * 1.1, c.field_1351 + 0.3,
                            c.field_1350 + Math.sin(a) * 1.1, 1, 0, 0, 0, 0);
                }
            }
            // Tick 13 runs once after the window closes; if no hit was absorbed, the user gets 14
            // ticks of recovery.
            if (t == 13 && !d.flag) rt.recover(14);
            return t <= 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).veilUntil = 0;
        }
    }

    /** Sand Scatter. */
    static final class SandScatter extends Move {
        SandScatter() {
            super("Sand Scatter", 160);
            stamina = 6;
            info = "Fling sand in a 9-block, 100-degree cone: everyone it touches is heard "
                    + "for 5 s - even standing still or sneaking - and glows. Throw it at a "
                    + "rusher before you Riptide out, or at anyone who stops moving, so the "
                    + "Footstep Hunter and Water Ball can still find them";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.sound(class_3417.field_15074, 1.2f, 0.8f);
            class_243 f = rt.flatLook();
            class_243 base = rt.p.method_19538().method_1031(0, 0.6, 0);
            // Eleven directions, 10 degrees apart, from -50 to +50, each drawn at distances 2,
            // 3.5, 5, 6.5 and 8.
            for (int i = -5; i <= 5; i++) {
                class_243 d = shotSpread(f, i * 10);   // ±50 degrees
                for (double r = 2; r <= 9; r += 1.5) {
                    class_243 p = base.method_1019(d.method_1021(r));
                    rt.level().method_14199(SAND, p.field_1352, p.field_1351, p.field_1350, 1, 0.1, 0.1, 0.1, 0.0);
                }
            }
            // The hit test uses the same 9-block reach and 50-degree half-angle as the particle
            // fan. Each entity caught is forced heard and glowing for 100 ticks and is added to
            // marked.
            for (class_1309 e : Hitbox.arc(rt.level(), rt.p, base, f, 9, 50)) {
                markHeard(rt, e, 100);
                e.method_6092(new class_1293(class_1294.field_5912, 100, 0, false, false));
                StandRuntime.creditEffect(e);
                ((State) rt.st()).marked.add(e);
                rt.soundAt(e.method_19538(), class_3417.field_15221, 1, 1.2f);
            }
            return false;
        }
    }

    /**
     * Turns the direction by yaw only, passing 0 for the second angle.
     */
    static class_243 shotSpread(class_243 dir, double yawDeg) {
        return Shots.spread(dir, yawDeg, 0);
    }

    /** Listen. */
    static final class Listen extends Move {
        Listen() {
            super("Listen", 100);
            selfOnly = true;
            input = "hold";
            info = "Hold (up to 5 s, rooted): the cane draws water up as you listen "
                    + "(+5 Water/s on top of the normal refill) and every foe heard within "
                    + "48 blocks is outlined through walls; silent ones are not";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(16);
            rt.sound(class_3417.field_38070, 0.6f, 1.6f);
            ((State) rt.st()).listenUntil = rt.now() + 100;
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // The root is set again on every tick; end releases it.
            rt.status().kitRoot = true;
            rt.addResource(0.25f);   // +5/s on top of the base refill
            if (t % 10 == 0) {   // sound rings around the user
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6;
                    // Because rings are drawn only when t is a multiple of 10, t % 20 is either 0
                    // or 10, so the radius alternates between 1.5 and 2.5.
                    double r = 1.5 + (t % 20) * 0.1;
                    rt.level().method_14199(class_2398.field_11244, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.05,
                            c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
            // The release check starts after tick 3, so even a tap keeps Listen running for a few
            // ticks.
            if (t > 3 && !rt.isHeld(rt.actionSlot.key)) return false;
            // Stops at 100 ticks (5 s) or when listenUntil has passed, whichever comes first.
            return t < 100 && rt.now() < s.listenUntil;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;   // the root lifts when Listen ends
            ((State) rt.st()).listenUntil = 0;
        }
    }

    /** Riptide. */
    static final class Riptide extends Move {
        Riptide() {
            super("Riptide", 140);
            stamina = 10;
            info = "Dash 6 blocks on a water jet (9 in water or rain)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(20);
            // The strength is 1.5 when wet and 1.0 otherwise, which matches the 9 versus 6 blocks
            // in the description.
            rt.motion(1, class_243.field_1353, wet(rt) ? 1.5 : 1.0, 6);
            rt.sound(class_3417.field_14606.comp_349(), 0.8f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            rt.particles(class_2398.field_11202, rt.p.method_19538().method_1031(0, 0.1, 0), 4, 0.2, 0.0);
            return t < 6;
        }
    }

    /** Water Ball Barrage. */
    static final class WaterBall extends Move {
        WaterBall() {
            super("Water Ball Barrage", 800);
            resourceCost = 50;
            info = "50 Water: a water ball forms over the foe heard most recently within "
                    + "28 (else where you look, 16) for 14 ticks, then 5 volleys over 1 s: "
                    + "every foe within 8 takes 0.85 per volley if heard, 0.4 if silent";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) {
                rt.deny("Needs 50 Water");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(50);
            // Picks like the hunter but with a shorter memory of 40 ticks; the ball is placed on
            // the foe's last heard position and does not track it afterwards.
            class_1309 t = loudest(rt, 28, 40);
            s.ballAt = t != null ? s.heard.get(t.method_5628()).pos : lookGround(rt, 16);
            s.ballStart = rt.now();
            // ballStart is set to now so the ball's age starts at 0, and the 14-tick windup
            // matches the 14 ticks of growth in ballTick.
            s.ballVolleys = 0;
            rt.anim(7);
            rt.windup(14);
            rt.soundAt(s.ballAt, class_3417.field_19196, 2, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The move ends after the windup; the volleys are fired from the kit tick by ballTick.
            return t < 14;
        }
    }
}
