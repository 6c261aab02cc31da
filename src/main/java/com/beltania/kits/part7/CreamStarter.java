/*
 * Implements a stand kit whose moves coat targets in flesh, harden it into a root, smother them,
 * and heal with the sprayed flesh. Each runtime gets its own State: globs still in flight, an
 * expiry tick per creamed target, a Smother record per smothered target, and the end tick of the
 * padding window. Every tick runs globTick and then bodyTick. Glob hits, padding counters and
 * Deluge pulses add creamed targets; SmotherSpray and the last Deluge pulse add smothered ones.
 * The hit hooks grant resource and halve padded hits, onRemove undoes every effect, and playbook
 * drives an NPC user.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Every static helper casts rt.st() to State, so they only work on runtimes whose state came from
 * this kit's newState.
 */
public class CreamStarter extends StandKit {

    /**
     * Dust colours: CREAM (size 1) is used for bursts and impacts, and CREAM_SMALL (size 0.6) for
     * trails and lingering drips.
     */
    static final class_2390 CREAM = new class_2390(new Vector3f(0.91f, 0.76f, 0.62f), 1f);
    static final class_2390 CREAM_SMALL = new class_2390(new Vector3f(0.95f, 0.82f, 0.7f), 0.6f);
    /**
     * The same id is passed to slow and unslow, so repeated creaming reuses one modifier and
     * uncream removes exactly that modifier.
     */
    static final class_2960 CREAM_ID = BatchBUtil.id("cream_starter_creamed");
    /**
     * Keys for the floating labels. K_SEAL and K_DELUGE appear over the user for others to see and
     * are cleared through clearOthers.
     */
    static final String K_CREAM = "cs_creamed", K_SMOTHER = "cs_smother", K_SEAL = "cs_seal", K_DELUGE = "cs_deluge";
    /**
     * Resource costs. HARDEN_COST is checked by hand in followUp; the other three are also set as
     * each move's resourceCost and checked in its canStart.
     */
    static final float HARDEN_COST = 15, SMOTHER_COST = 25, SEAL_COST = 25, ULT_COST = 60;
    /**
     * A glob advances 1.2 blocks per tick. After 13 steps it has flown 15.6, and the next check
     * (15.6 + 1.2 = 16.8 > 16) splats it at that next point.
     */
    static final double GLOB_SPEED = 1.2, GLOB_RANGE = 16;
    /**
     * Durations in ticks. CREAM_TICKS and SMOTHER_TICKS of 60 match the "3 s" in the move texts.
     * TEAR_GUARD counts consecutive guarding ticks.
     */
    static final int CREAM_TICKS = 60, HARDEN_ROOT = 15, SMOTHER_TICKS = 60, TEAR_GUARD = 10;
    static final float GLOB_DMG = 2, HARDEN_DMG = 1, SMOTHER_DMG = 1, DELUGE_PULSE = 1.6f;
    /**
     * Tracks one thrown glob. pos and dir drive the travel and hit tests, vis is the display
     * entity that is moved to match, and flown is the distance covered, used for the range cutoff.
     */
    static final class Glob {
        final StandProjectileEntity vis;
        class_243 pos;
        final class_243 dir;
        double flown;
        Glob(StandProjectileEntity v, class_243 p, class_243 d) { vis = v; pos = p; dir = d; }
    }
    /**
     * start fixes the phase of the once-a-second damage, until is the expiry tick, and guardedFor
     * counts the target's unbroken guarding ticks.
     */
    static final class Smother {
        final int start, until;
        int guardedFor;
        Smother(int s, int u) { start = s; until = u; }
    }
    static final class State {
        final List<Glob> globs = new ArrayList<>();
        /**
         * Entries can outlive their expiry until bodyTick drops them, so every reader compares the
         * value with now.
         */
        final Map<class_1309, Integer> creamed = new HashMap<>(); // target -> expiry
        /**
         * At most one record per target; smother uses put, so a reapply restarts the timer and the
         * guard count.
         */
        final Map<class_1309, Smother> smothered = new HashMap<>();
        /**
         * The padding window ends at this tick; 0 means the window is closed.
         */
        int guardUntil;
    }

