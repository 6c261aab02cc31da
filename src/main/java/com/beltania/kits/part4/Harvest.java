/*
 * Runs a stand kit whose resource is a swarm kept at home, where 100 resource is shown as 500
 * units. Its moves send units out as walking squads, as a timed cloud or as short bursts, and many
 * of them stack alcohol on a target until it turns drunk. newState gives each owner a State
 * holding the squads, the alcohol counters and the cloud timing. Each tick regrows units, decays
 * alcohol, sways drunk targets, recalls squads when the stand is not active, and then advances
 * every squad and the cloud. Squads move from phase 0 (walking) to 1 (clinging or waiting) to 2
 * (heading home), and credit units back only when they end phase 2. The combat hooks, onRemove and
 * the playbook all read and write the same State.
 */
package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * HARVEST - Shigechi Yangu's bee stand. Main body plus his playbook.
 */
public class Harvest extends StandKit {

    /**
     * Particle options built from an RGB color vector and a size. BEE and BEE_DARK draw the swarm
     * and BOOZE marks alcohol.
     */
    static final class_2390 BEE = new class_2390(new Vector3f(0.95f, 0.72f, 0.15f), 0.6f);
    static final class_2390 BEE_DARK = new class_2390(new Vector3f(0.25f, 0.2f, 0.12f), 0.5f);
    static final class_2390 BOOZE = new class_2390(new Vector3f(0.95f, 0.5f, 0.75f), 0.8f);
    /**
     * Id of the speed modifier added while drunk. Reusing one id lets booze remove the modifier
     * before adding it and lets sober take it off again.
     */
    static final class_2960 DRUNK_SLOW = BeltaNia.id("harvest_drunk");
    /**
     * Job codes stored in Squad.job. They decide whether arrive starts a cling or takes loot.
     */
    static final int STING = 0;
    static final int PICK = 1;
    /**
     * Caps on one pickpocket: at most 15 of the victim's resource and 20 of its stamina.
     */
    static final float PICK_RES = 15f, PICK_STA = 20f;
    /**
     * Length of the drunk state in ticks. The tag text divides the remaining ticks by 20, so 60 is
     * shown as 3 s.
     */
    static final int DRUNK_TICKS = 60;
    static final int PER = 5;

    /** One squad out in the field. Job kind, cling target or wander spot, units inside. */
    static final class Squad {
        /**
         * Fixed at creation. squadTick and arrive branch on it, and so do swat and onRemove to
         * decide whether loot goes back.
         */
        final int job;                 // STING or PICK
        /**
         * Null for a hover squad until an enemy comes within 3 blocks of it. A target that turns
         * invalid sends the squad home.
         */
        class_1309 target;
        /**
         * pos is the squad's current ground spot, where its particles and swat line are drawn.
         * hover is the spot where an untargeted squad waits.
         */
        class_243 pos, hover;
        /**
         * Counted in resource, so 1 here is 5 displayed units. Swats subtract from it and the
         * return home adds what is left.
         */
        float units;
        int phase;                     // 0 going, 1 clinging/idle, 2 coming home
        /**
         * until is the tick that ends the current wait, cling or hover trip. nextSting is the tick
         * of the next sting while clinging.
         */
        int until, nextSting;
        int stings;
        /**
         * Set once any sting lands. On the return home it adds 3 to what comes back.
         */
        boolean injected;
        /**
         * Loot the squad carries. It reaches the owner only by getting home and goes back to the
         * victim through giveBack if the squad is lost on the way.
         */
        float lootRes, lootStam;
        StandRuntime victim;
        LineEntity hitbox;
        /**
         * Counts ticks in a row without a step. At 30, a walking squad turns home and a homebound
         * squad is counted as home.
         */
        int stuck;
        Squad(int job, class_243 pos, float units) {
            this.job = job; this.pos = pos; this.units = units;
        }
    }

    /**
     * Per-owner state created by newState and reached by casting rt.st(). Every hook in the kit
     * shares it.
     */
    static final class State {
        final List<Squad> squads = new ArrayList<>();
        /**
         * Alcohol stacks per entity, 1 or 2. The third dose clears the entry and sets drunkUntil
         * instead. Weak keys mean the map alone does not keep an entity reachable.
         */
        final Map<class_1309, Integer> alcohol = new WeakHashMap<>();
        /**
         * Tick of each entity's last dose or last decay step. The sober-up pass in tick walks this
         * map, so an entity leaves the decay cycle only when its entry here is removed.
         */
        final Map<class_1309, Integer> alcAt = new WeakHashMap<>();
        /**
         * Tick at which each drunk entity sobers. drunk() compares the current tick against it.
         */
        final Map<class_1309, Integer> drunkUntil = new WeakHashMap<>();
        /**
         * Swarm Screen window: onIncoming absorbs a hit only before screenUntil and only while
         * screenTriggered is false, so each cast absorbs at most one hit.
         */
        int screenUntil;
        boolean screenTriggered;
        /**
         * Centre of the big swarm, or null when there is none. cloudTick reads this point together
         * with the start tick, the end tick and the units riding in it.
         */
        class_243 cloud;                  // the big swarm
        int cloudStart, cloudEnd;
        float cloudUnits;
        /**
         * Tick at which returningUnits are added back, with 0 meaning nothing is pending. Go for
         * the Eyes and the cloud both add units here and reset the time, so a later send also
         * delays the earlier units.
         */
        int returning;
        float returningUnits;
    }

    /**
     * Sets the display and resource settings, then binds one move to each of the eight slots.
     */
    public Harvest() {
        super("harvest", "Harvest");
        rig = RigFamily.SWARM;
        grounded = true;
        // swarmUnits and modelScale set the stand's drawn body. They do not affect the resource
        // count.
        swarmUnits = 14; modelScale = 0.4f;
        palette = new int[]{0xE8B23A, 0x3A2F25, 0x8FD3FF, 0xFFF0B8};
        resourceName = "Swarm"; reserve = false; resourceColor = 0xFFF0B429;
        extraName = "Units";
        resourceHow = "Swarm is the units at home (100 = 500 units). Squads take units away and bring them back when the job is done (+3 if they stung, +12 from a successful pickpocket); swatted units are lost and regrow 5 per second. Squads 20, Pickpocket 10, Go for the Eyes 10; the Swarm Screen needs units home; the 500-Strong Swarm needs 65.";
        role = "Swarm commander / attrition";
        canonStats = "EBAAEC";
        user = "Shigekiyo \"Shigechi\" Yangu";
        part = 4;
        plan = "Split the swarm into squads that sting alcohol into them and pick their pockets, swat-proof yourself by keeping enough units home, then bury them in all five hundred.";

        set(Slot.JAB, new StingCloud());
        set(Slot.HEAVY, new MassSting());
        set(Slot.SIGNATURE, new AlcoholSquad());
        set(Slot.SPECIAL_1, new GoForTheEyes());
        set(Slot.SPECIAL_2, new Pickpocket());
        set(Slot.DEFENSIVE, new SwarmScreen());
        set(Slot.MOBILITY, new CarryMe());
        set(Slot.ULTIMATE, new FiveHundredStrong());
    }

