/*
 * Runs gameplay tests for a set of Stand kits. Each test lays a floor, places a player and one or
 * more dummies at test-local spots through StandGameTests, gives the player a kit, and then builds
 * one tick-ordered chain from h.method_36041(). Most chains follow the same pattern: wait, refill
 * the runtime's resource, hold a key, release it a couple of ticks later, then check with
 * h.method_46226 (whose messages name the behaviour that broke), write a BEHAV report line with
 * the measured numbers, and finish with StandGameTests.noErrors. Values handed from one step to a
 * later one live in small final arrays, because the lambdas can only capture effectively final
 * locals. freshDummy and lost are shared by nearly every test: one puts a dummy back to a known
 * state between legs, the other turns its health into damage taken.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.command.StandCommand;
import com.beltania.entity.LineEntity;
import com.beltania.kits.part5.Aerosmith;
import com.beltania.kits.part5.BabyFace;
import com.beltania.kits.part5.BeachBoy;
import com.beltania.kits.part5.BlackSabbath;
import com.beltania.kits.part5.Clash;
import com.beltania.kits.part5.GoldExperience;
import com.beltania.kits.part5.GreenDay;
import com.beltania.kits.part5.KingCrimson;
import com.beltania.kits.part5.KraftWork;
import com.beltania.kits.part5.LittleFeet;
import com.beltania.kits.part5.ManInTheMirror;
import com.beltania.kits.part5.Metallica;
import com.beltania.kits.part5.MoodyBlues;
import com.beltania.stand.Key;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/**
 * Gameplay tests for the Part 5 Stands. Every test ASSERTS real behaviour —
 * radar actually blips, the junior actually hurts, a real blade actually
 * passes down the line — and every run reports its numbers on a
 * {@code BEHAV} line.
 */
public class BehaviorG5Tests implements FabricGameTest {

    /**
     * Heal a dummy, drop the stacks a normal hit or two would have left,
     * zero its momentum and put it back at a spot.
     */
    private static void freshDummy(class_4516 h, class_1576 d, double x, double z) {
        // Heals to the value method_6063 returns, which is the same value lost() measures against,
        // so lost(d) reads 0 right after this call and the next leg's damage is counted from zero.
        d.method_6033(d.method_6063());
        // Status.reset drops the combat state an earlier hit left behind; the frog guard test
        // relies on the same call to clear iframes, so a blow in the next leg is not voided by the
        // last one.
        Status.reset(d);
        // Momentum is zeroed before the move so knockback from the previous leg cannot carry the
        // dummy off the spot it is about to be placed on.
        d.method_18799(class_243.field_1353);
        // x and z are test-local like every other spot in this file; the height is fixed at 1.0 so
        // the dummy stands on the floor. method_35978 turns the spot into the absolute position
        // the move call needs.
        class_243 at = h.method_35978(new class_243(x, 1.0, z));
        d.method_5859(at.field_1352, at.field_1351, at.field_1350);
    }

    /**
     * Damage taken so far, as maximum minus current. It only measures one hit or burst when the
     * dummy started at full, which is why tests call freshDummy (or read health themselves) before
     * the leg they measure. With no hit it returns 0.
     */
    private static float lost(class_1576 d) {
        return d.method_6063() - d.method_6032();
    }

    // =================================================================
    // AEROSMITH — radar blip + the dive's bursts ending in the bomb
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_aerosmith_radar_and_dive", method_35932 = 200)
    public void aerosmithRadarAndDive(class_4516 h) {
        // Player at z 1.5 and dummy at z 6.5 on the same x, so the dummy stands five blocks
        // straight ahead along +z.
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 6.5);
        var rt = StandGameTests.give(p, "aerosmith");

