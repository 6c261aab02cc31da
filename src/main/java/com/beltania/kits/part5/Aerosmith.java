/*
 * Implements a stand kit built around a remote plane, a radar and eight moves, all sharing one
 * per-user State. Each tick, `tick` advances free flight while the plane is flying, refreshes
 * radar contacts every 10 ticks, steps any live bombs and lets the Lock resource decay when idle.
 * Moves take plane(rt) as their firing origin, so shots, bombs and cuts start wherever the plane
 * is now. placePlane moves both the stand and a hurtbox that sends blows on the plane to struck.
 * Radar contacts kept in State.shown feed radarTarget, which the guns, bombs, propeller dart and
 * ultimate use to pick a target, and a playbook tells NPC users when to press each slot.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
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
import java.util.List;
import java.util.Map;

import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Aerosmith, Narancia Ghirga's remote-controlled plane with a CO2 radar.
 */
public class Aerosmith extends StandKit {

    /**
     * Particle types passed to the level's particle call: RADAR draws the sweep arm and the guard
     * ring, and MARK draws the landing rings under falling bombs and under a dive target.
     */
    static final net.minecraft.class_2390 RADAR  = new net.minecraft.class_2390(new Vector3f(0.35f, 1f, 0.45f), 0.8f);
    static final net.minecraft.class_2390 MARK   = new net.minecraft.class_2390(new Vector3f(1f, 0.20f, 0.15f), 0.9f);
    /**
     * Handed to Shots.line for every gun tracer, so all tracers share one look.
     */
    static final int TRACER = 0xFFFFD27A;
    /**
     * Keys under which Tags shows and clears text: K_BLIP over radar contacts, K_TRACK to a
     * tracked player, K_PLANE on the user's plane status, K_DIVE for guided-bomb and dive
     * warnings, and K_MARK over a Got You On Radar attacker.
     */
    static final String K_BLIP = "ae_blip", K_TRACK = "ae_track", K_PLANE = "ae_plane",
            K_DIVE = "ae_dive", K_MARK = "ae_mark";

    /**
     * Distances are in blocks. SPEED is blocks per tick because flightTick adds a unit-length
     * planeDir times SPEED each tick, so with 20 ticks a second (the DUR / 20 conversions below)
     * the plane covers 15 blocks a second.
     */
    static final double RADAR_RANGE = 22, TETHER = 28, SPEED = 0.75, CHIP_RANGE = 3.0, AIM_WIDTH = 0.3;

    /**
     * Per-user mutable state made by newState and read through st(rt). flying means free flight is
     * ticking; away means the plane sits at planePos rather than in front of the user, which moves
     * that drag the plane also set without flight. Every map value here is a tick deadline except
     * the radar sizes in shown.
     */
    static final class State {
        boolean flying;
        net.minecraft.class_243 planePos = net.minecraft.class_243.field_1353, planeDir = new net.minecraft.class_243(0, 0, 1);
        /**
         * Tick at which free flight ends; flightTick bumps it by one for every tick a steering
         * move holds the plane, so held time is not lost.
         */
        int flyUntil;
        boolean away;
        /**
         * Hurtbox kept 0.3 below planePos while the plane is away; null once land has run.
         */
        BatchBUtil.Hurtbox body;
        /**
         * Blows counted against the plane since launch; reaching 3 shoots it down. Both land and
         * TakeOff.start reset it.
         */
        int planeHits;
        /**
         * Entity id and tick of the last counted blow, used to ignore a repeat from the same
         * attacker within 6 ticks; starting at -100 means the first blow is never filtered.
         */
        int lastStruckBy = -1, lastStruckAt = -100;
        /**
         * Tick deadlines: radarOn checks now < radarUntil, tick decays Lock 60 ticks after
         * lastLock, and onIncoming catches a hit only while now < guardUntil.
         */
        int radarUntil, lastLock, guardUntil;
        /**
         * Contacts from the latest sweep mapped to their blip size (1 to 3); replaced as a whole
         * every 10 ticks by radarTick.
         */
        final Map<net.minecraft.class_1309, Integer> shown = new HashMap<>();
        /**
         * Entities forced to blip size 3 until the stored tick, even with the radar off; radarTick
         * drops expired or dead ones every tick.
         */
        final Map<net.minecraft.class_1309, Integer> marked = new HashMap<>();
        /**
         * Entity id mapped to the first tick the propeller may hit it again; tick clears the whole
         * map once it passes 64 entries.
         */
        final Map<Integer, Integer> propReady = new HashMap<>();
        /**
         * Live bombs, stepped and removed by bombTick and cleared by onRemove.
         */
        final List<Bomb> bombs = new ArrayList<>();
    }

    /**
     * One airborne bomb: position, per-tick velocity, an optional homing target, a 60-tick fuse
     * and a small block piece that is moved to follow it.
     */
    static final class Bomb {
        net.minecraft.class_243 pos, vel;
        net.minecraft.class_1309 guided;
        int life = 60;
        net.minecraft.class_8113 body;
    }

    /**
     * Sets the display fields and binds one Move per slot; the slot decides which input fires
     * which move and which slot the cooldown calls below touch.
     */
    public Aerosmith() {
        super("aerosmith", "Aerosmith");
        rig = RigFamily.OBJECT; modelScale = 0.9f;
        palette = new int[]{0x3C6FB8, 0xE9E2CC, 0xD8432F, 0xFFD24A};
        resourceName = "Lock"; resourceColor = 0xFF62F07A;
        resourceHow = "Lock builds when the guns find a target (+2 a hit, +3 on a radar blip), bombs and propeller cuts land (+6), and Got You On Radar! catches someone (+15). It bleeds away to the reserve line when the radar is off and nothing is hit for 3 s. A guided bomb costs 25; Vola Vola Vola! needs 80.";
        role = "Remote strafer / radar hunter";
        canonStats = "BBBCEC";
        user = "Narancia Ghirga";
        part = 5;
        plan = "Fly the plane out, find them on the CO2 radar, and strafe them from angles they can't punch back at.";

        set(Slot.JAB, new MachineGuns());
        set(Slot.HEAVY, new BombDrop());
        set(Slot.SIGNATURE, new Co2Radar());
        set(Slot.SPECIAL_1, new TakeOff());
        set(Slot.SPECIAL_2, new PropellerSlash());
        set(Slot.DEFENSIVE, new GotYouOnRadar());
        set(Slot.MOBILITY, new Slipstream());
        set(Slot.ULTIMATE, new VolaVolaVola());
    }

