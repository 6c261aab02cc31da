/*
 * Runs the Judgement stand kit. Each runtime gets a State from newState that holds the clay
 * mounds, the live clay copies, the Metal Body window and a pending Three Wishes strike, and the
 * kit's tick drives all of it every game tick. Clay Mound adds mounds that arm 10 ticks after
 * placement and expire 400 ticks after it. While a mound is armed, tick counts how long each
 * nearby foe has stood still and roots the first one to reach SETTLE_TICKS, which uses up that
 * mound. The signature, Hands from the Earth and the wish strike spend mounds or raise
 * SandFigureEntity copies through raiseCopy, and copies are left out of every foe search. Metal
 * Body sets armorUntil, which onIncoming checks while that move is the current action.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3965;

/**
 * Judgement, Cameo's stand. BBCBDD. The summoner/setplay kit: builds clay
 * mounds on the ground, and a foe who stands still on an armed mound for a
 * moment is set in it (rooted; the clay crawling up them is the tell).
 * Wishes raise SandFigureEntity clay copies that chase the target. Defence
 * is Metal Body: halved damage with no flinch.
 */
public class Judgement extends StandKit {

    /** Clay block dust. */
    static final class_2388 CLAY = new class_2388(class_2398.field_11217,
            net.minecraft.class_2246.field_10460.method_9564());
    static final class_2388 MUD = new class_2388(class_2398.field_11217,
            net.minecraft.class_2246.field_37576.method_9564());
    /** Clay-coloured dust for the mound rings and the wish telegraphs. */
    static final net.minecraft.class_2390 CLAY_DUST = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.72f, 0.42f, 0.28f), 1.0f);

    /**
     * Clay Mound drops the oldest mound (index 0) once three exist, so the list never holds more
     * than this.
     */
    static final int MAX_MOUNDS = 3;
    /**
     * raiseCopy enforces this cap unless ignoreCap is set. Three Wishes passes true, so its two
     * copies can push the total past two.
     */
    static final int MAX_COPIES = 2;
    static final int SETTLE_TICKS = 12; // how long a still foe takes to be set in clay

    static final class Mound {
        final class_243 pos;
        /**
         * Both are game-tick times from rt.now(). From armedAt the mound can root foes or be used,
         * and tick deletes it once now reaches until. Clay Mound sets them to placement + 10 and
         * placement + 400.
         */
        final int armedAt, until;
        /** Ticks each victim has stood still on the ring, by entity id. */
        final Map<Integer, Integer> still = new HashMap<>();
        /**
         * Last seen position per entity id, compared each tick to decide whether that entity
         * moved. Both maps drop ids that leave the box.
         */
        final Map<Integer, class_243> lastPos = new HashMap<>();

        Mound(class_243 pos, int armedAt, int until) {
            this.pos = pos;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    /**
     * Per-runtime kit state. Every static helper and move reaches it by casting rt.st() or c.st().
     */
    static final class State {
        final List<Mound> mounds = new ArrayList<>();
        final List<SandFigureEntity> copies = new ArrayList<>();
        /**
         * Tick up to which Metal Body halves damage. It is zero when inactive, and MetalBody.end
         * and onRemove clear it.
         */
        int armorUntil;
        /**
         * Hits absorbed during the current Metal Body, used to choose between the 6-tick and
         * 14-tick recovery.
         */
        int armorHits;
        // pending Three Wishes telegraph
        class_243 wishAt;
        class_1309 wishTarget;
        /**
         * Tick at which the kit tick calls fireWishes. It only matters while wishAt is non-null.
         */
        int wishFireAt;
    }

    /**
     * The Clay gains described in resourceHow are applied by onDealtHit, onIncoming and tick. The
     * eight slot moves are registered once here.
     */
    public Judgement() {
        super("judgement", "Judgement");
        rig = RigFamily.HUMANOID;
        modelScale = 1.1f;
        palette = new int[]{0x9C3FA8, 0xE8DDB0, 0x3EC1D3, 0x9DF2B0};
        resourceName = "Clay";
        resourceColor = 0xFFC0623A;
        extraName = "Mounds";
        resourceHow = "Clay builds from Judgement's blows (+5), clay copies' blows (+4), hits absorbed by Metal Body (+6), and slowly by itself. Mounds, wishes and the Three Wishes spend it.";
        role = "Summoner / setplay with clay copies";
        canonStats = "BBCBDD"; user = "Cameo"; part = 3;
        plan = "Seed the arena with clay mounds, then grant false wishes: clay copies rise from your mounds and chase them while the armoured genie holds the middle.";

        set(Slot.JAB, new ChainJab("Genie Blows", 3, 4,
                Strike.of(1.2f).reach(3).stun(5).push(0.3).sound(net.minecraft.class_3417.field_14649, 1.3f),
                Strike.of(1.2f).reach(3).stun(5).push(0.3).sound(net.minecraft.class_3417.field_14649, 1.2f),
                Strike.of(1.6f).reach(3).stun(8).push(1.2).sound(net.minecraft.class_3417.field_14649, 0.9f))
                .info("3 metal blows: 1.2 / 1.2 / 1.6 dmg (5 / 5 / 8 stun), +5 Clay per hit"));
        set(Slot.HEAVY, new ClayFist());
        set(Slot.SIGNATURE, new WhatIsYourWish());
        set(Slot.DEFENSIVE, new MetalBody());
        set(Slot.SPECIAL_1, new ClayMound());
        set(Slot.SPECIAL_2, new HandsFromTheEarth());
        set(Slot.MOBILITY, new EarthDive());
        set(Slot.ULTIMATE, new ThreeWishes());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Starting with 50 Clay covers one 35-Clay wish or three 15-Clay mounds, but not the
        // 60-Clay ultimate.
        return 50;
    }

    // ---- NPC helpers ----

    /** An armed mound within r of the target. */
    static boolean nearMound(Ctx c, double r) {
        // With no target, no mound can be near it.
        if (c.target == null) return false;
        State s = (State) c.st();
        for (Mound m : s.mounds)
            if (c.now >= m.armedAt && m.pos.method_1022(c.target.method_19538()) <= r) return true;
        return false;
    }

    static int liveCopies(Ctx c) {
        State s = (State) c.st();
        int n = 0;
        // Copies that are null or removed from the world are not counted, so the result is right
        // even before tick prunes the list.
        for (SandFigureEntity f : s.copies) if (f != null && !f.method_31481()) n++;
        return n;
    }

    @Override
    public Playbook playbook() {
        return new Playbook(
                        "Seed clay mounds around them, raise clay copies off the mounds to chase them while the armoured genie brawls in the middle; yank them onto the mounds with Hands from the Earth into a Clay Fist, armour through their hits, and Three Wishes once they're pinned")
                .range(3).mobility(0.5f)
                .custom(c -> {
                    // Sidle to a mound when one is visible and useful: to reach
                    // the target (they're far) or to flee a low-HP one.
                    if (!c.ready(Slot.MOBILITY)) return false;
                    State s = (State) c.st();
                    class_243 eye = c.me.method_33571();
                    Mound pick = null;
                    for (Mound m : s.mounds) {
                        // Distance is measured between the caster's eye and a point 0.5 above the
                        // mound. Mounds nearer than 3 or farther than 15.5 are skipped.
                        class_243 at = m.pos.method_1031(0, 0.5, 0);
                        if (at.method_1022(eye) > 15.5 || at.method_1022(eye) < 3) continue;
                        double toThem = m.pos.method_1022(c.target.method_19538());
                        boolean in = c.dist > 7 && toThem < 3.5;        // useful: it's near THEM now
                        boolean out = c.hp() < 0.35f && c.dist < 4.5 && toThem > 9; // low HP: buy space
                        // The first qualifying mound in list order wins, which is the oldest,
                        // since new mounds are appended. Example: with the target 9 away (dist >
                        // 7) and a mound 2 blocks from them, in is true.
                        if (in || out) { pick = m; break; }
                    }
                    if (pick == null) return false;
                    // Taps mobility aimed at the mound top, then returns true to report that the
                    // custom step acted.
                    c.tapAt(Slot.MOBILITY, pick.pos.method_1031(0, 0.5, 0));
                    return true;
                })
                // setplay: lay mounds while fewer than two are armed
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 10).feet().setup().weight(4)
                        .when(c -> armedMounds(c.rt) < 2 && c.meter() >= 15))
                // wishes when no copy is out
                .opt(Opt.tap(Slot.SIGNATURE).range(2, 13.5).weight(5)
                        .when(c -> liveCopies(c) == 0))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 30).noLos().weight(5)
                        .when(c -> nearMound(c, 4.8)))
                .opt(Opt.tap(Slot.HEAVY).range(0, 7.5).weight(6)
                        .only(Slot.SPECIAL_2, 8))   // hit them WHILE the lash is live
                .opt(Opt.tap(Slot.HEAVY).range(0, 7.5).weight(4)
                        .when(c -> c.targetLockedFor(8)
                                || c.targetStunned()
                                || c.targetVel().method_37267() < 0.04))
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> !c.enemyUlting()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(2, 13.5).weight(10)
                        .when(c -> c.targetLockedFor(14) || (c.targetHp() < 0.45f && !c.targetFleeing())));
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 64 give no Clay.
        if (hit.has(64)) return;
        // A copy's blows arrive with the copy as hit.via and give 4 Clay. Judgement's own blows
        // give 5.
        rt.addResource(hit.via instanceof SandFigureEntity ? 4 : 5);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Armour applies only while MetalBody is the running action and now is before armorUntil.
        // A hit carrying flag 64 passes through unchanged.
        if (rt.action instanceof MetalBody && rt.now() < s.armorUntil
                && !hit.has(64)) {
            hit.damage *= 0.5f;   // half damage, no interruption
            hit.stun = 0;
            hit.push = 0;
            hit.lift = 0;
            s.armorHits++;
            rt.addResource(6);
            rt.sound(net.minecraft.class_3417.field_14833, 0.4f, 1.6f);
            // Sparks appear 80% of the way from the hit origin to the user, 1.2 blocks up. For
            // example, an origin 5 blocks east puts them 1 block east of the user.
            rt.particles(net.minecraft.class_2398.field_29644,
                    hit.origin.method_1019(rt.p.method_19538()
                            .method_1020(hit.origin).method_1021(0.8))
                            .method_1031(0, 1.2, 0), 6, 0.2, 0.05);
        }
        // Returns false whether or not the hit was absorbed.
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // HUD bit 0 is lit while at least one mound is armed.
        return armedMounds(rt) > 0 ? 0b001 : 0;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Counts every mound, including ones still heaving up before they arm.
        return ((State) rt.st()).mounds.size();
    }

    static int armedMounds(StandRuntime rt) {
        State s = (State) rt.st();
        int n = 0;
        for (Mound m : s.mounds) if (rt.now() >= m.armedAt) n++;
        return n;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Passive regen of 0.05 per tick, which is 1 Clay every 20 ticks.
        rt.addResource(0.05f);
        // drop copies that are gone
        s.copies.removeIf(c -> c == null || c.method_31481());
        // Expired mounds are removed first, so they never get a last root check.
        s.mounds.removeIf(m -> now >= m.until);
        // Iterates over a copy because a mound that roots someone is removed from s.mounds inside
        // this loop.
        for (Mound m : new ArrayList<>(s.mounds)) {
            if (!s.mounds.contains(m)) continue; // already removed
            if (now < m.armedAt) {
                // Heaving phase: h climbs 0.05 per tick, from 0 at placement (armedAt − now = 10)
                // to 0.45 on the last tick before arming, lifting the dust column.
                double h = (10 - (m.armedAt - now)) * 0.05;
                if (now % 2 == 0) rt.level().method_14199(CLAY,
                        m.pos.field_1352, m.pos.field_1351 + 0.1 + h, m.pos.field_1350,
                        4, 0.25, 0.1, 0.25, 0);
                continue;
            }
            // The mound remains, plain and solid: a clay lump and the
            // dust ring around it, so it is never an invisible trap.
            if (now % 5 == 0) rt.level().method_14199(CLAY,
                    m.pos.field_1352, m.pos.field_1351 + 0.35, m.pos.field_1350,
                    3, 0.2, 0.15, 0.2, 0);
            // Every 10 ticks, ten dust points spaced PI/5 (36°) apart at radius 1.6 mark the ring.
            if (now % 10 == 0)
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI / 5;
                    rt.level().method_14199(CLAY_DUST,
                            m.pos.field_1352 + Math.cos(a) * 1.6, m.pos.field_1351 + 0.08,
                            m.pos.field_1350 + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
                }

            // Setting people in clay: anyone holding position on the ring.
            class_238 box = new class_238(m.pos.field_1352 - 1.6, m.pos.field_1351 - 0.5,
                    m.pos.field_1350 - 1.6, m.pos.field_1352 + 1.6, m.pos.field_1351 + 1.5,
                    m.pos.field_1350 + 1.6);
            // The box is square, 3.2 by 3.2 across and from 0.5 below to 1.5 above the mound, so
            // its corners reach past the 1.6 dust ring. near collects the ids seen inside it this
            // tick.
            Set<Integer> near = new HashSet<>();
            class_1309 caught = null;
            // Only entities that pass Hitbox.valid against the caster are checked, and clay copies
            // never count.
            for (class_1309 e : rt.level().method_8390(class_1309.class, box,
                    e -> Hitbox.valid(rt.p, e) && !(e instanceof SandFigureEntity))) {
                int id = e.method_5628();
                near.add(id);
                // put returns the previous position, so a first sighting gives null and counts as
                // moved.
                class_243 last = m.lastPos.put(id, e.method_19538());
                // Moving more than 0.08 horizontally or 0.2 vertically since the last tick resets
                // the count. A slow drift of 0.05 per tick keeps counting.
                boolean moved = last == null
                        || Math.hypot(e.method_23317() - last.field_1352,
                        e.method_23321() - last.field_1350) > 0.08
                        || Math.abs(e.method_23318() - last.field_1351) > 0.2;
                // The counter is 0 after a move and previous + 1 otherwise. A foe who stays still
                // for 12 consecutive ticks reaches SETTLE_TICKS.
                int n = moved ? 0 : m.still.getOrDefault(id, 0) + 1;
                m.still.put(id, n);
                if (n > 0) {
                    // the wet clay creeping up their legs: the tell
                    double up = (n / (double) SETTLE_TICKS) * 0.9;
                    rt.level().method_14199(CLAY,
                            e.method_23317(), e.method_23318() + up, e.method_23321(),
                            3, 0.25, 0.05, 0.25, 0);
                    // A squelch plays every third still tick at pitch 0.6 + 0.04n, so 0.72 at n =
                    // 3, rising to 1.08 at n = 12.
                    if (n % 3 == 0) rt.soundAt(e.method_19538(),
                            net.minecraft.class_3417.field_37333, 1, 0.6f + n * 0.04f);
                }
                // Only the first entity in iteration order to reach the threshold is caught per
                // mound per tick. The others keep counting.
                if (n >= SETTLE_TICKS && caught == null) caught = e;
            }
            // Ids no longer in the box lose their count and position, so stepping out and back in
            // starts again from zero.
            m.still.keySet().removeIf(id -> !near.contains(id));
            m.lastPos.keySet().removeIf(id -> !near.contains(id));
            if (caught != null) {
                // 1.5 damage and 10 stun with the mound as origin. The 20-tick root is applied
                // only if Combat.hit reports the hit landed.
                Hit h = Hit.of(rt.p, caught, 1.5f).stun(10)
                        .flags(48).slot(Slot.SPECIAL_1);
                h.origin = m.pos;
                if (Combat.hit(h)) {
                    Status.of(caught).root(now, 20); // rooted 1 s
                    rt.level().method_14199(CLAY, caught.method_23317(),
                            caught.method_23318() + 0.3, caught.method_23321(),
                            30, 0.4, 0.4, 0.4, 0.05);
                    rt.soundAt(m.pos, net.minecraft.class_3417.field_37329, 1.3f, 0.6f);
                }
                // The mound is used up whether or not the hit landed.
                s.mounds.remove(m);
            }
        }
        // pending Three Wishes telegraph: hands at the anchor, then the wish lands
        if (s.wishAt != null) {
            // Before the fire tick, every other tick shows three spouts 120° apart at radius 2.6
            // plus a wide dust patch at the anchor.
            if (now < s.wishFireAt) {
                if (now % 2 == 0) {
                    for (int i = 0; i < 3; i++) {
                        double a = i * Math.PI * 2 / 3;
                        rt.level().method_14199(CLAY,
                                s.wishAt.field_1352 + Math.cos(a) * 2.6,
                                s.wishAt.field_1351 + 0.1,
                                s.wishAt.field_1350 + Math.sin(a) * 2.6,
                                4, 0.3, 0.2, 0.3, 0.02);
                    }
                    rt.level().method_14199(CLAY_DUST, s.wishAt.field_1352,
                            s.wishAt.field_1351 + 0.1, s.wishAt.field_1350,
                            6, 1.2, 0.05, 1.2, 0);
                }
            } else {
                // For the length of fireWishes, this runtime becomes StandRuntime.running and
                // ULTIMATE becomes curSlot, so code reading them sees the ultimate. The finally
                // block restores the previous values even if fireWishes throws.
                StandRuntime outerRt = StandRuntime.running;
                Slot outer = rt.curSlot;
                rt.curSlot = Slot.ULTIMATE;
                StandRuntime.running = rt;
                try {
                    fireWishes(rt, s);
                } finally {
                    rt.curSlot = outer;
                    StandRuntime.running = outerRt;
                }
            }
        }
    }

    private static void fireWishes(StandRuntime rt, State s) {
        // wishAt and wishTarget are cleared first, so the strike fires once even though tick keeps
        // running.
        class_243 c = s.wishAt;
        class_1309 target = s.wishTarget;
        s.wishAt = null;
        s.wishTarget = null;
        rt.soundAt(c, net.minecraft.class_3417.field_37329, 2, 0.5f);
        rt.soundAt(c, net.minecraft.class_3417.field_14858, 1.5f, 0.7f);
        // Sphere of radius 2.2 centred 0.8 above the anchor. Copies are skipped, and each landed
        // hit roots for 30 ticks.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 0.8, 0), 2.2)) {
            if (e instanceof SandFigureEntity) continue;
            Hit h = Hit.of(rt.p, e, 2).stun(12)
                    .flags(112);
            h.origin = c;
            if (Combat.hit(h)) {
                Status.of(e).root(rt.now(), 30); // ~1.5s bind
                rt.level().method_14199(CLAY, e.method_23317(), e.method_23318() + 0.4,
                        e.method_23321(), 40, 0.4, 0.5, 0.4, 0.05);
                // If no target was locked at cast time, the first entity actually hit becomes the
                // copies' target.
                if (target == null) target = e;
            }
        }
        // Angles PI/2 and 3PI/2 place the copies 2.6 blocks to either side of the anchor along z,
        // since the cosine is near zero. ignoreCap is true, so no existing copy dissolves.
        for (int i = 0; i < 2; i++) {
            double a = i * Math.PI + Math.PI / 2;
            raiseCopy(rt, c.method_1031(Math.cos(a) * 2.6, 0, Math.sin(a) * 2.6), target, true);
        }
    }

    /** The likeness a copy wears: the other player nearest the target (within 24), else the target if a player. */
    static class_1657 likenessFor(StandRuntime rt, class_1309 target) {
        // With no target there is no likeness.
        if (target == null) return null;
        class_1657 best = null;
        // 576 is 24 squared and is compared with the squared distance from method_5858, so only
        // players within 24 blocks of the target qualify.
        double bd = 576;
        for (net.minecraft.class_3222 p : rt.level().method_18456()) {
            // Skips the caster, the target and any player for whom method_7325 is true.
            if (p == rt.p || p == target || p.method_7325()) continue;
            double d = p.method_5858(target);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        // If no other player qualifies, a player target lends their own likeness, and a non-player
        // target gives null.
        if (best == null && target instanceof class_1657 tp) best = tp;
        return best;
    }

    /** Raise a clay copy at a point, chasing the target. Caps at MAX_COPIES (oldest dissolves) unless ignoreCap. */
    static void raiseCopy(StandRuntime rt, class_243 at, class_1309 target, boolean ignoreCap) {
        State s = (State) rt.st();
        // Dead copies are pruned first so they don't take up cap slots.
        s.copies.removeIf(c -> c == null || c.method_31481());
        // Evicts from index 0, oldest first, calling dissolve(false) until the count is below
        // MAX_COPIES. With two live copies, one new copy dissolves the oldest.
        while (!ignoreCap && s.copies.size() >= MAX_COPIES) {
            SandFigureEntity old = s.copies.remove(0);
            if (old != null) old.dissolve(false);
        }
        SandFigureEntity f = Shots.figure(rt, 1);
        f.target = target;
        f.wearLikeness(likenessFor(rt, target));
        f.life = 90;
        f.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // Yaw is atan2(-dx, dz) in degrees: a target due +z gives 0°, and a target due +x gives
        // −90°.
        if (target != null) {
            class_243 to = target.method_19538().method_1020(at);
            f.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
        }
        // The copy is spawned into the world before it is tracked in copies.
        rt.level().method_8649(f);
        s.copies.add(f);
        rt.level().method_14199(CLAY, at.field_1352, at.field_1351 + 0.5, at.field_1350,
                30, 0.3, 0.6, 0.3, 0.05);
        rt.soundAt(at, net.minecraft.class_3417.field_37332, 1.4f, 0.6f);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Removes every live copy from the world and clears all state, so a removed kit leaves no
        // mounds, copies or pending wish. It also releases the kitRoot set by Earth Dive.
        for (SandFigureEntity c : s.copies) if (c != null && !c.method_31481()) c.method_31472();
        s.copies.clear();
        s.mounds.clear();
        s.wishAt = null;
        s.wishTarget = null;
        s.armorUntil = 0;
        rt.status().kitRoot = false;
    }

    /** Ground point under the crosshair, capped at range. */
    static class_243 groundPoint(StandRuntime rt, double range) {
        // Ray from the eye along the look direction, up to range, ignoring the caster.
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(),
                range, rt.p);
        // On a miss, the point lies min(range, 5) along the flat look from the feet, so a range of
        // 10 gives 5 blocks ahead.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(Math.min(range, 5)))
                : r.method_17784();
        // Casts 5 blocks straight down from 0.5 above to land on the ground. If nothing is found,
        // the unlanded point is used.
        class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0),
                new class_243(0, -1, 0), 5, rt.p);
        return ground != null ? ground : at;
    }

    /** A foe standing inside r of a point (caster excluded; copies are not foes). */
    static boolean nearEnemy(StandRuntime rt, class_243 at, double r) {
        // The box is a cube of half-size r around the point, so a foe on the diagonal up to r·√3
        // away still counts.
        return !rt.level().method_8390(class_1309.class,
                new class_238(at, at).method_1014(r),
                e -> Hitbox.valid(rt.p, e) && !(e instanceof SandFigureEntity)).isEmpty();
    }

    static class_1309 target(StandRuntime rt, double range) {
        // First entity on the look ray within range at width 0.9. Copies are rejected.
        class_1309 t = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), range, 0.9);
        if (t instanceof SandFigureEntity) t = null; // wishes ignore their own copies
        if (t != null) return t;
        // Otherwise falls back to Death13.findTarget's pick, again rejecting copies.
        class_1309 e = Death13.findTarget(rt, range);
        return e instanceof SandFigureEntity ? null : e;
    }

    /** Heavy: a fist punches up out of the clay where a foe stands. */
    static final class ClayFist extends Move {
        ClayFist() {
            super("Clay Fist", 110);
            stamina = 10;
            info = "Marks the spot of the first foe within 8 (or 5 ahead); 8 ticks later a clay fist erupts there: 3.5 dmg + launch, 1.3-block radius";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The aim point is fixed here: the first foe within 8 on the look ray, else the ground
            // 5 ahead. Then an 8-tick windup follows.
            ActionData d = ActionData.reset(rt);
            class_1309 t = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 8, 0.8);
            if (t instanceof SandFigureEntity) t = null;
            d.point = t != null ? t.method_19538() : groundPoint(rt, 5);
            rt.anim(3);
            rt.windup(8);
            rt.soundAt(d.point, net.minecraft.class_3417.field_28601, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 p = d.point;
            // Ticks 0 to 7 show swelling dust at the fixed point, so a foe who walks off it avoids
            // the fist.
            if (t < 8) {
                rt.level().method_14199(CLAY, p.field_1352, p.field_1351 + 0.1, p.field_1350,
                        4, 0.5, 0.05, 0.5, 0.02); // earth swelling
                return true;
            }
            if (t == 8) {
                rt.anim(4);
                rt.level().method_14199(CLAY, p.field_1352, p.field_1351 + 0.8, p.field_1350,
                        40, 0.3, 0.9, 0.3, 0.1);
                rt.soundAt(p, net.minecraft.class_3417.field_37329, 1.5f, 0.5f);
                boolean any = false;
                // Sphere of radius 1.3 centred 0.6 above the point. Copies are excluded.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, 0.6, 0), 1.3)) {
                    if (e instanceof SandFigureEntity) continue;
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(16).push(0.3, 0.8).flags(1);
                    h.origin = p;
                    if (Combat.hit(h)) any = true;
                }
                // A whiff adds 12 ticks of recovery.
                if (!any) rt.recover(12);
            }
            // The action lasts through tick 13.
            return t < 14;
        }
    }

    /** Signature: clay copies rise from your mounds and rush the target. */
    static final class WhatIsYourWish extends Move {
        WhatIsYourWish() {
            super("What Is Your Wish?", 140);
            resourceCost = 35;
            info = "35 Clay, 10-tick windup on a target within 14: a clay copy rises from each armed mound within 16 (max 2; else 2.5 blocks from them) and rushes them: 2 blows x 2.5 dmg, crumbles to any hit. Max 2 copies";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only the Clay is checked here. The cost is spent in start once a target is found.
            if (rt.resource < 35) {
                rt.deny("Needs 35 Clay");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = target(rt, 14);
            rt.anim(7);
            // With no target: deny, 10 ticks of recovery and a 10-tick cooldown, return false, and
            // no Clay is spent.
            if (d.target == null) {
                rt.deny("No one to grant a wish to");
                rt.recover(10);
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            rt.spendResource(35);
            rt.windup(10);
            rt.sound(net.minecraft.class_3417.field_15193, 1.2f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // A dead or missing target ends the action with no copy, after the 35 Clay was already
            // spent in start.
            if (e == null || !e.method_5805()) return false;
            if (t < 10) {
                if (t % 2 == 0) rt.level().method_14199(CLAY_DUST,
                        e.method_23317(), e.method_23318() + 0.1, e.method_23321(),
                        6, 1.0, 0.05, 1.0, 0);
                return true;
            }
            // The wish: raise from armed mounds in range...
            State s = (State) rt.st();
            List<Mound> use = new ArrayList<>();
            // Takes up to two armed mounds within 16 of the caster, in list order, oldest first.
            for (Mound m : s.mounds)
                if (rt.now() >= m.armedAt
                        && m.pos.method_1022(rt.p.method_19538()) <= 16
                        && use.size() < MAX_COPIES) use.add(m);
            if (use.isEmpty()) {
                // ...else a single pop 2.5 blocks to the target's side
                class_243 away = e.method_19538().method_1020(rt.p.method_19538());
                class_243 flat = new class_243(away.field_1352, 0, away.field_1350);
                // side is the flat direction turned 90°. With the target 4 blocks +x of the
                // caster, flat is (4,0,0) and side is (0,0,1), so the copy rises 2.5 blocks +z of
                // the target. A target almost straight above or below (length² < 0.01) falls back
                // to +x.
                class_243 side = flat.method_1027() < 0.01 ? new class_243(1, 0, 0)
                        : new class_243(-flat.field_1350, 0, flat.field_1352).method_1029();
                class_243 at = e.method_19538().method_1019(side.method_1021(2.5));
                // Grounded by a 4-block downward cast from 1.5 above the spot.
                class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 1.5, 0),
                        new class_243(0, -1, 0), 4, rt.p);
                raiseCopy(rt, ground != null ? ground : at, e, false);
            } else {
                for (Mound m : use) { // spend them
                    // Each used mound is removed before its copy rises. The cap is enforced, so
                    // raising two copies while two are live dissolves both old ones.
                    s.mounds.remove(m);
                    raiseCopy(rt, m.pos, e, false);
                }
            }
            rt.sound(net.minecraft.class_3417.field_14858, 1.2f, 1.0f);
            return false;
        }
    }

    /** Defensive: metal body — the genie's armour. */
    static final class MetalBody extends Move {
        MetalBody() {
            super("Metal Body", 110);
            info = "12 ticks of armour: non-ultimate hits deal 50% and cause no flinch or knockback; +6 Clay each. Recovery after: 6 ticks if it absorbed a hit, 14 on a whiff";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The armour window runs 12 ticks from now, and the absorbed-hit count starts over.
            s.armorUntil = rt.now() + 12;
            s.armorHits = 0;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14785, 0.5f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t % 3 == 0) rt.particles(net.minecraft.class_2398.field_29644,
                    rt.p.method_19538().method_1031(0, 0.2, 0), 3, 0.5, 0);
            // At tick 12, recovery is 6 ticks if any hit was absorbed, otherwise 14.
            if (t == 12) rt.recover(((State) rt.st()).armorHits > 0 ? 6 : 14);
            return t < 12;
        }

        /**
         * Clearing armorUntil means an interrupted Metal Body stops armouring at once, because
         * onIncoming checks it.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).armorUntil = 0;
        }
    }

    /** Special 1: place a clay mound where you look. */
    static final class ClayMound extends Move {
        ClayMound() {
            super("Clay Mound", 50);
            resourceCost = 15;
            stamina = 5;
            info = "15 Clay: clay mound where you look (10 blocks, not within 2.5 of a foe; up to 3, 20 s), heaves up over 0.5 s and stays visible (clay lump + a wet ring, radius 1.6). A foe who stands still inside the ring for 0.6 s (clay creeps up their legs) is set in clay: 1.5 dmg + rooted 1 s. Moving resets it. Wishes rise from mounds";
            selfOnly = true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only the Clay is checked here. The cost is spent in start, and only after the spot
            // is confirmed clear.
            if (rt.resource < 15) {
                rt.deny("Needs 15 Clay");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 at = groundPoint(rt, 10);
            // Never place clay onto someone's head — back off toward the
            // caster until the spot is clear (up to 8 tries).
            class_243 back = rt.p.method_19538().method_1020(at);
            // back is computed once from the first point. Each try steps 0.75 toward the caster,
            // so 8 tries move the spot at most 6 blocks.
            for (int i = 0; i < 8 && nearEnemy(rt, at, 2.5); i++)
                at = at.method_1019(back.method_1029().method_1021(0.75));
            rt.anim(7);
            // If the spot is still crowded: deny and a 10-tick cooldown, without spending Clay.
            if (nearEnemy(rt, at, 2.5)) {
                rt.deny("Too close to an enemy");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                return false;
            }
            rt.spendResource(15);
            while (s.mounds.size() >= MAX_MOUNDS) s.mounds.remove(0);
            // The mound arms 10 ticks later and expires 400 ticks after placement.
            s.mounds.add(new Mound(at, rt.now() + 10, rt.now() + 400)); // ~20 s
            rt.soundAt(at, net.minecraft.class_3417.field_37332, 1.2f, 0.7f);
            rt.level().method_14199(CLAY, at.field_1352, at.field_1351 + 0.1, at.field_1350,
                    14, 0.35, 0.1, 0.35, 0);
            // Returns false, so no ongoing action follows placement.
            return false;
        }
    }

    /** Special 2: armed mounds lash out and drag victims onto them. */
    static final class HandsFromTheEarth extends Move {
        HandsFromTheEarth() {
            super("Hands from the Earth", 80);
            stamina = 6;
            info = "Every armed mound with a foe within 5 blocks lashes them: 1.5 dmg, 7-tick stun, dragged 1.5 blocks to the mound (+5 Clay refund each). Idle mounds stay";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(7);
            int fired = 0;
            // Iterates over a copy because used mounds are removed inside the loop, and the
            // contains check skips any already gone.
            for (Mound m : new ArrayList<>(s.mounds)) {
                if (!s.mounds.contains(m) || rt.now() < m.armedAt) continue; // gone or not armed yet
                class_1309 best = null;
                // 25 is 5 squared, compared with the squared distance from method_5707, so the
                // nearest foe within 5 of the mound centre is chosen.
                double bd = 25;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p,
                        m.pos.method_1031(0, 0.8, 0), 5)) {
                    if (e instanceof SandFigureEntity) continue;
                    double dd = e.method_5707(m.pos);
                    if (dd < bd) {
                        bd = dd;
                        best = e;
                    }
                }
                if (best == null) continue;
                // dir points from the victim toward the mound, so the 1.5 push drags them onto it.
                class_243 dir = m.pos.method_1020(best.method_19538());
                Hit h = Hit.of(rt.p, best, 1.5f).stun(7)
                        .push(1.5, 0.1).dir(dir).flags(1);
                h.origin = m.pos;
                // The hit result is ignored: once a foe is in range, the mound is used up and 5
                // Clay refunded whether the hit landed or not.
                Combat.hit(h);
                // Nine particles at steps of i/8 along the line from the mound to the victim's
                // chest.
                for (int i = 0; i <= 8; i++) {
                    class_243 p = m.pos.method_1031(0, 0.3, 0)
                            .method_35590(best.method_19538().method_1031(0, 0.8, 0),
                                    i / 8.0);
                    rt.level().method_14199(CLAY, p.field_1352, p.field_1351, p.field_1350,
                            2, 0.08, 0.08, 0.08, 0);
                }
                rt.soundAt(m.pos, net.minecraft.class_3417.field_37329, 1.2f, 0.8f);
                rt.addResource(5);
                s.mounds.remove(m);
                fired++;
            }
            // If no mound fired: deny and a 10-tick cooldown.
            if (fired == 0) {
                rt.deny("No mound has anyone near");
                rt.setCooldown(Slot.SPECIAL_2, 10);
            }
            return false;
        }
    }

    /** Mobility: sink into clay and rise from a mound you face; else a short dash. */
    static final class EarthDive extends Move {
        EarthDive() {
            super("Earth Dive", 80);
            stamina = 10;
            info = "Look at your mound (16 blocks): sink and rise from it after 6 ticks. Otherwise a 5-block dash";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            class_243 eye = rt.p.method_33571();
            Mound best = null;
            // Cone of 8° half-angle (cos ≈ 0.990). The most closely aligned mound within 16 of the
            // eye wins, whether it is armed or not.
            double bestDot = Math.cos(Math.toRadians(8));
            for (Mound m : s.mounds) {
                class_243 to = m.pos.method_1031(0, 0.5, 0).method_1020(eye);
                if (to.method_1033() > 16) continue;
                double dot = to.method_1029().method_1026(rt.look());
                if (dot > bestDot) {
                    bestDot = dot;
                    best = m;
                }
            }
            rt.anim(20);
            // Dive: kitRoot holds the caster in place while sinking.
            if (best != null) {
                d.point = best.pos;
                d.flag = true; // dive
                rt.sound(net.minecraft.class_3417.field_37333, 1.2f, 0.6f);
                rt.particles(CLAY, rt.p.method_19538().method_1031(0, 0.1, 0), 20, 0.4, 0.02);
                rt.status().kitRoot = true;
            } else {
                // With no mound in view, a 6-tick dash is used instead.
                rt.motion(1, class_243.field_1353, 0.85, 6); // short dash
                rt.sound(net.minecraft.class_3417.field_37333, 1, 1);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag) {
                if (t % 2 == 0) rt.level().method_14199(CLAY, d.point.field_1352,
                        d.point.field_1351 + 0.1, d.point.field_1350, 4, 0.3, 0.1, 0.3, 0.02);
                // At tick 6, teleports to the mound 0.05 above its point, keeping yaw and pitch,
                // resets field_6017 and ends.
                if (t == 6) {
                    rt.p.field_13987.method_14363(d.point.field_1352,
                            d.point.field_1351 + 0.05, d.point.field_1350,
                            rt.p.method_36454(), rt.p.method_36455());
                    rt.p.field_6017 = 0;
                    rt.particles(CLAY, d.point.method_1031(0, 0.5, 0), 25, 0.4, 0.05);
                    rt.soundAt(d.point, net.minecraft.class_3417.field_37329, 1.2f, 0.8f);
                    return false;
                }
                return true;
            }
            if (t % 2 == 0) rt.particles(CLAY_DUST, rt.p.method_19538().method_1031(0, 0.1, 0),
                    2, 0.2, 0);
            // The dash lasts through tick 5.
            return t < 6;
        }

        /**
         * kitRoot is cleared whether the dive finishes or is interrupted.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
        }
    }

    /** Ultimate: bind in clay, then two clay copies hunt them down. */
    static final class ThreeWishes extends Move {
        ThreeWishes() {
            super("Three Wishes", 800);
            resourceCost = 60;
            info = "60 Clay, 14-tick telegraph (clay bubbles at the target's spot, within 14): clay hands bind anyone still there (2 dmg, rooted 1.5 s), then two clay copies rise and rush the target (2 x 2.5 each)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Clay");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Clay is spent even with no target, and the wish then lands at the ground point up to
            // 10 ahead.
            class_1309 t = target(rt, 14);
            rt.spendResource(60);
            s.wishTarget = t;
            s.wishAt = t != null ? t.method_19538() : groundPoint(rt, 10);
            // The kit tick fires at wishFireAt whatever happens to this action. onRemove is what
            // cancels it.
            s.wishFireAt = rt.now() + 14;
            rt.anim(7);
            rt.windup(14);
            rt.sound(net.minecraft.class_3417.field_15193, 2, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // This move only spans the 14-tick windup. The strike itself is handled by
            // Judgement.tick.
            return t < 14;
        }
    }
}
