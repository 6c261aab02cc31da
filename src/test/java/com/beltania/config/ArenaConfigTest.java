/*
 * Points the game directory at a temp folder and calls ArenaConfig.load three times, first with no
 * file, then with a partial file, then with a truncated file. After each call it checks both the
 * values read through ArenaConfig.get() and what is left on disk.
 */
package com.beltania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The arena config file that /stand reload reads again: its rules for missing, partial and broken files. */
class ArenaConfigTest {
    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenPartialFileKeepsDefaultsBrokenFileFallsBack() throws Exception {
        // The config path under test is resolved from this property, which makes load read and
        // write config/beltania-arena.json inside the temp folder.
        System.setProperty("fabric.gameDir", dir.toString());
        Path file = dir.resolve("config/beltania-arena.json");

        // No file exists yet, so this load must create it with the default values.
        ArenaConfig.load();
        assertTrue(Files.readString(file).contains("\"maxStamina\": 100.0"), "the defaults are written");

        // Only two keys are given; 150 is an integer in JSON and still reads as the float 150f.
        Files.writeString(file, "{\"maxStamina\": 150, \"guardBreakStun\": 7}");
        ArenaConfig.load();
        assertEquals(150f, ArenaConfig.get().maxStamina);
        assertEquals(7, ArenaConfig.get().guardBreakStun);
        assertEquals(0.7f, ArenaConfig.get().guardDamageReduction, "a key left out keeps its default");

        // Truncated JSON that cannot parse.
        Files.writeString(file, "{\"maxStamina\": ");
        ArenaConfig.load();
        assertEquals(100f, ArenaConfig.get().maxStamina, "a broken file gives the defaults");
        // The load must not overwrite the broken file with defaults; it stays byte for byte as
        // written.
        assertEquals("{\"maxStamina\": ", Files.readString(file), "and is left for the admin to fix");
    }
}
