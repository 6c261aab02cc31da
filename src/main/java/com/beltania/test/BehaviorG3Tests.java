/*
 * Runs live game tests of one kit feature per round: each test builds a Rig on a fresh floor with
 * a player, a dummy in front and a kit, chains key presses through Rig.press, and checks health
 * lost, HUD flags, kit counters and the dummy's status after each step. start heals the dummy and
 * records its health, each press waits until the runtime is idle, and finish reports the round and
 * requires no stand errors. Damage checks read the dummy's health against the last mark, so each
 * test calls mark again before a step whose damage it measures on its own.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.entity.Owned;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_5134;
import net.minecraft.class_6302;

/**
 * Live behavior of a set of kits, one round per feature: Peekaboo's swat out of hiding,
 * Aqua Necklace's inside, the Photo's clamp, the tank's shells, Janken's theft, the Peel,
 * the missed coat's blindness, Shatter Punch and Restore!, DORARARARA!'s reach, Unravel,
 * Act 3's FREEZE!, and the Fold.
 */
public class BehaviorG3Tests implements FabricGameTest {

    /** A round for one kit: every press first waits until the previous action has finished. */
    private static final class Rig {
        /**
         * The test context that every step and check in the round runs against.
         */
        final class_4516 h;
        final class_3222 p;
        final class_1576 d;
        final StandRuntime rt;
        /**
         * Dummy health at the last mark, held in a one-element array so the sequence lambdas can
         * update it.
         */
        final float[] hp = new float[1];

        /**
         * Uses the default dummy distance: the dummy at z 4 and the player at z 1.5 are 2.5 blocks
         * apart.
         */
        Rig(class_4516 h, String kit, float pitch) {
            this(h, kit, pitch, 4);
        }

        /**
         * Builds the round's arena and actors in order: the floor first, then the player at (1.5,
         * 1.5) with the given pitch, the dummy straight ahead at (1.5, dummyZ), then the kit on
         * the player.
         */
        Rig(class_4516 h, String kit, float pitch, double dummyZ) {
            this.h = h;
            StandGameTests.floor(h);
            p = StandGameTests.player(h, 1.5, 1.5, 0, pitch);
            d = StandGameTests.dummy(h, 1.5, dummyZ);
            rt = StandGameTests.give(p, kit);
            // Cleared at setup so that stand errors left by earlier tests are not in the list when
            // this round starts.
            StandManager.ERRORS.clear();
        }

        /**
         * Adds one press to the sequence: it first waits until the runtime has no action and its
         * recovery time has passed, then holds the key down, and releases it hold ticks later. It
         * does not check cooldowns, so tests that reuse a slot wait for cooldownLeft to reach 0
         * themselves.
         */
        class_4693 press(class_4693 seq, Key k, int hold) {
            return seq.method_36079(() -> h.method_46226(rt.action == null
                    && StandManager.now() >= rt.recoveryUntil,
                    "still busy before " + k))
                    .method_36085(() -> StandGameTests.key(p, k, true))
                    .method_36077(hold, () -> StandGameTests.key(p, k, false));
        }

        /**
         * Records the dummy's current health as the base for dealt.
         */
        void mark() {
            hp[0] = d.method_6032();
        }

        /**
         * Health lost since the last mark; for example a mark at 20.0 and a current health of 15.4
         * give 4.6. Healing after the mark makes it smaller.
         */
        float dealt() {
            return hp[0] - d.method_6032();
        }

        /**
         * The kit's HUD bitfield for this runtime; the tests read bit 1 as the feature being
         * active, and Echoes reads the low two bits as the act.
         */
        int flags() {
            return rt.kit.hudFlags(rt);
        }
    }

