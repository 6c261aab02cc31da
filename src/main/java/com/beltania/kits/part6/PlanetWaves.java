/*
 * Runs a stand kit that spends a small stock of orbiting meteors and a Pull resource to drop
 * homing landing shots, mark targets, soften one incoming hit and rain a timed shower. Each meteor
 * shot is registered in the per-user State's incoming list. When it lands, its callback runs
 * burst, which deals area damage, records the foes it hit in cratered for the hook's bonus, and
 * may turn the hit back onto the user. The per-tick hook refills orbit, draws rings over pending
 * meteors, expires marks and cratered entries, and drives the shower one drop every 3 ticks. Moves
 * check their stock in canStart and spend it in start, and the NPC playbook reads the same State
 * to pick moves.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Planet Waves: calls meteors down from orbit (up to 3, one back every 4s). Every meteor is a
 *  homing, accelerating "pw_meteor" landing shot with a burning ring on its landing spot. A meteor
 *  that hits an enemy within 2.5 of the user carries through that enemy into the user. */
public class PlanetWaves extends StandKit {

    /**
     * Dust options for the ground rings and the wall's glow; MARK colours the mote that circles a
     * marked target.
     */
    static final class_2390 EMBER = new class_2390(new Vector3f(1f, 0.55f, 0.15f), 1f);
    static final class_2390 MARK = new class_2390(new Vector3f(1f, 0.3f, 0.1f), 0.8f);
    /**
     * Tag keys passed to Tags.show and Tags.clear, so the same key replaces or removes one
     * floating label instead of stacking new ones.
     */
    static final String K_MARK = "pw_mark", K_SELF = "pw_self", K_SHOWER = "pw_shower", K_WALL = "pw_wall";
    /**
     * How close a caught enemy must be to the user for the meteor to carry through; burst also
     * lets the user stand up to this far beyond the blast radius.
     */
    static final double PATH_RANGE = 2.5;
    /**
     * Tick counts: one orbit meteor returns every 80 ticks (4s at 20 ticks per second), up to 3,
     * and a mark lasts 120 ticks (6s).
     */
    static final int ORBIT_MAX = 3, ORBIT_EVERY = 80, MARK_TICKS = 120;
    static final int SHOWER_TELL = 20, SHOWER_COUNT = 8;

    /**
     * Sets display data and binds one move per slot; the jab's +3 Pull comes from onDealtHit, not
     * from ChainJab itself.
     */
    public PlanetWaves() {
        super("planet_waves", "Planet Waves");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x2b2f5c, 0x8a6a4e, 0xff8a3d, 0xffd9a0};
        resourceName = "Pull"; resourceColor = 0xFFFF8A3D;
        resourceHow = "Pull builds from meteors that find their mark: +8 when one of yours hits an "
            + "enemy, +3 per landed jab or hook. Gravity Mark 20, Meteor Shower 60. Meteors themselves "
            + "come from orbit (up to 3, one more every 4s).";
        extraName = "Meteors"; role = "Meteor caller / zoner-brawler"; canonStats = "ABAAEE";
        user = "Viviano Westwood"; part = 6;
        plan = "Call meteors down on where they're going to be, mark someone so the sky hunts them, "
            + "and don't stand where your own rocks land.";