    /**
     * Sets the kit's display and descriptive fields, then binds one move to each of the eight
     * slots.
     */
    public CreamStarter() {
        super("cream_starter", "Cream Starter");
        rig = RigFamily.OBJECT; heldGrip = new float[] { 0, 4.5f, 0, 0.55f };
        palette = new int[] { 0xD8B24A, 0x3A3A40, 0xE8C39E, 0xFFF1D6 };
        resourceName = "Flesh"; resourceColor = 0xFFE8C39E;
        resourceHow = "Flesh fills as the spray eats into people: +5 for every spray hit, +8 when a glob lands, +3 when your padding coats an attacker. Hardening costs 15, Smother and Seal Wounds 25 each, Flesh Deluge 60.";
        role = "Close-range sprayer / smother and pin, light support";
        canonStats = "DCCAEB"; user = "Hot Pants"; part = 7;
        plan = "Coat them in flesh so they slow down, harden it into a hold, smother them so they can't breathe - and spray your team's wounds shut.";
        set(Slot.JAB, new SprayBurst());
        set(Slot.HEAVY, new DissolvingJet());
        set(Slot.SIGNATURE, new FleshGlob());
        set(Slot.SPECIAL_1, new SmotherSpray());
        set(Slot.SPECIAL_2, new SealWounds());
        set(Slot.DEFENSIVE, new FleshPadding());
        set(Slot.MOBILITY, new SprayJet());
        set(Slot.ULTIMATE, new FleshDeluge());
    }

    @Override public Object newState() { return new State(); }

    /**
     * Reads false both for unknown targets and for stale entries that bodyTick has not yet
     * removed.
     */
    public static boolean creamed(StandRuntime rt, class_1309 e) {
        Integer u = ((State) rt.st()).creamed.get(e);
        return u != null && u > rt.now();
    }
    /**
     * Unlike creamed, this does not compare times; it counts on bodyTick removing records once
     * they expire.
     */
    public static boolean smothered(StandRuntime rt, class_1309 e) { return ((State) rt.st()).smothered.containsKey(e); }

