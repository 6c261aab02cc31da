package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2668;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * "Aqua Necklace" - liquid ambusher / body invader.
 *
 * Core flow: soak foes (lashes, Pressure Jet, Spiked Bottle, tainted puddles, the Slip Away
 * trail), then get Aqua Necklace inside a damp foe who isn't holding their breath (crouching).
 * While inside it can Churn and Possess; the host spits it out by holding their breath,
 * and fire or heat boils it out.
 *
 * Humidity:
 *  Taint                   15   plant a tainted puddle that puffs vapour at foes
 *  Spiked Bottle           20   lob a bottle that shatters, soaks and leaves a tainted puddle
 *  Churn                   25   inside: unblockable hit from within
 *  Possess                 35   inside: walk the host toward where you aim
 *  Rainy Day               50   rain around you for 10 s
 * Passive per tick: +0.05, +0.1 when in water or rain, +0.1 while inside someone.
 */
public class AquaNecklace extends StandKit {

    static final class Vent {
        final class_243 pos;
        final int armedAt;
        final int until;
        int nextPuff;
        int hissAt = -1;
        final List<class_8113> puddle = new ArrayList<>();
        Vent(class_243 pos, int armedAt, int until) {
            this.pos = pos;
            this.armedAt = armedAt;
            this.until = until;
            this.nextPuff = armedAt;
        }
    }

    static final int WATER = 0xFF4FB8E8;
    static final class_2390 MIST = new class_2390(new Vector3f(0.62f, 0.85f, 1f), 1.2f);

    static final int MAX_VENTS = 2;
    static final int INSIDE_TICKS = 160;
    static final double LEASH = 20;
    static final int BREATH = 24;
    static final int BREATH_RAIN = 40;
    static final int RAIN_CHURN_CD = 45;
    static final double PUFF_TRIGGER = 3.5;
    static final double PUFF_RADIUS = 3;
    static final int HISS = 8;
    static final int CHURNS = 3;
    static final int CHURNS_RAIN = 4;

    static final float CHURN_DMG = 3.5f;
    static final float SPIT_DMG = 1.0f;

    static final float GRIP = 4.0f;
    static final int CHURN_DELAY = 6;

    /** A point on the wet trail left by Slip Away. */
    static final class Trail {
        final class_243 pos;
        final int until;
        Trail(class_243 pos, int until) {
            this.pos = pos;
            this.until = until;
        }
    }

    /** the current target is damp */
    static boolean wet(Ctx c) {
        return c.target != null && damp(c.rt, c.target);
    }

    /** currently inside the current target */
    static boolean inHost(Ctx c) {
        State s = (State) c.st();
        return inside(c.rt) && s.host == c.target;
    }

    static final class State {
        final Map<class_1309, Integer> damp = new HashMap<>();
        final List<Vent> vents = new ArrayList<>();
        final java.util.List<Trail> trail = new ArrayList<>();
        class_1309 host;
        int hostUntil;
        Slot entrySlot;
        int breath;
        int churns;
        int possessUntil;
        boolean told;
        // spiked bottle
        class_243 bottle;
        class_243 bottleVel;
        int bottleAge;
        int shieldUntil;
        // rainy day
        int rainUntil;
        final Set<class_3222> rainViewers = new HashSet<>();
        class_1309 dripOn;
        int dripAt;
        int nextDrip;
    }

    public AquaNecklace() {
        super("aqua_necklace", "Aqua Necklace");
        rig = RigFamily.OBJECT;
        modelScale = 0.9f;
        palette = new int[]{0x4FB8E8, 0x1F4E79, 0xE8F7FF, 0x9FE8FF};

        resourceName = "Humidity";
        resourceColor = 0xFF5FD3E0;
        extraName = "Inside s";
        resourceHow = "Humidity trickles in (faster in water or rain), +2/s while Aqua Necklace is inside someone, +12 when it gets in, +3 per lash on a soaked foe. Spend it on Taint (15), Spiked Bottle (20), Churn (25), Possess (35) and Rainy Day (50).";
        role = "Liquid ambusher / body invader";
        canonStats = "CCAACE";
        user = "Anjuro Katagiri (Angelo)";
        part = 4;
        plan = "Soak them, slip Aqua Necklace in through a tainted puff or down the hatch, then wreck them from the inside until they hold their breath and spit you out.";

        set(Slot.JAB, new ChainJab("Splash Lash", 3, 5,
                Strike.of(1.5f).reach(3.6).radius(0.6).stun(5).push(0.4)
                        .sound(class_3417.field_14737, 1.4f),
                Strike.of(1.9f).reach(3.6).radius(0.6).stun(9).push(0.9)
                        .sound(class_3417.field_14810, 1.2f))
                .anims(new int[]{9, 9}, 9)
                .info("2 water lashes, 3.6 blocks: 1.5 + 1.9 dmg. Soaks the target 3 s"));
        set(Slot.HEAVY, new PressureJet());
        set(Slot.SIGNATURE, new Taint());
        set(Slot.SPECIAL_1, new DownTheHatch());
        set(Slot.SPECIAL_2, new SpikedBottle());
        set(Slot.DEFENSIVE, new LiquidBody());
        set(Slot.MOBILITY, new SlipAway());
        set(Slot.ULTIMATE, new RainyDay());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        return 40;
    }

    // =========================================================================

    static boolean inside(StandRuntime rt) {
        State s = (State) rt.st();
        return s.host != null && s.host.method_5805();
    }

    static boolean raining(StandRuntime rt) {
        return rt.now() < ((State) rt.st()).rainUntil;
    }

    static boolean holdingBreath(class_1309 e) {
        return e instanceof class_1657 p && p.method_5715();
    }

    static boolean damp(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Integer until = s.damp.get(e);
        // A timed mark, standing in water, or being within 24 blocks under open sky during Rainy
        // Day each counts as damp.
        if (until != null && until > rt.now()) {
            return true;
        }
        if (e.method_5721()) {
            return true;
        }
        return raining(rt) && e.method_5739(rt.p) < 24 &&
                e.method_37908().method_8311(class_2338.method_49638(e.method_33571()));
    }

