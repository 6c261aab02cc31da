/*
 * Runs a stand kit built around an infection that is kept per user in a State object: traps, the
 * contact scratch, the Groove Step counter and the ultimate all call infect, which records one
 * Infection per enemy. The stand's tick then moves each infection from lung to head, deals damage
 * once a second, and cures it on expiry, death, a level change or a held guard; after that it
 * advances traps and the ultimate's waves. The hooks add Colony for landed blows, weaken infected
 * attackers, run the counter window, and clear everything after one heavy hit, a desummon or
 * removal. The playbook drives the bot from the same state queries.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

/**
 * The static fields are constants shared by every user; anything that changes during play lives in
 * the State returned by newState and is reached through rt.st().
 */
public class BagsGroove extends StandKit {

    /**
     * Two particle effects built once and reused: MAGENTA for traps, infection and the ring, BLOOD
     * for the head stage and Worsen.
     */
    static final net.minecraft.class_2390 MAGENTA =
            new net.minecraft.class_2390(new org.joml.Vector3f(0.75F, 0.19F, 0.48F), 0.6F);
    static final net.minecraft.class_2390 BLOOD =
            new net.minecraft.class_2390(new org.joml.Vector3f(0.6F, 0.05F, 0.08F), 0.8F);

    /**
     * One id for every slow this kit applies, so toHead replaces the lung slow with the lighter
     * head slow, and cure removes whichever one is active.
     */
    static final net.minecraft.class_2960 LUNG_ID = Part9Util.id("bags_groove_lung");
    /**
     * Separate label keys let each label be cleared on its own; cure clears K_INF without touching
     * K_COLONY.
     */
    static final String K_INF = "bg_inf", K_TRAP = "bg_trap", K_COLONY = "bg_colony",
            K_BREATH = "bg_breath";
    static final float SPREAD_COST = 15, WORSEN_COST = 20, ULT_COST = 60;
    /**
     * Tick counts at 20 per second: the lung lasts 4 s, an infection runs 10 s, and 20 guarding
     * ticks in a row cure it.
     */
    static final int LUNG_TICKS = 80, INFECT_TICKS = 200, CURE_GUARD = 20;
    /**
     * A trap starts biting 15 ticks after it is laid, lives 400 ticks, bites twice, and at most 3
     * exist at once.
     */
    static final int TRAP_ARM = 15, TRAP_LIFE = 400, TRAP_TRIGGERS = 2, MAX_TRAPS = 3;
    /**
     * trapTick searches TRAP_RADIUS + 0.6 around the trap, then keeps only enemies within
     * TRAP_RADIUS + 0.3 of the floor point.
     */
    static final double TRAP_RADIUS = 1.5, TRAP_CLEAR = 2.0;
    /**
     * BREATHLESS is the share removed from an infected attacker's damage, so a 4.0 blow lands as
     * 2.6; BREAKDOWN_HIT is the single-hit threshold that onDamaged checks.
     */
    static final float BREATHLESS = 0.35F, BREAKDOWN_HIT = 4.5F, TRAP_BITE = 1.0F;
    /**
     * Worsen deals WORSEN_DMG to a lung infection and WORSEN_DMG + WORSEN_BURST = 2.6 to one
     * already at the head.
     */
    static final float DROWN_STAMINA = 2.0F, WORSEN_DMG = 1.8F, WORSEN_BURST = 0.8F;

    /**
     * start is set only when the infection is first created, so renewing it does not restart the
     * lung timer; until is the expiry tick, guardHeld counts consecutive guarding ticks, nextBlood
     * is the next blinding tick, and from is the slot credited with damage ticks.
     */
    static final class Infection {
        int start; int until; boolean head; int guardHeld; int nextBlood;
        Slot from = Slot.SIGNATURE;
    }

    /**
     * at is the floor point, armedAt is the first tick it can bite, until is its expiry, and
     * triggers is the number of bites left; body is the strikeable object whose hit or removal
     * ends the trap, and vis is the figurine shown.
     */
    static final class Trap {
        net.minecraft.class_243 at; int armedAt; int until; int triggers;
        Part9Util.Body body; StandProjectileEntity vis;
    }

    /**
     * A single State is kept per runtime; the infected keys are the enemies, and an entry can
     * outlive its until until the next tick sweeps it.
     */
    static final class State {
        final java.util.Map<net.minecraft.class_1309, Infection> infected =
                new java.util.HashMap<>();
        final java.util.List<Trap> traps = new java.util.ArrayList<>();
        int stepUntil;                          // groove-step window
        /**
         * -1 means no colony is running; otherwise this holds the cast tick, from which colonyTick
         * measures its schedule.
         */
        int colonyStart = -1;                   // colony telegraph/eruption
        /**
         * Running total of ultimate damage per target, used by colonyHit for the 6.0 cap;
         * endColony empties it so each cast starts fresh.
         */
        final java.util.Map<net.minecraft.class_1309, Float> colonyDealt = new java.util.HashMap<>();
        final java.util.List<net.minecraft.class_1309> colony = new java.util.ArrayList<>();
    }

