/*
 * Kits out a two-rat sniper stand whose resource is a 12-dart magazine, with one private State per
 * runtime holding planted nests, per-target Melt, in-flight dart records, melt puddles, the
 * ricochet in flight and the Scatter window. Darts fired through dart() are recorded by entity id,
 * and onDealtHit takes that record back to refund the shot and feed addMelt. addMelt schedules a
 * pop hit and root once Melt reaches 100. Each tick reloads darts, decays Melt and deals its
 * damage over time, prunes stale records, then runs nestsTick and ricochetTick. Fuse and the NPC
 * playbook read the same Melt map, and onRemove tears all of it down.
 */
package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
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
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * A stand kit of two rats, with one move per slot set in the constructor and every piece of
 * runtime data kept in State.
 */
public class Ratt extends StandKit {

    /**
     * A planted turret; nestsTick runs it until it expires, runs out of shots or is broken, and
     * leave() clears it.
     */
    static final class Nest {
        /**
         * armedAt is the tick the nest may start firing and until is the tick it leaves; PlantNest
         * sets them 16 and 400 ticks after planting.
         */
        final class_243 pos; final float yaw; final int armedAt, until;
        /**
         * nextShot starts at armedAt, so the first scope lock can come on the first armed tick;
         * aim and aimUntil hold the locked target and the end of its telegraph.
         */
        int shots = NEST_SHOTS, nextShot, aimUntil; class_1309 aim;
        /**
         * Counts consecutive ticks with an enemy standing on the nest, and resets to 0 on any tick
         * without one.
         */
        int stomp;
        /**
         * Display props (turret and rat) that leave() and onRemove remove.
         */
        final List<class_8113> look = new ArrayList<>();
        Nest(class_243 p, float y, int a, int u) { pos = p; yaw = y; armedAt = a; until = u; nextShot = a; }
        /**
         * Point 0.3 above the nest, used as the dart origin, for line-of-sight checks and for the
         * enemy-projectile break check.
         */
        class_243 muzzle() { return pos.method_1031(0, 0.3, 0); }
    }
    /**
     * Melt stacked on one target: v runs from 0 to 100, last is the tick of the last accepted
     * Melt, and immuneUntil blocks new Melt after a pop.
     */
    static final class Melt {
        float v; int last; int immuneUntil;
        /**
         * The slow modifier last applied, kept so applySlow only touches the modifier when the
         * quantized value changes.
         */
        double slowApplied;
        /** The slot whose hit last raised this Melt - the pop is credited to it. */
        Slot src;
    }
    /**
     * What a fired dart carries until it lands: its Melt amount, the tick it was fired (records
     * are dropped after 60 ticks) and whether it is an ultimate dart.
     */
    record Dart(float melt, int firedAt, boolean ult) {}
    /**
     * A melt puddle display and the tick at which tick() removes it.
     */
    record Puddle(class_8113 d, int until) {}
    /**
     * Per-runtime state returned by newState().
     */
    static final class State {
        final List<Puddle> puddles = new ArrayList<>();
        final List<Nest> nests = new ArrayList<>();
        /**
         * Keyed by entity identity, so each living target has exactly one Melt entry.
         */
        final Map<class_1309, Melt> melt = new IdentityHashMap<>();
        /**
         * Dart records keyed by projectile entity id, put in by dart() and taken out by
         * onDealtHit.
         */
        final Map<Integer, Dart> darts = new HashMap<>();
        /**
         * rPos is null whenever no ricochet is in flight; rBounces is the walls it may still
         * bounce off and rLife the ticks it has left.
         */
        class_243 rPos, rVel; int rBounces, rLife;
        /**
         * scatterUntil is the tick the Scatter window closes; scatterHit makes sure only one
         * incoming hit is softened per window.
         */
        int scatterUntil; boolean scatterHit;
    }

    /**
     * Sets the rig, the swarm of two, the palette and the dart magazine of 12, then fills all
     * eight move slots.
     */
    public Ratt() {
        super("ratt", "Ratt");
        rig = RigFamily.SWARM; grounded = true;
        swarmUnits = 2; // two rats
        modelScale = 0.7f;
        palette = new int[]{0x8C8A86, 0x3A3633, 0xB7D84C, 0xF4FF9A};
        resourceName = "Darts"; reserve = false; resourceColor = 0xFFB7D84C; resourceMax = 12f;
        resourceHow = "Darts reload 1/s (1.5/s while a nest is planted) and +0.25 for every dart that lands. "
                + "Shots cost 1, a Ricochet 2, a Nest 3, Burst Fire 4, Total Meltdown 12 (a full magazine).";
        role = "Sniper nest / melt attrition"; canonStats = "BCDBEC"; user = "Bug-Eaten & Not Bug-Eaten (rats)";
        part = 4; plan = "Plant the rats' turret nests where they can't reach, pepper them with darts "
                + "until the Melt takes their legs, then fuse them to the floor.";
        set(Slot.JAB, new DartShot());
        set(Slot.HEAVY, new RicochetShot());
        set(Slot.SIGNATURE, new PlantNest());
        set(Slot.SPECIAL_1, new BurstFire());
        set(Slot.SPECIAL_2, new Fuse());
        set(Slot.DEFENSIVE, new Scatter());
        set(Slot.MOBILITY, new RatRun());
        set(Slot.ULTIMATE, new TotalMeltdown());
    }
    /**
     * A fresh State per runtime; every rt.st() cast in this class relies on it.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 12f; }
    /**
     * Whole darts for the display, truncated: 3.9 darts shows as 3.
     */
    @Override public int extra(StandRuntime rt) { return (int) rt.resource; }
    /**
     * Bit 1 means fewer than one dart; DartShot.label reads that bit to rename itself Rat Bite.
     */
    @Override public int hudFlags(StandRuntime rt) { return rt.resource < 1f ? 1 : 0; }
    /**
     * Any of the four shooting actions slows movement to 60%; the other moves leave speed alone.
     */
    @Override public float speedMult(StandRuntime rt) {
        Object a = rt.action;
        return (a instanceof DartShot || a instanceof RicochetShot || a instanceof BurstFire
                || a instanceof TotalMeltdown) ? 0.6f : 1f;
    }

    // ---------- darts ---------------------------------------------------

    static final class_2390 GOO = new class_2390(new Vector3f(0.72f, 0.86f, 0.3f), 1f);
    /**
     * Grey fur dust, used for rat movement and nest trails.
     */
    static final class_2390 FUR = new class_2390(new Vector3f(0.45f, 0.42f, 0.4f), 0.8f);
    /**
     * Red dust for the Total Meltdown scope dot.
     */
    static final class_2390 SCOPE = new class_2390(new Vector3f(1f, 0.25f, 0.2f), 0.7f);
    /**
     * One id for the Melt slow, so a new slow value replaces the old one and unslow removes
     * exactly this modifier.
     */
    static final class_2960 MELT_SLOW = BeltaNia.id("ratt_melt");
    /**
     * Badge keys: the Melt meter, the pop and fuse announcements, and scope locks.
     */
    static final String K_MELT = "ratt_melt", K_POP = "ratt_pop", K_AIM = "ratt_aim";

