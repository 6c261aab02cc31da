/*
 * Runs the game-test server once for the whole class, with the run narrowed to a listed set of
 * game tests, and lets each test method check the captured output. The @BeforeAll step writes
 * tests.only through Game.only before it starts the server, since the server must find that file
 * when it starts. It then waits for the server to exit, and keeps the process and its exit code in
 * static fields so that every test reads the same finished run. @AfterAll kills the process and
 * its descendants.
 */
package com.beltania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltania.harness.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game-test server started the README's way, narrowed by tests.only to the project's own game
 * tests that drive each server-side job (moves, time stop, styles, items, blocks, life cycle).
 */
class GameTestJobsTest {
    @TempDir
    static Path dir;
    static Game game;
    static int exit;

    @BeforeAll
    static void run() throws Exception {
        // Must come before Game.gametest, because the run consumes this file; the test below
        // checks that it is gone afterwards.
        Game.only(dir, "moves_star_platinum", "moves_the_world", "jab_star_platinum", "stop",
                "styles_hamon", "styles_steel_ball_confirm", "styles_wrecking_ball", "styles_arrow_pool",
                "reserve_respawn", "behav_g1_the_fool_doppelganger_and_wall", "behav_g6_purple_haze_rotting_flesh",
                "npc_star_platinum", "npc_sides", "perfect_vanilla", "behav_g6_oasis_harden");
        // The results path lies inside dir so that a test can check that the file was written
        // there.
        game = Game.gametest(dir, "-Dbeltania.results=" + dir.resolve("results.txt"));
        // Blocks until the server exits on its own. After 600 s it throws AssertionError with the
        // last 40 output lines, which fails @BeforeAll and so every test in the class.
        exit = game.exit(600);
    }

    @AfterAll
    static void stop() {
        // Null when Game.gametest threw before a process existed.
        if (game != null) game.close();
    }

    private static void passed(String test) throws Exception {
        game.await("PASS " + test, 1);
    }

    @Test
    void gameTestsRunNarrowedByTestsOnlyAndReport() throws Exception {
        // The message is the whole output, so a non-zero exit shows the full log.
        assertEquals(0, exit, game.tail(0));
        assertTrue(game.await("game test(s) in", 1).contains("Running"));
        assertTrue(Files.exists(dir.resolve("results.txt")), "results go to -Dbeltania.results");
        // The file's absence shows that the run removed it, so a later run is not narrowed too.
        assertTrue(!Files.exists(dir.resolve("tests.only")), "tests.only narrows one run only");
        game.await(" tests: ", 1);
    }

    @Test
    void standMovesPressAndReleaseThroughTheKit() throws Exception {
        // Each name here is the form the PASS line reports, which is not the same text as the
        // tests.only entry that selected it.
        passed("standgametests.moves_star_platinum");
        passed("standgametests.moves_the_world");
        passed("standgametests.jab_star_platinum");
        // stand hits are final: the stand damage type takes no vanilla knockback or armour
        passed("behaviorg6tests.purplehazerottingflesh");
        // outside damage gets a perfect guard only after the same rest; a hardening pool sets whoever is in it
        passed("standgametests.perfectguardonoutsidedamageneedsrest");
        passed("behaviorg6tests.oasishardensetswhoeverisin");
    }

    @Test
    void npcStandUsersPickTargetsBySideAndFightWithTheirKit() throws Exception {
        passed("standgametests.npc_star_platinum");
        passed("standgametests.npcsides");
    }

    @Test
    void timeStopFreezesAndReleasesDamage() throws Exception {
        passed("standgametests.theworldstopstime");
    }

    @Test
    void fightingStylesFromTheirItems() throws Exception {
        passed("behaviorstylestests.hamonbreathandundead");
        passed("behaviorstylestests.steelballneedsconfirm");
        passed("behaviorstylestests.wreckingballleftblind");
    }

    @Test
    void standArrowGivesAStandFromItsPool() throws Exception {
        passed("behaviorstylestests.arrowpoolhasnostyles");
    }

    @Test
    void respawnKeepsTheReserve() throws Exception {
        passed("standgametests.respawnreserve");
    }

    @Test
    void kitBlocksAndConstructs() throws Exception {
        passed("behaviorg1tests.thefooldoppelgangerandwall");
    }
}