    static void soak(StandRuntime rt, class_1309 e, int ticks) {
        // The user is never marked damp by their own stand.
        if (e == null || e == rt.p) {
            return;
        }
        State s = (State) rt.st();
        int until = rt.now() + ticks;
        Integer cur = s.damp.get(e);
        // Keeps the later expiry, so a short soak never cuts an existing longer one.
        if (cur == null || cur < until) {
            s.damp.put(e, until);
        }
        Tags.show(e, "aq_damp", "DAMP", 0xFF7CC8FF, 15);
    }

    // =======================================================================
    // INSIDE
    // =======================================================================

    static boolean enter(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        if (inside(rt) || e == null || !e.method_5805()) {
            return false;
        }
        Hit h = Hit.of(rt.p, e, 0).stun(6).flags(160);
        h.origin = e.method_19538().method_1019(e.method_5720());
        // Entry fails if the zero-damage contact hit is refused or perfectly guarded; state is
        // only changed after it lands.
        if (!Combat.hit(h) || h.perfectGuarded) {
            return false;
        }
        s.host = e;
        // Entries with no current slot, such as the rain drip, attribute the inner hits to
        // Ultimate.
        s.entrySlot = rt.curSlot != null ? rt.curSlot : Slot.ULTIMATE;
        s.hostUntil = rt.now() + INSIDE_TICKS;
        s.breath = 0;
        s.churns = 0;
        s.possessUntil = 0;
        rt.addResource(12);
        rt.soundAt(e.method_19538(), class_3417.field_20613, 1.2f, 0.7f);
        rt.level().method_14199(class_2398.field_11202, e.method_23317(), e.method_23318() + 0.2,
                e.method_23321(), 20, 0.4, 0.1, 0.4, 0.1);
        if (!s.told) {
            BatchCUtil.tell(e, "Aqua Necklace slid down your throat! Crouch to hold your breath and spit it out");
            s.told = true;
        } else {
            BatchCUtil.tell(e, "It's inside you again - crouch!");
        }
        insideLabels(rt);
        return true;
    }

    static void insideLabels(StandRuntime rt) {
        State s = (State) rt.st();
        if (!inside(rt)) {
            return;
        }
        // Rounds up to whole seconds: 21 ticks left shows 2s, 20 shows 1s, 0 shows 0s.
        int left = Math.max(0, (s.hostUntil - rt.now() + 19) / 20);
        Tags.show(s.host, "aq_in", "AQUA NECKLACE INSIDE " + left + "s", 0xFF7CC8FF, 15);
        if (s.breath > 0) {
            int need = raining(rt) ? BREATH_RAIN : BREATH;
            Tags.show(s.host, "aq_breath", "HOLDING BREATH " +
                    Math.min(100, s.breath * 100 / need) + "%", 0xFFF0F0F0, 15);
        } else {
            Tags.clear(s.host, "aq_breath");
        }
        if (rt.now() < s.possessUntil) {
            Tags.show(s.host, "aq_pos", "POSSESSED", 0xFFFF5A5A, 15);
        } else {
            Tags.clear(s.host, "aq_pos");
        }
    }

    static void leave(StandRuntime rt, boolean caught, String why) {
        State s = (State) rt.st();
        class_1309 h = s.host;
        // Host and timers are cleared before the null check so repeated leave calls are harmless
        // and an already-gone host still resets state.
        s.host = null;
        s.hostUntil = 0;
        s.breath = 0;
        if (h == null) {
            return;
        }
        // release our puppet hold on the former host
        Status st = Status.peek(h);
        // Only ends a puppet hold this user placed; a hold from another source on the same host is
        // left alone.
        if (st != null && st.puppetBy == rt.p) {
            // Math.min so an already-shorter hold is not lengthened.
            st.puppetUntil = Math.min(st.puppetUntil, rt.now());
        }
        s.possessUntil = 0;
        if (h instanceof class_3222 sp) {
            // Restores a full air bar to a player host, undoing the shrinking done in hostTick.
            sp.method_5855(sp.method_5748());
        }
        Tags.clear(h, "aq_in");
        Tags.clear(h, "aq_breath");
        Tags.clear(h, "aq_pos");
        class_243 out = h.method_19538().method_1019(
                h.method_5720().method_18805(1, 0, 1).method_1029().method_1021(0.8));
        rt.level().method_14199(class_2398.field_11202, out.field_1352, h.method_23318() + 0.3,
                out.field_1350, 25, 0.3, 0.2, 0.3, 0.2);
        rt.soundAt(h.method_19538(), caught ? class_3417.field_14810 : class_3417.field_14834,
                1f, caught ? 1.4f : 1.0f);
        if (why != null) {
            BatchCUtil.tell(h, why);
        }
        if (caught) {
            Tags.show(h, "aq_out", "SPAT IT OUT!", 0xFF7CFF7C, 30);
            // spitting it out hits the user
            Hit back = Hit.of(h, rt.p, 1.5f).stun(8).flags(144);
            back.origin = rt.p.method_19538();
            Combat.hit(back);
            for (Slot sl : new Slot[]{Slot.SIGNATURE, Slot.SPECIAL_1}) {
                // Raises Signature and Special 1 cooldowns to at least 100 ticks after being
                // caught, never shortening a longer one.
                if (rt.cooldownLeft(sl) < 100) {
                    rt.setCooldown(sl, 100);
                }
            }
            rt.deny("Aqua Necklace was caught!");
        }
    }

    // =======================================================================
    // field: taint puddles
    // =======================================================================