    /**
     * PlantNest recalls the oldest nest when planting a third.
     */
    static final int MAX_NESTS = 2;
    /**
     * Each nest starts with this many shots; nestsTick removes a nest as soon as the count reaches
     * 0.
     */
    static final int NEST_SHOTS = 6;
    /** Melt is a slow, not a freeze: up to 8% at full Melt. */
    static final double MAX_SLOW = 0.08;
    static final int MELTED_STUN = 6;
    static final int MELTED_ROOT = 12;
    static final int MELT_IMMUNE = 100;
    static final float JAB_MELT = 6f;
    static final float REFUND = 0.25f;
    static final float FIRING_SPEED = 0.6f;
    /** Darts only flinch for a tick. */
    static final int DART_FLINCH = 1;

    /**
     * Builds a rat dart, fires it at speed 1.6 along dir and records its Melt under the entity id
     * so onDealtHit can credit the Melt when the dart lands.
     */
    static StandProjectileEntity dart(StandRuntime rt, class_243 at, class_243 dir, float dmg, int stun, float melt, boolean ult) {
        StandProjectileEntity d = Shots.projectile(rt, "ratt_dart", dmg, stun);
        // Rat darts are small and carry no knockback
        d.size(0.4f);
        // A lifetime of 34 ticks, well under the 60 ticks after which tick() forgets the record.
        d.life = 34;
        d.push = 0;
        // Ultimate darts can't be caught
        if (ult) d.flags(64);
        Shots.fire(rt, d, at, dir, 1.6);
        ((State) rt.st()).darts.put(d.method_5628(), new Dart(melt, rt.now(), ult));
        return d;
    }

    /** Add Melt (POP at 100 -> bonus hit + root). */
    static void addMelt(StandRuntime rt, class_1309 e, float amount, boolean ult, Slot src) {
        State s = rt.st();
        int now = rt.now();
        Melt m = s.melt.computeIfAbsent(e, k -> new Melt());
        if (src != null) m.src = src; // the freshest contribution gets the pop credit
        // During immunity the call returns here, leaving the slow and badge as they were.
        if (now < m.immuneUntil) return;
        m.v = Math.min(100, m.v + amount);
        m.last = now;
        if (m.v >= 100) {
            m.v = 0; m.immuneUntil = now + 100;
            // The pop runs one tick later and does nothing if the target has died by then; it
            // reads m.src when it runs, not when it was scheduled.
            rt.schedule(1, () -> {
                if (!e.method_5805()) return;
                // The pop hit is cheap (2 dmg) - the root is what matters.
                // The pop counts as the ultimate only when the ultimate pushed it over the top
                Hit h = Hit.of(rt.p, e, 2f).stun(6).flags(0x90 | (ult ? 64 : 0)).slot(ult ? Slot.ULTIMATE : m.src);
                h.origin = e.method_19538();
                Combat.hit(h);
                Status.of(e).root(rt.now(), 12);
            });
            Tags.show(e, K_POP, "MELTED!", 0xFF7CFF7C, 30);
            rt.level().method_14199(class_2398.field_11246, e.method_23317(),
                    e.method_23318() + 0.6, e.method_23321(), 30, 0.4, 0.5, 0.4, 0.05);
            rt.level().method_14199(GOO, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 20, 0.6, 0.05, 0.6, 0);
            // A thin 1.4 x 1.4 slab centred on the target's feet as the visible puddle.
            class_8113 puddle = SceneDressing.block(rt.level(), class_2246.field_10157.method_9564(),
                    e.method_19538().method_1031(-0.7, 0.01, -0.7), 1.4f, 0.03f, 1.4f, 0);
            // Only a puddle that was actually created is tracked; it lives 18 ticks before tick()
            // removes it.
            if (puddle != null) s.puddles.add(new Puddle(puddle, now + 12 + 6));
            rt.soundAt(e.method_19538(), class_3417.field_15095, 1.4f, 0.6f);
        }
        // Runs after a pop as well, so v = 0 there clears the slow and the badge.
        applySlow(e, m);
        showMelt(e, m);
    }

    /**
     * Slow in 10% Melt steps scaled to MAX_SLOW. Example: v = 47 rounds to 5 steps, giving -0.08 *
     * 5 / 10 = -0.04; v = 100 gives -0.08, and v under 5 gives 0, which removes the modifier
     * instead of setting it.
     */
    static void applySlow(class_1309 e, Melt m) {
        double want = -MAX_SLOW * Math.round(m.v / 10f) / 10f;
        // The small tolerance absorbs float noise between equal step values, so unchanged steps
        // skip the modifier call.
        if (Math.abs(want - m.slowApplied) < 0.0001) return;
        m.slowApplied = want;
        if (want == 0) BatchFTools.unslow(e, MELT_SLOW); else BatchFTools.slow(e, MELT_SLOW, want);
    }

    /**
     * Clears the badge at 0.5 Melt or below, otherwise shows the rounded percent, green from 50
     * up, for 15 ticks; tick() refreshes it every 10 ticks so it stays up.
     */
    static void showMelt(class_1309 e, Melt m) {
        if (m.v <= 0.5f) Tags.clear(e, K_MELT);
        else Tags.show(e, K_MELT, "MELT " + Math.round(m.v) + "%", m.v >= 50 ? 0xFF7CFF7C : 0xFFF0F0F0, 15);
    }

    // ---------- passives ------------------------------------------------

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only projectiles with a dart record count, so other projectile hits add no Melt.
        State s = rt.st();
        if (hit.via instanceof StandProjectileEntity sp) {
            // Removing the record means each dart refunds and melts at most once.
            Dart d = s.darts.remove(sp.method_5628());
            if (d != null && hit.target != null) {
                // With refunds, every 4 landed normal darts return one dart; ultimate darts never
                // refund.
                if (!d.ult()) rt.addResource(0.25f); // shots that land pay for themselves
                // A blocked dart carries half its Melt: a 6-Melt jab dart adds 3.
                addMelt(rt, hit.target, hit.blocked ? d.melt() * 0.5f : d.melt(), d.ult(), hit.slot);
            }
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        // All four conditions must hold: Scatter is the current action, the window is open, no hit
        // has been taken yet, and the hit lacks flag 64.
        if (rt.action instanceof Scatter && rt.now() < s.scatterUntil && !s.scatterHit && !hit.has(64)) {
            s.scatterHit = true;
            hit.damage *= 0.5f; hit.stun = 0; hit.push = 0; hit.lift = 0;
            // The attacker is captured now for the delayed counter.
            class_1309 attacker = hit.attacker;
            // The counter runs a tick later, after this hit is handled
            rt.schedule(1, () -> scatter(rt, attacker));
        }
        return false;
    }