    /**
     * Used to decide whether Harden is available and for the HUD bit, so only unexpired entries
     * count.
     */
    static boolean anyCreamed(State s, int now) {
        for (int u : s.creamed.values()) if (u > now) return true;
        return false;
    }
    /**
     * Ignores non-fighters and teammates. merge with max never shortens a coat: with an expiry of
     * 150 at now 100, creaming for 40 gives 140, and 150 is kept. slow is reapplied under the
     * shared id on every call.
     */
    static void cream(StandRuntime rt, class_1309 e, int ticks) {
        if (!BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e)) return;
        State s = (State) rt.st(); int now = rt.now();
        s.creamed.merge(e, now + ticks, Math::max);
        BatchBUtil.slow(e, CREAM_ID, -0.25);
        // The label shows the time left on the merged expiry, which can be longer than the ticks
        // just applied.
        Tags.show(e, K_CREAM, "CREAMED " + BatchBUtil.wholeSecs(s.creamed.get(e) - now) + "s", 0xFFF0F0F0, 15);
        BatchBUtil.prompt(rt.p, 2, 30); // Z again = harden
    }
    /**
     * Null-safe. The slow is always removed, but the label is cleared only while method_31481
     * reports false for the entity.
     */
    static void uncream(class_1309 e) {
        if (e == null) return;
        BatchBUtil.unslow(e, CREAM_ID);
        if (!e.method_31481()) Tags.clear(e, K_CREAM);
    }
    /**
     * Same fighter and teammate filter as cream. The cue started here with the duration is ended
     * by unsmother with the same cue id and a 0 duration.
     */
    static void smother(StandRuntime rt, class_1309 e, int ticks) {
        if (!BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e)) return;
        State s = (State) rt.st(); int now = rt.now();
        s.smothered.put(e, new Smother(now, now + ticks));
        Tags.show(e, K_SMOTHER, "SMOTHERED " + BatchBUtil.wholeSecs(ticks) + "s", 0xFFFF5A5A, 15);
        BatchBUtil.cue(e, 727, ticks, 0, 0, -1);
        BatchBUtil.prompt(e, 7, Math.min(ticks, 40));
        rt.soundAt(e.method_19538(), class_3417.field_21074, 1.2f, 0.6f);
    }
    /**
     * Passing torn replaces the cleared label with a short "TORE IT OFF" notice. The cue is reset
     * even when the entity fails the method_31481 check.
     */
    static void unsmother(class_1309 e, boolean torn) {
        if (e == null) return;
        if (!e.method_31481()) { Tags.clear(e, K_SMOTHER);
            if (torn) Tags.show(e, K_SMOTHER, "TORE IT OFF", 0xFFF0F0F0, 16); }
        BatchBUtil.cue(e, 727, 0, 0, 0, -1);
    }

    /** Per-tick over cream + smother targets. */
    static void bodyTick(StandRuntime rt, State s, int now) {
        net.minecraft.class_3218 level = rt.level();
        // An explicit iterator lets expired, dead or off-level targets be uncreamed and removed in
        // place during the walk.
        for (Iterator<Map.Entry<class_1309, Integer>> it = s.creamed.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            if (!BatchBUtil.live(e) || now >= en.getValue() || e.method_37908() != rt.level()) {
                uncream(e); it.remove(); continue;
            }
            // The label refreshes every 10 ticks, and drip particles fall every 5 ticks at chest
            // height.
            if (now % 10 == 0) Tags.show(e, K_CREAM, "CREAMED " + BatchBUtil.wholeSecs(en.getValue() - now) + "s", 0xFFF0F0F0, 15);
            if (now % 5 == 0) level.method_14199(CREAM_SMALL, e.method_23317(), e.method_23318() + 0.8, e.method_23321(), 2, 0.25, 0.4, 0.25, 0);
        }
        // Iterates a snapshot so entries can be removed inside the loop. The identity check skips
        // any entry that was removed or replaced by another record during this pass.
        for (Map.Entry<class_1309, Smother> en : new ArrayList<>(s.smothered.entrySet())) {
            if (s.smothered.get(en.getKey()) != en.getValue()) continue;
            class_1309 e = en.getKey(); Smother m = en.getValue();
            if (!BatchBUtil.live(e) || now >= m.until || e.method_37908() != rt.level()) {
                unsmother(e, false); s.smothered.remove(en.getKey()); continue;
            }
            // Holding guard for half a second tears the smother off.
            StandRuntime ort = StandManager.get(e);
            // ort is the target's own runtime; a target without one can never tear the smother off
            // and loses no stamina. Nine guarding ticks followed by one unguarded tick reset the
            // count to 0, so ten consecutive ticks are needed.
            if (ort != null && ort.guarding) {
                if (++m.guardedFor >= TEAR_GUARD) { unsmother(e, true); s.smothered.remove(en.getKey()); continue; }
            } else m.guardedFor = 0;
            if (ort != null) ort.drainStamina(0.4f);                  // their stamina drains while smothered
            // Example: a smother starting at tick 100 until 160 deals damage at 119, 139 and 159,
            // three hits of 0.5. A 40-tick smother gets two hits.
            if ((now - m.start) % 20 == 19) { // each second (checked as the 20-tick window closes, so a short smother still bites)
                Hit h = Hit.of(rt.p, e, 0.5f).flags(6272);
                h.origin = e.method_19538(); Combat.hit(h);
            }
            if (now % 10 == 0) Tags.show(e, K_SMOTHER, "SMOTHERED " + BatchBUtil.wholeSecs(m.until - now) + "s", 0xFFFF5A5A, 15);
            if (now % 4 == 0) level.method_14199(CREAM, e.method_23317(), e.method_23320() - 0.1, e.method_23321(), 2, 0.15, 0.1, 0.15, 0);
        }
    }

    /** Per-tick over in-flight globs: travel, interact, splat. */
    static void globTick(StandRuntime rt, State s) {
        net.minecraft.class_3218 level = rt.level();
        // Loops over a copy because globs are removed mid-loop; the contains check skips globs
        // already removed this tick.
        for (Glob g : new ArrayList<>(s.globs)) {
            if (!s.globs.contains(g)) continue;
            // If the display entity is gone, the glob is dropped without a splat or a hit.
            if (g.vis.method_31481()) { s.globs.remove(g); continue; }
            class_243 next = g.pos.method_1019(g.dir.method_1021(GLOB_SPEED));
            // Casts both an entity sweep of radius 0.5 and a wall trace over the same one-tick
            // segment.
            class_1309 e = BatchBUtil.sweep(rt, g.pos, next, 0.5, null);
            class_243 wall = BatchBUtil.wall(rt, g.pos, next);
            // The entity wins only if its box centre is no farther than the wall point plus 0.5.
            // With the wall 1.0 away, a centre at 1.4 is hit, but one at 1.6 lets the wall splat
            // the glob.
            if (e != null && (wall == null || e.method_5829().method_1005().method_1022(g.pos) <= wall.method_1022(g.pos) + 0.5)) {
                Hit h = Hit.of(rt.p, e, GLOB_DMG).via(g.vis).stun(6).push(0.2).flags(2050);
                h.origin = g.pos; h.pushDir = g.dir;
                // The glob is used up whether or not the hit lands; only a landed, unblocked hit
                // gives +8 and applies cream.
                boolean landed = Combat.hit(BatchBUtil.safe(h));
                if (landed && !h.blocked) { rt.addResource(8); cream(rt, e, CREAM_TICKS); }
                class_243 c = e.method_5829().method_1005();
                level.method_14199(CREAM, c.field_1352, c.field_1351, c.field_1350, 16, 0.3, 0.4, 0.3, 0.05);
                rt.soundAt(c, class_3417.field_21072, 1.2f, 0.8f);
                BatchBUtil.removeFlier(g.vis); s.globs.remove(g); continue;
            }
            // A wall hit splats at the wall point, and running out of range splats at next, so the
            // splat spot can sit just past 16 blocks.
            if (wall != null || g.flown + GLOB_SPEED > GLOB_RANGE) { // splats where it lands
                class_243 at = wall != null ? wall : next;
                level.method_14199(CREAM, at.field_1352, at.field_1351, at.field_1350, 10, 0.2, 0.2, 0.2, 0.03);
                rt.soundAt(at, class_3417.field_21070, 0.8f, 1.2f);
                BatchBUtil.removeFlier(g.vis); s.globs.remove(g); continue;
            }
            // The tracked position, the flown distance and the display entity all advance
            // together, so sweeps start where the visual is.
            g.pos = next; g.flown += GLOB_SPEED; BatchBUtil.moveFlier(g.vis, next);
            level.method_14199(CREAM_SMALL, next.field_1352, next.field_1351, next.field_1350, 1, 0.03, 0.03, 0.03, 0);
        }
    }

    /**
     * Globs run first, so a cream applied by a glob this tick is already in the map when bodyTick
     * runs. Its expiry of now + 60 keeps it from being dropped.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st(); int now = rt.now();
        globTick(rt, s);
        bodyTick(rt, s, now);
    }

    /**
     * The +5 is granted only for hits with flag 1 landed while the current action sits in the JAB
     * slot. Blocked hits and hits with flags 256, 4096 or 64 grant nothing.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.blocked || hit.has(256) || hit.has(4096) || hit.has(64)) return;
        if (hit.has(1) && rt.action != null && rt.actionSlot == Slot.JAB)
            rt.addResource(5); // spraying the crowd
    }

    /**
     * Always returns false; its only effects are changing the hit and scheduling the counter.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st(); int now = rt.now();
        // Padding works only while FleshPadding is the current action and the window is open. The
        // window is zeroed on the first qualifying hit, so only that hit is halved (6 damage
        // becomes 3). Setting flag tells FleshPadding.tick that the pad caught something.
        if (rt.action instanceof FleshPadding && now < s.guardUntil && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0; ActionData.of(rt).flag = true; hit.damage *= 0.5f;
            rt.sound(class_3417.field_21075, 1.2f, 0.7f);
            class_1309 a = hit.attacker; // the pad lashes out
            // The counter needs a living attacker other than the user within 4.5 blocks. It runs
            // one tick later and checks again that the attacker is alive before creaming for 40
            // ticks (2 s) and adding 3.
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 4.5) rt.schedule(1, () -> {
                if (!a.method_5805()) return; cream(rt, a, 40); rt.addResource(3);
                class_243 c = a.method_5829().method_1005();
                rt.level().method_14199(CREAM, c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.4, 0.3, 0.04);
            });
        }
        return false;
    }

    /** Bit 1 while anyone is creamed, so the Signature's label reads as Harden. */
    @Override public int hudFlags(StandRuntime rt) {
        // FleshGlob's label and hudCost read this bit.
        State s = (State) rt.st(); return anyCreamed(s, rt.now()) ? 1 : 0;
    }

    /**
     * Removes every glob visual, uncreams and unsmothers every target without the torn notice, and
     * closes the padding window. The tags shown over the user are cleared only when method_14239
     * on the user is false.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        // Returns early on a missing state, so removing a runtime that never built its state does
        // not throw.
        State s = (State) rt.st(); if (s == null) return;
        for (Glob g : s.globs) BatchBUtil.removeFlier(g.vis);
        s.globs.clear();
        for (class_1309 e : s.creamed.keySet()) uncream(e); s.creamed.clear();
        for (class_1309 e : s.smothered.keySet()) unsmother(e, false); s.smothered.clear();
        s.guardUntil = 0;
        if (!rt.p.method_14239()) { BatchBUtil.clearOthers(rt.p, K_SEAL); BatchBUtil.clearOthers(rt.p, K_DELUGE); }
    }

    /** NPC plan: glob from range, harden creamed targets, smother up close, seal wounds when safe. */
    @Override public Playbook playbook() {
        // Options are gated by range, meter and target state. The glob is skipped on creamed
        // targets, and the custom rule below then turns the Signature press into a Harden.
        return new Playbook("Lob flesh globs as they come in, harden the flesh on them, spray their face shut up close, seal your own wounds when it's quiet")
            .range(3.0).mobility(0.6f)
            // Spray whatever's up close and there to fill the bar.
            .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 16).range(0, 4).weight(2).after(Slot.JAB, 14))
            // Slow them with a glob, unless they're already CREAMED.
            .opt(Opt.tap(Slot.SIGNATURE).range(3, 15).lead(1.2).weight(4).when(c -> !creamed(c.rt, c.target))
                .note("flesh glob"))
            // Smother: only with the meter, and only while they aren't smothered already.
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.8).weight(5).when(c -> c.meter() >= SMOTHER_COST && !smothered(c.rt, c.target))
                .note("smother"))
            // Seal wounds when hurt and not under threat.
            .opt(Opt.tap(Slot.SPECIAL_2).range(6, 30).weight(3).noLos().setup()
                .when(c -> c.hp() < 0.7f && c.meter() >= SEAL_COST && !c.threatened())
                .note("seal wounds"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 5.5).weight(10)
                .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || creamed(c.rt, c.target) || c.targetHp() < 0.5f))
                .note("flesh deluge"))
            .custom(c -> {
                // Follow the glob's cream with a harden when the meter allows it.
                if (creamed(c.rt, c.target) && c.meter() >= HARDEN_COST && c.dist < 6) { c.followUp(Slot.SIGNATURE); return true; }
                return false;
            });
    }

    // =============================================================== moves

    static final class SprayBurst extends ChainJab {
        /**
         * Three chained strikes; the third has more damage, reach, stun and push.
         */
        SprayBurst() {
            super("Spray Burst", 3, 6,
                Strike.of(1.2f).reach(3.2).radius(0.7).stun(6).push(0.2).sound(class_3417.field_21074, 1.6f),
                Strike.of(1.3f).reach(3.2).radius(0.7).stun(7).push(0.2).sound(class_3417.field_21074, 1.5f),
                Strike.of(1.7f).reach(3.4).radius(0.8).stun(10).push(0.7).sound(class_3417.field_21072, 1.2f));
            info("3 sprays of dissolving flesh, 1.2 / 1.3 / 1.7 dmg, 3.2 reach, a wide spray (+5 Flesh a hit)");
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // On the tick the wind-up ends (converted through kit.ticks), six puffs are laid along
            // the look ray 0.55 apart, out to 3.3 blocks, with spread growing by 0.06 per step.
            // Hits come from ChainJab's own tick.
            if (t == rt.kit.ticks(rt, windup)) {
                class_243 o = rt.p.method_33571().method_1031(0, -0.3, 0), d = rt.look();
                for (int i = 1; i <= 6; i++) {
                    class_243 p = o.method_1019(d.method_1021(i * 0.55));
                    rt.level().method_14199(CREAM_SMALL, p.field_1352, p.field_1351, p.field_1350, 2, 0.06 * i, 0.06 * i, 0.06 * i, 0);
                }
            }
            return super.tick(rt, t);
        }
    }

    /** Charged jet: up to 16 ticks of charge; a full charge cracks guard. */
    static final class DissolvingJet extends com.beltania.moves.ChargedStrike {
        /**
         * The first strike is the uncharged jet and the second the full charge, which alone
         * carries flags(8). Each use costs 10 stamina.
         */
        DissolvingJet() {
            super("Dissolving Jet", 70, 16,
                Strike.of(2.8f).reach(3.2).radius(0.6).stun(10).push(0.5),
                Strike.of(4.5f).reach(4.5).radius(0.6).stun(14).push(1.0, 0.1).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks: a jet that strips flesh, 2.8 dmg at 3.2 reach up to 4.5 at 4.5; a full charge cracks guard";
        }
    }

    /**
     * Signature slot: throws a glob, and doubles as Harden while any target is creamed.
     */
    static final class FleshGlob extends Move {
        FleshGlob() { super("Flesh Glob", 40); stamina = 5;
            info = "A glob of flesh flies 16 blocks: 2 dmg, 6 stun, and they're CREAMED 3 s (25% slower; +8 Flesh). Z again while anyone is creamed (15 Flesh): the flesh sets hard - 1 dmg and they're held in place for 15 ticks, and the coat comes off"; }
        /**
         * Returns false only when nobody is creamed or the user is busy; after that it returns
         * true even when the harden is denied or the spend fails. Targets are collected into a
         * list first because the loop removes them from s.creamed. Each hardened target within 24
         * blocks takes the hit, is rooted 15 ticks and loses its coat and slow.
         */
        @Override public boolean followUp(StandRuntime rt) { // harden the flesh on every creamed target nearby
            State s = (State) rt.st();
            if (!anyCreamed(s, rt.now()) || rt.busy()) return false;
            if (rt.resource < HARDEN_COST) { rt.deny("Needs " + (int) HARDEN_COST + " Flesh"); return true; }
            if (!rt.spendResource(HARDEN_COST)) return true;
            int now = rt.now();
            List<class_1309> set = new ArrayList<>();
            for (Map.Entry<class_1309, Integer> en : s.creamed.entrySet())
                if (en.getValue() > now && BatchBUtil.live(en.getKey()) && en.getKey().method_5739(rt.p) < 24.0f) set.add(en.getKey());
            for (class_1309 e : set) {
                Hit h = Hit.of(rt.p, e, HARDEN_DMG).stun(6).flags(2080);
                h.origin = e.method_19538(); Combat.hit(h);
                Status.of(e).root(now, HARDEN_ROOT);
                s.creamed.remove(e); uncream(e);
                Tags.show(e, K_CREAM, "HARDENED", 0xFFF0F0F0, 15);
                class_243 c = e.method_5829().method_1005();
                rt.level().method_14199(CREAM, c.field_1352, c.field_1351 - 0.4, c.field_1350, 24, 0.35, 0.5, 0.35, 0.02);
                rt.soundAt(c, class_3417.field_37337, 1.2f, 0.7f);
            }
            rt.anim(11);
            return true;
        }
        /**
         * A 3-tick wind-up; the glob itself is spawned in tick.
         */
        @Override public boolean start(StandRuntime rt) { rt.windup(3); rt.anim(8); rt.sound(class_3417.field_21074, 1, 1.4f); return true; }
        /**
         * The glob spawns at t == 3, 0.6 ahead of the eye and slightly lower, with a normalized
         * look direction. The action holds until t reaches 8.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 3) {
                State s = (State) rt.st();
                class_243 from = rt.p.method_33571().method_1031(0, -0.25, 0).method_1019(rt.look().method_1021(0.6));
                StandProjectileEntity vis = BatchBUtil.flier(rt, "cs_flesh_glob", from, 1.0f);
                s.globs.add(new Glob(vis, from, rt.look().method_1029()));
            }
            return t < 8;
        }
        /**
         * Pressing again during the throw queues a Signature for 8 ticks, but only if someone is
         * creamed; otherwise the press is ignored.
         */
        @Override public void repress(StandRuntime rt, int t) { // queue a harden while anyone is creamed
            if (anyCreamed((State) rt.st(), rt.now())) { rt.pending = Slot.SIGNATURE; rt.pendingUntil = rt.now() + 8; }
        }
        /**
         * Bit 1 from hudFlags switches both the label and the displayed cost to Harden.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Harden!" : name; }
        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 1) != 0 ? HARDEN_COST : 0; }
        @Override public String costText() { return "0 (15 to harden)"; }
    }

    static final class SmotherSpray extends Move {
        SmotherSpray() { super("Smother", 160); stamina = 8; resourceCost = SMOTHER_COST;
            info = "25 Flesh. 8-tick wind-up (SMOTHER over you), then a spray at the face of the one in front within 4: 1 dmg, and if it isn't guarded they're SMOTHERED 3 s - flesh over the mouth and eyes (their view clouds over), 0.5 dmg a second and their stamina drains. Holding guard for half a second tears it off. Nobody there: nothing spent, 1.5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            // A shortage denies the move and applies a 20-tick short cooldown.
            if (rt.resource < SMOTHER_COST) { rt.deny("Needs " + (int) SMOTHER_COST + " Flesh"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Shows the SMOTHER warning to others for the 8-tick wind-up; end clears it if the
            // move is cut short.
            ActionData.reset(rt); rt.windup(8); rt.anim(9);
            BatchBUtil.showOthers(rt.p, K_SMOTHER, "SMOTHER", 0xFFFF5A5A, 10);
            rt.sound(class_3417.field_21074, 1, 0.8f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // At the end of the wind-up the warning is cleared, seven puffs trace the spray out to
            // 3.85 blocks, and a target within 4 is chosen.
            if (t == 8) {
                BatchBUtil.clearOthers(rt.p, K_SMOTHER);
                class_1309 e = BatchBUtil.findTarget(rt, 4, 35);
                class_243 o = rt.p.method_33571().method_1031(0, -0.2, 0), d = rt.look();
                for (int i = 1; i <= 7; i++) {
                    class_243 p = o.method_1019(d.method_1021(i * 0.55));
                    rt.level().method_14199(CREAM, p.field_1352, p.field_1351, p.field_1350, 3, 0.05 * i, 0.05 * i, 0.05 * i, 0);
                }
                // With no target, short-circuiting skips spendResource, so nothing is spent and
                // the fallback is a 10-tick recovery plus a 30-tick (1.5 s) cooldown. Once a
                // target is found, the cost is paid even if the hit is then blocked.
                if (e == null || !rt.spendResource(SMOTHER_COST)) { rt.recover(10); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 30); return true; }
                Hit h = Hit.of(rt.p, e, SMOTHER_DMG).stun(8).flags(2050);
                h.origin = rt.p.method_19538();
                boolean landed = Combat.hit(h);
                // Only a landed, unblocked hit smothers.
                if (landed && !h.blocked) smother(rt, e, SMOTHER_TICKS);
            }
            // The action runs until t reaches 14, so recovery follows the spray.
            return t < 14;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) { BatchBUtil.clearOthers(rt.p, K_SMOTHER); }
    }

    static final class SealWounds extends Move {
        /**
         * Support move that sprays a teammate or the user to heal them.
         */
        SealWounds() { super("Seal Wounds", 300); selfOnly = true; resourceCost = SEAL_COST;
            info = "25 Flesh, 12 ticks spraying (SEALING over you; a hit stops it and nothing is spent): heal a teammate in front within 4 for 4, or yourself for 2.4. Shares the 6 HP / 15 s heal budget"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SEAL_COST) { rt.deny("Needs " + (int) SEAL_COST + " Flesh"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The ally is picked once at start, in front and within 4; a null result means the
            // user heals themself.
            ActionData d = ActionData.reset(rt); d.target = BatchBUtil.allyInFront(rt, 4, 40);
            rt.anim(7); BatchBUtil.showOthers(rt.p, K_SEAL, "SEALING", 0xFFF0F0F0, 16);
            rt.sound(class_3417.field_21074, 1, 1.6f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The fallback is re-checked every tick, so an ally who dies mid-cast makes the user
            // heal themself for 2.4 instead.
            class_1309 who = d.target != null && d.target.method_5805() ? d.target : rt.p;
            if (t % 3 == 0) {
                // Every 3 ticks, puffs appear 0.8 ahead of the user at waist height, or at the
                // ally's box centre.
                class_243 c = who == rt.p ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 0.8, 0) : who.method_5829().method_1005();
                rt.level().method_14199(CREAM, c.field_1352, c.field_1351, c.field_1350, 4, 0.2, 0.3, 0.2, 0.01);
            }
            if (t == 12) {
                // The cost is taken only at completion, so an interrupted cast spends nothing; a
                // failed spend ends the move without healing.
                if (!rt.spendResource(SEAL_COST)) return false;
                Status.heal(who, who == rt.p ? 2.4f : 4);
                rt.sound(class_3417.field_21073, 1, 1.2f);
                BatchBUtil.clearOthers(rt.p, K_SEAL);
                return false;
            }
            return t < 12;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) { BatchBUtil.clearOthers(rt.p, K_SEAL); }
    }

    static final class FleshPadding extends Move {
        /**
         * Defensive slot: a brief window that halves one incoming hit.
         */
        FleshPadding() { super("Flesh Padding", 110); info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved, and an attacker within 4.5 blocks is CREAMED for 2 s (+3 Flesh). Whiff = 14 recovery"; }
        /**
         * Opens a 10-tick window; onIncoming checks it through State.guardUntil.
         */
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); ((State) rt.st()).guardUntil = rt.now() + 10; rt.anim(6); rt.sound(class_3417.field_21075, 1, 1.3f); return true; }
        /**
         * With no padded hit, ticks run to 10 and tick 11 sets a 14-tick recovery and ends. After
         * a padded hit, flag skips that recovery and the action runs to t = 12.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closing the window here keeps an interrupted pad from halving hits later on.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    static final class SprayJet extends Move {
        /**
         * Mobility slot: a short dash driven by a single velocity impulse.
         */
        SprayJet() { super("Spray Jet", 70); stamina = 10; info = "A 5-block jet-propelled dash the way you're moving (forward if standing still)"; }
        @Override public boolean start(StandRuntime rt) {
            // Only the horizontal part of moveVec counts; a null moveVec uses class_243.field_1353
            // in its place. A vector with squared length at most 0.001 falls back to flatLook.
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // A single impulse of 1.05 horizontally and 0.18 up; start returns false, so the move
            // does all its work here.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.18, dir.field_1350 * 1.05));
            rt.anim(20);
            // Puffs appear 0.6 behind the user, against the dash direction.
            class_243 f = rt.p.method_19538().method_1020(dir.method_1021(0.6));
            rt.level().method_14199(CREAM_SMALL, f.field_1352, f.field_1351 + 0.4, f.field_1350, 12, 0.2, 0.2, 0.2, 0.03);
            rt.sound(class_3417.field_21074, 1, 1.8f); return false;
        }
    }

    static final class FleshDeluge extends Move {
        /**
         * Ultimate: a cone of cream that coats and, on its last pulse, smothers everyone in front.
         */
        FleshDeluge() { super("Flesh Deluge", 850); stamina = 10; resourceCost = ULT_COST;
            info = "60 Flesh. 10-tick wind-up (DELUGE over you, a cone of cream on the ground ahead), then both cans spray a 6-block cone for 16 ticks: 4 pulses of 1.6 dmg to everyone in it (6.4), each pulse coats them (CREAMED), and the last one SMOTHERS them for 2 s (7.4 at most with the smother). Guard in front cuts each pulse as usual"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Flesh"); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The cone direction is locked at start; later turning changes neither the wind-up
            // preview nor the pulses.
            ActionData d = ActionData.reset(rt); d.dir = rt.flatLook();
            rt.windup(10); rt.anim(3);
            BatchBUtil.showOthers(rt.p, K_DELUGE, "DELUGE", 0xFFFF5A5A, 28);
            rt.sound(class_3417.field_21074, 1.4f, 0.5f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            net.minecraft.class_3218 level = rt.level();
            class_243 f = d.dir, base = rt.p.method_19538();
            // During the wind-up, every even tick draws seven rays at offsets i * 13 (i from -3 to
            // 3), each with dots at 1.5, 3, 4.5 and 6 blocks flattened onto the ground.
            if (t < 10) { // wind-up: a cone of cream pooling ahead
                if (t % 2 == 0) for (int i = -3; i <= 3; i++) {
                    class_243 dir = Shots.spread(f, i * 13, 0);
                    for (double r = 1.5; r <= 6; r += 1.5) {
                        class_243 p = base.method_1019(new class_243(dir.field_1352, 0, dir.field_1350).method_1029().method_1021(r));
                        level.method_14199(CREAM_SMALL, p.field_1352, p.field_1351 + 0.1, p.field_1350, 1, 0, 0, 0, 0);
                    }
                }
                return true;
            }
            // The cost is taken only when the wind-up ends; a failed spend ends the move before
            // any pulse. barraging is set here and reset in end.
            if (t == 10) { if (!rt.spendResource(ULT_COST)) return false; rt.anim(5); rt.barraging = true; }
            if (t >= 10 && t <= 26) {
                // The spray itself: cream particles fanning through the cone every tick.
                class_243 o = rt.p.method_33571().method_1031(0, -0.3, 0);
                for (int i = 0; i < 4; i++) {
                    // Four random particles per tick inside the cone, 1 to 6 blocks from just
                    // below the eye.
                    class_243 dir = Shots.spread(f, (rt.p.method_59922().method_43058() - 0.5) * 70, (rt.p.method_59922().method_43058() - 0.5) * 20);
                    class_243 p = o.method_1019(dir.method_1021(1 + rt.p.method_59922().method_43058() * 5));
                    level.method_14199(CREAM, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0);
                }
                // Pulses fire at t = 12, 16, 20 and 24, four in all (4 × 1.6 = 6.4); last is true
                // only for the fourth.
                if ((t - 10) % 4 == 2) { // a pulse lands every fourth tick
                    boolean last = t >= 24;
                    // The seen set holds entity ids, so a target returned twice by arc is hit at
                    // most once per pulse.
                    java.util.Set<Integer> seen = new java.util.HashSet<>();
                    for (class_1309 e : Hitbox.arc(level, rt.p, rt.p.method_19538().method_1031(0, 1, 0), f, 6, 40)) {
                        if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e) || !seen.add(e.method_5628())) continue;
                        Hit h = Hit.of(rt.p, e, DELUGE_PULSE).stun(8).push(0.3).dir(f).flags(2114);
                        h.origin = rt.p.method_19538(); boolean landed = Combat.hit(BatchBUtil.safe(h));
                        // Each landed pulse re-creams for 60 ticks (max-merged, so the coat keeps
                        // extending). The 40-tick smother from the last pulse deals two 0.5 ticks,
                        // which makes 7.4.
                        if (landed && !h.blocked) { cream(rt, e, CREAM_TICKS); if (last) smother(rt, e, 40); }
                    }
                    rt.sound(class_3417.field_21074, 1.2f, 0.7f + (t % 8) * 0.05f);
                }
            }
            // The action lasts through t = 29, leaving three quiet ticks after the spray ends at
            // 26.
            return t < 30;
        }
        /**
         * Runs on normal ends and interruptions alike, so barraging and the DELUGE label never
         * outlive the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.barraging = false; BatchBUtil.clearOthers(rt.p, K_DELUGE);
        }
    }
}
