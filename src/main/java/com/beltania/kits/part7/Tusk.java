/*
 * Runs a stand kit that climbs from act 1 to act 4 within one life, keeping a per-owner State that
 * holds the act, its progress, the nail count, floor holes, the wormhole dive, one rotation victim
 * and tripped foes. Moves copy the act into their ActionData when they start and branch on that
 * copy. Hits they land come back through onDealtHit, which adds Spin and calls progressHit;
 * progressHit calls actUp, and a clean golden nail calls actUp or startAct4. Each call of tick()
 * regrows nails and may force act 3, then advances holes, the dive, the rotation and the act 4
 * timer in that order, then drops expired trips. hudFlags packs the State into an int that move
 * labels and HUD costs read back through actOf.
 */
package com.beltania.kits.part7;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.npc.Sides;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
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
 * Tusk - Part 7. A stand that evolves within a life: eight nail hits reach ACT 2 and its
 * holes, four hole hits reach ACT 3 and its wormhole, and a landed Golden Spin in ACT 3
 * awakens a timed ACT 4.
 */
public class Tusk extends StandKit {

    /** Pink dust for the nails' effects. */
    static final class_2390 PINK =
            new class_2390(new Vector3f(0.95F, 0.55F, 0.75F), 0.9F);
    /** Golden dust for Act 4 and the golden nails. */
    static final class_2390 GOLD =
            new class_2390(new Vector3f(1.0F, 0.82F, 0.25F), 1.1F);
    /**
     * Smaller, paler gold dust, used for act 4's outer rings and orbit, the rotation helix, the
     * act 2-4 Heavy windup, the Golden Dash puff and the finale's impacts.
     */
    static final class_2390 GOLD_SMALL =
            new class_2390(new Vector3f(1.0F, 0.9F, 0.45F), 0.6F);
    /** Dark dust for the holes and the wormhole. */
    static final class_2390 HOLE =
            new class_2390(new Vector3f(0.08F, 0.06F, 0.1F), 1.2F);

    /**
     * Id of the toenail's speed modifier. slow() removes any modifier with this id before adding
     * one, so re-tripping the same foe replaces its slow instead of stacking it, and unslow()
     * takes it off by the same id.
     */
    static final class_2960 TRIP_SLOW = BeltaNia.id("tusk_tripped");

    // labels
    static final String K_ACT = "tusk_act", K_RES = "tusk_res", K_HOLE = "tusk_hole",
            K_WORM = "tusk_worm", K_GOLD = "tusk_gold", K_ROT = "tusk_rot",
            K_TRIP = "tusk_trip", K_A4 = "tusk_a4", K_FIN = "tusk_fin";

    // nails
    public static final int NAILS = 8;
    /**
     * Nail Shot damage per nail: NailJab uses NAIL_DMG_A1 when its action started in act 1 and
     * NAIL_DMG otherwise. Volley, drill, toenail, golden and rotation nails pass their own damage
     * to fire().
     */
    static final float NAIL_DMG_A1 = 1.3F, NAIL_DMG = 1.5F;
    static final int NAIL_STUN = 2;
    /**
     * tick() picks one of these by the current act on every call; refilling from empty takes 8 x
     * 24 = 192 ticks in act 1 and 8 x 40 = 320 ticks from act 2 on.
     */
    static final int REGROW_A1 = 24;    // 1.2 seconds per nail in act 1
    static final int REGROW_LATER = 40; // 2 seconds from act 2

    // acts
    /** Nail hits for act 2 / hole hits for act 3. */
    public static final int ACT2_HITS = 8;
    /**
     * Hole hits are counted by progressHit(rt, 2), which tear() calls for a landed hole and
     * onDealtHit calls for a clean drill nail; progress restarts at 0 on every act change.
     */
    public static final int ACT3_HITS = 4;
    /** Owner health fraction that forces act 3 from act 2. */
    public static final float ACT3_HP = 0.35F;
    /** Spin for the Golden Spin. */
    public static final float GOLD_COST = 50F;

    // costs
    static final float CHASE_COST = 15F;
    /**
     * Wormhole cost is checked and spent only when Special1 started in act 3, so an act 4 dive is
     * free; the chase cost is spent at the Hole Chase's release tick, not at its start.
     */
    static final float WORM_COST = 20F;
    /**
     * Checked when Regrow Nails starts and spent only when its 10-tick glow completes.
     */
    static final float REGROW_COST = 15F;

    // holes
    static final int HOLE_LIFE = 160;     // 8 s before it fills
    /**
     * leaveHole removes holes from the front of the list, the oldest, until fewer than this many
     * remain before it adds one, so a fourth hole patches over the first.
     */
    static final int HOLE_MAX = 3;
    /**
     * A hole grows from size 0.4 to 1 over these ticks and cannot crawl before armedAt; the
     * playbook also counts only holes past armedAt as ready to send.
     */
    static final int HOLE_ARM = 10;       // material-gathering tell
    static final int CHASE_TICKS = 50;    // 2.5 s of crawling
    /**
     * Blocks per tick: 0.24 x 20 ticks is the 4.8 blocks/s, so over the 50 chase ticks a hole
     * covers at most 12 blocks of flat floor.
     */
    static final double HOLE_SPEED = 0.24; // 4.8 blocks/s
    static final float HOLE_DMG = 2.0F;

    // wormhole
    static final int WORM_TICKS = 30;     // max dive
    /**
     * Ticks between the emerge key (or the dive running out) and pop(); the owner is rooted for
     * them, and sink() sets the dive's i-frames to last one tick past them.
     */
    static final int EMERGE_TELL = 4;
    static final float EMERGE_DMG = 2.5F;

    // Act 4
    static final int A4_TICKS = 240;      // 12 s
    /**
     * endAct4 sets the ultimate cooldown to this only when less is left, so a longer remaining
     * cooldown is kept.
     */
    static final int LOCKOUT = 1200;      // 60 s ultimate lockout after act 4 ends

    // Infinite rotation
    static final int ROT_TICKS = 60;      // 3 s
    /**
     * With ROT_TICKS, grind pulses fall 10, 20, ..., 60 ticks after the rotation starts, six in
     * all before its until (start + 61) is reached.
     */
    static final int ROT_EVERY = 10;      // 0.5 s pulses
    static final int GOLD_TELL = 12;
    static final int FIN_TELL = 12;
    static final float ROT_NAIL_DMG = 3F;
    static final float ROT_DMG = 0.8F;
    static final float GOLD_DMG = 4.5F;
    static final float FIN_DMG = 0.8F;
    /**
     * Flat distance from the struck point beyond which rotTick ends the rotation as "OUTRAN THE
     * SPIN".
     */
    static final double ROT_ESCAPE = 7.0;

    /**
     * startAct4 compares squared distance with VIEW * VIEW, so every player within 64 blocks of
     * the owner gets the act 4 cue.
     */
    static final double VIEW = 64.0;
    /** Nail Saw counter window. */
    static final int COUNTER_WINDOW = 10;

    /** Nail kinds. */
    static final int NAIL = 0, TOENAIL = 1, DRILL = 2, GOLDEN = 3, ROTATION = 4;
    /** Per-kind projectile visuals. */
    static final String[] VISUAL = {"tusk_nail", "tusk_toenail", "tusk_drill_nail",
            "tusk_golden_nail", "tusk_rotation_nail"};

    /**
     * One live floor hole paired with the entity that shows it. pos is the tracked position that
     * holesTick moves during a chase and copies onto the entity each tick; armedAt is when it is
     * fully open and may crawl; until is when it expires. chase and chaseUntil are set only by the
     * Hole Chase release and cleared once the chase lapses.
     */
    static final class Hole {
        final StandProjectileEntity e;
        class_243 pos;
        final int armedAt;
        final int until;
        class_1309 chase;
        int chaseUntil;
        Hole(StandProjectileEntity e, class_243 pos, int armedAt, int until) {
            this.e = e; this.pos = pos; this.armedAt = armedAt; this.until = until;
        }
    }

    /**
     * The single active infinite rotation. point is fixed where the victim stood when struck and
     * is what they are dragged toward; start anchors the pulse schedule; pulses counts grinds
     * dealt so far; mark is a marker entity at point, null if it could not be created.
     */
    static final class Rot {
        final class_1309 victim;
        final class_243 point;
        final int start;
        final int until;
        final StandProjectileEntity mark;
        int pulses;
        Rot(class_1309 victim, class_243 point, int start, int until,
            StandProjectileEntity mark) {
            this.victim = victim; this.point = point; this.start = start; this.until = until; this.mark = mark;
        }
    }

    /**
     * Per-owner data made by newState and read through rt.st(); every static helper casts to it,
     * so they assume the runtime belongs to this kit.
     */
    static final class State {
        int act = 1;
        int progress;
        /**
         * Starts at NAILS; tick() adds one back per regrow interval and stops at NAILS, while Nail
         * Shot, Heavy and Regrow Nails are the other writers.
         */
        int nails = NAILS;
        /**
         * While nails are full, tick() keeps pushing this one interval ahead, so after a shot the
         * first nail returns a full interval later instead of at once.
         */
        int nextRegrow;
        final List<Hole> holes = new ArrayList<>();
        /** Who sees Act 4, and how long. */
        int a4Until;
        int a4Start;
        /**
         * The players cued at the start of act 4, kept so the end cue reaches the same set even if
         * they have moved out of VIEW since.
         */
        final List<class_3222> a4Viewers = new ArrayList<>();
        /** The one caught in our rotation. */
        Rot rot;
        /** Wormhole: tick the dive ends (0 when not diving), and the emerge tick (-1 when not emerging). */
        int wormUntil;
        int emergeAt = -1;
        /**
         * The dive's visible hole, null when not diving or when it could not be created; wormTick
         * keeps it under the owner and pop() bursts from its position.
         */
        StandProjectileEntity wormHole;
        /** Nail Saw window. */
        int counterUntil;
        /** Nail Shot wave position and when it last fired. */
        int chainIdx;
        /**
         * chainAt starts at -100 so the first Nail Shot finds more than 14 ticks since the last
         * one and begins the wave at position 0.
         */
        int chainAt = -100;
        /**
         * Tripped foes mapped to the tick their slow ends; tick() drops entries that expired or
         * whose foe fails alive() and takes the slow off.
         */
        final Map<class_1309, Integer> tripped = new HashMap<>();
    }

    /**
     * Registers one move per slot. The moves that differ by act copy the act into
     * ActionData.count2 in start() and branch on that copy in tick(), so an act change partway
     * through an action does not switch the branch it is running.
     */
    public Tusk() {
        super("tusk", "Tusk");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xF29BC4, 0x8A2C5A, 0xF5E27A, 0xFFF4C0};
        formModel = "tusk_act4";
        formPalette = new int[]{0xF0A2C8, 0xB79BE0, 0xE6B83E, 0xFFF1B0};
        resourceName = "Spin";
        resourceColor = 0xFFE8C04A;
        extraName = "Nails";
        resourceHow = "+4 for every nail that hits (shots, volleys, blades, toenails), "
                + "+6 when a hole catches someone. Hole Chase 15, Wormhole 20 (free in ACT 4), "
                + "Regrow Nails 15, Golden Spin 50 (ACT 4's finale is free). "
                + "Nails are separate: 8 of them, one regrows every 1.2 s in ACT 1 and every "
                + "2 s from ACT 2.";
        role = "Nail gunner / earned evolution";
        canonStats = "EEEBEA";
        user = "Johnny Joestar";
        part = 7;
        plan = "Shoot your spinning nails to grow the stand act by act within a life: eight "
                + "nail hits for ACT 2's crawling holes, four hole hits for ACT 3's wormhole, "
                + "and a landed Golden Spin in ACT 3 for twelve seconds of ACT 4's infinite "
                + "rotation.";

