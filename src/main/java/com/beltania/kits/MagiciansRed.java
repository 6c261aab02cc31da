/*
 * Runs a fire-themed Stand kit that stacks Heat statuses on enemies and spends them through ranged
 * and area moves. The constructor binds one move per slot. Moves and the kit's own tick share one
 * per-user State, so a move's start can leave something behind (a bind, a pending pillar, orbiting
 * ankhs, a flying ankh) that tick keeps up or ends. followUp handles the repeat press described in
 * each move's info by acting on what an earlier start stored. onOutgoing credits untagged fire
 * hits to the slot that last added Heat, and the playbook's npcFire issues the same follow-ups for
 * NPCs.
 */
package com.beltania.kits;

import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Heat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModSounds;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/**
 * Magician's Red (fire, ranged, Heat statuses).
 *
 * Heat is stored on the victim through {@link Status#heat} via {@link Heat}.
 * The resource shown here is therefore the HIGHEST heat among nearby
 * entities' statuses, i.e. how close the field is to an Ignite.
 */
public class MagiciansRed extends StandKit {

    /**
     * Per-user mutable data created by newState and reached by casting rt.st(). The kit tick, the
     * hooks and every move class share it, so fields set in a move's start are what tick later
     * upkeeps.
     */
    static final class State {
        /**
         * Orbiting ultimate ankhs. Entries are pruned once removed from the world or out of state
         * 2, and all are discarded together when specialUntil passes.
         */
        final List<StandProjectileEntity> ankhs = new ArrayList<>();
        /**
         * Current Red Bind target, or null when no bind is held. While it is non-null, onDamaged
         * adds up the user's damage.
         */
        class_1309 bound;
        LineEntity rope;
        /**
         * Tick at which the bind breaks by itself, set 20 ticks after contact.
         */
        int boundUntil;
        /**
         * Damage the user has taken since the bind began. Reaching 4 breaks the bind in tick.
         */
        float damageWhileBinding;
        /**
         * Set by the Yank so it works once per bind, and so hud bit 1 drops and the label returns
         * to the move name.
         */
        boolean yanked;
        /**
         * specialUntil ends the ankh orbit window, and nextAnkhAt keeps orbit shots 15 ticks
         * apart.
         */
        int specialUntil, nextAnkhAt;
        /**
         * Next tick at which a bound target gains Heat, first set 10 ticks after contact.
         */
        int heatTickAt;
        StandProjectileEntity flyingAnkh;   // the CH Ankh in flight, for the follow-up
        /** the slot that last added Heat to each target */
        final Map<class_1309, Slot> heatFrom = new WeakHashMap<>();
        /**
         * Base of a pending Variation pillar, or null when none is channelling.
         */
        class_243 eruptAt;
        /**
         * Tick the pillar was placed. tick measures the hold time from here.
         */
        int eruptStart;
    }

    public MagiciansRed() {
        super("magicians_red", "Magician's Red");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xB8321F, 0xF2A33A, 0x5A1A12, 0xFFD36B};

        resourceName = "Heat (on enemies)";
        reserve = false;
        resourceColor = 0xFFFF7043;
        // 5 matches the Ignite threshold in resourceHow, so the bar reads full exactly when the
        // hottest nearby enemy ignites.
        resourceMax = 5;
        resourceHow = "Heat builds on enemies from your fire (one stack fades every 3 s without fire). At 5 they Ignite: 2 unblockable dmg and 2.5 s of burning. Water and rain wash it off.";
        role = "Zoner / attrition and area denial";
        canonStats = "BBCBCD";
        user = "Muhammad Avdol"; part = 3;
        plan = "Own space with fire, stack Heat on anyone near it, and cash in with Red Bind and Crossfire Hurricane.";

        // ===== Melee =====
        set(Slot.JAB, new ChainJab("Flame Jabs", 3, 8,
                Strike.of(1.1f).reach(3).stun(5).push(0.5).flags(4),
                Strike.of(1.5f).reach(3).stun(8).push(1.2).flags(4).heat(1).sound(net.minecraft.class_3417.field_15013, 1.4f))
                .info("2 flame punches: 1.1 (5 stun) and 1.5 (8 stun); the 2nd adds Heat"));
        set(Slot.HEAVY, new FlamePalm());

        // ===== Signature: Crossfire Hurricane (hold to charge) =====
        set(Slot.SIGNATURE, new CrossfireHurricane());

        // ===== Specials =====
        set(Slot.SPECIAL_1, new RedBind());
        set(Slot.SPECIAL_2, new Variation());

        // ===== Defensive / Mobility =====
        set(Slot.DEFENSIVE, new FlameWall());
        set(Slot.MOBILITY, new FlameJet());

