/*
 * Implements a stand kit whose Force resource is earned by landing blows and spent on traps, on a
 * dive into a target, on a defensive spring state and on an ultimate. One State object per runtime
 * holds the traps, the dive victim and several absolute tick deadlines; moves set those deadlines
 * and tick() expires them and keeps the labels and visuals in step. Traps are placed by storeAt()
 * and consumed by spring(), either automatically in tick() or by hand through StoreBlow's
 * follow-up, which tick() enables by setting releaseReady. The hit hooks add Force, apply the
 * stored +2 bonus, apply the guard and spring reductions and end the dive when the victim strikes
 * back. The playbook tells an npc controller when to use each slot, reading the same State.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

import org.joml.Vector3f;

public class DiverDown extends StandKit {

    /**
     * Trap limits in ticks: a trap arms 12 ticks after placement and expires 20 * 25 = 500 ticks
     * after it, and at most three are kept at once.
     */
    static final int MAX_TRAPS = 3, TRAP_ARM = 12, TRAP_LIFE = 20 * 25;
    /**
     * 80 and 120 ticks match the 4 s and 6 s in the move texts, so the timings assume 20 ticks per
     * second.
     */
    static final int DIVE_TICKS = 80, SPRING_TICKS = 120;

    /**
     * A stored blow on a floor or wall face. armedAt and until are absolute ticks; dead is set
     * once the trap is spent or removed, so its hurtbox callback and the tick loop ignore it
     * afterwards.
     */
    static final class Trap {
        final class_243 pos, normal;
        final boolean wall;
        final int armedAt, until;
        BatchCUtil.Hurtbox box;
        boolean dead;
        Trap(class_243 pos, class_243 normal, boolean wall, int armedAt, int until) {
            this.pos = pos; this.normal = normal; this.wall = wall; this.armedAt = armedAt; this.until = until;
        }
        /**
         * Point the trap acts from and where its effects spawn: 0.45 out from a wall along the
         * face normal, or 0.5 above a floor position; storeAt, spring and enemyNear all measure
         * from here.
         */
        class_243 mouth() { return wall ? pos.method_1019(normal.method_1021(0.45)) : pos.method_1031(0.0, 0.5, 0.0); }
    }

    /**
     * Per-runtime state made by newState(); fields ending in Until are absolute ticks compared
     * with the current tick, and 0 means inactive.
     */
    static final class State {
        final List<Trap> traps = new ArrayList<>();
        /**
         * Entity the stand is inside; only meaningful while now < insideUntil, and nulled by
         * endDive.
         */
        class_1309 inside;
        int insideUntil;
        int springUntil;
        /**
         * True while the jump modifier under JUMP_ID is applied, so endSprings removes it only
         * when it was actually added.
         */
        boolean springMod;
        int storedUntil; // a blow stored by Inside Guard: next jab or heavy +2
        int guardUntil;
        /**
         * Recomputed from false at the start of every tick(); true while an armed trap has a
         * non-teammate fighter within 3.5 of its mouth. It drives the Release! label and
         * StoreBlow.followUp.
         */
        boolean releaseReady;
        /**
         * Target carrying Take Apart's telegraph tag, kept so the tag can be cleared if the move
         * ends early.
         */
        class_1309 ultMark;
        /**
         * Seal records from Wrench and Take Apart, pruned each tick and undone in onRemove.
         */
        final List<BatchCUtil.Seal> seals = new ArrayList<>();
    }

    static final String K_IN = "dd_in";
    static final String K_SPRING = "dd_spring";
    static final String K_ULT = "dd_ult", K_PART = "dd_part", K_STORE = "dd_store";
    /**
     * Modifier id shared by SpringBody.start, which adds it, and endSprings, which removes it;
     * both must use this same id.
     */
    static final class_2960 JUMP_ID = BatchCUtil.id("diver_down_springs");

    /**
     * Sets display and resource metadata and binds one move to each of the eight slots.
     */
    public DiverDown() {
        super("diver_down", "Diver Down");
        rig = RigFamily.HUMANOID;
        palette = new int[]{ 0x2E7F8C, 0x1C2433, 0xE3C25B, 0x7EF2F0 };
        canonStats = "AAECBB";
        resourceName = "Force";
        resourceColor = 0xFF4FD3D6;
        resourceHow = "Force is stored by landing blows: +4 per jab or heavy that connects, +6 when a stored blow springs on someone, +2/s while the stand is inside someone. Spend it on Store Blow (10), Dive In (20), Spring Body (20) and Take Apart (60).";
        extraName = "Stored";
        role = "Trapper / close-range diver";
        user = "Narciso Anasui";
        part = 6;
        plan = "Bank blows in the floor and walls where they have to walk, dive into them to work from inside, and take them apart once the stand is in.";
        set(Slot.JAB, new DiveRush());
        set(Slot.HEAVY, new DivingStrike());
        set(Slot.SIGNATURE, new StoreBlow());
        set(Slot.SPECIAL_1, new DiveIn());
        set(Slot.SPECIAL_2, new SpringBody());
        set(Slot.DEFENSIVE, new InsideGuard());
        set(Slot.MOBILITY, new SpringLeap());
        set(Slot.ULTIMATE, new TakeApart());
    }

    @Override public Object newState() { return new State(); }
    /**
     * Starts at 40 Force: enough for Dive In (20) or Store Blow (10) at once, but not for Take
     * Apart (60).
     */
    @Override public float startResource() { return 40; }

    /**
     * The extra counter is the size of the trap list.
     */
    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        return s.traps.size();
    }

    /**
     * Npc-side dive check: unlike diving(), it also needs the dive victim to be the current
     * target, and it does not call BatchCUtil.alive.
     */
    static boolean inside(Ctx c) {
        State s = (State) c.st();
        return s.inside != null && s.inside == c.target && c.now < s.insideUntil;
    }

    /**
     * Weighted options plus a custom hook tried in order: release a ready trap, wrench out near
     * the end of the dive or just after landing a hit, otherwise lay a trap between self and
     * target.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Rush with dive punches, bank blows in the floor on the path they walk and spring them when they step close; dive into them, wrench a part out, and take them apart while the stand is inside")
            .range(2.8).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3).after(Slot.JAB, 14).note("diving strike"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(4).when(c -> c.targetStunned() || c.targetBusy()))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.1).weight(5).when(c -> !inside(c) && c.meter() >= 20 && !c.targetGuarding()).note("dive in"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 5).weight(3).setup().when(c -> c.meter() >= 35 && (c.hp() < 0.65f || c.enemiesWithin(4) > 0)).note("spring body"))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 9).weight(10).when(c -> inside(c) || c.dist < 4.2 && (c.targetLockedFor(14) || c.targetHp() < 0.5f)))
            .opt(Opt.tap(Slot.MOBILITY).range(6, 12).gapClose().weight(2))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .custom(c -> {
                State s = (State) c.st();
                if (c.busy()) return false;
                // releaseReady is set by tick(), so this release only fires when an armed trap
                // already has an enemy within 3.5.
                if (s.releaseReady) { c.followUp(Slot.SIGNATURE); return true; }
                // inside: wrench right before it closes or right after we land a hit, unless Take Apart is ready
                if (inside(c) && (s.insideUntil - c.now < 25 || c.sinceWeHit() < 8)
                    && !c.ready(Slot.ULTIMATE)) {
                    c.followUp(Slot.SPECIAL_1); return true;
                }
                // bank a blow where they walk — not point-blank
                if (s.traps.size() < MAX_TRAPS && c.ready(Slot.SIGNATURE) && c.meter() >= 25 && !c.saving()
                    && c.distFeet() > 4.5 && c.distFeet() < 11) {
                    // Flat unit direction from us to the target, with the vertical part dropped
                    // before normalizing.
                    class_243 to = c.target.method_19538().method_1020(c.me.method_19538()).method_18805(1.0, 0.0, 1.0).method_1029();
                    // Places the trap min(6, distance - 2.8) ahead along that direction: at
                    // distFeet 8 that is 5.2 ahead, 2.8 short of them; at 10 it caps at 6.
                    c.tapAt(Slot.SIGNATURE, c.me.method_19538().method_1019(to.method_1021(Math.min(6.0, c.distFeet() - 2.8))));
                    return true;
                }
                return false;
            });
    }

    /**
     * True while the dive deadline has not passed and BatchCUtil.alive accepts the victim; used
     * for HUD bit 2, Wrench, Take Apart and tick upkeep.
     */
    static boolean diving(StandRuntime rt) {
        State s = (State) rt.st();
        return s.inside != null && rt.now() < s.insideUntil && BatchCUtil.alive(rt, s.inside);
    }

    /**
     * Clears the dive and its label; a non-null why shows a short reason on the victim, but only
     * while the victim passes method_5805.
     */
    static void endDive(StandRuntime rt, String why) {
        State s = (State) rt.st();
        if (s.inside != null) {
            Tags.clear(s.inside, K_IN);
            if (why != null && s.inside.method_5805()) Tags.show(s.inside, K_PART, why, 0xFF7CC8FF, 20);
        }
        s.inside = null;
        s.insideUntil = 0;
    }

    /**
     * Can be called when Spring Body is not active: it then only zeroes the deadline and clears
     * the label.
     */
    static void endSprings(StandRuntime rt) {
        State s = (State) rt.st();
        s.springUntil = 0;
        if (s.springMod) BatchCUtil.clearMod(rt.p, class_5134.field_23728, JUMP_ID);
        s.springMod = false;
        Tags.clear(rt.p, K_SPRING);
    }

    /**
     * Marks the trap spent and drops its hurtbox but leaves it in s.traps; callers remove it from
     * the list, or tick() drops dead entries.
     */
    static void removeTrap(Trap t) {
        t.dead = true;
        BatchCUtil.removeHurtbox(t.box);
    }

    /**
     * Places a trap at the given point and face; returns false, placing nothing, when a
     * non-teammate fighter is within 2.5 of the would-be mouth.
     */
    static boolean storeAt(StandRuntime rt, class_243 at, class_2350 face) {
        State s = (State) rt.st();
        // Every face except field_11036 is stored as a wall; StoreBlow's floor fallback passes
        // field_11036.
        boolean wall = face != class_2350.field_11036;
        class_243 normal = new class_243(face.method_10148(), face.method_10164(), face.method_10165());
        // Floor traps are snapped through BatchCUtil.floor from 0.05 above the point; wall traps
        // keep the exact hit point.
        class_243 pos = wall ? at : BatchCUtil.floor(rt.level(), at.method_1031(0.0, 0.05, 0.0));
        Trap t = new Trap(pos, normal, wall, rt.now() + TRAP_ARM, rt.now() + TRAP_LIFE);
        // The proximity refusal runs before the eviction loop, so a refused placement keeps every
        // existing trap. Eviction takes index 0, the oldest, since traps are appended: with three
        // stored, the first placed is removed along with its hurtbox.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, t.mouth(), 2.5))
            if (!BatchCUtil.teammate(rt.p, e) && BatchCUtil.fighter(e)) return false;
        while (s.traps.size() >= MAX_TRAPS) removeTrap(s.traps.remove(0));
        // A wall hurtbox sits 0.3 out from the face and 0.45 below the stored point; a floor
        // hurtbox sits on the point itself.
        class_243 boxAt = wall ? pos.method_1019(normal.method_1021(0.3)).method_1031(0.0, -0.45, 0.0) : pos;
        // Any blow on the hurtbox defuses the trap with a fizzle and no strike; the dead check
        // keeps a second blow from running this again.
        t.box = BatchCUtil.hurtbox(rt, boxAt, 0.5f, (by, tags) -> {
            if (t.dead) return;
            removeTrap(t);
            class_243 m = t.mouth();
            BatchCUtil.particles(rt.level(), class_2398.field_11203, m, 8, 0.2, 0.02);
            rt.soundAt(m, class_3417.field_15239, 0.7f, 1.4f);
        });
        s.traps.add(t);
        class_243 m = t.mouth();
        BatchCUtil.particles(rt.level(), TEAL_BIG, m, 10, 0.2, 0.02);
        rt.soundAt(m, class_3417.field_14876, 0.6f, 1.6f);
        return true;
    }

    /**
     * Fires a trap at the nearest non-teammate fighter within 3.5 of its mouth, comparing
     * method_5707 results. The trap is consumed and the burst plays even when nobody is there, in
     * which case it returns false.
     */
    static boolean spring(StandRuntime rt, Trap t) {
        class_3218 level = rt.level();
        class_243 m = t.mouth();
        class_1309 victim = null;
        double best = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(level, rt.p, m, 3.5)) {
            if (BatchCUtil.teammate(rt.p, e) || !BatchCUtil.fighter(e)) continue;
            double d = e.method_5707(m);
            if (d < best) { best = d; victim = e; }
        }
        removeTrap(t);
        BatchCUtil.particles(level, class_2398.field_11205, m, 14, 0.25, 0.3);
        BatchCUtil.particles(level, TEAL_BIG, m, 8, 0.3, 0.05);
        rt.soundAt(m, class_3417.field_14999, 1.2f, 0.8f);
        if (victim == null) return false;
        // Wall blows throw along the face normal; floor blows push away from the trap position.
        class_243 dir = t.wall ? t.normal : victim.method_19538().method_1020(t.pos);
        // Flag 1 here is the same bit that onOutgoing and the Spring Body bounce test with has(1).
        Hit h = Hit.of(rt.p, victim, 4.2f).slot(Slot.SIGNATURE).stun(12).flags(1);
        h.origin = t.pos;
        // Wall: push distance from BatchCUtil.safePush over 1.6 with 0.15 lift; floor: a 0.2 push
        // with 0.55 lift, the pop-up.
        if (t.wall) h.push(BatchCUtil.safePush(victim, dir, 1.6), 0.15).dir(dir);
        else h.push(0.2, 0.55).dir(dir);
        boolean landed = Combat.hit(h);
        // Only a landed hit pays the +6 Force and shows the label.
        if (landed) {
            rt.addResource(6f);
            Tags.show(victim, K_STORE, "STORED BLOW!", 0xFF7CC8FF, 20);
        }
        return landed;
    }

    /**
     * True if any non-teammate fighter is within r of the mouth; tick() uses 1.8 for the
     * auto-spring and 3.5 for release readiness.
     */
    static boolean enemyNear(StandRuntime rt, Trap t, double r) {
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, t.mouth(), r))
            if (!BatchCUtil.teammate(rt.p, e) && BatchCUtil.fighter(e)) return true;
        return false;
    }

    /**
     * Bit 1 marks a release ready and switches StoreBlow's label; bit 2 marks an active dive and
     * switches DiveIn's label to Wrench!.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = s.releaseReady ? 1 : 0;
        if (diving(rt)) f |= 2;
        return f;
    }

    /**
     * Per-tick upkeep in order: trap expiry, arming and springing, dive upkeep and Force income,
     * Spring Body upkeep, stored-blow expiry and seal pruning.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Reset first so it reflects only traps seen this tick.
        s.releaseReady = false;
        // Iterates a copy because the loop body removes from s.traps.
        for (Trap t : new ArrayList<>(s.traps)) {
            if (!s.traps.contains(t)) continue;
            // Traps defused through their hurtbox are dead but still listed, so they are dropped
            // here.
            if (t.dead) { s.traps.remove(t); continue; }
            // Removes traps at their until tick or once they are more than 64 blocks from the user
            // (squared distance against 64 * 64).
            if (now >= t.until || t.pos.method_1025(rt.p.method_19538()) > 64 * 64) { removeTrap(t); s.traps.remove(t); continue; }
            class_243 m = t.mouth();
            // Unarmed traps only flicker every third tick and cannot spring.
            if (now < t.armedAt) { if (now % 3 == 0) BatchCUtil.particles(level, TEAL, m, 1, 0.1, 0); continue; }
            if (now % 16 == 0) BatchCUtil.particles(level, TEAL, m, 1, 0.05, 0);
            // Within 1.8 the trap springs on its own, whether or not the hit lands.
            if (enemyNear(rt, t, 1.8)) { spring(rt, t); s.traps.remove(t); continue; }
            if (enemyNear(rt, t, 3.5)) s.releaseReady = true; // Release! on Z
        }

        // The dive ends silently once the victim fails diving() or is more than 24 away.
        if (s.inside != null) {
            if (diving(rt) && s.inside.method_5739(rt.p) <= 24) {
                // Every 20th tick adds 2, so +2 Force per second while inside.
                if (now % 20 == 0) rt.addResource(2f);
                if (now % 10 == 0) Tags.show(s.inside, K_IN, "DIVER INSIDE "
                    + BatchCUtil.secs(s.insideUntil - now) + " - HIT THEM TO SHAKE IT OUT", 0xFF7CC8FF, 15);
                if (now % 4 == 0) insideLook(level, s.inside, now);
            } else endDive(rt, null);
        }
        if (s.springUntil > 0) {
            if (now < s.springUntil && rt.p.method_5805()) {
                // Pushes the no-fall deadline 10 ticks ahead each tick, so fall protection runs up
                // to 10 ticks past the spring's end.
                Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, now + 10);
                if (now % 10 == 0) Tags.show(rt.p, K_SPRING, "SPRING BODY " + BatchCUtil.secs(s.springUntil - now), 0xFF7CC8FF, 15);
                if (now % 4 == 0) springLook(level, rt.p, now);
            } else endSprings(rt);
        }
        // The stored blow from Inside Guard lapses 40 ticks after the guard caught a hit.
        if (s.storedUntil > 0 && now >= s.storedUntil) s.storedUntil = 0;
        BatchCUtil.prune(s.seals);
    }

    // while the stand is inside them: a teal ring climbing their body and back down, with a puff at the top and bottom
    static void insideLook(class_3218 level, class_1309 e, int now) {
        double h = e.method_17682();
        // now / 4 % 8 steps 0..7, changing every 4 ticks; phase is step / 7 and f folds it into up
        // and back down. Step 0 gives f = 0, a ring at 0.15 of the height; step 3 gives phase ≈
        // 0.43, f ≈ 0.86, a ring at about 0.79 of the height.
        double phase = (now / 4 % 8) / 7.0;
        double f = phase <= 0.5 ? phase * 2 : 2 - phase * 2; // up and back down
        // Ring radius is 0.65 of the entity's width.
        double r = e.method_17681() * 0.65;
        BatchCUtil.ring(level, TEAL, e.method_19538().method_1031(0.0, h * (0.15 + 0.75 * f), 0.0), r, 6);
        if (f <= 0.01 || f >= 0.99)
            level.method_14199(class_2398.field_11202, e.method_23317(), e.method_23318() + h * (0.15 + 0.75 * f), e.method_23321(), 3,
                r * 0.6, 0.05, r * 0.6, 0.05);
    }

    // four teal motes circling low around the body, stepped upward
    static void springLook(class_3218 level, class_1309 e, int now) {
        double r = e.method_17681() * 0.6;
        for (int i = 0; i < 4; i++) {
            // Angles advance 0.6 radians per tick and the four motes are a quarter turn apart;
            // mote i sits 0.1 + 0.12 * i above the feet, so 0.1 up to 0.46.
            double a = now * 0.6 + i * Math.PI / 2;
            level.method_14199(TEAL, e.method_23317() + Math.cos(a) * r, e.method_23318() + 0.1 + i * 0.12, e.method_23321() + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Applies the Inside Guard bonus: while storedUntil is ahead, the next flag-1 hit from
     * DiveRush or DivingStrike gets +2 damage, and zeroing storedUntil consumes it.
     */
    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (s.storedUntil > rt.now() && hit.has(1)
            && (rt.action instanceof DiveRush || rt.action instanceof DivingStrike)) {
            hit.damage += 2f;
            s.storedUntil = 0;
            BatchCUtil.particles(rt.level(), TEAL_BIG, hit.target.method_19538().method_1031(0.0, 1.0, 0.0), 8, 0.25, 0.05);
        }
        return false;
    }

    /**
     * Pays +4 Force for each jab or heavy hit that dealt damage and was not blocked, not
     * perfect-guarded and not flagged 4096.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.blocked || hit.perfectGuarded || hit.has(4096) || hit.dealt <= 0) return;
        if (rt.action instanceof DiveRush || rt.action instanceof DivingStrike) rt.addResource(4f);
    }

    /**
     * Incoming-hit adjustments in order: Dive In windup armor, shaking out the dive, Inside Guard
     * absorption, then Spring Body softening and the bounce.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 a = hit.attacker;
        // During the Dive In windup, hits with under 12 stun lose their stun unless flagged 32 or
        // 64; a 12-stun hit still interrupts.
        if (rt.action instanceof DiveIn && now < rt.windupUntil && hit.stun < 12
            && !hit.has(32) && !hit.has(64)) hit.stun = 0;
        // Any hit from the dive victim without flag 4096 ends the dive with a label.
        if (a != null && a == s.inside && diving(rt) && !hit.has(4096)) endDive(rt, "SHOOK IT OUT");
        if (rt.action instanceof InsideGuard && now < s.guardUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Closing the window at once means only the first qualifying hit is halved.
            s.guardUntil = 0;
            hit.damage *= 0.5f;
            // Opens the +2 bonus for 40 ticks; onOutgoing checks it.
            s.storedUntil = now + 40;
            // Tells InsideGuard.tick that a hit was caught, which skips the whiff recovery and
            // extends the move.
            ActionData.of(rt).flag = true;
            BatchCUtil.particles(rt.level(), TEAL_BIG, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0.0, 1.0, 0.0), 10, 0.3, 0.05);
            rt.sound(class_3417.field_14810, 0.8f, 1.5f);
            Tags.show(rt.p, K_STORE, "BLOW STORED", 0xFF7CC8FF, 30);
        }
        if (s.springUntil > now) { // spring body: softer, and punishing closers
            // Knockback and lift are scaled to 40 percent, the -60% in the move text.
            hit.push *= 0.4; hit.lift *= 0.4;
            // Only flag-1 hits from another attacker closer than 3.5 trigger the bounce.
            if (a != null && hit.has(1) && a.method_5739(rt.p) < 3.5 && a != rt.p) {
                // The bounce runs one tick later and rechecks the attacker with BatchCUtil.alive;
                // it deals no damage, gives 6 stun and pushes away from the user.
                rt.schedule(1, () -> {
                    if (!BatchCUtil.alive(rt, a)) return;
                    class_243 away = a.method_19538().method_1020(rt.p.method_19538());
                    double push = BatchCUtil.safePush(a, away, 1.5);
                    Hit b = Hit.of(rt.p, a, 0).slot(Slot.SPECIAL_2).stun(6).push(push, 0.2).dir(away).flags(128);
                    b.origin = rt.p.method_19538();
                    Combat.hit(b);
                    rt.soundAt(a.method_19538(), class_3417.field_15134, 0.8f, 1.6f);
                });
            }
        }
        return false;
    }

    /**
     * Desummoning ends only the dive; traps and Spring Body stay.
     */
    @Override public void onDesummon(StandRuntime rt) { endDive(rt, null); }

    /**
     * Full teardown: every trap and hurtbox, the dive, springs, seals and leftover labels. It
     * returns early if the runtime has no State.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        for (Trap t : s.traps) removeTrap(t);
        s.traps.clear();
        endDive(rt, null);
        endSprings(rt);
        BatchCUtil.unseal(s.seals);
        if (s.ultMark != null) Tags.clear(s.ultMark, K_ULT);
        s.ultMark = null;
        Tags.clear(rt.p, K_STORE);
    }

    // ——— moves ———

    static final class DiveRush extends ChainJab {
        /**
         * Three-hit chain whose last hit has 12 stun and 1.0 push; Force gain and the stored bonus
         * come from the kit's hit hooks, which test for this class.
         */
        DiveRush() {
            super("Dive Rush", 3, 5,
                Strike.of(1.5f).reach(3.0).radius(0.55).stun(6).push(0.3),
                Strike.of(1.7f).reach(3.0).radius(0.55).stun(7).push(0.4),
                Strike.of(2.1f).reach(3.1).radius(0.6).stun(12).push(1.0).sound(class_3417.field_14840, 0.8f));
            info("3 punches (1.5, 1.7, 2.1), 3 reach: +4 Force each that connects. A blow stored by Inside Guard adds +2 to the next one");
        }
    }

    /**
     * Heavy with a 7-tick windup, the strike at tick 7 and a total length of 14 ticks.
     */
    static final class DivingStrike extends Move {
        DivingStrike() {
            super("Diving Strike", 70);
            stamina = 8;
            info = "7-tick windup, 3.4 reach: 4 dmg, 14 stun, knocked back. If it misses but meets a wall or the floor within reach, the blow is stored there for free (like Store Blow); otherwise 12 recovery";
        }
        @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); return true; }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t < 7 && t % 2 == 0)
                BatchCUtil.particles(rt.level(), TEAL, rt.p.method_33571().method_1019(rt.look().method_1021(2.0)).method_1031(0.0, -0.4, 0.0), 2, 0.1, 0);
            if (t == 7) {
                rt.anim(4);
                Strike s = Strike.of(4f).reach(3.4).radius(0.6).stun(14).push(1.3).sound(class_3417.field_14999, 0.8f);
                // An empty result from the strike means it hit no one; the fallback ray reaches
                // 4.2, further than the 3.4 strike.
                if (s.hit(rt).isEmpty()) {
                    class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 4.2, rt.p);
                    // A successful storeAt here spends no Force and skips recovery; no block in
                    // reach, or a placement refused near an enemy, costs 12 recovery.
                    if (r.method_17783() == class_239.class_240.field_1332 && storeAt(rt, r.method_17784(), r.method_17780())) rt.anim(9);
                    else rt.recover(12);
                }
            }
            return t < 14;
        }
    }

    /**
     * Signature that places a trap for 10 Force, and acts as Release! through followUp while
     * releaseReady is set.
     */
    static final class StoreBlow extends Move {
        StoreBlow() {
            super("Store Blow", 50);
            stamina = 4;
            resourceCost = 10;
            info = "10 Force: the stand dives into the floor or wall you aim at (within 6) and leaves a blow stored there (3 at most, 25 s; ready after 0.6 s; never within 2.5 of an enemy; a faint teal speck now and then). An enemy within 1.8 of it: the blow strikes out of the surface: 4.2 dmg, 12 stun, popped up (floor) or thrown 1.6 off the wall. Z again while an enemy is within 3.5 of one: Release! it now. Any blow on the spot sets it off into nothing";
        }
        /**
         * Springs each armed trap with an enemy within 3.5, then clears releaseReady until tick()
         * sets it again; returns false when none qualified.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!s.releaseReady || rt.busy()) return false;
            boolean any = false;
            for (Trap t : new ArrayList<>(s.traps)) {
                if (!s.traps.contains(t) || t.dead || rt.now() < t.armedAt || !enemyNear(rt, t, 3.5)) continue;
                spring(rt, t);
                s.traps.remove(t);
                any = true;
            }
            if (any) { s.releaseReady = false; rt.anim(11); }
            return any;
        }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 10) { rt.deny("Needs 10 Force"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            class_243 at;
            class_2350 face;
            // Aims at a block face within 6 along the look.
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 6.0, rt.p);
            if (r.method_17783() == class_239.class_240.field_1332) {
                at = r.method_17784(); face = r.method_17780();
            } else { // not aiming at a block: store it on the floor ahead
                // Fallback: a floor trap 3 ahead along the flat look.
                at = BatchCUtil.floor(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(3.0)));
                face = class_2350.field_11036;
            }
            // A refused placement gets a 10-tick short cooldown and spends no Force.
            if (!storeAt(rt, at, face)) {
                rt.deny("Too close to them - store it where they'll walk");
                BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
                return false;
            }
            // Force is spent only after storeAt succeeds.
            rt.spendResource(10);
            rt.anim(9);
            return false;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Release!" : name; }
    }

    /**
     * Special that dives into a target; while diving, the same slot becomes Wrench! through
     * followUp.
     */
    static final class DiveIn extends Move {
        DiveIn() {
            super("Dive In", 100);
            stamina = 6;
            resourceCost = 20;
            info = "6-tick windup touch (light blows don't stop it; 12+ stun does), 3.2 reach: 1 dmg, 8 stun and the stand dives inside them for 4 s (20 Force, paid when it gets in; guarded or missed = nothing paid, 12 recovery, 2.5 s cooldown). Inside: +2 Force/s and Take Apart is faster. R again: Wrench! - 3 dmg from inside (unblockable), 10 stun, and one of their moves is removed for up to 2 s; the stand comes out. They shake it out by landing any hit on you";
        }
        /**
         * Wrench: ends the dive, hits the victim from its own position and seals one of its moves
         * for 40 ticks.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!diving(rt) || rt.busy()) return false;
            // The victim is read before endDive nulls s.inside.
            class_1309 e = s.inside;
            endDive(rt, null);
            rt.anim(9);
            Hit h = Hit.of(rt.p, e, 3f).stun(10).flags(17);
            h.origin = e.method_19538();
            Combat.hit(h);
            // seal the move of theirs that is closest to coming off cooldown
            StandRuntime ort = BatchCUtil.runtime(e);
            // Picks the slot with the least cooldown left among those the victim's kit fills; ties
            // keep the earlier slot since the compare is strict, so with SPECIAL_1 and HEAVY both
            // at 0, SPECIAL_1 is kept.
            Slot pick = null;
            if (ort != null)
                for (Slot sl : new Slot[]{ Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.HEAVY })
                    if (ort.kit.move(sl) != null && (pick == null || ort.cooldownLeft(sl) < ort.cooldownLeft(pick))) pick = sl;
            String what = "WRENCHED";
            // The label names the move only when seal reports a sealed slot; with no runtime on
            // the victim it stays WRENCHED.
            if (pick != null && BatchCUtil.seal(e, 40, s.seals, pick) > 0) what = "PART REMOVED: " + BatchCUtil.moveName(ort, pick);
            Tags.show(e, K_PART, what, 0xFF7CC8FF, 30);
            BatchCUtil.particles(rt.level(), TEAL_BIG, e.method_19538().method_1031(0.0, 1.0, 0.0), 14, 0.3, 0.08);
            rt.soundAt(e.method_19538(), class_3417.field_15075, 1f, 0.7f);
            return true;
        }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Needs 20 Force"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(6); ActionData.reset(rt); return true; }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t < 6 && t % 2 == 0)
                BatchCUtil.particles(rt.level(), TEAL, rt.p.method_33571().method_1019(rt.look().method_1021(1.8)).method_1031(0.0, -0.4, 0.0), 2, 0.1, 0);
            if (t == 6) {
                rt.anim(13);
                // At tick 6 the touch takes the first entity along the look within 3.2, radius
                // 0.55.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.55);
                boolean in = false;
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 1).stun(8).push(0.2).flags(1);
                    h.pushDir = rt.look();
                    // Entering needs a landed, unguarded hit and a successful 20 Force payment; on
                    // any failure nothing is spent.
                    if (Combat.hit(h) && !h.blocked && !h.perfectGuarded && rt.spendResource(20)) {
                        State s = (State) rt.st();
                        // A new victim replaces the old one, whose label is cleared.
                        if (s.inside != null && s.inside != e) Tags.clear(s.inside, K_IN);
                        s.inside = e;
                        s.insideUntil = rt.now() + DIVE_TICKS;
                        Tags.show(e, K_IN, "DIVER INSIDE 4.0s - HIT THEM TO SHAKE IT OUT", 0xFF7CC8FF, 15);
                        rt.soundAt(e.method_19538(), class_3417.field_14876, 1, 1.2f);
                        BatchCUtil.particles(rt.level(), TEAL_BIG, e.method_19538().method_1031(0.0, 1.0, 0.0), 16, 0.3, 0.05);
                        in = true;
                    }
                }
                // Miss, guard or shortfall: 12 recovery and a 50-tick cooldown, the 2.5 s in the
                // move text.
                if (!in) { rt.recover(12); BatchCUtil.shortCooldown(rt, Slot.SPECIAL_1, 50); }
            }
            return t < 12;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Wrench!" : name; }
    }

    /**
     * A 120-tick buff whose effects live in tick() (no fall damage), onIncoming (softer hits,
     * bounce) and SpringLeap, which reads springUntil.
     */
    static final class SpringBody extends Move {
        SpringBody() {
            super("Spring Body", 220);
            resourceCost = 20;
            info = "20 Force: for 6 s your body is springs - knockback on you -60%, no fall damage, jumps +40%, and a melee attacker within 3.5 is bounced 1.5 blocks away (6 stun, no damage). Spring Leap goes further";
        }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Needs 20 Force"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(20);
            s.springUntil = rt.now() + SPRING_TICKS;
            // Adds 0.4 to the jump attribute under JUMP_ID with operation field_6330; springMod
            // records it for endSprings.
            BatchCUtil.setMod(rt.p, class_5134.field_23728, JUMP_ID, 0.4, class_1322.class_1323.field_6330);
            s.springMod = true;
            Tags.show(rt.p, K_SPRING, "SPRING BODY 6.0s", 0xFF7CC8FF, 15);
            rt.anim(7);
            BatchCUtil.ring(rt.level(), TEAL_BIG, rt.p.method_19538().method_1031(0.0, 0.1, 0.0), 1.6, 14);
            rt.sound(class_3417.field_15228, 1, 1.4f);
            return false;
        }
    }

    /**
     * Parry window: guardUntil stays open 10 ticks and onIncoming sets the action flag when it
     * catches a hit.
     */
    static final class InsideGuard extends Move {
        InsideGuard() {
            super("Inside Guard", 100);
            info = "10-tick window: the next hit (not binds/ultimates) deals half; the stand keeps its force and your next jab or heavy within 2 s hits +2. Whiff = 14 recovery";
        }
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14810, 0.6f, 1.8f);
            return true;
        }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // No catch by tick 11 costs 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // The move lasts through tick 10, or through tick 12 after a catch.
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closes the guard window however the move ends, so it cannot catch hits afterwards.
         */
        @Override public void end(StandRuntime rt, boolean i) { ((State) rt.st()).guardUntil = 0; }
    }

    static final class SpringLeap extends Move {
        SpringLeap() {
            super("Spring Leap", 70);
            stamina = 10;
            info = "Bound ~6 blocks the way you look (up too); ~8 with Spring Body. No fall damage";
        }
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            boolean springs = s.springUntil > rt.now();
            class_243 f = rt.flatLook();
            // Level look without springs gives 0.95 times the flat look horizontally and 0.5 up;
            // with springs and a look y of 0.5, 1.2 horizontally and 0.5 + 0.225 + 0.1 = 0.825 up.
            // Downward looks add nothing to the lift.
            double k = springs ? 1.2 : 0.95;
            double up = 0.5 + Math.max(0, rt.look().field_1351) * 0.45 + (springs ? 0.1 : 0);
            rt.velocity(new class_243(f.field_1352 * k, up, f.field_1350 * k));
            BatchCUtil.ring(rt.level(), TEAL, rt.p.method_19538().method_1031(0.0, 0.1, 0.0), 1.0, 8);
            rt.sound(class_3417.field_15134, 0.9f, 1.5f);
            return false;
        }
    }

    /**
     * Ultimate: picks a target, telegraphs for d.charge ticks, then rechecks range and sight
     * before striking.
     */
    static final class TakeApart extends Move {
        TakeApart() {
            super("Take Apart", 800);
            resourceCost = 60;
            info = "60 Force: the target in front within 4.5 - or the one the stand is inside, from up to 10. 14-tick telegraph (8 if it's inside them; BEING TAKEN APART over them), then 7 dmg, unblockable, 20 stun, and two of their moves are put back wrong (sealed up to 3 s). Get 5+ blocks away or out of sight during the telegraph (12+ if it's inside)";
        }
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Force"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // Inside mode needs an active dive with the victim within 10.
            boolean in = diving(rt) && s.inside.method_5739(rt.p) <= 10;
            // Otherwise the target comes from BatchCUtil.findTarget with 4.5 and 35.
            class_1309 t = in ? s.inside : BatchCUtil.findTarget(rt, 4.5, 35);
            // No target: deny, 60-tick short cooldown and 10 recovery, no Force spent; d.flag
            // false makes tick end after 4 ticks.
            if (t == null) { rt.deny("No one to take apart"); BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 60); rt.recover(10); d.flag = false; return true; }
            rt.spendResource(60);
            d.flag = true;
            d.count2 = in ? 1 : 0; // 1 = started from inside: shorter telegraph, longer reach, no sight needed
            d.charge = in ? 8 : 14;
            d.target = t;
            s.ultMark = t;
            // The tag lasts 2 ticks past the telegraph.
            Tags.show(t, K_ULT, "BEING TAKEN APART " + BatchCUtil.secs(d.charge), 0xFFFF5A5A, d.charge + 2);
            rt.anim(3);
            rt.windup(d.charge);
            rt.soundAt(t.method_19538(), class_3417.field_14891, 1.2f, 0.7f);
            return true;
        }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 4;
            class_1309 tg = d.target;
            if (tg == null) return false;
            int wind = d.charge;
            // During the telegraph, particles rise over the target's head every other tick.
            if (t < wind) {
                if (t % 2 == 0)
                    BatchCUtil.particles(rt.level(), TEAL_BIG, tg.method_19538().method_1031(0.0, tg.method_17682() + 0.3, 0.0), 3, 0.3, 0);
                return true;
            }
            if (t == wind) {
                State s = (State) rt.st();
                Tags.clear(tg, K_ULT);
                s.ultMark = null;
                boolean in = d.count2 == 1;
                // Range at strike time is 12 when started inside, otherwise 5 plus line of sight
                // from eye to eye.
                boolean ok = BatchCUtil.alive(rt, tg) && tg.method_5739(rt.p) <= (in ? 12 : 5)
                    && (in || Hitbox.los(rt.level(), rt.p.method_33571(), tg.method_33571(), rt.p));
                if (!ok) {
                    if (tg.method_5805()) Tags.show(tg, K_PART, "SLIPPED AWAY", 0xFF7CC8FF, 20);
                    rt.recover(15);
                    return false;
                }
                rt.anim(9);
                Hit h = Hit.of(rt.p, tg, 7).stun(20).flags(81);
                h.origin = rt.p.method_19538();
                // A failed or perfect-guarded hit costs 15 recovery and skips the seal.
                if (!Combat.hit(h) || h.perfectGuarded) { rt.recover(15); return false; }
                // Striking the dive victim ends the dive.
                if (s.inside == tg) endDive(rt, null);
                // Seals SIGNATURE and SPECIAL_1 for 60 ticks; the label depends on whether
                // anything was sealed.
                int sealed = BatchCUtil.seal(tg, 60, s.seals, Slot.SIGNATURE, Slot.SPECIAL_1);
                Tags.show(tg, K_PART, sealed > 0 ? "TAKEN APART - PUT BACK WRONG" : "TAKEN APART", 0xFFFF5A5A, 40);
                BatchCUtil.particles(rt.level(), TEAL_BIG, tg.method_19538().method_1031(0.0, 1.0, 0.0), 30, 0.4, 0.1);
                rt.soundAt(tg.method_19538(), class_3417.field_15075, 1.4f, 0.5f);
                rt.soundAt(tg.method_19538(), class_3417.field_15134, 1.2f, 0.6f);
            }
            // Eight ticks of follow-through after the strike tick.
            return t < wind + 8;
        }
        /**
         * Clears a telegraph tag left behind when the move is cut off before the strike tick.
         */
        @Override public void end(StandRuntime rt, boolean i) {
            State s = (State) rt.st();
            if (s.ultMark != null) Tags.clear(s.ultMark, K_ULT);
            s.ultMark = null;
        }
    }

    /**
     * Particle settings for all teal effects: the small one for specks and rings, the larger one
     * for storing, springing, wrenching and taking apart.
     */
    static final class_2390 TEAL = new class_2390(new Vector3f(0.20f, 0.78f, 0.80f), 0.6f);
    static final class_2390 TEAL_BIG = new class_2390(new Vector3f(0.30f, 0.90f, 0.92f), 1.1f);
}
