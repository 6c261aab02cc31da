package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * Arabia Fats' sun: it floats over the fight, bakes anyone standing in the open (damage + slow)
 * and rains Sunrays from above while the user hides behind a mirror. The user is slow and takes
 * extra damage; the sun does the work, and every bake feeds Radiance.
 */
public class Sun extends StandKit {

    static final int RAY_COLOR = -7558, LANCE_COLOR = -26066;
    static final class_2390 ZONE = new class_2390(new Vector3f(1f, 0.62f, 0.18f), 1.0F);

    /**
     * FAR limits both how far the sun may be from the user before it resets and how far any ray
     * may strike.
     */
    static final double HEIGHT = 8, ZONE_R = 12, ULT_R = 14, LEASH = 16, FAR = 96;
    static final class_2960 BAKE_SLOW = BatchCSafe.id("sun_bake_slow");
    static final float SOFT = 1.2F;             // takes 20% more from everything
    static final double BAKE_SLOW_AMOUNT = -0.08; // a light slow
    static final int BAKE_SLOW_TICKS = 30;
    /**
     * Added every tick while the sun is up: 0.025 × 20 = 0.5 Radiance per second.
     */
    static final float RADIANCE_TRICKLE = 0.025F;
    static final int LANCE_STUN = 8;
    static final float BAKE_RADIANCE = 1.5F;
    static final float LANCE_DMG = 2.4F, BURST_DMG = 1.3F;
    /**
     * 50 ticks = 2.5 s between bakes for a body that stays in the open.
     */
    static final int BAKE_EVERY = 50;           // every 2.5s a held bake deals damage
    static final float FATS_SPEED = 0.8F, NOON_RAY = 0.45F;

    /** Per-user kit state. */
    static final class State {
        class_243 anchor;    // world spot the sun is over
        class_243 sunPos;    // current sun position
        /**
         * Maps each baked body to the tick of its next bake hit. Keys are compared by identity.
         */
        final Map<class_1309, Integer> baking = new IdentityHashMap<>();
        /**
         * 0 in mirrorUntil means no mirror; 0 in ultUntil means Noon is off.
         */
        int mirrorUntil, ultUntil, ultNext;
        final Map<class_1309, Integer> slowed = new IdentityHashMap<>();
        final Map<class_1309, Integer> blinded = new IdentityHashMap<>();
    }

    public Sun() {
        super("sun", "Sun");
        rig = RigFamily.OBJECT;
        modelScale = 1.6F;
        palette = new int[]{16747038, 12730636, 16767050, 16774856};
        resourceName = "Radiance"; resourceColor = -20434;
        resourceHow = "Radiance trickles in while the sun is up (0.5/s), +1.5 each time the sun bakes someone in the open, +2 per Sunray hit. Spend it on Sunburst (25) and Scorching Noon (60).";
        role = "Overhead zone / hidden user";
        canonStats = "BEAAEE";
        user = "Arabia Fats";
        part = 3;
        plan = "Hang the sun over the fight, bake anyone standing in the open and rain beams from the sky while you hide behind a mirror.";
        set(Slot.JAB, new Sunray());
        set(Slot.HEAVY, new SolarLance());
        set(Slot.SIGNATURE, new HangTheSun());
        set(Slot.SPECIAL_1, new Sunburst());
        set(Slot.SPECIAL_2, new MirrorCamouflage());
        set(Slot.DEFENSIVE, new Glare());
        set(Slot.MOBILITY, new KartDash());
        set(Slot.ULTIMATE, new ScorchingNoon());
    }

    @Override public Object newState() { return new State(); }
    /**
     * 30 Radiance covers one Sunburst (25) right away, but not Scorching Noon (60).
     */
    @Override public float startResource() { return 30; }

    // ---- shared helpers --------------------------------------------------------------------

    /** How high the sun floats at this anchor: under the nearest ceiling, at most HEIGHT, never
     * below 2.5. */
    static double sunHeight(StandRuntime rt, class_243 anchor) {
        class_243 roof = Hitbox.blockHit(rt.level(), anchor.method_1031(0, 0.5, 0), new class_243(0, 1, 0), HEIGHT + 0.5, rt.p);
        // Example: a roof 6 blocks above the anchor gives 6 - 1.2 = 4.8. The search reaches HEIGHT
        // + 0.5 from half a block up, so any roof found gives less than HEIGHT.
        return roof == null ? HEIGHT : Math.max(2.5, roof.field_1351 - anchor.field_1351 - 1.2);
    }

