package com.beltania.kits.part3;

import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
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

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Wheel of Fortune - a vehicle stand that wraps its user: the car carries
 * the driver, steers with him, and climbs walls with him.
 *
 * Gasoline is fuel: it fills while you're actually driving, and it lights things
 * up. The whole kit is one verb - soak them, then Spark. The signature sprays a
 * cone and drops gasoline puddles; a second press ignites every soaked enemy and
 * every puddle at once, and anyone in a puddle steps straight into the fire.
 *
 * The speed is the draw: Full Throttle is a telegraphed 9-block charge that
 * knocks anything it hits 3 blocks; Spike Tyres shred whoever you drive into;
 * Road Rage runs 15 blocks down a lane and leaves a fire trail behind you.
 */
public class WheelOfFortune extends StandKit {
    static final class_2390 GAS = new class_2390(new Vector3f(0.62f, 0.5f, 0.12f), 1f); // gasoline-coloured dust
    static final int MAX_PUDDLES = 6;

    static final class Puddle {
        final class_243 pos; final int until;
        Puddle(class_243 p, int u) { pos=p; until=u; }
    }
    static final class State {
        final List<Puddle> puddles = new ArrayList<>();
        final Map<class_1309, Integer> soaked = new HashMap<>();
        final Map<Integer, Integer> shredReady = new HashMap<>();          // per-victim tyre cooldown
        int spikesUntil, armourUntil, crumpleUntil;
        int nextIgniteAt;                                                  // re-spark lockout
        boolean sparkPending;
        final Set<class_1309> touched = new HashSet<>(); // statuses handed out, to clear on release
    }

