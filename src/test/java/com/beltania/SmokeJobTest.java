package com.beltania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltania.harness.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The smoke run: the client makes its own world and runs its scripted steps (the HUD, the stand
 * card, the Codex, the Arena screen, a kit's moves and an NPC fight), writing screenshots and
 * smoke-log.txt.
 */
class SmokeJobTest {
    @TempDir
    Path dir;

    @Test
    void smokeRunWritesScreenshotsAndItsLog() throws Exception {
        Path out = dir.resolve("smoke");
        // Written before the client starts, in the directory the game runs in.
        Files.write(dir.resolve("smoke-only.txt"), List.of("star_platinum"));
        try (Game game = Game.title(dir, "-Dbeltania.smoke=" + out)) {
            assertEquals(0, game.exit(600), game.tail(0));
        }
        String log = Files.readString(out.resolve("smoke-log.txt"));
        assertTrue(log.contains("smoke done"), log);
        // Any line mentioning "failed" fails the test, whatever step wrote it.
        assertTrue(log.lines().noneMatch(l -> l.contains("failed")), log);
        try (var shots = Files.walk(out)) {
            // Files.walk descends into subfolders, so screenshots anywhere under out count toward
            // the ten.
            assertTrue(shots.filter(p -> p.toString().endsWith(".png")).count() >= 10, log);
        }
    }
}