    static class_243 sun(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.anchor == null) s.anchor = rt.p.method_19538();
        // Height is computed only when the sun is first placed. Later moves follow it through the
        // glide in tick.
        if (s.sunPos == null) s.sunPos = s.anchor.method_1031(0, sunHeight(rt, s.anchor), 0);
        return s.sunPos;
    }

    /** Can the sun see the target? Eyes or mid-body — one clear line is enough. Water hides you. */
    static boolean sees(StandRuntime rt, class_243 sun, class_1309 e) {
        if (e.method_5799()) return false;
        return Hitbox.los(rt.level(), sun, e.method_33571(), rt.p)
                || Hitbox.los(rt.level(), sun, e.method_5829().method_1005(), rt.p);
    }

    /** In the bake zone: horizontal distance from the anchor, and not on another floor entirely. */
    static boolean inZone(class_243 anchor, class_1309 e, double r) {
        if (anchor == null || e == null) return false;
        double dx = e.method_23317() - anchor.field_1352, dz = e.method_23321() - anchor.field_1350;
        // Horizontal distance only, plus a vertical band of less than 10 blocks.
        return dx * dx + dz * dz <= r * r && Math.abs(e.method_23318() - anchor.field_1351) < 10;
    }

    static void ray(StandRuntime rt, class_243 from, class_243 to, int kind, int color, int life) {
        LineEntity l = Shots.line(rt, kind, color);
        l.startAt(from).endAt(to);
        l.life = life;
        Shots.addLine(rt, l);
    }

    /** Damage every capsule hit along from→to (beams punch through). Returns the hit entities. */
    static List<class_1309> beam(StandRuntime rt, class_243 from, class_243 to, double radius,
                                 float dmg, int stun, int flags, Set<Integer> once) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        List<class_1309> out = new ArrayList<>();
        // A ray shorter than 0.1 hits nothing.
        if (len < 0.1) return out;
        // The capsule runs 0.6 past the end point so a body touching the end is still caught.
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len + 0.6, radius)) {
            // Bodies are keyed by entity id, so a shared set makes each body take at most one hit
            // across all beams of one move.
            if (once != null && !once.add(e.method_5628())) continue;
            Hit h = Hit.of(rt.p, e, dmg).stun(stun).flags(flags);
            h.origin = from;
            if (Combat.hit(h)) out.add(e);
        }
        return out;
    }

    /** Damage ONLY the body nearest the glint: the sun answers one aimed point, so a body standing
     * in front of the victim can't soak the ray for them. */
    static List<class_1309> beamNearest(StandRuntime rt, class_243 from, class_243 to, class_243 glint,
                                        double radius, float dmg, int stun, int flags) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        List<class_1309> out = new ArrayList<>();
        if (len < 0.1) return out;
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len + 0.6, radius)) {
            // Squared distance from each body's box centre to the glint. On a tie, the first body
            // found is kept.
            double dd = e.method_5829().method_1005().method_1025(glint);
            if (dd < bestD) { bestD = dd; best = e; }
        }
        if (best == null) return out;
        Hit h = Hit.of(rt.p, best, dmg).stun(stun).flags(flags);
        h.origin = from;
        if (Combat.hit(h)) out.add(best);
        return out;
    }

    static boolean figure(class_1309 e) { return e instanceof SandFigureEntity; }

    /** Point under the crosshair: the center of the first body on the look ray, or the first
     * block, or the end of the look ray. */
    static class_243 aim(StandRuntime rt, double range) {
        class_243 eye = rt.p.method_33571();
        class_1309 t = Hitbox.first(rt.level(), rt.p, eye, rt.look(), range, 0.35);
        if (t != null) return t.method_5829().method_1005();
        class_243 hit = Hitbox.blockHit(rt.level(), eye, rt.look(), range, rt.p);
        return hit != null ? hit : eye.method_1019(rt.look().method_1021(range));
    }

    /** Ground point for ground-targeted moves: the block under the crosshair (or a point
     * `fallback` blocks ahead when nothing is hit), dropped onto the floor below it. */
    static class_243 groundAim(StandRuntime rt, double range, double fallback) {
        class_243 eye = rt.p.method_33571();
        class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(), range, rt.p);
        // On a miss, the point is `fallback` blocks ahead of the feet along the flat look. It then
        // drops at most 5 blocks below that point, and stays in the air if no floor is found.
        class_243 at = r.method_17783() != class_239.class_240.field_1333 ? r.method_17784()
                : rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback));
        class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 1, 0), new class_243(0, -1, 0), 6, rt.p);
        return ground != null ? ground : at;
    }

    static boolean mirrored(StandRuntime rt) { return rt.now() < ((State) rt.st()).mirrorUntil; }

    /** End the camouflage: the mirror can't be raised again for at least 2 s, the invisibility
     * goes, and a glint shows where it stood (bigger and louder when a hit shattered it). */
    static void breakMirror(StandRuntime rt, boolean shattered) {
        State s = (State) rt.st();
        // mirrorUntil == 0 means no mirror is up. The early return lets every move, the ultimate
        // and removal call this freely without replaying the glint or resetting the cooldown.
        if (s.mirrorUntil == 0) return;
        s.mirrorUntil = 0;
        // Only raises the remaining cooldown to 40 ticks (2 s). A longer cooldown already running
        // is left alone.
        if (rt.cooldownLeft(Slot.SPECIAL_2) < 40) rt.setCooldown(Slot.SPECIAL_2, 40);
        rt.p.method_6016(class_1294.field_5905);
        class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8));
        rt.level().method_14199(class_2398.field_11207, c.field_1352, c.field_1351 + 0.6, c.field_1350, shattered ? 14 : 5, 0.4, 0.4, 0.4, 0.05);
        rt.soundAt(c, shattered ? class_3417.field_15081 : class_3417.field_26980, 1f, shattered ? 0.8f : 1.4f);
    }

    // ---- kit rules -------------------------------------------------------------------------

    /** The glass body: everything lands harder. */
    @Override public float damageTakenMult(StandRuntime rt) { return SOFT; }

    /** The user moves slower while the sun is up. */
    @Override public float speedMult(StandRuntime rt) { return rt.summoned ? FATS_SPEED : 1f; }

    /** Out past the leash from the sun's spot, the user is Exposed. */
    @Override public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        if (!rt.summoned || s.anchor == null) return false;
        double dx = rt.p.method_23317() - s.anchor.field_1352, dz = rt.p.method_23321() - s.anchor.field_1350;
        return dx * dx + dz * dz > LEASH * LEASH;
    }

    /** Every attack breaks cover: visible moves leave the mirror. */
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // SIGNATURE and SPECIAL_2 are left out, so the sun can be moved while hidden. MOBILITY is
        // left out because Kart Dash breaks the mirror itself.
        if (slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.SPECIAL_1 || slot == Slot.DEFENSIVE || slot == Slot.ULTIMATE) breakMirror(rt, false);
    }

    /** Lift the sun's debuffs from everyone and reset the sun. */
    @Override public void onDesummon(StandRuntime rt) {
        clearDebuffs(rt);
        State make = ((State) rt.st()); make.anchor = null; make.sunPos = null;
        make.baking.clear(); make.ultUntil = 0;
    }

    /** Stand removed: drop the remote, the mirror and every debuff the sun put on people, and
     * reset the sun. */
    @Override public void onRemove(StandRuntime rt) {
        State s = ((State) rt.st());
        // The remote is cleared only on a stand that still exists.
        if (rt.stand != null && !rt.stand.method_31481()) rt.stand.setRemote(null);
        breakMirror(rt, false);
        clearDebuffs(rt);
        s.anchor = null; s.sunPos = null; s.baking.clear(); s.ultUntil = 0;
    }

    static void clearDebuffs(StandRuntime rt) {
        State s = (State) rt.st();
        for (class_1309 e : s.slowed.keySet()) BatchCSafe.unslow(e, BAKE_SLOW);
        s.slowed.clear();
        for (var en : s.blinded.entrySet())
            if (en.getValue() > rt.now()) en.getKey().method_6016(class_1294.field_5919);
        s.blinded.clear();
    }

    /** Hit while hidden: the mirror shatters and the blow lands harder (+2 dmg, at least 16 stun). */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Only hits with an attacker shatter the mirror.
        if (mirrored(rt) && hit.attacker != null) {
            breakMirror(rt, true);
            hit.damage += 2.0F;
            hit.stun = Math.max(hit.stun, 16);
        }
        return false;
    }

    /** Sunray hits feed Radiance. */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 64 don't feed Radiance.
        if (rt.action instanceof Sunray && !hit.has(64)) rt.addResource(2);
    }

    // ---- the passive + the mirror ----------------------------------------------------------

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // The mirror: while hidden and creeping, invisibility is renewed every 10 ticks and a faint
        // glint shows now and then. Moving faster than a creep or running out of time drops it.
        if (s.mirrorUntil != 0) {
            class_243 mv = rt.moveVec;
            double flat = Math.sqrt(mv.field_1352 * mv.field_1352 + mv.field_1350 * mv.field_1350);
            // Horizontal movement above 0.13 blocks per tick (2.6 blocks/s) counts as more than a
            // creep.
            boolean light = flat > 0.13;
            if (now >= s.mirrorUntil || light) {
                breakMirror(rt, false);
            } else {
                // A 20-tick invisibility renewed every 10 ticks always overlaps the last one, so
                // it never lapses while hidden. breakMirror removes it at once when cover ends.
                if (now % 10 == 0) rt.p.method_6092(new class_1293(class_1294.field_5905, 20, 0, false, false));
                if (now % 15 == 0) {
                    class_243 g = rt.p.method_19538().method_1031((rt.p.method_59922().method_43058() - .5) * .8,
                        .4 + rt.p.method_59922().method_43058() * .6, (rt.p.method_59922().method_43058() - .5) * .8);
                    rt.level().method_14199(class_2398.field_11207, g.field_1352, g.field_1351, g.field_1350, 1, 0, 0, 0, 0);
                }
            }
        }

        // The bake slow ends on its own timer, or when the target is gone.
        Iterator<Map.Entry<class_1309, Integer>> it = s.slowed.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // An entry is kept only while its timer runs and the body is alive. A dead body still
            // gets the slow removed before its entry goes.
            if (now < en.getValue() && en.getKey().method_5805()) continue;
            BatchCSafe.unslow(en.getKey(), BAKE_SLOW);
            it.remove();
        }
        // Forget dazzles that have run out.
        s.blinded.values().removeIf(until -> until <= now);

        // The slow and dazzle bookkeeping above runs before this early return, so those debuffs
        // still expire while the sun is down.
        if (!rt.summoned || rt.stand == null || rt.stand.method_31481()) {
            s.anchor = null; s.sunPos = null; s.ultUntil = 0; return;
        }
        // Written as !(distance <= FAR) rather than distance > FAR, so a NaN distance also counts
        // as too far and resets the sun.
        if ((s.anchor != null && !(s.anchor.method_1022(rt.p.method_19538()) <= FAR))
            || (s.sunPos != null && !(s.sunPos.method_1022(rt.p.method_19538()) <= FAR))) {
            s.anchor = null; s.sunPos = null;   // too far away: start over above the user
        }
        // After any reset above, this call rebuilds the anchor and sun over the user, so s.anchor
        // is non-null from here on.
        class_243 sun = sun(rt);

        // The leash: beyond it, the sun's spot drifts toward the user.
        double dx = rt.p.method_23317() - s.anchor.field_1352, dz = rt.p.method_23321() - s.anchor.field_1350;
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat > LEASH) {
            // Each tick past the leash, the spot moves 0.3 blocks (6 blocks/s) straight toward the
            // user. The sun then glides after it, so a fleeing user tows it along at half the
            // sun's own speed.
            s.anchor = s.anchor.method_1031(dx / flat * .3, 0, dz / flat * .3);
        }
        // The sun glides to its spot (never snaps), 12 b/s.
        class_243 want = s.anchor.method_1031(0, sunHeight(rt, s.anchor), 0), d = want.method_1020(sun);
        // Glide 0.6 blocks per tick, which is 12 blocks/s at 20 ticks/s. Once within 0.6 of the
        // target it lands exactly on it, so it never overshoots or jitters around the spot.
        s.sunPos = d.method_1033() <= .6 ? want : sun.method_1019(d.method_1029().method_1021(.6));
        sun = s.sunPos;                               // use the GLIDED position for rays/zone/bakes, not the target
        // The remote sits 1.6 blocks below the sun.
        rt.stand.setRemote(sun.method_1023(0, 1.6, 0));
        rt.addResource(RADIANCE_TRICKLE);             // the trickle while the sun is up
        if (now % 4 == 0) rt.level().method_14199(class_2398.field_11240, sun.field_1352, sun.field_1351, sun.field_1350, 2, .9, .9, .9, .01);
        if (now % 60 == 0) rt.soundAt(sun, class_3417.field_14993, 1.5f, .6f);

        // The zone ring, once a second
        if (now % 20 == 0) {
            // 32 points on the 12-block ring, 11.25° apart.
            int steps = 32;
            for (int i = 0; i < steps; i++) {
                double a = i * Math.PI * 2 / steps;
                rt.level().method_14199(ZONE, s.anchor.field_1352 + Math.cos(a) * ZONE_R, s.anchor.field_1351 + .1, s.anchor.field_1350 + Math.sin(a) * ZONE_R, 1, 0, 0, 0, 0);
            }
        }

        // The bake: standing in the open under the sun.
        Iterator<Map.Entry<class_1309, Integer>> bi = s.baking.entrySet().iterator();
        // Drop dead bodies, removed bodies and bodies in another level before the scan. Otherwise
        // their timers would linger in the identity map.
        while (bi.hasNext()) { class_1309 e = bi.next().getKey(); if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.level()) bi.remove(); }
        // The search box uses ULT_R (14 across, 10 up and down), wider than the bake zone. Bodies
        // found in it but outside ZONE_R drop out of the baking map here.
        for (class_1309 e : rt.level().method_8390(class_1309.class,
                new class_238(s.anchor, s.anchor).method_1009(ULT_R, 10, ULT_R), x -> Hitbox.valid(rt.p, x))) {
            // Sand figures aren't people: the sun doesn't bake them.
            boolean open = inZone(s.anchor, e, ZONE_R) && sees(rt, sun, e) && !figure(e);
            if (!open) { s.baking.remove(e); continue; }
            Integer at = s.baking.get(e);
            // The first tick in the open only starts the clock. Damage comes after 50 ticks of
            // unbroken exposure, and one tick in shade or out of the zone removes the entry and
            // restarts it.
            if (at == null) { s.baking.put(e, now + BAKE_EVERY); continue; }
            if (now % 5 == 0) rt.level().method_14199(class_2398.field_11251, e.method_23317(), e.method_23318() + .1, e.method_23321(), 2, .25, .02, .25, .01);
            // The next bake is scheduled whether or not the hit lands. The slow and the Radiance
            // only follow a landed hit.
            if (now >= at) {
                s.baking.put(e, now + BAKE_EVERY);
                Hit h = Hit.of(rt.p, e, .5f).flags(4244).slot(Slot.SIGNATURE);
                h.origin = sun;
                if (Combat.hit(h)) {
                    BatchCSafe.slow(e, BAKE_SLOW, BAKE_SLOW_AMOUNT);
                    // Stores when the slow ends, 30 ticks (1.5 s) from now. A fresh bake
                    // overwrites it and extends the slow rather than stacking it.
                    s.slowed.put(e, now + BAKE_SLOW_TICKS);
                    rt.addResource(BAKE_RADIANCE);
                    rt.level().method_14199(class_2398.field_11240, e.method_23317(), e.method_23318() + .2, e.method_23321(), 6, .3, .1, .3, .01);
                }
            }
        }

        // Noon: every 10 ticks the sun rays everyone it can see in the zone
        if (s.ultUntil != 0) {
            if (now >= s.ultUntil) { s.ultUntil = 0; }
            else if (now >= s.ultNext) {
                s.ultNext = now + 10;
                // Every volley breaks the mirror, so the user cannot hide through Noon.
                breakMirror(rt, false);   // striking is a visible act
                class_243 ultAnchor = s.anchor;
                // A sphere of ULT_R + 6 gathers candidates. inZone then keeps only those within 14
                // blocks horizontally of the anchor and less than 10 vertically.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, ultAnchor, ULT_R + 6)) {
                    if (!inZone(ultAnchor, e, ULT_R) || !sees(rt, sun, e) || figure(e)) continue; // dolls aren't people
                    class_243 to = e.method_5829().method_1005();
                    ray(rt, sun, to, 2, LANCE_COLOR, 6);
                    Hit h = Hit.of(rt.p, e, NOON_RAY).stun(1).flags(196).slot(Slot.ULTIMATE);
                    h.origin = sun;
                    Combat.hit(h);
                }
                rt.soundAt(sun, class_3417.field_14970, 1.2f, .7f);
            }
        }
    }

    // ---- 0: Sunray — a ray from the sun onto the marked spot --------------------------------

    static final class Sunray extends Move {
        Sunray() { super("Sunray", 0); info = "Mark the spot you aim at (12 blocks; it glints), and 4 ticks later a ray from the sun strikes it: 0.85 dmg, 1-tick flinch (heat, not a blow), on the one body nearest the glint. Step off the glint to dodge. 3 per string, then 1 s rest. Walls and roofs stop it"; }

        static final int WINDUP = 4, RECOVERY = 8, CHAIN_REST = 20;
        static final double RANGE = 12;
        static final float DMG = 0.85F;

        @Override
        public boolean start(StandRuntime rt) {
            int slot = Slot.JAB.ordinal();
            // The string restarts if more than 14 ticks (CHAIN_REST - 6) have passed since the
            // last strike.
            if (rt.now() - rt.chainAt[slot] > CHAIN_REST - 6) rt.chain[slot] = 0;
            ActionData d = ActionData.reset(rt);
            // count cycles 0, 1, 2. The strike with count 2 ends the string and puts the jab on a
            // 28-tick cooldown.
            d.count = rt.chain[slot] % 3;
            // Mark the spot you aim at: the glint shows where the sun will strike, and whoever has
            // stepped off it when the ray lands is missed.
            d.point = aim(rt, RANGE);
            class_243 m = d.point;
            rt.level().method_14199(class_2398.field_11207, m.field_1352, m.field_1351, m.field_1350, 3, .1, .1, .1, 0);
            rt.anim(11);
            rt.windup(WINDUP);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == WINDUP) {
                int slot = Slot.JAB.ordinal(), i = ActionData.of(rt).count;
                class_243 sun = sun(rt);
                // Strike from where the sun actually is NOW.
                class_243 to = ActionData.of(rt).point;
                if (to == null) to = aim(rt, RANGE);   // no mark stored
                // An out-of-range strike ends the action before the chain counters advance, so it
                // doesn't use up a string step.
                if (!(sun.method_1022(to) <= FAR)) return false;   // too far to strike
                class_243 dir = to.method_1020(sun).method_1029();
                // A wall between the sun and the mark stops the ray at the wall.
                class_243 wall = Hitbox.blockHit(rt.level(), sun, dir, sun.method_1022(to) + 0.6, rt.p);
                class_243 end = wall != null ? wall : to.method_1019(dir.method_1021(0.6));
                ray(rt, sun, end, 3, RAY_COLOR, 4);
                // The glint is the marked point, not the ray's end. A wall-stopped ray still hits
                // only the body nearest the mark, if that body is inside the capsule.
                List<class_1309> hit = beamNearest(rt, sun, end, to, 0.4, DMG, 1, 6);
                rt.soundAt(end, hit.isEmpty() ? class_3417.field_15102 : class_3417.field_14970, .4f, 1.8f);
                rt.level().method_14199(class_2398.field_27783, end.field_1352, end.field_1351, end.field_1350, 4, .1, .1, .1, .02);
                rt.chain[slot] = i + 1; rt.chainAt[slot] = rt.now();
                if (i == 2) { rt.chain[slot] = 0; rt.setCooldown(Slot.JAB, RECOVERY + CHAIN_REST); }
            }
            // Sunray lasts 12 ticks: the 4-tick windup plus 8 of recovery.
            return t < WINDUP + RECOVERY;
        }
    }

    // ---- 1: Solar Lance — the ground-targeted column ----------------------------------------

    static final class SolarLance extends Move {
        SolarLance() { super("Solar Lance", 90); stamina = 10; info = "10-tick windup marks a spot (24 blocks): a 1.2-wide column from the sun, 2.4 dmg, 8 stun. A roof over the spot blocks it. Whiff = 10 recovery"; }

        static final int WINDUP = 10, RECOVERY = 10;
        static final double RANGE = 24;

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.point = groundAim(rt, RANGE, 6);
            rt.anim(7);
            rt.windup(WINDUP);
            rt.soundAt(sun(rt), class_3417.field_14703, 1.2f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 p = d.point;
            // The reticle around the marked spot.
            if (t < WINDUP && t % 2 == 0) {
                for (int i = 0; i < 12; i++) {
                    // 12 points 30° apart, rotating 0.2 rad per tick.
                    double a = i * Math.PI / 6 + t * .2;
                    rt.level().method_14199(class_2398.field_11240, p.field_1352 + Math.cos(a) * 1.4, p.field_1351 + .1, p.field_1350 + Math.sin(a) * 1.4, 1, 0, 0, 0, 0);
                }
            }
            if (t == WINDUP) {
                class_243 sun = sun(rt), target = p.method_1031(0, .9, 0);
                // The lance aims 0.9 above the ground point so the wall check doesn't stop on the
                // floor itself. An unblocked column still ends on the ground point.
                if (!(sun.method_1022(target) <= FAR)) return false;
                class_243 dir = target.method_1020(sun).method_1029();
                // The check length is exactly the distance to the aim point. Only blocks between
                // the sun and the spot count as a roof.
                class_243 wall = Hitbox.blockHit(rt.level(), sun, dir, sun.method_1022(target), rt.p);
                class_243 end = wall != null ? wall : p;
                ray(rt, sun, end, 2, LANCE_COLOR, 8);
                rt.soundAt(end, class_3417.field_15152.comp_349(), .5f, 1.6f);
                rt.level().method_14199(class_2398.field_11240, end.field_1352, end.field_1351 + .3, end.field_1350, 30, .7, .3, .7, .05);
                Set<Integer> once = new HashSet<>();
                List<class_1309> hit = beam(rt, sun, end, .6, LANCE_DMG, LANCE_STUN, 4, once);
                // the column hitsphere at the struck point — only on a CLEAR hit, so aiming at a
                // roof actually reads as the wall it is
                if (wall == null) {
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, .6, 0), 1.4)) {
                    if (!once.add(e.method_5628())) continue;
                    Hit h = Hit.of(rt.p, e, LANCE_DMG).stun(LANCE_STUN).flags(4);
                    h.origin = sun;
                    if (Combat.hit(h)) hit.add(e);
                }
                }
                // Recovery is added only when neither the column nor the sphere landed.
                if (hit.isEmpty()) rt.recover(RECOVERY);
            }
            // The lance ends 4 ticks after the strike; a whiff adds its own recovery.
            return t < WINDUP + 4;
        }
    }

    // ---- 2: Hang the Sun — where he stands he burns ------------------------------------------

    static final class HangTheSun extends Move {
        HangTheSun() { super("Hang the Sun", 60); info = "Send the sun over the spot you look at (20 blocks); it glides there at 12 b/s and bakes the people in a 12-block zone (anyone in the open there: 0.5 dmg every 2.5 s and -8% speed for 1.5 s). Stray 16 blocks from it and you are Exposed (+25% damage taken). Send it where they must stand, then keep within 16 of it"; }

        static final double RANGE = 20;

        @Override
        public boolean start(StandRuntime rt) {
            State s = ((State) rt.st());
            // Resolve the sun first so it glides from where it already is. If there is no sun yet,
            // it starts above the user rather than appearing over the new spot.
            sun(rt);
            // Where you look, not where you stand
            s.anchor = groundAim(rt, RANGE, 8);
            rt.anim(11);
            rt.soundAt(s.anchor, class_3417.field_14891, 1.2f, 1.4f);
            rt.level().method_14199(ZONE, s.anchor.field_1352, s.anchor.field_1351 + .2, s.anchor.field_1350, 20, 1.5, .1, 1.5, 0);
            return false;
        }
    }

    // ---- 3: Sunburst — dump radiance as a flare around the anchor ----------------------------

    static final class Sunburst extends Move {
        Sunburst() { super("Sunburst", 140); resourceCost = 25; stamina = 8; info = "25 Radiance: 8-tick flare, then a ray at every enemy the sun can see in its zone (1.3 dmg, 8 stun) and 8 stray rays (1 dmg)"; }

        static final int WINDUP = 8, RECOVERY = 4;

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) { rt.deny("Needs 25 Radiance"); return false; } return true; }

        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(25);
            rt.anim(7);
            rt.windup(WINDUP);
            rt.soundAt(sun(rt), class_3417.field_14991, 1.6f, .6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 sun = sun(rt);
            if (t < WINDUP && t % 2 == 0)
                rt.level().method_14199(class_2398.field_11240, sun.field_1352, sun.field_1351, sun.field_1350, 12, 1.4, 1.4, 1.4, .05);
            if (t == WINDUP) {
                State s = ((State) rt.st());
                class_243 anchor = s.anchor;
                // The Radiance is already spent in start; with no anchor the burst ends without
                // striking.
                if (anchor == null) return false;   // nowhere to burst from
                Set<Integer> once = new HashSet<>();
                // ZONE_R + 4 gathers candidates; inZone then applies the 12-block horizontal and
                // 10-block vertical limits.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, anchor, ZONE_R + 4)) {
                    if (!inZone(anchor, e, ZONE_R) || !sees(rt, sun, e)) continue;
                    class_243 to = e.method_5829().method_1005();
                    ray(rt, sun, to, 2, LANCE_COLOR, 6);
                    beam(rt, sun, to, .5, BURST_DMG, LANCE_STUN, 6, once);
                }
                // the stray rays rake the zone around the anchor
                for (int i = 0; i < 8; i++) {
                    // Eight stray rays 45° apart, each turned by up to 0.5 rad, landing 2 to 7
                    // blocks from the anchor.
                    double a = i * Math.PI / 4 + rt.p.method_59922().method_43058() * .5;
                    double r = 2 + rt.p.method_59922().method_43058() * 5;
                    class_243 g = anchor.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r);
                    class_243 dir = g.method_1020(sun).method_1029();
                    // Stray rays reach at most 20 blocks from the sun and stop at the first block.
                    class_243 wall = Hitbox.blockHit(rt.level(), sun, dir, 20, rt.p);
                    class_243 end = wall != null ? wall : sun.method_1019(dir.method_1021(20));
                    ray(rt, sun, end, 3, RAY_COLOR, 5);
                    beam(rt, sun, end, .4, 1.0f, 4, 6, once);
                }
                rt.soundAt(sun, class_3417.field_14970, 1.5f, .5f);
            }
            return t < WINDUP + RECOVERY;
        }
    }

    // ---- 4: Mirror Camouflage — vanish (creep to reposition) ---------------------------------

    static final class MirrorCamouflage extends Move {
        MirrorCamouflage() { super("Mirror Camouflage", 200); selfOnly = true; stamina = 6; info = "Invisible for up to 8 s while you move no faster than a sneak and don't attack (any Sun attack drops it). Cooldown 10 s from when you hide, and at least 2 s after it drops. A faint glint gives you away. Hit while hidden: +2 dmg and 16 stun. The user is no fighter: he moves at 80% while the sun is up, and every blow that reaches him deals +20%"; }

        static final int DURATION = 160;   // up to 8s
        // Moving faster than a creep drops the mirror (see tick).
        @Override public boolean start(StandRuntime rt) {
            State s = ((State) rt.st());
            s.mirrorUntil = rt.now() + DURATION;
            // The cooldown is measured from the moment the hide begins.
            rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
            rt.p.method_6092(new class_1293(class_1294.field_5905, 20, 0, false, false));
            class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1));
            rt.level().method_14199(class_2398.field_11207, c.field_1352, c.field_1351 + .6, c.field_1350, 8, .4, .5, .4, .01);
            rt.sound(class_3417.field_43154, 1f, 1.2f);
            return false;   // instant
        }
    }

    // ---- 5: Glare — the personal defensive, reflected sun around you -------------------------

    static final class Glare extends Move {
        Glare() { super("Glare", 180); info = "4-tick flare: enemies within 8 blocks that the sun can see take 1 (6 stun), are dazzled 0.8 s and pushed 1.5 blocks away (never off a ledge). Cooldown 9 s. Whiff = 14 recovery"; }

        static final int WINDUP = 4, BLIND = 16;   // 0.8s
        static final double PUSH = 1.5;

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(6);
            rt.soundAt(sun(rt), class_3417.field_14703, 1, 2f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == WINDUP) {
                class_243 sun = sun(rt);
                int n = 0;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 8)) {
                    if (!sees(rt, sun, e)) continue;   // the sun has to see them
                    class_243 away = e.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, e, 1f).stun(6).push(BatchCSafe.safePush(e, away, PUSH), .2).dir(away).flags(132);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(h)) {
                        e.method_6092(new class_1293(class_1294.field_5919, BLIND, 0, false, false));
                        ((State) rt.st()).blinded.put(e, rt.now() + BLIND);   // tracked so it can be lifted early
                        n++;
                    }
                }
                rt.level().method_14199(class_2398.field_17909, sun.field_1352, sun.field_1351, sun.field_1350, 1, 0, 0, 0, 0);
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8;
                    rt.level().method_14199(class_2398.field_11240, c.field_1352 + Math.cos(a) * 2.5, c.field_1351 + .3, c.field_1350 + Math.sin(a) * 2.5, 1, 0, 0, 0, .02);
                }
                // Recovery only when nobody was hit.
                if (n == 0) rt.recover(14);
            }
            return t < WINDUP + 3;
        }
    }

    // ---- 6: Kart Dash — the getaway -----------------------------------------------------------

    static final class KartDash extends Move {
        KartDash() { super("Kart Dash", 90); stamina = 10; info = "Zoom 8 blocks the way you face. Leaves the mirror behind"; }

        @Override public boolean start(StandRuntime rt) {
            breakMirror(rt, false);
            rt.motion(1, class_243.field_1353, 1.15, 7);
            rt.anim(20);
            rt.sound(class_3417.field_14784, 0.8f, 1.6f);
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11204, c.field_1352, c.field_1351 + .1, c.field_1350, 6, .3, .05, .3, .01);
            return false;
        }
    }

    // ---- U: Scorching Noon — rays everyone the sun sees ---------------------------------------

    static final class ScorchingNoon extends Move {
        ScorchingNoon() { super("Scorching Noon", 800); resourceCost = 60; info = "60 Radiance: 16-tick telegraph, then for 5 s the sun rays everyone it can see within 14 blocks every 0.5 s (people, not dolls or decoys; 0.45 dmg each, 4.5 max; a 1-tick flinch, not a stun). Shade, water or a guard facing the sun stop it"; }

        static final int WINDUP = 16, RECOVERY = 2, EVERY = 10, RAINS = 10;

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Radiance"); return false; } return true; }

        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(60);
            rt.anim(7);
            rt.windup(WINDUP);
            class_243 sun = sun(rt);
            rt.soundAt(sun, class_3417.field_14891, 2f, .5f);
            rt.soundAt(sun, class_3417.field_14991, 2f, .4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State s = ((State) rt.st());
            sun(rt);   // makes sure the sun and its anchor exist
            if (t < WINDUP && t % 2 == 0) {   // the noon halo
                int steps = 40;
                for (int i = 0; i < steps; i++) {
                    double a = i * Math.PI * 2 / steps + t * 0.05;
                    rt.level().method_14199(class_2398.field_11240, s.anchor.field_1352 + Math.cos(a) * ULT_R, s.anchor.field_1351 + .2, s.anchor.field_1350 + Math.sin(a) * ULT_R, 1, 0, .05, 0, 0);
                }
            }
            if (t == WINDUP) {
                // EVERY * RAINS = 100 ticks (5 s). Setting ultNext to now makes the first volley
                // fire at once, and at most 10 volleys of 0.45 fit, for 4.5 damage.
                s.ultUntil = rt.now() + EVERY * RAINS;
                s.ultNext = rt.now();
                rt.soundAt(s.sunPos, class_3417.field_15152.comp_349(), .8f, .5f);
            }
            return t < WINDUP + RECOVERY;
        }
    }

    // ---- playbook -----------------------------------------------------------------------------

    static boolean baked(Ctx c) {   // the target stands in the open inside the zone
        State s = ((State) c.st());
        // The zone test uses a 0.5-block margin, so the playbook treats a target as baked only
        // when it is clearly inside.
        return c.target != null && s.anchor != null && s.sunPos != null
            && inZone(s.anchor, c.target, ZONE_R - 0.5) && sees(c.rt, s.sunPos, c.target);
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Keep 10 blocks off and hang the sun over them so it bakes; Sunray strings from the sky, a leading Solar Lance on anyone pinned, Sunburst when they're in the open, Glare whoever gets close, hide behind the mirror (creeping) to reset when hurt, and Scorching Noon when they're stuck in the zone")
            .range(10).keepAway(7).mobility(0.5f)
            .opt(Opt.tap(Slot.SIGNATURE).range(0, ZONE_R + 7).feet().weight(8).when(c -> { State s = ((State) c.st()); return s.anchor == null || !inZone(s.anchor, c.target, ZONE_R - 3); }))   // move it any time, even hidden
            .opt(Opt.tap(Slot.JAB).range(0, 10).lead(2.5).weight(3).when(c -> !mirrored(c.rt)))
            .opt(Opt.tap(Slot.HEAVY).range(3, 22).feet().lead(0.8).weight(3).when(c -> !mirrored(c.rt) && baked(c)))
            .opt(Opt.tap(Slot.HEAVY).range(3, 22).feet().weight(7).when(c -> !mirrored(c.rt) && (c.targetLockedFor(10) || c.targetStunned())))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 30).noLos().weight(5).when(Sun::baked))
            .opt(Opt.tap(Slot.DEFENSIVE).range(0, 4.5).weight(6))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() && c.dist < 7))
            .opt(Opt.tap(Slot.SPECIAL_2).range(7, 30).noLos().setup().weight(4).when(c -> baked(c) && (c.hp() < 0.6f || (c.meter() < 25 && !c.ready(Slot.JAB))) && c.sinceWeWereHit() > 30))
            .opt(Opt.tap(Slot.MOBILITY).escape().away())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 30).noLos().weight(10).when(c -> baked(c) && (c.targetHp() < 0.7f || c.targetLockedFor(16))))
            // While hidden: sneak, hold the spot where the mirror went up, and act only with Glare
            // and Sunburst until the mirror is nearly spent.
            .custom(c -> {
                boolean hidden = mirrored(c.rt);
                // Sneak is toggled only when the hidden state changes. The spot is recorded once,
                // when hiding begins.
                if (c.memInt("sunSneak") != (hidden ? 1 : 0)) { c.sneak(hidden); c.memInt("sunSneak", hidden ? 1 : 0); if (hidden) c.mem.put("sunSpot", c.me.method_19538()); }
                if (!hidden) return false;   // not hidden: normal brain
                Object spot = c.mem.get("sunSpot");
                if (spot instanceof class_243 v) c.goTo(v, 12);
                State s = ((State) c.st());
                // Ticks since the mirror went up. Example: 40 ticks in, 120 remain, and 160 - 120
                // = 40.
                int hid = MirrorCamouflage.DURATION - (s.mirrorUntil - c.now);   // ticks spent hidden so far
                if (c.dist < 4.5 && c.ready(Slot.DEFENSIVE)) { c.tap(Slot.DEFENSIVE); return true; }   // someone close: Glare them off
                if (baked(c) && c.ready(Slot.SPECIAL_1) && hid > 40) { c.tap(Slot.SPECIAL_1); return true; }   // flare a baked target from hiding, after 2 s
                // Returning true keeps the hidden routine in charge. Control goes back to the
                // normal brain only in the mirror's last 20 ticks, and only once Sunray is ready.
                return hid < 140 || !c.ready(Slot.JAB);   // stay hidden unless the mirror is nearly spent and a Sunray is ready
            });
    }
}
