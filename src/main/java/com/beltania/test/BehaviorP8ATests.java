/*
 * Game tests for the Part 8 kits Soft & Wet, Paisley Park and Killer Queen (JJL), each run as a
 * timed step sequence in an empty structure. A test lays a floor, places a player and a dummy (or
 * a second player), gives the kit, and clears StandManager.ERRORS so its closing noErrors check
 * covers only this run. Its steps tap keys and wait until a kit query such as
 * SoftAndWet.frictionOn or PaisleyPark.pinnedBy reports the expected state. They then compare the
 * target's health with a snapshot taken just before the move. Snapshots sit in one-element arrays
 * because step lambdas can only capture effectively final locals but must share values across
 * steps. The last two tests drive a Paisley Park NPC through the P8Npc helpers instead of keys.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part8.KillerQueenJJL;
import com.beltania.kits.part8.PaisleyPark;
import com.beltania.kits.part8.SoftAndWet;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1309;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Part 8 kit behaviour: Soft &amp; Wet, Paisley Park and Killer Queen (JJL) against
 * a training dummy, a guarding player and the NPC.
 */
public class BehaviorP8ATests implements FabricGameTest {

    /**
     * Presses and releases the key inside the same step, so the kit gets a down edge and then an
     * up edge. A held key needs the two calls in separate steps, as the guard test does with
     * GUARD.
     */
    private static void tap(class_4516 h, class_3222 p, Key k) {
        StandGameTests.key(p, k, true);
        StandGameTests.key(p, k, false);
    }

    /**
     * Restores the dummy to full health and clears its statuses, so a measured health drop comes
     * only from the next move and not from earlier hits or lingering effects.
     */
    private static void fresh(class_1576 d) {
        d.method_6033(d.method_6063());
        Status.reset(d);
    }

    /** Back to neutral and Ready: ends a running action, zeroes the lockout, refills stamina. */
    private static void idle(StandRuntime rt) {
        // Tests call this between taps so each new key starts its own move rather than arriving
        // while a previous action is still running.
        if (rt.action != null) {
            StandManager.endAction(rt, true);
        }
        // Zero puts the lockout end in the past whatever the current tick is.
        rt.recoveryUntil = 0;
        rt.stamina = rt.maxStamina();
    }