    /**
     * Each owner gets a fresh State. Every static helper below casts rt.st() back to this type.
     */
    @Override public Object newState() { return new State(); }
    /**
     * The owner starts with all 500 units at home.
     */
    @Override public float startResource() { return 100f; }

    // =====================================================================
    //  Helpers
    // =====================================================================

    static class_1309 aim(StandRuntime rt, double range, double coneDeg) {
        // Chooses the entity with the lowest score among those inside the range sphere, within
        // coneDeg of the look direction and in line of sight from the eye. The score is half the
        // angle in degrees, plus the distance, plus 6 for a non-player. For example, a player 5
        // blocks away and 10 degrees off scores 10, while a non-player 3 blocks away dead ahead
        // scores 9 and wins.
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e.method_5722(rt.p)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The dot product is clamped to [-1, 1] so that rounding error can never make acos
            // return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /**
     * True only while the current tick is before the stored end tick. A stale entry reads as not
     * drunk even before tick removes it.
     */
    static boolean drunk(StandRuntime rt, class_1309 e) {
        Integer u = ((State) rt.st()).drunkUntil.get(e);
        return u != null && rt.now() < u;
    }

    /**
     * Adds n doses to e. Null and dead entities are ignored, and so is any entity that is already
     * drunk, so doses never extend a running drunk state.
     */
    static void booze(StandRuntime rt, class_1309 e, int n) {
        if (e == null || !e.method_5805() || e.method_5722(rt.p)) return;
        State s = (State) rt.st();
        if (drunk(rt, e)) return;
        int now = rt.now();
        // Every dose restamps alcAt, which restarts the 80-tick decay timer in tick.
        int st = s.alcohol.getOrDefault(e, 0) + n;
        s.alcAt.put(e, now);
        rt.level().method_14199(BOOZE, e.method_23317(), e.method_23318() + e.method_17682() + 0.2, e.method_23321(), 4, 0.15, 0.1, 0.15, 0);
        // Reaching 3 turns the target drunk. For example, a target holding 2 stacks that takes 1
        // more dose has its alcohol entry removed and its drunkUntil set to now + 60. Its alcAt
        // entry remains, and the next sober-up pass drops it because no stacks are left.
        if (st >= 3) {
            s.alcohol.remove(e);
            s.drunkUntil.put(e, now + DRUNK_TICKS);
            // The effect lasts 100 ticks, but sober removes it when the 60-tick drunk entry ends.
            e.method_6092(new class_1293(class_1294.field_5916, 100, 0, false, false));
            class_1324 a = e.method_5996(class_5134.field_23719);
            if (a != null) {
                // The modifier is removed first so the same id is never added twice to the
                // attribute.
                a.method_6200(DRUNK_SLOW);
                a.method_26835(new class_1322(DRUNK_SLOW, -0.2, class_1322.class_1323.field_6331));
            }
            Tags.show(e, "hv_alc", "DRUNK 3s", 0xFFFF5A5A, 15);
            rt.soundAt(e.method_19538(), class_3417.field_18313, 1f, 0.7f);
            if (e instanceof class_3222 sp) {
                sp.method_7353(class_2561.method_43470("You've been stung full of alcohol... the ground is swaying"), true);
            }
        } else {
            s.alcohol.put(e, st);
            Tags.show(e, "hv_alc", "TIPSY " + st + "/3", 0xFFFF8AC8, 15);
        }
    }

    /**
     * Undoes what booze applied on turning a target drunk: the modifier, the effect and the tag.
     * It leaves the maps alone, so every caller removes the entries itself.
     */
    static void sober(class_1309 e) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(DRUNK_SLOW);
        e.method_6016(class_1294.field_5916);
        Tags.clear(e, "hv_alc");
    }

    /** Drunk sway: a weak shove in a random direction, only over safe ground. */
    static void sway(StandRuntime rt, class_1309 e) {
        // Sway works only in a server level, because safeGround needs one.
        if (!(e.method_37908() instanceof class_3218 level)) return;
        // Picks a random horizontal heading from the owner's random source.
        double a = rt.p.method_59922().method_43058() * Math.PI * 2;
        class_243 d = new class_243(Math.cos(a), 0, Math.sin(a));
        // Samples the ground at 0.4, 0.8 and 1.2 blocks along the heading. The bound of 1.21 keeps
        // the 1.2 sample despite floating-point steps, and any unsafe sample cancels the whole
        // shove.
        for (double k = 0.4; k <= 1.21; k += 0.4)
            if (!safeGround(level, e.method_19538().method_1019(d.method_1021(k)), e.method_23318())) return;
        // The shove adds 0.22 of horizontal velocity on top of the current motion.
        e.method_18799(e.method_18798().method_1019(d.method_1021(0.22)));
        e.field_6037 = true;
    }

    /**
     * Nudges may only carry someone over solid ground close below their feet:
     * hazard blocks and real drops cancel the nudge.
     */
    static boolean safeGround(class_3218 level, class_243 at, double feetY) {
        // Starts 0.2 above the feet so the block the entity stands in is checked first, then walks
        // down. Five blocks are checked in all, for i from 0 to 4.
        class_2338 p = class_2338.method_49637(at.field_1352, feetY + 0.2, at.field_1350);
        for (int i = 0; i <= 4; i++) {
            class_2338 q = p.method_10087(i);
            class_2680 st = level.method_8320(q);
            // A hazard tag, one specific block, or a block holding fluid of the checked tag
            // cancels the shove, even if that block has solid collision.
            if (st.method_26164(class_3481.field_21952) || st.method_26164(class_3481.field_23799)
                    || st.method_27852(class_2246.field_10092) || st.method_26227().method_15767(class_3486.field_15518))
                return false;
            // An empty collision shape counts as air, so the search goes one block lower.
            if (st.method_26220(level, q).method_1110()) continue; // air: keep looking down
            return true;  // solid ground within 4 blocks below
        }
        return false; // a real drop
    }

    /** Whether at least this much Swarm is at home. 100 resource = 500 units. */
    static boolean home(StandRuntime rt, float units) { return rt.resource >= units; }

