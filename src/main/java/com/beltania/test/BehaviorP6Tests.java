/*
 * Runs scripted game tests for the Part 6 stand kits. Each test lays a floor, places a player and
 * usually a training dummy at fixed relative spots, and gives the player a kit by id. It then
 * drives a sequence of timed key taps, direct Combat.hit calls and hand-set runtime fields, and
 * finally asserts on health, meter, cooldowns or kit state. Steps in a sequence run in order, each
 * after the tick delay passed with it, so every delay counts from the step before.
 * StandManager.ERRORS is cleared near the start of each test and checked through noErrors in its
 * last step, and the measured numbers go to StandGameTests.report beside the expected ones.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.kits.part6.BohemianRhapsody;
import com.beltania.kits.part6.CMoon;
import com.beltania.kits.part6.JailHouseLock;
import com.beltania.kits.part6.MarilynManson;
import com.beltania.kits.part6.PlanetWaves;
import com.beltania.kits.part6.SkyHigh;
import com.beltania.kits.part6.SpeedKing;
import com.beltania.kits.part6.Survivor;
import com.beltania.kits.part6.WeatherReport;
import com.beltania.npc.NpcSpec;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/**
 * Behavior game tests for the Part 6 kits.
 */
public class BehaviorP6Tests implements FabricGameTest {

    /**
     * Puts the entity back at its maximum health and resets its Status, then returns that health
     * so the caller can use it as the baseline for a later damage reading. The reset comes before
     * the read, so the baseline is taken only once any earlier status has been cleared.
     */
    private static float freshHp(class_1309 d) {
        d.method_6033(d.method_6063());
        Status.reset(d);
        return d.method_6032();
    }

    /** Presses a key after the given delay and releases it two ticks later. */
    private static class_4693 tap(class_4693 seq, class_3222 p, Key k, int after) {
        // Both steps go onto the caller's sequence, so the release fires two ticks after the press
        // and anything appended after tap waits from the release. With after = 6, one tap spans 8
        // ticks: 6 of waiting, then 2 held.
        return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
                .method_36077(2, () -> StandGameTests.key(p, k, false));
    }

