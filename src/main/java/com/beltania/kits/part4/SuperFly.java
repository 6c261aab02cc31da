/*
 * Runs a stand kit that raises a 5x5, 8-high steel frame around its user, holds one entity inside
 * it, sends blows back through the frame's strut lines, and fires bouncing bolts and a Force
 * discharge. Each user's State, reached through rt.st(), holds the current Tower, the live Bolts
 * and the steel shell. tick drives towerTick and boltTick, while onIncoming, onDealtHit and the
 * strut listeners add to the Force resource that the moves spend. Struts schedule a rebound one
 * tick later, and stillOwed stops a strut and onIncoming from returning the same blow twice in one
 * tick. The moves are nested Move classes bound to slots in the constructor, and playbook tells an
 * NPC when to use each one.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2389;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

/** Imprisonment object/arena. Tower Rebound, Ricochet and the Discharge fight from outside; prisoner flow and reflection fight from inside. */
public class SuperFly extends StandKit {

    // ---- tower constants ----

    static final double H = 2.5;          // footprint half-size (5x5 interior)
    /**
     * The frame top sits HEIGHT above the anchor floor. inside, inBox and box all use it as the
     * upper bound, and the ring and diagonal heights in build are placed below it.
     */
    static final double HEIGHT = 8;       // frame height above the anchor
    /**
     * Tower lifetime in ticks. Tower.until is born + LIFE, and tick dismantles the tower once now
     * reaches until.
     */
    static final int LIFE = 360;          // 18 s
    /**
     * ARGB colours: STEEL is used for idle struts and the haul cable, and GLOW for rebound and
     * discharge beams and for struts during the discharge telegraph.
     */
    static final int STEEL = 0xFF9AA6B2;
    static final int GLOW = 0xFFBFE3FF;
    /**
     * Block particle built from the same iron block state as the frame dressing. It is used for
     * the dismantle burst, steel creep, the rise animation, the cling trail, Absorb and the shell.
     */
    static final class_2388 IRON = new class_2388(class_2398.field_11217, class_2246.field_10085.method_9564());
    /**
     * Keys for Tags.show and Tags.clear. K_PRISONER is shared by the prisoner countdown, the
     * release texts and the steel coating, so clearing it removes whichever of those is showing.
     */
    static final String K_PRISONER = "sf_prisoner", K_RULE = "sf_rule";
    static final String K_REFLECT = "sf_reflect";
    static final String K_DISCHARGE = "sf_discharge";
    /**
     * Minimum gap in ticks between two projectiles that the frame turns back. towerTick checks it
     * against Tower.nextTurnBack.
     */
    static final int TURN_BACK_EVERY = 20;

    /**
     * One raised frame: its fixed footprint and lifetime, its spawned dressing and strut lines,
     * its current prisoner, and the per-entity guards that towerTick, the strut listeners and
     * onIncoming read and write.
     */
    static final class Tower {
        final class_243 base;                 // grid-snapped footprint centre on the floor
        /**
         * RaiseTower.followUp uses born for its 20-tick fold grace. until is born + LIFE.
         */
        final int born, until;
        final List<class_8113> pieces = new ArrayList<>();   // the block dressing of the frame
        final List<LineEntity> struts = new ArrayList<>();   // visible struts: the reflectors
        /**
         * prisonerUntil is the tick at which an enemy prisoner goes free. When the user is the
         * prisoner it is Integer.MAX_VALUE, and towerTick never applies the clock to the user
         * anyway.
         */
        class_1309 prisoner; int prisonerUntil;
        int nextTurnBack;                    // frame turns one shot back per 20 ticks
        class_243 lastInside;                // last spot the prisoner stood inside
        int creepReadyAt;                    // steel-creep / "stay inside" cooldown
        /**
         * towerTick drops an id as soon as that entity is no longer among the occupants, so
         * leaving and re-entering makes it eligible to be held again.
         */
        final Set<Integer> immune = new HashSet<>();   // entities already freed: not imprisoned again while inside
        /**
         * Holds the earliest tick at which the next strut reflection against that enemy may fire.
         * Each reflection moves it 10 ticks ahead.
         */
        final Map<Integer, Integer> reflectReady = new HashMap<>();  // per-enemy reflection spam guard
        /**
         * Together with returned, this lets stillOwed subtract what a strut already sent back from
         * what onIncoming wants to send in the same tick, so one blow is not returned twice.
         */
        final Map<Integer, Integer> returnedAt = new HashMap<>();    // enemy -> tick the frame sent the current blow back
        final Map<Integer, Float> returned = new HashMap<>();	       // ... and how much has gone back this tick
        /**
         * Ids are added once and never removed one by one. towerTick clears the whole set when it
         * grows past 256.
         */
        final Set<Integer> bounced = new HashSet<>();        // projectiles the frame already turned back
        /**
         * Entities currently showing the "first one out" text. towerTick and dismantle use it to
         * clear the text from those who no longer qualify.
         */
        final Map<Integer, class_1309> ruleShown = new HashMap<>();

        /**
         * The lifetime counts from the now passed in, so build starts the 360-tick clock when the
         * windup finishes, not when the move began.
         */
        Tower(class_243 base, int now) { this.base = base; this.born = now; this.until = now + LIFE; }

        /**
         * Middle of the frame, 4 blocks up (half of HEIGHT). It is the projectile search centre,
         * the dismantle and discharge effect point, and the fallback in nearestStrut.
         */
        class_243 center() { return base.method_1031(0, 4, 0); }
    }

    /** Ricochet force bolt: blocks bounce it around, walls of the tower count as the frame. */
    static final class Bolt {
        /**
         * pos is in blocks and vel in blocks per tick. boltTick adds vel to pos once per call, and
         * Ricochet starts vel at 0.9 along the look.
         */
        class_243 pos, vel;
        /**
         * life drops by one on each boltTick call, and the bolt is removed when life reaches 0 or
         * once bounces goes past 5.
         */
        int bounces, life = 60;
        float dmg;
        /**
         * Set on the step where the bolt crosses from outside inBox to inside it. While it is set,
         * leaving the box reflects the velocity instead of letting the bolt exit.
         */
        boolean inTower;
    }

    /**
     * Per-user data created by newState. It outlives any single action, so the tower, bolts and
     * shell keep running after the move that made them has ended.
     */
    static final class State {
        Tower tower;
        final List<Bolt> bolts = new ArrayList<>();
        /**
         * inContact reads this, so hits on a user clinging to the outside also count as touching
         * the tower.
         */
        boolean clinging;                    // Climb the Frame: out on the bars
        final List<class_8113> shells = new ArrayList<>();  // Become Part of the Tower: steel coated on its prisoner
        /**
         * tick removes the shell dressing once now reaches shellUntil. coatInSteel sets it 30
         * ticks ahead.
         */
        int shellUntil;
        /**
         * The entity wearing the shell. onRemove uses it to end that entity's root early while the
         * shell still has time left.
         */
        class_1309 coated;
        /**
         * End tick of the Absorb window. onIncoming sets it to 0 after taking one hit, so only the
         * first blow in the window is absorbed.
         */
        int absorbUntil;
    }

    /**
     * Fills in the kit's display data and binds one move to each slot. The two jab strikes share 3
     * reach and differ in damage (1.5 and 1.7), stun (6 and 9) and push (0.4 and 0.9).
     */
    public SuperFly() {
        super("super_fly", "Super Fly");
        rig = RigFamily.OBJECT;
        grounded = true;
        modelScale = 1.1f;
        palette = new int[]{0x8E99A6, 0x3A4049, 0xD8DEE6, 0xBFE3FF};
        resourceName = "Force";
        resourceColor = 0xFF8FC4EE;
        // Display text only. The gains it lists are applied in onIncoming (x6 on contact, +15
        // Absorb), the strut listener (+5), towerTick (+6 per turned shot, +1 per 10-tick refresh
        // while holding an enemy), HaulIn (+3) and onDealtHit (+3).
        resourceHow = "Force is damage the tower absorbs: hits on you while you touch the tower (x6 the damage), blows on its struts (+5), projectiles it turns back (+6), Absorb (+15), a prisoner held (+2/s), your hits (+3). It leaks away with no tower up, down to the reserve line. Spent on Tower Rebound (15), Ricochet (10) and the discharge (50+, all).";
        role = "Arena control / reflection trap";
        canonStats = "EE-AEE";
        user = "Toyohiro Kanedaichi";
        part = 4;
        plan = "Raise the tower, make them pay for every blow that touches it, and be the first one out so they're the one left inside.";

        set(Slot.JAB, new ChainJab("Steel Knuckles", 4, 5,
                Strike.of(1.5f).reach(3).stun(6).push(0.4).sound(class_3417.field_24062, 1.1f),
                Strike.of(1.7f).reach(3).stun(9).push(0.9).sound(class_3417.field_14833, 1.8f))
                .info("2 hits (1.5/1.7)"));
        set(Slot.HEAVY, new ScrewShot());
        set(Slot.SIGNATURE, new RaiseTower());
        set(Slot.SPECIAL_1, new HaulIn());
        set(Slot.SPECIAL_2, new Ricochet());
        set(Slot.DEFENSIVE, new Absorb());
        set(Slot.MOBILITY, new ClimbTheFrame());
        set(Slot.ULTIMATE, new Discharge());
    }

    /**
     * Each runtime gets its own State, so towers, bolts and shells are never shared between users.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Force starts at 20.
     */
    @Override public float startResource() { return 20; }
    /**
     * Bit 1 of the HUD flags means a tower is up. ScrewShot, RaiseTower and ClimbTheFrame read it
     * in label to switch their names.
     */
    @Override public int hudFlags(StandRuntime rt) { return ((State) rt.st()).tower != null ? 1 : 0; }  // tower up