    static class_243 floorAt(class_3218 level, class_243 at) {
        // A NaN floor height means no floor was found. The point is then returned unchanged rather
        // than snapped.
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /**
     * One step across the ground towards a goal, trying straight ahead first, then
     * 45 and 90 degrees off to either side; climbs at most about a block. Null if no
     * direction has floor to step on.
     */
    static class_243 groundStep(class_3218 level, class_243 from, class_243 to, double sp) {
        // Only the horizontal offset counts. A goal straight above or below gives a length near 0
        // and therefore null.
        class_243 flat = new class_243(to.field_1352 - from.field_1352, 0, to.field_1350 - from.field_1350);
        double len = flat.method_1033();
        if (len < 0.001) return null;
        // The step is capped at the remaining distance, so a squad 0.3 away with speed 0.6 moves
        // exactly 0.3 and never overshoots.
        double step = Math.min(sp, len);
        class_243 dir = flat.method_1021(1 / len);
        // Directions are tried in order: straight, then ±45, then ±90. The first one whose floor,
        // probed from 0.6 above the current height, is at most 1.05 higher is taken.
        for (double ang : new double[]{0, 45, -45, 90, -90}) {
            class_243 d = dir.method_1024((float) Math.toRadians(ang));
            class_243 n = from.method_1019(d.method_1021(step));
            double fy = SceneDressing.floorY(level, n.field_1352, from.field_1351 + 0.6, n.field_1350);
            if (!Double.isNaN(fy) && fy - from.field_1351 <= 1.05)
                return new class_243(n.field_1352, fy, n.field_1350);
        }
        return null;
    }

    /**
     * Horizontal distance only. Squad movement and the reach checks handle height separately.
     */
    static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** A little ground swarm glimmering at a spot. */
    static void cloudFx(class_3218 level, class_243 at, float units, int now) {
        // The particle count grows with the squad's units, at units/4 with a minimum of 2. A
        // 20-unit squad draws 5 light particles, plus 2 dark ones on even ticks.
        int n = Math.max(2, (int) (units / 4));
        level.method_14199(BEE, at.field_1352, at.field_1351 + 0.1, at.field_1350, n, 0.35, 0.05, 0.35, 0.01);
        if (now % 2 == 0) level.method_14199(BEE_DARK, at.field_1352, at.field_1351 + 0.1, at.field_1350, Math.max(1, n / 2), 0.35, 0.05, 0.35, 0.01);
    }

    /** Particles swarming up a body. */
    static void crawlFx(class_3218 level, class_1309 e, double top, int n, int now) {
        // The spread is just over half the body width. Three bands climb at 0.06 of the height per
        // tick, offset by thirds, and each wraps back to the feet about every 17 ticks.
        double w = e.method_17681() * 0.5 + 0.05;
        for (int i = 0; i < 3; i++) {
            double f = (now * 0.06 + i / 3.0) % 1.0;
            level.method_14199(BEE, e.method_23317(), e.method_23318() + 0.05 + f * top, e.method_23321(), Math.max(1, n / 3), w * 0.6, 0.05, w * 0.6, 0);
        }
        level.method_14199(BEE_DARK, e.method_23317(), e.method_23318() + 0.05, e.method_23321(), Math.max(1, n / 3), w * 0.7, 0.03, w * 0.7, 0);
    }

    /** A line of bees along the ground from a point in a direction. */
    static void groundTrail(class_3218 level, class_243 from, class_243 dir, int steps, double gap, int per) {
        for (int i = 0; i < steps; i++) {
            // Each point is snapped to the floor, so the trail follows steps and slopes instead of
            // a straight line in the air.
            class_243 p = floorAt(level, from.method_1019(dir.method_1021(i * gap)));
            level.method_14199(BEE, p.field_1352, p.field_1351 + 0.08, p.field_1350, per, 0.12, 0.03, 0.12, 0);
        }
    }

    // =====================================================================
    //  Squad helpers
    // =====================================================================

    static Squad send(StandRuntime rt, int job, float units) {
        // Units are spent at once, so every caller checks home() in canStart first. The squad
        // starts one block ahead along the flat look, snapped to the floor from half a block above
        // the feet.
        State s = (State) rt.st();
        rt.spendResource(units);
        class_243 start = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1));
        Squad q = new Squad(job, floorAt(rt.level(), new class_243(start.field_1352, rt.p.method_23318() + 0.5, start.field_1350)), units);
        s.squads.add(q);
        return q;
    }

    static void dropSquad(Squad q) {
        // Disposes of the squad's swat line. The squad tag is cleared only for phase 1, the phase
        // in which squadTick keeps showing it.
        if (q.hitbox != null) q.hitbox.method_31472();
        q.hitbox = null;
        if (q.target != null && q.phase == 1) Tags.clear(q.target, "hv_squad");
    }

    /** A swat on a squad's line: a fixed loss, or the whole squad for hits tagged 4. */
    static void swat(StandRuntime rt, Squad q, class_1309 by, int tags) {
        // Swat listeners can still fire after a squad is gone, so any squad no longer in the list
        // is ignored.
        State s = (State) rt.st();
        if (!s.squads.contains(q)) return;
        // A hit with tag bit 4 wipes out the whole squad, and any other hit removes 7. A 20-unit
        // sting squad goes 13, 6, then -1, so it dies on the third swat. A 10-unit pickpocket
        // squad dies on the second.
        q.units -= (tags & 4) != 0 ? q.units : 7f;
        rt.level().method_14199(BEE_DARK, q.pos.field_1352, q.pos.field_1351 + 0.1, q.pos.field_1350, 10, 0.3, 0.06, 0.3, 0.05);
        rt.soundAt(q.pos, class_3417.field_20603, 1f, 1.3f);
        if (q.units <= 0) {
            dropSquad(q);
            s.squads.remove(q);
            // Only a pickpocket squad that is already carrying loot home returns the loot to its
            // victim.
            if (q.job == PICK && q.phase == 2) giveBack(q);
            rt.deny("A squad was swatted");
            if (by instanceof class_3222 sp) sp.method_7353(class_2561.method_43470("Swatted the swarm!"), true);
        }
    }

    /** A pickpocket squad was lost on the way home: the loot goes back to its victim. */
    static void giveBack(Squad q) {
        // The loot is returned only while the victim is alive. Stamina is capped at the victim's
        // maximum.
        if (q.victim != null && q.victim.p.method_5805()) {
            q.victim.addResource(q.lootRes);
            q.victim.stamina = Math.min(q.victim.maxStamina(), q.victim.stamina + q.lootStam);
            Tags.show(q.victim.p, "hv_squad", "LOOT RECOVERED", 0xFF7CFF7C, 25);
        }
        // Loot is zeroed in every case so it can never be refunded or delivered twice.
        q.lootRes = 0; q.lootStam = 0;
    }

    /**
     * The units count for the HUD, for example 37.3 resource shows as 187.
     */
    @Override public int extra(StandRuntime rt) { return Math.round(rt.resource * 5f); }

    /** Exposed while 40 or more units are more than 6 blocks away on squads or the cloud. */
    @Override public boolean exposed(StandRuntime rt) {
        // Adds up squad units more than 6 blocks away by straight-line distance, plus the cloud's
        // units if the cloud is that far. One 20-unit squad alone never exposes the owner; two of
        // them, or the 65-unit cloud, do.
        State s = (State) rt.st();
        float away = 0;
        for (Squad q : s.squads) if (q.pos.method_1022(rt.p.method_19538()) > 6) away += q.units;
        if (s.cloud != null && s.cloud.method_1022(rt.p.method_19538()) > 6) away += s.cloudUnits;
        return away >= 40f;
    }

    /**
     * Flag 1 is set while any squad is out.
     */
    @Override public int hudFlags(StandRuntime rt) { return ((State) rt.st()).squads.isEmpty() ? 0 : 1; }

    /** Sting Cloud's second hit carries the injection. */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Dive index 1 is the second dive, which the move's info says injects. A blocked dive
        // injects nothing.
        if (rt.action instanceof StingCloud && !hit.blocked && ActionData.of(rt).count == 1)
            booze(rt, hit.target, 1);
    }

    /** Swarm Screen: the first hit in the window is partly soaked up by the swarm, which stings back. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Absorbs only while the Swarm Screen is the current action, the window is open, the hit
        // lacks flag 64 and no earlier hit was taken. Every path returns false, so the hit still
        // lands, just reduced.
        if (!(rt.action instanceof SwarmScreen) || rt.now() >= s.screenUntil || hit.has(64) || s.screenTriggered) return false;
        s.screenTriggered = true;
        // Marks the action as having absorbed a hit, so SwarmScreen.tick does not apply the whiff
        // recovery.
        ActionData.of(rt).flag = true;
        // With 10 or more resource home, half the damage is absorbed, otherwise a quarter. Each
        // absorbed point costs 4 resource. For example, a 6-damage hit with 30 resource home drops
        // to 3 damage and leaves 18 resource, and the resource never goes below 0.
        boolean full = rt.resource >= 10f;
        float saved = hit.damage * (full ? 0.5f : 0.25f);
        hit.damage -= saved;
        rt.resource = Math.max(0, rt.resource - saved * 4);
        // the swarm bursts where the blow meets it
        class_243 at = hit.origin.method_1019(rt.p.method_19538().method_1020(hit.origin).method_1021(0.7));
        at = new class_243(at.field_1352, rt.p.method_23318() + 0.1, at.field_1350);
        rt.level().method_14199(BEE, at.field_1352, at.field_1351, at.field_1350, 30, 0.4, 0.06, 0.4, 0.03);
        rt.level().method_14199(BEE_DARK, at.field_1352, at.field_1351, at.field_1350, 12, 0.4, 0.06, 0.4, 0.03);
        crawlFx(rt.level(), rt.p, 1, 12, rt.now());
        rt.sound(class_3417.field_20604, 1.2f, 1.2f);
        class_1309 a = hit.attacker;
        // The sting back reaches only an attacker within 4 blocks. It runs one tick later and
        // checks that the attacker is still alive, and its dose depends on the hit landing.
        if (a != null && a != rt.p && a.method_5739(rt.p) < 4) {
            rt.schedule(1, () -> {
                if (!a.method_5805()) return;
                Hit h = Hit.of(rt.p, a, 0.5f).stun(6).flags(129).slot(Slot.DEFENSIVE);
                if (Combat.hit(h)) booze(rt, a, 1);
            });
        }
        return false;
    }

    // =====================================================================
    //  Passive
    // =====================================================================

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // passive regrowth, slower when summoned
        rt.addResource(rt.summoned ? 0.05f : 0.075f);

        // units from the cloud and Go for the Eyes come back after a delay
        if (s.returning > 0 && now >= s.returning) {
            rt.addResource(s.returningUnits);
            s.returning = 0; s.returningUnits = 0;
        }

        // sober up
        if (now % 10 == 0) {
            Iterator<Map.Entry<class_1309, Integer>> it = s.alcAt.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<class_1309, Integer> en = it.next();
                class_1309 e = en.getKey();
                int st = s.alcohol.getOrDefault(e, 0);
                if (!e.method_5805() || st <= 0) {
                    if (!drunk(rt, e)) Tags.clear(e, "hv_alc");
                    s.alcohol.remove(e);
                    it.remove();
                    continue;
                }
                // One stack decays for every 80 ticks since the last dose or decay. For example, 2
                // stacks dosed at tick 100 drop to 1 on the first check at or after tick 180. When
                // the count reaches 0 the alcohol entry goes, and the next pass removes the alcAt
                // entry and the tag.
                if (now - en.getValue() >= 80) {
                    st--;
                    en.setValue(now);
                    if (st <= 0) s.alcohol.remove(e);
                    else s.alcohol.put(e, st);
                }
                if (st > 0) Tags.show(e, "hv_alc", "TIPSY " + st + "/3", 0xFFFF8AC8, 15);
            }
        }

        // drunk ticking: sway, ends
        {
            Iterator<Map.Entry<class_1309, Integer>> it = s.drunkUntil.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<class_1309, Integer> en = it.next();
                class_1309 e = en.getKey();
                // The drunk state ends on time, on death or on a change of level. sober also
                // clears the tag.
                if (now >= en.getValue() || !e.method_5805() || e.method_37908() != rt.level()) {
                    sober(e);
                    it.remove();
                    continue;
                }
                if (now % 8 == 0) sway(rt, e);
                if (now % 10 == 0) {
                    // Seconds left are rounded up, so 25 ticks left shows as 2 s.
                    Tags.show(e, "hv_alc", "DRUNK " + ((en.getValue() - now + 19) / 20) + "s", 0xFFFF5A5A, 15);
                    level.method_14199(BOOZE, e.method_23317(), e.method_23318() + e.method_17682() + 0.3, e.method_23321(), 2, 0.2, 0.05, 0.2, 0);
                }
            }
        }

        // recall everything if the stand isn't out
        if (!rt.standActive()) {
            for (Squad q : s.squads) {
                if (q.phase == 2) continue;
                if (q.target != null) Tags.clear(q.target, "hv_squad");
                q.target = null; q.hover = null;
                q.pos = floorAt(level, q.pos.method_1031(0, 0.5, 0));
                q.phase = 2; q.stuck = 0;
            }
            if (s.cloud != null && s.cloudEnd > now) s.cloudEnd = now;  // the cloud folds
        }

        // The owner's feet, snapped to the floor. Homebound squads walk to this point.
        class_243 homePos = floorAt(level, rt.p.method_19538().method_1031(0, 0.5, 0));

        // ---- squads ----
        for (Squad q : new ArrayList<>(s.squads)) {
            if (!s.squads.contains(q)) continue;
            squadTick(rt, s, q, homePos);
        }

        // ---- the big swarm ----
        if (s.cloud != null) cloudTick(rt, s);
    }

    private static void squadTick(StandRuntime rt, State s, Squad q, class_243 homePos) {
        int now = rt.now();
        class_3218 level = rt.level();
        // A target stays valid only while it is alive, in the owner's level and within 40 blocks
        // of the owner.
        boolean targetOk = q.target != null && q.target.method_5805()
                && q.target.method_37908() == level && q.target.method_5739(rt.p) < 40f;
        boolean clinging = false;
        if (q.phase == 0) {
            class_243 to = targetOk ? q.target.method_19538() : q.hover;
            // A squad with nothing to walk to, or whose target has turned invalid, goes home. A
            // hover squad has a null target and keeps going to its spot.
            if (to == null || (!targetOk && q.target != null)) { q.phase = 2; q.stuck = 0; }
            else {
                double flat = flatDist(to, q.pos);
                double dy = to.field_1351 - q.pos.field_1351;
                double sp = q.job == PICK ? 0.7 : 0.6;
                // Reaching needs 1.2 blocks of horizontal distance or less. For a real target it
                // also needs a height difference between -1.5 and 1.2, so a target on a ledge
                // above cannot be stung from below.
                boolean reach = flat <= 1.2 && (!targetOk || (dy > -1.5 && dy < 1.2));
                if (reach) {
                    q.stuck = 0;
                    // A real target leads to arrive. A hover squad instead starts a fresh 60-tick
                    // wait at its spot.
                    if (targetOk) arrive(rt, q);
                    else { q.phase = 1; q.until = now + 60; }   // at the hover spot: wait there
                } else {
                    // A squad within 1.2 horizontally but out of height range does not step at all
                    // and counts as stuck, giving up after 30 ticks.
                    class_243 n = flat <= 1.2 ? null : groundStep(level, q.pos, to, sp);
                    if (n != null) { q.pos = n; q.stuck = 0; }
                    else if (++q.stuck >= 30) { q.phase = 2; q.stuck = 0; }
                }
                // A hover squad that is still travelling when its until tick passes turns home.
                if (q.target == null && q.hover != null && now >= q.until && q.until > 0) q.phase = 2;
            }
        } else if (q.phase == 1) {
            if (q.target == null) {
                // waiting at the hover spot: take the first enemy that walks up
                for (class_1309 e : Hitbox.sphere(level, rt.p, q.pos, 3.0)) {
                    if (!e.method_5722(rt.p)) { q.target = e; q.phase = 0; break; }
                }
                if (q.target == null && now >= q.until) q.phase = 2;
            } else if (targetOk && now < q.until) {
                class_1309 t = q.target;
                clinging = true;
                double a = now * 0.5;
                double f = ((now * 0.06)) % 1.0;
                double w = t.method_17681() * 0.5 + 0.05;
                // The squad circles the body half a turn per tick while climbing from the feet
                // towards 80% of the height.
                q.pos = t.method_19538().method_1031(Math.cos(a) * w, f * t.method_17682() * 0.8, Math.sin(a) * w);
                if (now >= q.nextSting) {
                    q.nextSting = now + 20;
                    // Against a guarding target, each sting drains 4 stamina from the target's
                    // stand runtime, if it has one, instead of dealing a hit.
                    boolean guarded = guarding(t);
                    if (guarded) {
                        StandRuntime trt = StandManager.get(t);
                        if (trt != null) trt.drainStamina(4f);
                        level.method_14199(BEE_DARK, q.pos.field_1352, q.pos.field_1351, q.pos.field_1350, 4, 0.15, 0.05, 0.15, 0.02);
                    } else {
                        Hit h = Hit.of(rt.p, t, 0.4f).flags(4225).slot(Slot.SIGNATURE);
                        h.origin = q.pos;
                        // injected is set only when the hit lands, and it decides the +3 on the
                        // return home.
                        if (Combat.hit(h)) { booze(rt, t, 1); q.injected = true; }
                    }
                    rt.soundAt(q.pos, class_3417.field_20606, 0.8f, 1.4f);
                }
                if (now % 10 == 0)
                    Tags.show(t, "hv_squad", "HARVEST x" + Math.round(q.units * 5f) + " (guard: no stings)", 0xFFFFC94A, 15);
            } else {
                // Reached when the cling time ends or the target turns invalid. The tag is cleared
                // and the squad drops to the floor to walk home.
                Tags.clear(q.target, "hv_squad");
                q.pos = floorAt(level, q.pos.method_1031(0, 0.5, 0));
                q.phase = 2;
            }
        } else {
            // coming home
            double flat = flatDist(homePos, q.pos);
            // A squad counts as home within 1.5 blocks horizontally and 2.5 vertically, or once it
            // has been stuck for 30 ticks, so a blocked path still returns its units.
            if (flat <= 1.5 && Math.abs(homePos.field_1351 - q.pos.field_1351) <= 2.5 || q.stuck >= 30) {
                dropSquad(q);
                s.squads.remove(q);
                // Returns the squad's remaining units plus 3 if it injected. A pickpocket squad
                // with loot adds a flat 12 and hands the stolen stamina to the owner; the stolen
                // resource itself is not added. For example, a 10-unit squad swatted once and
                // carrying loot brings back 3 + 12 = 15.
                float back = q.units + (q.injected ? 3 : 0);
                if (q.job == PICK && (q.lootRes > 0 || q.lootStam > 0)) {
                    back += 12f;
                    rt.stamina = Math.min(rt.maxStamina(), rt.stamina + q.lootStam);
                    rt.deny("The squad brought home its loot");
                }
                rt.addResource(back);
                rt.soundAt(rt.p.method_19538(), class_3417.field_20609, 0.8f, 1.2f);
                return;
            }
            // A failed step only raises stuck. At 30, the check above treats the squad as home on
            // the next tick.
            class_243 n = groundStep(level, q.pos, homePos, 0.6);
            if (n != null) { q.pos = n; q.stuck = 0; } else q.stuck++;
        }
        if (clinging) crawlFx(level, q.target, q.target.method_17682() * 0.8, Math.max(2, (int)(q.units / 4)), now);
        else cloudFx(level, q.pos, q.units, now);
        if (now % 6 == 0) rt.soundAt(q.pos, class_3417.field_20605, 0.5f, 1.4f);
        // the swat line follows the squad
        class_243 lo = clinging ? q.target.method_19538() : q.pos;
        class_243 hi = clinging ? q.pos.method_1031(0, 0.3, 0) : q.pos.method_1031(0, 0.8, 0);
        // A new line is built when there is none or the old one reports method_31481. Otherwise
        // the existing line is moved.
        if (q.hitbox == null || q.hitbox.method_31481()) {
            LineEntity l = Shots.line(rt, 5, 0xFFFFFF);
            l.startAt(lo).endAt(hi);
            // The listener routes every hit on the line into swat for this squad.
            l.listener = (line, by, tags) -> swat(rt, q, by, tags);
            Shots.addLine(rt, l);
            q.hitbox = l;
        } else {
            q.hitbox.startAt(lo);
            q.hitbox.endAt(hi);
        }
    }

    /** A squad got within biting/pickpocket range. */
    private static void arrive(StandRuntime rt, Squad q) {
        // A sting squad switches to clinging for 80 ticks, with its first sting 5 ticks after
        // arrival.
        int now = rt.now();
        class_1309 t = q.target;
        if (q.job == STING) {
            q.phase = 1; q.until = now + 80; q.nextSting = now + 5;
            if (t instanceof class_3222 sp) sp.method_7353(class_2561.method_43470("A swarm is on you! (swat it, or guard to stop the stings)"), true);
            return;
        }
        StandRuntime trt = StandManager.get(t);
        if (trt != null) {
            // Takes at most 15 resource and 20 stamina, limited to what the victim has. A victim
            // holding 8 resource and 30 stamina loses 8 and 20. The loot is recorded on the squad
            // for the trip home.
            float res = Math.min(PICK_RES, trt.resource);
            trt.resource -= res;
            float stam = Math.min(PICK_STA, trt.stamina);
            trt.drainStamina(stam);
            q.lootRes = res; q.lootStam = stam; q.victim = trt;
            // The resource part of the tag is left out for kits with no resource name.
            String rn = trt.kit.resourceName.isEmpty() ? "" : (" " + Math.round(res) + " " + trt.kit.resourceName.toUpperCase(java.util.Locale.ROOT) + ",");
            Tags.show(t, "hv_squad", "PICKPOCKETED:" + rn + " " + Math.round(stam) + " STAMINA", 0xFFFF5A5A, 40);
            if (t instanceof class_3222 sp) sp.method_7353(class_2561.method_43470("Harvest picked your pocket! Swat it before it gets home"), true);
        } else {
            Tags.show(t, "hv_squad", "PICKPOCKETED", 0xFFFF5A5A, 30);
        }
        BatchAUtil.credit(rt, Slot.SPECIAL_2, t);
        rt.soundAt(t.method_19538(), class_3417.field_15197, 1f, 0.7f);
        // The squad turns home right after the theft, which is when swats can return the loot.
        q.phase = 2;
    }

    private static void cloudTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        class_243 c = s.cloud;
        // t counts ticks since the cloud started.
        int t = now - s.cloudStart;
        // When the cloud ends, its units are queued to return 20 ticks later, and the cloud is
        // cleared.
        if (now >= s.cloudEnd) {
            s.returning = now + 20;
            s.returningUnits += s.cloudUnits;
            s.cloud = null; s.cloudUnits = 0;
            return;
        }
        double r = 3.5;
        // Particles ramp up by 2 per tick during the telegraph, from 4 to 26, then hold at 30.
        int n = t < 12 ? 4 + t * 2 : 30;
        // the swarm rides the floor, spread across it
        class_243 g = floorAt(level, c.method_1031(0, 0.5, 0));
        level.method_14199(BEE, g.field_1352, g.field_1351 + 0.1, g.field_1350, n, r * 0.5, 0.06, r * 0.5, 0.02);
        level.method_14199(BEE_DARK, g.field_1352, g.field_1351 + 0.1, g.field_1350, n / 2, r * 0.5, 0.06, r * 0.5, 0.02);
        if (now % 5 == 0) rt.soundAt(c, class_3417.field_20604, 1.5f, 0.9f);
        List<class_1309> inside = new ArrayList<>();
        // Targets are taken from a sphere of radius 4 around a point one block above the centre,
        // dropping anyone more than 3 blocks above or below the centre's height.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), r + 0.5)) {
            if (e.method_5722(rt.p) || Math.abs(e.method_23318() - c.field_1351) > 3) continue;
            inside.add(e);
        }
        // The first 12 ticks only warn the entities inside, with a countdown. At t = 2 the tag
        // reads 0.5s.
        if (t < 12) {
            // telegraphed: stand clear
            for (class_1309 e : inside)
                Tags.show(e, "hv_squad", "SWARM INCOMING " + String.format(java.util.Locale.ROOT, "%.1fs", (12 - t) / 20f), 0xFFFF5A5A, 8);
            return;
        }
        // After the telegraph, everyone inside is hit every 5 ticks and dosed every 10. The cloud
        // ends 52 ticks after it starts, so k runs 0 to 39: 8 hits and 4 doses. Any dose after the
        // third falls on an already drunk target and does nothing.
        int k = t - 12;
        if (k % 5 == 0) {
            for (class_1309 e : inside) {
                Hit h = Hit.of(rt.p, e, 1f).stun(2).flags(193).slot(Slot.ULTIMATE);
                h.origin = e.method_19538().method_1031(0, 2, 0);
                Combat.hit(h);
                if (k % 10 == 0) booze(rt, e, 1);
                Tags.show(e, "hv_squad", "ENGULFED", 0xFFFF5A5A, 8);
                crawlFx(level, e, e.method_17682() * 0.9, 6, now);
            }
        }
    }

    static boolean guarding(class_1309 e) {
        // A target counts as guarding if its stand runtime's guarding flag is set, or if
        // method_6039 holds.
        StandRuntime ert = StandManager.get(e);
        return (ert != null && ert.guarding) || e.method_6039();
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // On removal, homebound pickpocket loot goes back to its victims and every swat line is
        // disposed of. Units out in squads, in the cloud or in the returning pool are not credited
        // back.
        State s = (State) rt.st();
        for (Squad q : s.squads) {
            if (q.job == PICK && q.phase == 2) giveBack(q);
            dropSquad(q);
        }
        s.squads.clear();
        // Every drunk target is sobered and every tipsy tag cleared before the maps are emptied,
        // so none keeps the slow modifier.
        for (class_1309 e : new ArrayList<>(s.drunkUntil.keySet())) sober(e);
        for (class_1309 e : new ArrayList<>(s.alcohol.keySet())) Tags.clear(e, "hv_alc");
        s.drunkUntil.clear(); s.alcohol.clear(); s.alcAt.clear();
        s.cloud = null; s.cloudUnits = 0; s.returning = 0; s.returningUnits = 0;
    }

    // =====================================================================
    //  Moves
    // =====================================================================

    /** JAB - two dives of units; the second injects alcohol. */
    static final class StingCloud extends ChainJab {
        StingCloud() {
            // Two strikes make up the chain. onDealtHit injects alcohol on the second, when the
            // action's count is 1.
            super("Sting Cloud", 3, 5,
                    Strike.of(1.3f).reach(3.5).radius(0.6).stun(4).push(0.3).sound(class_3417.field_20606, 1.6f),
                    Strike.of(1.6f).reach(3.5).radius(0.6).stun(6).push(0.6).sound(class_3417.field_20606, 1.2f));
            info("2 dives of units, 3.5 blocks: 1.3 / 1.6 dmg, 4 / 6 stun. The second injects a shot of alcohol (3 = Drunk)");
            anims(new int[]{11, 11}, 8);
        }
        @Override
        public boolean start(StandRuntime rt) {
            super.start(rt);
            class_243 f = rt.flatLook();
            // Draws a ground trail of 5 points, 0.9 apart, starting 1.2 blocks ahead. It returns
            // true whatever super.start returned.
            groundTrail(rt.level(), rt.p.method_19538().method_1019(f.method_1021(1.2)).method_1031(0, 0.5, 0), f, 5, 0.9, 2);
            return true;
        }
    }

    /** HEAVY - swarm ambush on a spot: stun, drunk. */
    static final class MassSting extends Move {
        /**
         * Ticks between the cast and the strike. tick uses it for both the closing ring and the
         * strike itself.
         */
        static final int WINDUP = 10;
        MassSting() { super("Mass Sting", 120); stamina = 8; info = "10-tick windup (the units close in on the spot): they drop on the spot you aim at (10 blocks, 2-block radius): 3.5 dmg, 10 stun, one shot of alcohol. Whiff = 12 recovery"; }
        @Override
        public boolean start(StandRuntime rt) {
            // A target found by aim within 10 blocks and a 12-degree cone fixes the point at its
            // chest height. Otherwise a block ray is used: when the ray's type is field_1333 the
            // point is 10 blocks along the look, otherwise it is the ray's hit position.
            ActionData d = ActionData.reset(rt);
            class_1309 t = aim(rt, 10.0, 12.0);
            if (t != null) d.point = t.method_19538().method_1031(0, 0.9, 0);
            else {
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 10.0, rt.p);
                d.point = r.method_17783() == class_239.class_240.field_1333
                        ? rt.p.method_33571().method_1019(rt.look().method_1021(10.0))
                        : r.method_17784();
            }
            rt.anim(3);
            rt.windup(WINDUP);
            rt.soundAt(d.point, class_3417.field_20604, 1.2f, 0.8f);
            return true;
        }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < WINDUP) {
                class_243 c = floorAt(rt.level(), d.point.method_1031(0, 0.5, 0));
                // Six particles circle the point while the radius shrinks by 0.2 per tick, from
                // 2.5 at tick 0 to 0.7 at tick 9.
                double rad = 2.5 - t * 0.2;
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * 0.2;
                    rt.level().method_14199(BEE, c.field_1352 + Math.cos(a) * rad, c.field_1351 + 0.08, c.field_1350 + Math.sin(a) * rad, 1, 0.1, 0.02, 0.1, 0);
                }
            }
            // The strike lands on the windup tick itself, on everyone within 2 blocks of the
            // point. A blocked hit still counts as a landed hit but gets no dose.
            if (t == WINDUP) {
                rt.anim(4);
                boolean any = false;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, d.point, 2.0)) {
                    if (e.method_5722(rt.p)) continue;
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(10).push(0.6).flags(1);
                    h.origin = d.point.method_1031(0, 1.5, 0);
                    if (Combat.hit(h)) {
                        any = true;
                        if (!h.blocked) booze(rt, e, 1);
                        crawlFx(rt.level(), e, e.method_17682() * 0.8, 9, rt.now());
                    }
                }
                class_243 c = floorAt(rt.level(), d.point.method_1031(0, 0.5, 0));
                rt.level().method_14199(BEE, c.field_1352, c.field_1351 + 0.1, c.field_1350, 40, 1.0, 0.06, 1.0, 0.03);
                rt.soundAt(d.point, class_3417.field_20606, 1.5f, 0.7f);
                // If no hit landed, 12 ticks of recovery are applied.
                if (!any) rt.recover(12);
            }
            // The action ends 6 ticks after the strike.
            return t < WINDUP + 6;
        }
    }

    /** SIGNATURE - squad stings a target. */
    static final class AlcoholSquad extends Move {
        /**
         * The slot's resource cost is checked in canStart, and send spends the 20 when the squad
         * leaves.
         */
        AlcoholSquad() { super("Alcohol Squad", 90); stamina = 6; resourceCost = 20f;
            info = "20 Swarm (100 units): a squad scurries along the ground to the target (16 blocks; no target: it waits where you aim and takes the first enemy within 3). It climbs on and clings 4 s, stinging every second: 0.4 + a shot of alcohol (3 = Drunk 3 s: nausea, stagger, -20% speed). Guarding stops the stings. 3 swats kill it. Z while it recharges: recall all squads"; }
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // Recall works only while at least one squad is out and the signature cooldown is
            // still running. Every squad turns home, including pickpocket squads.
            if (s.squads.isEmpty() || rt.cooldownLeft(Slot.SIGNATURE) == 0) return false;
            // recall: home and dry
            for (Squad q : s.squads) {
                if (q.phase == 1 && q.target != null) Tags.clear(q.target, "hv_squad");
                q.phase = 2;
            }
            rt.sound(class_3417.field_20610, 0.8f, 1.2f);
            return true;
        }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (!home(rt, 20f)) { rt.deny("Needs 20 Swarm at home"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(11);
            // send spends the 20 first. The target comes from aim with a range of 16 and a
            // 25-degree cone.
            Squad q = send(rt, STING, 20f);
            q.target = aim(rt, 16.0, 25);
            if (q.target == null) {
                // send it to wait by the player's aim spot, sting the first enemy who walks up to it
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14.0, rt.p);
                // With no target, the hover spot is the ray's hit pulled back 0.8 along the look,
                // which keeps it in front of a wall, or 12 blocks ahead if the ray's type is
                // field_1333. The squad has 160 ticks to get there.
                q.hover = floorAt(rt.level(), r.method_17783() == class_239.class_240.field_1333
                        ? rt.p.method_33571().method_1019(rt.look().method_1021(12.0))
                        : r.method_17784().method_1020(rt.look().method_1021(0.8)));
                q.until = rt.now() + 160;
            }
            rt.sound(class_3417.field_20610, 1f, 1f);
            return true;
        }
        /**
         * The action itself ends after 6 ticks. The squad lives on in State and is driven by tick.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** SPECIAL 1 - units mob the face of the first enemy in line: blind and a shot of alcohol. */
    static final class GoForTheEyes extends Move {
        GoForTheEyes() { super("Go for the Eyes", 150); stamina = 6; resourceCost = 10f;
            info = "10 Swarm (back in 1 s), 6-tick windup: units mob the face of the first enemy within 8: 1.5 dmg (x1.5 if Drunk), 8 stun, blinded 1 s, a shot of alcohol. Whiff = 10 recovery"; }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (!home(rt, 10f)) { rt.deny("Needs 10 Swarm at home"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(11);
            rt.windup(6);
            rt.sound(class_3417.field_20604, 1f, 1.4f);
            return true;
        }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The action stops at once if its data flag is set.
            if (d.flag) return false;
            // The cost is paid on the windup tick. The 10 resource return 20 ticks later through
            // the returning pool, whether or not the move hits.
            if (t == 6) {
                rt.spendResource(10f);
                State s = (State) rt.st();
                s.returning = rt.now() + 20;
                s.returningUnits += 10f;
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(1.2));
                // Hits the first entity along an 8-block line of width 0.8 from just ahead of the
                // eye. A drunk target takes 1.5 × 1.5 = 2.25.
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 8.0, 0.8);
                groundTrail(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 0.5, 0), rt.flatLook(), 8, 1, 3);
                boolean ok = false;
                if (e != null && !e.method_5722(rt.p)) {
                    Hit h = Hit.of(rt.p, e, drunk(rt, e) ? 2.25f : 1.5f).stun(8).flags(1);
                    h.origin = from;
                    if (Combat.hit(h)) {
                        ok = true;
                        if (!h.blocked) {
                            // A 20-tick effect matches the 1 s blind in the info, and it is given
                            // together with the dose only on an unblocked hit.
                            e.method_6092(new class_1293(class_1294.field_5919, 20, 0, false, false));
                            booze(rt, e, 1);
                        }
                        crawlFx(rt.level(), e, e.method_5751(), 12, rt.now());
                        rt.level().method_14199(BEE, e.method_23317(), e.method_23320(), e.method_23321(), 8, 0.2, 0.08, 0.2, 0);
                    }
                }
                // A miss or failed hit gives 10 ticks of recovery.
                if (!ok) rt.recover(10);
            }
            return t < 10;
        }
    }

    /** SPECIAL 2 - pickpocket: steal resource and stamina. */
    static final class Pickpocket extends Move {
        Pickpocket() { super("Pickpocket", 240); stamina = 6; resourceCost = 10f;
            info = "10 Swarm: a fast squad scurries to the target (14 blocks), steals up to 15 of their stand resource and 20 stamina, then runs home: you gain the stamina and +12 Swarm. Swat it on the way home (2 swats) and the loot goes back. Send it when they're saving up for a big move or are low on stamina"; }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (!home(rt, 10f)) { rt.deny("Needs 10 Swarm at home"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(9);
            // With no target, the squad waits 8 blocks along the look for only 30 ticks before
            // heading home.
            Squad q = send(rt, PICK, 10f);
            q.target = aim(rt, 14.0, 25);
            if (q.target == null) {
                q.hover = floorAt(rt.level(), rt.p.method_33571().method_1019(rt.look().method_1021(8.0)));
                q.until = rt.now() + 30;
            }
            rt.sound(class_3417.field_20610, 0.8f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** DEFENSIVE - swarm blocks a hit and stings back. */
    static final class SwarmScreen extends Move {
        SwarmScreen() { super("Swarm Screen", 110); info = "12-tick window: the next hit deals half (a quarter less with under 10 Swarm home); each HP stopped kills 4 Swarm. The attacker (within 4) is stung: 0.5 + a shot of alcohol. Whiff = 14 recovery"; }
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            // Opens a 12-tick window and clears the trigger flag, so each cast can absorb one hit.
            s.screenUntil = rt.now() + 12;
            s.screenTriggered = false;
            rt.anim(6);
            rt.sound(class_3417.field_20604, 1f, 1f);
            class_243 c = floorAt(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4)).method_1031(0, 0.5, 0));
            rt.level().method_14199(BEE, c.field_1352, c.field_1351 + 0.1, c.field_1350, 20, 0.5, 0.06, 0.5, 0.02);
            return true;
        }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            // On tick 13, if nothing was absorbed, 14 ticks of recovery apply. The same tick
            // returns false and ends the action.
            if (t == 12 + 1 && !ActionData.of(rt).flag) rt.recover(14);
            return t <= 12;
        }
        /**
         * Closing the window on end means an interrupted screen absorbs nothing more.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State)rt.st()).screenUntil = 0; }
    }

    /** MOBILITY - ride the swarm. */
    static final class CarryMe extends Move {
        CarryMe() { super("Carry Me!", 80); stamina = 10; input = "hold";
            info = "Hold: the swarm carries you where you look, faster than running, up walls, no falling (1.5 s). Needs 30 Swarm home to fly at full speed"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(20);
            rt.sound(class_3417.field_20605, 1.2f, 1f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The ride lasts at most 30 ticks. After the first 2 ticks, letting go of the slot's
            // key ends it.
            if (t > 30) return false;
            if (t > 2 && !rt.isHeld(rt.actionSlot.key)) return false;
            // Horizontal speed is 0.5 with 30 or more resource home, and 0.3 otherwise.
            double sp = rt.resource >= 30f ? 0.50 : 0.30;
            class_243 f = rt.flatLook();
            // When field_5976 is set the rider rises at 0.40, matching the wall climb in the info.
            // Otherwise the look's vertical part is halved and clamped to between -0.04 and 0.20,
            // so looking straight down only sinks 0.04.
            double vy = rt.p.field_5976 ? 0.40 : Math.max(-0.04, Math.min(0.20, rt.look().field_1351 * 0.5));
            // Velocity is set only on odd ticks.
            if (t % 2 == 1) rt.velocity(new class_243(f.field_1352 * sp, vy, f.field_1350 * sp));
            // field_6017 is zeroed every tick and again in end, in line with the info's no-falling
            // rule.
            rt.p.field_6017 = 0;
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(BEE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 4, 0.4, 0.1, 0.4, 0);
            return true;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.p.field_6017 = 0; }
    }

    /** ULTIMATE - the big engulfment. */
    static final class FiveHundredStrong extends Move {
        FiveHundredStrong() { super("500-Strong Swarm", 800); resourceCost = 65f;
            info = "65 Swarm home: 12-tick telegraph as the cloud gathers over the target (14 blocks) or your aim, then for 2 s everything inside (3.5 blocks) is stung 1 dmg every 0.25 s (a 2-tick stagger; 8 dmg) with a shot of alcohol every 0.5 s. Walk out of it. The units come home afterwards"; }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (!home(rt, 65f)) { rt.deny("Needs 65 Swarm at home"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(7);
            State s = (State) rt.st();
            // A target found by aim within 14 blocks and 20 degrees sets the cloud at its feet.
            // Otherwise the ray's hit is used, or 8 blocks ahead from the feet if the ray's type
            // is field_1333, and the point is then snapped to the floor.
            class_1309 t = aim(rt, 14.0, 20);
            class_243 at;
            if (t != null) at = t.method_19538();
            else {
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14.0, rt.p);
                at = r.method_17783() == class_239.class_240.field_1333
                        ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(8.0))
                        : r.method_17784();
                double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
                if (!Double.isNaN(y)) at = new class_243(at.field_1352, y, at.field_1350);
            }
            // The 65 units ride in the cloud. Its end is 12 telegraph ticks plus 40 active ticks,
            // and cloudTick, called from the kit's tick, runs it independently of this action.
            rt.spendResource(65f);
            s.cloud = at;
            s.cloudUnits = 65f;
            s.cloudStart = rt.now();
            s.cloudEnd = rt.now() + 12 + 40;
            d.point = at;
            rt.windup(12);
            rt.sound(class_3417.field_20610, 2f, 0.6f);
            rt.sound(class_3417.field_20604, 2f, 0.7f);
            return true;
        }
        /**
         * The action only covers the telegraph and 2 more ticks. The cloud keeps going after the
         * action ends.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 12 + 2; }
    }

    @Override
    public Playbook playbook() {
        // Options gated on drunk() follow the alcohol plan. The signature is picked only when no
        // sting squad is already on the target and the target is not drunk, and the defensive slot
        // needs at least 10 meter, which matches the threshold for the screen's full absorb.
        return new Playbook("Fight from about 3 with sting dives (the second injects alcohol), "
                + "keep one alcohol squad riding them and pick their pocket when they have meter to steal, "
                + "Mass Sting anyone stunned or drunk, go for the eyes on drunks, keep enough units home "
                + "to screen, and drop all five hundred on a drunk or pinned target")
            .range(3.3).keepAway(2.0).mobility(0.55f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.5).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(2.0, 10.0).weight(3).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.HEAVY).range(2.0, 10.0).weight(4)
                .when(c -> c.targetStunned() || c.targetLockedFor(10) || drunk(c.rt, c.target)))
            // keep the alcohol squad riding them
            .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 15.5).weight(4).keep(20f)
                .when(c -> !squadOn(c) && !drunk(c.rt, c.target)))
            // go for the eyes, more eagerly on drunks
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 7.5).weight(2).keep(15f))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 7.5).weight(5).when(c -> drunk(c.rt, c.target)))
            // pickpocket when they've got meter or plenty of stamina to steal
            .opt(Opt.tap(Slot.SPECIAL_2).range(3.0, 13.5).weight(3).keep(15f)
                .when(c -> c.targetMeterFrac() > 0.3f || (c.trt != null && c.trt.stamina > PICK_STA * 1.5f)))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.meter() >= 10f))
            .opt(Opt.hold(Slot.MOBILITY, 16).gapClose())
            .opt(Opt.hold(Slot.MOBILITY, 14).range(0, 3.5).away().weight(4)
                .when(c -> c.hp() < 0.4f || (c.meter() < 10f && c.dist < 2.5)))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 13.0).weight(10)
                .when(c -> drunk(c.rt, c.target) || c.targetLockedFor(12)
                        || (c.targetStunned() && c.targetHp() < 0.5f)));
    }

    /**
     * True only for a sting squad in phase 0 or 1 on this exact target. Homebound squads and
     * pickpocket squads do not count.
     */
    static boolean squadOn(Ctx c) {
        State s = (State) c.st();
        for (Squad q : s.squads) if (q.job == STING && q.target == c.target && q.phase < 2) return true;
        return false;
    }

    /**
     * Public read-only views of the drunk state and of how many squads are out.
     */
    public static boolean isDrunk(StandRuntime rt, class_1309 e) { return drunk(rt, e); }
    public static int squadsOut(StandRuntime rt) { return ((State) rt.st()).squads.size(); }
}
