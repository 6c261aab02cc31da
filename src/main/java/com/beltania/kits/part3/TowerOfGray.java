/*
 * Defines a stand kit with a single flying beetle that leaves its user to sting targets, hound
 * them, hover over a spot and fly home. A per-user State object holds the beetle's flight, hound,
 * mark and act timers. Moves change that State, by starting a dart, setting a hound target or
 * hover point, or marking a target. The per-tick method then turns the State into a beetle
 * position and attaches a strikable hitbox that lets enemies swat the beetle. Stings go through
 * pass, which pays Buzz through landed, and Tongue Rip records every cooldown it raises so
 * onRemove can undo them.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Timings throughout are in ticks read from rt.now(). Each runtime gets its own State from
 * newState, and every helper reaches it by casting rt.st(), so helpers only work on runtimes that
 * use this kit.
 */
public class TowerOfGray extends StandKit {
    static final int TONGUE = -3558262;
    static final class_2390 GRAY = new class_2390(new Vector3f(0.55f, 0.62f, 0.66f), 0.7f);
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.75f, 0.05f, 0.05f), 1.0f);

    /**
     * Reach of a jab pass and of the fallback point it flies to when no target is found.
     */
    static final double PASS_RANGE = 6.0;
    /**
     * Length of a full Z hound, 160 ticks, matching the 8 s in the Hound info; a lurking hound
     * that latches on gets half of this.
     */
    static final int PESTER_TICKS = 160;
    static final int PASS_PESTER = 60; // jab passes refresh the hound briefly
    static final float STING = 0.85f;
    static final int STING_STUN = 2;
    static final float BUZZ_SPEED = 0.10f;
    /**
     * Seal length for the Tower Needle's Tongue Rip, 25 ticks, matching the 1.25 s in its info.
     */
    static final int RIP_TICKS = 25;
    static final int RUNDOWN_STUN = 2;

    /**
     * One cooldown raised on a victim by Tongue Rip. until is the tick the raised cooldown ends,
     * so onRemove can tell whether the slot still carries this kit's value.
     */
    record Rip(StandRuntime victim, Slot slot, int until) {}

    /**
     * Per-user flight and combat memory. A null beetle means the beetle is home with the user. A
     * nonzero dartEnd means a dart is in flight or has just finished and not yet been settled.
     */
    final static class State {
        /**
         * beetle is the last computed flight position. dartFrom and dartTo are the ends of the
         * current straight dart.
         */
        class_243 beetle, dartFrom, dartTo;
        int dartStart, dartEnd;
        /**
         * pester is the hounded entity, valid only while pesterUntil is ahead. houndZUntil marks
         * hounds started by Z or by a lurk latch, which Z may recall.
         */
        class_1309 pester;
        int pesterUntil, houndZUntil;
        /**
         * hoverAt is the lurk spot used when Hound finds no target, and it expires at hoverUntil.
         */
        class_243 hoverAt;
        int hoverUntil;
        /**
         * orbit is the sway phase while circling the hounded target. nextNip is the earliest tick
         * for the next chip nip.
         */
        double orbit;
        int nextNip;
        /**
         * hitbox is the line entity that makes the flying beetle strikable. lastSwatEvent
         * debounces struck, and swattedUntil keeps the beetle grounded after a swat.
         */
        LineEntity hitbox;
        int swattedUntil, lastSwatEvent;
        /**
         * Starts far in the past so that Buzz decay can begin without a sting ever having landed.
         */
        int lastLanded = -1000;
        class_1309 marked;
        int markUntil;
        /**
         * actUntil is the end of the Harmless Old Man act window. actTriggered limits the
         * counter-sting to the first attacker.
         */
        int actUntil;
        boolean actTriggered;
        /**
         * anchor and stillSince hold, per nearby entity, the spot it last moved from and the tick
         * it arrived there. Weak keys let entities that are no longer referenced drop out.
         */
        final Map<class_1309, class_243> anchor = new WeakHashMap<>();
        final Map<class_1309, Integer> stillSince = new WeakHashMap<>();
        final List<Rip> rips = new ArrayList<>();
    }

    /**
     * Sets the kit's display and balance data and binds one move to each of the eight slots.
     */
    public TowerOfGray() {
        super("tower_of_gray", "Tower of Gray");
        rig = RigFamily.SWARM;
        swarmUnits = 1;
        modelScale = 0.55f;
        palette = new int[]{3033679, 5992076, 13218954, 14698568};
        resourceName = "Buzz";
        resourceColor = -6310724;
        resourceHow = "Buzz fills when the beetle's stings land: +6, +12 on a Sitting Duck " +
                "(stood still 0.75 s, or running from you), double on a Blood-Marked target; " +
                "+6 when it dodges a swat. You run up to 10% faster with it. Drains 5/s after " +
                "3 s without landing, down to the reserve line. Massacre needs 60.";
        role = "Relentless hit-and-run pursuer";
        canonStats = "EAACEE";
        user = "Gray Fly";
        part = 3;
        plan = "Never let them rest: sting, peel off, sting again, and punish anyone who stops " +
                "moving or turns to run.";

        set(Slot.JAB, new BuzzPass());
        set(Slot.HEAVY, new TowerNeedle());
        set(Slot.SIGNATURE, new Pester());
        set(Slot.SPECIAL_1, new RunDown());
        set(Slot.SPECIAL_2, new BloodMark());
        set(Slot.DEFENSIVE, new HarmlessOldMan());
        set(Slot.MOBILITY, new Scurry());
        set(Slot.ULTIMATE, new Massacre());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        return 20f;
    }

    // ===== shared helpers =====

    /** Acquisition: lowest score of angle and distance in the cone, players preferred over other mobs. */
    static class_1309 aim(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * True only while the stand is summoned and its entity exists and has not been removed.
     */
    static boolean standOut(StandRuntime rt) {
        return rt.summoned && rt.stand != null && !rt.stand.method_31481();
    }

    /**
     * A target counts only when it is non-null, living, not removed, and in the same world as the
     * user.
     */
    static boolean alive(class_1309 e, StandRuntime rt) {
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908();
    }

    /** Where the beetle is: its flight position, else the nearby stand body, else just ahead of the user's eyes. */
    static class_243 beetlePos(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.beetle != null) return s.beetle;
        if (standOut(rt) && rt.stand.method_19538().method_1022(rt.p.method_19538()) < 3)
            return rt.stand.method_19538().method_1031(0, 0.9, 0);
        return rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.6));
    }

    /**
     * dartEnd is reset to 0 when a dart settles or the beetle goes home, so this is false outside
     * a flight.
     */
    static boolean darting(StandRuntime rt) {
        return rt.now() < ((State) rt.st()).dartEnd;
    }

    static boolean pestering(StandRuntime rt) {
        State s = (State) rt.st();
        return alive(s.pester, rt) && rt.now() < s.pesterUntil;
    }

    // ===== beetle flight =====

    static void dart(StandRuntime rt, class_243 from, class_243 to, int ticks) {
        State s = (State) rt.st();
        s.dartFrom = from;
        s.dartTo = to;
        s.dartStart = rt.now();
        s.dartEnd = rt.now() + Math.max(1, ticks);
        s.beetle = from;
        rt.soundAt(from, class_3417.field_20604, 0.7f, 1.8f);
        for (int i = 0; i <= 6; i++) { // wing-smudge trail end to end
            class_243 p = from.method_35590(to, i / 6.0);
            rt.level().method_14199(GRAY, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    /** Standing-still is enough (0.75 s), or turning your back. */
    static boolean sittingDuck(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Integer since = s.stillSince.get(e);
        if (since != null && rt.now() - since >= 15) return true;
        return e.method_5739(rt.p) > 2 && !Combat.isFront(e, rt.p.method_19538());
    }

    /** Buzz payout for a landed sting, doubled on a sitting duck and again on the Blood-Marked target. */
    static void landed(StandRuntime rt, class_1309 target, class_243 from, float base, boolean duck) {
        State s = (State) rt.st();
        float gain = duck ? base * 2 : base;
        if (target == s.marked && rt.now() < s.markUntil) gain *= 2;
        rt.addResource(gain);
        s.lastLanded = rt.now();
    }

    /**
     * Dart to {@code target} (or the fallback point when there's none), sting every unit the
     * straight path cuts through, then peel back out sideways. A live target is hounded briefly
     * afterwards.
     */
    static boolean pass(StandRuntime rt, class_243 from, class_1309 target, class_243 fallback, float dmg,
            int stun, int flags, int ticks) {
        // With no target the flight aims at the fallback point. A zero-length offset falls back to
        // the look direction so the normalize step is well defined.
        class_243 aimAt = target != null ? target.method_5829().method_1005() : fallback;
        class_243 d = aimAt.method_1020(from);
        if (d.method_1027() < 1.0E-4) d = rt.look();
        class_243 dir = d.method_1029();
        // Adds 0.4 so the dart overshoots the target center slightly, capped at 16 blocks. When a
        // block is in the way the dart stops 0.3 short of it.
        double len = Math.min(16, d.method_1033() + 0.4);
        class_243 wall = Hitbox.blockHit(rt.level(), from, dir, len, rt.p);
        class_243 end = wall != null ? wall.method_1020(dir.method_1021(0.3)) : from.method_1019(dir.method_1021(len));
        boolean any = false;
        LineEntity.strikeAlong(rt.level(), from, end, 0.4, rt.p, 1);
        // The capsule is 0.55 wide and reaches 0.4 past the dart's end. A sitting duck takes 1.5x
        // damage, so the 0.85 jab sting becomes 1.275.
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, dir, from.method_1022(end) + 0.4, 0.55)) {
            boolean duck = sittingDuck(rt, e);
            Hit h = Hit.of(rt.p, e, duck ? dmg * 1.5f : dmg).stun(stun).push(0.3).dir(dir)
                    .flags(1 | flags);
            if (rt.stand != null && !rt.stand.method_31481()) h.via(rt.stand);
            h.origin = from;
            if (Combat.hit(h)) {
                any = true;
                // Blocked hits and passes whose flags carry bit 0x40 pay no Buzz. Massacre's 2112
                // carries that bit, while Run Down's 2048 does not.
                if (!h.blocked && (flags & 0x40) == 0) landed(rt, e, from, 6, duck);
                rt.level().method_14199(class_2398.field_11205, e.method_23317(),
                        e.method_23318() + e.method_17682() * 0.7, e.method_23321(), duck ? 9 : 4, 0.2, 0.2, 0.2, 0.1);
                if (duck) rt.soundAt(e.method_19538(), class_3417.field_20606, 1f, 0.7f);
            }
        }
        // The dart starts only after the hits are resolved, so the damage lands at once while the
        // beetle's visible flight follows behind.
        dart(rt, from, end, ticks);
        rt.soundAt(end, class_3417.field_20606, 0.8f, 1.6f);
        // peel back out sideways
        class_243 back = from.method_1020(end);
        back = back.method_1027() < 1.0E-4 ? rt.look().method_1021(-1) : back.method_1029();
        // back points from the end toward the start. side is horizontally perpendicular to it, 1.2
        // blocks long, on a random side. The retreat point is 3 blocks back, 1.2 to the side and
        // 0.4 up. If blocks lie between the end and that point, the peel stays at the end.
        class_243 side = new class_243(-back.field_1350, 0, back.field_1352)
                .method_1021((rt.p.method_59922().method_43056() ? 1 : -1) * 1.2);
        class_243 retreat = end.method_1019(back.method_1021(3)).method_1019(side).method_1031(0, 0.4, 0);
        class_243 rwall = Hitbox.blockHit(rt.level(), end, retreat.method_1020(end), end.method_1022(retreat), rt.p);
        class_243 peel = rwall != null ? end : retreat;
        // The peel runs only when the beetle is still out and no later dart has pushed dartEnd
        // further out. The -1 allows for the callback firing on the tick the dart ends.
        rt.schedule(Math.max(1, ticks), () -> {
            State st = (State) rt.st();
            if (st.beetle != null && rt.now() >= st.dartEnd - 1) dart(rt, st.beetle, peel, 3);
        });
        State s = (State) rt.st();
        // A living target is hounded for at least 60 more ticks, and a longer hound is never
        // shortened. houndZUntil is left alone, so this short follow cannot be recalled with Z.
        if (target != null && target.method_5805()) {
            s.pester = target;
            s.pesterUntil = Math.max(s.pesterUntil, rt.now() + PASS_PESTER);
        }
        return any;
    }

    /** Seal the victim's Z/R (or Z/R/G) keys for up to {@code ticks}, remembering each seal so it can be undone. */
    static void tongueRip(StandRuntime rt, class_1309 target, int ticks, boolean both) {
        StandRuntime ort = StandManager.get(target);
        int now = rt.now();
        int sealed = Status.of(target).sealTicks(now, ticks);
        if (ort != null && sealed > 0) {
            State s = (State) rt.st();
            Slot[] slots = both ? new Slot[]{Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2}
                    : new Slot[]{Slot.SIGNATURE, Slot.SPECIAL_1};
            for (Slot sl : slots) {
                if (ort.cooldownLeft(sl) < sealed) {
                    ort.setCooldown(sl, sealed);
                    s.rips.add(new Rip(ort, sl, now + sealed));
                }
            }
            s.rips.removeIf(r -> now >= r.until());
        }
        if (target instanceof class_3222 sp && ort != null && sealed > 0)
            sp.method_7353(class_2561.method_43470(
                    both ? "Tongue cut! (Z/R/G locked)" : "Tongue cut! (Z/R locked)"), true);
        rt.level().method_14199(BLOOD, target.method_23317(), target.method_23320() - 0.2, target.method_23321(),
                10, 0.15, 0.1, 0.15, 0.02);
    }

    /**
     * Clears only the hound and lurk state. The beetle is not moved here: with no hound or hover
     * left, the per-tick method flies it back to the user.
     */
    static void recall(StandRuntime rt) {
        State s = (State) rt.st();
        s.pester = null;
        s.hoverAt = null;
        s.pesterUntil = 0;
        s.houndZUntil = 0;
    }

    /** Only a full Z hound can be recalled — jabs' short follow-ups don't count. */
    static boolean houndedByZ(StandRuntime rt) {
        State s = (State) rt.st();
        return s.hoverAt != null
                || (pestering(rt) && rt.now() < s.houndZUntil);
    }

    /**
     * Removes the hitbox entity if there is one, so the per-tick method builds a fresh one on the
     * next flight.
     */
    static void dropHitbox(State s) {
        if (s.hitbox != null) s.hitbox.method_31472();
        s.hitbox = null;
    }

    /**
     * Puts the beetle home at once, with no return flight. The stand body is only re-attached when
     * it is flagged as detached.
     */
    static void home(StandRuntime rt) {
        State s = (State) rt.st();
        s.beetle = null;
        s.dartEnd = 0;
        dropHitbox(s);
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
            rt.stand.setRemote(null);
    }

    /**
     * Called by the beetle hitbox's listener. Events less than 8 ticks after the last one are
     * ignored, so one swing is counted once.
     */
    static void struck(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        int now = rt.now();
        if (now - s.lastSwatEvent < 8) return;
        s.lastSwatEvent = now;
        class_243 at = beetlePos(rt);
        // A beetle mid-dart dodges: its user gets 6 Buzz and nothing else changes.
        if (darting(rt)) {
            // A darting beetle dodges the swat: Buzz for its user
            rt.addResource(6);
            rt.level().method_14199(class_2398.field_11204, at.field_1352, at.field_1351, at.field_1350,
                    3, 0.1, 0.1, 0.1, 0.02);
            rt.soundAt(at, class_3417.field_20605, 0.8f, 2);
            return;
        }
        // Swatted out of the air
        s.swattedUntil = now + 60;
        recall(rt);
        home(rt);
        rt.level().method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350,
                12, 0.2, 0.2, 0.2, 0.15);
        rt.soundAt(at, class_3417.field_20603, 1.2f, 0.8f);
        // The user's own moves are locked for up to 40 ticks. A cooldown on jab, heavy or Special
        // 1 is only raised, never cut. The swatter then deals 1.5 damage and 8 stun to the user,
        // with the hit starting from where the beetle was.
        int lock = Status.of(rt.p).sealTicks(now, 40);
        for (Slot sl : new Slot[]{Slot.JAB, Slot.HEAVY, Slot.SPECIAL_1})
            if (lock > 0 && rt.cooldownLeft(sl) < lock) rt.setCooldown(sl, lock);
        Hit h = Hit.of(by, rt.p, 1.5f).stun(8).flags(144);
        h.origin = at;
        Combat.hit(h);
        rt.deny("Swatted!");
        if (by instanceof class_3222 sp)
            sp.method_7353(class_2561.method_43470("Swatted the beetle!"), true);
    }

    // ===== kit passives =====

    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        return s.beetle != null;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 tells the Hound move's label to read Recall.
        return houndedByZ(rt) ? 1 : 0;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        recall(rt);
        home(rt);
    }

    @Override
    public float speedMult(StandRuntime rt) {
        // Scales linearly with Buzz, reaching +10% at a full meter. For example, a meter at half
        // its maximum gives 1.05.
        return 1 + 0.10f * rt.resource / rt.kit.resourceMax;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        recall(rt);
        home(rt);
        State s = (State) rt.st();
        s.marked = null;
        int now = rt.now();
        for (Rip r : s.rips)
            if (now < r.until() && r.victim().cooldownUntil[r.slot().ordinal()] == r.until())
                r.victim().cooldownUntil[r.slot().ordinal()] = now;
        s.rips.clear();
        s.anchor.clear();
        s.stillSince.clear();
    }

    /** Harmless Old Man (passive half): halve hits during the act; the attacker gets stung. */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (rt.action instanceof HarmlessOldMan && rt.now() < s.actUntil && !hit.has(64)) {
            hit.damage *= 0.5f;
            class_1309 attacker = hit.attacker;
            // Setting the action's flag tells HarmlessOldMan.tick the act connected, so no whiff
            // recovery applies. The counter-sting waits 2 ticks and is skipped if either side has
            // died by then.
            if (!s.actTriggered && attacker != null && attacker.method_5805()) {
                s.actTriggered = true;
                ActionData.of(rt).flag = true;
                rt.schedule(2, () -> {
                    if (attacker.method_5805() && rt.p.method_5805())
                        pass(rt, beetlePos(rt), attacker, attacker.method_19538(), 1.6f, 12, 0, 3);
                });
                rt.level().method_14199(GRAY, rt.p.method_23317(), rt.p.method_23318() + 0.3, rt.p.method_23321(),
                        10, 0.5, 0.1, 0.5, 0);
            }
        }
        return false;
    }

    // ===== per-tick =====

    @Override
    public void tick(StandRuntime rt) {
        // Runs each tick, in this order: Buzz decay and the mark are handled first, then movement
        // memory, then the beetle's flight. Stillness memory is updated before the summon check,
        // so stillSince stays current while the stand is not out.
        State s = (State) rt.st();
        int now = rt.now();
        // Decay is held off for 60 ticks after the last landed sting or nip.
        if (now - s.lastLanded > 60) rt.decay(0.25f);
        if (s.marked != null && (now >= s.markUntil || !s.marked.method_5805())) s.marked = null;
        if (s.marked != null && now % 10 == 0)
            rt.level().method_14199(BLOOD, s.marked.method_23317(), s.marked.method_23318() + 0.1,
                    s.marked.method_23321(), 3, 0.3, 0.05, 0.3, 0);
        // Sitting-duck memory: when each nearby entity last moved more than a block, tracked
        // whether or not the stand is out.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 24)) {
            class_243 a = s.anchor.get(e);
            class_243 at = e.method_19538();
            // Only horizontal movement counts. Drifting up to 1 block around the anchor keeps the
            // stillness timer running, and moving further re-anchors the entity at its new spot.
            if (a == null || new class_243(at.field_1352 - a.field_1352, 0, at.field_1350 - a.field_1350)
                    .method_1033() > 1) {
                s.anchor.put(e, at);
                s.stillSince.put(e, now);
            }
        }
        // When the stand is not out, the beetle is forgotten and its hitbox dropped without a
        // flight home.
        if (!standOut(rt)) {
            s.beetle = null;
            dropHitbox(s);
            return;
        }
        if (now < s.swattedUntil) {
            if (s.beetle != null) home(rt);
            if (now % 6 == 0)
                rt.particles(class_2398.field_11251, rt.p.method_19538()
                        .method_1019(rt.flatLook().method_1021(-0.6)).method_1031(0, 0.3, 0), 1, 0.1, 0);
            return;
        }

        // The first branch that applies picks where the beetle goes: an active dart, then settling
        // a finished dart, then hounding, then lurking, then flying home. pos stays null when the
        // beetle is already home.
        class_243 pos = null;
        if (now < s.dartEnd && s.dartFrom != null) {
            // Interpolation fraction through the dart, capped at 1. For example, a 3-tick dart
            // started at tick 100 gives 1/3 of the way at tick 101.
            double k = (double) (now - s.dartStart) / Math.max(1, s.dartEnd - s.dartStart);
            pos = s.dartFrom.method_35590(s.dartTo, Math.min(1, k));
        } else if (s.dartEnd != 0 && now >= s.dartEnd && s.dartTo != null) {
            pos = s.dartTo;
            s.dartEnd = 0;
        } else if (pestering(rt)) {
            class_1309 t = s.pester;
            if (t.method_5739(rt.p) > 24) {
                recall(rt); // lost the target: come home
            } else {
                // Circle the target at 2.4-3.2 blocks, swaying around the side facing the user
                s.orbit += 0.21;
                class_243 toUser = rt.p.method_19538().method_1020(t.method_19538());
                toUser = new class_243(toUser.field_1352, 0, toUser.field_1350);
                if (toUser.method_1027() < 1.0E-4) toUser = new class_243(0, 0, 1);
                class_243 off = toUser.method_1029().method_1024((float) (Math.sin(s.orbit) * 0.9))
                        .method_1021(2.8 + 0.4 * Math.sin(now * 0.31));
                class_243 want = t.method_19538().method_1019(off)
                        .method_1031(0, t.method_17682() * 0.8 + 0.3 * Math.sin(now * 0.5), 0);
                class_243 cur = s.beetle != null ? s.beetle : beetlePos(rt);
                class_243 d = want.method_1020(cur);
                // The beetle moves at most 1.1 blocks per tick toward the orbit point, so it
                // chases rather than teleports.
                pos = d.method_1033() <= 1.1 ? want : cur.method_1019(d.method_1029().method_1021(1.1));
                if (now % 8 == 0) rt.soundAt(pos, class_3417.field_20604, 0.45f, 1.9f);
                // Chip nips: faster from a sitting duck
                boolean duck = sittingDuck(rt, t);
                // A nip needs the beetle within 3.8 blocks of the target's center. It repeats
                // every 30 ticks, or every 15 on a sitting duck, matching the 1.5 s and 0.75 s in
                // the Hound info. Unblocked nips pay base 4 Buzz.
                if (now >= s.nextNip && pos.method_1022(t.method_5829().method_1005()) < 3.8) {
                    s.nextNip = now + (duck ? 15 : 30);
                    Hit h = Hit.of(rt.p, t, 0.5f).flags(4225)
                            .slot(Slot.SIGNATURE);
                    h.via(rt.stand);
                    h.origin = pos;
                    if (Combat.hit(h) && !h.blocked) landed(rt, t, pos, 4, duck);
                    rt.level().method_14199(GRAY, t.method_23317(), t.method_23318() + t.method_17682() * 0.8,
                            t.method_23321(), 3, 0.2, 0.2, 0.2, 0);
                }
            }
        } else if (s.hoverAt != null && now < s.hoverUntil) {
            // Lurking hound: hang over the spot until someone comes within 4 blocks, then latch on
            class_243 cur = s.beetle != null ? s.beetle : beetlePos(rt);
            class_243 want = s.hoverAt.method_1031(0.3 * Math.sin(now * 0.6), 0.2 * Math.sin(now * 0.9),
                    0.3 * Math.cos(now * 0.6));
            class_243 d = want.method_1020(cur);
            pos = d.method_1033() <= 0.9 ? want : cur.method_1019(d.method_1029().method_1021(0.9));
            // Only the first entity the sphere returns is taken. It is hounded for 80 ticks, and
            // houndZUntil is set so that Z can recall it. Clearing hoverAt ends the lurk.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, pos, 4)) {
                s.pester = e;
                s.pesterUntil = now + PESTER_TICKS / 2;
                s.houndZUntil = s.pesterUntil;
                s.hoverAt = null;
                break;
            }
        } else if (s.beetle != null) {
            // Recalled: fly back to the user
            s.hoverAt = null;
            class_243 want = rt.p.method_19538().method_1031(0, 1.6, 0);
            class_243 d = want.method_1020(s.beetle);
            if (d.method_1033() < 1.5) home(rt);
            else pos = s.beetle.method_1019(d.method_1029().method_1021(Math.min(d.method_1033(), 1.2)));
        }

        // The hitbox follows the stand body from 0.15 to 0.6 along it. It is rebuilt whenever it
        // is missing or removed, and its listener routes every strike to struck.
        if (pos != null) {
            s.beetle = pos;
            rt.stand.setRemote(pos);
            if (now % 3 == 0)
                rt.level().method_14199(GRAY, pos.field_1352, pos.field_1351 + 0.3, pos.field_1350,
                        1, 0.1, 0.1, 0.1, 0);
            if (s.hitbox == null || s.hitbox.method_31481()) {
                LineEntity l = Shots.line(rt, 5, 0xFFFFFF);
                l.startAt(rt.stand, 0.15f).endAt(rt.stand, 0.6f);
                l.listener = (line, by, tags) -> struck(rt, by);
                Shots.addLine(rt, l);
                s.hitbox = l;
            }
        }
    }

    // ===== moves =====

    static final class BuzzPass extends Move {
        /**
         * The jab chain alternates between two stings. The second one sets a 20-tick cooldown.
         */
        BuzzPass() {
            super("Hit and Run", 0);
            info = "2-sting chain: the beetle darts at your target (6 blocks), stings and peels " +
                    "off: " + STING + " dmg, " + STING_STUN + " stun each, x1.5 on a Sitting Duck " +
                    "(still for 0.75 s, or running from you)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            int sl = Slot.JAB.ordinal();
            // A gap of more than 14 ticks since the last sting restarts the chain. count is 0 for
            // the first sting and 1 for the second.
            if (rt.now() - rt.chainAt[sl] > 14) rt.chain[sl] = 0;
            ActionData d = ActionData.reset(rt);
            d.count = rt.chain[sl] % 2;
            rt.anim(d.count == 0 ? 1 : 2);
            rt.windup(3);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Fires on tick 3, after the windup. It uses a 14° cone out to 6 blocks. When no
            // target is found, the fallback point is the first block in the look direction or 6
            // blocks ahead.
            if (t == 3) {
                int sl = Slot.JAB.ordinal();
                class_1309 target = aim(rt, PASS_RANGE, 14);
                if (target == null && pestering(rt))
                    target = ((State) rt.st()).pester; // nothing in the cone: sting the hounded target
                class_243 eye = rt.p.method_33571();
                class_243 wall = Hitbox.blockHit(rt.level(), eye, rt.look(), PASS_RANGE, rt.p);
                class_243 fallback = wall != null ? wall : eye.method_1019(rt.look().method_1021(PASS_RANGE));
                pass(rt, beetlePos(rt), target, fallback, STING, STING_STUN, 0, 3);
                rt.chain[sl] = d.count + 1;
                rt.chainAt[sl] = rt.now();
                if (d.count == 1) {
                    rt.chain[sl] = 0;
                    rt.setCooldown(Slot.JAB, 20);
                }
            }
            // The first sting ends once t reaches 9 and the second once t reaches 11.
            return t < (3 + (d.count == 1 ? 8 : 6));
        }
    }

    static final class TowerNeedle extends Move {
        TowerNeedle() {
            super("Tower Needle", 100);
            stamina = 10;
            info = "8-tick windup (a beetle out hovering can be swatted): 7-block tongue from the " +
                    "beetle, 3.2 dmg, 8 stun, guard crush. Unblocked: Tongue Rip seals their Z " +
                    "and R for up to 1.25 s";
        }

        /**
         * The target is picked at start, from an 18° cone out to 10 blocks, or else the hounded
         * target. It is not picked again when the needle fires.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = aim(rt, 10, 18);
            if (d.target == null && pestering(rt)) d.target = ((State) rt.st()).pester;
            rt.anim(3);
            rt.windup(8);
            rt.soundAt(beetlePos(rt), class_3417.field_20604, 1.2f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 8 && t % 2 == 0) {
                class_243 b = beetlePos(rt);
                rt.level().method_14199(BLOOD, b.field_1352, b.field_1351, b.field_1350, 1, 0.05, 0.05, 0.05, 0);
            }
            // Fires on tick 8. It aims at the target's center if the target is still alive, else
            // along the look. The tongue reaches 7 blocks from the beetle or stops at a block, and
            // it hits only the first entity along a 0.45-wide line. Buzz and the Z/R Tongue Rip
            // need an unblocked hit, while recovery applies only when nothing was hit at all, so a
            // blocked hit skips both.
            if (t == 8) {
                rt.anim(13);
                class_243 from = beetlePos(rt);
                class_243 dir = d.target != null && d.target.method_5805()
                        ? d.target.method_5829().method_1005().method_1020(from) : rt.look();
                if (dir.method_1027() < 1.0E-4) dir = rt.look();
                dir = dir.method_1029();
                class_243 wall = Hitbox.blockHit(rt.level(), from, dir, 7, rt.p);
                class_243 tip = wall != null ? wall : from.method_1019(dir.method_1021(7));
                LineEntity l = Shots.line(rt, 3, TONGUE);
                l.startAt(from).endAt(tip);
                l.life = 6;
                Shots.addLine(rt, l);
                rt.soundAt(from, class_3417.field_15001.comp_349(), 0.9f, 1.8f);
                LineEntity.strikeAlong(rt.level(), from, tip, 0.3, rt.p, 1);
                class_1309 hitT = Hitbox.first(rt.level(), rt.p, from, dir, from.method_1022(tip), 0.45);
                boolean ok = false;
                if (hitT != null) {
                    Hit h = Hit.of(rt.p, hitT, 3.2f).stun(8).push(0.6).dir(dir).flags(9);
                    h.origin = from;
                    if (Combat.hit(h)) {
                        ok = true;
                        if (!h.blocked) {
                            landed(rt, hitT, from, 12, sittingDuck(rt, hitT));
                            tongueRip(rt, hitT, RIP_TICKS, false);
                        }
                    }
                }
                if (!ok) rt.recover(12);
            }
            // The move ends once t reaches 14.
            return t < 14;
        }
    }

    static final class Pester extends Move {
        Pester() {
            super("Hound", 120);
            stamina = 6;
            info = "The beetle hounds the target (16 blocks) for 8 s, hanging 3 blocks off them: " +
                    "chip nips 0.5 every 1.5 s (every 0.75 s if they stand still). No target: it " +
                    "scouts the spot and latches onto whoever comes within 4. Z again: recall " +
                    "(after a jab's short 3 s follow, Z sends the full hound)";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            if (!houndedByZ(rt)) return false;
            recall(rt);
            rt.soundAt(beetlePos(rt), class_3417.field_20605, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 t = aim(rt, 16, 20);
            if (t == null && pestering(rt)) t = s.pester;
            class_243 from = beetlePos(rt);
            if (t != null) {
                s.pester = t;
                s.pesterUntil = rt.now() + PESTER_TICKS;
                s.houndZUntil = s.pesterUntil;
                s.hoverAt = null;
                class_243 side = t.method_19538().method_1019(rt.flatLook().method_1024(1.5707964f).method_1021(2.4))
                        .method_1031(0, t.method_17682() * 0.8, 0);
                dart(rt, from, side, 4); // swoop in and engage
                if (t instanceof class_3222 sp)
                    sp.method_7353(class_2561.method_43470("Something is buzzing around you..."), true);
            } else {
                // With no target, the beetle lurks 0.8 before the first block along the look
                // within 16, or 12 blocks ahead, raised 0.6. The lurk lasts 200 ticks.
                class_243 eye = rt.p.method_33571();
                class_243 wall = Hitbox.blockHit(rt.level(), eye, rt.look(), 16, rt.p);
                class_243 at = wall != null ? wall.method_1020(rt.look().method_1021(0.8))
                        : eye.method_1019(rt.look().method_1021(12));
                s.hoverAt = at.method_1031(0, 0.6, 0);
                s.hoverUntil = rt.now() + 200;
                s.pester = null;
                dart(rt, from, s.hoverAt, 6);
            }
            rt.anim(11);
            // Returns false, so no action stays running; the hound itself is carried by State and
            // the per-tick method.
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // Bit 1 comes from hudFlags, which sets it while a Z hound or lurk is active.
            return (hudFlags & 1) != 0 ? "Recall" : this.name;
        }
    }

    static final class RunDown extends Move {
        RunDown() {
            super("Run Down", 120);
            stamina = 10;
            info = "6-tick windup: the beetle chases the target (6 blocks) and stings 3 times, 7 " +
                    "ticks apart, from wherever it is: 1.0 dmg, 2 stun each (x1.5 on a Sitting Duck)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = aim(rt, 6, 18);
            if (d.target == null && pestering(rt)) d.target = ((State) rt.st()).pester;
            rt.anim(7);
            rt.windup(6);
            rt.soundAt(beetlePos(rt), class_3417.field_20604, 1.2f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Sting attempts come at t = 6, 13 and 20, capped at three. Each pass starts from
            // wherever the beetle is and falls back to the target's feet as its aim point.
            if (t >= 6 && (t - 6) % 7 == 0 && d.count < 3) {
                class_1309 tg = d.target;
                // A lost target is one that is null, dead or more than 12 blocks away. Only a loss
                // before the first sting whiffs a pass 10 blocks ahead and adds 10 ticks of
                // recovery. Setting count to 3 stops any later stings, and the move then ends at
                // tick 12 instead of 27.
                if (tg == null || !tg.method_5805() || tg.method_5739(rt.p) > 12) {
                    if (d.count == 0) { // whiffed the chase
                        class_243 eye = rt.p.method_33571();
                        pass(rt, beetlePos(rt), null, eye.method_1019(rt.look().method_1021(10)), 1.0f, STING_STUN, 0, 4);
                        rt.recover(10);
                    }
                    d.count = 3;
                    return t < 12;
                }
                pass(rt, beetlePos(rt), tg, tg.method_19538(), 1.0f, STING_STUN, 2048, 2);
                d.count++;
            }
            return t < 27;
        }
    }

    static final class BloodMark extends Move {
        BloodMark() {
            super("Blood Mark", 300);
            stamina = 6;
            info = "Mark the target (16 blocks) for 6 s: you see them through walls and every " +
                    "landed sting or nip builds double Buzz. No target: 1 s cooldown";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 t = aim(rt, 16, 25);
            rt.anim(11);
            if (t == null) {
                class_243 at = rt.p.method_33571().method_1019(rt.look().method_1021(4));
                rt.level().method_14199(BLOOD, at.field_1352, at.field_1351, at.field_1350, 12, 0.6, 0.2, 0.1, 0);
                rt.recover(8);
                rt.setCooldown(Slot.SPECIAL_2, 20);
                rt.deny("No one to mark (16 blocks)");
                return false;
            }
            s.marked = t;
            s.markUntil = rt.now() + 120;
            StandRuntime.creditEffect(t);
            Net.reveal(rt.p, List.of(t), 120); // see the mark through walls for its duration
            if (t instanceof class_3222 sp)
                sp.method_7353(class_2561.method_43470("MASSACRE!"), true);
            rt.level().method_14199(BLOOD, t.method_23317(), t.method_23318() + 0.1, t.method_23321(),
                    20, 0.4, 0.05, 0.4, 0);
            rt.soundAt(t.method_19538(), class_3417.field_20606, 1f, 0.6f);
            return false;
        }
    }

    static final class HarmlessOldMan extends Move {
        HarmlessOldMan() {
            super("Harmless Old Man", 110);
            info = "12-tick act: hits on you deal half; the first attacker gets stung by the " +
                    "beetle (1.6 dmg, 12 stun). Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            s.actUntil = rt.now() + 12;
            s.actTriggered = false;
            rt.anim(6);
            rt.sound(class_3417.field_15139, 0.6f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 13 the act has ended; if no attacker triggered it, 14 ticks of recovery
            // follow.
            if (t == 13 && !d.flag) rt.recover(14);
            return t <= 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).actUntil = 0;
        }
    }

    static final class Scurry extends Move {
        Scurry() {
            super("Scurry", 100);
            stamina = 10;
            info = "Dash 5 blocks the way you're moving (backward if still) and recall the beetle";
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_243 v = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook().method_1021(-1);
            rt.velocity(new class_243(dir.field_1352 * 1.15, 0.28, dir.field_1350 * 1.15));
            recall(rt);
            rt.sound(class_3417.field_20605, 0.6f, 1.6f);
            rt.level().method_14199(GRAY, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(),
                    8, 0.3, 0.1, 0.3, 0);
            return false;
        }
    }

    static final class Massacre extends Move {
        Massacre() {
            super("Massacre", 700);
            resourceCost = 60;
            info = "60 Buzz (spends all): 12-tick telegraph over the target (14 blocks), then 6 " +
                    "passes from all sides (1 dmg, a 2-tick flinch each) " +
                    "and a Tower Needle (3 dmg, 10 stun, Tongue Rip seals Z/R/G up to 3 s)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60f) {
                rt.deny("Needs 60 Buzz");
                return false;
            }
            if (aim(rt, 14, 20) == null && !pestering(rt)) {
                rt.deny("No target for Massacre (14 blocks)");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = aim(rt, 14, 20);
            if (d.target == null && pestering(rt)) d.target = ((State) rt.st()).pester;
            rt.anim(7);
            rt.windup(12);
            rt.sound(class_3417.field_20604, 2f, 0.6f);
            if (d.target != null) {
                rt.resource = 0;
                if (d.target instanceof class_3222 sp)
                    sp.method_7353(class_2561.method_43470("The buzzing stops..."), true);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 tg = d.target;
            // With no target, 15 ticks of recovery apply on tick 1 and the move ends. The whole
            // move stops as soon as the target dies or gets more than 20 blocks away.
            if (tg == null) {
                if (t == 1) rt.recover(15);
                return false;
            }
            if (!tg.method_5805() || tg.method_5739(rt.p) > 20) return false;
            class_243 center = tg.method_5829().method_1005();
            // For the 12-tick telegraph the beetle is pinned 2 blocks above the target's head.
            // dartEnd is set to 0 so the per-tick flight does not move it. The ring of six blood
            // particles turns by 0.2 rad per tick.
            if (t < 12) {
                // Telegraph: the beetle hangs over the target, marking it
                class_243 over = tg.method_19538().method_1031(0, tg.method_17682() + 2, 0);
                State s = (State) rt.st();
                s.beetle = over;
                s.dartEnd = 0;
                if (standOut(rt)) rt.stand.setRemote(over);
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3.0 + t * 0.2;
                    rt.level().method_14199(BLOOD, tg.method_23317() + Math.cos(ang) * 1.6,
                            tg.method_23318() + 0.1, tg.method_23321() + Math.sin(ang) * 1.6, 1, 0, 0, 0, 0);
                }
                if (t % 3 == 0) rt.soundAt(over, class_3417.field_20604, 1.2f, 0.8f + t * 0.08f);
                return true;
            }
            // The six passes come every 3 ticks (k = 0, 3, … 15), from points 60° apart on a
            // 3-block ring, alternately 0.6 above and 0.3 below the center. A start point without
            // line of sight to the center is replaced by one 2.5 blocks above it.
            int k = t - 12;
            if (k % 3 == 0 && d.count < 6) {
                double ang = d.count * Math.PI / 3.0;
                class_243 from = center.method_1031(Math.cos(ang) * 3, (d.count % 2 == 0 ? 0.6 : -0.3), Math.sin(ang) * 3);
                if (!Hitbox.los(rt.level(), from, center, rt.p)) from = center.method_1031(0, 2.5, 0);
                pass(rt, from, tg, center, 1.0f, STING_STUN, 2112, 2);
                d.count++;
            }
            // At k = 20, which is t = 32, the finishing tongue hits the target directly rather
            // than scanning along a line. An unblocked hit seals Z/R/G for up to 60 ticks.
            if (k == 20) {
                class_243 from = beetlePos(rt);
                class_243 dir = center.method_1020(from);
                if (dir.method_1027() < 1.0E-4) dir = rt.look();
                LineEntity l = Shots.line(rt, 3, TONGUE);
                l.startAt(from).endAt(center);
                l.life = 8;
                Shots.addLine(rt, l);
                Hit h = Hit.of(rt.p, tg, 3f).stun(10).push(1.2, 0.3).dir(dir)
                        .flags(65);
                h.origin = from;
                if (Combat.hit(h) && !h.blocked) tongueRip(rt, tg, 60, true);
                rt.soundAt(center, class_3417.field_15001.comp_349(), 1.2f, 1.6f);
                return false;
            }
            return true;
        }
    }

    /**
     * NPC condition: true when there is a target and it counts as a sitting duck.
     */
    static boolean duck(Ctx ctx) {
        return ctx.target != null && sittingDuck(ctx.rt, ctx.target);
    }

    /**
     * NPC condition: true when the beetle is hounding the NPC's current target.
     */
    static boolean hounding(Ctx ctx) {
        State s = (State) ctx.st();
        return pestering(ctx.rt) && s.pester == ctx.target;
    }

    /// NPC playbook: hound from two thirds of the beetle's reach, sting-chain, punish anyone
    /// who stands still or runs, and blood-mark before the burst to bank Buzz.
    @Override
    public Playbook playbook() {
        // Playbook reads each option's range band, weight and optional condition. Hound is only
        // offered while the beetle is neither hounding this target nor darting. The jab and Run
        // Down each have an extra, heavier option gated on a sitting duck, a stunned target or a
        // busy target. The needle needs a hound or range under 6.5, plus an opening. Blood Mark is
        // offered below 55 meter while a sting move is ready.
        return new Playbook("Hang back at two thirds of the beetle's reach with the beetle Hounding them, then Hit-and-Run stings from the beetle's side; Run Down and the Tower Needle (tongue rip) whenever they stand still, run, or commit; Blood Mark before a burst to bank Buzz, Harmless Old Man on real hits, Scurry off rushdown, and Massacre at 60 Buzz")
                .range(4.0).keepAway(2.5).mobility(0.8f)
                .opt(Opt.tap(Slot.SIGNATURE).range(2.0, 15.5).weight(7.0f).when(ctx -> !hounding(ctx) && !darting(ctx.rt)))
                .opt(Opt.tap(Slot.JAB).range(0.0, 5.5).weight(3.0f))
                .opt(Opt.tap(Slot.JAB).range(0.0, 5.5).weight(6.0f).when(TowerOfGray::duck))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0.0, 5.5).weight(4.0f)
                        .when(c -> duck(c) || c.targetStunned() || c.targetBusy()))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0.0, 5.5).weight(2.0f))
                .opt(Opt.tap(Slot.HEAVY).range(0.0, 15.0).weight(5.0f)
                        .when(c -> (hounding(c) || c.dist < 6.5)
                                && (duck(c) || c.targetStunned() || c.targetBusy()
                                        || c.targetLockedFor(8) || c.targetGuarding())))
                .opt(Opt.tap(Slot.SPECIAL_2).range(2.0, 15.5).weight(3.0f)
                        .when(c -> c.meter() < 55 && (c.ready(Slot.SPECIAL_1) || c.ready(Slot.JAB))))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0.0, 3.0).weight(3.0f)
                        .when(c -> !c.targetStunned() && !c.targetLocked()))
                .opt(Opt.tap(Slot.ULTIMATE).range(2.0, 13.5).weight(10.0f)
                        .when(c -> c.targetHp() < 0.8f || duck(c) || c.targetLockedFor(12)
                                || c.targetStunned()));
    }
}