    public BagsGroove() {
        super("bags_groove", "Bags' Groove");
        rig = RigFamily.HUMANOID;
        modelScale = 0.55F;
        palette = new int[]{0xC0307A, 0x3A1E4A, 0xF08A2A, 0x4AD8C8, 0xD8C8A0, 0x6A6A3A};
        resourceName = "Colony"; resourceColor = 0xFFC0307A;
        // The costs are cast to int for display, so the text reads 15, 20 and 60 rather than 15.0.
        resourceHow = "Colony grows as it spreads: +6 for every body it gets into, +1 a second for each one it's inside, +3 for every other blow that lands. Contact Spread costs " + (int) SPREAD_COST
                + ", Worsen " + (int) WORSEN_COST + ", Colony " + (int) ULT_COST + ".";
        role = "Trapper / infection over time";
        canonStats = "??????"; user = "Lulu"; part = 9;
        plan = "Booby-trap the ground where they'll walk and touch them when you can: whoever takes your stand in gets slower and sicker, the lung first, then the head - but don't get hit hard yourself, because if you break down, it comes back out of all of them.";

        set(Slot.JAB, new ClawPricks());
        set(Slot.HEAVY, new Lance());
        set(Slot.SIGNATURE, new BoobyTrap());
        set(Slot.SPECIAL_1, new ContactSpread());
        set(Slot.SPECIAL_2, new Worsen());
        set(Slot.DEFENSIVE, new GrooveStep());
        set(Slot.MOBILITY, new SlipAway());
        set(Slot.ULTIMATE, new Colony());
    }

    @Override
    public Object newState() { return new State(); }

    /**
     * Returns 0 for no entry or an expired one, 1 for the lung and 2 for the head; an entry with
     * until 300 reads 0 at tick 300, even before tick removes it.
     */
    public static int stage(StandRuntime rt, net.minecraft.class_1309 e) {
        Infection i = ((State) rt.st()).infected.get(e);
        return i == null || i.until <= rt.now() ? 0 : (i.head ? 2 : 1);
    }

    public static int traps(StandRuntime rt) {
        // Counts every live trap, armed or not; the playbook uses this to stop laying at
        // MAX_TRAPS.
        return ((State) rt.st()).traps.size();
    }

    /** Most recent trap position; null if none. */
    public static net.minecraft.class_243 trapAt(StandRuntime rt) {
        java.util.List<Trap> t = ((State) rt.st()).traps;
        // BoobyTrap appends new traps and evicts from the front, so the last element is the
        // newest.
        return t.isEmpty() ? null : t.get(t.size() - 1).at;
    }

    // ---- infection core -------------------------------------------------------------

    static void infect(StandRuntime rt, net.minecraft.class_1309 e, boolean head) {
        // Defaults the credited slot to the trap's.
        infect(rt, e, head, Slot.SIGNATURE);
    }

    /**
     * Only enemies are affected; a new entry starts the lung clock, schedules the first blood 30
     * ticks out and adds 6 Colony, while renewing an existing one adds nothing. Example: infected
     * at tick 100 (until 300), touched again at 250, until becomes 450 but start stays 100, so the
     * head stage still arrives at 180.
     */
    static void infect(StandRuntime rt, net.minecraft.class_1309 e, boolean head, Slot from) {
        if (!Part9Util.enemy(rt, e)) return;
        State s = (State) rt.st();
        int now = rt.now();
        Infection i = s.infected.get(e);
        if (i == null) {
            i = new Infection(); i.start = now; i.nextBlood = now + 30;
            s.infected.put(e, i);
            rt.addResource(6);                          // new infection grows the colony
        }
        i.from = from;
        // max keeps a longer remaining time in place, so a late renewal can never shorten an
        // infection.
        i.until = Math.max(i.until, now + INFECT_TICKS);
        // A new contact throws away any cough-out progress, so the target has to guard 20 fresh
        // ticks.
        i.guardHeld = 0;
        // The lung branch applies the heavier -0.2 slow and a cue lasting the remaining ticks; the
        // head branch goes through toHead, which applies its own slow and cue.
        if (head) toHead(rt, e, i); else {
            Part9Util.slow(e, LUNG_ID, -0.2);
            Part9Util.cue(e, 982, 1.0, i.until - now, 0, -1);
            Part9Util.prompt(e, 16, 40);
        }
        // The user is prompted on every call, whether the infection is new or renewed.
        Part9Util.prompt(rt.p, 33, 30);
        showInf(e, i, now);
        net.minecraft.class_243 c = e.method_5829().method_1005();
        rt.level().method_14199(MAGENTA, c.field_1352, c.field_1351, c.field_1350, 10, 0.25, 0.3, 0.25, 0.02);
        rt.soundAt(c, net.minecraft.class_3417.field_14980, 0.6F, 1.6F);
    }