    // ---- shared geometry ----

    /** Feet from one block below the anchor up to the 8-block frame top. */
    static boolean inside(Tower tw, class_243 feet) {
        // Tests the 5x5 footprint (|dx| and |dz| at most 2.5) and a vertical band from 1 below the
        // anchor to 8 above it. For example, with base y 64, feet at 63.2 count as inside and feet
        // at 62.9 do not.
        return Math.abs(feet.field_1352 - tw.base.field_1352) <= H && Math.abs(feet.field_1350 - tw.base.field_1350) <= H
                && feet.field_1351 >= tw.base.field_1351 - 1 && feet.field_1351 <= tw.base.field_1351 + HEIGHT;
    }

    /** A point within the frame's walls, above the floor and below the top. */
    static boolean inBox(Tower tw, class_243 p) {
        // Uses the same walls as inside, but the floor is 0.15 above the anchor instead of 1 below
        // it. A bolt dipping to the floor therefore counts as leaving the box and is reflected
        // upward in boltTick.
        return Math.abs(p.field_1352 - tw.base.field_1352) <= H && Math.abs(p.field_1350 - tw.base.field_1350) <= H
                && p.field_1351 >= tw.base.field_1351 + 0.15 && p.field_1351 <= tw.base.field_1351 + HEIGHT;
    }

    /**
     * Axis-aligned bounds matching inside(), used for entity queries. Callers grow it by 0.5 for
     * occupants, 2 for the discharge and 1.5 for the NPC checks.
     */
    static class_238 box(Tower tw) {
        return new class_238(tw.base.field_1352 - H, tw.base.field_1351 - 1, tw.base.field_1350 - H,
                tw.base.field_1352 + H, tw.base.field_1351 + HEIGHT, tw.base.field_1350 + H);
    }

    /**
     * Projects p onto segment a-b and clamps the parameter to 0..1, and returns a when the squared
     * length is under 1e-6. For example, a=(0,0,0), b=(4,0,0), p=(6,1,0) gives t = 24/16 = 1.5,
     * which is clamped to 1, so the result is b.
     */
    static class_243 closest(class_243 a, class_243 b, class_243 p) {
        class_243 ab = b.method_1020(a);
        double l2 = ab.method_1027();
        if (l2 < 1.0e-6) return a;
        double t = Math.max(0, Math.min(1, p.method_1020(a).method_1026(ab) / l2));
        return a.method_1019(ab.method_1021(t));
    }

