/*
 * Checks the G8 stand kits inside GameTest sequences. Each test lays a floor, places a player and
 * a dummy or second player, gives kits by name, and presses and releases keys in timed steps.
 * Before a blow, `freshHp` resets the target so that `dealt` measures only that blow. The helpers
 * `tap` and `StandGameTests.key(..., false)` always come in pairs, so no key stays held into a
 * later step. Each test reports its measured value, checks `StandManager.ERRORS` through
 * `noErrors`, and asserts thresholds set somewhat below the expected figures.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part6.Kiss;
import com.beltania.kits.part6.ManhattanTransfer;
import com.beltania.kits.part6.MarilynManson;
import com.beltania.kits.part6.PlanetWaves;
import com.beltania.kits.part6.SkyHigh;
import com.beltania.kits.part6.Survivor;
import com.beltania.kits.part6.WeatherReport;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Behaviour checks for the G8 group of kits: each test drives a kit through its keys
 * and measures what reaches a dummy or a second player.
 */
public class BehaviorG8Tests implements FabricGameTest {

    /** Hearts a dummy just lost, by reading it back. */
    private static float dealt(class_1576 dummy, float hpBefore) {
        // Health before minus health now, so a loss is positive; for example 20 before and 16.5
        // now gives 3.5. Healing between the two reads would make the result negative.
        return hpBefore - dummy.method_6032();
    }

    /** A dummy back at full hearts and no statuses, so the next blow is measured alone. */
    private static float freshHp(class_1576 dummy) {
        // Restores the dummy to full health and clears its statuses before the baseline is read,
        // so damage or effects left by earlier steps do not leak into the next measurement.
        dummy.method_6033(dummy.method_6063());
        Status.reset(dummy);
        return dummy.method_6032();
    }

    /** Presses a key; the release is sent by a later step. */
    private static void tap(class_4516 helper, class_3222 player, Key key) {
        // Only sends the press; every caller schedules its own `StandGameTests.key(player, key,
        // false)` a couple of ticks later.
        StandGameTests.key(player, key, true);
    }

