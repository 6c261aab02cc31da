/*
 * Game tests that give a stand kit to a test player, drive its keys tick by tick, and assert on
 * what the moves did to a dummy, the user, a second player or an NPC. Most tests build a Rig,
 * which sets up the floor, the user, one dummy and the kit. They then append steps to a single
 * sequence: start() heals and resets the dummy and records its health, press() waits until the
 * user is free before holding a key, and finish() reports and checks that StandManager.ERRORS
 * stayed empty. Damage is read as the drop in the dummy's health since the last mark, so each mark
 * has to come just before the action being measured. Some tests set up players or NPCs by hand,
 * and some register per-tick watchers that record timings or states across the whole run.
 */
package com.beltania.test;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part3.Sethan;
import com.beltania.net.Tags;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.Side;
import com.beltania.npc.Skill;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_2183;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_5134;
import net.minecraft.class_6302;
import net.minecraft.class_8113;

/**
 * Behaviour game tests: each one drives a kit's moves against a dummy, a
 * player or an NPC and checks what the moves actually did.
 */
public class BehaviorG2Tests implements FabricGameTest
{
    /**
     * Holds one test's arena: the helper, the user, one dummy, the user's stand runtime and the
     * dummy health saved by mark(). Its sequence methods only append steps to a sequence the
     * caller passes in. A test therefore builds its whole run by calling Rig methods on the same
     * sequence, in the order the steps should happen.
     */
    private static final class Rig
    {
        final class_4516 h;
        final class_3222 p;
        final class_1576 d;
        final StandRuntime rt;
        /**
         * Absolute world position of the dummy's spawn spot, kept so a test can put a knocked-back
         * dummy exactly where it started.
         */
        final class_243 dummyAt;
        /**
         * Dummy health at the last mark() call. dealt() subtracts the current health from it, so
         * it only means something after start() or mark() has run.
         */
        float mark;

        /**
         * The user is placed in column x, facing along +z with the given pitch, and the dummy in
         * the same column at dummyZ. The tests' messages count the gap as dummyZ minus 1.5, so a
         * dummyZ of 7.5 is read as 6 blocks out.
         */
        Rig(class_4516 h, String kit, double x, double dummyZ, float pitch)
        {
            this.h = h;
            StandGameTests.floor(h);
            p = StandGameTests.player(h, x, 1.5, 0, pitch);
            // Converted to absolute coordinates from the same relative x and dummyZ the dummy
            // spawns at, so dummyBack(dummyAt) returns the dummy to its spawn spot.
            dummyAt = h.method_35978(new class_243(x, 1, dummyZ));
            d = StandGameTests.dummy(h, x, dummyZ);
            // The returned runtime is what the tests read and overwrite directly: cooldowns,
            // recovery, resource, flags and the per-slot stats.
            rt = StandGameTests.give(p, kit);
            // Errors logged while the arena was being built are dropped here, so the noErrors
            // check in finish() covers only this test's run.
            StandManager.ERRORS.clear();
        }

        /**
         * StandManager's tick counter. cooldownUntil, recoveryUntil and every Status deadline
         * (rootUntil, burnUntil, stunUntil and so on) are compared against it.
         */
        int now() { return StandManager.now(); }
        /**
         * Saves the dummy's current health as the baseline for dealt(). Calling it again restarts
         * the count, which is how a test isolates one move's damage from earlier ones.
         */
        void mark() { mark = d.method_6032(); }
        /**
         * Positive when the dummy has lost health since the mark, and negative if it healed. For
         * example, a mark at 20 with the dummy now at 18.5 gives 1.5.
         */
        float dealt() { return mark - d.method_6032(); }
        /**
         * Bit 0 of the kit's HUD flags carries a kit-specific state, which each test reads
         * according to its message: the Hound out, Spark! ready, Lovers planted, a face on,
         * Mimicry hiding, or a bet open.
         */
        int flags() { return rt.kit.hudFlags(rt); }
        /**
         * The user is free only when no action is running and the recovery deadline has passed.
         * press() waits on this so a key never goes down while the previous move is still active.
         */
        boolean free() { return rt.action == null && now() >= rt.recoveryUntil; }
        /**
         * Zeroes every cooldown and the recovery deadline and fills stamina. The next move can
         * then be used at once, without waiting out the one before.
         */
        void ready() { Arrays.fill(rt.cooldownUntil, 0); rt.recoveryUntil = 0; rt.stamina = rt.maxStamina(); }
        /**
         * Moves the dummy to a given absolute spot, facing yaw 180 (back toward the user, who
         * faces +z).
         */
        void dummyBack(class_243 at)
        {
            // Velocity is cleared first, so knockback from an earlier hit cannot carry the dummy
            // off its new spot on the next tick.
            d.method_18799(class_243.field_1353);
            d.method_5808(at.field_1352, at.field_1351, at.field_1350, 180, 0);
        }

        // Waits until the user is free, then holds the key for the given ticks.
        class_4693 press(class_4693 seq, Key k, int hold)
        {
            // The free check is a wait, so it retries every tick until the previous move ends. The
            // key goes down in the next step and comes up hold ticks later. Because the steps are
            // appended to seq itself, a caller may ignore the returned sequence and keep appending
            // to seq.
            return seq.method_36079(() -> h.method_46226(free(), "still busy before " + k))
                .method_36085(() -> StandGameTests.key(p, k, true))
                .method_36077(hold, () -> StandGameTests.key(p, k, false));
        }

        // The dummy is whole again, whatever the previous test left in it.
        class_4693 start(int idle)
        {
            // Everything measured later is relative to the state set at the end of this idle: a
            // refilled user, a dummy at full health with its Status cleared, and a fresh mark, so
            // dealt() starts at zero.
            return h.method_36041().method_36076(idle)
                .method_36085(() -> { StandGameTests.refill(rt); d.method_6033(d.method_6063()); Status.reset(d); mark(); });
        }

        void finish(class_4693 seq, String line)
        {
            // Must be the last call on seq. The report and error check cover everything appended
            // before them, and the sequence completes right after.
            seq.method_36085(() -> { StandGameTests.report(line); StandGameTests.noErrors(h, line); })
                .method_36075();
        }
    }

    // Tower of Gray: a sting on a still dummy, then Z right after the jab sends the Hound.
    @class_6302(method_35933 = "behav_g2_tower_of_gray_stings_and_hounds", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void towerOfGrayStingsAndHounds(class_4516 h)
    {
        // Dummy 3 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "tower_of_gray", 1.5, 4.5, 10);
        // After start, 25 more idle ticks pass and the dummy is marked again, so nothing that
        // lands in that idle counts towards the sting.
        class_4693 seq = r.start(10).method_36076(25).method_36085(r::mark);

        // The 1.4 threshold leaves 0.1 of slack below the expected 1.5. The flag check runs once,
        // straight after the damage wait passes: bit 0 must still be clear there, because no Hound
        // has been sent yet.
        r.press(seq, Key.JAB, 1)
            .method_36079(() -> h.method_46226(r.dealt() >= 1.4f,
                "a sting on a still dummy dealt " + r.dealt() + " (1.0 x1.5 = 1.5 expected)"))
            .method_36085(() -> h.method_46226((r.flags() & 1) == 0,
                "the jab's short follow already reads as a Z hound"));

        // Z is held for 2 ticks. A started SIGNATURE cooldown is taken as proof the Hound went
        // out, and bit 0 set then means Z now reads as Recall.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> {
                h.method_46226(r.rt.cooldownLeft(Slot.SIGNATURE) > 0,
                    "Z after a jab did not send the Hound (it recalled the beetle instead)");
                h.method_46226((r.flags() & 1) != 0, "the Hound is out but Z doesn't read Recall");
            });