        // ===== Ultimate: CROSSFIRE HURRICANE Special =====
        set(Slot.ULTIMATE, new CrossfireSpecial());
    }

    /**
     * Each user gets a fresh State, and every cast of rt.st() in this class relies on it being
     * this type.
     */
    @Override public Object newState() { return new State(); }

    // =================================================================
    // Tick: heat HUD readout, ankh orbit/expiry, bind upkeep
    // =================================================================
    @Override public void tick(StandRuntime rt) {
        // Runs several passes every tick: HUD Heat, player reveal, pillar channel, bind upkeep,
        // then ankh orbit. None returns early, so a bind break never skips the orbit pass.
        State s = (State) rt.st();
        int now = rt.now();

        // Heat readout = highest Heat among nearby entities.
        int maxHeat = 0;
        // Covers entities within radius 24 of the user. peek may give null, and such entities
        // count as zero, so with nobody nearby the resource reads 0.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 24)) {
            Status st = Status.peek(e);
            if (st != null) maxHeat = Math.max(maxHeat, st.heat);
        }
        rt.resource = maxHeat;

        // Every 2 s while summoned: reveal other players within 15 blocks.
        if (rt.summoned && now % 40 == 0) {
            // now % 40 is zero once every 40 ticks, so this scan runs on ticks 0, 40, 80 and so
            // on.
            List<class_1309> glow = new ArrayList<>();
            for (class_3222 other : rt.level().method_18456())
                if (other != rt.p && !other.method_7325() && other.method_5739(rt.p) <= 15)
                    glow.add(other);
            // The reveal and its sound happen only when at least one other player qualified.
            if (!glow.isEmpty()) {
                Net.reveal(rt.p, glow, 12);
                rt.p.method_17356(net.minecraft.class_3417.field_14725.comp_349(),
                    net.minecraft.class_3419.field_15248, 0.3f, 1.8f);
            }
        }

        // Pillar eruption channel.
        if (s.eruptAt != null) {
            // t is the number of ticks since the pillar was placed, and particles mark the spot on
            // even values of t.
            int t = now - s.eruptStart;
            var at = s.eruptAt;
            if (t % 2 == 0) {
                rt.level().method_14199(net.minecraft.class_2398.field_11237,
                    at.field_1352, at.field_1351 + 0.1, at.field_1350, 2, 0.4, 0.05, 0.4, 0.01);
                rt.level().method_14199(net.minecraft.class_2398.field_11239,
                    at.field_1352, at.field_1351 + 0.1, at.field_1350, 1, 0.3, 0, 0.3, 0);
            }
            boolean released = !rt.isHeld(Slot.SPECIAL_2.key);
            // A tap erupts at t = 15. Holding delays it, so a release at t = 22 erupts then, and a
            // hold past 30 is forced at t = 30.
            if ((t >= 15 && released) || t >= 30) {
                // Cleared before erupt so the pillar triggers once, even though tick keeps
                // running.
                s.eruptAt = null;
                erupt(rt, at);
            }
        }

        // Red Bind upkeep.
        if (s.bound != null) {
            var b = s.bound;
            // Any one check breaks the bind: method_5805 failing on the target, a different
            // method_37908 from the user, the 20-tick timer, 4 damage taken, the rope missing or
            // removed, more than 14 blocks apart, or the Stand inactive.
            boolean broken = !b.method_5805()
                || b.method_37908() != rt.p.method_37908()
                || now >= s.boundUntil
                || s.damageWhileBinding >= 4
                || s.rope == null || s.rope.method_31481()
                || b.method_5739(rt.p) > 14
                || !rt.standActive();
            if (broken) releaseBind(rt);
            else if (now >= s.heatTickAt) {          // suspended bodies still burn
                // Example: contact at tick 100 sets heatTickAt to 110 and boundUntil to 120. Heat
                // is added at 110, and the next slot, 130, is past the timer, so a full bind adds
                // one extra stack.
                s.heatTickAt = now + 20;
                // The credit is stored before Heat is added, so later untagged fire hits on this
                // target are re-tagged as Red Bind by onOutgoing.
                s.heatFrom.put(b, Slot.SPECIAL_1);
                Heat.add(rt.p, b, 1);
            }
        }

        // Ankh orbit / expiry (state 2 = orbiting).
        s.ankhs.removeIf(a -> a.method_31481() || a.state() != 2);
        if (!s.ankhs.isEmpty()) {
            // Once the 8 s window ends, any ankhs still orbiting are discarded at once.
            if (now >= s.specialUntil) {
                for (var a : s.ankhs) a.method_31472();
                s.ankhs.clear();
            } else {
                for (int i = 0; i < s.ankhs.size(); i++) {
                    // Spreads the ankhs evenly around the circle. Three ankhs sit 2π/3 (120°)
                    // apart, and now * 0.12 turns the ring 0.12 rad per tick. When one is fired
                    // the list shrinks and the rest respace the next tick.
                    double ang = now * 0.12 + i * Math.PI * 2 / s.ankhs.size();
                    var a = s.ankhs.get(i);
                    // Circle of radius 1.7 around the user, 1.3 up, bobbing by up to 0.15 with a
                    // per-index phase so the ankhs don't bob in step.
                    a.method_5814(rt.p.method_23317() + Math.cos(ang) * 1.7,
                        rt.p.method_23318() + 1.3 + Math.sin(now * 0.2 + i) * 0.15,
                        rt.p.method_23321() + Math.sin(ang) * 1.7);
                    a.method_18799(class_243.field_1353);
                }
            }
        }
    }

    @Override public void onRemove(StandRuntime rt) {
        // Teardown drops the bind and rope, discards the orbiting ankhs and cancels a pending
        // pillar without erupting it.
        releaseBind(rt);
        State s = (State) rt.st();
        s.ankhs.forEach(a -> a.method_31472());
        s.ankhs.clear();
        if (s.eruptAt != null) { s.eruptAt = null; }
    }

    @Override public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // Counts only while a bind is held, and bind() resets the total to 0 for each new bind.
        if (s.bound != null) s.damageWhileBinding += amount;
    }

    @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // Only rewrites hit.slot, and returns false on every path.
        State s = (State) rt.st();
        if (hit.target == null) return false;
        // remember which fire attack added Heat
        if (hit.heat > 0 && hit.slot != null) s.heatFrom.put(hit.target, hit.slot);
        // an untagged hit with flags 4, 16 and 128 is credited to the slot that last added Heat
        else if (hit.slot == null && hit.has(4) && hit.has(16) && hit.has(128)) {
            // Example: a Red Bind tick stored SPECIAL_1, so a later untagged burn carrying flags
            // 4, 16 and 128 is credited to SPECIAL_1. With no record for this target it falls back
            // to SIGNATURE.
            Slot from = s.heatFrom.get(hit.target);
            hit.slot = (from != null) ? from : Slot.SIGNATURE;
        }
        return false;
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Now's My Chance: a melee hit during the window is halved (capped stun).
        if (rt.action instanceof FlamePalm fp) return fp.absorb(rt, hit);
        return false;
    }

    // =================================================================
    // HUD
    // =================================================================
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        // Bit 1 means a Yank is available and bit 2 means ankhs are orbiting. RedBind.label and
        // CrossfireSpecial.label read these bits.
        if (s.bound != null && !s.yanked) f |= 1;
        if (!s.ankhs.isEmpty()) f |= 2;
        return f;
    }

    /**
     * Number of orbiting ankhs, 0 to 3.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).ankhs.size(); }

    // =================================================================
    // Helpers
    // =================================================================
    static void releaseBind(StandRuntime rt) {
        State s = (State) rt.st();
        // Works when the rope is null or nothing is bound, so start, the tick break, the rope
        // listener and onRemove all call it without checks.
        if (s.rope != null) s.rope.method_31472();
        s.bound = null;
        s.rope = null;
    }

    /** Pillar of volcanic fire at a point. */
    static void erupt(StandRuntime rt, class_243 at) {
        // damage anyone near the base: knockup feel via pop + heat
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 1, 0), 2.0)) {
            // Hits everyone within radius 2 of a point 1 block above the base. Slot SPECIAL_2 with
            // heat 1 means onOutgoing records Variation as their Heat source.
            Hit h = Hit.of(rt.p, e, 2.3f).stun(8).push(0.4, 0.5).flags(4).heat(1).slot(Slot.SPECIAL_2);
            // Uses the pillar base as the hit origin instead of the user.
            h.origin = at;
            Combat.hit(h);
        }
        // The damage line runs from the base to 4 blocks above it.
        LineEntity.strikeAlong(rt.level(), at, at.method_1031(0, 4, 0), 2.0, rt.p, 4);
        StandBlocks.vitrify(rt.level(), at, 2.0);
        StandBlocks.fireRing(rt.level(), at, 1.2, 3);
        // Particle column of 8 puffs spaced 0.5 apart, from the base up to 3.5 above it.
        for (int y = 0; y < 8; y++)
            rt.level().method_14199(net.minecraft.class_2398.field_11240, at.field_1352, at.field_1351 + y * 0.5, at.field_1350, 10, 0.5, 0.2, 0.5, 0.04);
        rt.level().method_14199(net.minecraft.class_2398.field_11239, at.field_1352, at.field_1351 + 1, at.field_1350, 8, 0.5, 0.5, 0.5, 0);
        rt.soundAt(at, net.minecraft.class_3417.field_14970, 1.4f, 0.5f);
        rt.soundAt(at, net.minecraft.class_3417.field_15152.comp_349(), 0.6f, 1.5f);
    }

    // =================================================================
    // MOVES
    // =================================================================

    /** "NOW'S MY CHANCE!": a guard point that halves the next melee hit
     *  landing during its window (stun capped at 4), then counters with a
     *  flaming palm thrust: 2.4 dmg (3.3 after a block) + 10 Stun + 1 Heat. */
    static final class FlamePalm extends Move {
        static final int STUN = 10;        // the counter's stun
        FlamePalm() {
            // A cooldown of 140 ticks matches the 7 s in the info text.
            super("Now's My Chance!", 140); stamina = 8;
            info = "6-tick guard point that halves one melee hit (its stun capped at 4), then a flame palm: 2.4 dmg, 10 stun, +1 Heat, knocks back 1 block (3.3 after a block). Cooldown 7 s";
        }

        @Override public boolean start(StandRuntime rt) {
            // The reset clears guardPointUsed from any earlier cast, so each cast can absorb one
            // hit.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(6);                         // the guard window
            rt.sound(net.minecraft.class_3417.field_15013, 0.7f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // At t = 6 the guard window closes and the palm fires. Damage is 3.3 if absorb
            // triggered during ticks 0 to 5, else 2.4.
            if (t == 6) {
                ActionData d = ActionData.of(rt);
                rt.anim(4);
                Strike.of(d.guardPointUsed ? 3.3f : 2.4f).arc(45).reach(3.2).stun(STUN).push(1.0, 0.3).flags(4).heat(1)
                    .sound(net.minecraft.class_3417.field_15013, 0.8f).hit(rt);
                var at = rt.origin().method_1019(rt.look().method_1021(2.0));
                rt.level().method_14199(net.minecraft.class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 30, 0.6, 0.4, 0.6, 0.05);
            }
            // The action lasts until t = 16, leaving 10 ticks of recovery after the palm.
            return t < 16;
        }

        boolean absorb(StandRuntime rt, Hit h) {
            ActionData d = ActionData.of(rt);
            // Works only during actionT 0 to 5, once per cast, and only on hits carrying flag 1.
            // Example: a 4-damage, 12-stun hit lands as 2 damage with 4 stun.
            if (rt.actionT < 6 && !d.guardPointUsed && h.has(1)) {
                d.guardPointUsed = true;
                h.damage *= 0.5f;
                h.stun = Math.min(h.stun, 4);     // cap the stun of the deflected hit
                rt.sound(net.minecraft.class_3417.field_15150, 1, 0.6f);
                rt.particles(net.minecraft.class_2398.field_11240, rt.p.method_19538().method_1031(0, 1, 0), 20, 0.4, 0.05);
                rt.deny("Now's my chance!");
                return false;                     // the reduced hit still lands
            }
            return false;
        }
    }

    /**
     * CROSSFIRE HURRICANE — HOLD to charge (up to 1.5 s), release to fire an
     * ankh whose damage, blast radius and size grow with the charge.
     */
    static final class CrossfireHurricane extends Move {
        static final int MAX = 30;          // 1.5 s to full charge
        static final int STUN = 8;
        static final int HEAT = 1;
        CrossfireHurricane() {
            super("Crossfire Hurricane", 100); stamina = 10;
            input = "hold";
            info = "Hold to grow the ankh (bigger blast), release to fire: 2.2-3.2 dmg, 8 stun. Leaves fire, +1 Heat. Z again in flight: detonate early (weaker)";
        }

        /**
         * Returns false when no ankh is in flight, so the press has no effect here.
         */
        @Override public boolean followUp(StandRuntime rt) {
            // Z mid-flight detonates the ankh early, weaker (state 0 = in flight).
            State s = (State) rt.st();
            var a = s.flyingAnkh;
            if (a != null && !a.method_31481() && a.state() == 0) {
                // Example: a full-charge ankh (3.2 damage, radius 3.0) detonates at 2 damage and
                // radius 2.0, while a radius already below 2.0 is kept.
                a.damage = 2;
                a.heat = 1;
                a.explodeRadius = Math.min(a.explodeRadius, 2.0);
                a.detonateNow();
                // Cleared so the same ankh can be detonated only once.
                s.flyingAnkh = null;
                rt.sound(net.minecraft.class_3417.field_15013, 1, 1.4f);
                return true;
            }
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(8);
            rt.sound(net.minecraft.class_3417.field_15013, 0.8f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                // The charge follows the action tick, capped at 30.
                d.charge = Math.min(MAX, t);
                // charge visual in front of the Stand
                class_243 at = rt.origin().method_1019(rt.look().method_1021(1.5));
                // grow goes from 0.3 with no charge to 1.0 at full charge. The particle count 3 +
                // charge / 5 uses integer division and ranges from 3 to 9.
                double grow = 0.3 + 0.7 * d.charge / MAX;
                rt.level().method_14199(net.minecraft.class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350,
                    3 + d.charge / 5, grow, grow, grow, 0.01);
                // fire on release (after the windup) or at full charge
                boolean held = rt.isHeld(rt.actionSlot.key);
                // A release before t = 8 waits out the windup, so a tap fires at t = 8 with charge
                // 8. A hold fires on release, or by itself at 30.
                if ((!held && t >= 8) || t >= MAX) fire(rt, d);
                return true;
            }
            // After firing, the action stays alive for 10 more ticks.
            return t < d.firedAt + 10;
        }

        private void fire(StandRuntime rt, ActionData d) {
            d.fired = true;
            d.firedAt = rt.actionT;
            // Example: release at t = 12 gives f = 0.4, so 2.6 damage, radius 2.1 and size 1.4.
            // Full charge gives 3.2, 3.0 and 2.0, and the earliest fire (f ≈ 0.27) gives about
            // 2.47 damage.
            float f = d.charge / (float) MAX;

            StandProjectileEntity ankh = Shots.projectile(rt, "ankh", 2.2f + 1.0f * f, 8);
            ankh.behavior = StandProjectileEntity.Behavior.ANKH;
            ankh.explodeRadius = 1.5 + 1.5 * f;
            ankh.heat = 1;
            ankh.push = 1.5;
            ankh.lift = 0.3;
            ankh.life = 45;
            ankh.flags(4);
            ankh.size(1.0f + f);
            Shots.fire(rt, ankh, rt.origin().method_1019(rt.look().method_1021(1.2)), rt.look(), 1.2);
            ((State) rt.st()).flyingAnkh = ankh;     // for the early-detonation follow-up
            rt.anim(8);
            rt.sound(ModSounds.MR_CROSSFIRE, 1.2f, 0.7f);
        }
    }

    /**
     * RED BIND — an extending flaming rope (9 blocks, 8-tick windup); on
     * contact it hoists the target and holds it 1 s while it burns (+1 Heat).
     * Press R again for a YANK that pulls them in.
     * Taking 4 damage mid-bind breaks it.
     */
    static final class RedBind extends Move {
        RedBind() {
            super("Red Bind", 260); stamina = 10;
            info = "8-tick windup, 9-block flaming rope: 1 dmg, 6 stun, +1 Heat, then lifts and holds the target 1 s (+1 more Heat half-way). R again: Yank (pulled 4 blocks in, 1.5 dmg, 8 stun). Breaks if you take 4 dmg";
        }

        /**
         * Shows "Yank" while hud bit 1 is set, that is while a target is bound and not yet yanked.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Yank" : name; }

        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // With no bind, or after a Yank, the press is ignored and returns false.
            if (s.bound == null || s.yanked) return false;
            // YANK: pull them 4 blocks in.
            s.yanked = true;
            class_1309 b = s.bound;
            // End the suspension so the pull can move them.
            Status bs = Status.of(b);
            bs.suspendUntil = rt.now();
            bs.suspendTicks = 0;
            // The direction points from the target to the user, so the 4.0 push pulls them in. The
            // bind state itself stays until a break condition ends it.
            class_243 d = rt.p.method_19538().method_1020(b.method_19538());
            Hit h = Hit.of(rt.p, b, 1.5f).stun(8).push(4.0, 0.25).dir(d)
                .flags(36);
            Combat.hit(h);
            rt.anim(8);
            rt.sound(net.minecraft.class_3417.field_15013, 1, 1.2f);
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // tear down any old one
            releaseBind(rt);
            // Fresh per-cast data. d.obj carries the whip to tick.
            ActionData d = ActionData.reset(rt);
            rt.anim(7);
            rt.windup(8);
            rt.sound(net.minecraft.class_3417.field_14993, 1.5f, 0.6f);

            // The whip extends during the windup.
            LineEntity whip = Shots.line(rt, 2, 0xFFFF6A1E);
            // Anchored to the Stand when it exists, otherwise to the user.
            whip.startAt(rt.stand != null ? rt.stand : rt.p, 1.3f);
            whip.endAt(rt.origin().method_1019(rt.look().method_1021(0.5)));
            whip.life = 14;
            Shots.addLine(rt, whip);
            d.obj = whip;
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            LineEntity whip = (LineEntity) d.obj;
            class_243 from = rt.origin();

            // Extend the whip during the windup.
            if (t <= 8 && whip != null && !whip.method_31481()) {
                // The tip reaches 9 * t / 8 blocks: 1.125 at t = 1, 4.5 at t = 4 and the full 9 at
                // t = 8.
                whip.endAt(from.method_1019(rt.look().method_1021(9.0 * t / 8.0)));
            }

            if (t == 8) {
                // Contact is checked once, at t = 8: the first entity along a 9-block ray of width
                // 0.6.
                class_1309 target = Hitbox.first(rt.level(), rt.p, from, rt.look(), 9, 0.6);
                if (target != null) {
                    if (whip != null) whip.method_31472();   // the actual binding rope takes over
                    bind(rt, target);
                } else if (whip != null) {
                    // missed: the rope recoils and sputters out
                    whip.life = 4;
                }
            }
            // The action lasts 12 ticks whether the rope hit or missed.
            return t < 12;
        }

        private void bind(StandRuntime rt, class_1309 target) {
            State s = (State) rt.st();
            Hit h = Hit.of(rt.p, target, 1.0f).stun(6).flags(36).heat(1);
            // If the hit is refused, no rope and no bind state are created.
            if (!Combat.hit(h)) return;

            LineEntity rope = Shots.line(rt, 2, 0xFFFF5A12);
            rope.startAt(rt.p, 1.2f).endAt(target, target.method_17682() * 0.55f);
            // Three hits without those flags wear the rope down, while one flagged hit cuts it.
            rope.hp = 3;
            rope.listener = (line, by, tags) -> {
                // hits carrying any of the 0x404 flags cut the rope at once, others chip it
                line.hp -= (tags & 0x404) != 0 ? 3 : 1;
                // Releasing here clears bound and rope right away, so the bind does not wait for
                // the next tick.
                if (line.hp <= 0) releaseBind(rt);
            };
            Shots.addLine(rt, rope);

            s.bound = target;
            s.rope = rope;
            // The 20-tick hold pairs with heatTickAt at +10 for the half-way Heat stack.
            s.boundUntil = rt.now() + 20;
            s.damageWhileBinding = 0;
            s.yanked = false;
            s.heatTickAt = rt.now() + 10;

            // HOIST: pull them up off the ground, then hold them at the apex.
            target.method_18800(0, 0.42, 0);
            target.field_6037 = true;                          // push the new velocity to the client
            Status ts = Status.of(target);
            ts.suspendAtApex(rt.now(), 16, 5);
            ts.noFallUntil = rt.now() + 60;     // no fall damage for 3 s
            rt.sound(net.minecraft.class_3417.field_15013, 1, 0.8f);
        }
    }

    /**
     * "CROSSFIRE HURRICANE" Variation — a DELAYED flame pillar under the
     * aimed block. It erupts after 15 ticks, or up to 30 while the key is held.
     */
    static final class Variation extends Move {
        static final float DMG = 2.3f;
        static final int STUN = 8;
        Variation() {
            super("CH Variation", 160); stamina = 10;
            input = "tap/hold";
            info = "Delayed flame pillar under a spot within 14 blocks (erupts after 15 ticks; hold G to delay up to 30): 2.3 dmg, 8 stun, +1 Heat, a small pop-up";
        }

        @Override public boolean canStart(StandRuntime rt) {
            // Cast again in start, which relies on this check having passed.
            var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
            // A ray result of type field_1333 rejects the cast with the aiming hint.
            if (r.method_17783() == class_239.class_240.field_1333) { rt.deny("Aim at the ground within 14 blocks"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
            var pos = r.method_17777();
            var top = pos;
            // climb up to 4 blocks while the block above is solid
            for (int i = 0; i < 4 && !rt.level().method_8320(top.method_10084()).method_26220(rt.level(), top.method_10084()).method_1110(); i++)
                top = top.method_10084();
            State s = (State) rt.st();
            // The pillar base is the block above the final top.
            s.eruptAt = class_243.method_24955(top.method_10084());
            s.eruptStart = rt.now();
            rt.anim(7);
            rt.soundAt(s.eruptAt, net.minecraft.class_3417.field_14576, 1.5f, 0.6f);
            // Returns false with no tick of its own. The kit tick drives the channel and the
            // eruption through State.eruptAt.
            return false;
        }
    }

    /** A 4x3 wall of fire that stands for 2 s: burns whatever passes. */
    static final class FlameWall extends Move {
        FlameWall() {
            super("Flame Wall", 120); stamina = 8;
            info = "4x3 fire wall for 2 s: burns projectiles, +2 Heat to anyone crossing";
        }

        @Override public boolean start(StandRuntime rt) {
            class_243 f = rt.flatLook();
            // Horizontal vector perpendicular to the flat look, made by swapping and negating its
            // components.
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            class_243 base = rt.p.method_19538().method_1019(f.method_1021(2.2));
            int placed = 0;
            // w from -2 to 1 plus 0.5 centres four columns at -1.5, -0.5, 0.5 and 1.5. h from 0 to
            // 2 gives three rows, so 12 fire placements 2.2 blocks ahead.
            for (int w = -2; w < 2; w++)
                for (int h = 0; h < 3; h++) {
                    class_243 at = base.method_1019(side.method_1021(w + 0.5)).method_1031(0, h + 0.1, 0);
                    if (StandBlocks.fire(rt.level(), net.minecraft.class_2338.method_49638(at), 2, true)) placed++;
                }
            LineEntity.strikeAlong(rt.level(), base.method_1019(side.method_1021(-2)).method_1031(0, 1, 0),
                base.method_1019(side.method_1021(2)).method_1031(0, 1, 0), 1.5, rt.p, 4);
            StandBlocks.vitrify(rt.level(), base.method_1031(0, 1, 0), 2.0);
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14970, 1, 0.9f);
            // The message shows only when all 12 placements fail. The damage line and vitrify have
            // already run either way.
            if (placed == 0) rt.deny("No room for the wall");
            return false;
        }
    }

    /** Rocket-jump back — flame jet. */
    static final class FlameJet extends Move {
        FlameJet() {
            super("Flame Jet", 80); stamina = 12;
            info = "Jet 5 blocks backward leaving a fire trail";
        }

        @Override public boolean start(StandRuntime rt) {
            // Pushes backward along the flat look at 1.3 horizontal speed, with 0.32 upward.
            class_243 back = rt.flatLook().method_1021(-1.3);
            rt.velocity(new class_243(back.field_1352, 0.32, back.field_1350));
            rt.sound(net.minecraft.class_3417.field_15013, 1, 1.0f);
            for (int i = 0; i < 4; i++) {
                // Fire is placed at the user's block on ticks 1 to 4 after the jet, so the trail
                // follows the flight.
                rt.schedule(1 + i, () -> {
                    StandBlocks.fire(rt.level(), rt.p.method_24515(), 3, false);
                    rt.particles(net.minecraft.class_2398.field_11240, rt.p.method_19538(), 8, 0.2, 0.05);
                });
            }
            return false;
        }
    }

    /**
     * "CROSSFIRE HURRICANE" Special — three small ankhs orbit you for 8 s, and
     * each press of H fires one of them: a gentle-homing shot (1.1 dmg +
     * Heat). Leftover ankhs expire.
     */
    static final class CrossfireSpecial extends Move {
        static final int ANKHS = 3;
        static final float ANKH_DMG = 1.1f;       // per shot
        CrossfireSpecial() {
            super("CH Special", 900);
            info = "3 orbiting ankhs for 8 s; H again fires one (gentle homing, 1.1 dmg, +1 Heat)";
        }
        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Fire Ankh" : name; }
        /**
         * Always usable from the HUD, so the repeat press can fire ankhs.
         */
        @Override public boolean hudUsable(int hudFlags) { return true; }

        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // Uses the same prune as tick. With none left orbiting, the press returns false.
            s.ankhs.removeIf(a -> a.method_31481() || a.state() != 2);
            if (s.ankhs.isEmpty()) return false;
            // Inside the 15-tick spacing the press is consumed and nothing fires.
            if (rt.now() < s.nextAnkhAt) return true;
            s.nextAnkhAt = rt.now() + 15;
            // Takes the first ankh in the list. The rest respace next tick because the orbit
            // spacing uses the list size.
            StandProjectileEntity a = s.ankhs.remove(0);
            // State 0 marks the ankh as in flight, which also keeps the orbit prune from touching
            // it.
            a.setState(0);
            a.life = 60;
            a.homing = TheWorld.findTarget(rt, 30, 25);
            a.homingDegPerTick = 2.0f;
            a.launch(a.method_19538(), rt.look(), 1.0);
            a.field_6037 = true;
            rt.anim(8);
            rt.sound(net.minecraft.class_3417.field_14970, 1, 0.8f);
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // replace any existing ankhs
            State s = (State) rt.st();
            // Recasting discards any ankhs still orbiting.
            for (var a : s.ankhs) a.method_31472();
            s.ankhs.clear();
            // The 160-tick window is shorter than the ankhs' life of 170, so tick discards them
            // when the window ends.
            s.specialUntil = rt.now() + 160;       // 8 s
            for (int i = 0; i < ANKHS; i++) {
                StandProjectileEntity a = Shots.projectile(rt, "ankh", ANKH_DMG, 12);
                a.behavior = StandProjectileEntity.Behavior.ANKH;
                a.explodeRadius = 1.5;
                a.heat = 1;
                a.push = 1.2;
                a.lift = 0.3;
                a.flags(68);
                a.setState(2);
                a.life = 170;
                a.size(0.8f);
                a.method_5814(rt.p.method_23317(), rt.p.method_23318() + 1.3, rt.p.method_23321());
                rt.level().method_8649(a);
                s.ankhs.add(a);
            }
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14991, 1.5f, 0.6f);
            return false;
        }
    }

    // =================================================================
    // NPC — zoner: Variation + Heat, reel them in with Red Bind, cook with
    // CH; Now's My Chance eats rushes, the Flame Wall eats ranged pressure.
    // =================================================================
    @Override public Playbook playbook() {
        // Each option ties a slot to a range, weight or condition. npcFire is registered through
        // both custom and during for the timed follow-ups. The ultimate weighs 9 when there is
        // line of sight and the target is below 75% health or has at least 3 Heat.
        return new Playbook("Fire zoner: charged Crossfire Hurricanes from range (detonated as they pass), Variation pillars under their feet, Red Bind to hoist and burn them then pillar/ankh the suspended body and Yank them into flame jabs; Now's My Chance eats rushes, Flame Wall eats shots, CH Special ankhs fired one by one")
            .range(6.5).keepAway(3.5).mobility(0.55f)
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 14).note("palm off the jabs"))
            .opt(Opt.tap(Slot.HEAVY).counter().when(c -> c.incomingMelee() && c.dist < 4).note("guard point"))
            .opt(Opt.hold(Slot.SIGNATURE, 30).range(7, 16).lead(1.2).weight(3).note("full ankh"))
            .opt(Opt.hold(Slot.SIGNATURE, 10).range(3.5, 7).lead(1.2).weight(2).note("quick ankh"))
            .opt(Opt.hold(Slot.SIGNATURE, 30).range(3, 14).weight(7).when(Ctx::targetLocked).note("full ankh on a held target"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3, 8.8).lead(1.1).weight(4).note("Red Bind"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 13.5).feet().lead(0.6).weight(2).note("Variation where they walk"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(2, 13.5).feet().weight(6).when(c -> c.targetLocked() || npcBound(c)).note("Variation under the held"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingProjectile() && c.dist > 4).note("wall burns the shot"))
            .opt(Opt.tap(Slot.DEFENSIVE).range(2.5, 6).weight(2).when(Ctx::closing).note("wall in their path"))
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).weight(3).after(Slot.HEAVY, 20).note("jet back after the palm"))
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).weight(2).when(c -> c.hp() < 0.6f))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 14).weight(9).when(c -> c.los && (c.targetHp() < 0.75f || npcHeat(c) >= 3)))
            .custom(MagiciansRed::npcFire).during(MagiciansRed::npcFire);
    }

    static int npcHeat(Ctx c) {
        // A target with no status reads as 0 Heat.
        Status st = Status.peek(c.target);
        return st == null ? 0 : st.heat;
    }

    /**
     * True only when the current bind holds this NPC's own target.
     */
    static boolean npcBound(Ctx c) { return ((State) c.st()).bound == c.target; }

    /** Timed follow-ups: fire an orbiting ankh, detonate the flying ankh as
     *  it passes the target, or Yank a bound target before the bind ends. */
    private static boolean npcFire(Ctx c) {
        // Tries three follow-ups in priority order and issues at most one per call, returning true
        // when it does.
        State s = (State) c.st(); int now = c.now;
        // An orbit shot needs line of sight, a distance of 24 or less and the 15-tick spacing, so
        // no press is wasted during the cooldown.
        if (!s.ankhs.isEmpty() && now >= s.nextAnkhAt && c.los && c.dist <= 24) {
            c.followUp(Slot.ULTIMATE);
            return true;
        }
        var a = s.flyingAnkh;
        if (a != null && !a.method_31481() && a.state() == 0) {
            class_243 to = c.target.method_5829().method_1005().method_1020(a.method_19538());
            // to points from the ankh to the target's centre. A length under 2 with a negative dot
            // product against the ankh's velocity means the ankh has just passed the target, for
            // example a target 1.5 blocks behind an ankh flying away from it.
            if (to.method_1033() < 2 && to.method_1026(a.method_18798()) < 0) {
                c.followUp(Slot.SIGNATURE);
                return true;
            }
        }
        // Yanks with 8 or fewer ticks left on the 20-tick bind, before it runs out.
        if (s.bound == c.target && !s.yanked && s.boundUntil - now <= 8) {
            c.followUp(Slot.SPECIAL_1);
            return true;
        }
        return false;
    }
}
