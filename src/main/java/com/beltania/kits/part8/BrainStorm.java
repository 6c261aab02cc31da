/*
 * Runs a stand kit that puts "units" on enemies, tracks them per target in Colony records, and
 * turns them into damage over time or burst damage. addSurface is the one path that adds units;
 * the hit hooks, toss bursts, floor patches, the crawl and the storm all call it. colonyTick then
 * moves skin units inside after BURROW_TICKS unless they are washed or brushed off, deals damage
 * for each unit inside, and fades them out. Cryoconite Holes turns the units inside into one hit.
 * All mutable data sits in the State object from newState, read through rt.st(). tick runs the
 * toss, crawl, storm, colony and slow updates in that order, and recall and onRemove take the
 * state apart.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Brain Storm - Urban Guerrilla. Colony: units grip the skin, wash off in water
 * or get brushed off under guard, and burrow in after two seconds.
 */
public class BrainStorm extends StandKit {

    /**
     * Particle options built from an RGB vector and a float, used for the trail and ring (purple),
     * guard brush-off (pink) and burrow and dig bursts (blood).
     */
    static final class_2390 PURPLE = new class_2390(new Vector3f(0.62f, 0.32f, 0.85f), 0.7f);
    static final class_2390 PINK = new class_2390(new Vector3f(0.95f, 0.48f, 0.78f), 0.6f);
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.6f, 0.05f, 0.08f), 0.8f);

    /**
     * Key for the crawl's slow; slowTick and onRemove pass the same id to BatchFUtil.unslow so the
     * same slow they added is taken off.
     */
    static final class_2960 CRAWL_SLOW = BatchFUtil.id("brain_storm_crawl");
    /**
     * Label keys for Tags.show and Tags.clear: K_COLONY is used by every colony message and
     * cleared when a colony record is dropped, and K_ULT is used only by the storm warning.
     */
    static final String K_COLONY = "bs_colony";
    static final String K_ULT = "bs_ult";
    /**
     * Model names passed to BatchFUtil.flier for the thrown cluster and the crawling carpet.
     */
    static final String CLUSTER = "bs_cluster";
    static final String CARPET = "bs_carpet";

    /**
     * Separate caps for skin and inside units; Colony resource is paid only for units that fit
     * under a cap, so extra units add nothing.
     */
    static final int MAX_SURFACE = 5;
    static final int MAX_INSIDE = 5;
    /**
     * BURROW_TICKS counts from Colony.firstAt; FADE_TICKS counts from Colony.lastFadeAt, which
     * each burrow and each fade resets.
     */
    static final int BURROW_TICKS = 40;
    static final int FADE_TICKS = 60;
    /**
     * Each cost is checked in canStart, but it is only taken in start, or at tick 6 for Cryoconite
     * Holes, so a failed spend still cancels the move.
     */
    static final float TOSS_COST = 10f;
    static final float CRAWL_COST = 15f;
    static final float HOLES_COST = 20f;
    static final float ULT_COST = 60f;

    /**
     * Both values scale with the inside count: HOLE_DMG once per Holes cast, DIG_DMG once per
     * 20-tick dot, so 5 inside gives 2.5 and 0.4.
     */
    static final float HOLE_DMG = 0.5f;
    static final float DIG_DMG = 0.08f;

    /**
     * Per-target infection record, created on the first addSurface call and removed by colonyTick
     * once both counts reach 0 or the target is out of reach.
     */
    static final class Colony {
        int surface;
        int inside;
        int firstAt;     // when the current surface batch first landed
        int lastFadeAt;  // last time one unit fell out / burrowed in
        /**
         * Tick of the last guard brush-off; it limits brushing to one unit per 10 ticks.
         */
        int lastBrush;
        /**
         * Tick of the last inside-damage hit; it spaces dot hits 20 ticks apart.
         */
        int lastDot;
        /**
         * Slot credited for dot damage, taken from rt.curSlot when a unit is added; colonyTick
         * uses JAB while it is null.
         */
        Slot src;
    }

    public BrainStorm() {
        super("brain_storm", "Brain Storm");
        rig = RigFamily.SWARM;
        swarmUnits = 8;
        palette = new int[]{0x9A4FD0, 0xF07AC0, 0x4A1F70, 0xFFB0E8};
        resourceName = "Colony";
        resourceColor = 0xFFC46AF0;
        extraName = "Burrowed in";
        resourceHow = "The Colony grows as it spreads: +2 for every unit that grips someone's skin, +3 for every unit that burrows in. A thrown cluster costs 10, the crawl 15, Cryoconite Holes 20, Brain Storm 60.";
        role = "Zoner / infection race";
        canonStats = "------";
        user = "Urban Guerrilla";
        part = 8;
        plan = "Coat them in units and keep them coated for two seconds so the units burrow in, then dig holes in them from inside - before they guard or step into water to brush it off.";

        set(Slot.JAB, new BurrSpray());
        set(Slot.HEAVY, new FeelerLance());
        set(Slot.SIGNATURE, new ColonyToss());
        set(Slot.SPECIAL_1, new CryoconiteHoles());
        set(Slot.SPECIAL_2, new CrawlMove());
        set(Slot.DEFENSIVE, new BacterialFilm());
        set(Slot.MOBILITY, new GroundSlip());
        set(Slot.ULTIMATE, new BrainStormUlt());
    }

    /**
     * One instance per runtime, made by newState and cast back from rt.st() everywhere. Crawl and
     * storm hold at most one each: a new crawl ends the old one first, and a new storm replaces
     * the old reference.
     */
    static final class State {
        final Map<class_1309, Colony> colonies = new HashMap<>();
        final List<Toss> tosses = new ArrayList<>();
        final List<Patch> patches = new ArrayList<>();
        Crawl crawl;
        Storm storm;
        int filmUntil;
        /** Tick a fully charged Feeler Lance fired; a melee hit landing on that
         *  tick drives the target's surface units in at once. */
        int lanceAt = -1;
        /**
         * slowed and slowUntil are kept in step: crawlTick adds to both, and slowTick and onRemove
         * remove from both.
         */
        final Set<class_1309> slowed = new HashSet<>();
        final Map<class_1309, Integer> slowUntil = new HashMap<>();
    }

    /**
     * A cluster in flight. tossTick moves pos by vel each tick, bends vel downward and counts life
     * down from its start value.
     */
    static final class Toss {
        final StandProjectileEntity model;
        class_243 pos, vel;
        int life;
        Toss(StandProjectileEntity model, class_243 pos, class_243 vel, int life) {
            this.model = model; this.pos = pos; this.vel = vel; this.life = life;
        }
    }

    /**
     * A floor patch; until is an absolute tick, and the patch is dropped once now reaches it.
     */
    static final class Patch {
        final class_243 at;
        final int until;
        Patch(class_243 at, int until) { this.at = at; this.until = until; }
    }

    /**
     * The single crawling carpet. head is the current floor point, dir is the flat aim and
     * travelled adds 0.6 per tick until it passes 14.
     */
    static final class Crawl {
        final StandProjectileEntity model;
        class_243 head, dir;
        double travelled;
        Crawl(StandProjectileEntity model, class_243 head, class_243 dir) {
            this.model = model; this.head = head; this.dir = dir;
        }
    }

    /**
     * The ultimate's cloud; stormTick works out its phase from now minus start alone.
     */
    static final class Storm {
        final class_243 at;
        final int start;
        Storm(class_243 at, int start) { this.at = at; this.start = start; }
    }

    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Reads the skin count without creating a record, so 0 means none or no record.
     */
    public static int surface(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Colony c = s.colonies.get(e);
        return c == null ? 0 : c.surface;
    }

    public static int inside(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Colony c = s.colonies.get(e);
        return c == null ? 0 : c.inside;
    }

    // ---- colonies -----------------------------------------------------------

    /** Grow a surface colony by n units: +2 colony each (capped at MAX_SURFACE). */
    static void addSurface(StandRuntime rt, class_1309 e, int n) {
        // Returns before any record is made when the stand is not summoned, the target is not a
        // fighter, is a teammate or is the user, or n is not positive.
        if (!rt.summoned || !BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e) || e == rt.p || n <= 0) {
            return;
        }
        State s = (State) rt.st();
        // The record is created before the water check, so a target in water can be left with an
        // empty record, and colonyTick's empty check drops it on the next pass.
        Colony c = s.colonies.computeIfAbsent(e, k -> new Colony());
        int now = rt.now();
        if (e.method_5721()) {
            /** Water brushes the units off before they can grip.            */
            Tags.show(e, K_COLONY, "WASHED OFF BY WATER", 0xFFF0F0F0, 15);
            return;
        }
        if (rt.curSlot != null) {
            c.src = rt.curSlot;
        }
        // Only units that fit are paid: with surface 4 and n 3, add is 1, so the resource gains 2
        // and surface becomes 5.
        int add = Math.min(n, MAX_SURFACE - c.surface);
        if (add > 0) {
            rt.addResource(2 * add);
        }
        // firstAt is set only when the skin batch was empty, so later units join the running
        // 2-second timer instead of restarting it.
        if (c.surface <= 0) {
            c.firstAt = now;
        }
        c.surface = Math.min(MAX_SURFACE, c.surface + n);
        // 0 stands for "never set"; burrow and the fade step overwrite it later.
        if (c.lastFadeAt == 0) {
            c.lastFadeAt = now;
        }
        rt.level().method_14199(PURPLE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                6 + 2 * n, 0.3, 0.5, 0.3, 0.01);
        show(rt, e, c);
    }

    /**
     * Moves every skin unit inside at once; the callers are colonyTick's timer, the full-charge
     * lance in onDealtHit and the storm's settle step.
     */
    static void burrow(StandRuntime rt, class_1309 e, Colony c) {
        if (c.surface <= 0) {
            return;
        }
        // Only units that fit are paid: with inside 3 and surface 4, in is 2, so the resource
        // gains 6 and inside is capped at 5.
        int in = Math.min(c.surface, MAX_INSIDE - c.inside);
        if (in > 0) {
            rt.addResource(3 * in);
        }
        c.inside = Math.min(MAX_INSIDE, c.inside + c.surface);
        c.surface = 0;
        // Restarts the fade timer, so the first unit drops out FADE_TICKS after the burrow, not
        // after an earlier one.
        c.lastFadeAt = rt.now();
        rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                10, 0.25, 0.4, 0.25, 0.02);
        rt.soundAt(e.method_19538(), class_3417.field_14786, 1f, 1.4f);
        Tags.show(e, K_COLONY, "BURROWED IN x" + c.inside, 0xFFFF5A5A, 20);
    }

    /**
     * Shows either a countdown to burrowing with the inside count, or the inside count alone once
     * the skin is clear, and mirrors both counts to BatchFUtil.screen.
     */
    static void show(StandRuntime rt, class_1309 e, Colony c) {
        String colony;
        int color;
        if (c.surface > 0) {
            // Time left is clamped at 0: with firstAt 100 and now 130, left is 10; at now 150 or
            // later it is 0.
            int left = Math.max(0, BURROW_TICKS - (rt.now() - c.firstAt));
            colony = "BRAIN STORM ON SKIN x" + c.surface + " - BURROWS IN " + BatchFUtil.secs(left)
                    + (c.inside > 0 ? " | x" + c.inside + " IN" : "");
            color = 0xFFC79CFF;
        } else {
            colony = "BRAIN STORM IN x" + c.inside;
            color = 0xFFFF5A5A;
        }
        Tags.show(e, K_COLONY, colony, color, 15);
        BatchFUtil.screen(e, 941, 15, c.surface, c.inside);
    }

    /** Per colony: wash-off, brush-off, auto-burrow and the inside damage over time. */
    static void colonyTick(StandRuntime rt, State s, int now) {
        int burrowed = 0;
        // Iterates over a copy of the keys because records are removed inside the loop.
        for (class_1309 e : new ArrayList<>(s.colonies.keySet())) {
            Colony c = s.colonies.get(e);
            if (c == null) {
                continue;
            }
            // Drops the record when the target is not live, is in another level or is farther than
            // 48; the label and screen are cleared only if method_31481 reports false.
            if (!BatchFUtil.live(e) || e.method_37908() != rt.level() || e.method_5739(rt.p) > 48.0F) {
                if (!e.method_31481()) {
                    Tags.clear(e, K_COLONY);
                    BatchFUtil.screen(e, 941, 0, 0.0, 0.0);
                }
                s.colonies.remove(e);
                continue;
            }

            if (c.surface > 0) {
                // This branch removes only skin units; units already inside stay and keep digging.
                if (e.method_5721()) {
                    /** Walking into water brushes its own units off.            */
                    c.surface = 0;
                    Tags.show(e, K_COLONY, "WASHED OFF BY WATER", 0xFFF0F0F0, 20);
                    rt.level().method_14199(class_2398.field_11202, e.method_23317(), e.method_23318() + 1.0,
                            e.method_23321(), 10, 0.3, 0.4, 0.3, 0.1);
                } else {
                    // Guarding is read from the target's own stand runtime, so a target with no
                    // runtime never brushes units off.
                    StandRuntime ort = StandManager.get(e);
                    /** Guarding brushes one unit off every 10 ticks.             */
                    if (ort != null && ort.guarding && now - c.lastBrush >= 10) {
                        c.lastBrush = now;
                        c.surface--;
                        rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 0.6, e.method_23321(),
                                4, 0.3, 0.2, 0.3, 0.05);
                        if (c.surface <= 0) {
                            Tags.show(e, K_COLONY, "BRUSHED OFF", 0xFFF0F0F0, 15);
                        }
                    } else if (!(ort != null && ort.guarding) && now - c.firstAt >= BURROW_TICKS) {
                        burrow(rt, e, c);
                        burrowed++;
                    }
                }
            }
            // lastDot starts at 0, so the first dot lands as soon as units are inside, then every
            // 20 ticks for DIG_DMG times the current count.
            if (c.inside > 0) {
                if (now - c.lastDot >= 20) {
                    c.lastDot = now;
                    Hit h = Hit.of(rt.p, e, DIG_DMG * c.inside).flags(6288)
                            .slot(c.src != null ? c.src : Slot.JAB);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                    rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.9, e.method_23321(),
                            2 + c.inside, 0.25, 0.35, 0.25, 0.01);
                }
                // One unit leaves every FADE_TICKS: 5 inside with no new burrows empty out over
                // 300 ticks.
                if (now - c.lastFadeAt >= FADE_TICKS) {
                    /** One unit drops out of the wound every 3s.                 */
                    c.lastFadeAt = now;
                    c.inside--;
                }
            }
            // An empty record is removed and its label and screen cleared, so counts never go
            // below 0 in a stored record.
            if (c.surface <= 0 && c.inside <= 0) {
                Tags.clear(e, K_COLONY);
                BatchFUtil.screen(e, 941, 0, 0.0, 0.0);
                s.colonies.remove(e);
                continue;
            }
            // The label is refreshed every 10 ticks with a 15-tick lifetime, so it stays up
            // between refreshes.
            if (now % 10 == 0) {
                show(rt, e, c);
            }
            if (now % 4 == 0 && c.surface > 0) {
                rt.level().method_14199(PURPLE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                        c.surface, 0.3, 0.5, 0.3, 0.0);
            }
        }
        // The user's prompt shows the total inside units across all targets, or is cleared when
        // that total is 0.
        if (now % 10 == 0) {
            /** Aggregate the total bored-in units into one HUD prompt.       */
            int in = 0;
            for (Colony c : s.colonies.values()) {
                in += c.inside;
            }
            if (in > 0) {
                BatchFUtil.prompt(rt.p, 2, 15, in);
            } else {
                BatchFUtil.clearPrompt(rt.p, 2);
            }
        }
    }

    /** A cluster bursts at `at`: one unit on everyone within 2 blocks except
     *   the direct target, and a patch on the floor below. */
    static void burst(StandRuntime rt, class_243 at, class_1309 direct) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        level.method_14199(PURPLE, at.field_1352, at.field_1351, at.field_1350, 30, 0.8, 0.4, 0.8, 0.05);
        level.method_14199(PINK, at.field_1352, at.field_1351, at.field_1350, 14, 0.6, 0.3, 0.6, 0.05);
        rt.soundAt(at, class_3417.field_14593, 1f, 1.3f);
        // The direct target is skipped because tossTick already gave it 2 units on a landed hit;
        // addSurface filters teammates again.
        for (class_1309 e : Hitbox.sphere(level, rt.p, at, 2.0)) {
            if (e != direct && !BatchFUtil.teammate(rt.p, e)) {
                addSurface(rt, e, 1);
            }
        }
        /** The patch lingers on the floor for 80 ticks.                      */
        class_243 floor = BatchFUtil.floor(rt, at);
        s.patches.add(new Patch(floor, rt.now() + 80));
    }

    // ---- moves --------------------------------------------------------------

    static final class BurrSpray extends ChainJab {
        BurrSpray() {
            // The three strikes add no units themselves; each one that lands gets a unit through
            // onDealtHit.
            super("Burr Spray", 3, 5,
                    Strike.of(0.9f).reach(3.0).stun(5).push(0.2).sound(class_3417.field_15084, 1.5f),
                    Strike.of(1.0f).reach(3.0).stun(6).push(0.2).sound(class_3417.field_15084, 1.4f),
                    Strike.of(1.2f).reach(3.0).stun(8).push(0.6).sound(class_3417.field_14593, 1.3f));
            info("3 flicks of units, 0.9 / 1.0 / 1.2 dmg, 3 reach: each one that lands puts a unit on their skin");
        }
    }

    /** A full charge marks the tick so the landing hit drives the surface
     *    units in at once. */
    static final class FeelerLance extends ChargedStrike {
        FeelerLance() {
            super("Feeler Lance", 80, 16,
                    Strike.of(2.6f).reach(3.4).stun(10).push(0.5).sound(class_3417.field_14593, 1.0f),
                    Strike.of(3.8f).reach(3.8).stun(14).push(1.0).sound(class_3417.field_14593, 0.7f));
            stamina = 10;
            info = "Hold up to 16 ticks: 2.6 to 3.8 dmg, 3.8 reach, a unit on their skin; a full charge drives every unit on their skin in at once";
        }

        /**
         * lanceAt is set before super.fire, so a hit that the fire lands on the same tick finds it
         * in onDealtHit and burrows the target's skin units.
         */
        @Override
        protected void fire(StandRuntime rt, ActionData d) {
            if (d.charge >= maxCharge) {
                State s = (State) rt.st();
                s.lanceAt = rt.now();
            }
            super.fire(rt, d);
        }
    }

    static final class ColonyToss extends Move {
        ColonyToss() {
            super("Colony Toss", 70);
            stamina = 6;
            resourceCost = TOSS_COST;
            info = "10 Colony. A cluster of units lobbed in a shallow arc (about 14 blocks on the flat): 1.1 dmg and 2 units on whoever it hits (guarded: no units); it bursts, putting a unit on anyone within 2 blocks, and leaves a crawling patch on the floor for 4 s that puts a unit a second on anyone standing in it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < TOSS_COST) {
                rt.deny("Needs 10 Colony");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // From here on the flight happens in tossTick, which reads the Toss stored in State.
            if (!rt.spendResource(TOSS_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // Spawns the cluster 0.8 along the look from the eye and 0.2 lower.
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0);
            // With a level aim the vertical speed runs 0.08, 0.055, 0.03 and so on, dropping 0.025
            // per tick, while the cluster covers 0.9 horizontally per tick.
            class_243 vel = rt.look().method_1021(0.9).method_1031(0, 0.08, 0);
            StandProjectileEntity m = BatchFUtil.flier(rt, CLUSTER, from, 1f);
            // life 22: tossTick moves the cluster 21 times and bursts it at the 22nd point unless
            // a body or wall stops it first.
            s.tosses.add(new Toss(m, from, vel, 22));
            rt.anim(8);
            rt.sound(class_3417.field_14786, 1f, 1.6f);
            rt.recover(6);
            return false;
        }
    }

    static final class CryoconiteHoles extends Move {
        CryoconiteHoles() {
            super("Cryoconite Holes", 140);
            stamina = 6;
            resourceCost = HOLES_COST;
            info = "20 Colony. Units on the skin bore in 2 s after the first one gripped (5 at most each way); once in, they dig for 0.08 a second each (damage over time) and the body pushes one out every 3 s. 6-tick wind-up: everyone within 16 blocks with units burrowed in takes 0.5 dmg per unit (2.5 at 5), 8 stun, through guard (the count is on their label the whole time); the units are spent. Nobody has any in: no Colony spent, 1 s cooldown. Recalling your stand calls every unit back";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < HOLES_COST) {
                rt.deny("Needs 20 Colony");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(6);
            rt.sound(class_3417.field_14786, 1f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Everything happens on tick 6, after the 6-tick wind-up. The Colony is spent only
            // here, so the resource is checked again at fire time.
            if (t == 6) {
                State s = (State) rt.st();
                List<class_1309> hit = new ArrayList<>();
                for (Map.Entry<class_1309, Colony> en : s.colonies.entrySet()) {
                    if (en.getValue().inside <= 0) {
                        continue;
                    }
                    // Only targets with units inside and within 16 of the user count; skin units
                    // play no part.
                    if (en.getKey().method_5739(rt.p) <= 16f) {
                        hit.add(en.getKey());
                    }
                }
                // With no target, or when the spend fails, nothing is taken and the slot gets a
                // 20-tick cooldown instead of its full one.
                if (hit.isEmpty() || !rt.spendResource(HOLES_COST)) {
                    rt.deny("Nothing has burrowed in yet");
                    BatchFUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    rt.recover(6);
                    return false;
                }
                for (class_1309 e : hit) {
                    Colony c = s.colonies.get(e);
                    if (c == null || c.inside <= 0) {
                        continue;
                    }
                    // Damage scales with the inside count: 5 inside gives 2.5 and 2 inside gives
                    // 1.0.
                    float dmg = HOLE_DMG * c.inside;
                    Hit h = Hit.of(rt.p, e, dmg)
                            .stun(8).flags(2064);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                    rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                            10 + 4 * c.inside, 0.3, 0.5, 0.3, 0.08);
                    rt.level().method_14199(class_2398.field_11209, e.method_23317(), e.method_23318() + 1.0,
                            e.method_23321(), c.inside, 0.3, 0.3, 0.3, 0.1);
                    rt.soundAt(e.method_19538(), class_3417.field_14673, 1.2f, 0.8f);
                    Tags.show(e, K_COLONY, String.format(Locale.ROOT, "CRYOCONITE HOLES %.1f", dmg),
                            0xFFFF5A5A, 24);
                    // The inside units are used up; colonyTick removes the record if the skin is
                    // empty too.
                    c.inside = 0;
                }
                rt.recover(8);
            }
            // Keeps the move running through tick 13, the recovery after the strike.
            return t < 14;
        }
    }

    static final class CrawlMove extends Move {
        CrawlMove() {
            super("Crawl", 120);
            stamina = 6;
            resourceCost = CRAWL_COST;
            info = "15 Colony. A carpet of units crawls 14 blocks along the floor the way you aim (0.6 blocks a tick); the first one standing on it takes 1.5 dmg, 3 units on the skin and is 20% slower for 2 s. Jump it and it passes under you. One at a time";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < CRAWL_COST) {
                rt.deny("Needs 15 Colony");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(CRAWL_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // Any carpet already moving is removed first, which keeps it to one at a time.
            endCrawl(rt);
            class_243 start = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8));
            // The floor is searched from 0.6 above the point 0.8 ahead of the user; when none is
            // found, the user's own position is used.
            class_243 ground = BatchFUtil.standAt(rt.level(), start.method_1031(0, 0.6, 0));
            if (ground == null) {
                ground = rt.p.method_19538();
            }
            StandProjectileEntity m = BatchFUtil.flier(rt, CARPET, ground.method_1031(0, 0.05, 0), 1f);
            m.method_36456(rt.p.method_36454());
            // The carpet keeps the flat look direction it started with; crawlTick never turns it.
            s.crawl = new Crawl(m, ground, rt.flatLook());
            rt.anim(11);
            rt.sound(class_3417.field_15084, 1.2f, 0.8f);
            return false;
        }
    }

    /**
     * Removes the carpet model and forgets the crawl; does nothing when no crawl is active.
     */
    static void endCrawl(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.crawl == null) {
            return;
        }
        BatchFUtil.removeFlier(s.crawl.model);
        s.crawl = null;
    }

    static final class BacterialFilm extends Move {
        BacterialFilm() {
            super("Colony Film", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; a melee attacker within 4.5 touched the film and gets 2 units on their skin. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the action's flag so that only a hit reduced during this use counts.
            ActionData.reset(rt);
            State s = (State) rt.st();
            // The window lasts 10 ticks; onIncoming checks it and also needs this move to be the
            // current action.
            s.filmUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14786, 0.8f, 1.8f);
            class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6));
            rt.level().method_14199(PURPLE, f.field_1352, f.field_1351 + 1, f.field_1350, 10, 0.4, 0.5, 0.4, 0.01);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // If no hit was reduced by tick 11, the move adds 14 recovery.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Without a reduced hit the move runs through tick 10 (then 11 adds the recovery);
            // with one it runs through tick 12.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Clears the window on every exit, interrupted or not, so it can never outlast the
            // move.
            s.filmUntil = 0;
        }
    }

    static final class GroundSlip extends Move {
        GroundSlip() {
            super("Ground Slip", 70);
            stamina = 10;
            info = "A 5-block slip the way you're moving (forward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Only the horizontal part of the move input is used; when it is near zero, the slip
            // goes along the flat facing.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // The push is 1.05 per tick horizontally and 0.15 upward.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.15, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(PURPLE, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_15084, 1f, 1f);
            return false;
        }
    }

    /** The ultimate: a cloud gathers over where you aim, then floods the area
     *    with hits and units, and when it settles every unit on the skin of
     *   whoever is still inside bores in at once. */
    static final class BrainStormUlt extends Move {
        BrainStormUlt() {
            super("Brain Storm", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Colony. A cloud gathers where you aim (16 blocks) for 14 ticks - a ring on the floor and SWARM INCOMING over anyone in it - then for 2 s everyone within 4 blocks takes 1.4 dmg and a unit on the skin every half second (5.6), and when it settles every unit on the skin of whoever is still inside bores in at once. Walk out of the ring, or stand in water";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Colony");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(ULT_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // The target point comes from BatchFUtil.aimFloor with 16.0 and 6.0; a new storm
            // replaces any storm still running.
            class_243 at = BatchFUtil.aimFloor(rt, 16.0, 6.0);
            s.storm = new Storm(at, rt.now());
            rt.anim(7);
            rt.soundAt(at, class_3417.field_14786, 1.6f, 0.5f);
            rt.recover(10);
            return false;
        }
    }

    // ---- ticks --------------------------------------------------------------

    static void tossTick(StandRuntime rt, State s, int now) {
        // Iterates over a copy because tosses are removed in the loop; the contains check skips
        // one already removed during this pass.
        for (Toss t : new ArrayList<>(s.tosses)) {
            if (!s.tosses.contains(t)) {
                continue;
            }
            class_243 next = t.pos.method_1019(t.vel);
            class_1309 e = BatchFUtil.sweep(rt, t.pos, next, 0.5, null);
            // The wall check runs only when no body was swept, so a body in the path takes
            // priority over a wall.
            class_243 wall = e == null ? BatchFUtil.wall(rt, t.pos, next) : null;
            if (e != null) {
                Hit h = Hit.of(rt.p, e, 1.1f).stun(8).flags(2050);
                h.origin = t.pos;
                h.pushDir = t.vel;
                boolean landed = Combat.hit(h);
                // Units are added only for a landed, unblocked hit, but the burst happens anyway,
                // centred 0.6 above the target.
                if (landed && !h.blocked) {
                    addSurface(rt, e, 2);
                }
                burst(rt, e.method_19538().method_1031(0, 0.6, 0), e);
                BatchFUtil.removeFlier(t.model);
                s.tosses.remove(t);
                continue;
            }
            // life is decremented before the test, so a toss made with 22 bursts on its 22nd tick
            // at the point it would have moved to.
            if (wall != null || --t.life <= 0) {
                burst(rt, wall != null ? wall : next, null);
                BatchFUtil.removeFlier(t.model);
                s.tosses.remove(t);
                continue;
            }
            t.pos = next;
            // Gravity is 0.025 per tick, applied after the move, so the first step uses the launch
            // velocity unchanged.
            t.vel = t.vel.method_1031(0, -0.025, 0);
            BatchFUtil.moveFlier(t.model, next);
            if (now % 2 == 0) {
                rt.level().method_14199(PURPLE, next.field_1352, next.field_1351, next.field_1350, 1, 0.05, 0.05, 0.05, 0);
            }
        }

        Iterator<Patch> it = s.patches.iterator();
        while (it.hasNext()) {
            Patch p = it.next();
            // Expiry is checked first, so the tick equal to until never applies units.
            if (now >= p.until) {
                it.remove();
                continue;
            }
            if (now % 5 == 0) {
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 2 / 5 + now * 0.1;
                    rt.level().method_14199(PURPLE, p.at.field_1352 + Math.cos(a) * 1.2, p.at.field_1351 + 0.1,
                            p.at.field_1350 + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
                }
            }
            // Counted back from until: a patch made at tick T with until T+80 applies units at T,
            // T+20, T+40 and T+60, 4 times in all. T counts too, because burst runs earlier in the
            // same tossTick.
            if ((p.until - now) % 20 == 0) {
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.at.method_1031(0, 0.5, 0), 1.6)) {
                    // Only bodies within 1.2 vertically of the patch floor are affected;
                    // addSurface drops teammates and non-fighters.
                    if (e != rt.p && Math.abs(e.method_23318() - p.at.field_1351) < 1.2) {
                        addSurface(rt, e, 1);
                    }
                }
            }
        }
    }

    static void crawlTick(StandRuntime rt, State s, int now) {
        Crawl c = s.crawl;
        if (c == null) {
            return;
        }
        class_3218 level = rt.level();
        // Each tick the head moves 0.6 along dir and drops onto the floor found from 0.6 above the
        // new point.
        class_243 next = c.head.method_1019(c.dir.method_1021(0.6));
        class_243 ground = BatchFUtil.standAt(level, next.method_1031(0, 0.6, 0));
        c.travelled += 0.6;
        // The crawl ends with no floor, a step over 1.2, or once travelled passes 14: 0.6 times 24
        // is 14.4, so it ends on the 24th tick after 23 moves.
        if (ground == null || Math.abs(ground.field_1351 - c.head.field_1351) > 1.2 || c.travelled > 14) {
            endCrawl(rt);
            return;
        }
        c.head = ground;
        BatchFUtil.moveFlier(c.model, ground.method_1031(0, 0.05, 0));
        level.method_14199(PURPLE, ground.field_1352, ground.field_1351 + 0.1, ground.field_1350, 3, 0.25, 0.02, 0.25, 0);
        for (class_1309 e : Hitbox.sphere(level, rt.p, ground.method_1031(0, 0.5, 0), 0.9)) {
            if (e == rt.p || BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)
                    || e.method_23318() - ground.field_1351 > 0.4) {
                continue;
            }
            Hit h = Hit.of(rt.p, e, 1.5f).stun(6).flags(2176);
            h.origin = ground;
            if (Combat.hit(h) && !h.blocked) {
                addSurface(rt, e, 3);
            }
            // The slow is applied even when the hit was blocked; only the 3 units need an
            // unblocked landing.
            BatchFUtil.slow(e, CRAWL_SLOW, -0.2);
            s.slowed.add(e);
            s.slowUntil.put(e, now + 40);
            Tags.show(e, K_COLONY, "UNITS CRAWLING UP YOUR LEGS", 0xFFC79CFF, 20);
            rt.soundAt(ground, class_3417.field_15084, 1f, 1.2f);
            // The carpet ends on its first eligible body, so it never hits more than one.
            endCrawl(rt);
            return;
        }
    }

    static void slowTick(StandRuntime rt, State s, int now) {
        Iterator<class_1309> it = s.slowed.iterator();
        while (it.hasNext()) {
            class_1309 e = it.next();
            Integer until = s.slowUntil.get(e);
            // An entry ends when its time is up, when it has no end time, or when method_31481
            // reports true; the slow is lifted only for entities still present.
            if (until == null || now >= until || e.method_31481()) {
                if (!e.method_31481()) {
                    BatchFUtil.unslow(e, CRAWL_SLOW);
                }
                s.slowUntil.remove(e);
                it.remove();
            }
        }
    }

    static void stormTick(StandRuntime rt, State s, int now) {
        Storm st = s.storm;
        if (st == null) {
            return;
        }
        class_3218 level = rt.level();
        // t is ticks since the storm started: 0 to 13 warn, 14 to 53 pulse, and the first tick at
        // 54 or later settles and clears the storm.
        int t = now - st.start;
        double r = 4.0;
        if (t < 14) {
            if (t % 2 == 0) {
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8 + t * 0.05;
                    level.method_14199(PURPLE, st.at.field_1352 + Math.cos(a) * r, st.at.field_1351 + 0.2,
                            st.at.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                level.method_14199(PINK, st.at.field_1352, st.at.field_1351 + 2.5, st.at.field_1350, 8, 1.5, 0.4, 1.5, 0.02);
            }
            if (t % 5 == 0) {
                // The warning label reaches one block past the damage radius, 5 instead of 4.
                for (class_1309 e : Hitbox.sphere(level, rt.p, st.at.method_1031(0, 1, 0), r + 1)) {
                    if (e != rt.p && !BatchFUtil.teammate(rt.p, e)) {
                        Tags.show(e, K_ULT, "SWARM INCOMING - GET OUT", 0xFFFF5A5A, 8);
                    }
                }
            }
            return;
        }
        if (t < 14 + 40) {
            if (t % 2 == 0) {
                level.method_14199(PURPLE, st.at.field_1352, st.at.field_1351 + 1.2, st.at.field_1350, 24,
                        r * 0.5, 0.8, r * 0.5, 0.03);
            }
            // Pulses land at t 14, 24, 34 and 44: four hits of 1.4, or 5.6, and at most four units
            // each.
            if ((t - 14) % 10 == 0) {
                /** A hit and a unit on the skin every half second.               */
                rt.soundAt(st.at, class_3417.field_14786, 1.4f, 0.9f + (t % 20) * 0.02f);
                for (class_1309 e : Hitbox.sphere(level, rt.p, st.at.method_1031(0, 1, 0), r)) {
                    if (e != rt.p && !BatchFUtil.teammate(rt.p, e) && BatchFUtil.fighter(e)) {
                        Hit h = Hit.of(rt.p, e, 1.4f).stun(6).flags(2112);
                        h.origin = st.at;
                        if (Combat.hit(h) && !h.blocked) {
                            addSurface(rt, e, 1);
                        }
                    }
                }
            }
            return;
        }
        /** Settling: every unit still on the skin of whoever is inside burrows in.  */
        for (class_1309 e : Hitbox.sphere(level, rt.p, st.at.method_1031(0, 1, 0), r)) {
            Colony c = s.colonies.get(e);
            if (c != null) {
                burrow(rt, e, c);
            }
        }
        s.storm = null;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Each projectile update runs inside P8Credit.as with the slot that launched it.
        // colonyTick runs after them, so units added this tick are shown and checked on the same
        // tick.
        P8Credit.as(rt, Slot.SIGNATURE, () -> tossTick(rt, s, now));
        P8Credit.as(rt, Slot.SPECIAL_2, () -> crawlTick(rt, s, now));
        P8Credit.as(rt, Slot.ULTIMATE, () -> stormTick(rt, s, now));
        colonyTick(rt, s, now);
        slowTick(rt, s, now);
    }

    // ---- hooks --------------------------------------------------------------

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.blocked || hit.target == null) {
            return;
        }
        // Only unblocked hits with flag 1, without flags 4096 or 64, and dealt via the user add a
        // unit, so the kit's own projectile and dot hits are left out.
        if (hit.has(1) && !hit.has(4096) && !hit.has(64) && hit.via == rt.p) {
            State s = (State) rt.st();
            addSurface(rt, hit.target, 1);
            /** A fully charged Feeler Lance drives the surface units straight in. */
            if (s.lanceAt == rt.now()) {
                Colony c = s.colonies.get(hit.target);
                if (c != null) {
                    burrow(rt, hit.target, c);
                }
            }
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // The film reduces only while Colony Film is the current action and its window is open,
        // and never for hits with flags 32, 64 or 4096.
        if (rt.action instanceof BacterialFilm && rt.now() < s.filmUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Closing the window at once means only the first hit is halved; the flag tells the
            // film's tick to skip the whiff recovery.
            s.filmUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14593, 1f, 1.6f);
            class_1309 a = hit.attacker;
            // A melee attacker other than the user that is alive and within 4.5 gets 2 units one
            // tick later, if it is still alive then.
            if (hit.has(1) && a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 4.5) {
                rt.schedule(1, () -> {
                    if (a.method_5805()) {
                        addSurface(rt, a, 2);
                    }
                });
            }
        }
        // Always returns false, whether or not the film reduced the hit.
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int in = 0;
        for (Colony c : s.colonies.values()) {
            in += c.inside;
        }
        return in > 0 ? 1 : 0;
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        int in = 0;
        for (Colony c : s.colonies.values()) {
            in += c.inside;
        }
        return in;
    }

    /**
     * Clears every colony label and screen, then all tosses, patches, the crawl and the storm;
     * slows and the film window are left for onRemove.
     */
    static void recall(StandRuntime rt, State s) {
        for (class_1309 e : s.colonies.keySet()) {
            if (!e.method_31481()) {
                Tags.clear(e, K_COLONY);
                BatchFUtil.screen(e, 941, 0, 0.0, 0.0);
            }
        }
        s.colonies.clear();
        for (Toss t : s.tosses) {
            BatchFUtil.removeFlier(t.model);
        }
        s.tosses.clear();
        s.patches.clear();
        endCrawl(rt);
        s.storm = null;
        // The user's prompt is cleared only when method_14239 reports false.
        if (!rt.p.method_14239()) {
            BatchFUtil.clearPrompt(rt.p, 2);
        }
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // State can be null here, and then nothing is cleared.
        if (s != null) {
            recall(rt, s);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        recall(rt, s);
        // Beyond recall, lifts every crawl slow still active and closes the film window so nothing
        // lingers after removal.
        for (class_1309 e : s.slowed) {
            if (!e.method_31481()) {
                BatchFUtil.unslow(e, CRAWL_SLOW);
            }
        }
        s.slowed.clear();
        s.slowUntil.clear();
        s.filmUntil = 0;
    }

    // Data-driven NPC playbook.

    /** Units burrowed into the target. */
    static int insideOn(Ctx c) {
        // Reads the NPC target's record without creating one; no record reads as 0.
        State s = (State) c.st();
        Colony col = s.colonies.get(c.target);
        return col == null ? 0 : col.inside;
    }

    static int surfaceOn(Ctx c) {
        State s = (State) c.st();
        Colony col = s.colonies.get(c.target);
        return col == null ? 0 : col.surface;
    }

    @Override
    public Playbook playbook() {
        // Options are gated on the target's counts: the full-hold lance with 2 or more on the
        // skin, Holes with 3 or more inside and 20 meter, the crawl on the ground with 25 meter,
        // and the ultimate with 60 meter when the target is stunned, below 0.6 health or locked
        // for 14 ticks.
        return new Playbook("Spray and toss units onto them, keep them coated two seconds so the units "
                + "burrow in, then dig Cryoconite Holes; crawl the carpet at their feet")
                .range(4.0).keepAway(2.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(2f))
                .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.6).weight(4f)
                        .when(c -> surfaceOn(c) >= 2).note("lance them in"))
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 13).lead(1).weight(5f)
                        .when(c -> c.meter() >= TOSS_COST))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 15).weight(7f)
                        .when(c -> insideOn(c) >= 3 && c.meter() >= HOLES_COST).note("holes"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 12).feet().weight(3f)
                        .when(c -> !c.targetAirborne() && c.meter() >= 25f))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.2).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(3, 15).feet().weight(10f)
                        .when(c -> c.meter() >= ULT_COST
                                && (c.targetStunned() || c.targetHp() < 0.6f || c.targetLockedFor(14)))
                        .note("brain storm"));
    }
}