    /**
     * Returns the closest point on any strut that has not been removed, comparing squared
     * distances. With no live struts the result is the tower centre.
     */
    static class_243 nearestStrut(Tower tw, class_243 p) {
        class_243 best = tw.center();
        double bd = Double.MAX_VALUE;
        for (LineEntity l : tw.struts) {
            if (l.method_31481()) continue;
            class_243 c = closest(l.start(), l.end(), p);
            double d = c.method_1025(p);
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    /** The Force trigger: hits on the user while touching the frame count at x6. */
    static boolean inContact(StandRuntime rt) {
        // Contact means feet inside the frame bounds or clinging to its outside. With no tower it
        // is false.
        State s = (State) rt.st();
        return s.tower != null && (inside(s.tower, rt.p.method_19538()) || s.clinging);
    }

    static void teleport(class_1309 e, class_243 at) {
        // Server players are moved through their network handler, keeping yaw and pitch, while
        // other entities have their position set directly. The motion and fall values are then
        // reset so the pull-back carries no momentum.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    // ---- tower construction ----

    static Tower build(StandRuntime rt, class_243 base) {
        // Builds the whole frame at base: four corner posts, four bar walls, three rings, a
        // crossbar with two insulators, a top stack, then 13 strut lines. add keeps only pieces
        // whose spawn returned non-null, so dismantle removes exactly what was placed.
        class_3218 level = rt.level();
        Tower tw = new Tower(base, rt.now());
        double cx = base.field_1352, cz = base.field_1350, by = base.field_1351;
        class_2680 iron = class_2246.field_10085.method_9564();
        // Two bar states, each with one pair of connection properties set. barsX is used for the
        // walls running along x, and barsZ for the walls along z.
        class_2680 barsX = class_2246.field_10576.method_9564()
                .method_11657(class_2389.field_10907, true).method_11657(class_2389.field_10903, true);
        class_2680 barsZ = class_2246.field_10576.method_9564()
                .method_11657(class_2389.field_10905, true).method_11657(class_2389.field_10904, true);
        class_2680 insulator = class_2246.field_10107.method_9564();
        // Float copies of the frame height (8) and the footprint width (5), in the form the
        // dressing sizes take.
        float h = (float) HEIGHT, w = (float) (2 * H);

        // corner posts
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
            add(tw, SceneDressing.block(level, iron, new class_243(cx + sx * H - 0.15, by, cz + sz * H - 0.15), 0.3f, h, 0.3f, 0));
        // four bar walls (one rectangular layer, not filled)
        add(tw, SceneDressing.block(level, barsX, new class_243(cx - H, by, cz - H - 0.2), w, h - 0.4f, 0.4f, 0));
        // Each wall is a 0.4-thick slab of bars centred on a footprint edge (offset 0.2) and 0.4
        // lower than the frame height. The two walls at x = ±H use barsZ and swap width for depth.
        add(tw, SceneDressing.block(level, barsX, new class_243(cx - H, by, cz + H - 0.2), w, h - 0.4f, 0.4f, 0));
        add(tw, SceneDressing.block(level, barsZ, new class_243(cx - H - 0.2, by, cz - H), 0.4f, h - 0.4f, w, 0));
        add(tw, SceneDressing.block(level, barsZ, new class_243(cx + H - 0.2, by, cz - H), 0.4f, h - 0.4f, w, 0));

        // iron rings at three heights
        for (double y : new double[]{2.6, 5.2, 7.6}) {
            // At each height, a ring is four 0.16-thick beams laid on the four footprint edges,
            // with the same centring as the walls.
            add(tw, SceneDressing.block(level, iron, new class_243(cx - H, by + y, cz - H - 0.08), w, 0.16f, 0.16f, 0));
            add(tw, SceneDressing.block(level, iron, new class_243(cx - H, by + y, cz + H - 0.08), w, 0.16f, 0.16f, 0));
            add(tw, SceneDressing.block(level, iron, new class_243(cx - H - 0.08, by + y, cz - H), 0.16f, 0.16f, w, 0));
            add(tw, SceneDressing.block(level, iron, new class_243(cx + H - 0.08, by + y, cz - H), 0.16f, 0.16f, w, 0));
        }

        // top crossbar and two insulators: the "tower" silhouette
        add(tw, SceneDressing.block(level, iron, new class_243(cx - 4.6, by + h, cz - 0.2), 9.2f, 0.4f, 0.4f, 0));
        // The crossbar is 9.2 long, centred on x and wider than the 5-block footprint. The two
        // insulators hang 0.7 below its top near each end.
        add(tw, SceneDressing.block(level, insulator, new class_243(cx - 4.4, by + h - 0.7, cz - 0.15), 0.3f, 0.7f, 0.3f, 0));
        add(tw, SceneDressing.block(level, insulator, new class_243(cx + 4.1, by + h - 0.7, cz - 0.15), 0.3f, 0.7f, 0.3f, 0));

        // a small iron stack on top
        add(tw, SceneDressing.block(level, iron, new class_243(cx - 0.4, by + h + 0.4, cz - 0.4), 0.8f, 1.6f, 0.8f, 0));

        // struts: corner verticals, diagonals on each wall, and one along the crossbar. These are the reflectors.
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
            strut(rt, tw, new class_243(cx + sx * H, by, cz + sz * H), new class_243(cx + sx * H, by + h, cz + sz * H));
        // For each side s = -1 and 1, this adds two crossing diagonals on the wall at z = s·H and
        // two on the wall at x = s·H. Each rises from 0.2 up to 55% of the height, which is 4.4
        // blocks.
        for (int s = -1; s <= 1; s += 2) {
            strut(rt, tw, new class_243(cx - H, by + 0.2, cz + s * H), new class_243(cx + H, by + h * 0.55, cz + s * H));
            strut(rt, tw, new class_243(cx + H, by + 0.2, cz + s * H), new class_243(cx - H, by + h * 0.55, cz + s * H));
            strut(rt, tw, new class_243(cx + s * H, by + 0.2, cz - H), new class_243(cx + s * H, by + h * 0.55, cz + H));
            strut(rt, tw, new class_243(cx + s * H, by + 0.2, cz + H), new class_243(cx + s * H, by + h * 0.55, cz - H));
        }
        // A 13th strut runs along the crossbar at height 8.2. The struts list ends up with 4
        // verticals, 8 diagonals and this one.
        strut(rt, tw, new class_243(cx - 4.4, by + h + 0.2, cz), new class_243(cx + 4.4, by + h + 0.2, cz));
        return tw;
    }

    /** Track a piece that was actually spawned. */
    static void add(Tower tw, class_8113 d) { if (d != null) tw.pieces.add(d); }

    /** A strut line (99 hp) whose listener reflects valid blows that strike it. */
    static void strut(StandRuntime rt, Tower tw, class_243 a, class_243 b) {
        // Each strut is a line with 99 hp whose listener turns a blow on it into a delayed rebound
        // at the attacker. Struts are tracked in tw.struts so dismantle and the discharge can
        // reach them.
        LineEntity l = Shots.line(rt, 0, STEEL);
        l.startAt(a).endAt(b);
        l.life = 0;
        l.hp = 99;
        // The listener gets the line, the entity that struck it and a tag mask. Each reflection
        // adds 5 Force.
        l.listener = (line, by, tags) -> {
            State s = (State) rt.st();
            Tower t = s.tower;
            // The tower is read from State at call time rather than captured. Once dismantle has
            // set s.tower to null, a strut that is still being hit does nothing.
            if (t == null || by == null || by == rt.p || !Hitbox.valid(rt.p, by)) return;
            int now = rt.now();
            Integer ready = t.reflectReady.get(by.method_5628());
            // Per-attacker rate limit: at most one reflection every 10 ticks. A second strike on
            // any strut within that time is ignored.
            if (ready != null && now < ready) return;
            t.reflectReady.put(by.method_5628(), now + 10);
            // The rebound starts from the point on this strut nearest the attacker's centre.
            class_243 from = closest(line.start(), line.end(), by.method_5829().method_1005());
            // The returned amount depends on the tag mask: bit 2 gives 0.5, otherwise bit 8 gives
            // 2, otherwise 1.5.
            float dmg = (tags & 2) != 0 ? 0.5f : (tags & 8) != 0 ? 2f : 1.5f;
            // Recording the tick and amount lets stillOwed, when onIncoming runs in the same tick,
            // return only what goes beyond this amount.
            t.returnedAt.put(by.method_5628(), now);
            t.returned.put(by.method_5628(), dmg);
            rt.addResource(5);
            // The rebound runs one tick later through the scheduler. rebound rechecks there that
            // the target is still alive and in the same level.
            rt.schedule(1, () -> rebound(rt, by, dmg, from));
        };
        Shots.addLine(rt, l);
        tw.struts.add(l);
    }

    /**
     * Hits the target for dmg with the strut point as origin and a push pointing from that point
     * to the target's centre, then draws a 4-tick glow beam with sparks and sound. It does nothing
     * for a dead target, one in another level, or dmg under 0.3, so a zero from stillOwed produces
     * no hit.
     */
    static void rebound(StandRuntime rt, class_1309 target, float dmg, class_243 from) {
        if (!target.method_5805() || target.method_37908() != rt.p.method_37908() || dmg < 0.3f) return;
        Hit h = Hit.of(rt.p, target, dmg).stun(8).push(0.8).flags(130);
        h.origin = from;
        h.pushDir = target.method_5829().method_1005().method_1020(from);
        Combat.hit(h);
        LineEntity l = Shots.line(rt, 4, GLOW);
        l.startAt(from).endAt(target, target.method_17682() * 0.6f);
        l.life = 4;
        Shots.addLine(rt, l);
        rt.level().method_14199(class_2398.field_29644, from.field_1352, from.field_1351, from.field_1350, 8, 0.15, 0.15, 0.15, 0.1);
        rt.soundAt(from, class_3417.field_14833, 0.6f, 1.8f);
        Tags.show(target, K_REFLECT, "REFLECTED", 0xFF7CC8FF, 15);
    }

    /** Remove every tower piece; a loud dismantle adds a particle burst and a sound. */
    static void dismantle(StandRuntime rt, boolean loud) {
        // s.tower is cleared first, so strut listeners and other readers see no tower while the
        // teardown runs. The method returns at once when no tower is up.
        State s = (State) rt.st();
        Tower tw = s.tower;
        if (tw == null) return;
        s.tower = null;
        if (tw.prisoner != null) Tags.clear(tw.prisoner, K_PRISONER);
        tw.prisoner = null;
        for (class_1309 e : tw.ruleShown.values()) Tags.clear(e, K_RULE);
        tw.ruleShown.clear();
        SceneDressing.remove(tw.pieces);
        // Struts that were already removed are skipped, and the rest are discarded.
        for (LineEntity l : tw.struts) if (!l.method_31481()) l.method_31472();
        tw.struts.clear();
        // bolts caught in a tower that no longer exists become plain bolts again
        for (Bolt b : s.bolts) b.inTower = false;
        if (loud) {
            class_243 c = tw.center();
            // The burst fills the frame volume, with a spread of H horizontally and half the
            // height vertically around the centre.
            rt.level().method_14199(IRON, c.field_1352, c.field_1351, c.field_1350, 40, H, HEIGHT / 2, H, 0.1);
            rt.soundAt(c, class_3417.field_24065, 1.5f, 0.6f);
        }
    }

    // ---- prisoner flow ----

    /** Set the prisoner and remember where it stands. */
    static void setPrisoner(StandRuntime rt, Tower tw, class_1309 e, int until) {
        // The old prisoner's tag is cleared only when a different entity, or null, replaces it.
        // Passing null both empties the slot and forgets lastInside.
        if (tw.prisoner != null && tw.prisoner != e) Tags.clear(tw.prisoner, K_PRISONER);
        tw.prisoner = e;
        tw.prisonerUntil = until;
        tw.lastInside = e != null ? e.method_19538() : null;
    }

    /** Start the imprisonment clock on a newly grabbed entity. */
    static void imprison(StandRuntime rt, Tower tw, class_1309 e) {
        // The user is bound with no end tick. An enemy's hold comes from Status.sealTicks capped
        // at 80, and under 20 ticks it is made immune instead of held.
        int now = rt.now();
        if (e == rt.p) {
            setPrisoner(rt, tw, e, Integer.MAX_VALUE);
            Tags.show(e, K_PRISONER, "BOUND TO THE TOWER", 0xFFFFC94A, 15);
            return;
        }
        int t = Status.of(e).sealTicks(now, 80);  // enemies hold up to 4 s
        if (t < 20) {                              // too little hold left: they may go free
            tw.immune.add(e.method_5628());
            // Passing null also clears the tag of any previous prisoner before the release text is
            // shown.
            setPrisoner(rt, tw, null, 0);
            Tags.show(e, K_PRISONER, "THE TOWER LETS GO", 0xFFF0EFF0, 20);
            return;
        }
        setPrisoner(rt, tw, e, now + t);
        // The seconds shown round up: a hold of t = 45 shows 3s, because (45 + 19) / 20 = 3.
        Tags.show(e, K_PRISONER, "SUPER FLY'S PRISONER " + ((t + 19) / 20) + "s", 0xFFFF5A5A, 15);
        rt.soundAt(e.method_19538(), class_3417.field_14819, 1.2f, 0.6f);
        rt.soundAt(e.method_19538(), class_3417.field_14833, 0.6f, 0.5f);
        // Player prisoners also receive a chat-side message explaining how to get out.
        if (e instanceof class_3222 sp) sp.method_7353(
                class_2561.method_43470("Trapped! Someone else has to step in for you to leave"), true);
    }

    static void towerTick(StandRuntime rt, Tower tw) {
        // Called every tick while the tower stands. It recomputes the occupants, settles the
        // prisoner (death, timeout, escape, hand-over or pull-back), refreshes texts every 10
        // ticks, then turns back projectiles.
        class_3218 level = rt.level();
        int now = rt.now();

        // Occupants are living entities in the box grown by 0.5, minus players for whom
        // method_7325 holds, then only the user or valid targets, then only those whose feet pass
        // inside().
        List<class_1309> occ = level.method_8390(class_1309.class,
                box(tw).method_1014(0.5), e -> e.method_5805() && !(e instanceof class_1657 pl && pl.method_7325()))
                .stream().filter(e -> e == rt.p || Hitbox.valid(rt.p, e))
                .filter(e -> inside(tw, e.method_19538())).toList();
        tw.immune.removeIf(id -> occ.stream().noneMatch(e -> e.method_5628() == id));  // re-entry is allowed again

        class_1309 pr = tw.prisoner;
        // A prisoner that died, was removed or changed level is dropped without a message.
        if (pr != null && (!pr.method_5805() || pr.method_31481() || pr.method_37908() != level)) {
            setPrisoner(rt, tw, null, 0);
            pr = null;
        }
        // The timeout applies only to enemies. The freed enemy becomes immune, so the empty-cage
        // rule will not grab it again until it leaves the box.
        if (pr != null && pr != rt.p && now >= tw.prisonerUntil) {
            tw.immune.add(pr.method_5628());
            Tags.show(pr, K_PRISONER, "FREED", 0xFF7CFF7C, 20);
            setPrisoner(rt, tw, null, 0);
            pr = null;
        }

        // Three cases follow: an empty cage, a prisoner still inside, and a prisoner outside.
        if (pr == null) {
            // Empty cage: a lone occupant who isn't immune becomes the prisoner.
            if (occ.size() == 1 && !tw.immune.contains(occ.get(0).method_5628()))
                imprison(rt, tw, occ.get(0));
        } else if (inside(tw, pr.method_19538())) {
            // lastInside is the point the prisoner is pulled back to if they leave while alone.
            tw.lastInside = pr.method_19538();
        } else {
            // others is the occupant list without the prisoner. Because the prisoner is outside
            // here, the list holds only the entities still in the cage.
            List<class_1309> others = new ArrayList<>(occ);
            others.remove(pr);
            if (!others.isEmpty()) {
                // The prisoner got out while others are inside: the nearest of them is grabbed instead.
                class_1309 next = others.get(0);
                // Picks the occupant with the smallest squared distance to the base, and a tie
                // keeps the earlier one.
                for (class_1309 o : others) if (o.method_5707(tw.base) < next.method_5707(tw.base)) next = o;
                Tags.clear(pr, K_PRISONER);
                setPrisoner(rt, tw, null, 0);
                rt.soundAt(pr.method_19538(), class_3417.field_14567, 1, 1.2f);
                // An immune occupant only gets the release text. The cage then stays empty, and
                // the empty-cage branch will not take that occupant either while it stays immune.
                if (tw.immune.contains(next.method_5628())) {
                    Tags.show(next, K_PRISONER, "THE TOWER LETS GO", 0xFFF0EFF0, 20);
                } else imprison(rt, tw, next);
            } else if (pr.method_19538().method_1025(tw.base) > 144) {
                // The prisoner is more than 12 blocks away: the tower lets go.
                setPrisoner(rt, tw, null, 0);
            } else {
                // Nobody else inside: pull the prisoner back, they creep through the steel.
                class_243 back = tw.lastInside != null ? tw.lastInside : tw.base;
                // Falls back to the base when lastInside is null.
                teleport(pr, back);
                // Enemies are teleported back on every tick, but the 0.5 creep hit, particles and
                // text come at most once per 10 ticks through creepReadyAt.
                if (pr != rt.p) {
                    if (now >= tw.creepReadyAt) {
                        tw.creepReadyAt = now + 10;
                        Combat.hit(Hit.of(rt.p, pr, 0.5f).flags(4224));
                        level.method_14199(IRON, pr.method_23317(), pr.method_23318() + 0.5, pr.method_23321(), 12, 0.3, 0.5, 0.3, 0.05);
                        rt.soundAt(pr.method_19538(), class_3417.field_24064, 1, 0.6f);
                        Tags.show(pr, K_PRISONER, "STEEL CREEPS - STAY INSIDE", 0xFFFF5A5A, 15);
                    }
                } else if (now >= tw.creepReadyAt) {
                    // Bound to the tower and nobody else inside: someone else has to enter to free you.
                    tw.creepReadyAt = now + 30;
                    // The user is pulled back the same way and only gets the denial message, at
                    // most once every 30 ticks.
                    rt.deny("Bound to Super Fly: someone else has to step in");
                }
            }
        }
        // Re-read, because the branches above may have replaced or cleared the prisoner.
        pr = tw.prisoner;

        // Runs on every tenth tick. Holding an enemy adds 1 Force per refresh here, which is 2 per
        // second at 20 ticks.
        if (now % 10 == 0) {
            // prisoner readout refresh + the "first one out" rule text + strut sparks
            if (pr != null && pr != rt.p) {
                // left is clamped at 0 and rounded up to whole seconds, so 21 ticks left shows 2s.
                int left = Math.max(0, tw.prisonerUntil - now);
                Tags.show(pr, K_PRISONER, "SUPER FLY'S PRISONER " + ((left + 19) / 20) + "s", 0xFFFF5A5A, 15);
                rt.addResource(1);
            } else if (pr == rt.p) {
                Tags.show(pr, K_PRISONER, "BOUND TO THE TOWER", 0xFFFFC94A, 15);
            }
            Map<Integer, class_1309> rule = new HashMap<>();
            // The rule text appears only while someone is held and at least two occupy the cage.
            // Anyone in ruleShown who is missing from this refresh has their text cleared below.
            if (pr != null && occ.size() >= 2) for (class_1309 e : occ) {
                Tags.show(e, K_RULE, "FIRST ONE OUT GOES FREE", 0xFFF0EFF0, 15);
                rule.put(e.method_5628(), e);
            }
            for (var en : tw.ruleShown.entrySet()) if (!rule.containsKey(en.getKey()))
                Tags.clear(en.getValue(), K_RULE);
            // ruleShown is replaced rather than merged, so after each refresh it lists exactly the
            // entities showing the text.
            tw.ruleShown.clear();
            tw.ruleShown.putAll(rule);
            for (LineEntity l : tw.struts) {
                // One spark per strut, placed at a random fraction of the way from its start to
                // its end.
                class_243 p = l.start().method_35590(l.end(), level.field_9229.method_43058());
                level.method_14199(class_2398.field_29643, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0);
            }
        }

        // The frame turns projectiles around it: one incoming shot per 20 ticks is sent back at
        // its attacker, x1.
        for (class_1676 pj : Shots.enemyProjectiles(level, rt.p, tw.center(), 8)) {
            // A projectile is skipped if it is outside inBox, already seen (bounced.add returns
            // false for a repeat id) or arrives during the 20-tick gap. Its id is recorded before
            // the gap check, so a projectile that arrives during the gap is never turned later.
            if (!inBox(tw, pj.method_19538()) || !tw.bounced.add(pj.method_5628()) || rt.now() < tw.nextTurnBack) continue;
            // The gap starts before the flag check, so a projectile skipped for flag 0x40 still
            // uses up the 20-tick slot.
            tw.nextTurnBack = rt.now() + TURN_BACK_EVERY;
            if (pj instanceof StandProjectileEntity sp && (sp.flags & 0x40) != 0) continue;
            class_1297 owner = pj.method_24921();
            // The projectile is aimed at its owner's centre, or straight back along its velocity
            // when it has no owner. The velocity fallback is also used when the owner direction is
            // near zero, and a projectile with no velocity either is left alone.
            class_243 dir = owner != null ? owner.method_5829().method_1005().method_1020(pj.method_19538())
                    : pj.method_18798().method_1021(-1);
            if (dir.method_1027() < 1.0e-4) dir = pj.method_18798().method_1021(-1);
            if (dir.method_1027() < 1.0e-4) continue;
            // Redirected at speed factor 1.0 with the user as the new shooter, adding 6 Force per
            // shot.
            Shots.redirect(pj, rt.p, dir, 1.0);
            rt.addResource(6);
            level.method_14199(class_2398.field_29644, pj.method_23317(), pj.method_23318(), pj.method_23321(), 10, 0.2, 0.2, 0.2, 0.1);
            rt.soundAt(pj.method_19538(), class_3417.field_14833, 0.5f, 2.0f);
        }
        if (tw.bounced.size() > 256) tw.bounced.clear();  // keep the guard set small
    }

    @Override public void tick(StandRuntime rt) {
        // Per-tick driver. The tower is dismantled at its until tick or when the user is more than
        // 96 blocks from its base (9216 squared), and is ticked otherwise. With no tower,
        // rt.decay(0.03f) runs.
        State s = (State) rt.st();
        int now = rt.now();
        if (s.tower != null) {
            if (now >= s.tower.until || s.tower.base.method_1025(rt.p.method_19538()) > 96 * 96) {
                dismantle(rt, true);
            } else {
                towerTick(rt, s.tower);
            }
        } else rt.decay(0.03f);

        // The shell dressing is removed at shellUntil. The coated entity's root is not changed
        // here.
        if (!s.shells.isEmpty() && now >= s.shellUntil) {
            SceneDressing.remove(s.shells);
            s.coated = null;
        }
        if (!s.bolts.isEmpty()) boltTick(rt, s);
    }

    /** Ricochet bolts: fly along the look, bounce off solids, removed when they strike an entity. */
    static void boltTick(StandRuntime rt, State s) {
        // Iterates over a copy so bolts can be removed mid-loop. Each bolt ages, steps once by
        // vel, is reflected by the frame box and then by blocks, checks for an entity along the
        // step, and steers toward an occupant once it has been caught and has bounced twice.
        class_3218 level = rt.level();
        Tower tw = s.tower;
        for (Bolt b : new ArrayList<>(s.bolts)) {
            // The check runs before moving, so a bolt is removed on the tick after its sixth
            // bounce, or after 60 ticks, whichever comes first.
            if (--b.life <= 0 || b.bounces > 5) { s.bolts.remove(b); continue; }
            class_243 next = b.pos.method_1019(b.vel);

            // The frame: a bolt shot into the box is caught and rattles around inside.
            if (tw != null) {
                // A bolt is caught only on a step that crosses from outside the box to inside it.
                // A bolt that starts inside, such as one fired from within the cage, is never
                // caught.
                if (!b.inTower && inBox(tw, next) && !inBox(tw, b.pos)) b.inTower = true;
                if (b.inTower && !inBox(tw, next)) {
                    double vx = b.vel.field_1352, vy = b.vel.field_1351, vz = b.vel.field_1350;
                    // Each axis whose next coordinate would leave the box flips its velocity. For
                    // example, base x 10.5, pos x 12.8 and vel x 0.9 give next x 13.7; |13.7 -
                    // 10.5| = 3.2 > 2.5, so vel x becomes -0.9.
                    if (Math.abs(next.field_1352 - tw.base.field_1352) > H) vx = -vx;
                    if (Math.abs(next.field_1350 - tw.base.field_1350) > H) vz = -vz;
                    if (next.field_1351 < tw.base.field_1351 + 0.15 || next.field_1351 > tw.base.field_1351 + HEIGHT) vy = -vy;
                    b.vel = new class_243(vx, vy, vz);
                    b.bounces++;
                    // next is recomputed with the reflected velocity before the block ray test.
                    next = b.pos.method_1019(b.vel);
                    rt.soundAt(b.pos, class_3417.field_14833, 0.4f, 2.0f);
                    level.method_14199(class_2398.field_29644, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
                }
            }

            // block bounce
            class_3965 hit = level.method_17742(new class_3959(b.pos, next, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, rt.p));
            // On a block hit, the velocity component on the hit face's axis flips, and the bolt is
            // placed 0.05 off the face along its normal so the next ray does not start inside the
            // block.
            if (hit.method_17783() == class_239.class_240.field_1332) {
                class_243 v = b.vel;
                b.vel = switch (hit.method_17780().method_10166()) {
                    case field_11048 -> new class_243(-v.field_1352, v.field_1351, v.field_1350);
                    case field_11052 -> new class_243(v.field_1352, -v.field_1351, v.field_1350);
                    case field_11051 -> new class_243(v.field_1352, v.field_1351, -v.field_1350);
                };
                next = hit.method_17784().method_1019(class_243.method_24954(hit.method_17780().method_10163()).method_1021(0.05));
                b.bounces++;
                rt.soundAt(next, class_3417.field_14833, 0.4f, 2.0f);
                level.method_14199(class_2398.field_29644, next.field_1352, next.field_1351, next.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
            }

            // The first valid entity whose box lies within 0.25 of the step segment takes the hit,
            // and the bolt ends.
            class_1309 struck = null;
            for (class_1309 e : level.method_8390(class_1309.class,
                    new class_238(b.pos, next).method_1014(0.6), e -> Hitbox.valid(rt.p, e)))
                if (Hitbox.segmentTouches(e.method_5829(), b.pos, next, 0.25)) { struck = e; break; }
            if (struck != null) {
                // Bolt hits carry flag 2 only, so through onDealtHit they still add 3 Force.
                Hit h = Hit.of(rt.p, struck, b.dmg).stun(10).push(0.6).flags(2);
                h.origin = b.pos;
                Combat.hit(h);
                class_243 c = struck.method_5829().method_1005();
                level.method_14199(class_2398.field_29644, c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.4, 0.3, 0.15);
                s.bolts.remove(b);
                continue;
            }
            b.pos = next;
            // Only caught bolts with at least 2 bounces home. They aim at the nearest entity
            // within 8 whose feet pass inside(), and bd starts at 64, which is 8 squared.
            if (tw != null && b.inTower && b.bounces >= 2) {
                class_1309 aim = null;
                double bd = 64;
                for (class_1309 e : Hitbox.sphere(level, rt.p, b.pos, 8))
                    if (inside(tw, e.method_19538())) {
                        double d = e.method_5707(b.pos);
                        if (d < bd) { bd = d; aim = e; }
                    }
                if (aim != null) {
                    class_243 want = aim.method_5829().method_1005().method_1020(b.pos).method_1029().method_1021(0.9);
                    // The velocity blends 35% toward the target direction and is rescaled to speed
                    // 0.9, so the bolt bends a little each tick instead of snapping.
                    b.vel = b.vel.method_35590(want, 0.35).method_1029().method_1021(0.9);
                }
            }
            level.method_14199(class_2398.field_29644, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 2, 0.02, 0.02, 0.02, 0);
            level.method_14199(class_2398.field_11207, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 1, 0, 0, 0, 0);
        }
    }

    @Override public void onDesummon(StandRuntime rt) {
        // Folds the tower loudly. Bolts and the steel shell are left to run out on their own
        // timers.
        dismantle(rt, true);
    }

    @Override public void onRemove(StandRuntime rt) {
        // Full cleanup when the runtime goes away: a quiet dismantle, bolts and shell dropped, the
        // coated entity's root cut short if the shell still had time and the root reaches past
        // now, cling motion stopped, and the user's tags cleared.
        State s = (State) rt.st();
        dismantle(rt, false);
        s.bolts.clear();
        SceneDressing.remove(s.shells);
        if (s.coated != null) {
            Status st = Status.peek(s.coated);
            if (st != null && rt.now() < s.shellUntil && st.rootUntil > rt.now()) st.rootUntil = rt.now();
            Tags.clear(s.coated, K_PRISONER);
        }
        s.coated = null;
        if (s.clinging) rt.stopMotion();
        s.clinging = false;
        Tags.clear(rt.p, K_DISCHARGE);
        Tags.clear(rt.p, K_PRISONER);
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits with flag 64, 4096 or 128 give no Force. Rebounds use 130 = 128 + 2, creep hits
        // 4224 = 4096 + 128 and the discharge 80 = 64 + 16, so none of them feed Force back.
        if (hit.has(64) || hit.has(4096) || hit.has(128)) return;
        rt.addResource(3);
    }

    /** How much of a reflected blow is still unpaid this tick, after what a strut already sent back. */
    static float stillOwed(StandRuntime rt, class_1309 a, float want) {
        // When a strut already returned part of this attacker's blow in this same tick, only the
        // remainder is owed, and the recorded total grows so later calls get less. For example, a
        // strut sent 1.5 and want is 1.8: owed is 0.3 and the total becomes 1.8, so a later want
        // of 1.0 this tick gives 0.
        State s = (State) rt.st();
        if (s.tower == null) return want;
        Integer at = s.tower.returnedAt.get(a.method_5628());
        if (at == null || at != rt.now()) return want;
        float sent = s.tower.returned.getOrDefault(a.method_5628(), 0f);
        float owed = Math.max(0, want - sent);
        s.tower.returned.put(a.method_5628(), sent + owed);
        return owed;
    }

    /** Incoming blows: the Absorb window halves and banks; contact with the tower multiplies Force gain by six. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // There are two exclusive paths: an absorbed hit, or a hit while in tower contact. Both
        // shrink hit.damage in place and return false.
        State s = (State) rt.st();
        class_1309 a = hit.attacker;
        // Hits with no attacker, self hits, hits with flag 4096 and blows under 0.3 damage pass
        // through untouched.
        if (a == null || a == rt.p || hit.has(4096) || hit.damage < 0.3f) return false;
        int now = rt.now();
        // Absorb applies only while the Absorb action is running, inside its window, and for hits
        // without flags 32 and 64. Setting absorbUntil to 0 ends the window after one hit.
        if (rt.action instanceof Absorb && now < s.absorbUntil && !hit.has(32) && !hit.has(64)) {
            s.absorbUntil = 0;
            float orig = hit.damage;
            hit.damage = orig * 0.5f;
            // The flag tells Absorb.tick that a hit landed, so it skips the whiff recovery and
            // runs to tick 13.
            ActionData.of(rt).flag = true;
            rt.addResource(15);
            // The return is half the original damage, times 1.5 on contact, capped at 3, minus
            // anything a strut already returned. For example, a 4 hit on contact gives 4 × 0.5 ×
            // 1.5 = 3, which is exactly the cap.
            float back = stillOwed(rt, a, Math.min(3, orig * 0.5f * (inContact(rt) ? 1.5f : 1f)));
            class_243 from = s.tower != null && inContact(rt)
                    ? nearestStrut(s.tower, a.method_5829().method_1005()) : rt.p.method_5829().method_1005();
            // The rebound is scheduled only when the attacker is within 16 blocks.
            if (a.method_5739(rt.p) <= 16) rt.schedule(1, () -> rebound(rt, a, back, from));
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(IRON, f.field_1352, f.field_1351 + 0.3, f.field_1350, 16, 0.8, 0.1, 0.8, 0.05);
            rt.sound(class_3417.field_14785, 0.8f, 1.6f);
            return false;
        }
        // Contact path: the damage drops to 85%, Force gains 6 times the original, and up to 30%
        // (at most 1.8) is sent back from the strut point nearest the attacker. For example, a 5
        // hit deals 4.25, adds 30 Force and owes 1.5.
        if (inContact(rt) && !hit.has(64)) {
            float orig = hit.damage;
            hit.damage = orig * 0.85f;
            rt.addResource(orig * 6);
            class_243 from = nearestStrut(s.tower, a.method_5829().method_1005());
            float back = stillOwed(rt, a, Math.min(1.8f, orig * 0.3f));
            // Nothing is sent back beyond 24 blocks or when less than 0.3 is owed.
            if (a.method_5739(rt.p) <= 24 && back >= 0.3f) rt.schedule(1, () -> rebound(rt, a, back, from));
        }
        return false;
    }

    // ---- moves ----

    /** Heavy: 6 ticks. Theme: a steel screw. (15 Force) Tower Rebound: nearest strut fires it, seeking. */
    static final class ScrewShot extends Move {
        ScrewShot() {
            super("Screw Shot", 95);
            stamina = 8;
            info = "6-tick throw: a steel screw, 3 dmg, bounces once off a wall. Tower up + 15 Force: Tower Rebound - the nearest strut fires it, 4 dmg, seeks the target, 2 bounces";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // The 15 Force is spent at start. If the tower is gone by tick 6, the branch below
            // fires the plain screw and that Force is not returned.
            d.flag = s.tower != null && rt.spendResource(15);
            rt.anim(8);
            rt.windup(6);
            rt.sound(class_3417.field_24063, 1, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                ActionData d = ActionData.of(rt);
                State s = (State) rt.st();
                // The aim is the first target within 24 blocks along the look, with width 1.
                // Without a target, the aim is a point 16 blocks ahead.
                class_1309 aim = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 24, 1);
                class_243 aimAt = aim != null ? aim.method_5829().method_1005()
                        : rt.origin().method_1019(rt.look().method_1021(16));
                if (d.flag && s.tower != null) {
                    // Tower Rebound fires from the strut point nearest the aim, not from the user,
                    // with 4 damage, 2 ricochets and homing at 4 degrees per tick when a target
                    // was found.
                    class_243 from = SuperFly.nearestStrut(s.tower, aimAt);
                    StandProjectileEntity p = Shots.projectile(rt, "sf_screw", 4, 14);
                    p.ricochets = 2;
                    p.push = 0.8;
                    if (aim != null) {
                        p.homing = aim;  // Tower Rebound seeks the target
                        p.homingDegPerTick = 4;
                    }
                    Shots.fire(rt, p, from, aimAt.method_1020(from), 1.8);
                    rt.level().method_14199(class_2398.field_29644, from.field_1352, from.field_1351, from.field_1350, 12, 0.2, 0.2, 0.2, 0.1);
                    rt.soundAt(from, class_3417.field_14833, 1, 1.4f);
                } else {
                    StandProjectileEntity p = Shots.projectile(rt, "sf_screw", 3, 10);
                    p.ricochets = 1;
                    p.push = 0.5;
                    Shots.fire(rt, p, rt.origin().method_1019(rt.look().method_1021(0.8)), rt.look(), 1.6);
                }
                rt.sound(class_3417.field_14600, 1, 0.8f);
            }
            // Keeps the move running until t reaches 12, which is 6 ticks after the throw.
            return t < 12;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Tower Rebound" : name; }
    }

    /** Signature: 12-tick build of the tower; the same input folds it. */
    static final class RaiseTower extends Move {
        RaiseTower() {
            super("Super Fly", 500);
            stamina = 10;
            info = "12-tick build: an 8-high steel tower on a 5x5 footprint around you, 18 s. It holds ONE prisoner (you, at first): the prisoner can't leave until someone else steps in; then the first one out is free (enemies held 4 s max). Blows on it or on you inside are reflected (a shot that strikes a strut comes back as only 0.5); the frame turns back one enemy shot a second. Z again: fold it";
        }

        /**
         * Handles a repeat input while a tower stands and the user is not busy. Within 20 ticks of
         * born the input is swallowed; after that it folds the tower. Returning true means the
         * input was handled here.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.tower != null && !rt.busy()) {
                if (rt.now() - s.tower.born < 20) return true;  // 1 s grace before the same input dismantles it
                dismantle(rt, true);
                rt.deny("Super Fly folds away");
                return true;
            }
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_243 at = rt.p.method_19538();
            double fy = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351, at.field_1350);
            // The anchor is snapped to the centre of the user's block column, with its height at
            // the floor found by floorY, or at the user's own y when floorY gives NaN.
            d.point = new class_243(Math.floor(at.field_1352) + 0.5, Double.isNaN(fy) ? at.field_1351 : fy, Math.floor(at.field_1350) + 0.5);
            rt.anim(7);
            rt.windup(12);
            rt.sound(class_3417.field_14559, 1, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            class_243 b = d.point;
            // On every second tick before 12, 16 particles outline the footprint at a height that
            // climbs 0.4 per tick.
            if (t < 12 && t % 2 == 0) {
                // the cage rises: steel particles climb along the edges of the final footprint
                double y = b.field_1351 + 0.1 + t * 0.4;
                for (int i = 0; i < 16; i++) {
                    // i is split into 4 sides of 4 points. k - side is 0, 0.25, 0.5 or 0.75, so u
                    // runs -2.5, -1.25, 0, 1.25 along each edge. For example, i = 6 gives side 1
                    // and u = 0, the point (x + 2.5, z).
                    double k = i / 4.0;
                    int side = i / 4;
                    double u = (k - side) * 2 * H - H;
                    double x = side == 0 ? b.field_1352 + u : side == 1 ? b.field_1352 + H : side == 2 ? b.field_1352 - u : b.field_1352 - H;
                    double z = side == 0 ? b.field_1350 - H : side == 1 ? b.field_1350 + u : side == 2 ? b.field_1350 + H : b.field_1350 - u;
                    level.method_14199(IRON, x, y, z, 1, 0.05, 0.1, 0.05, 0);
                }
                // The pitch rises with t: 0.5 at t 0, 0.62 at t 4 and 0.74 at t 8.
                if (t % 4 == 0) rt.soundAt(b, class_3417.field_24063, 1, 0.5f + t * 0.03f);
            }
            if (t == 12) {
                State s = (State) rt.st();
                // Any older tower is folded quietly first, since State holds only one tower per
                // user.
                dismantle(rt, false);
                Tower tw = build(rt, b);
                s.tower = tw;
                // Valid targets already inside when the frame rises are made immune, and towerTick
                // clears that as soon as they step out.
                for (class_1309 e : level.method_8390(class_1309.class, box(tw), e -> Hitbox.valid(rt.p, e)))
                    if (inside(tw, e.method_19538())) tw.immune.add(e.method_5628());  // already inside when it rose: not taken
                rt.soundAt(b, class_3417.field_14833, 1.5f, 0.5f);
                rt.soundAt(b, class_3417.field_14703, 1, 0.6f);
            }
            // Runs to tick 14, two ticks past the build.
            return t < 14;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Fold Tower" : name; }
    }

    /** Special 1: 10-block cable grab, target to the frame's middle (or toward the user). */
    static final class HaulIn extends Move {
        HaulIn() {
            super("Haul In", 140);
            stamina = 10;
            info = "6-tick windup, 10-block cable: 1 dmg + stun and haul the target to the tower's middle (no tower: toward you). Stops before any drop over 3 blocks, lava or fire. A miss only costs a 1.5 s cooldown";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_24063, 1.2f, 0.8f);
            // The cable line is spawned at once and kept in ActionData.obj, so tick can extend it
            // and later attach it to the target.
            LineEntity l = Shots.line(rt, 6, STEEL);
            l.startAt(rt.p, 1.25f).endAt(rt.origin().method_1019(rt.look().method_1021(0.5)));
            l.life = 12;
            Shots.addLine(rt, l);
            d.obj = l;
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            LineEntity l = d.obj instanceof LineEntity le && !le.method_31481() ? le : null;
            class_243 from = rt.origin();
            // During the windup the cable end grows linearly to 10 blocks as 10·t/6, so at t = 3
            // it reaches 5.
            if (t <= 6 && l != null) l.endAt(from.method_1019(rt.look().method_1021(10.0 * t / 6)));
            if (t == 6) {
                State s = (State) rt.st();
                class_1309 target = Hitbox.first(rt.level(), rt.p, from, rt.look(), 10, 0.6);
                // On a miss the cable is cut to 3 more ticks, 10 ticks of recovery follow, and
                // shortCooldown caps the cooldown at 30 ticks.
                if (target == null) {
                    if (l != null) l.life = 3;
                    rt.recover(10);
                    shortCooldown(rt, 30);
                    return false;
                }
                // The goal is the tower base, or the user when no tower is up. Only the horizontal
                // offset is used for the pull.
                class_243 goal = s.tower != null ? s.tower.base : rt.p.method_19538();
                class_243 to = goal.method_1020(target.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                double want = s.tower != null            // to the frame's middle, or to just short of the user
                        ? flat.method_1033() : Math.max(0, flat.method_1033() - 1.5);
                // The pull distance is capped at 9 and cut short by safeDistance, and a near-zero
                // flat offset gives 0. For example, a target 6 blocks from the user with no tower
                // wants 4.5.
                double go = flat.method_1027() < 1.0e-4 ? 0
                        : safeDistance(rt.level(), target.method_19538(), flat.method_1029(), Math.min(9, want));
                Hit h = Hit.of(rt.p, target, 1).stun(10).flags(32);
                if (l != null) h.via(l);
                // The push is added only when the pull would move the target more than 0.5 blocks.
                // A shorter pull leaves just the 1-damage stun.
                if (go > 0.5) h.push(go, 0.25).dir(flat);
                // The +3 Force and the re-attached cable happen only when Combat.hit reports that
                // the hit landed.
                if (Combat.hit(h)) {
                    rt.addResource(3);
                    if (l != null) {
                        l.endAt(target, target.method_17682() * 0.5f);
                        l.life = 8;
                    }
                    rt.soundAt(target.method_19538(), class_3417.field_24061, 1.2f, 0.8f);
                }
            }
            return t < 10;
        }
    }

    /** How far `dir` can really take a body: stops before a drop over 3 blocks, lava or fire. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double want) {
        // Walks whole-block steps up to want, reading the floor at each point. It stops at no
        // floor, a floor more than 3 below the start, or one of the listed blocks in the feet or
        // floor cell. For example, want 4.5 checks steps 1 to 4 only, because 5 is not at most
        // 4.51, so the result is at most 4.
        double ok = 0;
        for (double k = 1; k <= want + 0.01; k += 1) {
            class_243 p = from.method_1019(dir.method_1021(Math.min(k, want)));
            double fy = SceneDressing.floorY(level, p.field_1352, p.field_1351 + 1, p.field_1350);
            if (Double.isNaN(fy) || fy < from.field_1351 - 3) break;
            class_2338 feet = class_2338.method_49637(p.field_1352, fy + 0.1, p.field_1350);
            class_2680 in = level.method_8320(feet), under = level.method_8320(feet.method_10074());
            if (in.method_27852(class_2246.field_10164) || under.method_27852(class_2246.field_10164) || in.method_27852(class_2246.field_10036)
                    || in.method_27852(class_2246.field_22089) || under.method_27852(class_2246.field_10092)) break;
            ok = Math.min(k, want);
        }
        return ok;
    }

    /** Utility: force bolt that bounces off blocks and walls of the tower; 2 dmg, 2.5 with 10 Force. */
    static final class Ricochet extends Move {
        Ricochet() {
            super("Ricochet", 120);
            stamina = 6;
            info = "A visible force bolt along your look: bounces off blocks (up to 5 times). Shot into the tower from outside, the frame catches it and it rattles around inside, seeking whoever is in there after 2 bounces. 2 dmg; with 10 Force 2.5 dmg";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            Bolt b = new Bolt();
            // Spends 10 Force for 2.5 damage when enough is available. Otherwise the bolt deals 2
            // at no cost.
            b.dmg = rt.spendResource(10) ? 2.5f : 2;
            // The bolt starts 1.5 blocks ahead of the user along the look. boltTick in the kit's
            // tick flies it, so the bolt keeps going after this 6-tick move ends.
            b.pos = rt.p.method_33571().method_1019(rt.look().method_1021(1.5));
            b.vel = rt.look().method_1021(0.9);
            b.inTower = false;  // always born outside the frame
            s.bolts.add(b);
            rt.anim(11);
            rt.sound(class_3417.field_14833, 0.6f, 2);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** Defensive: 10-tick window; the next hit is halved, +15 Force, half returned at the attacker (x1.5 at the frame). */
    static final class Absorb extends Move {
        Absorb() {
            super("Absorb", 110);
            info = "10-tick window: the next hit (melee or shot) is halved, +15 Force, and half of it goes back at the attacker (x1.5 touching the tower, max 3). Whiff = 14 ticks recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).absorbUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14785, 0.6f, 1.9f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t 11 with no absorbed hit, 14 ticks of recovery follow and the move ends. A
            // landed hit instead keeps the move running to t 13.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }
    }

    /** Mobility: cling to the frame's outside so whoever is inside stays the prisoner; no tower: a vault. */
    static final class ClimbTheFrame extends Move {
        ClimbTheFrame() {
            super("Climb the Frame", 60);
            stamina = 8;
            input = "hold";
            info = "Hold near your tower: swing onto the outside of the frame (3 s) - you count as out, so whoever is inside becomes the prisoner, and hits on you still reflect. Release to drop. Bound and alone in it: refused (no cooldown). No tower: a forward vault";
        }

        /** Bound to your own frame with nobody else inside it. */
        static boolean boundAlone(StandRuntime rt) {
            // True only when the user is the prisoner, within 8 blocks of the base (64 squared),
            // and no entity returned by Hitbox.sphere (radius 3.75 around a point 1 above the
            // base) stands inside the frame.
            State s = (State) rt.st();
            Tower tw = s.tower;
            if (tw == null || tw.prisoner != rt.p || rt.p.method_19538().method_1025(tw.base) >= 64) return false;
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, tw.base.method_1031(0, 1, 0), H * 1.5))
                if (inside(tw, e.method_19538())) return false;
            return true;
        }

        @Override public boolean canStart(StandRuntime rt) {
            // A refusal here happens before start, so it returns false without any motion or
            // recovery.
            if (boundAlone(rt)) {
                rt.deny("Bound to Super Fly: someone else has to step in");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            Tower tw = s.tower;
            d.flag = false;
            // A cling is tried only within 8 blocks of the base. Farther away, or if the checks
            // below fail, the move becomes the vault.
            if (tw != null && rt.p.method_19538().method_1025(tw.base) < 64) {
                if (boundAlone(rt)) {
                    rt.deny("Bound to Super Fly: someone else has to step in");
                    return false;
                }
                class_243 f = rt.flatLook();
                class_243 p = rt.p.method_19538();
                double x, z;
                // Chooses the wall on the larger horizontal axis of the look, 0.7 beyond the
                // footprint edge, and clamps the other coordinate to 0.5 inside the edges. For
                // example, base x 10.5 with a mostly +x look gives x = 10.5 + 3.2 = 13.7.
                if (Math.abs(f.field_1352) > Math.abs(f.field_1350)) {   // cling on the side you face
                    x = tw.base.field_1352 + Math.signum(f.field_1352) * (H + 0.7);
                    z = Math.max(tw.base.field_1350 - H + 0.5, Math.min(tw.base.field_1350 + H - 0.5, p.field_1350));
                } else {
                    z = tw.base.field_1350 + Math.signum(f.field_1350) * (H + 0.7);
                    x = Math.max(tw.base.field_1352 - H + 0.5, Math.min(tw.base.field_1352 + H - 0.5, p.field_1352));
                }
                // The cling point is 2.5 above the anchor, partway up the outside of the bars.
                class_243 cling = new class_243(x, tw.base.field_1351 + 2.5, z);
                double w = rt.p.method_17681() / 2.0f;
                class_238 at = new class_238(cling.field_1352 - w, cling.field_1351, cling.field_1350 - w, cling.field_1352 + w, cling.field_1351 + rt.p.method_17682(), cling.field_1350 + w);
                // Needs a user-sized box at the cling point to pass the level's collision check,
                // and line of sight from the eyes to 1 above the point. Otherwise the move falls
                // through to the vault.
                if (rt.level().method_8587(rt.p, at) && Hitbox.los(rt.level(), rt.p.method_33571(), cling.method_1031(0, 1, 0), rt.p)) {
                    d.flag = true;
                    d.point = cling;
                    // Motion toward the point is given a 60-tick limit, the same cap that tick
                    // enforces.
                    rt.motion(3, cling, 1.0, 60);
                    rt.anim(9);
                    rt.sound(class_3417.field_24064, 1.2f, 0.8f);
                    return true;
                }
            }
            // The vault launches 0.9 along the flat look and 0.55 up, followed by 4 ticks of
            // recovery. tick then ends it after 6 ticks.
            class_243 f = rt.flatLook();  // no tower here: a short forward vault
            rt.velocity(new class_243(f.field_1352 * 0.9, 0.55, f.field_1350 * 0.9));
            rt.anim(20);
            rt.sound(class_3417.field_24064, 1, 1.2f);
            rt.recover(4);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 6;
            State s = (State) rt.st();
            // The cling ends when the tower is gone, after 60 ticks, or when the slot key is
            // released after the first 2 ticks.
            if (s.tower == null || t > 60) return false;
            if (t > 2 && !rt.isHeld(rt.actionSlot.key)) return false;
            // clinging turns on only once the user is within 1.4 blocks of the point, so the swing
            // itself does not count as contact for inContact.
            if (rt.p.method_19538().method_1022(d.point) < 1.4) s.clinging = true;
            rt.p.field_6017 = 0;
            if (s.clinging && t % 10 == 0)
                rt.level().method_14199(IRON, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), 3, 0.2, 0.1, 0.2, 0);
            return true;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Always clears clinging and the fall counter. Motion is stopped only for a cling, not
            // for a vault.
            ActionData d = ActionData.of(rt);
            ((State) rt.st()).clinging = false;
            if (d.flag) rt.stopMotion();
            rt.p.field_6017 = 0;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? name : "Vault"; }
    }

    /** Ultimate: spends all stored Force after a 12-tick telegraph. */
    static final class Discharge extends Move {
        Discharge() {
            super("Become Part of the Tower", 800);
            resourceCost = 50;
            info = "50+ Force, 12-tick telegraph: every strut fires at everyone in or next to the tower, 3 + up to 4 dmg (all Force); the prisoner is coated in steel (rooted 1.5 s). No tower, or nobody by it: one beam at the foe in front (10 blocks), 3 + up to 3 dmg and the coating. A miss keeps the Force and only costs a 5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            // Only checks the meter. Force is taken at tick 12, and only when a target is found.
            if (rt.resource < 50) {
                rt.deny("Needs 50 Force");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            rt.anim(7);
            rt.windup(12);
            Tags.show(rt.p, K_DISCHARGE, "SUPER FLY DISCHARGES", 0xFFFF5A5A, 15);
            // Struts glow during the 12-tick telegraph. Tick 12, or end on interruption, sets them
            // back to STEEL.
            if (s.tower != null) for (LineEntity l : s.tower.struts) {
                l.setVisualState(2);
                l.setColor(GLOW);
            }
            rt.sound(class_3417.field_14891, 1.5f, 0.5f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            Tower tw = s.tower;
            if (t < 12 && t % 2 == 0) {
                if (tw != null) for (LineEntity l : tw.struts) {
                    class_243 p = l.start().method_35590(l.end(), level.field_9229.method_43058());
                    level.method_14199(class_2398.field_29644, p.field_1352, p.field_1351, p.field_1350, 2, 0.05, 0.05, 0.05, 0.05);
                } else {
                    class_243 p = rt.origin().method_1019(rt.look().method_1021(2));
                    level.method_14199(class_2398.field_29644, p.field_1352, p.field_1351, p.field_1350, 4, 0.3, 0.3, 0.3, 0.05);
                }
            }
            // Before tick 12 the move only telegraphs, and after it the move idles until t reaches
            // 18.
            if (t != 12) return t < 18;
            Tags.clear(rt.p, K_DISCHARGE);
            if (tw != null) for (LineEntity l : tw.struts) {
                l.setVisualState(0);
                l.setColor(STEEL);
            }
            List<class_1309> targets = new ArrayList<>();
            // The volley targets every valid entity in the frame box grown by 2, so foes just
            // outside the bars count too.
            if (tw != null) for (class_1309 e : level.method_8390(class_1309.class,
                    box(tw).method_1014(2), e -> Hitbox.valid(rt.p, e))) targets.add(e);
            // full marks the tower volley. With no volley targets, a single beam is tried 10
            // blocks ahead along the look with width 0.8.
            boolean full = !targets.isEmpty();
            if (targets.isEmpty()) {
                class_1309 e = Hitbox.first(level, rt.p, rt.origin(), rt.look(), 10, 0.8);
                if (e != null) targets.add(e);
            }
            // With no target, Force is kept, 15 ticks of recovery follow and the cooldown is cut
            // to 100 ticks.
            if (targets.isEmpty()) {
                rt.recover(15);
                shortCooldown(rt, 100);
                return false;
            }
            float force = rt.resource;
            rt.resource = 0;                               // spends all
            // Damage is 3 plus 4 (volley) or 3 (beam) times Force/100, capped at 7. For example,
            // 60 Force in a volley gives 3 + 2.4 = 5.4, and 150 Force gives 9, which is capped to
            // 7.
            float dmg = Math.min(7, 3 + (full ? 4f : 3f) * force / 100);
            // A volley coats only an enemy prisoner who is among the targets. A single beam coats
            // its one target.
            class_1309 coat = full && tw.prisoner != null && tw.prisoner != rt.p && targets.contains(tw.prisoner)
                    ? tw.prisoner : !full ? targets.get(0) : null;  // single beam: its target is coated
            for (class_1309 e : targets) {
                class_243 c = e.method_5829().method_1005();
                class_243 from = full ? SuperFly.nearestStrut(tw, c) : rt.origin();
                Hit h = Hit.of(rt.p, e, dmg).stun(20).push(0.6).flags(80);
                h.origin = from;
                Combat.hit(h);
                int beams = full ? 3 : 1;
                for (int i = 0; i < beams; i++) {
                    // A volley draws 3 beams per target. The first comes from the nearest strut
                    // point; the others start at struts chosen by (id + 5i) mod strut count, so id
                    // 7 with 13 struts uses struts 12 and 4.
                    class_243 a = full && i > 0 && !tw.struts.isEmpty()
                            ? tw.struts.get((e.method_5628() + i * 5) % tw.struts.size()).start() : from;
                    LineEntity l = Shots.line(rt, 4, GLOW);
                    l.startAt(a).endAt(e, e.method_17682() * 0.5f);
                    l.life = 6;
                    Shots.addLine(rt, l);
                }
                level.method_14199(class_2398.field_29644, c.field_1352, c.field_1351, c.field_1350, 30, 0.4, 0.7, 0.4, 0.2);
            }
            if (coat != null && coat.method_5805()) coatInSteel(rt, coat);
            rt.soundAt(full ? tw.center() : rt.p.method_19538(), class_3417.field_14956, 1.2f, 0.8f);
            rt.soundAt(full ? tw.center() : rt.p.method_19538(), class_3417.field_14833, 1.2f, 0.5f);
            return t < 18;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Strut colours are restored only on interruption, since a run that reached tick 12
            // already restored them.
            Tags.clear(rt.p, K_DISCHARGE);
            State s = (State) rt.st();
            if (interrupted && s.tower != null) for (LineEntity l : s.tower.struts) {
                l.setVisualState(0);
                l.setColor(STEEL);
            }
        }
    }

    /** A botched grab/discharge only costs this, not the full cooldown. */
    static void shortCooldown(StandRuntime rt, int ticks) {
        // Only ever lowers the cooldown: when more than ticks remain on the current slot it is set
        // to ticks, and otherwise it is left unchanged.
        if (rt.actionSlot != null && rt.cooldownLeft(rt.actionSlot) > ticks) rt.setCooldown(rt.actionSlot, ticks);
    }

    /** Coat a victim in steel plates and root it for 1.5 s. */
    static void coatInSteel(StandRuntime rt, class_1309 e) {
        // Replaces any earlier shell, roots the entity for 30 ticks, and builds four 0.08-thin
        // iron plates around a 1-block square at its feet. State then tracks the shell so tick
        // removes it and onRemove can end the root early.
        State s = (State) rt.st();
        SceneDressing.remove(s.shells);
        Status.of(e).root(rt.now(), 30);
        Tags.show(e, K_PRISONER, "COATED IN STEEL", 0xFFFF5A5A, 30);
        class_3218 level = rt.level();
        class_2680 iron = class_2246.field_10085.method_9564();
        double x = e.method_23317(), y = e.method_23318(), z = e.method_23321();
        // Plate height is the entity's height plus 0.1, but never below 1.2.
        float hgt = Math.max(1.2f, e.method_17682() + 0.1f);
        class_8113[] plates = {
                SceneDressing.block(level, iron, new class_243(x - 0.5, y, z - 0.55), 1, hgt, 0.08f, 0),
                SceneDressing.block(level, iron, new class_243(x - 0.5, y, z + 0.47), 1, hgt, 0.08f, 0),
                SceneDressing.block(level, iron, new class_243(x - 0.55, y, z - 0.5), 0.08f, hgt, 1, 0),
                SceneDressing.block(level, iron, new class_243(x + 0.47, y, z - 0.5), 0.08f, hgt, 1, 0)};
        // Only plates whose spawn returned non-null are tracked, so removal matches what was
        // placed.
        for (class_8113 d : plates) if (d != null) s.shells.add(d);
        s.shellUntil = rt.now() + 30;
        s.coated = e;
        rt.soundAt(e.method_19538(), class_3417.field_14819, 1.5f, 0.5f);
    }

    // ---- NPC playbook ----

    private static Tower npcTower(Ctx c) { return ((State) c.st()).tower; }
    /**
     * The target counts as inside by the same feet test that the prisoner logic uses.
     */
    private static boolean npcTargetIn(Ctx c) {
        Tower tw = npcTower(c);
        return tw != null && c.target != null && inside(tw, c.target.method_19538());
    }

    private static boolean npcTargetByTower(Ctx c) {
        Tower tw = npcTower(c);
        // The target is by the tower when its bounding box intersects the frame box grown by 1.5.
        return tw != null && c.target != null && box(tw).method_1014(1.5).method_994(c.target.method_5829());
    }

    private static boolean npcPrisoner(Ctx c) {
        Tower tw = npcTower(c);
        return tw != null && c.target != null && tw.prisoner == c.target;
    }

    /**
     * Bound means this NPC is its own tower's prisoner.
     */
    private static boolean npcBound(Ctx c) {
        Tower tw = npcTower(c);
        return tw != null && tw.prisoner == c.me;
    }

    @Override public Playbook playbook() {
        // Each option's condition reads live tower state through the helpers above, so the choices
        // change as soon as the tower rises, folds or takes a prisoner.
        return new Playbook("Tower trap: raise Super Fly when they come in, haul them into it, swing out onto the frame so they're the one left inside, then pelt the prisoner with ricochets and tower-rebound screws from just outside and discharge the stored Force into the cage")
            .range(3).mobility(0.5f)
            .custom(c -> {  // bound in your own cage with the target inside: climb out onto the frame
                // The custom step holds mobility only when the NPC is bound and the target is also
                // inside. Otherwise it just sets a preferred range and returns false, leaving the
                // choice to the options below.
                Tower tw = npcTower(c);
                if (tw == null) return false;
                if (npcBound(c) && npcTargetIn(c) && c.ready(Slot.MOBILITY)) {
                    class_243 off = c.me.method_19538().method_1020(tw.base);
                    // face is the unit axis of the larger offset component, so the NPC climbs out
                    // on its own side. For example, offset (1.2, 0, -2) picks (0, 0, -1), and the
                    // hold point is 4 out and 3.5 up from the base.
                    class_243 face = Math.abs(off.field_1352) >= Math.abs(off.field_1350)
                            ? new class_243(off.field_1352 >= 0 ? 1 : -1, 0, 0) : new class_243(0, 0, off.field_1350 >= 0 ? 1 : -1);
                    c.holdAt(Slot.MOBILITY, 26, tw.base.method_1019(face.method_1021(4.0)).method_1031(0, 3.5, 0));
                    return true;
                }
                if (npcBound(c)) c.wantRange(0, 40, 12);
                else if (npcPrisoner(c)) c.wantRange(5, 9, 12);
                return false;
            })
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 10).weight(4).when(c -> npcTower(c) == null))
            .opt(Opt.tap(Slot.SPECIAL_1).range(2, 9.8).weight(5)  // haul them to our frame
                .when(c -> npcTower(c) != null && !npcTargetIn(c)
                        && c.target.method_19538().method_1022(npcTower(c).base) < 18))
            .opt(Opt.tap(Slot.SPECIAL_1).range(4, 9.8).weight(1.5f)  // no tower: haul them to us
                .when(c -> npcTower(c) == null && c.targetFleeing()))
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 14).weight(4).when(c -> npcPrisoner(c) && !npcBound(c)))
            .opt(Opt.tap(Slot.HEAVY).range(2, 20).lead(1.8).weight(3.5f)  // tower up: Tower Rebound
                .when(c -> npcTower(c) != null && c.meter() >= 15)
                .when(c -> c.meter() >= 65 || (!c.ready(Slot.ULTIMATE) && c.meter() < 35)))
            .opt(Opt.tap(Slot.HEAVY).range(2, 18).lead(1.6).weight(2)  // no tower: plain screw
                .when(c -> npcTower(c) == null))
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 12).weight(1.2f).when(c -> !npcPrisoner(c)))
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(1.5f).when(c -> !npcPrisoner(c) || !npcTargetIn(c)))
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2).only(Slot.JAB, 12))  // the 2-hit chain
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(2.5f).after(Slot.JAB, 16))  // 2-hit -> screw
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
            .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose().when(c -> npcTower(c) == null))
            .opt(Opt.tap(Slot.MOBILITY).escape().when(c -> !npcBound(c)))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 30).noLos().weight(10)  // target by the tower: discharge
                .when(c -> npcTargetByTower(c) && (c.meter() >= 70 || npcPrisoner(c) || c.targetLockedFor(12))))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 9.5).weight(6)  // finisher
                .when(c -> npcTower(c) == null && c.meter() >= 80 && c.targetHp() < 0.4f));
    }

    /** Whether this user's Super Fly tower is up. */
    public static boolean towerUp(StandRuntime rt) { return ((State) rt.st()).tower != null; }

    /** Who is bound to this user's tower right now, or null. */
    public static class_1309 prisoner(StandRuntime rt) {
        // Null both when no tower is up and when the cage is empty.
        Tower tw = ((State) rt.st()).tower;
        return tw == null ? null : tw.prisoner;
    }

    /** Whether an entity sits inside this user's tower box. */
    public static boolean insideTower(StandRuntime rt, class_1309 e) {
        // False with no tower. Otherwise it uses the same feet test as the prisoner logic.
        Tower tw = ((State) rt.st()).tower;
        return tw != null && inside(tw, e.method_19538());
    }
}
