/*
 * Game tests that drive Tusk through its acts. Each one presses stand keys on a spawned player
 * aimed at a dummy, then checks act, progress, holes, rotation and damage. Each test builds one
 * step sequence: setup checks, timed key presses, assertions polled until they hold, and a final
 * step that reports the measured damage and fails on any logged stand error.
 */
package com.beltania.test;

import static com.beltania.test.StandGameTests.dummy;
import static com.beltania.test.StandGameTests.floor;
import static com.beltania.test.StandGameTests.give;
import static com.beltania.test.StandGameTests.key;
import static com.beltania.test.StandGameTests.noErrors;
import static com.beltania.test.StandGameTests.player;
import static com.beltania.test.StandGameTests.refill;
import static com.beltania.test.StandGameTests.report;

import com.beltania.combat.Status;
import com.beltania.kits.part7.Tusk;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/** Part 7A behaviour tests: Tusk's nails growing the acts, and the infinite rotation. */
public class BehaviorP7ATests implements FabricGameTest {

    /**
     * Queues a key-down now and the matching key-up holdTicks later, so a release is always queued
     * and no key stays held into later steps.
     */
    private static void press(class_4693 seq, class_3222 p, Key k, int holdTicks) {
        seq.method_36085(() -> key(p, k, true)).method_36077(holdTicks, () -> key(p, k, false));
    }

