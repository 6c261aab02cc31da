/*
 * Game tests that each drive one stand move through simulated key presses and check what it does
 * to a dummy, a second player or the user. A test lays a floor, spawns a user (and a dummy or
 * second player) through StandGameTests, gives a kit, clears StandManager.ERRORS, then chains
 * timed steps: a key goes down, comes up a couple of ticks later, and a later step reads health,
 * Status, kit resource or hudFlags bits, reports the values and asserts on them. Values pass
 * between steps through one-slot arrays, because the lambdas can only capture effectively final
 * locals. Some tests add a per-tick listener to catch peaks such as the longest stun or the first
 * rooted tick. Tests that need PvP switch it on through pvpOn and restore the old setting before
 * asserting, and the last step calls noErrors so anything the stand code logged fails the test.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.kits.HermitPurple;
import com.beltania.kits.part3.EbonyDevil;
import com.beltania.kits.part3.Horus;
import com.beltania.moves.Hitbox;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1294;
import net.minecraft.class_1576;
import net.minecraft.class_2183;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4516;
import net.minecraft.class_6302;
import net.minecraft.server.MinecraftServer;

/**
 * Behavior tests for single stand moves. Each step reports its measurements through
 * {@link StandGameTests#report} before asserting on them.
 */
public class BehaviorG1Tests implements FabricGameTest {

  /**
   * Total damage a dummy has taken, as the gap between the value it is measured against and its
   * current health (method_6032, the same reading the tests snapshot as hp). It is cumulative, not
   * a delta from a snapshot, so a test that fires a second move must snapshot health first or
   * subtract an earlier dealt() value, as the Water Lash test does with far[0].
   */
  static float dealt(class_1576 d) { return d.method_6063() - d.method_6032(); }
  /**
   * StandManager's tick clock. Status deadlines such as stunUntil, suspendUntil and burnUntil are
   * compared against it, so a deadline minus now() is the number of ticks still left, which is how
   * the stun-tracking listeners measure a stun's length.
   */
  static int now() { return StandManager.now(); }

  /** Turns PvP on and returns the previous setting. */
  static boolean pvpOn(class_4516 h) {
    // The PvP setting lives on the server, not on the test structure, so it is global for every
    // test running at the same time. Callers keep the returned value and write it back before
    // their assertions, because a failed assertion ends the step and would otherwise leave PvP
    // switched on.
    MinecraftServer server = h.method_35943().method_8503();
    boolean was = server.method_3852();
    // Switched on unconditionally; the returned previous value is the only record of what to
    // restore.
    server.method_3815(true);
    return was;
  }