    /**
     * Opens a round: after 5 idle ticks it refills the runtime, heals the dummy to its maximum
     * health and marks it, so the first dealt starts from full health.
     */
    private static class_4693 start(Rig r) {
        return r.h.method_36041().method_36076(5).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // Heals only the dummy's health, unlike fresh in the DN2 tests, and does not reset the
            // dummy's Status.
            r.d.method_6033(r.d.method_6063());
            r.mark();
        });
    }

    /**
     * Closes a round: it reports the line, requires that no stand errors were raised, and then
     * lets the sequence succeed.
     */
    private static void finish(class_4693 seq, Rig r, String line) {
        seq.method_36085(() -> {
            StandGameTests.report(line);
            StandGameTests.noErrors(r.h, line);
        }).method_36075();
    }

    /** Peekaboo: hiding makes the first swat a PEEKABOO (+3.5), never a Jab. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_achtung_baby_peekaboo", method_35932 = 200)
    public void achtungBabyPeekaboo(class_4516 h) {
        // Pitch 10 tilts the view slightly down so the swats reach the dummy 2.5 blocks ahead.
        Rig r = new Rig(h, "achtung_baby", 10);
        // Hiding must both apply the checked status effect and set bit 1; the mark that follows
        // means only the swat's damage counts.
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226(r.p.method_6059(class_1294.field_5905)
                        && (r.flags() & 1) != 0, "Invisible Baby did not hide her"))
                .method_36085(r::mark);
        // 4.6 is the 1.6 swat plus the 3.5 bonus, 5.1, less 0.5 of slack; a plain Jab with no
        // bonus stays under it.
        seq = r.press(seq, Key.JAB, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 4.6F,
                        "the first swat out of hiding was not a PEEKABOO (1.6 + 3.5 since round 11), dealt "
                        + r.dealt()))
                .method_36085(() -> h.method_46226(!r.p.method_6059(class_1294.field_5905),
                        "attacking out of hiding did not reveal her"));
        finish(seq, r, "BEHAV achtung_baby peekaboo ok");
    }

    /** Aqua Necklace: Down the Hatch gets inside a soaked dummy, and Churn from inside
     *  hurts the host. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_aqua_necklace_inside", method_35932 = 260)
    public void aquaNecklaceInside(class_4516 h) {
        // Each step depends on the one before: the lash soaks the dummy, Down the Hatch needs that
        // soaked dummy to get inside, and Churn needs to be inside.
        Rig r = new Rig(h, "aqua_necklace", 10);
        class_4693 seq = r.press(start(r), Key.JAB, 2)
                .method_36079(() -> h.method_46226(r.dealt() > 0.0F,
                        "Splash Lash missed the dummy"));
        // Held for 3 ticks rather than 2.
        seq = r.press(seq, Key.SPECIAL_1, 3)
                .method_36079(() -> h.method_46226((r.flags() & 1) != 0,
                        "Down the Hatch on a soaked dummy did not get inside"))
                .method_36085(r::mark);
        // The mark above leaves only Churn's damage counted: 3.5 expected, accepted from 2.8.
        seq = r.press(seq, Key.HEAVY, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 2.8F,
                        "Churn from inside did not hurt the host (3.5), dealt " + r.dealt()));
        finish(seq, r, "BEHAV aqua_necklace inside+churn ok");
    }

    /** The Photo clamps the trapped in place, and Scratch hurts the trapped dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_atom_heart_father_photo", method_35932 = 200)
    public void atomHeartFatherPhoto(class_4516 h) {
        // Pitch 30 aims more steeply at the dummy for Snapshot.
        Rig r = new Rig(h, "atom_heart_father", 30);
        // Holds the absolute x bound that the trapped dummy must not pass.
        final double[] limit = new double[1];
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226(r.rt.kit.extra(r.rt) >= 1,
                        "Snapshot trapped nobody"))
                .method_36085(() -> {
            // Moves the dummy to relative x 7.5 in the same row, to test whether the photo pulls
            // the trapped body back.
            class_243 out = h.method_35978(new class_243(7.5, 1.0, 4.0));
            // Converted to absolute coordinates because the check compares it with the dummy's
            // absolute x; a trapped dummy must end up at relative x 5.6 or less.
            limit[0] = h.method_35978(new class_243(5.6, 1.0, 4.0)).field_1352;
            r.d.method_5859(out.field_1352, out.field_1351, out.field_1350);
        }).method_36079(() -> h.method_46226(r.d.method_23317() <= limit[0],
                "a trapped body walked out of the photo"))
          .method_36085(r::mark);
        seq = r.press(seq, Key.SPECIAL_2, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 2.2F,
                        "Scratch the Photo did not hurt the trapped dummy, dealt " + r.dealt()));
        finish(seq, r, "BEHAV atom_heart_father photo ok");
    }

    /** The tank's shell detonates on the dummy, and Deploy digs the platoon in. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_bad_company_shell_and_post", method_35932 = 200)
    public void badCompanyShellAndPost(class_4516 h) {
        // The shell must deal at least 2.7: the 1 hit and the 2 blast, 3.0 in all, less 0.3 of
        // slack.
        Rig r = new Rig(h, "bad_company", 10);
        class_4693 seq = r.press(start(r), Key.HEAVY, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 2.7F,
                        "the tank shell hit the dummy but did not explode (1 + 2 expected), dealt "
                        + r.dealt()));
        seq = r.press(seq, Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226((r.flags() & 1) != 0,
                        "Deploy did not dig the platoon in"));
        finish(seq, r, "BEHAV bad_company shell+deploy ok");
    }

    /** Janken: PAPER beating the dummy's ROCK steals a third of it, and the Stolen Arm
     *  strikes its owner and goes back. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_boy_i_i_man_janken", method_35932 = 260)
    public void boyIIManJanken(class_4516 h) {
        // Janken's steal is checked against the dummy alone, so the setup first fails if any other
        // living non-Owned entity is nearby.
        Rig r = new Rig(h, "boy_ii_man", 10);
        // Nobody but the dummy may stand within Janken's reach, so the steal is measured alone.
        class_4693 seq = start(r)
                .method_36085(() -> {
            // Searches a box grown by 12 around the player, which takes in the dummy; the player,
            // the dummy, dead entities and Owned entities are left out.
            List<class_1309> others = h.method_35943()
                    .method_8390(class_1309.class,
                            r.p.method_5829().method_1014(12.0),
                            e -> e != r.p && e != r.d && e.method_5805()
                                    && !(e instanceof Owned));
            // A non-empty list fails the setup with the entities found.
            h.method_46226(others.isEmpty(),
                    "test setup: someone else is within Janken's 10 blocks: " + others);
        });
        // After the press the player holds GUARD from 16 ticks on, then the test waits until a
        // third has been stolen and the dummy carries the checked status effect.
        seq = r.press(seq, Key.SIGNATURE, 2)
                .method_36077(16, () -> StandGameTests.key(r.p, Key.GUARD, true))
                .method_36079(() -> h.method_46226(r.rt.kit.extra(r.rt) >= 1
                        && r.d.method_6059(class_1294.field_5911),
                        "PAPER beat the dummy's ROCK at PON but no third was stolen from it"
                        + " (thirds " + r.rt.kit.extra(r.rt) + ")"))
                .method_36085(() -> {
            // GUARD is released before the mark, so the later press starts with only that key
            // down.
            StandGameTests.key(r.p, Key.GUARD, false);
            r.mark();
        });
        // The arm going back must bring the stolen count back to 0 and deal at least 3.0 to the
        // dummy.
        seq = r.press(seq, Key.SPECIAL_1, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 3.0F && r.rt.kit.extra(r.rt) == 0,
                        "the Stolen Arm did not strike its owner and go back"
                        + " (dealt " + r.dealt() + ", thirds " + r.rt.kit.extra(r.rt) + ")"));
        finish(seq, r, "BEHAV boy_ii_man janken ok");
    }

    /** The Peel: Cheap Trick does not peel while the mark faces its user, and Spin Around
     *  turns the mark's back so staring at it peels it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_cheap_trick_peel", method_35932 = 300)
    public void cheapTrickPeel(class_4516 h) {
        // The dummy's turning is left to the test and the kit, so its yaw stays as the test sets
        // it.
        Rig r = new Rig(h, "cheap_trick", 10);
        r.d.method_5977(true);   // no AI: only the test and the kit turn it
        // Yaw 0 faces +z, away from the user at the round's -z end.
        final Runnable keepBack = () -> {      // it turns its back on the user
            // Sets all three yaw fields to the same angle, 0, so no one of them turns it back.
            r.d.method_36456(0.0F);
            r.d.method_5847(0.0F);
            r.d.method_5636(0.0F);
        };
        final Runnable faceUser = () -> {      // it watches the user
            // 180 degrees faces the dummy back toward the user at the -z end.
            r.d.method_36456(180.0F);
            r.d.method_5847(180.0F);
            r.d.method_5636(180.0F);
        };
        // Bit 1 shows Cheap Trick on the dummy; turned toward the user for 8 ticks, the dummy must
        // still carry it afterward.
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226((r.flags() & 1) != 0,
                        "Hand-Off did not put Cheap Trick on the dummy"))
                // Facing the user first: no peel, however long.
                .method_36084(8, faceUser)
                .method_36085(() -> h.method_46226((r.flags() & 1) != 0,
                        "the dummy faced the user after the Hand-Off and still got peeled (dealt "
                        + r.dealt() + ")"));
        // Spin Around must deal at least 2.5 and leave the dummy's yaw within 20 degrees of 0 once
        // passed through class_3532, whatever multiple of 360 it holds.
        seq = r.press(seq, Key.HEAVY, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 2.5F, "Spin Around missed"))
                .method_36085(() -> {
            h.method_46226(Math.abs(class_3532.method_15393(r.d.method_36454())) < 20.0F,
                    "Spin Around did not turn the dummy's back to the user"
                    + " (yaw " + r.d.method_36454() + ")");
            // Marked after Spin Around, so the peel has to deal 3.5 of its own.
            r.mark();
        })
                .method_36079(() -> {
                    // Runs every time the condition is checked, so the dummy keeps its back on the
                    // user until bit 1 clears and 3.5 has been dealt.
                    keepBack.run();              // hold the back on the user while waiting
                    h.method_46226((r.flags() & 1) == 0 && r.dealt() >= 3.5F,
                            "staring at the dummy's back never peeled it"
                            + " (dealt " + r.dealt() + ")");
                });
        finish(seq, r, "BEHAV cheap_trick peel ok");
    }

    /** Cinderella: the Makeover finishes on a still dummy, and a missed coat blinds it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_cinderella_missed_coat", method_35932 = 220)
    public void cinderellaMissedCoat(class_4516 h) {
        // The Makeover must set bit 1; the damage and the checked effect that follow are counted
        // from the mark after it, with no further key press.
        Rig r = new Rig(h, "cinderella", 10);
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226((r.flags() & 1) != 0,
                        "the Makeover never finished on a still dummy"))
                .method_36085(r::mark)
                .method_36079(() -> h.method_46226(r.dealt() >= 2.7F
                        && r.d.method_6059(class_1294.field_5919),
                        "a missed lipstick coat did not take the eyes (dealt " + r.dealt() + ")"));
        finish(seq, r, "BEHAV cinderella coat ok");
    }

    /** Shatter Punch: the dented mark keeps a piece, and Restore! sends it home. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_crazy_diamond_restore", method_35932 = 200)
    public void crazyDiamondRestore(class_4516 h) {
        // Shatter Punch must deal at least 3.3 of its 3.5 and leave the kit's counter at 1 or
        // more; the mark after it isolates Restore!'s damage.
        Rig r = new Rig(h, "crazy_diamond", 10);
        class_4693 seq = r.press(start(r), Key.HEAVY, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 3.3F && r.rt.kit.extra(r.rt) >= 1,
                        "Shatter Punch kept nothing of the dummy (3.5 dmg expected)"))
                .method_36085(r::mark);
        // Restore! must deal at least 1.5 to the dummy and bring the kit's counter back to 0.
        seq = r.press(seq, Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 1.5F && r.rt.kit.extra(r.rt) == 0,
                        "Restore! did not send the piece home into its owner"
                        + " (dealt " + r.dealt() + ")"));
        finish(seq, r, "BEHAV crazy_diamond restore ok");
    }

    /** DORARARARA! connects from 4 blocks and spends Mend. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_crazy_diamond_dora_rush", method_35932 = 200)
    public void crazyDiamondDoraRush(class_4516 h) {
        // Dummy at z 5.5 and player at z 1.5 put them 4 blocks apart, the reach this test asserts.
        Rig r = new Rig(h, "crazy_diamond", 10, 5.5);
        class_4693 seq = r.press(start(r), Key.ULTIMATE, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 3.6F,
                        "DORARARARA! from 4 blocks did not connect (dealt "
                        + r.dealt() + ", gap " + r.p.method_5739(r.d) + ")"))
                .method_36085(() -> {
                    // Requires the resource to sit at least 50 below the kit's maximum, which the
                    // refill in start raised it to.
                    h.method_46226(r.rt.resource <= r.rt.kit.resourceMax - 50.0F,
                            "DORARARARA! did not spend 60 Mend");
                    StandGameTests.report(String.format(
                            "BEHAV crazy_diamond dora rush from 4 blocks: dealt %.2f", r.dealt()));
                });
        finish(seq, r, "BEHAV crazy_diamond dora rush ok");
    }

    /** Earth Wind and Fire: Become an Object hides him; Unravel snares the dummy and ends
     *  the disguise. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_earth_wind_and_fire_unravel", method_35932 = 200)
    public void earthWindAndFireUnravel(class_4516 h) {
        // The first SIGNATURE press hides him, with bit 1 and the checked effect both set; the
        // second press of the same key unravels.
        Rig r = new Rig(h, "earth_wind_and_fire", 10);
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226((r.flags() & 1) != 0
                        && r.p.method_6059(class_1294.field_5905),
                        "Become an Object did not hide him"));
        // Unravel must deal at least 3.7 of its 4 and leave the dummy rooted at the current time,
        // then clear bit 1.
        seq = r.press(seq, Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 3.7F
                        && Status.of(r.d).rooted(StandManager.now()),
                        "Unravel's iron cable did not snare the dummy (4; dealt " + r.dealt() + ")"))
                .method_36085(() -> h.method_46226((r.flags() & 1) == 0,
                        "still an object after unravelling"));
        finish(seq, r, "BEHAV earth_wind_and_fire unravel ok");
    }

    /** Echoes: two Act Changes reach ACT 3, whose FREEZE! weighs the dummy down. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_echoes_three_freeze", method_35932 = 200)
    public void echoesThreeFreeze(class_4516 h) {
        // The act is read from the low two bits of the HUD flags: 2 for ACT 2, 3 for ACT 3.
        Rig r = new Rig(h, "echoes", 10);
        // After the first change the test waits for the SIGNATURE cooldown to reach 0, because
        // press alone would not wait for it.
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226((r.flags() & 3) == 2,
                        "Act Change did not go to ACT 2"))
                .method_36079(() -> h.method_46226(r.rt.cooldownLeft(Slot.SIGNATURE) == 0,
                        "Act Change cooldown"));
        // The second change must raise the act from 2 to 3.
        seq = r.press(seq, Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226((r.flags() & 3) == 3,
                        "the second Act Change did not reach ACT 3"));
        seq = r.press(seq, Key.SPECIAL_1, 2)
                .method_36079(() -> {
                    // The dummy must carry at least one modifier with a negative amount on the
                    // attribute read here; a null instance fails the check rather than throwing.
                    class_1324 a = r.d.method_5996(class_5134.field_23719);
                    h.method_46226(a != null && a.method_6195().stream()
                            .anyMatch(mod -> mod.comp_2449() < 0.0),
                            "3 FREEZE! did not weigh the dummy down");
                });
        finish(seq, r, "BEHAV echoes act3 freeze ok");
    }

    /** Enigma: after two BOO!s the watch folds the dummy into paper, and Crumple hurts it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g3_enigma_fold", method_35932 = 360)
    public void enigmaFold(class_4516 h) {
        // Like Echoes, waits for the SIGNATURE cooldown to clear before pressing it a second time.
        Rig r = new Rig(h, "enigma", 10);
        class_4693 seq = r.press(start(r), Key.SIGNATURE, 2)
                .method_36079(() -> h.method_46226(r.rt.cooldownLeft(Slot.SIGNATURE) == 0,
                        "BOO! cooldown"));
        // After the second BOO! the sequence idles 30 more ticks before SPECIAL_1 is pressed.
        seq = r.press(seq, Key.SIGNATURE, 2)
                .method_36076(30);
        // Folding must set bit 1 and leave the dummy rooted; the mark then isolates Crumple's
        // damage.
        seq = r.press(seq, Key.SPECIAL_1, 2)
                .method_36079(() -> h.method_46226((r.flags() & 1) != 0
                        && Status.of(r.d).rooted(StandManager.now()),
                        "the dummy froze twice when startled, then froze under the watch,"
                        + " but was never folded into paper"))
                .method_36085(r::mark);
        // Crumple must deal at least 3.8 of its expected 4.
        seq = r.press(seq, Key.HEAVY, 2)
                .method_36079(() -> h.method_46226(r.dealt() >= 3.8F,
                        "Crumple did not hurt the folded dummy (4), dealt "
                        + r.dealt()));
        finish(seq, r, "BEHAV enigma fold ok");
    }
}