        set(Slot.JAB, new NailJab());
        set(Slot.HEAVY, new Heavy());
        set(Slot.SIGNATURE, new Signature());
        set(Slot.SPECIAL_1, new Special1());
        set(Slot.SPECIAL_2, new RegrowNails());
        set(Slot.DEFENSIVE, new Counter());
        set(Slot.MOBILITY, new Mobility());
        set(Slot.ULTIMATE, new GoldenSpin());
    }

    /**
     * Each owner gets a fresh State, so every new State begins at act 1 with 8 nails and no holes.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /** Current act (1-4), for moves, tests, and the action bar. */
    public static int act(StandRuntime rt) {
        // Falls back to act 1 when the runtime is null or holds another kit's state, so callers
        // need not check which kit is active; progress below falls back to 0 the same way.
        return rt != null && rt.state instanceof State s ? s.act : 1;
    }

    /** Hits progress toward the current act. */
    public static int progress(StandRuntime rt) {
        return rt != null && rt.state instanceof State s ? s.progress : 0;
    }

    /** Whether this foe is currently inside the owner's rotation. */
    public static boolean rotating(StandRuntime rt, class_1309 e) {
        // True only for the exact victim stored in rot and only while until is still ahead of now;
        // rotTick clears rot on the tick until is reached.
        return rt != null && rt.state instanceof State s
                && s.rot != null && s.rot.victim == e && s.rot.until > rt.now();
    }

    /** Holes out right now - for tests. */
    public static int holesOut(StandRuntime rt) {
        return rt != null && rt.state instanceof State s ? s.holes.size() : 0;
    }

    /** Tests / commands can put the act where they like. */
    public static void testSetAct(StandRuntime rt, int act) {
        // Going to 4 runs the full startAct4 with cues, effects and timer. Any other value first
        // leaves act 4 through endAct4 with a null reason, which still applies the ultimate
        // lockout but shows nothing, and then sets the act directly with no effects.
        State s = (State) rt.st();
        if (act == 4) {
            startAct4(rt);
        } else {
            if (s.act == 4) endAct4(rt, null);
            s.act = act;
            s.progress = 0;
        }
    }

    // ---------------------------------------------------------------- interface

    /**
     * bits 0-1 act-1, bits 2-5 act progress, bit 6 hole out, bit 7 inside the wormhole,
     * bits 8-12 act-4 seconds left.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        // Worked example: act 2, progress 3, one hole out, not diving gives (2 - 1) = 1, plus 3 <<
        // 2 = 12, plus bit 6 = 64, so 77. Progress is capped at 15 to fit its four bits.
        State s = (State) rt.st();
        int f = (s.act - 1) & 3;
        f |= (Math.min(15, s.progress) & 0xF) << 2;
        if (!s.holes.isEmpty()) f |= 1 << 6;
        if (inHole(s)) f |= 1 << 7;
        // Seconds left are rounded up by adding 19 before dividing: 21 ticks give 2, 20 give 1, a
        // time already past clamps to 0, and the result is capped at 31 for its five bits.
        if (s.act == 4) f |= (Math.min(31, Math.max(0, (s.a4Until - rt.now() + 19) / 20)) & 0x1F) << 8;
        return f;
    }

    /**
     * Reads the act back from the low two bits, so labels and HUD costs need no runtime: flags 77
     * give act 2, and act 4's stored value 3 gives 4.
     */
    static int actOf(int hudFlags) {
        return (hudFlags & 3) + 1;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Exposes the nail count as the kit's extra value, which the constructor names Nails.
        return ((State) rt.st()).nails;
    }

    @Override
    public int variant(StandRuntime rt) {
        // Maps the act to 1, 2, 17 or 18, any act outside 1-3 taking 18, and adds 8 while diving.
        State s = (State) rt.st();
        int v = switch (s.act) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 17;
            default -> 18;
        };
        return inHole(s) ? v | 8 : v;
    }

    @Override
    public float speedMult(StandRuntime rt) {
        // The wormhole's +60% speed; outside the dive the multiplier is 1.0.
        return inHole((State) rt.st()) ? 1.6F : 1.0F;
    }

    // ---------------------------------------------------------------- helpers

    static boolean alive(StandRuntime rt, class_1309 e) {
        // The entity must be alive, not removed, in the owner's level, and not a player for whom
        // method_14239 is true; holes, rotations, trips and the finale use it to drop targets that
        // have left.
        return e != null && e.method_5805() && !e.method_31481()
                && e.method_37908() == rt.p.method_37908()
                && !(e instanceof class_3222 sp && sp.method_14239());
    }

    static boolean foe(StandRuntime rt, class_1309 e) {
        // alive() plus not the owner, valid for Hitbox, not a SandFigureEntity and not shielded
        // from the owner by Sides; target searches and area hits filter through it.
        return alive(rt, e) && e != rt.p && Hitbox.valid(rt.p, e)
                && !(e instanceof SandFigureEntity) && !Sides.shielded(rt.p, e);
    }

    /** Crosshair first, then the nearest foe inside a cone. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        // The crosshair pick wins only if it passes foe(); otherwise the sphere scan below
        // chooses.
        class_1309 t = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), range, 0.9);
        if (t != null && foe(rt, t)) return t;
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        class_243 f = rt.flatLook();
        double cos = Math.cos(Math.toRadians(coneDeg));
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (!foe(rt, e)) continue;
            class_243 to = e.method_19538().method_1020(rt.p.method_19538());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            // A foe whose flattened offset has squared length 0.01 or less, nearly straight above
            // or below, skips the cone test; otherwise its direction must lie within coneDeg of
            // the flat look on either side, 30 degrees for the Hole Chase.
            if (flat.method_1027() > 0.01 && flat.method_1029().method_1026(f) < cos) continue;
            if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
            // Squared distance plus 16 for non-players: a mob 3 blocks away scores 9 + 16 = 25 and
            // loses to a player 4.5 blocks away at 20.25, so a player is preferred unless a mob is
            // much closer.
            double d = e.method_5858(rt.p) + (e instanceof class_1657 ? 0 : 16);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /** Nearest foe in a radius, no cone - the holes' fallback target. */
    static class_1309 nearestFoe(StandRuntime rt, double range) {
        // Same scoring as findTarget but with no cone and no sight test, so the Hole Chase can
        // still find someone behind the owner or out of view.
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (!foe(rt, e)) continue;
            double d = e.method_5858(rt.p) + (e instanceof class_1657 ? 0 : 16);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    static String secs(int ticks) {
        // Ticks to seconds with one decimal, clamped at zero, so 30 ticks print "1.5s" and a past
        // deadline prints "0.0s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    static class_243 flat(class_243 v) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        // Drops the middle component and normalizes; a near-zero input returns the shared
        // class_243.field_1353 object itself, which counterAnswer detects with ==.
        return f.method_1027() < 1.0e-6 ? class_243.field_1353 : f.method_1029();
    }

    static void ring(class_3218 level, class_243 c, double r, class_2390 dust, int n, double phase) {
        for (int i = 0; i < n; i++) {
            // n particles spaced evenly around c at radius r, 0.1 above it; phase rotates the
            // start, so callers that pass a changing phase make the ring turn.
            double a = phase + Math.PI * 2 * i / n;
            level.method_14199(dust, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.1,
                    c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /** Ground nobody should be dragged or dropped onto. */
    static boolean hazard(class_2680 s) {
        // Matches one fluid tag, two block tags and one specific block; safeAt, and through it the
        // rotation drag and the Severing Hole escape, refuse any spot where this matches at or
        // below the feet.
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799);
    }

    /** Nothing hazardous at feet or head, and solid floor or water within 4 blocks below. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Spots within one block of level.method_31607() are refused outright, and the downward
        // scan returns false if it goes below that value.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Scans up to four blocks down: the first hazard returns false, the first block with a
        // non-empty shape or water returns true, and four empty blocks return false, so a drop of
        // five or more counts as unsafe.
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()
                    || level.method_8316(p).method_15767(class_3486.field_15517)) {
                return true;
            }
        }
        return false;
    }

    static void slow(class_1309 e, class_2960 id, double amount) {
        // Does nothing when the entity lacks the attribute; otherwise replaces any modifier with
        // the same id, and amounts below -0.45 are raised to -0.45, so the toenail's -0.3 is
        // applied as given.
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, Math.max(-0.45, amount),
                class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    /** Out in front and below the chest: where the fingertips glow and nails leave. */
    static class_243 fingertip(StandRuntime rt) {
        // Origin pushed half a block along the look and lowered 0.15; every nail leaves from here,
        // and Heavy, Regrow and Golden Spin draw their windup effects one or more blocks further
        // along the look.
        return rt.origin().method_1019(rt.look().method_1021(0.5)).method_1031(0, -0.15, 0);
    }

    /** Sets a slot's cooldown in ticks. */
    static void shortCooldown(StandRuntime rt, Slot slot, int ticks) {
        rt.setCooldown(slot, ticks);
    }

    // ---------------------------------------------------------------- nail entity

    /**
     * A spinning nail. From act 2 a nail, toenail or drill nail that hits a block leaves a
     * hole there.
     */
    static final class Nail extends StandProjectileEntity {
        /**
         * The owner's entity id at firing; the block-hit hook and nailKind count a nail only when
         * this still matches the owner or attacker.
         */
        final int firedBy;
        final int kind;
        /**
         * Fixed at firing, so a nail shot in act 1 that lands after an act-up leaves no hole.
         */
        final boolean holes;
        Nail(class_1937 level, int firedBy, int kind, boolean holes) {
            super(ModEntities.STAND_PROJECTILE, level);
            this.firedBy = firedBy;
            this.kind = kind;
            this.holes = holes;
        }

        @Override
        protected void method_24920(class_3965 result) {
            // Leaves a hole only when method_37908().field_9236 is false, holes is set, the owner
            // id still equals firedBy, and the owner is a player whose runtime is this kit with a
            // State; the parent hook runs in every case afterward.
            if (!method_37908().field_9236 && holes && ownerId() == firedBy
                    && method_24921() instanceof class_3222 sp) {
                StandRuntime rt = StandManager.get(sp);
                if (rt != null && rt.kit instanceof Tusk && rt.state instanceof State) {
                    leaveHole(rt, result.method_17784());
                }
            }
            super.method_24920(result);
        }
    }

    /** One nail line; consumes nothing (the caller decides). */
    static Nail fire(StandRuntime rt, int kind, float dmg, int stun, class_243 from, class_243 dir,
                     double speed, int life) {
        // Builds, sets up and spawns one Nail and returns it; callers deduct nails and pay costs
        // themselves. Life and speed come from the caller, e.g. Nail Shot passes 6 ticks at 2.0
        // and the drill 10 ticks at 1.6, and golden nails get projectile flag 64.
        State s = (State) rt.st();
        boolean holes = s.act >= 2 && (kind == NAIL || kind == TOENAIL || kind == DRILL);
        Nail n = new Nail(rt.level(), rt.p.method_5628(), kind, holes);
        n.setup(rt.p, VISUAL[kind], dmg, stun);
        n.life = life;
        if (kind == GOLDEN) n.flags(64);
        n.launch(from, dir, speed);
        rt.level().method_8649(n);
        return n;
    }

    /**
     * Returns the nail kind only for a hit delivered by a Nail whose firedBy equals the attacker's
     * id, a null attacker comparing as -1; anything else gives -1 and lands in onDealtHit's
     * default branch.
     */
    static int nailKind(Hit hit) {
        return hit.via instanceof Nail n && n.firedBy == (hit.attacker == null ? -1 : hit.attacker.method_5628())
                ? n.kind : -1;
    }

    // ---------------------------------------------------------------- acts & resets

    static void actUp(StandRuntime rt, int next, String why) {
        // Moves up only, and only to 2 or 3: an equal or lower target, or 4, is ignored, so act 4
        // is entered only through startAct4. Progress restarts at 0 for the new act.
        State s = (State) rt.st();
        if (next <= s.act || next > 3) return;
        s.act = next;
        s.progress = 0;
        class_3218 level = rt.level();
        class_243 c = rt.p.method_19538();
        ring(level, c, 1.8, GOLD, 24, 0);
        ring(level, c, 2.6, PINK, 30, 0.2);
        level.method_14199(class_2398.field_11207, c.field_1352, c.field_1351 + 0.3, c.field_1350, 24, 1.4, 0.2,
                1.4, 0.05);
        // Pitches rise with the new act: act 2 plays at 1.4 and 1.1, act 3 at 1.5 and 1.25.
        rt.sound(class_3417.field_14891, 1.2F, 1.2F + next * 0.1F);
        rt.sound(class_3417.field_26980, 1.4F, 0.8F + next * 0.15F);
        Tags.show(rt.p, K_ACT, "TUSK ACT " + next + (why == null ? "" : " - " + why), 0xFFFFC94A, 40);
        Net.cue(rt.p, 703, next, 0.0, 0.0, rt.p.method_5628());
    }

    static void progressHit(StandRuntime rt, int forAct) {
        // Counts only toward the act named by forAct, so a nail hit in act 2 or a hole hit in act
        // 1 changes nothing. Eight nail hits in act 1 give act 2 "GOLDEN RECTANGLE"; four hole
        // hits in act 2 give act 3 "THE HOLE OPENS".
        State s = (State) rt.st();
        if (s.act != forAct) return;
        s.progress++;
        int need = forAct == 1 ? ACT2_HITS : ACT3_HITS;
        if (s.progress >= need) actUp(rt, forAct + 1, forAct == 1 ? "GOLDEN RECTANGLE" : "THE HOLE OPENS");
    }

    // ---------------------------------------------------------------- Act 4

    static void startAct4(StandRuntime rt) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        int now = rt.now();
        // Step out of any wormhole first.
        emergeQuiet(rt);
        // a4Until is set 240 ticks ahead here; frozenTick, onDamaged and endAct4 are the only
        // other writers.
        s.act = 4;
        s.progress = 0;
        s.a4Start = now;
        s.a4Until = now + A4_TICKS;
        // Earlier viewers are sent the end cue before the new set is built, so a restart while
        // already in act 4, as testSetAct(4) twice would do, leaves no cue unpaired.
        for (class_3222 v : s.a4Viewers) {
            if (!v.method_31481()) Net.cue(v, 701, 0.0, 0.0, 0.0, rt.p.method_5628());
        }
        s.a4Viewers.clear();
        for (class_3222 v : level.method_18456()) {
            // The owner always gets cue 700 with 0 as its second value and other players within
            // VIEW get 1; all of them go into a4Viewers for the matching end cue.
            if (v == rt.p || v.method_5858(rt.p) <= VIEW * VIEW) {
                Net.cue(v, 700, A4_TICKS, v == rt.p ? 0.0 : 1.0, 0.0, rt.p.method_5628());
                s.a4Viewers.add(v);
            }
        }
        class_243 c = rt.p.method_19538();
        // Golden rings spreading out from the owner.
        for (int k = 0; k < 4; k++) {
            ring(level, c, 1.2 + k * 0.9, k % 2 == 0 ? GOLD : GOLD_SMALL, 18 + k * 8, k * 0.3);
        }
        level.method_14199(class_2398.field_11207, c.field_1352, c.field_1351 + 0.5, c.field_1350, 50, 2.0, 0.4,
                2.0, 0.2);
        level.method_14199(class_2398.field_17909, c.field_1352, c.field_1351 + 2.6, c.field_1350, 1, 0, 0, 0, 0);
        rt.sound(class_3417.field_14703, 2.0F, 1.4F);
        rt.sound(class_3417.field_14987, 1.6F, 0.9F);
        rt.sound(class_3417.field_14931, 0.7F, 1.6F);
        a4Label(rt);
    }

    /**
     * Shows the remaining act 4 time for 15 ticks; a4Tick refreshes it every 10 ticks, so the
     * label does not lapse between refreshes.
     */
    static void a4Label(StandRuntime rt) {
        State s = (State) rt.st();
        Tags.show(rt.p, K_A4, "TUSK ACT 4 " + secs(s.a4Until - rt.now()), 0xFFFFC94A, 15);
    }

    /** Act 4 off (timed out, desummoned, or interrupted), with the lockout. */
    static void endAct4(StandRuntime rt, String why) {
        State s = (State) rt.st();
        // A no-op outside act 4, so desummon, removal, the finale and the finale's end hook can
        // all call it. Act 4 drops back to act 3 with progress 0.
        if (s.act != 4) return;
        s.act = 3;
        s.progress = 0;
        s.a4Until = 0;
        for (class_3222 v : s.a4Viewers) {
            if (!v.method_31481()) Net.cue(v, 701, 0.0, 0.0, 0.0, rt.p.method_5628());
        }
        s.a4Viewers.clear();
        Tags.clear(rt.p, K_A4);
        // The 60 s ultimate lockout starts on Act 4's end.
        if (rt.cooldownLeft(Slot.ULTIMATE) < LOCKOUT) rt.setCooldown(Slot.ULTIMATE, LOCKOUT);
        // With a null reason (removal and testSetAct) it stops after the lockout: no recovery,
        // particles, sound or message.
        if (why == null) return;
        rt.recover(12);
        class_243 c = rt.p.method_19538();
        rt.level().method_14199(GOLD_SMALL, c.field_1352, c.field_1351 + 0.4, c.field_1350, 30, 1.4, 0.3, 1.4,
                0.02);
        rt.sound(class_3417.field_19344, 1.4F, 1.3F);
        Tags.show(rt.p, K_RES, why, 0xFFF0F0F0, 30);
    }

    /** The Act 4 timer; it does not run out in the middle of its own finale. */
    static void a4Tick(StandRuntime rt, State s, int now) {
        if (s.act != 4) return;
        // The finale is the Golden Spin action that started in act 4; while it runs, the timer may
        // pass a4Until and the finale ends act 4 itself on its last tick.
        boolean finale = rt.action instanceof GoldenSpin && ActionData.of(rt).count2 == 4;
        if (now >= s.a4Until && !finale) {
            endAct4(rt, "ACT 4 FADES - BACK TO ACT 3");
            return;
        }
        // Label every 10 ticks, effects every 3; the angle grows 0.25 per tick since a4Start, and
        // the three orbiting specks sit at radii 1.1, 1.6 and 2.1, turning at 0.6, 1.2 and 1.8
        // times that angle.
        if (now % 10 == 0) a4Label(rt);
        if (now % 3 == 0) {
            class_243 c = rt.p.method_19538();
            double a = (now - s.a4Start) * 0.25;
            ring(rt.level(), c, 2.2, GOLD_SMALL, 10, a);
            // Nails orbiting the whole time - the stand is all gold now.
            for (int k = 1; k <= 3; k++) {
                double r = 0.6 + k * 0.5;
                rt.level().method_14199(GOLD, c.field_1352 + Math.cos(a * k * 0.6) * r, c.field_1351 + 0.12,
                        c.field_1350 + Math.sin(a * k * 0.6) * r, 1, 0, 0, 0, 0);
            }
        }
    }

    // ---------------------------------------------------------------- holes

    static void leaveHole(StandRuntime rt, class_243 at) {
        // The floor is probed from 0.3 above the hit point; a NaN result, or a floor more than 4
        // blocks from the hit height, leaves no hole.
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // The nail lands ON the floor it met: find the block under it.
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.3, at.field_1350);
        if (Double.isNaN(y) || Math.abs(y - at.field_1351) > 4.0) return;
        class_243 pos = new class_243(at.field_1352, y, at.field_1350);
        // At most 3: the oldest is patched over.
        while (s.holes.size() >= HOLE_MAX) removeHole(s.holes.remove(0), true, rt);
        StandProjectileEntity e = ModEntities.STAND_PROJECTILE.method_5883(level);
        if (e == null) return;
        e.setup(rt.p, "tusk_hole", 0F, 0);
        e.setState(2);
        // No gravity: it stays where it was put.
        e.method_5875(true);
        // The entity's own life runs 20 ticks past until, and holesTick also holds it at no less
        // than 5 on every tick the hole is tracked.
        e.life = HOLE_LIFE + 20;
        e.size(0.4F);
        e.method_5814(pos.field_1352, pos.field_1351 + 0.02, pos.field_1350);
        e.method_18799(class_243.field_1353);
        level.method_8649(e);
        int now = rt.now();
        // Unarmed for HOLE_ARM ticks while it opens.
        s.holes.add(new Hole(e, pos, now + HOLE_ARM, now + HOLE_LIFE));
        level.method_14199(HOLE, pos.field_1352, pos.field_1351 + 0.1, pos.field_1350, 8, 0.25, 0.02, 0.25, 0);
        rt.soundAt(pos, class_3417.field_15211, 0.8F, 0.6F);
    }

    static void removeHole(Hole h, boolean puff, StandRuntime rt) {
        // Skips entities that are null or already removed; it never touches s.holes, so every
        // caller removes the record itself. The puff needs a non-null rt.
        if (h.e == null || h.e.method_31481()) return;
        if (puff && rt != null) {
            rt.level().method_14199(class_2398.field_11251, h.pos.field_1352, h.pos.field_1351 + 0.1,
                    h.pos.field_1350, 6, 0.2, 0.05, 0.2, 0.01);
        }
        Tags.clear(h.e, K_HOLE);
        h.e.method_31472();
    }

    static void holesTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Iterates a copy because expiry and tear() remove from s.holes mid-loop; the contains
        // check skips any record no longer in the list.
        for (Hole h : new ArrayList<>(s.holes)) {
            if (!s.holes.contains(h)) continue;
            // A hole ends at until, when its entity is gone, or when the entity's owner id no
            // longer matches the owner; each case shows the puff.
            if (now >= h.until || h.e == null || h.e.method_31481() || h.e.ownerId() != rt.p.method_5628()) {
                removeHole(h, true, rt);
                s.holes.remove(h);
                continue;
            }
            // Grow from a speck to full size over HOLE_ARM ticks - the gathering.
            if (now < h.armedAt) {
                // Worked example: made at tick 100, armedAt 110: at 100 f = 0 and size 0.4, at 105
                // f = 0.5 and size 0.7, and from 110 it is held at 1.
                float f = 1F - (h.armedAt - now) / (float) HOLE_ARM;
                h.e.size(0.4F + 0.6F * f);
            } else if (h.e.size() < 1F) {
                h.e.size(1F);
            }
            // Chasing holds only before chaseUntil while the target passes alive() and the stand
            // is active. A sent hole still opening falls to the else branch with its chase kept
            // and reads "HOLE SENT"; once any condition fails, the else branch clears chase, and
            // the hole stays still until sent again.
            boolean chasing = h.chase != null && now < h.chaseUntil && alive(rt, h.chase)
                    && rt.standActive();
            // Once open, a sent hole crawls toward its target.
            if (chasing && now >= h.armedAt) {
                class_243 to = flat(h.chase.method_19538().method_1020(h.pos));
                double gap = new class_243(h.chase.method_23317() - h.pos.field_1352, 0,
                        h.chase.method_23321() - h.pos.field_1350).method_1033();
                // Moves only while more than 0.6 apart, by HOLE_SPEED or the whole gap if smaller:
                // a gap of 3 gives a 0.24 step, and a gap of 0.5 no step at all.
                if (gap > 0.6) {
                    double step = Math.min(HOLE_SPEED, gap);
                    class_243 next = h.pos.method_1019(to.method_1021(step));
                    // Follow the floor up and down steps, but not off ledges.
                    double y = SceneDressing.floorY(level, next.field_1352, h.pos.field_1351 + 1.2,
                            next.field_1350);
                    // The floor is probed 1.2 above the hole's current height at the next spot,
                    // and the step is taken only if that floor lies within 1.1 of it, so the hole
                    // climbs or drops single steps but waits at a ledge and retries next tick.
                    if (!Double.isNaN(y) && Math.abs(y - h.pos.field_1351) <= 1.1) {
                        h.pos = new class_243(next.field_1352, y, next.field_1350);
                    }
                }
                gap = new class_243(h.chase.method_23317() - h.pos.field_1352, 0,
                        h.chase.method_23321() - h.pos.field_1350).method_1033();
                double dy = h.chase.method_23318() - h.pos.field_1351;
                // Caught when the flat gap is under 0.9 and the target's height is between 0.6
                // below and 1.6 above the hole; a target higher than that passes over it.
                if (gap < 0.9 && dy > -0.6 && dy < 1.6) {
                    tear(rt, h);
                    s.holes.remove(h);
                    continue;
                }
                if (now % 2 == 0) {
                    level.method_14199(HOLE, h.pos.field_1352, h.pos.field_1351 + 0.08, h.pos.field_1350, 3, 0.25,
                            0.01, 0.25, 0);
                }
                if (now % 6 == 0) rt.soundAt(h.pos, class_3417.field_14798, 0.6F, 0.5F);
                if (now % 10 == 0) Tags.show(h.e, K_HOLE, "HOLE - CHASING", 0xFFC79CFF, 15);
            } else {
                // An un-sent hole (or one that lost its chase) stands still.
                if (!chasing) h.chase = null;
                if (now % 10 == 0) {
                    Tags.show(h.e, K_HOLE, (chasing ? "HOLE SENT " : "HOLE ") + secs(h.until - now),
                            0xFFC79CFF, 15);
                }
                if (now % 8 == 0) {
                    level.method_14199(HOLE, h.pos.field_1352, h.pos.field_1351 + 0.06, h.pos.field_1350, 1, 0.3,
                            0.01, 0.3, 0);
                }
            }
            // The entity is placed at pos with its motion zeroed every tick, so pos is the one
            // source of position and the entity only displays it.
            h.e.method_5814(h.pos.field_1352, h.pos.field_1351 + 0.02, h.pos.field_1350);
            h.e.method_18799(class_243.field_1353);
            h.e.life = Math.max(h.e.life, 5);
        }
    }

    /** A hole caught someone: tear, then it is gone - +6 Spin, a hole hit toward act 3. */
    static void tear(StandRuntime rt, Hole h) {
        // The hit comes from the hole with an upward push; Spin and the hole hit count only when
        // Combat.hit reports a landed hit that was not blocked, while the effects and the hole's
        // removal happen either way and holesTick drops the record.
        class_1309 e = h.chase;
        class_3218 level = rt.level();
        Hit hit = Hit.of(rt.p, e, HOLE_DMG).stun(8).push(0.3, 0.3).flags(2048);
        hit.origin = h.pos;
        hit.pushDir = new class_243(0, 1, 0);
        if (Combat.hit(hit) && !hit.blocked) {
            rt.addResource(6F);
            progressHit(rt, 2);
            Tags.show(e, K_RES, "TORN BY THE HOLE", 0xFFC79CFF, 20);
        }
        level.method_14199(HOLE, h.pos.field_1352, h.pos.field_1351 + 0.6, h.pos.field_1350, 20, 0.3, 0.6, 0.3,
                0.02);
        level.method_14199(class_2398.field_11205, h.pos.field_1352, h.pos.field_1351 + 0.8, h.pos.field_1350, 10,
                0.3, 0.5, 0.3, 0.3);
        rt.soundAt(h.pos, class_3417.field_14742, 0.7F, 1.6F);
        removeHole(h, false, rt);
    }

    static void clearHoles(StandRuntime rt, State s) {
        // Removes every entity without a puff and empties the list; onRemove uses it.
        for (Hole h : s.holes) removeHole(h, false, rt);
        s.holes.clear();
    }

    // ---------------------------------------------------------------- wormhole

    static boolean inHole(State s) {
        // The dive is on while wormUntil is nonzero; leaveWorm is what sets it back to 0, and
        // emergeAt tracks the tell separately.
        return s.wormUntil != 0;
    }

    /**
     * Dive under the owner's feet: untargetable and invisible for WORM_TICKS; the +60% speed
     * comes from {@link #speedMult}. The hole rides along with the owner and is labelled.
     */
    static void sink(StandRuntime rt) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        int now = rt.now();
        // Worked example: diving at tick 1000 gives wormUntil 1030 and i-frames to 1035; the tell
        // starts by 1030 at the latest, so the burst at 1034 falls inside them.
        s.wormUntil = now + WORM_TICKS;
        s.emergeAt = -1;
        // Untargetable and unseen until the burst.
        Status st = Status.of(rt.p);
        st.iframeUntil = Math.max(st.iframeUntil, s.wormUntil + EMERGE_TELL + 1);
        // The effect lasts WORM_TICKS + 8 ticks, longer than the dive; leaveWorm removes it when
        // the dive ends.
        rt.p.method_6092(new class_1293(class_1294.field_5905, WORM_TICKS + 8,
                0, false, false, false));
        // The hole itself: under the owner's feet, riding along.
        StandProjectileEntity e = ModEntities.STAND_PROJECTILE.method_5883(level);
        if (e != null) {
            e.setup(rt.p, "tusk_hole", 0F, 0);
            e.setState(2);
            e.method_5875(true);
            // Life covers the longest dive plus the tell and some margin; leaveWorm discards the
            // entity when the dive ends.
            e.life = WORM_TICKS + 24;
            e.size(1.5F);
            class_243 c = rt.p.method_19538();
            e.method_5814(c.field_1352, c.field_1351 + 0.02, c.field_1350);
            level.method_8649(e);
            s.wormHole = e;
            Tags.show(e, K_WORM, "WORMHOLE", 0xFFC79CFF, 15);
        }
        class_243 c = rt.p.method_19538();
        level.method_14199(HOLE, c.field_1352, c.field_1351 + 0.1, c.field_1350, 24, 0.5, 0.05, 0.5, 0.02);
        rt.sound(class_3417.field_14879, 0.8F, 0.6F);
        rt.sound(class_3417.field_15211, 1.0F, 0.5F);
    }

    /** Start the exit tell (a key again, or the dive running out). */
    static void emerge(StandRuntime rt) {
        State s = (State) rt.st();
        // Ignored outside the dive or once the tell has started, so repeated key presses do not
        // restart the 4-tick countdown.
        if (!inHole(s) || s.emergeAt >= 0) return;
        s.emergeAt = rt.now() + EMERGE_TELL;
        // Rooted for the tell.
        Status.of(rt.p).root(rt.now(), EMERGE_TELL);
        if (s.wormHole != null) Tags.show(s.wormHole, K_WORM, "EMERGING!", 0xFFFF5A5A, 10);
        rt.soundAt(rt.p.method_19538(), class_3417.field_15211, 1.2F, 0.8F);
    }

    /** The burst: every foe within 1.8 blocks of the hole is hit. */
    static void pop(StandRuntime rt) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // Burst from where the hole is now.
        class_243 c = s.wormHole != null && !s.wormHole.method_31481() ? s.wormHole.method_19538()
                : rt.p.method_19538();
        // The burst centre is the wormhole entity's position when it still exists, else the
        // owner's; leaveWorm runs before the hits, so the dive state, effect and i-frames are
        // already gone when foes within 1.8 of a point 0.8 above are struck.
        leaveWorm(rt);
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), 1.8)) {
            if (!foe(rt, e)) continue;
            Hit h = Hit.of(rt.p, e, EMERGE_DMG).stun(10).push(0.6, 0.45)
                    .flags(2049);
            h.origin = c;
            h.dir(e.method_19538().method_1020(c));
            if (Combat.hit(h) && !h.blocked) Tags.show(e, K_RES, "OUT OF THE HOLE", 0xFFC79CFF, 20);
        }
        level.method_14199(HOLE, c.field_1352, c.field_1351 + 0.5, c.field_1350, 30, 0.6, 0.6, 0.6, 0.05);
        level.method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.8, c.field_1350, 14, 0.5, 0.5,
                0.5, 0.3);
        rt.soundAt(c, class_3417.field_14742, 0.8F, 1.4F);
        // The burst ends with an animation and 6 ticks of recovery whether or not anyone was hit.
        rt.anim(24);
        rt.recover(6);
    }

    /** End the dive without the burst's damage: invisibility off, hole gone. */
    static void emergeQuiet(StandRuntime rt) {
        State s = (State) rt.st();
        // Only acts during a dive; startAct4, a vanilla action, desummon, removal and a swap call
        // it to end the dive with no damage.
        if (!inHole(s)) return;
        leaveWorm(rt);
    }

    static void leaveWorm(StandRuntime rt) {
        State s = (State) rt.st();
        // Clears both timers and the entity; the effect removal and the i-frame cut to now happen
        // only when method_14239 is false for the owner, and i-frames that already ended are left
        // alone.
        s.wormUntil = 0;
        s.emergeAt = -1;
        if (s.wormHole != null) {
            Tags.clear(s.wormHole, K_WORM);
            s.wormHole.method_31472();
            s.wormHole = null;
        }
        if (!rt.p.method_14239()) {
            rt.p.method_6016(class_1294.field_5905);
            // The dive's i-frames end with it.
            Status st = Status.of(rt.p);
            if (st.iframeUntil > rt.now()) st.iframeUntil = rt.now();
        }
    }

    static void wormTick(StandRuntime rt, State s, int now) {
        if (!inHole(s)) return;
        // The pop runs first once the tell has elapsed and returns, so nothing else happens that
        // tick; otherwise a dive that ran out starts the tell before the hole is moved.
        if (s.emergeAt >= 0 && now >= s.emergeAt) {
            pop(rt);
            return;
        }
        // When the dive runs out, the tell starts on its own.
        if (s.emergeAt < 0 && now >= s.wormUntil) emerge(rt);
        class_243 c = rt.p.method_19538();
        class_3218 level = rt.level();
        if (s.wormHole != null && !s.wormHole.method_31481()) {
            double y = SceneDressing.floorY(level, c.field_1352, c.field_1351 + 0.3, c.field_1350);
            s.wormHole.method_5814(c.field_1352, (Double.isNaN(y) ? c.field_1351 : y) + 0.02, c.field_1350);
            s.wormHole.method_18799(class_243.field_1353);
            if (now % 10 == 0 && s.emergeAt < 0) {
                Tags.show(s.wormHole, K_WORM, "WORMHOLE " + secs(s.wormUntil - now),
                        0xFFC79CFF, 15);
            }
        }
        if (now % 2 == 0) {
            level.method_14199(HOLE, c.field_1352, c.field_1351 + 0.08, c.field_1350, 2, 0.4, 0.01, 0.4, 0);
        }
        if (s.emergeAt >= 0) {
            // The countdown shows as the hole opening at your feet.
            level.method_14199(class_2398.field_11251, c.field_1352, c.field_1351 + 0.2, c.field_1350, 4, 0.4, 0.1,
                    0.4, 0.04);
        }
    }

    // ---------------------------------------------------------------- Lv3 rotation

    static void startRotation(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        // Ends any current rotation without a message first, so only one victim spins at a time;
        // point is the victim's position at the moment of the hit.
        endRotation(rt, null);
        class_3218 level = rt.level();
        int now = rt.now();
        class_243 point = e.method_19538();
        StandProjectileEntity mark = ModEntities.STAND_PROJECTILE.method_5883(level);
        if (mark != null) {
            mark.setup(rt.p, "tusk_spin_mark", 0F, 0);
            mark.setState(2);
            mark.method_5875(true);
            mark.life = ROT_TICKS + 20;
            mark.method_5814(point.field_1352, point.field_1351 + 0.03, point.field_1350);
            level.method_8649(mark);
        }
        // until is ROT_TICKS + 1 ahead so the sixth pulse at start + 60 lands before rotTick ends
        // it at start + 61.
        s.rot = new Rot(e, point, now, now + ROT_TICKS + 1, mark);
        Tags.show(e, K_ROT, "INFINITE ROTATION " + secs(ROT_TICKS), 0xFFFFC94A, 15);
        // A player victim gets cue 702 with the duration; endRotation sends 702 with 0 and rotTick
        // resends the remaining time with each label.
        if (e instanceof class_3222 sp) Net.cue(sp, 702, ROT_TICKS, 0.0, 0.0, rt.p.method_5628());
        rt.soundAt(point, class_3417.field_16865, 1.2F, 0.6F);
    }

    static void endRotation(StandRuntime rt, String why) {
        State s = (State) rt.st();
        Rot r = s.rot;
        if (r == null) return;
        // rot is cleared before cleanup, so rotating() reports false from here on; the reason
        // shows only when one was given and the victim is still alive.
        s.rot = null;
        if (r.mark != null) r.mark.method_31472();
        if (r.victim != null && !r.victim.method_31481()) {
            Tags.clear(r.victim, K_ROT);
            if (why != null && r.victim.method_5805()) Tags.show(r.victim, K_RES, why, 0xFFF0F0F0, 20);
            if (r.victim instanceof class_3222 sp && !sp.method_14239()) {
                Net.cue(sp, 702, 0.0, 0.0, 0.0, rt.p.method_5628());
            }
        }
    }

    /**
     * The drag toward where the spin struck, plus a grind every half second. Guarding stops
     * the drag; a burst breaks the spin, and getting past ROT_ESCAPE outruns it.
     */
    static void rotTick(StandRuntime rt, State s, int now) {
        Rot r = s.rot;
        if (r == null) return;
        class_1309 v = r.victim;
        // Ends when the victim fails alive() or until is reached; the reason is shown only if the
        // victim still passes alive().
        if (!alive(rt, v) || now >= r.until) {
            endRotation(rt, alive(rt, v) ? "THE SPIN RUNS OUT" : null);
            return;
        }
        Status st = Status.of(v);
        // Burst = the rotation ends, immediately.
        if (st.lastBurstAt >= r.start) {
            endRotation(rt, "SPIN BROKEN (BURST)");
            return;
        }
        // Flat distance, ignoring height, so a victim who climbs or falls straight up or down is
        // not counted as escaping.
        double dist = new class_243(v.method_23317() - r.point.field_1352, 0,
                v.method_23321() - r.point.field_1350).method_1033();
        if (dist > ROT_ESCAPE) {
            endRotation(rt, "OUTRAN THE SPIN");
            return;
        }
        class_3218 level = rt.level();
        // The pull: only while more than a step away, and not while guarding or frozen.
        StandRuntime vrt = StandManager.get(v);
        boolean guarding = vrt != null && vrt.guarding;
        // The pull runs every other tick, only beyond 1.2 blocks, and not while the victim's own
        // runtime reports guarding or TimeFields reports them frozen.
        if (!guarding && dist > 1.2 && now % 2 == 0 && !TimeFields.isFrozen(v)) {
            class_243 to = flat(r.point.method_1020(v.method_19538()));
            // A spin does not fling you off the map: only drag where there is floor.
            class_243 step = v.method_19538().method_1019(to.method_1021(0.8));
            // Safety is probed 0.8 toward the point; when unsafe there is no pull that tick. The
            // new motion keeps 40% of the old horizontal motion, adds 0.2 toward the point and
            // leaves the middle component unchanged, then sets field_6037.
            if (safeAt(level, step)) {
                class_243 m = v.method_18798();
                v.method_18800(m.field_1352 * 0.4 + to.field_1352 * 0.2, m.field_1351,
                        m.field_1350 * 0.4 + to.field_1350 * 0.2);
                v.field_6037 = true;
            }
        }
        // The grind: one pulse every ROT_EVERY ticks.
        if (now - r.start >= ROT_EVERY * (r.pulses + 1)) {
            r.pulses++;
            // Each pulse uses flags 2176 and no stun, and counts whether or not Combat.hit lands.
            Hit h = Hit.of(rt.p, v, ROT_DMG).flags(2176);
            h.origin = rt.p.method_19538();
            Combat.hit(h);
            rt.soundAt(v.method_19538(), class_3417.field_16865, 0.7F, 1.2F + r.pulses * 0.05F);
        }
        // A helix of gold up their body, so everyone can see who is spinning.
        double h = v.method_17682();
        double a = (now - r.start) * 0.7;
        for (int k = 0; k < 3; k++) {
            double ang = a + k * Math.PI * 2 / 3;
            // Height cycles every 15 ticks and the three specks are 5 ticks apart, so each climbs
            // from the feet to method_17682 and wraps, 120 degrees around from the next.
            double y = (now - r.start + k * 5) % 15 / 15.0 * h;
            level.method_14199(k == 0 ? GOLD : GOLD_SMALL,
                    v.method_23317() + Math.cos(ang) * 0.6, v.method_23318() + y,
                    v.method_23321() + Math.sin(ang) * 0.6, 1, 0, 0, 0, 0);
        }
        if (r.mark != null && !r.mark.method_31481()) {
            r.mark.method_5814(r.point.field_1352, r.point.field_1351 + 0.03, r.point.field_1350);
            r.mark.life = Math.max(r.mark.life, 5);
        }
        // Refreshes when the remaining ticks are a multiple of 10; with until = start + 61 that is
        // at start + 1, 11, 21, 31, 41 and 51.
        if ((r.until - now) % 10 == 0) {
            Tags.show(v, K_ROT, "INFINITE ROTATION " + secs(r.until - now), 0xFFFFC94A, 15);
            if (v instanceof class_3222 sp) Net.cue(sp, 702, r.until - now, 0.0, 0.0, rt.p.method_5628());
        }
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // Nail regrowth: faster in act 1 than later.
        int rate = s.act == 1 ? REGROW_A1 : REGROW_LATER;
        // Worked example: in act 1 with nails full through tick 100, nextRegrow is 124; after a
        // shot at 101 the first nail returns at 124 and the next at 148.
        if (s.nails >= NAILS) {
            s.nextRegrow = now + rate;
        } else if (now >= s.nextRegrow) {
            s.nails++;
            s.nextRegrow = now + rate;
        }

        // Low health in act 2 forces act 3.
        if (s.act == 2 && rt.p.method_6032() < rt.p.method_6063() * ACT3_HP && rt.p.method_5805()) {
            actUp(rt, 3, "THE WILL TO LIVE");
        }

        // Holes, then the dive, then the rotation, then the act 4 timer; a4Tick runs last, so an
        // act 4 that ends this tick has already had its rotation pulse.
        holesTick(rt, s, now);
        wormTick(rt, s, now);
        rotTick(rt, s, now);
        a4Tick(rt, s, now);

        // Expired trips, or trips on someone gone, lose their slow.
        Iterator<Map.Entry<class_1309, Integer>> it = s.tripped.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            if (now >= en.getValue() || !alive(rt, e)) {
                unslow(e, TRIP_SLOW);
                Tags.clear(e, K_TRIP);
                it.remove();
            }
        }
    }

    /** While frozen, the Act 4 and wormhole timers are pushed back a tick. */
    @Override
    public void frozenTick(StandRuntime rt) {
        // Adds one tick per frozen call so the act 4 and dive timers do not run down while frozen;
        // holes, the rotation and nail regrowth are not paused here.
        State s = (State) rt.st();
        if (s.act == 4) s.a4Until++;
        if (inHole(s)) s.wormUntil++;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits flagged 4096 give neither Spin nor progress, nor do they start trips, act-ups or
        // rotations.
        if (hit.has(4096)) return;
        class_1309 t = hit.target;
        int kind = nailKind(hit);
        boolean clean = !hit.blocked;
        switch (kind) {
            // Nail, toenail and drill hits give +4 Spin and a nail hit only when not blocked.
            case NAIL, TOENAIL, DRILL -> {
                if (clean) {
                    rt.addResource(4F);
                    progressHit(rt, 1);
                    // progressHit(rt, 1) does nothing outside act 1, so in act 2 a clean drill
                    // counts only as a hole hit and in act 3 it gives only Spin.
                    if (kind == DRILL) progressHit(rt, 2); // also a hole hit toward act 3
                    // A clean toenail sets or refreshes a -0.3 slow for 30 ticks; re-tripping
                    // replaces both the modifier and the end tick.
                    if (kind == TOENAIL && t != null && alive(rt, t)) {
                        State s = (State) rt.st();
                        slow(t, TRIP_SLOW, -0.3);
                        s.tripped.put(t, rt.now() + 30);
                        Tags.show(t, K_TRIP, "TRIPPED", 0xFFFF8AC8, 30);
                    }
                }
            }
            // Needs an unblocked hit on a target: act 1 goes to 2, act 2 to 3, act 3 awakens act
            // 4, and in act 4 only the label shows.
            case GOLDEN -> {
                if (!clean || t == null) return;
                State s = (State) rt.st();
                Tags.show(t, K_GOLD, "GOLDEN SPIN", 0xFFFFC94A, 25);
                if (s.act < 3) {
                    actUp(rt, s.act + 1, "GOLDEN SPIN");
                } else if (s.act == 3) {
                    // Awakens Act 4.
                    startAct4(rt);
                }
            }
            // A clean hit on a live target that is not a SandFigureEntity starts the spin,
            // replacing any earlier victim.
            case ROTATION -> {
                if (clean && t != null && alive(rt, t) && !(t instanceof SandFigureEntity)) {
                    startRotation(rt, t);
                }
            }
            // Non-nail hits: only the act 1 Nail Blades cuts, carrying flag 1 while the Signature
            // action that started in act 1 runs, count as nail hits.
            default -> {
                // Nail Blades: each cut is a nail hit.
                if (clean && hit.has(1) && rt.action instanceof Signature
                        && ActionData.of(rt).count2 == 1) {
                    rt.addResource(4F);
                    progressHit(rt, 1);
                }
            }
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // In the dive: untouchable (the move also holds i-frames, but be explicit).
        if (inHole(s)) return true;
        // Hits flagged 32, 64 or 4096 pass through an open counter untouched.
        boolean counterable = !hit.has(32)
                && !hit.has(64)
                && !hit.has(4096);
        // The window is used up and flag is set so Counter.tick skips its whiff recovery; damage
        // is halved and false lets the halved hit go on.
        if (counterable && rt.action instanceof Counter && now < s.counterUntil) {
            s.counterUntil = 0;
            ActionData d = ActionData.of(rt);
            d.flag = true;
            hit.damage *= 0.5F;
            class_1309 a = hit.attacker;
            int act = d.count2;
            // The answer runs a tick later with the act captured when the counter started and the
            // attacker from this hit.
            rt.schedule(1, () -> counterAnswer(rt, act, a));
            return false;
        }
        return false;
    }

    static void counterAnswer(StandRuntime rt, int act, class_1309 a) {
        class_3218 level = rt.level();
        switch (act) {
            case 3 -> {
                // Drop into a hole and come up 2.5 blocks to the side, or away from them.
                class_243 from = a != null
                        ? flat(rt.p.method_19538().method_1020(a.method_19538()))
                        : rt.flatLook().method_1021(-1.0);
                // flat() returns the shared constant for a near-zero offset, so an attacker
                // standing on the owner falls back to backward along the look.
                if (from == class_243.field_1353) from = rt.flatLook().method_1021(-1.0);
                // Sides first, then straight away: only onto clear, safe ground in sight.
                class_243 side = new class_243(-from.field_1350, 0, from.field_1352);
                // side is a quarter turn of from in the flat plane; one side, the other side, then
                // straight away are tried, 2.5 blocks each, and the first spot with a clear box,
                // safe ground and sight half a block up wins; if none does, the owner stays put.
                for (class_243 dir : new class_243[]{side, side.method_1021(-1.0), from}) {
                    class_243 to = rt.p.method_19538().method_1019(dir.method_1021(2.5));
                    class_243 d = to.method_1020(rt.p.method_19538());
                    if (level.method_8587(rt.p, rt.p.method_5829().method_989(d.field_1352, d.field_1351,
                            d.field_1350))
                            && safeAt(level, to)
                            && Hitbox.los(level, rt.p.method_19538().method_1031(0, 0.5, 0),
                                    to.method_1031(0, 0.5, 0), rt.p)) {
                        level.method_14199(HOLE, rt.p.method_23317(), rt.p.method_23318() + 0.1,
                                rt.p.method_23321(), 16, 0.4, 0.02, 0.4, 0.02);
                        rt.p.field_13987.method_14363(
                                to.field_1352, to.field_1351, to.field_1350, rt.p.method_36454(),
                                rt.p.method_36455());
                        level.method_14199(HOLE, to.field_1352, to.field_1351 + 0.1, to.field_1350, 16, 0.4, 0.02,
                                0.4, 0.02);
                        rt.sound(class_3417.field_14879, 0.7F, 1.4F);
                        break;
                    }
                }
                // The sever lands whether or not the owner moved, on an attacker that is still a
                // foe within 5.
                if (a != null && foe(rt, a) && a.method_5739(rt.p) < 5.0F) {
                    Hit h = Hit.of(rt.p, a, 1.0F).stun(8).flags(2048);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(h)) Tags.show(a, K_RES, "SEVERED", 0xFFC79CFF, 20);
                }
            }
            default -> {
                if (a != null && foe(rt, a)) {
                    // Acts 1-2 cut at reach 3.5 for 1.5, stun 8, push 1.2; act 4 hits at reach 4.0
                    // for 2.2, stun 10, push 2.0. An attacker out of reach takes nothing.
                    double reach = act == 4 ? 4.0 : 3.5;
                    if (a.method_5739(rt.p) > reach) return;
                    float dmg = act == 4 ? 2.2F : 1.5F;
                    Hit h = Hit.of(rt.p, a, dmg).stun(act == 4 ? 10 : 8).push(act == 4 ? 2.0 : 1.2, 0.15)
                            .flags(2049);
                    h.origin = rt.p.method_19538();
                    h.dir(a.method_19538().method_1020(rt.p.method_19538()));
                    Combat.hit(h);
                    level.method_14199(act == 4 ? GOLD : PINK, a.method_23317(), a.method_23318() + 1.0,
                            a.method_23321(), 10, 0.3, 0.4, 0.3, 0.05);
                    rt.soundAt(a.method_19538(), act == 4 ? class_3417.field_14999 : class_3417.field_14706,
                            1.0F, 1.2F);
                }
            }
        }
    }

    /** Act 4: a blow of 3 or more damage on the owner takes a second off. */
    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // Worked example: with 100 ticks of act 4 left, a 4-damage blow leaves 80; with 10 left it
        // leaves one, so a4Tick ends act 4 next tick unless the finale is running.
        if (s.act != 4 || amount < 3F) return;
        s.a4Until = Math.max(rt.now() + 1, s.a4Until - 20);
        Tags.show(rt.p, K_RES, "THE SPIN FALTERS -1s", 0xFFFF5A5A, 20);
    }

    /** A vanilla action ends the dive quietly. */
    @Override
    public void onVanillaAction(StandRuntime rt) {
        emergeQuiet(rt);
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // The dive ends first, then act 4 with a reason, which brings recovery, effects and the
        // message.
        emergeQuiet(rt);
        endAct4(rt, "ACT 4 FADES");
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // State may be null here. Everything is torn down with no messages: dive, holes, rotation,
        // trips, then act 4.
        State s = (State) rt.st();
        if (s == null) return;
        emergeQuiet(rt);
        clearHoles(rt, s);
        endRotation(rt, null);
        for (class_1309 e : s.tripped.keySet()) {
            unslow(e, TRIP_SLOW);
            Tags.clear(e, K_TRIP);
        }
        s.tripped.clear();
        endAct4(rt, null);
        for (class_3222 v : s.a4Viewers) {
            if (!v.method_31481()) Net.cue(v, 701, 0.0, 0.0, 0.0, rt.p.method_5628());
        }
        s.a4Viewers.clear();
        // Owner labels are cleared only when method_14239 is false for the owner.
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_ACT);
            Tags.clear(rt.p, K_A4);
            Tags.clear(rt.p, K_FIN);
            Tags.clear(rt.p, K_GOLD);
        }
    }

    /** A swap steps out of the dive first. */
    @Override
    public void smokePrepare(StandRuntime rt, Slot slot) {
        emergeQuiet(rt);
    }

    // ---------------------------------------------------------------- playbook

    /** Act 1-3 are a nail gunner with ground-hugging tricks; Act 4 flips to brawler. */
    static int actC(Ctx c) {
        // Read the State through the planner context so option conditions can gate on act and
        // nails.
        return ((State) c.st()).act;
    }

    static int nailsC(Ctx c) {
        return ((State) c.st()).nails;
    }

    @Override
    public Playbook playbook() {
        // The options gate by act and nails: nail shots reach 12 blocks only while nails remain
        // and the swipe 2.6 when empty, act 4 options replace the gun, and the ultimate is chosen
        // only below act 4 with 50 meter and sight. The custom hook below covers finale, dive,
        // wormhole and Hole Chase decisions.
        return new Playbook("Shoot nails from mid range to grow the acts: volleys and toenails "
                + "in ACT 1, Drill Nails and missed shots that leave holes in ACT 2, then send "
                + "the holes after them; in ACT 3 sink into a wormhole to close in and pop out "
                + "under them; with 50 Spin land a Golden Spin (in ACT 3 it awakens ACT 4), then "
                + "get close and land the infinite rotation, rush, and finish with the ORA "
                + "finale")
                .range(6.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 12).lead(2.2).weight(3).when(c -> actC(c) < 4 && nailsC(c) > 0))
                .opt(Opt.tap(Slot.JAB).range(0, 2.6).weight(2).when(c -> actC(c) < 4 && nailsC(c) == 0))
                .opt(Opt.tap(Slot.HEAVY).range(2, 9).lead(2).weight(4).when(c -> actC(c) == 1 && nailsC(c) >= 4))
                .opt(Opt.tap(Slot.HEAVY).range(2, 14).lead(1.6).weight(4).when(c -> actC(c) == 2 || actC(c) == 3))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 2.8).weight(4).when(c -> actC(c) == 1))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2, 11).feet().lead(1.6).weight(3).when(c -> actC(c) <= 2))
                .opt(Opt.tap(Slot.SPECIAL_2).noLos().setup().weight(4).when(c -> nailsC(c) <= 2 && c.meter() >= 25))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3).weight(2).when(c -> actC(c) < 4 && c.hp() < 0.8f))
                // --- Act 4 ---
                .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(3).when(c -> actC(c) == 4))
                .opt(Opt.tap(Slot.HEAVY).range(2, 12).lead(1.7).weight(8).when(c -> actC(c) == 4))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.2).weight(5).when(c -> actC(c) == 4))
                .opt(Opt.tap(Slot.MOBILITY).range(5, 14).gapClose().when(c -> actC(c) == 4))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 13).lead(1.8).weight(10)
                        .when(c -> actC(c) < 4 && c.meter() >= GOLD_COST && c.los
                                && (actC(c) == 3 || c.targetStunned() || c.targetLockedFor(12) || c.dist < 5)))
                .custom(c -> {
                    // Each branch returns true when it has taken over the turn; false leaves the
                    // choice to the options above.
                    State s = (State) c.st();
                    if (c.target == null) return false;
                    if (s.act == 4) {
                        // Finish it: get close and set off the ORA finale.
                        c.wantRange(0, 2.6, 15);
                        // Fires the finale when not busy, within 3.6 with sight, and the target is
                        // stunned, below half health, or fewer than 50 ticks of act 4 remain.
                        if (!c.busy() && c.dist < 3.6 && c.los
                                && (c.targetStunned() || c.targetHp() < 0.5f || s.a4Until - c.now < 50)) {
                            c.lookAtTarget();
                            c.followUp(Slot.ULTIMATE);
                            return true;
                        }
                    }
                    // Emerges when the tell has not started and the feet are within 1.4 or fewer
                    // than 6 dive ticks remain; otherwise it runs at the target.
                    if (inHole(s)) {
                        // In the dive: emerge under them (or when the dive is nearly over),
                        // else run at them.
                        if (s.emergeAt < 0 && (c.distFeet() < 1.4 || s.wormUntil - c.now < 6)) {
                            c.followUp(Slot.SPECIAL_1);
                            return true;
                        }
                        c.goTo(c.target.method_19538(), 10);
                        return true;
                    }
                    // Wormhole in when a straight run for the feet is worth it.
                    if (s.act >= 3 && c.ready(Slot.SPECIAL_1) && c.dist > 4 && c.dist < 12
                            && (s.act == 4 || c.meter() >= 30)) {
                        // Dives in acts 3-4 when the slot is ready and the target is 4 to 12 away;
                        // act 3 also needs 30 meter, act 4 none.
                        c.tap(Slot.SPECIAL_1);
                        return true;
                    }
                    // Send the holes: two open ones, or one at a stunned or distant target.
                    if (s.act >= 2 && c.ready(Slot.SIGNATURE) && c.meter() >= CHASE_COST
                            && c.dist < 16 && c.los) {
                        // Counts holes that are open and not already chasing; they are sent when
                        // there are two or more, or one with the target stunned or more than 6
                        // away.
                        int armed = 0;
                        for (Hole h : s.holes) {
                            if (c.now >= h.armedAt && h.chase == null) armed++;
                        }
                        if (armed >= 1 && (armed >= 2 || c.targetStunned() || c.dist > 6)) {
                            c.lookAtTarget();
                            c.tap(Slot.SIGNATURE);
                            return true;
                        }
                    }
                    return false;
                });
    }

    // ======================================================================= moves

    /**
     * Base for Tusk's moves: during the dive, any move's key emerges instead.
     */
    abstract static class TMove extends Move {
        /**
         * Shared base of every move here, giving each of them the dive's emerge on any key.
         */
        TMove(String name, int cooldown) {
            super(name, cooldown);
        }

        /** From the dive, every action's first key is the emerge. */
        @Override
        public boolean followUp(StandRuntime rt) {
            // During a dive the press starts the tell and is consumed; otherwise false lets normal
            // handling go on, and GoldenSpin checks this first.
            State s = (State) rt.st();
            if (inHole(s)) {
                emerge(rt);
                return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- Nail Shot

    /**
     * ACT 1-3: spinning nails in waves of three, then a pause; out of nails, a swipe.
     * ACT 4: three punches.
     */
    static final class NailJab extends TMove {
        /**
         * Damage and stun per wave position 0, 1 and 2; the third punch also pushes harder.
         */
        static final float[] PUNCH = {1.7F, 1.8F, 2.3F};
        static final int[] PUNCH_STUN = {6, 7, 10};

        NailJab() {
            super("Nail Shot", 0);
            info = "ACT 1-3: fire one spinning nail (12 blocks), 1.3 dmg in ACT 1, 1.5 from "
                    + "ACT 2, 2 stun (8 nails carried, one regrows every 1.2 s in ACT 1, "
                    + "2 s later); three shots, then a 1.4 s pause. Out of nails: a 1.2 dmg "
                    + "nail swipe (2.6 reach). From ACT 2 a nail that hits the floor or a "
                    + "wall leaves a hole there for 8 s (3 at most). ACT 4: three punches, "
                    + "1.7 / 1.8 / 2.3 dmg, 3.2 reach, then the same pause";
        }

        @Override
        public String label(int f) {
            int act = actOf(f);
            return act == 4 ? "Tusk Punches" : act == 1 ? name : "Spin Nail";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // The wave: three shots, then a pause. The chain resets on its own.
            if (rt.now() - s.chainAt > 14) s.chainIdx = 0;
            // Worked example: shots 6 ticks apart take positions 0, 1, 2, and the third sets the
            // pause cooldown; after two shots and a 20-tick gap, the next starts again at 0.
            d.count = s.chainIdx % 3;
            d.count2 = s.act;
            // Shot mode is fixed at start (below act 4 with nails); windup is 2 base ticks for a
            // shot and 3 otherwise, both passed through kit.ticks.
            d.flag = s.act < 4 && s.nails > 0;
            rt.anim(d.count == 2 ? 11 : d.count % 2 == 0 ? 1 : 2);
            if (s.act == 4 && d.count == 2) rt.anim(4);
            rt.windup(rt.kit.ticks(rt, d.flag ? 2 : 3));
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            int i = d.count;
            boolean shot = d.flag;
            int w = rt.kit.ticks(rt, shot ? 2 : 3);
            boolean last = i == 2;
            if (t == w) {
                if (d.count2 == 4) {
                    Strike.of(PUNCH[i]).reach(3.2).stun(PUNCH_STUN[i]).push(last ? 0.9 : 0.3)
                            .sound(last ? class_3417.field_14999 : class_3417.field_14840, 1.1F)
                            .hit(rt);
                } else if (shot && s.nails > 0) {
                    // Nails are rechecked at release, so if the last one went between start and
                    // release the press becomes the swipe.
                    s.nails--;
                    float dmg = d.count2 == 1 ? NAIL_DMG_A1 : NAIL_DMG;
                    fire(rt, NAIL, dmg, NAIL_STUN, fingertip(rt), rt.look(), 2.0, 6);
                    rt.sound(class_3417.field_14600, 0.7F, 1.8F + i * 0.1F);
                } else {
                    // Empty: scratching nubs.
                    Strike.of(1.2F).reach(2.6).stun(5).push(0.2).sound(class_3417.field_14706, 1.5F).hit(rt);
                }
                // Records the next position and the time; the third in a wave resets to 0 and sets
                // the pause as cooldown.
                s.chainIdx = i + 1;
                s.chainAt = rt.now();
                // End of the wave: the pause is the cooldown.
                if (last) {
                    s.chainIdx = 0;
                    rt.setCooldown(Slot.JAB, rt.kit.ticks(rt, 28));
                }
            }
            // Recovery after release: punches 5 base ticks, nails and swipes 4, the wave's last 8;
            // the action runs until release plus that.
            int rec = d.count2 == 4 ? (last ? 8 : 5) : (last ? 8 : 4);
            return t < w + rt.kit.ticks(rt, rec);
        }
    }

    // ---------------------------------------------------------------- Volley

    static final class Heavy extends TMove {
        /**
         * Three forms by act, copied into count2: act 1 volley, acts 2-3 drill nail, act 4
         * rotation nail.
         */
        Heavy() {
            super("Ten-Finger Volley", 70);
            stamina = 8F;
            info = "ACT 1 Ten-Finger Volley: 8-tick windup, up to 5 nails in a 24-degree "
                    + "fan, 1.0 dmg and 5 stun each (uses 5 nails). ACT 2-3 Drill Nail: "
                    + "10-tick windup, one Golden Rectangle nail, 3.2 dmg, 12 stun (uses 2 "
                    + "nails; a hit counts toward ACT 3). ACT 4 Infinite Rotation: 10-tick "
                    + "windup, a golden nail (3 dmg, 8 stun); a clean hit starts the "
                    + "infinite rotation for 3 s - it drags them back toward where they "
                    + "were struck and grinds 0.8 dmg every 0.5 s (6 times, guard takes "
                    + "70% off). It ends early if they Resolve Burst or get 7 blocks "
                    + "from the spiral; guarding stops the drag. Not enough nails: 0.5 s "
                    + "cooldown";
        }

        @Override
        public String label(int f) {
            int act = actOf(f);
            return act == 4 ? "Infinite Rotation" : act == 1 ? name : "Drill Nail";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            d.count2 = s.act;
            if (s.act == 4) {
                // Act 4: the Infinite Rotation nail.
                rt.setCooldown(Slot.HEAVY, 90);
                rt.anim(3);
                rt.windup(10);
                Tags.show(rt.p, K_FIN, "INFINITE ROTATION", 0xFFFFC94A, 14);
                rt.sound(class_3417.field_14891, 1.0F, 1.6F);
                return true;
            }
            // Act 1 needs one nail, acts 2-3 need two; a denial sets a 10-tick cooldown.
            int need = s.act == 1 ? 1 : 2;
            if (s.nails < need) {
                rt.deny(s.act == 1 ? "No nails - wait for them to regrow, or G"
                        : "Needs 2 nails - wait for them to regrow, or G");
                rt.setCooldown(Slot.HEAVY, 10);
                return false;
            }
            if (s.act >= 2) rt.setCooldown(Slot.HEAVY, 80);
            rt.anim(s.act == 1 ? 8 : 3);
            rt.windup(s.act == 1 ? 8 : 10);
            rt.sound(class_3417.field_16865, 0.6F, 1.8F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            int act = d.count2;
            int w = act == 1 ? 8 : 10;
            class_243 tip = fingertip(rt).method_1019(rt.look().method_1021(1.0));
            if (t < w) {
                if (t % 2 == 0) {
                    double a = t * 0.8;
                    level.method_14199(act == 1 ? PINK : GOLD_SMALL,
                            tip.field_1352 + Math.cos(a) * 0.4, tip.field_1351 + Math.sin(a) * 0.4,
                            tip.field_1350, 1, 0, 0, 0, 0);
                    if (act == 4) {
                        // The magazine is gold this time.
                        level.method_14199(GOLD, tip.field_1352 - Math.cos(a) * 0.6,
                                tip.field_1351 - Math.sin(a) * 0.6, tip.field_1350, 1, 0, 0, 0, 0);
                    }
                }
                return true;
            }
            if (t == w) {
                rt.anim(11);
                class_243 look = rt.look();
                if (act == 1) {
                    // Worked example: 5 nails fan at -12, -6, 0, 6, 12 degrees, 3 at -12, 0, 12,
                    // and a single nail goes straight.
                    int n = Math.min(5, s.nails);
                    s.nails -= n;
                    for (int k = 0; k < n; k++) {
                        double yaw = n == 1 ? 0 : -12.0 + k * (24.0 / (n - 1));
                        fire(rt, NAIL, 1.0F, 5, fingertip(rt), Shots.spread(look, yaw, 0), 2.0, 6);
                    }
                    rt.sound(class_3417.field_14600, 1.0F, 1.5F);
                    rt.sound(class_3417.field_15187, 0.6F, 1.6F);
                } else if (act == 4) {
                    fire(rt, ROTATION, 3.0F, 8, fingertip(rt), look, 1.7, 10);
                    rt.sound(class_3417.field_15001.comp_349(), 1.2F, 1.4F);
                    rt.sound(class_3417.field_14703, 0.8F, 2.0F);
                    Tags.clear(rt.p, K_FIN);
                } else {
                    // The drill takes 2 nails, floored at 0, since nails may have changed since
                    // start.
                    s.nails = Math.max(0, s.nails - 2);
                    fire(rt, DRILL, 3.2F, 12, fingertip(rt), look, 1.6, 10);
                    rt.sound(class_3417.field_15001.comp_349(), 1.0F, 1.8F);
                }
            }
            // Every form ends 8 ticks after release.
            return t < w + 8;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clears the act 4 label even when interrupted before release.
            Tags.clear(rt.p, K_FIN);
        }
    }

    // ---------------------------------------------------------------- Nail Blades

    /** ACT 1 Nail Blades, ACT 2-3 Hole Chase, ACT 4 Spin Barrage. */
    static final class Signature extends TMove {
        /**
         * Three forms by act: act 1 blades, acts 2-3 Hole Chase, act 4 barrage.
         */
        Signature() {
            super("Nail Blades", 70);
            stamina = 6F;
            resourceCost = 15F;
            info = "ACT 1 Nail Blades: spinning nails as blades, 3 cuts of 0.9 dmg, "
                    + "2.8 reach, 50-degree arc (count as nail hits). ACT 2-3 Hole Chase: "
                    + "15 Spin, 6-tick windup: every hole you have out (up to 3) crawls "
                    + "along the floor after the foe you aim at (else the nearest within "
                    + "16) at 4.8 blocks/s for 2.5 s (a hole still opening sets off once "
                    + "open, 0.5 s after it was made); one that reaches them tears for "
                    + "2.0 dmg, 8 stun (+6 Spin, a hole hit toward ACT 3). No holes or "
                    + "nobody to chase: nothing spent, 0.5 s cooldown. ACT 4 Spin "
                    + "Barrage: 6-tick windup, 6 blows of 0.7 then a 1.5 dmg blow that "
                    + "knocks back, 3.2 reach";
        }

        @Override
        public String label(int f) {
            int act = actOf(f);
            return act == 4 ? "Spin Barrage" : act == 1 ? name : "Hole Chase";
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            int act = actOf(hudFlags);
            // Only the chase costs Spin, so acts 1 and 4 show 0.
            return act == 2 || act == 3 ? CHASE_COST : 0;
        }

        @Override
        public String costText() {
            return "15 in ACT 2-3, else 0";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            d.count2 = s.act;
            switch (s.act) {
                case 1 -> {
                    rt.anim(14);
                    rt.windup(4);
                    rt.sound(class_3417.field_16865, 0.5F, 2.0F);
                    return true;
                }
                case 4 -> {
                    rt.setCooldown(Slot.SIGNATURE, 80);
                    rt.anim(5);
                    rt.windup(6);
                    return true;
                }
                default -> {
                    // Lv2: the chase. Pick a target FIRST so nothing is spent on a miss.
                    rt.setCooldown(Slot.SIGNATURE, 90);
                    // Holes, then a target, then Spin: each failure sets 10 ticks over the 90 set
                    // just before, so the 90 stands only when start succeeds.
                    if (s.holes.isEmpty()) {
                        rt.deny("No holes out - a nail that misses leaves one");
                        rt.setCooldown(Slot.SIGNATURE, 10);
                        return false;
                    }
                    // Aim first within 24 blocks and 30 degrees, else the nearest foe within 16.
                    class_1309 e = findTarget(rt, 24, 30);
                    if (e == null) e = nearestFoe(rt, 16);
                    if (e == null) {
                        rt.deny("Nobody for the holes to chase");
                        rt.setCooldown(Slot.SIGNATURE, 10);
                        return false;
                    }
                    if (rt.resource < CHASE_COST) {
                        rt.deny("Needs 15 Spin");
                        rt.setCooldown(Slot.SIGNATURE, 10);
                        return false;
                    }
                    d.target = e;
                    rt.anim(11);
                    rt.windup(6);
                    return true;
                }
            }
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            switch (d.count2) {
                case 1 -> {
                    // Cuts at 4, 8 and 12; at 13, if no hit was dealt in the last 10 ticks, 8
                    // ticks of recovery follow; the action ends at 18.
                    if (t == 4 || t == 8 || t == 12) {
                        rt.anim(t == 8 ? 2 : 14);
                        Strike.of(0.9F).reach(2.8).arc(50).stun(5).push(0.25)
                                .sound(class_3417.field_14706, 1.7F).hit(rt);
                        class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.8));
                        rt.level().method_14199(PINK, a.field_1352, a.field_1351 + 1.0, a.field_1350, 4, 0.5, 0.2,
                                0.5, 0.02);
                    }
                    if (t == 13 && rt.lastHitDealt < rt.now() - 10) rt.recover(8);
                    return t < 18;
                }
                // Blows at 6, 8, ..., 16 make six, the finisher comes at 18, and the action ends
                // at 24; end() also clears barraging if interrupted.
                case 4 -> {
                    // Six quick blows, then a finisher with knockback.
                    if (t >= 6 && t < 18 && t % 2 == 0) {
                        rt.barraging = true;
                        Strike.of(0.7F).reach(3.2).radius(0.8).stun(5).push(0.15)
                                .sound(class_3417.field_14625, 1.3F).hit(rt);
                        rt.anim(t % 4 == 0 ? 1 : 2);
                    }
                    if (t == 18) {
                        rt.barraging = false;
                        rt.anim(4);
                        Strike.of(1.5F).reach(3.2).radius(0.8).stun(10).push(1.6, 0.2)
                                .sound(class_3417.field_14999, 1.0F).hit(rt);
                    }
                    return t < 24;
                }
                default -> {
                    if (t == 6) {
                        class_1309 e = d.target;
                        // At release the target is rechecked and Spin paid; failing either gives 8
                        // ticks of recovery and sends nothing.
                        if (e == null || !alive(rt, e) || !rt.spendResource(CHASE_COST)) {
                            rt.recover(8);
                            return false;
                        }
                        int now = rt.now();
                        int sent = 0;
                        // Every hole is sent, even ones still opening: one made 4 ticks ago has
                        // armedAt now + 6, so it chases until now + 56.
                        for (Hole h : s.holes) {
                            h.chase = e;
                            // The chase time counts from when the hole is open.
                            h.chaseUntil = Math.max(now, h.armedAt) + CHASE_TICKS;
                            sent++;
                        }
                        Tags.show(e, K_HOLE, sent == 1 ? "A HOLE IS COMING" : (sent + " HOLES ARE COMING"),
                                0xFFC79CFF, 30);
                        rt.sound(class_3417.field_15211, 1.2F, 0.5F);
                    }
                    return t < 10;
                }
            }
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.barraging = false;
        }
    }

    // ---------------------------------------------------------------- Toenail

    /** ACT 1-2: the skimming toenail that trips. ACT 3-4: dive into the wormhole. */
    static final class Special1 extends TMove {
        Special1() {
            super("Toenail Shot", 60);
            resourceCost = WORM_COST;
            info = "ACT 1-2 Toenail Shot: 4-tick windup, a toenail skimming low along "
                    + "the ground (no fingernail used), 1.5 dmg, 4 stun; a clean hit "
                    + "TRIPS them: -30% speed for 1.5 s. ACT 3-4 Wormhole: 20 Spin (free "
                    + "in ACT 4): shoot a nail into your own feet and sink into the hole "
                    + "for up to 1.5 s - unseen, no attack can touch you, +60% speed, the "
                    + "hole (labelled WORMHOLE) moves with you. R or any key again (or the "
                    + "time running out): a 4-tick tell as the hole bulges, then you burst "
                    + "out: 2.5 dmg, 10 stun to anyone within 1.8 blocks. Cooldown 7 s";
        }

        @Override
        public String label(int f) {
            // Bit 7 is the dive, so the key reads "Emerge!" then.
            if ((f & (1 << 7)) != 0) return "Emerge!";
            return actOf(f) >= 3 ? "Wormhole" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            // Charged only in act 3 outside a dive; act 4 dives and the emerge cost nothing.
            return actOf(hudFlags) == 3 && (hudFlags & (1 << 7)) == 0 ? WORM_COST : 0;
        }

        @Override
        public String costText() {
            return "20 in ACT 3, else 0";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            d.count2 = s.act;
            if (s.act >= 3) {
                // The 140-tick cooldown is set first and replaced by 10 on a denial; act 4 skips
                // the Spin check.
                rt.setCooldown(Slot.SPECIAL_1, 140);
                if (s.act == 3 && rt.resource < WORM_COST) {
                    rt.deny("Needs 20 Spin");
                    rt.setCooldown(Slot.SPECIAL_1, 10);
                    return false;
                }
                rt.anim(11);
                rt.windup(4);
                rt.sound(class_3417.field_14600, 0.8F, 0.8F);
                return true;
            }
            rt.anim(12);
            rt.windup(4);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 4) {
                if (d.count2 >= 3) {
                    class_243 c = rt.p.method_19538();
                    // The ring shrinks through radii 0.9, 0.75, 0.6 and 0.45 over the four windup
                    // ticks.
                    ring(rt.level(), c, 0.9 - t * 0.15, HOLE, 10, t);
                }
                return true;
            }
            if (t == 4) {
                if (d.count2 >= 3) {
                    // Act 3 pays at release, with 6 ticks of recovery if it can't; the action then
                    // ends at once while the dive goes on in State through wormTick.
                    if (d.count2 == 3 && !rt.spendResource(WORM_COST)) {
                        rt.recover(6);
                        return false;
                    }
                    sink(rt);
                    return false;
                }
                // The toenail skims the look straight along the ground.
                class_243 f = rt.flatLook();
                class_243 from = rt.p.method_19538().method_1019(f.method_1021(0.6)).method_1031(0, 0.35, 0);
                // The vertical part is clamped to zero or below and quartered: looking down at
                // -0.8 gives -0.2, and any upward look gives 0.
                class_243 dir = new class_243(f.field_1352, Math.min(0, rt.look().field_1351) * 0.25, f.field_1350);
                fire(rt, TOENAIL, 1.5F, 4, from, dir, 1.8, 7);
                rt.sound(class_3417.field_14600, 0.8F, 1.4F);
                rt.level().method_14199(PINK, from.field_1352, from.field_1351, from.field_1350, 4, 0.1, 0.05,
                        0.1, 0.02);
            }
            return t < 10;
        }
    }

    // ---------------------------------------------------------------- Regrow

    static final class RegrowNails extends TMove {
        /**
         * Instant refill on the owner only; the cost is checked at start and spent at the end of
         * the glow.
         */
        RegrowNails() {
            super("Regrow Nails", 200);
            selfOnly = true;
            stamina = 4F;
            resourceCost = REGROW_COST;
            info = "15 Spin, paid when the 10 ticks with the fingertips glowing are "
                    + "up (hitstun before then: nothing spent): all 8 nails grow back. "
                    + "Already full: 0.5 s cooldown";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Full nails or too little Spin deny at once with a 10-tick cooldown.
            if (s.nails >= NAILS) {
                rt.deny("Your nails are already full");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            if (rt.resource < REGROW_COST) {
                rt.deny("Needs 15 Spin");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            rt.anim(7);
            rt.windup(10);
            rt.sound(class_3417.field_43154, 1.0F, 1.6F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            class_243 tip = fingertip(rt).method_1019(rt.look().method_1021(1.0));
            if (t < 10 && t % 2 == 0) {
                rt.level().method_14199(PINK, tip.field_1352, tip.field_1351, tip.field_1350, 3, 0.25, 0.15,
                        0.25, 0.01);
            }
            // Spin is paid here, so an action broken earlier costs nothing; failing to pay ends it
            // with no refill.
            if (t == 10) {
                // Spent now - and only now, so a hit-stunned regrow costs nothing.
                if (!rt.spendResource(REGROW_COST)) {
                    rt.deny("Needs 15 Spin");
                    return false;
                }
                // The refill also restarts the regrow timer so the first natural regrow comes a
                // full interval later.
                s.nails = NAILS;
                s.nextRegrow = rt.now() + (s.act == 1 ? REGROW_A1 : REGROW_LATER);
                rt.sound(class_3417.field_26980, 1.2F, 1.6F);
                Tags.showTo(rt.p, rt.p, K_RES, "NAILS REGROWN 8/8", 0xFFFF8AC8, 20);
            }
            return t < 12;
        }
    }

    // ---------------------------------------------------------------- Counter

    static final class Counter extends TMove {
        Counter() {
            super("Nail Saw", 110);
            info = "10-tick window: the next blow does half (not binds, ultimates or "
                    + "bleeds), then: ACT 1-2 Nail Saw - an attacker within 3.5 is cut "
                    + "for 1.5 dmg and pushed back; ACT 3 Severing Hole - you drop into "
                    + "a hole and come up 2.5 blocks to the side, and an attacker within "
                    + "5 is severed for 1.0; ACT 4 Rotation Counter - an attacker within "
                    + "4 takes a 2.2 dmg blow and is knocked 2 blocks back. Whiff: 14 "
                    + "ticks open";
        }

        @Override
        public String label(int f) {
            int act = actOf(f);
            return act == 4 ? "Rotation Counter" : act == 3 ? "Severing Hole" : name;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            d.count2 = s.act;
            // The window runs 10 ticks from now and onIncoming checks it; end() clears it.
            s.counterUntil = rt.now() + COUNTER_WINDOW;
            rt.anim(18);
            rt.sound(class_3417.field_16865, 0.5F, 2.0F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < COUNTER_WINDOW) {
                // The pink glow shows only in acts 1-2.
                if (t % 3 == 0 && d.count2 < 3) {
                    class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4));
                    rt.level().method_14199(PINK, a.field_1352, a.field_1351 + 1.0, a.field_1350, 2, 0.3, 0.3,
                            0.3, 0);
                }
                return true;
            }
            // A whiff, no counter landed, costs 14 ticks of recovery.
            if (t == COUNTER_WINDOW && !d.flag) rt.recover(14);
            return false;
        }

        /**
         * Clears the window when the action ends for any reason, so a later hit is not countered.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).counterUntil = 0;
        }
    }

    // ---------------------------------------------------------------- Mobility

    /** Lv1: recoil burst along your motion. Lv4: the Golden Dash. */
    static final class Mobility extends TMove {
        /**
         * Both forms act in start() and return false, so there is no action to tick.
         */
        Mobility() {
            super("Nail Recoil", 70);
            stamina = 8F;
            info = "ACT 1-3 Nail Recoil: spinning nails pressed to the ground throw "
                    + "you about 5 blocks the way you are moving (backward if standing "
                    + "still), no fall damage. ACT 4 Golden Dash: a 6-block burst along "
                    + "your look";
        }

        @Override
        public String label(int f) {
            return actOf(f) == 4 ? "Golden Dash" : name;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 c = rt.p.method_19538();
            // Act 4 dashes along the flat look at 1.5 with a small lift, with its own 50-tick
            // cooldown.
            if (s.act == 4) {
                rt.setCooldown(Slot.MOBILITY, 50);
                rt.velocity(rt.flatLook().method_1021(1.5).method_1031(0, 0.12, 0));
                rt.anim(20);
                rt.level().method_14199(GOLD_SMALL, c.field_1352, c.field_1351 + 0.1, c.field_1350, 12, 0.4, 0.05,
                        0.4, 0.05);
                rt.sound(class_3417.field_14987, 1.2F, 1.4F);
                return false;
            }
            // Uses the movement input flattened, or backward along the flat look when nearly
            // still.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook().method_1021(-1.0);
            rt.velocity(dir.method_1021(0.9).method_1031(0, 0.3, 0));
            // Fall damage is off for 40 ticks after the throw.
            Status.of(rt.p).noFallUntil = rt.now() + 40;
            rt.anim(20);
            rt.level().method_14199(class_2398.field_11203, c.field_1352, c.field_1351 + 0.1, c.field_1350, 8, 0.3,
                    0.05, 0.3, 0.05);
            rt.level().method_14199(PINK, c.field_1352, c.field_1351 + 0.1, c.field_1350, 10, 0.4, 0.05, 0.4,
                    0.02);
            rt.sound(class_3417.field_16865, 0.8F, 1.6F);
            return false;
        }
    }

    // ---------------------------------------------------------------- Golden Spin

    /**
     * ACT 1-3: the golden nail that moves Tusk up an act. ACT 4: the ORA finale on the same
     * key.
     */
    static final class GoldenSpin extends TMove {
        /**
         * Acts 1-3 fire the golden nail for 50 Spin; act 4 turns the same key into the free
         * finale.
         */
        GoldenSpin() {
            super("Golden Spin", 300);
            resourceCost = GOLD_COST;
            info = "ACT 1-3: 50 Spin. A 12-tick telegraph (GOLDEN SPIN over you; any "
                    + "hitstun breaks it, Spin kept), then a golden nail, 4.5 dmg, 12 "
                    + "stun. If it hits clean (not guarded) Tusk moves up an act at "
                    + "once; from ACT 3 that awakens ACT 4 for 12 s (a clean blow of 3+ "
                    + "dmg on you cuts 1 s). Cooldown 15 s; after ACT 4 ends, 60 s. ACT "
                    + "4 - ORA Finale (free): a 12-tick telegraph, a lunge of up to 3 "
                    + "blocks, then 10 blows of 0.8 dmg on the foe in front (8 total) and "
                    + "a knock-back; ACT 4 ends either way. Putting the stand away also "
                    + "ends ACT 4";
        }

        @Override
        public String label(int f) {
            return actOf(f) == 4 ? "ORA Finale" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            return actOf(hudFlags) == 4 ? 0 : GOLD_COST;
        }

        @Override
        public String costText() {
            return "50 (ACT 4 finale free)";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            if (super.followUp(rt)) return true;
            State s = (State) rt.st();
            // In act 4 with no action and recovery over, guarding is switched off and the ultimate
            // is forced, so the key starts the finale.
            if (s.act != 4) return false;
            // In act 4 with nothing running, the key starts the finale.
            if (rt.action == null && rt.now() >= rt.recoveryUntil) {
                rt.guarding = false;
                StandManager.forceAction(rt, Slot.ULTIMATE, this);
                return true;
            }
            return false;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            // Below act 4 it needs 50 Spin or denies with a 10-tick cooldown; act 4 always passes.
            if (s.act < 4 && rt.resource < GOLD_COST) {
                rt.deny("Needs 50 Spin");
                rt.setCooldown(Slot.ULTIMATE, 10);
                return false;
            }
            return true; // the finale is free
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            d.count2 = s.act;
            if (s.act == 4) {
                // The facing is fixed at start so the tell ring stays in front where the owner
                // faced.
                d.dir = rt.flatLook();
                rt.anim(3);
                rt.windup(12);
                Tags.show(rt.p, K_FIN, "ORA ORA ORA", 0xFFFFC94A, 16);
                rt.sound(class_3417.field_14703, 1.6F, 1.2F);
                return true;
            }
            rt.anim(7);
            rt.windup(12);
            Tags.show(rt.p, K_GOLD, "GOLDEN SPIN", 0xFFFFC94A, 16);
            rt.sound(class_3417.field_14891, 1.6F, 0.7F);
            rt.sound(class_3417.field_14987, 1.4F, 1.0F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            if (d.count2 == 4) return finale(rt, d, t);
            class_243 tip = fingertip(rt).method_1019(rt.look().method_1021(1.2));
            if (t < GOLD_TELL) {
                // The barrel spinning up: golden nails winding around the fingertips.
                double a = t * 0.9;
                double r = 0.9 - t * 0.06;
                for (int k = 0; k < 2; k++) {
                    double ang = a + k * Math.PI;
                    // side is perpendicular to the look in the flat plane; two specks opposite
                    // each other spiral in from radius 0.9 to 0.24.
                    class_243 side = new class_243(-rt.look().field_1350, 0, rt.look().field_1352).method_1029();
                    class_243 p = tip.method_1019(side.method_1021(Math.cos(ang) * r))
                            .method_1031(0, Math.sin(ang) * r, 0);
                    level.method_14199(GOLD, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
                }
                if (t % 4 == 0) {
                    rt.sound(class_3417.field_14725.comp_349(), 0.8F, 0.8F + t * 0.06F);
                }
                return true;
            }
            if (t == GOLD_TELL) {
                Tags.clear(rt.p, K_GOLD);
                // Paid at release: a telegraph broken earlier costs nothing; fired lets end() tell
                // a broken telegraph from a finished shot.
                if (!rt.spendResource(GOLD_COST)) {
                    rt.deny("Needs 50 Spin");
                    return false;
                }
                rt.anim(11);
                d.fired = true;
                fire(rt, GOLDEN, GOLD_DMG, 12, fingertip(rt), rt.look(), 1.8, 9);
                level.method_14199(GOLD, tip.field_1352, tip.field_1351, tip.field_1350, 14, 0.2, 0.2, 0.2, 0.08);
                rt.sound(class_3417.field_15001.comp_349(), 1.4F, 1.0F);
                rt.sound(class_3417.field_17265, 1.0F, 1.6F);
            }
            // Ends 6 ticks after release.
            return t < GOLD_TELL + 6;
        }

        /**
         * ORA: one lunge at release, then 10 blows two ticks apart on the foe in front;
         * Act 4 ends afterwards.
         */
        private boolean finale(StandRuntime rt, ActionData d, int t) {
            class_3218 level = rt.level();
            if (t < FIN_TELL) {
                class_243 a = rt.p.method_19538().method_1019(d.dir.method_1021(2.0));
                if (t % 2 == 0) ring(level, a, 0.8, GOLD, 10, t * 0.4);
                return true;
            }
            // At release the target within 5.5 blocks and 35 degrees is chosen once and kept for
            // every blow.
            if (t == FIN_TELL) {
                Tags.clear(rt.p, K_FIN);
                // The rush: set the target at release and walk down the one in front.
                d.target = findTarget(rt, 5.5, 35);
                if (d.target != null) {
                    class_243 to = flat(d.target.method_19538().method_1020(rt.p.method_19538()));
                    // Worked example: a target 4.1 away gives gap 2.5 and a lunge of 1.125; one
                    // within 1.9 gives no lunge.
                    double gap = d.target.method_5739(rt.p) - 1.6;
                    if (gap > 0.3) {
                        rt.velocity(to.method_1021(Math.min(3, gap) * 0.45).method_1031(0, 0.05, 0));
                    }
                }
                rt.anim(5);
            }
            // k = t - 14: blows at t = 14, 16, ..., 32 make ten, with k = 18 the finisher, then
            // act 4 ends at t = 34.
            int k = t - FIN_TELL - 2;
            if (k >= 0 && k < 20 && k % 2 == 0) {
                rt.barraging = true;
                class_1309 e = d.target;
                // Each blow rechecks alive() and a distance under 4.2; the sound plays even when
                // the target is out of reach.
                if (e != null && alive(rt, e) && e.method_5739(rt.p) < 4.2) {
                    // The last blow is the finisher: it knocks back.
                    boolean last = k == 18;
                    Hit h = Hit.of(rt.p, e, FIN_DMG).stun(last ? 14 : 6)
                            .push(last ? 2.5 : 0.1, last ? 0.3 : 0.0)
                            .flags(2113);
                    h.origin = rt.p.method_19538();
                    h.dir(e.method_19538().method_1020(rt.p.method_19538()));
                    if (Combat.hit(h)) d.fired = true;
                    level.method_14199(GOLD_SMALL, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 3,
                            0.3, 0.4, 0.3, 0.05);
                }
                rt.sound(class_3417.field_14840, 0.8F, 1.0F + (k % 6) * 0.05F);
            }
            // fired is true if any blow landed; a miss adds 14 ticks of recovery.
            if (t == FIN_TELL + 22) {
                rt.barraging = false;
                endAct4(rt, d.fired ? "ORA! ACT 4 ENDS" : "THE FINALE MISSED - ACT 4 ENDS");
                if (!d.fired) rt.recover(14);
                return false;
            }
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            rt.barraging = false;
            Tags.clear(rt.p, K_GOLD);
            // An interrupted finale still ends act 4; an interrupted golden nail before release
            // only shows the broken message, with Spin kept.
            Tags.clear(rt.p, K_FIN);
            // Stunned through the finale: act 4 still ends, but say so.
            if (interrupted && d.count2 == 4) {
                endAct4(rt, "FINALE BROKEN - ACT 4 ENDS");
            } else if (interrupted && !d.fired) {
                Tags.show(rt.p, K_RES, "GOLDEN SPIN BROKEN", 0xFFFF5A5A, 20);
            }
        }
    }
}