    public WheelOfFortune() {
        super("wheel_of_fortune", "Wheel of Fortune");
        this.rig = RigFamily.OBJECT;
        this.wrapsUser = true;
        this.palette = new int[]{3104140, 1973794, 13224393, 16766042};
        this.resourceName = "Gasoline";
        this.resourceColor = -3562950;
        this.resourceHow = "Gasoline fills while you drive (on the ground at speed), and on rams (+10), bumps and tyre shreds (+4). Spray costs 20, Spike Tyres 15, Armoured Hull 25, Road Rage 50.";
        this.role = "Vehicle bruiser / chase and ignite";
        this.canonStats = "BDDAED"; this.user = "ZZ"; this.part = 3;
        this.plan = "Stay behind the wheel: soak them in gasoline, run them down through the puddles, then spark the lot.";

        set(Slot.JAB, new ChainJab("Bumper", 3, 5,
                Strike.of(1.6f).reach(3.0).radius(0.8).stun(6).push(0.6).sound(class_3417.field_14670, 1.4f),
                Strike.of(2.0f).reach(3.0).radius(0.8).stun(9).push(1.4).sound(class_3417.field_14670, 1.0f)
        ).anims(new int[]{1, 2}, 4).info("2 bumper bashes, 1.6 and 2.0 (3 blocks, wide)"));
        set(Slot.HEAVY, new FullThrottle());
        set(Slot.SIGNATURE, new GasSpray());
        set(Slot.SPECIAL_1, new SpikeTyres());
        set(Slot.SPECIAL_2, new ArmouredHull());
        set(Slot.DEFENSIVE, new CrumpleZone());
        set(Slot.MOBILITY, new WallDrive());
        set(Slot.ULTIMATE, new RoadRage());
    }

    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 50f; }

    // a puddle or a wet body is the promise of a blast
    static boolean canIgnite(State s) { return !s.puddles.isEmpty() || !s.soaked.isEmpty(); }

    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        return canIgnite(s) ? 1 : 0;
    }

    /** Passive: the car is faster than walking; spikes speed it up, armour slows it down. */
    @Override public float speedMult(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        float m = rt.summoned ? 1.30f : 1.0f;
        if (now < s.spikesUntil) m *= 1.15f;
        if (now < s.armourUntil) m *= 0.85f;
        return m;
    }

    @Override public float damageTakenMult(StandRuntime rt) {
        State s = (State) rt.st();
        if (rt.now() < s.armourUntil) return 0.6f;
        return rt.summoned ? 0.82f : 1f;
    }

    // ---- gasoline: soaked enemies are fuel waiting for a spark ----
    static void soak(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        // put replaces the expiry, so a re-soak sets a new end time rather than extending the old
        // one; the chat notice fires only on the first soak.
        Integer old = s.soaked.put(e, rt.now() + ticks);
        // The glowing effect is given for exactly the soak length, and it is removed by hand
        // wherever the soak ends early.
        e.method_6092(new class_1293(class_1294.field_5908, ticks, 0, false, true));
        if (old == null && e instanceof class_3222 sp)
            sp.method_7353(class_2561.method_43470("Soaked in gasoline!"), true);
    }

    static class_243 ground(StandRuntime rt, class_243 at) {
        var g = Hitbox.blockHit(rt.level(), at.method_1031(0.0, 2.0, 0.0), new class_243(0.0, -1.0, 0.0), 6.0, rt.p);
        return g != null ? g.method_1031(0.0, 0.05, 0.0) : at;
    }

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        class_243 mv = new class_243(rt.moveVec.field_1352, 0.0, rt.moveVec.field_1350);
        double speed = mv.method_1033();

        // fuel: fills only while driving on the ground
        if (rt.summoned && rt.p.method_24828() && speed > 0.15 && speed < 2.0)
            rt.addResource((float)(0.35 * speed));

        // retire dried-up puddles, and keep soaking whoever's standing in one
        for (var it = s.puddles.iterator(); it.hasNext(); ) {
            Puddle pd = it.next();
            if (now >= pd.until) { it.remove(); continue; }
            // Both the dust and the soak check run on the world clock, so every puddle pulses on
            // the same ticks.
            if (now % 8 == 0)
                level.method_14199(GAS, pd.pos.field_1352, pd.pos.field_1351 + 0.05, pd.pos.field_1350, 3, 0.5, 0.0, 0.5, 0.0);
            if (now % 10 == 0) {
                var box = new class_238(pd.pos, pd.pos).method_1009(1.0, 0.6, 1.0);
                for (var e : level.method_8390(class_1309.class, box,
                        e -> Hitbox.valid(rt.p, e))) {
                    // The splash sound plays only for a new soak, not on every 10-tick refresh.
                    if (!s.soaked.containsKey(e))
                        rt.soundAt(pd.pos, class_3417.field_21074, 1.0f, 0.5f);
                    soak(rt, e, 200);
                }
            }
        }

        // expire soaks (time, death, another world, water), and drip while they last
        for (var it = s.soaked.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            class_1309 t = e.getKey();
            // A soak ends on death, changing world, timing out or touching water; only the water
            // case strips the effect here, the others let it run out on its own.
            if (!t.method_5805() || t.method_37908() != level || now >= e.getValue() || t.method_5799()) {
                // water washes the gasoline off
                if (t.method_5799()) t.method_6016(class_1294.field_5908);
                it.remove();
                continue;
            }
            if (now % 4 == 0)
                level.method_14199(class_2398.field_20535,
                        t.method_23317(), t.method_23318() + t.method_17682() * 0.7, t.method_23321(), 1, 0.25, 0.2, 0.25, 0.0);
        }

        // tyres: driving into people shreds them
        if (now < s.spikesUntil && rt.summoned && speed > 0.12) {
            class_243 dir = mv.method_1029();
            for (var e : level.method_8390(class_1309.class,
                    rt.p.method_5829().method_1014(0.6), e -> Hitbox.valid(rt.p, e))) {
                // Keyed by entity id, each victim is shredded at most once per 15 ticks (0.75 s)
                // however long the car stays against it.
                if (s.shredReady.getOrDefault(e.method_5628(), 0) > now) continue;
                s.shredReady.put(e.method_5628(), now + 15);
                Hit h = Hit.of(rt.p, e, 1.5f).stun(8).push(1.0).dir(dir).flags(1)
                        .slot(Slot.SPECIAL_1);
                if (Combat.hit(h))
                    level.method_14199(class_2398.field_11205,
                            e.method_23317(), e.method_23318() + 0.4, e.method_23321(), 8, 0.3, 0.2, 0.3, 0.1);
            }
            if (now % 3 == 0)
                level.method_14199(class_2398.field_11205,
                        rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 2, 0.5, 0.05, 0.5, 0.05);
        }

        // cheap housekeeping on a slow clock
        if (now % 40 == 0) {
            // Expired cooldowns are pruned every 40 ticks so the map doesn't grow with every
            // victim ever shredded.
            s.shredReady.values().removeIf(v -> v < now);
            s.touched.removeIf(e -> !e.method_5805());
        }

        // armoured hull: running repairs, and the hull glows while it holds
        if (now < s.armourUntil && rt.p.method_6032() < rt.p.method_6063())
            Status.heal(rt.p, 0.02f);
        if (now < s.armourUntil && now % 6 == 0)
            level.method_14199(class_2398.field_29642,
                    rt.p.method_23317(), rt.p.method_23318() + 0.5, rt.p.method_23321(), 2, 0.6, 0.3, 0.6, 0.0);
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // bumps and tyre shreds feed the tank - rams pay their own +10, ultimates don't count
        if (hit.has(1) && !hit.has(64) && hit.stun < 15) rt.addResource(4f);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();

        // crumple zone: brace early, eat the impact, and the car wins the trade
        if (rt.action instanceof CrumpleZone && rt.now() < s.crumpleUntil
                && !hit.has(32) && !hit.has(64)) {
            // Zeroing the window makes the brace absorb only a single hit.
            s.crumpleUntil = 0;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14833, 0.7f, 1.4f);
            rt.particles(class_2398.field_11205,
                    rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0.0, 0.6, 0.0), 12, 0.4, 0.1);
            if (hit.attacker != null && hit.has(1) && hit.attacker.method_5739(rt.p) < 4.5) {
                var atk = hit.attacker;
                // The bounce is delayed a tick so it lands after the incoming hit resolves; atk is
                // captured because hit may be reused.
                rt.schedule(1, () -> {
                    Hit b = Hit.of(rt.p, atk, 1.5f).stun(10).push(3.5, 0.3).flags(1);
                    // Pushing along attacker minus car sends the attacker straight away from the
                    // car.
                    b.pushDir = atk.method_19538().method_1020(rt.p.method_19538());
                    Combat.hit(b);
                });
            }
            // The flag tells CrumpleZone.tick to skip the 14-tick whiff recovery and end by tick
            // 14.
            ActionData.of(rt).flag = true; // eat the recovery - the counter was the payment
            return false;
        }
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // release: wash off every soak and end any burn or sling this car still owns
        for (var e : s.soaked.keySet())
            e.method_6016(class_1294.field_5908);
        s.soaked.clear();
        s.puddles.clear();
        s.shredReady.clear();
        int now = rt.now();
        // Burns and slings are ended only if this car still owns them, so another source that took
        // over keeps its effect.
        for (var e : s.touched) {
            Status st = Status.peek(e);
            if (st == null) continue;
            if (st.burnBy == rt.p) st.burnUntil = now;
            if (st.slingBy == rt.p) st.slingUntil = now;
        }
        s.touched.clear();
        s.armourUntil = 0; s.spikesUntil = 0;
        s.sparkPending = false;
    }

    // ============================================================
    /** The spark: every soaked body within 24 blocks and every puddle goes up at once. */
    static void ignite(StandRuntime rt) {
        State s = (State) rt.st();
        s.sparkPending = false;
        class_3218 level = rt.level();
        rt.now();
        List<class_1309> burnt = new ArrayList<>();

        // Iterates a copy of the keys because the map is cleared after both loops.
        for (var e : new ArrayList<>(s.soaked.keySet())) {
            // Dead, off-world or more than 24 blocks away are skipped, but their soak is still
            // discarded by the clear below.
            if (!e.method_5805() || e.method_37908() != level || e.method_5739(rt.p) > 24.0f) continue;
            burnt.add(e);
            Hit h = Hit.of(rt.p, e, 2.5f).stun(10).flags(20).slot(Slot.SIGNATURE);
            h.origin = e.method_19538();
            Combat.hit(h);
            burn(rt, e, 60);
            e.method_6016(class_1294.field_5908);
            level.method_14199(class_2398.field_11240,
                    e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 30, 0.4, 0.6, 0.4, 0.05);
        }
        for (Puddle pd : new ArrayList<>(s.puddles)) {
            StandBlocks.fireRing(level, pd.pos, 1.0, 4);
            level.method_14199(class_2398.field_11240,
                    pd.pos.field_1352, pd.pos.field_1351 + 0.3, pd.pos.field_1350, 25, 0.8, 0.3, 0.8, 0.05);
            for (var e : Hitbox.sphere(level, rt.p, pd.pos.method_1031(0.0, 0.5, 0.0), 1.8)) {
                // burnt holds everyone already hit this spark, so a body that is both soaked and
                // in a puddle, or in two overlapping puddles, takes only the larger soaked blast
                // once.
                if (burnt.contains(e)) continue;
                burnt.add(e);
                Hit h = Hit.of(rt.p, e, 1.5f).stun(6).flags(4).slot(Slot.SIGNATURE);
                h.origin = pd.pos;
                Combat.hit(h);
                burn(rt, e, 40);
            }
        }
        // the fuel is spent, whether it reached anyone or not
        s.puddles.clear(); s.soaked.clear();
        rt.sound(class_3417.field_15013, 1.2f, 0.7f);
        rt.sound(class_3417.field_15152, 0.5f, 1.6f);
    }

    /** Burn for at least the given ticks, credited to this car, and remembered so
     *  onRemove can put it out. */
    static void burn(StandRuntime rt, class_1309 e, int ticks) {
        Status st = Status.of(e);
        // Math.max lets a shorter burn never cut short a longer one already running, though credit
        // still moves to this car.
        st.burnUntil = Math.max(st.burnUntil, rt.now() + ticks);
        st.burnBy = rt.p;
        ((State) rt.st()).touched.add(e);
    }

    // ============================================================
    /** Full Throttle: rev, then a straight charge that holds for its whole length. */
    static final class FullThrottle extends Move {
        FullThrottle() { super("Full Throttle", 90); stamina = 10f;
            info = "8-tick rev, then a 9-block charge: 3.5 dmg + 18 stun, knocked 3 blocks; into a wall within 0.7 s for +1 (4.5 max). Whiff = 20 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14784, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            if (t == 8) {
                rt.anim(19);
                rt.motion(1, class_243.field_1353, 0.85, 10);
                rt.sound(class_3417.field_14733, 0.6f, 1.6f);
            }
            if (t >= 8 && t < 18) {
                class_243 f = rt.flatLook();
                for (var e : Hitbox.capsule(rt.level(), rt.p, rt.p.method_19538().method_1031(0.0, 0.6, 0.0), f, 1.8, 0.9)) {
                    // hitIds keeps one charge from hitting the same entity twice across its ten
                    // active ticks.
                    if (!d.hitIds.add(e.method_5628())) continue;
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(18).push(3.0, 0.25).dir(f).flags(1);
                    if (Combat.hit(h)) {
                        // slung for 14 ticks: slamming into something in that time deals 1 more
                        Status st = Status.of(e);
                        // 14 ticks is the 0.7 s wall-slam window from the info text, 3.5 + 1
                        // giving the 4.5 maximum.
                        st.slingUntil = rt.now() + 14; st.slingDamage = 1f;
                        s.touched.add(e); st.slingBy = rt.p;
                        rt.addResource(10f);
                        rt.soundAt(e.method_19538(), class_3417.field_14833, 0.8f, 0.6f);
                    }
                }
                rt.level().method_14199(class_2398.field_11204,
                        rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 2, 0.4, 0.0, 0.4, 0.01);
            }
            // A whiff costs 20 ticks of recovery, a connecting ram only 6.
            if (t == 18) rt.recover(d.hitIds.isEmpty() ? 20 : 6);
            return t < 18;
        }
    }

    // ============================================================
    /** Gasoline Spray: the car fires a cone, and everything it touches is fuel. */
    static final class GasSpray extends Move {
        GasSpray() { super("Gasoline Spray", 60); stamina = 6f; resourceCost = 20f;
            info = "20 Gasoline: spray a 7-block cone - enemies in it are soaked 15 s (water washes it off) and 3 puddles (15 s) soak whoever steps in. Z again: Spark! (8-tick fuse) - soaked enemies within 24 go up for 2.5 unblockable + 3 s burn; anyone else standing in a puddle takes 1.5 + 2 s burn";
        }
        // Z again IGNITES everything wet. a puddle counts - wet is a promise of a blast.
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // Returning false lets the press be handled as an ordinary start, so with nothing wet
            // the key still sprays.
            if (!canIgnite(s) || rt.busy() || !rt.summoned) return false;
            if (Status.of(rt.p).locked(rt.now())) return false;
            // Returning true here claims the press without re-arming, so a second tap during the
            // 8-tick fuse or the 40-tick lockout does nothing instead of falling through to a
            // fresh spray.
            if (s.sparkPending || rt.now() < s.nextIgniteAt) return true; // already sparking or locked out: swallow the press
            s.sparkPending = true;
            s.nextIgniteAt = rt.now() + 40;
            rt.anim(7);
            rt.sound(class_3417.field_15145, 1.4f, 0.8f);
            // spark lines draw themselves from the muzzle to every puddle and soaked body
            class_243 from = rt.p.method_19538()
                    .method_1019(rt.flatLook().method_1021(1.2)).method_1031(0.0, 0.3, 0.0);
            for (int k = 1; k <= 4; k++) {
                // k/4 walks the line from the muzzle toward each target: 0.25, 0.5, 0.75 and 1.0
                // of the way at ticks 2, 4, 6 and 8, so the spark reaches the targets on the tick
                // ignite runs.
                double f = k / 4.0;
                rt.schedule(k * 2, () -> {
                    List<class_243> to = new ArrayList<>();
                    for (var pd : s.puddles) to.add(pd.pos);
                    for (var e : s.soaked.keySet()) to.add(e.method_19538().method_1031(0.0, 0.5, 0.0));
                    for (var p : to) {
                        var at = from.method_35590(p, f);
                        rt.level().method_14199(class_2398.field_29644,
                                at.field_1352, at.field_1351, at.field_1350, 4, 0.1, 0.1, 0.1, 0.05);
                    }
                });
            }
            // Ignition lands on the same tick as the last spark line (k = 4, delay 8).
            rt.schedule(8, () -> ignite(rt));
            return true;
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) { rt.deny("Needs 20 Gasoline"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(20f);
            rt.anim(7);
            rt.windup(4);
            rt.sound(class_3417.field_14834, 1.2f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            class_243 f = rt.flatLook();
            if (t >= 4 && t <= 10 && t % 2 == 0) {
                for (double k = 1.5; k <= 7.0; k += 1.1) {
                    class_243 at = rt.p.method_19538().method_1019(f.method_1021(k)).method_1031(0.0, 0.9 - k * 0.08, 0.0);
                    rt.level().method_14199(GAS, at.field_1352, at.field_1351, at.field_1350, 3, 0.15 * k * 0.4, 0.1, 0.15 * k * 0.4, 0.02);
                }
            }
            if (t == 6) {
                int now = rt.now();
                // The soak cone uses the full look vector, while puddles and dust follow the flat
                // look, so aiming up or down tilts only the soak.
                for (var e : Hitbox.arc(rt.level(), rt.p, rt.p.method_19538().method_1031(0.0, 1.0, 0.0), rt.look(), 7.0, 25.0))
                    soak(rt, e, 300);
                for (double k : new double[]{2.5, 4.5, 6.5}) {
                    class_243 at = ground(rt, rt.p.method_19538().method_1019(f.method_1021(k)));
                    while (s.puddles.size() >= MAX_PUDDLES) s.puddles.remove(0);
                    // 300 ticks matches the 15 s in the info text; soaking from a puddle only
                    // lasts 200 ticks but is renewed every 10 ticks while standing in it.
                    s.puddles.add(new Puddle(at, now + 300));
                    rt.level().method_14199(class_2398.field_20536,
                            at.field_1352, at.field_1351 + 0.1, at.field_1350, 6, 0.5, 0.0, 0.5, 0.0);
                }
                rt.sound(class_3417.field_21074, 1.0f, 0.6f);
            }
            return t < 12;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Spark!" : name; }
    }

    // ============================================================
    /** Spike Tyres: for 5 seconds the car grinds down everything it drives into.
     *  The kit tick does the shredding; this just switches it on. */
    static final class SpikeTyres extends Move {
        SpikeTyres() { super("Spike Tyres", 220); stamina = 8f; resourceCost = 15f;
            info = "15 Gasoline, 5 s: +15% speed and anyone you drive into is shredded for 1.5 + 8 stun (once per 0.75 s each)";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15f) { rt.deny("Needs 15 Gasoline"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(15f);
            ((State) rt.st()).spikesUntil = rt.now() + 100;
            rt.sound(class_3417.field_15134, 1.0f, 0.6f);
            rt.sound(class_3417.field_24062, 1.0f, 0.8f);
            rt.particles(class_2398.field_11205,
                    rt.p.method_19538().method_1031(0.0, 0.2, 0.0), 16, 0.6, 0.1);
            // Returning false ends the action at once; the 100-tick effect runs from spikesUntil
            // in the kit tick.
            return false;
        }
    }

    // ============================================================
    /** Armoured Hull: tough body and running repairs, at a slower pace. */
    static final class ArmouredHull extends Move {
        ArmouredHull() { super("Armoured Hull", 400); stamina = 6f; resourceCost = 25f;
            info = "25 Gasoline, 5 s: take 60% damage and repair 2 HP over the duration, at -15% speed";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25f) { rt.deny("Needs 25 Gasoline"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(25f);
            ((State) rt.st()).armourUntil = rt.now() + 100;
            rt.sound(class_3417.field_15191, 1.2f, 0.6f);
            rt.sound(class_3417.field_14833, 0.4f, 1.2f);
            // Like Spike Tyres, this is instant and lives on through armourUntil in speedMult,
            // damageTakenMult and tick.
            return false;
        }
    }

    // ============================================================
    /** Crumple Zone: brace for ten ticks. The next hit taken is halved, and a close
     *  melee attacker bounces off the car. Brace and nothing comes: whiff recovery. */
    static final class CrumpleZone extends Move {
        CrumpleZone() { super("Crumple Zone", 110);
            info = "10-tick brace: the next hit (not binds/ultimates) deals half; a melee attacker within 4.5 bounces off for 1.5 + 10 stun, knocked 3.5 blocks. Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).crumpleUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15191, 1.0f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Recovery is applied only when no hit was absorbed during the 10-tick window.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }
    }

    // ============================================================
    /** Wall Drive: hit a wall and the car climbs it. Only while holding the drive key. */
    static final class WallDrive extends Move {
        WallDrive() { super("Wall Drive", 70); stamina = 10f; input = "hold";
            info = "Hold: drive forward at speed for up to 2 s; hit a wall and the car climbs straight up it (not arena walls)";
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(20);
            rt.sound(class_3417.field_14784, 1.0f, 1.1f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // hold drives; a brief tap still drives for the first couple of ticks
            if (t > 40 || (t > 2 && !rt.isHeld(rt.actionSlot.key))) return false;
            class_243 f = rt.flatLook();
            boolean climbing = rt.p.field_5976 && climbable(rt, f);
            // driving means the car obeys gravity: glide horizontally, fall when
            // airborne, and flatten right out if the wall goes away mid-climb
            double y = climbing ? 0.34 : rt.p.method_24828() ? -0.08 : Math.max(-0.6, rt.p.method_18798().field_1351 - 0.08);
            rt.velocity(new class_243(f.field_1352 * 0.55, y, f.field_1350 * 0.55));
            if (climbing && t % 2 == 0) { // tyre grit off the wall
                class_243 at = rt.p.method_19538().method_1019(f.method_1021(0.5));
                rt.level().method_14199(class_2398.field_11205,
                        at.field_1352, at.field_1351 + 0.2, at.field_1350, 3, 0.3, 0.1, 0.3, 0.05);
            }
            return true;
        }
        static boolean climbable(StandRuntime rt, class_243 f) {
            // Sampled just past half the body width, so the probe sits in the block face the car
            // is pressing against.
            class_243 front = rt.p.method_19538().method_1019(f.method_1021(rt.p.method_17681() * 0.5 + 0.3));
            for (int dy = 0; dy <= 2; dy++) { // the three blocks just ahead of the bumper
                class_2338 c = class_2338.method_49637(
                        front.field_1352, rt.p.method_23318() + dy + 0.1, front.field_1350);
                // Any solid block ahead that is not phaseable vetoes the climb, which is how arena
                // walls are refused.
                if (!rt.level().method_8320(c).method_26220(rt.level(), c).method_1110()
                        && !Hitbox.canPhase(rt.level(), c)) return false;
            }
            return true;
        }
        /**
         * Fall distance is reset so ending a climb, or dropping off a wall mid-drive, never causes
         * fall damage.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.p.field_6017 = 0.0f; }
    }

    // ============================================================
    /** Road Rage: announce it, then drive fifteen blocks through them. Everything in
     *  the lane is launched, everything soaked burns, and the fire follows you. */
    static final class RoadRage extends Move {
        RoadRage() { super("Road Rage", 800); resourceCost = 50f;
            info = "50 Gasoline: 16-tick telegraph (headlight lane, engine roar), then a 15-block run: 6 dmg + 24 stun + launch to everyone in the lane (soaked: +2 and 3 s burn), and a 3 s fire trail behind";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50f) { rt.deny("Needs 50 Gasoline"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.spendResource(50f);
            // The direction is stored at start, but the run itself steers by the live flat look.
            d.dir = rt.flatLook();
            rt.anim(3);
            rt.windup(16);
            rt.sound(class_3417.field_14733, 1.5f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            if (t < 16) {
                if (t % 2 == 0) {
                    class_243 f = rt.flatLook();
                    for (double k = 2.0; k <= 16.0; k += 1.5) {
                        class_243 at = rt.p.method_19538().method_1019(f.method_1021(k)).method_1031(0.0, 0.5, 0.0);
                        rt.level().method_14199(class_2398.field_11207,
                                at.field_1352, at.field_1351, at.field_1350, 1, 0.3, 0.05, 0.3, 0.0);
                    }
                }
                if (t % 4 == 0)
                    rt.sound(class_3417.field_14784, 1.5f, 0.5f + t * 0.04f);
                return true;
            }
            if (t == 16) {
                rt.anim(19);
                rt.motion(1, class_243.field_1353, 1.1, 14);
                rt.sound(class_3417.field_14733, 1.5f, 1.2f);
            }
            if (t < 30) {
                class_243 f = rt.flatLook();
                for (var e : Hitbox.capsule(rt.level(), rt.p, rt.p.method_19538().method_1031(0.0, 0.6, 0.0), f, 2.0, 1.1)) {
                    if (!d.hitIds.add(e.method_5628())) continue;
                    // Removing the soak on contact means a wet target takes the bonus only once
                    // and is no longer sparkable afterwards.
                    boolean wet = s.soaked.remove(e) != null;
                    Hit h = Hit.of(rt.p, e, wet ? 8f : 6f).stun(24).push(3.0, 0.5).dir(f)
                            .flags(0x41 | (wet ? 4 : 0));
                    if (Combat.hit(h) && wet) { burn(rt, e, 60); e.method_6016(class_1294.field_5908); }
                }
                if (t % 2 == 0) {
                    // Fire is set 1.6 blocks behind the car so the trail never lands under the
                    // driver.
                    class_2338 behind = class_2338.method_49638(
                            rt.p.method_19538().method_1020(f.method_1021(1.6)));
                    StandBlocks.fire(rt.level(), behind, 3, false);
                }
            }
            if (t == 30) rt.recover(10);
            return t < 30;
        }
    }

    static boolean soaked(Ctx c) {
        State s = (State) c.st();
        return c.target != null && s.soaked.containsKey(c.target);
    }

    /** A target standing in a puddle burns when sparked, same as a soaked one. */
    static boolean inPuddle(Ctx c) {
        State s = (State) c.st();
        if (c.target == null) return false;
        // 1.8 matches the sphere radius ignite uses around each puddle.
        for (Puddle pd : s.puddles) if (pd.pos.method_1022(c.target.method_19538()) < 1.8) return true;
        return false;
    }

    @Override public Playbook playbook() {
        return new Playbook("Drive at them: Gasoline Spray from 5 to soak them and " +
                "lay puddles, Full Throttle ram (aim steers the charge), Spark the gas " +
                "while they're stunned, running or standing in a puddle, Spike Tyres to " +
                "shred up close, Bumper chains, Crumple Zone real hits, Armoured Hull " +
                "when hurt in a brawl, and Road Rage down the lane at a soaked or stunned target")
                .range(2.6).mobility(0.5f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2.0f))
                .opt(Opt.tap(Slot.SIGNATURE).range(1.5, 6.5).weight(5.0f).when(c -> !soaked(c)))
                .opt(Opt.tap(Slot.HEAVY).range(2.0, 9).weight(4.0f)
                        .when(c -> !c.targetAirborne() && (c.targetStunned() || c.targetLockedFor(8)
                                || c.targetBusy() || (soaked(c) && !c.targetGuarding()))))
                // a grounded target running away is worth a long ram
                .opt(Opt.tap(Slot.HEAVY).range(3.5, 9).weight(2.0f).when(c -> c.targetFleeing() && !c.targetAirborne()))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 7).weight(3.0f).setup().when(c -> c.meter() >= 35))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 6).weight(4.0f).setup()
                        .when(c -> c.hp() < 0.60f && c.sinceWeWereHit() < 60))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.hold(Slot.MOBILITY, 16).gapClose().range(7, 16))
                .opt(Opt.hold(Slot.MOBILITY, 12).escape().away())
                .opt(Opt.tap(Slot.ULTIMATE).range(2, 13).weight(10.0f)
                        .when(c -> !c.targetAirborne() && (soaked(c) || c.targetStunned()
                                || c.targetLockedFor(16) || c.targetHp() < 0.45f)))
                // spark: hold it while Road Rage is ready for a soaked target in range;
                // otherwise light them when stunned, locked, running, far or low, or in a puddle
                .custom(c -> { State s = (State) c.st();
                    if (canIgnite(s) && !s.sparkPending && c.now >= s.nextIgniteAt && !c.busy()) {
                        // A soaked target in Road Rage range is saved for the ultimate, which
                        // consumes the soak for its bonus damage.
                        if (soaked(c) && c.ready(Slot.ULTIMATE) && c.dist < 13) return false;
                        boolean go = (soaked(c) && (c.targetStunned() || c.targetLocked()
                                || c.targetFleeing() || c.dist > 7 || c.targetHp() < 0.25f)) || inPuddle(c);
                        if (go) { c.followUp(Slot.SIGNATURE); return true; }
                        return false;
                    }
                    return false; });
    }
}
