/*
 * Drives the part 5 stand kits through scripted game-test sequences and asserts on the damage,
 * statuses and kit state that each move leaves. A typical test lays a floor and spawns a user and
 * a dummy through StandGameTests. It then gives the user a kit, clears StandManager.ERRORS, and
 * chains steps that press keys, release them and check results a set number of ticks apart,
 * closing with StandGameTests.noErrors. Values carried from one step to a later one sit in small
 * arrays, because the step lambdas cannot reassign captured locals. HitCatch temporarily wraps
 * Combat.hitHook so the credit tests can see which slot each landed hit was booked to, and it is
 * switched off again before their asserts run.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.command.StandCommand;
import com.beltania.entity.LineEntity;
import com.beltania.kits.part5.BabyFace;
import com.beltania.kits.part5.BeachBoy;
import com.beltania.kits.part5.GreenDay;
import com.beltania.kits.part5.KingCrimson;
import com.beltania.kits.part5.KraftWork;
import com.beltania.kits.part5.ManInTheMirror;
import com.beltania.kits.part5.MoodyBlues;
import com.beltania.kits.part5.MrPresident;
import com.beltania.kits.part5.NotoriousBIG;
import com.beltania.kits.part5.Oasis;
import com.beltania.kits.part5.PurpleHaze;
import com.beltania.kits.part5.RollingStones;
import com.beltania.kits.part5.SexPistols;
import com.beltania.kits.part5.SilverChariotRequiem;
import com.beltania.kits.part5.SoftMachine;
import com.beltania.kits.part5.SpiceGirl;
import com.beltania.kits.part5.StickyFingers;
import com.beltania.kits.part5.TalkingHead;
import com.beltania.kits.part5.TheGratefulDead;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1309;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/**
 * Behaviour game tests for the part 5 stands: each test presses a move's keys
 * and checks the damage, statuses and state the move leaves behind.
 */
public class BehaviorG6Tests implements FabricGameTest {

    /** Stops the dummy and moves it to a spot relative to the test structure. */
    static void place(class_4516 helper, class_1576 dummy, double x, double z) {
        // Zeroing the velocity before the teleport keeps leftover knockback from carrying the
        // dummy off the spot it is set to. The y coordinate is fixed at 1.0 in structure
        // coordinates, so callers pass only x and z, the same grid the spawn helpers use.
        dummy.method_18799(class_243.field_1353);
        dummy.method_29495(helper.method_35978(new class_243(x, 1.0, z)));
    }

    /** Health the dummy is missing from its maximum. */
    static float lost(class_1576 dummy) {
        // Works as a running damage total, measured against the maximum rather than against a
        // saved reading. It is only meaningful after the dummy was last set back to full health,
        // so tests refill the dummy before a move whose damage they read this way. Healing in
        // between would shrink the figure.
        return dummy.method_6063() - dummy.method_6032();
    }

