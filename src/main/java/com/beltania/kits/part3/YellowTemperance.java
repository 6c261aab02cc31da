/*
 * Implements a stand kit whose resource, Mass, works as armor: onIncoming sinks part of each
 * incoming hit into Mass, or the whole hit during the No Weakness brace, while onDealtHit,
 * fragment bites and timed regrowth in tick add Mass back. All per-user data lives in one State
 * from newState, reached by casting rt.st() in the static helpers, the moves and the playbook
 * predicates. tick runs each game tick to regrow Mass, expire slows and roots, bite with stuck
 * fragments, turn missed Divide globs into puddles, and creep and trigger those puddles. Disguise
 * flips State.disguised, which changes soak, regrowth, speed, look and HUD label; starting most
 * other moves calls leaveDisguise, opening a 40-tick ambush window that onDealtHit consumes.
 */
package com.beltania.kits.part3;

import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Yellow Temperance: slime armor that runs on {@code Mass}. Front hits sink into the slime, fragments stuck on foes
 * eat them and feed Mass back, missed globs become creeping puddles, and a disguise trades armor for speed,
 * regrowth and an ambush.
 */
public class YellowTemperance extends StandKit {

    /**
     * Per-user mutable state, reached by casting rt.st(). The maps are keyed by the foe entities
     * themselves, so their entries only go away through the tick sweeps, the early removals in
     * onIncoming, Devour and puddles, or the clears in onRemove.
     */
    static final class State {
        /** Foes a fragment is eating: remaining bites and damage for the next one. */
        final java.util.Map<net.minecraft.class_1309, Fragment> eating = new java.util.HashMap<>();
        /** SPECIAL_1: puddles left by missed globs. */
        final List<Puddle> puddles = new ArrayList<>();
        /** SPECIAL_1: globs in flight, to turn misses into puddles. */
        final List<Glob> globs = new ArrayList<>();
        /** SPECIAL_2: disguised (armor soaks half as much). */
        boolean disguised;
        /** AMBUSH: unmasking opens a short window where her first hit slimes the target. */
        int ambushUntil;
        /** MOBILITY: foes slowed by her slide, to slow expiry. */
        final java.util.Map<net.minecraft.class_1309, Integer> slowed = new java.util.HashMap<>();
        /** Foes rooted by a puddle or Jam, to root expiry. */
        final java.util.Map<net.minecraft.class_1309, Integer> rooted = new java.util.HashMap<>();
        int engulfUntil;
    }

    /**
     * One fragment per foe. ticksLeft counts the bites left: tick lowers it once per bite, and
     * onIncoming lowers it each time that foe hits her. nextAt is the absolute game tick of the
     * next bite. dmg starts at 0.4 and grows by 0.1 after every bite, up to 0.8.
     */
    static final class Fragment {
        int ticksLeft;
        int nextAt;
        float dmg;

        /**
         * nextAt is absolute; stick passes now + 20, so the first bite comes one second after the
         * fragment sticks.
         */
        Fragment(int ticks, int nextAt) {
            this.ticksLeft = ticks;
            this.nextAt = nextAt;
            this.dmg = 0.4f;
        }
    }

    /**
     * pos is not final because tick creeps the puddle toward prey. armAt is the tick it starts
     * creeping and can be triggered, 10 ticks after landing, and until is its expiry, 200 ticks
     * after landing.
     */
    static final class Puddle {
        net.minecraft.class_243 pos;
        final int armAt;
        final int until;

        Puddle(net.minecraft.class_243 pos, int armAt, int until) {
            this.pos = pos;
            this.armAt = armAt;
            this.until = until;
        }
    }

    /**
     * Tracks one Divide projectile. While method_31481 is false for it, tick copies its position
     * into last, so the puddle is placed at the last position recorded before removal. hit is set
     * by onDealtHit when the glob strikes someone, and a glob with hit set forms no puddle.
     */
    static final class Glob {
        final com.beltania.entity.StandProjectileEntity e;
        net.minecraft.class_243 last;
        boolean hit;

        Glob(com.beltania.entity.StandProjectileEntity e) {
            this.e = e;
            this.last = e.method_19538();
        }
    }

