/*
 * Gameplay tests for the Part 7 kits, run as timed sequences against a test floor. Most tests
 * place a player, a dummy or a second player, give the kit by name through StandGameTests.give,
 * and then chain steps that press and release keys and check the kit's own queries and the dummy's
 * health loss. Lambdas in the chain cannot assign captured locals, so the values steps share
 * (health baselines, flags, counts) live in one-element arrays. The shared StandManager.ERRORS is
 * cleared first, and most tests end with a BEHAV report and a StandGameTests.noErrors check.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.kits.part7.BallBreaker;
import com.beltania.kits.part7.CreamStarter;
import com.beltania.kits.part7.OhLonesomeMe;
import com.beltania.kits.part7.ScaryMonsters;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.function.Function;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/** Gameplay behaviour tests for the Part 7 kits (B): sand figure, ball_breaker, scary_monsters, oh_lonesome_me, cream_starter. */
public class BehaviorP7BTests implements FabricGameTest {

    /**
     * Restores the entity to the value method_6063 gives, clears its Status, and returns the
     * health read afterwards. Callers keep this as a baseline: damage dealt is that baseline minus
     * a later reading. Clearing Status keeps effects from earlier steps out of the next
     * measurement.
     */
    private static float freshHp(class_1576 e) {
        e.method_6033(e.method_6063());
        Status.reset(e);
        return e.method_6032();
    }