    /**
     * Checks Into the Room from end to end. Before entering, a control blow must hurt the user.
     * Twelve ticks after the SIGNATURE press, the user must be inside, shrunk below half scale and
     * untouched by a stand blow. Twenty ticks later Key Time must have drained, and eighteen ticks
     * after the HEAVY press Burst Out must have put the user back outside at near-full scale.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_mr_president_room", method_35932 = 300)
    public void mrPresidentRoom(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 5.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "mr_president");

        // Holds the Key Time reading taken inside the room, so the step twenty ticks later can
        // measure how far it fell. The step lambdas cannot reassign a captured local, which is why
        // the value sits in a one-element array.
        float[] keyTime = new float[1];

        // Clearing the shared error list before the sequence starts means the noErrors call at the
        // end only sees errors raised while this test ran, not errors left over from tests that
        // ran earlier on the same server.
        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    player.method_6033(player.method_6063());
                    // Control blow with flags 128, landed before the room is entered. The user
                    // must lose more than 0.5 from full health, which shows that the later
                    // no-damage check inside the room means something and is not passing merely
                    // because blows never land in this setup.
                    Combat.hit(Hit.of(dummy, player, 1).flags(128));
                    helper.method_46226(player.method_6032() < player.method_6063() - 0.5f,
                            "control: a blow outside the room should hurt the user");
                    // Health goes back to full after the control, so the in-room check can compare
                    // against the maximum with a tolerance of only 0.001 and any damage from the
                    // stand blow would show.
                    player.method_6033(player.method_6063());
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(10, () -> {
                    helper.method_46226(MrPresident.ownerInside(runtime),
                            "Into the Room did not put the user in the room");
                    // A scale below 0.5 is taken as shrunk. The exit check later wants the scale
                    // above 0.9, so a value left between the two fails both checks.
                    helper.method_46226(player.method_55693() < 0.5f,
                            "the user in the room is not shrunk (scale " + player.method_55693() + ")");
                    keyTime[0] = runtime.resource;

                    // A stand blow must not reach the user inside the room.
                    boolean landed = Combat.hit(Hit.of(dummy, player, 3).flags(129));
                    helper.method_46226(!landed && player.method_6032() >= player.method_6063() - 0.001f,
                            "a stand blow reached the user inside the room");
                })
                .method_36077(20, () -> {
                    // Across the 20 ticks since the reading, Key Time must fall by more than 10, a
                    // drain of more than half a point per tick. For example, a reading of 80 must
                    // be below 70 by now.
                    helper.method_46226(runtime.resource < keyTime[0] - 10f,
                            "Key Time did not drain inside the room: " + keyTime[0] + " -> " + runtime.resource);

                    // Burst Out, and the user stands back up.
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(16, () -> {
                    // The report runs before the asserts, so the inside flag and the scale are
                    // logged even when one of the asserts below fails and ends the test.
                    StandGameTests.report(String.format("BEHAV mr_president inside=%s scale=%.2f",
                            MrPresident.ownerInside(runtime), player.method_55693()));
                    helper.method_46226(!MrPresident.ownerInside(runtime),
                            "Burst Out did not bring the user out of the room");
                    helper.method_46226(player.method_55693() > 0.9f,
                            "the user is still shrunk after coming out (scale " + player.method_55693() + ")");

                    // Closes with the shared error check, tagged with a label so that a failure
                    // names this test. It relies on the clear made before the sequence began.
                    StandGameTests.noErrors(helper, "behav mr_president");
                })
                .method_36075();
    }

    /**
     * Checks that resting in the room heals and restores stamina, then that Everybody Out! fired
     * from inside brings the user out and hits a foe standing beside the turtle shell. The dummy
     * stays far away until it is moved next to the turtle.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_mr_president_rest_and_empty", method_35932 = 300)
    public void mrPresidentRestAndEmpty(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);

        // Starts 8 blocks straight ahead of the user, out of reach, so nothing touches it during
        // the rest phase before it is moved next to the turtle.
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 9.5);
        StandRuntime runtime = StandGameTests.give(player, "mr_president");
        float[] before = new float[2]; // health, stamina on entering the room

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // Enter the room hurt and tired.
                    Status.reset(player);
                    // Health 10 and stamina 20 leave room below both maximums for the rest to
                    // raise them. Status.reset just before clears leftover effects that could heal
                    // or drain on their own.
                    player.method_6033(10f);
                    runtime.stamina = 20f;
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(10, () -> {
                    helper.method_46226(MrPresident.ownerInside(runtime),
                            "Into the Room did not put the user in the room");
                    // Both baselines are read once the user is confirmed inside, so the rest gain
                    // excludes anything that changed on the way into the room.
                    before[0] = player.method_6032();
                    before[1] = runtime.stamina;
                })
                // About two seconds of rest inside the room.
                .method_36077(41, () -> {
                    // Forty-one ticks is about 2 s at 20 ticks a second. The accepted heal of 0.9
                    // to 2.0 is wider than the 1.2 to 1.8 named in the message, which leaves slack
                    // for a tick more or less of resting.
                    float healed = player.method_6032() - before[0];
                    StandGameTests.report(String.format("BEHAV mr_president rest healed %.2f (about 1.2 in 2 s), stamina %.0f -> %.0f",
                            healed, before[1], runtime.stamina));
                    helper.method_46226(healed >= 0.9f && healed <= 2.0f,
                            "resting 2 s in the room should heal 1.2-1.8, healed " + healed);
                    // Stamina must rise by at least 45 over the same 41 ticks. From the 20 it was
                    // set to, that means 65 or more.
                    helper.method_46226(runtime.stamina >= before[1] + 45f,
                            "resting in the room did not bring stamina back: " + before[1] + " -> " + runtime.stamina);

                    // Put the dummy beside the turtle, then Everybody Out! from inside.
                    class_243 turtle = MrPresident.turtleAt(runtime);
                    dummy.method_6033(dummy.method_6063());
                    Status.reset(dummy);
                    dummy.method_18799(class_243.field_1353);
                    dummy.method_24203(turtle.field_1352 + 1.2, turtle.field_1351, turtle.field_1350 + 0.6);
                    // Resource is set to 100 right before the ULTIMATE press. The first test shows
                    // that Key Time drains inside the room, so after 41 ticks of resting it may
                    // otherwise be too low for the press.
                    runtime.resource = 100f;

                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(16, () -> {
                    StandGameTests.report(String.format("BEHAV mr_president everybody out from inside: out=%s dealt %.2f",
                            !MrPresident.ownerInside(runtime), lost(dummy)));
                    helper.method_46226(!MrPresident.ownerInside(runtime),
                            "Everybody Out! from inside did not bring the user out");
                    // The 2.5 threshold sits half a point under the 3+ that the message names.
                    helper.method_46226(lost(dummy) >= 2.5f,
                            "Everybody Out! from inside should hit someone by the shell for 3+, dealt " + lost(dummy));

                    StandGameTests.noErrors(helper, "behav mr_president rest");
                })
                .method_36075();
    }

    /**
     * A fragment shed by Shed a Piece must leave a dummy alone while it stands still, then bite
     * once the dummy moves. The bite plus four INFESTED gnaws must add up to at least 4.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_notorious_big_fragment", method_35932 = 300)
    public void notoriousBigFragment(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 30.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 6.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "notorious_big");

        // Set once the dummy has lost more than 1.5. From then on the mover step stops dragging
        // the dummy.
        boolean[] bitten = new boolean[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(20, () -> {
                    // Checked 22 ticks after the SIGNATURE press: exactly one fragment must exist,
                    // and the dummy, which has not moved since it spawned, must have lost less
                    // than 0.01.
                    helper.method_46226(NotoriousBIG.fragmentCount(runtime) == 1,
                            "Shed a Piece left no fragment (" + NotoriousBIG.fragmentCount(runtime) + ")");
                    // A dummy standing still is left alone.
                    helper.method_46226(lost(dummy) < 0.01f, "the fragment struck a dummy that wasn't moving");
                })
                // Keep the dummy moving toward -x until the fragment bites it.
                .method_36084(40, () -> {
                    // Each of the 40 ticks moves the dummy 0.2 toward -x until it is past
                    // structure x 1.0. Only the x of the converted point is used. From 6.5 that
                    // takes 28 steps, ending at 0.9, after which the dummy stands. Velocity is
                    // zeroed each time, so only the teleport moves it.
                    if (!bitten[0] && dummy.method_23317() > helper.method_35978(new class_243(1.0, 1, 0)).field_1352) {
                        dummy.method_18799(class_243.field_1353);
                        dummy.method_24203(dummy.method_23317() - 0.2, dummy.method_23318(), dummy.method_23321());
                    }
                    // This check sits outside the move guard, so a bite that lands after the dummy
                    // has stopped walking is still latched.
                    if (lost(dummy) > 1.5f) bitten[0] = true;
                })
                .method_36077(100, () -> {
                    // Read 100 ticks after the mover ends. The total should hold the bite and four
                    // gnaws of 0.5; the assert at 4.0 keeps half a point of slack under the 4.5 in
                    // the message.
                    float dmg = lost(dummy);
                    StandGameTests.report(String.format("BEHAV notorious_big bitten=%s total=%.2f (bite 2 + 4 gnaws of 0.5)",
                            bitten[0], dmg));
                    helper.method_46226(bitten[0], "the fragment never lunged at the moving dummy");
                    helper.method_46226(dmg >= 4.0f, "bite + INFESTED 4 s dealt " + dmg + ", expected 2.5 + 4 x 0.5 = 4.5");

                    StandGameTests.noErrors(helper, "behav notorious_big");
                })
                .method_36075();
    }

    /**
     * Dive must submerge the user in the stone floor. The first JAB while submerged must then be
     * the Surface Strike, which brings the user up and deals about 4.1, the 2.1 plus 2 in the
     * report.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_oasis_surface_strike", method_35932 = 200)
    public void oasisSurfaceStrike(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "oasis");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(10, () -> {
                    helper.method_46226(Oasis.submerged(runtime), "Dive did not submerge the user in a stone floor");

                    // The dummy is put back and healed after the dive, so any shove or damage from
                    // diving is undone and the later reading counts only the jab.
                    place(helper, dummy, 1.5, 4.0);
                    dummy.method_6033(dummy.method_6063());

                    StandGameTests.key(player, Key.JAB, true);
                })
                // The first jab out of the ground is the Surface Strike.
                .method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
                .method_36077(12, () -> {
                    float dmg = lost(dummy);
                    StandGameTests.report(String.format("BEHAV oasis surface strike dealt %.2f (2.1 + 2)", dmg));
                    helper.method_46226(!Oasis.submerged(runtime), "attacking did not bring the user up");
                    // The threshold of 3.4 gives 0.7 of slack below the expected 4.1.
                    helper.method_46226(dmg >= 3.4f, "the first jab out of the ground was no Surface Strike: " + dmg + " dealt, expected 4.1");

                    StandGameTests.noErrors(helper, "behav oasis");
                })
                .method_36075();
    }

    /**
     * Liquefy is pressed, pressed again 16 ticks after the first press to set the mud, and 14
     * ticks after that second press the dummy, still standing in the pool, must have lost at least
     * 1.9 of the expected 2.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_oasis_harden", method_35932 = 200)
    public void oasisHardenSetsWhoeverIsIn(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 30.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "oasis");

        // Liquefy under the dummy, and G again once the pool is armed: the dummy still in it as
        // the mud sets takes 2.
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(14, () -> StandGameTests.key(player, Key.SPECIAL_2, true))
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(12, () -> helper.method_46226(lost(dummy) >= 1.9f,
                        "the hardening pool set nobody in stone: " + lost(dummy) + " dealt, expected 2"))
                .method_36075();
    }

    /**
     * Fires the signature capsule at a dummy 3 blocks ahead. For 60 ticks it watches both for a
     * cloud and for the dummy's infection; either may be short-lived, so each is latched on the
     * first tick it is seen.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_purple_haze_capsule_cloud", method_35932 = 200)
    public void purpleHazeCapsuleCloud(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "purple_haze");

        // was a cloud ever there, was the dummy ever infected
        boolean[] seen = new boolean[2];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                // Watch for the cloud the capsule leaves and for the infection it spreads.
                .method_36084(60, () -> {
                    // Any tick with a positive cloud count is enough; the cloud does not have to
                    // last until the end of the watch.
                    if (PurpleHaze.cloudCount(runtime) > 0) seen[0] = true;
                    if (PurpleHaze.infected(runtime, dummy)) seen[1] = true;
                })
                .method_36085(() -> {
                    // Capsule damage is only reported here. The asserts look at the cloud and the
                    // infection alone.
                    StandGameTests.report(String.format("BEHAV purple_haze cloud=%s infected=%s capsuleDamage=%.2f",
                            seen[0], seen[1], lost(dummy)));
                    helper.method_46226(seen[0], "the capsule left no cloud where it hit");
                    helper.method_46226(seen[1], "the capsule's cloud never infected the dummy it hit");

                    StandGameTests.noErrors(helper, "behav purple_haze");
                })
                .method_36075();
    }

    /**
     * Compares the same 2-damage blow before and after a Capsule Punch infects the dummy: 2 on a
     * healthy dummy and 2.5 once infected, a rise of 25%.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_purple_haze_rotting_flesh", method_35932 = 200)
    public void purpleHazeRottingFlesh(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.8);
        StandRuntime runtime = StandGameTests.give(player, "purple_haze");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);

                    // control: a 2-dmg blow on a healthy dummy deals 2
                    Combat.hit(Hit.of(player, dummy, 2).flags(129));
                    // The control must deal 2 within 0.05, which shows that a flags-129 blow of 2
                    // reaches the dummy unchanged before any infection.
                    helper.method_46226(Math.abs(lost(dummy) - 2f) < 0.05f,
                            "control blow dealt " + lost(dummy));

                    // Health and statuses are reset after the control, so the Capsule Punch starts
                    // on a clean dummy and later readings measure only the infected blow.
                    dummy.method_6033(dummy.method_6063());
                    Status.reset(dummy);

                    // Heavy: Capsule Punch.
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(14, () -> {
                    helper.method_46226(PurpleHaze.infected(runtime, dummy), "Capsule Punch did not infect the dummy");

                    // the same blow on the infected dummy deals more
                    dummy.method_6033(dummy.method_6063());
                    // Statuses are reset after the infection check, but the 2.5 assert still
                    // expects the boost. The test therefore requires the infection to outlast
                    // Status.reset; if the reset wiped it, the blow would deal only 2 and fail.
                    Status.reset(dummy);
                    Combat.hit(Hit.of(player, dummy, 2).flags(129));
                    StandGameTests.report(String.format("BEHAV purple_haze 2-dmg blow on infected dealt %.2f (2.5)", lost(dummy)));
                    // The band of 2.4 to 2.6 pins the 25% rise: 2 × 1.25 = 2.5.
                    helper.method_46226(lost(dummy) >= 2.4f && lost(dummy) <= 2.6f,
                            "a 2-dmg blow on an infected dummy should deal 2.5, dealt " + lost(dummy));

                    StandGameTests.noErrors(helper, "behav purple_haze rot");
                })
                .method_36075();
    }

    /**
     * Fate Rolls should send the stone after a dummy at 60% health. Within 50 ticks its touch must
     * take about 6, and the stone must have returned afterwards.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_rolling_stones_fate", method_35932 = 200)
    public void rollingStonesFate(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "rolling_stones");

        float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // 60% of max health
                    dummy.method_6033(dummy.method_6063() * 0.6f);
                    // The baseline is the lowered health rather than the maximum, so lost() would
                    // include the 40% already removed. Damage is therefore taken as this reading
                    // minus the later health.
                    hp[0] = dummy.method_6032();
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> {
                    StandGameTests.key(player, Key.SIGNATURE, false);
                    // Checked at release, 2 ticks after the press: the stone must already be out.
                    helper.method_46226(RollingStones.stoneOut(runtime),
                            "Fate Rolls did not send the stone after a dummy at 60% HP");
                })
                .method_36077(50, () -> {
                    float dmg = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV rolling_stones touch dealt %.2f, stoneOut=%s",
                            dmg, RollingStones.stoneOut(runtime)));
                    // The threshold of 5.5 leaves 0.5 below the expected 6.
                    helper.method_46226(dmg >= 5.5f, "the stone's touch dealt " + dmg + ", expected 6");
                    helper.method_46226(!RollingStones.stoneOut(runtime), "the stone is still out after fate was met");

                    StandGameTests.noErrors(helper, "behav rolling_stones");
                })
                .method_36075();
    }

    /**
     * Two parts. First, the Relay Shot must reach a dummy standing away from the line of aim.
     * Then, facing away with JAB held for 90 ticks, the gun must empty into a reload that roots
     * the user and then refills the cylinder.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_sex_pistols_relay_and_reload", method_35932 = 300)
    public void sexPistolsRelayAndReload(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 0.0f);
        // The dummy stands off to the side of the user's aim.
        class_1576 dummy = StandGameTests.dummy(helper, 5.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "sex_pistols");

        // saw the reload running, saw it root the user, saw the cylinder come back
        boolean[] reload = new boolean[3];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(30, () -> {
                    // Read 30 ticks after release. The relay should have dealt 3.0; the threshold
                    // of 2.8 leaves 0.2 of slack.
                    float dmg = lost(dummy);
                    StandGameTests.report(String.format("BEHAV sex_pistols relay dealt %.2f (3.0 once kicked)", dmg));
                    helper.method_46226(dmg >= 2.8f, "the Relay Shot was never kicked into the dummy off to the side: " + dmg + " dealt");

                    // Turn away and hold LMB until the gun is empty and reloads.
                    player.method_36456(180);
                    // Both rotation values are set to 180, so the user faces away. This keeps the
                    // dummy out of the line of fire and leaves the reload as the only thing to
                    // observe.
                    player.method_5847(180);
                    StandGameTests.key(player, Key.JAB, true);
                })
                .method_36084(90, () -> {
                    // A reload is recognised as an action running in the JAB slot with zero
                    // rounds. Rooting is sampled only on those ticks, and a refill counts only
                    // after a reload has been seen, so rounds left over from before the gun
                    // emptied do not count as a refill.
                    boolean reloading = runtime.action != null && runtime.actionSlot == Slot.JAB
                            && SexPistols.rounds(runtime) == 0;
                    if (reloading) {
                        reload[0] = true;
                        if (Status.of(player).rooted(StandManager.now())) reload[1] = true;
                    }
                    if (reload[0] && SexPistols.rounds(runtime) > 0) reload[2] = true;
                })
                .method_36085(() -> {
                    StandGameTests.key(player, Key.JAB, false);
                    StandGameTests.report(String.format("BEHAV sex_pistols reload seen=%s rooted=%s refilled=%s",
                            reload[0], reload[1], reload[2]));
                    helper.method_46226(reload[0], "holding LMB never emptied the gun into a reload");
                    helper.method_46226(reload[1], "the reload did not hold the user in place");
                    helper.method_46226(reload[2], "the reload never refilled the cylinder");
                    // The final check allows the user to be rooted only while some action still
                    // runs; a root with nothing running fails it.
                    helper.method_46226(!Status.of(player).rooted(StandManager.now()) || runtime.action != null,
                            "the user is still held in place after the reload");

                    StandGameTests.noErrors(helper, "behav sex_pistols");
                })
                .method_36075();
    }

    /**
     * Soul Swap must take the dummy's body: the dummy is puppeted, the user's own body is rooted,
     * and the body walks at least 0.5 blocks in 20 ticks. A second press must undo all three.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_silver_chariot_requiem_soul_swap", method_35932 = 200)
    public void silverChariotRequiemSoulSwap(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "silver_chariot_requiem");

        class_243[] at = new class_243[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(16, () -> {
                    int now = StandManager.now();
                    helper.method_46226(SilverChariotRequiem.bodyEmpty(runtime), "Soul Swap did not take the dummy's body");
                    helper.method_46226(Status.of(dummy).puppeted(now), "the swapped dummy is not being walked");
                    helper.method_46226(Status.of(player).rooted(now), "the user's empty body is not rooted");
                    // The position is saved at the swap check, so the next step measures only the
                    // walking done after that point.
                    at[0] = dummy.method_19538();
                })
                .method_36077(20, () -> {
                    // Only x and z go into the distance, so falling or hopping in place does not
                    // count as walking.
                    double moved = new class_243(dummy.method_23317() - at[0].field_1352, 0, dummy.method_23321() - at[0].field_1350).method_1033();
                    StandGameTests.report(String.format("BEHAV silver_chariot_requiem walked the dummy %.2f blocks", moved));
                    helper.method_46226(moved >= 0.5, "the soul did not walk the dummy's body toward the aim (moved " + moved + ")");

                    // Z again returns the soul.
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(2, () -> {
                    // Checked 2 ticks after release, so the soul must be back within about 4 ticks
                    // of the second press.
                    int now = StandManager.now();
                    helper.method_46226(!SilverChariotRequiem.bodyEmpty(runtime), "Z again did not return the soul");
                    helper.method_46226(!Status.of(dummy).puppeted(now), "the dummy is still walked after the soul returned");
                    helper.method_46226(!Status.of(player).rooted(now), "the user's body is still rooted after the soul returned");

                    StandGameTests.noErrors(helper, "behav silver_chariot_requiem");
                })
                .method_36075();
    }

    /**
     * Three signature stabs at the same dummy. Air out must read 40 and then 80, and the third
     * stab, taking it past 100, must leave the dummy DEFLATED, rooted and squashed below 0.8
     * scale.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_soft_machine_deflate", method_35932 = 200)
    public void softMachineDeflate(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "soft_machine");

        float[] air = new float[3]; // air let out after the 1st / 2nd / 3rd stab

        StandManager.ERRORS.clear();
        // The sequence is kept in a variable so that the loop below can append three rounds of
        // reset, press, release and read before the final checks are chained on.
        class_4693 seq = helper.method_36041().method_36076(10)
                .method_36085(() -> StandGameTests.refill(runtime));
        for (int i = 0; i < 3; i++) {
            // k copies the loop index because lambdas may only capture effectively final locals.
            // Each round writes its own slot of air.
            int k = i;
            // The first two rounds read 16 ticks after their press and the last reads after 10,
            // and the next round starts straight after each read.
            seq.method_36085(() -> {
                        // Clear the cooldown, stamina and recovery so every stab can start.
                        runtime.cooldownUntil[Slot.SIGNATURE.ordinal()] = 0;
                        runtime.stamina = runtime.maxStamina();
                        runtime.recoveryUntil = 0;
                        // Putting the dummy back each round undoes any shove from the previous
                        // stab, so every stab starts from the same distance.
                        place(helper, dummy, 1.5, 4.0);
                        StandGameTests.key(player, Key.SIGNATURE, true);
                    })
                    .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                    .method_36077(k < 2 ? 14 : 8, () -> air[k] = SoftMachine.deflation(runtime, dummy));
        }
        seq.method_36085(() -> {
            StandGameTests.report(String.format("BEHAV soft_machine air %.0f / %.0f / %.0f flat=%s scale=%.2f",
                    air[0], air[1], air[2], SoftMachine.flattened(runtime, dummy), dummy.method_55693()));
            // A tolerance of 1 around 40 and 80 pins 40% per stab: one stab gives 40 and two give
            // 80. The third reading is only reported; the 100% result is checked through flattened
            // instead.
            helper.method_46226(Math.abs(air[0] - 40f) < 1f && Math.abs(air[1] - 80f) < 1f,
                    "Let the Air Out did not let out 40% a stab: " + air[0] + ", " + air[1]);
            helper.method_46226(SoftMachine.flattened(runtime, dummy), "100% air out did not leave the dummy DEFLATED");
            // Rooting is read at the current tick, right after the third reading.
            helper.method_46226(Status.of(dummy).rooted(StandManager.now()), "the DEFLATED dummy is not rooted");
            helper.method_46226(dummy.method_55693() < 0.8f, "the DEFLATED dummy is not squashed (scale " + dummy.method_55693() + ")");

            StandGameTests.noErrors(helper, "behav soft_machine");
        })
                .method_36075();
    }

    /**
     * A Softening Blow must soften the dummy, a JAB on the softened body must store part of its
     * damage, and later the stored amount must snap back as extra damage once the softening ends.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_spice_girl_snap_back", method_35932 = 200)
    public void spiceGirlSnapBack(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.7);
        StandRuntime runtime = StandGameTests.give(player, "spice_girl");

        float[] hp = new float[3]; // softened / after jab / after snap back

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(12, () -> {
                    // stored returns 0 or more while the dummy is softened. The final step reads a
                    // value below 0 as no longer softened.
                    helper.method_46226(SpiceGirl.stored(runtime, dummy) >= 0f,
                            "Softening Blow did not soften the dummy");

                    // Put the dummy back in front of the user and jab it.
                    place(helper, dummy, 1.5, 3.7);
                    // The baseline is taken after the dummy is moved back but before the jab, so
                    // the jab's damage is measured on its own.
                    hp[0] = dummy.method_6032();
                    StandGameTests.key(player, Key.JAB, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
                .method_36077(10, () -> {
                    hp[1] = dummy.method_6032();
                    // The jab must deal at least 1.5, and stored must hold at least 0.5 of it,
                    // against the 0.6 named in the report.
                    helper.method_46226(hp[0] - hp[1] >= 1.5f, "the jab missed the softened dummy (" + (hp[0] - hp[1]) + ")");
                    helper.method_46226(SpiceGirl.stored(runtime, dummy) >= 0.5f,
                            "the jab on a softened body stored nothing (" + SpiceGirl.stored(runtime, dummy) + ")");
                })
                .method_36077(50, () -> {
                    // Read 76 ticks after the HEAVY press, about 3.8 s. Snap back should return
                    // stored × 1.5: 0.6 × 1.5 = 0.9, asserted at 0.7.
                    hp[2] = dummy.method_6032();
                    float snap = hp[1] - hp[2];
                    StandGameTests.report(String.format("BEHAV spice_girl snap back dealt %.2f (stored 0.6 x 1.5)", snap));
                    helper.method_46226(SpiceGirl.stored(runtime, dummy) < 0f, "the dummy is still softened after 3 s");
                    helper.method_46226(snap >= 0.7f, "the softened body did not snap back: " + snap + " dealt, expected about 0.9");

                    StandGameTests.noErrors(helper, "behav spice_girl");
                })
                .method_36075();
    }

    /**
     * Zipper Arm must leave a ZIPPER on a dummy beyond Unzip's base reach, and Unzip must then
     * work from that range, taking off the arm and dealing about 1.5.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_sticky_fingers_zipper_unzip", method_35932 = 200)
    public void stickyFingersZipperUnzip(class_4516 helper) {
        StandGameTests.floor(helper);
        // The dummy stands beyond Unzip's base reach.
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 8.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "sticky_fingers");

        float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(14, () -> {
                    helper.method_46226(StickyFingers.zipped(runtime, dummy), "Zipper Arm left no ZIPPER on the dummy");
                    // More than 3.6 blocks is the test's figure for Unzip's base reach, so a later
                    // unzip has to come through the zipper rather than from plain reach.
                    helper.method_46226(dummy.method_5739(player) > 3.6f, "the dummy ended up within Unzip's base reach (" + dummy.method_5739(player) + ")");

                    // The baseline is taken before SPECIAL_1, so the damage read 12 ticks after
                    // that press counts only the unzip.
                    hp[0] = dummy.method_6032();
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(10, () -> {
                    float dmg = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV sticky_fingers unzip at %.1f blocks dealt %.2f armOff=%s",
                            dummy.method_5739(player), dmg, StickyFingers.armUnzipped(runtime, dummy)));
                    helper.method_46226(StickyFingers.armUnzipped(runtime, dummy), "Unzip did not unzip the zipped dummy's arm from range");
                    // The threshold of 1.3 leaves 0.2 under the expected 1.5.
                    helper.method_46226(dmg >= 1.3f, "Unzip dealt " + dmg + ", expected 1.5");

                    StandGameTests.noErrors(helper, "behav sticky_fingers");
                })
                .method_36075();
    }

    /**
     * Latch must get onto the dummy's tongue 4 blocks ahead; Own Knife must then deal about 3.8
     * without the tongue letting go.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_talking_head_latch_knife", method_35932 = 200)
    public void talkingHeadLatchKnife(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 0.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "talking_head");

        float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(25, () -> {
                    // Checked 27 ticks after the press, which gives the latch time to reach the
                    // dummy 4 blocks ahead.
                    helper.method_46226(TalkingHead.latchedOn(runtime) == dummy, "Latch did not get onto the dummy's tongue");

                    // Resource is raised to the kit's maximum before HEAVY, as in the tongue-alone
                    // test, so the knife does not depend on what the latch left.
                    runtime.resource = runtime.kit.resourceMax;
                    hp[0] = dummy.method_6032();
                    // Heavy: Own Knife.
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(18, () -> {
                    float dmg = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV talking_head own knife dealt %.2f", dmg));
                    // The threshold of 3.6 leaves 0.2 below the 3.8 in the message.
                    helper.method_46226(dmg >= 3.6f, "Own Knife dealt " + dmg + ", expected 3.8");
                    // The latch must survive the knife. This is checked 20 ticks after the HEAVY
                    // press.
                    helper.method_46226(TalkingHead.latchedOn(runtime) == dummy, "the tongue let go after Own Knife");

                    StandGameTests.noErrors(helper, "behav talking_head");
                })
                .method_36075();
    }

    /**
     * Direct Contact must age the dummy by about 35. Wither must then deal about Age/10 and cut
     * the Age to 60% or less of what it was.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_grateful_dead_grip_and_wither", method_35932 = 200)
    public void gratefulDeadGripAndWither(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.5);
        StandRuntime runtime = StandGameTests.give(player, "the_grateful_dead");

        float[] v = new float[2]; // Age after the touch / health before the wither

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(12, () -> {
                    // Age is read 14 ticks after the HEAVY press. The threshold of 33 allows 2 of
                    // slack under the +35 the message names.
                    v[0] = TheGratefulDead.ageOf(runtime, dummy);
                    helper.method_46226(v[0] >= 33f, "Direct Contact did not age the dummy +35 (Age " + v[0] + ")");

                    v[1] = dummy.method_6032();
                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(14, () -> {
                    float dmg = v[1] - dummy.method_6032();
                    float age = TheGratefulDead.ageOf(runtime, dummy);
                    StandGameTests.report(String.format("BEHAV the_grateful_dead age %.1f -> %.1f, wither dealt %.2f",
                            v[0], age, dmg));
                    // Wither should deal about Age/10: from Age 35 that is 3.5, asserted at 2.9.
                    helper.method_46226(dmg >= 2.9f, "Wither dealt " + dmg + ", expected about Age/10 = 3.5");
                    // After Wither, Age must be at most 60% of before. From 35 that means 21 or
                    // less, which a halving to 17.5 passes.
                    helper.method_46226(age <= v[0] * 0.6f, "Wither did not halve the Age (" + v[0] + " -> " + age + ")");

                    StandGameTests.noErrors(helper, "behav the_grateful_dead");
                })
                .method_36075();
    }

    /**
     * After Direct Contact ages the dummy, the great cloud lifting must wither it for Age/15
     * capped at 4. Afterwards a 2-damage blow must still show the frail bonus of an aged body.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_grateful_dead_great_cloud_withers", method_35932 = 400)
    public void gratefulDeadGreatCloudWithers(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.5);
        StandRuntime runtime = StandGameTests.give(player, "the_grateful_dead");

        float[] v = new float[3]; // health last tick, biggest drop, Age at that moment

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                // Age the dummy first.
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(16, () -> {
                    // Resource is set to 100 right before the ULTIMATE press.
                    runtime.resource = 100f;
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                // Track the biggest single drop in health while the cloud lifts.
                .method_36077(14, () -> {
                    // Health is reset 16 ticks after the ULTIMATE press, so the drain tracking
                    // starts from a full bar.
                    dummy.method_6033(dummy.method_6063());
                    v[0] = dummy.method_6032();
                })
                .method_36084(150, () -> {
                    float hp = dummy.method_6032();
                    // Only a drop bigger than the best so far is kept, with the Age at that tick.
                    // Rises from healing give a negative difference and are ignored, and v[0]
                    // moves to the current health every tick, so each comparison spans one tick.
                    if (v[0] - hp > v[1]) {
                        v[1] = v[0] - hp;
                        v[2] = TheGratefulDead.ageOf(runtime, dummy);
                    }
                    v[0] = hp;
                })
                .method_36085(() -> {
                    StandGameTests.report(String.format("BEHAV the_grateful_dead great cloud lift: biggest drop %.2f at Age %.0f (Age/15, max 4)",
                            v[1], v[2]));
                    // The band of 2.5 to 4.6 covers Age/15 capped at 4: for example, Age 45 gives
                    // 3.0 and Age 60 or more gives 4.
                    helper.method_46226(v[1] >= 2.5f && v[1] <= 4.6f,
                            "the great cloud lifting should wither the dummy for Age/15 (3-4), biggest drop " + v[1]);

                    float age = TheGratefulDead.ageOf(runtime, dummy);
                    dummy.method_6033(dummy.method_6063());
                    Status.reset(dummy);
                    Combat.hit(Hit.of(player, dummy, 2).flags(129));
                    float dealt = lost(dummy);
                    // The test expects aged damage of 2 × (1 + 0.5 × Age/100). At Age 40 that is 2
                    // × 1.2 = 2.4, and the dealt value must be within 0.15 of it.
                    float want = 2 * (1 + 0.5f * age / 100f);
                    StandGameTests.report(String.format("BEHAV the_grateful_dead frail blow at Age %.0f dealt %.2f (want %.2f)", age, dealt, want));
                    helper.method_46226(age >= 30f, "the dummy should still be old after the great cloud (Age " + age + ")");
                    // Requiring more than 2.15 as well means the bonus must actually show; a plain
                    // 2 fails even when the Age is small enough that 2 would lie within 0.15 of
                    // want.
                    helper.method_46226(Math.abs(dealt - want) <= 0.15f && dealt > 2.15f,
                            "a 2-dmg blow on the aged dummy dealt " + dealt + ", expected " + want);

                    StandGameTests.noErrors(helper, "behav the_grateful_dead great cloud");
                })
                .method_36075();
    }

    /**
     * White Album's suit must cut a front blow of 4 to 2.8 (70%) and raise a blow on the neck hole
     * from behind to 5.0 (+25%). Freezing Touch must then hit for 1.8 or more and root the dummy's
     * feet.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_white_album_suit_and_freeze", method_35932 = 200)
    public void whiteAlbumSuitAndFreeze(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "white_album");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // A 4-dmg blow from in front, then the same blow from behind.
                    player.method_36456(0f);
                    player.method_6033(player.method_6063());
                    Combat.hit(Hit.of(dummy, player, 4).flags(128));
                    // Damage taken from a full bar: 4 × 0.7 = 2.8 through the suit.
                    float front = player.method_6063() - player.method_6032();

                    // The dummy moves to z 0.5, one block behind the user, who has been facing the
                    // dummy's first spot at z 4.5.
                    place(helper, dummy, 1.5, 0.5);
                    player.method_6033(player.method_6063());
                    Combat.hit(Hit.of(dummy, player, 4).flags(128));
                    float back = player.method_6063() - player.method_6032();

                    player.method_6033(player.method_6063());
                    StandGameTests.report(String.format("BEHAV white_album 4-dmg blow: front %.2f (2.8), from behind %.2f (5.0)", front, back));
                    helper.method_46226(front > 2.6f && front < 3.0f, "a front blow through the suit dealt " + front + ", expected 2.8 (70%)");
                    // 4 × 1.25 = 5.0 from behind. The bands are ±0.2 for the front blow and ±0.3
                    // for the back blow.
                    helper.method_46226(back > 4.7f && back < 5.3f, "a blow on the neck hole dealt " + back + ", expected 5.0 (+25%)");

                    // Put the dummy in front again for Freezing Touch.
                    place(helper, dummy, 1.5, 3.5);
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(7, () -> {
                    helper.method_46226(lost(dummy) >= 1.8f, "Freezing Touch missed the dummy (" + lost(dummy) + ")");
                    helper.method_46226(Status.of(dummy).rooted(StandManager.now()), "Freezing Touch did not freeze the dummy's feet");

                    StandGameTests.noErrors(helper, "behav white_album");
                })
                .method_36075();
    }

    /**
     * The shell raised by the ultimate must shatter and reach 5 blocks out for about 4.5.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_white_album_weeps_shatter", method_35932 = 300)
    public void whiteAlbumWeepsShatter(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "white_album");

        float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                // Put the dummy back 5 blocks out before the shell shatters.
                .method_36077(100, () -> {
                    // Put back 102 ticks after the press at full health, 5 blocks ahead (z 6.5
                    // against the user's 1.5). The shatter is expected within the next 50 ticks
                    // and must deal 4 to 5, around 4.5.
                    place(helper, dummy, 1.5, 6.5);
                    dummy.method_6033(dummy.method_6063());
                    hp[0] = dummy.method_6032();
                })
                .method_36077(50, () -> {
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV white_album gently weeps shatter at 5 blocks dealt %.2f (4.5)", dealt));
                    helper.method_46226(dealt >= 4.0f && dealt <= 5.0f, "the shell's shatter should reach 5 blocks for 4.5, dealt " + dealt);

                    StandGameTests.noErrors(helper, "behav white_album weeps");
                })
                .method_36075();
    }

    /** Records every hit Combat reports while switched on, to check which slot a hit was credited to. */
    static final class HitCatch {
        /**
         * Every hit seen between on and off, in arrival order. Tests may clear the list between
         * phases, as the flinch test does.
         */
        final List<Hit> hits = new ArrayList<>();
        /**
         * The hook installed when on ran. off puts it back; it is null when no hook was set.
         */
        BiConsumer<Hit, Integer> prev;

