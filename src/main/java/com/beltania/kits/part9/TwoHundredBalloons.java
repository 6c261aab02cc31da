/*
 * Runs a stand kit that builds per-target swell stacks and spends them in other moves. Each
 * runtime has its own State: a map from hit entity to Swell, a list of drifting balloons, and tick
 * deadlines for Balloon Skin, Puff Up and the ultimate. inflate adds stacks (capped), grants Air
 * and applies floating; tick decays them and drops stale entries; pop and Knuckle Pop consume
 * them. The hit hooks scale damage both ways by the stored counts. The ultimate's move ends early
 * and hands its target to ultTick, which the kit tick drives until the last pop.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * 200 Balloons: a touch-range bruiser. Blows inflate the enemy (up to 5 swells: more damage taken from you,
 * softer blows on you, floating at 3+); a heavy palm pops every swell at once. Balloon Skin turns nearby enemy
 * shots into balloons and swells the fists that hit you; the ultimate inflates one target fully and pops them three times.
 */
public class TwoHundredBalloons extends StandKit {
    /**
     * Dust particle options (colour vector, scale 1) used for every pink particle this kit spawns.
     */
    static final class_2390 PINK = new class_2390(new Vector3f(0.96f, 0.72f, 0.78f), 1f);
    /**
     * Tag keys: K_INF labels a target's stack count, K_ULT marks the ultimate's target, and
     * K_SHIELD is shown on others during Balloon Skin and on an attacker whose fist swelled.
     */
    static final String K_INF = "bb_inf", K_ULT = "bb_ult", K_SHIELD = "bb_shield";
    /**
     * One modifier id passed to Part9Util.slow and unslow, so the floating slow is set, changed
     * and removed under the same key.
     */
    static final class_2960 FLOAT_ID = Part9Util.id("two_hundred_balloons_float");
    /**
     * Applied through show at 3 or more stacks; fewer stacks set it back to 0.0.
     */
    static final double FLOAT_SLOW = -0.15;
    /**
     * SKIN_CUT only feeds the info text (30%); onIncoming multiplies by 0.7 directly. SOFT_PER is
     * the per-stack cut on blows from a swollen attacker: 5 stacks give 1 - 0.045 * 5 = 0.775 of
     * the damage.
     */
    static final float SKIN_CUT = 0.30f, SOFT_PER = 0.045f;
    /**
     * Air prices, each checked in canStart and spent later by the move.
     */
    static final float SHIELD_COST = 20f, KNUCKLE_COST = 25f, ULT_COST = 60f;
    /**
     * DECAY is the number of untouched ticks before one stack is lost; SHIELD_TICKS is the Balloon
     * Skin window.
     */
    static final int MAX_STACKS = 5, DECAY = 60, SHIELD_TICKS = 50;
    /**
     * FRAGILE is +4% damage per stack (5 stacks: x1.2). The pop bonus is 0.5 per stack capped at
     * 2, so 4 and 5 stacks both give +2.
     */
    static final float FRAGILE = 0.04f, POP_PER = 0.5f, POP_MAX = 2f;

    /**
     * Per-target record: stacks stays within 0..MAX_STACKS and lastTouch is the tick of the last
     * inflate or decay step. seals and sealUntil belong to Knuckle Pop. The entry outlives zero
     * stacks while a seal is held.
     */
    static final class Swell {
        int stacks, lastTouch;
        final List<Part9Util.Seal> seals = new ArrayList<>();
        int sealUntil;
    }
    /**
     * A visual balloon flier and the tick it pops on.
     */
    static final class Balloon {
        StandProjectileEntity vis;
        int popAt;
    }
    /**
     * shieldUntil and puffUntil are absolute ticks compared with rt.now(). ult and ultStart (-1
     * when unset) track the ultimate's pops, and ultDealt is the damage they have dealt so far,
     * kept at 7 or below.
     */
    static final class State {
        final Map<class_1309, Swell> swollen = new HashMap<>();
        final List<Balloon> balloons = new ArrayList<>();
        int shieldUntil;
        int puffUntil; // Puff Up window
        class_1309 ult;
        int ultStart = -1;
        float ultDealt;
    }