    /**
     * Appends one key tap to seq. The press comes `after` into the chain and the release 2 after
     * the press. Four taps with after = 12 therefore put a press every 14, counting the 2-step
     * hold. The extended sequence is returned, so callers must reassign seq.
     */
    private static class_4693 tap(class_4693 seq, class_3222 p, Key k, int after) {
        return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
                .method_36077(2, () -> StandGameTests.key(p, k, false));
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_hidden_figure", method_35932 = 100)
    public void hiddenFigureStaysHidden(class_4516 h) {
        StandGameTests.floor(h);
        SandFigureEntity f = new SandFigureEntity(ModEntities.SAND_FIGURE, h.method_35943());
        class_243 at = h.method_35978(new class_243(1.5, 1.0, 1.5));
        f.method_5808(at.field_1352, at.field_1351, at.field_1350, 0.0F, 0.0F);
        // Both setters get true before the figure is added, so the figure already carries these
        // flags when it enters the world. The check 20 later tests that they survived spawning.
        f.method_5875(true);
        f.method_5648(true);
        h.method_35943().method_8649(f);
        h.method_36003(20L, () -> {
            // Reads the flag before method_31472 is called on the figure, so the assertion uses
            // the state as spawned.
            boolean hidden = f.method_5767();
            f.method_31472();
            h.method_46226(hidden, "a kit-hidden figure became visible after spawning (it would draw as a default player)");
            h.method_36036();
        });
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_ball_breaker", method_35932 = 400)
    public void ballBreakerSpinsBackAndGoldenSpinAges(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 15.0F);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5); // 4 blocks down the look line
        StandRuntime rt = StandGameTests.give(p, "ball_breaker");
        // Health baseline shared between the step that throws and the step that measures.
        float[] hp = new float[1];
        // Starts the shared error collection empty, so the closing noErrors call sees only this
        // test's run.
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            // Refills the runtime before the throw so resource or cooldown from setup cannot block
            // the signature move.
            StandGameTests.refill(rt);
            hp[0] = freshHp(d);
            StandGameTests.key(p, Key.SIGNATURE, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false)).method_36077(10, () -> {
            // For example, a baseline of 20 and a reading of 18.5 give dealt 1.5, which clears the
            // 1.3 floor.
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV ball_breaker steelBall=%.2f balls=%d", dealt, BallBreaker.ballsInHand(rt)));
            h.method_46226(dealt >= 1.3F, "the steel ball did not hit the dummy (dealt " + dealt + ")");
            // One ball in hand means one of the two has left. The next step then waits until the
            // count is back at 2, which is the return the test checks.
            h.method_46226(BallBreaker.ballsInHand(rt) == 1, "the thrown ball did not leave the hand");
        }).method_36079(() -> h.method_46226(BallBreaker.ballsInHand(rt) == 2, "the steel ball never spun back to the hand"));
        // the G tap-combo to Golden Spin: four clean beats
        seq = seq.method_36085(() -> {
            // Refills again because the first throw used resource and cooldown. The combo needs an
            // opening press plus four taps.
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SPECIAL_2, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false));
        // Taps two to five of the combo, each pressed 12 after the previous release.
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        // Checks Golden Spin 4 after the last release, then fires the ultimate at once while the
        // state holds.
        seq.method_36077(4, () -> {
            h.method_46226(BallBreaker.golden(rt), "four clean beats did not reach Golden Spin");
            // Only resource is set to the maximum here, not a full refill, so other runtime state
            // from the combo stays as it is.
            rt.resource = rt.kit.resourceMax;
            // The returned baseline is ignored. This phase checks only that the dummy is aged, not
            // how much damage it took.
            freshHp(d);
            StandGameTests.key(p, Key.ULTIMATE, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
          .method_36079(() -> h.method_46226(BallBreaker.aged(rt, d), "Ball Breaker's throw did not age the dummy"))
          .method_36085(() -> {
            StandGameTests.report("BEHAV ball_breaker golden spin -> aged");
            StandGameTests.noErrors(h, "ball_breaker behaviour");
        }).method_36075();
    }

    /** Outside Golden Spin H is the Weak Breaker (2.5 damage, 2 s ageing, 10 s cooldown). In Golden Spin G becomes
     *  the Golden Ball and H becomes Ball Breaker (5 s ageing, 40 s cooldown), usable despite the Weak Breaker's cooldown. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_ball_breaker_golden", method_35932 = 400)
    public void ballBreakerGoldenSpinKeys(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 5.0F);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "ball_breaker");
        float[] hp = new float[1];
        float[] spin = new float[1];
        StandManager.ERRORS.clear();
        // Reads the HUD label of the move in a slot. hudFlags is taken from the current runtime,
        // so the same slot can read differently in and out of Golden Spin.
        Function<Slot, String> label = s -> rt.kit.move(s).label(rt.kit.hudFlags(rt));

        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // Baseline for the Weak Breaker's damage. The label is checked first to prove the spin
            // is not yet active.
            hp[0] = freshHp(d);
            // outside Golden Spin the ultimate is the Weak Breaker
            h.method_46226("Weak Breaker".equals(label.apply(Slot.ULTIMATE)),
                    "H outside Golden Spin reads '" + label.apply(Slot.ULTIMATE) + "', not Weak Breaker");
            StandGameTests.key(p, Key.ULTIMATE, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
          // the Weak Breaker ages for 2 s and deals 2.5
          .method_36079(() -> h.method_46226(BallBreaker.aged(rt, d), "the Weak Breaker did not age the dummy"))
          .method_36085(() -> {
              // Damage and remaining ageing are read only after the wait for aged has passed, so
              // the ageing has already begun.
              float dealt = hp[0] - d.method_6032();
              int left = BallBreaker.agedLeft(rt, d);
              StandGameTests.report(String.format("BEHAV ball_breaker weak=%.2f agedLeft=%d cd=%d", dealt, left,
                      rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE)));
              // Passes on any loss from 1.8 up, so a hit short of the stated 2.5 by up to 0.7
              // still passes.
              h.method_46226(dealt >= 1.8F, "the Weak Breaker dealt " + dealt + ", not 2.5");
              // 2 s is 40 ticks, and at most 45 are allowed. The cooldown must be above 100 and at
              // most 200, which is 10 s: at most half of it may have run by now.
              h.method_46226(left <= 45, "the Weak Breaker aged for " + left + " ticks, not 2 s");
              // 10 s = 200 ticks
              h.method_46226(rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE) > 100
                      && rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE) <= 200,
                      "the Weak Breaker's cooldown is " + rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE) + ", not 10 s");
          })
          // the ball is back in hand for the golden throw
          .method_36079(() -> h.method_46226(BallBreaker.ballsInHand(rt) == 2, "the Weak Breaker's ball never came back"));

        // spin up: four clean beats
        seq = seq.method_36085(() -> {
            // Resource and stamina are both topped up here, not through refill, so the Weak
            // Breaker's ultimate cooldown is left running for the check further on.
            rt.resource = rt.kit.resourceMax;
            rt.stamina = rt.maxStamina(); // refill stamina after the Weak Breaker
            StandGameTests.key(p, Key.SPECIAL_2, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false));
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        seq = tap(seq, p, Key.SPECIAL_2, 12);
        // Waits 6 after the last tap, then checks the spin, the Golden Ball and both relabelled
        // keys before G is pressed again.
        seq = seq.method_36077(6, () -> {
            h.method_46226(BallBreaker.golden(rt), "four clean beats did not reach Golden Spin");
            h.method_46226(BallBreaker.goldenBallReady(rt), "Golden Spin did not give the Golden Ball");
            h.method_46226("Golden Ball".equals(label.apply(Slot.SPECIAL_2)),
                    "G in Golden Spin reads '" + label.apply(Slot.SPECIAL_2) + "'");
            h.method_46226("BALL BREAKER!".equals(label.apply(Slot.ULTIMATE)),
                    "H in Golden Spin reads '" + label.apply(Slot.ULTIMATE) + "'");

            // G throws the Golden Ball, once
            hp[0] = freshHp(d);
            // The baseline is retaken just before the Golden Ball so that only this throw's damage
            // is counted, which must reach 2.0.
            StandGameTests.key(p, Key.SPECIAL_2, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
          .method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 2.0F, "the Golden Ball did not hit the dummy"))
          .method_36085(() -> {
              // After the hit, the ball must be gone while Golden Spin is still on: one throw, and
              // the spin is kept for H.
              h.method_46226(!BallBreaker.goldenBallReady(rt), "the Golden Ball was not used up");
              h.method_46226(BallBreaker.golden(rt), "the Golden Ball ended Golden Spin");
          });

        // H in Golden Spin is Ball Breaker, available despite the Weak Breaker's cooldown
        seq.method_36077(10, () -> {
            // Precondition: the Weak Breaker's cooldown from the first phase must still be
            // running. Otherwise a working H would not show that Ball Breaker ignores it.
            h.method_46226(rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE) > 0,
                    "test setup: the Weak Breaker's cooldown should still be running");
            freshHp(d);
            // Spin before Ball Breaker, used later to prove the move spent none.
            spin[0] = rt.resource;
            StandGameTests.key(p, Key.ULTIMATE, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
          // Ball Breaker ages for 5 s
          .method_36079(() -> h.method_46226(BallBreaker.agedLeft(rt, d) > 60,
                  "Ball Breaker did not age the dummy for 5 s (left " + BallBreaker.agedLeft(rt, d) + ")"))
          .method_36085(() -> {
            StandGameTests.report(String.format("BEHAV ball_breaker golden agedLeft=%d spin %.0f->%.0f cd=%d",
                    BallBreaker.agedLeft(rt, d), spin[0], rt.resource, rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE)));
            // Ball Breaker itself costs no Spin
            h.method_46226(rt.resource + 0.01F >= spin[0], "Ball Breaker charged Spin again after the gallop paid for it");
            // The cooldown must be above 600 of the 800 ticks in 40 s, so it must have started
            // within the last 200.
            h.method_46226(!BallBreaker.golden(rt), "Ball Breaker did not end Golden Spin");
            h.method_46226(rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE) > 600,
                    "Ball Breaker's 40 s cooldown did not start");
            StandGameTests.noErrors(h, "ball_breaker golden keys");
        }).method_36075();
    }

    /** The gallop rides through a light jab; a 3-damage blow breaks it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_ball_breaker_gallop_armor", method_35932 = 300)
    public void ballBreakerGallopRidesThroughLightBlows(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 0.0F);
        // Second player placed 4 blocks from the caster along the first coordinate. It is used
        // only as the source of the two hits.
        class_3222 a = StandGameTests.player(h, 5.5, 1.5, 0.0F, 0.0F);
        StandRuntime rt = StandGameTests.give(p, "ball_breaker");
        StandManager.ERRORS.clear();

        // A longer opening wait, 65, than the 10 used by the single-player tests, before the
        // gallop starts.
        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            StandGameTests.key(p, Key.SPECIAL_2, true);               // start the gallop
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
          .method_36077(3, () -> {
            // While galloping, the runtime holds a non-null action tied to SPECIAL_2. The same
            // pair is checked after each blow.
            h.method_46226(rt.action != null && rt.actionSlot == Slot.SPECIAL_2,
                    "the gallop did not start (action " + rt.action + ")");
            // a jab lands on the armor
            Combat.hit(Hit.of(a, p, 1.2F).stun(6).flags(1));
          })
          .method_36077(2, () -> {
            // The 1.2 hit has landed. The gallop must still be the current action before the 3.0
            // blow is sent.
            h.method_46226(rt.action != null && rt.actionSlot == Slot.SPECIAL_2,
                    "a 1.2 jab broke the gallop (action " + rt.action + ")");
            // a heavier blow breaks it
            Combat.hit(Hit.of(a, p, 3.0F).stun(10).flags(1));
          })
          .method_36077(2, () -> {
            StandGameTests.report("BEHAV ball_breaker gallopArmor action=" + rt.action + " golden=" + BallBreaker.golden(rt));
            StandGameTests.noErrors(h, "ball_breaker gallop armor");
            // Either no action, or one from another slot, counts as broken.
            h.method_46226(rt.action == null || rt.actionSlot != Slot.SPECIAL_2,
                    "a 3-damage blow did not break the gallop");
            // A broken gallop must not still lead into Golden Spin.
            h.method_46226(!BallBreaker.golden(rt), "a broken gallop still reached Golden Spin");
        }).method_36075();
    }

    /** Five claw doses turn the dummy into a dinosaur. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_scary_monsters", method_35932 = 400)
    public void scaryMonstersFiveDosesTurnThem(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 15.0F);
        // Dummy 2 blocks away, so claws reach it without the caster moving.
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5); // 2 blocks down the look line
        StandRuntime rt = StandGameTests.give(p, "scary_monsters");
        boolean[] turned = new boolean[1];
        // Highest dose count seen, reported and quoted in the failure message when the dummy never
        // turns.
        int[] most = new int[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10).method_36085(() -> StandGameTests.refill(rt));
        // Nine claws against the five doses named in the check. Turning is latched into turned[0]
        // the first time it is seen.
        for (int i = 0; i < 9; i++) {
            seq = tap(seq, p, Key.JAB, 12).method_36085(() -> {
                // Health is restored after each claw so the repeated hits cannot kill the dummy
                // before it can turn.
                d.method_6033(d.method_6063());
                most[0] = Math.max(most[0], ScaryMonsters.stacks(rt, d));
                if (ScaryMonsters.turned(rt, d)) turned[0] = true;
            });
            // reset the jab cooldown before the next claw
            seq = seq.method_36077(4, () -> {
                // Zeroes the jab's cooldown entry directly, so each claw fires 12 after the
                // previous step and is not held off by the cooldown.
                rt.cooldownUntil[Slot.JAB.ordinal()] = 0;
                // Turned is checked again 4 later, so a turn seen after either step counts.
                if (ScaryMonsters.turned(rt, d)) turned[0] = true;
            });
        }
        seq.method_36085(() -> {
            StandGameTests.report(String.format("BEHAV scary_monsters mostDoses=%d turned=%s", most[0], turned[0]));
            StandGameTests.noErrors(h, "scary_monsters behaviour");
            h.method_46226(turned[0], "five claws did not turn the dummy into a dinosaur (most doses seen " + most[0] + ")");
        }).method_36075();
    }

    /** An NPC walking into a buried dinosaur's claw range wakes it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_scary_monsters_fossil", method_35932 = 400)
    public void scaryMonstersFossilCatchesSomeoneWalkingIn(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 15.0F);
        // 5.8 blocks from the caster, with yaw 180 facing back toward the caster.
        class_3222 a = StandGameTests.player(h, 1.5, 7.3, 180.0F, 0.0F); // 5.8 blocks away, facing the player
        StandRuntime rt = StandGameTests.give(p, "scary_monsters");
        // The walker is given a kit as well, star_platinum.
        StandGameTests.give(a, "star_platinum");
        float[] hp = new float[1];
        double[] z = new double[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(rt);
            // aim the planter at the fossil spot for the NPC
            class_243 spot = ScaryMonsters.fossilSpot(p, a, StandManager.now());
            // dv runs from the point method_33571 gives on the caster to 0.1 below the spot.
            class_243 dv = spot.method_1031(0.0, -0.1, 0.0).method_1020(p.method_33571());
            // Yaw from dv: a dv pointing straight along +z gives atan2(-0, dz) = 0 degrees, the
            // same yaw 0 the other tests use to look down the dummy line. The yaw is also passed
            // to method_5847.
            p.method_36456((float) Math.toDegrees(Math.atan2(-dv.field_1352, dv.field_1350)));
            p.method_5847(p.method_36454());
            // Pitch is the negated elevation angle of dv over its horizontal length, so a spot
            // below the caster gives a positive pitch.
            p.method_36457((float) -Math.toDegrees(Math.atan2(dv.field_1351,
                    Math.sqrt(dv.field_1352 * dv.field_1352 + dv.field_1350 * dv.field_1350))));
            StandGameTests.key(p, Key.SPECIAL_1, true);           // bury one ahead
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
          .method_36085(() -> h.method_46226(ScaryMonsters.fossilOut(rt), "no fossil was laid at the NPC's spot"))
          // walk the NPC in, about four blocks a second: into the claw range
          .method_36076(16).method_36085(() -> {
            // Clears the walker's Status before its health and position are recorded, so the loss
            // counts only the fossil's lunge.
            Status.reset(a);
            hp[0] = a.method_6032();
            z[0] = a.method_23321();
        }).method_36084(40, () -> {
            // The walker stops 2.4 blocks short of the caster.
            double stop = p.method_23321() + 2.4;
            // A move is made only if it stays beyond the stop. From 5.8 blocks away, 15 moves of
            // 0.22 reach 2.5, and a 16th would reach 2.28, past 2.4, so the walker halts. 0.22 a
            // step at 20 a second is the 4.4 blocks a second the comment above describes.
            if (z[0] - 0.22 > stop) { z[0] -= 0.22; a.method_5859(a.method_23317(), a.method_23318(), z[0]); }
        }).method_36085(() -> {
            float lost = hp[0] - a.method_6032();
            StandGameTests.report(String.format("BEHAV scary_monsters fossilWalkIn=%.2f out=%s (expect ~3)", lost, ScaryMonsters.fossilOut(rt)));
            StandGameTests.noErrors(h, "scary_monsters fossil");
            h.method_46226(!ScaryMonsters.fossilOut(rt), "the fossil never woke for someone walking in to claw range");
            // A fossil that is gone only proves it woke. The lost-health floor of 2.0 also proves
            // the lunge hit.
            h.method_46226(lost >= 2.0F, "the fossil's lunge dealt only " + lost);
        }).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_oh_lonesome_me", method_35932 = 300)
    public void ohLonesomeMeRopesThenSplits(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 10.0F);
        // Dummy 5 blocks away with pitch 10, the lasso's range in this test.
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5); // 5 blocks down the look line
        StandRuntime rt = StandGameTests.give(p, "oh_lonesome_me");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            hp[0] = freshHp(d);
            StandGameTests.key(p, Key.SIGNATURE, true);           // cast the rope
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36079(() -> h.method_46226(OhLonesomeMe.ropedBy(rt, d), "the lasso did not rope the dummy"))
          .method_36077(8, () -> {
            // The baseline is retaken after the rope lands, so only Split Apart's damage is
            // measured.
            hp[0] = freshHp(d);
            StandGameTests.key(p, Key.SPECIAL_2, true);           // split apart
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
          .method_36077(2, () -> {
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV oh_lonesome_me split=%.2f", dealt));
            StandGameTests.noErrors(h, "oh_lonesome_me behaviour");
            h.method_46226(OhLonesomeMe.armsSplit(rt, d), "Split Apart did not split the roped dummy's arms off");
            // Passes on any loss from 1.0 up, against a stated 1.5.
            h.method_46226(dealt >= 1.0F, "Split Apart dealt " + dealt + ", not 1.5");
        }).method_36075();
    }

    /** The rope isn't wasted: Z again while it holds slides over and kicks. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_oh_lonesome_me_slidekick", method_35932 = 300)
    public void ohLonesomeMeEarlyZSlideKicks(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 10.0F);
        // Dummy 2.5 blocks away, close enough for the slide kick the second Z makes.
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.0); // 2.5 blocks down the look line
        StandRuntime rt = StandGameTests.give(p, "oh_lonesome_me");
        float[] hp = new float[1];
        boolean[] busy = new boolean[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            freshHp(d);
            StandGameTests.key(p, Key.SIGNATURE, true);           // cast the rope
        }).method_36077(1, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36079(() -> h.method_46226(OhLonesomeMe.ropedBy(rt, d), "the lasso did not rope the dummy"))
          .method_36085(() -> {
            // the dummy is roped: note whether the caster is still busy
            busy[0] = rt.busy();
            // Health restored and the baseline taken right after the catch, so the 30-step wait
            // measures only the kick.
            d.method_6033(d.method_6063());
            hp[0] = d.method_6032();
            // Pressed in the same step the rope is seen. busy[0] is only reported, not asserted,
            // so the test passes whether or not the caster is still busy.
            StandGameTests.key(p, Key.SIGNATURE, true);           // early Z: slide in and kick
        }).method_36077(1, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(30, () -> {
            // The drop in health, a floor of 1.5 against a stated 2.5, plus the rope being gone,
            // shows the second Z was spent on the kick.
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV oh_lonesome_me earlyZ busy=%s kick=%.2f roped=%s",
                    busy[0], dealt, OhLonesomeMe.ropedBy(rt, d)));
            StandGameTests.noErrors(h, "oh_lonesome_me slide kick");
            // the second Z spends the rope on the kick
            h.method_46226(!OhLonesomeMe.ropedBy(rt, d), "Z again right after the catch was dropped: no slide kick, the rope is still on");
            h.method_46226(dealt >= 1.5F, "the slide kick dealt " + dealt + ", not 2.5");
        }).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_cream_starter", method_35932 = 300)
    public void creamStarterGlobThenHarden(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 12.0F);
        // Dummy 5 blocks away with pitch 12 for the glob.
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5); // 5 blocks down the look line
        StandRuntime rt = StandGameTests.give(p, "cream_starter");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            hp[0] = freshHp(d);
            StandGameTests.key(p, Key.SIGNATURE, true);           // split off a flesh glob
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36079(() -> h.method_46226(CreamStarter.creamed(rt, d), "the flesh glob did not coat the dummy"))
          .method_36077(10, () -> {
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report(String.format("BEHAV cream_starter glob=%.2f", dealt));
            // The same key again, 10 after the coat was seen, is the harden input.
            h.method_46226(dealt >= 1.5F, "the glob dealt " + dealt + ", not 2");
            // Z again: the coat hardens into a root
            StandGameTests.key(p, Key.SIGNATURE, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36077(1, () -> {
            StandGameTests.noErrors(h, "cream_starter behaviour");
            // A rootUntil later than StandManager.now() means a hold is still in force on the
            // dummy.
            h.method_46226(Status.of(d).rootUntil > StandManager.now(), "Z again did not harden the flesh into a hold");
            // The harden must also remove the coat, so one glob cannot be hardened twice.
            h.method_46226(!CreamStarter.creamed(rt, d), "the coat was not used up by the hardening");
        }).method_36075();
    }

    /** Z again right after the glob lands hardens the coat into a hold instead of being a wasted keypress. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7b_cream_starter_harden_early", method_35932 = 300)
    public void creamStarterEarlyZHardens(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0F, 12.0F);
        // Dummy 2.5 blocks away, nearer than the 5 blocks of the basic glob test.
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
        StandRuntime rt = StandGameTests.give(p, "cream_starter");
        boolean[] busy = new boolean[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            freshHp(d);
            StandGameTests.key(p, Key.SIGNATURE, true);           // split off a flesh glob
        }).method_36077(1, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36079(() -> h.method_46226(CreamStarter.creamed(rt, d), "the flesh glob did not coat the dummy"))
          .method_36085(() -> {
            // the coat is on: note whether the caster is still busy
            busy[0] = rt.busy();
            // Pressed in the step the coat first shows. busy[0] goes only into the report line.
            StandGameTests.key(p, Key.SIGNATURE, true);           // early Z: harden right now
        }).method_36077(1, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36079(() -> h.method_46226(!CreamStarter.creamed(rt, d), "Z again right after the glob landed was dropped: the coat never hardened"))
          .method_36085(() -> {
            // The wait until the coat is gone comes first, so the root is checked at the moment it
            // came off.
            StandGameTests.report(String.format("BEHAV cream_starter earlyZ busy=%s rooted=%s", busy[0], Status.of(d).rootUntil > StandManager.now()));
            StandGameTests.noErrors(h, "cream_starter early harden");
            // the coat must have hardened into a hold, not just come off
            h.method_46226(Status.of(d).rootUntil > StandManager.now(), "the coat came off without hardening into a hold");
        }).method_36075();
    }
}