    /**
     * Particle options passed to method_14199: SLIME for bursts, soaks and puddles, DRIP for the
     * smaller drips under fragments and puddles.
     */
    static final net.minecraft.class_2390 SLIME = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.98f, 0.85f, 0.12f), 1.0f);
    static final net.minecraft.class_2390 DRIP = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.85f, 0.7f, 0.05f), 0.7f);

    /** Mass spent per point of damage soaked (fire costs 2x). */
    static final float MASS_PER_HP = 5f;
    /** The fraction of a front hit she soaks. */
    static final float FRONT_SOAK = 0.42f;

    /**
     * Fills in the kit's display and resource metadata, then binds one move to each slot. The slap
     * is a two-step ChainJab whose second Strike has more damage, stun and push than the first.
     */
    public YellowTemperance() {
        super("yellow_temperance", "Yellow Temperance");
        rig = com.beltania.stand.RigFamily.OBJECT;
        wrapsUser = true;
        palette = new int[]{0xF2D21B, 0xB8960F, 0xFFF3A0, 0xFFFFE0};
        resourceName = "Mass";
        reserve = false;
        resourceColor = 0xFFF2D21B;
        resourceHow = "Mass is the slime armor: front hits sink into it (5 Mass per HP soaked). It regrows +1/s after "
                + "3 s unhurt (+1.5/s while disguised) and by eating: +3 per slime hit, +4 per bite of a sticking "
                + "fragment. Divide costs 15; Jam needs 60.";
        role = "Devouring armor / sustain bruiser";
        canonStats = "DCEAED";
        user = "Rubber Soul";
        part = 3;
        plan = "Walk through their offence on slime armor, get a fragment on them, and let the slime eat them while"
                + " it feeds the armor.";
        com.beltania.moves.ChainJab slap = new com.beltania.moves.ChainJab("Slime Slap", 3, 5,
                Strike.of(1.5f).reach(3).radius(0.7).stun(5).push(0.3).sound(
                        net.minecraft.class_3417.field_14863, 1.2f),
                Strike.of(1.9f).reach(3).radius(0.7).stun(9).push(0.9).sound(
                        net.minecraft.class_3417.field_14863, 0.8f));
        slap.anims(new int[]{1, 2}, 4);
        slap.info("2 slime slaps: 1.5, 1.9 (+3 Mass each)");
        set(Slot.JAB, slap);
        set(Slot.HEAVY, new SlimeHammer());
        set(Slot.SIGNATURE, new Devour());
        set(Slot.SPECIAL_1, new Divide());
        set(Slot.SPECIAL_2, new Disguise());
        set(Slot.DEFENSIVE, new NoWeakness());
        set(Slot.MOBILITY, new DrainSlide());
        set(Slot.ULTIMATE, new Jam());
    }

    /**
     * Every helper, hook and move here casts rt.st() to State, so this must return a State.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Starting at 50 Mass already meets the heavy Slime Hammer threshold (50+), but is short of
     * Jam's 60.
     */
    @Override
    public float startResource() {
        return 50;
    }

    // ----- Mass -----

    /** Sticks a fragment on someone that bites them over time; an existing fragment gets its bites topped up. */
    static void stick(StandRuntime rt, net.minecraft.class_1309 e, int bites) {
        // Does nothing for a null foe or one for which method_5805() is false, so such a foe never
        // enters eating.
        if (e == null || !e.method_5805()) {
            return;
        }
        State s = (State) rt.st();
        Fragment f = s.eating.get(e);
        if (f == null) {
            // A new fragment bites first at now + 20. The chat message to a player is sent only on
            // this path, so topping up an existing fragment stays silent.
            s.eating.put(e, new Fragment(bites, rt.now() + 20));
            if (e instanceof net.minecraft.class_3222 sp) {
                sp.method_7353(net.minecraft.class_2561.method_43470(
                        "Slime is eating you! (water or hitting him tears it off)"), true);
            }
        } else {
            // Topping up never lowers the bite count: a fragment with 4 bites left keeps 4 after
            // stick(..., 3), while one with 1 left goes up to 3. Its nextAt and its grown dmg are
            // kept.
            f.ticksLeft = Math.max(f.ticksLeft, bites);
        }
        // The particles and sound play on both the new and the top-up path.
        rt.level().method_14199(SLIME, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 12, 0.3, 0.4, 0.3, 0.02);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15095, 1.0f, 0.8f);
    }

    /** The share of an incoming hit the slime takes: front soaks most, back less; disguise halves it. */
    static float absorbFraction(StandRuntime rt, com.beltania.combat.Hit hit) {
        State s = (State) rt.st();
        // Returns 0 while rt.p.method_5799() holds or while she is guarding; soak then returns at
        // once and the full hit goes through.
        if (rt.p.method_5799()) {
            return 0;
        }
        if (rt.guarding) {
            return 0;
        }
        // Each halving stacks. Example: a front hit with flag 64 while disguised gives 0.42 * 0.5
        // * 0.5 = 0.105, and a non-front hit with neither gives 0.2.
        float f = com.beltania.combat.Combat.isFront(rt.p, hit.origin) ? FRONT_SOAK : 0.2f;
        if (hit.has(64)) {
            f *= 0.5f;
        }
        if (s.disguised) {
            f *= 0.5f;
        }
        return f;
    }

    /** Sinks the share of the hit's damage the slime covers (limited by Mass) into Mass. */
    static void soak(StandRuntime rt, com.beltania.combat.Hit hit, float fraction) {
        // Returns early when there is no share, no Mass or no damage, so no Mass is charged and no
        // effects play.
        if (fraction <= 0 || rt.resource <= 0 || hit.damage <= 0) {
            return;
        }
        // Hits carrying flag 4 cost twice the Mass per HP: 10 instead of 5.
        float perHp = MASS_PER_HP * (hit.has(4) ? 2f : 1f);
        // Soaked HP is capped by what the Mass can pay. Example: a 6-damage front hit asks for 6 *
        // 0.42 = 2.52 HP, costing 12.6 Mass. With only 10 Mass it soaks 10 / 5 = 2 HP, the hit
        // keeps 4 damage, and Mass ends at 0.
        float soaked = Math.min(hit.damage * fraction, rt.resource / perHp);
        hit.damage -= soaked;
        // Math.max keeps Mass from ending below zero.
        rt.resource = Math.max(0, rt.resource - soaked * perHp);
        net.minecraft.class_243 at = rt.p.method_19538().method_1031(0, 0.4, 0)
                .method_1019(hit.origin.method_1020(rt.p.method_19538()).method_18805(1, 0, 1).method_1029().method_1021(0.9));
        // The burst grows with soaked HP, 6 + (int)(soaked * 4). For example, 2.52 HP gives 16
        // particles.
        rt.level().method_14199(SLIME, at.field_1352, at.field_1351, at.field_1350, 6 + (int) (soaked * 4), 0.2, 0.3, 0.2, 0.05);
        if (hit.has(4)) {
            rt.level().method_14199(net.minecraft.class_2398.field_11241, at.field_1352, at.field_1351, at.field_1350, 8, 0.3, 0.3, 0.3, 0.02);
        }
        rt.soundAt(at, net.minecraft.class_3417.field_15180, 0.9f, 0.7f);
    }

    /**
     * One fixed modifier id serves every slow from this kit. slow clears it with method_6200
     * before adding a new one under the same id, and unslow clears it the same way.
     */
    static final net.minecraft.class_2960 SLOW_ID = com.beltania.BeltaNia.id("yellow_temperance_slow");

    /**
     * Adds a -0.3 modifier under SLOW_ID to the attribute from method_5996 and records the expiry
     * tick in slowed. A repeat slow on the same foe replaces the recorded expiry with now + ticks.
     * A foe whose method_5996 returns null is skipped and never recorded.
     */
    static void slow(StandRuntime rt, net.minecraft.class_1309 e, int ticks) {
        var inst = e.method_5996(net.minecraft.class_5134.field_23719);
        if (inst == null) {
            return;
        }
        inst.method_6200(SLOW_ID);
        inst.method_26835(new net.minecraft.class_1322(SLOW_ID, -0.3,
                net.minecraft.class_1322.class_1323.field_6331));
        ((State) rt.st()).slowed.put(e, rt.now() + ticks);
    }

    /**
     * Only removes the modifier. Callers also drop the slowed entry: tick through it.remove(),
     * onRemove through clear().
     */
    static void unslow(net.minecraft.class_1309 e) {
        var inst = e.method_5996(net.minecraft.class_5134.field_23719);
        if (inst != null) {
            inst.method_6200(SLOW_ID);
        }
    }

    static void leaveDisguise(StandRuntime rt) {
        State s = (State) rt.st();
        // Returns unless disguised, so onMoveStart can call this on every move start without
        // reopening the ambush window each time.
        if (!s.disguised) {
            return;
        }
        s.disguised = false;
        // The ambush window is 40 ticks, the same length as the tag shown to the user. onDealtHit
        // sets it to 0 once the ambush fires.
        s.ambushUntil = rt.now() + 40;
        if (rt.p instanceof net.minecraft.class_3222 sp) {
            com.beltania.net.Tags.showTo(sp, rt.p, "yt_ambush", "AMBUSH READY: ATTACK",
                    0xFFFFC94A, 40);
        }
        rt.particles(SLIME, rt.p.method_19538().method_1031(0, 0.15, 0), 20, 0.6, 0.05);
        rt.sound(net.minecraft.class_3417.field_15095, 1.2f, 0.6f);
    }

    @Override
    public int variant(StandRuntime rt) {
        return ((State) rt.st()).disguised ? 8 : 0; // 8 = disguised look
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        return ((State) rt.st()).disguised ? 1 : 0; // bit 1: disguised, Disguise shows "Unmask"
    }

    @Override
    public float speedMult(StandRuntime rt) {
        return ((State) rt.st()).disguised ? 1.1f : 1f; // +10% speed while disguised
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        s.eating.clear();
        s.puddles.clear();
        // Each glob projectile gets method_31472 before the list is cleared.
        for (Glob g : s.globs) {
            g.e.method_31472();
        }
        s.globs.clear();
        s.disguised = false;
        // The slows are attribute modifiers on the foes themselves, so each is removed before the
        // map is forgotten.
        for (net.minecraft.class_1309 e : s.slowed.keySet()) {
            unslow(e);
        }
        s.slowed.clear();
        int now = rt.now();
        // A root is cut short only if the foe's Status.rootUntil still equals the expiry this kit
        // recorded; a different value is left alone. Foes for which Status.peek returns null are
        // skipped.
        for (var r : s.rooted.entrySet()) {
            com.beltania.combat.Status st = com.beltania.combat.Status.peek(r.getKey());
            if (st != null && st.rootUntil == r.getValue()) {
                st.rootUntil = now;
            }
        }
        s.rooted.clear();
    }

    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        // Starting any move other than Disguise, Drain Slide, No Weakness or guard ends the
        // disguise and arms the ambush. Disguise is excluded so its own start decides whether to
        // toggle on or off.
        if (slot != Slot.SPECIAL_2 && slot != Slot.MOBILITY && slot != Slot.DEFENSIVE && slot != Slot.GUARD) {
            leaveDisguise(rt);
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, com.beltania.combat.Hit hit) {
        // our globs hitting someone: sticks, and no puddle forms where she met them
        State s = (State) rt.st();
        // A hit whose via is a tracked glob marks that glob, so tick leaves no puddle for it, and
        // sticks a 3-bite fragment. It then returns early, so glob hits never give the +3 Mass or
        // trigger the ambush.
        for (Glob g : s.globs) {
            if (hit.via == g.e) {
                g.hit = true;
                stick(rt, hit.target, 3);
                return;
            }
        }
        // Only hits with flag 1 and without flag 64 give Mass and can trigger the ambush.
        if (hit.has(1) && !hit.has(64)) {
            rt.addResource(3f); // she fed on the impact
            // ambush: the first unblocked hit after unmasking sticks a fragment
            if (rt.now() < s.ambushUntil && !hit.blocked) {
                s.ambushUntil = 0;
                stick(rt, hit.target, 5);
                rt.deny("Gotcha!");
                // creditEffect runs with StandRuntime.running and curSlot set as if Disguise were
                // the active move. The finally block restores both even if it throws.
                StandRuntime wasRt = StandRuntime.running;
                Slot wasSlot = rt.curSlot;
                StandRuntime.running = rt;
                rt.curSlot = Slot.SPECIAL_2;
                try {
                    StandRuntime.creditEffect(hit.target); // the ambush counts as Disguise's effect
                } finally {
                    StandRuntime.running = wasRt;
                    rt.curSlot = wasSlot;
                }
            }
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, com.beltania.combat.Hit hit) {
        State s = (State) rt.st();
        // hitting her wears down the attacker's fragment
        if (hit.attacker != null) {
            Fragment f = s.eating.get(hit.attacker);
            if (f != null && --f.ticksLeft <= 0) {
                s.eating.remove(hit.attacker);
            }
        }
        // Hits with flag 32 skip both the brace and the passive soak, and return false unchanged.
        if (hit.has(32)) {
            return false;
        }
        // No Weakness: early in the brace the whole hit sinks into Mass
        if (rt.action instanceof NoWeakness && rt.now() - rt.actionStart <= 12
                && !hit.has(64) && !rt.p.method_5799()) {
            float mult = hit.has(4) ? 2f : 1f;
            float cost = hit.damage * MASS_PER_HP * mult;
            if (rt.resource >= cost) {
                rt.resource -= cost;
                com.beltania.moves.ActionData.of(rt).flag = true; // caught something: no whiff recovery
                if (hit.attacker != null && hit.has(1)) {
                    stick(rt, hit.attacker, 3); // touch her and she bites back
                }
                // The +6 refund comes with every caught hit, so small hits gain Mass: 1 damage
                // costs 5 and returns 6.
                rt.addResource(6f);
                rt.particles(SLIME, rt.p.method_19538().method_1031(0, 0.2, 0), 20, 0.7, 0.05);
                rt.sound(net.minecraft.class_3417.field_14560, 1.2f, 0.6f);
                // This is the only path that returns true, after the hit was paid for in Mass;
                // hit.damage is not changed here.
                return true;
            }
        }
        // passive armor
        soak(rt, hit, absorbFraction(rt, hit));
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // passive Mass regrowth: +1/s after 3 s unhurt, +1.5/s under the disguise
        if (s.disguised && now % 20 == 0) {
            rt.addResource(1.5f);
        } else if (!s.disguised && now - rt.lastDamaged > 60 && now % 20 == 0) {
            rt.addResource(1f);
        }

        // slows wearing off
        Iterator<java.util.Map.Entry<net.minecraft.class_1309, Integer>> it = s.slowed.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<net.minecraft.class_1309, Integer> e = it.next();
            if (now >= e.getValue() || !e.getKey().method_5805()) {
                unslow(e.getKey());
                it.remove();
            }
        }
        // drop expired roots
        s.rooted.values().removeIf(until -> now >= until);
        // in water the armor is off: show it
        if (rt.p.method_5799() && rt.summoned && now % 10 == 0) {
            rt.particles(net.minecraft.class_2398.field_11247, rt.p.method_19538().method_1031(0, 0.5, 0), 4, 0.3, 0.02);
        }

        // fragments: bites, drips, and the Mass they feed her (iterates a copy, entries get removed mid-loop)
        for (var e : new ArrayList<>(s.eating.entrySet())) {
            net.minecraft.class_1309 v = e.getKey();
            Fragment f = e.getValue();
            // Skips a copied entry whose foe has since lost its fragment or been given a different
            // Fragment object.
            if (s.eating.get(v) != f) {
                continue; // already released
            }
            // A fragment whose last bite brought ticksLeft to 0 is removed on the following tick.
            // So are foes for which method_5805() is false or method_31481() is true.
            if (!v.method_5805() || v.method_31481() || f.ticksLeft <= 0) {
                s.eating.remove(v);
                continue;
            }
            if (v.method_5799()) {
                // water tears the fragment off: it dissolves out
                rt.level().method_14199(SLIME, v.method_23317(), v.method_23318() + 0.5, v.method_23321(),
                        10, 0.3, 0.3, 0.3, 0.02);
                s.eating.remove(v);
                continue;
            }
            // Drips fall only on ticks divisible by 6, which are even, so now % 4 is 0 or 2 and
            // the drip sits 0.4 or 1.1 above the foe's base.
            if (now % 6 == 0) {
                rt.level().method_14199(DRIP, v.method_23317(), v.method_23318() + 0.4 + (now % 4) * 0.35,
                        v.method_23321(), 2, 0.2, 0.1, 0.2, 0);
            }
            // Each bite schedules the next one 20 ticks later and uses up a bite before striking.
            // A 5-bite fragment deals 0.4, 0.5, 0.6, 0.7 and 0.8, 3.0 in all. dmg grows even when
            // Combat.hit returns false, but the +4 Mass needs a true result.
            if (now >= f.nextAt) {
                f.nextAt = now + 20;
                f.ticksLeft--;
                com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, v, f.dmg)
                        .flags(4240);
                h.origin = v.method_19538();
                if (com.beltania.combat.Combat.hit(h)) {
                    rt.addResource(4f); // the bite fed her
                }
                f.dmg = Math.min(0.8f, f.dmg + 0.1f); // she grows into it
                rt.soundAt(v.method_19538(), net.minecraft.class_3417.field_20614, 0.6f, 0.6f);
            }
        }

        // globs that missed become puddles, unless a foe stands where they landed
        Iterator<Glob> it1 = s.globs.iterator();
        while (it1.hasNext()) {
            Glob g = it1.next();
            if (!g.e.method_31481()) {
                g.last = g.e.method_19538();
                continue;
            }
            it1.remove();
            if (g.hit) {
                continue;
            }
            // Searches for ground from 0.5 above the last position, straight down for up to 4
            // blocks, and falls back to last when nothing is found.
            net.minecraft.class_243 ground = Hitbox.blockHit(rt.level(), g.last.method_1031(0, 0.5, 0),
                    new net.minecraft.class_243(0, -1, 0), 4, rt.p);
            net.minecraft.class_243 at = ground != null ? ground : g.last;
            // No puddle forms if any valid target is within 1.5 of the landing point. At most two
            // puddles exist; a third one drops the oldest first.
            if (rt.level().method_8390(net.minecraft.class_1309.class, new net.minecraft.class_238(at, at).method_1014(1.5),
                    x -> Hitbox.valid(rt.p, x)).isEmpty()) {
                if (s.puddles.size() >= 2) {
                    s.puddles.remove(0);
                }
                // The puddle arms 10 ticks after landing and lasts 200 ticks, 10 s, in all.
                s.puddles.add(new Puddle(at, now + 10, now + 200));
            }
        }
        // The loop walks a copy because puddles are removed from the list inside it; the contains
        // check skips any that are gone.
        for (Puddle pd : new ArrayList<>(s.puddles)) {
            if (!s.puddles.contains(pd)) {
                continue;
            }
            if (now >= pd.until) {
                s.puddles.remove(pd);
                continue;
            }
            // Before arming, a puddle only sparkles every other tick; it neither creeps nor
            // triggers.
            if (now < pd.armAt) {
                if (now % 2 == 0) {
                    rt.level().method_14199(SLIME, pd.pos.field_1352, pd.pos.field_1351 + 0.05, pd.pos.field_1350,
                            3, 0.4, 0.02, 0.4, 0);
                }
                continue;
            }
            // creep toward the nearest foe within 5
            net.minecraft.class_1309 prey = null;
            // Picks, among the entities Hitbox.sphere returns within 5 of the puddle, the one
            // closest to it.
            for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, pd.pos, 5)) {
                if (prey == null || e.method_5707(pd.pos) < prey.method_5707(pd.pos)) {
                    prey = e;
                }
            }
            if (prey != null) {
                net.minecraft.class_243 to = prey.method_19538().method_1020(pd.pos);
                net.minecraft.class_243 flat = new net.minecraft.class_243(to.field_1352, 0, to.field_1350);
                // Creeps at most 0.06 blocks per tick horizontally (1.2 per second) and stops
                // within 0.2 of the prey. A step is kept only if a block is found within 1.6 below
                // a point 0.6 above it; otherwise the puddle stays put this tick.
                if (flat.method_1033() > 0.2) {
                    net.minecraft.class_243 next = pd.pos.method_1019(flat.method_1029().method_1021(
                            Math.min(0.06, flat.method_1033())));
                    // only walk where there is ground to walk on
                    net.minecraft.class_243 g = Hitbox.blockHit(rt.level(), next.method_1031(0, 0.6, 0),
                            new net.minecraft.class_243(0, -1, 0), 1.6, rt.p);
                    if (g != null) {
                        pd.pos = g;
                    }
                }
                if (now % 20 == 0) {
                    rt.soundAt(pd.pos, net.minecraft.class_3417.field_15148, 0.6f, 0.6f);
                }
            }
            if (now % 4 == 0) {
                rt.level().method_14199(net.minecraft.class_2398.field_11246, pd.pos.field_1352, pd.pos.field_1351 + 0.05,
                        pd.pos.field_1350, 2, 0.35, 0.01, 0.35, 0);
            }
            if (now % 10 == 0) {
                rt.level().method_14199(DRIP, pd.pos.field_1352, pd.pos.field_1351 + 0.05, pd.pos.field_1350,
                        2, 0.4, 0.01, 0.4, 0);
            }
            // The trigger box spans 0.9 to each side horizontally, and from 0.2 below to 0.8 above
            // the puddle.
            net.minecraft.class_238 box = new net.minecraft.class_238(pd.pos.field_1352 - 0.9, pd.pos.field_1351 - 0.2,
                    pd.pos.field_1350 - 0.9, pd.pos.field_1352 + 0.9, pd.pos.field_1351 + 0.8, pd.pos.field_1350 + 0.9);
            List<net.minecraft.class_1309> in = rt.level().method_8390(net.minecraft.class_1309.class, box,
                    x -> Hitbox.valid(rt.p, x));
            if (!in.isEmpty()) {
                // touched: 0.5 dmg, root and a fragment, and the puddle is used up
                net.minecraft.class_1309 v = in.get(0);
                com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, v, 0.5f)
                        .stun(8).flags(16).slot(Slot.SPECIAL_1);
                h.origin = pd.pos;
                com.beltania.combat.Combat.hit(h);
                com.beltania.combat.Status.of(v).root(now, 16);
                s.rooted.put(v, now + 16);
                stick(rt, v, 3);
                s.puddles.remove(pd);
            }
        }
    }

    // ----- Moves -----

    // HEAVY: Slime Hammer, guard crush at 50+ Mass.
    static final class SlimeHammer extends Move {
        SlimeHammer() {
            super("Slime Hammer", 80);
            stamina = 10;
            info = "7-tick windup: slime-swollen fist, 3.5 blocks: 4 dmg, 16 stun, big push. At 50+ Mass: 4.5 and"
                    + " guard crush. Whiff = 10 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The 50+ Mass check is taken once at start and kept in ActionData.flag, so Mass
            // changes during the windup can't change which version lands.
            com.beltania.moves.ActionData.reset(rt).flag = rt.resource >= 50; // the heavy version at 50+ Mass
            rt.anim(3);
            rt.windup(7);
            rt.sound(net.minecraft.class_3417.field_15095, 1.0f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // On the even windup ticks 0 to 6, particles gather at the fist point, with counts 3 +
            // t: 3, 5, 7 and 9.
            if (t < 7 && t % 2 == 0) {
                net.minecraft.class_243 f = rt.flatLook();
                net.minecraft.class_243 fist = rt.p.method_19538().method_1019(f.method_1021(0.6))
                        .method_1031(-f.field_1350 * 0.35, 1.0, f.field_1352 * 0.35);
                rt.level().method_14199(net.minecraft.class_2398.field_11246, fist.field_1352, fist.field_1351,
                        fist.field_1350, 3 + t, 0.12, 0.12, 0.12, 0.02);
            }
            // The strike lands on tick 7: 4.5 damage with flag 8 when heavy, otherwise 4. An empty
            // hit list is a whiff and adds 10 ticks of recovery.
            if (t == 7) {
                rt.anim(4);
                boolean heavy = com.beltania.moves.ActionData.of(rt).flag;
                Strike st = Strike.of(heavy ? 4.5f : 4f).reach(3.5).radius(0.8).stun(16).push(1.8, 0.2)
                        .sound(net.minecraft.class_3417.field_14560, 0.6f);
                if (heavy) {
                    st.flags(8);
                }
                List<net.minecraft.class_1309> hit = st.hit(rt);
                if (hit.isEmpty()) {
                    rt.recover(10);
                    net.minecraft.class_243 end = rt.p.method_19538()
                            .method_1019(rt.flatLook().method_1021(2.6)).method_1031(0, 1, 0);
                    rt.level().method_14199(net.minecraft.class_2398.field_11246, end.field_1352, end.field_1351,
                            end.field_1350, 10, 0.3, 0.2, 0.3, 0.05);
                } else {
                    for (net.minecraft.class_1309 e : hit) {
                        rt.level().method_14199(net.minecraft.class_2398.field_11246, e.method_23317(),
                                e.method_23318() + e.method_17682() * 0.6, e.method_23321(), 22, 0.35, 0.4, 0.35, 0.12);
                        rt.level().method_14199(SLIME, e.method_23317(), e.method_23318() + 0.2, e.method_23321(),
                                8, 0.5, 0.05, 0.5, 0);
                    }
                }
            }
            return t < 14;
        }
    }

    // SIGNATURE: Devour, sticks a fragment; on someone already being eaten, a feast that feeds her Mass.
    static final class Devour extends Move {
        Devour() {
            super("Devour", 110);
            stamina = 10;
            info = "8-tick windup: slime surge 3.5 blocks: 1.5 dmg, 10 stun and a fragment sticks (5 bites over"
                    + " 5 s: 0.4 rising to 0.8, +4 Mass each). On someone already being eaten: Feast, 3 dmg and +20 Mass instead";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(9);
            rt.windup(8);
            rt.sound(net.minecraft.class_3417.field_14919, 1.2f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t < 8 && t % 2 == 0) {
                net.minecraft.class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2 + t * 0.15));
                rt.level().method_14199(SLIME, c.field_1352, c.field_1351 + 0.8, c.field_1350, 4, 0.3, 0.3, 0.3, 0);
            }
            // Resolves on tick 8 against the first target along a 3.5-block, 0.8-wide line that
            // starts 1 block above her. A miss adds 12 ticks of recovery.
            if (t == 8) {
                State s = (State) rt.st();
                net.minecraft.class_243 from = rt.p.method_19538().method_1031(0, 1, 0);
                net.minecraft.class_243 dir = rt.flatLook();
                for (int i = 3; i <= 7; i++) {
                    net.minecraft.class_243 p = from.method_1019(dir.method_1021(i * 0.5));
                    rt.level().method_14199(SLIME, p.field_1352, p.field_1351, p.field_1350, 3, 0.3, 0.3, 0.3, 0.01);
                }
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, from, dir, 3.5, 0.8);
                if (e == null) {
                    rt.recover(12);
                } else if (s.eating.containsKey(e)) {
                    // FEAST: what she feeds on feeds her
                    s.eating.remove(e);
                    com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, e, 3f).stun(14).push(0.8)
                            .flags(2049);
                    if (com.beltania.combat.Combat.hit(h) && !h.blocked) {
                        rt.addResource(20f);
                    }
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_19149, 1.2f, 0.6f);
                } else {
                    com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, e, 1.5f).stun(10).push(0.3)
                            .flags(1);
                    // Only an unblocked surge that Combat.hit accepts sticks the 5-bite fragment;
                    // a surge that doesn't land leaves the foe free.
                    if (com.beltania.combat.Combat.hit(h) && !h.blocked) {
                        stick(rt, e, 5);
                    }
                }
            }
            return t < 14;
        }
    }

    // SPECIAL_1: Divide, a lobbed glob, misses made into living puddles.
    static final class Divide extends Move {
        Divide() {
            super("Divide", 70);
            stamina = 6;
            resourceCost = 15;
            info = "15 Mass: lob a slime glob (14 blocks): 1 dmg, 6 stun and a 3-bite fragment. A miss leaves a"
                    + " living puddle (10 s, max 2) that glistens, squelches and creeps toward the nearest foe"
                    + " within 5: touching it roots 16, 0.5 and a fragment";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Uses the same threshold as resourceCost and spendResource below, so the spend in
            // start is always covered.
            if (rt.resource < 15) {
                rt.deny("Needs 15 Mass");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Mass is paid at launch, whether the glob hits or misses.
            rt.spendResource(15);
            com.beltania.entity.StandProjectileEntity g = Shots.projectile(rt, "yt_glob", 1.0f, 6);
            g.life = 30;
            g.gravity = 0.04;
            g.size(0.8f);
            net.minecraft.class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.3, 0);
            Shots.fire(rt, g, from, rt.look().method_1031(0, 0.1, 0), 1.1);
            ((State) rt.st()).globs.add(new Glob(g));
            rt.anim(8);
            rt.sound(net.minecraft.class_3417.field_15148, 1.2f, 0.7f);
            return false;
        }
    }

    // SPECIAL_2: Disguise, toggle; leaving it arms the ambush window.
    static final class Disguise extends Move {
        Disguise() {
            super("Disguise", 60);
            info = "Toggle: the slime vanishes under a disguise (+10% speed, +1.5 Mass/s, armor soaks half as much)."
                    + " Your first hit within 2 s of leaving it (attacking or Unmask) sticks a 5-bite fragment";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // A second press unmasks through leaveDisguise, which arms the ambush. The first press
            // only sets the flag that soak, regrowth, speed, variant and hudFlags read.
            if (s.disguised) {
                leaveDisguise(rt); // arms the ambush
            } else {
                s.disguised = true;
                rt.particles(SLIME, rt.p.method_19538().method_1031(0, 0.15, 0), 25, 0.6, 0.02);
                rt.sound(net.minecraft.class_3417.field_15095, 1.0f, 1.4f);
            }
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // Reads bit 1, the same bit hudFlags sets while disguised.
            return (hudFlags & 1) != 0 ? "Unmask" : name;
        }
    }

    // DEFENSIVE: No Weakness, a brace in which whole hits sink into Mass.
    static final class NoWeakness extends Move {
        NoWeakness() {
            super("No Weakness", 120);
            info = "12-tick brace: any hit but binds and ultimates, from any side, sinks fully into the slime"
                    + " (5 Mass per HP, 10 for fire; +6 Mass back); melee attackers get a 3-bite fragment. Not in"
                    + " water. Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The reset clears flag, which onIncoming sets once the brace pays for a hit.
            com.beltania.moves.ActionData.reset(rt);
            rt.anim(21);
            rt.sound(net.minecraft.class_3417.field_14788, 1.2f, 0.6f);
            rt.particles(SLIME, rt.p.method_19538().method_1031(0, 0.3, 0), 12, 0.6, 0.02);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            // tick returns true through t = 12, so this check falls on the final call. The 14
            // ticks of recovery are added only when no hit was caught.
            if (t == 13 && !d.flag) {
                rt.recover(14);
            }
            return t <= 12;
        }
    }

    // MOBILITY: Drain Slide, short slide slowing whoever it passes; facing a wall, ooze up it.
    static final class DrainSlide extends Move {
        DrainSlide() {
            super("Drain Slide", 70);
            stamina = 10;
            info = "Slide 7 blocks along the ground, sliming anyone you pass (-30% speed, 1.5 s). Facing a wall:"
                    + " ooze up it (about 5 blocks; not arena walls)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Wall mode is chosen once at start: it needs a block within 1.6 ahead, looking from
            // 0.5 up, and Hitbox.canPhase true for the block just past the hit point. It then
            // launches her 0.95 up with a 0.15 push forward; otherwise rt.motion drives the ground
            // slide.
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.reset(rt);
            net.minecraft.class_243 f = rt.flatLook();
            net.minecraft.class_243 wall = Hitbox.blockHit(rt.level(), rt.p.method_19538().method_1031(0, 0.5, 0), f, 1.6, rt.p);
            d.flag = wall != null && Hitbox.canPhase(rt.level(),
                    net.minecraft.class_2338.method_49638(wall.method_1019(f.method_1021(0.1))));
            if (d.flag) {
                rt.velocity(new net.minecraft.class_243(f.field_1352 * 0.15, 0.95, f.field_1350 * 0.15));
            } else {
                rt.motion(1, net.minecraft.class_243.field_1353, 1.15, 6);
            }
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_21074, 1.2f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            rt.level().method_14199(SLIME, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    3, 0.3, 0.02, 0.3, 0);
            if (d.flag) {
                // While climbing, field_6017 is set to 0 each tick and nobody is slowed.
                rt.p.field_6017 = 0;
                return t < 6; // climbing the wall: no slowing
            }
            for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 0.5, 0), 1.2)) {
                // hitIds keeps each foe to one slow per slide; each slow lasts 30 ticks, 1.5 s.
                if (d.hitIds.add(e.method_5628())) {
                    YellowTemperance.slow(rt, e, 30);
                    rt.level().method_14199(SLIME, e.method_23317(), e.method_23318() + 0.3, e.method_23321(),
                            8, 0.3, 0.1, 0.3, 0);
                }
            }
            return t < 6;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Only an interrupted slide calls stopMotion.
            if (interrupted) {
                rt.stopMotion();
            }
        }
    }

    // ULTIMATE: I'll Turn You Into Jam!, swallow + digest.
    static final class Jam extends Move {
        Jam() {
            super("I'll Turn You Into Jam!", 750);
            resourceCost = 60;
            info = "60 Mass: 10-tick swell, then a 4-block surge. Caught: engulfed 40 ticks (Burst escapes) and"
                    + " digested, 4 x 1.6 dmg; you heal 1 per bite. Spends 60 Mass on a catch";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Uses the same 60 as resourceCost, but nothing is spent until the bind lands on tick
            // 10.
            if (rt.resource < 60) {
                rt.deny("Needs 60 Mass");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            com.beltania.moves.ActionData.reset(rt);
            rt.anim(7);
            rt.windup(10);
            rt.sound(net.minecraft.class_3417.field_14560, 1.5f, 0.4f);
            rt.sound(net.minecraft.class_3417.field_19149, 0.6f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            // On ticks 0 to 9, eight particles circle her. Their radius grows from 1.5 to 2.4 and
            // their angle turns 0.2 radians per tick.
            if (t < 10) {
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.2;
                    double r = 1.5 + t * 0.1;
                    rt.level().method_14199(SLIME, rt.p.method_23317() + Math.cos(a) * r,
                            rt.p.method_23318() + 0.1, rt.p.method_23321() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                return true;
            }
            // On tick 10 it takes the first target within 4 along a 0.9-wide line. A miss, or a
            // bind that Combat.hit rejects, ends the move with 15 ticks of recovery and no Mass
            // spent.
            if (t == 10) {
                // the surge: up to 4 blocks
                net.minecraft.class_243 from = rt.p.method_19538().method_1031(0, 1, 0);
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.flatLook(), 4, 0.9);
                for (int i = 3; i <= 8; i++) {
                    net.minecraft.class_243 p = from.method_1019(rt.flatLook().method_1021(i * 0.5));
                    rt.level().method_14199(SLIME, p.field_1352, p.field_1351, p.field_1350, 4, 0.4, 0.4, 0.4, 0.01);
                }
                if (e == null) {
                    rt.recover(15);
                    return false;
                }
                com.beltania.combat.Hit bind = com.beltania.combat.Hit.of(rt.p, e, 0.5f).stun(40)
                        .flags(112);
                if (!com.beltania.combat.Combat.hit(bind)) {
                    rt.recover(15);
                    return false; // the bind did not land
                }
                // The root and the rooted entry both run 40 ticks from now, so onRemove can match
                // and cut the root.
                rt.spendResource(60);
                com.beltania.combat.Status.of(e).root(rt.now(), 40);
                ((State) rt.st()).rooted.put(e, rt.now() + 40);
                d.target = e;
                rt.deny("I'll turn you into jam!");
            }
            net.minecraft.class_1309 v = d.target;
            // From tick 10 on, the move ends if no target was caught or method_5805() is false for
            // it.
            if (v == null || !v.method_5805()) {
                return false;
            }
            rt.level().method_14199(SLIME, v.method_23317(), v.method_23318() + 1, v.method_23321(), 6, 0.4, 0.6, 0.4, 0.01);
            // Digest bites come on ticks 20, 30, 40 and 50, at most four as counted by d.count.
            // The fourth (count 3) stuns 14 and pushes. Each bite that Combat.hit accepts heals
            // her 1. If method_5739 puts the foe more than 4 away when a bite is due, the move
            // ends.
            if (t > 10 && (t - 10) % 10 == 0 && d.count < 4) {
                // she must stay close while digesting
                if (v.method_5739(rt.p) > 4) {
                    return false;
                }
                com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, v, 1.6f)
                        .stun(d.count == 3 ? 14 : 10)
                        .flags(80);
                if (d.count == 3) {
                    h.push(1.5, 0.3); // spat out
                }
                if (com.beltania.combat.Combat.hit(h)) {
                    com.beltania.combat.Status.heal(rt.p, 1f);
                }
                rt.soundAt(v.method_19538(), net.minecraft.class_3417.field_20614, 1.2f, 0.5f);
                d.count++;
            }
            // t < 52 keeps the move running just past the last bite on tick 50.
            return t < 52;
        }
    }

    // ----- Playbook -----

    static boolean eaten(com.beltania.npc.Ctx c) {
        State s = (State) c.st();
        // True only when the NPC has a target and that target carries one of this user's
        // fragments.
        return c.target != null && s.eating.containsKey(c.target);
    }

    static boolean disguised(com.beltania.npc.Ctx c) {
        return ((State) c.st()).disguised;
    }

    @Override
    public com.beltania.npc.Playbook playbook() {
        // The options read the same State the moves use. A fragment on the target favours Feast at
        // weight 6 over the plain Devour at 4. Divide is held back while disguised or when the
        // target is already being eaten, and Disguise is used from 7 to 40 away when more than 40
        // ticks have passed since she was hit.
        return new com.beltania.npc.Playbook(
                "Walk in face-first so the armor soaks the front, approach disguised to bank Mass and ambush, "
                        + "Devour to stick a fragment then Feast on it, lob Divide globs at range (misses become "
                        + "creeping puddles), Slime Hammer through guards at 50+ Mass, No Weakness real hits while "
                        + "Mass is high, and Jam a stunned target within 3.5")
                .range(2.7)
                .mobility(0.4f)
                .opt(com.beltania.npc.Opt.tap(Slot.JAB).range(0, 3).weight(2))
                // the target carries a fragment: Feast on it
                .opt(com.beltania.npc.Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(6)
                        .when(YellowTemperance::eaten))
                .opt(com.beltania.npc.Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(4)
                        .when(c -> !eaten(c) && (c.targetStunned() || c.targetBusy() || c.targetLockedFor(8)
                                || YellowTemperance.disguised(c)))
                        .after(Slot.JAB, 12))
                .opt(com.beltania.npc.Opt.tap(Slot.HEAVY).range(0, 3.4).weight(5)
                        .when(c -> c.meter() >= 50 && c.targetGuarding()))
                .opt(com.beltania.npc.Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3)
                        .when(c -> c.targetStunned() || c.targetBusy() || c.targetLocked()))
                .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_1).range(4, 12).lead(1.1).weight(3).keep(25)
                        .when(c -> !YellowTemperance.disguised(c) && !eaten(c)))
                .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_2).range(7, 40).noLos().setup().weight(4)
                        .when(c -> !YellowTemperance.disguised(c) && c.sinceWeWereHit() > 40))
                .opt(com.beltania.npc.Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> c.meter() >= 25 && !c.me.method_5799()
                                && (c.incomingMelee() || c.incomingProjectile())))
                .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).gapClose().range(6, 10))
                .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).escape().away())
                .opt(com.beltania.npc.Opt.tap(Slot.ULTIMATE).range(0, 3.6).weight(10)
                        .when(c -> c.targetStunned() || c.targetLockedFor(10)
                                || c.targetBusy() && c.dist < 3))
                .custom(c -> {
                    // While disguised and under 7 away, asks to close to 0 to 2.6, inside Slime
                    // Slap's reach of 3, so an attack can follow the unmask. It returns false in
                    // every case.
                    if (YellowTemperance.disguised(c) && c.dist < 7) {
                        c.wantRange(0, 2.6, 10);
                    }
                    return false;
                });
    }
}