        set(Slot.JAB, new ChainJab("Guard's Fists", 3, 5,
            Strike.of(1.8f).reach(3).stun(6).push(0.4).sound(class_3417.field_14840, 0.9f),
            Strike.of(2.2f).reach(3).stun(10).push(0.9).sound(class_3417.field_14999, 0.8f))
            .info("2 hits, 3 reach: 1.8 / 2.2 dmg, +3 Pull each"));
        set(Slot.HEAVY, new CraterHook());
        set(Slot.SIGNATURE, new CallMeteor());
        set(Slot.SPECIAL_1, new LowPass());
        set(Slot.SPECIAL_2, new GravityMark());
        set(Slot.DEFENSIVE, new MeteorWall());
        set(Slot.MOBILITY, new ImpactJump());
        set(Slot.ULTIMATE, new MeteorShower());
    }

    /**
     * A meteor still in flight, kept so tick can draw its landing ring and the NPC logic can avoid
     * it; ground is the aimed spot, home the optional homing target, and r the blast radius used
     * for both.
     */
    static final class Incoming {
        final BatchDUtil.LandingShot shot; final class_243 ground; final class_1309 home; final double r;
        Incoming(BatchDUtil.LandingShot shot, class_243 ground, class_1309 home, double r) {
            this.shot = shot; this.ground = ground; this.home = home; this.r = r;
        }
    }

    /**
     * Per-user runtime state, created by newState and reached everywhere by casting rt.st(); orbit
     * starts full, and nextOrbitAt is the tick of the next refill.
     */
    static final class State {
        int orbit = ORBIT_MAX, nextOrbitAt;
        final List<Incoming> incoming = new ArrayList<>();          // falling meteors, dropped once no longer ours()
        final Map<class_1309, Integer> marked = new HashMap<>();    // target -> expiry tick
        /**
         * Set for 40 ticks after a meteor hits a foe; CraterHook reads it, and tick prunes expired
         * or dead entries.
         */
        final Map<class_1309, Integer> cratered = new HashMap<>();  // pop-up window (hook bonus)
        /**
         * wallUntil is the first tick after the Meteor Wall window, and wallHit stops a second hit
         * in that window from being halved.
         */
        int wallUntil; boolean wallHit;
        /**
         * showerAt is non-null only while a shower is pending or falling; showerNext is the tick
         * of the next drop, and showerLeft counts the drops still to come.
         */
        class_243 showerAt; int showerNext, showerLeft;
        /**
         * Per-target count of shower hits, cleared at each shower start so one target takes at
         * most 3 shower hits per cast.
         */
        final Map<class_1309, Integer> showerHits = new HashMap<>();
    }

    @Override public Object newState() { return new State(); }

    /** Whether the entity currently carries this user's meteor magnet. */
    public static boolean magnet(StandRuntime rt, class_1309 e) {
        return marked(rt, e);
    }

    static boolean marked(StandRuntime rt, class_1309 e) {
        Integer until = ((State) rt.st()).marked.get(e);
        // True only while the entity has an unexpired entry and is alive; a null entity finds no
        // entry in the HashMap and yields false.
        return e != null && until != null && rt.now() < until && e.method_5805();
    }

    /** Nearest CURRENTLY-marked enemy to a spot ("a pebble bends toward the magnet"). */
    static class_1309 markedNear(StandRuntime rt, class_243 at, double range) {
        State s = (State) rt.st();
        // Starting the best distance at range squared means only entities closer than range can
        // win.
        class_1309 best = null; double bd = range * range;
        for (var en : s.marked.entrySet()) {
            class_1309 e = en.getKey();
            // Skips expired, dead or other-level entries without removing them; tick does the
            // removal.
            if (!e.method_5805() || rt.now() >= en.getValue() || e.method_37908() != rt.level()) continue;
            double d = e.method_19538().method_1025(at);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** A meteor dropping onto a ground spot at speed, homing onto {@code home} when one is given. */
    static void meteor(StandRuntime rt, class_243 from, class_243 ground, class_1309 home,
                       float dmg, double r, double speed, boolean ult) {
        State s = (State) rt.st();
        // Shower meteors report ULTIMATE as their source because the shower fires from tick, after
        // the ultimate's own action may have ended.
        Slot src = ult ? Slot.ULTIMATE : rt.curSlot;
        // The landing callback closes over dmg, r and src, so burst gets them when the shot lands;
        // stun is 8 for shower meteors and 12 otherwise.
        BatchDUtil.LandingShot shot = BatchDUtil.landingShot(rt, "pw_meteor", at -> burst(rt, at, dmg, ult ? 8 : 12, r, ult, src));
        shot.size(ult ? 1.2f : 1.5f);
        shot.life = 70;
        shot.accel = 1.06;
        shot.maxSpeed = 2.6;
        shot.flags(4 | (ult ? 64 : 0));
        // Homing is set only when a target is given; shower meteors pass null, so they fall
        // straight onto their spot.
        if (home != null) {
            shot.homing = home;
            shot.homingDegPerTick = 3.5f;
        }
        // Launches along the vector from start to landing spot, so without homing the shot heads
        // straight at ground.
        class_243 dir = ground.method_1020(from);
        Shots.fire(rt, shot, from, dir, speed);
        // Registering the shot here is what lets tick draw its ring and lets onRemove discard it.
        s.incoming.add(new Incoming(shot, ground, home, r));
    }

    /** The drop origin: a point in the sky behind the spot (toward the user) and off to the side,
     *  swept for a ceiling so the meteor doesn't start inside a roof. */
    static class_243 skyStart(StandRuntime rt, class_243 ground, double height) {
        // back lies 7 behind the spot along the flat look, and side lies 3 off to one side (the
        // flat look turned a quarter turn); height is then added, so the meteor falls at a slant
        // rather than straight down.
        class_243 back = rt.flatLook().method_1021(-7);
        class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352).method_1021(3);
        class_243 from = ground.method_1019(back).method_1019(side).method_1031(0, height, 0);
        // Sweeps from one block above the spot toward the start. If a block is in the way, the
        // start moves to 85% of the way to it: a ceiling 10 along the sweep puts the start 8.5
        // along.
        class_243 hit = Hitbox.blockHit(rt.level(), ground.method_1031(0, 1, 0),
            from.method_1020(ground.method_1031(0, 1, 0)), from.method_1022(ground), rt.p);
        if (hit != null)
            from = ground.method_1031(0, 1, 0).method_1019(
                hit.method_1020(ground.method_1031(0, 1, 0)).method_1021(0.85));
        return from;
    }

    /** The landing: damages everything within r. If it caught an enemy within 2.5 of the user,
     *  the user takes the hit too, coming through that enemy. */
    static void burst(StandRuntime rt, class_243 at, float dmg, int stun, double r, boolean ult, Slot src) {
        // Does nothing if the user no longer has this runtime, so a shot that lands after the kit
        // is swapped deals no damage and leaves the old state alone.
        if (StandManager.get(rt.p) != rt) return;
        class_3218 lvl = rt.level();
        State s = (State) rt.st();
        int now = rt.now();
        boolean any = false;
        class_1309 inPath = null;
        // Every entity from the sphere query is hit; the foe check below only decides Pull,
        // cratered and carry-through.
        for (class_1309 e : Hitbox.sphere(lvl, rt.p, at, r)) {
            if (ult) {
                // During a shower, the fourth and later meteors to catch the same entity skip it
                // before any damage is built.
                int n = s.showerHits.getOrDefault(e, 0);
                if (n >= 3) continue;
                s.showerHits.put(e, n + 1);
            }
            class_243 dir = e.method_19538().method_1020(at);
            Hit hit = Hit.of(rt.p, e, dmg).slot(src).stun(stun).push(BatchDUtil.safePush(e, dir, 1.0), 0.35)
                .dir(dir).flags(6 | (ult ? 64 : 0));
            hit.origin = at;
            // Only hits that Combat accepts on foes count: that target gets a 40-tick cratered
            // window and may become the carry-through target.
            if (Combat.hit(hit) && BatchDUtil.foe(rt.p, e)) {
                any = true;
                s.cratered.put(e, now + 40);
                // Keeps the caught foe closest to the user among those within PATH_RANGE: with
                // foes at 2.0 and 1.2, the one at 1.2 is used.
                if (e.method_5739(rt.p) <= PATH_RANGE && (inPath == null
                    || e.method_5739(rt.p) < inPath.method_5739(rt.p))) inPath = e;
            }
        }
        // Carry-through needs a living user within r + PATH_RANGE of the landing, e.g. 4.5 for a
        // 2.0 blast; inPath then deals the meteor's full damage to the user.
        if (inPath != null && rt.p.method_5805() && rt.p.method_19538().method_1022(at) <= r + PATH_RANGE) {
            Hit self = Hit.of(inPath, rt.p, dmg).stun(8).flags(0x86 | (ult ? 64 : 0));
            self.origin = inPath.method_19538();
            Combat.hit(self);
            Tags.show(rt.p, K_SELF, "YOUR OWN METEOR - THROUGH THEM", 0xFFFFC94A, 25);
        } else if (rt.p.method_19538().method_1022(at) <= r + 1) {
            lvl.method_14199(class_2398.field_11248, rt.p.method_23317(), rt.p.method_23318() + 2.2,
                rt.p.method_23321(), 10, 0.4, 0.2, 0.4, 0.05);
        }
        // Adds +8 once per landing that hit at least one foe, however many; shower meteors never
        // add Pull.
        if (any && !ult) rt.addResource(8);
        lvl.method_14199(class_2398.field_11236, at.field_1352, at.field_1351 + 0.3, at.field_1350, 1, 0, 0, 0, 0);
        lvl.method_14199(class_2398.field_11239, at.field_1352, at.field_1351 + 0.3, at.field_1350, 10,
            r * 0.3, 0.2, r * 0.3, 0.1);
        lvl.method_14199(class_2398.field_11237, at.field_1352, at.field_1351 + 0.4, at.field_1350, 14,
            r * 0.4, 0.3, r * 0.4, 0.04);
        lvl.method_14199(class_2398.field_11240, at.field_1352, at.field_1351 + 0.2, at.field_1350, 24,
            r * 0.4, 0.1, r * 0.4, 0.06);
        rt.soundAt(at, class_3417.field_15152.comp_349(), ult ? 0.8f : 1.1f, 1.2f);
        rt.soundAt(at, class_3417.field_15026, 1.4f, 0.6f);
    }

    /** A rotating ring of ember particles on the ground. */
    static void ring(class_3218 lvl, class_243 c, double r, int now) {
        // Particle count grows with radius but never drops below 8: r 1.5 gives 9, r 2.0 gives 12,
        // and the 6.5 shower ring gives 39.
        int n = Math.max(8, (int) (r * 6));
        for (int i = 0; i < n; i++) {
            // Adding now × 0.1 radians to every angle turns the ring a little each tick.
            double a = i * Math.PI * 2 / n + now * 0.1;
            lvl.method_14199(EMBER, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.08,
                c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /**
     * The kit's extra counter is the number of meteors in orbit.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).orbit; }

    /** +3 Pull for a landed jab or hook. */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits with flag 2 are skipped, and every meteor burst carries flags 6, which includes 2.
        // So only melee hits earn the +3, and blocked hits earn nothing.
        if (hit.has(4096) || hit.has(2) || hit.blocked) return;
        if (rt.action instanceof ChainJab || rt.action instanceof CraterHook) rt.addResource(3);
    }

    /**
     * Reacts only while MeteorWall runs, before wallUntil, on the first hit, and never to hits
     * flagged 64 (shower meteors set it) or 4096. It returns false in every case; the reduction is
     * done by scaling hit.damage.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (!(rt.action instanceof MeteorWall) || rt.now() >= s.wallUntil || s.wallHit || hit.has(64)
            || hit.has(4096)) return false;
        s.wallHit = true;
        // Marks the action as having absorbed a hit, so MeteorWall.tick skips its whiff recovery.
        ActionData.of(rt).flag = true;
        hit.damage *= 0.5f;
        rt.sound(class_3417.field_14574, 1.4f, 0.6f);
        class_1309 a = hit.attacker;
        // The counter needs a meteor in orbit and an attacker other than the user within 4.5; the
        // meteor is spent at once.
        if (s.orbit > 0 && a != null && a != rt.p && a.method_5739(rt.p) <= 4.5) {
            s.orbit--;
            // mid is built from both positions with factor 0.6 and serves as the counter's hit
            // origin and particle spot.
            class_243 mid = rt.p.method_19538().method_35590(a.method_19538(), 0.6);
            // Deferred by one tick, so the attacker is checked for being alive again before the
            // hit.
            rt.schedule(1, () -> {
                if (!a.method_5805()) return;
                Hit h = Hit.of(rt.p, a, 1.5f).stun(8)
                    .push(BatchDUtil.safePush(a, a.method_19538().method_1020(rt.p.method_19538()), 1.0))
                    .flags(134);
                h.origin = mid;
                Combat.hit(h);
                rt.level().method_14199(class_2398.field_11239, mid.field_1352, mid.field_1351 + 0.3,
                    mid.field_1350, 8, 0.3, 0.2, 0.3, 0.1);
                rt.level().method_14199(class_2398.field_11237, mid.field_1352, mid.field_1351 + 0.5,
                    mid.field_1350, 8, 0.3, 0.3, 0.3, 0.02);
                rt.soundAt(mid, class_3417.field_15152.comp_349(), 0.6f, 1.6f);
                Tags.show(rt.p, K_WALL, "METEOR WALL", 0xFFFFC94A, 15);
            });
        }
        return false;
    }

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 lvl = rt.level();

        // ---- ORBIT regen ----
        if (s.orbit >= ORBIT_MAX) s.nextOrbitAt = now + ORBIT_EVERY;
        else if (now >= s.nextOrbitAt) {
            // Only one meteor returns per 80 ticks; the puff shows 3 behind the user and 10 up.
            s.orbit++; s.nextOrbitAt = now + ORBIT_EVERY;
            class_243 sky = rt.p.method_19538().method_1019(rt.flatLook().method_1021(-3)).method_1031(0, 10, 0);
            lvl.method_14199(class_2398.field_11207, sky.field_1352, sky.field_1351, sky.field_1350, 6, 0.6, 0.2, 0.6, 0.02);
        }

        // ---- our meteors falling: the ring + the burning tail around the dart ----
        Iterator<Incoming> it = s.incoming.iterator();
        while (it.hasNext()) {
            Incoming m = it.next();
            // Drops entries whose shot was removed or is no longer ours(); the iterator's remove
            // keeps the loop valid while deleting.
            if (m.shot.method_31481() || !m.shot.ours()) { it.remove(); continue; }
            // Drawn on even ticks only. The ring follows a living homing target and otherwise
            // stays on the aimed spot.
            if (now % 2 == 0) {
                class_243 c = m.home != null && m.home.method_5805() ? m.home.method_19538() : m.ground;
                ring(lvl, c, m.r, now);
                class_243 p = m.shot.method_19538();
                lvl.method_14199(class_2398.field_11237, p.field_1352, p.field_1351, p.field_1350, 2, 0.2, 0.2, 0.2, 0.01);
                lvl.method_14199(class_2398.field_11240, p.field_1352, p.field_1351, p.field_1350, 3, 0.3, 0.3, 0.3, 0.02);
            }
        }

        // ---- meteor magnets burn visibly while the mark holds ----
        Iterator<Map.Entry<class_1309, Integer>> mi = s.marked.entrySet().iterator();
        while (mi.hasNext()) {
            var en = mi.next();
            class_1309 e = en.getKey();
            // Expired, dead or other-level marks are removed here and their label cleared, using
            // the same three tests that markedNear applies.
            if (!e.method_5805() || now >= en.getValue() || e.method_37908() != lvl) {
                Tags.clear(e, K_MARK);
                mi.remove();
                continue;
            }
            // The label refreshes every 10 ticks with the time left and lasts 15, so it doesn't
            // lapse between refreshes.
            if (now % 10 == 0) Tags.show(e, K_MARK, "METEOR MAGNET " + BatchDUtil.secs(en.getValue() - now), 0xFFFFC94A,
                15);
            if (now % 3 == 0) {
                double a = now * 0.4;
                lvl.method_14199(MARK, e.method_23317() + Math.cos(a) * 0.7, e.method_23318() + 0.1,
                    e.method_23321() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
            }
        }
        // Nothing else clears cratered, so entries are pruned here on expiry or death.
        s.cratered.entrySet().removeIf(en -> now >= en.getValue() || !en.getKey().method_5805());

        // ---- the Meteor Shower window: ring on the ground, meteors over 1.2s ----
        if (s.showerAt != null) {
            // The tick after the last drop clears showerAt, which ends showerOn and makes
            // showerLeft read 0.
            if (s.showerLeft <= 0) {
                s.showerAt = null;
                Tags.clear(rt.p, K_SHOWER);
            } else {
                if (now % 2 == 0) ring(lvl, s.showerAt, 6.5, now);
                // The first drop waits for showerNext, 20 ticks after the cast, then one follows
                // every 3 ticks, so the 8 drops fall 20 to 41 ticks after start.
                if (now >= s.showerNext) {
                    s.showerLeft--;
                    s.showerNext = now + 3;
                    double a = lvl.field_9229.method_43058() * Math.PI * 2;
                    // The square root of the random draw spreads spots evenly over the 6-block
                    // disc instead of bunching them at the centre: a draw of 0.25 lands 3 out.
                    double d = 6 * Math.sqrt(lvl.field_9229.method_43058());
                    class_243 g = s.showerAt.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d);
                    g = BatchDUtil.floor(lvl, g.method_1031(0, 1.5, 0));
                    // Starts 20 above with up to 2 of random horizontal offset per axis, then
                    // pulls the start under any ceiling with the same 85% rule as skyStart.
                    class_243 from = g.method_1031(lvl.field_9229.method_43058() * 4 - 2, 20,
                        lvl.field_9229.method_43058() * 4 - 2);
                    class_243 hit = Hitbox.blockHit(lvl, g.method_1031(0, 1, 0),
                        from.method_1020(g.method_1031(0, 1, 0)), 20, rt.p);
                    if (hit != null) from = g.method_1031(0, 1, 0).method_1019(
                        hit.method_1020(g.method_1031(0, 1, 0)).method_1021(0.85));
                    // Shower meteor: 2.5 damage in 1.8, speed 0.9, no homing, ultimate flag on.
                    meteor(rt, from, g, null, 2.5f, 1.8, 0.9, true);
                }
            }
        }
    }

    /**
     * Tolerates a null state. It discards shots still flying that are ours, clears every label and
     * map, and closes the shower and wall windows.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        for (Incoming m : s.incoming) if (!m.shot.method_31481() && m.shot.ours()) m.shot.method_31472();
        s.incoming.clear();
        for (class_1309 e : s.marked.keySet()) Tags.clear(e, K_MARK);
        s.marked.clear();
        s.cratered.clear();
        s.showerAt = null;
        s.showerLeft = 0;
        s.showerHits.clear();
        s.wallUntil = 0;
        Tags.clear(rt.p, K_SHOWER);
        Tags.clear(rt.p, K_SELF);
    }

    // =========================================================================================
    //  BASIC HEAVY: CRATER HOOK
    // =========================================================================================
    static final class CraterHook extends Move {
        CraterHook() {
            super("Crater Hook", 90);
            stamina = 8;
            info = "8-tick windup, 3.2 reach: 4 dmg + 14 stun, knocked back. On someone marked or hit by "
                + "a meteor in the last 2s: 5 dmg and a pop-up. Whiff = 12 recovery";
        }

        /**
         * Plays the windup pose; the swing happens on tick 8.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14658, 1.0f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // Looks for the first entity along the look within 3.2. The bonus applies to a marked
            // target or one caught by a meteor in the last 40 ticks.
            if (t == 8) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
                boolean hit = false;
                if (e != null) {
                    State s = (State) rt.st();
                    boolean cratered = marked(rt, e) || s.cratered.containsKey(e);
                    class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                    // Cratered targets take 5 instead of 4 and get 0.5 as the pop-up argument;
                    // others get 0.
                    Hit h = Hit.of(rt.p, e, cratered ? 5f : 4f).stun(14)
                        .push(BatchDUtil.safePush(e, dir, 1.4), cratered ? 0.5 : 0).dir(dir).flags(1);
                    // The assignment records whether Combat accepted the hit, so a miss or a
                    // refused hit both cost 12 recovery.
                    if (hit = Combat.hit(h)) {
                        rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.6f);
                        if (cratered) rt.level().method_14199(class_2398.field_11239, e.method_23317(),
                            e.method_23318() + 0.5, e.method_23321(), 6, 0.3, 0.3, 0.3, 0.1);
                    }
                }
                if (!hit) rt.recover(12);
            }
            // The action lasts 14 ticks, hit or miss.
            return t < 14;
        }
    }

    // =========================================================================================
    //  SIGNATURE: CALL METEOR
    // =========================================================================================
    static final class CallMeteor extends Move {
        CallMeteor() {
            super("Call Meteor", 50);
            stamina = 6;
            info = "1 meteor from orbit: it comes down at a slant on the spot you look at (22 blocks), "
                + "speeding up - about 0.8s, with a burning ring on the landing spot. 2.8 dmg + 12 stun "
                + "in 2 blocks, fire. A marked enemy within 10 of the spot drags it onto them. Your "
                + "meteors burn up before they reach you - but one that hits an enemy within 2.5 of you "
                + "carries through them into you at full force";
        }

        /**
         * Refuses with a message when orbit is empty; start then takes the meteor.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).orbit <= 0) return BatchDUtil.refuse(rt, Slot.SIGNATURE, "No meteors in orbit yet");
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            s.orbit--;
            // The aimed floor spot is stored in ActionData for tick to fire at later; reset clears
            // any leftover point.
            class_243 g = BatchDUtil.aimFloor(rt, 22, 10);
            ActionData.reset(rt).point = g;
            rt.anim(11);
            rt.sound(class_3417.field_14703, 0.8f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 3) {
                class_243 g = ActionData.of(rt).point;
                // With no stored point, the action ends at once.
                if (g == null) return true;
                // Homes on the marked enemy nearest the spot within 10, if any, dropping from a
                // skyStart 22 up.
                class_1309 home = markedNear(rt, g, 10);
                meteor(rt, skyStart(rt, g, 22), g, home, 2.8f, 2.0, 0.9, false);
                rt.soundAt(g, class_3417.field_14702, 1.6f, 0.5f);
            }
            // The meteor drops at tick 3, and the action ends at tick 6.
            return t < 6;
        }
    }

    // =========================================================================================
    //  SPECIAL 1: LOW PASS
    // =========================================================================================
    static final class LowPass extends Move {
        LowPass() {
            super("Low Pass", 70);
            stamina = 6;
            info = "1 meteor from orbit: it skims in from behind you, over your shoulder and on where "
                + "you look, speeding up: 3 dmg + 10 stun in 1.5 blocks where it hits, fire. Bends "
                + "toward a marked enemy";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).orbit <= 0) return BatchDUtil.refuse(rt, Slot.SPECIAL_1, "No meteors in orbit yet");
            return true;
        }

        /**
         * Fires at once in start, unlike Call Meteor, and spends the orbit meteor here.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            s.orbit--;
            rt.anim(8);
            class_243 eye = rt.p.method_33571();
            class_243 look = rt.look();
            // Starts 2.5 behind and 2.2 above the eyes. If that point has no line of sight from
            // the eyes, it starts 1.2 ahead along the look instead.
            class_243 from = eye.method_1019(rt.flatLook().method_1021(-2.5)).method_1031(0, 2.2, 0);
            if (!Hitbox.los(rt.level(), eye, from, rt.p)) from = eye.method_1019(look.method_1021(1.2));
            // Aims 30 along the look, or at the first block in the way; markedNear then searches
            // within 30 of that aim.
            class_243 aim = eye.method_1019(look.method_1021(30));
            class_243 wall = Hitbox.blockHit(rt.level(), eye, look, 30, rt.p);
            if (wall != null) aim = wall;
            class_1309 home = markedNear(rt, aim, 30);
            BatchDUtil.LandingShot shot = BatchDUtil.landingShot(rt, "pw_meteor",
                at -> burst(rt, at, 3f, 10, 1.5, false, Slot.SPECIAL_1));
            shot.size(1.1f);
            shot.life = 40;
            shot.accel = 1.04;
            shot.maxSpeed = 2.2;
            shot.flags(4);
            if (home != null) {
                shot.homing = home;
                shot.homingDegPerTick = 2.5f;
            }
            Shots.fire(rt, shot, from, aim.method_1020(from), 1.3);
            // Registered with radius 1.5 to match the burst radius passed above.
            s.incoming.add(new Incoming(shot, aim, home, 1.5));
            rt.sound(class_3417.field_15013, 1.2f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) { return t < 7; }
    }

    // =========================================================================================
    //  SPECIAL 2: GRAVITY MARK
    // =========================================================================================
    static final class GravityMark extends Move {
        GravityMark() {
            super("Gravity Mark", 160);
            resourceCost = 20;
            stamina = 4;
            info = "20 Pull: flick a burning pebble (fast, 14 blocks): 1 dmg, and they're a METEOR "
                + "MAGNET for 6s - every meteor you call bends onto them, and your hook plants them";
        }

        /**
         * Checks only the resource; start spends the 20.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) return BatchDUtil.refuse(rt, Slot.SPECIAL_2, "Needs 20 Pull");
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(20);
            rt.anim(8);
            // A tiny shot with life 9 whose landing calls markAt instead of burst.
            BatchDUtil.LandingShot shot = BatchDUtil.landingShot(rt, "pw_meteor", at -> markAt(rt, at));
            shot.size(0.3f);
            shot.life = 9;
            shot.flags(4);
            Shots.fire(rt, shot, rt.p.method_33571().method_1019(rt.look().method_1021(0.8)), rt.look(), 1.6);
            rt.sound(class_3417.field_15013, 0.8f, 1.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }

        /**
         * Like burst, does nothing once the user's runtime has changed.
         */
        static void markAt(StandRuntime rt, class_243 at) {
            if (StandManager.get(rt.p) != rt) return;
            // Picks the foe with the lowest method_49271 value within the 1.6 sphere, capped at
            // 1.6 squared; ties go to the later entity because the test is <=.
            class_1309 best = null; double bd = 1.6 * 1.6;
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 1.6)) {
                if (!BatchDUtil.foe(rt.p, e)) continue;
                double d = e.method_5829().method_49271(at);
                if (d <= bd) { bd = d; best = e; }
            }
            // The puff shows whether or not anyone was marked.
            rt.level().method_14199(class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 8, 0.1, 0.1, 0.1, 0.05);
            if (best == null) return;
            Hit h = Hit.of(rt.p, best, 1).stun(4).flags(6);
            h.origin = at;
            Combat.hit(h);
            State s = (State) rt.st();
            // Re-marking overwrites the old expiry with a fresh 120 ticks, and each pebble marks
            // at most one entity.
            s.marked.put(best, rt.now() + MARK_TICKS);
            Tags.show(best, K_MARK, "METEOR MAGNET " + BatchDUtil.secs(MARK_TICKS), 0xFFFFC94A, 15);
            BatchDUtil.tell(best, "Marked: the meteors are coming for you - keep moving");
            rt.soundAt(best.method_19538(), class_3417.field_14703, 1.0f, 2.0f);
        }
    }

    // =========================================================================================
    //  DEFENSIVE: METEOR WALL
    // =========================================================================================
    static final class MeteorWall extends Move {
        MeteorWall() {
            super("Meteor Wall", 110);
            info = "10-tick window: the next non-ultimate hit deals half. With a meteor in orbit, it "
                + "slams down on whoever hit you from within 4.5: 1.5 dmg + 8 stun, pushed back (uses "
                + "the meteor). Whiff = 14 recovery";
        }

        /**
         * Resetting ActionData clears the absorbed flag from an earlier use; the window covers the
         * next 10 ticks.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            s.wallUntil = rt.now() + 10;
            s.wallHit = false;
            rt.anim(6);
            rt.sound(class_3417.field_14574, 1.0f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // Shows a glow in front of the user every 3 ticks during the window.
            if (t % 3 == 0 && t <= 10) {
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6));
                rt.level().method_14199(EMBER, c.field_1352, c.field_1351 + 1.2, c.field_1350, 4, 0.4, 0.5, 0.4, 0);
            }
            // Whiff recovery applies only if onIncoming never set the flag.
            if (t == 11 && !ActionData.of(rt).flag) rt.recover(14);
            return t <= 10;
        }

        /**
         * Closing the window on any end, interrupted or not, keeps a stale wallUntil from applying
         * to a later action.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).wallUntil = 0; }
    }

    // =========================================================================================
    //  MOBILITY: IMPACT JUMP
    // =========================================================================================
    static final class ImpactJump extends Move {
        ImpactJump() {
            super("Impact Jump", 70);
            stamina = 10;
            info = "A pebble bursts at your heels and throws you about 6 blocks forward in a low arc "
                + "(no fall damage)";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(20);
            class_243 fwd = rt.flatLook();
            // Sets velocity to 1.05 along the flat look and 0.5 up; the dust appears one block
            // behind the feet.
            rt.velocity(new class_243(fwd.field_1352 * 1.05, 0.5, fwd.field_1350 * 1.05));
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11240, c.field_1352 - fwd.field_1352, c.field_1351 + 0.1,
                c.field_1350 - fwd.field_1350, 12, 0.3, 0.05, 0.3, 0.05);
            rt.level().method_14199(class_2398.field_11237, c.field_1352 - fwd.field_1352, c.field_1351 + 0.2,
                c.field_1350 - fwd.field_1350, 6, 0.3, 0.1, 0.3, 0.02);
            rt.soundAt(c, class_3417.field_15152.comp_349(), 0.4f, 1.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    // =========================================================================================
    //  ULTIMATE: METEOR SHOWER
    // =========================================================================================
    static final class MeteorShower extends Move {
        MeteorShower() {
            super("Meteor Shower", 800);
            resourceCost = 60;
            info = "60 Pull: a 6.5-block ring burns on the spot you look at (24 blocks) for 1s, then "
                + "8 meteors rain into it over 1.2s, each landing spot ringed as it falls: 2.5 dmg + "
                + "8 stun in 1.8 blocks each, at most 3 on one target. One that hits an enemy within "
                + "2.5 of you carries through into you";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) return BatchDUtil.refuse(rt, Slot.ULTIMATE, "Needs 60 Pull");
            return true;
        }

        /**
         * Spends 60 Pull and only sets up state; the meteors come from the kit's tick, with the
         * 3-hit cap counted fresh.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(60);
            State s = (State) rt.st();
            class_243 g = BatchDUtil.aimFloor(rt, 24, 8);
            s.showerAt = g;
            s.showerNext = rt.now() + 20;
            s.showerLeft = 8;
            s.showerHits.clear();
            rt.anim(7);
            rt.windup(10);
            Tags.show(rt.p, K_SHOWER, "METEOR SHOWER INCOMING", 0xFFFFC94A, 50);
            rt.soundAt(g, class_3417.field_14703, 1.8f, 0.5f);
            rt.sound(class_3417.field_14792, 0.4f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // Telegraph particles 18 above every 3 ticks; they show only while this 12-tick action
            // runs, before the first drop at 20.
            if (s.showerAt != null && t % 3 == 0 && t < 20) {
                class_243 c = s.showerAt.method_1031(0, 18, 0);
                rt.level().method_14199(class_2398.field_11240, c.field_1352, c.field_1351, c.field_1350,
                    10, 5, 1, 5, 0.1);
            }
            return t < 12;
        }
    }

    /** Shower state reads. */
    public static int showerLeft(StandRuntime rt) { return ((State) rt.st()).showerAt == null ? 0 : ((State) rt.st()).showerLeft; }
    /**
     * Both read showerAt; showerLeft reports 0 whenever no shower is active.
     */
    public static boolean showerOn(StandRuntime rt) { return ((State) rt.st()).showerAt != null; }

    // =========================================================================================
    //  NPC PLAYBOOK
    // =========================================================================================
    static boolean npcMarked(Ctx c) { return marked(c.rt, c.target); }
    /**
     * Reads the NPC's own orbit stock for the option conditions below.
     */
    static int npcOrbit(Ctx c) { return ((State) c.st()).orbit; }

    /**
     * The custom block checks in order: shower, slanted meteor, stepping off a landing spot, then
     * backing off to shower range. It returns true right after tapping or moving, and false
     * otherwise.
     */
    @Override public Playbook playbook() {
        return new Playbook("Mark them with a pebble, call meteors onto where they'll be, hook them "
                + "when the sky has found them - and keep them off you when the rocks land")
            .range(5.5).keepAway(2.0).mobility(0.6f)
            // mark as the opener
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 13).lead(1.6).weight(5).when(c -> !npcMarked(c)).keep(0)
                .note("mark"))
            // low meteor in rhythm (it homes on a marked target)
            .opt(Opt.tap(Slot.SPECIAL_1).range(4, 20).lead(1.5).weight(3).when(c -> npcOrbit(c) > 0))
            // melee zone: jab, hook (and the hook cashes a mark for 5)
            .opt(Opt.tap(Slot.JAB).range(0, 3))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(5)
                .when(c -> npcMarked(c) || ((State) c.st()).cratered.containsKey(c.target)))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .custom(c -> {
                State s = (State) c.st();
                // THE SHOWER on marks / pressure / execution
                if (c.ready(Slot.ULTIMATE) && c.meter() >= 60 && c.dist > 8 && c.dist < 22
                    && (npcMarked(c) || c.targetLocked() || c.targetHp() < 0.6f)) {
                    c.tapAt(Slot.ULTIMATE, c.predict(18));
                    return true;
                }
                // slant meteor onto where they'll be, never onto our own feet
                if (c.ready(Slot.SIGNATURE) && s.orbit > 0 && c.dist > 4.5 && c.dist < 21) {
                    // A marked target gets a short lead of 6, since the meteor homes on them
                    // anyway; otherwise the lead is 16. Spots within 3.5 of the NPC are skipped.
                    class_243 at = c.predict(npcMarked(c) ? 6 : 16);
                    if (at.method_1022(c.me.method_19538()) > 3.5) {
                        c.tapAt(Slot.SIGNATURE, at);
                        return true;
                    }
                }
                // step away from our own landing spots while the target is close
                for (Incoming m : s.incoming) {
                    class_243 g = m.home != null && m.home.method_5805() ? m.home.method_19538() : m.ground;
                    if (g.method_1022(c.me.method_19538()) < m.r + 2.5 && c.dist < 3.5) {
                        class_243 away = c.me.method_19538().method_1020(g);
                        away = new class_243(away.field_1352, 0, away.field_1350);
                        // A zero flat vector can't be normalised, so standing exactly on the spot
                        // falls back to the +x direction.
                        if (away.method_1027() < 1e-4) away = new class_243(1, 0, 0);
                        c.goTo(c.me.method_19538().method_1019(away.method_1029().method_1021(4)), 12);
                        return true;
                    }
                }
                // shower ready but too close: back off to shower range
                if (c.ready(Slot.ULTIMATE) && c.meter() >= 60 && c.dist <= 8
                    && (npcMarked(c) || c.targetLocked() || c.targetHp() < 0.6f)) {
                    // Only sets a wanted range of 9–13 and then falls through to return false.
                    c.wantRange(9, 13, 20);
                }
                return false;
            });
    }
}
