/*
 * Runs scripted game tests that drive one kit per test by pressing and releasing its keys at fixed
 * tick offsets, then read health, kit resource, cooldowns and the kit classes' query methods to
 * check what happened. Each test builds a floor, creates a Run (player, kit runtime and dummies),
 * and chains timed steps on the helper's sequence; offsets in the chain are relative to the step
 * before, so the order of steps is the timeline. Some tests also register a per-tick hook on the
 * helper to sample peaks or stun timers between steps. Failed checks are collected, not thrown,
 * and the last step of every chain calls Run.finish, which reports, cleans up and fails the test
 * if anything was recorded.
 */
package com.beltania.test;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part4.CheapTrick;
import com.beltania.kits.part4.Echoes;
import com.beltania.kits.part4.Harvest;
import com.beltania.kits.part4.HeavensDoor;
import com.beltania.kits.part4.HighwayStar;
import com.beltania.kits.part4.KillerQueen;
import com.beltania.kits.part4.LoveDeluxe;
import com.beltania.kits.part4.PearlJam;
import com.beltania.kits.part4.Ratt;
import com.beltania.kits.part4.RedHotChiliPepper;
import com.beltania.kits.part4.StrayCat;
import com.beltania.kits.part4.SuperFly;
import com.beltania.kits.part4.Surface;
import com.beltania.kits.part4.TheLock;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4516;
import net.minecraft.class_5134;
import net.minecraft.class_6302;

/**
 * Simulated play for the part 4 kits.
 * One measured behaviour per test, driven by held keys.
 */
public class BehaviorG4Tests implements FabricGameTest {

    /**
     * Holds everything one test shares between its timed steps: the helper, the kit id, the
     * player, the kit's runtime, spawned dummies and two text lists. Checks append to fails
     * instead of throwing, so a single test can report several broken behaviours at once, and
     * finish turns them into one failure at the end.
     */
    private static final class Run {
        final class_4516 helper;
        final String kit;
        final class_3222 player;
        final StandRuntime rt;
        /**
         * Every dummy made through dummy() lands here so finish can discard the ones still present
         * when the test ends.
         */
        final List<class_1576> dummies = new ArrayList<>();
        /**
         * Failure texts from check() and from kit errors; an empty list at finish means the test
         * passes.
         */
        final List<String> fails = new ArrayList<>();
        /**
         * Measured values written by the tests; finish prints them before the pass/fail summary
         * line, so numbers show up even when a check fails.
         */
        final List<String> lines = new ArrayList<>();

        /**
         * Creates the player from the helper, moves it to (x, 1.0, z) in test-relative coordinates
         * with the given yaw and pitch, and equips the kit named by kit. The kit string also
         * becomes the prefix that finish uses to pick this kit's entries out of
         * StandManager.ERRORS, so it must match the id the manager logs under.
         */
        Run(class_4516 helper, String kit, double x, double z, float yaw, float pitch) {
            this.helper = helper;
            this.kit = kit;
            this.player = helper.method_51891();
            this.player.method_5682().method_3815(true);
            this.player.method_7336(class_1934.field_9215);
            // Converts the test-relative point to world coordinates; y is always 1.0 here and in
            // at(), so every position set through this class sits at the same height relative to
            // the test structure.
            class_243 at = helper.method_35978(new class_243(x, 1.0, z));
            // Sets position together with yaw and pitch in one call; the head and body yaw below
            // are set separately so the whole body, not just the view, faces the start direction.
            this.player.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, pitch);
            this.player.method_5847(yaw);
            this.player.method_5636(yaw);
            // The returned runtime is the object the tests read and write directly (resource,
            // cooldownUntil, recoveryUntil), bypassing normal play to set known baselines.
            this.rt = StandGameTests.give(this.player, kit);
        }

        /**
         * Spawns a dummy through the shared helper at test-relative (x, z) and registers it for
         * removal in finish.
         */
        class_1576 dummy(double x, double z) {
            class_1576 d = StandGameTests.dummy(helper, x, z);
            dummies.add(d);
            return d;
        }

        /**
         * Same relative-to-world conversion as the constructor, with y fixed at 1.0; tests use
         * at(0, 0).field_1351 as the world-space floor height when moving a dummy under a hovering
         * point.
         */
        class_243 at(double x, double z) {
            return helper.method_35978(new class_243(x, 1.0, z));
        }

        /**
         * Records the text only when the condition is false and never throws, so the remaining
         * steps of the chain still run and later checks can still report.
         */
        void check(boolean ok, String what) { if (!ok) fails.add(what); }
        /**
         * Presses (true) or releases (false) one kit key for the player; most tests release two
         * ticks after the press so the kit sees a tap, while a few hold for longer to measure a
         * held behaviour.
         */
        void key(Key k, boolean down) { StandGameTests.key(player, k, down); }

        /**
         * Points the player: yaw and head yaw are set together so both agree, and pitch follows
         * the usual convention of positive values looking down, e.g. aim(0, 50) looks steeply at
         * the floor ahead. Body yaw is not touched here.
         */
        void aim(float yaw, float pitch) {
            player.method_36456(yaw);
            player.method_5847(yaw);
            player.method_36457(pitch);
        }

        /**
         * Restores a dummy to a known starting state before a measured phase: health set to its
         * maximum, kit Status cleared, velocity zeroed and position moved to (x, z). Because
         * health becomes the maximum, max minus current health afterwards equals the damage taken
         * since this call, and leftover slows, stuns or knockback from earlier phases cannot leak
         * into the next measurement.
         */
        void place(class_1576 d, double x, double z) {
            d.method_6033(d.method_6063());
            Status.reset(d);
            d.method_18799(class_243.field_1353);
            d.method_29495(at(x, z));
        }

