/*
 * Starts the game-test server with -Dbeltania.battle pointing at a run folder that already holds
 * config.txt, then waits for the server to exit. It checks the log for the tournament's finish
 * line and for the absence of ordinary game-test passes, then checks the report files written into
 * that folder.
 */
package com.beltania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltania.harness.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tournament: with -Dbeltania.battle=DIR only the tournament test runs and writes its report. */
class TournamentJobTest {
    @TempDir
    Path dir;

    @Test
    void tournamentFightsAndWritesThePowerReport() throws Exception {
        Path battle = Files.createDirectories(dir.resolve("battles/run1"));
        // maxFights=2 is what the "2 fights" log line and the two lines of fights.jsonl below rely
        // on; include names the two stands to pit.
        Files.write(battle.resolve("config.txt"), List.of("maxFights=2", "concurrency=2", "fightSeconds=5",
                "teamShare=0", "include=star_platinum,magicians_red"));
        try (Game game = Game.gametest(dir, "-Dbeltania.battle=" + battle)) {
            assertEquals(0, game.exit(600), game.tail(0));
            game.await("battle tournament finished: 2 fights", 1);
            // No PASS line for the stand game tests shows that the battle property replaced the
            // normal game-test run.
            assertTrue(game.tail(0).lines().noneMatch(l -> l.contains("PASS standgametests")), "only the tournament runs");
        }
        // One line per fight, so two fights give two lines.
        assertEquals(2, Files.readAllLines(battle.resolve("fights.jsonl")).size());
        assertTrue(Files.readString(battle.resolve("summary.txt")).contains("star_platinum"));
        assertTrue(Files.readString(battle.resolve("summary.json")).startsWith("{"));
    }
}