    /**
     * Sets the kit's display data and binds one move to each slot.
     */
    public TwoHundredBalloons() {
        super("two_hundred_balloons", "200 Balloons");
        part = 9;
        role = "Touch-range bruiser / inflate and pop";
        plan = "Get your hands on them: every touch inflates them a little more - they take more from you, hit you like a balloon and start to float - "
            + "and then a heavy palm pops every swell at once. Whatever touches you swells: shots turn into balloons, fists balloon up.";
        rig = RigFamily.HUMANOID;
        user = "Ningbo";
        canonStats = "??????";
        palette = new int[]{0xF4B8C8, 0x8A2050, 0xF08070, 0xFFC890, 0xE890A8, 0x5A1434};
        resourceName = "Air"; resourceColor = 0xFFF4B8C8;
        resourceHow = "Air fills as you inflate them: +4 for every blow that lands, +3 more for every swell it puts on them. Balloon Skin costs 20, Knuckle Pop 25, 200 Balloons 60.";
        set(Slot.JAB, new InflatingTouch());
        set(Slot.HEAVY, new Pop());
        set(Slot.SIGNATURE, new BalloonHand());
        set(Slot.SPECIAL_1, new BalloonSkin());
        set(Slot.SPECIAL_2, new KnucklePop());
        set(Slot.DEFENSIVE, new PuffUp());
        set(Slot.MOBILITY, new FloatLeap());
        set(Slot.ULTIMATE, new TwoHundred());
    }

    /**
     * Each runtime gets a fresh State, which every method reads back with a cast from rt.st().
     */
    @Override public Object newState() { return new State(); }

    /**
     * Reports 0 for anyone without an entry.
     */
    public static int swell(StandRuntime rt, class_1309 e) {
        Swell w = ((State) rt.st()).swollen.get(e);
        return w == null ? 0 : w.stacks;
    }


    /** Credits the effect on `foe` to Balloon Skin, whatever move is running. */
    static void skinCredit(StandRuntime rt, class_1309 foe) {
        // Swaps the static running runtime and the current slot so creditEffect attributes the
        // effect to SPECIAL_1. The finally block restores both even if the call throws, so the
        // move in progress keeps its slot.
        StandRuntime wasRt = StandRuntime.running; Slot wasSlot = rt.curSlot;
        StandRuntime.running = rt; rt.curSlot = Slot.SPECIAL_1;
        try { StandRuntime.creditEffect(foe); } finally { StandRuntime.running = wasRt; rt.curSlot = wasSlot; }
    }