        // After a 10-tick wait the resource is refilled so the Radar press is not refused, then
        // SIGNATURE is held; it is released two ticks later and the radar is checked 14 ticks
        // after that.
        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);            // Radar Detection
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(14, () -> {
              // The blip must show before the dive begins. The dummy is then reset so nothing from
              // the radar step counts toward the dive's combo or damage.
              h.method_46226(Aerosmith.onRadar(rt, d), "the CO2 radar did not show the dummy as a blip");

              // stack the odds on a clean run: a fresh dummy, full resource
              freshDummy(h, d, 1.5, 6.5);
              // Set straight to 100 rather than refilled, so the Ultimate has a full resource
              // whatever Radar spent.
              rt.resource = 100;
              StandGameTests.key(p, Key.ULTIMATE, true);           // Vola Vola Vola!
          }).method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
          .method_36077(32, () -> {
              // Status.peek can give null when the dummy has no status at all, so a dive that
              // never connected reads as 0 hits instead of throwing.
              Status s = Status.peek(d);
              int hits = s == null ? 0 : s.comboCount;
              StandGameTests.report(String.format(
                      "BEHAV aerosmith radarBlip=true diveHits=%d dummyDamage=%.2f", hits, lost(d)));
              // Seven is the count the message promises, six bursts plus the bomb. Fewer means at
              // least one burst or the bomb missed a dummy standing straight under the dive.
              h.method_46226(hits >= 7, "Vola Vola Vola! landed only " + hits
                      + " hits on a dummy standing under the dive (six bursts + bomb promised)");
              // Damage is checked on its own, so a dive that lands every hit for too little still
              // fails.
              h.method_46226(lost(d) >= 6, "Vola Vola Vola! dealt only " + lost(d));
              // Every test in this file ends with noErrors, so a run that meets its numbers but
              // logged a stand error still fails.
              StandGameTests.noErrors(h, "behav aerosmith");
          }).method_36075();
    }

    // =================================================================
    // BABY FACE — Go, Junior! sends the junior at the dummy; the touch
    // hits and breaks off cubes
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_baby_face_junior_hunts", method_35932 = 200)
    public void babyFaceJuniorHunts(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.5);
        var rt = StandGameTests.give(p, "baby_face");

        // prev holds the health seen on the previous tick; first will hold the size of the first
        // drop.
        final float[] prev = new float[1];
        // -1 stands for "no drop seen yet". The tick loop writes first only while it is still
        // negative, so later touches cannot overwrite the first measurement.
        final float[] first = new float[] {-1};

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // The reset comes before prev is read, so the baseline is full health and not whatever
            // an earlier touch left.
            freshDummy(h, d, 1.5, 4.5);
            prev[0] = d.method_6032();
            StandGameTests.key(p, Key.SIGNATURE, true);           // Go, Junior!
        }).method_36077(2, () -> {
            StandGameTests.key(p, Key.SIGNATURE, false);
            // Checked on the release step: the junior must already be hunting two ticks after the
            // key goes up.
            h.method_46226(BabyFace.hunting(rt), "Go, Junior! did not send the junior hunting");
        }).method_36084(45, () -> {
            // record the first health loss seen while the junior hunts
            float hp = d.method_6032();
            // Drops smaller than 0.01 are ignored so float noise is not taken for a touch.
            // Example: prev 20.0 and hp 18.8 give first = 1.2. prev is updated on every tick
            // either way, so each drop is measured against the tick just before it.
            if (first[0] < 0 && hp < prev[0] - 0.01F) first[0] = prev[0] - hp;
            prev[0] = hp;
        }).method_36085(() -> {
            // Cubes are read once, after the 45-tick watch, on the same dummy the junior hunted.
            int cubes = BabyFace.cubesOn(rt, d);
            StandGameTests.report(String.format("BEHAV baby_face firstTouch=%.2f cubes=%d",
                    first[0], cubes));
            // This check tells "never touched" (first still -1) apart from "touched for the wrong
            // amount", which the range check below reports with the dealt value.
            h.method_46226(first[0] > 0, "the hunting junior never touched the dummy");
            // a small tolerance around the promised 1.2
            h.method_46226(first[0] >= 1.05F && first[0] <= 1.35F,
                    "an Adult junior's touch should deal 1.2, dealt " + first[0]);
            // At least one cube must have broken off; cubes is the count BabyFace.cubesOn reports
            // for this runtime and dummy.
            h.method_46226(cubes >= 1, "the junior's touch broke off no cubes");
            StandGameTests.noErrors(h, "behav baby_face");
        }).method_36075();
    }

    // =================================================================
    // BEACH BOY — a cast through a wall hooks a dummy AND passes a blade
    // stroke down a real line to the hooked one
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_beach_boy_hooks_through_wall", method_35932 = 200)
    public void beachBoyHooksThroughWall(class_4516 h) {
        // After the floor, the loops below fill x 0 to 7, y 1 to 3 at z 3: a wall three blocks
        // high across the whole width, with the player at z 1.5 on one side and both dummies (z
        // 5.5 and 6.5) on the other.
        StandGameTests.floor(h);
        // a solid wall between the user and both dummies, at z 3
        for (int x = 0; x < 8; x++)
            for (int y = 1; y < 4; y++)
                h.method_35946(x, y, 3, class_2246.field_10340);
        var p = StandGameTests.player(h, 3.5, 1.5, 0, 0);          // facing +z
        // Same x as the player, so the cast travels straight along +z into the wall and the dummy
        // is only reachable through it.
        var d = StandGameTests.dummy(h, 3.5, 5.5);                 // behind the wall
        // other is never struck directly; it is only handed to LineEntity.strikeAlong below as one
        // of its arguments.
        var other = StandGameTests.dummy(h, 6.5, 6.5);             // the hooked one's flank

        var rt = StandGameTests.give(p, "beach_boy");
        // Health of the hooked dummy just before the stroke, so the next step measures only what
        // came down the line.
        final float[] hp = new float[1];

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // cast
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(18, () -> {
              // Checked 18 ticks after release: the hooked foe must be exactly d, the dummy behind
              // the wall, not merely some entity.
              h.method_46226(BeachBoy.hookedFoe(rt) == d,
                      "the cast did not hook the dummy through the wall");
              hp[0] = d.method_6032();
              // strike along the hooked dummy's line with a blade stroke
              class_243 a = h.method_35978(new class_243(2.0, 2.2, 4.6));
              class_243 b = h.method_35978(new class_243(5.0, 2.2, 4.6));
              LineEntity.strikeAlong(h.method_35943(), a, b, 0.8, other, 1);
          }).method_36077(2, () -> {
              // Drop since hp[0] was read, two ticks after the stroke; at least 0.9 counts as a
              // blow passed down.
              float passed = hp[0] - d.method_6032();
              StandGameTests.report(String.format(
                      "BEHAV beach_boy hooked=true passedDown=%.2f", passed));
              h.method_46226(passed >= 0.9F, "a blow on the line was not passed down to"
                      + " the hooked dummy (" + passed + ")");
              StandGameTests.noErrors(h, "behav beach_boy");
          }).method_36075();
    }

    // =================================================================
    // BLACK SABBATH — Soul Pull takes, holds and drains a real dummy
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_black_sabbath_soul_pull", method_35932 = 200)
    public void blackSabbathSoulPull(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        // 2.5 blocks in front of the player, a shorter reach than the Aerosmith test.
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "black_sabbath");

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // Reset before the press so the drain later read through lost(d) starts from full
            // health.
            freshDummy(h, d, 1.5, 4.0);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Soul Pull
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(9, () -> {
              // Nine ticks after release the held soul must be this dummy, and it must be rooted
              // at the manager's current time, since rooted is asked about a moment.
              h.method_46226(BlackSabbath.heldSoul(rt) == d, "Soul Pull did not hold the dummy's shadow");
              h.method_46226(Status.of(d).rooted(StandManager.now()), "the held dummy is not rooted");
          }).method_36077(9, () -> {
              StandGameTests.report(String.format(
                      "BEHAV black_sabbath held=true drained=%.2f", lost(d)));
              // Nine more ticks of holding must have drained at least 0.4; lost works here because
              // the dummy was reset before Soul Pull.
              h.method_46226(lost(d) >= 0.4F, "the held soul was not drained (" + lost(d) + ")");
              StandGameTests.noErrors(h, "behav black_sabbath");
          }).method_36075();
    }

    // =================================================================
    // CLASH — Breach bleeds a real dummy, and Liquid Warp + Clash Bite
    // go from the blood to the target
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_clash_warps_into_blood", method_35932 = 200)
    public void clashWarpsIntoBlood(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 12);
        var d = StandGameTests.dummy(h, 1.5, 4.5);
        var rt = StandGameTests.give(p, "clash");
        final float[] hp = new float[1];

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // HEAVY triggers Breach. No freshDummy has run on this dummy since it was spawned, so
            // any loss measured afterwards comes from Breach.
            StandGameTests.key(p, Key.HEAVY, true);               // Breach
        }).method_36077(2, () -> StandGameTests.key(p, Key.HEAVY, false))
          .method_36077(10, () -> {
              // Hit and bleed are checked as separate facts, so a Breach that damages without
              // starting a bleed still fails.
              h.method_46226(lost(d) > 0, "Breach did not hit the dummy");
              h.method_46226(Clash.bleedingFrom(rt, d), "Breach did not make the dummy bleed");
          }).method_36077(6, () -> {
              // re-seat the bleeding dummy so it cannot drift away
              class_243 at = h.method_35978(new class_243(1.5, 1.0, 4.5));
              // Unlike freshDummy, this step neither heals nor calls Status.reset, so whatever
              // Breach left on the dummy is kept for Liquid Warp; only momentum is zeroed and the
              // dummy is moved back to its spawn spot.
              d.method_18799(class_243.field_1353);
              d.method_5859(at.field_1352, at.field_1351, at.field_1350);
          }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, true))  // Liquid Warp
          .method_36077(2, () -> {
              StandGameTests.key(p, Key.SIGNATURE, false);
              // Checked on the release step, two ticks after SIGNATURE went down.
              h.method_46226(Clash.inLiquid(rt), "Liquid Warp did not take Clash into the"
                      + " bleeding dummy's blood");
          }).method_36077(6, () -> {
              // Health is read just before the JAB, so the bite is measured apart from the earlier
              // Breach damage.
              hp[0] = d.method_6032();
              StandGameTests.key(p, Key.JAB, true);              // Clash Bite — from the blood
          }).method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
          .method_36077(4, () -> {
              float bite = hp[0] - d.method_6032();
              StandGameTests.report(String.format(
                      "BEHAV clash bleeding=true warped=true biteFromBlood=%.2f", bite));
              // More than 0.5 lost in the four ticks after release counts as a bite that landed
              // from the blood.
              h.method_46226(bite > 0.5F, "Clash Bite from the blood did not land (" + bite + ")");
              StandGameTests.noErrors(h, "behav clash");
          }).method_36075();
    }

    // =================================================================
    // GOLD EXPERIENCE — ULTIMATE Requiem's return to zero and its
    // "Your End Has No End" return loop against a real dummy
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_gold_experience_requiem", method_35932 = 300)
    public void goldExperienceRequiem(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "gold_experience");

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // ULTIMATE is pressed once here to take the Arrow and again later for Your End Has No
            // End; both use the same key on the same runtime.
            StandGameTests.key(p, Key.ULTIMATE, true);             // The Arrow
        }).method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
          .method_36077(16, () -> {
              // Sixteen ticks after release the Requiem window must be open before the blow below
              // is thrown.
              h.method_46226(GoldExperience.requiem(rt), "the Arrow did not make Gold Experience Requiem");
              float before = p.method_6032();
              // a blow inside the Requiem window is returned to zero
              Hit blow = Hit.of(d, p, 3).stun(6).flags(1);
              blow.origin = d.method_19538();
              // Combat.hit reports whether the blow landed; under Requiem it must report false.
              boolean landed = Combat.hit(blow);
              // Exact float equality: even a fraction of damage getting through fails this check.
              h.method_46226(!landed && p.method_6032() == before,
                      "a blow on Requiem was not returned to zero");
              // Exactly one return is expected, for the single blow just thrown.
              h.method_46226(GoldExperience.returns(rt) == 1,
                      "Return to Zero counted " + GoldExperience.returns(rt) + " returns");
              // The dummy is reset here so the damage reported at the end comes only from Your End
              // Has No End.
              freshDummy(h, d, 1.5, 4.0);
          }).method_36077(4, () -> {
              // "Your End Has No End" sets the foe back every 0.75 s for 3 s
              StandGameTests.key(p, Key.ULTIMATE, true);
          }).method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
          .method_36077(95, () -> {
              // Read 95 ticks after the second release, which leaves room beyond the 3 s the
              // comment above gives for the effect. 3 s at one set-back every 0.75 s gives 3 /
              // 0.75 = 4 loops.
              int loops = GoldExperience.loops(rt);
              StandGameTests.report(String.format(
                      "BEHAV gold_experience returned=1 noEndLoops=%d dummyDamage=%.2f", loops, lost(d)));
              // The loop must also close the Requiem window; requiem(rt) has to be false
              // afterwards.
              h.method_46226(!GoldExperience.requiem(rt), "Your End Has No End did not end the Requiem window");
              h.method_46226(loops >= 4, "Your End Has No End set the dummy back " + loops
                      + " times (every 0.75 s for 3 s = 4)");
              StandGameTests.noErrors(h, "behav gold_experience");
          }).method_36075();
    }

    // Overgrowth hits and roots the dummy inside the ring, and when the
    // patch rots it damages whoever is standing there — not just the first
    // dummy.
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_gold_experience_overgrowth_rot", method_35932 = 200)
    public void goldExperienceOvergrowthRot(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 30);
        var d = StandGameTests.dummy(h, 1.5, 4.5);          // on the patch
        var rt = StandGameTests.give(p, "gold_experience");
        // The second dummy is spawned inside a later step and read in the one after it, so it is
        // passed along in a one-element array.
        final class_1576[] late = new class_1576[1];        // new arrival

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // SPECIAL_1 casts Overgrowth, with the dummy at z 4.5 standing on the patch.
            StandGameTests.key(p, Key.SPECIAL_1, true);            // Overgrowth
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
          .method_36077(13, () -> {
              // Thirteen ticks after release the dummy must have lost at least 2 and be rooted.
              // The second dummy is then spawned one block away along x, after those hits, so only
              // the rot can reach it.
              h.method_46226(lost(d) >= 2, "Overgrowth did not hit the dummy inside the ring (" + lost(d) + ")");
              h.method_46226(Status.of(d).rooted(StandManager.now()), "Overgrowth's vines did not root the dummy");
              // a SECOND, healthy dummy is placed on the patch before the rot
              late[0] = StandGameTests.dummy(h, 2.5, 4.5);      // 1 block away
          }).method_36077(30, () -> {
              // The same maximum-minus-current sum lost() computes, applied to the late dummy; it
              // has never been hit before, so the whole difference is rot damage.
              float rot = late[0].method_6063() - late[0].method_6032();
              StandGameTests.report(String.format(
                      "BEHAV gold_experience overgrowth=%.2f rotOnLateArrival=%.2f", lost(d), rot));
              // At least 1.2 must reach the late arrival, which proves the rot damages whoever
              // stands there and not only the dummy first hit.
              h.method_46226(rot >= 1.2F,
                      "the rot did not reach someone standing in the patch when it rotted (" + rot + ")");
              StandGameTests.noErrors(h, "behav gold_experience rot");
          }).method_36075();
    }

    // Give Life stands a frog between the user and the threat. Prove the
    // frog sits on the user→foe line, then prove it intercepts a blow and
    // throws it back.
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_gold_experience_frog_guard", method_35932 = 300)
    public void goldExperienceFrogGuard(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 40);      // facing +z
        // Same x as the player and five blocks down +z, so the user-to-foe line is the line x =
        // 1.5.
        var d = StandGameTests.dummy(h, 1.5, 6.5);              // 5 blocks out on the line
        var rt = StandGameTests.give(p, "gold_experience");
        // start with a clean error log
        StandManager.ERRORS.clear();

        // This chain waits 65 ticks before its first step, where most tests in this file wait 10.
        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            // leg 1 — control: with nothing in the way a blow lands on you
            p.method_6033(p.method_6063());
            // A 1-damage control blow with flags 129, thrown before any frog exists.
            Hit control = Hit.of(d, p, 1).flags(129);
            control.origin = d.method_19538();
            Combat.hit(control);
            // The control has to cost more than 0.5. Without it, a blow that failed to land for
            // some unrelated reason would let the frog check pass too.
            h.method_46226(p.method_6032() < p.method_6063() - 0.5F,
                    "control: a blow with no frog in the way should hurt the user");
            // Health and Status are both put back so the control hit leaves neither damage nor
            // iframes that could void or skew the guarded blow in leg 2.
            p.method_6033(p.method_6063());
            Status.reset(p);                                   // no iframes for leg 2
            StandGameTests.key(p, Key.SIGNATURE, true);          // Give Life
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(40, () -> {
              // frogsAt gives the frogs' positions; only the first is checked.
              List<class_243> frogs = GoldExperience.frogsAt(rt);
              h.method_46226(!frogs.isEmpty(), "Give Life grew no frog");
              class_243 f = frogs.get(0);
              // Horizontal distance from user to frog in the x–z plane; height is ignored.
              // Example: a frog at x 1.5, z 3.0 with the user at x 1.5, z 1.5 gives 1.5, inside
              // the accepted 0.8 to 2.3 band.
              double fromUser = Math.sqrt(Math.pow(f.field_1352 - p.method_23317(), 2)
                      + Math.pow(f.field_1350 - p.method_23321(), 2));
              // The "off the line" figure is just the x difference, because the user faces +z with
              // the dummy at the same x. The check then also needs the frog within 0.6 of that
              // line and at a larger z than the user, which puts it on the dummy's side.
              StandGameTests.report(String.format(
                      "BEHAV gold_experience frog stands %.2f from the user, %.2f off the line", fromUser,
                      Math.abs(f.field_1352 - p.method_23317())));
              // the frog must stand between the user and the foe, close to the line
              h.method_46226(fromUser >= 0.8 && fromUser <= 2.3
                              && Math.abs(f.field_1352 - p.method_23317()) <= 0.6
                              && f.field_1350 > p.method_23321(),
                      "the frog is not standing guard between the user and the dummy");
              // and does the job: a blow walking the line is intercepted
              freshDummy(h, d, 1.5, 6.5);
              // The dummy was reset just before, so the damage read three ticks later is only what
              // the frog throws back.
              Hit blow = Hit.of(d, p, 3).flags(1);
              blow.origin = d.method_19538();
              boolean landed = Combat.hit(blow);
              // The blow must be reported as not landed and the user's health must stay within
              // 0.001 of full.
              h.method_46226(!landed && p.method_6032() >= p.method_6063() - 0.001F,
                      "a blow that had to pass the frog reached the user");
          }).method_36077(3, () -> {
              // the frog gives that 3-dmg blow back at 1.75×, and the dummy eats it
              StandGameTests.report(String.format(
                      "BEHAV gold_experience frog threw back %.2f (3 x 1.75 = 5.25)", lost(d)));
              // 3 × 1.75 = 5.25, with a band of 4.9 to 5.6 around it.
              h.method_46226(lost(d) >= 4.9F && lost(d) <= 5.6F,
                      "the frog should throw the 3-dmg blow back at 1.75x (5.25), dealt " + lost(d));
              StandGameTests.noErrors(h, "behav gold_experience frog");
          }).method_36075();
    }

    // =================================================================
    // GREEN DAY — dropping INTO the cloud grows Mold
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_green_day_mold_on_the_way_down", method_35932 = 200)
    public void greenDayMoldOnTheWayDown(class_4516 h) {
        // After the floor, a single block is set at (1, 1, 5) for the dummy to stand on; it is
        // removed later so the dummy drops down through the cloud.
        StandGameTests.floor(h);
        // the dummy stands on a block that is removed later, so it drops
        // down through the cloud
        h.method_35946(1, 1, 5, class_2246.field_10340);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 30);
        // Height 2.0 puts the dummy on top of that block, one level above the floor spots the
        // other tests use; it is spawned through StandCommand.spawnDummy at this absolute
        // position.
        class_243 at = h.method_35978(new class_243(1.5, 2.0, 5.5));
        var d = StandCommand.spawnDummy(h.method_35943(), at);
        var rt = StandGameTests.give(p, "green_day");

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Mold Cloud
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(20, () -> {
              // Twenty ticks of standing still inside the cloud must grow no Mold, so that any
              // Mold seen later comes from the drop.
              h.method_46226(GreenDay.moldOn(rt, d) == 0, "standing still in the cloud grew Mold");
              // The same block under the dummy is replaced with class_2246.field_10124, which
              // starts the drop the comment names.
              h.method_35946(1, 1, 5, class_2246.field_10124);  // drop!
          }).method_36077(20, () -> {
              int mold = GreenDay.moldOn(rt, d);
              StandGameTests.report(String.format(
                      "BEHAV green_day moldAfterDrop=%d dummyDamage=%.2f", mold, lost(d)));
              // At least 2 Mold after the drop, and the dummy must also have lost health to it.
              h.method_46226(mold >= 2, "dropping a block in the Mold Cloud gave "
                      + mold + " Mold (expected 2)");
              h.method_46226(lost(d) > 0, "the mold did not eat the dummy");
              StandGameTests.noErrors(h, "behav green_day");
          }).method_36075();
    }

    // =================================================================
    // KING CRIMSON — Time Erase voids incoming hits and earns Foresight
    // doing it
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_king_crimson_erase_voids_hits", method_35932 = 200)
    public void kingCrimsonEraseVoidsHits(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "king_crimson");

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Time Erase
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(8, () -> {
              h.method_46226(KingCrimson.isErasing(rt), "Time Erase did not start");
              // Health and resource are captured just before the blow so both changes can be read
              // off as differences.
              float hp = p.method_6032();
              float fs = rt.resource;
              // a blow launched at the erase: the window voids it...
              Hit blow = Hit.of(d, p, 3).stun(8).flags(1);
              blow.origin = d.method_19538();
              boolean landed = Combat.hit(blow);
              StandGameTests.report(String.format(
                      "BEHAV king_crimson erasing=true landed=%s foresightGain=%.1f",
                      landed, rt.resource - fs));
              // Exact equality again: any damage at all means the hit got through erased time.
              h.method_46226(!landed && p.method_6032() == hp, "a blow landed on the user in erased time");
              // At least 5 resource gained from a blow that passed through; the gain is
              // rt.resource minus the value captured above.
              h.method_46226(rt.resource - fs >= 5, "a blow passing through the erase gave no Foresight");
              // Being struck must not end the erase. The next step, 48 ticks later, then expects
              // it to have ended by itself.
              h.method_46226(KingCrimson.isErasing(rt), "being struck ended the erase");
          }).method_36077(48, () -> {
              // ...and the erase ends on its own
              h.method_46226(!KingCrimson.isErasing(rt), "the erase did not end after 2.2 s");
              StandGameTests.noErrors(h, "behav king_crimson");
          }).method_36075();
    }

    // A Through-Punch thrown during an erase ends the erase and lands its
    // 5.2 within 6 ticks.
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_king_crimson_punch_out_of_erase", method_35932 = 200)
    public void kingCrimsonPunchOutOfErase(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "king_crimson");
        final float[] hp = new float[1];

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Time Erase
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(8, () -> {
              h.method_46226(KingCrimson.isErasing(rt), "Time Erase did not start");
              // The reset happens during the erase, so hp[0] below is full health.
              freshDummy(h, d, 1.5, 4.0);
              hp[0] = d.method_6032();
              // HEAVY throws the Through-Punch while the erase is still running.
              StandGameTests.key(p, Key.HEAVY, true);             // Through-Punch — cancels the erase
          }).method_36077(1, () -> {
              StandGameTests.key(p, Key.HEAVY, false);
              // One tick after the press the erase must already be over.
              h.method_46226(!KingCrimson.isErasing(rt), "throwing the Through-Punch did not end the erase");
          }).method_36077(5, () -> {
              // The press was one step earlier plus five ticks, 6 ticks in all, the window the
              // test's comment promises; 4.9 to 5.5 brackets the expected 5.2.
              float dealt = hp[0] - d.method_6032();
              StandGameTests.report(String.format(
                      "BEHAV king_crimson punch out of the erase dealt %.2f by 6 ticks (5.2)", dealt));
              h.method_46226(dealt >= 4.9F && dealt <= 5.5F,
                      "the Through-Punch out of an erase should land 5.2 within 6 ticks, dealt " + dealt);
              StandGameTests.noErrors(h, "behav king_crimson emerge");
          }).method_36075();
    }

    // =================================================================
    // KRAFT WORK — taps are STORED while fixed and paid out on release
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_kraft_work_taps_release", method_35932 = 200)
    public void kraftWorkTapsRelease(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "kraft_work");
        final float[] hp = new float[1];

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Fix in Place
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(8, () -> {
              // Eight ticks after release the dummy must be fixed before the Locked Fist is thrown
              // at it.
              h.method_46226(KraftWork.isFixed(rt, d), "Fix in Place did not fix the dummy");
          }).method_36077(3, () -> {
              // HEAVY throws the Locked Fist while the dummy is fixed.
              StandGameTests.key(p, Key.HEAVY, true);             // Locked Fist — while fixed
          }).method_36077(2, () -> StandGameTests.key(p, Key.HEAVY, false))
          .method_36077(8, () -> {
              // At least 2 taps must be stored on the fixed dummy eight ticks after the Fist's
              // release.
              h.method_46226(KraftWork.tapsOn(rt, d) >= 2,
                      "the Locked Fist on a fixed dummy stored " + KraftWork.tapsOn(rt, d)
                              + " taps (2 promised)");
              // Health is read after the taps are stored, so any damage the Fist dealt on contact
              // is left out and released counts only what comes out later.
              hp[0] = d.method_6032();
          }).method_36077(25, () -> {
              // the lock runs out and the stored taps come out
              float released = hp[0] - d.method_6032();
              // 25 ticks later the release is measured as the drop from hp[0]. The lock must have
              // let go and at least 1.0 must have come out.
              StandGameTests.report(String.format(
                      "BEHAV kraft_work releasedOnTimeout=%.2f stillFixed=%s",
                      released, KraftWork.isFixed(rt, d)));
              h.method_46226(!KraftWork.isFixed(rt, d), "the 1.5 s lock never let go");
              h.method_46226(released >= 1.0F, "the stored taps did not come out when the"
                      + " lock ran out (" + released + ")");
              StandGameTests.noErrors(h, "behav kraft_work");
          }).method_36075();
    }

    // =================================================================
    // LITTLE FEET — the Shrinking Cut makes the wound keep shrinking the
    // dummy
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_little_feet_wound_keeps_shrinking", method_35932 = 200)
    public void littleFeetWoundKeepsShrinking(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "little_feet");
        // The first shrink reading is kept so the later one can be compared against it.
        final float[] early = new float[1];

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Shrinking Cut
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(6, () -> {
              // shrinkOf is read as a percentage, per the messages; at least 14 six ticks after
              // release.
              early[0] = LittleFeet.shrinkOf(rt, d);
              h.method_46226(early[0] >= 14, "the Shrinking Cut shrank the dummy only "
                      + early[0] + "%");
          }).method_36077(25, () -> {
              // 25 ticks later the shrink must have grown by at least 3 points and the dummy's
              // scale, read through method_55693, must be below 0.98.
              float later = LittleFeet.shrinkOf(rt, d);
              StandGameTests.report(String.format(
                      "BEHAV little_feet shrink %.1f -> %.1f scale=%.3f",
                      early[0], later, d.method_55693()));
              h.method_46226(later >= early[0] + 3, "the wound did not keep shrinking the dummy ("
                      + early[0] + " -> " + later + ")");
              h.method_46226(d.method_55693() < 0.98F, "the dummy did not get smaller (scale "
                      + d.method_55693() + ")");
              StandGameTests.noErrors(h, "behav little_feet");
          }).method_36075();
    }

    // =================================================================
    // MAN IN THE MIRROR — the pocket HOLDS: a dummy driven at the border
    // cannot walk out
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_man_in_the_mirror_holds_inside", method_35932 = 200)
    public void manInTheMirrorHoldsInside(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        var d = StandGameTests.dummy(h, 1.5, 4.0);
        var rt = StandGameTests.give(p, "man_in_the_mirror");

        h.method_36041().method_36076(10).method_36085(() -> {
              StandGameTests.refill(rt);
              StandGameTests.key(p, Key.SIGNATURE, true);         // Into the Mirror
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(10, () -> {
              // Ten ticks after release the dummy must be inside the mirror world before it is
              // pushed.
              h.method_46226(ManInTheMirror.inMirror(rt, d),
                      "Into the Mirror did not take the dummy into the mirror world");
              // push the dummy out past the border: the pocket must pull it back
              class_243 out = h.method_35978(new class_243(7.5, 1.0, 4.0));
              // The dummy is moved to (7.5, 4.0), six blocks along x from where it stood; only
              // position is set, momentum is left alone.
              d.method_5859(out.field_1352, out.field_1351, out.field_1350);
          }).method_36077(3, () -> {
              // pocketCentre can be null, and the message treats null as the mirror world having
              // closed early.
              class_243 c = ManInTheMirror.pocketCentre(rt);
              h.method_46226(c != null, "the mirror world closed early");
              // dx and dz are taken from the pocket's centre, so r is the horizontal distance from
              // that centre after the push.
              double dx = d.method_23317() - c.field_1352, dz = d.method_23321() - c.field_1350;
              double r = Math.sqrt(dx * dx + dz * dz);
              StandGameTests.report(String.format(
                      "BEHAV man_in_the_mirror trapped=true distFromCentreAfterPush=%.2f", r));
              // Within 5.0 of the centre three ticks after the push counts as pulled back, and the
              // dummy must still be in the mirror.
              h.method_46226(r <= 5.0, "the dummy walked out of the mirror world (" + r + " from its centre)");
              h.method_46226(ManInTheMirror.inMirror(rt, d), "the dummy was let go when it reached the border");
              StandGameTests.noErrors(h, "behav man_in_the_mirror");
          }).method_36075();
    }

    // =================================================================
    // METALLICA — Razor Blades lands and leaves Anaemia, and Needles
    // refuses to spend Iron on a miss
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_metallica_razors_and_needles", method_35932 = 200)
    public void metallicaRazorsAndNeedles(class_4516 h) {
        StandGameTests.floor(h);
        // Dummy at z 6.5, five blocks ahead along +z.
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
        var d = StandGameTests.dummy(h, 1.5, 6.5);
        var rt = StandGameTests.give(p, "metallica");
        final float[] iron = new float[1];

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SIGNATURE, true);           // Razor Blades
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(10, () -> {
              // At least 1.7 lost, checked ten ticks after the Razor Blades release.
              h.method_46226(lost(d) >= 1.7F,
                      "Razor Blades did not cut the dummy (" + lost(d) + ", expected 1.8 since round 12)");
              // At least one Anaemia stack must be on the dummy.
              h.method_46226(Metallica.anaemiaOn(rt, d) >= 1, "Razor Blades left no Anaemia");
          }).method_36077(4, () -> {
              // the dummy cannot be hit for a while, so Needles misses and
              // must not spend Iron on the miss
              Status.of(d).iframeUntil = StandManager.now() + 40;
              // iframeUntil was just pushed 40 past StandManager.now(), so Needles should miss.
              // The Iron level is captured after that and before the press.
              iron[0] = rt.resource;
              StandGameTests.key(p, Key.SPECIAL_1, true);         // Needles
          }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
          .method_36077(12, () -> {
              StandGameTests.report(String.format(
                      "BEHAV metallica anaemia=%d ironBefore=%.1f ironAfterMissedNeedles=%.1f",
                      Metallica.anaemiaOn(rt, d), iron[0], rt.resource));
              // A loss of up to 1 is tolerated; more than that counts as Iron spent on the miss.
              h.method_46226(rt.resource >= iron[0] - 1, "Needles spent Iron without landing ("
                      + iron[0] + " -> " + rt.resource + ")");
              StandGameTests.noErrors(h, "behav metallica");
          }).method_36075();
    }

    // =================================================================
    // MOODY BLUES — the Replay plays out on its own and ends with a real
    // catch on the dummy
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_moody_blues_replay_catches", method_35932 = 250)
    public void moodyBluesReplayCatches(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
        var d = StandGameTests.dummy(h, 1.5, 6.5);
        var rt = StandGameTests.give(p, "moody_blues");

        // Only a refill runs in the first step; the Replay press follows 20 ticks later.
        h.method_36041().method_36076(10).method_36085(() -> StandGameTests.refill(rt))
          .method_36077(20, () -> StandGameTests.key(p, Key.SIGNATURE, true)) // Replay
          .method_36077(2, () -> {
              StandGameTests.key(p, Key.SIGNATURE, false);
              // Checked on the release step: the replay must already be running.
              h.method_46226(MoodyBlues.replaying(rt), "Replay did not start on the dummy");
          })
          // now watch the lap play out on its own — the catch must score
          .method_36079(() -> {
              // This step throws class_4512 for as long as the replay runs. The checks that follow
              // are meant to run only once the lap has played out on its own.
              if (MoodyBlues.replaying(rt))
                  throw new class_4512("still replaying");
          })
          .method_36085(() -> {
              // Root and tape are both read at the moment the replay is found over, together with
              // the damage lost reports.
              boolean rooted = Status.of(d).rooted(StandManager.now());
              boolean tape = MoodyBlues.onTapeNow(rt, d);
              StandGameTests.report(String.format(
                      "BEHAV moody_blues caught rooted=%s onTape=%s dummyDamage=%.2f", rooted, tape, lost(d)));
              h.method_46226(lost(d) >= 1.5F, "the replay's catch did no damage (" + lost(d) + ")");
              h.method_46226(rooted, "the replay's catch did not root the dummy");
              h.method_46226(tape, "the caught dummy is not ON TAPE");
              StandGameTests.noErrors(h, "behav moody_blues");
          }).method_36075();
    }

    // =================================================================
    // AEROSMITH — a close burst STUNS; a burst past melee reach only
    // FLINCHES
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_r7_aerosmith_chip_flinch", method_35932 = 200)
    public void aerosmithChipFlinch(class_4516 h) {
        StandGameTests.floor(h);
        // The player stands at z 0.5 here, so the three dummy spots below are 7, 4.5 and 2 blocks
        // away.
        var p = StandGameTests.player(h, 1.5, 0.5, 0, 5);
        var d = StandGameTests.dummy(h, 1.5, 7.5);
        var rt = StandGameTests.give(p, "aerosmith");
        // zs and pitch are paired by index: leg 0 is z 7.5 with pitch 5, leg 1 is z 5.0 with pitch
        // 8, leg 2 is z 2.5 with pitch 17. The report labels them 7, 4.5 and 2 blocks (7.5 − 0.5
        // and so on).
        double[] zs = {7.5, 5.0, 2.5};
        float[] pitch = {5, 8, 17};
        // One slot per leg for damage dealt and for whether a stun was seen.
        float[] v = new float[3];
        boolean[] stun = new boolean[3];
        // A single chain is built up by the loop, so the legs run one after another: press,
        // release one tick later, six ticks of stun watching, record damage, then a 16-tick wait
        // before the next leg.
        class_4693 seq = h.method_36041().method_36076(10);
        for (int k = 0; k < 3; k++) {
            // Each lambda needs its own effectively final copy of the loop index.
            final int i = k;
            seq.method_36085(() -> {
                StandGameTests.refill(rt);
                // The leg's pitch is applied and method_5847 is called with 0 before the dummy is
                // placed and the JAB is pressed.
                p.method_36457(pitch[i]); p.method_5847(0);
                freshDummy(h, d, 1.5, zs[i]);
                StandGameTests.key(p, Key.JAB, true);
            }).method_36077(1, () -> StandGameTests.key(p, Key.JAB, false))
              // stun is judged while the burst lands
              .method_36084(6, () -> {
                  // The stun flag is sticky: a stun seen on any of the six ticks keeps it true.
                  if (Status.of(d).stunned(StandManager.now())) stun[i] = true;
              })
              .method_36085(() -> v[i] = lost(d))
              .method_36076(16);
        }
        // Checked after all three legs. Every burst must have dealt more than 0.5, so a miss is
        // not mistaken for a flinch.
        seq.method_36085(() -> {
            String diag = String.format(
                    "7 blocks: dealt %.2f stunned=%s; 4.5 blocks: dealt %.2f stunned=%s; 2 blocks: dealt %.2f stunned=%s",
                    v[0], stun[0], v[1], stun[1], v[2], stun[2]);
            StandGameTests.report("BEHAV aerosmith " + diag);
            h.method_46226(v[0] > 0.5F && v[1] > 0.5F && v[2] > 0.5F, "a burst missed: " + diag);
            // 7 blocks: flinch only
            h.method_46226(!stun[0], "a burst on someone 7 blocks off should only flinch: " + diag);
            // 4.5 blocks: past melee reach — flinch only
            h.method_46226(!stun[1], "a burst on someone 4.5 blocks off (out of melee reach)"
                    + " should only flinch: " + diag);
            // Only the 2-block leg may stun; the 7- and 4.5-block legs must not.
            h.method_46226(stun[2], "a burst on someone 2 blocks off should still stun: " + diag);
            StandGameTests.noErrors(h, "behav aerosmith flinch");
        }).method_36075();
    }

    // =================================================================
    // AEROSMITH — a burst far off deals about 1.0, a close one the full
    // 1.4
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_r20_aerosmith_far_bursts", method_35932 = 200)
    public void aerosmithFarBursts(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 0.5, 0, 5);
        var d = StandGameTests.dummy(h, 1.5, 7.5);
        var rt = StandGameTests.give(p, "aerosmith");
        // Two legs: z 7.5 and 2.5 from a player at z 0.5, i.e. 7 and 2 blocks, with the same
        // pitches the flinch test uses for those distances.
        double[] zs = {7.5, 2.5};
        float[] pitch = {5, 17};
        float[] v = new float[2];
        // Each leg holds the JAB for one tick, waits 8 more before reading lost, then waits 16
        // before the next leg starts.
        class_4693 seq = h.method_36041().method_36076(10);
        for (int k = 0; k < 2; k++) {
            final int i = k;
            seq.method_36085(() -> {
                StandGameTests.refill(rt);
                p.method_36457(pitch[i]); p.method_5847(0);
                freshDummy(h, d, 1.5, zs[i]);
                StandGameTests.key(p, Key.JAB, true);
            }).method_36077(1, () -> StandGameTests.key(p, Key.JAB, false))
              .method_36076(8)
              .method_36085(() -> v[i] = lost(d))
              .method_36076(16);
        }
        seq.method_36085(() -> {
            // The far figure in the label works out as 1.4 × 0.75 × 0.96 = 1.008, the "about 1.0"
            // checked below against an upper bound of 1.15; the near burst must reach at least
            // 1.3.
            String diag = String.format("7 blocks: dealt %.2f (1.4 x 0.75, x0.96 for range); 2 blocks: dealt %.2f (1.4)",
                    v[0], v[1]);
            StandGameTests.report("BEHAV aerosmith far bursts " + diag);
            h.method_46226(v[0] > 0.5F && v[1] > 0.5F, "a burst missed: " + diag);
            h.method_46226(v[0] <= 1.15F, "a burst on someone 7 blocks off should deal about 1.0: " + diag);
            h.method_46226(v[1] >= 1.3F, "a burst on someone 2 blocks off should deal the full 1.4: " + diag);
            StandGameTests.noErrors(h, "behav aerosmith far bursts");
        }).method_36075();
    }

    // =================================================================
    // GOLD EXPERIENCE — the frog throws a caught shot back as it came and
    // a caught blow back at 1.75x, then turns to stone
    // =================================================================

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g5_r21_gold_experience_frog_two_throws", method_35932 = 300)
    public void goldExperienceFrogTwoThrows(class_4516 h) {
        StandGameTests.floor(h);
        var p = StandGameTests.player(h, 1.5, 1.5, 0, 40);
        var d = StandGameTests.dummy(h, 1.5, 6.5);
        var rt = StandGameTests.give(p, "gold_experience");
        // v[0] holds the damage thrown back in the shot leg, v[1] in the blow leg.
        float[] v = new float[2];
        // Cleared at setup, as in the frog guard test, so only this test's entries are present at
        // the final noErrors check.
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            // The user starts at full health; the dummy's own health is put back by freshDummy
            // before each leg.
            p.method_6033(p.method_6063());
            StandGameTests.key(p, Key.SIGNATURE, true);     // Give Life
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(40, () -> {
              // Forty ticks after Give Life a frog must exist before either leg runs.
              h.method_46226(!GoldExperience.frogsAt(rt).isEmpty(), "Give Life grew no frog");
              // leg 1 — a shot, thrown back as it came
              freshDummy(h, d, 1.5, 6.5);
              // A 2-damage hit with flags 2, the leg the comment calls a shot.
              Hit shot = Hit.of(d, p, 2).flags(2);
              shot.origin = d.method_19538();
              Combat.hit(shot);
          }).method_36077(4, () -> {
              // Damage taken four ticks after the shot, then a reset so the blow leg is measured
              // from full health.
              v[0] = lost(d);
              freshDummy(h, d, 1.5, 6.5);
          }).method_36077(6, () -> {
              // leg 2 — a blow, thrown back at 1.75x
              Hit blow = Hit.of(d, p, 2).flags(1);
              // A 2-damage hit with flags 1, the leg the comment calls a blow, again thrown from
              // the dummy's position.
              blow.origin = d.method_19538();
              Combat.hit(blow);
          }).method_36077(4, () -> {
              // Damage taken four ticks after the blow, and the number of frogs still reported.
              v[1] = lost(d);
              // Zero is the expected count: after its two throws the frog no longer appears in
              // frogsAt.
              int left = GoldExperience.frogsAt(rt).size();
              StandGameTests.report(String.format(
                      "BEHAV gold_experience frog threw a shot back %.2f (2 x 1), a blow %.2f (2 x 1.75 = 3.5),"
                      + " frogs left %d (0)", v[0], v[1], left));
              // The shot is expected back unchanged, 2 × 1 = 2, within 1.8 to 2.2.
              h.method_46226(v[0] >= 1.8F && v[0] <= 2.2F,
                      "a caught 2-dmg shot should go back as 2, dealt " + v[0]);
              // The blow is expected back at 2 × 1.75 = 3.5, within 3.2 to 3.8.
              h.method_46226(v[1] >= 3.2F && v[1] <= 3.8F,
                      "a caught 2-dmg blow should go back at 1.75x (3.5), dealt " + v[1]);
              // the frog is stone after the two throws
              h.method_46226(left == 0, "the frog should be stone after two throws, " + left + " frogs left");
              StandGameTests.noErrors(h, "behav gold_experience two throws");
          }).method_36075();
    }
}