  /**
   * Star Finger goes through a raised guard and still grants +10 Focus on the hit.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_star_platinum_finger_ignores_guard", method_35932 = 300)
  public void starPlatinumFingerIgnoresGuard(class_4516 h) {
    // The shared floor helper; the attacker and defender here are both players, so without PvP on
    // the finger could not hurt the defender at all.
    StandGameTests.floor(h);
    // Attacker at z 1.5 looking level along +Z; the defender at z 5.0 with yaw 180 looks back at
    // it, 3.5 blocks away.
    class_3222 atk = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_3222 def = StandGameTests.player(h, 1.5, 5.0, 180.0f, 0);
    StandRuntime a = StandGameTests.give(atk, "star_platinum");
    StandRuntime d = StandGameTests.give(def, "star_platinum");
    // m[0] is the defender's health and m[1] the attacker's Focus, both read in the same tick the
    // finger is pressed, so the later differences cover only this one move.
    float[] m = new float[2];
    // Filled from the defender's runtime when the finger fires, so a guard that never went up
    // shows as its own failure instead of making the through-guard check pass for the wrong
    // reason.
    boolean[] guardUp = new boolean[1];
    // Previous PvP setting, written back in the final step.
    boolean pvp = pvpOn(h);
    // Cleared so noErrors at the end only sees errors raised during this test, not ones left by
    // earlier tests.
    StandManager.ERRORS.clear();
    // Guard goes down first and stays held through the whole sequence; 12 ticks later the finger
    // is pressed, released 2 ticks after, and 12 more ticks pass before the measurement.
    h.method_36041().method_36076(65)
        .method_36085(() -> { StandGameTests.key(def, Key.GUARD, true); })
        // Guard up, then the finger.
        .method_36077(12, () -> { m[0] = def.method_6032(); m[1] = a.resource;
                                    // Sampled before the finger lands, while the guard should be
                                    // fully raised after 12 ticks of holding.
                                    guardUp[0] = d.guarding;
                                    StandGameTests.key(atk, Key.SPECIAL_1, true); })
        .method_36077(2,  () -> StandGameTests.key(atk, Key.SPECIAL_1, false))
        .method_36077(12, () -> {
          // Health lost by the defender since the snapshot taken when the finger fired.
          float taken = m[0] - def.method_6032();
          StandGameTests.report(String.format(
              "BEHAV star_platinum finger through guard took %.2f, focus %.0f -> %.0f, guardUp=%s",
              taken, m[1], a.resource, guardUp[0]));
          // The guard key and PvP are reset before any assertion runs, since a failing assertion
          // would skip everything after it.
          StandGameTests.key(def, Key.GUARD, false);
          h.method_35943().method_8503().method_3815(pvp);
          h.method_46226(guardUp[0], "the defender's guard was not up before the finger");
          // At least 3 damage must get through; a blocked finger would leave taken near zero.
          h.method_46226(taken >= 3.0f,
              "Star Finger was blocked by a raised guard (took " + taken + ")");
          // 9.9 rather than 10 leaves room for float rounding; for example Focus 20 must reach at
          // least 29.9.
          h.method_46226(a.resource >= m[1] + 9.9f,
              "a Star Finger hit gave no +10 Focus (" + m[1] + " -> " + a.resource + ")");
          StandGameTests.noErrors(h, "behav star_platinum");
        })
        .method_36075();
  }

  /**
   * The World's blink puts the user behind the target; Launcher Kick then lifts the target and
   * hangs it at the apex.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_the_world_blinks_behind_and_launches", method_35932 = 300)
  public void theWorldBlinksBehindAndLaunches(class_4516 h) {
    // The dummy here is a mob, not a player, so this test needs no PvP switch.
    StandGameTests.floor(h);
    // Yaw 0 faces +Z, toward the dummy.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    // Three blocks ahead of the user at z 4.5, close enough for the blink to reach behind it.
    class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
    StandRuntime rt = StandGameTests.give(p, "the_world");
    // y0[0] is the dummy's height when the kick fires and y0[1] the highest rise above it seen so
    // far.
    double[] y0 = new double[2];
    // Tick when the kick was pressed; 0 means not yet, which keeps the listener idle until then.
    int[] kickAt = new int[1];

    // Runs every tick and keeps the largest rise after the kick, so the launch is judged by its
    // apex and not by where the dummy happens to be at the check, when it may already be falling
    // or hanging lower.
    h.method_36040(() -> {
      if (kickAt[0] > 0) y0[1] = Math.max(y0[1], d.method_23318() - y0[0]);   // post-launch rise
    });

    StandManager.ERRORS.clear();
    // Blink is pressed first and released 2 ticks later; the next step, 10 ticks on, checks
    // positions and fires Launcher Kick, and the last step reads the result 24 ticks after its
    // release.
    h.method_36041().method_36076(10)
        .method_36085(() -> { StandGameTests.key(p, Key.SPECIAL_1, true); })       // blink
        .method_36077(2, () -> { StandGameTests.key(p, Key.SPECIAL_1, false); })
        .method_36077(10, () -> {
          // Both z values are reported before the assertion so a failing run still shows how far
          // the blink carried the user.
          StandGameTests.report(String.format(
              "BEHAV the_world blink user z=%.2f dummy z=%.2f", p.method_23321(), d.method_23321()));
          // The user started at z 1.5 and the dummy sits at 4.5, so the user's z must end more
          // than 0.5 past the dummy's, putting the dummy between the user's start and its new
          // spot.
          h.method_46226(p.method_23321() > d.method_23321() + 0.5,
              "Blink did not put the user behind the target (user z " + p.method_23321()
              + ", target z " + d.method_23321() + ")");
          // Baseline height for the rise, taken in the same step the kick is pressed.
          y0[0] = d.method_23318();
          kickAt[0] = now();
          // Every slot's cooldown is zeroed, not only the blink's, so no leftover cooldown can
          // refuse Launcher Kick.
          Arrays.fill(rt.cooldownUntil, 0);                                          // drop the blink's CD
          StandGameTests.key(p, Key.SPECIAL_2, true);                                // Launcher Kick
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(24, () -> {
          // Status.peek can give null for an entity with no status, so every read guards against
          // it; hung needs a suspendUntil deadline set after the kick tick, which rules out an
          // older suspend.
          Status st = Status.peek(d);
          boolean hung = st != null && st.suspendUntil > kickAt[0];
          StandGameTests.report(String.format(
              "BEHAV the_world launcher dealt %.2f, rose %.2f, hung=%s",
              dealt(d), y0[1], hung));
          // At least 2.5 damage from the kick, a rise of 1.5 blocks or more at the apex, and a
          // hang, each checked on its own so a failure names the missing part.
          h.method_46226(dealt(d) >= 2.5f, "Launcher Kick did not land (" + dealt(d) + ")");
          h.method_46226(y0[1] >= 1.5, "Launcher Kick did not launch the target (rose " + y0[1] + ")");
          h.method_46226(hung, "Launcher Kick did not hang the target at the apex");
          StandGameTests.noErrors(h, "behav the_world");
        })
        .method_36075();
  }

  /**
   * Red Bind holds the target and stacks Heat on it; pressing again yanks the bound target in.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_magicians_red_bind_heats_and_yanks", method_35932 = 300)
  public void magiciansRedBindHeatsAndYanks(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 1.5 pitched 5 degrees down, facing the dummy 5 blocks ahead at z 6.5.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "magicians_red");
    // Dummy z just before the second press, the baseline for the yank.
    double[] z = new double[1];

    StandManager.ERRORS.clear();
    // One press binds; 22 ticks after release the bind, Heat and burning are read and the same key
    // is pressed again, which this kit treats as the yank.
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))
        .method_36077(2, () -> {
          StandGameTests.key(p, Key.SPECIAL_1, false);
        })
        .method_36077(22, () -> {
          // Read 22 ticks after release so Heat has had time to stack on the held target.
          Status st = Status.peek(d);
          // No status counts as zero Heat.
          int heat = st == null ? 0 : st.heat;
          boolean burning = st != null && st.burnUntil > now();
          StandGameTests.report("BEHAV magicians_red bind heat=" + heat
              + " burning=" + burning + " bound=" + ((rt.kit.hudFlags(rt) & 1) != 0));
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Red Bind did not hold the target");
          // Either two stacks of Heat or an active burn passes, since heat may already have turned
          // into a burn by the time of the check.
          h.method_46226(heat >= 2 || burning, "Red Bind did not stack Heat over time (heat " + heat + ")");
          z[0] = d.method_23321();
          StandGameTests.key(p, Key.SPECIAL_1, true);
        })
        .method_36077(2, () -> {
          StandGameTests.key(p, Key.SPECIAL_1, false);
        })
        .method_36077(10, () -> {
          StandGameTests.report(String.format(
              "BEHAV magicians_red yank z %.2f -> %.2f", z[0], d.method_23321()));
          // The target must end more than 1 block closer to the user, i.e. at a lower z; from 6.5
          // it must reach below 5.5.
          h.method_46226(d.method_23321() < z[0] - 1.0,
              "Yank did not pull the bound target in (" + z[0] + " -> " + d.method_23321() + ")");
          StandGameTests.noErrors(h, "behav magicians_red");
        })
        .method_36075();
  }

  /**
   * Marionette from 3 blocks: the dummy at z 4.5 against the user at 1.5, checked 12 ticks after
   * the press is released.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_hierophant_marionette_puppets", method_35932 = 200)
  public void hierophantMarionettePuppets(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
    StandGameTests.give(p, "hierophant_green");
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_2, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(12, () -> {
          Status st = Status.peek(d);
          // puppeted takes the current tick, so the puppet state is a deadline and reads false
          // once it has run out.
          boolean puppet = st != null && st.puppeted(now());
          StandGameTests.report("BEHAV hierophant_green marionette puppeted=" + puppet);
          h.method_46226(puppet, "Marionette's tendril did not puppet the target 3 blocks ahead");
          StandGameTests.noErrors(h, "behav hierophant_green");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_silver_chariot_rapier_disarms_until_retrieved", method_35932 = 200)
  public void silverChariotRapierDisarmsUntilRetrieved(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 4 blocks apart; the rapier's flight and landing are checked 14 ticks after
    // release.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
    StandRuntime rt = StandGameTests.give(p, "silver_chariot");

    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(14, () -> {
          // Bit value 2 of this kit's hudFlags is read as the user being disarmed.
          boolean disarmed = (rt.kit.hudFlags(rt) & 2) != 0;
          // Looks for this user's projectiles in state 1, reported as grounded, inside the box
          // from the structure's origin to 8,4,8 relative, grown by 4 blocks on every side so a
          // blade that flew past the dummy is still found.
          List<StandProjectileEntity> blades = h.method_35943().method_8390(
              StandProjectileEntity.class,
              new class_238(h.method_35978(class_243.field_1353),
                                 h.method_35978(new class_243(8, 4, 8))).method_1014(4.0),
              b -> b.ownerId() == p.method_5628() && b.state() == 1);
          StandGameTests.report(String.format(
              "BEHAV silver_chariot rapier dealt %.2f disarmed=%s grounded=%d",
              dealt(d), disarmed, blades.size()));
          // The hit must take at least 4 from the dummy.
          h.method_46226(dealt(d) >= 4.0f, "Rapier Launch did not land its 6 dmg (" + dealt(d) + ")");
          h.method_46226(disarmed, "Rapier Launch did not disarm the user");
          // The test stops here if no blade lies on the ground, so the get(0) below always has an
          // element.
          h.method_46226(!blades.isEmpty(), "the rapier did not lie on the ground after the hit");
          // walk over it — rearm it
          StandProjectileEntity b = blades.get(0);
          // Teleports the user onto the blade's position; the next step, 5 ticks later, expects
          // the disarm bit to be cleared by that contact.
          p.method_5859(b.method_23317(), b.method_23318(), b.method_23321());
        })
        .method_36077(5, () -> {
          boolean disarmed = (rt.kit.hudFlags(rt) & 2) != 0;
          StandGameTests.report("BEHAV silver_chariot walked over the blade, disarmed=" + disarmed);
          h.method_46226(!disarmed, "walking over the rapier did not rearm");
          StandGameTests.noErrors(h, "behav silver_chariot");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_hermit_purple_constricts_the_tethered", method_35932 = 200)
  public void hermitPurpleConstrictsTheTethered(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 4 blocks apart; the vine is shot first and Constrict, on the signature key,
    // is only pressed once the tether is confirmed.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
    StandRuntime rt = StandGameTests.give(p, "hermit_purple");
    float[] m = new float[2];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(12, () -> {
          Status st = Status.peek(d);
          // Constrict acts only on a tethered target, so without a tether there is nothing to
          // squeeze and the test stops before pressing it.
          h.method_46226(st != null && st.tether != null,
              "the vine did not tether the dummy");
          m[0] = d.method_6032();   // just before the squeeze
          m[1] = rt.resource;       // the grip to spend
          StandGameTests.key(p, Key.SIGNATURE, true);
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(4, () -> {
          // Read 4 ticks after release; at least 3 health lost and at least 15 Grip spent, e.g.
          // Grip 60 must fall to 45 or below.
          float hurt = m[0] - d.method_6032();
          StandGameTests.report(String.format(
              "BEHAV hermit_purple constrict dealt %.2f, grip %.1f -> %.1f",
              hurt, m[1], rt.resource));
          h.method_46226(hurt >= 3.0f, "Constrict did not squeeze the tethered target (" + hurt + ")");
          h.method_46226(rt.resource <= m[1] - 15.0f,
              "Constrict did not spend Grip (" + m[1] + " -> " + rt.resource + ")");
          StandGameTests.noErrors(h, "behav hermit_purple");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_the_fool_doppelganger_and_wall", method_35932 = 200)
  public void theFoolDoppelgangerAndWall(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    // Dummy 5 blocks ahead; the Doppelganger gets 55 ticks after release to land its hits before
    // the wall is raised.
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandGameTests.give(p, "the_fool");
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(55, () -> {
          StandGameTests.report(String.format("BEHAV the_fool doppelganger dealt %.2f", dealt(d)));
          // At least 4 damage in total for the two hits.
          h.method_46226(dealt(d) >= 4.0f, "the Doppelganger did not land its 2 hits (" + dealt(d) + ")");
          StandGameTests.key(p, Key.SPECIAL_2, true);
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(3, () -> {
          // Both blocks of the column at relative x 1, z 3 must be sand, i.e. two blocks ahead of
          // the user standing in block z 1 and at least two high, so a single sand block does not
          // pass.
          boolean wall = h.method_35980(new class_2338(1, 1, 3))
                                .method_27852(ModBlocks.SAND_CONSTRUCT)
                      && h.method_35980(new class_2338(1, 2, 3))
                                .method_27852(ModBlocks.SAND_CONSTRUCT);
          StandGameTests.report("BEHAV the_fool sand wall placed=" + wall);
          h.method_46226(wall, "Sand Wall did not raise sand blocks 2 ahead");
          StandGameTests.noErrors(h, "behav the_fool");
        })
        .method_36075();
  }

  /**
   * Anubis learns a jab from the first hit; Seen It Before then parries the same jab and
   * counter-cuts the attacker.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_anubis_parries_a_remembered_move", method_35932 = 300)
  public void anubisParriesARememberedMove(class_4516 h) {
    StandGameTests.floor(h);
    // Two players facing each other 2.5 blocks apart; the attacker uses Star Platinum's jab, so
    // PvP must be on for either blow to land.
    class_3222 atk = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_3222 anu = StandGameTests.player(h, 1.5, 4.0, 180.0f, 0);
    StandGameTests.give(atk, "star_platinum");
    StandRuntime ar = StandGameTests.give(anu, "anubis");
    // m[0] Anubis's health and m[1] the attacker's, both after the first jab, and m[2] Anubis's
    // memory resource at that moment.
    float[] m = new float[3];
    boolean pvp = pvpOn(h);
    StandManager.ERRORS.clear();
    // Jab once, let Anubis learn it over 25 ticks, hold Seen It Before, then jab again 3 ticks
    // later.
    h.method_36041().method_36076(65)
        .method_36085(() -> StandGameTests.key(atk, Key.JAB, true))
        .method_36077(2, () -> StandGameTests.key(atk, Key.JAB, false))      // anubis learns the jab
        .method_36077(25, () -> {
          m[0] = anu.method_6032(); m[1] = atk.method_6032(); m[2] = ar.resource;
          // A health of 19.5 or more means the first jab missed, and the assertion below will end
          // the test, so PvP is restored first in that case only; otherwise it stays on for the
          // second jab.
          if (m[0] >= 19.5f) h.method_35943().method_8503().method_3815(pvp);
          h.method_46226(m[0] < 19.5f, "the first jab did not land on Anubis (" + m[0] + ")");
          h.method_46226(m[2] > 0, "Anubis learned nothing from the first jab");
          // The signature key stays held through the second jab and is released only in the last
          // step.
          StandGameTests.key(anu, Key.SIGNATURE, true);
        })
        .method_36077(3, () -> StandGameTests.key(atk, Key.JAB, true))       // the same jab again
        .method_36077(2,  () -> StandGameTests.key(atk, Key.JAB, false))
        .method_36077(6, () -> {
          // took is the damage Anubis took from the second jab and countered what the attacker
          // lost since the snapshot; a parry needs took under 0.01 and a counter of at least 2.5.
          float took = m[0] - anu.method_6032();
          float countered = m[1] - atk.method_6032();
          StandGameTests.report(String.format(
              "BEHAV anubis seen it before: took %.2f, counter dealt %.2f, memory %.0f -> %.0f",
              took, countered, m[2], ar.resource));
          // Key released and PvP restored before the assertions for the same reason as above.
          StandGameTests.key(anu, Key.SIGNATURE, false);
          h.method_35943().method_8503().method_3815(pvp);
          h.method_46226(took < 0.01f, "Seen It Before let a remembered jab through (" + took + ")");
          h.method_46226(countered >= 2.5f, "Seen It Before did not counter-cut the attacker (" + countered + ")");
          StandGameTests.noErrors(h, "behav anubis");
        })
        .method_36075();
  }

  /**
   * A target that answers YES to Atum but never attacks is caught in the lie: it is hurt, rooted,
   * and Atum gains Soul.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_atum_punishes_an_unkept_answer", method_35932 = 300)
  public void atumPunishesAnUnkeptAnswer(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 1.5 looking slightly down at the dummy 2.5 blocks ahead.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
    StandRuntime rt = StandGameTests.give(p, "atum");
    float[] soul = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { soul[0] = rt.resource;                           // before the question
                              StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))   // the dummy never strikes
        .method_36077(76, () -> {
          Status st = Status.peek(d);
          // rooted takes the current tick, so an expired root reads false.
          boolean rooted = st != null && st.rooted(now());
          StandGameTests.report(String.format(
              "BEHAV atum unkept YES: dealt %.2f rooted=%s soul %.0f -> %.0f",
              dealt(d), rooted, soul[0], rt.resource));
          h.method_46226(dealt(d) >= 1.0f, "a soul that said YES but never attacked was not punished (" + dealt(d) + ")");
          h.method_46226(rooted, "the caught lie did not root the target");
          // At least 25 more Soul, a lenient bound for the +30 gain, e.g. 10 must become 35 or
          // more.
          h.method_46226(rt.resource >= soul[0] + 25f,
              "a caught lie gave no +30 Soul (" + soul[0] + " -> " + rt.resource + ")");
          StandGameTests.noErrors(h, "behav atum");
        })
        .method_36075();
  }

  /**
   * Touching Bastet's live outlet shocks and magnetizes the target; Junk Rush then hits the
   * magnetized target and spends Magnetism.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_bastet_outlet_magnetizes_and_junk_rush_spends", method_35932 = 300)
  public void bastetOutletMagnetizesAndJunkRushSpends(class_4516 h) {
    StandGameTests.floor(h);
    // User pitched steeply down at 45 degrees for the outlet plant; the dummy is 5 blocks ahead.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 45.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "bastet");
    float[] m = new float[2];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SIGNATURE, true))   // plant an outlet
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(20, () -> {
          // The outlets are this user's lines of kind 3; the first one found is used.
          List<LineEntity> outlets =
              LineEntity.all(h.method_35943()).stream()
                  .filter(l -> l.ownerId() == p.method_5628() && l.kind() == 3 && !l.method_31481())
                  .toList();
          // Stops here if nothing was planted, so get(0) below always has an element.
          h.method_46226(!outlets.isEmpty(), "no outlet was planted");
          // put the dummy on the outlet's midpoint, standing still
          class_243 mid = outlets.get(0).start().method_35590(outlets.get(0).end(), 0.5);
          // Horizontal position from the outlet's midpoint, height from relative y 1, the top of
          // the floor, so the dummy stands on the line.
          d.method_24203(mid.field_1352, h.method_35978(new class_243(0, 1, 0)).field_1351, mid.field_1350);
          // Its velocity is zeroed so it does not slide off before the touch registers.
          d.method_18799(class_243.field_1353);
        })
        .method_36077(6, () -> {
          StandGameTests.report(String.format(
              "BEHAV bastet outlet touch dealt %.2f, magnetism %.1f", dealt(d), rt.resource));
          // At least 1 damage from the shock and Magnetism at 39 or more, a lenient bound for the
          // +40 gain.
          h.method_46226(dealt(d) >= 1.0f, "touching the live outlet did not shock (" + dealt(d) + ")");
          h.method_46226(rt.resource >= 39f, "touching the live outlet did not magnetize +40 (" + rt.resource + ")");
          // Health and Magnetism right before Junk Rush, so the next step measures only the rush.
          m[0] = d.method_6032(); m[1] = rt.resource;
          StandGameTests.key(p, Key.SPECIAL_1, true);   // Junk Rush against the now-magnetic dummy
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(12, () -> {
          float hurt = m[0] - d.method_6032();
          StandGameTests.report(String.format(
              "BEHAV bastet junk rush dealt %.2f, magnetism %.1f -> %.1f", hurt, m[1], rt.resource));
          // At least 2 damage and Magnetism down by at least 20, e.g. 40 to 20 or lower.
          h.method_46226(hurt >= 2.0f, "Junk Rush did not hit the magnet (" + hurt + ")");
          h.method_46226(rt.resource <= m[1] - 20f,
              "Junk Rush did not spend 30 Magnetism (" + m[1] + " -> " + rt.resource + ")");
          StandGameTests.noErrors(h, "behav bastet");
        })
        .method_36075();
  }

  /**
   * Cream's void form cannot be hit from outside and erases what it brushes past; an attack key
   * brings the user back out.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_cream_void_is_untouchable_and_erases", method_35932 = 300)
  public void creamVoidIsUntouchableAndErases(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 4 blocks apart; the user first enters the void, then is moved next to the
    // dummy.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
    StandRuntime rt = StandGameTests.give(p, "cream");
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(65)
        .method_36085(() -> { rt.resource = rt.kit.resourceMax;
                              StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(14, () -> {                                 // inside the void now
          // Bit value 1 of this kit's hudFlags is read as the user being inside the void.
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Void Form did not swallow the user into the void");
          // Health before the test blow, compared after it.
          float hp = p.method_6032();
          // a blow reaching the user in the void must be refused
          boolean landed = Combat.hit(Hit.of(d, p, 3).stun(10).flags(1));
          StandGameTests.report("BEHAV cream void: blow landed=" + landed
              + " hp " + hp + " -> " + p.method_6032());
          // Both the refusal and unchanged health are required, so a hit reported as refused that
          // still hurt fails as well.
          h.method_46226(!landed && p.method_6032() >= hp, "a stand blow reached the user inside the void");
          // move the user right beside the dummy
          p.method_5859(d.method_23317(), d.method_23318(), d.method_23321() - 1.0);
        })
        .method_36077(6, () -> {                                  // brushing past → erased
          StandGameTests.report(String.format("BEHAV cream erasure dealt %.2f", dealt(d)));
          // At least 1.5 damage from brushing past.
          h.method_46226(dealt(d) >= 1.5f, "the void brushing past did not erase (" + dealt(d) + ")");
          StandGameTests.key(p, Key.JAB, true);                   // an attack key emerges the void
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(12, () -> {
          // After an attack key the void bit must be clear again.
          h.method_46226((rt.kit.hudFlags(rt) & 1) == 0, "an attack key inside the void did not emerge");
          StandGameTests.noErrors(h, "behav cream");
        })
        .method_36075();
  }

  /**
   * Reel needs three or more barnacles on the target: one cluster is not enough, two are, and
   * Reel then pulls the target in.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_dark_blue_moon_barnacles_reel", method_35932 = 300)
  public void darkBlueMoonBarnaclesReel(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 5 blocks apart; each press of SPECIAL_2 throws a cluster, and once 3 or more
    // barnacles are on the target the same key reels.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "dark_blue_moon");
    double[] z = new double[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_2, true))     // cluster 1: 2 barnacles
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(16, () -> {                                           // out and settled
          // After the first cluster the reelable bit must still be clear, since its 2 barnacles
          // are below the 3 Reel needs.
          h.method_46226((rt.kit.hudFlags(rt) & 1) == 0,
              "2 barnacles already counted as reelable (needs 3)");
          // Cooldowns zeroed so the second press throws a cluster rather than being refused.
          Arrays.fill(rt.cooldownUntil, 0);
          StandGameTests.key(p, Key.SPECIAL_2, true);                       // cluster 2
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(16, () -> {
          StandGameTests.report(String.format("BEHAV dark_blue_moon after 2 clusters dealt %.2f reelable=%s",
              dealt(d), (rt.kit.hudFlags(rt) & 1) != 0));
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0,
              "two barnacle clusters did not leave 3+ barnacles (no Reel)");
          // Dummy z just before the press that now reels.
          z[0] = d.method_23321();
          StandGameTests.key(p, Key.SPECIAL_2, true);                       // Reel
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(10, () -> {
          StandGameTests.report(String.format("BEHAV dark_blue_moon reel z %.2f -> %.2f", z[0], d.method_23321()));
          // The dummy must end more than 1 block closer, i.e. at a lower z than the baseline minus
          // 1.
          h.method_46226(d.method_23321() < z[0] - 1.0,
              "Reel did not pull the barnacled target in (" + z[0] + " -> " + d.method_23321() + ")");
          StandGameTests.noErrors(h, "behav dark_blue_moon");
        })
        .method_36075();
  }

  /**
   * Blows landed inside the dream are stored, not dealt, and open at x2 when the target wakes.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_death13_stores_dream_wounds", method_35932 = 300)
  public void death13StoresDreamWounds(class_4516 h) {
    StandGameTests.floor(h);
    // User 2.5 blocks from the dummy, looking slightly down.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
    StandRuntime rt = StandGameTests.give(p, "death_13");
    float[] hp = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { rt.resource = rt.kit.resourceMax;              // cast from full
                              StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(14, () -> {
          // Bit value 1 of this kit's hudFlags is read as the target dreaming.
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Lali-ho! did not put the target to sleep");
          // Health before the blow inside the dream; both the silent check and the wake check
          // measure from it.
          hp[0] = d.method_6032();
          StandGameTests.key(p, Key.JAB, true);                              // a blow inside the dream
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(8, () -> {
          StandGameTests.report(String.format("BEHAV death_13 dream sweep: hp %.2f -> %.2f (should be silent)",
              hp[0], d.method_6032()));
          // Health may drop by at most 0.01 while the blow is stored.
          h.method_46226(d.method_6032() >= hp[0] - 0.01f,
              "a blow in the dream hurt at once instead of being stored");
        })
        .method_36076(92)
        .method_36085(() -> {
          // Runs after a further 92 ticks, when the dream must be over and the stored wound
          // opened.
          StandGameTests.report(String.format("BEHAV death_13 after waking: hp %.2f -> %.2f dreaming=%s",
              hp[0], d.method_6032(), (rt.kit.hudFlags(rt) & 1) != 0));
          h.method_46226((rt.kit.hudFlags(rt) & 1) == 0, "the dream did not end");
          // At least 2.6 must be lost; the message's 3.4 is a stored 1.7 doubled on waking, and
          // the lower bound leaves room for rounding.
          h.method_46226(d.method_6032() <= hp[0] - 2.6f,
              "the stored dream wounds did not open on waking at x2 (lost "
              + (hp[0] - d.method_6032()) + ", about 3.4 expected)");
          StandGameTests.noErrors(h, "behav death_13");
        })
        .method_36075();
  }

  /**
   * The doll stalks its mark on its own and slashes on contact; Z again brings it home.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_ebony_devil_doll_stalks_and_returns", method_35932 = 300)
  public void ebonyDevilDollStalksAndReturns(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 1.5 and dummy at 7.0, 5.5 blocks apart; the doll stalks on its own for 60 ticks.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 7.0);
    StandRuntime rt = StandGameTests.give(p, "ebony_devil");
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SIGNATURE, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))   // doll out
        .method_36077(3, () ->
            h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Sic 'Em did not send the doll out"))
        .method_36077(60, () -> {                              // 3 s of stalking
          StandGameTests.report(String.format("BEHAV ebony_devil doll cuts dealt %.2f", dealt(d)));
          // The doll must have taken at least 0.45 off the dummy across the 60 ticks.
          h.method_46226(dealt(d) >= 0.45f, "the stalking doll never cut the target (" + dealt(d) + ")");
          StandGameTests.key(p, Key.SIGNATURE, true);          // Z again: recall
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(40, () -> {
          // 40 ticks after the second press the doll must be home, shown by the bit being clear.
          StandGameTests.report("BEHAV ebony_devil recalled, out=" + ((rt.kit.hudFlags(rt) & 1) != 0));
          h.method_46226((rt.kit.hudFlags(rt) & 1) == 0, "Z again did not bring the doll home");
          StandGameTests.noErrors(h, "behav ebony_devil");
        })
        .method_36075();
  }

  /**
   * Razor Teeth cuts through a raised guard.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_ebony_devil_razor_teeth_through_guard", method_35932 = 300)
  public void ebonyDevilRazorTeethThroughGuard(class_4516 h) {
    StandGameTests.floor(h);
    // Two players 2 blocks apart, the defender with Star Platinum only so it has a guard to raise.
    class_3222 atk = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_3222 def = StandGameTests.player(h, 1.5, 3.5, 180.0f, 0);
    StandRuntime a = StandGameTests.give(atk, "ebony_devil");
    StandRuntime d = StandGameTests.give(def, "star_platinum");
    float[] m = new float[1];
    boolean[] guardUp = new boolean[1];
    boolean pvp = pvpOn(h);
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(65)
        .method_36085(() -> { a.resource = 0;                       // bite from an empty resource
                              StandGameTests.key(def, Key.GUARD, true); })
        .method_36077(12, () -> {                                   // guard up
          // Health and guard state are read as the bite is pressed, 12 ticks after the guard went
          // up.
          m[0] = def.method_6032(); guardUp[0] = d.guarding;
          StandGameTests.key(atk, Key.SPECIAL_2, true);
        })
        .method_36077(2, () -> StandGameTests.key(atk, Key.SPECIAL_2, false))
        .method_36077(12, () -> {
          float taken = m[0] - def.method_6032();
          StandGameTests.report(String.format("BEHAV ebony_devil razor teeth through guard took %.2f, guardUp=%s",
              taken, guardUp[0]));
          // Guard released and PvP restored before any assertion, so a failure leaves neither
          // behind.
          StandGameTests.key(def, Key.GUARD, false);
          h.method_35943().method_8503().method_3815(pvp);
          h.method_46226(guardUp[0], "the defender's guard was not up before the bite");
          // At least 0.9 must get through the raised guard.
          h.method_46226(taken >= 0.9f,
              "Razor Teeth was blocked by a raised guard (took " + taken + ")");
          StandGameTests.noErrors(h, "behav ebony_devil teeth");
        })
        .method_36075();
  }

  /**
   * Number Two's shot marks the target; damage on the mark from elsewhere draws a covering shot
   * that hits the mark and gains Aim.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_emperor_covers_its_mark", method_35932 = 200)
  public void emperorCoversItsMark(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 1.5 pitched 3 degrees down, dummy 5.5 blocks ahead; Number Two is on SPECIAL_2.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 3.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 7.0);
    StandRuntime rt = StandGameTests.give(p, "emperor");
    float[] m = new float[2];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_2, true))   // Number Two: mark
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(10, () -> {
          // The glow effect is how this test sees the mark.
          h.method_46226(d.method_6059(class_1294.field_5912), "Number Two's shot did not mark (glow) the target");
          // Aim before the covering event.
          m[1] = rt.resource;
          // unrelated damage on the mark — this is the covering event
          d.field_6008 = 0;
          // Damage of 2.0 dealt straight to the dummy, not by the user's moves; health is read
          // right after it, so any later drop of 1.0 or more comes from the covering shot alone.
          d.method_5643(d.method_48923().method_48830(), 2.0f);
          m[0] = d.method_6032();
        })
        .method_36077(12, () -> {
          StandGameTests.report(String.format(
              "BEHAV emperor cover shot: aim %.1f -> %.1f, hp %.2f -> %.2f",
              m[1], rt.resource, m[0], d.method_6032()));
          // At least 5.9 more Aim, a rounding margin under the +6, and at least 1.0 lost since the
          // post-damage baseline.
          h.method_46226(rt.resource >= m[1] + 5.9f,
              "damage on the mark from elsewhere fired no covering shot (+6 Aim)");
          h.method_46226(d.method_6032() <= m[0] - 1.0f,
              "the covering shot did not hit the mark");
          StandGameTests.noErrors(h, "behav emperor");
        })
        .method_36075();
  }

  /**
   * Blood Drop plants the parasite and gives Growth; Seize then roots and bites the host.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_empress_plants_and_seizes", method_35932 = 200)
  public void empressPlantsAndSeizes(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 5 blocks apart; the parasite is planted with the signature key and Seize is
    // on SPECIAL_1.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "empress");
    float[] hp = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SIGNATURE, true))          // plant on the dummy
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(14, () -> {
          StandGameTests.report(String.format("BEHAV empress blood drop host=%s growth %.1f",
              (rt.kit.hudFlags(rt) & 1) != 0, rt.resource));
          // Bit value 1 of this kit's hudFlags is read as the dummy hosting the parasite.
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Blood Drop did not plant the parasite");
          // At least 29 Growth, a rounding margin under the +30.
          h.method_46226(rt.resource >= 29f, "Blood Drop gave no +30 Growth (" + rt.resource + ")");
          // Growth fixed at 40 before Seize, so the Seize result does not depend on exactly how
          // much the plant gave.
          rt.resource = 40f;
          hp[0] = d.method_6032();
          StandGameTests.key(p, Key.SPECIAL_1, true);     // Seize on the host
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(10, () -> {
          Status st = Status.peek(d);
          boolean rooted = st != null && st.rooted(now());
          StandGameTests.report(String.format(
              "BEHAV empress seize dealt %.2f rooted=%s", hp[0] - d.method_6032(), rooted));
          // Both a root still active at this tick and at least 1.5 damage from the bite are
          // required.
          h.method_46226(rooted, "Seize did not root the host");
          h.method_46226(hp[0] - d.method_6032() >= 1.5f, "Seize did not bite the host");
          StandGameTests.noErrors(h, "behav empress");
        })
        .method_36075();
  }

  /**
   * The planted parasite strikes its host on its own and weakens it.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_empress_parasite_strikes_on_its_own", method_35932 = 300)
  public void empressParasiteStrikesOnItsOwn(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "empress");
    float[] hp = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SIGNATURE, true))   // plant on the dummy
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(14, () -> {
          // The parasite must be planted before waiting; Growth is then fixed at 45 and health
          // snapshotted.
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Blood Drop did not plant the parasite");
          rt.resource = 45f;
          hp[0] = d.method_6032();
        })
        .method_36079(() -> {                           // wait for the first act on the host
          h.method_46226(hp[0] - d.method_6032() >= 0.5f,
              "the parasite never struck its host on its own");
        })
        .method_36085(() -> {
          // Runs once the retry above has passed, so the act has already happened when weakness is
          // read.
          StandGameTests.report(String.format("BEHAV empress parasite act dealt %.2f, weakness=%s",
              hp[0] - d.method_6032(), d.method_6059(class_1294.field_5911)));
          // The dummy has no stand, so the act is expected to leave the weakness effect on it.
          h.method_46226(d.method_6059(class_1294.field_5911),
              "the bud's act did not snatch the (stand-less) host's hands");
          StandGameTests.noErrors(h, "behav empress act");
        })
        .method_36075();
  }

  /**
   * Holding Listen draws Water over time.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_geb_listen_draws_water", method_35932 = 200)
  public void gebListenDrawsWater(class_4516 h) {
    StandGameTests.floor(h);
    // No dummy; Listen only fills the user's Water.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 0.0f);
    StandRuntime rt = StandGameTests.give(p, "geb");
    float[] m = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { rt.resource = 0; m[0] = 0; StandGameTests.key(p, Key.SPECIAL_2, true); })
        .method_36077(40, () -> { m[0] = rt.resource; StandGameTests.key(p, Key.SPECIAL_2, false); })
        .method_36077(2, () -> {
          // m[0] holds Water at the release, so nothing drawn after that counts.
          StandGameTests.report(String.format("BEHAV geb listen 40 ticks drew %.1f Water", m[0]));
          // At least 12 over 40 ticks, an average of 0.3 Water a tick.
          h.method_46226(m[0] >= 12f, "Listen did not draw Water (" + m[0] + " in 40 ticks)");
          StandGameTests.noErrors(h, "behav geb listen");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_geb_hunts_the_heard", method_35932 = 200)
  public void gebHuntsTheHeard(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    // Dummy 5 blocks ahead; Sand Scatter marks it, then Footstep Hunter tracks the marked target.
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandGameTests.give(p, "geb");
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))    // Sand Scatter: mark it
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(4, () -> {
          // The glow effect shows the mark, checked 4 ticks after the release.
          h.method_46226(d.method_6059(class_1294.field_5912), "Sand Scatter did not mark the target");
          StandGameTests.key(p, Key.SIGNATURE, true);                       // Footstep Hunter
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(30, () -> {
          StandGameTests.report(String.format("BEHAV geb footstep hunter dealt %.2f", dealt(d)));
          // Footstep Hunter gets 30 ticks after release and must deal at least 3.
          h.method_46226(dealt(d) >= 3.0f, "the Footstep Hunter did not erupt under the heard target (" + dealt(d) + ")");
          StandGameTests.noErrors(h, "behav geb");
        })
        .method_36075();
  }

  /**
   * Mirror Stab comes out of a reflection behind the target, so the test places ice there.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_hanged_man_strikes_from_a_reflection", method_35932 = 200)
  public void hangedManStrikesFromAReflection(class_4516 h) {
    StandGameTests.floor(h);
    // Ice two blocks high at relative z 6, just past the dummy at 5.0, on the far side from the
    // user.
    h.method_35946(1, 1, 6, class_2246.field_10295);          // ice behind the dummy
    h.method_35946(1, 2, 6, class_2246.field_10295);
    // User at z 0.5, 4.5 blocks in front of the dummy, pitched 8 degrees down.
    class_3222 p = StandGameTests.player(h, 1.5, 0.5, 0.0f, 8.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.0);
    StandRuntime rt = StandGameTests.give(p, "hanged_man");
    // Glint before the jab, compared after it.
    float[] g = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { g[0] = rt.resource; StandGameTests.key(p, Key.JAB, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))   // Mirror Stab
        .method_36077(8, () -> {
          StandGameTests.report(String.format(
              "BEHAV hanged_man mirror stab dealt %.2f, glint %.1f -> %.1f",
              dealt(d), g[0], rt.resource));
          // At least 0.65, under the 0.8 the message expects, and at least 5 more Glint, under the
          // +6 it names.
          h.method_46226(dealt(d) >= 0.65f,
              "the stab did not come out of the ice behind the target (" + dealt(d) + ", 0.8 expected)");
          h.method_46226(rt.resource >= g[0] + 5f, "a strike from a reflection gave no +6 Glint");
          StandGameTests.noErrors(h, "behav hanged_man");
        })
        .method_36075();
  }

  /**
   * Vine Grapple on a level aim agrees with its own block ray, and aimed at the floor behind
   * the user it grabs the floor.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r4_hermit_purple_grapples_the_floor_behind", method_35932 = 200)
  public void hermitPurpleGrapplesTheFloorBehind(class_4516 h) {
    // A stone floor of 8 by 16 blocks at y 0 is laid here instead of the usual floor, so there is
    // ground both ahead of and behind the user for the ray and for floorBehind.
    for (int x = 0; x < 8; x++) for (int z = 0; z < 16; z++)      // 8x16 stone floor
      h.method_35946(x, 0, z, class_2246.field_10340);
    // Facing away from the foe, aiming slightly up.
    class_3222 p = StandGameTests.player(h, 3.5, 1.5, 0.0f, -5.0f);
    StandRuntime rt = StandGameTests.give(p, "hermit_purple");
    // A world position only; no entity is spawned there, it only tells floorBehind which side is
    // behind.
    class_243 foe = h.method_35978(new class_243(3.5, 1.0, -1.0));    // straight behind the user
    // Whether the first press failed to start a mobility action.
    boolean[] refused = new boolean[1];
    String[] ray = new String[1];                                    // what the aim ray hit
    // Floor point chosen by floorBehind, kept for the report.
    class_243[] spot = new class_243[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> {
          // Re-applies the 0, 0 and -5 values used at spawn right before casting, so the ray below
          // and the grapple press read the same aim.
          p.method_36456(0f); p.method_5847(0f); p.method_36457(-5f);
          // the block ray along the user's look, 18 blocks out
          class_3965 r = Hitbox.blockRay(h.method_35943(),
              p.method_33571(), p.method_5720(), 18.0, p);
          // MISS when the ray met no block; otherwise the block and its position relative to the
          // structure, shown in the report.
          ray[0] = r.method_17783() == class_239.class_240.field_1333 ? "MISS"
              : h.method_35943().method_8320(r.method_17777()).method_26204() + " at "
                + h.method_36054(r.method_17777());
          StandGameTests.key(p, Key.MOBILITY, true);
        })
        .method_36077(3, () -> {
          // Refused means that 3 ticks after the press there is no running action in the mobility
          // slot.
          refused[0] = !(rt.action != null && rt.actionSlot == Slot.MOBILITY);
          StandGameTests.key(p, Key.MOBILITY, false);
          boolean open = "MISS".equals(ray[0]);
          StandGameTests.report("BEHAV hermit_purple r4 grapple: level aim ray=" + ray[0]
              + ", refused=" + refused[0]);
          // The grapple must be refused exactly when its own ray missed, and start exactly when it
          // hit a block; either mismatch fails.
          h.method_46226(refused[0] == open, "Vine Grapple disagreed with its own ray on a"
              + " level aim: ray=" + ray[0] + ", refused=" + refused[0]);
        })
        .method_36077(4, () -> {
          // reset, then aim at the floor point behind the user
          StandManager.endAction(rt, true);
          Arrays.fill(rt.cooldownUntil, 0);
          rt.recoveryUntil = 0;
          // Keeps x and y and moves the user to relative z 1.5.
          p.method_5859(p.method_23317(), p.method_23318(), h.method_35978(new class_243(3.5, 1, 1.5)).field_1350);
          // floorBehind can return null when no floor point is found, and the test stops here in
          // that case, so the aim below always has a point.
          spot[0] = HermitPurple.floorBehind(p, foe);
          h.method_46226(spot[0] != null, "floorBehind found no floor point behind the user"
              + " (user " + h.method_46227(p.method_19538()) + ")");
          // Turns the user to look straight at the chosen floor point.
          p.method_5702(class_2183.class_2184.field_9851, spot[0]);
          StandGameTests.key(p, Key.MOBILITY, true);
        })
        .method_36077(3, () -> {
          boolean grabbing = rt.action != null && rt.actionSlot == Slot.MOBILITY;
          // This user's lines of kind 6, the grapple vines counted in the failure message.
          List<LineEntity> lines = LineEntity.all(h.method_35943()).stream()
              .filter(l -> l.ownerId() == p.method_5628() && l.kind() == 6)
              .toList();
          String end = lines.isEmpty() ? "none" : h.method_46227(lines.get(0).end()).toString();
          StandGameTests.report("BEHAV hermit_purple r4 grapple: floor spot " + h.method_46227(spot[0])
              + ", grabbing=" + grabbing + ", vine end " + end);
          StandGameTests.key(p, Key.MOBILITY, false);
          // Both a running mobility action and at least one vine are required; the message lists
          // the spot, the action slot and the vine count.
          h.method_46226(grabbing && !lines.isEmpty(), "Vine Grapple did not grab the floor behind: spot "
              + h.method_46227(spot[0]) + ", action " + (rt.action == null ? "none" : rt.actionSlot)
              + ", grapple lines " + lines.size());
          StandGameTests.noErrors(h, "behav hermit_purple r4 grapple");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r4_hierophant_marionette_reaches_six", method_35932 = 200)
  public void hierophantMarionetteReachesSix(class_4516 h) {
    StandGameTests.floor(h);
    // Same setup as the 3-block marionette test, with the dummy moved out to 6 blocks.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);   // 6 blocks from the user
    StandGameTests.give(p, "hierophant_green");
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_2, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
        .method_36077(16, () -> {
          Status st = Status.peek(d);
          // Checked at the current tick, so a puppet state that has already expired reads false.
          boolean puppet = st != null && st.puppeted(now());
          StandGameTests.report("BEHAV hierophant_green r4 marionette at 6 blocks puppeted=" + puppet);
          h.method_46226(puppet,
              "Marionette's tendril did not puppet the target 6 blocks ahead");
          StandGameTests.noErrors(h, "behav hierophant_green r4");
        })
        .method_36075();
  }

  /**
   * The doll's razor cuts the target beside it but only flinches it.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r5_ebony_devil_doll_cuts_only_flinch", method_35932 = 300)
  public void ebonyDevilDollCutsOnlyFlinch(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 5.5 blocks apart; the doll is sent out first and left 30 ticks to reach the
    // dummy.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 7.0);
    StandRuntime rt = StandGameTests.give(p, "ebony_devil");
    float[] hp = new float[1];
    // Longest stun seen while watching, in ticks.
    int[] maxStun = new int[1];
    // Turned on only for the window after the jab, so stuns from the doll's stalking before it are
    // not counted.
    boolean[] watch = new boolean[1];
    // track the longest stun on every tick
    h.method_36040(() -> {
      Status st = Status.peek(d);
      // stunUntil minus now() is the stun left this tick; the largest over the window is kept.
      if (watch[0] && st != null) maxStun[0] = Math.max(maxStun[0], st.stunUntil - now());
    });
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SIGNATURE, true))   // doll out
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(30, () -> {                             // doll out and stalking
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Sic 'Em did not send the doll out");
          // Resource at the kit's maximum, then health, the stun peak and the watch flag are all
          // reset in the same tick the jab is pressed.
          rt.resource = rt.kit.resourceMax;
          hp[0] = d.method_6032();
          maxStun[0] = 0;
          watch[0] = true;
          StandGameTests.key(p, Key.JAB, true);
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(8, () -> {
          // Tracking stops before reading, so ticks after this step cannot change the peak.
          watch[0] = false;
          float cut = hp[0] - d.method_6032();
          StandGameTests.report(String.format("BEHAV ebony_devil r5 doll razor dealt %.2f, longest flinch %d ticks",
              cut, maxStun[0]));
          // At least 0.9 cut off the dummy.
          h.method_46226(cut >= 0.9f, "the doll's razor did not cut the dummy beside it (" + cut + ")");
          // a flinch lasts at most 3 ticks; a stagger would hold the dummy far longer
          h.method_46226(maxStun[0] <= 3,
              "the doll's razor stunned for " + maxStun[0] + " ticks (should flinch 3 at most)");
          StandGameTests.noErrors(h, "behav ebony_devil r5");
        })
        .method_36075();
  }

  /**
   * Thorn Cocoon on a tethered target closes only after its tell, then crushes later.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r5_hermit_purple_cocoon_races_down_the_vine", method_35932 = 300)
  public void hermitPurpleCocoonRacesDownTheVine(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 4 blocks apart; the vine tethers first, then Thorn Cocoon is on the ultimate
    // key.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
    StandRuntime rt = StandGameTests.give(p, "hermit_purple");
    float[] hp = new float[1];
    // Tick the cocoon was pressed; 0 means not yet and keeps the listener idle.
    int[] pressed = new int[1];
    // First tick the dummy was seen rooted after the press; 0 means not yet.
    int[] rootedAt = new int[1];
    h.method_36040(() -> {
      Status st = Status.peek(d);
      // Records only the first rooted tick after the press, so a root that stays on does not move
      // the mark.
      if (pressed[0] > 0 && rootedAt[0] == 0 && st != null && st.rooted(now())) rootedAt[0] = now();
    });
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))   // vine the dummy
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(12, () -> {
          Status st = Status.peek(d);
          h.method_46226(st != null && st.tether != null, "the vine did not tether the dummy");
          rt.resource = rt.kit.resourceMax;   // full Grip for the cocoon
          hp[0] = d.method_6032();
          pressed[0] = now();
          StandGameTests.key(p, Key.ULTIMATE, true);
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
        .method_36077(4, () -> {   // 6 ticks after H: still inside the tell
          StandGameTests.report(String.format(
              "BEHAV hermit_purple r5 cocoon 6 ticks after H: rooted=%s, dealt %.2f",
              rootedAt[0] != 0, hp[0] - d.method_6032()));
          h.method_46226(rootedAt[0] == 0,
              "Thorn Cocoon closed on the tethered dummy with no tell (rooted "
              + (rootedAt[0] - pressed[0]) + " ticks after H)");
        })
        .method_36077(10, () -> {   // 16 ticks after H
          StandGameTests.report("BEHAV hermit_purple r5 cocoon closed "
              + (rootedAt[0] == 0 ? "never" : (rootedAt[0] - pressed[0]) + " ticks after H"));
          h.method_46226(rootedAt[0] != 0, "Thorn Cocoon never closed on the tethered dummy");
          h.method_46226(rootedAt[0] - pressed[0] >= 7,
              "Thorn Cocoon closed after only " + (rootedAt[0] - pressed[0])
              + " ticks (8-tick tell)");
        })
        .method_36077(32, () -> {
          // Total health lost since the press, read 48 ticks after it; the crush must bring it to
          // at least 5.5.
          float dealt = hp[0] - d.method_6032();
          StandGameTests.report(String.format("BEHAV hermit_purple r5 cocoon crush dealt %.2f", dealt));
          h.method_46226(dealt >= 5.5f, "the cocoon's crush did not land 30 ticks later (" + dealt + ")");
          StandGameTests.noErrors(h, "behav hermit_purple r5");
        })
        .method_36075();
  }

  /**
   * Embrace plants the parasite and gives Growth; the bud then acts on its host at a steady
   * interval.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r5_empress_embrace_and_faster_bud", method_35932 = 400)
  public void empressEmbraceAndFasterBud(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 1.5 and dummy at 4.3, 2.8 blocks apart; Embrace is on the heavy key.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 4.3);
    StandRuntime rt = StandGameTests.give(p, "empress");
    // Dummy health at the previous tick, compared with the current one.
    float[] last = new float[1];
    // acts[0] counts the acts seen; acts[1] and acts[2] hold the ticks of the first two.
    int[] acts = new int[3];
    boolean[] watch = new boolean[1];
    h.method_36040(() -> {
      // Nothing is tracked until the step after Embrace turns watching on.
      if (!watch[0]) return;
      float hp = d.method_6032();
      // a drop of more than 0.3 in one tick counts as an act
      if (hp < last[0] - 0.3f && acts[0] < 2) acts[++acts[0]] = now();
      // Updated every watched tick, so slow losses never add up into one false act.
      last[0] = hp;
    });
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.HEAVY, true))   // Embrace on the dummy
        .method_36077(2, () -> StandGameTests.key(p, Key.HEAVY, false))
        .method_36077(10, () -> {
          StandGameTests.report(String.format(
              "BEHAV empress r5 embrace: host=%s growth %.1f dealt %.2f",
              (rt.kit.hudFlags(rt) & 1) != 0, rt.resource, dealt(d)));
          h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "Embrace did not plant the parasite");
          // At least 39 Growth, a rounding margin under the +40.
          h.method_46226(rt.resource >= 39f, "Embrace gave no +40 Growth (" + rt.resource + ")");
          // Growth fixed at 25 and the baseline health set before watching begins, so the planting
          // hit itself is never counted as an act.
          rt.resource = 25f;
          last[0] = d.method_6032();
          watch[0] = true;
        })
        .method_36079(() -> h.method_46226(acts[0] >= 2, "the bud did not act twice on its host"))
        .method_36085(() -> {
          int gap = acts[2] - acts[1];
          StandGameTests.report("BEHAV empress r5 bud acts " + gap + " ticks apart");
          // 80 to 100 ticks accepted around the 90 the message gives: 4 s is 80 ticks at 20 ticks
          // a second, plus 10 of tell.
          h.method_46226(gap >= 80 && gap <= 100,
              "the bud's acts came " + gap + " ticks apart (every 4 s + the tell = 90)");
          StandGameTests.noErrors(h, "behav empress r5");
        })
        .method_36075();
  }

  /**
   * The user moves at 75% speed while the doll is out and gets full speed back once it is home.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r5_ebony_devil_slowed_while_the_doll_is_out", method_35932 = 300)
  public void ebonyDevilSlowedWhileTheDollIsOut(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    // A dummy is spawned for the doll to head toward; the test only reads the user's speed.
    StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "ebony_devil");
    // Speed with the doll home, with it out, and back home.
    float[] sp = new float[3];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> {
          sp[0] = Status.of(p).kitSpeed;                // speed with the doll home
          StandGameTests.key(p, Key.SIGNATURE, true);   // doll out
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36077(10, () -> {
          // 10 ticks after the doll went out.
          sp[1] = Status.of(p).kitSpeed;
          StandGameTests.key(p, Key.SIGNATURE, true);   // Z again — recalled
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
        .method_36079(() -> h.method_46226((rt.kit.hudFlags(rt) & 1) == 0,
            "the recalled doll never came home"))
        .method_36076(2)
        .method_36085(() -> {
          sp[2] = Status.of(p).kitSpeed;
          StandGameTests.report(String.format(
              "BEHAV ebony_devil r5 speed home %.2f, doll out %.2f, back home %.2f",
              sp[0], sp[1], sp[2]));
          // Within 0.02 of 75% of the home speed; for a home speed of 0.10 the out speed must lie
          // between 0.055 and 0.095.
          h.method_46226(Math.abs(sp[1] - sp[0] * 0.75f) < 0.02f,
              "Devo's speed with the doll out was " + sp[1] + " (75% of " + sp[0] + " expected)");
          // Back home the speed must match the first reading within 0.02.
          h.method_46226(Math.abs(sp[2] - sp[0]) < 0.02f,
              "Devo's speed did not come back once the doll was home (" + sp[2] + " vs " + sp[0] + ")");
          StandGameTests.noErrors(h, "behav ebony_devil r5 speed");
        })
        .method_36075();
  }

  /**
   * Crushing Ice lands on a target that is held in place by a root.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r5_horus_crushing_ice_lands_on_the_held", method_35932 = 300)
  public void horusCrushingIceLandsOnTheHeld(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 5 blocks apart, looking slightly down.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "horus");
    float[] hp = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> {
          rt.resource = rt.kit.resourceMax;            // full Frost; root the dummy for 30 ticks
          // The root is written straight into the dummy's status rather than made by a move, so
          // the test measures only whether Crushing Ice lands on a held target.
          Status.of(d).root(now(), 30);
          hp[0] = d.method_6032();
          StandGameTests.key(p, Key.ULTIMATE, true);   // Crushing Ice
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
        .method_36077(30, () -> {
          float dealt = hp[0] - d.method_6032();
          StandGameTests.report(String.format(
              "BEHAV horus r5 crushing ice on a rooted dummy dealt %.2f, frost now %.0f", dealt, rt.resource));
          // At least 5.5 of the expected 7 within 30 ticks of the release.
          h.method_46226(dealt >= 5.5f, "Crushing Ice did not land on a dummy rooted for 30 ticks (dealt "
              + dealt + ", 7 expected; frost " + rt.resource + ")");
          StandGameTests.noErrors(h, "behav horus r5");
        })
        .method_36075();
  }

  /**
   * A lash jab hits a dummy {@code dz} out, stuns it at most {@code maxStun} ticks and pushes it
   * less than {@code maxPush} blocks.
   */
  private void lashCheck(class_4516 h, String kit, double dz, int maxStun, double maxPush) {
    // dz is the dummy's z, e.g. 5.5 puts it 4 blocks ahead of the user at 1.5.
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 8.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, dz);
    StandGameTests.give(p, kit);
    // Dummy z at the jab, the baseline for the push.
    double[] z0 = new double[1];
    int[] stun = new int[1];
    // Turns stun tracking on for the window after the jab only.
    boolean[] watch = new boolean[1];
    // track the longest stun on every tick
    h.method_36040(() -> {
      Status st = Status.peek(d);
      // Same peak tracking as the razor test: the largest stunUntil minus now() while watching.
      if (watch[0] && st != null) stun[0] = Math.max(stun[0], st.stunUntil - now());
    });
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> {
          z0[0] = d.method_23321();
          watch[0] = true;
          StandGameTests.key(p, Key.JAB, true);   // Lash
        })
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(16, () -> {
          watch[0] = false;
          // Signed change along z; a push away from the user is positive, so a pull toward it
          // always passes the push check.
          double moved = d.method_23321() - z0[0];
          StandGameTests.report(String.format("BEHAV %s r6 lash dealt %.2f, longest stun %d, pushed %.2f",
              kit, dealt(d), stun[0], moved));
          // At least 0.9 must land, then the stun peak may not exceed maxStun and the push must
          // stay under maxPush.
          h.method_46226(dealt(d) >= 0.9f, kit + "'s lash did not hit the dummy " + dz
              + " ahead (dealt " + dealt(d) + ")");
          h.method_46226(stun[0] <= maxStun, kit + "'s lash stunned " + stun[0]
              + " ticks (at most " + maxStun + " expected)");
          h.method_46226(moved < maxPush, kit + "'s lash pushed the dummy "
              + String.format("%.2f", moved) + " blocks (under " + maxPush + " expected)");
          StandGameTests.noErrors(h, "behav " + kit + " r6 lash");
        })
        .method_36075();
  }

  /**
   * Hierophant Green's lash on a dummy 4 blocks ahead: at most 3 ticks of stun and under 1 block
   * of push.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r6_hierophant_lash_only_flinches", method_35932 = 200) public void hierophantLashOnlyFlinches(class_4516 h) { lashCheck(h, "hierophant_green", 5.5, 3, 1.0); }
  /**
   * Hermit Purple's whip on a dummy 3 blocks ahead, with the same limits.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r6_hermit_purple_whip_barely_pushes", method_35932 = 200) public void hermitPurpleWhipBarelyPushes(class_4516 h) { lashCheck(h, "hermit_purple", 4.5, 3, 1.0); }

  /**
   * Tower of Gray's sting lands on a dummy 3 blocks ahead and only flinches it.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r9_tower_of_gray_sting_only_flinches", method_35932 = 200) public void towerOfGrayStingOnlyFlinches(class_4516 h) {
    // User at z 1.5 pitched 10 degrees down, dummy 3 blocks ahead at 4.5.
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
    StandGameTests.give(p, "tower_of_gray");
    int[] stun = new int[1];
    boolean[] watch = new boolean[1];
    h.method_36040(() -> {
      Status st = Status.peek(d);
      // Stun left this tick while watching, with the largest kept.
      if (watch[0] && st != null) stun[0] = Math.max(stun[0], st.stunUntil - now());
    });
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { watch[0] = true; StandGameTests.key(p, Key.JAB, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(16, () -> {
          watch[0] = false;
          StandGameTests.report(String.format("BEHAV tower_of_gray r9 sting dealt %.2f, longest stun %d",
              dealt(d), stun[0]));
          // At least 0.7 must land and the stun peak may be at most 2 ticks.
          h.method_46226(dealt(d) >= 0.7f, "the sting did not land on the dummy 3 blocks ahead"
              + " (dealt " + dealt(d) + ", 0.85 or 1.28 on a still dummy expected)");
          h.method_46226(stun[0] <= 2, "a sting stunned the dummy " + stun[0]
              + " ticks (2 at most expected)");
          StandGameTests.noErrors(h, "behav tower_of_gray r9");
        })
        .method_36075();
  }

  /**
   * Water Lash misses a dummy 5 blocks out and hits one 2.3 blocks out.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r9_geb_lash_is_short", method_35932 = 200)
  public void gebLashIsShort(class_4516 h) {
    StandGameTests.floor(h);
    // User pitched 12 degrees down; the dummy starts 5 blocks ahead, out of the lash's reach.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 12.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "geb");
    float[] far = new float[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.JAB, true))    // Water Lash at 5 out
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(10, () -> {
          // Damage from the far attempt, expected zero, kept so the near attempt can be measured
          // apart from it.
          far[0] = dealt(d);
          // move the dummy in to 2.3 blocks out
          Arrays.fill(rt.cooldownUntil, 0);
          // Recovery cleared along with cooldowns so the second jab is not refused.
          rt.recoveryUntil = 0;
          // Moves the dummy to relative z 3.8, 2.3 blocks ahead of the user at 1.5.
          d.method_5859(d.method_23317(), d.method_23318(), h.method_35978(new class_243(1.5, 1, 3.8)).field_1350);
        })
        .method_36077(4, () -> StandGameTests.key(p, Key.JAB, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(10, () -> {
          // dealt() is cumulative, so the far attempt's damage is subtracted to leave only the
          // near hit.
          float near = dealt(d) - far[0];
          StandGameTests.report(String.format("BEHAV geb r9 lash: 5 out dealt %.2f, 2.3 out dealt %.2f", far[0], near));
          h.method_46226(far[0] < 0.01f, "Water Lash still reached a dummy 5 blocks out (dealt "
              + far[0] + ")");
          // The far attempt must deal under 0.01 and the near one at least 0.8.
          h.method_46226(near >= 0.8f, "Water Lash missed a dummy 2.3 blocks out (dealt " + near + ")");
          StandGameTests.noErrors(h, "behav geb r9");
        })
        .method_36075();
  }

  /**
   * Gray Fly is Exposed only while the beetle is away from his shoulder.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r9b_tower_of_gray_exposed_off_the_shoulder", method_35932 = 200)
  public void towerOfGrayExposedOffTheShoulder(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 0.5 and dummy at 6.5, 6 blocks apart, so the beetle leaves the shoulder to hound
    // it.
    class_3222 p = StandGameTests.player(h, 1.5, 0.5, 0.0f, 6.0f);
    StandGameTests.dummy(h, 1.5, 6.5);
    StandRuntime rt = StandGameTests.give(p, "tower_of_gray");
    // Exposed state read before the beetle is sent, while it is still home.
    boolean[] home = new boolean[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { home[0] = rt.kit.exposed(rt); StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))   // beetle out, hounding
        .method_36077(20, () -> {
          // Read 20 ticks after release, while the beetle should be away hounding.
          boolean out = rt.kit.exposed(rt);
          boolean hounding = (rt.kit.hudFlags(rt) & 1) != 0;
          StandGameTests.report("BEHAV tower_of_gray r9c exposed: beetle home=" + home[0] + ", hounding="
              + hounding + ", exposed=" + out);
          // Three checks: not Exposed at home, hounding by then, and Exposed while away.
          h.method_46226(!home[0], "Gray Fly was Exposed with the beetle on his shoulder");
          h.method_46226(hounding,
              "Z did not send the beetle to hound the dummy 6 blocks out (the check needs it away)");
          h.method_46226(out,
              "Gray Fly was not Exposed with the beetle hounding a dummy 6 blocks away");
          StandGameTests.noErrors(h, "behav tower_of_gray r9b");
        })
        .method_36075();
  }

  /**
   * A foe's jab that hits the doll hurts Devo.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r9c_ebony_devil_doll_swat_hurts_devo", method_35932 = 300)
  public void ebonyDevilDollSwatHurtsDevo(class_4516 h) {
    StandGameTests.floor(h);
    // Devo at (1.5, 0.5) and the foe at (4.5, 6.5) facing back toward it, pitched 30 degrees down;
    // the foe uses Star Platinum's jab, so PvP must be on.
    class_3222 devo = StandGameTests.player(h, 1.5, 0.5, 0.0f, 5.0f);
    class_3222 foe  = StandGameTests.player(h, 4.5, 6.5, 180.0f, 30f);
    StandRuntime rt = StandGameTests.give(devo, "ebony_devil");
    StandGameTests.give(foe, "star_platinum");
    float[] hp = new float[1];
    boolean pvp = pvpOn(h);
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(65)
        .method_36085(() -> {
          // send the doll toward a spot in front of the foe
          devo.method_5702(class_2183.class_2184.field_9851, h.method_35978(new class_243(4.5, 1, 4)));
          StandGameTests.key(devo, Key.SIGNATURE, true);
        })
        .method_36077(2, () -> StandGameTests.key(devo, Key.SIGNATURE, false))
        .method_36077(16, () -> {
          class_243 doll = EbonyDevil.dollAt(rt);
          // Stops here if the doll is not out, since the aim below needs its position.
          h.method_46226(doll != null, "Sic 'Em did not put the doll out");
          // aim the foe at the doll just before the swing
          foe.method_5702(class_2183.class_2184.field_9851, doll.method_1031(0, 0.45, 0));
          // Devo's health before the jab; the drop must come through the doll, since Devo is out
          // of the foe's reach.
          hp[0] = devo.method_6032();
          StandGameTests.key(foe, Key.JAB, true);
        })
        .method_36077(2, () -> StandGameTests.key(foe, Key.JAB, false))
        .method_36077(10, () -> {
          float took = hp[0] - devo.method_6032();
          // Read again after the jab, so the report shows where the doll was after being hit, or
          // home.
          class_243 doll = EbonyDevil.dollAt(rt);
          StandGameTests.report(String.format("BEHAV ebony_devil r9c swat: Devo took %.2f, doll at %s, foe at %s",
              took, doll == null ? "home" : h.method_46227(doll), h.method_46227(foe.method_19538())));
          // PvP restored before the assertion.
          h.method_35943().method_8503().method_3815(pvp);
          // Devo must lose at least 1.5 of the expected 2.
          h.method_46226(took >= 1.5f, "a jab through the doll did not hurt Devo (took " + took
              + ", 2 expected; doll " + (doll == null ? "home" : h.method_46227(doll)) + ")");
          StandGameTests.noErrors(h, "behav ebony_devil r9c");
        })
        .method_36075();
  }

  /**
   * ORA Rush held down ends on its own after about 30 ticks plus the windup, and its cooldown
   * counts from the start.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r11_star_platinum_rush_is_shorter", method_35932 = 200)
  public void starPlatinumRushIsShorter(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    // Dummy 2 blocks ahead, inside the rush's reach.
    class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);      // 2 blocks out
    StandRuntime rt = StandGameTests.give(p, "star_platinum");
    int[] endedAt = new int[2];   // [0] = pressed at, [1] = the barrage ended
    h.method_36040(() -> {
      // Fires on the first tick after the press where the barrage flag is off, recording when the
      // rush ended.
      if (endedAt[0] > 0 && endedAt[1] == 0 && !rt.barraging) endedAt[1] = now();
    });
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> {
          // Stamina filled so running out cannot end the rush early.
          rt.stamina = rt.maxStamina();                    // full stamina
          endedAt[0] = now();
          StandGameTests.key(p, Key.SIGNATURE, true);
        })
        .method_36077(45, () -> {                          // released after 45 ticks
          StandGameTests.key(p, Key.SIGNATURE, false);
          // -1 when the end was never recorded, which fails the length check.
          int len = endedAt[1] == 0 ? -1 : endedAt[1] - endedAt[0];
          StandGameTests.report("BEHAV star_platinum r11 rush held 45 ticks ended after " + len
              + " ticks, dealt " + dealt(d) + ", cooldown " + rt.cooldownLeft(Slot.SIGNATURE));
          // At least 2.5 damage, a length from 1 to 36 ticks (30 plus 6 for the windup), and over
          // 60 ticks of cooldown left at the release.
          h.method_46226(dealt(d) >= 2.5f, "ORA Rush did not land on the dummy (dealt " + dealt(d) + ")");
          h.method_46226(len > 0 && len <= 30 + 6, "ORA Rush held down lasted " + len
              + " ticks (about 30 plus the windup expected)");
          // A 120-tick cooldown counted from the press leaves about 75 at the release 45 ticks
          // later, above the 60 required.
          h.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 60, "ORA Rush's cooldown was "
              + rt.cooldownLeft(Slot.SIGNATURE) + " (120 from the start expected)");
          StandGameTests.noErrors(h, "behav star_platinum r11");
        })
        .method_36075();
  }

  /**
   * Chill from the talon rake holds for a while after the hit, then fades slowly.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r15_horus_chill_holds", method_35932 = 300)
  public void horusChillHolds(class_4516 h) {
    StandGameTests.floor(h);
    // User 2.3 blocks from the dummy, looking slightly down, so the talon rake on JAB reaches it.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 10.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 3.8);
    StandRuntime rt = StandGameTests.give(p, "horus");
    float[] c = new float[2];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.JAB, true))
        .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
        .method_36077(12, () -> {
          // Chill just after the rake, 14 ticks after the press; it must be at least 10.
          c[0] = Horus.chillValue(rt, d);
          h.method_46226(c[0] >= 10f, "the talon rake did not chill the dummy (Chill " + c[0] + ")");
        })
        .method_36077(34, () -> {
          // 48 ticks after the press, about 2.4 s, inside the hold: Chill may have dropped by at
          // most 1.5.
          c[1] = Horus.chillValue(rt, d);
          StandGameTests.report(String.format("BEHAV horus r15 chill %.1f just after the rakes,"
              + " %.1f 2.4 s after the hit", c[0], c[1]));
          h.method_46226(c[1] >= c[0] - 1.5f, "Chill faded from " + c[0] + " to " + c[1]
              + " within 2.4 s of the hit (it should hold 2.5 s)");
        })
        .method_36077(30, () -> {
          // 30 ticks later the fade should be under way.
          float c2 = Horus.chillValue(rt, d);
          StandGameTests.report(String.format("BEHAV horus r15 chill %.1f about 1.3 s into the fade", c2));
          // Chill must have dropped by more than 5 yet still be above 0.5, so a sudden clear fails
          // as well as a hold that never ends.
          h.method_46226(c2 > 0.5f && c2 < c[1] - 5f, "Chill went from " + c[1] + " to " + c2
              + " 30 ticks later (a slow fade of 0.4 a tick expected)");
          StandGameTests.noErrors(h, "behav horus r15");
        })
        .method_36075();
  }

  /**
   * Devo is Exposed while the doll is out more than 3 blocks away, and not while it is home.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g1_r21_ebony_devil_exposed_while_the_doll_works", method_35932 = 200)
  public void ebonyDevilExposedWhileTheDollWorks(class_4516 h) {
    StandGameTests.floor(h);
    // User at z 0.5 and dummy at 6.0, 5.5 blocks apart, so the doll travels well past 3 blocks.
    class_3222 p = StandGameTests.player(h, 1.5, 0.5, 0.0f, 5.0f);
    StandGameTests.dummy(h, 1.5, 6.0);
    StandRuntime rt = StandGameTests.give(p, "ebony_devil");
    // Exposed state read while the doll is still home.
    boolean[] home = new boolean[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { home[0] = rt.kit.exposed(rt); StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))   // doll out toward the dummy
        .method_36077(20, () -> {
          class_243 doll = EbonyDevil.dollAt(rt);
          // Distance from the doll to the user, or -1 when the doll is home, which fails the
          // distance check.
          double off = doll == null ? -1 : doll.method_1022(p.method_19538());
          boolean out = rt.kit.exposed(rt);
          StandGameTests.report(String.format(
              "BEHAV ebony_devil r21 exposed: home=%s, doll %.2f blocks off, exposed=%s",
              home[0], off, out));
          // Not Exposed at home, the doll more than 3 blocks off, and Exposed at that distance.
          h.method_46226(!home[0], "Devo was Exposed with the doll at home");
          h.method_46226(off > 3.0, "the doll did not go out more than 3 blocks (" + off + ")");
          h.method_46226(out, "Devo was not Exposed with the doll " + off + " blocks away (over 3)");
          StandGameTests.noErrors(h, "behav ebony_devil r21");
        })
        .method_36075();
  }

  /**
   * Lingering stand effects stop once the stand is recalled: the Music Box's slow, Whitesnake's
   * fog, Harvest's squad and Tomb of the Boom's magnetism.
   */
  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "sweep_death_13", method_35932 = 200)
  public void sweepDeath13MusicBoxStopsWhenRecalled(class_4516 h) {
    StandGameTests.floor(h);
    // User pitched 18 degrees down at the dummy 4.5 blocks ahead.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 18f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.0);
    StandRuntime rt = StandGameTests.give(p, "death_13");
    boolean[] slowedOut = new boolean[1];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> StandGameTests.key(p, Key.SPECIAL_1, true))   // Music Box: stand out
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
        .method_36077(25, () -> {
          // Slowness is read with the stand still out, before the recall.
          slowedOut[0] = d.method_6059(class_1294.field_5909);
          // Recall the stand; each sweep test calls desummon directly instead of pressing a key.
          StandManager.desummon(rt);
          // Removing the effect right after the recall means any slowness seen 30 ticks later had
          // to be applied after the stand was gone.
          d.method_6016(class_1294.field_5909);                          // clear residue before reading
        })
        .method_36077(30, () -> {                                        // 30 ticks after recall
          boolean slowedIn = d.method_6059(class_1294.field_5909);
          StandGameTests.report(String.format(
              "SWEEP death_13 music box: slowed with the stand out=%s, after recall=%s",
              slowedOut[0], slowedIn));
          h.method_46226(slowedOut[0], "the Music Box did not slow the dummy inside it (stand out)");
          // Asserts the dummy is not slowed 30 ticks after the recall.
          h.method_49994(slowedIn, "the Music Box kept slowing the dummy with the stand recalled");
          StandGameTests.noErrors(h, "sweep death_13");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "sweep_whitesnake", method_35932 = 200)
  public void sweepWhitesnakeFogLiftsWhenRecalled(class_4516 h) {
    StandGameTests.floor(h);
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 18f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 6.0);
    // Same layout as the Music Box test, with the fog on SPECIAL_2 and resource at the kit's
    // maximum.
    StandRuntime rt = StandGameTests.give(p, "whitesnake");
    float[] hp = new float[2];   // [0] dealt while out, [1] health at the recall
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { rt.resource = rt.kit.resourceMax; StandGameTests.key(p, Key.SPECIAL_2, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))   // stand out
        .method_36077(40, () -> {                                        // 2 s of melting
          // Damage over the 40 ticks with the fog active.
          hp[0] = dealt(d);
          StandManager.desummon(rt);
          hp[1] = d.method_6032();                                       // melt baseline post-recall
        })
        .method_36077(50, () -> {                                        // 50 t after recall
          // Health lost since the recall, over the next 50 ticks; it must stay under 0.01.
          float after = hp[1] - d.method_6032();
          StandGameTests.report(String.format(
              "SWEEP whitesnake fog: dealt %.2f with the stand out, %.2f after recall", hp[0], after));
          // At least 0.2 must melt while the stand is out.
          h.method_46226(hp[0] >= 0.2f, "the fog did not melt the dummy inside it (stand out): " + hp[0]);
          h.method_46226(after < 0.01f, "the fog kept melting the dummy with the stand recalled: " + after);
          StandGameTests.noErrors(h, "sweep whitesnake");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "sweep_harvest", method_35932 = 200)
  public void sweepHarvestSquadGoesHomeWhenRecalled(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 3.5 blocks apart; the squad is sent with the signature key at full resource.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.0);
    StandRuntime rt = StandGameTests.give(p, "harvest");
    float[] hp = new float[2];
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { rt.resource = rt.kit.resourceMax; StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))   // squad out
        .method_36077(40, () -> {
          // Damage over 40 ticks with the squad out, then health at the recall as the baseline.
          hp[0] = dealt(d);
          StandManager.desummon(rt);
          hp[1] = d.method_6032();
        })
        .method_36077(50, () -> {
          float after = hp[1] - d.method_6032();
          StandGameTests.report(String.format(
              "SWEEP harvest squad: dealt %.2f with the stand out, %.2f after recall", hp[0], after));
          // At least 0.35 with the squad out and under 0.01 in the 50 ticks after the recall.
          h.method_46226(hp[0] >= 0.35f, "the squad never stung the dummy (stand out): " + hp[0]);
          h.method_46226(after < 0.01f, "the squad kept stinging with the stand recalled: " + after);
          StandGameTests.noErrors(h, "sweep harvest");
        })
        .method_36075();
  }

  @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "sweep_tomb_of_the_boom", method_35932 = 200)
  public void sweepTombOfTheBoomMagnetismFadesWhenRecalled(class_4516 h) {
    StandGameTests.floor(h);
    // User and dummy 3.5 blocks apart; the signature key at full resource applies the magnetism.
    class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
    class_1576 d = StandGameTests.dummy(h, 1.5, 5.0);
    StandRuntime rt = StandGameTests.give(p, "tomb_of_the_boom");
    float[] hp = new float[2];
    // Dummy position at the recall, so any tug after it can be measured.
    class_243[] at = new class_243[1];   // dummy position at the recall
    StandManager.ERRORS.clear();
    h.method_36041().method_36076(10)
        .method_36085(() -> { rt.resource = rt.kit.resourceMax; StandGameTests.key(p, Key.SIGNATURE, true); })
        .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))   // stand out
        .method_36077(35, () -> {
          // Damage over 35 ticks with the stand out, then health and position at the recall.
          hp[0] = dealt(d);
          StandManager.desummon(rt);
          hp[1] = d.method_6032();
          at[0] = d.method_19538();
        })
        .method_36077(50, () -> {
          float after = hp[1] - d.method_6032();
          // Horizontal distance only, from x and z, so the dummy settling or falling does not
          // count as a tug.
          double moved = Math.hypot(d.method_23317() - at[0].field_1352, d.method_23321() - at[0].field_1350);
          StandGameTests.report(String.format(
              "SWEEP tomb_of_the_boom magnetism: dealt %.2f with the stand out; after recall %.2f dmg, tugged %.2f",
              hp[0], after, moved));
          // At least 1.15 with the stand out; after the recall under 0.01 damage and under 0.3
          // blocks of tug over 50 ticks.
          h.method_46226(hp[0] >= 1.15f, "the splash did not magnetize and bleed the dummy (stand out): "
              + hp[0]);
          h.method_46226(after < 0.01f, "the magnetism kept bleeding the dummy with the stand recalled: "
              + after);
          h.method_46226(moved < 0.3, "the magnetism kept tugging the dummy with the stand recalled: "
              + moved);
          StandGameTests.noErrors(h, "sweep tomb_of_the_boom");
        })
        .method_36075();
  }

}