    /**
     * Takes Tusk from ACT 1 to ACT 2 with nail hits, then checks that an ACT 2 floor hole reaches
     * the dummy, tears it and counts toward ACT 3.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7a_tusk", method_35932 = 600)
    public void tuskNailsGrowTheActs(class_4516 h) {
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = dummy(h, 1.5, 4.5);
        StandRuntime rt = give(p, "tusk");
        // A one-element array, because lambdas can only capture effectively final locals; one step
        // stores the dummy's health here and a later step reads it.
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    refill(rt);
                    h.method_46226(Tusk.act(rt) == 1, "Tusk did not start in ACT 1");
                    h.method_46226(rt.kit.extra(rt) == 8, "Tusk did not start with 8 nails");
                });

        // fire the nails one at a time, a second apart
        for (int i = 0; i < 9; i++) {
            // Healing to full and clearing status before each shot keeps the dummy alive and free
            // of effects from earlier hits.
            seq.method_36085(() -> {
                d.method_6033(d.method_6063());
                Status.reset(d);
            });
            press(seq, p, Key.JAB, 2);
            // 2 held ticks plus 18 idle ones give 20 ticks per shot, one second at 20 ticks a
            // second; there are nine shots for the eight starting nails.
            seq.method_36076(18);
        }
        seq.method_36079(() -> h.method_46226(Tusk.act(rt) == 2,
                "8 nail hits did not take Tusk to ACT 2 (act " + Tusk.act(rt)
                        + ", progress " + Tusk.progress(rt) + ")"));

        // ACT 2: a nail into the floor, and the hole tears when reached
        seq.method_36085(() -> {
            // Clearing recovery and cooldowns and filling the resource lets the ACT 2 jab fire at
            // once.
            rt.recoveryUntil = 0;
            Arrays.fill(rt.cooldownUntil, 0);
            rt.resource = rt.kit.resourceMax;
            p.method_36457(65f);
        });
        press(seq, p, Key.JAB, 2);
        seq.method_36079(() -> h.method_46226(Tusk.holesOut(rt) >= 1,
                "a nail into the floor in ACT 2 left no hole"));
        // Health is sampled only after the heal and reset, so hp[0] minus the later health is the
        // hole's tear alone.
        seq.method_36076(14).method_36085(() -> {
            p.method_36457(10f);
            d.method_6033(d.method_6063());
            Status.reset(d);
            hp[0] = d.method_6032();
            Arrays.fill(rt.cooldownUntil, 0);
            rt.recoveryUntil = 0;
        });
        press(seq, p, Key.SIGNATURE, 2);
        seq.method_36079(() -> h.method_46226(Tusk.holesOut(rt) == 0,
                "the hole never reached the dummy"));
        seq.method_36085(() -> {
            float torn = hp[0] - d.method_6032();
            report(String.format("BEHAV tusk act=%d progress=%d holeTear=%.2f (expect ~2.0)",
                    Tusk.act(rt), Tusk.progress(rt), torn));
            noErrors(h, "tusk behaviour");
            h.method_46226(torn >= 1.5f, "the crawling hole tore for " + torn + ", not about 2.0");
            // Passes if progress counted the hole hit or if the act has already reached 3.
            h.method_46226(Tusk.progress(rt) >= 1 || Tusk.act(rt) == 3,
                    "the hole hit did not count toward ACT 3");
        }).method_36075();
    }

    /**
     * Forces ACT 3 and checks that a landed Golden Spin awakens ACT 4 with no Spin cost shown. It
     * then measures the Infinite Rotation nail's total damage and requires the rotation to end by
     * itself.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7a_tusk_rotation", method_35932 = 400)
    public void tuskGoldenSpinAndInfiniteRotation(class_4516 h) {
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0f, 10f);
        class_1576 d = dummy(h, 1.5, 4.5);
        StandRuntime rt = give(p, "tusk");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    refill(rt);
                    // Setting the act directly skips the climb through ACT 1 and 2; the HUD price
                    // is read with the kit's own flags and extra value.
                    Tusk.testSetAct(rt, 3);
                    // the HUD and the move must agree on what Spin costs
                    h.method_46226(rt.kit.move(Slot.ULTIMATE).hudCost(rt.kit.hudFlags(rt), rt.kit.extra(rt)) == 50f,
                            "the HUD shows a different Golden Spin price from what it charges");
                });

        // a Golden Spin landed in ACT 3 is the entry to ACT 4
        press(seq, p, Key.ULTIMATE, 2);
        seq.method_36079(() -> h.method_46226(Tusk.act(rt) == 4,
                "a landed Golden Spin in ACT 3 did not awaken ACT 4"));

        seq.method_36085(() -> {
            h.method_46226((rt.kit.variant(rt) & 0x10) != 0, "ACT 4 is not drawn with its own model");
            h.method_46226(rt.kit.move(Slot.ULTIMATE).hudCost(rt.kit.hudFlags(rt), rt.kit.extra(rt)) == 0f,
                    "the ACT 4 finale shows a Spin cost");
            // Ending any running action and clearing timers lets the heavy press start at once.
            if (rt.action != null) StandManager.endAction(rt, true);
            rt.recoveryUntil = 0;
            Arrays.fill(rt.cooldownUntil, 0);
            d.method_6033(d.method_6063());
            Status.reset(d);
            hp[0] = d.method_6032();
        });

        // the Infinite Rotation nail starts a rotation that must stop on its own
        press(seq, p, Key.HEAVY, 2);
        seq.method_36079(() -> h.method_46226(Tusk.rotating(rt, d),
                "the Infinite Rotation nail did not start the rotation"));
        // Runs after the start check passes, so the rotation must go from running to stopped
        // within the test's time limit.
        seq.method_36079(() -> h.method_46226(!Tusk.rotating(rt, d),
                "the infinite rotation never stopped"));
        seq.method_36085(() -> {
            float dealt = hp[0] - d.method_6032();
            report(String.format("BEHAV tusk act4 rotationTotal=%.2f (expect ~7.8)", dealt));
            noErrors(h, "tusk rotation behaviour");
            // The expected 7.8 is 3 from the nail plus 6 grinds of 0.8 (4.8); the upper bound of
            // 8.5 catches a rotation that keeps dealing damage.
            h.method_46226(dealt >= 5f, "the nail and its grinding dealt " + dealt + ", not about 3 + 6 x 0.8");
            h.method_46226(dealt <= 8.5f, "the infinite rotation went past its bound (" + dealt + ")");
        }).method_36075();
    }
}
