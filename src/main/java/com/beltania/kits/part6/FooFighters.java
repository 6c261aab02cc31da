/*
 * Runs a ranged stand kit whose moves spend a Water resource held in rt.resource, with one State
 * per runtime for the thrown bottle, the puddle, the drifting swarm and the per-target soak and
 * infest timers. The constructor binds eight Move classes to slots. The bottle, the swarm and Full
 * Auto only store data in State when they start, and the kit's tick advances that data in a fixed
 * order: refill, dry warning, bottle, puddle, swarm, then the infest and soak timers. A burst
 * bottle makes the puddle, the puddle soaks enemies and refills the user, and the swarm on contact
 * adds an infest entry. onOutgoing raises bullet damage on soaked or infested targets and lowers
 * it while dry; onIncoming runs the Plankton Body brace, and playbook tells the battle AI when to
 * use each slot.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

// Foo Fighters: a plankton colony whose every move runs on Water. Below 15
// Water the colony dries out; its own puddle refills it.
public class FooFighters extends StandKit {

    /**
     * Sets the kit's look and Water resource, then binds all eight slots. Any slot not set here is
     * left to whatever StandKit gives it.
     */
    public FooFighters() {
        super("foo_fighters", "Foo Fighters");
        this.rig = RigFamily.SWARM;
        this.swarmUnits = 10;
        this.modelScale = 0.5f;
        this.palette = new int[]{0x23272B, 0x7A8088, 0x2FB3A3, 0xF0B83C};
        this.resourceName = "Water";
        this.resourceColor = -11549705;
        this.resourceHow = "Water is what keeps the plankton alive: every bullet costs 3, a spray 10, "
            + "a patch 25, the swarm 20 and Full Auto all you hold (25 to 50). Standing in water or "
            + "rain gives +3/s and in your own puddle +4/s; below 15 you're DRYING OUT (10% slower, "
            + "10% more damage taken, your hits 15% weaker).";
        this.role = "Ranged skirmisher / self-sustain";
        this.canonStats = "BBCACA";
        this.user = "F.F. (the plankton colony itself)";
        this.part = 6;
        this.plan = "Pepper them with finger bullets from range, throw a bottle to fight from its puddle, "
            + "plant plankton in them - and never let the water run dry.";

        set(Slot.JAB, new FingerBullets());
        set(Slot.HEAVY, new PlanktonSpray());
        set(Slot.SIGNATURE, new FillTheWound());
        set(Slot.SPECIAL_1, new WaterBottle());
        set(Slot.SPECIAL_2, new Infest());
        set(Slot.DEFENSIVE, new PlanktonBody());
        set(Slot.MOBILITY, new Flow());
        set(Slot.ULTIMATE, new FullAuto());
    }

    /**
     * Per-runtime state returned by newState and read back through rt.st(). Every timer in it is
     * an absolute tick compared against rt.now().
     */
    static final class State {
        Bottle bottle;
        // centre of the puddle left by the bottle
        class_243 puddle;
        /**
         * Tick at which the puddle stops counting. inPuddle returns false from then on, and
         * puddleTick removes it on its next call.
         */
        int puddleUntil;
        // scene dressing that draws the puddle
        final List<class_8113> puddleLook = new ArrayList<>();
        // wet: target -> until  (soaked)
        final Map<class_1309, Integer> wet = new HashMap<>();
        // the drifting plankton cloud
        Swarm swarm;
        // infested: target -> until (eating + tracked)
        final Map<class_1309, Integer> infested = new HashMap<>();
        /**
         * Last tick of the Plankton Body window, set 10 ticks ahead. It is zeroed by the first
         * braced hit and by the move's end, so at most one hit is halved per use.
         */
        int guardUntil;
        /**
         * Tick at which Full Auto's slowdown and tag end. A value of 0 means it is not running.
         */
        int autoUntil;
        /**
         * How many bullets the running Full Auto may fire, fixed when it starts.
         */
        int autoShots;
        /**
         * Whether the DRYING OUT state held on the previous tick, so the tag is cleared only once,
         * on the tick the colony stops being dry.
         */
        boolean dryShown;
    }

    static final class Bottle {
        class_243 pos, vel;
        /**
         * Ticks of flight left before the bottle bursts in mid-air.
         */
        int life = 30;
    }

    static final class Swarm {
        class_243 pos, dir;
        class_1309 seek;
        /**
         * Ticks of drift left; 40 ticks at 0.45 per tick is about 18 blocks if nothing is hit.
         */
        int life = 40;
    }

    @Override public Object newState() { return new State(); }

    /**
     * The single dry test used by speed, damage taken, outgoing damage, the HUD and the tick.
     * Exactly 15 Water already counts as not dry.
     */
    static boolean dry(StandRuntime rt) { return rt.resource < 15f; }

    /**
     * Horizontal circle test of radius PUDDLE_R around the puddle centre, plus a vertical band of
     * 1.5 either side, so an entity on a ledge above or below is excluded. Distances are compared
     * squared to avoid a square root.
     */
    static boolean inPuddle(State s, class_1309 e, int now) {
        if (s.puddle == null || now >= s.puddleUntil) return false;
        double dx = e.method_23317() - s.puddle.field_1352, dz = e.method_23321() - s.puddle.field_1350;
        return dx * dx + dz * dz <= PUDDLE_R * PUDDLE_R && Math.abs(e.method_23318() - s.puddle.field_1351) < 1.5;
    }

    /**
     * A target counts as soaked only while the stored tick is still ahead; the expired entry stays
     * in the map until tick's removeIf sweeps it.
     */
    static boolean wet(State s, class_1309 e, int now) { Integer u = s.wet.get(e); return u != null && now < u; }

    /**
     * Same expiry rule as wet, but for the infest map.
     */
    static boolean infested(State s, class_1309 e, int now) { Integer u = s.infested.get(e); return u != null && now < u; }

    static final double PUDDLE_R = 2.2;
    /**
     * 160 ticks, the 8 s the bottle's info text gives.
     */
    static final int PUDDLE_LIFE = 160;
    /**
     * 100 ticks, the 5 s of infestation.
     */
    static final int INFEST_LIFE = 100;

    // one shared bullet maker (finger bullets, spray, auto)
    static StandProjectileEntity bullet(StandRuntime rt, class_243 dir,
            float damage, int stun, boolean ult) {
        // Finger bullets, spray and Full Auto all use this, so size, 13-tick life and the 2.1
        // launch value stay the same across them. Only the damage, stun and the ult flag differ.
        StandProjectileEntity p = Shots.projectile(rt, "ff_plankton", damage, stun);
        p.size(0.55f); p.life = 13;
        // Flag 64 marks Full Auto bullets. onOutgoing and onIncoming both skip hits that carry it.
        if (ult) p.flags(64);
        // Spawns 0.6 along the look from the eye point and 0.25 lower, so the shot leaves in front
        // of the user rather than inside the head.
        class_243 start = rt.p.method_33571().method_1019(rt.look().method_1021(0.6))
            .method_1031(0, -0.25, 0);
        Shots.fire(rt, p, start, dir, 2.1);
        return p;
    }

    // ---- THE TICK ----

    @Override public float speedMult(StandRuntime rt) {
        // Multipliers stack: dry (0.9) during Full Auto (0.55) gives 0.9 × 0.55 = 0.495 of normal
        // speed.
        State s = (State) rt.st();
        float m = dry(rt) ? 0.9f : 1f;
        if (s.autoUntil > rt.now()) m *= 0.55f;
        return m;
    }

    @Override public float damageTakenMult(StandRuntime rt) {
        return dry(rt) ? 1.1f : 1f;
    }

    static final class_2388 DRY_FLAKES = new class_2388(class_2398.field_11206,
        class_2246.field_10102.method_9564());

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 w = rt.level();

        // water or rain, and standing in the own puddle, refill the colony
        if (rt.p.method_5721()) rt.addResource(0.15f);
        if (inPuddle(s, rt.p, now)) rt.addResource(0.2f);

        boolean dr = dry(rt);
        // The tag is shown for 15 ticks and renewed every 10, so it never lapses while dry.
        if (dr && now % 10 == 0) Tags.show(rt.p, "ff_dry", "DRYING OUT", -14006, 15);
        if (dr && now % 6 == 0) {
            // dry flakes fall off her - the colony is leaking
            w.method_14199(DRY_FLAKES, rt.p.method_23317(),
                rt.p.method_23318() + rt.p.method_17682() * 0.45, rt.p.method_23321(),
                2, rt.p.method_17681() * 0.4, rt.p.method_17682() * 0.2, rt.p.method_17681() * 0.4, 0);
        } else if (!dr && s.dryShown) Tags.clear(rt.p, "ff_dry");
        s.dryShown = dr;

        // Order matters: a bottle that bursts this tick makes a puddle that puddleTick soaks from
        // in the same tick, and a swarm that lands this tick has its first infest damage applied
        // by the loop just below.
        bottleTick(rt, s, now, w);
        puddleTick(rt, s, now, w);
        swarmTick(rt, s, now, w);

        // infested: damage over time, tag and reveal to the user
        for (Map.Entry<class_1309, Integer> e : new ArrayList<>(s.infested.entrySet())) {
            class_1309 t = e.getKey();
            // An entry is dropped when the target died, was removed, changed level or ran out of
            // time; the tag is cleared only on targets still present.
            if (!t.method_5805() || t.method_31481() || t.method_37908() != w || now >= e.getValue()) {
                s.infested.remove(t);
                if (!t.method_31481()) Tags.clear(t, "ff_inf");
                continue;
            }
            // Keys on ticks left, not on now, so damage lines up with the infest start. swarmTick
            // sets now+100 and runs first, so hits land at 100, 80, 60, 40 and 20 ticks left: 5
            // hits of 0.5 = 2.5 damage. At 0 left the entry is removed first.
            if ((e.getValue() - now) % 20 == 0) {  // damage over time, once a second
                Hit h = Hit.of(rt.p, t, 0.5f).slot(Slot.SPECIAL_2).flags(4240);
                h.origin = t.method_19538();
                Combat.hit(h);
            }
            // Every 10 ticks the countdown tag, the reveal to the user and the particles are
            // refreshed together.
            if (now % 10 == 0) {
                Tags.show(t, "ff_inf", "PLANKTON INSIDE " + BatchBUtil.wholeSecs(e.getValue() - now) + "s",
                    -8585348, 15);
                Net.reveal(rt.p, List.of(t), 14);
                w.method_14199(PLANKTON, t.method_23317(), t.method_23318() + 1.0, t.method_23321(),
                    3, 0.25, 0.4, 0.25, 0);
            }
        }

        // soaked refresh
        s.wet.entrySet().removeIf(e -> {
            class_1309 t = e.getKey();
            boolean gone = !t.method_5805() || t.method_31481() || now >= e.getValue();
            if (gone && !t.method_31481()) Tags.clear(t, "ff_wet");
            return gone;
        });

        // Also clears the Full Auto tag and slowdown here, so they end at autoUntil even when the
        // move's end is not what stops them.
        if (s.autoUntil > 0 && now >= s.autoUntil) {
            s.autoUntil = 0;
            Tags.clear(rt.p, "ff_auto");
        }
    }

    static final class_2390 PLANKTON = new class_2390(
        new Vector3f(0.18f, 0.66f, 0.6f), 0.7f);
    static final class_2390 PLANKTON_BIG = new class_2390(
        new Vector3f(0.94f, 0.72f, 0.24f), 1.2f);

    /**
     * Moves the bottle one step a tick: gravity of 0.05 a tick is taken off the vertical speed,
     * then the segment from pos to pos+vel is tested against blocks and enemies. The first
     * non-teammate entity touched along the segment overrides a block hit as the burst point.
     */
    static void bottleTick(StandRuntime rt, State s, int now, class_3218 w) {
        Bottle b = s.bottle;
        if (b == null) return;
        b.life--;
        b.vel = b.vel.method_1031(0, -0.05, 0);
        class_243 to = b.pos.method_1019(b.vel);
        class_243 burst = null;
        class_3965 hr = w.method_17742(new class_3959(b.pos, to, class_3959.class_3960.field_17558,
            class_3959.class_242.field_1347, rt.p));
        if (hr.method_17783() == class_239.class_240.field_1332) burst = hr.method_17784();
        for (class_1309 e : Hitbox.capsule(w, rt.p, b.pos, to.method_1020(b.pos),
                Math.max(0.1, b.pos.method_1022(to)), 0.35)) {
            if (BatchBUtil.teammate(rt.p, e)) continue;
            burst = e.method_19538();
            break;
        }
        // It bursts on a hit or when life reaches 0; in the mid-air case the burst happens at the
        // end of this tick's step.
        if (burst != null || b.life <= 0) {
            s.bottle = null;
            class_243 at = burst != null ? burst : to;
            rt.soundAt(at, class_3417.field_15081, 1f, 1.3f);
            rt.soundAt(at, class_3417.field_14876, 0.8f, 1.2f);
            w.method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.3,
                at.field_1350, 40, 0.8, 0.3, 0.8, 0.2);
            for (class_1309 e : Hitbox.sphere(w, rt.p, at.method_1031(0, 0.5, 0), 1.5)) {
                // Only non-teammate fighters within 1.5 of a point 0.5 above the burst take the
                // 1.5 damage and 8 stun; the burst itself still happens even if no one is caught.
                if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e)) continue;
                Hit h = Hit.of(rt.p, e, 1.5f).slot(Slot.SPECIAL_1).stun(8).flags(2);
                h.origin = at;
                Combat.hit(h);
            }
            // the puddle lands on the floor below the burst point
            makePuddle(rt, BatchBUtil.floor(rt, at.method_1031(0, 0.3, 0)));
            return;
        }
        // Position advances only when the bottle survives the tick, so a burst uses the old pos
        // for the capsule and the raycast result for the point.
        b.pos = to;
        w.method_14199(class_2398.field_11232, to.field_1352, to.field_1351,
            to.field_1350, 1, 0.05, 0.05, 0.05, 0);
        w.method_14199(class_2398.field_11230, to.field_1352, to.field_1351,
            to.field_1350, 1, 0.02, 0.02, 0.02, 0);
    }

    /**
     * Any earlier puddle and its visuals are removed first, so at most one puddle exists per user
     * and a new bottle resets the 8 s timer.
     */
    static void makePuddle(StandRuntime rt, class_243 at) {
        State s = (State) rt.st();
        clearPuddle(s);
        s.puddle = at;
        s.puddleUntil = rt.now() + PUDDLE_LIFE;
        class_3218 w = rt.level();
        // three staggered flat water slabs give the puddle an irregular outline
        BatchBUtil.add(s.puddleLook, SceneDressing.block(w,
            class_2246.field_10271.method_9564(),
            new class_243(at.field_1352 - 1.6, at.field_1351 + 0.01, at.field_1350 - 1.6),
            3.2f, 0.02f, 3.2f, 0f));
        BatchBUtil.add(s.puddleLook, SceneDressing.block(w,
            class_2246.field_10271.method_9564(),
            new class_243(at.field_1352 - 1.1, at.field_1351 + 0.015, at.field_1350 - 2.1),
            2.2f, 0.02f, 4.2f, 0f));
        BatchBUtil.add(s.puddleLook, SceneDressing.block(w,
            class_2246.field_10271.method_9564(),
            new class_243(at.field_1352 - 2.1, at.field_1351 + 0.015, at.field_1350 - 1.1),
            4.2f, 0.02f, 2.2f, 0f));
    }

    /**
     * Leaves puddleUntil unchanged; a null puddle alone makes inPuddle and puddleTick bail out.
     */
    static void clearPuddle(State s) {
        SceneDressing.remove(s.puddleLook);
        s.puddleLook.clear();
        s.puddle = null;
    }

    /**
     * Expiry is checked before any effect, so on its last tick the puddle neither splashes nor
     * soaks.
     */
    static void puddleTick(StandRuntime rt, State s, int now, class_3218 w) {
        if (s.puddle == null) return;
        if (now >= s.puddleUntil) { clearPuddle(s); return; }
        class_243 c = s.puddle;
        // splash particles over the puddle
        if (now % 6 == 0) {
            w.method_14199(class_2398.field_11202,
                c.field_1352, c.field_1351 + 0.1, c.field_1350, 3, 1.2, 0, 1.2, 0);
        }
        // enemies standing in the puddle stay soaked
        if (now % 4 == 0) {
            // The 3.2 sphere is a coarse first pass; inPuddle then applies the exact 2.2 circle
            // and height band.
            for (class_1309 e : Hitbox.sphere(w, rt.p, c.method_1031(0, 0.5, 0), 3.2)) {
                if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e) || !inPuddle(s, e, now)) continue;
                boolean was = wet(s, e, now);
                // Renewed every 4 ticks to 40 ticks ahead, so an enemy stays soaked for up to 2 s
                // after stepping out.
                s.wet.put(e, now + 40);
                // The tag is shown when soaking starts and then once a second, rather than every 4
                // ticks.
                if (!was || now % 20 == 0) Tags.show(e, "ff_wet", "SOAKED - PLANKTON BITE HARDER", -8599297, 20);
            }
        }
    }

    /**
     * Advances the swarm 0.45 a tick; it ends on the first enemy it touches, on a wall, or when
     * its life runs out.
     */
    static void swarmTick(StandRuntime rt, State s, int now, class_3218 w) {
        Swarm sw = s.swarm;
        if (sw == null) return;
        sw.life--;
        // Steering only happens while the seek target is alive; with no target the cloud keeps its
        // starting direction.
        if (sw.seek != null && sw.seek.method_5805()) {
            class_243 want = sw.seek.method_5829().method_1005()
                .method_1020(sw.pos).method_1029();
            // Each tick the direction is 80% old and 20% toward the target's centre, then
            // renormalised, so it turns gradually. A target directly to the side swings the
            // heading about 14 degrees on the first tick.
            sw.dir = sw.dir.method_1021(0.8).method_1019(want.method_1021(0.2)).method_1029();
        }
        class_243 to = sw.pos.method_1019(sw.dir.method_1021(0.45));
        class_3965 hr = w.method_17742(new class_3959(sw.pos, to, class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348, rt.p));
        // a wall stops the cloud where it hits
        if (hr.method_17783() == class_239.class_240.field_1332) to = hr.method_17784();
        w.method_14199(PLANKTON_BIG, to.field_1352, to.field_1351, to.field_1350, 6, 0.25, 0.25, 0.25, 0.01);
        class_1309 got = null;
        // The catch check uses the wall-clipped position, so an enemy pressed against the wall is
        // still caught on the tick the cloud stops.
        for (class_1309 e : Hitbox.sphere(w, rt.p, to, 0.9)) {
            if (!BatchBUtil.teammate(rt.p, e) && BatchBUtil.fighter(e)) { got = e; break; }
        }
        sw.pos = to;
        if (got != null) {
            s.swarm = null;
            s.infested.put(got, now + INFEST_LIFE);
            Tags.show(got, "ff_inf", "PLANKTON INSIDE 5s", -8585348, 20);
            BatchBUtil.tell(got, "Plankton got inside you - 0.5 dmg/s for 5 s, and they can see you");
            rt.soundAt(got.method_19538(), class_3417.field_14593, 1f, 1.6f);
        } else if (hr.method_17783() == class_239.class_240.field_1332 || sw.life <= 0) {
            s.swarm = null;
        }
    }

    // ---- BUS ----

    @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // wet/infested targets eat a little more of the next plankton
        if (hit.target != null && hit.has(2) && !hit.has(4096)
                && !hit.has(64)
                && (wet(s, hit.target, now) || infested(s, hit.target, now))) {
            hit.damage += 0.3f;
        }
        // DRYING OUT weakens her hits
        if (dry(rt) && !hit.has(4096)) hit.damage *= 0.85f;
        return false;
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // PLANKTON BODY: brace -> the hit is halved instead of avoided,
        // and a bullet is spat back at the attacker
        if (rt.action instanceof PlanktonBody && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0;
            // The flag tells PlanktonBody.tick the brace connected, which cancels the whiff
            // recovery and keeps the action alive.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_243 p2 = rt.p.method_19538();
            rt.level().method_14199(PLANKTON_BIG, p2.field_1352, p2.field_1351 + 1.0, p2.field_1350, 20, 0.3, 0.5, 0.3, 0.05);
            rt.sound(class_3417.field_15095, 1.2f, 1.5f);
            class_1309 a = hit.attacker;
            if (a != null && a != rt.p && a.method_5739(rt.p) < 8f) {
                // The spit fires one tick later and checks that both sides are still alive. It
                // aims from the user's eye point to the attacker's centre and starts 0.6 along
                // that line.
                rt.schedule(1, () -> {
                    if (!a.method_5805() || !rt.p.method_5805()) return;
                    class_243 d = a.method_5829().method_1005().method_1020(rt.p.method_33571());
                    StandProjectileEntity spit = Shots.projectile(rt, "ff_plankton", 1f, 6);
                    spit.size(0.55f); spit.life = 8;
                    Shots.fire(rt, spit, rt.p.method_33571().method_1019(d.method_1029().method_1021(0.6)), d, 2.0);
                });
            }
        }
        return false;
    }

    @Override public int hudFlags(StandRuntime rt) {
        // HUD flag 1 means dry; there is no other flag.
        return dry(rt) ? 1 : 0;
    }

    /**
     * Clears the puddle visuals, every soak and infest tag on targets still present, and all
     * timers, so nothing keeps ticking once the kit is gone.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        clearPuddle(s);
        for (class_1309 t : s.wet.keySet()) if (!t.method_31481()) Tags.clear(t, "ff_wet");
        for (class_1309 t : s.infested.keySet()) if (!t.method_31481()) Tags.clear(t, "ff_inf");
        s.wet.clear(); s.infested.clear();
        s.bottle = null; s.swarm = null; s.guardUntil = 0; s.autoUntil = 0;
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, "ff_dry"); Tags.clear(rt.p, "ff_auto"); Tags.clear(rt.p, "ff_patch");
        }
    }

    // ---- THE BATTLE-AI DOCUMENT ----
    @Override public Playbook playbook() {
        // Builds the AI plan: preferred range 7 with a 3.5 minimum, options weighted per slot, a
        // custom step and a during step.
        return new Playbook("Stay at mid range and pepper them with finger bullets; throw the bottle " +
                "to fight from its puddle; plant plankton in them; patch up when hurt and never run dry")
            .range(7).keepAway(3.5).mobility(0.7f)
            // jab freely, except while banking 30-45 Water for a ready ultimate away from water
            .opt(Opt.tap(Slot.JAB).range(0, 20).lead(2.1).weight(3)
                .when(c -> !c.ready(Slot.ULTIMATE) || !(c.meter() >= 30 && c.meter() < 45)
                    || c.threatened() || (!inPuddle((State) c.st(), c.me, c.now) && !c.me.method_5721())))
            .opt(Opt.hold(Slot.HEAVY, 12).range(0, 7).lead(2).weight(3).keep(15).when(c -> c.meter() >= 25))
            .opt(Opt.hold(Slot.HEAVY, 12).range(0, 4.5).lead(2).weight(6).keep(15).when(c -> c.meter() >= 25 && c.closing()))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3, 14).lead(0.9).weight(4).note("bottle at them"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(2, 15).weight(4).keep(15).when(c -> c.meter() >= 35 && !infested((State) c.st(), c.target, c.now)).note("plankton swarm"))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 40).noLos().setup().weight(6).when(c -> c.hp() < .6f && c.meter() >= 25).note("patch up"))
            .opt(Opt.tap(Slot.SIGNATURE).support().range(0, 6).weight(5).when(c -> c.meter() >= 25))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            // flow back to mid range when forced in close
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(2).spacing(40).note("flow back to range"))
            .opt(Opt.tap(Slot.ULTIMATE).range(3, 15).weight(10).lead(2.1)
                // fire with a full tank, or when the target is hurt, stunned or locked down
                .when(c -> c.meter() >= 25 && c.los
                    && (c.meter() >= 45 || c.targetHp() < 0.6f || c.targetStunned() || c.targetLockedFor(12)))
                .note("full auto"))
            // walk back to the puddle to refill when low, or while banking for Full Auto
            .custom(c -> {
                FooFighters.State s = (FooFighters.State) c.st();
                // Banking is the same 30 to 45 window as the jab rule, with the ultimate ready.
                boolean banking = c.ready(Slot.ULTIMATE) && c.meter() >= 30 && c.meter() < 45;
                // Walks to a live puddle only when it is more than 1.5 and less than 16 away.
                // Returning false lets the normal options keep choosing moves.
                if ((c.meter() < 30 || banking) && s.puddle != null && c.now < s.puddleUntil
                        && c.distFrom(s.puddle) > 1.5 && c.distFrom(s.puddle) < 16)
                    c.goTo(s.puddle, 20);
                return false;
            })
            // keep aim on the target while Full Auto fires
            .during(c -> {
                if (c.acting() == Slot.ULTIMATE && c.target != null) {
                    // Aims at the predicted position raised by 0.6 of the target's height, about
                    // chest level, for each tick of Full Auto.
                    c.lookAt(c.predict(4).method_1031(0, c.target.method_17682() * 0.6, 0));
                }
                return false;
            });
    }

    // ---- THE MOVES ----

    static final class FingerBullets extends Move {
        FingerBullets() { super("Finger Bullets", 0); }
        { info = "3 plankton bullets, 1.2 / 1.2 / 1.5 dmg, about 26 blocks, 3 Water each "
            + "(+0.3 on soaked or infested targets). Under 3 Water: a wet slap, 1.2 dmg"; }
        static final float[] DMG = {1.2f, 1.2f, 1.5f};
        static final Strike SLAP = Strike.of(1.2f).reach(2.6).stun(6).push(0.3).sound(class_3417.field_14863, 1.2f);

        @Override public boolean start(StandRuntime rt) {
            // A gap of more than 14 ticks since the last shot restarts the chain at shot one.
            // count is chain % 3, so shots cycle 0, 1, 2.
            int slot = rt.actionSlot.ordinal();
            if (rt.now() - rt.chainAt[slot] > 14) rt.chain[slot] = 0;
            ActionData d = ActionData.reset(rt);
            d.count = rt.chain[slot] % 3;
            rt.anim(d.count == 2 ? 11 : d.count == 0 ? 1 : 2);
            rt.windup(2);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int slot = rt.actionSlot.ordinal();
            if (t == 2) {
                // Each shot spends 3 Water; if that fails the same tick becomes the SLAP melee
                // strike instead, and the chain still advances.
                if (rt.spendResource(3f)) {
                    bullet(rt, rt.look(), DMG[d.count], d.count == 2 ? 9 : 5, false);
                    rt.sound(class_3417.field_14694, 0.8f, 1.8f);
                } else {
                    SLAP.hit(rt); // out of water: melee slap
                }
                rt.chain[slot] = d.count + 1;
                rt.chainAt[slot] = rt.now();
                // The third shot has 9 stun and 1.5 damage, resets the chain and puts the slot on
                // a 30-tick cooldown.
                if (d.count == 2) { rt.chain[slot] = 0; rt.setCooldown(rt.actionSlot, 30); }
            }
            // The action ends after tick 9 on shots one and two, and after tick 11 on the third,
            // for its longer recovery.
            return t < 2 + (d.count == 2 ? 8 : 5);
        }
    }

    static final class PlanktonSpray extends Move {
        PlanktonSpray() { super("Plankton Spray", 70); }
        { stamina = 8; input = "hold";
          info = "Hold up to 14 ticks, release: 5 bullets in a fan, 0.6 to 0.9 dmg each "
              + "(4.5 max), 10 Water (2 bullets with less)"; }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(6);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                // Charge is tracked from the action tick until firing.
                d.charge = t;
                if (t % 3 == 0) {
                    class_243 m = rt.p.method_33571().method_1019(rt.look().method_1021(1.2));
                    rt.level().method_14199(PLANKTON, m.field_1352, m.field_1351 - 0.3, m.field_1350, 3, 0.15, 0.15, 0.15, 0);
                }
                // It fires at 14 ticks at the latest, or once the key is up after the 6-tick
                // minimum; release covers a key-up reported outside tick.
                if (t >= 14 || (t >= 6 && !rt.isHeld(rt.actionSlot.key))) fire(rt, d);
                return true;
            }
            // After firing, the action runs 10 more ticks before it ends.
            return t < d.firedAt + 10;
        }
        @Override public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired && t >= 6) fire(rt, d);
        }
        static void fire(StandRuntime rt, ActionData d) {
            d.fired = true;
            d.firedAt = rt.actionT;
            // Charge from 6 to 14 maps to 0 to 1. Charge 10 gives f = 0.5 and damage 0.6 + 0.15 =
            // 0.75; below 6 or above 14 it is clamped.
            float f = Math.max(0, Math.min(1f, (d.charge - 6) / 8f));
            float dmg = 0.6f + 0.3f * f;
            // With 10 Water, 5 bullets go out at yaw -12, -6, 0, 6 and 12. Without it, 2 bullets
            // go out at -4 and 4, and no Water is spent.
            int n = rt.spendResource(10f) ? 5 : 2;
            for (int i = 0; i < n; i++) {
                double yaw = n == 5 ? (i - 2) * 6.0 : (i == 0 ? -4 : 4);
                // The second spread value alternates -1 and 1 with i, so neighbouring bullets are
                // staggered up and down.
                bullet(rt, Shots.spread(rt.look(), yaw, (i % 2) * 2 - 1), dmg, 6, false);
            }
            rt.anim(8);
            rt.sound(class_3417.field_15095, 1f, 1.6f);
        }
    }

    static final class FillTheWound extends Move {
        FillTheWound() { super("Fill the Wound", 240); }
        { stamina = 6; resourceCost = 25;
          info = "25 Water: plankton plug a wound. The ally you aim at within 6 "
              + "heals 4; otherwise you heal 2.4 (shared healing budget: 6 HP "
              + "per 15 s)"; }

        // costs 25 water: refuse to start with less
        @Override public boolean canStart(StandRuntime rt) {
            // canStart only reports the shortage; start still spends, so a drop in Water between
            // the two also stops the move.
            if (rt.resource < 25f) { rt.deny("Needs 25 Water"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(25f)) return false;
            class_1309 target = BatchBUtil.allyInFront(rt, 6.0, 25.0);
            class_1309 who = target != null ? target : rt.p;
            // The tag shows the amount Status.heal reports, such as "PLANKTON PATCH +2.4", and
            // plain text when it reports 0.
            float got = Status.heal(who, target != null ? 4f : 2.4f);
            Tags.show(who, "ff_patch", got > 0
                ? String.format(Locale.ROOT, "PLANKTON PATCH +%.1f", got) : "PLANKTON PATCH",
                -8585348, 30);
            class_243 m = who.method_19538();
            rt.level().method_14199(PLANKTON_BIG, m.field_1352, m.field_1351 + 1, m.field_1350, 24, 0.3, 0.5, 0.3, 0.02);
            rt.anim(7);
            rt.sound(class_3417.field_15148, 1.2f, 0.8f);
            // Returning false ends the action at once; the heal has already been applied.
            return false;
        }
    }

    static final class WaterBottle extends Move {
        WaterBottle() { super("Water Bottle", 160); }
        { stamina = 6;
          info = "Throw your bottle (about 10 blocks, it arcs): it bursts on whatever "
              + "it hits, 1.5 dmg and 8 stun within 1.5, and leaves a puddle 2.2 "
              + "blocks out from where it burst (4.4 across) for 8 s. You drink "
              + "from it (+4 Water/s); enemies in it are SOAKED for 2 s (your "
              + "bullets +0.3). No Water cost"; }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            Bottle b = new Bottle();
            // Starts 0.8 ahead of the eye point and 0.2 lower, with 0.9 along the look and a 0.18
            // upward lift. A bottle still in flight is replaced without bursting.
            b.pos = rt.p.method_33571().method_1019(rt.look().method_1021(0.8))
                .method_1031(0, -0.2, 0);
            b.vel = rt.look().method_1021(0.9).method_1031(0, 0.18, 0);
            s.bottle = b;
            rt.anim(8);
            rt.sound(class_3417.field_14910, 1f, 1f);
            return false;
        }
    }

    static final class Infest extends Move {
        Infest() { super("Plankton Swarm", 160); }
        { stamina = 6; resourceCost = 20;
          info = "20 Water: a slow cloud of plankton (0.45 blocks a tick, 2 s) "
              + "drifts at the one you aim at, turning to follow. Touch it and the "
              + "plankton get inside for 5 s: 0.5 dmg/s (damage over time), you see "
              + "them through walls, and your bullets hit them +0.3. Walls and a "
              + "quick dodge stop it"; }

        // costs 20 water: refuse to start with less
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) { rt.deny("Needs 20 Water"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The seek target comes from findTarget and may be null, in which case the cloud flies
            // straight.
            if (!rt.spendResource(20f)) return false;
            State s = (State) rt.st();
            Swarm sw = new Swarm();
            sw.pos = rt.p.method_33571().method_1019(rt.look().method_1021(1)).method_1031(0, -0.3, 0);
            sw.dir = rt.look().method_1029();
            sw.seek = BatchBUtil.findTarget(rt, 18, 25);
            s.swarm = sw;
            rt.anim(7);
            rt.sound(class_3417.field_20610, 1f, 1.6f);
            return false;
        }
    }

    static final class PlanktonBody extends Move {
        PlanktonBody() { super("Plankton Body", 110); }
        { info = "10-tick window: the next hit (not binds, ultimates or damage "
            + "over time) is halved as plankton fill the wound, and you spit a "
            + "bullet back at the attacker (1 dmg, 6 stun). Whiff = 14 recovery"; }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15148, 1f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no braced hit by tick 11 the move applies 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // A whiff ends after tick 10; a successful brace holds the action to tick 12 before it
            // ends.
            return t <= 10 || (d.flag && t < 13);
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    static final class Flow extends Move {
        Flow() { super("Flow", 70); }
        { stamina = 10;
          info = "Slide about 5 blocks low along the ground the way you're moving "
              + "(8 in water)"; }

        @Override public boolean start(StandRuntime rt) {
            // Only the horizontal part of the move input is kept. With no input or a near-zero
            // one, the slide follows the flat look direction.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // The 1.5 speed factor applies in the method_5799 case; the info text gives 8 blocks
            // there against 5 otherwise.
            double s = rt.p.method_5799() ? 1.5 : 1.0;
            rt.velocity(new class_243(dir.field_1352 * s, 0.12, dir.field_1350 * s));
            rt.anim(20);
            class_243 p = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11202, p.field_1352, p.field_1351 + 0.1,
                p.field_1350, 16, 0.4, 0.05, 0.4, 0.1);
            rt.sound(class_3417.field_14998, 1f, 1.2f);
            return false;
        }
    }

    static final float SHOT_COST = 3f;
    static final float SPRAY_COST = 10f;
    static final float PATCH_COST = 25f;
    static final float INFEST_COST = 20f;
    static final float ULT_COST = 50f;
    static final float AUTO_MIN = 25f;
    static final float AUTO_PER_SHOT = 5f; // 5 water = 1 plankton bullet
    static final float DRY_LINE = 15f;

    static final class FullAuto extends Move {
        FullAuto() { super("Full Auto", 800); }
        { stamina = 10;
          resourceCost = AUTO_MIN; // 25 min to fire
          info = "25+ Water: the colony empties itself. It spends all your "
              + "Water (up to 50), and after a 12-tick telegraph (FULL AUTO over "
              + "you) fires one bullet of 0.8 dmg for every 5 spent, 3 ticks "
              + "apart: 10 bullets (8 max) at 50, 5 at 25. Press it when the "
              + "water is in hand and they are in your sights - waiting for 50 "
              + "often means never. You move at half speed while it runs; a hit "
              + "stops it"; }

        // refuse to start below the 25 water minimum
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < AUTO_MIN) { rt.deny("Needs " + (int) AUTO_MIN + " Water"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // Spends everything up to 50. At 37 Water, 37 is spent and round(37 / 5) = 7 shots are
            // queued.
            float spend = Math.min(ULT_COST, rt.resource);
            // Rechecked here, since canStart may have passed on Water that is gone by now.
            if (spend < AUTO_MIN || !rt.spendResource(spend)) return false;
            State s = (State) rt.st();
            s.autoShots = Math.round(spend / AUTO_PER_SHOT);
            // 44 ticks covers the 12-tick telegraph plus the firing window, and matches the tag
            // length and the return condition in tick.
            s.autoUntil = rt.now() + 44;
            Tags.show(rt.p, "ff_auto", "FULL AUTO", -42406, 44);
            rt.anim(19);
            rt.windup(12);
            rt.sound(class_3417.field_14860.comp_349(), 1.2f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 12) {
                if (t % 3 == 0) {
                    class_243 m = rt.p.method_33571().method_1019(rt.look().method_1021(1.4));
                    rt.level().method_14199(PLANKTON_BIG, m.field_1352, m.field_1351 - 0.3, m.field_1350, 4, 0.2, 0.2, 0.2, 0);
                }
                return true;
            }
            if (t == 12) rt.anim(5);
            // Shots go at ticks 12, 15, … 39, which is 10 slots. Each fires only while its index
            // is below autoShots, so 25 Water fires the first 5.
            if (t >= 12 && t < 42 && (t - 12) % 3 == 0 && (t - 12) / 3 < ((State) rt.st()).autoShots) {
                // A repeatable jitter from the tick number. At t = 12, 444 % 7 = 3 gives 0; at t =
                // 15, 555 % 7 = 2 gives -0.8 across and 0.4 vertical.
                double jitter = ((t * 37) % 7 - 3) * 0.8;
                bullet(rt, Shots.spread(rt.look(), jitter, -jitter * 0.5), 0.8f, 4, true);
                rt.sound(class_3417.field_14694, 0.9f, 1.6f + ((t % 4) * 0.05f));
            }
            return t < 44;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Ends the slowdown and tag at once, including when a hit interrupts the move before
            // its 44 ticks.
            s.autoUntil = 0;
            Tags.clear(rt.p, "ff_auto");
        }
    }
}