    /**
     * Kiss: a Sticker goes on the dummy, and a second signature peels it off for the
     * merge damage.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_kiss_peel_tears_by_the_gap", method_35932 = 300)
    public void kissPeelTearsByTheGap(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 15f);
        var dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        var run = StandGameTests.give(player, "kiss");
        // A one-element array lets the lambdas of separate steps share the baseline health,
        // because a local captured by a lambda cannot be reassigned.
        float[] hp = new float[1];
        // Emptied before the sequence starts, so the final `noErrors` check sees only what this
        // run adds.
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // Sticker on the dummy.
                .method_36085(() -> {
                    // Tops up the kit's resource before the first press, so the ability is not
                    // refused for lack of it.
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                // Peel it off again.
                .method_36077(14, () -> helper.method_46226(Kiss.stickerOn(run, dummy),
                        "the sticker did not go on the dummy"))
                .method_36077(14, () -> {
                    // The baseline is taken after the sticker is confirmed and just before the
                    // second press, so the measured loss is the peel's merge damage alone.
                    hp[0] = freshHp(dummy);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(12, () -> {
                    // The dummy stands 3 blocks from the player along z (4.5 against 1.5), so 2 +
                    // 0.5 × 3 gives the 3.5 named in the report; the check accepts anything from
                    // 3.1.
                    float merge = dealt(dummy, hp[0]);
                    StandGameTests.report(
                            String.format("BEHAV kiss mergeDamage=%.2f (expect ~3.5 since round 23)", merge));
                    StandGameTests.noErrors(helper, "kiss behaviour");
                    helper.method_46226(!Kiss.stickerOn(run, dummy), "the peel did not take the sticker off");
                    // The sticker being gone and the damage landing are checked separately, so a
                    // peel that removes the sticker without tearing still fails.
                    helper.method_46226(merge >= 3.1f, "the merge tore for " + merge
                            + ", not 2 + 0.5 per block of the gap");
                })
                .method_36075();
    }

    /**
     * Limp Bizkit: a raised zombie lunges at whoever jabs its guarding owner.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_limp_bizkit_dead_weight_lunges", method_35932 = 300)
    public void limpBizkitDeadWeightLunges(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 25f);
        var attacker = StandGameTests.player(helper, 6.5, 0.5, 0f, 5f);
        var run = StandGameTests.give(player, "limp_bizkit");
        StandGameTests.give(attacker, "star_platinum");
        // Spot in front of the attacker, where the player is moved to.
        class_243 near = helper.method_35978(new class_243(6.5, 1.0, 2.5));
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(65)
                // Raise a zombie.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(2, () -> {
                    // Exactly one zombie must be raised; the player is moved only after this
                    // check, so the zombie is raised at the starting spot.
                    helper.method_46226(run.kit.extra(run) == 1,
                            "Raise the Dead raised " + run.kit.extra(run) + " zombies");
                    // Puts the player on `near`, between the attacker and where it stands, and
                    // turns it so its guard and the attacker's jab meet.
                    player.method_5859(near.field_1352, near.field_1351, near.field_1350);
                    player.method_36456(180f);
                    player.method_5847(180f);
                    player.method_36457(5f);
                })
                // The player guards...
                .method_36077(12, () -> {
                    // The attacker's health is read before the guard goes up, so any claw from the
                    // zombie counts toward `clawed`.
                    hp[0] = attacker.method_6032();
                    StandGameTests.key(player, Key.GUARD, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.GUARD, false))
                // ...then the attacker jabs, and the zombie should lunge at it.
                .method_36077(1, () -> StandGameTests.key(attacker, Key.JAB, true))
                .method_36077(2, () -> StandGameTests.key(attacker, Key.JAB, false))
                .method_36077(16, () -> {
                    // Measures the attacker, not the dummy: the loss comes from the zombie lunging
                    // back, since the player never attacks.
                    float clawed = hp[0] - attacker.method_6032();
                    StandGameTests.report(
                            String.format("BEHAV limp_bizkit deadWeightClaw=%.2f", clawed));
                    StandGameTests.noErrors(helper, "limp_bizkit behaviour");
                    helper.method_46226(clawed >= 1.0f, "the zombie did not lunge and claw the attacker at once "
                            + "(dealt " + clawed + ")");
                })
                .method_36075();
    }

    /**
     * Manhattan Transfer: the posted drone feels a moving dummy, and the Ricochet off the
     * drone hits it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_manhattan_transfer_relays_at_the_felt", method_35932 = 300)
    public void manhattanTransferRelaysAtTheFelt(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 15f);
        var dummy = StandGameTests.dummy(helper, 6.5, 2.5);
        var run = StandGameTests.give(player, "manhattan_transfer");
        class_243 a = helper.method_35978(new class_243(6.5, 1.0, 2.5));
        class_243 b = helper.method_35978(new class_243(5.5, 1.0, 2.5));
        float[] hp = new float[1];
        // Counts how often the mover step has run; it is an array for the same lambda-capture
        // reason as `hp`.
        int[] step = new int[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // Post the drone.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36084(22, () -> {
                    // Move the dummy between two spots every 5 ticks so it keeps moving.
                    if (step[0]++ % 5 == 0) {
                        // `step[0]` is already incremented here. Calls 0, 5 and 10 read 1, 6 and
                        // 11, and dividing by 5 gives 0, 1 and 2, so the mark alternates a, b, a.
                        // Each jump moves the dummy one block along x.
                        class_243 mark = (step[0] / 5) % 2 == 0 ? a : b;
                        dummy.method_24203(mark.field_1352, mark.field_1351, mark.field_1350);
                    }
                })
                .method_36085(() -> {
                    // Both drone checks run after the moving phase, so `feels` is asked while the
                    // dummy has just been moving.
                    helper.method_46226(ManhattanTransfer.dronePosted(run), "the drone was not posted");
                    helper.method_46226(ManhattanTransfer.feels(run, dummy),
                            "the drone did not feel the moving dummy");
                    // The baseline is reset right before the Ricochet is pressed, so the drone's
                    // feeling earlier leaves nothing in the measurement.
                    hp[0] = freshHp(dummy);
                    tap(helper, player, Key.SPECIAL_1);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(14, () -> {
                    float dmg = dealt(dummy, hp[0]);
                    StandGameTests.report(
                            String.format("BEHAV manhattan_transfer ricochet=%.2f (expect ~2.9 felt since round 18)", dmg));
                    StandGameTests.noErrors(helper, "manhattan_transfer behaviour");
                    // The expected figure is 2.4 + 0.5 = 2.9 on a felt dummy. The bar of 2.35
                    // still sits above 2.4 minus a margin, so it mostly confirms that the Ricochet
                    // hit at all.
                    helper.method_46226(dmg >= 2.35f, "the Ricochet off the drone dealt " + dmg
                            + ", not 2.4 + 0.5 on the felt dummy");
                })
                .method_36075();
    }

    /**
     * Marilyn Manson: a handshake puts the victim in a bet, guarding on NO GUARD loses it,
     * and with no resource left the debt is collected in flesh.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_marilyn_manson_collects_a_lost_bet", method_35932 = 300)
    public void marilynMansonCollectsALostBet(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 10f);
        var victim = StandGameTests.player(helper, 1.5, 4.0, 180f, 0f);
        var run = StandGameTests.give(player, "marilyn_manson");
        var victimRun = StandGameTests.give(victim, "star_platinum");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(65)
                // SPECIAL_2, then the signature handshake.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SPECIAL_2);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(2, () -> tap(helper, player, Key.SIGNATURE))
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(14, () -> {
                    helper.method_46226(MarilynManson.inBet(run, victim), "the handshake did not put them in a bet");
                    // Nothing left to pay with but flesh.
                    victimRun.resource = 0f;
                    // The baseline is read in the same step that zeroes the resource and raises
                    // the guard, so the whole flesh payment falls between these two reads.
                    hp[0] = victim.method_6032();
                    StandGameTests.key(victim, Key.GUARD, true);
                })
                .method_36077(14, () -> {
                    // Read while the guard is still held; the key is released only on the next
                    // line.
                    float paid = hp[0] - victim.method_6032();
                    int owed = run.kit.extra(run);
                    StandGameTests.key(victim, Key.GUARD, false);
                    StandGameTests.report(
                            String.format("BEHAV marilyn_manson fleshPaid=%.2f owed=%d", paid, owed));
                    StandGameTests.noErrors(helper, "marilyn_manson behaviour");
                    helper.method_46226(!MarilynManson.inBet(run, victim), "guarding on NO GUARD did not lose the bet");
                    // The message names 3.6, but the bar is 2.0, so a partial payment in flesh
                    // still passes.
                    helper.method_46226(paid >= 2.0f, "the collector took " + paid + " in flesh, not 3.6");
                    // `extra` on the collector's kit gives what is still owed after the flesh
                    // payment; exactly 1 is required.
                    helper.method_46226(owed == 1, "a debt paid in flesh should leave them owing 1, owes " + owed);
                })
                .method_36075();
    }

    /**
     * Planet Waves: a called meteor comes down on the dummy marked by Gravity Mark.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_planet_waves_magnet_draws_the_meteor", method_35932 = 300)
    public void planetWavesMagnetDrawsTheMeteor(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 15f);
        var dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        var run = StandGameTests.give(player, "planet_waves");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // Mark the dummy, then call the meteor onto it.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SPECIAL_2);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(20, () -> {
                    // The mark must be on before the meteor is called, because the test expects
                    // the meteor to be drawn to the marked dummy.
                    helper.method_46226(PlanetWaves.magnet(run, dummy), "Gravity Mark did not mark the dummy");
                    hp[0] = freshHp(dummy);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(50, () -> {
                    // Read 50 ticks after the call, to leave the meteor time to come down.
                    float dmg = dealt(dummy, hp[0]);
                    StandGameTests.report(
                            String.format("BEHAV planet_waves meteorOnMagnet=%.2f", dmg));
                    StandGameTests.noErrors(helper, "planet_waves behaviour");
                    // The bar of 2.4 sits below the 2.8 in the message, leaving room for small
                    // changes in damage.
                    helper.method_46226(dmg >= 2.4f, "the called meteor did not come down on the marked dummy"
                            + " (2.8 since round 16; dealt " + dmg + ")");
                })
                .method_36075();
    }

    /**
     * Sky High: three Rods at the head build CORE 3, which makes the dummy faint and
     * clears the CORE cold.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_sky_high_core_cold_faints", method_35932 = 300)
    public void skyHighCoreColdFaints(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, -4f);
        var dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        var run = StandGameTests.give(player, "sky_high");
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // Hold the signature long enough for three Rods.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(14, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(2, () -> {
                    // Unlike the other tests, the signature key stays down through the 14-tick
                    // step before its release; the comment above says this lets three Rods build
                    // up. CORE is then read 2 ticks after the release.
                    int core = SkyHigh.coreCold(run, dummy);
                    StandGameTests.report("BEHAV sky_high coreAfter3Rods=" + core);
                    helper.method_46226(core == 3, "three Rods at the head left CORE at " + core + ", not 3");
                })
                .method_36077(10, () -> {
                    // The faint is read as a stun still active at the current
                    // `StandManager.now()`, taken 10 ticks after CORE reached 3.
                    boolean fainted = Status.of(dummy).stunned(StandManager.now());
                    int core = SkyHigh.coreCold(run, dummy);
                    StandGameTests.report(
                            "BEHAV sky_high fainted=" + fainted + " coreAfter=" + core);
                    StandGameTests.noErrors(helper, "sky_high behaviour");
                    helper.method_46226(fainted, "CORE 3 did not make the dummy faint");
                    // Both outcomes are required: the stun, and the CORE count dropping back to 0.
                    helper.method_46226(core == 0, "the faint did not clear the CORE cold (" + core + ")");
                })
                .method_36075();
    }

    /**
     * Stone Free: the String Snare springs on the dummy put onto it, roots it, and is
     * spent doing it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_stone_free_snare_trips", method_35932 = 300)
    public void stoneFreeSnareTrips(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 25f);
        var dummy = StandGameTests.dummy(helper, 6.5, 1.5);
        var run = StandGameTests.give(player, "stone_free");
        // Where the snare lies.
        class_243 onIt = helper.method_35978(new class_243(1.5, 1.0, 5.0));
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // Lay the String Snare.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(16, () -> {
                    // One string must be out before the dummy is moved; the dummy starts at (6.5,
                    // 1.5), away from where the snare lies.
                    helper.method_46226(run.kit.extra(run) == 1,
                            "String Snare left " + run.kit.extra(run) + " strings out");
                    // The baseline is reset before the teleport, so the damage from springing the
                    // snare is the only loss measured.
                    hp[0] = freshHp(dummy);
                    // Put the dummy on the snare.
                    dummy.method_24203(onIt.field_1352, onIt.field_1351, onIt.field_1350);
                })
                .method_36077(4, () -> {
                    float dmg = dealt(dummy, hp[0]);
                    // Counts as rooted while the root's end time is still later than now.
                    boolean rooted = Status.of(dummy).rootUntil > StandManager.now();
                    StandGameTests.report(
                            String.format("BEHAV stone_free snare=%.2f rooted=%s strings=%d",
                                    dmg, rooted, run.kit.extra(run)));
                    StandGameTests.noErrors(helper, "stone_free behaviour");
                    helper.method_46226(dmg >= 1.2f, "walking into the snare dealt " + dmg);
                    helper.method_46226(rooted, "the snare did not root the dummy");
                    // The string count must fall from 1 to 0, showing that the snare was spent by
                    // springing.
                    helper.method_46226(run.kit.extra(run) == 0, "the sprung snare is still out");
                })
                .method_36075();
    }

    /**
     * Survivor: the spill soaks the dummy, the signal enrages it, and a blow on the
     * enraged dummy deals the rage share on top.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_survivor_signal_enrages_the_wet", method_35932 = 300)
    public void survivorSignalEnragesTheWet(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 15f);
        var dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        var run = StandGameTests.give(player, "survivor");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // Spill over the dummy, then the signal.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SPECIAL_1);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(14, () -> {
                    // The enraging signal is pressed only after the soak is confirmed, because the
                    // test expects the signal to enrage a wet target.
                    helper.method_46226(Survivor.isWet(run, dummy), "the spill did not soak the dummy");
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(14, () -> {
                    helper.method_46226(Survivor.isEnraged(dummy), "the signal did not enrage the wet dummy");
                    hp[0] = freshHp(dummy);
                    // A plain 2-damage blow.
                    Hit hit = Hit.of(player, dummy, 2.0f);
                    // The blow is built and sent straight through `Combat.hit` instead of by key
                    // presses, so its base is exactly 2.0 with an origin taken from the player.
                    hit.origin = player.method_19538();
                    Combat.hit(hit);
                })
                .method_36077(4, () -> {
                    float dmg = dealt(dummy, hp[0]);
                    // The `%%` prints a literal percent sign. 2 + 35% of 2 gives 2.7, and the
                    // check accepts anything from 2.4.
                    StandGameTests.report(
                            String.format("BEHAV survivor ragedBlow=%.2f (2 + 35%%)", dmg));
                    StandGameTests.noErrors(helper, "survivor behaviour");
                    helper.method_46226(dmg >= 2.4f, "a 2-damage blow on the enraged dummy dealt " + dmg
                            + ", no rage share");
                })
                .method_36075();
    }

    /**
     * Under World: the ground remembers a jab, and Dig Up replays the remembered blow at
     * the dummy.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_under_world_digs_up_the_blow", method_35932 = 300)
    public void underWorldDigsUpTheBlow(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 10f);
        var dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        var run = StandGameTests.give(player, "under_world");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // A jab for the ground to remember.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.JAB);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
                // Then dig it back up at the dummy.
                .method_36077(24, () -> {
                    // At least one remembered blow is needed before the dig; with none, Dig Up
                    // would give only the 1.5 of an empty dig.
                    helper.method_46226(run.kit.extra(run) >= 1, "the ground remembered nothing of the jab");
                    player.method_36457(30f);
                    hp[0] = freshHp(dummy);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(24, () -> {
                    float dmg = dealt(dummy, hp[0]);
                    StandGameTests.report(
                            String.format("BEHAV under_world dugUpBlow=%.2f (5; an empty dig is 1.5)", dmg));
                    StandGameTests.noErrors(helper, "under_world behaviour");
                    // The bar of 4.3 lies well above an empty dig's 1.5, so only a replayed blow
                    // near 5 can pass.
                    helper.method_46226(dmg >= 4.3f, "Dig Up on the remembered blow dealt " + dmg
                            + ", not the replayed 5");
                })
                .method_36075();
    }

    /**
     * Weather Report: the raincloud soaks the dummy under it, and lightning on the soaked
     * dummy hits hard.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_weather_report_lightning_finds_the_soaked", method_35932 = 300)
    public void weatherReportLightningFindsTheSoaked(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 25f);
        var dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        var run = StandGameTests.give(player, "weather_report");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                // The raincloud over the dummy.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(6, () -> {
                    // The lightning is pressed only after the soak is confirmed, 6 ticks after the
                    // raincloud.
                    helper.method_46226(WeatherReport.isSoaked(run, dummy), "the raincloud did not soak the dummy under it");
                    hp[0] = freshHp(dummy);
                    tap(helper, player, Key.SPECIAL_1);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(16, () -> {
                    float dmg = dealt(dummy, hp[0]);
                    StandGameTests.report(
                            String.format("BEHAV weather_report boltOnSoaked=%.2f", dmg));
                    StandGameTests.noErrors(helper, "weather_report behaviour");
                    // The bar is 4.0 against the 4.5 named in the message.
                    helper.method_46226(dmg >= 4.0f, "lightning on the soaked dummy dealt " + dmg
                            + ", not 4.5 (round 6)");
                })
                .method_36075();
    }

    /**
     * Whitesnake: the Stand DISC puts the victim's stand away and seals their moves until
     * the disc goes home.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_whitesnake_takes_the_stand_disc", method_35932 = 300)
    public void whitesnakeTakesTheStandDisc(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 10f);
        var victim = StandGameTests.player(helper, 1.5, 4.0, 180f, 0f);
        var run = StandGameTests.give(player, "whitesnake");
        var victimRun = StandGameTests.give(victim, "star_platinum");
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(65)
                // Take the disc.
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(16, () -> {
                    // The values are reported before any check runs, so they are logged first even
                    // when a check fails.
                    StandGameTests.report("BEHAV whitesnake discs=" + run.kit.extra(run)
                            + " victimSummoned=" + victimRun.summoned
                            + " victimHeavySealed=" + victimRun.cooldownLeft(Slot.HEAVY));
                    helper.method_46226(run.kit.extra(run) == 1,
                            "no disc came out (" + run.kit.extra(run) + ")");
                    helper.method_46226(!victimRun.summoned, "the Stand DISC did not put their stand away");
                    // A remaining HEAVY cooldown on the victim's run is what this test takes as
                    // their moves being sealed.
                    helper.method_46226(victimRun.cooldownLeft(Slot.HEAVY) > 0,
                            "the Stand DISC did not seal their moves");
                })
                // Wait for the disc to go home.
                .method_36077(70, () -> {
                    StandGameTests.report("BEHAV whitesnake afterReturn discs="
                            + run.kit.extra(run) + " victimSummoned=" + victimRun.summoned);
                    StandGameTests.noErrors(helper, "whitesnake behaviour");
                    // After the 70-tick wait the disc count must be back to 0 and the victim's
                    // stand summoned again; both are read from the same runs as before.
                    helper.method_46226(run.kit.extra(run) == 0, "the disc never went home");
                    helper.method_46226(victimRun.summoned, "their stand did not come back out with the disc");
                })
                .method_36075();
    }

    /**
     * Yo-Yo Ma: while it serves the dummy, a jab lands as its slap from behind rather than
     * the player's own jab.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g8_yo_yo_ma_slaps_from_behind", method_35932 = 300)
    public void yoYoMaSlapsFromBehind(class_4516 helper) {
        StandGameTests.floor(helper);
        var player = StandGameTests.player(helper, 1.5, 1.5, 0f, 10f);
        // Held still and turned to yaw 180.
        var dummy = StandGameTests.dummy(helper, 1.5, 4.5);
        // The dummy is set up and turned before the kit is given; the test relies on it facing a
        // fixed way, so the slap can come from behind.
        dummy.method_5977(true);
        dummy.method_36456(180f);
        dummy.method_5847(180f);
        dummy.method_5636(180f);
        var run = StandGameTests.give(player, "yo_yo_ma");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        helper.method_36041()
                .method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(run);
                    tap(helper, player, Key.SIGNATURE);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36077(40, () -> {
                    // Bit 0 of `hudFlags` is taken as the serving flag; the jab is sent only after
                    // it is set.
                    helper.method_46226((run.kit.hudFlags(run) & 1) != 0, "Yo-Yo Ma is not serving the dummy");
                    hp[0] = freshHp(dummy);
                    // Jab while it serves.
                    tap(helper, player, Key.JAB);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
                .method_36077(8, () -> {
                    float dmg = dealt(dummy, hp[0]);
                    StandGameTests.report(
                            String.format("BEHAV yo_yo_ma slapFromBehind=%.2f (0.8; own jab 1.6)", dmg));
                    StandGameTests.noErrors(helper, "yo_yo_ma behaviour");
                    // The window 0.4 to 1.25 holds the 0.8 slap. It excludes the player's own 1.6
                    // jab and a miss of 0, so either of those fails.
                    helper.method_46226(dmg > 0.4f && dmg < 1.25f, "LMB while it serves dealt " + dmg
                            + ", not its 0.8 slap from behind");
                })
                .method_36075();
    }
}
