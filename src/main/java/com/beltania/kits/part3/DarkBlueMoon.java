/*
 * Runs a water-themed stand kit: the constructor binds eight moves to slots, and one State object
 * per runtime holds the whirlpool, the barnacle stacks, the ids of barnacle projectiles in flight
 * and the timing windows that the moves, hooks and NPC playbook all read and write. Each tick the
 * kit adds Tide while the user is in water, rain or a live pool, drags swimming foes while the
 * user swims, drains stamina through barnacles and runs the pool: a foam telegraph until
 * poolArmAt, then drag, swirl and scale damage until poolUntil. Whirlpool and Maelstrom write the
 * pool fields, and Razor Scales extends the hail. The Barnacles move registers projectile ids that
 * onDealtHit turns into barnacles, and its G follow-up spends them to reel a foe. onIncoming
 * scrapes barnacles off attackers and applies the Undertow slip while its window is open.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * Kit-level helpers are static and take the StandRuntime, so the move classes, tick and the NPC
 * lambdas can all share them through the State that rt.st() returns.
 */
public class DarkBlueMoon extends StandKit {

    /**
     * Sets display data and the Tide resource, then builds the three-hit claw chain and fills the
     * remaining seven slots with the move classes below.
     */
    public DarkBlueMoon() {
        super("dark_blue_moon", "Dark Blue Moon");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x1C3A86, 0x4FC3E8, 0xC4553C, 0x9FF3FF};
        resourceName = "Tide";
        resourceColor = 0xFF2E7BE0;
        resourceHow = "Tide fills 2/s while you stand in water, rain or your own whirlpool, +3 per claw hit and +0.6/s per barnacle on an enemy. Razor Scales cost 15; the Maelstrom needs 60.";
        role = "Whirlpool controller / stamina grinder";
        canonStats = "CCCBCD";
        user = "Imposter Captain Tennille";
        part = 3;
        plan = "Drag them into your whirlpool, grind their stamina with barnacles, and shred whoever is caught with circling scales.";
        // Anonymous ChainJab whose strike override is consulted per hit index, so the tide bonus
        // is checked at each swing rather than once per chain.
        var claws = new ChainJab("Webbed Claws", 3, 5,
                Strike.of(1.2f).reach(3.2).stun(5).push(0.4).sound(class_3417.field_14706, 1.4f),
                Strike.of(1.2f).reach(3.2).stun(5).push(0.4).sound(class_3417.field_14706, 1.2f),
                Strike.of(1.6f).reach(3.2).stun(10).push(1.0).sound(class_3417.field_14840, 0.9f)) {
            // in water, rain or your own whirlpool every claw deals x1.1
            @Override protected Strike strike(StandRuntime rt, int i) {
                if (!inTide(rt)) return hits[i];
                // Multiplies damage on the object returned by copy() rather than on hits[i], so
                // the 1.2 / 1.2 / 1.6 base values stay as built; in the tide, 1.6 becomes 1.76.
                var s = hits[i].copy(); s.damage *= 1.1f; return s;
            }
        };
        claws.anims(new int[]{14, 2}, 4);
        claws.info("3 claws: 1.2, 1.2, 1.6 (x1.1 in water, rain or your whirlpool)");
        set(Slot.JAB, claws);
        set(Slot.HEAVY, new PropellerClaw());
        set(Slot.SIGNATURE, new Whirlpool());
        set(Slot.SPECIAL_1, new RazorScales());
        set(Slot.SPECIAL_2, new BarnacleShot());
        set(Slot.DEFENSIVE, new Undertow());
        set(Slot.MOBILITY, new Torpedo());
        set(Slot.ULTIMATE, new Maelstrom());
    }

    /**
     * Three coloured particle types: SEA and FOAM alternate in the pool ring, and SHELL marks
     * barnacles.
     */
    static final class_2390 SEA = new class_2390(new Vector3f(0.18f, 0.42f, 0.95f), 1.0f);
    static final class_2390 FOAM = new class_2390(new Vector3f(0.75f, 0.95f, 1.0f), 0.8f);
    static final class_2390 SHELL = new class_2390(new Vector3f(0.86f, 0.82f, 0.7f), 0.9f);

    /**
     * Cap on barnacles per foe; attach clamps to it, so a third lob on a foe with 4 still leaves
     * 5.
     */
    static final int MAX_BARNACLES = 5;
    /**
     * Per-foe stack size and the tick at which the whole stack expires.
     */
    static final class Barnacles { int count; int until; Barnacles(int c, int u) { count = c; until = u; } }
    /**
     * One per runtime via newState; pool is null when no whirlpool exists, poolArmAt is when it
     * starts pulling and poolUntil when it ends.
     */
    static final class State {
        class_243 pool; double poolR; int poolArmAt, poolUntil; boolean maelstrom; int hailUntil;
        final Map<class_1309, Barnacles> barnacles = new HashMap<>();
        final Set<Integer> barnacleShots = new HashSet<>(); // in-flight barnacle lobs
        int reelReadyAt; // shared between the G follow-up and the NPC
        int dodgeUntil; // undertow slip window
    }

    /**
     * Each runtime gets its own State, so two users of this kit never share pools or barnacles.
     */
    @Override public Object newState() { return new State(); }
    /**
     * Starting at 40 Tide lets Razor Scales (15) be thrown at once, while Maelstrom (60) needs
     * another 20 first.
     */
    @Override public float startResource() { return 40; }

    /** Credits an effect on e to this stand, under the given slot. */
    static void creditAs(StandRuntime rt, Slot slot, class_1309 e) {
        // Temporarily points the global running runtime and this runtime's slot at the crediting
        // move, then the finally block restores both even if creditEffect throws.
        StandRuntime before = StandRuntime.running; Slot beforeSlot = rt.curSlot;
        StandRuntime.running = rt; rt.curSlot = slot;
        try { StandRuntime.creditEffect(e); } finally { rt.curSlot = beforeSlot; StandRuntime.running = before; }
    }

    /** Whether the pool is armed and still running. */
    static boolean poolLive(StandRuntime rt) {
        // A pool exists but is not live during its 12-tick telegraph (before poolArmAt), nor from
        // poolUntil on.
        var s = (State) rt.st();
        return s.pool != null && rt.now() >= s.poolArmAt && rt.now() < s.poolUntil;
    }
    static boolean inPool(StandRuntime rt, class_243 pos) {
        var s = (State) rt.st(); if (!poolLive(rt)) return false;
        var d = pos.method_1020(s.pool);
        // With poolR 3.5 the squared field_1352 and field_1350 parts of the offset d compare
        // against 12.25: (2, 1, 2) gives 8 and is inside, (3, 0, 2) gives 13 and is outside; the
        // field_1351 part must also stay under 3 in magnitude.
        return d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 <= s.poolR * s.poolR && Math.abs(d.field_1351) < 3;
    }

    /** Standing in the sea: in water or rain, or in your own whirlpool. */
    static boolean inTide(StandRuntime rt) { return rt.p.method_5721() || inPool(rt, rt.p.method_19538()); }

    /** Where a throw lands: the aimed block within range (or up to 6 blocks ahead on a miss), dropped onto the ground below it. */
    static class_243 groundAt(StandRuntime rt, double range) {
        // Casts a block ray from the eye along the look vector up to range, ignoring the user.
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // On a miss, the point is the feet position pushed along flatLook by at most 6 blocks, so
        // a range of 10 still lands only 6 blocks out.
        class_243 at = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(Math.min(range, 6))) : r.method_17784();
        // Probes 5 blocks downward from one block above the point; when nothing is hit, the
        // unsnapped point is used.
        var ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 1, 0), new class_243(0, -1, 0), 5, rt.p);
        return ground != null ? ground : at;
    }

    static void attach(StandRuntime rt, class_1309 e, int n) {
        var s = (State) rt.st();
        // New foes start at count 0, so the first lob of 2 gives a stack of 2.
        var b = s.barnacles.computeIfAbsent(e, k -> new Barnacles(0, 0));
        b.count = Math.min(MAX_BARNACLES, b.count + n);
        // Every attach refreshes the whole stack to last 200 ticks from now, not only the new
        // barnacles.
        b.until = rt.now() + 200;
        rt.level().method_14199(SHELL, e.method_23317(), e.method_23318() + 1, e.method_23321(), 14, 0.3, 0.4, 0.3, 0.02);
        rt.soundAt(e.method_19538(), class_3417.field_15109, 1, 1.4f);
        if (e instanceof class_3222 sp)
            sp.method_7353(class_2561.method_43470("Barnacles x" + b.count + " - hit him to scrape them off"), true);
    }

    /** The nearest visible foe (within 16 blocks) carrying 3+ barnacles: the G follow-up has a target. */
    static class_1309 reelable(StandRuntime rt) {
        var s = (State) rt.st();
        // bd starts at 256, the square of 16, because method_5858 is compared against it as a
        // squared distance; foes under 3 barnacles, dead, in another world or out of line of sight
        // are skipped.
        class_1309 best = null; double bd = 256;
        for (var e : s.barnacles.entrySet()) {
            class_1309 v = e.getKey();
            if (e.getValue().count < 3 || !v.method_5805() || v.method_37908() != rt.p.method_37908()) continue;
            double d = v.method_5858(rt.p);
            if (d < bd && Hitbox.los(rt.level(), rt.p.method_33571(), v.method_33571(), rt.p)) { bd = d; best = v; }
        }
        return best;
    }

    /** Where a dragged body may land: ground close below or water, and no lava or fire — a pull that
        would drop somebody into a fall or onto a hazard does not move them at all. */
    static boolean safeAt(StandRuntime rt, class_243 pos) {
        // Looks for ground up to 3.5 blocks below a point half a block above pos; with no ground,
        // the spot still passes if the block at pos holds water.
        var g = Hitbox.blockHit(rt.level(), pos.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 3.5, rt.p);
        if (g == null && !rt.level().method_8316(class_2338.method_49638(pos)).method_15767(class_3486.field_15517)) return false;
        // Checks the block at pos and the one below it for the lava fluid tag or the fire block
        // tag.
        for (int dy = -1; dy <= 0; dy++) {
            class_2680 st = rt.level().method_8320(class_2338.method_49638(pos).method_10086(dy));
            if (st.method_26227().method_15767(class_3486.field_15518) || st.method_26164(class_3481.field_21952)) return false;
        }
        return true;
    }

    /** Drag a body by a step added to its current velocity. */
    static void drag(StandRuntime rt, class_1309 e, class_243 step) {
        // Tests the spot one block along the step's direction, not the step itself, so even a 0.1
        // step is refused if that spot fails safeAt.
        if (!safeAt(rt, e.method_19538().method_1019(step.method_1029().method_1021(1.0)))) return; // never drag anyone onto a fall, lava or fire
        // Adds the step to the current velocity rather than replacing it, and sets field_6037 so
        // the velocity change is sent out.
        e.method_18799(e.method_18798().method_1019(step)); e.field_6037 = true;
    }

    /** Is there water within 2 blocks of this spot. */
    static boolean waterNear(StandRuntime rt, class_243 at) {
        // Scans a 5 x 3 x 5 box of 75 positions centred on the spot and returns at the first water
        // fluid found.
        var c = class_2338.method_49638(at);
        for (var bp : class_2338.method_10097(c.method_10069(-2, -1, -2), c.method_10069(2, 1, 2)))
            if (rt.level().method_8316(bp).method_15767(class_3486.field_15517)) return true;
        return false;
    }

    /**
     * Bit 1 tells the Barnacles move's label to show Reel while a reelable foe exists.
     */
    @Override public int hudFlags(StandRuntime rt) { return reelable(rt) != null ? 1 : 0; }
    @Override public float speedMult(StandRuntime rt) { return inPool(rt, rt.p.method_19538()) ? 1.1f : 1f; }

    /**
     * Drops the pool, barnacle stacks and tracked projectile ids when the stand is removed, so
     * none of them carry over.
     */
    @Override public void onRemove(StandRuntime rt) { var s = (State) rt.st(); s.pool = null; s.barnacles.clear(); s.barnacleShots.clear(); }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        // a barnacle lob attaches two barnacles to whoever it struck
        if (hit.via instanceof StandProjectileEntity sp && s.barnacleShots.remove(sp.method_5628())) {
            attach(rt, hit.target, 2); return;
        }
        // +3 Tide per claw hit
        if (hit.has(1) && !hit.has(64)) rt.addResource(3);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        // a hit from a barnacled foe scrapes one barnacle off
        if (hit.attacker != null) {
            var b = s.barnacles.get(hit.attacker);
            // The foe that hits the user loses one barnacle; at zero the entry is removed so
            // reelable and the drain stop seeing it.
            if (b != null && --b.count <= 0) s.barnacles.remove(hit.attacker);
        }
        // Undertow slip: non-bind hits land at half and the current walks you out sideways
        if (rt.action instanceof Undertow && rt.now() < s.dodgeUntil && !hit.has(32) && !hit.has(64)) {
            // Zeroing the window lets only one hit per Undertow slip.
            s.dodgeUntil = 0;
            ActionData.of(rt).flag = true; // slipped: the action holds through the slide
            class_243 from = hit.origin.method_1020(rt.p.method_19538());
            // Rotates the attacker-origin offset a quarter turn in the flat plane: an origin 2
            // blocks along field_1352 gives (0, 0, 2), normalised to (0, 0, 1).
            class_243 side = new class_243(-from.field_1350, 0, from.field_1352);
            // An origin at the user's own spot gives no direction, so the turned flat look is used
            // instead.
            if (side.method_1027() < 1e-4) side = rt.flatLook().method_1024((float) Math.PI / 2);
            else side = side.method_1029();
            // A random boolean picks which side the slide goes to.
            if (rt.p.method_59922().method_43056()) side = side.method_1021(-1);
            rt.velocity(new class_243(side.field_1352 * 0.9, 0.2, side.field_1350 * 0.9));
            rt.level().method_14199(class_2398.field_11202, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(), 30, 0.6, 0.2, 0.6, 0.1);
            rt.sound(class_3417.field_14810, 0.8f, 1.3f);
            // The hit is softened in place and false is returned, so it still lands: 4 damage and
            // 14 stun become 2 and 7, with no push.
            hit.damage *= 0.5f; hit.stun /= 2; hit.push = 0;
        }
        return false;
    }

    @Override public void tick(StandRuntime rt) {
        var s = (State) rt.st(); int now = rt.now();
        // 1) the sea feeds you
        if (inTide(rt)) rt.addResource(0.1f);
        // Every 20 ticks while summoned and in water, a 30-tick effect is reapplied, so it
        // overlaps and never lapses between refreshes.
        if (rt.summoned && rt.p.method_5799() && now % 20 == 0) rt.p.method_6092(new class_1293(class_1294.field_5900, 30, 0, false, false));
        // 2) in water, your body is a current — drags swimming foes toward you
        if (rt.summoned && rt.p.method_5799() && now % 2 == 0) {
            // Every other tick, while summoned and in water, scans 10 blocks for foes that are
            // themselves in water.
            for (var e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 10)) {
                if (!e.method_5799()) continue;
                class_243 to = rt.p.method_19538().method_1020(e.method_19538());
                // Foes closer than 2 blocks are left alone; farther ones get a 0.1 step toward the
                // user, still subject to drag's safety test.
                if (to.method_1033() < 2) continue;
                drag(rt, e, to.method_1029().method_1021(0.1));
                if (now % 8 == 0) rt.level().method_14199(class_2398.field_11247, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 4, 0.3, 0.3, 0.3, 0.02);
            }
        }
        // 3) barnacles: drain stamina until they expire, get scraped off or burn off
        Iterator<Map.Entry<class_1309, Barnacles>> it = s.barnacles.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next(); var v = e.getKey(); var b = e.getValue();
            var vs = Status.peek(v); // fire burns barnacles off
            boolean burnt = v.method_5809() || (vs != null && (vs.heat > 0 || now < vs.burnUntil));
            // A stack ends when its carrier dies or is removed, its timer runs out, its count
            // reaches zero, or fire or heat from Status shows on it; burnt living carriers also
            // get a smoke-like burst.
            if (!v.method_5805() || v.method_31481() || now >= b.until || b.count <= 0 || burnt) {
                if (burnt && v.method_5805()) rt.level().method_14199(class_2398.field_11251, v.method_23317(), v.method_23318() + 1, v.method_23321(), 8, 0.3, 0.4, 0.3, 0.01);
                it.remove(); continue;
            }
            var ort = StandManager.get(v);
            // Drain and gain both scale with the stack: 5 barnacles take 0.15 stamina per tick
            // from a foe that has a stand runtime (floored at 0), and give 0.15 Tide per tick, 3
            // per second.
            if (ort != null) ort.stamina = Math.max(0, ort.stamina - 0.03f * b.count);
            rt.addResource(0.03f * b.count);
            if (now % 8 == 0)
                rt.level().method_14199(SHELL, v.method_23317(), v.method_23318() + 0.5 + (now % 3) * 0.4, v.method_23321(), b.count, 0.25, 0.2, 0.25, 0);
        }
        // Forgets ids whose projectile no longer exists or is removed, so the set only tracks lobs
        // in flight.
        s.barnacleShots.removeIf(id -> { class_1297 ent = rt.level().method_8469(id); return ent == null || ent.method_31481(); });
        // 4) your whirlpool
        if (s.pool == null) return;
        // Expiry or the stand going inactive clears the pool and the maelstrom flag together.
        if (now >= s.poolUntil || !rt.standActive()) { s.pool = null; s.maelstrom = false; return; }
        class_243 c = s.pool; double r = s.poolR;
        if (now < s.poolArmAt) {
            // telegraph: foam ring collapsing onto the eye
            int left = s.poolArmAt - now;
            for (int i = 0; i < 10; i++) {
                // left counts down from 12, so the ring starts at full radius and shrinks: at left
                // 6 it sits at 0.7 r, at left 1 at 0.45 r.
                double a = i * Math.PI / 5 + now * 0.4, rr = r * (0.4 + 0.6 * left / 12.0);
                rt.level().method_14199(FOAM, c.field_1352 + Math.cos(a) * rr, c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * rr, 1, 0, 0, 0, 0);
            }
            if (now % 4 == 0) rt.soundAt(c, class_3417.field_19196, 1, 0.8f);
            return;
        }
        // the pool
        if (now % 2 == 0) {
            for (int i = 0; i < (s.maelstrom ? 14 : 8); i++) {
                // The (i*37+now) % 10 term scatters each particle between 0.25 r and 0.925 r, and
                // it changes every tick.
                double a = i * Math.PI * 2 / (s.maelstrom ? 14 : 8) + now * 0.25, rr = r * (0.25 + 0.75 * ((i * 37 + now) % 10) / 10.0);
                rt.level().method_14199(i % 2 == 0 ? SEA : FOAM, c.field_1352 + Math.cos(a) * rr, c.field_1351 + 0.12, c.field_1350 + Math.sin(a) * rr, 1, 0, 0.02, 0, 0);
            }
            // Hail and maelstrom add four particles circling at 0.7 r.
            if (now < s.hailUntil || s.maelstrom) for (int i = 0; i < 4; i++) {
                double a = now * 0.5 + i * Math.PI / 2;
                rt.level().method_14199(class_2398.field_11205, c.field_1352 + Math.cos(a) * r * 0.7, c.field_1351 + 1, c.field_1350 + Math.sin(a) * r * 0.7, 1, 0, 0, 0, 0);
            }
        }
        if (now % 20 == 0) rt.soundAt(c, class_3417.field_19196, 1.2f, s.maelstrom ? 0.6f : 0.9f);
        // The sphere of r + 0.5 around a point half a block up only gathers candidates; inPool
        // decides who is caught.
        for (var e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 0.5, 0), r + 0.5)) {
            if (!inPool(rt, e.method_19538())) continue;
            // the drag: inward plus a swirl
            if (now % 2 == 0) {
                class_243 in = c.method_1020(e.method_19538()); class_243 flat = new class_243(in.field_1352, 0, in.field_1350);
                // Foes within 0.4 blocks of the eye get no pull, which keeps the normalised
                // direction defined.
                if (flat.method_1033() > 0.4) {
                    var b = s.barnacles.get(e);
                    // Pull grows toward the eye: with r 3.5 and a foe 1.75 out, 0.09 x (0.7 + 0.6
                    // x 0.5) = 0.09, or 0.126 with 3+ barnacles; maelstrom uses 0.11.
                    double pull = (s.maelstrom ? 0.11 : 0.09) * (0.7 + 0.6 * (1 - flat.method_1033() / r)) * (b != null && b.count >= 3 ? 1.4 : 1.0);
                    class_243 n = flat.method_1029();
                    // The step is 2 x pull inward plus 1.2 x pull along the quarter-turned
                    // direction, giving the swirl: 0.18 in and 0.108 around for a pull of 0.09.
                    class_243 step = n.method_1021(pull * 2).method_1019(new class_243(-n.field_1350, 0, n.field_1352).method_1021(pull * 1.2));
                    drag(rt, e, step);
                    creditAs(rt, s.maelstrom ? Slot.ULTIMATE : Slot.SIGNATURE, e); // credit the pull to the move that made the pool
                }
            }
            // the scales: maelstrom damage, or the hail while it lives
            if (now % 10 == 0) {
                if (s.maelstrom) { var h = Hit.of(rt.p, e, 0.8f).stun(4).flags(194).slot(Slot.ULTIMATE); h.origin = c; // cuts from the eye
                    Combat.hit(h); }
                else if (now < s.hailUntil) { var h = Hit.of(rt.p, e, 0.5f).stun(2).flags(4226).slot(Slot.SPECIAL_1);
                    h.origin = e.method_19538().method_1019(e.method_5720().method_1021(-1)); // the hail cuts from behind its prey
                    Combat.hit(h); }
            }
        }
    }

    /* ======================================= moves ======================================= */

    static final class PropellerClaw extends Move {
        /**
         * Heavy move: a 7-tick windup, the arc strike on tick 7, and the action held until tick
         * 14.
         */
        PropellerClaw() { super("Propeller Claw", 80); stamina = 10; info = "7-tick windup: spinning claw arc (3.5 blocks, 140 deg): 4 dmg, 14 stun, guard crush. Whiff = 10 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); rt.sound(class_3417.field_14913, 1, 0.7f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(15);
                boolean hit = !Strike.of(4).arc(70).reach(3.5).stun(14).push(1.2).flags(8)
                        .sound(class_3417.field_15016, 0.7f).hit(rt).isEmpty();
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2));
                rt.level().method_14199(class_2398.field_11227, c.field_1352, c.field_1351 + 1, c.field_1350, 3, 0.8, 0.1, 0.8, 0);
                // Only a whiff, where hit() returns an empty result, adds 10 ticks of recovery.
                if (!hit) rt.recover(10);
            }
            return t < 14;
        }
    }

    static final class Whirlpool extends Move {
        Whirlpool() { super("Whirlpool", 400); stamina = 8; info = "Whirlpool (radius 3.5, 10 blocks away) after a 12-tick spin-up, 7 s: a current drags enemies to its eye (no slow; harder the closer in, x1.4 on a 3+ barnacled foe). On or by water, or in rain: radius 5, 10 s. You're 10% faster and fill Tide inside it"; }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            // Places the pool where groundAt lands, up to 10 blocks out, and overwrites any pool
            // already running, including a maelstrom.
            s.pool = groundAt(rt, 10);
            boolean wet = waterNear(rt, s.pool) || rt.level().method_8520(class_2338.method_49638(s.pool).method_10084());
            // Water within 2 blocks of the spot, or rain at the block above it, makes it wet:
            // radius 5 for 200 live ticks instead of 3.5 for 140.
            s.poolR = wet ? 5 : 3.5;
            s.poolArmAt = rt.now() + 12;
            s.poolUntil = s.poolArmAt + (wet ? 200 : 140);
            // Clears any maelstrom flag and hail left from a previous pool.
            s.maelstrom = false; s.hailUntil = 0;
            rt.anim(15); rt.sound(class_3417.field_19196, 1.2f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
    }

    static final class RazorScales extends Move {
        RazorScales() { super("Razor Scales", 55); stamina = 6; resourceCost = 15; info = "15 Tide: 3 scales in a fan, 0.7 dmg + 3 stun each. Thrown through your whirlpool: a Hail of Scales circles it for 3 s (0.5 every 0.5 s to everyone inside)"; }
        /**
         * Refuses with a message below 15 Tide; start then pays the 15.
         */
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < 15) { rt.deny("Needs 15 Tide"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            var s = (State) rt.st();
            class_243 eye = rt.p.method_33571();
            class_243 from = eye.method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.25, 0);
            for (int i = -1; i <= 1; i++) {
                var sc = Shots.projectile(rt, "dbm_scale", 0.7f, 3);
                sc.life = 18; sc.push = 0.2; sc.size(0.6f);
                // Three scales fired with offsets of -7, 0 and 7 passed to Shots.spread, speed
                // 1.7, each living 18 ticks.
                Shots.fire(rt, sc, from, Shots.spread(rt.look(), i * 7, 0.0), 1.7);
            }
            if (poolLive(rt)) {
                // Measures the closest approach of a 16-block aim line from the eye to a vertical
                // segment from 0.5 to 1.5 above the pool's centre.
                double dist = Hitbox.segmentDistance(eye, eye.method_1019(rt.look().method_1021(16)), s.pool.method_1031(0, 0.5, 0), s.pool.method_1031(0, 1.5, 0));
                // Each throw through the pool adds 60 ticks to the hail, capped at 100 ticks from
                // now: at tick 0 it runs to 60, a throw at 20 runs it to 120, a throw at 30 stops
                // at 130.
                if (dist <= s.poolR) { s.hailUntil = Math.min(rt.now() + 100, Math.max(s.hailUntil, rt.now()) + 60); rt.soundAt(s.pool, class_3417.field_14876, 1, 1.2f); }
            }
            rt.anim(8); rt.sound(class_3417.field_15001.comp_349(), 0.8f, 1.5f);
            return false;
        }
    }

    static final class BarnacleShot extends Move {
        BarnacleShot() { super("Barnacles", 100); stamina = 6; info = "6-tick windup, lobbed cluster (12 blocks): 0.5 dmg and 2 barnacles (max 5, 10 s). Each drains 0.6 stamina/s; 3+ anchor them to your whirlpool's current. Fire burns them off. G with 3+ on a foe: Reel them 5 blocks toward your whirlpool (or you)"; }
        /**
         * Answers the G input only when a reelable foe exists and the user is not busy; otherwise
         * false leaves the input for other handling.
         */
        @Override public boolean followUp(StandRuntime rt) {
            var v = reelable(rt);
            if (v == null || rt.busy()) return false;
            var s = (State) rt.st();
            // While on cooldown, true consumes the input without reeling.
            if (rt.now() < s.reelReadyAt) return true; // reel still on cooldown: swallow the input
            // The 60-tick cooldown lives in State, so npcReel reads the same timer.
            s.reelReadyAt = rt.now() + 60;
            // A reel spends 3 barnacles; a stack of exactly 3 is removed.
            var b = s.barnacles.get(v); if (b != null && (b.count -= 3) <= 0) s.barnacles.remove(v);
            // Pulls toward a live pool within 16 blocks of the foe, otherwise toward the user's
            // feet.
            class_243 to = poolLive(rt) && s.pool.method_1022(v.method_19538()) < 16 ? s.pool : rt.p.method_19538();
            class_243 d = to.method_1020(v.method_19538());
            // Reel length is the flat distance clamped to 1 through 5 blocks.
            double blocks = Math.min(5, Math.max(1, new class_243(d.field_1352, 0, d.field_1350).method_1033()));
            class_243 flatD = new class_243(d.field_1352, 0, d.field_1350);
            if (flatD.method_1027() > 1e-4) { // stop the reel short of unsafe ground
                class_243 n = flatD.method_1029();
                // Walks block by block and stops before the first spot that fails safeAt: if the
                // spot 2 blocks along is unsafe, blocks becomes 1; if the first is unsafe, 0.
                for (double k = 1; k <= blocks; k++) if (!safeAt(rt, v.method_19538().method_1019(n.method_1021(k)))) { blocks = Math.max(0, k - 1); break; }
            }
            var rh = Hit.of(rt.p, v, 1f).stun(10).push(blocks, 0.3).dir(d).flags(160);
            // Setting the origin one block along d from the foe makes the pull come from the reel
            // direction.
            rh.origin = v.method_19538().method_1019(d.method_1029()); // the pull comes from the reel direction
            Combat.hit(rh);
            rt.level().method_14199(SHELL, v.method_23317(), v.method_23318() + 1, v.method_23321(), 12, 0.3, 0.4, 0.3, 0.05);
            rt.soundAt(v.method_19538(), class_3417.field_15109, 1.2f, 0.7f);
            rt.anim(8);
            return true;
        }
        /**
         * The lob is fired on tick 6, and the action ends after tick 9.
         */
        @Override public boolean start(StandRuntime rt) { rt.anim(7); rt.windup(6); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(8);
                var p = Shots.projectile(rt, "dbm_barnacle", 0.5f, 4);
                p.life = 25; p.gravity = 0.02; p.size(0.5f);
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.3, 0);
                Shots.fire(rt, p, from, rt.look(), 1.3);
                ((State) rt.st()).barnacleShots.add(p.method_5628());
                rt.sound(class_3417.field_15109, 0.8f, 1.8f);
            }
            return t < 10;
        }
        /**
         * Bit 1 of hudFlags comes from hudFlags above, set while a reelable foe exists.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Reel" : name; }
    }

    static final class Undertow extends Move {
        Undertow() { super("Undertow", 110); info = "10-tick slip (12 in water/whirlpool): the next non-bind hit deals half (half stun, no push) and the current slides you 3 blocks aside. Whiff = 14 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // The slip window is 12 ticks in the tide and 10 otherwise, stored both in the action
            // data and as an absolute tick in State for onIncoming.
            var d = ActionData.reset(rt); d.count = inTide(rt) ? 12 : 10;
            ((State) rt.st()).dodgeUntil = rt.now() + d.count;
            rt.anim(6); rt.sound(class_3417.field_14913, 1, 1.3f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // After a slip, the action holds 2 ticks past the window but never past tick 29.
            if (d.flag) return t < d.count + 2 && t < 30; // slipped, mid-slide: hold the action
            // With no slip, the window closes into 14 ticks of recovery.
            if (t > d.count) { rt.recover(14); return false; }
            return true;
        }
        /**
         * Any end, interrupted or not, shuts the window, so a stale dodgeUntil cannot soften a
         * later hit.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).dodgeUntil = 0; } // cleanup closes the window
    }

    static final class Torpedo extends Move {
        Torpedo() { super("Torpedo", 70); stamina = 10; info = "Dash 6 blocks; in water/whirlpool 11 blocks and you ram through foes (1.5 dmg, 8 stun)"; }
        @Override public boolean start(StandRuntime rt) {
            // Tide is read once at start; flag then fixes the length (9 or 6 ticks), the speed
            // (1.25 or 1.0) and whether the dash rams.
            var d = ActionData.reset(rt); d.flag = inTide(rt); // tide read once at start, not each tick
            int ticks = d.flag ? 9 : 6;
            rt.motion(1, class_243.field_1353, d.flag ? 1.25 : 1.0, ticks);
            rt.anim(20); rt.sound(class_3417.field_15172, 1, 1);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            int ticks = d.flag ? 9 : 6;
            if (t % 2 == 0) rt.level().method_14199(class_2398.field_11202, rt.p.method_23317(), rt.p.method_23318() + 0.3, rt.p.method_23321(), 6, 0.3, 0.1, 0.3, 0.05);
            if (d.flag) for (var e : Hitbox.capsule(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 0.8, 0), rt.flatLook(), 1.4, 0.7)) {
                // hitIds holds entity ids already struck, so each foe takes the ram once per dash.
                if (!d.hitIds.add(e.method_5628())) continue;
                Combat.hit(Hit.of(rt.p, e, 1.5f).stun(8).push(1.2, 0.2).flags(1));
            }
            return t < ticks;
        }
        /**
         * A dash that runs its full length is left to finish; only an interrupted one has its
         * motion stopped.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { if (interrupted) rt.stopMotion(); }
    }

    static final class Maelstrom extends Move {
        Maelstrom() { super("Maelstrom of Scales", 800); resourceCost = 60; info = "60 Tide: 12-tick telegraph, then a 6-radius whirlpool (10 blocks away) for 5 s: strong drag to the eye, 0.8 dmg every 0.5 s to everyone inside (8 max)"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < 60) { rt.deny("Needs 60 Tide"); return false; } return true; }
        /**
         * Pays 60 Tide, then replaces any current pool with a radius-6 pool that arms after a
         * 12-tick windup and lives 100 ticks.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(60);
            var s = (State) rt.st();
            s.pool = groundAt(rt, 10); // the telegraphed circle where you aim
            s.poolR = 6; s.poolArmAt = rt.now() + 12; s.poolUntil = s.poolArmAt + 100; s.maelstrom = true;
            // Hail ends with the pool, and tick keeps the hail particles going while maelstrom is
            // set.
            s.hailUntil = s.poolUntil; // a maelstrom underneath is a scale storm, too
            rt.anim(15); rt.windup(12); rt.sound(class_3417.field_19196, 2, 0.5f); rt.sound(class_3417.field_15203, 0.6f, 1.4f);
            return true;
        }
        /**
         * The action lasts 12 ticks, matching the windup and the pool's arming delay.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 12; }
    }

    /**
     * NPC plan: weighted options gate each slot by range and by conditions on the pool, barnacles
     * and the target's guard or lock; the two custom handlers run the reel and the pool placement.
     */
    @Override public Playbook playbook() { return new Playbook(
        "Whirlpool controller: spin the pool under them, lob barnacles to grind stamina and Reel them back in at 3+, "
        + "throw Razor Scales through the pool for a hail, walk into it and fight there with boosted claws and Propeller Claw on guards; "
        + "Undertow slips hits, Maelstrom on an anchored or pooled target")
        .range(3.5).mobility(0.6f)
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()).note("undertow"))
        .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(2))
        .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(5).when(c -> c.targetGuarding() || c.targetLocked()).note("propeller claw"))
        .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(3).after(Slot.JAB, 12).when(c -> !c.ready(Slot.JAB)))
        .opt(Opt.tap(Slot.SPECIAL_2).range(3.5, 12).lead(1.3).weight(3).when(c -> npcBarnacles(c) < 3).note("barnacles"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(2, 14).lead(1.7).weight(5).when(c -> poolLive(c.rt) && inPool(c.rt, c.target.method_19538())).note("scales through the pool"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(3, 12).lead(1.7).weight(2).keep(30).note("scales"))
        .opt(Opt.tap(Slot.MOBILITY).range(6, 11).gapClose())
        .opt(Opt.tap(Slot.MOBILITY).range(3, 10).weight(3).when(c -> inPool(c.rt, c.me.method_19538()) && inPool(c.rt, c.target.method_19538())).note("ramming torpedo"))
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.ULTIMATE).range(0, 10).feet().weight(11).when(c -> npcBarnacles(c) >= 3 || c.targetLockedFor(12) || (poolLive(c.rt) && inPool(c.rt, c.target.method_19538()))))
        .custom(DarkBlueMoon::npcReel)
        .custom(DarkBlueMoon::npcPool); }

    /**
     * The count this kit's State holds for the current target, or 0 when it has none.
     */
    static int npcBarnacles(Ctx c) { var b = ((State) c.st()).barnacles.get(c.target); return b == null ? 0 : b.count; }

    /** NPC: reel the barnacled target when it is outside a live pool nearby, farther than 5 blocks, or fleeing. */
    private static boolean npcReel(Ctx c) {
        var s = (State) c.st();
        // Reels only if the target is the foe reelable would pick and the shared cooldown has
        // passed.
        if (reelable(c.rt) != c.target || c.now < s.reelReadyAt) return false;
        // Out of pool means a live pool exists within 16 blocks of the target but the target is
        // not caught in it.
        boolean outOfPool = poolLive(c.rt) && !inPool(c.rt, c.target.method_19538()) && s.pool.method_1022(c.target.method_19538()) < 16;
        if (!(outOfPool || c.dist > 5 || c.targetFleeing())) return false;
        c.followUp(Slot.SPECIAL_2);
        return true;
    }

    /** NPC: place the whirlpool at the target's (predicted) feet, and step into a live pool the target is caught in. */
    private static boolean npcPool(Ctx c) {
        var s = (State) c.st();
        // Places a pool only when none exists, the signature is ready and the target's feet are
        // 1.5 to 9.5 blocks away.
        if (s.pool == null && c.ready(Slot.SIGNATURE) && c.distFeet() <= 9.5 && c.distFeet() >= 1.5) {
            // A locked target is aimed at where it stands; otherwise at its predicted spot 12
            // ticks ahead, matching the pool's arming delay.
            class_243 at = c.targetLocked() ? c.target.method_19538() : c.predict(12);
            // The spot must be within 10 blocks of the NPC, the range groundAt allows.
            if (at.method_1022(c.me.method_19538()) <= 10) { c.tapAt(Slot.SIGNATURE, at.method_1031(0, 0.05, 0)); return true; }
        }
        // Walks into a live pool that holds the target, then returns false so other options still
        // run.
        if (poolLive(c.rt) && !inPool(c.rt, c.me.method_19538()) && inPool(c.rt, c.target.method_19538())) c.goTo(s.pool, 10);
        return false;
    }
}