    /** Turns the player's eyes toward a point. */
    private static void lookAt(class_3222 p, class_243 at) {
        // The vector runs from the player's eye position to the target, and both angles below are
        // derived from it in degrees.
        class_243 to = at.method_1020(p.method_33571());
        // Yaw is atan2(-x, z). A target straight along +z gives 0, one along -z gives 180, and one
        // along +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
        // Pitch is minus the elevation angle over the horizontal distance. A point above the eyes
        // therefore gives a negative pitch and one below gives a positive pitch; a target one
        // block up and one block ahead gives -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(to.field_1351,
                Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350)));
        // The same yaw goes to both yaw setters so that neither facing is left pointing elsewhere
        // when the next key press reads it.
        p.method_36456(yaw);
        p.method_5847(yaw);
        p.method_36457(pitch);
    }

    /** Under World's Relive puts the dummy back on its old spot and replays the remembered blow. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_under_world_relive_replays", method_35932 = 300)
    public void underWorldReliveReplaysTheBlow(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4);
        StandRuntime rt = StandGameTests.give(p, "under_world");
        // Holds the dummy's baseline health, which is written inside one lambda and read in a
        // later one. A one-element array is used because captured locals must be effectively
        // final.
        float[] hp = new float[1];
        // Spot A is recorded after the 10-tick idle, once the dummy has settled, and it is the
        // position Relive must bring the dummy back to.
        class_243[] spotA = new class_243[1];
        // Cleared here so that the final noErrors check sees only errors logged during this test.
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            spotA[0] = d.method_19538();
        });
        // the ground remembers the jab,
        tap(seq, p, Key.JAB, 0);
        seq.method_36077(30, () -> {
            // Runs 30 ticks after the jab's release. A kit extra of at least 1 is read as the
            // ground holding at least one remembered blow.
            h.method_46226(rt.kit.extra(rt) >= 1,
                    "the ground remembered nothing of the jab");
            // carry the dummy away from spot A,
            class_243 b = h.method_35978(new class_243(1.5, 1, 7));
            d.method_5859(b.field_1352, b.field_1351, b.field_1350);
        }).method_36077(20, () -> {
            // Meter, every cooldown entry and recovery are reset by hand so Relive is not held
            // back by what the jab spent. Stamina is left as it is here, unlike in readyAgain.
            rt.resource = rt.kit.resourceMax;
            java.util.Arrays.fill(rt.cooldownUntil, 0);
            rt.recoveryUntil = 0;
            // Aims one block above the dummy's feet at its new spot.
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            // The baseline is taken just before the Relive tap, so the later difference covers
            // only what Relive deals.
            hp[0] = freshHp(d);
        });
        // and live it again.
        tap(seq, p, Key.SPECIAL_1, 0);
        seq.method_36077(28, () -> {
            // The expected total is 5.5: 0.5 from Relive itself plus the replayed 5. The 4.2 floor
            // fails if only the 0.5 lands.
            float dmg = hp[0] - d.method_6032();
            // Distance from where the dummy stands now to spot A. The pass limit of 1.6 blocks is
            // about half the 3-block move made earlier.
            double fromA = d.method_19538().method_1022(spotA[0]);
            StandGameTests.report(String.format(
                    "P6 under_world relive: back on A %.2f blocks off, took %.2f (0.5 + replayed 5)",
                    fromA, dmg));
            StandGameTests.noErrors(h, "under_world relive");
            h.method_46226(fromA < 1.6, "Relive did not put the dummy back on its old spot ("
                    + fromA + " blocks off)");
            h.method_46226(dmg >= 4.2f,
                    "the remembered blow was not lived again: Relive dealt "
                            + dmg + ", not about 5.5");
        }).method_36075();
    }

    /** Jail House Lock jails the dummy, then Roll Call's blow lands in the dark. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_jail_house_lock_lights_out", method_35932 = 300)
    public void jailHouseLockLightsOut(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "jail_house_lock");
        // Two unrelated readings share this array: hp[0] is the dummy's baseline health and hp[1]
        // is the Custody meter before Jail House Lock.
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            hp[1] = rt.resource; // Custody before the throw,
        });
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(14, () -> {
            // An extra of exactly 1 is read as one jailed target, 14 ticks after the signature's
            // release.
            h.method_46226(rt.kit.extra(rt) == 1, "Jail House Lock did not jail the dummy in front");
            // The limit of 21 gives one point of slack over the 20-point cost named in the
            // message.
            h.method_46226(hp[1] - rt.resource <= 21, "Jail House Lock cost more than 20 Custody ("
                    + hp[1] + " -> " + rt.resource + ")");
            // Recovery and meter are reset before Roll Call so the SPECIAL_2 tap is not held back
            // by the signature's recovery or by the Custody it spent.
            rt.recoveryUntil = 0;
            rt.resource = rt.kit.resourceMax;
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.SPECIAL_2, 0);
        seq.method_36077(16, () -> {
            // The expected blow is 3, and the 2.4 floor is 80 percent of it.
            float dmg = hp[0] - d.method_6032();
            StandGameTests.report(String.format(
                    "P6 jail_house_lock roll call blow=%.2f (3)", dmg));
            StandGameTests.noErrors(h, "jail_house_lock lights out");
            h.method_46226(dmg >= 2.4f,
                    "Roll Call's blow in the dark dealt " + dmg + ", not about 3 (round 6)");
        }).method_36075();
    }

    /** Highway to Hell: a blow taken fills the Despair meter. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_highway_to_hell_despair", method_35932 = 300)
    public void highwayToHellDespairFromBlows(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "highway_to_hell");
        StandManager.ERRORS.clear();
        // No key is pressed in this test. After a 65-tick idle, Despair is set to 0 and a
        // 4-damage, 2-stun blow from the dummy on the user goes straight through Combat.hit.
        h.method_36041().method_36076(65).method_36085(() -> {
            rt.resource = 0;
            Hit hit = Hit.of(d, p, 4).stun(2);
            // The origin is set to the dummy's position so the blow comes from where the dummy
            // stands.
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(2, () -> {
            StandGameTests.report(String.format(
                    "P6 highway_to_hell despair after a 4-dmg blow: %.1f (10)", rt.resource));
            StandGameTests.noErrors(h, "highway_to_hell despair");
            // The 8 to 13 band sits around the expected 10, which is 2.5 Despair per point of the
            // 4 damage, with a little more room above than below.
            h.method_46226(rt.resource >= 8 && rt.resource <= 13,
                    "a 4-damage blow gave " + rt.resource + " Despair, not about 10");
        }).method_36075();
    }

    /** Burning Down the House: Pure Oxygen spends its Ghosts and the room hurts. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_burning_down_the_house_oxygen", method_35932 = 300)
    public void burningDownTheHouseOxygen(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 25f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "burning_down_the_house");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538());
            hp[0] = freshHp(d);
            // hp[0] is the dummy's baseline health and hp[1] the Ghost meter; both are taken in
            // the same step, right before the ultimate tap.
            hp[1] = rt.resource; // Ghosts before the room,
        });
        tap(seq, p, Key.ULTIMATE, 0);
        seq.method_36077(16,
                () -> h.method_46226(hp[1] - rt.resource >= 59, "Pure Oxygen did not spend 60 Ghosts once it sealed"))
                .method_36077(50, () -> {
                    // Damage is read 66 ticks after the release. The expected 3.0 is the sum of
                    // growing ticks 0.4, 0.5, 0.6, 0.7 and 0.8. The 2.0 floor still passes if the
                    // last 0.8 tick has not landed, since 3.0 - 0.8 = 2.2.
                    float dmg = hp[0] - d.method_6032();
                    StandGameTests.report(String.format(
                            "P6 burning_down_the_house oxygen 2.6 s in the room: %.2f (0.4+0.5+0.6+0.7+0.8 = 3.0)", dmg));
                    StandGameTests.noErrors(h, "burning_down_the_house oxygen");
                    h.method_46226(dmg >= 2.0f, "the oxygen room dealt only " + dmg + " in its first 2.5 s (about 3 expected)");
                }).method_36075();
    }

    /** Foo Fighters: Full Auto starts on 50 Water. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_foo_fighters_full_auto", method_35932 = 300)
    public void fooFightersFullAutoAtFifty(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "foo_fighters");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // The meter is set to exactly 50 after the refill, so Full Auto starts from 50 rather
            // than from a full meter.
            rt.resource = 50f;
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.ULTIMATE, 0);
        // Three ticks after the release the meter must be under 5, showing that nearly all of the
        // 50 was taken at once.
        seq.method_36077(3,
                () -> h.method_46226(rt.resource < 5,
                        "Full Auto did not start on 50 Water (" + rt.resource + " left)"))
                .method_36077(48, () -> {
                    // Damage is read 48 ticks after the meter check. Up to 8 can land and the
                    // floor is 2.5, so a large share of the bullets may miss and the test still
                    // passes.
                    float dmg = hp[0] - d.method_6032();
                    StandGameTests.report(String.format("P6 foo_fighters full auto dealt %.2f (up to 8)", dmg));
                    StandGameTests.noErrors(h, "foo_fighters full auto");
                    h.method_46226(dmg >= 2.5f, "Full Auto dealt only " + dmg);
                })
                .method_36075();
    }

    /** Burning Down the House: walking into the Ghost Chair trips and roots the runner. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4b_burning_down_the_house_chair_trips", method_35932 = 300)
    public void burningDownTheHouseChairTrips(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 30f);
        // The dummy starts at (6.5, 6.5), away from the chair spot, and is only moved onto the
        // chair after the chair is set.
        class_1576 d = StandGameTests.dummy(h, 6.5, 6.5);
        StandRuntime rt = StandGameTests.give(p, "burning_down_the_house");
        // The chair spot in absolute coordinates. The player aims at it before setting the chair,
        // and the dummy is later moved onto it.
        class_243 spot = h.method_35978(new class_243(1.5, 1, 4.5));
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, spot);
            hp[1] = rt.resource; // meter before the set,
        });
        tap(seq, p, Key.SPECIAL_2, 0);
        seq.method_36077(16, () -> {
            // At least 9 meter spent since the step before the tap is taken as proof that the
            // chair was placed.
            h.method_46226(hp[1] - rt.resource >= 9, "Ghost Chair was not set (no Ghosts spent)");
            // The baseline is read just before the move, so only the trip's damage counts.
            hp[0] = freshHp(d);
            // walk the runner onto the chair,
            d.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
        }).method_36077(4, () -> {
            float dmg = hp[0] - d.method_6032();
            // Four ticks after the move, the root is checked against the current tick from
            // StandManager.now().
            boolean rooted = Status.of(d).rooted(StandManager.now());
            StandGameTests.report(String.format(
                    "P6 burning_down_the_house chair trip: dmg %.2f (1.5), rooted=%s", dmg, rooted));
            StandGameTests.noErrors(h, "burning_down_the_house chair");
            // The 1.2 floor is 80 percent of the expected 1.5; the trip must both damage and root
            // to pass.
            h.method_46226(dmg >= 1.2f, "walking into the ghost chair dealt " + dmg + ", not 1.5");
            h.method_46226(rooted, "walking into the ghost chair did not root the dummy");
        }).method_36075();
    }

    /** Weather Report: Heavy Weather raises SNAIL on a dummy facing the rainbow. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4b_weather_report_heavy_weather_snail", method_35932 = 300)
    public void weatherReportHeavyWeatherSnail(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 3.5, 3.5, 0f, 0f);
        // The dummy stands 3.5 blocks ahead of the player, who is centred on the floor at (3.5,
        // 3.5) with pitch 0.
        class_1576 d = StandGameTests.dummy(h, 3.5, 7);
        d.method_5977(true);
        StandRuntime rt = StandGameTests.give(p, "weather_report");
        float[] lvl = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // aim the dummy's face straight at the rainbow
            class_243 to = p.method_19538().method_1031(0, 7, 0).method_1020(d.method_33571());
            float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
            float pitch = (float) -Math.toDegrees(Math.atan2(to.field_1351,
                    Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350)));
            d.method_36456(yaw);
            d.method_5847(yaw);
            // The dummy gets one more yaw setter than lookAt uses, and all three receive the same
            // angle.
            d.method_5636(yaw);
            d.method_36457(pitch);
        });
        tap(seq, p, Key.ULTIMATE, 0);
        seq.method_36077(85, () -> {
            // Sampled 85 ticks after the ultimate's release. SNAIL is a percentage here, and it
            // must reach at least 35 to pass.
            lvl[0] = WeatherReport.snail(rt, d);
            StandGameTests.report(String.format("P6 weather_report snail after ~3 s facing the rainbow: %.0f%%", lvl[0]));
            StandGameTests.noErrors(h, "weather_report heavy weather");
            h.method_46226(lvl[0] >= 35, "a dummy facing the rainbow in Heavy Weather only reached SNAIL "
                    + lvl[0] + "%");
        }).method_36075();
    }

    /** Planet Waves: Meteor Shower spends its Pull and all its meteors come down. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4b_planet_waves_meteor_shower", method_35932 = 300)
    public void planetWavesMeteorShower(class_4516 h) {
        StandGameTests.floor(h);
        // The player stands in the corner at (0.5, 0.5) and the dummy at (5.5, 6.5), so the aim
        // runs diagonally across the floor.
        class_3222 p = StandGameTests.player(h, 0.5, 0.5, 0f, 20f);
        class_1576 d = StandGameTests.dummy(h, 5.5, 6.5);
        StandRuntime rt = StandGameTests.give(p, "planet_waves");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538());
            hp[0] = freshHp(d);
            hp[1] = rt.resource; // Pull before the shower,
        });
        tap(seq, p, Key.ULTIMATE, 0);
        seq.method_36077(4,
                () -> {
                    // Read 4 ticks after the release, while the shower is still expected to be
                    // running. Pull spent must be at least 59 of the 60.
                    h.method_46226(PlanetWaves.showerOn(rt), "Meteor Shower did not start");
                    h.method_46226(hp[1] - rt.resource >= 59,
                            "Meteor Shower did not spend 60 Pull");
                }).method_36077(56, () -> {
                    float dmg = hp[0] - d.method_6032();
                    // Landing spots are random, so the damage is only reported, together with the
                    // number of meteors still to fall.
                    StandGameTests.report(String.format(
                            "P6 planet_waves shower came down: left=%d, dummy took %.2f (random landing spots)",
                            PlanetWaves.showerLeft(rt), dmg));
                    StandGameTests.noErrors(h, "planet_waves meteor shower");
                    // landing spots are random, so only the shower's end is asserted
                    h.method_46226(!PlanetWaves.showerOn(rt), "the shower's 8 meteors did not all come down");
                })
                .method_36075();
    }

    /**
     * Damage since a baseline is the baseline health minus the current health. Healing in between
     * would lower it, and 0 means nothing landed.
     */
    private static float dealt(class_1309 d, float hp) {
        return hp - d.method_6032();
    }

    /**
     * Puts the runtime back in a ready state between the phases of one test. It fills the meter to
     * resourceMax, zeroes every cooldown entry, clears recovery and sets stamina to maxStamina.
     * The next tap is then not held back by what the earlier phase spent.
     */
    private static void readyAgain(StandRuntime rt) {
        rt.resource = rt.kit.resourceMax;
        java.util.Arrays.fill(rt.cooldownUntil, 0);
        rt.recoveryUntil = 0;
        rt.stamina = rt.maxStamina();
    }

    /** Jail House Lock: the third baton blow on the jailed dummy forces THE BLOW in as a memory. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4_jail_house_lock_string_blow", method_35932 = 300)
    public void jailHouseLockStringTakesAMemory(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        // At 3.6 the dummy is close to the player, well within jab range for the baton blows.
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.6);
        StandRuntime rt = StandGameTests.give(p, "jail_house_lock");
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(12, () -> {
            // Twelve ticks after the signature's release, an extra of exactly 1 is read as the
            // dummy being jailed.
            h.method_46226(rt.kit.extra(rt) == 1, "Jail House Lock did not jail the dummy");
            // Checked before any baton blow, so the later positive check shows that the third blow
            // forced the memory.
            h.method_46226(!JailHouseLock.remembers(rt, d, "THE BLOW"),
                    "the dummy remembers THE BLOW before any baton blow");
            // Clears the signature's recovery and cooldowns. The aim is then redone at the dummy's
            // current position.
            readyAgain(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        // two baton blows first,
        tap(seq, p, Key.JAB, 0);
        // The second jab waits 8 ticks after the first one's release. The check below runs 4 ticks
        // after the second release, and the third jab comes 4 ticks after that.
        tap(seq, p, Key.JAB, 8);
        // After two blows, THE BLOW must still be absent.
        seq.method_36077(4, () -> h.method_46226(!JailHouseLock.remembers(rt, d, "THE BLOW"),
                "a baton blow before the third forced a memory"));
        // then the third.
        tap(seq, p, Key.JAB, 4);
        seq.method_36077(8, () -> {
            // Read 8 ticks after the third jab's release.
            boolean blow = JailHouseLock.remembers(rt, d, "THE BLOW");
            StandGameTests.report("P6 jail_house_lock third baton blow forced THE BLOW: " + blow);
            StandGameTests.noErrors(h, "jail_house_lock string blow");
            h.method_46226(blow,
                    "the third baton blow on the jailed dummy did not force THE BLOW in as a memory");
        }).method_36075();
    }

    /** Speed King: a rush string on a hot spot sets it off. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4_speed_king_rush_sets_off_the_spot", method_35932 = 300)
    public void speedKingRushSetsOffTheSpot(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.4);
        StandRuntime rt = StandGameTests.give(p, "speed_king");
        // The dummy's start spot in absolute coordinates. It is used to put the dummy back after
        // Searing Palm, so the rush string hits from the same range.
        class_243 spot = h.method_35978(new class_243(1.5, 1, 3.4));
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.HEAVY, 0);
        seq.method_36077(16, () -> {
            // Sixteen ticks after the heavy's release, the dummy must carry a hot spot.
            h.method_46226(SpeedKing.hasHotSpot(rt, d), "Searing Palm left no HOT SPOT on the dummy");
            // put the dummy back on its spot and stop it
            d.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
            d.method_18799(class_243.field_1353);
            readyAgain(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            // The baseline is taken after the move and the reset, so only the rush string's damage
            // counts.
            hp[0] = freshHp(d);
        });
        // Three jabs form the rush string. The second and third each wait 8 ticks after the
        // previous release.
        tap(seq, p, Key.JAB, 0);
        tap(seq, p, Key.JAB, 8);
        tap(seq, p, Key.JAB, 8);
        seq.method_36077(10, () -> {
            // The spot counts as spent when the dummy no longer has it, read 10 ticks after the
            // third jab's release.
            boolean spent = !SpeedKing.hasHotSpot(rt, d);
            StandGameTests.report(String.format(
                    "P6 speed_king rush on a hot spot dealt %.2f (1.6 + 1.7 + 2.2 + 2 = 7.5), spot spent=%s",
                    dealt(d, hp[0]), spent));
            StandGameTests.noErrors(h, "speed_king rush sets off the spot");
            h.method_46226(spent, "the third rush hit did not set off the hot spot");
            // The expected total is 1.6 + 1.7 + 2.2 = 5.5 from the jabs plus 2 from the burst, 7.5
            // in all. The 5.8 floor lies just above the 5.5 a string without the burst would deal,
            // so the burst is needed to pass.
            h.method_46226(dealt(d, hp[0]) >= 5.8f,
                    "a rush string on the hot spot dealt " + dealt(d, hp[0])
                            + ", not about 7.5 (5.5 without the burst)");
        }).method_36075();
    }

    /** Survivor: Live Wire hits the soaked dummy harder. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4_survivor_live_wire_on_the_wet", method_35932 = 300)
    public void survivorLiveWireOnTheWet(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "survivor");
        // A spot one block nearer the player than the dummy's start, at z 3.5 instead of 4.5. The
        // heavy is thrown at the soaked dummy from there.
        class_243 close = h.method_35978(new class_243(1.5, 1, 3.5));
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> StandGameTests.refill(rt));
        // the spill first
        tap(seq, p, Key.SPECIAL_1, 0);
        seq.method_36077(14, () -> {
            // The wet check runs 14 ticks after the spill's release, before the dummy is moved, so
            // the soak is tested at the original range.
            h.method_46226(Survivor.isWet(rt, d), "the spill did not soak the dummy");
            d.method_5859(close.field_1352, close.field_1351, close.field_1350);
            readyAgain(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            // The baseline is read after the move and the reset, just before Live Wire.
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.HEAVY, 0);
        seq.method_36077(14, () -> {
            float dmg = dealt(d, hp[0]);
            StandGameTests.report(String.format(
                    "P6 survivor live wire on the soaked dummy dealt %.2f (5.5; 4 dry)", dmg));
            StandGameTests.noErrors(h, "survivor live wire");
            // The 4.4 floor sits above the 4 a dry dummy takes, so passing needs the wet bonus;
            // 5.5 is expected.
            h.method_46226(dmg >= 4.4f, "Live Wire on the soaked dummy dealt " + dmg + ", not about 5.5");
        }).method_36075();
    }

    /** Under World: digging does not leave the user exposed. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4_under_world_dig_not_exposed", method_35932 = 200)
    public void underWorldDigNotExposed(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 20f);
        StandGameTests.dummy(h, 1.5, 6);
        StandRuntime rt = StandGameTests.give(p, "under_world");
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.SIGNATURE, 0);
        // Read 2 ticks after the release, while Dig Up is expected to still be running.
        seq.method_36077(2, () -> {
            // Digging means an action is active and it belongs to the SIGNATURE slot.
            boolean digging = rt.action != null && rt.actionSlot == Slot.SIGNATURE;
            boolean exposed = rt.kit.exposed(rt);
            StandGameTests.report("P6 under_world digging=" + digging + " exposed=" + exposed);
            h.method_46226(digging, "Dig Up did not start digging");
            h.method_46226(!exposed, "digging still leaves the user exposed");
        }).method_36077(20, () -> StandGameTests.noErrors(h, "under_world dig")).method_36075();
    }

    /**
     * C-Moon: Gravity Reversal makes the dummy fall upward and keeps it in reach.
     * The highest rise is tracked every tick.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4_c_moon_reversal_keeps_them_close", method_35932 = 300)
    public void cMoonReversalKeepsThemClose(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4);
        StandRuntime rt = StandGameTests.give(p, "c_moon");
        float[] hp = new float[1];
        // top[0] is the dummy's starting height, read when the test is set up, and top[1] is the
        // greatest rise above it seen so far.
        double[] top = {d.method_23318(), 0};
        // Runs on every tick of the test, so the rise is caught at its peak rather than at a
        // single sampled moment.
        h.method_36040(() -> top[1] = Math.max(top[1], d.method_23318() - top[0]));
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.HEAVY, 0);
        // Everything is read 40 ticks after the heavy's release, once the dummy is expected to
        // have landed.
        seq.method_36077(40, () -> {
            float dmg = dealt(d, hp[0]);
            // horizontal distance to the user
            double flat = Math.hypot(d.method_23317() - p.method_23317(), d.method_23321() - p.method_23321());
            StandGameTests.report(String.format(
                    "P6 c_moon reversal dealt %.2f, rose %.2f, landed %.2f blocks away (was about 5.5 before round 4)",
                    dmg, top[1], flat));
            StandGameTests.noErrors(h, "c_moon reversal");
            // The 3.2 floor is 80 percent of the expected 4. Damage, rise and range must all pass.
            h.method_46226(dmg >= 3.2f, "Gravity Reversal dealt " + dmg + ", not about 4");
            h.method_46226(top[1] > 0.6, "the dummy did not fall upward (rose " + top[1] + ")");
            // Landing under 4.8 blocks away in the horizontal plane counts as still within reach.
            h.method_46226(flat < 4.8,
                    "Gravity Reversal threw the dummy out of reach (" + flat + " blocks)");
        }).method_36075();
    }

    /** Bohemian Rhapsody: a character sent out of the page takes two blows to tear. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r4_bohemian_rhapsody_character_two_blows", method_35932 = 300)
    public void bohemianRhapsodyCharacterTakesTwoBlows(class_4516 h) {
        StandGameTests.floor(h);
        // The player stands at z 0.5 with pitch 5 and the dummy at z 7, 6.5 blocks ahead.
        class_3222 p = StandGameTests.player(h, 1.5, 0.5, 0f, 5f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 7);
        StandRuntime rt = StandGameTests.give(p, "bohemian_rhapsody");
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.SPECIAL_1, 0);
        seq.method_36077(8, () -> {
            // Character bodies are listed 8 ticks after the release. Exactly one must exist before
            // it takes the first 1.0 blow.
            List<class_1297> bodies = BohemianRhapsody.characterBodies(rt);
            h.method_46226(bodies.size() == 1,
                    "Out of the Page sent out " + bodies.size() + " characters, not 1");
            // Hits the one body for 1.0, with the dummy as the source of the damage.
            bodies.get(0).method_5643(d.method_48923().method_48812(d), 1.0f);
        }).method_36077(4, () -> {
            List<class_1297> bodies = BohemianRhapsody.characterBodies(rt);
            // Four ticks later the body must still be listed, showing that one blow did not tear
            // it.
            h.method_46226(bodies.size() == 1,
                    "one blow tore the character (it takes two since round 4)");
            bodies.get(0).method_5643(d.method_48923().method_48812(d), 1.0f);
        }).method_36077(2, () -> {
            // Two ticks after the second blow, the count must be 0.
            int left = BohemianRhapsody.characterBodies(rt).size();
            StandGameTests.report("P6 bohemian_rhapsody characters left after two blows: " + left);
            StandGameTests.noErrors(h, "bohemian_rhapsody two blows");
            h.method_46226(left == 0, "the second blow did not tear the character");
        }).method_36075();
    }

    /**
     * Marilyn Manson: guarding on NO GUARD loses the bet, and the collector takes
     * meter, a gold tooth and the guard move.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r5_marilyn_manson_gold_tooth", method_35932 = 300)
    public void marilynMansonGoldTooth(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        // The second player, v, stands 2.5 blocks ahead at yaw 180, facing back toward p, and is
        // the side the collector takes from.
        class_3222 v = StandGameTests.player(h, 1.5, 4, 180f, 0f);
        StandRuntime rt = StandGameTests.give(p, "marilyn_manson");
        StandRuntime vrt = StandGameTests.give(v, "star_platinum");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        // bet
        tap(seq, p, Key.SPECIAL_2, 0);
        // The handshake tap comes 2 ticks after the SPECIAL_2 release.
        tap(seq, p, Key.SIGNATURE, 2);
        seq.method_36077(14, () -> {
            h.method_46226(MarilynManson.inBet(rt, v), "the handshake did not put them in a bet");
            // The victim's meter is filled so the collector has meter to take. hp[0] and hp[1]
            // then save its health and meter just before the guard.
            vrt.resource = vrt.kit.resourceMax;
            hp[0] = v.method_6032();
            hp[1] = vrt.resource;
            // The guard key is held for 14 ticks before being released in the next step.
            StandGameTests.key(v, Key.GUARD, true);
        }).method_36077(14, () -> {
            float paid = hp[0] - v.method_6032();
            float meter = hp[1] - vrt.resource;
            StandGameTests.key(v, Key.GUARD, false);
            // The guard move counts as taken when the DEFENSIVE slot's cooldown ends after the
            // current tick.
            boolean taken = vrt.cooldownUntil[Slot.DEFENSIVE.ordinal()] > StandManager.now();
            StandGameTests.report(String.format(
                    "P6 marilyn_manson paid in meter %.1f and a tooth %.2f (25%% and 4.4), guard key taken=%s",
                    meter, paid, taken));
            StandGameTests.noErrors(h, "marilyn_manson gold tooth");
            h.method_46226(!MarilynManson.inBet(rt, v),
                    "guarding on NO GUARD did not lose the bet");
            // The floor is 20 percent of the maximum, while 25 percent is expected, which leaves
            // five points of slack.
            h.method_46226(meter >= vrt.kit.resourceMax * 0.20f,
                    "the collector took only " + meter + " meter (25% expected)");
            // Health paid must fall between 3.8 and 5.0, a band around the 4.4 gold tooth.
            h.method_46226(paid >= 3.8f && paid <= 5.0f,
                    "the gold tooth cost " + paid + " HP, not 4.4 (round 23)");
            h.method_46226(taken, "paying in meter on NO GUARD did not take their C-tap move (round 12)");
        }).method_36075();
    }

    /** Survivor: an enraged dummy's blow on the user lands softer. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r5_survivor_enraged_hit_you_softer", method_35932 = 300)
    public void survivorEnragedHitYouSofter(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "survivor");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.SPECIAL_1, 0);
        // The soak is checked first, 14 ticks after the spill, because the signal is expected to
        // enrage only a wet dummy.
        seq.method_36077(14, () -> h.method_46226(Survivor.isWet(rt, d), "the spill did not soak the dummy"));
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(14, () -> {
            h.method_46226(Survivor.isEnraged(d), "the signal did not enrage the wet dummy");
            // The user's health and Status are reset just before the blow, as freshHp does for a
            // dummy, so the user's baseline is clean.
            p.method_6033(p.method_6063());
            Status.reset(p);
            hp[0] = p.method_6032();
            Hit hit = Hit.of(d, p, 4).stun(2);
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(3, () -> {
            float took = hp[0] - p.method_6032();
            StandGameTests.report(String.format(
                    "P6 survivor took %.2f from an enraged 4-dmg blow (2.6 expected)", took));
            StandGameTests.noErrors(h, "survivor enraged softer");
            // The band of 2.2 to 3.0 sits around the expected 2.6 and excludes the unreduced 4.
            h.method_46226(took >= 2.2f && took <= 3.0f,
                    "an enraged 4-damage blow on the Survivor user took " + took
                            + ", not about 2.6");
        }).method_36075();
    }

    /** Under World: the dummy standing on a dug-up blow is held while it replays. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r9_under_world_dig_holds_them", method_35932 = 300)
    public void underWorldDigHoldsThem(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4);
        StandRuntime rt = StandGameTests.give(p, "under_world");
        float[] hp = new float[1];
        boolean[] held = new boolean[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> StandGameTests.refill(rt));
        // a recorded blow first
        tap(seq, p, Key.JAB, 0);
        seq.method_36077(24, () -> {
            h.method_46226(rt.kit.extra(rt) >= 1,
                    "the ground remembered nothing of the jab");
            // A pitch of 30 tilts the view downward, since in lookAt's convention a positive pitch
            // means below the eyes. It is set before the dig.
            p.method_36457(30f);
            readyAgain(rt);
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.SIGNATURE, 0);
        // The root is sampled 9 ticks after the signature's release, while the replay is expected
        // to hold the dummy. Damage is read 14 ticks after that.
        seq.method_36077(9, () -> held[0] = Status.of(d).rooted(StandManager.now()))
                .method_36077(14, () -> {
                    float dmg = dealt(d, hp[0]);
                    StandGameTests.report(String.format(
                            "P6 under_world dig: held=%s, replay dealt %.2f (5)",
                            held[0], dmg));
                    StandGameTests.noErrors(h, "under_world dig holds");
                    h.method_46226(held[0], "the dummy standing on the dug-up blow was not held"
                            + " in the memory (dealt " + dmg + ")");
                    // The 4.3 floor allows a little under the replayed 5.
                    h.method_46226(dmg >= 4.3f, "the replayed blow dealt " + dmg + ", not about 5");
                })
                .method_36075();
    }

    /** Jail House Lock: blows trade unevenly with the jailed dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r9_jail_house_lock_jailed_trade", method_35932 = 300)
    public void jailHouseLockJailedTrade(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.6);
        StandRuntime rt = StandGameTests.give(p, "jail_house_lock");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        // jail them
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(12, () -> {
            h.method_46226(rt.kit.extra(rt) == 1, "Jail House Lock did not jail the dummy");
            // The dummy's baseline is taken just before the player's blow.
            hp[0] = freshHp(d);
            // your blow on them,
            Hit mine = Hit.of(p, d, 4).stun(2);
            mine.origin = p.method_19538();
            Combat.hit(mine);
        })
                // then their blow on you
                .method_36077(12, () -> {
                    // The user's health is only restored now, after the first blow, so its
                    // baseline covers just the dummy's blow.
                    p.method_6033(p.method_6063());
                    Status.reset(p);
                    hp[1] = p.method_6032();
                    Hit theirs = Hit.of(d, p, 4).stun(2);
                    theirs.origin = d.method_19538();
                    Combat.hit(theirs);
                })
                .method_36077(3, () -> {
                    float dealt = dealt(d, hp[0]);
                    float took = hp[1] - p.method_6032();
                    StandGameTests.report(String.format(
                            "P6 jail_house_lock jailed trade: 4 on them landed %.2f (5.8),"
                                    + " 4 on you landed %.2f (2.8)",
                            dealt, took));
                    StandGameTests.noErrors(h, "jail_house_lock jailed trade");
                    // The 4.6 floor is above the raw 4, so the jail must raise the user's blow on
                    // the dummy.
                    h.method_46226(dealt >= 4.6f, "a 4-damage blow on the jailed dummy dealt "
                            + dealt + ", not about 5");
                    // The band of 2.4 to 3.2 around 2.8 rules out the unreduced 4, so the jailed
                    // dummy's blow must land softer.
                    h.method_46226(took >= 2.4f && took <= 3.2f, "a 4-damage blow from the"
                            + " jailed dummy took " + took + ", not about 2.8 (round 16)");
                })
                .method_36075();
    }

    /** Under World: a 6-stun jab does not stop the dig, and the replay still lands. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r9b_under_world_dig_shrugs_off_jabs", method_35932 = 300)
    public void underWorldDigShrugsOffJabs(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4);
        StandRuntime rt = StandGameTests.give(p, "under_world");
        float[] hp = new float[2];
        boolean[] digging = new boolean[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.JAB, 0);
        seq.method_36077(24, () -> {
            h.method_46226(rt.kit.extra(rt) >= 1,
                    "the ground remembered nothing of the jab");
            p.method_36457(30f);
            readyAgain(rt);
            hp[0] = freshHp(d);
            // hp[1] is the user's health before the dig, used to confirm that the jab really
            // landed.
            hp[1] = p.method_6032();
        });
        tap(seq, p, Key.SIGNATURE, 0); // the dig
        seq.method_36077(1, () -> {
            // A 1.5-damage, 6-stun jab from the dummy, one tick after the dig's release.
            Hit jab = Hit.of(d, p, 1.5f).stun(6);
            jab.origin = d.method_19538();
            Combat.hit(jab);
        }).method_36077(2, () -> digging[0] =
                rt.action != null && rt.actionSlot == Slot.SIGNATURE)
                .method_36077(20, () -> {
                    float dmg = dealt(d, hp[0]);
                    float took = hp[1] - p.method_6032();
                    StandGameTests.report(String.format(
                            "P6 under_world dig through a jab: still digging=%s, took %.2f,"
                                    + " replay dealt %.2f",
                            digging[0], took, dmg));
                    StandGameTests.noErrors(h, "under_world dig armor");
                    // Requiring more than 0.5 damage shows that the jab landed, so a dig that
                    // keeps running is not explained by a missed jab.
                    h.method_46226(took > 0.5f, "the jab during the dig did no damage (" + took + ")");
                    h.method_46226(digging[0], "a 6-stun jab stopped the dig");
                    h.method_46226(dmg >= 4.3f, "the replay after a jab mid-dig dealt " + dmg
                            + ", not about 5");
                })
                .method_36075();
    }

    /** Bohemian Rhapsody: blows trade unevenly with the cast dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r9b_bohemian_rhapsody_role_trade", method_35932 = 300)
    public void bohemianRhapsodyRoleTrade(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "bohemian_rhapsody");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(12, () -> {
            // An extra of exactly 1 is read as the page having cast one dummy, 12 ticks after the
            // signature's release.
            h.method_46226(rt.kit.extra(rt) == 1, "Casting Call's page did not cast the dummy");
            hp[0] = freshHp(d);
            // 4 on the cast dummy
            Hit mine = Hit.of(p, d, 4).stun(2);
            mine.origin = p.method_19538();
            Combat.hit(mine);
        })
                .method_36077(12, () -> {
                    // The user's baseline is reset only after the user's own blow, so it covers
                    // just the cast dummy's blow.
                    p.method_6033(p.method_6063());
                    Status.reset(p);
                    hp[1] = p.method_6032();
                    Hit theirs = Hit.of(d, p, 4).stun(2);
                    theirs.origin = d.method_19538();
                    Combat.hit(theirs);
                })
                .method_36077(3, () -> {
                    float dealt = dealt(d, hp[0]);
                    float took = hp[1] - p.method_6032();
                    StandGameTests.report(String.format(
                            "P6 bohemian_rhapsody role trade: 4 on the cast landed %.2f (4.6),"
                                    + " 4 from them %.2f (3.4)",
                            dealt, took));
                    StandGameTests.noErrors(h, "bohemian_rhapsody role trade");
                    // The 4.3 floor is above the raw 4, and the band of 3.0 to 3.7 around 3.4
                    // excludes 4, so the role must raise one side of the trade and lower the
                    // other.
                    h.method_46226(dealt >= 4.3f, "a 4-damage blow on the cast dummy dealt "
                            + dealt + ", not about 4.6");
                    h.method_46226(took >= 3.0f && took <= 3.7f, "a 4-damage blow from the"
                            + " cast dummy took " + took + ", not about 3.4");
                })
                .method_36075();
    }

    /**
     * Highway to Hell: blows that land on the user and clip the hook do not break
     * the chain; two clean blows on the hook do.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r9c_highway_to_hell_hook_crossfire", method_35932 = 300)
    public void highwayToHellHookCrossfire(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "highway_to_hell");
        class_1297[] hook = new class_1297[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(12, () -> {
            // Bit 1 of hudFlags is read as the chained flag everywhere in this test.
            h.method_46226((rt.kit.hudFlags(rt) & 1) != 0,
                    "the hook did not chain the dummy");
            // Collects SandFigureEntity instances inside the player's bounding box grown by 12
            // blocks whose owner id equals the player's id. The first one found is taken as the
            // hook.
            List<SandFigureEntity> hooks = h.method_35943().method_8390(
                    SandFigureEntity.class,
                    p.method_5829().method_1014(12.0),
                    f -> f.ownerId() == p.method_5628());
            // The emptiness check comes before get(0), so the hook is only taken once a body has
            // been found.
            h.method_46226(!hooks.isEmpty(), "no hook body riding the chain");
            hook[0] = hooks.get(0);
            // a blow on the hook together with one on the user
            hook[0].method_5643(d.method_48923().method_48812(d), 1f);
            Hit jab = Hit.of(d, p, 1f).stun(2);
            jab.origin = d.method_19538();
            Combat.hit(jab);
        })
                .method_36077(3, () -> {
                    hook[0].method_5643(d.method_48923().method_48812(d), 1f);
                    Hit jab = Hit.of(d, p, 1f).stun(2);
                    jab.origin = d.method_19538();
                    Combat.hit(jab);
                })
                .method_36077(3, () -> {
                    // After two crossfire rounds the chain must still hold. A clean blow on the
                    // hook alone follows right away.
                    h.method_46226((rt.kit.hudFlags(rt) & 1) != 0,
                            "two blows that landed on the user and clipped the hook broke the chain");
                    // now two clean blows on the hook alone
                    hook[0].method_5643(d.method_48923().method_48812(d), 1f);
                })
                .method_36077(3, () -> hook[0].method_5643(d.method_48923().method_48812(d), 1f))
                .method_36077(3, () -> {
                    // Read 3 ticks after the second clean blow; two clean blows on the hook must
                    // have broken the chain.
                    boolean chained = (rt.kit.hudFlags(rt) & 1) != 0;
                    StandGameTests.report("P6 highway_to_hell crossfire: still chained"
                            + " after two clean blows on the hook = " + chained);
                    StandGameTests.noErrors(h, "highway_to_hell crossfire");
                    h.method_46226(!chained, "two blows on the hook alone did not break the chain");
                })
                .method_36075();
    }

    /** Survivor: a 6-stun jab during the crackle does not cut the signal. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r10_survivor_signal_through_a_jab", method_35932 = 300)
    public void survivorSignalThroughAJab(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "survivor");
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.SPECIAL_1, 0);
        seq.method_36077(14, () -> {
            h.method_46226(Survivor.isWet(rt, d), "the spill did not soak the dummy");
            // readyAgain restores meter and clears the spill's cooldowns and recovery, so the
            // signal tap that follows can fire.
            readyAgain(rt);
        });
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(1, () -> {
            // A 1.5-damage, 6-stun jab one tick after the signal's release, during the crackle.
            Hit jab = Hit.of(d, p, 1.5f).stun(6);
            jab.origin = d.method_19538();
            Combat.hit(jab);
        }).method_36077(12, () -> {
            // Read 12 ticks after the jab. A dummy still enraged shows the signal went through.
            boolean raging = Survivor.isEnraged(d);
            StandGameTests.report("P6 survivor signal through a 6-stun jab: enraged=" + raging);
            StandGameTests.noErrors(h, "survivor signal armor");
            h.method_46226(raging, "a 6-stun jab during the crackle cut the signal");
        }).method_36075();
    }

    /** C-Moon: a 6-stun jab does not break the ascension. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r10_c_moon_ascends_through_a_jab", method_35932 = 300)
    public void cMoonAscendsThroughAJab(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "c_moon");
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.ULTIMATE, 0);
        // The jab comes 8 ticks after the ultimate's release, during the ascension.
        seq.method_36077(8, () -> {
            Hit jab = Hit.of(d, p, 1.5f).stun(6);
            jab.origin = d.method_19538();
            Combat.hit(jab);
        }).method_36077(30, () -> {
            // The heaven state is read 30 ticks after the jab and must still be on.
            boolean on = CMoon.heavenOn(rt);
            StandGameTests.report("P6 c_moon ascended through a 6-stun jab: heaven=" + on);
            StandGameTests.noErrors(h, "c_moon ascension armor");
            h.method_46226(on, "a 6-stun jab during the ascension broke it");
        }).method_36075();
    }

    /** Jumpin' Jack Flash: six bolts loaded, and an empty reload refills all six in 1.3 s. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r11_jumpin_jack_flash_six_bolts", method_35932 = 400)
    public void jumpinJackFlashSixBolts(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 5f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 6);
        StandRuntime rt = StandGameTests.give(p, "jumpin_jack_flash");
        // loaded[0] is the bolt count at the start and loaded[1] the count partway through the
        // reload.
        int[] loaded = new int[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            loaded[0] = rt.kit.extra(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            // The jab key is held down here rather than tapped, and it stays down until the wait
            // step below is satisfied.
            StandGameTests.key(p, Key.JAB, true);
        });
        // hold the jab until every bolt is spent
        seq.method_36079(() -> {
            // The wait step keeps rerunning this check, and throwing fails it until the bolt count
            // reaches 0. Only then is the key released.
            if (rt.kit.extra(rt) > 0) {
                throw new class_4512("bolts left: " + rt.kit.extra(rt));
            }
        }).method_36085(() -> StandGameTests.key(p, Key.JAB, false)).method_36077(10, () -> {
            // Ten ticks after the release, cooldowns and recovery are cleared so the reload press
            // is not held back.
            Arrays.fill(rt.cooldownUntil, 0);
            rt.recoveryUntil = 0;
        });
        // a press on the empty centrifuges reloads
        tap(seq, p, Key.JAB, 0);
        // The mid-reload count is read 16 ticks after the reload press's release, and the final
        // count 14 ticks after that.
        seq.method_36077(16, () -> loaded[1] = rt.kit.extra(rt)).method_36077(14, () -> {
            int after = rt.kit.extra(rt);
            StandGameTests.report(String.format("P6 jjf bolts: loaded %d, mid-reload %d, after 1.3 s %d",
                    loaded[0], loaded[1], after));
            StandGameTests.noErrors(h, "jjf six bolts");
            // The check passes only with exactly six bolts at the start, fewer than six midway,
            // and exactly six at the end.
            h.method_46226(loaded[0] == 6, "the centrifuges started with " + loaded[0] + " bolts, not 6");
            h.method_46226(loaded[1] < 6, "the reload finished in under 0.9 s (" + loaded[1] + " bolts 16 ticks in)");
            h.method_46226(after == 6, "an empty reload did not load all 6 bolts in 1.3 s (" + after + ")");
        }).method_36075();
    }

    /** Speed King: the first rush hit on a hot spot adds damage but leaves the spot. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r12_speed_king_rush_touches_the_spot", method_35932 = 300)
    public void speedKingRushTouchesTheSpot(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.4);
        StandRuntime rt = StandGameTests.give(p, "speed_king");
        class_243 spot = h.method_35978(new class_243(1.5, 1, 3.4));
        float[] hp = new float[1];
        boolean[] stays = new boolean[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.HEAVY, 0);
        seq.method_36077(16, () -> {
            h.method_46226(SpeedKing.hasHotSpot(rt, d), "Searing Palm left no HOT SPOT on the dummy");
            d.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
            d.method_18799(class_243.field_1353);
            readyAgain(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.JAB, 0);
        // Whether the spot stays is recorded 8 ticks after the jab's release, and the damage one
        // tick later.
        seq.method_36077(8, () -> stays[0] = SpeedKing.hasHotSpot(rt, d)).method_36077(1, () -> {
            float dmg = dealt(d, hp[0]);
            StandGameTests.report(String.format(
                    "P6 speed_king first rush hit on a hot spot: %.2f (1.7 + 0.8), spot stays=%s",
                    dmg, stays[0]));
            StandGameTests.noErrors(h, "speed_king spot touch");
            h.method_46226(stays[0], "the first rush hit spent the hot spot");
            // The expected 2.5 is 1.7 from the jab plus 0.8 from the spot. The 2.2 floor is above
            // the bare 1.7.
            h.method_46226(dmg >= 2.2f, "the first rush hit on the hot spot dealt " + dmg + ", not about 2.5");
        }).method_36075();
    }

    /** Sky High: the first dart does not chill, the second chills once. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r13_sky_high_second_dart_chills", method_35932 = 300)
    public void skyHighSecondDartChills(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "sky_high");
        int[] cold = new int[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.JAB, 0);
        // Cold stacks are read 6 ticks after the first dart's release. The second dart is tapped
        // straight after.
        seq.method_36077(6, () -> cold[0] = rt.kit.extra(rt));
        tap(seq, p, Key.JAB, 0);
        seq.method_36077(8, () -> {
            cold[1] = rt.kit.extra(rt);
            StandGameTests.report("P6 sky_high cold stacks after dart 1: " + cold[0] + ", after dart 2: " + cold[1]);
            StandGameTests.noErrors(h, "sky_high darts");
            // The check passes only with exactly 0 stacks after the first dart and exactly 1 after
            // the second.
            h.method_46226(cold[0] == 0, "the first dart chilled the dummy (" + cold[0] + " stacks)");
            h.method_46226(cold[1] == 1, "the second dart did not chill the dummy once (" + cold[1] + " stacks)");
        }).method_36075();
    }

    /** Diver Down: a 6-stun jab during Dive In's touch does not stop the dive. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r17_diver_down_dives_through_a_jab", method_35932 = 300)
    public void diverDownDivesThroughAJab(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.8);
        StandRuntime rt = StandGameTests.give(p, "diver_down");
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.SPECIAL_1, 0);
        // The jab comes one tick after Dive In's release, during its touch.
        seq.method_36077(1, () -> {
            Hit jab = Hit.of(d, p, 1.5f).stun(6);
            jab.origin = d.method_19538();
            Combat.hit(jab);
        }).method_36077(10, () -> {
            // Bit 2 of hudFlags is read as the user being inside the target, checked 10 ticks
            // after the jab.
            boolean inside = (rt.kit.hudFlags(rt) & 2) != 0;
            StandGameTests.report("P6 diver_down dive through a 6-stun jab: inside=" + inside);
            StandGameTests.noErrors(h, "diver_down dive armor");
            h.method_46226(inside, "a 6-stun jab during Dive In's touch stopped the dive");
        }).method_36075();
    }

    /** C-Moon: a blow from the inside-out dummy lands softer. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r18_c_moon_inside_out_hits_softer", method_35932 = 300)
    public void cMoonInsideOutHitsSofter(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 12f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4);
        StandRuntime rt = StandGameTests.give(p, "c_moon");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.SIGNATURE, 0);
        // The signature's effect is judged only through this blow, 12 ticks after the release. The
        // user's health is reset first for a clean baseline.
        seq.method_36077(12, () -> {
            p.method_6033(p.method_6063());
            Status.reset(p);
            hp[0] = p.method_6032();
            Hit theirs = Hit.of(d, p, 4).stun(2);
            theirs.origin = d.method_19538();
            Combat.hit(theirs);
        }).method_36077(3, () -> {
            float took = hp[0] - p.method_6032();
            StandGameTests.report(String.format(
                    "P6 c_moon: a 4-dmg blow from the inside-out dummy took %.2f (3.2)", took));
            StandGameTests.noErrors(h, "c_moon inside out softer");
            // The band of 2.8 to 3.6 around 3.2 excludes the unreduced 4.
            h.method_46226(took >= 2.8f && took <= 3.6f,
                    "a 4-damage blow from the inside-out dummy took " + took + ", not about 3.2");
        }).method_36075();
    }

    /**
     * Highway to Hell: a blow the chained dummy deals through a remote body does not
     * come back down the chain; its own blow does.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r20_highway_to_hell_remote_not_mirrored", method_35932 = 300)
    public void highwayToHellRemoteNotMirrored(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        // the remote body
        class_1576 remote = StandGameTests.dummy(h, 6.5, 0.5);
        StandRuntime rt = StandGameTests.give(p, "highway_to_hell");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.SIGNATURE, 0);
        // the chained dummy strikes through the remote body
        seq.method_36077(12, () -> {
            h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "the hook did not chain the dummy");
            hp[0] = freshHp(d);
            // via(remote) marks the 2-damage blow as dealt through the remote body, and its origin
            // is set to the remote's position.
            Hit far = Hit.of(d, p, 2).stun(2).via(remote);
            far.origin = remote.method_19538();
            Combat.hit(far);
        })
                .method_36077(3, () -> {
                    // hp[1] is reused here to store the damage the chained dummy took back from
                    // the remote blow, before hp[0] is reset for the second blow.
                    hp[1] = hp[0] - d.method_6032(); // what came back from the remote blow
                    // and the chained one's own blow
                    hp[0] = freshHp(d);
                    Hit own = Hit.of(d, p, 2).stun(2);
                    own.origin = d.method_19538();
                    Combat.hit(own);
                })
                .method_36077(3, () -> {
                    float ownBack = hp[0] - d.method_6032();
                    StandGameTests.report(String.format("P6 hth mirror: remote blow came back %.2f (0), own blow %.2f (1.4)", hp[1], ownBack));
                    StandGameTests.noErrors(h, "hth remote mirror");
                    // Anything under 0.1 counts as nothing coming back. The dummy's own blow must
                    // return at least 1.0 of the expected 1.4.
                    h.method_46226(hp[1] < 0.1f, "a blow from a remote body came back down the chain (" + hp[1] + ")");
                    h.method_46226(ownBack >= 1.0f, "the chained one's own blow did not come back (" + ownBack + ")");
                })
                .method_36075();
    }

    /**
     * True only while the active action is named "Scoped Shot". A null action means no scope.
     */
    private static boolean scoping(StandRuntime rt) {
        return rt.action != null && "Scoped Shot".equals(rt.action.name);
    }

    /**
     * Manhattan Transfer: Fall Back from the scope lowers the rifle, hops back and
     * neither shoves nor staggers the foe; the scoped round never fires.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r20b_manhattan_transfer_fall_back_breaks_scope", method_35932 = 300)
    public void manhattanTransferFallBackBreaksScope(class_4516 h) {
        StandGameTests.floor(h);
        // The player is at z 5 and the dummy at z 2.6, so lookAt turns the player to face -z with
        // yaw 180. A hop backward therefore raises the player's z.
        class_3222 p = StandGameTests.player(h, 1.5, 5, 180f, 0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 2.6);
        StandRuntime rt = StandGameTests.give(p, "manhattan_transfer");
        StandGameTests.clientPhysics(h, p);
        double[] at = new double[3];
        float[] hp = new float[1];
        boolean[] wasScoping = new boolean[1];
        int[] stun = new int[1];
        StandManager.ERRORS.clear();
        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
            // HEAVY is held through the slot's key to raise the scope, and it stays down until
            // Fall Back has been pressed.
            StandGameTests.key(p, Slot.HEAVY.key, true);
        }).method_36077(6, () -> {
            // scope open: Fall Back now
            wasScoping[0] = scoping(rt);
            // Both z positions are recorded at the moment of the Fall Back press, as the baselines
            // for the hop and the shove.
            at[0] = p.method_23321();
            at[1] = d.method_23321();
            StandGameTests.key(p, Slot.MOBILITY.key, true);
        })
                .method_36077(1, () -> {
                    // The dummy's remaining lock is read one tick after the press, and 0 means no
                    // stagger. Both keys are released in the same step.
                    stun[0] = Status.of(d).lockLeft(StandManager.now());
                    StandGameTests.key(p, Slot.MOBILITY.key, false);
                    StandGameTests.key(p, Slot.HEAVY.key, false);
                })
                .method_36077(14, () -> {
                    // The hop is the player's gain in z, and a positive value means moving away
                    // from the dummy. The shove is how far the dummy moved toward -z, away from
                    // the player.
                    double hop = p.method_23321() - at[0];
                    double shove = at[1] - d.method_23321();
                    float shot = hp[0] - d.method_6032();
                    StandGameTests.report(String.format("P6 mt fall back from the scope: hop %.2f (2+, ledge-shortened), foe moved %.2f (0, no downdraft since round 23), stun %d (0), shot %.2f (0), kitRoot=%s", hop, shove, stun[0], shot,
                            rt.status().kitRoot));
                    StandGameTests.noErrors(h, "mt fall back breaks scope");
                    h.method_46226(wasScoping[0], "the scope did not start");
                    // Both the scope action and the kitRoot flag must be gone, read 14 ticks after
                    // the keys were released.
                    h.method_46226(!scoping(rt) && !rt.status().kitRoot, "Fall Back did not lower the rifle");
                    // A hop of at least 1.5 blocks is enough, which leaves room for a hop cut
                    // short at the floor's edge.
                    h.method_46226(hop >= 1.5, "Fall Back from the scope did not hop back (" + hop + ")");
                    h.method_46226(shove < 0.3 && stun[0] == 0,
                            "Fall Back still shoved or staggered the foe (moved " + shove + ", stun " + stun[0] + "; no downdraft since round 23)");
                    h.method_46226(shot < 0.1f, "the scoped round still fired (" + shot + ")");
                })
                .method_36075();
    }

    /** Manhattan Transfer: a hit breaks the scope and the shot never fires. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r20b_manhattan_transfer_hit_breaks_scope", method_35932 = 300)
    public void manhattanTransferHitBreaksScope(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
        StandRuntime rt = StandGameTests.give(p, "manhattan_transfer");
        float[] hp = new float[1];
        boolean[] wasScoping = new boolean[1];
        StandManager.ERRORS.clear();
        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
            StandGameTests.key(p, Slot.HEAVY.key, true); // scope up
        }).method_36077(6, () -> {
            wasScoping[0] = scoping(rt);
            // a hit lands on the sniper while scoped
            Hit poke = Hit.of(d, p, 1).stun(2);
            poke.origin = d.method_19538();
            Combat.hit(poke);
        }).method_36077(3, () -> {
            // Three ticks later the scope must be gone. Only then is HEAVY released, at the point
            // where an unbroken scope would fire.
            h.method_46226(!scoping(rt), "a hit did not break the scope");
            StandGameTests.key(p, Slot.HEAVY.key, false);
        })
                .method_36077(10, () -> {
                    // The shot is measured 10 ticks after the release. The sniper must also be
                    // neither rooted nor busy.
                    float shot = hp[0] - d.method_6032();
                    StandGameTests.report(String.format("P6 mt hit breaks scope: scoping before=%s, shot after release %.2f (0), busy=%s, kitRoot=%s", wasScoping[0], shot, rt.busy(), rt.status().kitRoot));
                    StandGameTests.noErrors(h, "mt hit breaks scope");
                    h.method_46226(wasScoping[0], "the scope did not start");
                    h.method_46226(shot < 0.1f, "a broken scope still fired (" + shot + ")");
                    h.method_46226(!rt.status().kitRoot && !rt.busy(), "a broken scope left the sniper rooted or wound up");
                })
                .method_36075();
    }

    /** Marilyn Manson: a handshake on a melting Catch the Rainbow user still makes the bet. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r20b_marilyn_manson_bet_through_melt", method_35932 = 300)
    public void marilynMansonBetThroughMelt(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        // v faces back toward p with pitch 90, which is straight down in lookAt's convention.
        class_3222 v = StandGameTests.player(h, 1.5, 4, 180f, 90f);
        StandRuntime rt = StandGameTests.give(p, "marilyn_manson");
        StandRuntime vrt = StandGameTests.give(v, "catch_the_rainbow");
        double[] z0 = new double[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.refill(vrt);
        });
        // v starts Catch the Rainbow's signature first. Twenty-two ticks later its meter is
        // refilled and its z recorded as the baseline for the melt flow.
        tap(seq, v, Key.SIGNATURE, 0);
        seq.method_36077(22, () -> {
            StandGameTests.refill(vrt);
            z0[0] = v.method_23321();
        });
        tap(seq, p, Key.SIGNATURE, 0);
        // v's guard tap is appended after p's handshake tap, so the guard is pressed right after
        // the handshake is released.
        tap(seq, v, Key.GUARD, 0);
        seq.method_36077(8, () -> {
            // Moving more than 1 block in z is reported as melted. Only the bet is asserted.
            boolean melted = Math.abs(v.method_23321() - z0[0]) > 1.0;
            boolean bet = MarilynManson.inBet(rt, v);
            StandGameTests.report(String.format("P6 mm handshake through the melt: flowed %.2f (melted=%s), bet=%s (true)", v.method_23321() - z0[0], melted, bet));
            StandGameTests.noErrors(h, "mm bet through melt");
            h.method_46226(bet, "a handshake melted through did not make the bet");
        }).method_36075();
    }

    /** Marilyn Manson: the collector's gold tooth is not melted away. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r20b_marilyn_manson_collector_through_melt", method_35932 = 300)
    public void marilynMansonCollectorThroughMelt(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_3222 v = StandGameTests.player(h, 1.5, 4, 180f, 0f);
        StandRuntime rt = StandGameTests.give(p, "marilyn_manson");
        StandRuntime vrt = StandGameTests.give(v, "catch_the_rainbow");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> StandGameTests.refill(rt));
        tap(seq, p, Key.SIGNATURE, 0);
        seq.method_36077(20, () -> {
            h.method_46226(MarilynManson.inBet(rt, v), "the handshake did not put them in a bet");
            vrt.resource = vrt.kit.resourceMax;
            hp[0] = v.method_6032();
            // guard on NO GUARD while landing a touch
            StandGameTests.key(v, Key.GUARD, true);
            Hit touch = Hit.of(v, p, 1).stun(2);
            touch.origin = v.method_19538();
            Combat.hit(touch);
        })
                .method_36077(2, () -> StandGameTests.key(v, Key.GUARD, false))
                .method_36077(14, () -> {
                    float paid = hp[0] - v.method_6032();
                    StandGameTests.report(String.format("P6 mm collector through the melt: tooth %.2f (4.4, not 2.2)", paid));
                    StandGameTests.noErrors(h, "mm collector through melt");
                    // The 3.0 floor lies below the full 4.4 tooth and above the halved 2.2, so a
                    // tooth the melt cut in half fails.
                    h.method_46226(paid >= 3.0f, "the collector's tooth was melted away (" + paid + " HP, 4.4 expected)");
                })
                .method_36075();
    }

    /**
     * Manhattan Transfer NPC: Fall Back takes the NPC away from a dummy that keeps
     * walking at it. Each hop is scored 8 ticks after its press.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r21_manhattan_transfer_npc_falls_back_away", method_35932 = 400)
    public void manhattanTransferNpcFallsBackAway(class_4516 h) {
        // Spawns the Manhattan Transfer NPC, then a dummy that acts as the rusher. Stray entities
        // are cleared with the dummy and the NPC's live entity passed in.
        NpcSpec spec = P8Npc.spawn(h, "manhattan_transfer", 4, 3);
        class_1576 d = StandGameTests.dummy(h, 4, 7.2);
        P8Npc.clearStrays(h, d, spec.live);
        StandRuntime rt = P8Npc.rt(spec);
        int slot = Slot.MOBILITY.ordinal();
        // seen holds the last start tick seen for the MOBILITY slot, and a change marks a new Fall
        // Back press.
        int[] seen = {rt.startedAt[slot]};
        // Each open entry holds the press tick, the NPC's x and z at the press, and the unit
        // vector pointing away from the rusher.
        var open = new ArrayList<double[]>(); // now, npcX, npcZ, awayFromFoe x, z
        var gains = new ArrayList<Double>();
        StandManager.ERRORS.clear();
        h.method_36040(() -> {
            // Per-tick work is skipped once the dummy is dead or the NPC has no live entity.
            if (!d.method_5805() || spec.live == null) {
                return;
            }
            d.method_6033(d.method_6063()); // the rusher never dies
            // the rusher walks in until two blocks away,
            class_243 to = spec.live.method_19538().method_1020(d.method_19538());
            // The y component is dropped so that the rusher only moves across the floor.
            to = new class_243(to.field_1352, 0, to.field_1350);
            // While more than 2 blocks away, the rusher steps 0.2 blocks per tick toward the NPC,
            // 4 blocks per second, and keeps its height.
            if (to.method_1033() > 2.0) {
                class_243 at = d.method_19538().method_1019(to.method_1029().method_1021(0.2));
                d.method_5859(at.field_1352, d.method_23318(), at.field_1350);
            }
            int now = StandManager.now();
            // each Fall Back press opens one scored hop
            if (rt.startedAt[slot] != seen[0]) {
                seen[0] = rt.startedAt[slot];
                class_243 away = spec.live.method_19538().method_1020(d.method_19538());
                // The flat direction from the rusher to the NPC, normalised. With the NPC directly
                // toward -z of the rusher it is (0, -1).
                away = new class_243(away.field_1352, 0, away.field_1350).method_1029();
                open.add(new double[]{now, spec.live.method_23317(), spec.live.method_23321(), away.field_1352, away.field_1350});
            }
            // score each hop 8 ticks after its press
            var it = open.iterator();
            while (it.hasNext()) {
                double[] o = it.next();
                // Entries younger than 8 ticks stay open for a later tick.
                if (now - o[0] < 8) {
                    continue;
                }
                // The gain is the NPC's displacement since the press, projected on the away
                // vector. With away = (0, -1) and the NPC's z falling from 3 to 1.2, the gain is
                // 1.8.
                gains.add((spec.live.method_23317() - o[1]) * o[3] + (spec.live.method_23321() - o[2]) * o[4]);
                it.remove();
            }
        });
        h.method_36041().method_36076(200).method_36085(() -> {
            // The reason is read before the NPC is removed, so it describes the NPC as it was
            // during the test.
            String why = P8Npc.why(spec, d);
            P8Npc.remove(spec);
            StandGameTests.report("P6 mt npc fall back: hops away from the rusher " + gains + " (the first 1.5+; later ones may meet the floor's edge)");
            StandGameTests.noErrors(h, "mt npc fall back");
            // An empty list means no Fall Back was scored. Only the first hop has a distance
            // floor, of 1.0.
            h.method_46226(!gains.isEmpty(), "the Manhattan Transfer NPC never fell back" + " from a rusher (" + why + ")");
            h.method_46226(gains.get(0) >= 1.0, "the first Fall Back took the NPC only " + String.format("%.2f", gains.get(0)) + " blocks away from the rusher (" + gains + ")");
        }).method_36075();
    }

    /** Manhattan Transfer: Fall Back next to a foe goes on its full cooldown. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r23_manhattan_transfer_fall_back_cooldown", method_35932 = 300)
    public void manhattanTransferFallBackFullCooldown(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 5, 180f, 0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 2.6);
        StandRuntime rt = StandGameTests.give(p, "manhattan_transfer");
        int slot = Slot.MOBILITY.ordinal();
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
        });
        tap(seq, p, Key.MOBILITY, 0);
        seq.method_36077(2,
                () -> {
                    // Ticks left on the MOBILITY cooldown, read 2 ticks after the release.
                    int left = rt.cooldownUntil[slot] - StandManager.now();
                    StandGameTests.report("P6 mt fall back next to a foe: cooldown left " + left + " (about 127 of 130)");
                    StandGameTests.noErrors(h, "mt fall back cooldown");
                    // The window of 121 to 130 ticks is just over 6 to 6.5 seconds at 20 ticks per
                    // second, so the full cooldown must have been applied.
                    h.method_46226(left > 120 && left <= 130, "Fall Back's cooldown is not 6.5 s (" + left + " ticks left)");
                })
                .method_36075();
    }

    /**
     * Sky High: cold legs from the stream thaw while darts at the chest keep
     * chilling ARMS.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r21_sky_high_legs_thaw", method_35932 = 300)
    public void skyHighLegsThaw(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "sky_high");
        int[] cold = new int[3]; // legs after the stream, legs after the darts, ARMS after the darts
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // aim low at their feet for the stream
            lookAt(p, d.method_19538().method_1031(0, 0.3, 0));
            StandGameTests.key(p, Key.SIGNATURE, true);
        });
        // The stream is held for 26 ticks after the 10-tick idle, then released, and the leg
        // stacks are read.
        seq.method_36077(26, () -> {
            StandGameTests.key(p, Key.SIGNATURE, false);
            cold[0] = SkyHigh.legsCold(rt, d);
            // then aim at the chest for the darts
            lookAt(p, d.method_19538().method_1031(0, 1.1, 0));
        });
        // Three rounds of two taps. Each tap waits 6 ticks and releases 2 after the press, 8 ticks
        // per tap, so the six darts take 48 ticks, about 2.4 seconds.
        for (int i = 0; i < 3; i++) {
            tap(seq, p, Key.JAB, 6);
            tap(seq, p, Key.JAB, 6);
        }
        // Leg and ARMS stacks are read 4 ticks after the last dart's release.
        seq.method_36077(4, () -> {
            cold[1] = SkyHigh.legsCold(rt, d);
            cold[2] = SkyHigh.armsCold(rt, d);
        }).method_36077(50, () -> {
            // Read 50 ticks later, 2.5 seconds on.
            int legsLater = SkyHigh.legsCold(rt, d);
            StandGameTests.report(String.format(
                    "P6 sky_high legs after the stream %d (3), after ~2.4 s of darts %d with ARMS %d, 2.5 s on %d (0-1)",
                    cold[0], cold[1], cold[2], legsLater));
            StandGameTests.noErrors(h, "sky_high legs thaw");
            h.method_46226(cold[0] >= 2, "the stream at their feet did not chill their legs (" + cold[0] + ")");
            h.method_46226(cold[2] >= 1, "the darts at the chest did not chill ARMS (" + cold[2] + ")");
            // The legs must fall at least 2 below the stream reading. From 3, only 0 or 1 passes.
            h.method_46226(legsLater < cold[0] - 1,
                    "cold legs did not thaw while the darts kept chilling ARMS (" + cold[0] + " -> " + legsLater + ")");
        }).method_36075();
    }

    /** Manhattan Transfer: a rifle round's damage and the bolt cooldown after three rounds. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r23b_manhattan_transfer_rifle", method_35932 = 300)
    public void manhattanTransferRifle(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "manhattan_transfer");
        int slot = Slot.JAB.ordinal();
        float[] hp = new float[2]; // health before, one round's damage
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.JAB, 0);
        // One round's damage is read 6 ticks after the first release.
        seq.method_36077(6, () -> hp[1] = hp[0] - d.method_6032());
        // The second round is tapped straight away and the third 6 ticks after that. The cooldown
        // is read one tick after the third release.
        tap(seq, p, Key.JAB, 0);
        tap(seq, p, Key.JAB, 6);
        seq.method_36077(1, () -> {
            int left = rt.cooldownUntil[slot] - StandManager.now();
            StandGameTests.report(String.format("P6 mt rifle round %.2f (1.3), bolt cooldown after 3 rounds %d (about 53-56)", hp[1], left));
            StandGameTests.noErrors(h, "mt rifle");
            // The round must deal between 1.1 and 1.5, around 1.3. The bolt wait must be 45 to 56
            // ticks, around the 48 ticks of 2.4 seconds.
            h.method_46226(hp[1] >= 1.1f && hp[1] <= 1.5f, "a rifle round dealt " + hp[1] + ", not 1.3");
            h.method_46226(left >= 45 && left <= 56, "working the bolt took " + left + " ticks, not about 2.4 s");
        }).method_36075();
    }

    /** Foo Fighters: Full Auto spends all the Water held and fires no more than six bullets from 30. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p6_r24_foo_fighters_full_auto_spends_what_you_hold", method_35932 = 300)
    public void fooFightersFullAutoSpendsWhatYouHold(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5);
        StandRuntime rt = StandGameTests.give(p, "foo_fighters");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // The meter is set to exactly 30 after the refill, the amount the test checks Full
            // Auto spends.
            rt.resource = 30f;
            lookAt(p, d.method_19538().method_1031(0, 1, 0));
            hp[0] = freshHp(d);
        });
        tap(seq, p, Key.ULTIMATE, 0);
        seq.method_36077(3,
                () -> h.method_46226(rt.resource < 1.0f, "Full Auto did not spend the 30 Water held (" + rt.resource + " left)")).method_36077(55, () -> {
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("P6 ff full auto from 30 Water: dealt %.2f (6 bullets x 0.8, 4.8 max)", dealt));
            StandGameTests.noErrors(h, "ff full auto");
            h.method_46226(dealt >= 1.5f, "Full Auto from 30 Water dealt only " + dealt);
            // Six bullets at 0.8 deal 4.8. The 5.0 cap leaves 0.2 of slack, so a seventh bullet,
            // at 5.6 in all, fails.
            h.method_46226(dealt <= 5.0f, "Full Auto from 30 Water dealt " + dealt + ", more than 6 bullets");
        }).method_36075();
    }

}