    /** Skitter sideways away from the attacker and dart them back. */
    static void scatter(StandRuntime rt, class_1309 attacker) {
        class_243 c = rt.p.method_19538();
        // Without an attacker, a point one step ahead along the flat look stands in as the source,
        // so the jump is sideways to the facing.
        class_243 from = attacker != null ? attacker.method_19538() : c.method_1019(rt.flatLook());
        class_243 side = c.method_1020(from);
        // Turns the away vector 90 degrees in the horizontal plane, (x, z) to (-z, x), and drops
        // its height: (1, 0, 0) becomes (0, 0, 1).
        side = new class_243(-side.field_1350, 0, side.field_1352);
        // When the attacker stands on the same spot the vector is near zero, so the perpendicular
        // of the look is used instead.
        if (side.method_1027() < 1e-4) side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
        side = side.method_1029().method_1021(rt.p.method_59922().method_43056() ? 1 : -1);
        // 0.85 horizontal and 0.3 upward launch speed.
        rt.velocity(new class_243(side.field_1352 * 0.85, 0.3, side.field_1350 * 0.85));
        rt.level().method_14199(FUR, c.field_1352, c.field_1351 + 0.3, c.field_1350, 12, 0.4, 0.2, 0.4, 0.02);
        rt.sound(class_3417.field_14593, 1.2f, 1.3f);
        // A rat darts the attacker point-blank
        if (attacker != null && attacker.method_5805() && attacker.method_5739(rt.p) < 12) {
            Hit h = Hit.of(rt.p, attacker, 1f).stun(6).flags(2).slot(Slot.DEFENSIVE);
            h.origin = c.method_1031(0, 1, 0);
            // Melt is added only if the counter hit actually connected.
            if (Combat.hit(h)) addMelt(rt, attacker, 15, false, Slot.DEFENSIVE);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Tolerates a missing state, then clears everything this kit put into the world.
        State s = rt.st();
        if (s == null) return;
        for (Puddle p : s.puddles) SceneDressing.remove(new ArrayList<>(List.of(p.d())));
        s.puddles.clear();
        // Every tracked target loses its slow and Melt badge before the map is emptied.
        for (var en : s.melt.entrySet()) { BatchFTools.unslow(en.getKey(), MELT_SLOW); Tags.clear(en.getKey(), K_MELT); }
        s.melt.clear();
        for (Nest n : s.nests) { BatchFTools.removeAll(n.look); if (n.aim != null) Tags.clear(n.aim, K_AIM); }
        // A null rPos stops any ricochet in flight.
        s.nests.clear(); s.darts.clear(); s.rPos = null;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();

        // darts - an armed nest speeds up the reload, and so does an unsummoned stand
        boolean nest = false;
        for (Nest n : s.nests) if (now >= n.armedAt) nest = true;
        // Base reload is 0.05 a tick (1 dart a second), times 1.5 with an armed nest and times 1.5
        // while the stand is not summoned; both together give 0.1125 a tick.
        rt.addResource(0.05f * (nest ? 1.5f : 1f) * (rt.summoned ? 1f : 1.5f));

        // Melt decay (0.5 per tick after 2 s without new Melt) + damage over time at 50+
        for (var en : new ArrayList<>(s.melt.entrySet())) {
            // Iterates a snapshot because entries are removed inside the loop; this skips an entry
            // already removed since the snapshot.
            if (!s.melt.containsKey(en.getKey())) continue; // removed since the snapshot
            class_1309 e = en.getKey();
            Melt m = en.getValue();
            // Dead, removed or other-world targets lose their slow and badge and leave the map at
            // once.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.level()) {
                // don't leave the slow pinned forever on a target that despawned/died
                BatchFTools.unslow(e, MELT_SLOW); Tags.clear(e, K_MELT);
                s.melt.remove(en.getKey());
                continue;
            }
            // Decay starts 40 ticks after the last accepted Melt at 0.5 a tick, so a full 100
            // drains in 200 more ticks; the slow only changes when a 10% step is crossed.
            if (now - m.last > 40 && m.v > 0) { m.v = Math.max(0, m.v - 0.5f); applySlow(e, m); }
            // At 50+ Melt a 0.4 damage tick lands once a second, credited to the slot that last
            // raised this Melt.
            if (m.v >= 50 && now % 20 == 0) {
                Hit h = Hit.of(rt.p, e, 0.4f).flags(4240).slot(m.src);
                h.origin = e.method_19538();
                Combat.hit(h);
                rt.level().method_14199(GOO, e.method_23317(), e.method_23318() + 0.8, e.method_23321(), 6, 0.25, 0.4, 0.25, 0);
            }
            // The goo leaks off them as the Melt climbs - the meter made visible
            if (m.v > 0 && now % 6 == 0) {
                // 1 + v/34 particles: 1 below 34 Melt, up to 3 at 100.
                rt.level().method_14199(GOO, e.method_23317(), e.method_23318() + 0.05, e.method_23321(),
                        1 + (int) (m.v / 34f), 0.3, 0, 0.3, 0);
            }
            // At 50+ Melt the target visibly drips
            if (m.v >= 50 && now % 4 == 0) {
                rt.level().method_14199(class_2398.field_11246, e.method_23317(),
                        e.method_23318() + e.method_17682() * 0.75, e.method_23321(), 2,
                        e.method_17681() * 0.45, 0.15, e.method_17681() * 0.45, 0);
            }

            // Refresh the melt badge twice a second
            if (now % 10 == 0) showMelt(e, m);
            // Melt gone and immunity over: drop the slow, the badge and the entry
            if (m.v <= 0 && now >= m.immuneUntil) { BatchFTools.unslow(e, MELT_SLOW); Tags.clear(e, K_MELT); s.melt.remove(en.getKey()); }
        }
        // forget darts that never landed
        s.darts.values().removeIf(d -> now - d.firedAt() > 60);
        // Removes each puddle display when its time is up and drops its entry in the same pass.
        s.puddles.removeIf(p -> {
            if (now < p.until()) return false;
            SceneDressing.remove(new ArrayList<>(List.of(p.d())));
            return true;
        });

        nestsTick(rt, s);

        // The ricochet only runs while one is in flight.
        if (s.rPos != null) ricochetTick(rt, s);
    }

    // ---------- nests -----------------------------------------------------