    /** The Friction Bubble plunders the dummy's friction, which gives one Star. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_soft_and_wet_friction", method_35932 = 200)
    public void softAndWetFrictionBubble(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "soft_and_wet");
        // Cleared after setup and just before the sequence starts, so noErrors at the end reports
        // only errors raised while the moves ran.
        StandManager.ERRORS.clear();

        // The sequence first idles 10 ticks so the player and dummy settle, then fires the
        // Friction Bubble at a dummy that has just been reset.
        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            // A step that throws is retried until it passes, so the test waits as long as the
            // bubble needs to reach the dummy, bounded by the test's time limit.
            if (!SoftAndWet.frictionOn(rt, d)) {
                throw new class_4512("the bubble has not plundered the dummy's friction yet");
            }
        }).method_36085(() -> {
            // kit.extra is read as the Star count. One plundered property must give exactly 1;
            // none, or a second property plundered, fails the assertion.
            int stars = rt.kit.extra(rt);
            StandGameTests.report("BEHAV soft_and_wet friction plundered, stars=" + stars + " (expect 1)");
            StandGameTests.noErrors(h, "soft_and_wet friction");
            h.method_46226(stars == 1,
                    "a plundered property should give one Star, gave " + stars);
        }).method_36075();
    }

    /**
     * With the dummy's friction plundered by the Friction Bubble, a Jab lands and
     * slips it for extra damage.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_soft_and_wet_slip", method_35932 = 200)
    public void softAndWetFrictionSlips(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        // The dummy stands 2.3 blocks ahead of the player along z, closer than in the bubble-only
        // test, because this test needs the follow-up Jab to connect.
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.8);
        StandRuntime rt = StandGameTests.give(p, "soft_and_wet");
        // Holds the dummy's health taken just before the Jab.
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            if (!SoftAndWet.frictionOn(rt, d)) {
                throw new class_4512("the bubble has not plundered the dummy's friction yet");
            }
        }).method_36076(8).method_36085(() -> {
            idle(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.JAB);
        }).method_36079(() -> {
            // Friction turning off is taken as the sign that the Jab spent it on a slip.
            if (SoftAndWet.frictionOn(rt, d)) {
                throw new class_4512("the jab has not slipped the dummy yet");
            }
        }).method_36085(() -> {
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV soft_and_wet slip jab+slip=%.2f (expect ~2.9)", dealt));
            StandGameTests.noErrors(h, "soft_and_wet slip");
            // Worked numbers: Jab 1.7 plus slip 1.2 gives about 2.9. The 2.2 floor sits above the
            // Jab alone, so a Jab without the slip's damage fails.
            h.method_46226(dealt >= 2.2f, "the jab on a friction-plundered dummy dealt only " + dealt
                    + " (jab 1.7 + slip 1.2)");
        }).method_36075();
    }

    /** The Heavy rush's last punch plunders the dummy's water. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_soft_and_wet_rush", method_35932 = 200)
    public void softAndWetPlunderRush(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "soft_and_wet");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            // The snapshot is taken in the same step as the tap, before any punch of the rush can
            // land.
            tap(h, p, Key.HEAVY);
        }).method_36079(() -> {
            // The wait ends as soon as the last punch plunders water, so health is read right
            // after the final hit.
            if (!SoftAndWet.waterOn(rt, d)) {
                throw new class_4512("the rush's last punch has not plundered the dummy's water yet");
            }
        }).method_36085(() -> {
            // 5 punches at 0.6, the last +1.8, less the engine's combo scaling
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV soft_and_wet rush=%.2f (expect ~4.8)", dealt));
            StandGameTests.noErrors(h, "soft_and_wet rush");
            // 5 × 0.6 = 3.0 plus 1.8 gives 4.8 before scaling. The 3.0 floor allows up to 1.8 to
            // be lost to combo scaling.
            h.method_46226(dealt >= 3.0f, "the rush dealt only " + dealt
                    + " (5 x 0.6 + 1.8, less the engine's combo scaling)");
        }).method_36075();
    }

    /**
     * Go Beyond opens on Ultimate, its line goes through a wall onto the dummy,
     * every relabelled key starts its move, and the finale closes it with a long
     * Ultimate lockout.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_soft_and_wet_go_beyond", method_35932 = 400)
    public void softAndWetGoBeyond(class_4516 h) {
        StandGameTests.floor(h);
        // a stone wall between the player and the dummy
        for (int x = 0; x < 4; x++) {
            for (int y = 1; y <= 3; y++) {
                h.method_35946(x, y, 3, class_2246.field_10340);
            }
        }
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 0);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "soft_and_wet");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.ULTIMATE);
        }).method_36079(() -> {
            if (!SoftAndWet.gbOn(rt)) {
                throw new class_4512("Go Beyond has not opened");
            }
        }).method_36077(4, () -> {
            idle(rt);
            hp[0] = d.method_6032();
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            // The line must take at least 3.0 health through the wall before the test moves on.
            if (hp[0] - d.method_6032() < 3.0f) {
                throw new class_4512("Go Beyond's line has not gone through the wall onto the dummy");
            }
        }).method_36085(() -> {
            // Each remaining relabelled key is tapped in turn, 3 ticks apart, with idle before
            // each so it starts from Ready. Ultimate comes last as the finale.
            idle(rt);
            tap(h, p, Key.HEAVY);
        }).method_36077(3, () -> {
            idle(rt);
            tap(h, p, Key.SPECIAL_1);
        }).method_36077(3, () -> {
            idle(rt);
            tap(h, p, Key.SPECIAL_2);
        }).method_36077(3, () -> {
            idle(rt);
            tap(h, p, Key.ULTIMATE);
        }).method_36077(24, () -> {
            int bits = SoftAndWet.gbMovesStarted(rt);
            // Each slot contributes bit 1 << ordinal; a slot with ordinal 2, for example, adds 4.
            // The five bits together are the moves Go Beyond must have started.
            int want = (1 << Slot.HEAVY.ordinal()) | (1 << Slot.SIGNATURE.ordinal())
                    | (1 << Slot.SPECIAL_1.ordinal()) | (1 << Slot.SPECIAL_2.ordinal())
                    | (1 << Slot.ULTIMATE.ordinal());
            StandGameTests.report(String.format("BEHAV soft_and_wet goBeyond moves=%s want=%s open=%s ultCd=%d",
                    Integer.toBinaryString(bits), Integer.toBinaryString(want),
                    SoftAndWet.gbOn(rt), rt.cooldownLeft(Slot.ULTIMATE)));
            StandGameTests.noErrors(h, "soft_and_wet go beyond");
            // The AND check passes when all five wanted bits are set, even if bits for other slots
            // are set as well.
            h.method_46226((bits & want) == want, "not every relabelled key started its Go Beyond move: "
                    + Integer.toBinaryString(bits));
            h.method_46226(!SoftAndWet.gbOn(rt), "the finale did not end Go Beyond");
            // A lockout counts as long only when the Ultimate cooldown left exceeds 1000 right
            // after the finale.
            h.method_46226(rt.cooldownLeft(Slot.ULTIMATE) > 1000,
                    "Go Beyond's lockout is missing: " + rt.cooldownLeft(Slot.ULTIMATE));
        }).method_36075();
    }

    /** The map pin lands on the dummy and the signal reaches it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_paisley_park_pin", method_35932 = 240)
    public void paisleyParkPinAndSignal(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "paisley_park");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            // pinnedBy gives the entity carrying the pin, compared by identity with this dummy.
            if (PaisleyPark.pinnedBy(rt) != d) {
                throw new class_4512("the map pin has not landed on the dummy");
            }
        }).method_36077(16, () -> {
            idle(rt);
            Status.reset(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.SPECIAL_1);
        }).method_36079(() -> {
            // The 1.8 floor is half of the roughly 3.6 the report expects.
            if (hp[0] - d.method_6032() < 1.8f) {
                throw new class_4512("the signal has not reached the pinned dummy");
            }
        }).method_36085(() -> {
            StandGameTests.report(String.format("BEHAV paisley_park signal on pinned=%.2f (expect ~3.6)",
                    hp[0] - d.method_6032()));
            StandGameTests.noErrors(h, "paisley_park pin");
        }).method_36075();
    }

    /** The map pin sticks on a player with a raised guard. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_paisley_park_pin_through_guard", method_35932 = 300)
    public void paisleyParkPinThroughGuard(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_3222 q = StandGameTests.player(h, 1.5, 6.5, 180, 0);
        StandRuntime rt = StandGameTests.give(p, "paisley_park");
        StandRuntime qrt = StandGameTests.give(q, "paisley_park");
        StandManager.ERRORS.clear();

        // A 65-tick settle, then the second player presses GUARD with no release, so the guard
        // stays raised through the pin.
        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.refill(qrt);
            StandGameTests.key(q, Key.GUARD, true);
        }).method_36076(20).method_36085(() -> {
            // Checked before the pin is thrown, so a failure here points at setup and not at the
            // pin.
            h.method_46226(qrt.guarding, "the second player is not guarding");
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            if (PaisleyPark.pinnedBy(rt) != q) {
                throw new class_4512("the map pin did not stick on a guarding player");
            }
        }).method_36085(() -> {
            // Releases the guard held since the first step.
            StandGameTests.key(q, Key.GUARD, false);
            StandGameTests.report("BEHAV paisley_park pin through a raised guard");
            StandGameTests.noErrors(h, "paisley_park pin through guard");
        }).method_36075();
    }

    /**
     * After Map Head the dummy is ON the map: a slap guides through and lands
     * harder. Measured as the same Jab before and after, damage differenced on
     * the dummy's health.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_paisley_park_map_guides", method_35932 = 300)
    public void paisleyParkMapGuides(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "paisley_park");
        float[] hp = new float[3]; // health before a slap, first slap's damage, second slap's damage

        StandManager.ERRORS.clear();
        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.JAB);
        }).method_36076(10).method_36085(() -> {
            hp[1] = hp[0] - d.method_6032();
            h.method_46226(hp[1] > 0.5f, "the first slap did not land (" + hp[1] + ")");
        }).method_36076(40).method_36085(() -> {
            idle(rt);
            tap(h, p, Key.SPECIAL_2);
        }).method_36079(() -> {
            if (!PaisleyPark.onMap(rt, d)) {
                throw new class_4512("Map Head has not put the dummy on the map");
            }
        }).method_36076(8).method_36085(() -> {
            // fresh restores full health, so the second slap starts from the same health as the
            // first and the two drops compare directly.
            idle(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.JAB);
        }).method_36076(10).method_36085(() -> {
            hp[2] = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV paisley_park map guides: slap %.2f -> %.2f (expect x1.2)",
                    hp[1], hp[2]));
            StandGameTests.noErrors(h, "paisley_park map head");
            // Expected gain is ×1.2 and the floor is ×1.12. A first slap of 1.5, for example,
            // needs at least 1.68 the second time, against the 1.8 expected.
            h.method_46226(hp[2] >= hp[1] * 1.12f, "a slap on a mapped dummy dealt " + hp[2]
                    + ", one before the map " + hp[1]);
        }).method_36075();
    }

    /**
     * Heavy leaves a bubble swelling in the dummy that then bursts; the strike and
     * the burst together deal about 6.5.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_killer_queen_jjl_swell", method_35932 = 200)
    public void killerQueenJjlSwellingBursts(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "killer_queen_jjl");
        float[] hp = new float[1];
        // Set once the first wait has seen the bubble swelling; the final check requires it as
        // well as the damage.
        boolean[] swelled = new boolean[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.HEAVY);
        }).method_36079(() -> {
            if (!KillerQueenJJL.swellingIn(rt, d)) {
                throw new class_4512("no bubble is swelling in the dummy");
            }
            swelled[0] = true;
        }).method_36079(() -> {
            if (KillerQueenJJL.swellingIn(rt, d)) {
                throw new class_4512("the bubble has not burst yet");
            }
        }).method_36085(() -> {
            float dmg = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV killer_queen_jjl swelling=%.2f (expect ~6.5)", dmg));
            StandGameTests.noErrors(h, "killer_queen_jjl swell");
            // The 5.5 floor is 1.0 below the roughly 6.5 expected from the strike and the burst
            // together.
            h.method_46226(swelled[0] && dmg >= 5.5f, "the strike and the burst dealt " + dmg + ", not about 6.5");
        }).method_36075();
    }

    /** The Signature bubble bomb goes off on the dummy and leaves no bubble afloat. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_killer_queen_jjl_bubble", method_35932 = 200)
    public void killerQueenJjlBubbleBomb(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "killer_queen_jjl");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            // Waits until at least 2.4 health is gone, close to the roughly 2.6 the message
            // expects, so the bubble count below is read only after the bomb went off.
            if (hp[0] - d.method_6032() < 2.4f) {
                throw new class_4512("the bubble bomb has not gone off on the dummy (dealt "
                        + (hp[0] - d.method_6032()) + ", expect ~2.6)");
            }
        }).method_36085(() -> {
            StandGameTests.report(String.format("BEHAV killer_queen_jjl bubble=%.2f bubblesLeft=%d (expect ~3.0, 0)",
                    hp[0] - d.method_6032(), KillerQueenJJL.bubblesOut(rt)));
            StandGameTests.noErrors(h, "killer_queen_jjl bubble");
            // Zero bubbles out means the bomb that went off was also removed from the kit's count.
            h.method_46226(KillerQueenJJL.bubblesOut(rt) == 0, "the bubble that went off is still afloat");
        }).method_36075();
    }

    /** Special 1 rolls out three tanks, and one goes off on the dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_killer_queen_jjl_tanks", method_35932 = 240)
    public void killerQueenJjlTanks(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 25);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "killer_queen_jjl");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.SPECIAL_1);
        }).method_36077(2, () -> {
            h.method_46226(KillerQueenJJL.tanksOut(rt) == 3,
                    "three tanks should be rolling, " + KillerQueenJJL.tanksOut(rt) + " are");
        }).method_36079(() -> {
            // hold the dummy still
            d.method_18799(class_243.field_1353);
            // Any tank hit of at least 1.5 ends the wait.
            if (hp[0] - d.method_6032() < 1.5f) {
                throw new class_4512("no tank has gone off on the dummy");
            }
        }).method_36085(() -> {
            StandGameTests.report(String.format("BEHAV killer_queen_jjl tanks=%.2f left=%d",
                    hp[0] - d.method_6032(), KillerQueenJJL.tanksOut(rt)));
            StandGameTests.noErrors(h, "killer_queen_jjl tanks");
        }).method_36075();
    }

    /**
     * Reads the label the move shows for the kit's current HUD flags, so state-dependent labels
     * such as Go Beyond's are read as displayed.
     */
    private static String label(StandRuntime rt, Slot s) {
        return rt.kit.move(s).label(rt.kit.hudFlags(rt));
    }

