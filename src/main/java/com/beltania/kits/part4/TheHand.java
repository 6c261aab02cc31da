/*
 * Runs a melee kit whose moves erase things along lines and arcs, pull a target in, teleport the
 * player and open a timed vacuum pocket, all tied to a meter that is spent on right-hand moves and
 * refilled by what they erase. The constructor binds one Move object per Slot, and newState gives
 * each runtime a State that the kit's tick, its hit hooks and the moves read and write. tick
 * drives the pocket after Erase the Air places it, onIncoming serves the Erase the Blow window,
 * and onRemove undoes slows and tags. playbook tells a bot when to press each slot.
 */
package com.beltania.kits.part4;

import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * THE HAND — Part 4. A gap-control kit built on ERASING SPACE: the right hand erases whatever lies along
 * its swipe, pulls a target in, or carries the user across the gap.
 *
 * ERASURE: the resource is built FROM things erased — 8 per left-hand hit, 10 per thing erased by the
 * right hand — and spent ON right-hand erasures.
 *
 * Per-target state uses Tags. The vacuum pocket and its slow are cleared on every exit path.
 */
public class TheHand extends StandKit {

    /**
     * Two dust styles: a dark seam colour for erasure traces and a pale blue for the glowing palm;
     * the vector is an RGB triple in 0..1 and the float is the particle size.
     */
    static final class_2390 SEAM = new class_2390(new Vector3f(0.05f, 0.05f, 0.12f), 1.3f);
    static final class_2390 PALM = new class_2390(new Vector3f(0.55f, 0.8f, 1.0f), 1.0f);

    /**
     * Per-runtime state created by newState and cast back from rt.st() everywhere; the kit's tick,
     * onIncoming, onRemove and several moves share this one instance.
     */
    static final class State {
        /**
         * Centre of the current air pocket; null means no pocket, and tick skips all pocket work.
         */
        class_243 vacuum;
        /**
         * Absolute tick from rt.now() at which the pocket starts swallowing, pulling and slowing.
         */
        int vacuumArmedAt;
        /**
         * Absolute tick at which the pocket closes; reaching it clears vacuum and releases
         * everyone in airless.
         */
        int vacuumUntil;
        /**
         * Entities currently slowed and tagged by the pocket; only rebuilt on armed ticks, so
         * releaseAir must run whenever the pocket ends or is replaced.
         */
        final Set<class_1309> airless = new HashSet<>();
        /**
         * Tick at which the Erase the Blow window closes; 0 closes it, and onIncoming zeroes it
         * after the first hit it handles so a window takes only one hit.
         */
        int blowUntil;
        /**
         * The entity currently carrying a K_PULL or K_ULT tag from this kit, kept so end and
         * onRemove can clear the tag on every exit path.
         */
        class_1309 marked;
    }

    public TheHand() {
        super("the_hand", "The Hand");
        rig = RigFamily.HUMANOID;
        palette = new int[] {0x4C6FB0, 0xE6E9F2, 0x23263A, 0x9FD8FF};
        resourceName = "Erasure"; resourceColor = 0xFF6FA8FF;
        // The 3/s refill comes from tick adding 0.15 per tick at the standard 20 ticks per second.
        resourceHow = "Erasure refills 3/s, +8 per left-hand hit, +10 for every enemy projectile, string, "
                + "construct or decoy you erase (+5 for a shot the air pocket swallows), and +10 / +15 when "
                + "Erase the Blow takes a shot / a hit. Right-hand erasures spend it: Erase Space 35, Wipe "
                + "Out 25, Erase the Air 20, Teleport 30, Erase the Body 50.";
        role = "Space eraser / gap control";
        canonStats = "BBDCCC";
        user = "Okuyasu Nijimura";
        part = 4;
        plan = "Close any gap in a blink - erase the space to yank them in or step to them - wipe away "
                + "whatever they throw, and make them fear the right hand.";

        set(Slot.JAB, new ChainJab("Left Hand", 3, 5,
                Strike.of(2f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_14840, 1.1f),
                Strike.of(2.4f).reach(3.0).stun(9).push(1.0).sound(class_3417.field_14999, 0.9f))
                .info("2 left-hand punches, 2.0 / 2.4 dmg, 3 reach (+8 Erasure each). The right hand is saved for erasing"));

        set(Slot.HEAVY, new RightHand());
        set(Slot.SIGNATURE, new EraseSpace());
        set(Slot.SPECIAL_1, new WipeOut());
        set(Slot.SPECIAL_2, new EraseTheAir());
        set(Slot.DEFENSIVE, new EraseTheBlow());
        set(Slot.MOBILITY, new Teleport());
        set(Slot.ULTIMATE, new EraseTheBody());
    }

    /**
     * Called once per runtime; the returned State is what every rt.st() cast in this class
     * expects.
     */
    @Override public Object newState() { return new State(); }
    /**
     * The meter starts at 60, enough to open with Erase Space (35) or Erase the Body (50) but not
     * both.
     */
    @Override public float startResource() { return 60; }

    // ---- helpers -------------------------------------------------------------------