    /** Inflate `e` by `n` stacks (capped). Air for every new swell, floating at 3+. */
    static void inflate(StandRuntime rt, class_1309 e, int n) {
        // Non-enemies and non-positive counts return before any map entry is created.
        if (!Part9Util.enemy(rt, e) || n <= 0) return;
        State s = (State) rt.st();
        // The first touch creates the entry.
        Swell w = s.swollen.computeIfAbsent(e, k -> new Swell());
        // Air is paid only for stacks actually added: at 4 stacks with n = 2 the cap gives 5, so
        // +3 Air. lastTouch is refreshed even at the cap, which restarts decay.
        int before = w.stacks; w.stacks = Math.min(MAX_STACKS, w.stacks + n); w.lastTouch = rt.now();
        rt.addResource(3 * (w.stacks - before));
        // The cue plays only on the step that crosses into 3 stacks.
        if (w.stacks >= 3 && before < 3) rt.soundAt(e.method_19538(), class_3417.field_15161, 0.8f, 0.8f);
        show(e, w);
        Part9Util.cue(e, 983, w.stacks, 0, 0, -1);
        // At 3+ each inflate refreshes a 40-tick slow-falling effect and prompts both sides.
        if (w.stacks >= 3) {
            e.method_6092(new class_1293(class_1294.field_5906, 40, 0, false, false, true));
            Part9Util.prompt(e, 22, 30);
            Part9Util.prompt(rt.p, 29, 30);
        }
        class_243 c = e.method_5829().method_1005();
        // Count and spread grow with stacks: 5 stacks give 21 particles and a 0.6 horizontal
        // spread.
        rt.level().method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 6 + 3 * w.stacks, 0.3 + 0.06 * w.stacks, 0.4, 0.3 + 0.06 * w.stacks, 0.02);
        rt.soundAt(c, class_3417.field_19195, 0.8f, 1.4f + 0.1f * w.stacks);
    }

    /**
     * Keeps the floating slow and the label in step with the current count; callers run it after
     * every stack change.
     */
    static void show(class_1309 e, Swell w) {
        Part9Util.slow(e, FLOAT_ID, w.stacks >= 3 ? FLOAT_SLOW : 0.0);
        if (w.stacks <= 0) { Tags.clear(e, K_INF); return; }
        Tags.show(e, K_INF, "INFLATED " + w.stacks + "/" + MAX_STACKS + (w.stacks >= 3 ? " - FLOATING, SLOWED" : " - SOFT BLOWS"),
            -30008, 20);
    }

    /** Pop every swell on `e`. Returns the swell count consumed. */
    static int pop(StandRuntime rt, class_1309 e) {
        // The entry is kept at zero stacks; the next tick removes it once it has no seals.
        State s = (State) rt.st();
        Swell w = s.swollen.get(e);
        if (w == null || w.stacks <= 0) return 0;
        // Returns the stacks consumed so the caller can scale a bonus on it; 0 means nothing was
        // popped.
        int n = w.stacks; w.stacks = 0; show(e, w);
        Part9Util.cue(e, 983, 0, 0, 0, -1);
        class_243 c = e.method_5829().method_1005();
        // Burst size scales with the stacks popped: 5 stacks give 50 particles.
        rt.level().method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 20 + 6 * n, 0.5, 0.6, 0.5, 0.25);
        rt.level().method_14199(class_2398.field_11203, c.field_1352, c.field_1351, c.field_1350, 6 + n, 0.3, 0.4, 0.3, 0.05);
        rt.soundAt(c, class_3417.field_14917, 1.0f, 1.6f);
        return n;
    }

    /**
     * Undoes everything an entry applied: seals, slow, cue and label. The label is left alone on
     * an entity that has already been removed.
     */
    static void deflate(class_1309 e, Swell w) {
        Part9Util.unseal(w.seals);
        Part9Util.unslow(e, FLOAT_ID);
        Part9Util.cue(e, 983, 0, 0, 0, -1);
        if (!e.method_31481()) Tags.clear(e, K_INF);
    }

    /**
     * Used when the stand goes in or is removed. shieldUntil is not touched here, so each caller
     * zeroes it.
     */
    static void clearAll(StandRuntime rt, State s) {
        for (Map.Entry<class_1309, Swell> en : s.swollen.entrySet()) deflate(en.getKey(), en.getValue());
        s.swollen.clear();
        for (Balloon b : s.balloons) Part9Util.removeFlier(b.vis);
        s.balloons.clear();
        if (s.ult != null && !s.ult.method_31481()) Tags.clear(s.ult, K_ULT);
        s.ult = null; s.ultStart = -1;
    }

    /** A balloon comes out of `at`: drifts up and pops on its own. */
    static void balloonFrom(StandRuntime rt, class_243 at) {
        // The balloon pops 30 ticks later. Rising 0.08 a tick in tick, it climbs about 2.4 blocks
        // first.
        State s = (State) rt.st();
        Balloon b = new Balloon();
        b.vis = Part9Util.flier(rt, "b200_balloon", at, 0.8f);
        b.popAt = rt.now() + 30;
        s.balloons.add(b);
        rt.soundAt(at, class_3417.field_15161, 1f, 1.8f);
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // While the stand is not out, state is cleared once (the emptiness check stops repeats),
        // the skin ends, and nothing else in this tick runs.
        if (!Part9Util.out(rt)) {
            if (!s.swollen.isEmpty() || !s.balloons.isEmpty() || s.ult != null) clearAll(rt, s);
            s.shieldUntil = 0;
            return;
        }
        class_3218 level = rt.level();
        // Swells decay and re-apply their floating.
        Iterator<Map.Entry<class_1309, Swell>> it = s.swollen.entrySet().iterator();
        // The explicit iterator lets entries be dropped mid-loop with it.remove().
        while (it.hasNext()) {
            Map.Entry<class_1309, Swell> en = it.next();
            class_1309 e = en.getKey(); Swell w = en.getValue();
            // An expired seal is lifted even if the target is about to be dropped.
            if (!w.seals.isEmpty() && now >= w.sealUntil) Part9Util.unseal(w.seals);
            // Dead targets and targets in another world are deflated and forgotten.
            if (!Part9Util.live(e) || e.method_37908() != level) { deflate(e, w); it.remove(); continue; }
            // One stack is lost per DECAY ticks without a touch. Resetting lastTouch spaces the
            // next loss 60 ticks later, so 5 stacks drain in 300 ticks.
            if (w.stacks > 0 && now - w.lastTouch >= DECAY) {
                w.stacks--; w.lastTouch = now; show(e, w);
                Part9Util.cue(e, 983, w.stacks, 0, 0, -1);
            }
            // An entry goes only when it has no stacks and no seal, so a Knuckle Pop seal keeps it
            // alive.
            if (w.stacks <= 0 && w.seals.isEmpty()) { deflate(e, w); it.remove(); continue; }
            // A 30-tick effect refreshed every 20 ticks does not lapse while the target has 3+
            // stacks.
            if (w.stacks >= 3 && now % 20 == 0)
                e.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
            // Every 10 ticks the 20-tick label is renewed, and particles are spawned, one per
            // stack.
            if (now % 10 == 0 && w.stacks > 0) {
                show(e, w);
                class_243 c = e.method_5829().method_1005();
                level.method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, w.stacks, 0.35, 0.45, 0.35, 0);
            }
        }
        // Balloon Skin: enemy projectiles turn into balloons.
        if (s.shieldUntil > now) {
            // Catches enemy projectiles within 3.5 of a point one block above the player.
            for (class_1676 b : Shots.enemyProjectiles(level, rt.p,
                    rt.p.method_19538().method_1031(0, 1.0, 0), 3.5)) {
                // Projectiles owned by a teammate pass through.
                if (b.method_24921() instanceof class_1309 att && Part9Util.teammate(rt.p, att)) continue;
                // The position is read before the projectile is discarded.
                class_243 at = b.method_19538();
                b.method_31472();
                balloonFrom(rt, at);
                // Credit needs a living owner; ownerless shots still become balloons.
                if (b.method_24921() instanceof class_1309 att) skinCredit(rt, att);
            }
            // Every 4 ticks: 8 particles 45 degrees apart on a 2.2-block ring that turns 6 degrees
            // a tick.
            if ((now % 4) == 0)
                for (int i = 0; i < 8; i++) {
                    double a = Math.toRadians(i * 45 + now * 6);
                    level.method_14199(PINK, rt.p.method_23317() + Math.cos(a) * 2.2, rt.p.method_23318() + 1.0,
                        rt.p.method_23321() + Math.sin(a) * 2.2, 1, 0, 0.3, 0, 0);
                }
        }
        // Balloons float and pop.
        Iterator<Balloon> bit = s.balloons.iterator();
        while (bit.hasNext()) {
            Balloon b = bit.next();
            // A balloon ends when its flier is missing or removed, or when its time is up. The pop
            // effect plays only if the flier still exists.
            if (b.vis == null || b.vis.method_31481() || now >= b.popAt) {
                if (b.vis != null && !b.vis.method_31481()) {
                    class_243 c = b.vis.method_19538();
                    level.method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 10, 0.2, 0.2, 0.2, 0.15);
                    rt.soundAt(c, class_3417.field_14917, 0.5f, 2f);
                }
                Part9Util.removeFlier(b.vis); bit.remove(); continue;
            }
            // A live balloon rises 0.08 blocks a tick.
            Part9Util.moveFlier(b.vis, b.vis.method_19538().method_1031(0, 0.08, 0));
        }
        // The ultimate runs last, after swells and balloons have been updated.
        ultTick(rt, s, now);
    }

    /**
     * t counts from ultStart, which the ultimate sets so that t matches its own move tick. Pops
     * land at t = 16, 24 and 34; the state clears once t passes 40 or the target dies or changes
     * world.
     */
    static void ultTick(StandRuntime rt, State s, int now) {
        if (s.ult == null) return;
        class_1309 e = s.ult;
        int t = now - s.ultStart;
        // The six ticks after the last pop give its effects room before the state is cleared.
        if (!Part9Util.live(e) || e.method_37908() != rt.level() || t > 34 + 6) {
            if (!e.method_31481()) Tags.clear(e, K_ULT);
            s.ult = null; s.ultStart = -1; return;
        }
        // Three balloon pops: 1.5, 1.5, 4.0.
        if (t == 16 || t == 24 || t == 34) {
            float dmg = t == 34 ? 4f : 1.5f;
            // Keeps the three pops at 7 or less in total: 1.5 + 1.5 + 4 = 7 when each deals in
            // full. If the earlier pops dealt 3 in all, the last still gets min(4, 4) = 4.
            float d = Math.min(dmg, 7f - s.ultDealt);
            // A near-zero remainder skips the hit, but the burst and sound below still play.
            if (d > 0.01f) {
                Hit h = Hit.of(rt.p, e, d).stun(t == 34 ? 14 : 8).flags(2112)
                    .slot(Slot.ULTIMATE);
                h.origin = e.method_19538();
                // Only hits that Combat reports as landed count toward the cap, using the damage
                // actually dealt.
                if (Combat.hit(h)) s.ultDealt += h.dealt;
            }
            class_243 c = e.method_5829().method_1005();
            rt.level().method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 30, 0.6, 0.6, 0.6, 0.3);
            rt.level().method_14199(class_2398.field_11203, c.field_1352, c.field_1351, c.field_1350, 10, 0.4, 0.4, 0.4, 0.05);
            rt.soundAt(c, class_3417.field_14917, 1.2f, t == 34 ? 0.8f : 1.4f);
            // The final pop clears the stacks and the tag. s.ult stays set until the timeout
            // branch above clears it.
            if (t == 34) { pop(rt, e); Tags.clear(e, K_ULT); }
        }
    }

    // === outgoing: pop bonus, extra damage on swollen targets ===
    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // Hits flagged 4096 or 256 pass untouched. Every path returns false.
        if (hit.target == null || hit.has(4096) || hit.has(256)) return false;
        State s = (State) rt.st();
        Swell w = s.swollen.get(hit.target);
        int n = w == null ? 0 : w.stacks;
        // A Pop from the heavy slot with flag 1 on a swollen target gets the bonus and pops them.
        // It returns before the fragile multiplier, so the two never stack. At 3 stacks: +1.5
        // damage and +6 stun.
        if (rt.action instanceof Pop && rt.actionSlot == Slot.HEAVY && hit.has(1) && n > 0) {
            hit.damage += Math.min(POP_MAX, POP_PER * n);
            hit.stun += 2 * n;
            pop(rt, hit.target);
            return false;
        }
        // 5 stacks give x1.2. Flag 64 hits are exempt.
        if (n > 0 && !hit.has(64))
            hit.damage *= 1f + FRAGILE * n;
        // Lift is only raised to 0.25, never lowered.
        if (n >= MAX_STACKS && hit.lift < 0.25) hit.lift = 0.25; // a fully swollen target is lifted by hits
        return false;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Every hit that reaches here pays 4 Air, whatever the move.
        if (hit.has(4096) || hit.has(256) || hit.target == null) return;
        if (hit.has(64)) return;
        rt.addResource(4f);
        // Only the jab chain inflates on hit.
        if (!hit.blocked && rt.action instanceof InflatingTouch)
            inflate(rt, hit.target, 1);
    }

    // === incoming: softer blows from swollen attackers, Balloon Skin, Puff Up ===
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Reads the attacker's own stacks from this kit's map; a self-hit is excluded. At 5 stacks
        // the blow deals 0.775 of its damage.
        Swell by = hit.attacker == null ? null : s.swollen.get(hit.attacker);
        if (by != null && by.stacks > 0 && hit.attacker != rt.p
                && !hit.has(4096) && !hit.has(256) && !hit.has(64))
            hit.damage *= 1f - SOFT_PER * by.stacks;
        // Balloon Skin: a melee blow is cut and the attacker swells.
        class_1309 att = hit.attacker;
        // Only a flag-1 blow from someone within 4.5 counts, and only while the skin window is
        // open.
        if (s.shieldUntil > rt.now() && hit.has(1) && att != null && att != rt.p
                && att.method_5739(rt.p) < 4.5 && !hit.has(32) && !hit.has(64) && !hit.has(4096) && !hit.has(256)) {
            // The 30% cut quoted in the info text.
            hit.damage *= 0.7f;
            // Inflation waits one tick and is skipped if the attacker has died or the stand is no
            // longer out by then.
            rt.schedule(1, () -> {
                if (!att.method_5805() || !Part9Util.out(rt)) return;
                inflate(rt, att, 2);
                Tags.show(att, K_SHIELD, "YOUR FIST SWELLED UP", -30008, 20);
                skinCredit(rt, att);
            });
        }
        // Puff Up: the next hit is halved and you bounce away from it.
        if (rt.action instanceof PuffUp && rt.now() < s.puffUntil && !hit.has(32)
                && !hit.has(64) && !hit.has(4096)) {
            // Zeroing puffUntil limits the effect to one hit. The flag tells PuffUp.tick that the
            // counter fired.
            s.puffUntil = 0; ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // Pushes away from the hit's origin; with no origin it uses a point one step ahead, so
            // the bounce goes backwards.
            class_243 from = hit.origin != null ? hit.origin : rt.p.method_19538().method_1019(rt.flatLook());
            class_243 away = rt.p.method_19538().method_1020(from);
            // Flattened so the push is horizontal; the lift is added separately.
            away = new class_243(away.field_1352, 0, away.field_1350);
            // An origin on top of the player leaves no direction, so the reversed look is used.
            if (away.method_1027() < 1e-4) away = rt.flatLook().method_1021(-1);
            double safe = Part9Util.safeDistance(rt.level(), rt.p.method_19538(), away, 3.5);
            // Speed is min(0.9, 0.25 * safe distance): 3.5 clear blocks give 0.875, 2 blocks give
            // 0.5.
            class_243 push = away.method_1029().method_1021(Math.min(0.9, 0.25 * safe));
            // Velocity and slow falling go on next tick, skipped if the player has died.
            rt.schedule(1, () -> {
                if (!rt.p.method_5805()) return;
                rt.velocity(new class_243(push.field_1352, 0.45, push.field_1350));
                rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
            });
            rt.sound(class_3417.field_19195, 1.2f, 0.8f);
        }
        return false;
    }

    @Override public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st(); clearAll(rt, s); s.shieldUntil = 0;
    }
    @Override public void onRemove(StandRuntime rt) {
        // Removal can happen with no state, so null is checked first; onDesummon assumes a state
        // exists.
        State s = (State) rt.st(); if (s == null) return;
        clearAll(rt, s); s.shieldUntil = 0;
    }

    /**
     * The same lookup as swell, keyed on the AI context's current target.
     */
    static int swellOf(Ctx c) {
        Swell w = ((State) c.st()).swollen.get(c.target);
        return w == null ? 0 : w.stacks;
    }

    @Override
    public Playbook playbook() {
        // The heavy is held 12 ticks only at 3+ swells. Knuckle Pop needs 2+ swells and its Air.
        // Balloon Skin has a ranged option for incoming shots and a close one for a facing, acting
        // target. The ultimate waits for Air and a locked or busy target.
        return new Playbook("Close to touch range and inflate them with every blow and a balloon hand; pop them with a heavy palm at 3+ swells; pop their knuckles when they swing; balloon the shots of ranged fighters")
            .range(2.6).mobility(0.6f)
            .opt(Opt.tap(Slot.SIGNATURE).range(0.0, 3.0).weight(5f).note("balloon hand"))
            .opt(Opt.tap(Slot.JAB).range(0.0, 3.3).weight(4f))
            .opt(Opt.hold(Slot.HEAVY, 12).range(0.0, 3.2).weight(7f).when(c -> swellOf(c) >= 3).note("pop"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 3.0).weight(5f)
                .when(c -> swellOf(c) >= 2 && c.meter() >= KNUCKLE_COST).note("knuckle pop"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(5.0, 30.0).noLos().weight(5f)
                .when(c -> c.incomingProjectile() && c.meter() >= SHIELD_COST).note("balloon skin: shots"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0.0, 3.5).weight(4f)
                .when(c -> c.meter() >= SHIELD_COST && c.targetActing() != null && c.targetFacingUs(40.0))
                .note("balloon skin: fists"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(5.0, 12.0).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 3.3).weight(10f)
                .when(c -> c.meter() >= ULT_COST && (c.targetLockedFor(12) || c.targetBusy())).note("200 balloons"));
    }

    // === moves ===

    /** 3-hit jab chain; each unguarded hit adds a swell. */
    static final class InflatingTouch extends ChainJab {
        InflatingTouch() {
            // Three strikes, the last heavier with more push. Their inflation comes from
            // onDealtHit, which checks for this action.
            super("Inflating Touch", 3, 5,
                Strike.of(1.6f).reach(3.3).stun(6).push(0.2),
                Strike.of(1.6f).reach(3.3).stun(7).push(0.2),
                Strike.of(2.2f).reach(3.3).stun(10).push(0.5)
                    .sound(class_3417.field_19195, 1.2f));
            info("3 touches, 1.6 / 1.6 / 2.2 dmg, 3.3 reach (+4 Air a hit); each one that isn't guarded "
                + "inflates them by 1 (" + MAX_STACKS + " at most). Every swell: +4% damage from you, and their "
                + "blows on you are 4.5% softer (balloon limbs); 3+: they float (slow falling, 15% slower); "
                + MAX_STACKS + ": your blows lift them. A swell goes down every 3 s untouched");
        }
    }

    /** The pop: pays out on every swell it finds. */
    static final class Pop extends ChargedStrike {
        Pop() {
            // The swell payout is added in onOutgoing for heavy-slot hits, not in these strikes.
            super("Pop", 70, 10,
                Strike.of(2.4f).reach(2.8).stun(9).push(0.5),
                Strike.of(3.6f).reach(3.0).stun(13).push(0.9)
                    .flags(8).sound(class_3417.field_14917, 1.2f));
            stamina = 10f;
            info = "Hold up to 10 ticks: a palm, 2.4 to 3.6 dmg, 2.8 to 3 reach; a full charge cracks guard. "
                + "Best at 3+ swells: it pops every swell on them: +0.5 dmg and +2 stun per swell (+2 dmg at most), "
                + "and they're deflated";
        }
    }

    /** Short touch that adds two swells and floats them up. */
    static final class BalloonHand extends Move {
        BalloonHand() { super("Balloon Hand", 60); stamina = 5f;
            info = "5-tick touch, 3 blocks: 0.6 dmg and 2 swells; unguarded, they float up a little "
                + "(levitating 14 ticks, then slow falling). Miss: 1 s cooldown"; }
        /**
         * Commits to a 5-tick windup; the touch is resolved in tick.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.windup(5); rt.anim(9);
            rt.sound(class_3417.field_19195, 0.8f, 1.0f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                // The first entity along the look line within 3.0 blocks, probe width 0.7.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.0, 0.7);
                if (e == null || !Part9Util.enemy(rt, e)) {
                    // On a miss the move ends with 8 recovery and a 20-tick cooldown.
                    rt.recover(8); Part9Util.shortCooldown(rt, Slot.SIGNATURE, 20); return true;
                }
                Hit h = Hit.of(rt.p, e, 0.6f).stun(6).flags(2049);
                h.origin = rt.p.method_19538();
                if (Combat.hit(h)) {
                    // Any landed hit adds 2 stacks, even a blocked one; only the lift needs the
                    // hit to be unguarded.
                    inflate(rt, e, 2);
                    if (!h.blocked) {
                        e.method_6092(new class_1293(class_1294.field_5902, 14, 0, false, false, true));
                        e.method_6092(new class_1293(class_1294.field_5906, 60, 0, false, false, true));
                    }
                }
                rt.anim(11);
            }
            // The action lasts through tick 9.
            return t < 10;
        }
    }

    /** Balloon skin: turns incoming projectiles into balloons, inflates melee attackers. */
    static final class BalloonSkin extends Move {
        BalloonSkin() { super("Balloon Skin", 110); stamina = 5f; resourceCost = SHIELD_COST;
            info = "20 Air. For 2.5 s (BALLOON SKIN over you) whatever touches you swells: every enemy "
                + "projectile that comes within 3.5 turns into a harmless balloon that drifts up and pops, "
                + "and a melee blow that lands on you is cut by " + (int) (SKIN_CUT * 100) + "% and the fist "
                + "that threw it swells - 2 swells on its owner"; }
        @Override public boolean canStart(StandRuntime rt) {
            // Denies without spending and adds a short cooldown.
            if (rt.resource < SHIELD_COST) { rt.deny("Needs " + (int) SHIELD_COST + " Air");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Air is spent here; the skin's effects run in tick and onIncoming while shieldUntil
            // is ahead.
            if (!rt.spendResource(SHIELD_COST)) return false;
            ((State) rt.st()).shieldUntil = rt.now() + SHIELD_TICKS;
            rt.anim(6);
            Part9Util.showOthers(rt.p, K_SHIELD, "BALLOON SKIN", -30008, SHIELD_TICKS);
            rt.sound(class_3417.field_15161, 1.2f, 1.2f);
            return false;
        }
    }

    /** The last word on a swell: their own knuckles pop. */
    static final class KnucklePop extends Move {
        KnucklePop() { super("Knuckle Pop", 120); stamina = 5f; resourceCost = KNUCKLE_COST;
            info = "25 Air. 5-tick touch, 3 blocks: on someone with 2+ swells, their knuckles are inflated "
                + "and popped - 1.5 dmg and their LMB is sealed for 2 s (shared seal budget), using 2 swells; "
                + "on anyone else, 0.8 dmg and 1 swell. Miss: nothing spent, 1 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < KNUCKLE_COST) { rt.deny("Needs " + (int) KNUCKLE_COST + " Air");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) { rt.windup(5); rt.anim(9); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.0, 0.7);
                // Air is spent only after an enemy is found, so a miss costs nothing.
                if (e == null || !Part9Util.enemy(rt, e) || !rt.spendResource(KNUCKLE_COST)) {
                    rt.recover(8); Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return true;
                }
                State s = (State) rt.st();
                Swell w = s.swollen.get(e);
                // The 2-stack test is made before the hit, so the hit's own hooks cannot change
                // the branch.
                boolean big = w != null && w.stacks >= 2;
                Hit h = Hit.of(rt.p, e, big ? 1.5f : 0.8f).stun(8).flags(2049);
                h.origin = rt.p.method_19538();
                boolean landed = Combat.hit(h);
                if (landed && big) {
                    // The big branch is only reached with an entry holding 2 or more stacks, so w
                    // is not null and stacks stay at 0 or more: 3 becomes 1.
                    w.stacks -= 2; show(e, w);
                    Part9Util.cue(e, 983, w.stacks, 0, 0, -1);
                    // Any earlier seal is dropped before the new 40-tick jab seal is placed.
                    Part9Util.unseal(w.seals);
                    int ticks = Part9Util.seal(e, 40, w.seals, Slot.JAB);
                    // seal can grant fewer ticks; at 0 no timer, label or prompt is set.
                    if (ticks > 0) {
                        w.sealUntil = rt.now() + ticks;
                        Tags.show(e, K_INF, "KNUCKLES POPPED - NO PUNCHES " + Part9Util.secs(ticks),
                            -42406, ticks);
                        Part9Util.prompt(e, 23, ticks);
                    }
                    class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.55, 0);
                    rt.level().method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 16, 0.3, 0.2, 0.3, 0.2);
                    rt.soundAt(c, class_3417.field_14917, 0.8f, 2f);
                } else if (landed) {
                    // A landed touch on a target with fewer than 2 stacks adds one.
                    inflate(rt, e, 1);
                }
            }
            return t < 9;
        }
    }

    /** Counter window: halves the next hit and bounces you away from it. */
    static final class PuffUp extends Move {
        PuffUp() { super("Puff Up", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and you "
                + "bounce away from it, floating down slowly. Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // The counter window is 10 ticks from start; onIncoming checks it.
            ActionData.reset(rt); ((State) rt.st()).puffUntil = rt.now() + 10;
            rt.anim(6); rt.sound(class_3417.field_19195, 1f, 1f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Without a counter, tick 11 gets 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10, or to tick 12 after a counter so the bounce plays out.
            return t <= 10 || (d.flag && t < 13);
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).puffUntil = 0;
        }
    }

    /** Evasive mobility: floaty leap. */
    static final class FloatLeap extends Move {
        FloatLeap() { super("Float", 70); stamina = 10f;
            info = "A floaty leap of about 4 blocks the way you're moving, drifting down slowly"; }
        @Override public boolean start(StandRuntime rt) {
            // After the dash, 30 ticks of slow falling give the floaty descent.
            Part9Util.dash(rt, 0.80, 0.55, false);
            rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
            rt.anim(20);
            rt.sound(class_3417.field_15161, 1f, 1.4f);
            return false;
        }
    }

    /** The ultimate: fully inflate one, pop them three times. */
    static final class TwoHundred extends Move {
        TwoHundred() { super("200 Balloons", 850); stamina = 10f; resourceCost = ULT_COST;
            info = "60 Air. 12-tick telegraph (200 BALLOONS over them) on the one you face within 3.5, then a "
                + "touch inflates them all the way (" + MAX_STACKS + " swells): they float up (levitating 1 s, "
                + "then drifting down) and pop, three times - 1.5, 1.5 and 4.0 (ultimate; 7 at most). The touch "
                + "whiffs if they've left your reach: nothing spent, 5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Air");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Looks for a target within 3.5 at the start.
            d.target = Part9Util.findTarget(rt, 3.5, 40);
            if (d.target == null) {
                // With no target the move ends: nothing spent, 12 recovery and a 100-tick
                // cooldown.
                rt.deny("Nobody close enough"); rt.recover(12);
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100); return false;
            }
            rt.windup(12); rt.anim(3);
            Tags.show(d.target, K_ULT, "200 BALLOONS", -42406, 14);
            rt.sound(class_3417.field_15161, 1.4f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // The 12-tick telegraph passes with no checks.
            if (t < 12) return true;
            if (t == 12) {
                // A second check at the touch allows 4.5 blocks and needs line of sight; failing
                // it clears the tag and costs no Air.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 4.5
                        || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_ULT);
                    rt.recover(12); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100); return false;
                }
                // Spending can still fail here; the move then ends without a touch.
                if (!rt.spendResource(ULT_COST)) return false;
                rt.anim(9);
                State s = (State) rt.st();
                Hit touch = Hit.of(rt.p, e, 0.01f).stun(8)
                    .flags(2113);
                touch.origin = rt.p.method_19538();
                Combat.hit(touch);
                // Inflating by MAX_STACKS fills any target to the cap, whatever it already held.
                inflate(rt, e, MAX_STACKS);
                e.method_6092(new class_1293(class_1294.field_5902, 20, 0, false, false, true));
                e.method_6092(new class_1293(class_1294.field_5906, 80, 0, false, false, true));
                // ultStart = now - 12 aligns ultTick's clock with this move's t. The pops at 16,
                // 24 and 34 then run from the kit tick after this move ends at t = 16.
                s.ult = e; s.ultStart = rt.now() - 12; s.ultDealt = 0;
                Tags.show(e, K_ULT, "200 BALLOONS", -42406, 30);
            }
            return t < 16;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // On an interrupt the telegraph is cleared, unless ultTick already owns this target
            // and will clear the tag itself.
            if (interrupted && d.target != null && !d.target.method_31481()
                    && ((State) rt.st()).ult != d.target)
                Tags.clear(d.target, K_ULT);
        }
    }
}