    /**
     * Reached from infect with head set, from tick once the lung has run 80 ticks, and from
     * Worsen; reusing LUNG_ID swaps the -0.2 slow for -0.1, and the cue is reissued at level 2 for
     * the remaining ticks.
     */
    static void toHead(StandRuntime rt, net.minecraft.class_1309 e, Infection i) {
        int now = rt.now();
        i.head = true;
        Part9Util.slow(e, LUNG_ID, -0.1);
        Part9Util.cue(e, 982, 2.0, i.until - now, 0, -1);
        Part9Util.prompt(e, 17, 40);
        showInf(e, i, now);
    }

    /**
     * The label is built from the ticks remaining, passed through wholeSecs; tick refreshes it
     * every 10 ticks so the count keeps moving.
     */
    static void showInf(net.minecraft.class_1309 e, Infection i, int now) {
        Tags.show(e, K_INF, (i.head ? "INFECTED: HEAD " : "INFECTED: LUNG - DROWNING ")
                + Part9Util.wholeSecs(i.until - now) + "s", 0xFFFF8AC8, 15);
    }

    /**
     * The slow and cue are always undone; labels are touched only when method_31481 is false, and
     * the message appears only with a non-null why and a method_5805 check. The map entry is left
     * in place for the caller to remove.
     */
    static void cure(net.minecraft.class_1309 e, String why) {
        Part9Util.unslow(e, LUNG_ID);
        Part9Util.cue(e, 982, 0, 0, 0, -1);
        if (!e.method_31481()) {
            Tags.clear(e, K_INF);
            if (why != null && e.method_5805()) Tags.show(e, K_INF, why, 0xFFF0F0F0, 20);
        }
    }

    /**
     * cure does not touch the map, so iterating the key set and clearing afterwards is safe.
     */
    static void cureAll(State s, String why) {
        for (net.minecraft.class_1309 e : s.infected.keySet()) cure(e, why);
        s.infected.clear();
    }

    /**
     * The list is not modified here; callers remove the trap from s.traps themselves.
     */
    static void removeTrap(Trap t) {
        Part9Util.remove(t.body); Part9Util.removeFlier(t.vis);
    }

    static void clearTraps(State s) {
        for (Trap t : s.traps) removeTrap(t);
        s.traps.clear();
    }

    /**
     * Resetting colonyStart to -1 makes colonyTick return at once; clearing colonyDealt gives the
     * next cast a fresh 6.0 cap per target.
     */
    static void endColony(State s) {
        for (net.minecraft.class_1309 e : s.colony)
            if (!e.method_31481()) Tags.clear(e, K_COLONY);
        s.colony.clear();
        s.colonyDealt.clear();
        s.colonyStart = -1;
    }

    // ---- the stand ------------------------------------------------------------------