    /**
     * The tanks drive THEMSELVES home: with no input they reach a dummy off to the
     * side and go off well before their 6 s timer could have been why.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_killer_queen_jjl_tanks_home", method_35932 = 240)
    public void killerQueenJjlTanksHome(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 25);
        // The dummy stands 3.3 blocks to the side of the player along x, so tanks that only roll
        // straight ahead would miss it.
        class_1576 d = StandGameTests.dummy(h, 4.8, 4.5);
        StandRuntime rt = StandGameTests.give(p, "killer_queen_jjl");
        float[] hp = new float[1];
        int[] at = new int[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            // Start tick for the elapsed time measured when a tank goes off.
            at[0] = StandManager.now();
            tap(h, p, Key.SPECIAL_1);
        }).method_36079(() -> {
            d.method_18799(class_243.field_1353);
            if (hp[0] - d.method_6032() < 1.5f) {
                throw new class_4512("no tank has gone off on the dummy");
            }
        }).method_36085(() -> {
            int took = StandManager.now() - at[0];
            StandGameTests.report(String.format("BEHAV killer_queen_jjl tanks home=%.2f after %d ticks",
                    hp[0] - d.method_6032(), took));
            StandGameTests.noErrors(h, "killer_queen_jjl tanks home");
            // Six seconds is 120 ticks at the game's 20 ticks per second. A 100-tick limit fails a
            // hit that only came when the timer ran out.
            h.method_46226(took < 100, "the tanks only went off when their 6 s ran out (" + took
                    + " ticks), they did not drive at the dummy");
        }).method_36075();
    }

    /**
     * During Go Beyond a COOLING Z keeps its own label rather than the Go Beyond
     * one, a ready X reads its Go Beyond move, and a Z that finished cooling takes
     * the Go Beyond label back. The label is read from the kit's move listing.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_soft_and_wet_gb_cooldown", method_35932 = 300)
    public void softAndWetGoBeyondShowsCooldown(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 6.5, 8.5);
        StandRuntime rt = StandGameTests.give(p, "soft_and_wet");
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.SIGNATURE);
        }).method_36077(8, () -> {
            // The Signature cooldown must still exceed 40 eight ticks after the bubble, or Z would
            // not still be cooling when Go Beyond opens.
            h.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 40, "test setup: the Friction Bubble's cooldown is not running");
            idle(rt);
            // fill the Gauge so Go Beyond can open while Z is still cooling
            rt.resource = rt.kit.resourceMax;
            tap(h, p, Key.ULTIMATE);
        }).method_36079(() -> {
            if (!SoftAndWet.gbOn(rt)) {
                throw new class_4512("Go Beyond has not opened");
            }
        }).method_36085(() -> {
            StandGameTests.report("BEHAV soft_and_wet gb Z cooling=" + rt.cooldownLeft(Slot.SIGNATURE)
                    + " label=" + label(rt, Slot.SIGNATURE) + " X label=" + label(rt, Slot.HEAVY));
            // Confirms Z is still cooling at the moment the labels are read, so the label checks
            // below test the cooling case.
            h.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 0, "test setup: Z finished cooling during the wind-up");
            h.method_46226("Friction Bubble".equals(label(rt, Slot.SIGNATURE)),
                    "a cooling Z in Go Beyond reads '" + label(rt, Slot.SIGNATURE) + "' and hides its cooldown");
            h.method_46226("Spin Punch".equals(label(rt, Slot.HEAVY)),
                    "a ready X in Go Beyond reads '" + label(rt, Slot.HEAVY) + "'");
        }).method_36079(() -> {
            // Waits until Z's cooldown has run out; the next step then checks that Go Beyond is
            // still open before reading the label.
            if (rt.cooldownLeft(Slot.SIGNATURE) > 0) {
                throw new class_4512("Z is still cooling");
            }
        }).method_36085(() -> {
            h.method_46226(SoftAndWet.gbOn(rt), "test setup: Go Beyond closed before Z was ready");
            h.method_46226("Go Beyond".equals(label(rt, Slot.SIGNATURE)),
                    "a ready Z in Go Beyond reads '" + label(rt, Slot.SIGNATURE) + "'");
            StandGameTests.noErrors(h, "soft_and_wet gb cooldown");
        }).method_36075();
    }

    /** Put away, the stand takes its sound bubble with it and the dummy takes no more damage. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_soft_and_wet_stand_off", method_35932 = 240)
    public void softAndWetStandOffQuiet(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 35);
        class_1576 d = StandGameTests.dummy(h, 7.5, 8.5);
        StandRuntime rt = StandGameTests.give(p, "soft_and_wet");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.SPECIAL_2);
        }).method_36077(20, () -> {
            // Twenty ticks after Special 2, the sound bubble must be hanging before the stand is
            // put away.
            h.method_46226(SoftAndWet.soundOut(rt), "test setup: the sound bubble is not hanging");
            StandManager.desummon(rt);
            // Read in the same step as desummon, so the bubble must go with the stand at once and
            // not a tick later.
            h.method_46226(!SoftAndWet.soundOut(rt), "the sound bubble outlived the stand being put away");
            hp[0] = d.method_6032();
            // bring the dummy up close and hold it still
            class_243 at = h.method_35978(new class_243(1.5, 1.0, 4.0));
            d.method_18799(class_243.field_1353);
            d.method_24203(at.field_1352, at.field_1351, at.field_1350);
        }).method_36077(30, () -> {
            StandGameTests.report(String.format("BEHAV soft_and_wet stand off: dummy took %.2f", hp[0] - d.method_6032()));
            // Thirty ticks with the dummy close by must cost it less than 0.1 health.
            h.method_46226(hp[0] - d.method_6032() < 0.1f, "with the stand put away the dummy still took "
                    + (hp[0] - d.method_6032()));
            StandGameTests.noErrors(h, "soft_and_wet stand off");
        }).method_36075();
    }

    /** Put away, the pin lifts off the dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_paisley_park_stand_off", method_35932 = 200)
    public void paisleyParkStandOffUnpins(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "paisley_park");
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            tap(h, p, Key.SIGNATURE);
        }).method_36079(() -> {
            if (PaisleyPark.pinnedBy(rt) != d) {
                throw new class_4512("the map pin has not landed on the dummy");
            }
        }).method_36085(() -> StandManager.desummon(rt)).method_36077(5, () -> {
            StandGameTests.report("BEHAV paisley_park stand off: pinned=" + (PaisleyPark.pinnedBy(rt) != null));
            h.method_46226(PaisleyPark.pinnedBy(rt) == null, "the dummy is still pinned with the stand put away");
            StandGameTests.noErrors(h, "paisley_park stand off");
        }).method_36075();
    }

    /** Put away, the tanks stop rolling, nothing goes off and the user is no longer Exposed. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_killer_queen_jjl_stand_off", method_35932 = 200)
    public void killerQueenJjlStandOffQuiet(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 25);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "killer_queen_jjl");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            hp[0] = d.method_6032();
            tap(h, p, Key.SPECIAL_1);
            // The count, desummon and recount all run in the same step as the tap, so the tanks
            // must be gone as soon as the stand is put away.
            h.method_46226(KillerQueenJJL.tanksOut(rt) == 3,
                    "test setup: three tanks should be rolling, " + KillerQueenJJL.tanksOut(rt) + " are");
            StandManager.desummon(rt);
            h.method_46226(KillerQueenJJL.tanksOut(rt) == 0, "the tanks kept rolling with the stand put away");
        }).method_36077(40, () -> {
            StandGameTests.report(String.format("BEHAV killer_queen_jjl stand off: dummy took %.2f", hp[0] - d.method_6032()));
            h.method_46226(hp[0] - d.method_6032() < 0.1f, "with the stand put away the dummy still took "
                    + (hp[0] - d.method_6032()));
            // After 40 ticks the user must also have lost Exposed along with the tanks.
            h.method_46226(!StandManager.exposed(rt), "still Exposed after the tanks were gone");
            StandGameTests.noErrors(h, "killer_queen_jjl stand off");
        }).method_36075();
    }

    /** The NPC throws the pin on a dummy in its path. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_paisley_park_npc_pins", method_35932 = 400)
    public void paisleyParkNpcPins(class_4516 h) {
        NpcSpec spec = P8Npc.spawn(h, "paisley_park", 1.5, 1.5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);
        // The number of strays cleared is carried into the failure message to help diagnose a
        // missed pin.
        int strays = P8Npc.clearStrays(h, d, spec.live);
        // keep the dummy alive at full health every tick
        h.method_36040(() -> {
            if (d.method_5805()) {
                d.method_6033(d.method_6063());
            }
        });
        StandManager.ERRORS.clear();

        // No initial idle: the wait starts at once and holds until the NPC's pin is on this dummy
        // or the time limit runs out.
        h.method_36041().method_36079(() -> {
            StandRuntime rt = P8Npc.rt(spec);
            // Before the NPC's runtime exists rt is null, and the check then reads as pinned on
            // nobody.
            class_1309 on = rt == null ? null : PaisleyPark.pinnedBy(rt);
            if (on != d) {
                throw new class_4512("the Paisley Park NPC has not pinned the dummy (pin on "
                        + (on == null ? "nobody" : on.method_5477().getString() + " at "
                        + on.method_24515()) + "; strays cleared " + strays + "; " + P8Npc.why(spec, d) + ")");
            }
        }).method_36085(() -> {
            NpcStats st = P8Npc.stats(spec);
            // -1 is reported when no stats are available; otherwise it is the count of Signature
            // moves started, read as pins thrown.
            StandGameTests.report("BEHAV paisley_park npc pinned, pins thrown="
                    + (st == null ? -1 : st.started[Slot.SIGNATURE.ordinal()]));
            // The NPC is removed before noErrors, so errors raised while removing it also fail the
            // test.
            P8Npc.remove(spec);
            StandGameTests.noErrors(h, "paisley_park npc");
        }).method_36075();
    }

    /**
     * In reach of a dummy the NPC closes in and slaps: on average it keeps within
     * 4.5 blocks (its slaps reach about 3) and lands at least three slap strings.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8a_paisley_park_npc_in_reach", method_35932 = 400)
    public void paisleyParkNpcFightsInReach(class_4516 h) {
        NpcSpec spec = P8Npc.spawn(h, "paisley_park", 1.5, 1.5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
        // The same per-tick heal as in the pin test keeps the dummy up for the whole 300-tick
        // fight.
        h.method_36040(() -> {
            if (d.method_5805()) {
                d.method_6033(d.method_6063());
            }
        });
        StandManager.ERRORS.clear();

        // Three hundred ticks of unscripted fighting, then distance and hit stats are read once.
        h.method_36041().method_36076(300).method_36085(() -> {
            NpcStats st = P8Npc.stats(spec);
            double mean = P8Npc.meanDist(spec);
            // Landed counts are indexed by slot ordinal; the Jab entry counts slap strings that
            // hit. Missing stats count as zero.
            int jabs = st == null ? 0 : st.landed[Slot.JAB.ordinal()];
            StandGameTests.report(String.format("BEHAV paisley_park npc meanDist=%.2f jabsLanded=%d", mean, jabs));
            // The NPC's reasoning is captured before it is removed and is added to both failure
            // messages.
            String why = P8Npc.why(spec, d);
            P8Npc.remove(spec);
            StandGameTests.noErrors(h, "paisley_park npc");
            // 4.5 blocks on average leaves 1.5 blocks of slack over a slap reach of about 3.
            h.method_46226(mean <= 4.5, "the Paisley Park NPC kept " + mean + " blocks off on average (its slaps"
                    + " reach 3; " + why + ")");
            h.method_46226(jabs >= 3, "the Paisley Park NPC landed only " + jabs + " slap strings (" + why + ")");
        }).method_36075();
    }
}