    static void addVent(StandRuntime rt, class_243 at) {
        State s = (State) rt.st();
        // Oldest vent is evicted first, keeping at most MAX_VENTS alive.
        while (s.vents.size() >= MAX_VENTS) {
            removeVent(s.vents.remove(0));
        }
        // Arms 15 ticks after placing and lasts 400 ticks; nextPuff starts at the arming time.
        Vent v = new Vent(at, rt.now() + 15, rt.now() + 400);
        class_8113 d = SceneDressing.block(rt.level(), class_2246.field_10271.method_9564(),
                at.method_1031(-0.6, 0.01, -0.6), 1.2f, 0.02f, 1.2f, 0f);
        if (d != null) {
            v.puddle.add(d);
        }
        s.vents.add(v);
        rt.soundAt(at, class_3417.field_14834, 0.8f, 1.3f);
        rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.1,
                at.field_1350, 12, 0.4, 0.05, 0.4, 0.05);
    }

    static void removeVent(Vent v) {
        SceneDressing.remove(v.puddle);
    }

    static boolean enemyNear(StandRuntime rt, class_243 at, double r) {
        return !rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(r),
                e -> Hitbox.valid(rt.p, e)).isEmpty();
    }

    static class_243 floorAt(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    // =======================================================================
    // RAIN - client-side weather packets: nearby players are shown rain,
    // and the real weather is restored when it ends.
    // =======================================================================

    static void setRain(StandRuntime rt, class_3222 p, boolean on) {
        class_3218 level = rt.level();
        if (on) {
            p.field_13987.method_14364(new class_2668(class_2668.field_25646, 0));
            p.field_13987.method_14364(new class_2668(class_2668.field_25652, 1));
            p.field_13987.method_14364(new class_2668(class_2668.field_25653, 0.5f));
        } else {
            // A real storm is left on the client; only a clear world gets the rain-stop event.
            // Rain and thunder levels are reset to the world's current values.
            if (!level.method_8419()) {
                p.field_13987.method_14364(new class_2668(class_2668.field_25647, 0));
            }
            p.field_13987.method_14364(new class_2668(class_2668.field_25652, level.method_8430(1)));
            p.field_13987.method_14364(new class_2668(class_2668.field_25653, level.method_8478(1)));
        }
    }

    static void stopRain(StandRuntime rt) {
        State s = (State) rt.st();
        for (class_3222 p : s.rainViewers) {
            // Players who left or have no connection are skipped, but the set is cleared either
            // way.
            if (!p.method_31481() && p.field_13987 != null) {
                setRain(rt, p, false);
            }
        }
        s.rainViewers.clear();
        s.rainUntil = 0;
        if (s.dripOn != null) {
            Tags.clear(s.dripOn, "aq_drip");
        }
        s.dripOn = null;
    }

    // =======================================================================
    // hooks
    // =======================================================================

    @Override
    public int hudFlags(StandRuntime rt) {
        return (inside(rt) ? 1 : 0) | (raining(rt) ? 2 : 0);
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        return inside(rt) ? (int) Math.ceil((s.hostUntil - rt.now()) / 20.0) : 0;
    }

    /** different model variant while inside someone */
    @Override
    public int variant(StandRuntime rt) {
        return inside(rt) ? 8 : 0;
    }

    /** Exposed while inside a host that is more than 6 blocks from the user. */
    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        return inside(rt) && s.host.method_5739(rt.p) > 6;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits flagged 4096 or 64 (such as the inner damage tick, flags 4240) do not soak or pay
        // Humidity.
        if (hit.has(4096) || hit.has(64) || hit.target == null) {
            return;
        }
        // lashes soak the target, and pay Humidity if it was already damp
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab) {
            if (damp(rt, hit.target)) {
                rt.addResource(3);
            }
            soak(rt, hit.target, 60);
        }
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        // One hit of GRIP (4) damage or more on the user pushes the stand out of the host,
        // uncaught.
        if (amount >= GRIP && inside(rt)) {
            leave(rt, false, "Aqua Necklace lost its grip and slid out");
        }
    }

    /** Liquid Body: the first qualifying hit in the window deals half damage,
     * soaks a close attacker and slides the user back. */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Only the first qualifying hit in the window is halved; shieldUntil is zeroed so a second
        // hit is taken in full.
        if (rt.action instanceof LiquidBody && rt.now() < s.shieldUntil && hit.attacker != null &&
                !hit.has(64) && !hit.has(32) && !hit.has(4096)) {
            // Setting the flag ends LiquidBody's tick early and skips the whiff recovery.
            ActionData.of(rt).flag = true;
            s.shieldUntil = 0;
            hit.damage *= 0.5f;
            if (hit.attacker.method_5739(rt.p) < 4.5) {
                soak(rt, hit.attacker, 100);
            }
            // slide back away from the attacker if the ground there is safe
            class_243 away = rt.p.method_19538().method_1020(hit.attacker.method_19538())
                    .method_18805(1, 0, 1);
            // Slides back only if there is a real horizontal direction and the spot 1.5 blocks
            // back is safe to stand on.
            if (away.method_1027() > 1e-4 && BatchCUtil.safeStand(rt.level(),
                    rt.p.method_19538().method_1019(away.method_1029().method_1021(1.5)))) {
                class_243 v = away.method_1029().method_1021(0.55);
                rt.velocity(new class_243(v.field_1352, 0.15, v.field_1350));
            }
            rt.level().method_14199(class_2398.field_11202, rt.p.method_23317(), rt.p.method_23318() + 0.2,
                    rt.p.method_23321(), 25, 0.5, 0.1, 0.5, 0.15);
            rt.sound(class_3417.field_14810, 1, 1.3f);
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        leave(rt, false, "Aqua Necklace slid back out");
        stopRain(rt);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        leave(rt, false, null);
        for (Vent v : s.vents) {
            removeVent(v);
        }
        s.vents.clear();
        s.trail.clear();
        s.bottle = null;
        stopRain(rt);
        for (class_1309 e : s.damp.keySet()) {
            Tags.clear(e, "aq_damp");
        }
        s.damp.clear();
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Humidity regen per tick: faster when in water or rain, and while inside someone
        float regen = 0.05f;
        if (rt.p.method_5721() || raining(rt)) regen += 0.1f;
        if (inside(rt)) regen += 0.1f;
        rt.addResource(regen);

        // expire damp marks
        Iterator<Map.Entry<class_1309, Integer>> it = s.damp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            if (!e.method_5805() || e.method_31481() || en.getValue() <= now) {
                Tags.clear(e, "aq_damp");
                it.remove();
                continue;
            }
            if (now % 10 == 0) {
                Tags.show(e, "aq_damp", "DAMP", 0xFF7CC8FF, 15);
            }
            if (now % 6 == 0) {
                level.method_14199(class_2398.field_11232, e.method_23317(),
                        e.method_23318() + 0.9, e.method_23321(), 2, 0.25, 0.3, 0.25, 0);
            }
        }

        if (s.host != null) {
            hostTick(rt, s);
        }

        // taint puddles: arm, hiss, then puff; puffs come twice as often in rain
        int period = raining(rt) ? 20 : 40;
        // Iterates a copy because puff can call enter, and a later addVent can evict vents from
        // s.vents mid-loop; the contains check skips any vent removed that way.
        for (Vent v : new ArrayList<>(s.vents)) {
            if (!s.vents.contains(v)) {
                continue;
            }
            if (now >= v.until) {
                removeVent(v);
                s.vents.remove(v);
                continue;
            }
            if (now < v.armedAt) {
                if (now % 3 == 0) {
                    level.method_14199(class_2398.field_11202, v.pos.field_1352, v.pos.field_1351 + 0.1,
                            v.pos.field_1350, 2, 0.3, 0.02, 0.3, 0);
                }
                continue;
            }
            if (now % 12 == 0) {
                level.method_14199(class_2398.field_11232, v.pos.field_1352, v.pos.field_1351 + 0.4,
                        v.pos.field_1350, 1, 0.3, 0.1, 0.3, 0);
            }
            // With the stand not active the vent neither hisses nor puffs, and a pending hiss is
            // cancelled.
            if (!rt.standActive()) {
                v.hissAt = -1;
                continue;
            }
            // A puff needs a foe within PUFF_TRIGGER of the puddle centre raised half a block, and
            // the cooldown since the last puff to be over.
            if (v.hissAt < 0 && now >= v.nextPuff && enemyNear(rt, v.pos.method_1031(0, 0.5, 0), PUFF_TRIGGER)) {
                v.hissAt = now + HISS;
                rt.soundAt(v.pos, class_3417.field_15102, 0.7f, 1.6f);
            }
            if (v.hissAt >= 0) {
                if (now % 2 == 0) {
                    level.method_14199(MIST, v.pos.field_1352, v.pos.field_1351 + 0.3, v.pos.field_1350,
                            3, 0.3, 0.1, 0.3, 0);
                }
                if (now >= v.hissAt) {
                    v.hissAt = -1;
                    // Period is read when the puff fires, so rain at that moment sets the 20-tick
                    // gap, otherwise 40.
                    v.nextPuff = now + period;
                    // The vent puff runs outside any move, so the running runtime and current slot
                    // are swapped to this stand and Signature for the duration; hits and cooldowns
                    // made by puff then attribute to Signature. The finally block restores both
                    // even if puff throws, so a later tick never sees a stale runtime.
                    StandRuntime before = StandRuntime.running;
                    Slot beforeSlot = rt.curSlot;
                    StandRuntime.running = rt;
                    rt.curSlot = Slot.SIGNATURE;
                    try {
                        puff(rt, s, v.pos);
                    } finally {
                        rt.curSlot = beforeSlot;
                        StandRuntime.running = before;
                    }
                }
            }
        }

        // the slide trail wets everything crossing it
        s.trail.removeIf(tr -> now >= tr.until);
        for (Trail tr : s.trail) {
            if (now % 8 == 0) {
                level.method_14199(class_2398.field_11202, tr.pos.field_1352, tr.pos.field_1351 + 0.05,
                        tr.pos.field_1350, 1, 0.2, 0, 0.2, 0);
            }
            for (class_1309 e : level.method_8390(class_1309.class,
                    new class_238(tr.pos, tr.pos).method_1009(0.9, 1, 0.9), e -> Hitbox.valid(rt.p, e))) {
                soak(rt, e, 60);
            }
        }

        // spiked bottle arc
        if (s.bottle != null) {
            bottleTick(rt, s);
        }

        // rainy day upkeep
        if (s.rainUntil != 0) {
            rainTick(rt, s);
        }
    }

    private static void puff(StandRuntime rt, State s, class_243 at) {
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11204, at.field_1352, at.field_1351 + 0.8, at.field_1350,
                30, 1.0, 0.6, 1.0, 0.02);
        level.method_14199(MIST, at.field_1352, at.field_1351 + 1.0, at.field_1350, 20, 1.2, 0.7, 1.2, 0);
        rt.soundAt(at, class_3417.field_15102, 1f, 0.8f);
        for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 1, 0), PUFF_RADIUS)) {
            soak(rt, e, 80);
            // get inside anyone not holding their breath; spit at anyone else except the current host
            if (!holdingBreath(e) && !inside(rt) && enter(rt, e) || inside(rt) && s.host == e) {
                continue;
            }
            Hit h = Hit.of(rt.p, e, SPIT_DMG).stun(6).flags(130)
                    .slot(Slot.SIGNATURE);
            h.origin = at.method_1031(0, 0.3, 0);
            Combat.hit(h);
        }
    }

    private static void hostTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_1309 h = s.host;
        // Leaving when the host dies, is removed or changes world runs before any use of the host
        // below.
        if (!h.method_5805() || h.method_31481() || h.method_37908() != rt.p.method_37908()) {
            leave(rt, false, null);
            return;
        }
        if (now >= s.hostUntil) {
            leave(rt, false, "Aqua Necklace drained out of you");
            return;
        }
        if (h.method_5739(rt.p) > LEASH) {
            leave(rt, false, "Out of Aqua Necklace's range - it slid out");
            return;
        }
        // boiled out
        Status hst = Status.of(h);
        // Fire or an active burn status both count as caught, so the user takes the spit-out
        // penalties.
        if (h.method_5809() || now < hst.burnUntil) {
            leave(rt, true, "The heat boiled Aqua Necklace out!");
            return;
        }
        if (holdingBreath(h)) {
            s.breath++;
        } else {
            // Breath drains one per tick when released, so brief crouches still add up but slowly
            // fade.
            s.breath = Math.max(0, s.breath - 1);
        }
        // Needs BREATH (24) ticks held, or BREATH_RAIN (40) while raining.
        if (s.breath >= (raining(rt) ? BREATH_RAIN : BREATH)) {
            leave(rt, true, "You held your breath and spat it out!");
            return;
        }
        // a small hit from within every second
        if ((s.hostUntil - now) % 20 == 0) {
            Hit dot = Hit.of(rt.p, h, 0.5f).flags(4240).slot(s.entrySlot);
            dot.origin = h.method_19538();
            Combat.hit(dot);
        }
        // Possess: walk the host toward where we aim, never onto unsafe ground
        if (now < s.possessUntil) {
            // If the puppet hold has lapsed or been taken by someone else, Possess ends here too.
            if (hst.puppetBy == rt.p && hst.puppeted(now)) {
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 16, rt.p);
                class_243 aim = r.method_17784();
                class_243 d = aim.method_1020(h.method_19538()).method_18805(1, 0, 1);
                // Moves less than 0.5 blocks horizontally (0.25 squared) keep the host still;
                // otherwise the target is 1.2 blocks toward the aim.
                class_243 step = d.method_1027() > 0.25 ? h.method_19538().method_1019(
                        d.method_1029().method_1021(1.2)) : h.method_19538();
                hst.puppetTarget = BatchCUtil.safeStand(rt.level(), step) ? step : h.method_19538();
            } else {
                s.possessUntil = 0;
            }
        }
        // the host's air bar shrinks with the time left inside
        if (h instanceof class_3222 sp) {
            int max = sp.method_5748();
            // Air scales with the fraction of the stay left, floored at 1 so the host is never
            // driven to zero air by this. Example: max 300, 80 of 160 ticks left gives 150.
            sp.method_5855(Math.max(1, (int) (max * (s.hostUntil - now) / (float) INSIDE_TICKS)));
        }
        if (now % 10 == 0) {
            insideLabels(rt);
        }
        if (now % 5 == 0) {
            rt.level().method_14199(class_2398.field_11232, h.method_23317(), h.method_23318() + 0.3,
                    h.method_23321(), 2, 0.2, 0.1, 0.2, 0);
        }
        if (now % 25 == 0) {
            rt.soundAt(h.method_19538(), class_3417.field_14818, 0.4f, 0.6f);
        }
    }

    // =======================================================================
    // SPIKED BOTTLE
    // =======================================================================

    private static void bottleTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        class_243 prev = s.bottle;
        class_243 next = prev.method_1019(s.bottleVel);
        // Gravity of 0.05 per tick is applied after this tick's step, so the first step uses the
        // throw velocity unchanged.
        s.bottleVel = s.bottleVel.method_1031(0, -0.05, 0);
        s.bottleAge++;
        level.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8574)),
                next.field_1352, next.field_1351, next.field_1350, 1, 0.02, 0.02, 0.02, 0);
        level.method_14199(class_2398.field_11232, next.field_1352, next.field_1351, next.field_1350,
                1, 0.05, 0.05, 0.05, 0);
        // shatter on a body or on a block; after two seconds in the air it is dropped
        for (class_1309 e : Hitbox.sphere(level, rt.p, next, 0.9)) {
            shatter(rt, s, next, e);
            return;
        }
        class_3965 r = Hitbox.blockRay(level, prev, next.method_1020(prev), prev.method_1022(next), rt.p);
        if (r.method_17783() != class_239.class_240.field_1333) {
            shatter(rt, s, r.method_17784(), null);
            return;
        }
        s.bottle = next;
        // The bottle is dropped silently after more than 40 ticks without landing.
        if (s.bottleAge > 40) {
            s.bottle = null;
        }
    }

    private static void shatter(StandRuntime rt, State s, class_243 at, class_1309 direct) {
        s.bottle = null;
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.2, at.field_1350,
                40, 1, 0.3, 1, 0.2);
        level.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8469)),
                at.field_1352, at.field_1351 + 0.2, at.field_1350, 8, 0.2, 0.2, 0.2, 0.1);
        rt.soundAt(at, class_3417.field_14839, 1f, 1f);
        if (direct != null) {
            Hit h = Hit.of(rt.p, direct, 1.5f).stun(6).push(0.3).flags(2)
                    .slot(Slot.SPECIAL_2);
            h.origin = at;
            Combat.hit(h);
        }
        for (class_1309 e : Hitbox.sphere(level, rt.p, at, 2.5)) {
            soak(rt, e, 100);
        }
        // the spilt drink becomes a tainted puddle - unless it landed next to a foe
        class_243 floor = floorAt(rt, at);
        // No puddle forms within 2.5 of a foe, the same rule Taint uses.
        if (!enemyNear(rt, floor, 2.5)) {
            addVent(rt, floor);
        }
    }

    // =======================================================================
    // RAINY DAY
    // =======================================================================

    private static void rainTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        if (now >= s.rainUntil) {
            stopRain(rt);
            rt.sound(class_3417.field_14946, 0.6f, 1.4f);
            return;
        }
        if (now % 10 == 0) {
            Tags.show(rt.p, "aq_rain", "RAINY DAY " + Math.max(0, (s.rainUntil - now + 19) / 20) + "s",
                    0xFF7CC8FF, 15);
        }
        // rain particles over anyone under open sky
        if (now % 4 == 0) {
            for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 24)) {
                if (!e.method_37908().method_8311(class_2338.method_49638(e.method_33571()))) {
                    continue;
                }
                level.method_14199(class_2398.field_18306, e.method_23317(), e.method_23318() + 3,
                        e.method_23321(), 4, 1.2, 0.5, 1.2, 0);
            }
        }
        // a raindrop goes for the nearest damp foe
        if (s.dripOn != null) {
            class_1309 d = s.dripOn;
            // A pending drop is cancelled if the foe dies or is more than 20 blocks off.
            if (!d.method_5805() || d.method_5739(rt.p) > 20) {
                Tags.clear(d, "aq_drip");
                s.dripOn = null;
            } else if (now >= s.dripAt) {
                Tags.clear(d, "aq_drip");
                s.dripOn = null;
                // When the drop lands, breath holding or already being inside turns it into a
                // harmless splash.
                if (holdingBreath(d) || inside(rt)) {
                    rt.soundAt(d.method_19538(), class_3417.field_14737, 0.6f, 1.6f);
                } else {
                    enter(rt, d);
                }
            }
        } else if (now >= s.nextDrip && !inside(rt)) {
            s.nextDrip = now + 30;
            class_1309 best = null;
            // 256 is the squared distance bound, matching the 16-block search.
            double bd = 256;
            for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 16)) {
                if (!damp(rt, e)) {
                    continue;
                }
                double dd = e.method_5858(rt.p);
                if (dd < bd) {
                    bd = dd;
                    best = e;
                }
            }
            if (best != null) {
                s.dripOn = best;
                s.dripAt = now + 12;
                Tags.show(best, "aq_drip", "RAIN IN YOUR MOUTH - CROUCH!", 0xFFFF5A5A, 14);
                rt.soundAt(best.method_19538(), class_3417.field_28035, 1.5f, 0.8f);
            }
        }
    }

    // === moves ==========================================================

    // -- Pressure Jet: a water jet; inside a host it becomes Churn
    static final class PressureJet extends Move {
        PressureJet() {
            super("Pressure Jet", 65);
            stamina = 8;
            info = "7-tick windup, 8-block water jet: 3.5 dmg, 12 stun, soaks 5 s. " +
                    "Inside someone: Churn (25 Humidity): 6 ticks later, 3.5 unblockable + 12 stun from " +
                    "within (a blow on you doesn't stop it; you're free after 4 ticks), " +
                    "3 per entry (4 in rain, every 2.25 s)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (!inside(rt)) {
                return true;
            }
            State s = (State) rt.st();
            // The churn cap is checked at start against the current weather, so churns used before
            // rain still count toward the rain limit.
            int max = raining(rt) ? CHURNS_RAIN : CHURNS;
            if (s.churns >= max || rt.resource < 25) {
                rt.deny(s.churns >= max ? "It can only churn " + max + " times per entry" :
                        "Churn needs 25 Humidity");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The flag records whether this use is Churn; tick reads it to choose the short 4-tick
            // Churn action over the jet.
            d.flag = inside(rt);
            if (d.flag) {
                State s = (State) rt.st();
                rt.spendResource(25);
                s.churns++;
                if (raining(rt)) {
                    rt.setCooldown(Slot.HEAVY, RAIN_CHURN_CD);
                }
                rt.anim(7);
                Tags.show(s.host, "aq_churn", "CHURNING!", 0xFFFF5A5A, 10);
                rt.soundAt(s.host.method_19538(), class_3417.field_14818, 1f, 0.5f);
                // The host is captured so the delayed hit is skipped if the stand has left or
                // moved to someone else by then.
                class_1309 host = s.host;
                rt.schedule(CHURN_DELAY, () -> {
                    State st = (State) rt.st();
                    if (!inside(rt) || st.host != host) {
                        return;
                    }
                    Hit h = Hit.of(rt.p, host, CHURN_DMG).stun(12)
                            .flags(16).slot(Slot.HEAVY);
                    h.origin = host.method_19538();
                    Combat.hit(h);
                    rt.level().method_14199(class_2398.field_11202, host.method_23317(),
                            host.method_23318() + 0.3, host.method_23321(), 20, 0.3, 0.1, 0.3, 0.2);
                    rt.soundAt(host.method_19538(), class_3417.field_14810, 1.2f, 0.6f);
                });
                return true;
            }
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_15126, 1, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag) {
                return t < 4;
            }
            if (t == 7) {
                rt.anim(4);
                class_243 from = rt.origin();
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 8, rt.p);
                // The jet stops at the first block within 8; the line and hit search use that
                // shorter reach.
                double reach = wall != null ? from.method_1022(wall) : 8;
                LineEntity l = Shots.line(rt, 4, WATER);
                l.startAt(rt.p, 1.3f).endAt(from.method_1019(rt.look().method_1021(reach)));
                l.life = 6;
                Shots.addLine(rt, l);
                rt.sound(class_3417.field_14810, 1.2f, 1.6f);
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), reach, 0.6);
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(1.0).flags(2);
                    h.pushDir = rt.look();
                    if (Combat.hit(h)) {
                        soak(rt, e, 100);
                        rt.level().method_14199(class_2398.field_11202, e.method_23317(),
                                e.method_23318() + 1, e.method_23321(), 25, 0.4, 0.4, 0.4, 0.2);
                    }
                } else {
                    // A missed jet costs 10 recovery ticks.
                    rt.recover(10);
                }
            }
            return t < 14;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Churn" : name;
        }
    }

    // -- Taint: plant a puddle that puffs vapour at foes
    static final class Taint extends Move {
        Taint() {
            super("Taint", 100);
            resourceCost = 15;
            stamina = 6;
            info = "15 Humidity: taint a puddle where you look (12 blocks; up to 2, 20 s; arms in " +
                    "0.75 s, not within 2.5 of a foe). When a foe comes within 3.5 it hisses for 8 " +
                    "ticks, then puffs vapour (at most every 2 s, 1 s in rain): soaks anyone " +
                    "within 3 and, if they aren't holding their breath (crouching), Aqua Necklace " +
                    "gets inside them. Anyone it can't get into is spat at: 1 dmg, 6 stun";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) {
                rt.deny("Taint needs 15 Humidity");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 12, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333 ?
                    rt.p.method_19538().method_1019(rt.flatLook().method_1021(5)) : r.method_17784();
            at = floorAt(rt, at);
            rt.anim(7);
            // Placing within 2.5 of a foe is refused with a short cooldown and recovery, and
            // Humidity is not spent.
            if (enemyNear(rt, at, 2.5)) {
                rt.deny("Too close to a foe - taint the ground ahead of them");
                rt.setCooldown(Slot.SIGNATURE, 10);
                rt.recover(6);
                return false;
            }
            rt.spendResource(15);
            addVent(rt, at);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }
    }

    // -- Down the Hatch: a stream at the aimed foe; gets inside if they're damp and not holding their breath
    static final class DownTheHatch extends Move {
        DownTheHatch() {
            super("Down the Hatch", 140);
            stamina = 8;
            info = "8-tick windup, a visible stream (12 blocks, 16 in rain) at the foe you aim at. " +
                    "Soaked and not holding their breath: Aqua Necklace gets inside (8 s, 20-block " +
                    "range). Dry: a splash instead (1 dmg, soaks 4 s). Holding their breath: only soaked 4 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(11);
            rt.windup(8);
            rt.sound(class_3417.field_15126, 1, 1.4f);
            LineEntity l = Shots.line(rt, 4, WATER);
            l.startAt(rt.p, 1.3f).endAt(rt.origin().method_1019(rt.look().method_1021(0.5)));
            l.life = 14;
            Shots.addLine(rt, l);
            d.obj = l;
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            double range = raining(rt) ? 16 : 12;
            // The stream line may have been removed early; then only targeting continues.
            LineEntity l = d.obj instanceof LineEntity le && !le.method_31481() ? le : null;
            if (t <= 8 && l != null) {
                l.endAt(rt.origin().method_1019(rt.look().method_1021(range * t / 8.0)));
            }
            if (t == 8) {
                class_1309 e = BatchCUtil.findTarget(rt, range, 20);
                if (e == null) {
                    rt.recover(10);
                    return t < 12;
                }
                if (l != null) {
                    l.endAt(e, e.method_5751() * 0.9f);
                }
                rt.level().method_14199(class_2398.field_11202, e.method_23317(), e.method_23318() + 0.3,
                        e.method_23321(), 20, 0.3, 0.1, 0.3, 0.2);
                if (holdingBreath(e)) {
                    // holding their breath keeps it out: only soaked
                    Tags.show(e, "aq_shut", "MOUTH SHUT", 0xFF7CFF7C, 20);
                    soak(rt, e, 80);
                    rt.recover(8);
                } else if (damp(rt, e) && !inside(rt)) {
                    enter(rt, e);
                } else {
                    Hit h = Hit.of(rt.p, e, 1.0f).stun(6).flags(2);
                    Combat.hit(h);
                    soak(rt, e, 80);
                }
            }
            return t < 12;
        }
    }

    // -- Spiked Bottle: a lobbed bottle; inside a host it becomes Possess
    static final class SpikedBottle extends Move {
        SpikedBottle() {
            super("Spiked Bottle", 140);
            resourceCost = 20;
            stamina = 6;
            info = "20 Humidity: lob a bottle (~12 blocks). It shatters: 1.5 dmg on a direct hit, " +
                    "soaks everyone within 2.5 for 5 s, and the spilt drink becomes a tainted " +
                    "puddle. Inside someone: Possess (35): walk their body toward where you aim " +
                    "for up to 2 s (seal budget; never off a ledge)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            float need = inside(rt) ? 35 : 20;
            if (rt.resource < need) {
                rt.deny((inside(rt) ? "Possess" : "Spiked Bottle") + " needs " + (int) need + " Humidity");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            d.flag = inside(rt);
            if (d.flag) {
                Status hst = Status.of(s.host);
                // Possess lasts whatever seal budget the host has left, capped at 40 ticks; zero
                // means refused.
                int dur = hst.sealTicks(rt.now(), 40);
                if (dur > 0) {
                    rt.spendResource(35);
                    hst.puppetBy = rt.p;
                    hst.puppetUntil = rt.now() + dur;
                    hst.puppetTarget = s.host.method_19538();
                    s.possessUntil = rt.now() + dur;
                    BatchCUtil.tell(s.host, "Aqua Necklace is moving your body! (Resolve Burst / crouch)");
                    rt.soundAt(s.host.method_19538(), class_3417.field_20613, 1f, 0.4f);
                } else {
                    rt.deny("They've been controlled too much lately");
                    rt.setCooldown(Slot.SPECIAL_2, 20);
                }
                insideLabels(rt);
                rt.anim(7);
                // Returns false so Possess does not run a lasting action; Humidity is only spent
                // when it succeeds.
                return false;
            }
            rt.spendResource(20);
            rt.anim(8);
            rt.windup(6);
            rt.sound(class_3417.field_14779, 1, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                State s = (State) rt.st();
                class_243 dir = rt.look();
                s.bottle = rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.8))
                        .method_1031(0, -0.3, 0);
                s.bottleVel = dir.method_1021(0.9).method_1031(0, 0.2, 0);
                s.bottleAge = 0;
                rt.sound(class_3417.field_14910, 1, 0.8f);
            }
            return t < 10;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Possess" : name;
        }
    }

    // -- Liquid Body: a short window that halves one incoming hit
    static final class LiquidBody extends Move {
        LiquidBody() {
            super("Liquid Body", 120);
            info = "10-tick window: a hit (not binds or ultimates) deals half; a close attacker is " +
                    "soaked 5 s and you slide back. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).shieldUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15126, 0.8f, 1.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t % 3 == 0 && t <= 10) {
                class_243 c = rt.p.method_19538();
                rt.level().method_14199(class_2398.field_11202, c.field_1352, c.field_1351 + 0.1,
                        c.field_1350, 4, 0.5, 0.05, 0.5, 0);
            }
            // Whiff recovery applies only if the window passed without the shield triggering.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Ends after tick 10, or at once once a hit has been absorbed.
            return t <= 10 && !d.flag;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).shieldUntil = 0;
        }
    }

    // -- Slip Away: a slide that leaves a soaking trail
    static final class SlipAway extends Move {
        SlipAway() {
            super("Slip Away", 70);
            stamina = 8;
            info = "5-block slide along your look; leaves a wet trail for 3 s that soaks anyone " +
                    "who crosses it";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.motion(1, class_243.field_1353, 0.9, 6);
            rt.anim(20);
            rt.sound(class_3417.field_14810, 0.6f, 1.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            class_243 at = rt.p.method_19538();
            s.trail.add(new Trail(at, rt.now() + 60));
            // Keeps at most 24 trail points, dropping the oldest.
            while (s.trail.size() > 24) {
                s.trail.remove(0);
            }
            rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.05,
                    at.field_1350, 3, 0.2, 0, 0.2, 0);
            return t < 6;
        }
    }

    // -- Rainy Day: a telegraphed storm around the user for 10 seconds
    static final class RainyDay extends Move {
        RainyDay() {
            super("Rainy Day", 800);
            resourceCost = 50;
            info = "50 Humidity, 16-tick telegraph (thunder): it rains for 10 s around you (24 " +
                    "blocks). Foes in the open are soaked; tainted puddles can puff twice as often; " +
                    "every 1.5 s a raindrop goes for the nearest soaked foe - 12 ticks to crouch " +
                    "or Aqua Necklace is inside. Breath takes 2 s to hold; Churn x4 (every 2.25 s); " +
                    "Down the Hatch reaches 16";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) {
                rt.deny("Rainy Day needs 50 Humidity");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(50);
            rt.anim(7);
            rt.windup(16);
            rt.sound(class_3417.field_14865, 0.6f, 0.6f);
            Tags.show(rt.p, "aq_rain", "STORM CLOUDS GATHER", 0xFF7CC8FF, 20);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t < 16 && t % 2 == 0) {
                // storm clouds gather overhead (particles only)
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 6; i++) {
                    double a = rt.level().field_9229.method_43058() * Math.PI * 2;
                    double r = 4 + rt.level().field_9229.method_43058() * 10;
                    rt.level().method_14199(class_2398.field_11204, c.field_1352 + Math.cos(a) * r,
                            c.field_1351 + 7, c.field_1350 + Math.sin(a) * r, 2, 0.6, 0.2, 0.6, 0);
                }
            }
            if (t == 16) {
                State s = (State) rt.st();
                // Clears any earlier rain and its viewers before starting a new one, so no player
                // is left in a stale view.
                stopRain(rt);
                s.rainUntil = rt.now() + 200;
                s.nextDrip = rt.now() + 10;
                for (class_3222 p : rt.level().method_18456()) {
                    // Only players within 40 blocks at the start are shown rain; later arrivals
                    // are not added.
                    if (p.method_5739(rt.p) > 40) {
                        continue;
                    }
                    if (p.field_13987 != null) {
                        setRain(rt, p, true);
                        s.rainViewers.add(p);
                    }
                }
                rt.sound(class_3417.field_14865, 1.2f, 0.8f);
                rt.sound(class_3417.field_14946, 1.5f, 1.0f);
                // soak everyone under open sky
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 24)) {
                    if (e.method_37908().method_8311(class_2338.method_49638(e.method_33571()))) {
                        soak(rt, e, 40);
                    }
                }
                return false;
            }
            return true;
        }
    }

    // =======================================================================
    // the brain: soak, taint, get inside, then churn and possess from within
    // =======================================================================

    @Override
    public Playbook playbook() {
        return new Playbook("Soak them first (lashes, Pressure Jet, spiked bottles), " +
                "taint the ground on their way in, then Down the Hatch a damp mouth; once " +
                "inside, hang 4-6 blocks off (not exposed, not in reach), Churn twice and " +
                "Possess anyone who rushes us; Liquid Body real hits, and call the Rainy Day " +
                "when they're out in the open")
                .range(5).keepAway(3).mobility(0.65f)
                // lash anyone who isn't our host
                .opt(Opt.tap(Slot.JAB).range(0, 3.6).weight(2).when(c -> !inHost(c)))
                // mid-range jet: soak a dry target, or punish a stunned or busy one
                .opt(Opt.tap(Slot.HEAVY).range(2, 8).weight(4)
                        .when(c -> !inside(c.rt) && (!wet(c) || c.targetStunned() || c.targetBusy())))
                // churn while inside the target
                .opt(Opt.tap(Slot.HEAVY).range(0, 21).noLos().weight(9).spend()
                        .when(c -> { State s = (State) c.st(); return inHost(c) && c.meter() >= 25 &&
                                s.churns < (raining(c.rt) ? CHURNS_RAIN : CHURNS); }))
                // Down the Hatch only on a damp target; longer reach in rain
                .opt(Opt.tap(Slot.SPECIAL_1).range(1.5, 11.5).weight(8)
                        .when(c -> !inside(c.rt) && wet(c)))
                .opt(Opt.tap(Slot.SPECIAL_1).range(1.5, 15.5).weight(8)
                        .when(c -> !inside(c.rt) && wet(c) && raining(c.rt)))
                // bottle a dry target from range
                .opt(Opt.tap(Slot.SPECIAL_2).range(4, 13).lead(0.9).weight(3).keep(10)
                        .when(c -> !inside(c.rt) && !wet(c)))
                // Possess once the churns are spent, or when the host is far off
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 19).weight(6)
                        .when(c -> { State s = (State) c.st(); return inHost(c) && c.meter() >= 35 &&
                                (s.churns >= (raining(c.rt) ? CHURNS_RAIN : CHURNS) || c.dist > 6.5); }))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
                // close in on a damp target when Down the Hatch is ready
                .opt(Opt.tap(Slot.MOBILITY).gapClose().range(9, 13)
                        .when(c -> wet(c) && c.ready(Slot.SPECIAL_1)))
                .opt(Opt.tap(Slot.MOBILITY).escape().away())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 14).weight(10)
                        .when(c -> !inside(c.rt) && !raining(c.rt) &&
                                c.target.method_37908().method_8311(class_2338.method_49638(
                                        c.target.method_33571()))))
                .custom(c -> {
                    State s = (State) c.st();
                    // while possessing, aim just ahead of ourselves to pull the host in until within 3.2
                    if (inHost(c) && c.now < s.possessUntil) {
                        // While possessing, looking just ahead and slightly down walks the host
                        // toward us until within 3.2 blocks.
                        if (c.dist > 3.2) {
                            c.lookAt(c.me.method_19538().method_1019(
                                    c.me.method_5720().method_18805(1, 0, 1).method_1029()
                                            .method_1021(0.6)).method_1031(0, -0.2, 0), 6);
                            return true;
                        }
                        return false;
                    }
                    // inside: hold 4-5.8 blocks from the host
                    if (inHost(c)) {
                        c.wantRange(4, 5.8, 10);
                    }
                    // taint the ground on the target's path to us, or ahead of where it is moving
                    if (!inside(c.rt) && s.vents.size() < MAX_VENTS && c.ready(Slot.SIGNATURE) &&
                            c.meter() >= 40 && c.dist > 5 && c.dist < 14) {
                        class_243 at = c.closing() ? onPath(c, 3.0, 11.5) : null;
                        if (at == null && c.targetVel().method_37267() > 0.1) {
                            class_243 ahead = c.predict(25);
                            if (ahead.method_1022(c.target.method_19538()) > 3 &&
                                    ahead.method_1022(c.me.method_33571()) < 11.5) {
                                at = ahead.method_1031(0, -0.1, 0);
                            }
                        }
                        if (at != null) {
                            c.tapAt(Slot.SIGNATURE, at);
                            return true;
                        }
                    }
                    return false;
                });
    }

    /** Point fromTarget blocks from the target toward us, slightly below its feet;
     * null if we're too close to the target or the point is beyond reach. */
    static class_243 onPath(Ctx c, double fromTarget, double reach) {
        if (c.target == null) {
            return null;
        }
        class_243 t = c.target.method_19538();
        class_243 d = c.me.method_19538().method_1020(t).method_18805(1, 0, 1);
        // Refuses when we are within fromTarget plus 0.5 of the target, so the point never lands
        // behind us.
        if (d.method_1033() < fromTarget + 0.5) {
            return null;
        }
        class_243 p = t.method_1019(d.method_1029().method_1021(fromTarget))
                .method_1031(0, -0.1, 0);
        return p.method_1022(c.me.method_33571()) <= reach ? p : null;
    }
}