    @Override
    public void tick(StandRuntime rt) {
        // Order each tick: a full cleanup while the stand is not out, otherwise the infection
        // sweep, then traps, then the colony.
        State s = (State) rt.st();
        int now = rt.now();
        // stand not out: infections, traps and the colony end
        if (!Part9Util.out(rt)) {
            // Each cleanup is guarded, so an idle, put-away stand does nothing on later ticks.
            if (!s.infected.isEmpty()) cureAll(s, null);
            if (!s.traps.isEmpty()) clearTraps(s);
            if (s.colonyStart >= 0) endColony(s);
            return;
        }
        net.minecraft.class_3218 level = rt.level();

        // infections: growth, damage, blood, machine. removal during this loop is routine
        // (cured/worn out): snapshot, and re-check membership after a possible removal.
        for (java.util.Map.Entry<net.minecraft.class_1309, Infection> en
                : new java.util.ArrayList<>(s.infected.entrySet())) {
            if (s.infected.get(en.getKey()) != en.getValue()) continue;   // removed mid-loop
            net.minecraft.class_1309 e = en.getKey();
            Infection i = en.getValue();
            // Cured silently when the target is no longer live, is on another level, or has
            // expired; now >= until matches the expiry test in stage.
            if (!Part9Util.live(e) || e.method_37908() != level || now >= i.until) {
                cure(e, null); s.infected.remove(e); continue;
            }
            // holding guard long enough coughs it out
            StandRuntime ort = StandManager.get(e);
            // Guard counting and the stamina drain need the target's own stand runtime; without
            // one, ort is null and neither applies.
            if (ort != null && ort.guarding) {
                // The pre-increment cures on the 20th consecutive guarding tick; any tick without
                // guard resets the count in the else branch.
                if (++i.guardHeld >= CURE_GUARD) {
                    cure(e, "COUGHED IT OUT");
                    level.method_14199(MAGENTA, e.method_23317(), e.method_23320(), e.method_23321(),
                            12, 0.3, 0.2, 0.3, 0.05);
                    s.infected.remove(e); continue;
                }
            } else i.guardHeld = 0;
            // lung → head after 4 s
            if (!i.head && now - i.start >= LUNG_TICKS) toHead(rt, e, i);
            // damage over time, every 20 t
            if (now % 20 == 0) {
                Hit h = Hit.of(rt.p, e, i.head ? 0.45F : 0.25F).flags(6272).slot(i.from);
                h.origin = e.method_19538();
                Combat.hit(h);
                rt.addResource(1);                          // +1 a second per infected enemy
                if (!i.head && ort != null) ort.drainStamina(DROWN_STAMINA);
            }
            // head infection: periodic blindness (blood eyes) + blood
            if (i.head && now >= i.nextBlood) {
                i.nextBlood = now + 40;
                e.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919,
                        12, 0, false, false, false));
                net.minecraft.class_243 eye = e.method_33571();
                level.method_14199(BLOOD, eye.field_1352, eye.field_1351, eye.field_1350, 8, 0.15, 0.1, 0.15, 0.02);
            }
            // Every 10 ticks the countdown label and a small particle puff are refreshed, rising
            // higher for the head stage.
            if (now % 10 == 0) {
                showInf(e, i, now);
                net.minecraft.class_243 c = e.method_5829().method_1005();
                level.method_14199(i.head ? BLOOD : MAGENTA, c.field_1352,
                        c.field_1351 + (i.head ? 0.5 : 0.1), c.field_1350, 2, 0.2, 0.2, 0.2, 0);
            }
        }

        // trapTick runs after the sweep, so enemies it infects are first processed by the sweep on
        // the next tick.
        trapTick(rt, s, now);
        colonyTick(rt, s, now);
    }

    static void trapTick(StandRuntime rt, State s, int now) {
        net.minecraft.class_3218 level = rt.level();
        // The loop runs over a copy, so removing expired traps from s.traps does not disturb it.
        for (Trap t : new java.util.ArrayList<>(s.traps)) {
            if (!s.traps.contains(t)) continue;                       // self-removed mid-loop
            // A trap ends on expiry, when its bites are used up (including the 0 set when it is
            // struck), or when its body is missing or method_31481 is true.
            if (now >= t.until || t.triggers <= 0 || t.body == null || t.body.method_31481()) {
                removeTrap(t); s.traps.remove(t); continue;
            }
            // An unarmed trap only gives off a mote every 3 ticks and cannot bite.
            if (now < t.armedAt) {
                if (now % 3 == 0) level.method_14199(MAGENTA, t.at.field_1352, t.at.field_1351 + 0.3,
                        t.at.field_1350, 1, 0.15, 0.1, 0.15, 0);
                continue;
            }
            if (now % 12 == 0)
                level.method_14199(MAGENTA, t.at.field_1352, t.at.field_1351 + 0.25,
                        t.at.field_1350, 1, 0.1, 0.05, 0.1, 0);
            // A wide search around a point 0.5 above the trap, then an exact distance test from
            // the feet to the floor point. Example: an enemy 2.0 away passes the 2.1 search but
            // fails the 1.8 test.
            for (net.minecraft.class_1309 e
                    : Part9Util.enemiesNear(rt, t.at.method_1031(0, 0.5, 0), TRAP_RADIUS + 0.6)) {
                if (e.method_19538().method_1022(t.at) > TRAP_RADIUS + 0.3) continue;
                // Already infected enemies are skipped, so a trap never spends a bite renewing an
                // infection.
                if (stage(rt, e) > 0) continue;                       // already infected: skip
                Hit bite = Hit.of(rt.p, e, TRAP_BITE).stun(6).flags(2048).slot(Slot.SIGNATURE);
                bite.origin = t.at;
                Combat.hit(bite);
                infect(rt, e, false, Slot.SIGNATURE);
                t.triggers--;
                Tags.show(e, K_TRAP, "BOOBY-TRAPPED", 0xFFFF5A5A, 20);
                level.method_14199(MAGENTA, t.at.field_1352, t.at.field_1351 + 0.4, t.at.field_1350,
                        16, 0.3, 0.3, 0.3, 0.05);
                rt.soundAt(t.at, net.minecraft.class_3417.field_15148, 1, 1.6F);
                // Only the inner loop is left, so each trap bites at most once per tick; two
                // enemies on one trap are bitten on consecutive ticks.
                break;                                                // one bite a tick
            }
        }
    }

    static void colonyTick(StandRuntime rt, State s, int now) {
        if (s.colonyStart < 0) return;
        // t is the number of ticks since the cast: a ring from 0 to 13, the eruption at 14, waves
        // from 24 to 54.
        int t = now - s.colonyStart;
        net.minecraft.class_3218 level = rt.level();
        net.minecraft.class_243 c = rt.p.method_19538();
        if (t < 14) {                                            // telegraph ring
            if (t % 2 == 0)
                for (int i = 0; i < 24; i++) {
                    // 24 points spaced 15 degrees apart at radius 6 around the user's current
                    // position, drawn every other tick and turned 3 degrees per t, so the ring
                    // follows and rotates with the user.
                    double a = Math.toRadians(i * 15 + t * 3);
                    level.method_14199(MAGENTA, c.field_1352 + Math.cos(a) * 6, c.field_1351 + 0.15,
                            c.field_1350 + Math.sin(a) * 6, 1, 0, 0, 0, 0);
                }
            return;
        }
        if (t == 14) {                                           // eruption: infect head + mark
            // Targets are taken within 6 of the user at tick 14, so anyone who stepped out avoids
            // it; only a landed hit infects and joins the colony.
            for (net.minecraft.class_1309 e : Part9Util.enemiesNear(rt, c, 6)) {
                if (colonyHit(rt, s, e, 2.0F, 10)) {
                    infect(rt, e, true, Slot.ULTIMATE);
                    s.colony.add(e);
                    Tags.show(e, K_COLONY, "THE COLONY IS IN YOU", 0xFFFF5A5A, 44);
                }
            }
            rt.sound(net.minecraft.class_3417.field_14980, 1.4F, 0.6F);
            // If nobody was hit, the colony ends now, and the next tick returns early because
            // colonyStart is -1.
            if (s.colony.isEmpty()) endColony(s);
            return;
        }
        // Fires at t = 24, 34, 44 and 54, four waves in all; members that are not live are skipped
        // but stay listed.
        if (t <= 54 && (t - 14) % 10 == 0) {                    // 4 more waves
            for (net.minecraft.class_1309 e : new java.util.ArrayList<>(s.colony)) {
                if (!s.colony.contains(e)) continue;            // removed mid-loop
                if (!Part9Util.live(e)) continue;
                colonyHit(rt, s, e, 0.9F, 5);
                net.minecraft.class_243 eye = e.method_33571();
                level.method_14199(BLOOD, eye.field_1352, eye.field_1351, eye.field_1350, 10, 0.15, 0.1, 0.15, 0.04);
            }
        }
        // At t = 54 the last wave has just run above, so ending here does not cut it short.
        if (t >= 54) endColony(s);
    }

    /** Colony hit with the 6.0 per-target cap. Returns whether it landed. */
    static boolean colonyHit(StandRuntime rt, State s, net.minecraft.class_1309 e, float dmg, int stun) {
        // The nominal total is 2.0 + 4 x 0.9 = 5.6, under 6.0. The recorded amount is h.dealt, so
        // if 5.5 has been recorded the next wave is cut to 0.5, and once under 0.01 would remain
        // the hit is skipped and reported as not landed.
        float dealt = s.colonyDealt.getOrDefault(e, 0F);
        float d = Math.min(dmg, 6.0F - dealt);
        if (d <= 0.01F) return false;
        Hit h = Hit.of(rt.p, e, d).stun(stun)
                .flags(2112).slot(Slot.ULTIMATE);
        h.origin = e.method_19538();
        boolean ok = Combat.hit(h);
        if (ok) s.colonyDealt.put(e, dealt + h.dealt);
        return ok;
    }

    // ---- hooks ------------------------------------------------------------------------

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Flag 6272 from infection pulses and 2112 from colony hits both fall under this test, so
        // those hits add no Colony; trap bites (2048) and the contact scratch (2049) do add 3.
        if (hit.has(4096) || hit.has(256) || hit.target == null
                || hit.has(64)) return;
        rt.addResource(3);                                       // blows build the colony
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // short of breath: the infected swing weak
        net.minecraft.class_1309 by = hit.attacker;
        // An attacker carrying a live infection deals 35% less, e.g. 4.0 becomes 2.6; the user's
        // own hits and hits flagged 4096 or 256 are not reduced.
        if (by != null && by != rt.p && !hit.has(4096) && !hit.has(256) && stage(rt, by) > 0) {
            hit.damage *= (1F - BREATHLESS);
            Tags.show(by, K_BREATH, "SHORT OF BREATH - BLOWS WEAKER", 0xFFFF8AC8, 16);
        }
        // Groove Step window: a clean counter infects the attacker.
        // damage over time never triggers it
        if (rt.action instanceof GrooveStep && rt.now() < s.stepUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing stepUntil uses up the window, so only the first qualifying hit is halved;
            // the flag tells GrooveStep.tick the counter connected.
            s.stepUntil = 0;
            ActionData.of(rt).flag = true;
            // This stacks with the breath penalty: an infected attacker's 4.0 becomes 2.6, then
            // 1.3.
            hit.damage *= 0.5F;
            rt.sound(net.minecraft.class_3417.field_15095, 1, 1.6F);
            // The attacker is infected only for hits with bit 1 from within 5 blocks; the
            // infection is scheduled a tick later and first checks method_5805 then.
            if (by != null && by != rt.p && hit.has(1) && by.method_5739(rt.p) < 5.0F)
                rt.schedule(1, () -> { if (by.method_5805()) infect(rt, by, false, Slot.DEFENSIVE); });
        }
        return false;
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        // shock breakdown: the infection comes back out of everyone
        State s = (State) rt.st();
        // One hit of 4.5 or more while anything is infected schedules a cleanup for the next tick;
        // the lambda reads the state again and does nothing if the map has emptied by then.
        if (amount >= BREAKDOWN_HIT && !s.infected.isEmpty()) rt.schedule(1, () -> {
            State cur = (State) rt.st();
            if (cur.infected.isEmpty()) return;
            cureAll(cur, "IT CAME BACK OUT");
            // The colony also ends, so pending waves stop along with the infections.
            endColony(cur);
            Part9Util.showOthers(rt.p, "bg_break", "BROKE DOWN", 0xFFF0F0F0, 24);
        });
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // Putting the stand away cures silently and removes every trap and the colony.
        cureAll(s, null); clearTraps(s); endColony(s);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // State may be null here, so the cleanup is skipped.
        if (s == null) return;
        cureAll(s, null); clearTraps(s); endColony(s);
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 is set while the map has any entry, including one that has expired but not yet
        // been swept; Worsen.hudUsable reads this bit.
        return ((State) rt.st()).infected.isEmpty() ? 0 : 1;
    }

    // ---- AI: spacing, trap-laying, preventive spread, opportunistic worsening ----------

    static boolean infectedTarget(Ctx c) {
        // Same expiry test as stage, applied to the bot's current target.
        Infection i = ((State) c.st()).infected.get(c.target);
        return i != null && i.until > c.now;
    }

    static boolean headTarget(Ctx c) {
        Infection i = ((State) c.st()).infected.get(c.target);
        return i != null && i.until > c.now && i.head;
    }

    /**
     * Priority order: close to 2.6 to scratch when Contact Spread is ready and affordable, hold
     * 2.8 on an infected target, otherwise stay 3.5 to 5.5 out while traps are down. Returning
     * false leaves the standard choice of moves in place.
     */
    static boolean spacing(Ctx c) {
        // keeps the bot at the distance its next plan wants
        if (c.ready(Slot.SPECIAL_1) && c.meter() >= SPREAD_COST
                && !infectedTarget(c) && c.dist < 6.0) c.wantRange(0, 2.6, 20);       // close + infect
        else if (infectedTarget(c) && c.dist < 6.0) c.wantRange(0, 2.8, 10);           // hold spacing
        else if (traps(c.rt) > 0) c.wantRange(3.5, 5.5, 10);                           // seed the field
        return false;
    }

    @Override
    public Playbook playbook() {
        // The options mirror the move costs: Contact Spread needs 15 Colony, a head burst 20, and
        // a plain worsen 35 so that some Colony is kept back; the trap option stops at MAX_TRAPS.
        return new Playbook("Booby-trap the ground between you and them, back off and let them walk in; "
                + "touch them with Contact Spread when they close (through a guard); trade blows once "
                + "they are infected and short of breath; worsen the infection once it's in; avoid "
                + "trading big hits so you don't break down")
                .range(4.5).mobility(0.7F).custom(BagsGroove::spacing)
                // booby-trap from 3 to 8 blocks, while fewer than 3 are down
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 8).noLos().feet().weight(6)
                        .when(c -> traps(c.rt) < MAX_TRAPS).note("booby-trap"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.0).weight(6)
                        .when(c -> !infectedTarget(c) && c.meter() >= SPREAD_COST).note("contact spread"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).noLos().weight(8)
                        .when(c -> headTarget(c) && c.meter() >= WORSEN_COST).note("worsen: burst"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).noLos().weight(3)
                        .when(c -> infectedTarget(c) && !headTarget(c) && c.meter() >= WORSEN_COST + 15)
                        .note("worsen"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2))
                .opt(Opt.hold(Slot.HEAVY, 10).range(0, 3.3).weight(2).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 5.5).weight(10)
                        .when(c -> c.meter() >= ULT_COST && c.enemiesWithin(6) >= 1).note("colony"));
    }

    // ================================ moves ================================

    /** Claw Pricks — a three-hit chained jab. */
    static final class ClawPricks extends ChainJab {
        ClawPricks() {
            super("Claw Pricks", 3, 5,
                    Strike.of(1.4F).reach(3.0).stun(6).push(0.2),
                    Strike.of(1.5F).reach(3.0).stun(7).push(0.2),
                    Strike.of(2.0F).reach(3.0).stun(9).push(0.5).sound(net.minecraft.class_3417.field_14625, 1.4F));
            // The +3 Colony per hit comes from onDealtHit, not from the strikes themselves.
            info("3 claw pricks, 1.4 / 1.5 / 2.0 dmg, 3 reach (+3 Colony a hit)");
        }
    }

    /** Lance — hold up to 10 ticks for a stronger claw lunge. */
    static final class Lance extends ChargedStrike {
        Lance() {
            super("Lance", 70, 10,
                  Strike.of(2.2F).reach(3.3).stun(8).push(0.5),
                  Strike.of(3.6F).reach(3.6).stun(13).push(0.9).flags(8));
            // The full charge also carries flag 8, which the info text describes as cracking
            // guard.
            stamina = 10; info = "Hold up to 10 ticks: a claw lunge, 2.2 to 3.6 dmg, 3.3 to 3.6 reach; a full charge cracks guard";
        }
    }

    /**
     * Booby-Trap — lay a figurine on the ground that bites the next enemy to
     * step on it and starts the infection.
     */
    static final class BoobyTrap extends Move {
        BoobyTrap() {
            super("Booby-Trap", 60);
            stamina = 5; info = "A booby-trapped figurine on the floor where you aim (10 blocks; never within 2 of an enemy), armed after 15 ticks (magenta motes). An enemy who steps within 1.5 of it is bitten as the stand jumps in (1 dmg, 6 stun) and INFECTED. The infection runs 10 s: the lung first (4 s: 20% slower, 0.25 a second, and drowning - 2 stamina a second and no stamina coming back), then the head (0.45 a second, 10% slower, blinded briefly every 2 s); damage over time. While it's in them they're short of breath: their blows on you deal 35% less. Holding guard 20 ticks coughs it up, and a single hit of 4.5+ on you makes it come back out of everyone. Each trap works twice and lasts 20 s; 3 at most (the oldest goes). Striking it destroys it";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The aimed floor point, 10 and 5 passed to aimFloor.
            net.minecraft.class_243 at = Part9Util.aimFloor(rt, 10, 5);
            // never plant one right on top of an enemy
            for (net.minecraft.class_1309 e : Part9Util.enemiesNear(rt, at, 3.0))
                if (e.method_19538().method_1022(at) < 2.0) {
                    // Horizontal direction from the enemy to the aim point; the trap is moved 2.1
                    // from the enemy along it, just outside the 2.0 limit. Later enemies in the
                    // loop can move it again.
                    net.minecraft.class_243 back = at.method_1020(e.method_19538());
                    back = new net.minecraft.class_243(back.field_1352, 0, back.field_1350);
                    // When the aim point is straight above or below the enemy, the direction is
                    // undefined, so the reverse of the user's flat look is used instead.
                    if (back.method_1027() < 1e-4) back = rt.flatLook().method_1021(-1);
                    at = Part9Util.floor(rt, e.method_19538().method_1019(
                            back.method_1029().method_1021(2.1)));
                }
            while (s.traps.size() >= MAX_TRAPS) removeTrap(s.traps.remove(0));
            Trap t = new Trap();
            t.at = at; t.armedAt = rt.now() + TRAP_ARM; t.until = rt.now() + TRAP_LIFE;
            t.triggers = TRAP_TRIGGERS;
            t.vis = Part9Util.flier(rt, "bg_figurine", at.method_1031(0, 0.05, 0), 1.0F);
            Trap trap = t;
            // Striking the body sets triggers to 0; the next trapTick sees this and removes the
            // trap.
            t.body = Part9Util.body(rt, at, 992, 0.4F, false, (by, tags) -> {
                trap.triggers = 0;
                rt.level().method_14199(MAGENTA, trap.at.field_1352, trap.at.field_1351 + 0.3,
                        trap.at.field_1350, 10, 0.2, 0.2, 0.2, 0.05);
                rt.soundAt(trap.at, net.minecraft.class_3417.field_42582, 0.8F, 1.4F);
            });
            s.traps.add(t);
            rt.anim(11);
            rt.sound(net.minecraft.class_3417.field_42581, 0.8F, 1.6F);
            // Returning false here, unlike the windup moves that return true.
            return false;
        }
    }

    /** Contact Spread — a short-reach scratch that infects the lung. */
    static final class ContactSpread extends Move {
        ContactSpread() {
            super("Contact Spread", 80);
            stamina = 6; resourceCost = SPREAD_COST;
            info = "15 Colony. 6-tick reach, 3 blocks: 0.6 dmg and INFECTED (lung) - a guard stops the scratch but not the stand. Miss: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // This check only tests the balance; the Colony is spent in tick, and only when the
            // scratch lands.
            if (rt.resource < SPREAD_COST) {
                rt.deny("Needs " + (int) SPREAD_COST + " Colony");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) { rt.windup(6); rt.anim(9); rt.sound(net.minecraft.class_3417.field_15148, 1, 1.2F); return true; }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The hit resolves at tick 6, matching the 6-tick windup.
            if (t == 6) {
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(),
                        rt.look(), 3.0, 0.6);
                // A miss or a non-enemy spends nothing: 8 recovery and a 20-tick cooldown.
                if (e == null || !Part9Util.enemy(rt, e)) {
                    rt.recover(8); Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return true;
                }
                Hit h = Hit.of(rt.p, e, 0.6F).stun(6).flags(2049);
                h.origin = rt.p.method_19538();
                boolean landed = Combat.hit(h);
                // infect only if the scratch landed and the Colony could be paid
                if (landed && rt.spendResource(SPREAD_COST)) infect(rt, e, false, Slot.SPECIAL_1);
                else Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                rt.anim(11);
            }
            // Ends after tick 9, whether the scratch hit or missed.
            return t < 10;
        }
    }

    /** Worsen — pushes every infection within 24 blocks up to the head. */
    static final class Worsen extends Move {
        Worsen() {
            super("Worsen", 120);
            stamina = 5; resourceCost = WORSEN_COST;
            info = "20 Colony. In everyone infected within 24, it goes straight up to the head: 1.8 dmg and their eyes bleed - blinded for 1 s; in someone it had already reached the head of, it bursts a vessel: 2.6 dmg. Nobody infected: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < WORSEN_COST) {
                rt.deny("Needs " + (int) WORSEN_COST + " Colony");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            State s = (State) rt.st();
            // collect everyone infected in range first, then spend
            java.util.List<net.minecraft.class_1309> who = new java.util.ArrayList<>();
            // Targets are gathered before paying so that nobody in range means no Colony is spent;
            // expired entries that are still listed can count.
            for (java.util.Map.Entry<net.minecraft.class_1309, Infection> en : s.infected.entrySet())
                if (Part9Util.live(en.getKey()) && en.getKey().method_5739(rt.p) <= 24.0F)
                    who.add(en.getKey());
            if (who.isEmpty() || !rt.spendResource(WORSEN_COST)) {
                rt.deny("Nobody infected"); rt.recover(6);
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return true;
            }
            for (net.minecraft.class_1309 e : who) {
                Infection i = s.infected.get(e);
                // burst is read before toHead, so only targets already at the head take the 2.6
                // burst and 8 stun.
                boolean burst = i.head;
                if (!i.head) toHead(rt, e, i);
                Hit h = Hit.of(rt.p, e, burst ? WORSEN_DMG + WORSEN_BURST : WORSEN_DMG)
                        .stun(burst ? 8 : 6).flags(2048);
                h.origin = e.method_19538();
                Combat.hit(h);
                e.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919, 20, 0,
                        false, false, false));
                // Moving nextBlood out stops the periodic 12-tick blinding from following straight
                // after this 20-tick one.
                i.nextBlood = rt.now() + 40;
                net.minecraft.class_243 eye = e.method_33571();
                rt.level().method_14199(BLOOD, eye.field_1352, eye.field_1351, eye.field_1350, 16, 0.15, 0.1, 0.15, 0.05);
            }
            rt.sound(net.minecraft.class_3417.field_14651, 1, 0.8F);
            rt.recover(6);
            return true;
        }

        /**
         * The damage is dealt in start; tick only holds the move for 6 ticks.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }

        /**
         * Usable only while bit 1 from hudFlags is set, i.e. while anything is infected.
         */
        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 1) != 0; }
    }

    /** Groove Step — halves the next hit and infects a melee attacker. */
    static final class GrooveStep extends Move {
        GrooveStep() {
            super("Groove Step", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved, and a melee attacker within 5 is INFECTED (lung) by the contact. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the flag from any earlier use, so only a hit in this window marks the step as
            // connected.
            ActionData.reset(rt);
            ((State) rt.st()).stepUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_15148, 0.8F, 1.8F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // a whiff costs 14 recovery; a connected step runs a couple of ticks longer
            if (t == 11 && !d.flag) rt.recover(14);
            // A whiff ends after tick 10; a connected step runs to tick 12.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closes the window on any exit, so a cancelled step cannot still halve a later hit.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).stepUntil = 0; }
    }

    /** Slip Away — a short dash. */
    static final class SlipAway extends Move {
        SlipAway() {
            super("Slip Away", 70);
            stamina = 10; info = "A 5-block dash the way you're moving (backward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // dash is given 1.05 and 0.15; the info text reads this as a 5-block dash that goes
            // backward when standing still.
            Part9Util.dash(rt, 1.05, 0.15, true);
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_14694, 0.8F, 1.4F);
            return false;
        }
    }

    /** Colony — a ring telegraph, then everyone inside is infected at the head. */
    static final class Colony extends Move {
        Colony() {
            super("Colony", 850);
            stamina = 10; resourceCost = ULT_COST;
            info = "60 Colony. 14-tick telegraph (a magenta ring 6 blocks round you), then everyone still inside is overrun: 2.0 dmg and INFECTED straight to the head, then 0.9 every 10 ticks four times (ultimate; 6 at most, plus the infection). Step out of the ring to avoid it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Colony");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20); return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Pays up front; if the payment fails the move does not start.
            if (!rt.spendResource(ULT_COST)) return false;
            State s = (State) rt.st();
            // Clears any previous colony so its waves and cap totals do not mix with the new one.
            endColony(s);
            s.colonyStart = rt.now();
            rt.windup(14); rt.anim(7);
            Part9Util.showOthers(rt.p, K_COLONY, "COLONY", 0xFFFF5A5A, 16);
            rt.sound(net.minecraft.class_3417.field_14980, 1.2F, 0.5F);
            return true;
        }

        /**
         * Keeps the move alive until tick 15, past the eruption at 14; the waves then run from the
         * stand's tick, not from this move.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 16; }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            Part9Util.clearOthers(rt.p, K_COLONY);
            // after eruption the landed waves run on; only a cancel before it collapses the swarm
            State s = (State) rt.st();
            // An interruption before tick 14 removes the colony before it erupts; later on, the
            // infected members keep taking waves.
            if (interrupted && s.colonyStart >= 0 && rt.now() - s.colonyStart < 14)
                endColony(s);
        }
    }
}