        r.finish(seq, "BEHAV tower_of_gray sitting duck + Z hound after a jab");
    }

    // Yellow Temperance: Devour's surge hits, the fragment keeps biting, and
    // Feast on the eaten dummy deals damage and gives Mass.
    @class_6302(method_35933 = "behav_g2_yellow_temperance_fragment_eats", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void yellowTemperanceFragmentEats(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "yellow_temperance", 1.5, 4.0, 5);

        // A one-element array, so the lambdas can store the health seen right after the surge; a
        // plain local could not be assigned inside them.
        float[] after = new float[1];
        class_4693 seq = r.start(10);
        // The chain runs in order: wait for the surge (at least 1.4), record the health, then wait
        // until a further 0.7 has been bitten off. After that it clears cooldowns, sets Mass to 30
        // and marks again, so Feast is measured on its own.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226(r.dealt() >= 1.4f, "Devour's surge did not hit the dummy"))
            .method_36085(() -> after[0] = r.d.method_6032())
            .method_36079(() -> h.method_46226(after[0] - r.d.method_6032() >= 0.7f,
                "the fragment did not keep eating (no bites after the surge)"))
            .method_36085(() -> { r.ready(); r.rt.resource = 30; r.mark(); });
        // Feast must deal at least 2.5 and lift Mass from 30 to at least 48, a gain of 18 or more.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> {
                h.method_46226(r.dealt() >= 2.5f, "Feast on the eaten dummy dealt " + r.dealt());
                h.method_46226(r.rt.resource >= 48, "Feast gave no Mass: " + r.rt.resource);
            });

        r.finish(seq, "BEHAV yellow_temperance fragment bites + Feast");
    }

    // Wheel of Fortune: Gasoline Spray soaks the dummy, then Spark! hits it and sets it burning.
    @class_6302(method_35933 = "behav_g2_wheel_of_fortune_soak_then_spark", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void wheelOfFortuneSoakThenSpark(class_4516 h)
    {
        // Pitch 0 keeps the user looking level at the dummy 2.5 blocks out.
        Rig r = new Rig(h, "wheel_of_fortune", 1.5, 4.0, 0);

        class_4693 seq = r.start(10);
        // The soak shows as a status effect on the dummy. Once soaked, bit 0 set means the next Z
        // casts Spark!. The mark here excludes the spray's own damage from the Spark! measurement.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226(r.d.method_6059(class_1294.field_5908), "Gasoline Spray did not soak the dummy"))
            .method_36085(() -> { h.method_46226((r.flags() & 1) != 0, "Z doesn't read Spark! with gas down"); r.mark(); });
        // The Status may be absent, hence the null check before burnUntil. The burn counts only if
        // its deadline is still after the current tick.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> {
                Status st = Status.peek(r.d);
                h.method_46226(r.dealt() >= 2.4f, "Spark! dealt " + r.dealt() + " to the soaked dummy");
                h.method_46226(st != null && st.burnUntil > r.now(), "the soaked dummy is not burning");
            });

        r.finish(seq, "BEHAV wheel_of_fortune soak + spark");
    }

    // Justice: held snips open a Hole, and Puppet Strings then strings up the holed dummy.
    @class_6302(method_35933 = "behav_g2_justice_holes_then_strings", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void justiceHolesThenStrings(class_4516 h)
    {
        // Dummy 1.7 blocks out, close enough for the snips.
        Rig r = new Rig(h, "justice", 1.5, 3.2, 10);

        class_4693 seq = r.start(10);
        // JAB is held for 26 ticks to land the three snips. kit.extra is read as the Hole count
        // and must reach at least 1.
        r.press(seq, Key.JAB, 26)
            .method_36079(() -> h.method_46226(r.rt.kit.extra(r.rt) >= 1, "three snips opened no Hole"));
        // The strings count only if the dummy's Status names this very user as the puppeteer and
        // the puppet deadline is still ahead.
        r.press(seq, Key.SPECIAL_1, 2)
            .method_36079(() -> {
                Status st = Status.peek(r.d);
                h.method_46226(st != null && st.puppetBy == r.p && st.puppetUntil > r.now(),
                    "Puppet Strings did not string up the holed dummy");
            });

        r.finish(seq, "BEHAV justice hole + puppet strings");
    }

    // Lovers: the Infiltrate mote plants Lovers in the dummy, and Pain Spike
    // hurts the user and sends the pain to the host.
    @class_6302(method_35933 = "behav_g2_lovers_plant_and_pain_spike", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void loversPlantAndPainSpike(class_4516 h)
    {
        // Dummy 2.5 blocks out. It becomes the Lovers host.
        Rig r = new Rig(h, "lovers", 1.5, 4.0, 5);
        // The user's own health just before Pain Spike, used to show that the spike also hurts its
        // caster.
        float[] dan = new float[1];

        class_4693 seq = r.start(10);
        // Bit 0 set means Lovers is planted, and after 65 idle ticks it must still be set. ready()
        // then lets HEAVY fire at once, and the mark isolates the spike's damage to the host.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226((r.flags() & 1) != 0, "the Infiltrate mote never planted Lovers in the dummy"))
            .method_36076(65).method_36085(() -> {
                h.method_46226((r.flags() & 1) != 0, "Lovers left the dummy early");
                r.ready();
                r.mark();
                dan[0] = r.p.method_6032();
            });
        // The host should take 3, and 2.5 allows slack. Any drop in the user's health counts as
        // the self-harm.
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> {
                h.method_46226(r.dealt() >= 2.5f, "Pain Spike sent " + r.dealt() + " to the host (3 expected)");
                h.method_46226(r.p.method_6032() < dan[0], "Dan did not hurt himself");
            });

        r.finish(seq, "BEHAV lovers plant + pain spike");
    }

    // Sun: the dummy in the open is baked and slowed; the mirror hides the
    // user and a Sunray drops it.
    @class_6302(method_35933 = "behav_g2_sun_bakes_and_mirror_drops", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void sunBakesAndMirrorDrops(class_4516 h)
    {
        // Dummy 2.5 blocks out in the open, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sun", 1.5, 4.0, 10);

        // The wait retries every tick until the bake has dealt at least 0.4 since start's mark and
        // the dummy's speed attribute carries a modifier with the sun_bake_slow id.
        class_4693 seq = r.start(10)
            .method_36079(() -> {
                class_1324 speed = r.d.method_5996(class_5134.field_23719);
                h.method_46226(r.dealt() >= 0.4f, "the sun never baked the dummy standing in the open");
                // The speed null check comes first in the same expression, so the modifier lookup
                // never runs on a missing attribute.
                h.method_46226(speed != null && speed.method_6199(BeltaNia.id("sun_bake_slow")) != null,
                    "baking did not slow the dummy");
            });
        // Mirror Camouflage shows as a status effect on the user.
        r.press(seq, Key.SPECIAL_2, 2)
            .method_36079(() -> h.method_46226(r.p.method_6059(class_1294.field_5905), "Mirror Camouflage did not hide Fats"));
        // The Sunray jab must remove that same effect from the user.
        r.press(seq, Key.JAB, 1)
            .method_36079(() -> h.method_46226(!r.p.method_6059(class_1294.field_5905), "a Sunray did not drop the mirror"));

        r.finish(seq, "BEHAV sun bake + mirror drop");
    }

    // Strength: Hull Shackles roots the dummy and deals its damage.
    @class_6302(method_35933 = "behav_g2_strength_shackles_root", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void strengthShacklesRoot(class_4516 h)
    {
        // The user stands in column 3.5 here, with the dummy 2.5 blocks ahead in the same column.
        Rig r = new Rig(h, "strength", 3.5, 4.0, 10);

        class_4693 seq = r.start(10);
        r.press(seq, Key.SPECIAL_2, 2)
            .method_36079(() -> {
                Status st = Status.peek(r.d);
                h.method_46226(st != null && st.rootUntil > r.now(), "Hull Shackles did not root the dummy");
                // With 1 base plus 0.5 per cable, one cable gives 1.5, so the 1.4 threshold
                // requires at least one cable to land.
                h.method_46226(r.dealt() >= 1.4f, "Hull Shackles dealt " + r.dealt() + " (1 + 0.5 per cable)");
            });

        r.finish(seq, "BEHAV strength shackles");
    }

    // Geb: Sand Scatter marks the dummy ahead and the mark is credited in the stats.
    @class_6302(method_35933 = "behav_r24_geb_sand_scatter_marks", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void gebSandScatterMarks(class_4516 h)
    {
        // Both user and dummy stand in column 4.5, with the dummy 3 blocks ahead by the rig's
        // spacing.
        Rig r = new Rig(h, "geb", 4.5, 4.5, 10);

        int[] before = new int[1];
        // The SPECIAL_1 entry of slotEffectAt is recorded after start. The check then only needs
        // the value to change, not to know what value the credit writes.
        class_4693 seq = r.start(10).method_36085(() -> before[0] = r.rt.slotEffectAt[Slot.SPECIAL_1.ordinal()]);
        r.press(seq, Key.SPECIAL_1, 2)
            .method_36079(() -> {
                // The mark shows as a glowing status effect on the dummy.
                h.method_46226(r.d.method_6059(class_1294.field_5912),
                    "Sand Scatter did not make the dummy 4.5 blocks ahead glow");
                h.method_46226(r.rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] != before[0],
                    "Sand Scatter marked the dummy but the stats did not credit it (slotEffectAt "
                        + r.rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] + ")");
            });

        r.finish(seq, "BEHAV geb sand scatter marks and credits");
    }

    // Judgement: a clay copy strikes the dummy.
    @class_6302(method_35933 = "behav_g2_judgement_copy_strikes", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void judgementCopyStrikes(class_4516 h)
    {
        // Dummy 3 blocks out in column 4.5.
        Rig r = new Rig(h, "judgement", 4.5, 4.5, 10);
        class_4693 seq = r.start(10);
        // A clay copy's strike counts if it takes 2.4 or more off the dummy.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226(r.dealt() >= 2.4f, "no clay copy struck the dummy (" + r.dealt() + ")"));
        r.finish(seq, "BEHAV judgement clay copy");
    }

    // High Priestess: Mimicry hides the stand as a block, and a dummy moved
    // next to that block gets bitten.
    @class_6302(method_35933 = "behav_g2_high_priestess_ambush_bites", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void highPriestessAmbushBites(class_4516 h)
    {
        // The user looks 45 degrees down, so the disguise block lands close in front of them.
        Rig r = new Rig(h, "high_priestess", 1.5, 6.5, 45);
        // The dummy is moved to (6.5, 6.5), off the user's line, so nothing hits it before the
        // ambush is set.
        r.dummyBack(h.method_35978(new class_243(6.5, 1, 6.5)));

        class_243[] block = new class_243[1];
        // start() does not move the dummy, so it is put back on the side spot, velocity cleared,
        // once the idle has passed.
        class_4693 seq = r.start(10)
            .method_36085(() -> r.dummyBack(h.method_35978(new class_243(6.5, 1, 6.5))));
        // Bit 0 set means Mimicry has hidden the stand.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226((r.flags() & 1) != 0, "Mimicry did not hide the stand"))
            .method_36085(() -> {
                // The disguise is the block display entity nearest the user.
                List<class_8113.class_8115> found = h.method_35943()
                    .method_18467(class_8113.class_8115.class, r.p.method_5829().method_1014(5));
                h.method_46226(!found.isEmpty(), "no disguise block in the arena");
                // Sorted by squared distance to the user, so the first entry is the nearest
                // display.
                found.sort(Comparator.comparingDouble(e -> e.method_5858(r.p)));
                class_8113.class_8115 b = found.get(0);
                // Adds half a block on x and z, treating the display's position as the block's
                // corner. block[0] is then the block's middle at its base height.
                block[0] = new class_243(b.method_23317() + 0.5, b.method_23318(), b.method_23321() + 0.5);
            })
            .method_36076(20)
            .method_36085(() -> {
                // 20 ticks after the disguise is found, the dummy is marked and then moved 1.2
                // blocks along +x from the block's middle. The bite is whatever damage follows
                // that move, and the wait after this step requires at least 2.4 of the expected
                // 2.7.
                r.mark();
                r.dummyBack(new class_243(block[0].field_1352 + 1.2, block[0].field_1351, block[0].field_1350));
            })
            .method_36079(() -> h.method_46226(r.dealt() >= 2.4f,
                "the hidden stand did not bite the dummy beside it (" + r.dealt() + ", 2.7 expected)"));

        r.finish(seq, "BEHAV high_priestess ambush bite");
    }

    // Khnum: Face Change puts a face on with the stand away, and the Ram's
    // Horn out of the face deals the Ambush bonus and drops the face.
    @class_6302(method_35933 = "behav_g2_khnum_face_then_ambush", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void khnumFaceThenAmbush(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "khnum", 1.5, 4.0, 10);

        class_4693 seq = r.start(10);
        // Right after Face Change, bit 0 must be set (a face is on) and the stand must not be
        // summoned.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> {
                h.method_46226((r.flags() & 1) != 0, "Face Change did not put a face on");
                h.method_46226(!r.rt.summoned, "the stand stayed out under the face");
            })
            .method_36085(r::mark);
        // The expected blow is 4 base plus 2 Ambush, 6 in all, with 5.5 allowing slack. Afterwards
        // the face must be gone and the stand summoned.
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> {
                h.method_46226(r.dealt() >= 5.5f, "the Ram's Horn out of the face dealt " + r.dealt() + " (4 + 2 Ambush expected)");
                h.method_46226((r.flags() & 1) == 0, "the face held through a stand blow");
                h.method_46226(r.rt.summoned, "the stand never came out for the blow");
            });

        r.finish(seq, "BEHAV khnum face + ambush ram");
    }

    // Khnum's orange: a shot (flags 2) leaves it on the holder, who takes it;
    // a melee blow (flags 1) passes it back to Khnum.
    @class_6302(method_35933 = "behav_g2_khnum_orange_passes_only_by_hand", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 400)
    public void khnumOrangePassesOnlyByHand(class_4516 h)
    {
        // This test sets up its own arena because it runs two rounds that reset different state
        // than start() does. The dummy is 2 blocks out.
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "khnum");
        StandManager.ERRORS.clear();

        // Slot 0 holds the dummy's health and slot 1 the user's, both taken at the start of each
        // round.
        float[] m = new float[4];
        // near is the dummy's spawn spot and far a spot 5.5 blocks from the user. The dummy is
        // moved to far before each strike.
        class_243 near = h.method_35978(new class_243(1.5, 1, 3.5));
        class_243 far = h.method_35978(new class_243(1.5, 1, 7.0));

        // Round one: after 65 idle ticks, refill the user, record both healths and hold ULTIMATE
        // for 2 ticks. 16 ticks later the dummy is moved far and strikes the user with a flags-2
        // hit, and 50 ticks after that the outcome is read.
        h.method_36041().method_36076(65)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                m[0] = d.method_6032();
                m[1] = p.method_6032();
                StandGameTests.key(p, Key.ULTIMATE, true);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(16, () -> {
                // Both rounds move the dummy to the same far spot before striking, so the two
                // rounds differ only in the hit's flags.
                d.method_18799(class_243.field_1353);
                d.method_5808(far.field_1352, far.field_1351, far.field_1350, 180, 0);
                // Hit.of takes the striker first and the target second. The later Fats tests read
                // this the same way, with the target's health being the one that drops.
                Combat.hit(Hit.of(d, p, 1.0f).flags(2));
            })
            .method_36077(50, () -> {
                // After a shot, the holder must have lost at least 7.5 and Khnum less than 3.
                float dummyTook = m[0] - d.method_6032();
                float userTook = m[1] - p.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV khnum orange after a shot: holder took %.2f, khnum took %.2f", dummyTook, userTook));
                h.method_46226(dummyTook >= 7.5f,
                    "the orange should have gone off on its holder after a shot (" + dummyTook + ")");
                h.method_46226(userTook < 3.0f, "a shot passed the orange back to Khnum (" + userTook + ")");

                // Second round: everything reset, the dummy back near, a fresh orange.
                Arrays.fill(rt.cooldownUntil, 0);
                // Round two resets cooldowns, recovery, both healths and both Status records, so
                // nothing left from round one's orange can count in it.
                rt.recoveryUntil = 0;
                d.method_6033(d.method_6063());
                Status.reset(d);
                Status.reset(p);
                p.method_6033(p.method_6063());
                d.method_18799(class_243.field_1353);
                // The dummy goes back to its spawn spot near the user, velocity cleared, before
                // ULTIMATE is pressed again.
                d.method_5808(near.field_1352, near.field_1351, near.field_1350, 180, 0);
                m[0] = d.method_6032();
                m[1] = p.method_6032();
                StandGameTests.key(p, Key.ULTIMATE, true);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(16, () -> {
                d.method_18799(class_243.field_1353);
                d.method_5808(far.field_1352, far.field_1351, far.field_1350, 180, 0);
                // Zeroes the user's post-damage invulnerability counter, so damage from round one
                // cannot make the user ignore this blow.
                p.field_6008 = 0;
                Combat.hit(Hit.of(d, p, 1.0f).flags(1));
            })
            .method_36077(50, () -> {
                // Round two reverses the expectations: Khnum must take at least 6 (about 7.2 with
                // the clay body) and the holder less than 3.
                float dummyTook = m[0] - d.method_6032();
                float userTook = m[1] - p.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV khnum orange after a punch: holder took %.2f, khnum took %.2f", dummyTook, userTook));
                h.method_46226(userTook >= 6.0f, "a melee blow did not pass the orange back to Khnum ("
                    + userTook + "; about 7.2 expected with the clay body)");
                h.method_46226(dummyTook < 3.0f, "the orange went off on the holder after it was passed back ("
                    + dummyTook + ")");
                // The error check runs only once, after both rounds.
                StandGameTests.noErrors(h, "behav khnum orange");
            })
            .method_36075();
    }

    // Thoth: the Moment trips the dummy on its mark, and the Rolled-Up Comic
    // hits the fated dummy harder.
    @class_6302(method_35933 = "behav_g2_thoth_moment_then_comic", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void thothMomentThenComic(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "thoth", 1.5, 4.0, 5);

        class_4693 seq = r.start(10);
        // The Moment must leave a root on the dummy whose deadline is still ahead, and deal at
        // least 0.9. The mark after it isolates the comic's damage.
        r.press(seq, Key.SPECIAL_1, 2)
            .method_36079(() -> {
                Status st = Status.peek(r.d);
                h.method_46226(st != null && st.rootUntil > r.now(), "the Moment did not trip the dummy on its mark");
                h.method_46226(r.dealt() >= 0.9f, "the Moment's trip dealt " + r.dealt());
            })
            .method_36085(r::mark);
        // The fated comic should deal 4.5, and 4.3 allows slack.
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> h.method_46226(r.dealt() >= 4.3f,
                "the Rolled-Up Comic on a fated dummy dealt " + r.dealt() + " (4.5 expected)"));

        r.finish(seq, "BEHAV thoth moment + fated comic");
    }

    // Sethan: a held Long Shadow shrinks the dummy's scale.
    @class_6302(method_35933 = "behav_g2_sethan_shadow_shrinks", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void sethanShadowShrinks(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sethan", 1.5, 4.0, 10);

        class_4693 seq = r.start(10);
        // SIGNATURE is held for 45 ticks. The wait begins after the release and needs the dummy's
        // scale attribute below 0.93, down from its default of 1.0.
        r.press(seq, Key.SIGNATURE, 45)
            .method_36079(() -> h.method_46226(r.d.method_45325(class_5134.field_47760) < 0.93,
                "Long Shadow did not shrink the dummy (scale "
                    + r.d.method_45325(class_5134.field_47760) + ")"));

        r.finish(seq, "BEHAV sethan regression");
    }

    // Osiris: Bet: First Blood opens on the dummy, and a card hit wins it.
    @class_6302(method_35933 = "behav_g2_osiris_card_wins_first_blood", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void osirisCardWinsFirstBlood(class_4516 h)
    {
        // Dummy 3.5 blocks out, with the user looking 6 degrees down.
        Rig r = new Rig(h, "osiris", 1.5, 5.0, 6);
        // The bet starts with 3 chips, so a +2 win reaches 5. The 4.9 check allows float slack.
        class_4693 seq = r.start(10).method_36085(() -> r.rt.resource = 3);
        // Bit 0 set means the bet is open. 8 idle ticks then pass before the card is thrown.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226((r.flags() & 1) != 0, "Bet: First Blood did not open on the dummy"))
            .method_36076(8);
        // A settled bet clears bit 0, and the chips must have risen to at least 4.9.
        r.press(seq, Key.JAB, 1)
            .method_36079(() -> {
                h.method_46226((r.flags() & 1) == 0, "the card hit did not settle the bet");
                h.method_46226(r.rt.resource >= 4.9f, "a card hit did not win the bet (+2 chips): " + r.rt.resource);
            });

        r.finish(seq, "BEHAV osiris first blood by card");
    }

    // Horus: three Cold Snaps freeze the dummy, and Shatter Beak breaks the ice.
    @class_6302(method_35933 = "behav_g2_horus_freeze_then_shatter", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 400)
    public void horusFreezeThenShatter(class_4516 h)
    {
        // Dummy 2 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "horus", 1.5, 3.5, 10);

        // Each cast waits for the user to be free and puts the dummy back on its spot.
        class_4693 seq = r.start(10);
        // Each of the three casts first waits for the user to be free, and only then calls
        // ready(). Clearing recovery earlier would make free() true while a cast was still
        // running. The 8-tick idle after each press lets the cast land before the next free check.
        for (int i = 0; i < 3; i++)
        {
            seq.method_36079(() -> h.method_46226(r.free(), "busy before Cold Snap"))
               .method_36085(() -> { r.ready(); r.dummyBack(r.dummyAt); });
            r.press(seq, Key.SPECIAL_2, 2).method_36076(8);
        }
        // Frozen is read as a root lasting more than 10 ticks past now. The message's 105 Chill
        // over three casts is 35 per Cold Snap.
        seq.method_36079(() -> {
            Status st = Status.peek(r.d);
            // After the freeze is seen, 18 idle ticks pass. Then ready(), the dummy back on its
            // spot and a fresh mark set up the shatter.
            h.method_46226(st != null && st.rootUntil > r.now() + 10, "three Cold Snaps (105 Chill) did not freeze the dummy");
        }).method_36076(18).method_36085(() -> { r.ready(); r.dummyBack(r.dummyAt); r.mark(); });

        // Shatter Beak should deal 6, and 5.2 allows slack. Broken ice means either no Status at
        // all or a root that has already ended.
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> {
                Status st = Status.peek(r.d);
                h.method_46226(r.dealt() >= 5.2f, "Shatter Beak on the frozen dummy dealt " + r.dealt() + " (6 expected)");
                h.method_46226(st == null || st.rootUntil <= r.now(), "the shatter did not break the ice");
            });

        r.finish(seq, "BEHAV horus freeze + shatter");
    }

    // Tenore Sax: the Final Note does not come early, then hits the dummy left in the maze.
    @class_6302(method_35933 = "behav_g2_tenore_sax_final_note", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 400)
    public void tenoreSaxFinalNote(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "tenore_sax", 1.5, 4.0, 5);
        // The resource is set to 50 right after start, before ULTIMATE is pressed.
        class_4693 seq = r.start(10).method_36085(() -> r.rt.resource = 50);

        // After the press, 150 idle ticks must pass with less than 0.5 dealt. Only then does the
        // wait accept the Final Note, at 4.9 or more.
        r.press(seq, Key.ULTIMATE, 2)
            .method_36076(150).method_36085(() -> h.method_46226(r.dealt() < 0.5f, "the Final Note came early"))
            .method_36079(() -> h.method_46226(r.dealt() >= 4.9f,
                "the Final Note did not hit the dummy left in the maze (" + r.dealt() + ")"));

        r.finish(seq, "BEHAV tenore_sax labyrinth final note");
    }

    // Sethan: a player regressed to 80 has the stand's tools sealed for a
    // short while, but not the jab.
    @class_6302(method_35933 = "behav_g2_r3_sethan_too_young", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 400)
    public void sethanTooYoungForStand(class_4516 h)
    {
        // Two players: the Sethan user faces +z from z 1.5, and the second player, with
        // star_platinum, stands 3 blocks ahead facing back at them.
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        class_3222 q = StandGameTests.player(h, 1.5, 4.5, 180, 0);
        StandRuntime rt = StandGameTests.give(p, "sethan");
        StandRuntime qt = StandGameTests.give(q, "star_platinum");
        StandManager.ERRORS.clear();

        // SIGNATURE goes down after 65 ticks and is not released until the last step, so Long
        // Shadow stays held while both waits run.
        h.method_36041().method_36076(65)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                StandGameTests.refill(qt);
                StandGameTests.key(p, Key.SIGNATURE, true); // Long Shadow
            })
            .method_36079(() -> {
                q.method_24830(true);
                // Regression is read per user and target through Sethan.regressionOf and must
                // reach 80.
                h.method_46226(Sethan.regressionOf(rt, q) >= 80,
                    "Long Shadow did not take the player to 80 Regression ("
                        + Sethan.regressionOf(rt, q) + ")");
            })
            .method_36079(() -> {
                int left = qt.cooldownLeft(Slot.SIGNATURE);
                // The Z cooldown must be between 1 and 41 ticks. At 20 ticks a second, about 2 s
                // is 40 ticks, and 41 gives one tick of slack.
                h.method_46226(left > 0 && left <= 41,
                    "the regressed player's stand was not sealed for about 2 s (Z cooldown "
                        + left + ")");
                // SPECIAL_1 must be on cooldown too, since it is one of the stand's tools.
                h.method_46226(qt.cooldownLeft(Slot.SPECIAL_1) > 0,
                    "R stayed usable while too young for a stand");
                // The jab must stay off cooldown, because the seal covers only the stand's tools.
                h.method_46226(qt.cooldownLeft(Slot.JAB) == 0,
                    "the jab was sealed too (only the stand's tools should be)");
            }).method_36085(() -> {
                // Long Shadow is released only here, after every check has passed.
                StandGameTests.key(p, Key.SIGNATURE, false);
                StandGameTests.report("BEHAV sethan too young for a stand");
                StandGameTests.noErrors(h, "sethan too young");
            })
            .method_36075();
    }

    // Thoth: the Place does not hit a dummy standing outside it at once, but
    // the rewritten page strikes it later.
    @class_6302(method_35933 = "behav_g2_r3_thoth_place_rewrites", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void thothPlaceRewrites(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 20 degrees down.
        Rig r = new Rig(h, "thoth", 1.5, 4.0, 20);
        // A spot 6 blocks to the side in x, level with the dummy's spawn row.
        class_243 aside = h.method_35978(new class_243(7.5, 1, 4.0));

        // The dummy is moved aside and marked after start, so only damage dealt on the aside spot
        // counts.
        class_4693 seq = r.start(10)
            .method_36085(() -> { r.dummyBack(aside); r.mark(); });
        // 45 idle ticks after the press, the dummy must have taken less than 0.5. Then the wait
        // needs at least 2.7 (3 expected) from the rewritten page.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36076(45)
            .method_36085(() -> h.method_46226(r.dealt() < 0.5f,
                "the Place hit the dummy standing outside it (" + r.dealt() + ")"))
            .method_36079(() -> h.method_46226(r.dealt() >= 2.7f,
                "the rewritten page never struck the dummy (" + r.dealt() + ", 3 expected)"));

        r.finish(seq, "BEHAV thoth place rewrites itself");
    }

    // Silver Chariot: the ultimate lunges far enough to catch a dummy 6 blocks out.
    @class_6302(method_35933 = "behav_g2_r3_silver_chariot_lunge", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void silverChariotUltLunges(class_4516 h)
    {
        // Dummy 6 blocks out, with the user looking level.
        Rig r = new Rig(h, "silver_chariot", 1.5, 7.5, 0);
        // Applied in the tests where the move carries the user forward: this lunge and Khnum's
        // charging horn.
        StandGameTests.clientPhysics(h, r.p);

        class_4693 seq = r.start(10);
        // The lunge should deal 8.5 to the dummy 6 blocks out, and 7.5 allows slack.
        r.press(seq, Key.ULTIMATE, 2)
            .method_36079(() -> h.method_46226(r.dealt() >= 7.5f,
                "the lunge did not catch a dummy 6 blocks out (" + r.dealt() + ", 8.5 expected)"));

        r.finish(seq, "BEHAV silver_chariot ultimate lunge");
    }

    // Lovers NPC: with Spite banked at 70 it still plants Lovers in the dummy.
    @class_6302(method_35933 = "behav_g2_r4b_lovers_npc_plants_while_banking", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 400)
    public void loversNpcPlantsWhileBanking(class_4516 h)
    {
        // After the standard floor, a block is placed at y 0 for every x and z from −4 to 11, a 16
        // by 16 pad covering both the NPC's and the dummy's spots.
        StandGameTests.floor(h);
        for (int x = -4; x < 12; x++) for (int z = -4; z < 12; z++)
        {
            h.method_35946(x, 0, z, class_2246.field_10340);
        }
        // The dummy stands 5 blocks ahead of the NPC's spawn spot, in the same column.
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
        StandManager.ERRORS.clear();
        // An enemy NPC at expert skill, facing yaw 0 toward the dummy.
        NpcSpec spec = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 1.5)),
            0, "lovers", Side.ENEMY, Skill.EXPERT, false);
        // This assertion runs during setup, before any sequence, so a failed spawn fails the test
        // at once.
        h.method_46226(spec != null && spec.live != null, "the Lovers NPC did not spawn");

        StandRuntime[] rt = new StandRuntime[1];
        // 5 ticks after the spawn, the NPC's runtime is looked up and its Spite set to 70.
        h.method_36041().method_36076(5)
            .method_36085(() -> {
                rt[0] = StandManager.get(spec.live);
                h.method_46226(rt[0] != null, "the NPC has no stand");
                rt[0].resource = 70;
            })
            .method_36079(() -> {
                // Both conditions must hold on the same attempt, and the wait retries them every
                // tick.
                h.method_46226(d.method_5805(), "the dummy died before Lovers was planted");
                h.method_46226((rt[0].kit.hudFlags(rt[0]) & 1) != 0,
                    "the NPC never planted Lovers while banking Spite");
            })
            .method_36085(() -> {
                StandGameTests.report("BEHAV lovers NPC planted with " + rt[0].resource + " Spite");
                // The NPC is removed before the error check, which then covers its whole run.
                NpcManager.remove(spec);
                StandGameTests.noErrors(h, "lovers npc plants");
            })
            .method_36075();
    }

    // Sun: the bake slow is light, a 2-dmg blow on Fats reaches 2.4, and
    // Glare blinds only briefly.
    @class_6302(method_35933 = "behav_g2_r5_sun_fats_is_soft", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void sunFatsIsSoft(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sun", 1.5, 4.0, 10);
        float[] hp = new float[1];

        // A 65-tick idle before the mark, where the first Sun test waits from a 10-tick start
        // instead.
        class_4693 seq = r.start(65)
            .method_36079(() -> {
                class_1324 speed = r.d.method_5996(class_5134.field_23719);
                // mod stays null when the attribute is missing. The assertion on it throws first,
                // so comp_2449 is never read on null.
                class_1322 mod = speed == null ? null : speed.method_6199(BeltaNia.id("sun_bake_slow"));
                h.method_46226(mod != null, "the sun never baked the dummy");
                // The slow must lie strictly between −0.10 and −0.05, a window around the expected
                // −0.08.
                h.method_46226(mod.comp_2449() > -0.10 && mod.comp_2449() < -0.05, "the bake slow is "
                    + mod.comp_2449() + " (-0.08 expected)");
            })
            .method_36085(() -> {
                // The user's post-damage invulnerability counter is cleared so the scripted blow
                // lands. The health drop is read in the same step as the hit.
                hp[0] = r.p.method_6032();
                r.p.field_6008 = 0;
                Combat.hit(Hit.of(r.d, r.p, 2.0f).flags(1));
                float took = hp[0] - r.p.method_6032();
                StandGameTests.report(String.format("BEHAV sun: a 2-dmg blow on Fats took %.2f", took));
                // 2 damage times 1.2 gives 2.4, accepted strictly between 2.3 and 2.5.
                h.method_46226(took > 2.3f && took < 2.5f,
                    "a 2-dmg blow on Fats took " + took + " (2.4 expected)");
                // ready() lets Glare, the next press, fire at once.
                r.ready();
            });
        r.press(seq, Key.GUARD, 2)
            .method_36079(() -> {
                // Glare is read as a blindness status effect on the dummy, which must exist before
                // its duration is read.
                class_1293 blind = r.d.method_6112(class_1294.field_5919);
                h.method_46226(blind != null, "Glare did not dazzle the dummy");
                // The remaining blindness must be 16 ticks or less when the wait first sees it.
                h.method_46226(blind.method_5584() <= 16, "Glare blinded for " + blind.method_5584()
                    + " ticks (16 at most)");
            });
        r.finish(seq, "BEHAV sun fats soft + short glare");
    }

    // Khnum: the Ram's Horn moves the user in and hits a dummy 4.5 blocks out.
    @class_6302(method_35933 = "behav_g2_r5_khnum_horn_charges", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void khnumHornCharges(class_4516 h)
    {
        // Dummy 4.5 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "khnum", 1.5, 6.0, 5);
        StandGameTests.clientPhysics(h, r.p);

        double[] z0 = new double[1];
        // The user's z is recorded after start, so the charge is measured from where the user
        // stood at the press.
        class_4693 seq = r.start(10).method_36085(() -> z0[0] = r.p.method_23321());
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> {
                // The user must have moved at least 1 block along +z toward the dummy.
                h.method_46226(r.p.method_23321() - z0[0] >= 1.0, "the ram did not charge in (moved "
                    + (r.p.method_23321() - z0[0]) + ")");
                // The horn should deal 4, and 3.8 allows slack.
                h.method_46226(r.dealt() >= 3.8f, "the charging horn missed a dummy 4.5 blocks out ("
                    + r.dealt() + ", 4 expected)");
            });

        r.finish(seq, "BEHAV khnum ram's horn charges in");
    }

    // Lovers: a 1-dmg blow on Dan, then a Pain Spike; the host gets both.
    @class_6302(method_35933 = "behav_g2_r5_lovers_pain_doubled", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void loversPainDoubled(class_4516 h)
    {
        // Dummy 2.5 blocks out. It becomes the Lovers host.
        Rig r = new Rig(h, "lovers", 1.5, 4.0, 5);

        class_4693 seq = r.start(10);
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226((r.flags() & 1) != 0, "the Infiltrate mote never planted Lovers in the dummy"))
            .method_36076(65).method_36085(() -> {
                h.method_46226((r.flags() & 1) != 0, "Lovers left the dummy early");
                r.ready();
                r.mark();
                // The mark comes before the blow, so the 1 that comes straight back to the host
                // counts in dealt(). The user's invulnerability counter is cleared so the blow
                // lands.
                r.p.field_6008 = 0;
                Combat.hit(Hit.of(r.d, r.p, 1.0f).flags(1));
            });
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> {
                StandGameTests.report(String.format(
                    "BEHAV lovers: 1 dmg on Dan + Pain Spike reached the host for %.2f", r.dealt()));
                // Expected total is 1 straight back, plus 3 from the spike, plus 1 Debt, for 5,
                // with 4.8 allowing slack.
                h.method_46226(r.dealt() >= 4.8f, "a 1-dmg blow on Dan then a Pain Spike sent "
                    + r.dealt() + " to the host (1 straight back + 3 + 1 Debt = 5 expected)");
            });

        r.finish(seq, "BEHAV lovers pain x2");
    }

    // Sethan: the regressed dummy is slowed in proportion to its Regression.
    @class_6302(method_35933 = "behav_g2_r6_sethan_child_is_slow", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void sethanChildIsSlow(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sethan", 1.5, 4.0, 10);

        class_4693 seq = r.start(10);
        r.press(seq, Key.SIGNATURE, 45)
            .method_36079(() -> {
                class_1324 speed = r.d.method_5996(class_5134.field_23719);
                // Regression is read after the 45-tick hold, and the expected slow is derived from
                // it.
                float reg = Sethan.regressionOf(r.rt, r.d);
                // The modifier id includes the user's UUID, so it is looked up for this user
                // specifically.
                class_1322 mod = speed == null ? null
                    : speed.method_6199(BeltaNia.id("sethan_speed_" + r.p.method_5667()));
                h.method_46226(mod != null, "no child slow on the regressed dummy (Regression " + reg + ")");
                // For example, Regression 80 gives −0.25 × 80 / 100 = −0.2, and Regression 100
                // gives −0.25.
                double want = -0.25 * reg / 100.0;
                // Must be below −0.05, which rules out a negligible slow, and within 0.03 of the
                // expected value.
                h.method_46226(mod.comp_2449() < -0.05 && Math.abs(mod.comp_2449() - want) < 0.03,
                    "child slow " + mod.comp_2449() + " at Regression " + reg + " (" + want + " expected)");
            });

        r.finish(seq, "BEHAV sethan child slow");
    }

    // The Fool: a 2-dmg blow on the guarding dome lets some damage through and costs Sand.
    @class_6302(method_35933 = "behav_g2_r6_fool_dome_chipped", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void foolDomeChipped(class_4516 h)
    {
        // Dummy 2 blocks out, with the user looking level.
        Rig r = new Rig(h, "the_fool", 1.5, 3.5, 0);
        float[] m = new float[2];

        // After a 65-tick start, Sand is set to 60 and guard held. The 10 idle ticks before the
        // blow give the dome time to stand.
        class_4693 seq = r.start(65)
            .method_36085(() -> { r.rt.resource = 60; StandGameTests.key(r.p, Key.GUARD, true); })
            .method_36076(10)
            .method_36085(() -> {
                m[0] = r.rt.resource;
                m[1] = r.p.method_6032();
                // The blow, the Sand lost and the health lost are all read in the same step, and
                // guard is released only after the Sand reading.
                Combat.hit(Hit.of(r.d, r.p, 2.0f).flags(1));
                float lost = m[0] - r.rt.resource;
                StandGameTests.key(r.p, Key.GUARD, false);
                StandGameTests.report(String.format("BEHAV the_fool dome: a 2-dmg blow cost %.2f Sand, %.2f HP",
                    lost, m[1] - r.p.method_6032()));
                float through = m[1] - r.p.method_6032();
                // 0.8 of the 2 should get through, accepted strictly between 0.6 and 1.0.
                h.method_46226(through > 0.6f && through < 1.0f,
                    "the dome let " + through + " of a 2-dmg blow through (0.8 expected)");
                // 7 Sand expected, accepted from 6.9 to 7.8, with more slack above than below.
                float want = 7.0f;
                h.method_46226(lost > want - 0.1f && lost < want + 0.8f,
                    "a 2-dmg blow on the dome cost " + lost + " Sand (" + want + " expected)");
            });
        r.finish(seq, "BEHAV the_fool dome chipped");
    }

    // Yellow Temperance: a 4-dmg blow from the front is partly soaked.
    @class_6302(method_35933 = "behav_g2_r12_yellow_temperance_front_soak", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void yellowTemperanceFrontSoak(class_4516 h)
    {
        // Dummy 2 blocks out, facing the user, so the blow comes from the front.
        Rig r = new Rig(h, "yellow_temperance", 1.5, 3.5, 0);
        float[] m = new float[2];

        class_4693 seq = r.start(65)
            .method_36085(() -> {
                // Mass is set to 60, and both the user's health and Mass are recorded just before
                // the hit.
                r.rt.resource = 60;
                m[0] = r.p.method_6032();
                m[1] = r.rt.resource;
                Combat.hit(Hit.of(r.d, r.p, 4.0f).flags(1));
                float took = m[0] - r.p.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV yellow_temperance r12 front soak: a 4-dmg blow took %.2f HP, Mass %.1f -> %.1f",
                    took, m[1], r.rt.resource));
                // A 42% soak of 4 leaves 4 × 0.58 = 2.32, accepted strictly between 2.0 and 2.7.
                h.method_46226(took > 2.0f && took < 2.7f, "a 4-dmg front blow took " + took
                    + " HP (about 2.32 expected with a 42% soak); Mass " + m[1] + " -> " + r.rt.resource);
            });
        r.finish(seq, "BEHAV yellow_temperance r12 front soak");
    }

    // Lovers: a 2-dmg blow by the host on Dan comes straight back to the host.
    @class_6302(method_35933 = "behav_g2_r8_lovers_host_blow_comes_back", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void loversHostBlowComesBack(class_4516 h)
    {
        // Dummy 2.5 blocks out. It becomes the Lovers host.
        Rig r = new Rig(h, "lovers", 1.5, 4.0, 5);

        float[] dan = new float[1];
        class_4693 seq = r.start(10);
        r.press(seq, Key.SIGNATURE, 2)
            .method_36079(() -> h.method_46226((r.flags() & 1) != 0, "the Infiltrate mote never planted Lovers in the dummy"))
            .method_36076(65).method_36085(() -> {
                h.method_46226((r.flags() & 1) != 0, "Lovers left the dummy early");
                // The host is marked and Dan's health recorded before the blow, so both sides of
                // it are measured in this single step.
                r.mark();
                dan[0] = r.p.method_6032();
                // The user's invulnerability counter is cleared so the host's 2-damage blow on Dan
                // lands.
                r.p.field_6008 = 0;
                Combat.hit(Hit.of(r.d, r.p, 2.0f).flags(1));
                float danTook = dan[0] - r.p.method_6032();
                StandGameTests.report(String.format("BEHAV lovers: host struck Dan for %.2f, host took %.2f at once",
                    danTook, r.dealt()));
                h.method_46226(danTook > 1.9f, "the host's blow did not land on Dan (" + danTook + ")");
                // The whole 2 must come back to the host within this same step, accepted strictly
                // between 1.9 and 2.2.
                h.method_46226(r.dealt() > 1.9f && r.dealt() < 2.2f, "a 2-dmg blow on Dan sent " + r.dealt()
                    + " straight back to the host (2 expected; 1 or less = the old damage-over-time trickle)");
            });

        r.finish(seq, "BEHAV lovers host blow comes back");
    }

    // Sun: a dummy that steps aside during the Sunray's windup is not hit;
    // one that stands still is.
    @class_6302(method_35933 = "behav_g2_r9_sun_ray_can_be_sidestepped", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void sunRayCanBeSidestepped(class_4516 h)
    {
        // The user stands in column 3.5, with the dummy 3.5 blocks ahead.
        Rig r = new Rig(h, "sun", 3.5, 5.0, 10);
        // A spot 2.5 blocks to the side of the dummy's spawn spot in x.
        class_243 aside = h.method_35978(new class_243(6.0, 1, 5.0));

        float[] m = new float[1];
        // The dodge is scripted by hand rather than with press(), so the release and the move
        // happen in the same step, one tick after the key goes down.
        class_4693 seq = r.start(10).method_36085(r::mark);
        // The dodge: press the ray, then move the dummy 2.5 blocks aside during the windup.
        seq.method_36085(() -> StandGameTests.key(r.p, Key.JAB, true))
            .method_36077(1, () -> { StandGameTests.key(r.p, Key.JAB, false); r.dummyBack(aside); })
            .method_36076(10)
            .method_36085(() -> {
                // 10 ticks after the move, the dummy must have taken less than 1.0.
                StandGameTests.report(String.format("BEHAV sun: sidestepped ray dealt %.2f", r.dealt()));
                h.method_46226(r.dealt() < 1.0f, "the Sunray still hit a dummy that stepped 2.5 blocks aside during the windup ("
                    + r.dealt() + ")");
                // The dummy is left on the aside spot. For the control it does not move after the
                // press.
                r.ready();
                r.mark();
            });
        // Control: a dummy that stands still takes the ray.
        r.press(seq, Key.JAB, 1)
            .method_36079(() -> h.method_46226(r.dealt() >= 1.2f, "a Sunray at a dummy that stood still did not land ("
                + r.dealt() + ")"));
        r.finish(seq, "BEHAV sun ray sidestep");
    }

    // Hermit Purple: the whip misses a dummy beyond its reach and hits one inside it.
    @class_6302(method_35933 = "behav_g2_r9_hermit_purple_whip_reach", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void hermitPurpleWhipReach(class_4516 h)
    {
        // Dummy 5.5 blocks out, beyond the whip's reach.
        Rig r = new Rig(h, "hermit_purple", 1.5, 7.0, 10);

        // A spot 3.3 blocks from the user, inside the reach.
        class_243 near = h.method_35978(new class_243(1.5, 1, 4.8));
        class_4693 seq = r.start(10).method_36085(r::mark);
        // 12 idle ticks after the release give any late hit time to land. Nothing may land, since
        // the reach of 3.8 + 0.8 = 4.6 is less than 5.5.
        r.press(seq, Key.JAB, 1)
            .method_36076(12)
            .method_36085(() -> {
                h.method_46226(r.dealt() < 0.1f, "the whip reached a dummy 5.5 blocks out ("
                    + r.dealt() + "; reach should be 3.8 + 0.8)");
                r.ready();
                r.dummyBack(near);
                r.mark();
            });
        // After moving in to 3.3 blocks, the whip must deal at least 1.2.
        r.press(seq, Key.JAB, 1)
            .method_36079(() -> h.method_46226(r.dealt() >= 1.2f, "the whip missed a dummy 3.3 blocks out ("
                + r.dealt() + ")"));
        r.finish(seq, "BEHAV hermit_purple whip reach");
    }

    // Magician's Red: a blow during the palm's guard point is halved, and the palm still lands.
    @class_6302(method_35933 = "behav_g2_r9b_magicians_red_palm_halves", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void magiciansRedPalmHalves(class_4516 h)
    {
        // Dummy 2 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "magicians_red", 1.5, 3.5, 5);
        float[] hp = new float[1];

        class_4693 seq = r.start(65).method_36085(r::mark);
        // The blow has to arrive 2 ticks into the palm, inside its guard point. So the release,
        // the invulnerability reset and the 2-damage hit on the user all happen in that one step.
        seq.method_36085(() -> StandGameTests.key(r.p, Key.HEAVY, true))
            .method_36077(2, () -> {
                StandGameTests.key(r.p, Key.HEAVY, false);
                hp[0] = r.p.method_6032();
                r.p.field_6008 = 0;
                Combat.hit(Hit.of(r.d, r.p, 2.0f).flags(1));
                float took = hp[0] - r.p.method_6032();
                StandGameTests.report(String.format("BEHAV magicians_red palm: a 2-dmg blow in the guard point took %.2f", took));
                // Halved, 2 becomes 1, accepted strictly between 0.9 and 1.1. Zero would mean the
                // blow was negated.
                h.method_46226(took > 0.9f && took < 1.1f, "a 2-dmg blow in the guard point took "
                    + took + " (1 expected: halved, not negated)");
            })
            .method_36079(() -> h.method_46226(r.dealt() >= 3.1f, "the palm after the guard point dealt "
                + r.dealt() + " (3.3 expected)"));
        r.finish(seq, "BEHAV magicians_red palm halves");
    }

    // Sun: Fats moves at 0.8 with the sun up, and Scorching Noon's rays stun
    // the dummy for at most one tick.
    @class_6302(method_35933 = "behav_g2_r9c_sun_fats_slow_noon_flinch", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 400)
    public void sunFatsSlowNoonFlinch(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sun", 1.5, 4.0, 10);
        int[] worst = new int[1];
        // While watching, keep the longest stun left on the dummy.
        boolean[] watch = new boolean[1];
        // Registered before the sequence and run on every tick of the test. It only records while
        // watch[0] is true, and keeps the largest number of stun ticks still ahead of now.
        h.method_36040(() -> {
            Status st = Status.peek(r.d);
            if (watch[0] && st != null) worst[0] = Math.max(worst[0], st.stunUntil - r.now());
        });

        class_4693 seq = r.start(10)
            .method_36079(() -> {
                // The user's kitSpeed must be 0.8, within 0.01.
                float ks = Status.of(r.p).kitSpeed;
                h.method_46226(Math.abs(ks - 0.8f) < 0.01f, "Fats moves at "
                    + ks + " with the sun up (0.8 expected)");
            })
            .method_36085(() -> {
                // The resource is set to 60 and the watch starts, just before ULTIMATE is pressed.
                r.rt.resource = 60;
                watch[0] = true;
            });
        r.press(seq, Key.ULTIMATE, 2)
            .method_36076(70)
            .method_36085(() -> {
                // The watch is stopped before worst[0] is read, so it can no longer change during
                // the checks.
                watch[0] = false;
                StandGameTests.report(String.format(
                    "BEHAV sun noon: dealt %.2f, longest stun %d", r.dealt(), worst[0]));
                h.method_46226(r.dealt() >= 1.0f, "Scorching Noon never rayed the dummy in the open ("
                    + r.dealt() + ")");
                // A flinch of at most 1 tick passes. Anything longer fails.
                h.method_46226(worst[0] <= 1, "a Scorching Noon ray stunned the dummy "
                    + worst[0] + " ticks (a 1-tick flinch expected)");
            });
        r.finish(seq, "BEHAV sun fats slow + noon flinch");
    }

    // Silver Chariot: Million Pricks lands, and its last hit comes soon after the press.
    @class_6302(method_35933 = "behav_g2_r10_silver_chariot_pricks_short", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void silverChariotPricksShort(class_4516 h)
    {
        // Dummy 3 blocks out, with the user looking level.
        Rig r = new Rig(h, "silver_chariot", 1.5, 4.5, 0);
        int[] start = new int[1];
        int[] lastHit = new int[1];
        float[] hp = new float[1];
        // The tick the dummy's health last dropped.
        h.method_36040(() -> { if (start[0] > 0 && r.d.method_6032() < hp[0]) { lastHit[0] = r.now(); hp[0] = r.d.method_6032(); } });
        class_4693 seq = r.start(10)
            .method_36085(() -> {
                // The baseline health is set before start[0], so the watcher never compares
                // against a stale hp once its gate opens.
                hp[0] = r.d.method_6032();
                start[0] = r.now();
                // SPECIAL_2 is held for 30 ticks, and 10 more ticks pass before the span is read.
                StandGameTests.key(r.p, Key.SPECIAL_2, true);
            })
            .method_36077(30, () -> StandGameTests.key(r.p, Key.SPECIAL_2, false))
            .method_36076(10)
            .method_36085(() -> {
                int span = lastHit[0] - start[0];
                StandGameTests.report(String.format(
                    "BEHAV silver_chariot pricks: dealt %.2f, last hit %d ticks after the press",
                    r.dealt(), span));
                h.method_46226(r.dealt() >= 1.5f, "Million Pricks barely hit the dummy ("
                    + r.dealt() + ")");
                // A 14-tick flurry plus 8 ticks of slack gives the limit of 22.
                h.method_46226(span <= 22, "Million Pricks was still hitting " + span
                    + " ticks after the press (14-tick flurry expected)");
            });
        r.finish(seq, "BEHAV silver_chariot pricks short");
    }

    // Silver Chariot: the thrust misses beyond its reach and lands with the tip bonus inside it.
    @class_6302(method_35933 = "behav_g2_r11_silver_chariot_thrust_reach", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void silverChariotThrustReach(class_4516 h)
    {
        // Dummy 5.7 blocks out, beyond the thrust's reach.
        Rig r = new Rig(h, "silver_chariot", 1.5, 7.2, 0);
        // A spot 3.5 blocks from the user, where the tip bonus applies.
        class_243 tip = h.method_35978(new class_243(1.5, 1, 5.0));

        class_4693 seq = r.start(10).method_36085(r::mark);
        // 12 idle ticks for any late hit, then less than 0.1 is required, since the reach of 4 +
        // 0.8 = 4.8 is less than 5.7.
        r.press(seq, Key.JAB, 1)
            .method_36076(12)
            .method_36085(() -> {
                h.method_46226(r.dealt() < 0.1f, "the thrust reached a dummy 5.7 blocks out ("
                    + r.dealt() + "; reach should be 4 + 0.8)");
                r.ready();
                r.dummyBack(tip);
                r.mark();
            });
        // With the tip bonus the thrust should deal 1.56, and 1.45 allows slack.
        r.press(seq, Key.JAB, 1)
            .method_36079(() -> h.method_46226(r.dealt() >= 1.45f, "the thrust at a dummy 3.5 out dealt "
                + r.dealt() + " (1.56 expected with the tip bonus)"));
        r.finish(seq, "BEHAV silver_chariot thrust reach");
    }

    // Sun: a Sunray pressed and then desummoned before it fires throws no errors.
    @class_6302(method_35933 = "behav_g2_r12_sun_ray_without_a_sun", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void sunRayWithoutASun(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sun", 1.5, 4.0, 10);
        // The release and a direct call to the kit's onDesummon share one step, one tick after the
        // key goes down. 15 idle ticks then give the pending ray time to resolve before ERRORS is
        // read.
        class_4693 seq = r.start(10)
            .method_36085(() -> StandGameTests.key(r.p, Key.JAB, true))
            .method_36077(1, () -> { StandGameTests.key(r.p, Key.JAB, false); r.rt.kit.onDesummon(r.rt); })
            .method_36076(15)
            .method_36085(() -> {
                // The errors are copied into a list, and that copy is what the assertion message
                // prints.
                List<String> errs = new ArrayList<>(StandManager.ERRORS);
                h.method_46226(errs.isEmpty(),
                    "Sun threw with no sun up: " + errs);
            });
        r.finish(seq, "BEHAV sun ray without a sun");
    }

    // Hierophant Green: the lash misses a dummy 6 blocks out.
    @class_6302(method_35933 = "behav_g2_r12_hierophant_lash_reach", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void hierophantLashReach(class_4516 h)
    {
        // Dummy 6 blocks out, with the user looking 8 degrees down.
        Rig r = new Rig(h, "hierophant_green", 1.5, 7.5, 8);

        class_4693 seq = r.start(10).method_36085(r::mark);
        // 14 idle ticks for any late hit. The reach of 4.8 + 0.8 = 5.6 falls short of 6, so less
        // than 0.1 is required.
        r.press(seq, Key.JAB, 1)
            .method_36076(14)
            .method_36085(() -> h.method_46226(r.dealt() < 0.1f,
                "the lash reached a dummy 6 blocks out (" + r.dealt() + "; reach should be 4.8 + 0.8)"));
        r.finish(seq, "BEHAV hierophant lash reach");
    }

    // Magician's Red: the palm Ignites a dummy at 4 Heat, and the Ignite is
    // credited to the palm's slot.
    @class_6302(method_35933 = "behav_g2_r18_magicians_red_ignite_credited", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void magiciansRedIgniteCredited(class_4516 h)
    {
        // Dummy 2 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "magicians_red", 1.5, 3.5, 5);
        float[] before = new float[1];

        class_4693 seq = r.start(10)
            .method_36085(() -> { Status.of(r.d).addHeat(r.now(), 4); before[0] = r.rt.slotDealt[Slot.HEAVY.ordinal()]; r.mark(); });
        r.press(seq, Key.HEAVY, 2)
            .method_36079(() -> {
                // credited is the growth of the HEAVY slot's total over this press.
                float credited = r.rt.slotDealt[Slot.HEAVY.ordinal()] - before[0];
                // 2.4 from the palm plus 2 from Ignite gives 4.4, and 4.0 allows slack.
                h.method_46226(r.dealt() >= 4.0f, "the palm did not Ignite a dummy at 4 Heat (dealt "
                    + r.dealt() + ", 2.4 + 2 expected)");
                // The slot must be credited with all the damage the dummy took, to within 0.05,
                // Ignite included.
                h.method_46226(credited >= r.dealt() - 0.05f,
                    "the palm is credited " + credited + " of the " + r.dealt()
                        + " it caused (Ignite uncredited)");
            });
        r.finish(seq, "BEHAV magicians_red ignite credited");
    }

    // Khnum: the horn lands within a few ticks of the press.
    @class_6302(method_35933 = "behav_g2_r18_khnum_horn_faster", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void khnumHornFaster(class_4516 h)
    {
        // Dummy 4.5 blocks out, with the user looking 5 degrees down.
        Rig r = new Rig(h, "khnum", 1.5, 6.0, 5);
        StandGameTests.clientPhysics(h, r.p);

        // Slot 0 holds the press tick and slot 1 the first tick the hit is seen.
        int[] at = new int[2];
        class_4693 seq = r.start(10)
            .method_36085(() -> { at[0] = r.now(); StandGameTests.key(r.p, Key.HEAVY, true); })
            .method_36077(2, () -> StandGameTests.key(r.p, Key.HEAVY, false))
            .method_36079(() -> {
                // The assertion throws until the hit lands, so the line after it records at[1]
                // only on the first attempt where the damage is already there.
                h.method_46226(r.dealt() >= 3.8f, "the horn missed the dummy 4.5 out (" + r.dealt() + ")");
                // The first tick the hit is seen.
                if (at[1] == 0) at[1] = r.now();
            })
            .method_36085(() -> h.method_46226(at[1] - at[0] <= 8,
                "the horn landed " + (at[1] - at[0]) + " ticks after the press (6-tick windup expected)"));
        r.finish(seq, "BEHAV khnum horn faster");
    }

    // Magician's Red: a dummy at 4 Heat Ignites in the Flame Wall, credited to the defensive slot.
    @class_6302(method_35933 = "behav_g2_r19_magicians_red_fire_ignite_credited", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void magiciansRedFireIgniteCredited(class_4516 h)
    {
        // Dummy 2 blocks out, with the user looking level.
        Rig r = new Rig(h, "magicians_red", 1.5, 3.5, 0);
        float[] before = new float[1];

        class_4693 seq = r.start(10)
            .method_36085(() -> { Status.of(r.d).addHeat(r.now(), 4); before[0] = r.rt.slotDealt[Slot.DEFENSIVE.ordinal()]; r.mark(); });
        r.press(seq, Key.GUARD, 2)
            .method_36079(() -> {
                float credited = r.rt.slotDealt[Slot.DEFENSIVE.ordinal()] - before[0];
                h.method_46226(r.dealt() >= 1.5f, "the dummy at 4 Heat did not Ignite in the Flame Wall (dealt "
                    + r.dealt() + ")");
                // At least 1.5 of the fire's damage must be credited to the DEFENSIVE slot.
                h.method_46226(credited >= 1.5f, "the fire's Ignite (" + r.dealt()
                    + ") was not filed under Flame Wall (credited " + credited + ")");
            });
        r.finish(seq, "BEHAV magicians_red fire ignite credited");
    }

    // Lovers planted in a player is shaken out by holding guard.
    @class_6302(method_35933 = "behav_g2_r20_lovers_shaken_out_fast", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void loversShakenOutFast(class_4516 h)
    {
        // The Lovers user faces +z from z 1.5. The target player, with star_platinum, stands 3.5
        // blocks ahead facing back.
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_3222 q = StandGameTests.player(h, 1.5, 5.0, 180, 0);
        StandRuntime rt = StandGameTests.give(p, "lovers");
        StandGameTests.give(q, "star_platinum");
        StandManager.ERRORS.clear();

        int[] at = new int[1];
        // After 10 ticks, the user refills and presses SIGNATURE for 2 ticks. Once bit 0 shows
        // Lovers planted, the target holds guard and the tick is recorded. The next wait retries
        // until bit 0 clears.
        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.key(p, Key.SIGNATURE, true); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
            .method_36079(() -> h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Lovers never got planted in the player"))
            .method_36085(() -> { StandGameTests.key(q, Key.GUARD, true); at[0] = StandManager.now(); })
            .method_36079(() -> h.method_46226((rt.kit.hudFlags(rt) & 1) == 0, "guard did not shake Lovers out"))
            .method_36085(() -> {
                // The count runs from the tick guard went down to the first tick the cleared flag
                // is seen.
                int took = StandManager.now() - at[0];
                StandGameTests.key(q, Key.GUARD, false);
                StandGameTests.report("BEHAV lovers shaken out after " + took + " ticks of guard");
                // 16 ticks of guard are expected, and 20 are accepted.
                h.method_46226(took <= 20, "shaking Lovers out took " + took + " ticks of guard (16 expected)");
                StandGameTests.noErrors(h, "lovers shaken out");
            })
            .method_36075();
    }

    /**
     * Spawns an enemy NPC at expert skill with the given kit and yaw at (x, 1, z) relative to the
     * test, and fails the test at once if it did not come up live.
     */
    private static NpcSpec npcAt(class_4516 h, double x, double z, float yaw, String kit)
    {
        NpcSpec spec = NpcManager.create(h.method_35943(), h.method_35978(new class_243(x, 1, z)),
            yaw, kit, Side.ENEMY, Skill.EXPERT, false);
        h.method_46226(spec != null && spec.live != null, "the " + kit + " NPC did not spawn");
        return spec;
    }

    // An NPC with the Lovers tag showing raises its guard.
    @class_6302(method_35933 = "behav_g2_r20b_npc_shakes_off_lovers", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void npcShakesOffLovers(class_4516 h)
    {
        // Only the NPC is spawned. The tag is shown on it directly, so no Lovers user is needed.
        StandGameTests.floor(h);
        StandManager.ERRORS.clear();
        NpcSpec spec = npcAt(h, 1.5, 1.5, 0, "star_platinum");

        boolean[] guarded = new boolean[1];
        // Sets guarded on any tick where the lov_in tag shows and the NPC is guarding. It is never
        // cleared, so one such tick is enough to pass.
        h.method_36040(() -> {
            if (spec.live != null && Tags.showing(spec.live, "lov_in"))
            {
                StandRuntime rt = StandManager.get(spec.live);
                if (rt != null && rt.guarding) guarded[0] = true;
            }
        });
        // 30 ticks after spawning, six shows of the tag are scheduled.
        h.method_36041().method_36076(30)
            .method_36085(() -> {
                // Keep the tag showing for the rest of the test.
                for (int i = 0; i < 6; i++)
                {
                    // Shows go out at 0, 15, 30, 45, 60 and 75 ticks from this step, so the tag is
                    // refreshed across about 90 ticks.
                    int at = i * 15;
                    h.method_36003(at, () -> Tags.show(spec.live, "lov_in", "LOVERS INSIDE 5s", -30008, 16));
                }
            })
            .method_36079(() -> h.method_46226(guarded[0],
                "the NPC never raised its guard with Lovers in its head (intent: " + spec.live.brain.intent + ")"))
            .method_36085(() -> {
                // The NPC is removed before the error check.
                NpcManager.remove(spec);
                StandGameTests.noErrors(h, "npc shakes off lovers");
            })
            .method_36075();
    }

    // An NPC with the Talking Head tag showing crouches.
    @class_6302(method_35933 = "behav_g2_r20b_npc_bites_off_tongue", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void npcBitesOffTongue(class_4516 h)
    {
        // Only the NPC is spawned. The th_tongue tag is shown on it directly.
        StandGameTests.floor(h);
        StandManager.ERRORS.clear();
        NpcSpec spec = npcAt(h, 1.5, 1.5, 0, "star_platinum");

        h.method_36041().method_36076(30)
            .method_36085(() -> {
                for (int i = 0; i < 6; i++)
                {
                    // The same schedule of six shows, 15 ticks apart.
                    h.method_36003(i * 15, () -> Tags.show(spec.live, "th_tongue", "TALKING HEAD: LYING 5s", -3695361, 16));
                }
            })
            .method_36079(() -> h.method_46226(spec.live.method_5715(),
                "the NPC never crouched to bite off the tongue (intent: " + spec.live.brain.intent + ")"))
            .method_36085(() -> {
                NpcManager.remove(spec);
                StandGameTests.noErrors(h, "npc bites off tongue");
            })
            .method_36075();
    }

    // An NPC under chip cards from beyond its reach guards only briefly.
    @class_6302(method_35933 = "behav_g2_r20b_npc_runs_in_through_chip", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void npcRunsInThroughChip(class_4516 h)
    {
        // The Osiris user stands at z 7.0 facing back, and the NPC at z 0.5 facing them, 6.5
        // blocks apart.
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 7.0, 180, 0);
        StandRuntime prt = StandGameTests.give(p, "osiris");
        StandManager.ERRORS.clear();
        NpcSpec spec = npcAt(h, 1.5, 0.5, 0, "star_platinum");

        // guardTicks counts every tick the NPC spends guarding. start holds the NPC's distance to
        // the user when the cards begin.
        int[] guardTicks = new int[1];
        double[] start = new double[1];
        // Counts across the whole test, including the 20 idle ticks before any card. Any guarding
        // there counts against the limit too.
        h.method_36040(() -> {
            StandRuntime rt = spec.live == null ? null : StandManager.get(spec.live);
            if (rt != null && rt.guarding) guardTicks[0]++;
        });
        // The starting distance is taken after 20 ticks and used only in the report.
        class_4693 seq = h.method_36041().method_36076(20).method_36085(() -> start[0] = spec.live.method_5739(p));
        // Six card jabs. Each one clears the user's cooldowns and recovery, turns the user to the
        // NPC's eyes and presses JAB, releases a tick later, then idles 6 ticks.
        for (int i = 0; i < 6; i++)
        {
            seq.method_36085(() -> {
                Arrays.fill(prt.cooldownUntil, 0);
                prt.recoveryUntil = 0;
                p.method_5702(class_2183.class_2184.field_9851, spec.live.method_33571());
                StandGameTests.key(p, Key.JAB, true);
            }).method_36077(1, () -> StandGameTests.key(p, Key.JAB, false)).method_36076(6);
        }
        seq.method_36085(() -> {
            double end = spec.live.method_5739(p);
            StandGameTests.report(String.format("BEHAV npc chip: guarded %d ticks, distance %.1f -> %.1f",
                guardTicks[0], start[0], end));
            // At most 6 ticks of guard in total are accepted across all six cards.
            h.method_46226(guardTicks[0] <= 6, "the NPC guarded " + guardTicks[0]
                + " ticks against chip cards from beyond its reach (intent: " + spec.live.brain.intent + ")");
            NpcManager.remove(spec);
            StandGameTests.noErrors(h, "npc runs in through chip");
        }).method_36075();
    }

    // Sun: a Sunray hits only one of two overlapping dummies.
    @class_6302(method_35933 = "behav_g2_r21_sun_ray_one_body", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void sunRayOneBody(class_4516 h)
    {
        // Dummy A stands 2.5 blocks out, with the user looking 10 degrees down.
        Rig r = new Rig(h, "sun", 1.5, 4.0, 10);
        // Dummy B stands 0.2 blocks from dummy A in x, so their bodies overlap.
        class_1576 d2 = StandGameTests.dummy(h, 1.7, 4.0);
        float[] hp = new float[2];

        // start() only touches dummy A, so B is healed and reset here and both healths are
        // recorded in the same step.
        class_4693 seq = r.start(10)
            .method_36085(() -> {
                d2.method_6033(d2.method_6063());
                Status.reset(d2);
                hp[0] = r.d.method_6032();
                hp[1] = d2.method_6032();
            });
        r.press(seq, Key.JAB, 1)
            .method_36076(10)
            .method_36085(() -> {
                float a = hp[0] - r.d.method_6032();
                float b = hp[1] - d2.method_6032();
                StandGameTests.report(String.format("BEHAV sun ray one body: dummy A lost %.2f, dummy B lost %.2f", a, b));
                // A dummy counts as rayed once it has lost 0.7 or more, and exactly one of the two
                // must be.
                int rayed = (a >= 0.7f ? 1 : 0) + (b >= 0.7f ? 1 : 0);
                h.method_46226(rayed == 1, "a Sunray hit " + rayed + " of two overlapping bodies (A lost " + a
                    + ", B lost " + b + "; one expected)");
            });
        r.finish(seq, "BEHAV sun ray one body");
    }

    // Lovers: guard time held before a stun still counts towards shaking Lovers out.
    @class_6302(method_35933 = "behav_g2_r21_lovers_shake_through_stun", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 300)
    public void loversShakeThroughStun(class_4516 h)
    {
        // The same two-player setup as the shake-out test: the Lovers user at z 1.5 and the target
        // 3.5 blocks ahead facing back.
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        class_3222 q = StandGameTests.player(h, 1.5, 5.0, 180, 0);
        StandRuntime rt = StandGameTests.give(p, "lovers");
        StandGameTests.give(q, "star_platinum");
        StandManager.ERRORS.clear();

        int[] at = new int[1];
        // Once Lovers is planted, the target holds guard. After 10 ticks it is stunned for 12. 12
        // ticks later Lovers must still be in, and the clock starts from that tick.
        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.key(p, Key.SIGNATURE, true); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
            .method_36079(() -> h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Lovers never got planted in the player"))
            .method_36085(() -> StandGameTests.key(q, Key.GUARD, true))
            .method_36077(10, () -> Status.of(q).stun(StandManager.now(), 12))
            .method_36077(12, () -> {
                h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Lovers left during the stun (test setup)");
                at[0] = StandManager.now();
            })
            .method_36079(() -> h.method_46226((rt.kit.hudFlags(rt) & 1) == 0, "guard did not shake Lovers out after the stun"))
            .method_36085(() -> {
                // Of the 16 ticks needed, 10 were held before the stun, so about 6 remain.
                int took = StandManager.now() - at[0];
                StandGameTests.key(q, Key.GUARD, false);
                StandGameTests.report("BEHAV lovers shaken out " + took
                    + " ticks after a 12-tick stun (10 of 16 done before it)");
                // Up to 11 ticks are accepted. A full 16 would mean the stun reset the progress.
                h.method_46226(took <= 11, "after the stun the shake took " + took
                    + " more ticks of guard (about 6 expected; 16 means the stun drained it)");
                StandGameTests.noErrors(h, "lovers shake through stun");
            })
            .method_36075();
    }

    // Justice: the first snip deals 1.75.
    @class_6302(method_35933 = "behav_g2_r23_justice_snip", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void justiceSnipR23(class_4516 h)
    {
        // Dummy 1.7 blocks out, close enough for a snip.
        Rig r = new Rig(h, "justice", 1.5, 3.2, 10);

        class_4693 seq = r.start(10);
        // After the 1-tick press and 8 idle ticks, the single snip's damage is read.
        r.press(seq, Key.JAB, 1)
            .method_36076(8)
            .method_36085(() -> {
                StandGameTests.report(String.format("BEHAV justice snip: %.2f", r.dealt()));
                // The first snip must deal between 1.65 and 1.85, around the expected 1.75.
                h.method_46226(r.dealt() >= 1.65f && r.dealt() <= 1.85f,
                    "the first snip dealt " + r.dealt() + " (1.75 expected)");
            });
        r.finish(seq, "BEHAV justice snip r23");
    }

    // Silver Chariot: Armor Off is credited in the stats.
    @class_6302(method_35933 = "behav_g2_r24_armor_off_credited", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void armorOffCredited(class_4516 h)
    {
        // Dummy 3.5 blocks out, with the user looking level.
        Rig r = new Rig(h, "silver_chariot", 1.5, 5.0, 0);
        int[] at = new int[1];

        // The tick just before the press is recorded, and the credit must come at or after it.
        class_4693 seq = r.start(10).method_36085(() -> at[0] = r.now());
        r.press(seq, Key.SIGNATURE, 2)
            .method_36076(14)
            .method_36085(() -> {
                // Read 14 ticks after the release. A SIGNATURE slotEffectAt at or after the
                // recorded tick counts as the credit.
                int g = r.rt.slotEffectAt[Slot.SIGNATURE.ordinal()];
                StandGameTests.report("BEHAV armor off credited at " + (g - at[0]) + " ticks after the press");
                h.method_46226(g >= at[0], "shedding the armor was not credited to Armor Off (slotEffectAt "
                    + g + ", press " + at[0] + ")");
            });
        r.finish(seq, "BEHAV armor off credited");
    }

    // Sun: Mirror Camouflage is credited in the stats.
    @class_6302(method_35933 = "behav_g2_r24_mirror_credited", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void mirrorCredited(class_4516 h)
    {
        // Dummy 3.5 blocks out, with the user looking level.
        Rig r = new Rig(h, "sun", 1.5, 5.0, 0);
        int[] at = new int[1];

        class_4693 seq = r.start(10).method_36085(() -> at[0] = r.now());
        r.press(seq, Key.SPECIAL_2, 2)
            .method_36076(4)
            .method_36085(() -> {
                // Read 4 ticks after the release, together with the invisibility that shows the
                // mirror worked.
                int g = r.rt.slotEffectAt[Slot.SPECIAL_2.ordinal()];
                h.method_46226(r.p.method_6059(class_1294.field_5905), "Mirror Camouflage did not hide Fats (test setup)");
                h.method_46226(g >= at[0], "hiding behind the mirror was not credited (slotEffectAt "
                    + g + ", press " + at[0] + ")");
            });
        r.finish(seq, "BEHAV mirror credited");
    }

    // Thoth: Turn the Page brings the Place due at once, which hits and stuns the dummy.
    @class_6302(method_35933 = "behav_g2_v5_thoth_turn_the_page_snaps", method_35936 = "fabric-gametest-api-v1:empty", method_35932 = 200)
    public void thothTurnThePageSnaps(class_4516 h)
    {
        // Dummy 2.5 blocks out, with the user looking 20 degrees down.
        Rig r = new Rig(h, "thoth", 1.5, 4.0, 20);
        // Slot 0 holds the tick just before the Place is pressed, and slot 1 the tick Turn the
        // Page is released.
        int[] at = new int[2];

        class_4693 seq = r.start(10).method_36085(() -> at[0] = r.now());
        // Checked once, right after the Place's release: nothing may have hit the dummy yet.
        r.press(seq, Key.SIGNATURE, 2)
            .method_36085(() -> h.method_46226(r.dealt() < 0.1f,
                "the Place struck before it was due (" + r.dealt() + ")"));
        // Turn the Page still waits for the user to be free, which is why its tick is recorded
        // after the press rather than before it.
        r.press(seq, Key.SPECIAL_2, 1)
            .method_36085(() -> at[1] = r.now())
            .method_36076(2)
            .method_36085(() -> {
                int since = at[1] - at[0];
                StandGameTests.report(String.format(
                    "BEHAV thoth turn the page: dealt %.2f, page snapped %d ticks after it was written",
                    r.dealt(), since));
                // The page must come less than 40 ticks after the Place, well ahead of its 50-tick
                // due time, so the hit cannot be the Place simply coming due.
                h.method_46226(since < 40, "Turn the Page came " + since
                    + " ticks after the Place (the test needs it well before the 50-tick due)");
                // The snapped Place should deal 4, and 3.8 allows slack.
                h.method_46226(r.dealt() >= 3.8f, "Turn the Page did not bring the Place due at once (dealt "
                    + r.dealt() + ", 4 expected)");
                Status st = Status.peek(r.d);
                // The stun check goes through the Status's own stunned test at the current tick.
                h.method_46226(st != null && st.stunned(r.now()), "the snapped Place did not stun the dummy");
            });
        r.finish(seq, "BEHAV thoth turn the page snaps");
    }
}