    /** Where the right palm sits — ahead of the body, at chest height. */
    static class_243 palm(StandRuntime rt) { return rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3)).method_1031(0, 1.15, 0); }

    /** Seam sparks along a segment. */
    static void seam(class_3218 level, class_243 from, class_243 to) {
        // Sample count grows with length at three points per block, never below two intervals; a
        // 4-block segment gives n = 12 and, with both ends included, 13 particles.
        class_243 d = to.method_1020(from); int n = Math.max(2, (int) (d.method_1033() * 3));
        for (int i = 0; i <= n; i++) {
            class_243 p = from.method_1019(d.method_1021(i / (double) n));
            level.method_14199(SEAM, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    /** ERASE ALONG A LINE: enemy lines, construct blocks, enemy projectiles and enemy sand figures along
     *  the segment. Returns how many lines, projectiles and figures were erased. */
    static int eraseAlong(StandRuntime rt, class_243 from, class_243 to, double radius) {
        class_3218 level = rt.level(); int n = 0;
        // Enemy lines are counted before and after strikeAlong, because strikeAlong reports
        // nothing; the difference is how many it removed.
        int lines = 0; for (LineEntity l : LineEntity.near(level, from, to, radius)) if (l.ownerId() != rt.p.method_5628()) lines++;
        LineEntity.strikeAlong(level, from, to, radius, rt.p, 1024);
        int left = 0; for (LineEntity l : LineEntity.near(level, from, to, radius)) if (l.ownerId() != rt.p.method_5628()) left++;
        // Clamped at zero so the count can never go negative, for example if a line appears
        // between the two counts.
        n += Math.max(0, lines - left);
        // Construct blocks are hit with a fixed width of 2 whatever radius the caller passed, and
        // add nothing to n.
        StandBlocks.strikeAlong(level, from, to, 2);
        // enemy projectiles and decoys (a wider read, then an exact tube)
        class_238 box = new class_238(from, to).method_1014(radius + 0.5);
        // A coarse sphere around the segment's midpoint, with radius half its length plus margin,
        // gathers candidates; the next line keeps only those within the tube.
        for (class_1676 p : Shots.enemyProjectiles(level, rt.p, from.method_35590(to, 0.5), from.method_1022(to) / 2 + radius + 0.5)) {
            if (Hitbox.segmentDistance(from, to, p.method_19538(), p.method_19538()) > radius + 0.4) continue;
            level.method_14199(SEAM, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.15, 0.15, 0.15, 0.02);
            // Each projectile kept is removed outright and counted once.
            p.method_31472(); n++;
        }
        // Only sand figures owned by someone other than the player are taken; the player's own
        // figures are left alone.
        for (class_1297 e : level.method_8333(rt.p, box, x -> x instanceof SandFigureEntity f && f.ownerId() != rt.p.method_5628())) {
            if (Hitbox.segmentDistance(from, to, e.method_19538().method_1031(0, 0.9, 0), e.method_19538().method_1031(0, 0.9, 0)) > radius + 0.6) continue;
            // A figure is dealt 1 damage as a player attack and counted whether or not the damage
            // removes it.
            e.method_5643(rt.p.method_48923().method_48802(rt.p), 1);
            n++;
        }
        return n;
    }

    /** A safe landing that pulls something TOWARD you — never onto them, never off a ledge, never where
     *  you can't see the spot. The nearest step along you→them that is a clean stand, reachable. Null =
     *  no honest spot, so the caller does NOT pull. */
    static class_243 pullSpot(StandRuntime rt, class_1309 target) {
        // The probe moves only horizontally and tests stand spots at the player's own height, so a
        // target far above or below can yield no spot.
        class_3218 level = rt.level();
        class_243 me = rt.p.method_19538();
        class_243 toThem = target.method_19538().method_1020(me);
        class_243 d = new class_243(toThem.field_1352, 0, toThem.field_1350);
        // A target almost straight above or below (horizontal distance under 0.01) has no
        // direction to step along, so there is no pull.
        if (d.method_1027() < 1e-4) return null;
        d = d.method_1029();
        class_243 flat = new class_243(toThem.field_1352, 0, toThem.field_1350);
        double fullGap = flat.method_1033();
        // Steps start 2.2 blocks out and advance 0.5 until 0.3 short of the target; for a 6-block
        // gap that tests 2.2, 2.7 … 5.2. Gaps of 2.5 or less test nothing and return null.
        for (double j = 2.2; j < fullGap - 0.3; j += 0.5) {
            class_243 want = me.method_1019(d.method_1021(j));
            class_243 feet = BatchAUtil.standAt(level, new class_243(want.field_1352, me.field_1351, want.field_1350));
            // The first spot that is standable and visible from the player's eyes at one block
            // above the feet wins, so the target lands as close to the player as the checks allow.
            if (feet != null && Hitbox.los(level, rt.p.method_33571(), feet.method_1031(0, 1.0, 0), rt.p)) return feet;
        }
        return null;
    }

    // ---- the vacuum pocket ---------------------------------------------------------

    static final class_2960 VACUUM_SLOW = BatchAUtil.id("the_hand_vacuum");
    /**
     * Tag keys: K_PULL marks an Erase Space target, K_AIR shows the pocket countdown, K_ULT marks
     * an Erase the Body target.
     */
    static final String K_PULL = "hand_pull";
    static final String K_AIR = "hand_air";
    static final String K_ULT = "hand_ult";
    /** The pocket arms VACUUM_ARM ticks after it is placed and lasts VACUUM_LIFE ticks in all. */
    static final int VACUUM_ARM = 8, VACUUM_LIFE = 50;
    /**
     * VACUUM_R is the swallow and slow radius; VACUUM_PULL_R is the wider radius inside which
     * people are drawn toward the centre.
     */
    static final double VACUUM_R = 2.5, VACUUM_PULL_R = 5.0;

    /**
     * Lifts the slow and the tag from everyone the pocket holds and empties the set; called on
     * expiry, on a new pocket and on removal.
     */
    static void releaseAir(State s) {
        for (class_1309 e : s.airless) { BatchAUtil.unslow(e, VACUUM_SLOW); Tags.clear(e, K_AIR); }
        s.airless.clear();
    }

    /**
     * Flags form a bitmask: Right Hand's 1033 (1024+8+1), Wipe Out's 1025 and Erase the Body's
     * 1105 (1024+64+16+1) all carry 1024 and earn nothing here, while Erase Space's 160 lacks flag
     * 1.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Direct left-hand hits build Erasure; hits flagged 64 or 1024 don't.
        if (hit.has(1) && !hit.has(64) && !hit.has(1024)) rt.addResource(8);
    }

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st(); int now = rt.now(); class_3218 level = rt.level();
        // 0.15 per tick is the passive 3 per second refill.
        rt.addResource(0.15f);

        if (s.vacuum != null) {
            class_243 c = s.vacuum;
            // The air empties out, then it's gone.
            if (now >= s.vacuumUntil) {
                s.vacuum = null; releaseAir(s);
                level.method_14199(class_2398.field_11204, c.field_1352, c.field_1351, c.field_1350, 12, 0.6, 0.6, 0.6, 0.05);
                rt.soundAt(c, class_3417.field_14706, 0.8f, 0.6f);
            } else {
                // Before arming the pocket is only drawn; it neither swallows, pulls nor slows.
                boolean armed = now >= s.vacuumArmedAt;
                // a swirl of nothing, so you can SEE the pocket opened and how big it is
                if (now % 2 == 0) {
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4 + now * 0.3;
                        double r = armed ? VACUUM_R : VACUUM_PULL_R * 0.62;
                        level.method_14199(class_2398.field_11204, c.field_1352 + Math.cos(a) * r, c.field_1351 + Math.sin(a * 2) * 0.6,
                                c.field_1350 + Math.sin(a) * r, 0, -Math.cos(a) * 0.15, 0, -Math.sin(a) * 0.15, 1);
                    }
                    level.method_14199(SEAM, c.field_1352, c.field_1351, c.field_1350, 2, 0.15, 0.15, 0.15, 0f);
                }
                if (armed) {
                    // shots inside it are swallowed
                    for (class_1676 p : Shots.enemyProjectiles(level, rt.p, c, VACUUM_R)) {
                        level.method_14199(SEAM, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.15, 0.15, 0.15, 0.02);
                        // Each swallowed shot gives 5 Erasure, with no cap per tick.
                        p.method_31472(); rt.addResource(5);
                    }
                    // Rebuilt each armed tick from scratch; comparing it with airless below finds
                    // who has left.
                    Set<class_1309> inside = new java.util.HashSet<>();
                    for (class_1309 e : Hitbox.sphere(level, rt.p, c, VACUUM_PULL_R)) {
                        if (BatchAUtil.teammate(rt, e)) continue;
                        // The pull is horizontal only; entities above or below the centre are
                        // drawn level with it, not up or down.
                        class_243 d = new class_243(c.field_1352 - e.method_23317(), 0, c.field_1350 - e.method_23321());
                        double len = d.method_1033();
                        // Nobody within 0.6 of the centre is pulled, which stops jitter around it;
                        // safeDistance must report at least 0.5 of clear ground toward the centre,
                        // which is how the pull avoids dragging anyone off a ledge.
                        if (len > 0.6 && BatchAUtil.safeDistance(level, e.method_19538(), d, 0.8) >= 0.5) {
                            class_243 v = e.method_18798(), pull = d.method_1029().method_1021(0.10);
                            // Horizontal motion is halved and 0.10 toward the centre is added;
                            // vertical motion is kept. An entity standing still 4 blocks east ends
                            // with x motion −0.10.
                            e.method_18800(v.field_1352 * 0.5 + pull.field_1352, v.field_1351, v.field_1350 * 0.5 + pull.field_1350);
                            // Marks the motion as changed so the new velocity takes effect for
                            // that entity.
                            e.field_6037 = true;
                            creditAir(rt, e);
                        }
                        // Being inside is tested against the nearest point of the bounding box
                        // (squared distance ≤ 6.25), so a large body counts as soon as its edge
                        // enters.
                        if (e.method_5829().method_49271(c) <= VACUUM_R * VACUUM_R) {
                            inside.add(e);
                            // anyone inside is slowed by 30%
                            BatchAUtil.slow(e, VACUUM_SLOW, -0.3);
                            creditAir(rt, e);
                            // The tag is refreshed every 10 ticks for 15 ticks, so it overlaps and
                            // never blinks off while the target stays inside.
                            if (now % 10 == 0)
                                Tags.show(e, K_AIR, "NO AIR " + BatchAUtil.secs(s.vacuumUntil - now), 0xFF7CC8FF, 15);
                        }
                    }
                    // Anyone held last tick but not found inside this tick gets the slow and tag
                    // removed before the new set is merged in.
                    for (Iterator<class_1309> it = s.airless.iterator(); it.hasNext(); ) {
                        class_1309 e = it.next();
                        if (!inside.contains(e)) { BatchAUtil.unslow(e, VACUUM_SLOW); Tags.clear(e, K_AIR); it.remove(); }
                    }
                    s.airless.addAll(inside);
                }
            }
        }
    }

    /** ERASE THE BLOW: projectiles are erased outright; any other incoming hit (except those flagged
     *  32, 64 or 4096) is halved, and a close melee attacker finds you blinking in behind him. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Returning true cancels the hit; false lets it go on, with any damage change made here.
        State s = (State) rt.st();
        // Only acts while the current action is Erase the Blow and its window is open.
        if (!(rt.action instanceof EraseTheBlow) || rt.now() >= s.blowUntil) return false;
        if (hit.has(32) || hit.has(64) || hit.has(4096)) return false;
        // Closing the window means only the first qualifying hit is handled; the flag tells
        // EraseTheBlow.tick the window was used, so it skips the whiff recovery.
        s.blowUntil = 0; ActionData.of(rt).flag = true;
        // A hit counts as a projectile by flag 2 or by arriving through a projectile entity.
        boolean projectile = hit.has(2) || hit.via instanceof class_1676;
        class_3218 level = rt.level();
        if (projectile) {
            // A SHOT: erase it. A stand projectile is only removed if it can be caught; the hit is
            // cancelled either way.
            if (hit.via instanceof class_1676 p && !p.method_31481() && (!(p instanceof StandProjectileEntity sp) || sp.catchable()))
                p.method_31472();
            level.method_14199(SEAM, rt.p.method_23317() + rt.flatLook().field_1352, rt.p.method_23318() + 1.1, rt.p.method_23321() + rt.flatLook().field_1350,
                    12, 0.2, 0.2, 0.2, 0.02);
            rt.sound(class_3417.field_14706, 1.2f, 0.5f);
            rt.addResource(10);
            return true;
        }
        // A BLOW: it still hits, halved. A tick later you blink behind a melee attacker within 5 blocks.
        hit.damage *= 0.5f; rt.addResource(15);
        class_1309 attacker = hit.attacker;
        // Only melee-flagged hits (flag 1) from another living attacker closer than 5 blocks
        // trigger the blink.
        if (attacker != null && attacker != rt.p && hit.has(1) && attacker.method_5739(rt.p) < 5f) {
            // Deferred one tick so the halved hit resolves first; the attacker is re-checked as
            // alive when the task runs.
            rt.schedule(1, () -> {
                if (!attacker.method_5805()) return;
                // The spot is 1.6 blocks behind the attacker along his flat facing direction,
                // computed from where he stands one tick after the hit.
                class_243 behind = attacker.method_19538().method_1020(new class_243(attacker.method_5720().field_1352, 0, attacker.method_5720().field_1350)
                        .method_1029().method_1021(1.6));
                class_243 feet = BatchAUtil.standAt(level, behind);
                // Without a stand spot there, or with no line of sight from the player's eyes to
                // it, the blink is silently skipped.
                if (feet != null && Hitbox.los(level, rt.p.method_33571(), feet.method_1031(0, 1.2, 0), rt.p)) {
                    seam(level, rt.p.method_19538().method_1031(0, 1, 0), feet.method_1031(0, 1, 0));
                    // Fall distance is reset so the move does not cause fall damage on arrival.
                    rt.p.method_5859(feet.field_1352, feet.field_1351, feet.field_1350); rt.p.field_6017 = 0;
                    rt.sound(class_3417.field_14941, 0.7f, 0.6f);
                }
            });
        }
        return false;
    }

    /**
     * Clears the pocket, its slows and any pull or ultimate tag, and closes the Blow window, so
     * nothing this kit applied outlives it.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st(); releaseAir(s); s.vacuum = null;
        if (s.marked != null) { Tags.clear(s.marked, K_PULL); Tags.clear(s.marked, K_ULT); }
        s.marked = null; s.blowUntil = 0;
    }

    // ===== Heavy — right hand: erase the space along the swipe ===========================

    static final class RightHand extends Move {
        RightHand() { super("Right Hand", 90); stamina = 10;
            info = "8-tick windup (the palm glows), 3.4 reach: 5 dmg, 16 stun, guard crush; erases strings, constructs and shots along the swipe. Whiff = 16 recovery"; }

        @Override public boolean start(StandRuntime rt) {
            // The 8-tick windup matches the tick-8 strike below.
            rt.anim(3); rt.windup(8);
            rt.sound(class_3417.field_47724, 0.4f, 1.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The palm glows on ticks 0, 2, 4 and 6 during the windup.
            if (t < 8 && t % 2 == 0) {
                class_243 p = palm(rt); rt.level().method_14199(PALM, p.field_1352, p.field_1351, p.field_1350, 3, 0.1, 0.1, 0.1, 0);
            }
            if (t == 8) {
                rt.anim(14);
                class_243 from = rt.origin(), end = from.method_1019(rt.look().method_1021(3.4));
                // The reach is shortened to the first block hit, so nothing behind a wall is
                // erased.
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 3.4, rt.p); if (wall != null) end = wall;
                int erased = eraseAlong(rt, from, end, 0.7);
                // 1 erased gives 10, 2 give 20, 3 or more give the cap of 30.
                if (erased > 0) rt.addResource(Math.min(30, 10 * erased));
                boolean any = false;
                // Each body in a 0.6-wide capsule along the full 3.4 reach is hit; the capsule is
                // not cut short at a wall the way the erase line is.
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, rt.look(), 3.4, 0.6)) {
                    Hit h = Hit.of(rt.p, e, 5f).stun(16).push(0.6).flags(1033);
                    if (Combat.hit(h)) any = true;
                }
                seam(rt.level(), from.method_1019(rt.look().method_1021(0.8)), end);
                rt.sound(class_3417.field_14706, 1.2f, 0.5f);
                // Recovery is added only when no hit landed; erasing things alone does not spare
                // the whiff recovery.
                if (any) rt.sound(class_3417.field_15016, 1.2f, 0.6f); else rt.recover(16);
            }
            // Runs 16 ticks on a hit; a whiff adds the 16 recovery on top.
            return t < 16;
        }
    }

    // ===== Signature — Erase Space: drag them to you ======================================

    static final class EraseSpace extends Move {
        EraseSpace() { super("Erase Space", 100); stamina = 8; resourceCost = 35;
            info = "35 Erasure, 6-tick swipe (palm glows, they're marked): the enemy you face within 13 blocks is pulled to 2 blocks in front of you, 10 stun - never through walls, never onto unsafe ground. Everything along the erased gap (shots, strings, constructs) is erased too. Whiff: still erases the line, costs 15 (needs 35 to start)"; }

        @Override public boolean canStart(StandRuntime rt) {
            // The full 35 is required to start, even though a whiff charges only 15.
            if (rt.resource < 35) { rt.deny("Erase Space needs 35 Erasure"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The target is picked at start and held in ActionData until the pull resolves on tick
            // 6.
            d.target = BatchAUtil.findTarget(rt, 13, 22);
            State s = (State) rt.st();
            // The mark is stored in State so end can clear it if the move is interrupted before
            // tick 6.
            if (d.target != null) { s.marked = d.target; Tags.show(d.target, K_PULL, "SPACE ERASED", 0xFF7CC8FF, 10); }
            rt.anim(9); rt.windup(6);
            rt.sound(class_3417.field_47724, 0.5f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 6 && t % 2 == 0) {
                class_243 p = palm(rt); rt.level().method_14199(PALM, p.field_1352, p.field_1351, p.field_1350, 4, 0.12, 0.12, 0.12, 0);
            }
            if (t == 6) {
                rt.anim(14);
                State s = (State) rt.st();
                class_1309 e = d.target;
                // needs a real line on them now, and they must be in front of you (a 35-degree cone)
                class_243 eye = rt.p.method_33571();
                // The target must still be alive, within 14, visible from the eyes and within 35°
                // of the look: the unit direction to its centre dotted with the look must be at
                // least cos 35° ≈ 0.82.
                boolean ok = e != null && e.method_5805() && e.method_5739(rt.p) <= 14
                        && Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)
                        && e.method_5829().method_1005().method_1020(eye).method_1029().method_1026(rt.look()) >= Math.cos(Math.toRadians(35));
                class_243 spot = ok ? pullSpot(rt, e) : null;
                // The tag is cleared on every tick-6 outcome, and the mark is dropped so end has
                // nothing left to clear.
                if (e != null) Tags.clear(e, K_PULL);
                s.marked = null;
                if (spot == null) {
                    // Nothing to draw in: the line ahead is erased anyway, for the lower cost.
                    class_243 end = eye.method_1019(rt.look().method_1021(12));
                    class_243 wall = Hitbox.blockHit(rt.level(), eye, rt.look(), 12, rt.p); if (wall != null) end = wall;
                    int n = eraseAlong(rt, eye.method_1019(rt.look().method_1021(0.8)), end, 0.6);
                    // Taking at most the current meter keeps it from going below zero.
                    rt.spendResource(Math.min(rt.resource, 15));
                    // The whiff still erases along up to 12 blocks and can refund up to 30, more
                    // than the 15 it cost.
                    if (n > 0) rt.addResource(Math.min(30, 10 * n));
                    seam(rt.level(), palm(rt), end);
                    rt.sound(class_3417.field_14706, 1.0f, 0.5f);
                    rt.recover(10); return t < 10;
                }
                // A 0.5-damage tap that stuns; if it doesn't land, nothing is pulled.
                Hit h = Hit.of(rt.p, e, 0.5f).stun(10).flags(160);
                h.origin = rt.p.method_19538();
                if (Combat.hit(h)) {
                    // The full 35 is spent only once the tap lands, and the line is erased up to
                    // where the target stood before it was moved.
                    rt.spendResource(Math.min(rt.resource, 35));
                    class_243 was = e.method_5829().method_1005();
                    int n = eraseAlong(rt, palm(rt), was, 0.6);
                    if (n > 0) rt.addResource(Math.min(30, 10 * n));
                    seam(rt.level(), palm(rt), was);
                    e.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
                    // Motion and fall distance are cleared so the target arrives at the spot
                    // still, without carried momentum or fall damage.
                    e.method_18799(class_243.field_1353); e.field_6037 = true; e.field_6017 = 0;
                    rt.soundAt(spot, class_3417.field_14941, 1.0f, 0.5f);
                    rt.sound(class_3417.field_14706, 1.2f, 0.4f);
                    BatchAUtil.tell(e, "The space between you was erased");
                } else {
                    // A refused tap costs 15 and nothing is moved, even though a spot was found.
                    rt.spendResource(Math.min(rt.resource, 15)); rt.recover(10);
                }
            }
            return t < 10;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clears the pull tag if the move ends before tick 6 consumed the mark.
            State s = (State) rt.st(); if (s.marked != null) Tags.clear(s.marked, K_PULL); s.marked = null;
        }
    }

    // ===== Wipe Out — the seal =============================================================

    static final class WipeOut extends Move {
        WipeOut() { super("Wipe Out", 70); stamina = 6; resourceCost = 25;
            info = "25 Erasure, 3-tick swipe through a 100-degree arc, 5.5 blocks: erases every enemy projectile, string, rope, construct block and decoy in it (+10 Erasure each, max +30) and grazes people (2.5 dmg, 6 stun)"; }

        @Override public boolean canStart(StandRuntime rt) {
            // The 25 is checked here and spent in start, before the swipe lands.
            if (rt.resource < 25) { rt.deny("Wipe Out needs 25 Erasure"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(25); rt.anim(14); rt.sound(class_3417.field_14706, 1.0f, 0.7f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 3) {
                class_3218 level = rt.level();
                class_243 c = rt.p.method_19538().method_1031(0, 1.1, 0);
                class_243 f = rt.flatLook();
                int n = 0;
                // erase strings/blocks along five rays of the arc
                for (int i = -2; i <= 2; i++) {
                    class_243 dir = Shots.spread(rt.look(), i * 22.5, 0);
                    class_243 end = c.method_1019(dir.method_1021(5.5)); class_243 wall = Hitbox.blockHit(level, c, dir, 5.5, rt.p); if (wall != null) end = wall;
                    n += eraseAlong(rt, c, end, 0.9);
                    seam(level, c.method_1019(dir.method_1021(1.5)), end);
                }
                // A second pass catches projectiles anywhere within 5.5 of the chest, not only
                // near the rays, and keeps those within 50° of the flat facing.
                for (class_1676 p : Shots.enemyProjectiles(level, rt.p, c, 5.5)) {
                    class_243 to = p.method_19538().method_1020(c);
                    class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                    // A projectile within 0.2 blocks horizontally, nearly straight above or below,
                    // has no usable direction and is always taken.
                    if (flat.method_1027() > 0.04 && flat.method_1029().method_1026(f) < Math.cos(Math.toRadians(50))) continue;
                    level.method_14199(SEAM, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.15, 0.15, 0.15, 0.02);
                    p.method_31472(); n++;
                }
                // People in a 50-degree arc within 5.5 take the graze; those hits carry 1024, so
                // they earn no hit Erasure.
                for (class_1309 e : Hitbox.arc(level, rt.p, c, f, 5.5, 50)) {
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(6).push(0.3).flags(1025);
                    Combat.hit(h);
                }
                // Rays and projectiles share one n, so the refund caps at 30 in total; three
                // erasures return more than the 25 spent.
                if (n > 0) { rt.addResource(Math.min(30, 10 * n)); rt.sound(class_3417.field_14941, 0.8f, 0.5f); }
            }
            return t < 10;
        }
    }

    // ===== Special 2 — Erase the Air: a vacuum pocket ======================================

    /** Credits the effect on {@code e} to this runtime's Erase the Air slot, restoring the previously
     *  running runtime and slot afterwards. */
    static void creditAir(StandRuntime rt, class_1309 e) {
        // The static running runtime and the slot are swapped only around creditEffect; the
        // finally restores them even if it throws, so other code sees no change.
        StandRuntime was = StandRuntime.running; Slot wasSlot = rt.curSlot;
        StandRuntime.running = rt; rt.curSlot = Slot.SPECIAL_2;
        try { StandRuntime.creditEffect(e); } finally { StandRuntime.running = was; rt.curSlot = wasSlot; }
    }

    static final class EraseTheAir extends Move {
        EraseTheAir() { super("Erase the Air", 140); stamina = 6; resourceCost = 20;
            info = "20 Erasure: a 2.5-block pocket of nothing where you aim (9 blocks), 2.5 s, forms in 8 ticks. Swallows enemy projectiles (+5 Erasure each), draws people within 5 blocks toward it (never off a ledge) and slows anyone inside by 30%"; }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Erase the Air needs 20 Erasure"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The meter is spent before placement; there is no later refund.
            rt.spendResource(20);
            State s = (State) rt.st();
            // Releasing first means a new pocket never leaves anyone slowed by the old one, since
            // the old set would no longer be tracked.
            releaseAir(s);
            // Where you're looking: a block short of the wall you hit, or 6 blocks out on a miss.
            class_243 eye = rt.p.method_33571();
            class_243 wall = Hitbox.blockHit(rt.level(), eye, rt.look(), 9, rt.p);
            // A wall within 9 puts the pocket one block back along the look; otherwise it sits 6
            // blocks out.
            class_243 at = wall != null ? wall.method_1020(rt.look().method_1021(1)) : eye.method_1019(rt.look().method_1021(6));
            // Keep the pocket at least a block above the floor beneath it, and at least 3 blocks away.
            class_243 ground = BatchAUtil.floor(rt, at);
            // Only height is corrected here: a point less than one block above the floor is lifted
            // to exactly one above it.
            if (at.field_1351 - ground.field_1351 < 1.0) at = new class_243(at.field_1352, ground.field_1351 + 1.0, at.field_1350);
            // Too close to the eyes (under 3) replaces the point with 3 blocks ahead at eye height
            // along the flat look. A wall 2 blocks away gives a point 1 block out, which this
            // moves to 3; that replacement is not lifted again.
            if (at.method_1022(eye) < 3) at = eye.method_1019(rt.flatLook().method_1021(3.0));
            s.vacuum = at;
            // Both times are absolute, so the pocket keeps running in the kit's tick after this
            // short move ends.
            s.vacuumArmedAt = rt.now() + VACUUM_ARM;
            s.vacuumUntil = rt.now() + VACUUM_LIFE;
            rt.anim(9);
            rt.soundAt(at, class_3417.field_14572, 0.6f, 1.6f);
            return true;
        }
        /**
         * The move lasts only 6 ticks; the pocket lives on in State for its full 50.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    // ===== Defensive — Erase the Blow ======================================================

    static final class EraseTheBlow extends Move {
        EraseTheBlow() { super("Erase the Blow", 110);
            info = "10-tick window: a projectile is erased (+10 Erasure); any other hit (not binds, ultimates or damage over time) is halved (+15 Erasure) and you blink behind a melee attacker within 5. Whiff = 14 recovery"; }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).blowUntil = rt.now() + 10;
            rt.anim(6); rt.sound(class_3417.field_47724, 0.3f, 2.0f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Tick 11 is the first tick after the window; with no hit taken, 14 recovery is added.
            if (t == 11 && !d.flag) rt.recover(14);
            // An unused window ends at tick 11; a used one runs to tick 13.
            return t <= 10 || (d.flag && t < 14);
        }
        /**
         * Closing the window here keeps onIncoming from acting after the move ends early.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).blowUntil = 0; }
    }

    // ===== Mobility — Teleport: erase the metres =============================================

    static final class Teleport extends Move {
        Teleport() { super("Teleport", 60); stamina = 8; resourceCost = 30;
            info = "30 Erasure: erase up to 7 blocks of space ahead and you're there instantly (2 blocks short of an enemy in front). Walls stop it; never onto unsafe ground. Erases shots and strings in the gap. Low Erasure: a short hop"; }

        @Override public boolean start(StandRuntime rt) {
            class_3218 level = rt.level();
            class_243 f = rt.flatLook();
            // Below 30 the move is only a forward hop of 0.7 horizontal and 0.35 up, spending
            // nothing.
            if (rt.resource < 30) { rt.velocity(new class_243(f.field_1352 * 0.7, 0.35, f.field_1350 * 0.7)); rt.anim(20); return true; }
            double max = 7;
            class_1309 e = BatchAUtil.findTarget(rt, 9, 20);
            // With an enemy within 9, the range becomes the horizontal gap minus 2, clamped to
            // 0..7; an enemy 5 away gives 3, one 1.5 away gives 0.
            if (e != null) max = Math.max(0, Math.min(7, new class_243(e.method_23317() - rt.p.method_23317(), 0, e.method_23321() - rt.p.method_23321()).method_1033() - 2));
            // Walk forward in small steps; stop where continuing would hit a wall.
            class_243 from = rt.p.method_19538(); class_243 best = null;
            // Steps of 0.5 stop at the first one blocked at knee (0.4) or head (1.6) height; the
            // farthest standable spot within 1.1 blocks of the start height is kept.
            for (double d = 0.5; d <= max + 1e-6; d += 0.5) {
                class_243 p = from.method_1019(f.method_1021(d));
                if (!Hitbox.los(level, from.method_1031(0, 0.4, 0), p.method_1031(0, 0.4, 0), rt.p)) break;
                if (!Hitbox.los(level, from.method_1031(0, 1.6, 0), p.method_1031(0, 1.6, 0), rt.p)) break; // not a fit gap
                class_243 feet = BatchAUtil.standAt(level, p);
                if (feet != null && Math.abs(feet.field_1351 - from.field_1351) <= 1.1) best = feet;
            }
            rt.anim(20);
            // With no spot, or one under a block away, it falls back to the free hop instead of
            // spending 30.
            if (best == null || best.method_1022(from) < 1) {
                rt.velocity(new class_243(f.field_1352 * 0.7, 0.35, f.field_1350 * 0.7)); return true;
            }
            rt.spendResource(30);
            // The count returned is not used, so Teleport earns no Erasure from what it erases on
            // the way.
            eraseAlong(rt, from.method_1031(0, 1.0, 0), best.method_1031(0, 1.0, 0), 0.6);
            seam(level, from.method_1031(0, 1.0, 0).method_1019(f.method_1021(1.5)), best.method_1031(0, 1.0, 0));
            // Fall distance is reset on arrival, as in the blink.
            rt.p.method_5859(best.field_1352, best.field_1351, best.field_1350); rt.p.field_6017 = 0;
            rt.sound(class_3417.field_14941, 0.8f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 4; }
    }

    // ===== Ultimate — Erase the Body ========================================================

    static final class EraseTheBody extends Move {
        EraseTheBody() { super("Erase the Body", 900); resourceCost = 50;
            info = "50 Erasure, 16-tick telegraph (the right hand is raised; the target is told): one swipe, 4.5 reach - 9 dmg, unblockable, 20 stun. Step out of reach or Perfect Guard it. Whiff = 24 recovery"; }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) { rt.deny("Erase the Body needs 50 Erasure"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The 50 is spent at once, so a whiff still costs the full amount.
            rt.spendResource(50);
            // The chosen target only gets the warning tag and message; tick 16 strikes whoever is
            // first along the look, which may be someone else.
            d.target = BatchAUtil.findTarget(rt, 8, 35);
            State s = (State) rt.st();
            if (d.target != null) {
                s.marked = d.target;
                Tags.show(d.target, K_ULT, "THE RIGHT HAND IS RAISED", 0xFFFF5A5A, 18);
                BatchAUtil.tell(d.target, "The Hand's right palm is raised - get out of reach!");
            }
            // A 16-tick telegraph gives the warned target time to move out of the 4.5 reach.
            rt.anim(3); rt.windup(16);
            rt.sound(class_3417.field_38831, 0.8f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 16 && t % 2 == 0) {
                // Particles rise 0.03 per tick above the palm during the telegraph, 0.6 up at tick
                // 0 and about 1.02 by tick 14.
                class_243 p = palm(rt).method_1031(0, 0.6 + t * 0.03, 0);
                rt.level().method_14199(SEAM, p.field_1352, p.field_1351, p.field_1350, 4, 0.15, 0.15, 0.15, 0);
                rt.level().method_14199(PALM, p.field_1352, p.field_1351, p.field_1350, 2, 0.15, 0.15, 0.15, 0);
            }
            if (t == 16) {
                ActionData d = ActionData.of(rt);
                // The warning tag is cleared before the strike, whether or not it connects.
                State s = (State) rt.st(); if (d.target != null) Tags.clear(d.target, K_ULT); s.marked = null;
                rt.anim(14);
                class_243 from = rt.origin();
                // Only the first body along a 4.5-long, 0.9-wide line can be hit; the erase uses
                // the same length and width.
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 4.5, 0.9);
                class_243 end = from.method_1019(rt.look().method_1021(4.5));
                eraseAlong(rt, from, end, 0.9);
                seam(rt.level(), from.method_1019(rt.look().method_1021(1)), end);
                rt.sound(class_3417.field_14706, 2.0f, 0.3f);
                if (e != null) {
                    // Flags 1105 (1024+64+16+1) keep this hit from earning Erasure.
                    Hit h = Hit.of(rt.p, e, 9f).stun(20).push(0.4).flags(1105);
                    if (Combat.hit(h)) {
                        rt.level().method_14199(SEAM, e.method_23317(), e.method_23318() + 1, e.method_23321(), 40, 0.3, 0.6, 0.3, 0.05);
                        rt.soundAt(e.method_19538(), class_3417.field_15016, 1.5f, 0.5f);
                        rt.deny("ERASED!");
                    }
                } else rt.recover(24);
            }
            // A landed swipe ends at tick 22; the 24 recovery is added to a whiff.
            return t < 22;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clears the warning tag if the ultimate is cut off before tick 16.
            State s = (State) rt.st(); if (s.marked != null) Tags.clear(s.marked, K_ULT); s.marked = null;
        }
    }

    // ===== the combat doctrine — gap control ===============================================

    /** Whether the bot's target is currently held in the air pocket. */
    private static boolean npcInVacuum(Ctx c) {
        // Reads the same airless set the pocket maintains, so this is true only if the target was
        // held on the last armed tick.
        return c.target != null && ((State) c.st()).airless.contains(c.target);
    }

    @Override public Playbook playbook() {
        return new Playbook("Gap control bruiser: erase the space to yank them in, left-hand jabs inside "
                + "the pull stun into the guard-crushing Right Hand; teleport in on runners, wipe out their "
                + "shots, and raise the right hand for Erase the Body straight after a pull (they can't "
                + "walk out of reach in time)")
                .range(2.6)
                // Right after a pull lands and they're stunned: Erase the Body if ready, else a jab.
                .during(c -> {
                    if (c.acting() == Slot.SIGNATURE && c.actingFor() >= 7 && c.dist <= 3.4 && c.targetStunned()) {
                        // Storing actionStart under a memory key allows one follow-up per Erase
                        // Space cast; a repeat of the same start returns false at once.
                        if (c.memInt("hand_pull") == c.rt.actionStart) return false; c.memInt("hand_pull", c.rt.actionStart);
                        if (c.ready(Slot.ULTIMATE) && c.dist < 3.6) c.tap(Slot.ULTIMATE);
                        else c.tap(Slot.JAB);
                        return true;
                    }
                    return false; })
                // Left-hand chain: ONE tap per chain action.
                .during(c -> {
                    if (c.acting() == Slot.JAB && c.actingFor() >= 3 && c.dist <= 3.2 && c.landedSinceLast()) {
                        if (c.memInt("hand_jab") == c.rt.actionStart) return false; c.memInt("hand_jab", c.rt.actionStart);
                        c.tap((c.ready(Slot.HEAVY) && c.targetStunned()) ? Slot.HEAVY : Slot.JAB); return true;
                    }
                    return false; })
                .mobility(0.55f)
                // Close a gap at range — the pull is the move.
                .opt(Opt.tap(Slot.SIGNATURE).range(4.0, 12.5).weight(4.0f))
                // Strikes: jabs; Right Hand the moment they're stopped.
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(4.0f).only(Slot.SIGNATURE, 14))
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(1.5f))
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2.0f).only(Slot.JAB, 12))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(3.0f).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(4.0f).when(c -> c.targetGuarding() || c.targetStunned() || c.targetLockedFor(8)))
                // Erase the Air on a fleeing target, or to set up the ultimate.
                .opt(Opt.tap(Slot.SPECIAL_2).range(4.5, 8.5).weight(2.2f).when(c -> c.targetFleeing() || c.ready(Slot.ULTIMATE)).keep(15))
                // Defence: Erase the Blow when threatened, but not against an ultimate.
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
                // Wipe Out incoming projectiles.
                .opt(Opt.tap(Slot.SPECIAL_1).counter().when(c -> c.incomingProjectile()))
                // Wipe Out as a close graze when the meter is high.
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 5.5).weight(1.5f).when(c -> c.dist < 3.5 && c.meter() >= 70).note("graze"))
                // Teleport in when Erase Space isn't ready, or teleport out to escape.
                .opt(Opt.tap(Slot.MOBILITY).range(5, 9).gapClose().when(c -> c.meter() >= 30 && !c.ready(Slot.SIGNATURE)))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // Finisher: pulled inside, switch to the telegraphed ultimate.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 3.6).weight(12.0f).only(Slot.SIGNATURE, 12))
                // Finish a locked target, or one held in the air pocket at close range.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 3.2).weight(9.0f).when(c -> c.targetLockedFor(16) || (npcInVacuum(c) && c.dist < 2.8)));
    }
}