        /** Catch every hit Combat publishes, passing it on to the hook that was there before. */
        HitCatch on() {
            this.prev = Combat.hitHook;
            // Copied to a local, so the lambda keeps calling the hook from this on() even if prev
            // changes later.
            var before = prev;
            Combat.hitHook = (hit, stun) -> {
                hits.add(hit);
                // The earlier hook still runs after the hit is recorded, so other listeners keep
                // working while the catcher is on.
                if (before != null) before.accept(hit, stun);
            };
            return this;
        }

        /**
         * Puts back the hook saved by on. Calls must pair, since a second on before off would save
         * the catcher's own hook as prev. Tests call off before asserting, so a failed assert does
         * not leave the hook installed.
         */
        void off() { Combat.hitHook = prev; }

        /** Did a landed hit on this target of more than 0.6, without flag 4096, come from this slot. */
        boolean credited(class_1309 target, Slot slot) {
            for (var hit : hits) {
                if (hit.target != target || !hit.landed) continue;
                // Hits above 0.6 count, so chip damage does not. Hits with flag 4096 are skipped;
                // greenDayMoldCredited counts that same flag as rot ticks.
                if (hit.slot == slot && hit.damage > 0.6f && !hit.has(4096)) return true;
            }
            return false;
        }

        /**
         * Space-separated slots of the landed hits on the target, used only in report and failure
         * messages. It returns an empty string when none landed.
         */
        String slots(class_1309 target) {
            StringBuilder s = new StringBuilder();
            for (var hit : hits) if (hit.target == target && hit.landed) s.append(hit.slot).append(' ');
            return s.toString().trim();
        }
    }