        /**
         * Iterates over a copy of the shared error list so the scan is not affected if the list
         * changes meanwhile; only entries beginning with "<kit>/" count against this test, so
         * errors logged by other kits in the same run are ignored.
         */
        void finish() {
            for (String e : new ArrayList<>(StandManager.ERRORS)) {
                if (e.startsWith(kit + "/")) fails.add("threw " + e);
            }
            // Report order is fixed: measured lines first, then one summary line "BEHAV <kit> ok"
            // or "BEHAV <kit> FAILED: ..." with all failures joined by "; ".
            lines.forEach(StandGameTests::report);
            StandGameTests.report("BEHAV " + kit + (fails.isEmpty() ? " ok" : " FAILED: " + String.join("; ", fails)));
            // Logging the player out of the stand manager and removing it from the server's player
            // list are wrapped together, so an exception from either is discarded and the dummy
            // cleanup and the failure call below still run.
            try {
                StandManager.onLogout(player);
                player.method_5682().method_3760().method_14611(player);
            } catch (Exception ignored) {}
            // Only dummies not yet removed are discarded, so a dummy that the world already
            // removed is skipped rather than discarded twice.
            for (class_1576 d : dummies) if (!d.method_31481()) d.method_31472();
            // The test is failed last, after reporting and cleanup, so a failing test still leaves
            // no player or dummies behind; the message repeats the kit id and every collected
            // failure.
            if (!fails.isEmpty()) helper.method_35995(kit + ": " + String.join("; ", fails));
        }
    }

    /**
     * Health lost since a captured value: positive when hurt, negative if healed. Example: before
     * 20.0 and current health 16.5 gives 3.5.
     */
    static float lost(class_1309 e, float before) {
        return before - e.method_6032();
    }

    /**
     * True only when the entity has the speed attribute read via class_5134.field_23719 and that
     * attribute carries a modifier with exactly this id; a missing attribute gives false instead
     * of a null dereference.
     */
    static boolean hasModifier(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        return a != null && a.method_6199(id) != null;
    }

    /** Killer Queen: a stuck coin goes off on a second click, an unclicked coin fizzles, and a floor coin arms and is stepped on. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_killer_queen_coin_bomb", method_35932 = 400)
    public void killerQueenCoinBomb(class_4516 helper) {
        // Lays the floor the player and dummies stand on; every test in this class starts this
        // way.
        StandGameTests.floor(helper);
        // Yaw 0 faces +z, so the dummy at z 4.5 stands three blocks straight ahead of the player
        // at z 1.5.
        Run r = new Run(helper, "killer_queen", 1.5, 1.5, 0.0f, 0.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        // One-element arrays act as mutable holders, because the step lambdas can only capture
        // effectively final locals.
        float[] hp = new float[1];
        class_243[] coin = new class_243[1];
        // Timeline from the start of the sequence: idle 10 ticks, press at tick 10, release at 12,
        // stuck check at 20, fizzle check at 90; each later method_36077 offset counts from the
        // step before it.
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            r.key(Key.SPECIAL_2, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(8, () -> {
            // Checked 8 ticks after release, giving the thrown coin time to fly three blocks and
            // attach.
            r.check(KillerQueen.coinStuckTo(r.rt, d), "the coin that hit the dummy did not stick to it");
            // Health is taken after the coin sticks so the later comparison shows only what the
            // coin itself did while it was attached.
            hp[0] = d.method_6032();
        }).method_36077(70, () -> {
            // 70 ticks at 20 ticks per second is 3.5 s, half a second past the 3 s fizzle the
            // message names, so the coin must be gone by now.
            r.check(!KillerQueen.bombOut(r.rt), "a stuck coin was still out 3.5 s later (it should fizzle after 3 s)");
            // A 0.01 tolerance allows float noise; anything larger means the coin went off on its
            // own rather than fizzling.
            r.check(Math.abs(d.method_6032() - hp[0]) < 0.01f, "the stuck coin went off without a click (" + lost(d, hp[0]) + " dmg)");
            StandGameTests.refill(r.rt);
            // Re-placing restores full health and clears status before the second throw, so the
            // damage measured next belongs to the detonation only.
            r.place(d, 1.5, 4.5);
            r.key(Key.SPECIAL_2, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(8, () -> {
            r.check(KillerQueen.coinStuckTo(r.rt, d), "the second coin did not stick");
            // Baseline taken after the second coin sticks and just before the same key is pressed
            // again, which is the detonating click.
            hp[0] = d.method_6032();
            r.key(Key.SPECIAL_2, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(10, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV killer_queen stuck coin clicked: %.2f dmg", dmg));
            // The threshold 2.5 sits a full point under the 3.5 named in the message, leaving room
            // for armour or reduction while still proving the blast landed.
            r.check(dmg >= 2.5f, "G again did not blow the stuck coin (" + dmg + " dmg, expected 3.5)");
            r.check(!KillerQueen.bombOut(r.rt), "the coin was still out after the click went off");

            // a third coin, thrown with the dummy out of the way, lands as the bomb on the floor
            StandGameTests.refill(r.rt);
            // The dummy is moved to the far corner, off the throw line, so the third coin misses
            // it and lands on the floor.
            r.place(d, 6.5, 6.5);
            // The pitch of 50 sends the throw into the floor close ahead instead of flying level.
            r.aim(0, 50.0f);                       // aim down at the floor
            r.key(Key.SPECIAL_2, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(10, () -> {
            // The floor coin's position is kept so the dummy can later be moved exactly onto it.
            coin[0] = KillerQueen.floorCoin(r.rt);
            r.check(coin[0] != null, "a coin that hit the floor did not lie there as the bomb");
            // Checked 10 ticks after release, well inside the 1.5 s arming delay named in the
            // message, so the coin must not be armed yet.
            r.check(!KillerQueen.floorCoinArmed(r.rt), "a landed coin armed for contact at once (should wait 1.5 s)");
        }).method_36077(30, () -> {
            // 30 more ticks brings the time since landing past 1.5 s (30 ticks), so the coin must
            // now be armed.
            r.check(KillerQueen.floorCoinArmed(r.rt), "a landed coin with nobody on it was not armed after 1.5 s");
            hp[0] = d.method_6032();
            // If no floor coin was found the dummy stays put; the damage check below then fails
            // with its own message instead of throwing.
            if (coin[0] != null) d.method_29495(coin[0]);
        }).method_36077(5, () -> {
            // Five ticks after being moved onto the armed coin, the dummy's health drop is the
            // contact blast.
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV killer_queen floor coin stepped on: %.2f dmg", dmg));
            r.check(dmg >= 2.5f, "stepping on the armed floor coin did not set it off (" + dmg + " dmg)");
            r.check(!KillerQueen.bombOut(r.rt), "the floor coin was still out after it went off");
            r.finish();
        }).method_36075();
    }

    /** Harvest: a squad's stings make the dummy Drunk — nausea and a slow. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_harvest_alcohol_squad", method_35932 = 400)
    public void harvestAlcoholSquad(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 15 tilts the view slightly down toward the dummy three blocks ahead.
        Run r = new Run(helper, "harvest", 1.5, 1.5, 0.0f, 15.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // The signature key sends a squad; held only for two ticks.
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false))
        .method_36077(4, () -> {
            // Read four ticks after release, so the squad has left but has not had time to finish
            // its stings.
            r.check(Harvest.squadsOut(r.rt) >= 1, "no squad went out");
            // Resource is read straight from the runtime; the check only needs it below 85 after
            // the send, where the message names a cost of 20.
            r.check(r.rt.resource < 85.0f, "sending the squad did not take its 20 Swarm (" + r.rt.resource + ")");
        })
        .method_36077(70, () -> {
            // Max minus current health is the total damage since place() restored full health,
            // i.e. all stings from this squad.
            float dmg = d.method_6063() - d.method_6032();
            r.lines.add(String.format("BEHAV harvest squad stings: %.2f dmg drunk=%s", dmg, Harvest.isDrunk(r.rt, d)));
            // Drunk is read through the kit's own query; the two checks after it look at the parts
            // visible on the dummy itself.
            r.check(Harvest.isDrunk(r.rt, d), "three stings of alcohol did not make the dummy Drunk");
            // Nausea is read as a vanilla status effect on the dummy via class_1294.field_5916.
            r.check(d.method_6059(class_1294.field_5916), "the Drunk dummy has no nausea");
            // The slow is identified only by the modifier id harvest_drunk on the speed attribute.
            r.check(hasModifier(d, BeltaNia.id("harvest_drunk")), "the Drunk dummy is not slowed");
            // A low floor of 0.7: the test is about Drunk, and only needs proof the stings landed
            // at all.
            r.check(dmg >= 0.7f, "the squad's stings dealt " + dmg);
            r.finish();
        }).method_36075();
    }

    /** Heaven's Door: Touch opens the book, and Page Rip on an open book deals its torn-page bonus. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_heavens_door_open_book", method_35932 = 300)
    public void heavensDoorOpenBook(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "heavens_door", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // Turns off the dummy's own AI so it keeps the facing set next instead of turning
            // away.
            d.method_5977(true);                                // facing the player
            // Yaw 180 faces -z, back toward the player at z 1.5, which is what Touch needs to turn
            // the dummy into a book.
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_36457(0f);
            r.key(Key.SIGNATURE, true);                         // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(14, () -> {
            // Checked 14 ticks after release, time for Touch to finish.
            r.check(HeavensDoor.isOpenBook(r.rt, d), "a dummy looking at Rohan was not turned into an open book");
            r.check(hasModifier(d, BeltaNia.id("heavens_door_book")), "the open book is not slowed");
            // Exactly six pages or covers are expected; any other count fails and the message
            // shows the number found.
            r.check(HeavensDoor.bookLeaves(r.rt, d) == 6, "the open book shows " + HeavensDoor.bookLeaves(r.rt, d) + " pages/covers on the body (expected 6)");
            hp[0] = d.method_6032();
            // The baseline is taken in the same step as the press, so everything lost afterwards
            // is Page Rip.
            r.key(Key.HEAVY, true);                             // Page Rip
        }).method_36077(2, () -> r.key(Key.HEAVY, false)).method_36077(12, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV heavens_door page rip on open book: %.2f dmg", dmg));
            // 5.3 is 5 plus the 0.6 torn page minus 0.3 of slack; a Page Rip without the bonus
            // would stay under it.
            r.check(dmg >= 5.3f, "Page Rip on an open book dealt " + dmg + " (expected 5 + a 0.6 torn page)");
            r.finish();
        }).method_36075();
    }

    /** Highway Star: the footprints latch onto the dummy, slow it and drain it for Nutrients. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_highway_star_pursuit_latches", method_35932 = 300)
    public void highwayStarPursuitLatches(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "highway_star", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // The resource is forced to 10 after refill as a known baseline; the final check needs
            // at least 20, i.e. at least 10 gained from latching and draining.
            r.rt.resource = 10.0f;
            r.place(d, 1.5, 4.5);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(36, () -> {
            // Total damage since place() restored full health; the latch's drain is all that
            // should have hurt the dummy.
            float dmg = d.method_6063() - d.method_6032();
            r.lines.add(String.format("BEHAV highway_star latched=%s drain=%.2f nutrients=%.1f",
                    HighwayStar.isLatched(r.rt, d), dmg, r.rt.resource));
            r.check(HighwayStar.isLatched(r.rt, d), "the footprints never latched onto the dummy 3 blocks away");
            r.check(hasModifier(d, BeltaNia.id("highway_star_drain")), "the latched dummy is not slowed");
            r.check(dmg >= 0.3f, "the latch drained no health (" + dmg + ")");
            r.check(r.rt.resource >= 20.0f, "latching and draining fed only " + (r.rt.resource - 10.0f) + " Nutrients");
            r.finish();
        }).method_36075();
    }

    /** Love Deluxe: Graft plants two strands, and Hoist hauls the dummy up, hurts it and uses them up. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_love_deluxe_graft_hoist", method_35932 = 300)
    public void loveDeluxeGraftHoist(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "love_deluxe", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        // y[0] holds the height before Hoist; y[1] starts at -1000 so the first sampled height
        // always replaces it.
        double[] y = {0.0, -1000.0};                            // before, peak under Hoist
        // Gate for the per-tick hook, so heights before Hoist are not counted as the peak.
        boolean[] watch = {false};
        float[] hp = new float[1];
        // Runs on every tick of the test; while watch is on it keeps the highest y the dummy
        // reaches, catching the top of the lift even if the dummy has dropped back by the time of
        // the check.
        helper.method_36040(() -> { if (watch[0]) y[1] = Math.max(y[1], d.method_23318()); });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            r.key(Key.SIGNATURE, true);                         // Graft -> two strands planted
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            // Graft is checked 10 ticks after release; exactly two strands must be attached to
            // this dummy.
            int n = LoveDeluxe.strandCount(r.rt, d);
            r.check(n == 2, "Graft planted " + n + " strands (expected 2)");
            y[0] = d.method_23318();
            hp[0] = d.method_6032();
            // Sampling starts only now, after the baseline y, so rise = peak - start measures
            // Hoist alone.
            watch[0] = true;
            r.key(Key.SPECIAL_1, true);                         // Hoist
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(16, () -> {
            float dmg = lost(d, hp[0]);
            // Example: start 1.0 and peak 1.8 gives 0.8, passing the 0.6 bar.
            double rise = y[1] - y[0];
            r.lines.add(String.format("BEHAV love_deluxe hoist: rise=%.2f dmg=%.2f strands=%d", rise, dmg, LoveDeluxe.strandCount(r.rt, d)));
            r.check(rise >= 0.6, "Hoist did not haul the dummy up (rose " + rise + ")");
            r.check(dmg >= 1.5f, "Hoist with 2 strands dealt " + dmg + " (expected 2)");
            // Zero strands afterwards proves Hoist consumed both.
            r.check(LoveDeluxe.strandCount(r.rt, d) == 0, "Hoist did not use up the strands");
            r.finish();
        }).method_36075();
    }

    /** Pearl Jam: a served plate arms, feeds the dummy that steps on it, and a Full dummy is not hurt by a lob. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_pearl_jam_plate_and_full", method_35932 = 300)
    public void pearlJamPlateAndFull(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 30 aims down so Serve sets the plate on the floor ahead.
        Run r = new Run(helper, "pearl_jam", 1.5, 1.5, 0.0f, 30.0f);
        // The dummy starts in the far corner, away from where the plate lands, so it cannot eat
        // the plate before being moved.
        class_1576 d = r.dummy(6.5, 6.5);
        // hp[0] holds the dummy's health and hp[1] the kit resource before the lob.
        float[] hp = new float[2];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 6.5);
            r.key(Key.SIGNATURE, true);                         // Serve -> plate set down
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(16, () -> {
            class_243 plate = PearlJam.firstPlate(r.rt);
            r.check(plate != null, "Serve set down no plate");
            // 16 ticks after release is 0.8 s, the readiness time named in the message.
            r.check(PearlJam.firstPlateArmed(r.rt), "the plate was not ready 0.8 s after serving");
            if (plate != null) d.method_29495(plate);           // the dummy steps onto the plate
        }).method_36077(3, () -> {
            r.check(PearlJam.isFull(r.rt, d), "stepping on the plate did not feed the dummy");
            // A plate that fed someone must be gone; firstPlate returns null when no plate
            // remains.
            r.check(PearlJam.firstPlate(r.rt) == null, "the eaten plate is still on the floor");
        }).method_36077(20, () -> {
            // Damage since full health, which here comes from the Mineral Water effect after
            // eating, not from a hit.
            float dmg = d.method_6063() - d.method_6032();
            // Blindness is read as a vanilla status effect via class_1294.field_5919.
            r.lines.add(String.format("BEHAV pearl_jam water purge: %.2f dmg blind=%s", dmg, d.method_6059(class_1294.field_5919)));
            r.check(dmg >= 0.9f, "the Mineral Water purge (TEARS) dealt " + dmg + " (1 expected since round 16)");
            r.check(d.method_6059(class_1294.field_5919), "TEARS did not blind the dummy");
            hp[0] = d.method_6032();
            hp[1] = r.rt.resource;
            // Pitch 5 aims nearly level for the lob.
            r.aim(0, 5.0f);
            r.key(Key.SPECIAL_1, true);                         // Lob
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(25, () -> {
            // Checked 27 ticks after the lob press, while the dummy should still be Full.
            r.check(PearlJam.isFull(r.rt, d), "the dummy stopped being Full within 2.5 s (3.5 s expected)");
            // A 0.05 tolerance; any real damage means a Full dummy was hurt by the lob.
            r.check(Math.abs(d.method_6032() - hp[0]) < 0.05f, "a Full dummy was hurt by a lobbed dish (" + lost(d, hp[0]) + ")");
            // The resource must end more than 15 below its value before the lob: the lob's cost
            // must be taken and no Service gained from a Full target. Example: 60 before means it
            // must end below 45.
            r.check(r.rt.resource < hp[1] - 15.0f, "the lob was not paid for, or a Full dummy still earned Service (" + hp[1] + " -> " + r.rt.resource + ")");
            r.finish();
        }).method_36075();
    }

    /** Ratt: darts and a burst build Melt, and Fuse spends it to root the dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_ratt_melt_and_fuse", method_35932 = 300)
    public void rattMeltAndFuse(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "ratt", 1.5, 1.5, 0.0f, 12.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // Three taps of the jab, twelve ticks apart (press, release two ticks later, next
            // press ten ticks after that), each firing one dart.
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false))
        .method_36077(10, () -> r.key(Key.JAB, true)).method_36077(2, () -> r.key(Key.JAB, false))
        .method_36077(10, () -> r.key(Key.JAB, true)).method_36077(2, () -> r.key(Key.JAB, false))
        .method_36077(6, () -> {
            // Read six ticks after the third release, once the last dart has landed.
            float m = Ratt.meltOf(r.rt, d);
            r.lines.add(String.format("BEHAV ratt melt after 3 darts: %.0f", m));
            // 15 is the bar against the 18 named in the message (three darts of 6), allowing one
            // dart to count for less.
            r.check(m >= 15.0f, "three darts built only " + m + " Melt (expected 18)");
            // The slow is found by the modifier id ratt_melt on the speed attribute.
            r.check(hasModifier(d, BeltaNia.id("ratt_melt")), "Melt did not slow the dummy");
            r.key(Key.SPECIAL_1, true);                         // burst
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(16, () -> {
            float m = Ratt.meltOf(r.rt, d);
            r.lines.add(String.format("BEHAV ratt melt after burst: %.0f", m));
            // After the burst the Melt must reach 40, showing the burst adds well beyond the three
            // darts.
            r.check(m >= 40.0f, "darts and a burst built only " + m + " Melt");
            r.key(Key.SPECIAL_2, true);                         // Fuse
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(14, () -> {
            // peek returns the existing Status without creating one, so null means nothing was
            // ever applied to the dummy.
            Status st = Status.peek(d);
            // Rooted means the root's end tick is still in the future of the manager's clock.
            r.check(st != null && st.rootUntil > StandManager.now(), "Fuse did not root the melted dummy");
            // Under 1 Melt left means Fuse spent the stack.
            r.check(Ratt.meltOf(r.rt, d) < 1.0f, "Fuse did not use up the Melt");
            r.finish();
        }).method_36075();
    }

    /** Red Hot Chili Pepper: a live wire zaps whoever blunders onto it and feeds Wattage. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_chili_pepper_live_wire", method_35932 = 300)
    public void chiliPepperLiveWire(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 20 tilts down toward the floor, where the wire is strung.
        Run r = new Run(helper, "red_hot_chili_pepper", 1.5, 1.5, 0.0f, 20.0f);
        // The dummy starts off to the side at (4.5, 4.5), not in the player's line, so the wire
        // goes up without touching it.
        class_1576 d = r.dummy(4.5, 4.5);
        float[] hp = new float[2];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 4.5, 4.5);
            r.key(Key.SIGNATURE, true);                         // Live Wire
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(20, () -> {
            // Exactly one wire; the message prints the count found.
            r.check(RedHotChiliPepper.wireCount(r.rt) == 1, "Live Wire strung " + RedHotChiliPepper.wireCount(r.rt) + " wires");
            // 20 ticks after release is past the 0.6 s (12 ticks) arming time, so the wire must be
            // live.
            r.check(RedHotChiliPepper.wiresArmed(r.rt), "the wire was not live 0.6 s after nobody touched it");
            // The resource is forced to 40 so the gain from the shock can be measured against a
            // known value.
            r.rt.resource = 40.0f;
            hp[0] = d.method_6032();
            hp[1] = r.rt.resource;
            // Moved to (1.5, 4.5), straight ahead of the player.
            d.method_29495(r.at(1.5, 4.5));                     // the dummy is moved onto the wire
        }).method_36077(5, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV red_hot_chili_pepper wire shock: %.2f dmg wattage %.1f -> %.1f", dmg, hp[1], r.rt.resource));
            r.check(dmg >= 1.2f, "walking into the live wire dealt " + dmg + " (expected 1.5)");
            // At least +6 against the +8 named in the message.
            r.check(r.rt.resource >= hp[1] + 6.0f, "the shock did not feed Wattage (+8)");
            r.finish();
        }).method_36075();
    }

    /** Stray Cat: an armed Air Bubble pops on whoever walks into it, and Pop! bursts it beside a dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_stray_cat_bubbles", method_35932 = 300)
    public void strayCatBubbles(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 0 aims level, so the bubble hangs at eye height in front of the player.
        Run r = new Run(helper, "stray_cat", 1.5, 1.5, 0.0f, 0.0f);
        // The dummy stands to the side at (6.5, 1.5), out of the bubble's path.
        class_1576 d = r.dummy(6.5, 1.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 1.5);
            r.key(Key.SIGNATURE, true);                         // Air Bubble -> bubble #1 up
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(24, () -> {
            // Position of the first bubble still out, or null if none.
            class_243 m = StrayCat.firstMine(r.rt);
            r.check(m != null, "Air Bubble left no bubble hanging");
            hp[0] = d.method_6032();
            // Moves the dummy to the bubble's x and z but at floor height, taken from at(0, 0), so
            // it walks into the bubble from below instead of being placed inside it in the air.
            if (m != null) d.method_24203(m.field_1352, r.at(0, 0).field_1351, m.field_1350);  // runs INTO it
        }).method_36077(4, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV stray_cat bubble touched: %.2f dmg", dmg));
            // 1.5 leaves room under both figures in the message, 2.5 normally and 1.9 in the dark.
            r.check(dmg >= 1.5f, "walking into an armed bubble dealt " + dmg + " (expected 2.5, 1.9 in the dark)");
            // Zero bubbles out afterwards shows the touched bubble popped.
            r.check(StrayCat.minesOut(r.rt) == 0, "the touched bubble did not pop");
            StandGameTests.refill(r.rt);
            // Re-placing restores health and clears any stun from the first pop before the second
            // bubble.
            r.place(d, 6.5, 1.5);
            r.key(Key.SIGNATURE, true);                         // Air Bubble -> bubble #2 up
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(24, () -> {
            class_243 m = StrayCat.firstMine(r.rt);
            r.check(m != null, "the second Air Bubble left no bubble hanging");
            // The dummy stands 1.2 blocks along x from the bubble, close enough for Pop! but not
            // touching it.
            if (m != null) d.method_24203(m.field_1352 + 1.2, r.at(0, 0).field_1351, m.field_1350);  // 1.2 blocks off
            // Baseline after the move, so the drop measured later is from Pop! alone.
            hp[0] = d.method_6032();
        }).method_36077(3, () -> {
            // Three ticks later exactly one bubble must still be out: being 1.2 blocks away must
            // not set it off.
            r.check(StrayCat.minesOut(r.rt) == 1, "a bubble popped with nobody touching it");
            r.key(Key.SPECIAL_2, true);                         // Pop!
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(8, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV stray_cat pop beside: %.2f dmg", dmg));
            // 1.2 is the minimum damage accepted for the burst on a dummy beside the bubble.
            r.check(dmg >= 1.2f, "Pop! did not burst the bubble on the dummy 1.2 blocks away (" + dmg + ")");
            r.check(StrayCat.minesOut(r.rt) == 0, "Pop! left the bubble hanging");
            r.finish();
        }).method_36075();
    }

    /** Super Fly: Screw Shot goes on a 95-tick cooldown. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r23_super_fly_screw_cd", method_35932 = 200)
    public void superFlyScrewShotCooldown(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "super_fly", 1.5, 1.5, 0.0f, 0.0f);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // Heavy is the Screw Shot key; no dummy is needed because only the cooldown is read.
            r.key(Key.HEAVY, true);                             // Screw Shot
        }).method_36077(2, () -> r.key(Key.HEAVY, false)).method_36077(10, () -> {
            // Ticks left on the heavy slot's cooldown, read 12 ticks after the press.
            int cd = r.rt.cooldownLeft(Slot.HEAVY);
            r.lines.add("BEHAV super_fly r23 screw shot cooldown left after 12 ticks: " + cd);
            // 95 at the cast minus the ~12 ticks since
            r.check(cd > 72 && cd <= 95, "Screw Shot cooldown left " + cd + " (expected a 95-tick cooldown)");
            r.finish();
        }).method_36075();
    }

    /** Super Fly holds one prisoner: when Toyohiro gets out first, the dummy left inside becomes the
     *  prisoner and is kept inside the tower. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_super_fly_one_prisoner", method_35932 = 300)
    public void superFlyOnePrisoner(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "super_fly", 1.5, 1.5, 0.0f, 0.0f);
        // The dummy starts six blocks ahead, outside the tower.
        class_1576 d = r.dummy(1.5, 6.5);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 6.5);
            // The signature key raises the tower around the player.
            r.key(Key.SIGNATURE, true);                         // Super Fly -> tower up
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(16, () -> {
            r.check(SuperFly.towerUp(r.rt), "Super Fly raised no tower");
            // Identity comparison: the prisoner must be this exact player object.
            r.check(SuperFly.prisoner(r.rt) == r.player, "Toyohiro did not start as the tower's prisoner");
            // Moves the dummy to z 3.2, which the message treats as the tower's middle.
            d.method_29495(r.at(1.5, 3.2));                     // the dummy steps into the tower
        }).method_36077(3, () -> {
            r.check(SuperFly.insideTower(r.rt, d), "the dummy at the tower's middle is not counted inside");
            // Both are inside now, and the prisoner must still be the player.
            r.check(SuperFly.prisoner(r.rt) == r.player, "the prisoner changed while both were inside");
            // (6.5, 1.5) is well away from the tower, so the player is outside it.
            class_243 out = r.at(6.5, 1.5);                     // the host leaves first, far outside
            // Moves the player itself, with no key press, so the change of prisoner comes from the
            // kit noticing who is inside.
            r.player.method_5859(out.field_1352, out.field_1351, out.field_1350);
        }).method_36077(3, () -> {
            // With the player gone, the dummy must now be the prisoner.
            r.check(SuperFly.prisoner(r.rt) == d, "Toyohiro got out first but the dummy left inside did not become the prisoner");
            // The dummy is moved back out to where it started, six blocks ahead.
            d.method_29495(r.at(1.5, 6.5));                     // the dummy tries to step back out
        }).method_36077(3, () -> {
            // Three ticks later the dummy must be back inside and still the prisoner.
            r.check(SuperFly.insideTower(r.rt, d), "the prisoner walked out of the tower");
            r.check(SuperFly.prisoner(r.rt) == d, "the prisoner was let go after one step out");
            r.finish();
        }).method_36075();
    }

    /** Surface: a dummy that meets its copy's eyes is mirrored, and Hit Yourself then hurts it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_surface_mirror", method_35932 = 300)
    public void surfaceMirror(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 10 tilts the view slightly down toward the dummy three blocks ahead.
        Run r = new Run(helper, "surface", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // AI off and yaw 180 make the dummy face back toward the player, so it can meet the
            // copy's eyes.
            d.method_5977(true);                                // facing the player
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_36457(0f);
            r.key(Key.SIGNATURE, true);                         // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false))
        .method_36077(10, () -> r.check(Surface.copyOut(r.rt), "Touch did not make a copy of the dummy"))
        .method_36077(30, () -> {
            r.check(Surface.isMirroring(r.rt), "the dummy met its copy's eyes for over 0.6 s but was not mirrored");
            hp[0] = d.method_6032();
            r.key(Key.HEAVY, true);                             // Hit Yourself
        }).method_36077(2, () -> r.key(Key.HEAVY, false)).method_36077(12, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV surface hit yourself: %.2f dmg", dmg));
            // 3.0 is the bar against the 4 named in the message.
            r.check(dmg >= 3.0f, "Hit Yourself on the mirrored dummy dealt " + dmg + " (expected 4)");
            r.finish();
        }).method_36075();
    }

    /** The Hand: Erase Space pulls the dummy in close, costs Erasure and leaves it briefly stunned. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_the_hand_erases_space", method_35932 = 200)
    public void theHandErasesSpace(class_4516 helper) {
        StandGameTests.floor(helper);
        // a strip of stone beyond the dummy
        for (int x = 0; x < 8; x++) for (int z = 8; z < 11; z++)
            helper.method_35946(x, 0, z, class_2246.field_10340);
        // Pitch 3 keeps the aim almost level toward the dummy five blocks away.
        Run r = new Run(helper, "the_hand", 1.5, 1.5, 0.0f, 3.0f);
        class_1576 d = r.dummy(1.5, 6.5);                       // 5 blocks ahead
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 6.5);
            r.key(Key.SIGNATURE, true);                         // Erase Space
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false))
        .method_36077(10, () -> {
            // Horizontal distance only (x and z), so a small hop from the pull does not change the
            // gap.
            double gap = Math.hypot(d.method_23317() - r.player.method_23317(),
                                    d.method_23321() - r.player.method_23321());
            r.lines.add(String.format("BEHAV the_hand erase space: gap %.2f erasure %.1f", gap, r.rt.resource));
            // 3.2 is the ceiling against the roughly 2.2 named in the message; a dummy left near
            // five blocks fails.
            r.check(gap < 3.2, "Erase Space left the dummy " + gap + " blocks away (expected about 2.2)");
            // Below 70 after refill, the message naming a cost of 35.
            r.check(r.rt.resource < 70.0f, "the pull did not cost 35 Erasure (" + r.rt.resource + ")");
            Status st = Status.peek(d);
            // Stun ticks still to run; 0 when the dummy has no Status.
            int left = st == null ? 0 : st.stunUntil - StandManager.now();
            // Measured ten ticks after release; the window 2..6 surrounds the roughly 4 named in
            // the message.
            r.check(left >= 2 && left <= 6, "the pulled dummy had " + left + " stun ticks left 6 ticks after the pull (10 stun since round 20 leaves ~4)");
            r.finish();
        }).method_36075();
    }

    /** The Lock: running over the Stuffed Cat raises the Lock, roots and slows the dummy, and Collect
     *  spends the stages for damage. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_the_lock_cat_and_collect", method_35932 = 300)
    public void theLockCatAndCollect(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 25 aims down so the Stuffed Cat lands on the floor ahead.
        Run r = new Run(helper, "the_lock", 1.5, 1.5, 0.0f, 25.0f);
        // The dummy waits in the far corner until it is moved onto the cat.
        class_1576 d = r.dummy(6.5, 6.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 6.5);
            r.key(Key.SPECIAL_2, true);                         // Stuffed Cat
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(20, () -> {
            // The cat's position, or null if none was set down.
            class_243 cat = TheLock.firstCat(r.rt);
            r.check(cat != null, "Stuffed Cat set down no cat");
            if (cat != null) d.method_29495(cat);               // the dummy runs over it
        }).method_36077(3, () -> {
            // Read three ticks after the dummy lands on the cat.
            int stage = TheLock.lockStage(r.rt, d);
            Status st = Status.peek(d);
            r.lines.add("BEHAV the_lock cat: stage " + stage);
            // Exactly stage 2 is expected; the message ties it to +40 Guilt.
            r.check(stage == 2, "running over the cat gave Lock stage " + stage + " (expected 2: +40 Guilt)");
            // The root must still be running: its end tick is after now.
            r.check(st != null && st.rootUntil > StandManager.now(), "running over the cat did not root the dummy");
            // The modifier id is built per host by appending r.player.method_5628() to
            // the_lock_weight_, so it must be looked up with the same player.
            r.check(hasModifier(d, BeltaNia.id("the_lock_weight_" + r.player.method_5628())), "the Lock's weight did not slow the dummy");
            // Baseline for Collect, taken in the step that presses it.
            hp[0] = d.method_6032();
            r.key(Key.SPECIAL_1, true);                         // Collect
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(12, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV the_lock collect: %.2f dmg stage now %d", dmg, TheLock.lockStage(r.rt, d)));
            // 2.7 is the bar against 3 for a two-stage Lock.
            r.check(dmg >= 2.7f, "Collect on a 2-stage Lock dealt " + dmg + " (expected 3 since round 11)");
            // Collect must leave no stages behind.
            r.check(TheLock.lockStage(r.rt, d) == 0, "Collect did not spend the 2 stages");
            r.finish();
        }).method_36075();
    }

    /** Cheap Trick: after a Hand-Off onto the dummy, Masazo's own stare at its back peels it within about a second. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_cheap_trick_own_stare", method_35932 = 300)
    public void cheapTrickOwnStare(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "cheap_trick", 1.5, 1.5, 0.0f, 10.0f);
        // the dummy stands 2.5 blocks ahead, facing the player
        class_1576 d = r.dummy(1.5, 4.0);
        float[] hp = new float[1];
        // Set during the run; checked at the end.
        boolean[] rode = {false};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            // AI off, then yaw, head yaw and body yaw all set to 180 so the dummy fully faces the
            // player.
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_5636(180f);
            // Health is captured before Hand-Off so later checks cover every hit since the press.
            hp[0] = d.method_6032();
            r.key(Key.SIGNATURE, true);                         // Hand-Off
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false))
        // riding the dummy, or already peeled it
        .method_36077(5, () -> rode[0] = (r.rt.kit.hudFlags(r.rt) & 1) != 0 || lost(d, hp[0]) > 4.0f)
        .method_36077(20, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV cheap_trick own-stare peel after a hand-off: rode=%s %.2f dmg", rode[0], dmg));
            r.check(rode[0], "Hand-Off did not put Cheap Trick on the dummy");
            // 20 ticks later bit 0 must be clear again, meaning Cheap Trick has come off the
            // dummy.
            r.check((r.rt.kit.hudFlags(r.rt) & 1) == 0, "Masazo stared at the turned-away back for ~1 s and it never peeled");
            // 5.0 is the bar against 5.3 named in the message.
            r.check(dmg >= 5.0f, "the peel dealt " + dmg + " (expected 5.3 since pass 24)");
            r.finish();
        }).method_36075();
    }

    /** Cinderella: a client who walks off gets no makeover and leaves only a short cooldown; one held
     *  still by Hold Still gets the Made-Over Face. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_cinderella_hold_still_makeover", method_35932 = 300)
    public void cinderellaHoldStillMakeover(class_4516 helper) {
        StandGameTests.floor(helper);
        // The dummy stands 2.5 blocks ahead of the player.
        Run r = new Run(helper, "cinderella", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            r.key(Key.SIGNATURE, true);                         // Makeover
        }).method_36077(2, () -> {
            r.key(Key.SIGNATURE, false);
            // Moved 1.3 blocks further away, to z 5.3, right after the press, so the makeover
            // target leaves during the windup.
            d.method_29495(r.at(1.5, 5.3));                     // the client walks off
        })
        .method_36077(10, () -> {
            // Ticks left on the signature cooldown, read 10 ticks after the dummy walked off.
            int cd = r.rt.cooldownLeft(Slot.SIGNATURE);
            r.lines.add("BEHAV cinderella botched makeover cooldown " + cd);
            // Bit 0 of the HUD flags is the makeover marker; it must stay clear for the walked-off
            // dummy.
            r.check((r.rt.kit.hudFlags(r.rt) & 1) == 0, "a client who walked off still got the Made-Over Face");
            // Accepts 1..55 ticks, centred on the 50 named in the message; 0 means no cooldown was
            // applied at all.
            r.check(cd > 0 && cd <= 55, "a botched Makeover left a " + cd + "-tick cooldown (expected 50)");
            StandGameTests.refill(r.rt);                        // bring the client back to the same spot
            // The dummy goes back to its first spot before Hold Still.
            r.place(d, 1.5, 4.0);
            r.key(Key.HEAVY, true);                             // Hold Still
        }).method_36077(2, () -> r.key(Key.HEAVY, false))
        .method_36077(8, () -> {
            // Status.of creates a Status if none exists, so this never sees null; stunned(now)
            // compares against the manager's current tick.
            r.check(Status.of(d).stunned(StandManager.now()), "Hold Still did not stun the dummy");
            // Makeover is pressed while the dummy is still held by Hold Still.
            r.key(Key.SIGNATURE, true);                         // Makeover on the held client
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false))
        .method_36077(20, () -> {
            // 20 ticks after release bit 0 must be set, meaning the makeover finished.
            r.check((r.rt.kit.hudFlags(r.rt) & 1) != 0, "the Makeover did not finish on a client held still by Hold Still");
            r.finish();
        }).method_36075();
    }

    /** Atom Heart Father: the drawer knife comes out after the rattle, and misses a dummy that stepped away. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_atom_heart_father_drawer_knife", method_35932 = 300)
    public void atomHeartFatherDrawerKnife(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "atom_heart_father", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // Baseline taken right before the press, before any knife damage.
            hp[0] = d.method_6032();
            // Special 1 opens the drawer; the knife should only come after its rattle.
            r.key(Key.SPECIAL_1, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false))
        .method_36077(3, () -> r.check(lost(d, hp[0]) < 0.01f,
                "the knife came out before the drawer's rattle (" + lost(d, hp[0]) + ")"))
        .method_36077(10, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV atom_heart_father drawer knife: %.2f dmg", dmg));
            // Fifteen ticks after the press the knife must have hit for at least 2.2 against the
            // 2.5 named in the message.
            r.check(dmg >= 2.2f, "the aimed drawer knife dealt " + dmg + " (expected 2.5)");
            StandGameTests.refill(r.rt);
            // The second round starts clean: full health, no status.
            r.place(d, 1.5, 4.5);
            hp[0] = d.method_6032();
            r.key(Key.SPECIAL_1, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false))
        .method_36077(3, () -> d.method_29495(r.at(4.5, 4.5)))  // 3 blocks to the side
        .method_36077(12, () -> {
            // 12 ticks later its health must be unchanged: the knife must not reach the moved
            // dummy.
            r.check(lost(d, hp[0]) < 0.01f,
                "the knife still cut a dummy that stepped 3 blocks off the drawer (" + lost(d, hp[0]) + ")");
            r.finish();
        }).method_36075();
    }

    /** Stray Cat: a bubble popped by touch stuns the dummy for about 8 ticks. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_stray_cat_pop_stun", method_35932 = 300)
    public void strayCatPopStun(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "stray_cat", 1.5, 1.5, 0.0f, 0.0f);
        class_1576 d = r.dummy(6.5, 1.5);
        // Starts at -1, meaning "no stun seen yet"; the hook fills it only while it is still
        // negative, so it keeps the first value seen.
        int[] stun = {-1};
        // Runs every tick; on the first tick a stun is active it stores the ticks remaining, so a
        // touch that sets 8 and is sampled one tick later stores about 7.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            int now = StandManager.now();
            if (stun[0] < 0 && st != null && st.stunUntil > now) stun[0] = st.stunUntil - now;
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 1.5);
            r.key(Key.SIGNATURE, true);                         // Air Bubble -> bubble #1 up
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(24, () -> {
            class_243 m = StrayCat.firstMine(r.rt);
            r.check(m != null, "Air Bubble left no bubble hanging");
            // Cleared right before the touch so nothing seen earlier counts, and the hook records
            // the touch's stun only.
            stun[0] = -1;                                        // measure only the touch's stun
            // Moves the dummy to floor height under the bubble, same as in the damage test.
            if (m != null) d.method_24203(m.field_1352, r.at(0, 0).field_1351, m.field_1350);
        }).method_36077(6, () -> {
            r.lines.add("BEHAV stray_cat touch-pop stun: " + stun[0]);
            r.check(StrayCat.minesOut(r.rt) == 0, "the touched bubble did not pop");
            // The window 6..8 covers the one or two ticks between the pop setting the stun and the
            // hook first reading it.
            r.check(stun[0] >= 6 && stun[0] <= 8,
                    "a touch pop stunned " + stun[0] + " ticks (the text says 8)");
            r.finish();
        }).method_36075();
    }

    /** Aqua Necklace: the puddle ignores a far dummy, and gets into a near one only after the hiss. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_aqua_necklace_puddle_waits", method_35932 = 300)
    public void aquaNecklacePuddleWaits(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 30 aims down so the puddle lands on the floor ahead.
        Run r = new Run(helper, "aqua_necklace", 1.5, 1.5, 0.0f, 30.0f);
        // (6.5, 0.5) is about six blocks from where the puddle lands, beyond its reach.
        class_1576 d = r.dummy(6.5, 0.5);                       // far off
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 0.5);
            r.key(Key.SIGNATURE, true);                         // puddle
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(40, () -> {
            r.check((r.rt.kit.hudFlags(r.rt) & 1) == 0, "Aqua Necklace got inside a dummy 6 blocks from the puddle");
            // The dummy is moved next to the puddle at (1.5, 5.0); place also restores its health
            // and clears status.
            r.place(d, 1.5, 5.0);                               // the dummy walks up
        }).method_36077(4, () -> r.check((r.rt.kit.hudFlags(r.rt) & 1) == 0,
            "the puddle puffed with no hiss (inside after 4 ticks)"))
          .method_36077(16, () -> {
            r.lines.add("BEHAV aqua_necklace puddle: inside=" + ((r.rt.kit.hudFlags(r.rt) & 1) != 0));
            r.check((r.rt.kit.hudFlags(r.rt) & 1) != 0,
                "a dummy that walked up to the armed puddle was not got into after the hiss");
            r.finish();
        }).method_36075();
    }

    /** Pearl Jam: a lob aimed at a dummy 6 blocks away feeds it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_pearl_jam_lob_reaches", method_35932 = 200)
    public void pearlJamLobReaches(class_4516 helper) {
        StandGameTests.floor(helper);
        // The player starts at z 0.5 so the dummy at z 6.5 is exactly six blocks ahead; pitch 7
        // gives a slight downward aim.
        Run r = new Run(helper, "pearl_jam", 1.5, 0.5, 0.0f, 7.0f);
        class_1576 d = r.dummy(1.5, 6.5);                       // 6 blocks ahead
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 6.5);
            r.key(Key.SPECIAL_1, true);                         // lob, aimed dead ahead
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(30, () -> {
            r.lines.add("BEHAV pearl_jam lob at 6: full=" + PearlJam.isFull(r.rt, d));
            r.check(PearlJam.isFull(r.rt, d), "a lob aimed at a dummy 6 blocks away never fed it (lobs in flight: none hit)");
            r.finish();
        }).method_36075();
    }

    /** Highway Star: reaching the dummy bites it for damage and a stun. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_highway_star_bite", method_35932 = 300)
    public void highwayStarBite(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "highway_star", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        boolean[] stunned = {false};
        // Any tick with an active stun sets the flag for good, so even a stun that ends before the
        // check is caught.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null && st.stunned(StandManager.now())) stunned[0] = true;
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // Cleared in the same step as the press, so an earlier stun cannot count.
            stunned[0] = false;
            r.key(Key.SIGNATURE, true);                         // footprints
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(18, () -> {
            // Damage since place() restored full health, i.e. everything from reaching the dummy.
            float dmg = d.method_6063() - d.method_6032();
            r.lines.add(String.format("BEHAV highway_star bite: latched=%s dmg=%.2f stunned=%s",
                HighwayStar.isLatched(r.rt, d), dmg, stunned[0]));
            r.check(HighwayStar.isLatched(r.rt, d), "the footprints never latched onto the dummy 3 blocks away");
            // 1.4 is the bar against the 1.5 bite.
            r.check(dmg >= 1.4f, "reaching the dummy dealt " + dmg + " (expected the 1.5 bite)");
            r.check(stunned[0], "the bite did not stun the dummy");
            r.finish();
        }).method_36075();
    }

    /** Heaven's Door: a jab on a closed book tears no page, the same jab on an open book adds a torn page. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_heavens_door_torn_page", method_35932 = 300)
    public void heavensDoorTornPage(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "heavens_door", 1.5, 1.5, 0.0f, 10.0f);
        // The dummy stands 2.3 blocks ahead, close enough for a jab.
        class_1576 d = r.dummy(1.5, 3.8);
        float[] hp = new float[2];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 3.8);
            // AI off and yaw 180 so the dummy faces the player.
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_36457(0f);
            // Baseline for the first jab, on a dummy that has not been touched yet.
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(12, () -> {
            // hp[1] is reused to hold the closed-book damage so it can be printed next to the
            // open-book figure at the end.
            hp[1] = lost(d, hp[0]);
            // The window (1.0, 1.9) accepts the 1.8 jab and rejects 1.8 plus a 0.6 torn page.
            r.check(hp[1] > 1.0f && hp[1] < 1.9f,
                "a jab on a closed book dealt " + hp[1] + " (expected 1.8, no torn page)");
            StandGameTests.refill(r.rt);
            // Re-placing restores health and clears status; yaw 180 is set again so the dummy
            // faces the player for Touch.
            r.place(d, 1.5, 3.8);
            d.method_36456(180f);
            d.method_5847(180f);
            r.key(Key.SIGNATURE, true);                         // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(30, () -> {
            // 30 ticks after release the book must be open.
            r.check(HeavensDoor.isOpenBook(r.rt, d), "a dummy looking at Rohan was not turned into an open book");
            // Baseline for the second jab, now on an open book.
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(12, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV heavens_door jab: closed %.2f, open book %.2f", hp[1], dmg));
            // 2.2 is the bar against 1.8 + 0.6 = 2.4; a jab without the torn page stays under it.
            r.check(dmg >= 2.2f, "a jab on an open book dealt " + dmg + " (expected 1.8 + a 0.6 torn page)");
            r.finish();
        }).method_36075();
    }

    /** Enigma: BOO! hurts and flinches a dummy close by. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_enigma_boo_scares", method_35932 = 200)
    public void enigmaBooScares(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "enigma", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        boolean[] stunned = {false};
        float[] hp = new float[1];
        // Any tick with an active stun sets the flag, so a short flinch that is over by the check
        // still counts.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null && st.stunned(StandManager.now())) stunned[0] = true;
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            // Cleared at the press so only stun caused by BOO! counts.
            stunned[0] = false;
            hp[0] = d.method_6032();
            r.key(Key.SIGNATURE, true);                      // BOO!
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(12, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV enigma boo: dmg=%.2f stunned=%s fear=%.0f", dmg, stunned[0], r.rt.resource));
            // 0.9 is the bar against the 1 named in the message.
            r.check(dmg >= 0.9f, "BOO! dealt " + dmg + " (expected 1)");
            r.check(stunned[0], "BOO! did not make the dummy flinch");
            r.finish();
        }).method_36075();
    }

    /** Surface: Perfect Reflection still lands on a dummy looking aside — the copy steps into its sight. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_surface_reflection_steps_in", method_35932 = 300)
    public void surfaceReflectionStepsIn(class_4516 helper) {
        StandGameTests.floor(helper);
        // The player starts at x 5.5 and the dummy 2.5 blocks ahead at (5.5, 4.0).
        Run r = new Run(helper, "surface", 5.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(5.5, 4.0);                            // 2.5 blocks in front
        float[] hp = new float[1];
        // every tick the dummy looks to the side
        Runnable lookAside = () -> {
            d.method_36456(90f);
            d.method_5847(90f);
            d.method_5636(90f);
            d.method_36457(0f);
        };
        // Re-applied every tick so neither Touch nor the ultimate can leave the dummy looking at
        // the player; the copy must step into its sight.
        helper.method_36040(lookAside);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 5.5, 4.0);
            // AI off so only the hook sets its facing.
            d.method_5977(true);
            r.key(Key.SIGNATURE, true);                              // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(8, () -> {
            r.check(Surface.copyOut(r.rt), "Touch did not make a copy of the dummy");
            // Full resource and a cleared recovery time let the ultimate go off right after Touch
            // without waiting.
            r.rt.resource = r.rt.kit.resourceMax;
            r.rt.recoveryUntil = 0;
            hp[0] = d.method_6032();
            r.key(Key.ULTIMATE, true);                               // Perfect Reflection
        }).method_36077(2, () -> r.key(Key.ULTIMATE, false)).method_36077(44, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV surface perfect reflection on a dummy looking aside: %.2f dmg", dmg));
            // 6.0 is the bar against 4 x 2.2 = 8.8.
            r.check(dmg >= 6.0f, "Perfect Reflection on a dummy looking aside dealt " + dmg
                + " (expected 4 x 2.2): the copy did not step into its sight");
            r.finish();
        }).method_36075();
    }

    /** Ratt moves at 60% speed while firing and gets its speed back afterwards. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r6_ratt_slowed_while_firing", method_35932 = 200)
    public void rattSlowedWhileFiring(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 5 aims nearly level at the dummy five blocks ahead, which gives the shots a
        // target.
        Run r = new Run(helper, "ratt", 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = r.dummy(1.5, 6.5);
        float[] sp = new float[3];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 6.5);
            // kitSpeed is the kit's speed factor held in the player's Status; the idle value is
            // the reference for both later checks.
            sp[0] = Status.of(r.player).kitSpeed;
            r.key(Key.JAB, true);
        }).method_36077(4, () -> {
            sp[1] = Status.of(r.player).kitSpeed;      // while firing
            r.key(Key.JAB, false);
        }).method_36077(60, () -> {
            sp[2] = Status.of(r.player).kitSpeed;
            r.lines.add(String.format("BEHAV ratt r6 speed idle %.2f, firing %.2f, after %.2f (action %s)",
                sp[0], sp[1], sp[2], r.rt.action));
            // The firing speed must be within 0.03 of 60% of idle. Example: idle 1.0 means firing
            // must be between 0.57 and 0.63.
            r.check(Math.abs(sp[1] - sp[0] * 0.6f) < 0.03f, "speed while firing was " + sp[1] + " (60% of " + sp[0] + " expected)");
            // After firing the speed must return to within 0.03 of idle.
            r.check(Math.abs(sp[2] - sp[0]) < 0.03f, "speed did not come back after firing (" + sp[2] + " vs " + sp[0] + ")");
            r.finish();
        }).method_36075();
    }

    /** Bad Company moves at 60% speed while firing and gets its speed back afterwards. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r6_bad_company_slowed_while_firing", method_35932 = 200)
    public void badCompanySlowedWhileFiring(class_4516 helper) {
        StandGameTests.floor(helper);
        // Same layout as the Ratt speed test: player at (1.5, 1.5) with pitch 5, dummy five blocks
        // ahead as a target.
        Run r = new Run(helper, "bad_company", 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = r.dummy(1.5, 6.5);
        float[] sp = new float[3];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 6.5);
            sp[0] = Status.of(r.player).kitSpeed;
            r.key(Key.JAB, true);
        }).method_36077(4, () -> {
            // Sampled four ticks into the held jab.
            sp[1] = Status.of(r.player).kitSpeed;      // while firing
            r.key(Key.JAB, false);
        }).method_36077(60, () -> {
            sp[2] = Status.of(r.player).kitSpeed;
            r.lines.add(String.format("BEHAV bad_company r6 speed idle %.2f, firing %.2f, after %.2f (action %s)",
                sp[0], sp[1], sp[2], r.rt.action));
            // Same rule as for Ratt: firing speed within 0.03 of 60% of idle.
            r.check(Math.abs(sp[1] - sp[0] * 0.6f) < 0.03f, "speed while firing was " + sp[1] + " (60% of " + sp[0] + " expected)");
            // And back within 0.03 of idle once the firing ends.
            r.check(Math.abs(sp[2] - sp[0]) < 0.03f, "speed did not come back after firing (" + sp[2] + " vs " + sp[0] + ")");
            r.finish();
        }).method_36075();
    }

    /** Stray Cat moves at 60% speed while firing and gets its speed back afterwards. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r6_stray_cat_slowed_while_firing", method_35932 = 200)
    public void strayCatSlowedWhileFiring(class_4516 helper) {
        StandGameTests.floor(helper);
        // Same layout as the other two speed tests, with the stray_cat kit.
        Run r = new Run(helper, "stray_cat", 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = r.dummy(1.5, 6.5);
        float[] sp = new float[3];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 6.5);
            sp[0] = Status.of(r.player).kitSpeed;
            r.key(Key.JAB, true);
        }).method_36077(4, () -> {
            // Sampled four ticks into the held jab.
            sp[1] = Status.of(r.player).kitSpeed;      // while firing
            r.key(Key.JAB, false);
        }).method_36077(60, () -> {
            sp[2] = Status.of(r.player).kitSpeed;
            r.lines.add(String.format("BEHAV stray_cat r6 speed idle %.2f, firing %.2f, after %.2f (action %s)",
                sp[0], sp[1], sp[2], r.rt.action));
            // Firing speed within 0.03 of 60% of idle.
            r.check(Math.abs(sp[1] - sp[0] * 0.6f) < 0.03f, "speed while firing was " + sp[1] + " (60% of " + sp[0] + " expected)");
            // Back within 0.03 of idle once the firing ends.
            r.check(Math.abs(sp[2] - sp[0]) < 0.03f, "speed did not come back after firing (" + sp[2] + " vs " + sp[0] + ")");
            r.finish();
        }).method_36075();
    }

    /** Ratt's first shot hits but only flinches the dummy for a tick. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7_ratt_flinch_not_stun", method_35932 = 200)
    public void rattDartOnlyFlinches(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "ratt", 1.5, 1.5, 0.0f, 12.0f);
        class_1576 d = r.dummy(1.5, 4.5);                            // 3 blocks ahead
        // Starts at -1; after a reset the hook keeps the largest "stun end minus now" seen on any
        // tick.
        int[] maxStun = {-1};
        float[] hp = new float[1];
        // Runs every tick; negative values appear when a stun has already ended, which never
        // raises the maximum past a real stun.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null) maxStun[0] = Math.max(maxStun[0], st.stunUntil - StandManager.now());
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // The status is cleared again after place so the per-tick maximum starts from a clean
            // slate.
            Status.reset(d);
            maxStun[0] = -1;
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(16, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV ratt r7 first shot: %.2f dmg, longest stun left %d", dmg, maxStun[0]));
            // Over 0.5 shows the first shot hit the dummy three blocks ahead.
            r.check(dmg > 0.5f, "the first shot missed the dummy 3 blocks ahead (dealt " + dmg + ")");
            // At most 1 tick remaining at any tick is the 1-tick flinch; a real stun would show a
            // larger figure.
            r.check(maxStun[0] <= 1, "the first shot stunned " + maxStun[0] + " ticks (a 1-tick flinch expected)");
            r.finish();
        }).method_36075();
    }

    /** The same rule for Bad Company: its first shot only flinches. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7_bad_company_flinch_not_stun", method_35932 = 200)
    public void badCompanyVolleyOnlyFlinches(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "bad_company", 1.5, 1.5, 0.0f, 10.0f);
        // Same layout as the Ratt flinch test, pitch 10, with the bad_company kit.
        class_1576 d = r.dummy(1.5, 4.5);
        int[] maxStun = {-1};
        float[] hp = new float[1];
        // Per-tick maximum of the dummy's remaining stun.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null) maxStun[0] = Math.max(maxStun[0], st.stunUntil - StandManager.now());
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            Status.reset(d);
            maxStun[0] = -1;
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(16, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV bad_company r7 first shot: %.2f dmg, longest stun left %d", dmg, maxStun[0]));
            // Over 0.5 shows the first shot hit.
            r.check(dmg > 0.5f, "the first shot missed the dummy 3 blocks ahead (dealt " + dmg + ")");
            // At most 1 tick of stun, the same flinch rule as Ratt.
            r.check(maxStun[0] <= 1, "the first shot stunned " + maxStun[0] + " ticks (a 1-tick flinch expected)");
            r.finish();
        }).method_36075();
    }

    /** Ratt's Total Meltdown needs all 12 darts: with 11 it does not start, with 12 it fires and spends them. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7b_ratt_ult_full_magazine", method_35932 = 200)
    public void rattUltNeedsFullMagazine(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "ratt", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 5.5);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 5.5);
            // Eleven darts, one short of the twelve Total Meltdown needs.
            r.rt.resource = 11.0f;                       // one dart short
            r.key(Key.ULTIMATE, true);
        }).method_36077(2, () -> r.key(Key.ULTIMATE, false)).method_36077(4, () -> {
            // Neither an action nor an ultimate cooldown may exist: the failed press must have no
            // effect at all.
            r.check(r.rt.action == null && r.rt.cooldownLeft(Slot.ULTIMATE) == 0,
                "Total Meltdown started (or spent its cooldown) with 11 darts: action " + r.rt.action
                + ", cooldown " + r.rt.cooldownLeft(Slot.ULTIMATE));
            // Exactly twelve darts, a full magazine.
            r.rt.resource = 12.0f;
            r.key(Key.ULTIMATE, true);
        }).method_36077(2, () -> r.key(Key.ULTIMATE, false)).method_36077(4, () -> {
            r.lines.add(String.format("BEHAV ratt r7b ult: darts left %.1f, cooldown %d",
                r.rt.resource, r.rt.cooldownLeft(Slot.ULTIMATE)));
            // A cooldown on the ultimate slot is the sign that it fired.
            r.check(r.rt.cooldownLeft(Slot.ULTIMATE) > 0,
                "Total Meltdown did not fire with a full magazine (darts " + r.rt.resource + ")");
            // Under 2 darts left means the twelve were spent.
            r.check(r.rt.resource < 2.0f,
                "Total Meltdown did not spend the 12 darts (" + r.rt.resource + " left)");
            r.finish();
        }).method_36075();
    }

    /** Bad Company's tank shell blows up on the dummy with a short stun. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7b_bad_company_shell_short_stun", method_35932 = 200)
    public void badCompanyShellShortStun(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "bad_company", 1.5, 1.5, 0.0f, 10.0f);
        // The dummy stands four blocks ahead for the shell.
        class_1576 d = r.dummy(1.5, 5.5);
        int[] maxStun = {-1};
        float[] hp = new float[1];
        // Per-tick maximum of the dummy's remaining stun, same hook as the flinch tests.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null) maxStun[0] = Math.max(maxStun[0], st.stunUntil - StandManager.now());
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 5.5);
            Status.reset(d);
            maxStun[0] = -1;
            hp[0] = d.method_6032();
            // Heavy fires the tank shell; 30 ticks are then allowed for flight and blast.
            r.key(Key.HEAVY, true);                      // tank shell
        }).method_36077(2, () -> r.key(Key.HEAVY, false)).method_36077(30, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV bad_company r7b shell: %.2f dmg, longest stun left %d", dmg, maxStun[0]));
            // The two checks bound the damage to [2.6, 3.4) around the 3 made of 1 direct plus 2
            // blast in the message.
            r.check(dmg >= 2.6f, "the tank shell did not blow up on the dummy (dealt " + dmg + ")");
            r.check(dmg < 3.4f, "the tank shell dealt " + dmg + " (1 direct + 2 blast expected since round 8)");
            // At most 3 ticks of stun.
            r.check(maxStun[0] <= 3, "the shell blast stunned " + maxStun[0] + " ticks (3 expected)");
            r.finish();
        }).method_36075();
    }

    /** A held Ratt jab for 2 s chips the dummy without pushing it or stunning it past a 1-tick flinch. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7c_ratt_chip_no_push", method_35932 = 200)
    public void rattDartsDontPush(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "ratt", 1.5, 1.5, 0.0f, 12.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        class_243[] at = new class_243[1];
        float[] hp = new float[1];
        int[] maxStun = {-1};
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null) maxStun[0] = Math.max(maxStun[0], st.stunUntil - StandManager.now());
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            Status.reset(d);
            // Starting position, compared with the end position to measure any push.
            at[0] = d.method_19538();
            hp[0] = d.method_6032();
            maxStun[0] = -1;
            // Held for 40 ticks (2 s) with no release in between.
            r.key(Key.JAB, true);                        // held jab for 2 s
        }).method_36077(40, () -> {
            r.key(Key.JAB, false);
            float dmg = lost(d, hp[0]);
            // Horizontal distance moved, ignoring any vertical change.
            double moved = Math.hypot(d.method_23317() - at[0].field_1352, d.method_23321() - at[0].field_1350);
            r.lines.add(String.format("BEHAV ratt r7c held jab 2 s: %.2f dmg, dummy moved %.2f, longest stun left %d",
                dmg, moved, maxStun[0]));
            // At least 2.4 over 2 s proves the held jab kept hitting.
            r.check(dmg >= 2.4f, "a held jab for 2 s barely hit the dummy (dealt " + dmg + ")");
            // Under 0.15 blocks of movement counts as no push.
            r.check(moved < 0.15, "the chip pushed the dummy " + moved + " blocks (no push expected)");
            // No tick may show more than 1 tick of stun left, however many shots landed in a row.
            r.check(maxStun[0] <= 1, "a string of chip stunned " + maxStun[0]
                + " ticks (each shot a 1-tick flinch, even deep in a combo)");
            r.finish();
        }).method_36075();
    }

    /** The same rule for Bad Company's held jab. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7c_bad_company_chip_no_push", method_35932 = 200)
    public void badCompanyVolleysDontPush(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "bad_company", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        class_243[] at = new class_243[1];
        float[] hp = new float[1];
        int[] maxStun = {-1};
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            if (st != null) maxStun[0] = Math.max(maxStun[0], st.stunUntil - StandManager.now());
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            Status.reset(d);
            // Starting position for the push measurement.
            at[0] = d.method_19538();
            hp[0] = d.method_6032();
            maxStun[0] = -1;
            // Held for 40 ticks, as in the Ratt chip test.
            r.key(Key.JAB, true);
        }).method_36077(40, () -> {
            r.key(Key.JAB, false);
            float dmg = lost(d, hp[0]);
            double moved = Math.hypot(d.method_23317() - at[0].field_1352, d.method_23321() - at[0].field_1350);
            r.lines.add(String.format("BEHAV bad_company r7c held jab 2 s: %.2f dmg, dummy moved %.2f, longest stun left %d",
                dmg, moved, maxStun[0]));
            // At least 2.4 damage over the 2 s.
            r.check(dmg >= 2.4f, "a held jab for 2 s barely hit the dummy (dealt " + dmg + ")");
            // Under 0.15 blocks moved counts as no push.
            r.check(moved < 0.15, "the chip pushed the dummy " + moved + " blocks (no push expected)");
            // At most 1 tick of stun remaining on any tick.
            r.check(maxStun[0] <= 1, "a string of chip stunned " + maxStun[0]
                + " ticks (each shot a 1-tick flinch, even deep in a combo)");
            r.finish();
        }).method_36075();
    }

    /** One Ratt jab dart deals about 1.0. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r7d_ratt_dart_damage", method_35932 = 200)
    public void rattDartDamage(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "ratt", 1.5, 1.5, 0.0f, 12.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            // Baseline right before a single tap.
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(10, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV ratt r7d one dart: %.2f dmg", dmg));
            // The window (0.85, 1.15) surrounds the 1.0 named in the message.
            r.check(dmg > 0.85f && dmg < 1.15f, "one jab dart dealt " + dmg + " (1.0 expected since round 11)");
            r.finish();
        }).method_36075();
    }

    /** Cheap Trick: Peel Off from Masazo's own back leaps onto the dummy in front and peels it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8_cheap_trick_peel_off_leaps", method_35932 = 300)
    public void cheapTrickPeelOffLeaps(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "cheap_trick", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        float[] hp = new float[1];
        boolean[] rode = {false};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            d.method_5977(true);
            // AI off and all three yaws set to 180 so the dummy fully faces the player.
            d.method_36456(180f);                                // 2.5 blocks away, facing the player
            d.method_5847(180f);
            d.method_5636(180f);
            // A full resource so the ultimate is not refused for lack of it.
            r.rt.resource = r.rt.kit.resourceMax;
            hp[0] = d.method_6032();
            r.key(Key.ULTIMATE, true);                           // Peel Off
        }).method_36077(2, () -> {
            r.key(Key.ULTIMATE, false);
            // Sampled on release, two ticks after the press: HUD bit 0 must already be set,
            // meaning the leap onto the dummy is that quick.
            rode[0] = (r.rt.kit.hudFlags(r.rt) & 1) != 0;
        }).method_36077(50, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV cheap_trick r8 peel off from home: leapt=%s dmg=%.2f", rode[0], dmg));
            r.check(rode[0], "Peel Off from Masazo's own back did not put Cheap Trick on the dummy in front");
            // After 50 more ticks at least 7 against the 8 named in the message.
            r.check(dmg >= 7.0f, "the howl, spin and stare did not peel the dummy for 8 (dealt " + dmg + ")");
            r.finish();
        }).method_36075();
    }

    /** Earth, Wind & Fire: Become an Object takes effect within 7 ticks of the press. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8_earth_wind_and_fire_quick_shift", method_35932 = 200)
    public void earthWindAndFireQuickShift(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 30; the dummy stands off to the side at (5.5, 6.5) and is not used by the checks.
        Run r = new Run(helper, "earth_wind_and_fire", 1.5, 1.5, 0.0f, 30.0f);
        class_1576 d = r.dummy(5.5, 6.5);
        boolean[] prop = {false};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 5.5, 6.5);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(5, () -> {
            // Read five ticks after release, seven after the press; HUD bit 0 set means he is in
            // object form.
            prop[0] = (r.rt.kit.hudFlags(r.rt) & 1) != 0;
            r.lines.add("BEHAV earth_wind_and_fire r8 object 7 ticks after the press: " + prop[0]);
            r.check(prop[0], "7 ticks after pressing Become an Object he was still in human shape (5-tick shift expected)");
            r.finish();
        }).method_36075();
    }

    /** Heaven's Door: Read on an open book rips a page for about 3 damage. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8_heavens_door_read_rips", method_35932 = 300)
    public void heavensDoorReadRips(class_4516 helper) {
        // Same open-book setup as the other Touch tests.
        StandGameTests.floor(helper);
        Run r = new Run(helper, "heavens_door", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_36457(0f);
            r.key(Key.SIGNATURE, true);                          // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(14, () -> {
            r.check(HeavensDoor.isOpenBook(r.rt, d), "a dummy looking at Rohan was not turned into an open book");
            hp[0] = d.method_6032();
            // Special 2 is Read, pressed on the open book.
            r.key(Key.SPECIAL_2, true);                          // Read
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(10, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV heavens_door r8 read & rip: %.2f dmg", dmg));
            // The window [2.8, 3.5) surrounds the 3-damage ripped page.
            r.check(dmg >= 2.8f && dmg < 3.5f, "Read on an open book dealt " + dmg + " (a 3-damage ripped page expected)");
            r.finish();
        }).method_36075();
    }

    /** Cheap Trick: a stun taken mid-windup does not stop the Hand-Off, and the dummy ends up facing away from Masazo. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8b_cheap_trick_hand_off_through_stun", method_35932 = 200)
    public void cheapTrickHandOffThroughStun(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "cheap_trick", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        boolean[] rode = {false};
        float[] yaw = {999f};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // AI off and yaw 180 so the dummy faces the player.
            r.place(d, 1.5, 4.0);                                // 2.5 blocks away, facing the player
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_5636(180f);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> {
            r.key(Key.SIGNATURE, false);
            // A six-tick stun put on the player right on release, while Hand-Off is still winding
            // up; Status.of creates the player's Status if needed.
            Status.of(r.player).stun(StandManager.now(), 6);    // a blow mid-windup
        }).method_36077(5, () -> {
            rode[0] = (r.rt.kit.hudFlags(r.rt) & 1) != 0;
            // Wraps yaw into -180..180 so 0 and 360 compare the same.
            yaw[0] = class_3532.method_15393(d.method_36454());
            r.lines.add(String.format("BEHAV cheap_trick r8b hand-off through stun: rode=%s dummy yaw=%.1f", rode[0], yaw[0]));
            r.check(rode[0], "a blow taken mid-windup stopped the Hand-Off (Cheap Trick is not on the dummy)");
            // Yaw 0 faces +z, away from the player at z 1.5; within 25 degrees of 0 counts as
            // facing away.
            r.check(Math.abs(yaw[0]) < 25f, "the back-to-back bump did not leave the dummy facing away from Masazo (yaw "
                + yaw[0] + ", 0 expected)");
            r.finish();
        }).method_36075();
    }

    /** Earth, Wind & Fire: a die loaded for 12 ticks rolls a 6. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8b_earth_wind_and_fire_quick_dice", method_35932 = 200)
    public void earthWindAndFireQuickDice(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "earth_wind_and_fire", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 5.0);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // A full resource so the die can be loaded for the whole hold.
            r.rt.resource = r.rt.kit.resourceMax;
            r.place(d, 1.5, 5.0);
            d.method_5977(true);
            hp[0] = d.method_6032();
            // Held for 12 ticks and then released, unlike the two-tick taps elsewhere.
            r.key(Key.SPECIAL_1, true);                           // held for 12 ticks
        }).method_36077(12, () -> r.key(Key.SPECIAL_1, false)).method_36077(20, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV earth_wind_and_fire r8b 12-tick dice: %.2f dmg", dmg));
            // 3.4 is the bar against the 3.6 named for a 6.
            r.check(dmg >= 3.4f, "a die loaded for 12 ticks dealt " + dmg + " (a 6: 3.6 expected)");
            r.finish();
        }).method_36075();
    }

    /** Earth, Wind & Fire: a Come Apart that slips a blow re-forms him as an object for 10 Composure. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8c_earth_wind_and_fire_come_apart_object", method_35932 = 200)
    public void earthWindAndFireComeApartObject(class_4516 helper) {
        StandGameTests.floor(helper);
        // The player starts at (3.5, 2.5) with the dummy two blocks ahead.
        Run r = new Run(helper, "earth_wind_and_fire", 3.5, 2.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(3.5, 4.5);                        // 2 blocks ahead
        float[] calm = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.rt.resource = r.rt.kit.resourceMax;
            r.place(d, 3.5, 4.5);
            d.method_5977(true);
            // A tap of the guard key starts Come Apart.
            r.key(Key.GUARD, true);                              // Come Apart
        }).method_36077(2, () -> r.key(Key.GUARD, false)).method_36077(2, () -> {
            // The running action is matched by its name; the message prints the action found, or
            // "nothing".
            r.check(r.rt.action != null && r.rt.action.name.equals("Come Apart"),
                "a guard tap did not start Come Apart (" + (r.rt.action == null ? "nothing" : r.rt.action.name) + ")");
            // Resource captured before the blow, for the cost check.
            calm[0] = r.rt.resource;
            // a blow from the dummy during Come Apart
            Hit hit = Hit.of(d, r.player, 2f).stun(6).flags(1);
            // The origin is set to the dummy's position so the hit comes from where the dummy
            // stands.
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(4, () -> {
            boolean prop = (r.rt.kit.hudFlags(r.rt) & 1) != 0;
            r.lines.add(String.format("BEHAV earth_wind_and_fire r8c come apart: object=%s composure %.1f -> %.1f",
                prop, calm[0], r.rt.resource));
            r.check(prop, "a Come Apart that slipped a blow did not re-form him as an object");
            // At least 9 resource lost against the 10 named in the message.
            r.check(r.rt.resource <= calm[0] - 9f, "re-forming as an object did not cost 10 Composure ("
                + calm[0] + " -> " + r.rt.resource + ")");
            r.finish();
        }).method_36075();
    }

    /** Heaven's Door: the Safety Lock can be written into an open book 6 blocks away, and the book stays open. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r8c_heavens_door_lock_from_afar", method_35932 = 300)
    public void heavensDoorLockFromAfar(class_4516 helper) {
        StandGameTests.floor(helper);
        // The player starts at z 1.0 and the dummy at 7.0, six blocks apart; pitch 5 aims nearly
        // level.
        Run r = new Run(helper, "heavens_door", 1.5, 1.0, 0.0f, 5.0f);
        class_1576 d = r.dummy(1.5, 7.0);                        // 6 blocks out, facing the player
        boolean[] locked = {false};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // A full resource so both Touch and the lock can be paid for.
            r.rt.resource = r.rt.kit.resourceMax;
            r.place(d, 1.5, 7.0);
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_36457(0f);
            r.key(Key.SIGNATURE, true);                          // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(14, () -> {
            r.check(HeavensDoor.isOpenBook(r.rt, d), "a dummy looking at Rohan from 6 blocks was not turned into an open book");
            r.key(Key.SPECIAL_1, true);                          // Safety Lock
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(12, () -> {
            // Stored for the final report line.
            locked[0] = HeavensDoor.isSafetyLocked(r.rt, d);
            // The message shows the measured distance to one decimal place.
            r.check(locked[0], "the Safety Lock was not written into the open book 6 blocks away ("
                + String.format("%.1f", d.method_5739(r.player)) + " blocks)");
        }).method_36077(52, () -> {
            boolean open = HeavensDoor.isOpenBook(r.rt, d);
            r.lines.add("BEHAV heavens_door r8c lock from 6: locked=" + locked[0] + ", still open after ~4 s=" + open);
            r.check(open, "the open book closed before 4 s (5 s expected)");
            r.finish();
        }).method_36075();
    }

    /** Stray Cat: one air bullet deals about 0.9. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9_stray_cat_bullet", method_35932 = 200)
    public void strayCatBulletR9(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "stray_cat", 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = r.dummy(1.5, 5.5);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 5.5);
            d.method_5977(true);
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(10, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV stray_cat r9 one bullet: %.2f dmg", dmg));
            r.check(dmg > 0.75f && dmg < 1.05f, "one air bullet dealt " + dmg + " (0.9 expected since round 16)");
            r.finish();
        }).method_36075();
    }

    /** Boy II Man: during a janken match a 4-damage blow on Ken deals about half. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9_boy_ii_man_table_halves", method_35932 = 200)
    public void boyIIManTableHalves(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 10 toward the dummy three blocks ahead.
        Run r = new Run(helper, "boy_ii_man", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        // This chain idles 65 ticks before its first step, not 10.
        helper.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            r.key(Key.SIGNATURE, true);                          // Challenge Janken
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(16, () -> {
            // HUD bit 0 set means the janken match is on.
            r.check((r.rt.kit.hudFlags(r.rt) & 1) != 0, "the dummy 3 blocks away did not accept the janken match");
            // Full health first, so the measured loss starts from a known value.
            r.player.method_6033(r.player.method_6063());
            hp[0] = r.player.method_6032();
            // A 4-damage hit from the dummy onto the player, applied directly through Combat.
            Hit hit = Hit.of(d, r.player, 4f).flags(1);
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(2, () -> {
            float dmg = hp[0] - r.player.method_6032();
            r.lines.add(String.format("BEHAV boy_ii_man r9 4-dmg blow at the table: %.2f", dmg));
            // The window (1.6, 2.4) surrounds half of 4.
            r.check(dmg > 1.6f && dmg < 2.4f, "a 4-damage blow on Ken during the match dealt " + dmg + " (2 expected at the table)");
            r.finish();
        }).method_36075();
    }

    /** Heaven's Door: the Book Touch book stays open 2 s with a short cooldown, and a Safety Lock keeps it open. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9_heavens_door_lock_keeps_book", method_35932 = 300)
    public void heavensDoorLockKeepsBook(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "heavens_door", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 3.8);
        boolean[] seen = new boolean[3];
        int[] cd = new int[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // A full resource for Book Touch.
            r.rt.resource = r.rt.kit.resourceMax;
            r.place(d, 1.5, 3.8);
            d.method_5977(true);
            // Special 1 is pressed without an open book here; the message calls this Book Touch.
            r.key(Key.SPECIAL_1, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(40, () -> {
            seen[0] = HeavensDoor.isOpenBook(r.rt, d);
            // The ticks left on the same slot's cooldown at this point.
            cd[0] = r.rt.cooldownLeft(Slot.SPECIAL_1);
            r.check(seen[0], "the Book Touch book closed before 2 s (3 s expected)");
            // 10 ticks or fewer left; the message contrasts a 40-tick cooldown with 140.
            r.check(cd[0] <= 10, "Book Touch left a " + cd[0] + "-tick cooldown about 36 ticks after it landed"
                + " (a 40-tick cooldown expected, not 140)");
            r.rt.resource = r.rt.kit.resourceMax;
            // Cooldown cleared by writing the slot's cooldownUntil entry directly, so the same key
            // can be pressed again at once.
            r.rt.cooldownUntil[Slot.SPECIAL_1.ordinal()] = 0;
            // Pressed again on the touched book; the next check expects the Safety Lock.
            r.key(Key.SPECIAL_1, true);
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(12, () -> {
            seen[1] = HeavensDoor.isSafetyLocked(r.rt, d);
            r.check(seen[1], "the Safety Lock was not written into the touched book");
        }).method_36077(40, () -> {
            // 40 ticks later the book must still be open while locked.
            seen[2] = HeavensDoor.isOpenBook(r.rt, d);
            r.lines.add("BEHAV heavens_door r9 touch book open at 2 s=" + seen[0]
                + " (touch cd left " + cd[0] + "), locked=" + seen[1] + ", open under the lock=" + seen[2]);
            r.check(seen[2], "the book closed while the Safety Lock still held");
            r.finish();
        }).method_36075();
    }

    /** Boy II Man: a jab on Ken in the accept window does not call the janken off. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9b_boy_ii_man_challenge_survives_a_blow", method_35932 = 200)
    public void boyIIManChallengeSurvivesBlow(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "boy_ii_man", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        helper.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            r.key(Key.SIGNATURE, true);                          // Challenge Janken
        }).method_36077(2, () -> {
            // Released in the same step as a blow on the player, inside the window while the dummy
            // can still accept.
            r.key(Key.SIGNATURE, false);
            // a 1.5 jab from the dummy in the accept window
            Hit hit = Hit.of(d, r.player, 1.5f).stun(3).flags(1);
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(16, () -> {
            // HUD bit 0 set means the match still went ahead.
            boolean on = (r.rt.kit.hudFlags(r.rt) & 1) != 0;
            r.lines.add("BEHAV boy_ii_man r9b challenge after a jab on Ken: match on=" + on);
            r.check(on, "a jab on Ken in the accept window called the janken off");
            r.finish();
        }).method_36075();
    }

    /** Surface: a stun taken in Touch's windup does not stop the copy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9c_surface_touch_through_stun", method_35932 = 200)
    public void surfaceTouchThroughStun(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "surface", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            d.method_5977(true);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> {
            r.key(Key.SIGNATURE, false);
            // A six-tick stun on the player right on release, while Touch is still winding up.
            Status.of(r.player).stun(StandManager.now(), 6);    // caught mid-windup
        }).method_36077(8, () -> {
            // Read eight ticks after the stun; the copy must exist anyway.
            boolean copy = Surface.copyOut(r.rt);
            r.lines.add("BEHAV surface r9c touch through a stun: copy=" + copy);
            r.check(copy, "a blow taken in Touch's windup stopped it (no copy)");
            r.finish();
        }).method_36075();
    }

    /** Echoes: 3 FREEZE at 4 blocks slows the dummy by more than 0.4. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9c_echoes_freeze_heavy", method_35932 = 260)
    public void echoesFreezeHeavy(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "echoes", 1.5, 1.5, 0.0f, 10.0f);
        // The dummy stands four blocks ahead.
        class_1576 d = r.dummy(1.5, 5.5);                        // 4 blocks out
        double[] amt = {0.0};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 5.5);
            d.method_5977(true);
            // The signature key moves ACT 1 to ACT 2.
            r.key(Key.SIGNATURE, true);                          // to ACT 2
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            // Cooldown cleared and resource filled so the signature can go at once from ACT 2 to
            // ACT 3.
            r.rt.cooldownUntil[Slot.SIGNATURE.ordinal()] = 0;
            r.rt.resource = r.rt.kit.resourceMax;
            r.key(Key.SIGNATURE, true);                          // to ACT 3
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            // Re-placed so health and status are clean before 3 FREEZE.
            r.place(d, 1.5, 5.5);
            r.key(Key.SPECIAL_1, true);                          // 3 FREEZE
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(12, () -> {
            class_1324 attr = d.method_5996(class_5134.field_23719);
            // The echoes_freeze modifier on the speed attribute, or null if the attribute or
            // modifier is missing.
            class_1322 m = attr == null ? null : attr.method_6199(BeltaNia.id("echoes_freeze"));
            // The modifier's numeric value, or 0 when absent.
            amt[0] = m == null ? 0 : m.comp_2449();
            r.lines.add(String.format("BEHAV echoes r9c 3 FREEZE at %.1f blocks: speed modifier %.2f",
                d.method_5739(r.player), amt[0]));
            // Below -0.4 against the -0.45 named in the message; a missing modifier reads as 0 and
            // fails.
            r.check(amt[0] < -0.4, "3 FREEZE at 4 blocks slowed by " + amt[0] + " (-0.45 expected)");
            r.finish();
        }).method_36075();
    }

    /** Aqua Necklace: the Churn still goes off inside the host while Angelo is stunned. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r9c_aqua_necklace_churn_through_stun", method_35932 = 300)
    public void aquaNecklaceChurnThroughStun(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "aqua_necklace", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        float[] hp = new float[1];
        boolean[] in = {false};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            d.method_5977(true);
            // Jab soaks the dummy, which Down the Hatch needs.
            r.key(Key.JAB, true);                                // soak
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(14, () -> {
            // Recovery cleared so the next ability is accepted at once.
            r.rt.recoveryUntil = 0;
            r.key(Key.SPECIAL_1, true);                          // Down the Hatch
        }).method_36077(3, () -> r.key(Key.SPECIAL_1, false)).method_36077(14, () -> {
            // HUD bit 0 set means it got inside the dummy.
            in[0] = (r.rt.kit.hudFlags(r.rt) & 1) != 0;
            r.check(in[0], "Down the Hatch on a soaked dummy did not get inside");
            // Full resource and no recovery, so Churn can start right away.
            r.rt.resource = r.rt.kit.resourceMax;
            r.rt.recoveryUntil = 0;
            hp[0] = d.method_6032();
            r.key(Key.HEAVY, true);                              // Churn
        }).method_36077(2, () -> {
            r.key(Key.HEAVY, false);
            // A ten-tick stun put on the player right after Churn is released.
            Status.of(r.player).stun(StandManager.now(), 10);   // Angelo is stunned
        }).method_36077(10, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV aqua_necklace r9c churn with Angelo stunned: inside=%s %.2f dmg",
                in[0], dmg));
            // 3.3 is the bar against the 3.5 named in the message.
            r.check(dmg >= 3.3f, "the Churn did not go off inside the host while Angelo was stunned (dealt "
                + dmg + ", 3.5 expected)");
            r.finish();
        }).method_36075();
    }

    /** Surface: the copy survives two blows and breaks on the third. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r10_surface_copy_takes_three", method_35932 = 200)
    public void surfaceCopyTakesThree(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "surface", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        boolean[] alive = new boolean[2];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            d.method_5977(true);
            r.key(Key.SIGNATURE, true);                              // Touch
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(8, () -> {
            r.check(Surface.copyOut(r.rt), "Touch did not make a copy of the dummy");
            // two blows on the copy
            class_1309 c = Surface.copyEntity(r.rt);
            // Two 1.5-damage hits from the dummy onto the copy in the same tick.
            for (int i = 0; i < 2 && c != null; i++) {
                Hit hit = Hit.of(d, c, 1.5f).flags(1);
                hit.origin = d.method_19538();
                Combat.hit(hit);
            }
        }).method_36077(2, () -> {
            // Must still be out after two hits.
            alive[0] = Surface.copyOut(r.rt);
            class_1309 c = Surface.copyEntity(r.rt);
            // A third hit, two ticks after the first two.
            if (c != null) {
                Hit hit = Hit.of(d, c, 1.5f).flags(1);
                hit.origin = d.method_19538();
                Combat.hit(hit);
            }
        }).method_36077(2, () -> {
            // Must be gone after the third.
            alive[1] = Surface.copyOut(r.rt);
            r.lines.add("BEHAV surface r10 copy after 2 blows=" + alive[0] + ", after 3=" + alive[1]);
            r.check(alive[0], "the copy broke before its third blow");
            r.check(!alive[1], "the copy survived a third blow");
            r.finish();
        }).method_36075();
    }

    /** Echoes: a 2-damage blow from a 3 FREEZE target lands weakened. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r10_echoes_frozen_arms", method_35932 = 260)
    public void echoesFrozenArms(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "echoes", 1.5, 1.5, 0.0f, 10.0f);
        // The dummy stands three blocks ahead.
        class_1576 d = r.dummy(1.5, 4.5);                        // 3 blocks out
        float[] hp = new float[1];
        // This chain idles 65 ticks before its first step.
        helper.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            r.key(Key.SIGNATURE, true);                          // to ACT 2
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            // Cooldown cleared and resource filled so the signature can go at once from ACT 2 to
            // ACT 3.
            r.rt.cooldownUntil[Slot.SIGNATURE.ordinal()] = 0;
            r.rt.resource = r.rt.kit.resourceMax;
            r.key(Key.SIGNATURE, true);                          // to ACT 3
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            r.place(d, 1.5, 4.5);
            r.key(Key.SPECIAL_1, true);                          // 3 FREEZE
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(12, () -> {
            // Full health first, so the loss is measured from a known value.
            r.player.method_6033(r.player.method_6063());
            hp[0] = r.player.method_6032();
            // A 2-damage hit from the frozen dummy onto the player.
            Hit hit = Hit.of(d, r.player, 2f).flags(1);
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(2, () -> {
            float dmg = hp[0] - r.player.method_6032();
            r.lines.add(String.format("BEHAV echoes r10 2-dmg blow from a frozen dummy: %.2f", dmg));
            // The window (1.1, 1.6) surrounds the 1.4 named in the message.
            r.check(dmg > 1.1f && dmg < 1.6f, "a 2-damage blow from the 3 FREEZE target dealt "
                + dmg + " (1.4 expected)");
            r.finish();
        }).method_36075();
    }

    /** Echoes: only ACT 2 draws the ACT 2 form, and the kit has the echoes_act2 form model. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r10b_echoes_act2_form", method_35932 = 200)
    public void echoesAct2Form(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "echoes", 1.5, 1.5, 0.0f, 10.0f);
        // v holds the kit's variant value in ACT 1, ACT 2 and ACT 3.
        int[] v = new int[3];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            // Read before any key is pressed, i.e. in ACT 1.
            v[0] = r.rt.kit.variant(r.rt);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            v[1] = r.rt.kit.variant(r.rt);
            // Cooldown cleared and resource filled so the next press moves to ACT 3 at once.
            r.rt.cooldownUntil[Slot.SIGNATURE.ordinal()] = 0;
            r.rt.resource = r.rt.kit.resourceMax;
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(10, () -> {
            v[2] = r.rt.kit.variant(r.rt);
            r.lines.add("BEHAV echoes r10b variants ACT1=" + v[0] + " ACT2=" + v[1] + " ACT3=" + v[2]);
            // Bit 0x10 of the variant is the ACT 2 form: it must be clear in ACT 1 and ACT 3 and
            // set only in ACT 2.
            r.check((v[0] & 0x10) == 0, "ACT 1 drew the ACT 2 form (variant " + v[0] + ")");
            r.check((v[1] & 0x10) != 0, "ACT 2 did not draw its own form (variant " + v[1] + ")");
            r.check((v[2] & 0x10) == 0, "ACT 3 drew the ACT 2 form (variant " + v[2] + ")");
            // The form model name must be exactly echoes_act2; null fails.
            r.check(r.rt.kit.formModel != null && r.rt.kit.formModel.equals("echoes_act2"), "Echoes has no echoes_act2 form model");
            r.finish();
        }).method_36075();
    }

    /** Echoes: a stuck ACT 1 Sound Sticker feeds Resonance over time. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r11_echoes_act1_heartbeat", method_35932 = 260)
    public void echoesAct1Heartbeat(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "echoes", 1.5, 1.5, 0.0f, 5.0f);
        // The dummy stands four blocks ahead.
        class_1576 d = r.dummy(1.5, 5.5);                         // 4 blocks out
        float[] res = new float[2];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 5.5);
            d.method_5977(true);
            // Special 1 throws the sticker.
            r.key(Key.SPECIAL_1, true);                            // throw the sticker
        }).method_36077(2, () -> r.key(Key.SPECIAL_1, false)).method_36077(16, () -> {
            // 16 ticks after release the sticker must be on this dummy.
            r.check(Echoes.isStuck(r.rt, d), "the ACT 1 Sound Sticker did not stick on the dummy 4 blocks away");
            // The resource is forced to 20 so the gain over the next 60 ticks can be measured.
            r.rt.resource = 20f;                                   // start from a known Resonance
            res[0] = r.rt.resource;
        }).method_36077(60, () -> {
            res[1] = r.rt.resource;
            r.lines.add(String.format("BEHAV echoes r11 ACT 1 heartbeat: Resonance %.1f -> %.1f over 3 s", res[0], res[1]));
            // At least 5 gained over 60 ticks (3 s), against the 6 named in the message.
            r.check(res[1] - res[0] >= 5f, "the heartbeat fed " + (res[1] - res[0])
                + " Resonance in 3 s in ACT 1 (6 expected)");
            r.finish();
        }).method_36075();
    }

    /** Pearl Jam: a dummy 1.05 blocks off a plate's centre is still served. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r11_pearl_jam_plate_reach", method_35932 = 200)
    public void pearlJamPlateReach(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 30 aims the plate down onto the floor ahead.
        Run r = new Run(helper, "pearl_jam", 1.5, 1.5, 0.0f, 30.0f);
        class_1576 d = r.dummy(6.5, 6.5);
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 6.5);
            d.method_5977(true);
            r.key(Key.SIGNATURE, true);                            // Serve sets a plate down
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(16, () -> {
            class_243 plate = PearlJam.firstPlate(r.rt);
            r.check(plate != null, "Serve set down no plate");
            // Moves the dummy 1.05 blocks along x from the plate's centre, at the plate's height.
            if (plate != null) d.method_24203(plate.field_1352 + 1.05, plate.field_1351, plate.field_1350);
        }).method_36077(3, () -> {
            boolean fed = PearlJam.isFull(r.rt, d);
            r.lines.add("BEHAV pearl_jam r11 dummy 1.05 off the plate fed=" + fed);
            // Being Full three ticks later shows the plate served the dummy from 1.05 blocks away.
            r.check(fed, "a dummy 1.05 blocks off the plate's centre was not served (0.9 reach expected)");
            r.finish();
        }).method_36075();
    }

    /** Heaven's Door: an open book's blows land weakened. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r12_heavens_door_open_book_weak", method_35932 = 260)
    public void heavensDoorOpenBookWeak(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "heavens_door", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.5);
        float[] hp = new float[1];
        // This chain idles 65 ticks before its first step.
        helper.method_36041().method_36076(65).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.5);
            d.method_5977(true);
            d.method_36456(180f);
            d.method_5847(180f);
            d.method_36457(0f);
            r.key(Key.SIGNATURE, true);                          // Touch -> open book
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(14, () -> {
            r.check(HeavensDoor.isOpenBook(r.rt, d), "a dummy looking at Rohan was not turned into an open book");
            // Full health first, so the loss is measured from a known value.
            r.player.method_6033(r.player.method_6063());
            hp[0] = r.player.method_6032();
            // A 2-damage hit from the open book onto the player.
            Hit hit = Hit.of(d, r.player, 2f).flags(1);
            hit.origin = d.method_19538();
            Combat.hit(hit);
        }).method_36077(2, () -> {
            float dmg = hp[0] - r.player.method_6032();
            r.lines.add(String.format("BEHAV heavens_door r12 2-dmg blow from an open book: %.2f", dmg));
            // The window (1.0, 1.6) surrounds the 1.3 named in the message.
            r.check(dmg > 1.0f && dmg < 1.6f, "a 2-damage blow from an open book dealt "
                + dmg + " (1.3 expected)");
            r.finish();
        }).method_36075();
    }

    /** The Hand: the first left-hand punch deals about 2.0. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r13_the_hand_left_hand", method_35932 = 200)
    public void theHandLeftHandR13(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "the_hand", 1.5, 1.5, 0.0f, 10.0f);
        // The dummy stands 2.3 blocks ahead, inside punch range.
        class_1576 d = r.dummy(1.5, 3.8);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 3.8);
            d.method_5977(true);
            // Baseline right before the first punch.
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(8, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV the_hand r13 first punch: %.2f", dmg));
            // The window (1.85, 2.2) surrounds 2.0.
            r.check(dmg > 1.85f && dmg < 2.2f, "the first left-hand punch dealt " + dmg
                + " (2.0 expected)");
            r.finish();
        }).method_36075();
    }

    /** Harvest: the first Sting Cloud dive deals about 1.3. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r14_harvest_sting_cloud", method_35932 = 200)
    public void harvestStingCloudR14(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "harvest", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);
        float[] hp = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            d.method_5977(true);
            // Baseline right before the first dive.
            hp[0] = d.method_6032();
            r.key(Key.JAB, true);                                 // Sting Cloud
        }).method_36077(2, () -> r.key(Key.JAB, false)).method_36077(8, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV harvest r14 first dive: %.2f", dmg));
            // The window (1.15, 1.45) surrounds 1.3.
            r.check(dmg > 1.15f && dmg < 1.45f, "the first Sting Cloud dive dealt " + dmg
                + " (1.3 expected since round 22)");
            r.finish();
        }).method_36075();
    }

    /** Pearl Jam: a plate under a dummy that is still Full waits, and is eaten once it is no longer Full. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r17_pearl_jam_plate_waits", method_35932 = 300)
    public void pearlJamPlateWaits(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "pearl_jam", 1.5, 1.5, 0.0f, 30.0f);
        class_1576 d = r.dummy(6.5, 6.5);
        // Holds the position of whichever plate is being used in this step.
        class_243[] at = new class_243[1];
        // Stored for the final report line.
        boolean[] waited = {false};
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 6.5, 6.5);
            d.method_5977(true);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(16, () -> {
            at[0] = PearlJam.firstPlate(r.rt);
            r.check(at[0] != null, "Serve set down no plate");
            // The dummy eats the first plate, which makes it Full.
            if (at[0] != null) d.method_29495(at[0]);            // the dummy steps onto the plate
        }).method_36077(3, () -> {
            r.check(PearlJam.isFull(r.rt, d), "the dummy did not eat the first plate");
            // Cooldown cleared and resource filled so a second plate can be served at once.
            r.rt.cooldownUntil[Slot.SIGNATURE.ordinal()] = 0;    // ready for a second serve
            r.rt.resource = r.rt.kit.resourceMax;
            // Moved back to the far corner so the second plate is served away from it.
            r.place(d, 6.5, 6.5);
            r.key(Key.SIGNATURE, true);
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36077(16, () -> {
            at[0] = PearlJam.firstPlate(r.rt);
            r.check(at[0] != null, "the second Serve set down no plate");
            // The dummy, still Full, is moved onto the second plate.
            if (at[0] != null) d.method_29495(at[0]);
        }).method_36077(5, () -> {
            // Five ticks later the plate must still be on the floor: a Full dummy does not take
            // it.
            waited[0] = PearlJam.firstPlate(r.rt) != null;
            r.check(waited[0], "a Full dummy standing on the plate kicked it over (it should wait)");
        }).method_36077(60, () -> {
            // 60 ticks later the plate must be gone and the dummy Full again, showing it ate the
            // plate once its first Full ended.
            boolean eaten = PearlJam.firstPlate(r.rt) == null && PearlJam.isFull(r.rt, d);
            r.lines.add("BEHAV pearl_jam r17 plate waited=" + waited[0] + ", eaten once no longer Full=" + eaten);
            r.check(eaten, "the waiting plate was not eaten once the dummy stopped being Full");
            r.finish();
        }).method_36075();
    }

    /** Harvest: the ultimate's swarm stings the dummy but only staggers it briefly. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r20_harvest_swarm_escapable", method_35932 = 300)
    public void harvestSwarmEscapable(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "harvest", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 5.5);
        // Starts at 0; the hook only counts ticks while a stun is active, so no stun reads as 0.
        int[] maxStun = {0};
        float[] hp = new float[1];
        // Runs every tick and keeps the longest remaining stun seen.
        helper.method_36040(() -> {
            Status st = Status.peek(d);
            int now = StandManager.now();
            if (st != null && st.stunUntil > now) maxStun[0] = Math.max(maxStun[0], st.stunUntil - now);
        });
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 5.5);
            d.method_5977(true);
            hp[0] = d.method_6032();
            // Reset at the press so only the ultimate's stuns count.
            maxStun[0] = 0;
            r.key(Key.ULTIMATE, true);
        }).method_36077(2, () -> r.key(Key.ULTIMATE, false)).method_36077(50, () -> {
            float dmg = lost(d, hp[0]);
            r.lines.add(String.format("BEHAV harvest r20 swarm: %.2f dmg, longest stun %d ticks", dmg, maxStun[0]));
            r.check(dmg >= 2.0f, "the swarm cloud did not sting the dummy (" + dmg + ")");
            // At most 3 ticks against the 2-tick stagger named in the message.
            r.check(maxStun[0] <= 3, "a swarm sting stunned " + maxStun[0] + " ticks (a 2-tick stagger expected since round 22)");
            r.finish();
        }).method_36075();
    }

    /** Harvest: the pickpocket squad steals some Ink from another player, at most 15. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_r21_harvest_pickpocket_ten", method_35932 = 300)
    public void harvestPickpocketTen(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "harvest", 1.5, 1.5, 0.0f, 10.0f);
        // A second player at (1.5, 6.0), 4.5 blocks ahead, with yaw 180 so it faces the Harvest
        // player.
        class_3222 v = StandGameTests.player(helper, 1.5, 6.0, 180f, 0f);
        // The second player carries the heavens_door kit; its resource is the Ink the squad
        // steals.
        StandRuntime vrt = StandGameTests.give(v, "heavens_door");
        float[] res = new float[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            StandGameTests.refill(vrt);
            // Ink set to 60 as a known starting value.
            vrt.resource = 60f;
            res[0] = vrt.resource;
            r.key(Key.SPECIAL_2, true);                          // pickpocket squad
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(60, () -> {
            // This local shadows the static lost() inside the lambda; it is the Ink taken since
            // the press.
            float lost = res[0] - vrt.resource;
            r.lines.add(String.format("BEHAV harvest r21 pickpocket took %.1f Ink", lost));
            r.check(lost > 3f, "the pickpocket squad stole nothing (" + lost + ")");
            // Over 3 and at most 15.5, against the 15 maximum named in the message.
            r.check(lost <= 15.5f, "the pickpocket stole " + lost + " (15 max since round 22)");
            r.finish();
        }).method_36075();
    }

    /** Cheap Trick: Hey, Everybody! raises the back meter by 15 and it holds while Cheap Trick yells. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_p24_cheap_trick_hey_everybody", method_35932 = 300)
    public void cheapTrickHeyEverybody(class_4516 helper) {
        StandGameTests.floor(helper);
        Run r = new Run(helper, "cheap_trick", 1.5, 1.5, 0.0f, 10.0f);
        class_1576 d = r.dummy(1.5, 4.0);                           // in front of Masazo, 2.5 away
        float[] before = new float[2];
        // Re-applied to keep the dummy facing the player (yaw 180).
        Runnable faceUser = () -> {
            d.method_36456(180f); d.method_5847(180f); d.method_5636(180f);
        };
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 4.0);
            d.method_5977(true);
            faceUser.run();
            r.key(Key.SIGNATURE, true);                             // Hand-Off
        }).method_36077(2, () -> r.key(Key.SIGNATURE, false)).method_36084(14, faceUser).method_36085(() -> {
            // HUD bit 0 set means Cheap Trick is on the dummy.
            r.check((r.rt.kit.hudFlags(r.rt) & 1) != 0, "Hand-Off did not put Cheap Trick on the dummy");
            r.rt.resource = r.rt.kit.resourceMax;
            // All cooldowns and recovery cleared and resource filled, so the second signature
            // press goes off at once.
            Arrays.fill(r.rt.cooldownUntil, 0);
            r.rt.recoveryUntil = 0;
            // Back meter before Hey, Everybody!
            before[0] = CheapTrick.backMeter(r.rt);
            r.key(Key.SIGNATURE, true);                             // Hey, Everybody!
        }).method_36077(2, () -> {
            r.key(Key.SIGNATURE, false);
            // Back meter two ticks after the press.
            before[1] = CheapTrick.backMeter(r.rt);
        }).method_36084(30, faceUser).method_36085(() -> {
            float after = CheapTrick.backMeter(r.rt);
            r.lines.add(String.format("BEHAV cheap_trick p24 hey everybody: meter %.1f -> %.1f -> %.1f after 1.5 s",
                before[0], before[1], after));
            // At least +14 against the +15 named in the message.
            r.check(before[1] >= before[0] + 14f,
                "Hey, Everybody! did not raise the back meter by 15 (" + before[0] + " -> " + before[1] + ")");
            // The meter may drop at most 0.5 over the 1.5 s.
            r.check(after >= before[1] - 0.5f,
                "the back meter faded while Cheap Trick was yelling (" + before[1] + " -> " + after + ")");
            r.finish();
        }).method_36075();
    }

    /** Cheap Trick: Back to the Wall keeps a staring dummy from raising the back meter, and is credited for it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_p24_cheap_trick_back_to_wall", method_35932 = 300)
    public void cheapTrickBackToWallInTheOpen(class_4516 helper) {
        StandGameTests.floor(helper);
        // Player at z 7.5 with yaw 0, facing +z, away from the dummy.
        Run r = new Run(helper, "cheap_trick", 1.5, 7.5, 0.0f, 0.0f);   // looking south, away from the dummy
        // The dummy at z 1.5 stands six blocks behind the player.
        class_1576 d = r.dummy(1.5, 1.5);                               // behind him
        int[] at = new int[1];
        Runnable stare = () -> {
            // Yaw 0 points the dummy at +z as well, so it looks at the player's back.
            d.method_36456(0f); d.method_5847(0f); d.method_5636(0f); d.method_36457(0f);   // staring south, at the host's back
        };
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 1.5, 1.5);
            d.method_5977(true);
            stare.run();
            // Manager tick of the press; the credit tick must not be earlier.
            at[0] = StandManager.now();
            r.key(Key.SPECIAL_2, true);                             // Back to the Wall
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36084(36, () -> {
            stare.run();
            r.aim(0f, 0f);
        }).method_36085(() -> {
            float m = CheapTrick.backMeter(r.rt);
            // slotEffectAt holds the tick when the special 2 slot was last credited with an
            // effect.
            int g = r.rt.slotEffectAt[Slot.SPECIAL_2.ordinal()];
            r.lines.add(String.format("BEHAV cheap_trick p24 back to the wall: meter %.1f, G credited at %d (pressed %d)",
                m, g, at[0]));
            // The meter must stay under 5 while the back is covered.
            r.check(m < 5f, "a dummy stared at Masazo's covered back and the meter rose to " + m);
            // A credit tick at or after the press tick shows this use of Back to the Wall was
            // credited.
            r.check(g >= at[0], "covering the back from a stare was not credited to Back to the Wall");
            r.finish();
        }).method_36075();
    }

    /** The Lock: a dummy standing on the Stuffed Cat springs it, and the spring is credited to the slot. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g4_p24_the_lock_cat_credit", method_35932 = 300)
    public void theLockCatCredit(class_4516 helper) {
        StandGameTests.floor(helper);
        // Pitch 40 sets the cat down close in front of the player.
        Run r = new Run(helper, "the_lock", 1.5, 1.5, 0.0f, 40.0f);
        // The dummy waits at (5.5, 9.5), away from the cat, until it is moved.
        class_1576 d = r.dummy(5.5, 9.5);
        int[] at = new int[1];
        helper.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(r.rt);
            r.place(d, 5.5, 9.5);
            d.method_5977(true);
            r.key(Key.SPECIAL_2, true);                     // Stuffed Cat
        }).method_36077(2, () -> r.key(Key.SPECIAL_2, false)).method_36077(24, () -> {
            class_243 cat = TheLock.firstCat(r.rt);
            r.check(cat != null, "G set down no stuffed cat");
            // The dummy is moved to the cat's exact position.
            if (cat != null) d.method_5859(cat.field_1352, cat.field_1351, cat.field_1350);   // the dummy stands on it
            // Manager tick when the dummy lands on the cat.
            at[0] = StandManager.now();
        }).method_36077(4, () -> {
            int g = r.rt.slotEffectAt[Slot.SPECIAL_2.ordinal()];
            r.lines.add(String.format("BEHAV the_lock p24 cat credit: G credited at %d (stepped on at %d)", g, at[0]));
            // firstCat returning null means the cat has sprung.
            r.check(TheLock.firstCat(r.rt) == null, "the dummy stood on the stuffed cat and it did not spring");
            // A credit tick at or after the step-on tick shows the spring was credited to the
            // special 2 slot.
            r.check(g >= at[0], "the sprung cat was not credited to Stuffed Cat");
            r.finish();
        }).method_36075();
    }
}