    /**
     * Each user gets a fresh State, and Lock starts at 20.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 20; }

    // ===== plane helpers ==============================================================

    static boolean standOut(StandRuntime rt) { return rt.summoned && rt.stand != null && !rt.stand.method_31481(); }
    /**
     * Firing origin for every move: the stored planePos while away, otherwise a point 0.7 ahead of
     * rt.p's eye along the flat look and 0.3 lower, so moves used with the plane home still fire
     * from just in front of the user.
     */
    static net.minecraft.class_243 plane(StandRuntime rt) {
        State s = rt.st();
        if (s.away) return s.planePos;
        return rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.7)).method_1031(0, -0.3, 0);
    }
    /**
     * Must run each time the plane moves so the stand and the hurtbox keep up with it. The stand
     * is drawn 0.4 below the point and the hurtbox 0.3 below; a new hurtbox of size 0.7 is made
     * only when none exists or the old one was removed, and blows on it go to struck.
     */
    static void placePlane(StandRuntime rt, net.minecraft.class_243 at) {
        State s = rt.st();
        s.away = true; s.planePos = at;
        if (standOut(rt)) rt.stand.setRemote(at.method_1023(0, 0.4, 0));
        if (s.body == null || s.body.method_31481()) {
            s.body = BatchBUtil.hurtbox(rt, at.method_1023(0, 0.3, 0), 0.7f, (by, tags) -> struck(rt, by, tags));
        } else BatchBUtil.moveHurtbox(s.body, at.method_1023(0, 0.3, 0));
    }
    /** Bring the plane home. Safe to call when it's already gone. */
    static void land(StandRuntime rt, boolean loud) {
        // was is read before the flags are cleared, so the loud landing sound plays only if the
        // plane was really out.
        State s = rt.st();
        boolean was = s.away;
        // Clearing planeHits here gives every flight a fresh three-blow budget.
        s.flying = false; s.away = false; s.planeHits = 0;
        // With the hurtbox dropped, struck stops being called for a plane that is home.
        BatchBUtil.removeHurtbox(s.body); s.body = null;
        // The stand is released from remote placement only if it still exists, is not removed and
        // is detached.
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) rt.stand.setRemote(null);
        // Clears the flight-time or shot-down text shown under K_PLANE.
        Tags.clear(rt.p, K_PLANE);
        if (was && loud) rt.sound(class_3417.field_14572, 0.4f, 1.8f);
    }
    /**
     * Counts a blow on the plane and passes damage on to the user; ignored unless the plane is
     * away, the attacker is known and not a teammate.
     */
    static void struck(StandRuntime rt, net.minecraft.class_1309 by, int tags) {
        State s = rt.st();
        int now = rt.now();
        if (!s.away || by == null || BatchBUtil.teammate(rt.p, by)) return;
        // Debounce: the same attacker within 6 ticks of its last counted blow adds nothing, so a
        // multi-tick attack counts once.
        if (by.method_5628() == s.lastStruckBy && now - s.lastStruckAt < 6) return;
        s.lastStruckBy = by.method_5628(); s.lastStruckAt = now;
        // A blow whose tags include bit 4 counts double; for example, one such blow plus one plain
        // blow makes 2 + 1 = 3 and shoots the plane down.
        s.planeHits += (tags & 4) != 0 ? 2 : 1;
        // Each counted blow hurts rt.p for 1.5 with 4 stun, with the hit origin set at the plane.
        Hit h = Hit.of(by, rt.p, 1.5f).stun(4).flags(128);
        h.origin = s.planePos;
        Combat.hit(h);
        var p = s.planePos;
        rt.level().method_14199(net.minecraft.class_2398.field_11251, p.field_1352, p.field_1351, p.field_1350, 10, 0.2, 0.2, 0.2, 0.02);
        rt.soundAt(p, net.minecraft.class_3417.field_21076, 0.7f, 1.8f);
        // At three or more, the plane lands silently, a shot-down notice shows for 40 ticks and
        // BatchBUtil.atLeast is applied to the Take Off slot with 160; below three, a short PLANE
        // HIT counter shows instead.
        if (s.planeHits >= 3) {
            rt.level().method_14199(net.minecraft.class_2398.field_11237, p.field_1352, p.field_1351, p.field_1350, 14, 0.3, 0.3, 0.3, 0.03);
            rt.soundAt(p, net.minecraft.class_3417.field_15152.comp_349(), 0.6f, 1.7f);
            Tags.show(rt.p, K_PLANE, "AEROSMITH SHOT DOWN", 0xFFFF5A5A, 40);
            land(rt, false);
            BatchBUtil.atLeast(rt, Slot.SPECIAL_1, 160);
        } else Tags.show(rt.p, K_PLANE, "PLANE HIT " + s.planeHits + "/3", 0xFFFF5A5A, 20);
    }

    /**
     * One tick of free flight: steer toward the aim point within turn and pitch limits, step SPEED
     * forward, bounce off walls, stay above floors, cut anything along the step and then move the
     * plane.
     */
    static void flightTick(StandRuntime rt, State s, int now) {
        var level = rt.level();
        // While a move is steering the plane, free flight pauses and its timer is held.
        if (rt.action instanceof PropellerSlash || rt.action instanceof VolaVolaVola) { s.flyUntil++; return; }
        // Lands when the stand is not out, flight time is up, or the level reported by rt.p is not
        // rt.level().
        if (!standOut(rt) || now >= s.flyUntil || rt.p.method_37908() != level) { land(rt, true); return; }
        // Steer toward the aim point, with turn-rate and pitch clamps.
        var aim = aimPoint(rt, 40, null);
        var want = aim.method_1020(s.planePos);
        // Past TETHER from rt.p the goal becomes rt.p's eye, which turns the plane back toward
        // home.
        if (s.planePos.method_1022(rt.p.method_19538()) > TETHER)
            want = rt.p.method_33571().method_1020(s.planePos);
        // Skips steering when the wanted vector is nearly zero, which avoids normalising a zero
        // vector.
        if (want.method_1027() > 1e-4) {
            // The dot product is clamped to [-1, 1] so rounding can't push acos out of range and
            // return NaN.
            var w = want.method_1029(); double cosv = Math.max(-1, Math.min(1, s.planeDir.method_1026(w)));
            // Turns of up to 11 degrees snap straight to the goal. Larger ones move planeDir
            // toward it by max/ang of the chord and renormalise; a 90-degree request moves about
            // 11/90 = 0.12 of the way.
            double ang = Math.acos(cosv), max = Math.toRadians(11);
            var nd = ang <= max ? w : s.planeDir.method_1019(w.method_1020(s.planeDir)
                    .method_1021(max / Math.max(ang, 0.001))).method_1029();
            // Vertical part is clamped to ±0.6, which caps climb or dive at about 37 degrees.
            double y = Math.max(-0.6, Math.min(0.6, nd.field_1351));
            // The horizontal heading comes from the new direction, falling back to the old heading
            // and then the flat look when the direction is almost straight up or down.
            var flat = new net.minecraft.class_243(nd.field_1352, 0, nd.field_1350);
            if (flat.method_1027() < 1e-4) flat = new net.minecraft.class_243(s.planeDir.field_1352, 0, s.planeDir.field_1350);
            if (flat.method_1027() < 1e-4) flat = rt.flatLook();
            // Scaling the flat part by sqrt(1 - y²) keeps the direction at unit length; with y =
            // 0.6 the flat part becomes 0.8.
            flat = flat.method_1029().method_1021(Math.sqrt(1 - y * y));
            s.planeDir = new net.minecraft.class_243(flat.field_1352, y, flat.field_1350);
        }
        var next = s.planePos.method_1019(s.planeDir.method_1021(SPEED));
        // Hard walls: bounce instead of crashing.
        var hr = level.method_17742(new net.minecraft.class_3959(s.planePos, next,
                net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348, rt.p));
        // On a block hit, the component along the struck face's axis is negated. In the two
        // horizontal cases the vertical part is raised to at least 0.2, so a wall bounce also
        // climbs.
        if (hr.method_17783() == net.minecraft.class_239.class_240.field_1332) {
            var v = s.planeDir;
            var r2 = switch (hr.method_17780().method_10166()) {
                case field_11048 -> new net.minecraft.class_243(-v.field_1352, Math.max(v.field_1351, 0.2), v.field_1350);
                case field_11052 -> new net.minecraft.class_243(v.field_1352, -v.field_1351, v.field_1350);
                case field_11051 -> new net.minecraft.class_243(v.field_1352, Math.max(v.field_1351, 0.2), -v.field_1350);
            };
            s.planeDir = r2.method_1029();
            // The plane is set 0.3 off the hit point along the struck face's direction, so it
            // doesn't end the tick inside the block.
            next = hr.method_17784().method_1019(net.minecraft.class_243.method_24954(hr.method_17780().method_10163()).method_1021(0.3));
            rt.soundAt(next, net.minecraft.class_3417.field_14833, 0.3f, 2);
        }
        // Floors are softer: lift back to cruise height instead of turning.
        double fy = SceneDressing.floorY(level, next.field_1352, next.field_1351, next.field_1350);
        if (!Double.isNaN(fy) && next.field_1351 < fy + 1.2) {
            next = new net.minecraft.class_243(next.field_1352, fy + 1.2, next.field_1350);
            if (s.planeDir.field_1351 < 0)
                s.planeDir = new net.minecraft.class_243(s.planeDir.field_1352, 0, s.planeDir.field_1350).method_1029();
        }
        // The propeller cuts along the old-to-new path before the plane moves, for 1.2 damage and
        // 6 stun, once a second per entity.
        propeller(rt, s, s.planePos, next, 1.2f, 6);
        placePlane(rt, next);
        // Trail particle behind the plane every 3 ticks, engine sound every 6, and every 10 ticks
        // a status label with a 15-tick life so it stays up between refreshes.
        if (now % 3 == 0) level.method_14199(net.minecraft.class_2398.field_11204, s.planePos.field_1352 - s.planeDir.field_1352 * 0.6,
                s.planePos.field_1351, s.planePos.field_1350 - s.planeDir.field_1350 * 0.6, 1, 0.02, 0.02, 0.02, 0);
        if (now % 6 == 0) rt.soundAt(s.planePos, net.minecraft.class_3417.field_20604, 0.9f, 1.6f);
        if (now % 10 == 0) Tags.show(rt.p, K_PLANE, "AEROSMITH AIRBORNE " + BatchBUtil.wholeSecs(s.flyUntil - now) + "s", 0xFF7CC8FF, 15);
    }

    /** Stun chips only in close quarters; beyond that a cut still lands but barely flinches. */
    static int chipStun(StandRuntime rt, net.minecraft.class_1309 t, int stun) {
        // Distance is measured from the target to rt.p, not to the plane; at exactly 3.0 the full
        // stun is kept.
        return t.method_5739(rt.p) > CHIP_RANGE ? 0 : stun;
    }

    /** Cut along a→b, hitting each entity at most once a second. */
    static void propeller(StandRuntime rt, State s, net.minecraft.class_243 a, net.minecraft.class_243 b, float dmg, int stun) {
        int now = rt.now();
        // Capsule from a toward b with a length of at least 0.1, so even a step of zero length
        // still tests a radius of 0.7.
        for (net.minecraft.class_1309 e : Hitbox.capsule(rt.level(), rt.p, a,
                b.method_1020(a), Math.max(0.1, a.method_1022(b)), 0.7)) {
            // Entities still inside their 20-tick window are skipped.
            Integer ready = s.propReady.get(e.method_5628());
            if (ready != null && now < ready) continue;
            // The window is set before the hit is tried, so a hit that Combat.hit refuses still
            // uses up that entity's second.
            s.propReady.put(e.method_5628(), now + 20);
            Hit h = Hit.of(rt.p, e, dmg).stun(chipStun(rt, e, stun)).push(0.3)
                    .flags(1025);
            h.origin = a;
            // Only a hit that Combat.hit accepts gives +6 Lock and the cut effects.
            if (Combat.hit(h)) { lock(rt, 6); var c = e.method_5829().method_1005();
                rt.level().method_14199(net.minecraft.class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350, 1, 0, 0, 0, 0);
                rt.soundAt(c, net.minecraft.class_3417.field_14706, 0.9f, 1.8f); }
        }
    }

    /**
     * Adds Lock and stamps lastLock, which holds off decay in tick for 60 ticks.
     */
    static void lock(StandRuntime rt, float amount) {
        rt.addResource(amount);
        st(rt).lastLock = rt.now();
    }
    static State st(StandRuntime rt) { return rt.st(); }

    // ===== radar ======================================================================

    static boolean radarOn(StandRuntime rt) { return rt.now() < st(rt).radarUntil; }

    /** 0 hidden, 1 still, 2 moving, 3 big (marked or panting). */
    static int blip(StandRuntime rt, net.minecraft.class_1309 e) {
        // The checks run in order: a live mark wins over everything, then fire hides, then
        // crouching still hides, then signs of strain make the blip big.
        State s = st(rt);
        Integer m = s.marked.get(e);
        if (m != null && rt.now() < m) return 3;
        if (nearFire(rt.level(), e)) return 0;
        StandRuntime ort = StandManager.get(e);
        // Movement is read from the entity's stand runtime moveVec when it has one, else from its
        // velocity, against a 0.002 threshold.
        boolean moving = ort != null ? (ort.moveVec != null && ort.moveVec.method_37268() > 0.002)
                : e.method_18798().method_37268() > 0.002;
        // A still entity for which method_18276 holds is hidden, which matches the crouch-still
        // rule in the radar text.
        if (e.method_18276() && !moving) return 0;
        int now = rt.now();
        // Big blip when method_5624 holds, the hurt timer field_6235 is running, or its stand
        // runtime dealt a hit within 40 ticks, is below 30% stamina or is busy.
        boolean panting = e.method_5624() || e.field_6235 > 0
                || (ort != null && (now - ort.lastHitDealt < 40
                || ort.stamina < ort.maxStamina() * 0.3f || ort.busy()));
        if (panting) return 3;
        return moving ? 2 : 1;
    }

    /**
     * True if the entity reports method_5809, or if any block in a 5 by 4 by 5 box around its
     * block position (two below to two above horizontally, one below to two above vertically, 100
     * blocks) carries either checked tag or is one of the two checked blocks.
     */
    static boolean nearFire(net.minecraft.class_3218 level, net.minecraft.class_1309 e) {
        if (e.method_5809()) return true;
        var c = e.method_24515();
        for (var p : net.minecraft.class_2338.method_10097(c.method_10069(-2, -1, -2), c.method_10069(2, 2, 2))) {
            var b = level.method_8320(p);
            if (b.method_26164(net.minecraft.class_3481.field_21952) || b.method_26164(net.minecraft.class_3481.field_23799)
                    || b.method_27852(net.minecraft.class_2246.field_10164) || b.method_27852(net.minecraft.class_2246.field_10092))
                return true;
        }
        return false;
    }

    /**
     * True only for contacts from the latest sweep; it does not check marks or whether the radar
     * is on.
     */
    public static boolean onRadar(StandRuntime rt, net.minecraft.class_1309 e) {
        return st(rt).shown.containsKey(e);
    }

    static String blipText(int size) {
        // Any size of 3 or more shows three dots; 1 and anything else below 2 show one.
        return size >= 3 ? "BLIP ●●●" : size == 2 ? "BLIP ●●" : "BLIP ●";
    }

    /**
     * Marks are pruned every tick, but the sweep runs only on ticks divisible by 10, and its
     * labels live 15 ticks so they overlap the next sweep.
     */
    static void radarTick(StandRuntime rt, State s, int now) {
        var level = rt.level();
        // The radar counts as on only while its timer runs and the stand is active.
        boolean on = radarOn(rt) && rt.standActive();
        s.marked.entrySet().removeIf(en -> now >= en.getValue() || !en.getKey().method_5805());
        if (now % 10 != 0) return;
        List<net.minecraft.class_1309> seen = new ArrayList<>();
        Map<net.minecraft.class_1309, Integer> nowShown = new HashMap<>();
        for (var e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), RADAR_RANGE)) {
            if (BatchBUtil.teammate(rt.p, e)) continue;
            if (e instanceof SandFigureEntity) continue;
            boolean markedOne = s.marked.containsKey(e);
            // With the radar off, only marked entities are shown.
            if (!on && !markedOne) continue;
            int size = blip(rt, e);
            if (size <= 0) continue;
            seen.add(e);
            nowShown.put(e, size);
            // Label colour follows size: one for big, one for moving, one for still.
            Tags.showTo(rt.p, e, K_BLIP, blipText(size), size >= 3 ? 0xFFFF5A5A :
                    size == 2 ? 0xFFFFC94A : 0xFF7CFF7C, 15);
            // Players on radar also get a warning with the way to hide.
            if (e instanceof net.minecraft.class_3222 sp)
                Tags.showTo(sp, e, K_TRACK, "ON AEROSMITH'S RADAR - CROUCH STILL", 0xFFFF5A5A, 15);
        }
        // Contacts that dropped out lose their labels before the map is replaced, so old text
        // doesn't linger.
        for (var e : s.shown.keySet())
            if (!nowShown.containsKey(e)) clearBlip(rt, e);
        s.shown.clear(); s.shown.putAll(nowShown);
        // Everything found this sweep goes to Net.reveal with 14.
        if (!seen.isEmpty()) Net.reveal(rt.p, seen, 14);
        // Radar sweep arm around the user.
        if (on) {
            var c = rt.p.method_19538();
            // The arm turns 45 degrees per sweep, a full turn over 8 sweeps (80 ticks), drawn as 6
            // particles 0.12 radians apart at radius 2.2.
            double a0 = (now / 10 % 8) * Math.PI / 4;
            for (int i = 0; i < 6; i++) {
                double a = a0 + i * 0.12, r = 2.2;
                level.method_14199(RADAR, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.1,
                        c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
            if (now % 20 == 0) rt.sound(net.minecraft.class_3417.field_18311.comp_349(), 0.35f, 1.9f);
        }
    }

    static void clearBlip(StandRuntime rt, net.minecraft.class_1309 e) {
        // Empty text with zero life wipes the label; each wipe is skipped when method_14239 holds
        // for the viewer.
        if (!rt.p.method_14239()) Tags.showTo(rt.p, e, K_BLIP, "", 0, 0);
        if (e instanceof net.minecraft.class_3222 sp && !sp.method_14239())
            Tags.showTo(sp, e, K_TRACK, "", 0, 0);
    }

    /** Best blip inside a cone around a direction. Closer + straighter + bigger wins. */
    static net.minecraft.class_1309 radarTarget(StandRuntime rt, net.minecraft.class_243 from,
                                                net.minecraft.class_243 dir, double range, double coneDeg) {
        // Only contacts in shown are candidates, so nothing is picked while the last sweep found
        // nobody.
        State s = st(rt);
        net.minecraft.class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (var e : s.shown.keySet()) {
            if (!e.method_5805() || e.method_37908() != rt.p.method_37908()) continue;
            var to = e.method_5829().method_1005().method_1020(from);
            double d = to.method_1033();
            // Drops contacts out of range, and contacts almost at the origin, where dividing by d
            // would blow up.
            if (d > range || d < 1e-3) continue;
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1021(1 / d).method_1026(dir.method_1029())))));
            if (ang > coneDeg) continue;
            // A blip seen through walls is still rejected without a clear line from the origin.
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower wins: degrees off-axis plus half the distance minus 6 per size. At 5 degrees
            // and 10 blocks, size 3 scores 5 + 5 - 18 = -8 and size 1 scores 4, so one size step
            // is worth 6 degrees or 12 blocks.
            double score = ang + d * 0.5 - s.shown.getOrDefault(e, 1) * 6;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Aim point: the entity you're looking at, else the block (or far point). */
    static net.minecraft.class_243 aimPoint(StandRuntime rt, double range, net.minecraft.class_1309[] found) {
        var eye = rt.p.method_33571();
        var t = Hitbox.first(rt.level(), rt.p, eye, rt.look(), range, AIM_WIDTH);
        // found is a one-slot out parameter that gets the entity hit, or null, whenever a caller
        // passes it.
        if (found != null) found[0] = t;
        if (t != null) return t.method_5829().method_1005();
        var wall = Hitbox.blockHit(rt.level(), eye, rt.look(), range, rt.p);
        // Falls back to the block hit, then to a point range blocks along the look.
        return wall != null ? wall : eye.method_1019(rt.look().method_1021(range));
    }

    static void tracer(StandRuntime rt, net.minecraft.class_243 from, net.minecraft.class_243 to, int life) {
        // A tracer from the plane that lasts life ticks.
        var l = Shots.line(rt, 3, TRACER);
        l.startAt(from).endAt(to); l.life = life;
        Shots.addLine(rt, l);
    }

    // ===== hooks ======================================================================

    // Exposed while the plane is out more than 6 blocks away.
    @Override public boolean exposed(StandRuntime rt) {
        State s = st(rt);
        // Measured from the stored planePos, so a plane home never counts as exposed.
        return s.away && s.planePos.method_1022(rt.p.method_19538()) > 6;
    }
    /**
     * The user moves at 85% speed while the plane flies.
     */
    @Override public float speedMult(StandRuntime rt) { return st(rt).flying ? 0.85f : 1; }
    /**
     * Bit 1 means flying and bit 2 means radar on; TakeOff.label reads bit 1 to show Land.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = st(rt); int f = 0;
        if (s.flying) f |= 1; if (radarOn(rt)) f |= 2; return f;
    }

    /**
     * Flight runs first so the radar sweep and bombs in the same tick see the plane's new
     * position.
     */
    @Override public void tick(StandRuntime rt) {
        State s = st(rt);
        int now = rt.now();
        if (s.flying) flightTick(rt, s, now);
        radarTick(rt, s, now);
        bombTick(rt, s);
        // Lock decays only with the radar off and nothing locked for 3 s.
        if (!radarOn(rt) && now - s.lastLock > 60) rt.decay(0.1f);
        // Clearing the whole map also resets every pending propeller window.
        if (s.propReady.size() > 64) s.propReady.clear();
    }

    /**
     * Desummoning brings the plane home without the landing sound.
     */
    @Override public void onDesummon(StandRuntime rt) { land(rt, false); }
    /**
     * Catches the first hit during the guard window from another attacker whose flags include none
     * of 32, 64 or 4096.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = st(rt); int now = rt.now();
        if (rt.action instanceof GotYouOnRadar && now < s.guardUntil
                && hit.attacker != null && hit.attacker != rt.p
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing guardUntil means only one hit per guard is caught.
            s.guardUntil = 0;
            // Tells GotYouOnRadar.tick the guard caught a hit, so it skips whiff recovery.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            var a = hit.attacker;
            // Marks the attacker for 100 ticks (5 s) as a big blip, seen even with the radar off.
            s.marked.put(a, now + 100);
            lock(rt, 15);
            Tags.showTo(rt.p, a, K_MARK, "GOT YOU ON RADAR", 0xFFFF5A5A, 40);
            // The counter burst fires one tick later from wherever the plane is then, and is
            // dropped if the attacker died, changed level or is over 24 blocks away.
            rt.schedule(1, () -> {
                if (!a.method_5805() || a.method_37908() != rt.p.method_37908()
                        || a.method_5739(rt.p) > 24) return;
                var from = plane(rt);
                Hit h = Hit.of(rt.p, a, 1.2f).stun(chipStun(rt, a, 6)).push(0.4)
                        .flags(130);
                h.origin = from;
                Combat.hit(h);
                tracer(rt, from, a.method_5829().method_1005(), 3);
                tracer(rt, from.method_1031(0.15, 0.05, 0.15), a.method_5829().method_1005(), 3);
            });
            rt.sound(net.minecraft.class_3417.field_18311.comp_349(), 1.2f, 1.4f);
        }
        return false;
    }

    /**
     * Full teardown: lands the plane, wipes every blip, track and mark label, removes bomb pieces
     * and stops the radar and guard timers.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = st(rt);
        land(rt, false);
        // Loops over a copy of the contact keys.
        for (var e : new ArrayList<>(s.shown.keySet())) clearBlip(rt, e);
        if (!rt.p.method_14239()) for (var e : s.marked.keySet()) Tags.showTo(rt.p, e, K_MARK, "", 0, 0);
        s.shown.clear(); s.marked.clear();
        for (var b : s.bombs) if (b.body != null && !b.body.method_31481())
            SceneDressing.remove(new ArrayList<>(List.of(b.body)));
        s.bombs.clear();
        s.radarUntil = 0; s.guardUntil = 0;
        if (!rt.p.method_14239()) { Tags.clear(rt.p, K_PLANE); Tags.clear(rt.p, K_DIVE); }
    }

    // ===== bombs ======================================================================

    static void dropBomb(StandRuntime rt, net.minecraft.class_243 from, net.minecraft.class_243 vel,
                         net.minecraft.class_1309 guided) {
        State s = st(rt);
        // The block piece is a 0.24 cube whose corner sits 0.12 below the bomb point on each axis,
        // so it is centred on it.
        Bomb b = new Bomb(); b.pos = from; b.vel = vel; b.guided = guided;
        b.body = BatchBUtil.piece(rt.level(), net.minecraft.class_2246.field_23869.method_9564(),
                from.method_1031(-0.12, -0.12, -0.12), 0.24f, 0.24f, 0.24f);
        s.bombs.add(b);
        rt.soundAt(from, net.minecraft.class_3417.field_15079, 0.8f, 1.6f);
    }

    /**
     * Steps each bomb: homing, gravity, collision with blocks then entities, a landing ring, and
     * on impact or fuse end a 2-block blast.
     */
    static void bombTick(StandRuntime rt, State s) {
        var level = rt.level();
        // Loops over a copy because finished bombs are removed during the loop; the contains check
        // skips any already gone.
        for (Bomb b : new ArrayList<>(s.bombs)) {
            if (!s.bombs.contains(b)) continue;
            b.life--;
            // Homing is horizontal only: each tick the old horizontal velocity keeps 90% and gains
            // 0.06 toward the target, which settles at 0.06 / 0.1 = 0.6 blocks a tick when lined
            // up.
            if (b.guided != null && b.guided.method_5805()) {
                var to = b.guided.method_19538().method_1020(b.pos);
                var flat = new net.minecraft.class_243(to.field_1352, 0, to.field_1350);
                if (flat.method_1027() > 0.04) {
                    var steer = flat.method_1029().method_1021(0.06);
                    b.vel = new net.minecraft.class_243(b.vel.field_1352 * 0.9 + steer.field_1352, b.vel.field_1351,
                            b.vel.field_1350 * 0.9 + steer.field_1350);
                }
            }
            // Gravity is 0.06 blocks a tick, added every tick.
            b.vel = b.vel.method_1031(0, -0.06, 0);
            var next = b.pos.method_1019(b.vel);
            // The fuse runs out after 60 ticks.
            boolean boom = b.life <= 0;
            var hr = level.method_17742(new net.minecraft.class_3959(b.pos, next,
                    net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1347, rt.p));
            // A block hit ends the step at the hit point and sets off the bomb.
            if (hr.method_17783() == net.minecraft.class_239.class_240.field_1332) { next = hr.method_17784(); boom = true; }
            // The first entity within 0.3 of the path sets it off at that entity's box centre.
            if (!boom) for (var e : Hitbox.capsule(level, rt.p, b.pos, next.method_1020(b.pos),
                    Math.max(0.1, b.pos.method_1022(next)), 0.3)) { boom = true; next = e.method_5829().method_1005(); break; }
            b.pos = next;
            if (b.body != null && !b.body.method_31481())
                b.body.method_5859(next.field_1352 - 0.12, next.field_1351 - 0.12, next.field_1350 - 0.12);
            // While a floor is found below, a ring of radius 2 (the blast radius) is drawn on it
            // every other tick.
            double fy = SceneDressing.floorY(level, next.field_1352, next.field_1351, next.field_1350);
            if (!Double.isNaN(fy) && rt.now() % 2 == 0)
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI / 5;
                    level.method_14199(MARK, next.field_1352 + Math.cos(a) * 2, fy + 0.1,
                            next.field_1350 + Math.sin(a) * 2, 1, 0, 0, 0, 0);
                }
            if (!boom) continue;
            s.bombs.remove(b);
            if (b.body != null && !b.body.method_31481())
                SceneDressing.remove(new ArrayList<>(List.of(b.body)));
            // Everyone within 2 takes 3.5 with 12 stun and knockback through BatchBUtil.safePush;
            // each hit that lands gives +6 Lock.
            for (var e : Hitbox.sphere(level, rt.p, next, 2.0)) {
                var d = e.method_19538().method_1020(next);
                Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(BatchBUtil.safePush(e, d, 1.5), 0.3)
                        .dir(d).flags(2);
                h.origin = next;
                if (Combat.hit(h)) lock(rt, 6);
            }
            // Also strikes along a 4-block east-west line through the blast point.
            LineEntity.strikeAlong(level, next.method_1031(-2, 0, 0), next.method_1031(2, 0, 0), 2.0, rt.p, 2);
            level.method_14199(net.minecraft.class_2398.field_11236, next.field_1352, next.field_1351 + 0.3, next.field_1350, 1, 0, 0, 0, 0);
            level.method_14199(net.minecraft.class_2398.field_11251, next.field_1352, next.field_1351 + 0.4, next.field_1350,
                    12, 0.6, 0.3, 0.6, 0.03);
            rt.soundAt(next, net.minecraft.class_3417.field_15152.comp_349(), 0.9f, 1.3f);
        }
    }

    // ===== moves ======================================================================

    /** Fixed-site fire: from wherever the plane is, not from you. */
    static final class MachineGuns extends Move {
        static final int WINDUP = 3;
        // Recovery after a burst; the third burst recovers longer.
        static final int RECOVERY = 5, LAST_RECOVERY = 8;
        /**
         * Cooldown after the third burst is REST + LAST_RECOVERY = 44 ticks.
         */
        static final int REST = 36;
        static final double GUN_REACH = 48, FAR_FROM = 4.5; static final float FAR_MULT = 0.60f;
        MachineGuns() {
            super("Machine Guns", 0);
            info = "3 bursts from the plane (12 blocks): " +
                    "1.4 / 1.4 / 1.6 dmg, 4 / 4 / 6 stun on anyone within 3 blocks" +
                    " of you (further off they only flinch), then a short reload. " +
                    "On anyone more than 4.5 blocks from you a burst deals " +
                    "40% less. Fired from wherever the plane is; " +
                    "with the radar on, bursts swing onto the biggest blip within 8" +
                    " degrees of your aim (+3 Lock a hit, +2 otherwise)";
        }
        /**
         * The chain resets if more than 14 ticks passed since the last burst; count = chain % 3
         * picks burst 0, 1 or 2, and only burst 2 is the heavy one.
         */
        @Override public boolean start(StandRuntime rt) {
            int s = rt.actionSlot.ordinal();
            if (rt.now() - rt.chainAt[s] > 14) rt.chain[s] = 0;
            var d = ActionData.reset(rt); d.count = rt.chain[s] % 3;
            rt.anim(11); rt.windup(WINDUP); return true;
        }
        /**
         * The shot fires on the windup tick; the move then runs until tick 8, or 11 after the
         * third burst.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            boolean last = d.count == 2;
            if (t == WINDUP) {
                int s = rt.actionSlot.ordinal();
                fire(rt, last ? 1.6f : 1.4f, last ? 6 : 4);
                // chainAt is stamped so the next press within 14 ticks continues the chain; the
                // third burst restarts it at 0.
                rt.chain[s] = last ? 0 : d.count + 1; rt.chainAt[s] = rt.now();
                if (last) rt.setCooldown(rt.actionSlot, REST + LAST_RECOVERY);
            }
            return t < WINDUP + (last ? LAST_RECOVERY : RECOVERY);
        }
        /**
         * Aims from the user's eye out to 12 blocks but fires from the plane, so a plane off to
         * one side shoots the target from that side.
         */
        static void fire(StandRuntime rt, float dmg, int stun) {
            var from = plane(rt);
            var found = new net.minecraft.class_1309[1];
            var aim = aimPoint(rt, 12, found);
            var t = found[0];
            boolean blip = false;
            // With the radar on, a contact within 8 degrees of the look and 15 blocks overrides
            // the aimed target and marks the shot as a blip hit.
            if (radarOn(rt)) {
                var r = radarTarget(rt, rt.p.method_33571(), rt.look(), 15, 8);
                if (r != null) { t = r; aim = r.method_5829().method_1005(); blip = true; }
            }
            // A plane more than 48 from the aim point doesn't fire at all.
            if (from.method_1022(aim) > GUN_REACH) return;
            var end = aim;
            // A wall between the guns and the target stops the shot there.
            if (t != null && !Hitbox.los(rt.level(), from, t.method_5829().method_1005(), rt.p)) {
                var wall = Hitbox.blockHit(rt.level(), from, aim.method_1020(from), from.method_1022(aim), rt.p);
                if (wall != null) end = wall;
                t = null;
            }
            if (t != null) {
                int st = chipStun(rt, t, stun);
                // Past point-blank the rounds lose their stopping power.
                float hitDmg = rt.p.method_5739(t) > FAR_FROM ? dmg * FAR_MULT : dmg;
                // Push scales with the stun that stays: 6 gives 0.35, 4 gives 0.2, and a distant
                // flinch with 0 stun gives none.
                Hit h = Hit.of(rt.p, t, hitDmg).stun(st).push(st > 5 ? 0.35 : (st > 0 ? 0.2 : 0))
                        .flags(2);
                h.origin = from;
                if (Combat.hit(h)) lock(rt, blip ? 3 : 2);
            }
            // The strikeAlong and tracer calls run even with no target, so a miss still shows and
            // strikes its line.
            LineEntity.strikeAlong(rt.level(), from, end, 0.3, rt.p, 2);
            tracer(rt, from, end, 3);
            tracer(rt, from.method_1031(0.12, 0.02, -0.12), end.method_1031(0.1, 0.05, 0.1), 3);
            rt.soundAt(from, net.minecraft.class_3417.field_15187, 0.7f, 2);
            rt.soundAt(from, net.minecraft.class_3417.field_14917, 0.35f, 2);
        }
    }

    static final class BombDrop extends Move {
        static final int WINDUP = 6, RECOVERY = 6;
        BombDrop() { super("Bomb", 110); stamina = 8;
            info = WINDUP + "-tick windup, then the bomb: dropped from a flying plane, " +
                    "or lobbed about 6 blocks ahead. A red ring marks where it falls. " +
                    "2-block blast: 3.5 dmg, 12 stun, knockback (never off a ledge). " +
                    "Radar on + 25 Lock: it steers onto the nearest blip to your aim. When: " +
                    "Drop it on someone pinned behind cover, or lob it where a chaser has to walk"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(8); rt.windup(WINDUP);
            rt.sound(net.minecraft.class_3417.field_24063, 0.8f, 1.8f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The bomb leaves on the windup tick from 0.3 under the plane point.
            if (t == WINDUP) {
                State s = st(rt);
                var from = plane(rt).method_1031(0, -0.3, 0);
                net.minecraft.class_1309 guided = null;
                // Guiding needs the radar on and 25 Lock, which is spent only when a contact
                // within 24 and 30 degrees is found.
                if (radarOn(rt) && rt.resource >= 25) {
                    guided = radarTarget(rt, rt.p.method_33571(), rt.look(), 24, 30);
                    if (guided != null) { rt.spendResource(25); Tags.show(guided, K_DIVE, "GUIDED BOMB", 0xFFFF5A5A, 30); }
                }
                // From a flying plane it falls along the plane's heading, tilted down; otherwise
                // it is lobbed 0.42 forward and 0.38 up along the flat look.
                var vel = s.flying ? s.planeDir.method_1021(0.44999999999999996).method_1031(0, -0.10, 0)
                        : rt.flatLook().method_1021(0.42).method_1031(0, 0.38, 0);
                dropBomb(rt, from, vel, guided);
            }
            return t < WINDUP + RECOVERY;
        }
    }

    static final class Co2Radar extends Move {
        Co2Radar() { super("CO2 Radar", 300); selfOnly = true; stamina = 4;
            info = DUR_SEC + " s radar: everyone breathing within " + (int) RADAR_RANGE + " blocks shows as " +
                    "a blip through walls - bigger when they sprint, fight, are winded or hurt. " +
                    "Guns and bombs swing onto blips. Crouching still, or standing by a fire, " +
                    "hides you (they're told they're on radar). " +
                    "When: Turn it on before a fight in cover, or when they've broken sight"; }
        /**
         * Opening the radar sets the deadline that radarOn, the sweep and the Lock decay check all
         * read.
         */
        @Override public boolean start(StandRuntime rt) {
            st(rt).radarUntil = rt.now() + DUR;
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_18311.comp_349(), 1.2f, 1.2f);
            rt.sound(net.minecraft.class_3417.field_14891, 0.5f, 2);
            return false;
        }
        /**
         * 160 ticks, shown as 8 seconds in the text.
         */
        static final int DUR = 160, DUR_SEC = DUR / 20;
    }

    static final class TakeOff extends Move {
        TakeOff() { super("Take Off!", 140); stamina = 6;
            info = "The plane flies out for " + FLY_SEC + " s, turning toward whatever you aim at " +
                    "(it can't stop or turn sharply; it stays within " + (int) TETHER + " blocks). " +
                    "Guns, bombs and cuts come from it; its propeller cuts anyone it flies " +
                    "through (1.2, 6 stun within 3 blocks of you, a flinch " +
                    "further off; once a second). " +
                    "Three blows on it shoot it down (each wounds you for 1.5). " +
                    "Over 6 blocks away you are Exposed. " +
                    "R again: land. When: Send the plane when they're behind cover or out of gun reach; " +
                    "stay back yourself"; }
        /**
         * 120 ticks of flight, 6 seconds.
         */
        static final int FLY = 120, FLY_SEC = FLY / 20;
        /**
         * A second press while flying lands the plane with the loud sound; with the plane not
         * flying it does nothing.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = st(rt);
            if (!s.flying) return false;
            land(rt, true);
            rt.anim(17);
            return true;
        }
        /**
         * Starts flight heading along the look with pitch held to ±0.5, from 1.2 blocks ahead of
         * the eye, and clears the hit count.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = st(rt);
            var l = rt.look();
            double y = Math.max(-0.5, Math.min(0.5, l.field_1351));
            var flat = rt.flatLook().method_1021(Math.sqrt(1 - y * y));
            s.planeDir = new net.minecraft.class_243(flat.field_1352, y, flat.field_1350);
            s.flying = true; s.flyUntil = rt.now() + FLY; s.planeHits = 0;
            var at = rt.p.method_33571().method_1019(rt.flatLook().method_1021(1.2));
            placePlane(rt, at);
            rt.anim(24);
            rt.sound(net.minecraft.class_3417.field_14702, 0.8f, 1.4f);
            rt.sound(net.minecraft.class_3417.field_20604, 1.0f, 1.6f);
            return false;
        }
        /**
         * Shows Land while hudFlags bit 1 says the plane is flying.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Land" : name; }
    }

    static final class PropellerSlash extends Move {
        /**
         * Ticks 1 to 5 dart the plane, cuts land on tick 5 and tick 8, and the move ends on tick
         * 10.
         */
        static final int PUSH = 5, SLASH2 = 8, END = 10, PASS = 6;
        PropellerSlash() { super("Propeller Slash", 150); stamina = 6;
            info = "The plane darts up to " + (int) PROP_RANGE + " blocks at the biggest blip near your aim " +
                    "(or the enemy you aim at) and cuts twice with its propeller: 1.3 + 1.3, " +
                    "6 / 7 stun (a flinch on anyone over " + (int) CHIP_RANGE + " blocks from you). " +
                    "Nobody there: a " + PASS + "-block pass that cuts whatever it meets, and a " +
                    "short cooldown. When: Use it on a blip you can't see, or to punish someone guarding toward you"; }
        static final double PROP_RANGE = 14; static final double PASS_DIST = PASS;
        /**
         * Prefers a radar contact within 35 degrees, else BatchBUtil.findTarget within 14 and 25;
         * d.flag records whether free flight was already on, to decide landing at the end.
         */
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt);
            var s = st(rt);
            var from = plane(rt);
            var t = radarOn(rt) ? radarTarget(rt, rt.p.method_33571(), rt.look(), PROP_RANGE, 35) : null;
            if (t == null) t = BatchBUtil.findTarget(rt, PROP_RANGE, 25);
            d.target = t; d.point = from; d.flag = s.flying;
            rt.anim(11); rt.sound(net.minecraft.class_3417.field_15238, 1.0f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            var s = st(rt);
            var e = d.target;
            var start = d.point;
            // The goal is re-read each tick so the dart follows a moving target; with none, it is
            // a fixed 6-block pass from the start along the current look.
            var goal = (e != null && e.method_5805()) ? e.method_5829().method_1005()
                    : start.method_1019(rt.look().method_1021(PASS_DIST));
            if (t <= PUSH) {
                // Each tick moves from the t-1 to the t fraction of the way; at t = 3 that is from
                // 0.4 to 0.6 of the line.
                var prev = start.method_35590(goal, (t - 1) / (double) PUSH);
                var at = start.method_35590(goal, t / (double) PUSH);
                placePlane(rt, at);
                // Only a pass with no target cuts along the way.
                if (e == null) propeller(rt, s, prev, at, 1.3f, 6);
                rt.level().method_14199(net.minecraft.class_2398.field_11204, at.field_1352, at.field_1351, at.field_1350, 1, 0.02, 0.02, 0.02, 0);
            }
            // Each cut needs the target within 2.5 of the plane at that tick, so a target that
            // outruns the dart escapes it.
            if (e != null && (t == PUSH || t == SLASH2)
                    && e.method_5805() && e.method_5829().method_1005().method_1022(plane(rt)) < 2.5) {
                Hit h = Hit.of(rt.p, e, 1.3f).stun(chipStun(rt, e, t == PUSH ? 6 : 7)).push(t == PUSH ? 0.2 : 0.5)
                        .flags(1025);
                h.origin = plane(rt);
                if (Combat.hit(h)) lock(rt, 6);
                var c = e.method_5829().method_1005();
                rt.level().method_14199(net.minecraft.class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350, 1, 0, 0, 0, 0);
                rt.soundAt(c, net.minecraft.class_3417.field_14706, 1.0f, 1.7f);
            }
            if (t == END) {
                // The plane comes home only if it wasn't flying before the slash and isn't flying
                // now.
                if (!d.flag && !s.flying) land(rt, false);
                // A pass with no target adds 8 recovery and a 40-tick short cooldown.
                if (e == null) {
                    rt.recover(8);
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 40);
                }
            }
            return t < END;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var d = ActionData.of(rt);
            var s = st(rt);
            // An interrupted slash lands the plane under the same rule as a finished one.
            if (interrupted && !d.flag && !s.flying) land(rt, false);
        }
    }

    static final class GotYouOnRadar extends Move {
        static final int WINDUP = 10, AFTER = 14;
        GotYouOnRadar() { super("Got You On Radar!", 110);
            info = WINDUP + "-tick window: the next hit (not binds, ultimates or damage " +
                    "over time) is halved; the attacker is marked as a big blip for 5 s " +
                    "even with the radar off (+15 Lock) and the plane snaps a burst at them " +
                    "(1.2, 6 stun; a flinch if they're over " + (int) CHIP_RANGE + " blocks away). " +
                    "Whiff = " + AFTER + " recovery. When: Press it as a blow or shot comes in"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            // Guard window of 10 ticks read by onIncoming.
            st(rt).guardUntil = rt.now() + WINDUP;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_18311.comp_349(), 0.9f, 0.9f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // Ring of 8 particles at radius 1.6 every 3 ticks, turning 0.2 radians a tick.
            if (t <= WINDUP && t % 3 == 0) {
                var c = rt.p.method_19538();
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.2;
                    rt.level().method_14199(RADAR, c.field_1352 + Math.cos(a) * 1.6,
                            c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
                }
            }
            // With no hit caught by the end of the window, 14 recovery is added.
            if (t == WINDUP + 1 && !d.flag) rt.recover(AFTER);
            // Runs through the window; after a catch it keeps going only until tick 14.
            return t <= WINDUP || (d.flag && t < AFTER);
        }
        /**
         * Any end, interrupted or not, closes the guard.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { st(rt).guardUntil = 0; }
    }

    static final class Slipstream extends Move {
        Slipstream() { super("Slipstream", 70); stamina = 10;
            info = "Plane flying: it tows you up to 7 blocks toward it. " +
                    "Plane home: a low forward hop of about 5 blocks. " +
                    "When: With the plane out: get towed away from a rusher"; }
        /**
         * Flying: towed horizontally toward the plane; home: a fixed hop along the flat look.
         * Vertical speed is 0.42 either way.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = st(rt);
            net.minecraft.class_243 dir; double speed;
            if (s.flying) {
                var to = s.planePos.method_1020(rt.p.method_19538());
                var flat = new net.minecraft.class_243(to.field_1352, 0, to.field_1350);
                dir = flat.method_1027() > 0.01 ? flat.method_1029() : rt.flatLook();
                // Tow speed grows with horizontal distance: a plane 5 blocks off gives 0.35 + 0.7
                // = 1.05, and the 1.3 cap is reached at about 6.8 blocks.
                speed = Math.min(1.3, 0.35 + flat.method_1033() * 0.14);
            } else { dir = rt.flatLook(); speed = 0.95; }
            rt.velocity(new net.minecraft.class_243(dir.field_1352 * speed, 0.42, dir.field_1350 * speed));
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_14869, 1.0f, 1.5f);
            var c = rt.p.method_19538();
            rt.level().method_14199(net.minecraft.class_2398.field_11204, c.field_1352, c.field_1351 + 0.1, c.field_1350, 6, 0.3, 0.05, 0.3, 0.02);
            return false;
        }
    }

    static final class VolaVolaVola extends Move {
        /**
         * Climbs for 12 ticks, dives over the next 12 with bursts on even ticks, drops the bomb at
         * 13 and ends at 16.
         */
        static final int DELAY = 12, DIVE = 16, RECOVERY = 12;
        static final double DIVE_R = 1.8;
        static final int DIVE_COST = 80;
        VolaVolaVola() {
            super("Vola Vola Vola!", 800);
            resourceCost = DIVE_COST;
            info = DIVE_COST + " Lock. The plane climbs over the marked blip, the biggest blip, " +
                    "or the enemy you aim at (20-25" +
                    " blocks) for " + DELAY + " ticks (AEROSMITH DIVING over them), then dives " +
                    "along the line it chose: six bursts of 1.0 at anyone within " + DIVE_R +
                    " of the dive (they only flinch), then the bomb, 3.5 + 10 stun. " +
                    "9.5 dmg if you stay under it. Nobody to dive on: Lock kept, 5 s cooldown. " +
                    "When: Best on someone slowed or held, who can't leave the dive line";
        }
        static final double AT_RANGE = 25;
        /**
         * Refuses to start without 80 Lock; it is only spent once a target is confirmed on the
         * DELAY tick.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < DIVE_COST) { rt.deny("Needs " + DIVE_COST + " Lock"); return false; }
            return true;
        }
        /**
         * Tries marked entities first (the last one the map yields wins), then a radar contact
         * within 60 degrees, then BatchBUtil.findTarget with 20 and 30.
         */
        static net.minecraft.class_1309 pick(StandRuntime rt) {
            State s = st(rt);
            net.minecraft.class_1309 best = null;
            for (var en : s.marked.entrySet()) {
                var e = en.getKey();
                if (rt.now() < en.getValue() && e.method_5805() && e.method_37908() == rt.p.method_37908()
                        && e.method_5739(rt.p) < AT_RANGE) best = e;
            }
            if (best == null && radarOn(rt)) best = radarTarget(rt, rt.p.method_33571(), rt.look(), AT_RANGE, 60);
            if (best == null) best = BatchBUtil.findTarget(rt, 20, 30);
            return best;
        }
        /**
         * Stores the chosen target and the plane's start point for the climb; a missing target is
         * handled when the delay ends.
         */
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt);
            d.target = pick(rt);
            d.point = plane(rt);
            rt.anim(11); rt.windup(DELAY);
            rt.sound(net.minecraft.class_3417.field_14702, 1.2f, 0.8f);
            if (d.target != null) Tags.show(d.target, K_DIVE, "AEROSMITH DIVING", 0xFFFF5A5A, 20);
            Tags.show(rt.p, K_DIVE, "VOLA VOLA VOLA!", 0xFFFF5A5A, 40);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            var s = st(rt);
            var e = d.target;
            var level = rt.level();
            if (t < DELAY) {
                // Climb to a point over them.
                if (e != null && e.method_5805()) {
                    // Climb goal is 6 above the target and 3 back along its flattened look, so the
                    // dive comes in from behind it.
                    var over = e.method_19538().method_1031(0, 6.0, 0)
                            .method_1020(e.method_5720().method_18805(1, 0, 1).method_1021(3.0));
                    var at = d.point.method_35590(over, t / (double) DELAY);
                    placePlane(rt, at);
                    if (t % 2 == 0) for (int i = 0; i < 12; i++) {
                        double a = i * Math.PI / 6;
                        level.method_14199(MARK, e.method_23317() + Math.cos(a) * DIVE_R, e.method_23318() + 0.1,
                                e.method_23321() + Math.sin(a) * DIVE_R, 1, 0, 0, 0, 0);
                    }
                    if (t % 4 == 0) rt.soundAt(at, net.minecraft.class_3417.field_20604, 1.2f, 1.3f);
                } else return t < DELAY;
                return true;
            }
            if (t == DELAY) {
                // With no live target within 30, the move ends early: Lock is kept, 12 recovery
                // and a 100-tick short cooldown apply, and a non-flying plane lands.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 30) {
                    Tags.clear(rt.p, K_DIVE);
                    rt.recover(RECOVERY);
                    BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    if (!s.flying) land(rt, false);
                    return false;
                }
                rt.spendResource(DIVE_COST);
                // Lock the dive line and go.
                var a = plane(rt); var b = e.method_19538();
                var dir = b.method_1020(a);
                var flat = new net.minecraft.class_243(dir.field_1352, 0, dir.field_1350);
                // The dive ends 4 past the target along the horizontal approach; straight overhead
                // it ends on the target.
                var endPt = b.method_1019(flat.method_1027() > 1e-4 ? flat.method_1029().method_1021(4.0)
                        : net.minecraft.class_243.field_1353);
                // The line is fixed here, so a target that moves off the stored point leaves the
                // dive.
                d.obj = new net.minecraft.class_243[]{a, endPt, b};
                d.hitIds.clear();
                Tags.clear(e, K_DIVE);
                rt.soundAt(a, net.minecraft.class_3417.field_15238, 1.6f, 1.2f);
            }
            if (d.obj instanceof net.minecraft.class_243[] line) {
                int k = t - DELAY;
                var a = line[0]; var end = line[1]; var b = line[2];
                // The plane covers the line over 12 ticks and then stays at its end.
                var at = a.method_35590(end, Math.min(1, k / 12.0));
                placePlane(rt, at);
                // Bursts on k = 2, 4 through 12 make six, each hitting everyone within DIVE_R of
                // the line to the stored point.
                if (k > 0 && k <= 12 && k % 2 == 0) {
                    var spot = b.method_1031(0, 0.9, 0);
                    var fire = spot.method_1020(at);
                    for (var v : Hitbox.capsule(level, rt.p, at, fire, Math.max(0.1, fire.method_1033()), DIVE_R)) {
                        Hit h = Hit.of(rt.p, v, 1.0f).stun(0).push(0.1).flags(66);
                        h.origin = at;
                        Combat.hit(h);
                    }
                    tracer(rt, at, spot.method_1031(0.4, -0.5, 0), 3);
                    tracer(rt, at, spot.method_1031(-0.4, -0.5, 0.3), 3);
                    rt.soundAt(at, net.minecraft.class_3417.field_15187, 1.0f, 2);
                }
                // The bomb lands at the floor under the stored point: 3.5 with 10 stun to everyone
                // within 2.5.
                if (k == 13) {
                    var g = BatchBUtil.floor(rt, b.method_1031(0, 1, 0));
                    for (var v : Hitbox.sphere(level, rt.p, g.method_1031(0, 0.5, 0), 2.5)) {
                        var dd = v.method_19538().method_1020(g);
                        Hit h = Hit.of(rt.p, v, 3.5f).stun(10).push(BatchBUtil.safePush(v, dd, 1.5), 0.35)
                                .dir(dd).flags(66);
                        h.origin = g;
                        Combat.hit(h);
                    }
                    level.method_14199(net.minecraft.class_2398.field_11221, g.field_1352, g.field_1351 + 0.3, g.field_1350, 1, 0, 0, 0, 0);
                    rt.soundAt(g, net.minecraft.class_3417.field_15152.comp_349(), 1.4f, 1.1f);
                    Tags.clear(rt.p, K_DIVE);
                }
                // Ends when k reaches 16; returns false if no line was stored.
                return k < DIVE;
            }
            return false;
        }
        /**
         * Any end clears both dive labels and lands a plane that isn't flying.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var d = ActionData.of(rt);
            var s = st(rt);
            Tags.clear(rt.p, K_DIVE);
            if (d.target != null) Tags.clear(d.target, K_DIVE);
            if (!s.flying) land(rt, false);
        }
        @Override public String label(int hudFlags) { return name; }
    }

    // ---------------------------------------------------------------- NPC playbook

    private static boolean npcFlying(Ctx c) { return ((State) c.st()).flying; }
    /**
     * True only while the current target has a live mark.
     */
    private static boolean npcMarked(Ctx c) {
        Integer u = c.target == null ? null : ((State) c.st()).marked.get(c.target);
        return u != null && c.now < u;
    }

    @Override
    public Playbook playbook() {
        // The guided bomb option waits for the radar, 25 Lock and either 95 Lock or over 100 ticks
        // of ultimate cooldown, so Lock is kept for the dive. The ultimate is weighted highest
        // when the target is marked, held, stunned, or busy and under half health.
        return new Playbook(
                "Remote strafer: radar on before the fight, launch the plane "
                + "and gun them from its angle at 8-12 blocks, propeller-dart them, "
                + "guided bombs on blips once Lock is spare, mark attackers with "
                + "Got You On Radar and dive Vola Vola Vola on a marked or stuck target")
            .range(9)
            // Recall the plane when it's nearly shot down, or when pressed up close at low health.
            .custom(c -> {
                State s = (State) c.st();
                // Recalls when the plane has taken two blows, or when the target is within 3.5,
                // the plane is over 6 away and health is under half.
                if (s.flying && (s.planeHits >= 2 || c.dist < 3.5
                        && s.planePos.method_1022(c.me.method_19538()) > 6 && c.hp() < 0.5f)) {
                    c.followUp(Slot.SPECIAL_1); return true;
                }
                return false;
            })
            .keepAway(5).mobility(0.8f)
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 30).setup().weight(5).when(c -> !radarOn(c.rt)))
            .opt(Opt.tap(Slot.SPECIAL_1).range(5, 22).weight(3).when(c -> !npcFlying(c) && c.hp() > 0.35f))
            // Guns; bombs on blips while Lock is spare; propeller after a burst on a stunned target.
            .opt(Opt.tap(Slot.JAB).range(0, 11.5).weight(1.6f))
            .opt(Opt.tap(Slot.JAB).range(0, 11.5).weight(2.2f).only(Slot.JAB, 12))
            .opt(Opt.tap(Slot.HEAVY).range(3, 20).weight(3)
                    .when(c -> radarOn(c.rt) && c.meter() >= 25)
                    .when(c -> c.meter() >= 95 || c.cooldownLeft(Slot.ULTIMATE) > 100))
            .opt(Opt.tap(Slot.HEAVY).range(4, 7.5).weight(2)
                    .when(c -> !npcFlying(c) && (c.targetBusy() || c.targetStunned() || !c.targetFleeing())))
            .opt(Opt.tap(Slot.HEAVY).range(3, 14).weight(2)
                    .when(c -> npcFlying(c) && ((State) c.st()).planePos.method_1022(c.target.method_19538()) < 4))
            .opt(Opt.tap(Slot.SPECIAL_2).range(2, 13.5).weight(2.6f))
            .opt(Opt.tap(Slot.SPECIAL_2).range(2, 13.5).weight(3).after(Slot.JAB, 14).when(c -> c.targetStunned()))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(19, 30).gapClose())
            .opt(Opt.tap(Slot.ULTIMATE).range(3, 20).weight(10)
                    .when(c -> npcMarked(c)
                            || c.targetLockedFor(12) || c.targetStunned()
                            || (c.targetBusy() && c.targetHp() < 0.5f)));
    }
}