    /**
     * Key Swing and Key Slash must hit from the user's own position even when the turtle has been
     * set down 5 blocks away. diag gathers geometry and key-state text for the failure messages.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_mr_president_swing_from_user", method_35932 = 200)
    public void mrPresidentSwingFromUser(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0f, 10f);
        class_1576 dummy = StandGameTests.dummy(helper, 6.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "mr_president");

        float[] v = new float[1];
        int[] pressAt = new int[1]; // the tick the swing key went down
        // The two parts of the message: the geometry at the press, and whether the jab started.
        String[] diag = { "", "" };

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> { StandGameTests.refill(runtime); StandGameTests.key(player, Key.SPECIAL_1, true); })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(4, () -> {
                    // A distance of more than 0.3 between turtle and user shows that SPECIAL_1 set
                    // the turtle down rather than leaving it on the user.
                    class_243 turtle = MrPresident.turtleAt(runtime);
                    helper.method_46226(turtle.method_1022(player.method_19538()) > 0.3,
                            "R did not set the turtle down");

                    // Move the user away from the turtle, with the dummy 2 blocks ahead.
                    class_243 at = helper.method_35978(new class_243(6.5, 1, 4.5));
                    // The user moves to (6.5, 4.5), away from where the turtle was set down, and
                    // the dummy goes 2 blocks ahead at (6.5, 6.5) with full health.
                    player.method_5859(at.field_1352, at.field_1351, at.field_1350);
                    place(helper, dummy, 6.5, 6.5);
                    dummy.method_6033(dummy.method_6063());
                })
                .method_36077(4, () -> {
                    // Geometry for the failure message.
                    class_243 eye = player.method_33571();
                    class_243 turtle = MrPresident.turtleAt(runtime);
                    // The first block on the look line within 2.8, the reach quoted in the
                    // message; null means the swing path is clear.
                    class_243 wall = Hitbox.blockHit(helper.method_35943(), eye, player.method_5720(), 2.8, player);
                    diag[0] = String.format(Locale.ROOT,
                            "swing from eye %s (block there: %s) look %s, first block on the swing %s, stand origin %s"
                            + " (detached=%s), turtle %s (%.1f from user), reach 2.8, dummy at %s"
                            + " (%.2f from eye, feet y %.2f vs user feet y %.2f)",
                            fmt(helper, eye),
                            helper.method_35943().method_8320(class_2338.method_49638(eye)).method_26204().method_9518().getString(),
                            fmt3(player.method_5720()),
                            wall == null ? "none" : fmt(helper, wall),
                            fmt(helper, runtime.origin()), runtime.stand != null && runtime.stand.isDetached(),
                            fmt(helper, turtle), turtle.method_1022(player.method_19538()),
                            fmt(helper, dummy.method_19538()),
                            eye.method_1022(dummy.method_5829().method_1005()),
                            dummy.method_23318(), player.method_23318());
                    // The tick of the press, compared with the slot's startedAt on the next step.
                    pressAt[0] = StandManager.now();
                    StandGameTests.key(player, Key.JAB, true);
                })
                // Whether the jab started at all, for the failure message.
                .method_36077(2, () -> {
                    // A startedAt at or after the press tick means the JAB began on this press,
                    // not on an earlier one.
                    int started = runtime.startedAt[Slot.JAB.ordinal()];
                    diag[1] = String.format(Locale.ROOT,
                            "JAB %s (startedAt %d, pressed %d), running %s in %s, JAB label '%s', errors %s",
                            started >= pressAt[0] ? "started" : "NOT started", started, pressAt[0],
                            runtime.action == null ? "nothing" : runtime.action.name, runtime.actionSlot,
                            runtime.kit.move(Slot.JAB).label(runtime.kit.hudFlags(runtime)),
                            StandManager.ERRORS);
                    StandGameTests.key(player, Key.JAB, false);
                })
                .method_36077(8, () -> {
                    v[0] = lost(dummy);
                    StandGameTests.report(String.format("BEHAV mr_president key swing 5 blocks from the turtle dealt %.2f (2.0); %s; %s", v[0], diag[0], diag[1]));
                    // The threshold of 1.8 sits against the 2.0 expected from the swing.
                    helper.method_46226(v[0] >= 1.8f, "Key Swing missed a dummy 2 blocks in front of the user"
                            + " (turtle 5 blocks away), dealt " + v[0] + "; " + diag[0] + "; " + diag[1]);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(10, () -> {
                    // Slash damage is what was lost beyond the swing's share, expected 3.0 and
                    // asserted at 2.7.
                    float slash = lost(dummy) - v[0];
                    StandGameTests.report(String.format("BEHAV mr_president key slash 5 blocks from the turtle dealt %.2f (3.0)", slash));
                    helper.method_46226(slash >= 2.7f, "Key Slash missed a dummy in front of the user"
                            + ", dealt " + slash + "; " + diag[0]);

                    StandGameTests.noErrors(helper, "behav mr_president swing");
                })
                .method_36075();
    }

    /**
     * Formats a world point in the helper's local frame with two decimals. Locale.ROOT keeps the
     * decimal point a dot whatever the server's locale, so messages compare across machines.
     */
    static String fmt(class_4516 helper, class_243 point) {
        class_243 local = helper.method_46227(point);
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", local.field_1352, local.field_1351, local.field_1350);
    }