    private static void nestsTick(StandRuntime rt, State s) {
        int now = rt.now();
        for (Iterator<Nest> it = s.nests.iterator(); it.hasNext(); ) {
            Nest n = it.next();
            // A nest that is out of time or out of shots leaves quietly (not broken) on the next
            // tick.
            if (now >= n.until || n.shots <= 0) { leave(rt, n, false); it.remove(); continue; }
            if (now < n.armedAt) {
                // While arming, fur trails from the player to the nest. f goes from 0 at 16 ticks
                // out to 1 at arming; 8 ticks before arming it is 0.5, the midpoint, and the clamp
                // keeps it between 0 and 1.
                double f = 1 - (n.armedAt - now) / 16.0;
                class_243 r = rt.p.method_19538().method_35590(n.pos, Math.max(0, Math.min(1, f)));
                rt.level().method_14199(FUR, r.field_1352, r.field_1351 + 0.1, r.field_1350, 1, 0.05, 0.02, 0.05, 0);
                if (now % 4 == 0) rt.soundAt(r, class_3417.field_15084, 0.5f, 1.4f);
                continue;
            }
            // Enemy projectiles reaching the muzzle break the nest
            boolean broken = false;
            // Each enemy projectile within 0.9 of the muzzle is discarded and breaks the nest.
            for (class_1676 pr : Shots.enemyProjectiles(rt.level(), rt.p, n.muzzle(), 0.9)) { pr.method_31472(); broken = true; }
            boolean standing = false;
            // An enemy swinging right next to it breaks it too
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, n.pos.method_1031(0, 0.4, 0), 1.8)) {
                StandRuntime theirs = BatchFTools.runtime(e);
                // Counts as swinging if their stand began an action within the last 6 ticks.
                boolean swinging = (theirs != null && theirs.action != null && theirs.actionStart >= now - 6)
                        || e.field_6279 > 0;
                if (swinging) { broken = true; }
                // Compares the squared distance to the nest position against 1.1.
                if (e.method_5707(n.pos) < 1.1) { standing = true; }
            }
            // ...and standing ON it gets it stomped
            n.stomp = standing ? n.stomp + 1 : 0;
            // Someone standing on it for 10 ticks in a row stomps it.
            if (n.stomp >= 10) broken = true;
            if (broken) { leave(rt, n, true); it.remove(); continue; }
            if (now % 20 == 0) rt.level().method_14199(FUR, n.pos.field_1352, n.pos.field_1351 + 0.3, n.pos.field_1350, 1, 0.1, 0.05, 0.1, 0);
            // While the stand is away the nests hold fire and drop their scope
            if (!rt.standActive()) {
                if (n.aim != null) Tags.clear(n.aim, K_AIM);
                n.aim = null;
                continue;
            }
            // Shooting: a scope lock, a beat of telegraph, then a dart
            if (n.aim != null) {
                class_1309 a = n.aim;
                // Line of sight is checked from the muzzle to the target's centre, and only within
                // 64 of the player.
                boolean sees = a.method_5805() && a.method_5739(rt.p) < 64
                        && Hitbox.los(rt.level(), n.muzzle(), a.method_5829().method_1005(), rt.p);
                // During the telegraph the nest only shows a glint every other tick.
                if (now < n.aimUntil) {
                    if (now % 2 == 0) { class_243 m = n.muzzle(); rt.level().method_14199(class_2398.field_11207, m.field_1352, m.field_1351 + 0.15, m.field_1350, 1, 0, 0, 0, 0); }
                    continue;
                }
                Tags.clear(a, K_AIM);
                n.aim = null;
                // Set whether or not the shot fires, so a lost target still costs the nest its
                // wait.
                n.nextShot = now + 40; // next lock 2 s after this shot
                if (sees) {
                    class_243 m = n.muzzle();
                    class_243 dir = a.method_5829().method_1005().method_1020(m);
                    // The dart starts 0.4 out along the aim line so it clears the nest, and is
                    // tagged as the signature move.
                    Combat.tagSource(dart(rt, m.method_1019(dir.method_1029().method_1021(0.4)), dir, 0.8f, 1, 10f, false), Slot.SIGNATURE);
                    // Only a fired dart uses up a shot.
                    n.shots--;
                    rt.soundAt(m, class_3417.field_15187, 0.9f, 1.9f);
                }
                continue;
            }
            // A new lock is sought only once the wait after the last shot has passed.
            if (now >= n.nextShot) {
                // Nearest enemy with a clear shot wins the scope
                class_1309 best = null; double bd = 20 * 20;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, n.pos, 20)) {
                    double d = e.method_5707(n.pos);
                    if (d < bd && Hitbox.los(rt.level(), n.muzzle(), e.method_5829().method_1005(), rt.p)) { bd = d; best = e; }
                }
                if (best != null) {
                    n.aim = best;
                    // A 10-tick telegraph before the dart.
                    n.aimUntil = now + 10;
                    Tags.show(best, K_AIM, "RAT SCOPE ON YOU", 0xFFFF5A5A, 12);
                    rt.soundAt(n.muzzle(), class_3417.field_26972, 1f, 1.6f);
                }
            }
        }
    }

    /**
     * Removes a nest's props and scope tag and plays the break or recall effect; removing it from
     * the list is up to the caller.
     */
    static void leave(StandRuntime rt, Nest n, boolean broken) {
        BatchFTools.removeAll(n.look);
        if (n.aim != null) Tags.clear(n.aim, K_AIM);
        n.aim = null;
        rt.level().method_14199(broken ? class_2398.field_11203 : FUR,
                n.pos.field_1352, n.pos.field_1351 + 0.3, n.pos.field_1350, broken ? 10 : 6, 0.25, 0.2, 0.25, 0.02);
        rt.soundAt(n.pos, broken ? class_3417.field_14673 : class_3417.field_14786, 1f, 1.5f);
    }

    // ---------- ricochet --------------------------------------------------

    private static void ricochetTick(StandRuntime rt, State s) {
        for (int step = 0; step < 2 && s.rPos != null; step++) {
            class_243 from = s.rPos;
            class_243 to = from.method_1019(s.rVel);
            class_3965 hit = rt.level().method_17742(new class_3959(from, to,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, rt.p));
            // The segment ends at the wall if a block is hit, otherwise at the full step.
            class_243 end = hit.method_17783() == class_239.class_240.field_1333 ? to : hit.method_17784();
            // Did the dart connect before the wall?
            class_243 seg = end.method_1020(from);
            if (seg.method_1027() > 1e-6) {
                // The first entity found along the segment, within 0.35 of it, ends the ricochet
                // whether or not the hit connects.
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, seg, seg.method_1033(), 0.35)) {
                    Hit h = Hit.of(rt.p, e, 2.6f).stun(8).push(0.1).flags(2).slot(Slot.HEAVY);
                    h.origin = from;
                    // 30 Melt on a clean hit, 15 when blocked.
                    if (Combat.hit(h)) addMelt(rt, e, h.blocked ? 15f : 30f, false, Slot.HEAVY);
                    rt.soundAt(e.method_19538(), class_3417.field_15151, 1f, 1.6f);
                    s.rPos = null;
                    return;
                }
                for (int j = 0; j <= 3; j++) {
                    class_243 a = from.method_35590(end, j / 3.0);
                    rt.level().method_14199(GOO, a.field_1352, a.field_1351, a.field_1350, 1, 0, 0, 0, 0);
                }
            }
            // No wall on this step: advance and take the next step.
            if (hit.method_17783() == class_239.class_240.field_1333) { s.rPos = end; continue; }
            // Counts down after testing, so with 2 bounces the first two walls reflect it and the
            // third ends it.
            if (s.rBounces-- <= 0) {
                rt.level().method_14199(class_2398.field_11205, end.field_1352, end.field_1351, end.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
                s.rPos = null; return;
            }
            class_2350 face = hit.method_17780();
            class_243 nrm = new class_243(face.method_10148(), face.method_10164(), face.method_10165());
            // Reflects off the face: v - 2(v.n)n. Example: v = (1.6, 0, 0) against a face with
            // normal (-1, 0, 0) gives v.n = -1.6 and a new v of (-1.6, 0, 0).
            s.rVel = s.rVel.method_1020(nrm.method_1021(2 * s.rVel.method_1026(nrm)));
            // Restarting 0.05 off the face keeps the next ray from starting inside the block.
            s.rPos = end.method_1019(nrm.method_1021(0.05));
            rt.level().method_14199(class_2398.field_11205, end.field_1352, end.field_1351, end.field_1350, 10, 0.1, 0.1, 0.1, 0.2);
            rt.soundAt(end, class_3417.field_14833, 0.35f, 2f);
        }
        // Life drops once per tick, not per step.
        if (s.rPos != null && --s.rLife <= 0) s.rPos = null; // a ricochet never travels forever
    }

    // ---------- ground placement -----------------------------------------

    /** Floor height under a point, or NaN when there is none. */
    static double floorY(StandRuntime rt, class_243 at) {
        // Delegates to SceneDressing with the point's coordinates; callers test the result for
        // NaN.
        return SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351, at.field_1350);
    }

    /** Where the rat stands and shoots from: out in front, snapped to the floor. */
    static class_243 muzzle(StandRuntime rt) {
        // 1.26 blocks ahead along the flat look; the floor is searched from half a block above the
        // player's feet.
        class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.26));
        double y = floorY(rt, new class_243(at.field_1352, rt.p.method_23318() + 0.5, at.field_1350));
        // Without a floor there, the player's own foot height is used.
        if (Double.isNaN(y)) y = rt.p.method_23318();
        return new class_243(at.field_1352, y + 0.3, at.field_1350);
    }

    /** Where the shot goes: where the crosshair lands. */
    static class_243 aimDir(StandRuntime rt, class_243 from) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        // A block ray up to 48 blocks; a miss puts the point 48 blocks out along the look.
        class_3965 blockHit = Hitbox.blockRay(rt.level(), eye, look, 48, rt.p);
        class_243 point = blockHit.method_17783() == class_239.class_240.field_1333
                ? eye.method_1019(look.method_1021(48)) : blockHit.method_17784();
        // An entity nearer than that point (within 0.3 of the eye ray) takes over, aimed at its
        // bounding box centre.
        class_1309 e = Hitbox.first(rt.level(), rt.p, eye, look, eye.method_1022(point), 0.3);
        if (e != null) point = e.method_5829().method_1005();
        class_243 d = point.method_1020(from);
        // A point on top of the muzzle falls back to the raw look direction.
        return d.method_1027() < 1e-4 ? look : d.method_1029();
    }

    /** Where a nest goes: under where you're aiming. */
    static class_243 nestSpot(StandRuntime rt, class_243 aimed) {
        // Probes from 0.3 above the aimed point; NaN means no floor.
        double y = floorY(rt, aimed.method_1031(0, 0.3, 0));
        if (Double.isNaN(y)) {
            // No floor there: try a little closer to you
            class_243 back = aimed.method_1019(rt.flatLook().method_1021(-0.3));
            y = floorY(rt, back.method_1031(0, 0.3, 0));
            if (Double.isNaN(y)) return null;
            return new class_243(back.field_1352, y, back.field_1350);
        }
        return new class_243(aimed.field_1352, y, aimed.field_1350);
    }

    // ====================================================================

    /** Jab: Dart Shot, or Rat Bite when out of darts. */
    static final class DartShot extends Move {
        static final int WINDUP = 3, RECOVERY = 7, CHAIN_REST = 20;
        DartShot() {
            super("Dart Shot", 0);
            info = "1 dart: 1.0 dmg, a 1-tick flinch, +6 Melt, flies far. 3 per string, then 1 s rest; you move at "
                    + "60% while the cannons fire (any shot). Out of darts: Rat Bite (1.2 dmg, 2.4 reach)";
        }
        @Override public boolean start(StandRuntime rt) {
            int slot = Slot.JAB.ordinal();
            // A string resets if more than 16 ticks passed since the last jab.
            if (rt.now() - rt.chainAt[slot] > 16) rt.chain[slot] = 0;
            ActionData d = ActionData.reset(rt);
            // Position in the string, 0 to 2, fixed at start.
            d.count = rt.chain[slot] % 3;
            // Whether to bite is decided at start from the dart count then.
            d.flag = rt.resource < 1f;
            rt.anim(d.flag ? 2 : 11); // bite without darts, shot otherwise
            rt.windup(WINDUP);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == WINDUP) {
                int slot = Slot.JAB.ordinal();
                // A failed spend also falls back to the bite.
                if (!d.flag && rt.spendResource(1f)) {
                    class_243 m = muzzle(rt);
                    dart(rt, m, aimDir(rt, m), 1.0f, DART_FLINCH, 6f, false);
                    rt.sound(class_3417.field_15187, 0.7f, 1.9f);
                } else {
                    Strike.of(1.2f).reach(2.4).stun(5).push(0.3).sound(class_3417.field_14593, 1.4f).hit(rt);
                }
                rt.chain[slot] = d.count + 1;
                rt.chainAt[slot] = rt.now();
                // After the third jab the string resets and the jab rests for 27 ticks.
                if (d.count == 2) { rt.chain[slot] = 0; rt.setCooldown(Slot.JAB, 27); }
            }
            // The action lasts WINDUP + RECOVERY = 10 ticks.
            return t < WINDUP + RECOVERY;
        }
        /**
         * Bit 1 of hudFlags, set when under one dart, swaps the label to Rat Bite.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Rat Bite" : name; }
    }

    /** Heavy: Ricochet Shot. */
    static final class RicochetShot extends Move {
        RicochetShot() {
            super("Ricochet Shot", 130);
            resourceCost = 2; stamina = 6;
            info = "2 darts, 8-tick scope glint: a heavy dart that bounces off up to 2 walls (~40 blocks): "
                    + "2.6 dmg, 8 stun, +30 Melt. It can come at people from behind their cover";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Checks for two darts before starting; the darts are actually spent at release.
            if (rt.resource < 2) { rt.deny("Needs 2 darts"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(11);
            rt.windup(8);
            rt.sound(class_3417.field_26972, 1.2f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Glint on even ticks of the windup.
            if (t < 8 && t % 2 == 0) {
                class_243 g = muzzle(rt).method_1031(0, 0.15, 0);
                rt.level().method_14199(class_2398.field_11207, g.field_1352, g.field_1351, g.field_1350, 1, 0, 0, 0, 0);
            }
            if (t == 8) {
                State s = rt.st();
                // If the darts are gone by release, 10 recovery and the action ends with nothing
                // fired.
                if (!rt.spendResource(2f)) { rt.recover(10); return false; }
                // Only one ricochet exists per state, so a new one replaces any still in flight.
                s.rPos = muzzle(rt);
                s.rVel = aimDir(rt, s.rPos).method_1021(1.6);
                // Two bounces and 14 ticks of life; see ricochetTick.
                s.rBounces = 2;
                s.rLife = 14;
                rt.anim(8);
                rt.sound(class_3417.field_15187, 1.2f, 1.2f);
            }
            return t < 14;
        }
    }

    /** Signature: Plant Nest. */
    static final class PlantNest extends Move {
        PlantNest() {
            super("Plant Nest", 120);
            resourceCost = 3; stamina = 6;
            info = "3 darts: a rat runs up to 10 blocks and plants its turret (2 max, 20 s, 6 shots). Armed after 0.8 s, "
                    + "it snipes the nearest enemy in sight within 20 blocks, one shot every 2.5 s: a 0.5 s scope glint, then "
                    + "0.8 dmg +10 Melt (a 1-tick flinch). Darts reload half again as fast while a nest is up. "
                    + "Shoot it, swing at it or stand on it to break it";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 3) { rt.deny("Needs 3 darts"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            class_243 at = nestSpot(rt, BatchFTools.groundAim(rt, 10, 3));
            // A failed spot costs only a 10-tick cooldown, no darts.
            if (at == null) { rt.deny("Nowhere to set the turret down - aim at the floor"); rt.setCooldown(rt.actionSlot, 10); return false; }
            // No planting right next to an enemy
            if (BatchFTools.enemyNear(rt, at.method_1031(0, 0.5, 0), 2.5)) {
                rt.deny("Too close to them - nest somewhere safe");
                rt.setCooldown(rt.actionSlot, 10);
                return false;
            }
            rt.spendResource(3f);

            // Over the cap -> recall the oldest
            while (s.nests.size() >= MAX_NESTS) { leave(rt, s.nests.get(0), false); s.nests.remove(0); }

            float yaw = rt.p.method_36454();
            // Armed after 16 ticks (0.8 s), leaves after 400 ticks (20 s).
            Nest n = new Nest(at, yaw, rt.now() + 16, rt.now() + 400);
            // The turret, and the rat operator behind it
            class_8113 gun = BatchFTools.prop(rt.level(), class_2246.field_10200.method_9564(), at,
                    0.45f, 0.45f, 0.45f, 180 - yaw);
            // The rat prop sits 0.35 behind the turret along the flat look, facing the other way
            // from it.
            class_8113 rat = BatchFTools.prop(rt.level(), class_2246.field_10423.method_9564(),
                    at.method_1031(-rt.flatLook().field_1352 * 0.35, 0, -rt.flatLook().field_1350 * 0.35),
                    0.22f, 0.18f, 0.32f, -yaw);
            // Only props that were actually created are tracked for removal.
            if (gun != null) n.look.add(gun);
            if (rat != null) n.look.add(rat);
            s.nests.add(n);
            rt.anim(11);
            rt.sound(class_3417.field_14786, 1f, 1.3f);
            return false;
        }
    }

    /** Special 1: Burst Fire. */
    static final class BurstFire extends Move {
        BurstFire() {
            super("Burst Fire", 100);
            resourceCost = 4; stamina = 8;
            info = "4 darts, 5-tick windup: 4 darts in 8 ticks with a slight spread, 1 dmg + 10 Melt each (a 1-tick flinch)";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 4) { rt.deny("Needs 4 darts"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(11);
            rt.windup(5);
            rt.sound(class_3417.field_14626.comp_349(), 1f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Fires on ticks 5, 7, 9 and 11, so i runs 0 to 3.
            if (t >= 5 && t <= 11 && (t - 5) % 2 == 0) {
                // Each dart pays for itself; a dart with nothing to spend is skipped.
                if (rt.spendResource(1f)) {
                    int i = (t - 5) / 2;
                    class_243 m = muzzle(rt);
                    // Spread of (i - 1.5) * 2, giving -3, -1, 1 and 3, with the second argument
                    // alternating sign per dart.
                    class_243 dir = Shots.spread(aimDir(rt, m), (i - 1.5) * 2.0, i % 2 == 0 ? 1 : -1);
                    dart(rt, m, dir, 1.0f, DART_FLINCH, 10f, false);
                    rt.sound(class_3417.field_15187, 0.6f, 1.8f + i * 0.05f);
                }
            }
            return t < 16;
        }
    }

    /** Special 2: Fuse. */
    static final class Fuse extends Move {
        Fuse() {
            super("Fuse", 160);
            stamina = 8;
            info = "10-tick squeal (targets are marked FUSING): everyone within 16 in sight with 40+ Melt is "
                    + "fused to the floor - rooted 6 + Melt/6 ticks (Resolve Burst frees you) and takes Melt/25 dmg; "
                    + "their Melt is used up. Nobody melted: 10 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(7);
            rt.windup(10);
            rt.sound(class_3417.field_14786, 1.6f, 0.8f);
            d.obj = new ArrayList<>(candidates(rt));
            // Marks the targets qualifying at the start; the release re-checks them, so anyone who
            // breaks sight or decays below 40 escapes.
            for (class_1309 e : candidates(rt)) Tags.show(e, K_POP, "FUSING...", 0xFF7CFF7C, 12);
            return true;
        }
        /** Root length: 6 ticks plus one per 6 Melt. */
        static int fuseRoot(float melt) { return 6 + (int) (melt / 6f); }
        /**
         * Targets with 40+ Melt, alive, within 16 and in eye-to-eye line of sight.
         */
        static List<class_1309> candidates(StandRuntime rt) {
            State s = rt.st();
            List<class_1309> out = new ArrayList<>();
            for (var en : s.melt.entrySet()) {
                class_1309 e = en.getKey();
                if (en.getValue().v >= 40 && e.method_5805() && e.method_5739(rt.p) <= 16
                        && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) out.add(e);
            }
            return out;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 10) {
                // A ring of 8 goo particles at radius 0.8 around each candidate, turning 0.3
                // radians a tick.
                if (t % 2 == 0) for (class_1309 e : candidates(rt)) for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4 + t * 0.3;
                    rt.level().method_14199(GOO, e.method_23317() + Math.cos(a) * 0.8, e.method_23318() + 0.05,
                            e.method_23321() + Math.sin(a) * 0.8, 1, 0, 0, 0, 0);
                }
                return true;
            }
            if (t == 10) {
                State s = rt.st();
                int n = 0;
                for (class_1309 e : candidates(rt)) {
                    Melt m = s.melt.get(e);
                    if (m == null) continue;
                    float v = m.v;
                    // Melt is zeroed before the hit, so it is used up even if the hit fails.
                    m.v = 0;
                    applySlow(e, m);
                    showMelt(e, m);
                    // Damage is Melt/25: 72 Melt deals 2.88 and roots 6 + 12 = 18 ticks.
                    Hit h = Hit.of(rt.p, e, v / 25f).stun(6).flags(48);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) {
                        Status.of(e).root(rt.now(), fuseRoot(v));
                        // shows the target they are fused for as long as the root lasts
                        Tags.show(e, K_POP, "FUSED TO THE FLOOR", 0xFF7CFF7C, fuseRoot(v));
                        rt.level().method_14199(class_2398.field_11246, e.method_23317(), e.method_23318() + 0.2,
                                e.method_23321(), 20, 0.4, 0.1, 0.4, 0.02);
                        rt.soundAt(e.method_19538(), class_3417.field_15095, 1.2f, 0.5f);
                        n++;
                    }
                }
                // 10 recovery when no hit landed.
                if (n == 0) rt.recover(10);
            }
            return t < 14;
        }
    }

    /** Defensive: Scatter. */
    static final class Scatter extends Move {
        Scatter() {
            super("Scatter", 160);
            info = "10 ticks: a hit (not an ultimate) deals half damage with no stun or knockback; you skitter 4 blocks "
                    + "sideways and a rat darts the attacker point-blank (1 dmg, +15 Melt). Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            s.scatterUntil = rt.now() + 10;
            s.scatterHit = false;
            rt.anim(6);
            rt.sound(class_3417.field_14786, 0.8f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State s = rt.st();
            // On tick 11, with no hit absorbed, the whiff costs 14 recovery before the action
            // ends.
            if (t == 11 && !s.scatterHit) rt.recover(14);
            return t <= 10;
        }
        /**
         * Closing the window here means an interrupted Scatter softens nothing afterwards.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.<State>st().scatterUntil = 0; }
    }

    /** Mobility: Rat Run. */
    static final class RatRun extends Move {
        RatRun() {
            super("Rat Run", 100);
            stamina = 10;
            info = "Scurry 6 blocks the way you face; run into a wall and you scramble straight up it "
                    + "(about 4 blocks) and over the top";
        }
        /** Is there a solid block just ahead, at foot or head height? */
        static boolean wallAhead(StandRuntime rt, class_243 dir) {
            class_243 c = rt.p.method_19538();
            for (double y : new double[]{0.3, 1.2}) {
                class_243 probe = c.method_1019(dir.method_1021(0.75)).method_1031(0, y, 0);
                class_2338 bp = class_2338.method_49638(probe);
                if (!rt.level().method_8320(bp).method_26220(rt.level(), bp).method_1110()) return true;
            }
            return false;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.dir = rt.flatLook();
            rt.anim(20);
            rt.sound(class_3417.field_15084, 1f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 dir = d.dir;
            // Zeroed on every tick of the run.
            rt.p.field_6017 = 0;
            // A wall ahead: climb straight up it, for at most 10 ticks
            if (wallAhead(rt, dir) && d.count < 10) {
                d.count++;
                d.flag = true;
                rt.velocity(new class_243(dir.field_1352 * 0.08, 0.45, dir.field_1350 * 0.08));
                class_243 c = rt.p.method_19538();
                rt.level().method_14199(FUR, c.field_1352 + dir.field_1352 * 0.5, c.field_1351 + 0.3,
                        c.field_1350 + dir.field_1350 * 0.5, 2, 0.1, 0.2, 0.1, 0);
                if (t % 3 == 0) rt.sound(class_3417.field_15084, 0.8f, 1.5f);
                return true;
            }
            // Done climbing: hop forward over the top and stop
            if (d.flag) { rt.velocity(new class_243(dir.field_1352 * 0.5, 0.25, dir.field_1350 * 0.5)); return false; }
            if (t <= 7) {
                // On level ground the dash runs through tick 7 and never lets vertical speed go
                // upward.
                rt.velocity(new class_243(dir.field_1352 * 0.85, Math.min(0, rt.p.method_18798().field_1351), dir.field_1350 * 0.85));
                if (t % 2 == 0) { class_243 c = rt.p.method_19538(); rt.level().method_14199(FUR, c.field_1352, c.field_1351 + 0.1, c.field_1350, 1, 0.1, 0, 0.1, 0); }
                return true;
            }
            return false;
        }
    }

    /** Ultimate: Total Meltdown. */
    static final class TotalMeltdown extends Move {
        static final int ULT_COST = 12, TELEGRAPH = 16;
        TotalMeltdown() {
            super("Total Meltdown", 800);
            resourceCost = ULT_COST;
            info = "12 darts (a full magazine): lock a target within 24 (a red scope dot and IN THE RATS' SCOPE over "
                    + "them for 0.8 s), then 6 darts in 12 ticks (0.65 dmg, a 1-tick flinch, +12 Melt each, can't be "
                    + "caught) plus one from each armed nest that can see them. Break line of sight to dodge. "
                    + "A MELTED pop inside it counts as the ultimate";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs a full magazine (12 darts)"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchFTools.findTarget(rt, 24, 25);
            // No target costs 15 recovery and a 100-tick cooldown, but no darts.
            if (d.target == null) { rt.deny("Nothing in the scope"); rt.recover(15); rt.setCooldown(rt.actionSlot, 100); return false; }
            rt.spendResource(ULT_COST);
            rt.anim(11);
            rt.windup(TELEGRAPH);
            rt.sound(class_3417.field_26972, 1.5f, 0.8f);
            Tags.show(d.target, K_AIM, "IN THE RATS' SCOPE", 0xFFFF5A5A, TELEGRAPH + 2);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 tg = d.target;
            // The action ends at once if the target dies or is lost.
            if (tg == null || !tg.method_5805()) return false;
            if (t < TELEGRAPH) {
                if (t % 2 == 0) {
                    class_243 c = tg.method_5829().method_1005();
                    // The red dot sits 0.45 from the target's centre toward the player's eyes.
                    class_243 toMe = rt.p.method_33571().method_1020(c).method_1029().method_1021(0.45);
                    rt.level().method_14199(SCOPE, c.field_1352 + toMe.field_1352, c.field_1351 + toMe.field_1351,
                            c.field_1350 + toMe.field_1350, 2, 0.03, 0.03, 0.03, 0);
                }
                if (t % 4 == 0) rt.sound(class_3417.field_14626.comp_349(), 1f, 1.2f + t * 0.03f);
                return true;
            }
            if (t == TELEGRAPH) {
                // The armed turrets join in first
                State s = rt.st();
                // Nests still arming or without line of sight sit out; nest darts here use up none
                // of the nest's shots.
                for (Nest n : s.nests) {
                    if (rt.now() < n.armedAt) continue;
                    class_243 m = n.muzzle();
                    class_243 c = tg.method_5829().method_1005();
                    if (!Hitbox.los(rt.level(), m, c, rt.p)) continue;
                    dart(rt, m.method_1019(c.method_1020(m).method_1029().method_1021(0.4)), c.method_1020(m), 0.65f, DART_FLINCH, 12f, true);
                    rt.soundAt(m, class_3417.field_15187, 1f, 1.7f);
                }
            }
            // Player darts on ticks 16, 18, 20, 22, 24 and 26: six in all, aimed straight at the
            // target's centre.
            if (t >= TELEGRAPH && t <= TELEGRAPH + 10 && (t - TELEGRAPH) % 2 == 0) {
                class_243 c = tg.method_5829().method_1005();
                class_243 m = muzzle(rt);
                // Ultimate darts give no refund, and a pop they cause is credited to the ultimate.
                dart(rt, m, c.method_1020(m), 0.65f, DART_FLINCH, 12f, true);
                rt.sound(class_3417.field_15187, 0.9f, 1.6f);
            }
            return t < TELEGRAPH + 14;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clears the scope badge however the action ends.
            class_1309 tg = ActionData.of(rt).target;
            if (tg != null) Tags.clear(tg, K_AIM);
        }
    }

    // ====================================================================
    // Playbook
    // ====================================================================

    // Melt and nest state as seen by the NPC
    private static float npcMelt(Ctx c) { Melt m = c.target == null ? null : ((State) c.st()).melt.get(c.target); return m == null ? 0f : m.v; }
    /**
     * True while the target's Melt is in post-pop immunity, when new Melt is wasted.
     */
    private static boolean npcMeltImmune(Ctx c) { Melt m = c.target == null ? null : ((State) c.st()).melt.get(c.target); return m != null && c.now < m.immuneUntil; }
    /**
     * Counts planted nests, armed or still arming.
     */
    private static int npcNests(Ctx c) { return ((State) c.st()).nests.size(); }

    /** Method: stay far, plant the turret nests, peck until melted, fuse the sluggish, execute with Ricochet Shots. */
    @Override
    public Playbook playbook() {
        // Builds the NPC plan: a custom nest-planting rule, then weighted options per slot with
        // range and state gates.
        return new Playbook(
                "Sniper nest: stay 10-14 out, plant both turret nests before engaging, pepper them with darts and "
                + "bursts until the Melt is high, Fuse them to the floor and cash in with Ricochet, then Total "
                + "Meltdown to pop the Melt")
                // Plant nests 4 blocks behind us, away from the target; with both up,
                // re-plant only after 10 s
                .range(12).keepAway(7).mobility(0.8f).custom(c -> {
                    // Plants only when the signature is ready and the target is at least 5 away.
                    if (!c.ready(Slot.SIGNATURE) || c.dist < 5) return false;
                    // With both nests up, a re-plant is allowed only more than 200 ticks after the
                    // last plant the NPC remembers.
                    boolean refresh = npcNests(c) >= 2 && c.now - c.memInt("ratt_nest") > 200;
                    if (npcNests(c) >= 2 && !refresh) return false;
                    // The horizontal direction from the target to the NPC; a zero vector (same
                    // spot) skips planting.
                    class_243 away = c.me.method_19538().method_1020(c.target.method_19538()).method_18805(1, 0, 1);
                    if (away.method_1027() < 1e-4) return false;
                    // Aims 4 blocks past the NPC, away from the target, just above its feet.
                    c.tapAt(Slot.SIGNATURE, c.me.method_19538().method_1019(
                            away.method_1029().method_1021(4)).method_1031(0, 0.1, 0));
                    c.memInt("ratt_nest", c.now); return true; })
                  .opt(Opt.tap(Slot.JAB).range(0, 40).lead(1.6).weight(1.5f).when(c -> c.meter() >= 1)
                        .keep(0f))
                  .opt(Opt.tap(Slot.JAB).range(0, 40).lead(1.6).weight(2f).only(Slot.JAB, 14).when(c -> c.meter() >= 1))
                  .opt(Opt.tap(Slot.JAB).range(0, 2.4).weight(1f).when(c -> c.meter() < 1).note("rat bite"))
                  .opt(Opt.tap(Slot.SPECIAL_1).range(3, 28).lead(1.6).weight(2.5f).when(c -> !npcMeltImmune(c))
                        .when(c -> c.cooldownLeft(Slot.ULTIMATE) > 0 || c.meter() >= 16))
                  .opt(Opt.tap(Slot.HEAVY).range(3, 35).lead(3.2).weight(2.2f)
                        .when(c -> c.cooldownLeft(Slot.ULTIMATE) > 0 || c.meter() >= 14))
                  .opt(Opt.tap(Slot.HEAVY).range(3, 35).lead(1.0).weight(4f).after(Slot.SPECIAL_2, 30).note("punish the fused"))
                  .opt(Opt.tap(Slot.SPECIAL_2).range(0, 15.5).weight(4f).when(c -> npcMelt(c) >= 70
                        || npcMelt(c) >= 40 && (c.dist < 6 || c.targetFleeing())))
                  .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
                  .opt(Opt.tap(Slot.MOBILITY).escape())
                  .opt(Opt.tap(Slot.MOBILITY).range(0, 4).away().weight(4f).when(c -> c.closing() || c.dist < 2.5).note("rat run off"))
                  .opt(Opt.tap(Slot.ULTIMATE).range(4, 23).weight(10f).when(c -> !npcMeltImmune(c)).when(c -> npcMelt(c) >= 30 || c.targetLockedFor(16) || c.targetHp() < 0.35f));
    }

    /** The Melt a stand has stacked on someone. */
    public static float meltOf(StandRuntime rt, class_1309 e) {
        // 0 for anyone with no Melt entry.
        Melt m = rt.<State>st().melt.get(e);
        return m == null ? 0f : m.v;
    }
}