    /**
     * The same format without the frame change, for directions such as the look vector.
     */
    static String fmt3(class_243 p) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", p.field_1352, p.field_1351, p.field_1350);
    }

    /**
     * Hooks the dummy with the cast, then fires the Organ Hook dive late enough that the hook's
     * own time runs out mid-dive. The dive must still land for about 5.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_beach_boy_dive_outlasts_hook", method_35932 = 250)
    public void beachBoyDiveOutlastsHook(class_4516 helper) {
        StandGameTests.floor(helper);
        // The Organ Hook dive starts late, so the hook's own time runs out mid-dive.
        class_3222 player = StandGameTests.player(helper, 3.5, 1.5, 0f, 0f);
        class_1576 dummy = StandGameTests.dummy(helper, 3.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "beach_boy");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> { StandGameTests.refill(runtime); StandGameTests.key(player, Key.SIGNATURE, true); })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(16, () -> helper.method_46226(BeachBoy.hookedFoe(runtime) == dummy, "the cast did not hook the dummy"))
                .method_36077(38, () -> {
                    // Checked 56 ticks after the cast press: the hook must still hold the dummy
                    // just before the dive.
                    helper.method_46226(BeachBoy.hookedFoe(runtime) == dummy, "the hook let go before the dive");
                    runtime.resource = runtime.kit.resourceMax;
                    dummy.method_6033(dummy.method_6063());
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(22, () -> {
                    StandGameTests.report(String.format("BEHAV beach_boy organ hook across the hook's end dealt %.2f (5)", lost(dummy)));
                    // The threshold of 4.5 sits half a point under the expected 5.
                    helper.method_46226(lost(dummy) >= 4.5f,
                            "the Organ Hook dive failed when the hook's own time ran out mid-dive, dealt " + lost(dummy));

                    StandGameTests.noErrors(helper, "behav beach_boy dive");
                })
                .method_36075();
    }

    /**
     * The great cloud's wither on an aged dummy must be booked to ULTIMATE. Catching starts at the
     * ultimate press and runs for 172 ticks.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_grateful_dead_lift_credited", method_35932 = 400)
    public void gratefulDeadLiftCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.5);
        StandRuntime runtime = StandGameTests.give(player, "the_grateful_dead");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(16, () -> {
                    runtime.resource = 100f;
                    catcher.on();
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(170, () -> {
                    catcher.off();
                    StandGameTests.report("BEHAV the_grateful_dead hits on the dummy credited to: " + catcher.slots(dummy));
                    helper.method_46226(catcher.credited(dummy, Slot.ULTIMATE),
                            "the great cloud's wither was not credited to the ultimate (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav the_grateful_dead lift credit");
                })
                .method_36075();
    }

    /**
     * The shell's shatter must be booked to ULTIMATE. The dummy is put back 5 blocks out 102 ticks
     * after the press, as in the shatter damage test.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_white_album_shatter_credited", method_35932 = 300)
    public void whiteAlbumShatterCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "white_album");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    catcher.on();
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(100, () -> place(helper, dummy, 1.5, 6.5))
                .method_36077(50, () -> {
                    catcher.off();
                    StandGameTests.report("BEHAV white_album hits on the dummy credited to: " + catcher.slots(dummy));
                    helper.method_46226(catcher.credited(dummy, Slot.ULTIMATE),
                            "the shell's shatter was not credited to the ultimate (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav white_album shatter credit");
                })
                .method_36075();
    }

    /**
     * The fragment's bite must be booked to SIGNATURE. Catching starts 82 ticks after the press,
     * after the fragment check, so any fragment hits before then are not recorded.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_notorious_big_fragment_credited", method_35932 = 300)
    public void notoriousBigFragmentCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 30.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 6.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "notorious_big");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(80, () -> {
                    helper.method_46226(NotoriousBIG.fragmentCount(runtime) == 1, "Shed a Piece left no fragment");
                    catcher.on();
                })
                // Keep the dummy moving toward -x until the fragment has bitten it.
                .method_36084(40, () -> {
                    // Movement stops once more than 1.5 is lost, reading the damage directly
                    // instead of through a latch flag.
                    if (dummy.method_23317() > helper.method_35978(new class_243(1.0, 1, 0)).field_1352 && lost(dummy) < 1.5f) {
                        dummy.method_18799(class_243.field_1353);
                        dummy.method_24203(dummy.method_23317() - 0.2, dummy.method_23318(), dummy.method_23321());
                    }
                })
                .method_36077(5, () -> {
                    catcher.off();
                    StandGameTests.report("BEHAV notorious_big hits on the dummy credited to: " + catcher.slots(dummy));
                    helper.method_46226(catcher.credited(dummy, Slot.SIGNATURE),
                            "the fragment's bite was not credited to Shed a Piece (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav notorious_big fragment credit");
                })
                .method_36075();
    }

    /**
     * Requiem's sleepers must take a soul shock of at least 2.5 on waking, booked to ULTIMATE,
     * within 102 ticks of the press.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_silver_chariot_requiem_wake_credited", method_35932 = 250)
    public void silverChariotRequiemWakeCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "silver_chariot_requiem");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    catcher.on();
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(100, () -> {
                    catcher.off();
                    StandGameTests.report(String.format("BEHAV silver_chariot_requiem wake shock dealt %.2f, credited to: %s",
                            lost(dummy), catcher.slots(dummy)));
                    helper.method_46226(lost(dummy) >= 2.5f, "Requiem's sleepers took no soul shock on waking (" + lost(dummy) + ")");
                    helper.method_46226(catcher.credited(dummy, Slot.ULTIMATE),
                            "the soul shock was not credited to the ultimate (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav silver_chariot_requiem wake credit");
                })
                .method_36075();
    }

    /**
     * A second player with another kit jabs after the first player uses Unruly Stand; their own
     * stand must hit them for 1.8 or more, booked to SPECIAL_2.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_silver_chariot_requiem_unruly_credited", method_35932 = 250)
    public void silverChariotRequiemUnrulyCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        // A second player facing the first, whose stand turns on them.
        class_3222 second = StandGameTests.player(helper, 1.5, 5.5, 180.0f, 10.0f);
        StandRuntime runtime = StandGameTests.give(player, "silver_chariot_requiem");
        StandRuntime secondRuntime = StandGameTests.give(second, "star_platinum");

        HitCatch catcher = new HitCatch();

        float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.refill(secondRuntime);
                    second.method_6033(second.method_6063());
                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                // The second player jabs, and their own stand should hit them.
                .method_36077(12, () -> {
                    // The baseline is taken just before the second player's JAB, and catching
                    // starts at the same moment.
                    hp[0] = second.method_6032();
                    catcher.on();
                    StandGameTests.key(second, Key.JAB, true);
                })
                .method_36077(2, () -> StandGameTests.key(second, Key.JAB, false))
                .method_36077(6, () -> {
                    catcher.off();
                    float took = hp[0] - second.method_6032();
                    StandGameTests.report(String.format("BEHAV silver_chariot_requiem unruly stand: rebel took %.2f, credited to: %s",
                            took, catcher.slots(second)));
                    helper.method_46226(took >= 1.8f, "the unruly stand did not turn on its user when they jabbed (" + took + ")");
                    // Credit is checked with the rebel as target. The slot must be SPECIAL_2, the
                    // first user's Unruly Stand slot, not the rebel's JAB.
                    helper.method_46226(catcher.credited(second, Slot.SPECIAL_2),
                            "the rebellion was not credited to Unruly Stand (" + catcher.slots(second) + ")");

                    StandGameTests.noErrors(helper, "behav silver_chariot_requiem unruly credit");
                })
                .method_36075();
    }

    /**
     * The hunting junior's touch on the dummy must be booked to SIGNATURE within 52 ticks of the
     * press.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_baby_face_hunt_credited", method_35932 = 200)
    public void babyFaceHuntCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "baby_face");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    catcher.on();
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(50, () -> {
                    catcher.off();
                    StandGameTests.report("BEHAV baby_face hits on the dummy credited to: " + catcher.slots(dummy));
                    helper.method_46226(catcher.credited(dummy, Slot.SIGNATURE),
                            "the hunting junior's touch was not credited to Go, Junior! (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav baby_face hunt credit");
                })
                .method_36075();
    }

    /**
     * Player version of lost(): health missing from the maximum, meaningful only after heal.
     */
    static float hurt(class_3222 player) {
        return player.method_6063() - player.method_6032();
    }

    /**
     * Full health and a Status reset together, so the next blow is measured from a clean user with
     * no leftover stun or root.
     */
    static void heal(class_3222 player) {
        player.method_6033(player.method_6063());
        Status.reset(player);
    }

    /**
     * The same 4-damage blow is landed before and after Epitaph reads the dummy: the full 4
     * before, and 4 × 0.7 = 2.8 once foreseen.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r5_king_crimson_foreseen_blows", method_35932 = 200)
    public void kingCrimsonForeseenBlows(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "king_crimson");

        float[] v = new float[2]; // blow before the read / blow after the read

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    heal(player);

                    // control: a blow before Epitaph has read the dummy
                    Combat.hit(Hit.of(dummy, player, 4).flags(129));
                    v[0] = hurt(player);
                    // Healing after the control means the Epitaph press starts on a user at full
                    // health with no statuses.
                    heal(player);

                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(12, () -> {
                    // Foresight is checked 14 ticks after the SPECIAL_2 press.
                    helper.method_46226(KingCrimson.isForeseen(runtime, dummy), "Epitaph did not foresee the dummy");

                    heal(player);
                    Combat.hit(Hit.of(dummy, player, 4).flags(129));
                    v[1] = hurt(player);
                    StandGameTests.report(String.format("BEHAV king_crimson blow before the read %.2f, foreseen %.2f (2.8)", v[0], v[1]));
                    helper.method_46226(v[0] >= 3.9f, "control: an unread 4-dmg blow dealt " + v[0]);
                    helper.method_46226(v[1] >= 2.7f && v[1] <= 2.9f, "a foreseen 4-dmg blow should deal 2.8, dealt " + v[1]);

                    StandGameTests.noErrors(helper, "behav king_crimson foreseen");
                })
                .method_36075();
    }

    /**
     * A 4-damage blow from a fixed dummy must deal 4 × 0.4 = 1.6 and must not stun, even though
     * the blow carries a stun of 10.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r5_kraft_work_fixed_swing", method_35932 = 200)
    public void kraftWorkFixedSwing(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "kraft_work");

        float[] v = new float[2]; // blow before the fix / blow from the fixed dummy

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    heal(player);
                    Combat.hit(Hit.of(dummy, player, 4).flags(129));
                    v[0] = hurt(player);
                    heal(player);

                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(8, () -> {
                    helper.method_46226(KraftWork.isFixed(runtime, dummy), "Fix in Place did not fix the dummy");

                    heal(player);
                    // A stunning blow from the fixed dummy.
                    Combat.hit(Hit.of(dummy, player, 4).stun(10).flags(129));
                    v[1] = hurt(player);
                    StandGameTests.report(String.format("BEHAV kraft_work blow before the fix %.2f, from the fixed dummy %.2f (1.6)", v[0], v[1]));
                    helper.method_46226(v[0] >= 3.9f, "control: a 4-dmg blow dealt " + v[0]);
                    // The band of 1.5 to 1.7 pins the 40% figure.
                    helper.method_46226(v[1] >= 1.5f && v[1] <= 1.7f, "a fixed dummy's 4-dmg blow should deal 1.6, dealt " + v[1]);

                    helper.method_46226(!Status.of(player).stunned(StandManager.now()),
                            "a fixed dummy's blow should not stun (round 9c), but the user is stunned");

                    StandGameTests.noErrors(helper, "behav kraft_work fixed swing");
                })
                .method_36075();
    }

    /**
     * A prisoner in the mirror world hits with bare hands for half, 4 to 2. Shard Strike on a
     * prisoner must land for 4 or more and be ready again within 40 ticks.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r5_man_in_the_mirror_bare_hands", method_35932 = 200)
    public void manInTheMirrorBareHands(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "man_in_the_mirror");

        float[] v = new float[2]; // blow outside / blow from the prisoner

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    heal(player);

                    Combat.hit(Hit.of(dummy, player, 4).flags(129));
                    v[0] = hurt(player);
                    heal(player);

                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(10, () -> {
                    helper.method_46226(ManInTheMirror.inMirror(runtime, dummy),
                            "Into the Mirror did not take the dummy into the mirror world");

                    heal(player);
                    Combat.hit(Hit.of(dummy, player, 4).flags(129));
                    v[1] = hurt(player);
                    StandGameTests.report(String.format("BEHAV man_in_the_mirror blow outside %.2f, from the prisoner %.2f (2.0)", v[0], v[1]));
                    helper.method_46226(v[0] >= 3.9f, "control: a 4-dmg blow dealt " + v[0]);
                    helper.method_46226(v[1] >= 1.9f && v[1] <= 2.1f, "the prisoner's 4-dmg blow should deal 2 (bare hands), dealt " + v[1]);

                    // Shard Strike on the prisoner.
                    place(helper, dummy, 1.5, 3.5);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(10, () -> {
                    // Ticks left on the HEAVY cooldown. At most 40, i.e. 2 s; a negative value
                    // means it is already ready and also passes.
                    int left = runtime.cooldownUntil[Slot.HEAVY.ordinal()] - StandManager.now();
                    StandGameTests.report(String.format("BEHAV man_in_the_mirror shard strike on the prisoner: dealt %.2f, cooldown left %d", lost(dummy), left));
                    helper.method_46226(lost(dummy) >= 4f, "Shard Strike missed the prisoner (" + lost(dummy) + ")");
                    helper.method_46226(left <= 40, "Shard Strike on a prisoner should be ready again within 2 s, " + left + " ticks left");

                    StandGameTests.noErrors(helper, "behav man_in_the_mirror bare hands");
                })
                .method_36075();
    }

    /**
     * Returning the soul after Soul Swap must shock the dummy for 2 and stun it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r5_silver_chariot_requiem_soul_shock", method_35932 = 200)
    public void silverChariotRequiemSoulShock(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "silver_chariot_requiem");

        float[] before = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(16, () -> {
                    helper.method_46226(SilverChariotRequiem.bodyEmpty(runtime), "Soul Swap did not take the dummy's body");
                    before[0] = dummy.method_6032();
                })
                // Z again returns the soul, which shocks the dummy.
                .method_36077(10, () -> StandGameTests.key(player, Key.SIGNATURE, true))
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(2, () -> {
                    // Shock is measured from the health saved when the swap was confirmed, 14
                    // ticks before the second press.
                    float shock = before[0] - dummy.method_6032();
                    // The stun is read 2 ticks after release, early enough that it has not yet
                    // worn off.
                    boolean stunned = Status.of(dummy).stunned(StandManager.now());
                    StandGameTests.report(String.format("BEHAV silver_chariot_requiem soul shock %.2f (2), stunned=%s", shock, stunned));
                    helper.method_46226(!SilverChariotRequiem.bodyEmpty(runtime), "Z again did not return the soul");
                    helper.method_46226(shock >= 1.8f && shock <= 2.2f, "the soul shock should deal 2, dealt " + shock);
                    helper.method_46226(stunned, "the soul shock did not stun the dummy");

                    StandGameTests.noErrors(helper, "behav silver_chariot_requiem shock");
                })
                .method_36075();
    }

    /**
     * One player blow of 1 on the junior must take 3 HP.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r5_baby_face_junior_frail", method_35932 = 200)
    public void babyFaceJuniorFrail(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        // A dummy is spawned but not kept. The second player stands to the side and supplies the
        // blow on the junior.
        StandGameTests.dummy(helper, 1.5, 6.0);
        class_3222 second = StandGameTests.player(helper, 5.5, 4.0, 90.0f, 10.0f);
        StandRuntime runtime = StandGameTests.give(player, "baby_face");

        float[] v = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(8, () -> {
                    class_1309 body = BabyFace.juniorBody(runtime);
                    helper.method_46226(body != null, "Go, Junior! sent no junior out (hunting=" + BabyFace.hunting(runtime) + ")");

                    v[0] = BabyFace.juniorHp(runtime);
                    // One player blow of 1 on the junior.
                    body.method_5643(second.method_48923().method_48802(second), 1f);
                    float after = BabyFace.juniorHp(runtime);
                    StandGameTests.report(String.format("BEHAV baby_face junior hp %.1f -> %.1f after one blow (3)", v[0], after));
                    helper.method_46226(Math.abs(v[0] - after - 3f) < 0.05f,
                            "one blow on the junior should take 3 HP: " + v[0] + " -> " + after
                                    + " (junior at " + body.method_19538() + ")");

                    StandGameTests.noErrors(helper, "behav baby_face frail");
                })
                .method_36075();
    }

    /**
     * Wall Smash must carry the user 4.5 blocks into the dummy for about 1.5 and stun it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r5_purple_haze_berserk_charge", method_35932 = 200)
    public void purpleHazeBerserkCharge(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.0, 0.0f, 0.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "purple_haze");

        boolean[] stunned = new boolean[1];

        StandManager.ERRORS.clear();
        // Set up before the sequence is built, so it is already in place from the first tick of
        // the charge.
        StandGameTests.clientPhysics(helper, player);
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    dummy.method_6033(dummy.method_6063());
                    StandGameTests.key(player, Key.MOBILITY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.MOBILITY, false))
                // The stun may wear off before the end, so watch for it every tick.
                .method_36084(12, () -> {
                    // Latched on any of the 12 ticks, because the stun may end before the final
                    // check.
                    if (Status.of(dummy).stunned(StandManager.now())) stunned[0] = true;
                })
                .method_36085(() -> {
                    StandGameTests.report(String.format("BEHAV purple_haze wall smash charge dealt %.2f (1.5), stunned=%s, user at %s",
                            lost(dummy), stunned[0], fmt(helper, player.method_19538())));
                    helper.method_46226(lost(dummy) >= 1.3f,
                            "Wall Smash did not crash into the dummy 4.5 blocks ahead: dealt " + lost(dummy)
                                    + ", user ended at " + fmt(helper, player.method_19538())
                                    + ", dummy at " + fmt(helper, dummy.method_19538()));
                    helper.method_46226(stunned[0], "the charge did not stun the dummy");

                    StandGameTests.noErrors(helper, "behav purple_haze charge");
                })
                .method_36075();
    }

    /**
     * Holding Z for 14 ticks must vent the gas to 8 blocks, and a dummy 7 blocks off must then
     * age.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r8_grateful_dead_quick_vent", method_35932 = 200)
    public void gratefulDeadQuickVent(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        // The dummy at (6.5, 6.5) sits √(5² + 5²) ≈ 7.07 blocks from the user at (1.5, 1.5):
        // inside an 8-block cloud but outside a 7-block one.
        class_1576 dummy = StandGameTests.dummy(helper, 6.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "the_grateful_dead");

        float[] v = new float[2]; // Mist at the start / radius 14 ticks in

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // Mist at the start is only reported, next to the value left at the end.
                    v[0] = runtime.resource;
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                // Hold Z for 0.7 s.
                .method_36077(14, () -> {
                    StandGameTests.key(player, Key.SIGNATURE, false);
                    // The radius is read at release, 14 ticks in, and asserted at 7.9 against the
                    // expected 8.
                    v[1] = (float) TheGratefulDead.mistRadius(runtime);
                })
                .method_36077(40, () -> {
                    float age = TheGratefulDead.ageOf(runtime, dummy);
                    StandGameTests.report(String.format("BEHAV the_grateful_dead vent: radius %.2f after 14 ticks (8), Mist %.0f -> %.0f, dummy 7 blocks off Age %.1f", v[1], v[0], runtime.resource, age));
                    helper.method_46226(v[1] >= 7.9f, "holding Z for 0.7 s should vent the gas to 8 blocks, radius " + v[1]);
                    helper.method_46226(age > 0.5f, "the dummy 7 blocks away, inside the full cloud, did not age (Age " + age + ")");

                    StandGameTests.noErrors(helper, "behav the_grateful_dead vent");
                })
                .method_36075();
    }

    /**
     * Lies are counted from zero once latched. Forty ticks, 2 s, should build about 8, i.e. 4 a
     * second, accepted from 7 to 9.5.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r8_talking_head_lie_rate", method_35932 = 200)
    public void talkingHeadLieRate(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "talking_head");

        float[] v = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(25, () -> {
                    helper.method_46226(TalkingHead.latchedOn(runtime) == dummy, "Latch did not get onto the dummy's tongue");

                    // Count Lies from zero.
                    runtime.resource = 0;
                })
                .method_36077(40, () -> {
                    v[0] = runtime.resource;
                    StandGameTests.report(String.format("BEHAV talking_head Lies after 2 s lying %.2f (8)", v[0]));
                    helper.method_46226(v[0] >= 7f && v[0] <= 9.5f, "2 s of lying should build about 8 Lies, built " + v[0]);

                    StandGameTests.noErrors(helper, "behav talking_head lie rate");
                })
                .method_36075();
    }

    /**
     * Own Knife, with the user stunned 4 ticks after release, must still deal 3.8. Own Worst
     * Enemy, with the user stunned 6 ticks after release, must still deal 7.5. The tongue keeps
     * acting on its own.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r8b_talking_head_tongue_acts_alone", method_35932 = 300)
    public void talkingHeadTongueActsAlone(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "talking_head");

        float[] hp = new float[2]; // before Own Knife / before Own Worst Enemy

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(25, () -> {
                    helper.method_46226(TalkingHead.latchedOn(runtime) == dummy, "Latch did not get onto the dummy's tongue");

                    runtime.resource = runtime.kit.resourceMax;
                    hp[0] = dummy.method_6032();
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                // Stun the user while the move is still winding up.
                .method_36077(4, () -> Status.of(player).stun(StandManager.now(), 15))
                .method_36077(14, () -> {
                    float knife = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV talking_head own knife with the user stunned mid-telegraph dealt %.2f (3.8)", knife));
                    helper.method_46226(knife >= 3.6f,
                            "Own Knife was called off by a stun on the user: dealt " + knife + ", latched="
                                    + (TalkingHead.latchedOn(runtime) == dummy));

                    // Statuses are reset after the knife, so the stun set earlier does not carry
                    // over into the ultimate.
                    Status.reset(player);
                    runtime.resource = runtime.kit.resourceMax;
                    // Every cooldown is cleared, not only HEAVY's, so no slot holds back the
                    // ULTIMATE press.
                    Arrays.fill(runtime.cooldownUntil, 0);
                    hp[1] = dummy.method_6032();
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(6, () -> Status.of(player).stun(StandManager.now(), 20))
                .method_36077(45, () -> {
                    // Read 53 ticks after the ULTIMATE press. Own Worst Enemy should have dealt
                    // about 7.5, asserted at 6.5.
                    float owe = hp[1] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV talking_head own worst enemy with the user stunned mid-telegraph dealt %.2f (7.5)", owe));
                    helper.method_46226(owe >= 6.5f,
                            "Own Worst Enemy was called off by a stun on the user: dealt " + owe + ", running "
                                    + (runtime.action == null ? "nothing" : runtime.action.name));

                    StandGameTests.noErrors(helper, "behav talking_head tongue alone");
                })
                .method_36075();
    }

    /**
     * A blow the hooked dummy strikes along the fishing line must not be passed back onto it,
     * while a blow by someone else crossing the line must be.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r9_beach_boy_own_swing_not_passed", method_35932 = 200)
    public void beachBoyOwnSwingNotPassed(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 0.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        class_1576 other = StandGameTests.dummy(helper, 5.5, 3.5);
        StandRuntime runtime = StandGameTests.give(player, "beach_boy");

        float[] v = new float[2]; // from the hooked dummy's own swing / from someone else's

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(16, () -> {
                    helper.method_46226(BeachBoy.hookedFoe(runtime) == dummy, "the cast did not hook the dummy");

                    // The hooked dummy itself swings along the line.
                    dummy.method_6033(dummy.method_6063());
                    // The dummy strikes from its eyes to (1.5, 2.2, 2.5), one block in front of
                    // the user, along the line between user and hooked dummy.
                    class_243 a = dummy.method_33571();
                    class_243 b = helper.method_35978(new class_243(1.5, 2.2, 2.5));
                    LineEntity.strikeAlong(helper.method_35943(), a, b, 0.8, dummy, 1);
                    v[0] = lost(dummy);
                })
                .method_36077(12, () -> {
                    // Another dummy swings across the line.
                    class_243 a = helper.method_35978(new class_243(0.5, 2.0, 4.0));
                    // From x 0.5 to 3.0 at z 4.0, this strike crosses x 1.5, where the line
                    // between user and dummy runs.
                    class_243 b = helper.method_35978(new class_243(3.0, 2.0, 4.0));
                    LineEntity.strikeAlong(helper.method_35943(), a, b, 0.8, other, 1);
                    // Only what this second strike added counts: the total minus v[0].
                    v[1] = lost(dummy) - v[0];
                    StandGameTests.report(String.format("BEHAV beach_boy own swing passed %.2f (0), someone else's %.2f (1)", v[0], v[1]));
                    helper.method_46226(v[0] < 0.05f, "the hooked dummy's own swing along the line was passed back onto it: " + v[0]);
                    helper.method_46226(v[1] >= 0.9f, "a blow by someone else on the line was not passed down: " + v[1]);

                    StandGameTests.noErrors(helper, "behav beach_boy own swing");
                })
                .method_36075();
    }

    /**
     * A player taken into the mirror world is defenceless: a 2-damage blow must go through their
     * held guard for 2.6.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r9_man_in_the_mirror_defenceless", method_35932 = 200)
    public void manInTheMirrorDefenceless(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_3222 second = StandGameTests.player(helper, 1.5, 4.0, 180.0f, 10.0f);
        StandRuntime runtime = StandGameTests.give(player, "man_in_the_mirror");
        StandRuntime secondRuntime = StandGameTests.give(second, "star_platinum");

        float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(10, () -> {
                    helper.method_46226(ManInTheMirror.inMirror(runtime, second),
                            "Into the Mirror did not take the other player into the mirror world");

                    // The prisoner holds guard, and a blow should still go through.
                    second.method_6033(second.method_6063());
                    Status.reset(second);
                    secondRuntime.guarding = true;
                    // A guardStart 40 ticks back means 2 s of guard already held.
                    secondRuntime.guardStart = StandManager.now() - 40;
                    hp[0] = second.method_6032();
                    Hit blow = Hit.of(player, second, 2).flags(129);
                    // The origin is set to the user's position, in front of the second player, who
                    // faces the user.
                    blow.origin = player.method_19538();
                    Combat.hit(blow);
                    float took = hp[0] - second.method_6032();
                    StandGameTests.report(String.format("BEHAV man_in_the_mirror 2-dmg blow on a guarding prisoner dealt %.2f (2.6)", took));
                    // 2 × 1.3 = 2.6: the blow must pass the guard and gain 30%, in a band of 2.4
                    // to 2.8.
                    helper.method_46226(took >= 2.4f && took <= 2.8f,
                            "a 2-dmg blow on a guarding prisoner should go through for 2.6, dealt " + took + " (guarding="
                                    + secondRuntime.guarding + ")");

                    StandGameTests.noErrors(helper, "behav man_in_the_mirror defenceless");
                })
                .method_36075();
    }

    /**
     * Lurch, pressed for a single tick, must grab a dummy 1.3 blocks ahead for about 1.5 and stun
     * it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r9_notorious_big_lurch_grab", method_35932 = 200)
    public void notoriousBigLurchGrab(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 0.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 2.8);
        StandRuntime runtime = StandGameTests.give(player, "notorious_big");

        boolean[] stunned = new boolean[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    dummy.method_6033(dummy.method_6063());
                    StandGameTests.key(player, Key.MOBILITY, true);
                })
                .method_36077(1, () -> StandGameTests.key(player, Key.MOBILITY, false))
                .method_36084(8, () -> {
                    // Latched on any of 8 ticks, because the stun may end before the final check.
                    if (Status.of(dummy).stunned(StandManager.now())) stunned[0] = true;
                })
                .method_36085(() -> {
                    StandGameTests.report(String.format("BEHAV notorious_big lurch grab dealt %.2f (1.5) stunned=%s, user at %s, dummy at %s",
                            lost(dummy), stunned[0], fmt(helper, player.method_19538()), fmt(helper, dummy.method_19538())));
                    helper.method_46226(lost(dummy) >= 1.3f,
                            "Lurch did not grab the dummy right in front: dealt " + lost(dummy) + ", user at "
                                    + fmt(helper, player.method_19538()) + ", dummy at " + fmt(helper, dummy.method_19538()));
                    helper.method_46226(stunned[0], "the lurch grab did not stun the dummy");

                    StandGameTests.noErrors(helper, "behav notorious_big lurch");
                })
                .method_36075();
    }

    /**
     * Fix in Place must fix a player 3 blocks away who is holding guard.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r9b_kraft_work_touch_through_guard", method_35932 = 200)
    public void kraftWorkTouchThroughGuard(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_3222 second = StandGameTests.player(helper, 1.5, 4.5, 180.0f, 10.0f);
        StandRuntime runtime = StandGameTests.give(player, "kraft_work");
        StandRuntime secondRuntime = StandGameTests.give(second, "star_platinum");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // The other player has been holding guard for 2 s.
                    secondRuntime.guarding = true;
                    secondRuntime.guardStart = StandManager.now() - 40;
                    // A lastGuardEnd 200 ticks back, 10 s, and a guardStart 40 back make a guard
                    // held for 2 s after a long break.
                    secondRuntime.lastGuardEnd = StandManager.now() - 200;
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(8, () -> {
                    boolean fixed = KraftWork.isFixed(runtime, second);
                    StandGameTests.report("BEHAV kraft_work touch on a guarding player fixed=" + fixed);
                    helper.method_46226(fixed,
                            "Fix in Place did not fix a player holding guard 3 blocks away (guarding=" + secondRuntime.guarding
                                    + ", dist " + player.method_5739(second) + ")");

                    StandGameTests.noErrors(helper, "behav kraft_work touch through guard");
                })
                .method_36075();
    }

    /**
     * A 2-damage blow on a sleeper must deal 2 × 1.5 = 3. The awake blow is recorded for the
     * message.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r9b_scr_struck_in_sleep", method_35932 = 200)
    public void scrStruckInSleep(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "silver_chariot_requiem");

        float[] v = new float[2]; // blow while awake / blow while asleep

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    Combat.hit(Hit.of(player, dummy, 2).flags(129));
                    v[0] = lost(dummy);
                    dummy.method_6033(dummy.method_6063());
                    Status.reset(dummy);
                    // Sleep is set for 40 ticks and checked 2 ticks later, well inside that
                    // window.
                    SilverChariotRequiem.sleepForTest(runtime, dummy, 40);
                })
                .method_36077(2, () -> {
                    // The sleep flag is read before the blow, in case the blow wakes the dummy.
                    boolean asleep = SilverChariotRequiem.asleep(runtime, dummy);
                    Combat.hit(Hit.of(player, dummy, 2).flags(129));
                    v[1] = lost(dummy);
                    StandGameTests.report(String.format("BEHAV silver_chariot_requiem 2-dmg blow awake %.2f, asleep %.2f (3.0), was asleep=%s",
                            v[0], v[1], asleep));
                    helper.method_46226(asleep, "the dummy never fell asleep");
                    helper.method_46226(v[1] >= 2.9f && v[1] <= 3.1f,
                            "a 2-dmg blow on a sleeper should deal 3, dealt " + v[1] + " (awake: " + v[0] + ")");

                    StandGameTests.noErrors(helper, "behav scr sleep strike");
                })
                .method_36075();
    }

    /**
     * With the junior off hunting to the side, LMB must chop the dummy right in front of the user
     * for 0.9 or more.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r9b_baby_face_chop_from_you", method_35932 = 200)
    public void babyFaceChopFromYou(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 near = StandGameTests.dummy(helper, 1.5, 3.5);
        class_1576 far = StandGameTests.dummy(helper, 6.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "baby_face");

        float[] v = new float[2];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // Send the junior off to the side.
                    player.method_36456(-45);
                    player.method_5847(-45);
                    player.method_36457(10);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(4, () -> {
                    helper.method_46226(BabyFace.hunting(runtime), "Go, Junior! did not send the junior hunting");

                    // Face the near dummy and chop.
                    player.method_36456(0);
                    player.method_5847(0);
                    player.method_36457(15);
                    near.method_6033(near.method_6063());
                    v[1] = far.method_6032();
                    StandGameTests.key(player, Key.JAB, true);
                })
                .method_36077(1, () -> StandGameTests.key(player, Key.JAB, false))
                .method_36077(6, () -> {
                    // Read 7 ticks after the JAB press.
                    v[0] = lost(near);
                    StandGameTests.report(String.format("BEHAV baby_face chop while hunting: near dummy took %.2f, junior at %s",
                            v[0], fmt(helper, BabyFace.juniorBody(runtime) == null
                                    ? player.method_19538() : BabyFace.juniorBody(runtime).method_19538())));
                    helper.method_46226(v[0] >= 0.9f,
                            "LMB while the junior hunts should chop the dummy in front of you, it took " + v[0]);

                    StandGameTests.noErrors(helper, "behav baby_face chop from you");
                })
                .method_36075();
    }

    /**
     * A stun on the user 4 ticks after the HEAVY press, lasting 10 ticks, must not stop the
     * Through-Punch from dealing about 3.5, asserted at 3.2.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r11_king_crimson_punch_through_stun", method_35932 = 200)
    public void kingCrimsonPunchThroughStun(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "king_crimson");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    dummy.method_6033(dummy.method_6063());
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(1, () -> StandGameTests.key(player, Key.HEAVY, false))
                // Stun the user during the windup.
                .method_36077(3, () -> Status.of(player).stun(StandManager.now(), 10))
                .method_36077(10, () -> {
                    StandGameTests.report(String.format("BEHAV king_crimson through-punch with the user stunned mid-windup dealt %.2f (3.5)", lost(dummy)));
                    helper.method_46226(lost(dummy) >= 3.2f,
                            "a stun during the windup stopped the Through-Punch: dealt " + lost(dummy) + ", running "
                                    + (runtime.action == null ? "nothing" : runtime.action.name));

                    StandGameTests.noErrors(helper, "behav king_crimson punch through");
                })
                .method_36075();
    }

    /**
     * Rewind Scene must put the dummy it shows ON TAPE, which it must not be before the press.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r12_moody_blues_rewind_on_tape", method_35932 = 200)
    public void moodyBluesRewindOnTape(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 18.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 6.5);
        StandRuntime runtime = StandGameTests.give(player, "moody_blues");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(5)
                .method_36085(() -> StandGameTests.refill(runtime))
                .method_36076(20)
                .method_36085(() -> {
                    helper.method_46226(!MoodyBlues.onTapeNow(runtime, dummy), "the dummy is ON TAPE before anything was replayed");
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(4, () -> {
                    // Checked 6 ticks after the SPECIAL_1 press.
                    boolean tape = MoodyBlues.onTapeNow(runtime, dummy);
                    StandGameTests.report(String.format("BEHAV moody_blues rewind scene: onTape=%s tape left %.0f",
                            tape, runtime.resource));
                    helper.method_46226(tape,
                            "Rewind Scene did not put the dummy it showed ON TAPE (Tape " + runtime.resource + ", user look "
                                    + player.method_5720() + ")");

                    StandGameTests.noErrors(helper, "behav moody_blues rewind");
                })
                .method_36075();
    }

    /**
     * Rot from Mold Cloud on a dummy that drops must all be booked to SIGNATURE.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r18_green_day_mold_credited", method_35932 = 200)
    public void greenDayMoldCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        // A stone block for the dummy to stand on, removed later so it drops.
        helper.method_35946(1, 1, 5, class_2246.field_10340);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 30.0f);
        // Spawned with StandCommand at y 2.0, so it stands on the stone block rather than on the
        // floor.
        class_1576 dummy = StandCommand.spawnDummy(helper.method_35943(), helper.method_35978(new class_243(1.5, 2.0, 5.5)));
        StandRuntime runtime = StandGameTests.give(player, "green_day");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(20, () -> {
                    // The block is cleared 22 ticks after the press and catching starts at once,
                    // so the rot recorded begins with the drop.
                    helper.method_35946(1, 1, 5, class_2246.field_10124);
                    catcher.on();
                })
                .method_36077(40, () -> {
                    catcher.off();
                    int rot = 0;
                    int credited = 0;
                    for (Hit hit : catcher.hits) {
                        // Rot is counted as landed hits on the dummy carrying flag 4096; every one
                        // of them must be booked to SIGNATURE.
                        if (hit.target == dummy && hit.landed && hit.has(4096)) {
                            rot++;
                            if (hit.slot == Slot.SIGNATURE) credited++;
                        }
                    }
                    StandGameTests.report(String.format("BEHAV green_day mold=%d rot ticks %d, credited to Mold Cloud %d (%s)",
                            GreenDay.moldOn(runtime, dummy), rot, credited, catcher.slots(dummy)));
                    helper.method_46226(rot > 0, "the mold did not eat the dummy (Mold " + GreenDay.moldOn(runtime, dummy) + ")");
                    helper.method_46226(credited == rot,
                            "the rot was not all credited to Mold Cloud: " + credited + " of " + rot + " (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav green_day mold credit");
                })
                .method_36075();
    }

    /**
     * Line 'em Up! must land at least two fragments above 0.6 on the dummy, all booked to
     * ULTIMATE.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r18_sex_pistols_fragments_credited", method_35932 = 200)
    public void sexPistolsFragmentsCredited(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "sex_pistols");

        HitCatch catcher = new HitCatch();

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    catcher.on();
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36077(65, () -> {
                    catcher.off();
                    int frags = 0;
                    int credited = 0;
                    for (Hit hit : catcher.hits) {
                        // !(damage <= 0.6f) admits the hits above 0.6 and drops chip hits.
                        if (hit.target == dummy && hit.landed && !(hit.damage <= 0.6f)) {
                            frags++;
                            if (hit.slot == Slot.ULTIMATE) credited++;
                        }
                    }
                    StandGameTests.report(String.format("BEHAV sex_pistols line 'em up dealt %.2f in %d hits, %d credited to the ultimate (%s)",
                            lost(dummy), frags, credited, catcher.slots(dummy)));
                    helper.method_46226(frags >= 2,
                            "Line 'em Up! landed " + frags + " fragments on the dummy (dealt " + lost(dummy) + ")");
                    helper.method_46226(credited == frags,
                            "Line 'em Up!'s fragments were not all credited to the ultimate: " + credited + " of " + frags
                                    + " (" + catcher.slots(dummy) + ")");

                    StandGameTests.noErrors(helper, "behav sex_pistols fragment credit");
                })
                .method_36075();
    }

    /**
     * A Relay Shot round from 7 blocks must only flinch the dummy, a stun of 3 at most, while one
     * from 3 blocks must stun in full.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r20_sex_pistols_flinch_from_range", method_35932 = 300)
    public void sexPistolsFlinchFromRange(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 0.5, 0.0f, 5.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 7.5);
        StandRuntime runtime = StandGameTests.give(player, "sex_pistols");

        HitCatch catcher = new HitCatch();

        int[] st = { -1, -1 }; // largest stun from 7 blocks / from 3 blocks

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    player.method_36457(5);
                    catcher.on();
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(65, () -> {
                    for (Hit hit : catcher.hits) {
                        // Keeps the largest stun among the landed hits above 0.6. A value still at
                        // −1 means no round hit.
                        if (hit.target == dummy && hit.landed && hit.damage > 0.6f) st[0] = Math.max(st[0], hit.stun);
                    }
                    // Clearing between phases keeps the 7-block hits out of the 3-block reading
                    // while the catcher stays on.
                    catcher.hits.clear();

                    // Again from 3 blocks.
                    place(helper, dummy, 1.5, 3.5);
                    dummy.method_6033(dummy.method_6063());
                    StandGameTests.refill(runtime);
                    // A steeper pitch aims at the nearer dummy, and a refill readies the kit for
                    // the second press, 25 ticks later.
                    player.method_36457(15);
                })
                .method_36077(25, () -> StandGameTests.key(player, Key.HEAVY, true))
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36077(65, () -> {
                    catcher.off();
                    for (Hit hit : catcher.hits) {
                        if (hit.target == dummy && hit.landed && hit.damage > 0.6f) st[1] = Math.max(st[1], hit.stun);
                    }
                    StandGameTests.report(String.format("BEHAV sex_pistols relay stun at 7 blocks %d (3 at most), at 3 blocks %d (10+)",
                            st[0], st[1]));
                    helper.method_46226(st[0] >= 0, "the Relay Shot never hit the dummy 7 blocks off (" + catcher.slots(dummy) + ")");
                    helper.method_46226(st[0] <= 3, "a round from 7 blocks stunned " + st[0] + " (should only flinch, 3 at most)");
                    helper.method_46226(st[1] > 3, "a round from 3 blocks should stun in full, stunned " + st[1]);

                    StandGameTests.noErrors(helper, "behav sex_pistols flinch");
                })
                .method_36075();
    }

    /**
     * A JAB round from 2.5 blocks must hold the user still while firing, release them afterwards,
     * and deal 1.0 × 1.3 = 1.3 point-blank.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r21_sex_pistols_point_blank", method_35932 = 200)
    public void sexPistolsPointBlank(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 0.5, 0.0f, 15.0f);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.0);
        StandRuntime runtime = StandGameTests.give(player, "sex_pistols");

        boolean[] planted = new boolean[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    place(helper, dummy, 1.5, 3.0);
                    dummy.method_6033(dummy.method_6063());
                    StandGameTests.key(player, Key.JAB, true);
                })
                // The user should be held still while firing.
                .method_36084(4, () -> {
                    // Either a Status root or the kit's own root flag counts, sampled over the 4
                    // ticks that JAB is held.
                    if (Status.of(player).rooted(StandManager.now()) || runtime.status().kitRoot) planted[0] = true;
                })
                .method_36085(() -> StandGameTests.key(player, Key.JAB, false))
                .method_36077(12, () -> {
                    float dmg = lost(dummy);
                    StandGameTests.report(String.format("BEHAV sex_pistols point-blank round dealt %.2f (1.0 x 1.3), planted=%s, held after=%s",
                            dmg, planted[0], runtime.status().kitRoot));
                    helper.method_46226(planted[0], "firing did not hold Mista still");
                    // kitRoot must be off 12 ticks after release.
                    helper.method_46226(!runtime.status().kitRoot, "Mista is still held in place after the shot");
                    // The band of 1.2 to 1.4 pins the 1.3 figure.
                    helper.method_46226(dmg >= 1.2f && dmg <= 1.4f,
                            "a round from 2.5 blocks should deal 1.3 point-blank, dealt " + dmg);

                    StandGameTests.noErrors(helper, "behav sex_pistols point blank");
                })
                .method_36075();
    }

    /**
     * A finished Lunch Break must stamp its slot's effect mark at or after the tick it was
     * pressed.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g6_r24_sex_pistols_lunch_counted", method_35932 = 200)
    public void sexPistolsLunchCounted(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0.0f, 10.0f);
        StandRuntime runtime = StandGameTests.give(player, "sex_pistols");

        int[] at = new int[1]; // the tick Lunch Break was pressed

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    at[0] = StandManager.now();
                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(30, () -> {
                    // The SPECIAL_2 effect mark, read 32 ticks after the press.
                    int mark = runtime.slotEffectAt[Slot.SPECIAL_2.ordinal()];
                    StandGameTests.report(String.format("BEHAV sex_pistols lunch break effect mark %d (pressed at %d)", mark, at[0]));
                    helper.method_46226(mark >= at[0],
                            "a finished Lunch Break did not count as taking effect (mark " + mark + ", pressed " + at[0] + ")");

                    StandGameTests.noErrors(helper, "behav sex_pistols lunch counted");
                })
                .method_36075();
    }
}
