/*
 * Runs one game client in a temporary directory and drives it the way a player and an admin would,
 * typing /stand commands into chat and sending keys and mouse clicks to its window with xdotool.
 * The tests share that single client and run in the order of their numbers, so state carries over:
 * the Star Platinum given in test 9 is what test 10 screenshots, and the Hierophant Green equipped
 * through the Codex in test 14 is what test 16 expects back after a restart. Each step checks its
 * result by waiting for a line of the game's output or a chat answer.
 */
package com.beltania;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltania.harness.Game;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs a player and an admin do in a world: the client is started the README's way with a
 * singleplayer world, and the /stand commands are typed into its chat box (standard input).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    /**
     * JUnit fills this before start(), so the client and the world it saves live in this
     * directory, and test 8 looks for the config file under it.
     */
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // The 120-second wait is the longest in the class, since the client and its singleplayer
        // world must both load before any command can be typed.
        game = Game.client(dir, "-Dlog4j2.level=DEBUG");
        game.await("joined the game", 120);
    }

    @AfterAll
    static void stop() {
        if (game != null) game.close();
    }

    @Test
    @Order(1)
    void loadRegistersEverythingAndLogsTheStandCount() throws Exception {
        // "23 of 23" requires every mixin to apply, not just some of them.
        assertTrue(game.await("Mixins applied:", 5).contains("23 of 23"));
        game.await("Stand Arena loaded with", 5);
    }

    @Test
    @Order(2)
    void listAndMovesAnswerWithAndWithoutAStand() throws Exception {
        // No stand has been given yet, so this checks the answer for a player without one.
        game.ask("/stand moves", "You have no stand");
        assertTrue(game.ask("/stand list", "Stands:").contains("star_platinum"));
    }

    @Test
    @Order(3)
    void giveSetsTheStandAndClearDropsIt() throws Exception {
        // A wrong id must be refused with its name echoed before a real one is tried.
        game.ask("/stand give @s nope", "No stand called nope");
        game.ask("/stand give @s star_platinum", "Gave Star Platinum to 1 player(s)");
        game.ask("/stand moves", "[H] Star Platinum: The World");
        game.ask("/stand clear @s", "Cleared 1 player(s)");
        game.ask("/stand moves", "You have no stand");
    }

    @Test
    @Order(4)
    void dummySpawnsATrainingDummyButNotOnPeaceful() throws Exception {
        game.ask("/stand dummy", "Training dummy spawned (40 HP)");
        // Normal difficulty is restored at the end so later tests that spawn NPCs do not run on
        // Peaceful.
        game.ask("/difficulty peaceful", "set to peaceful");
        game.ask("/stand dummy", "Training dummies are removed on Peaceful");
        game.ask("/difficulty normal", "set to normal");
    }

    @Test
    @Order(5)
    void chargeRefillsStaminaResourceAndCooldowns() throws Exception {
        // The World is given first so charge has a stand whose stamina, resource and cooldowns it
        // can refill.
        game.ask("/stand give @s the_world", "Gave The World");
        game.ask("/stand charge", "refilled");
    }

    @Test
    @Order(6)
    void teamTakesAnArenaColourAndRefusesOtherWords() throws Exception {
        game.ask("/stand team @s red", "now on Red");
        // The refusal for an unknown word lists the accepted team names.
        game.ask("/stand team @s banana", "Teams: none, red");
        // Clearing the team keeps it from carrying over into later tests.
        game.ask("/stand team @s none", "player(s) now on");
    }

    @Test
    @Order(7)
    void npcSpawnListAndClear() throws Exception {
        game.ask("/stand npc spawn magicians_red enemy", "Spawned 1 NPC stand user(s)");
        game.ask("/stand npc list", "#1 Magician's Red - Enemy");
        game.ask("/stand npc pause", "NPCs paused");
        game.ask("/stand npc resume", "NPCs fighting again");
        // No NPC has number 9, since only one was spawned.
        game.ask("/stand npc remove 9", "No NPC with that number");
        game.ask("/stand npc clear", "Removed 1");
        game.ask("/stand npc list", "No NPC stand users");
    }

    @Test
    @Order(8)
    void reloadReadsTheConfigFileAgain() throws Exception {
        // ArenaConfig.load writes its defaults to this path when the file is missing, so the file
        // must already exist before reload reads it again.
        Path config = dir.resolve("config/beltania-arena.json");
        assertTrue(Files.exists(config), "the config file is written with its defaults");
        game.ask("/stand reload", "config reloaded");
    }

    /** Presses a key in the game's window on the X display. */
    private static void key(String name, String how) throws Exception {
        // xdotool is given an action of keydown, keyup or key; the 150 ms pause lets the game
        // handle the key before the next step.
        new ProcessBuilder("xdotool", how, name).inheritIO().start().waitFor();
        Thread.sleep(150);
    }

    @Test
    @Order(9)
    void standKeysSendTheirInputAndOpenTheCard() throws Exception {
        game.ask("/stand give @s star_platinum", "Gave Star Platinum");
        // Only output logged after this mark counts, so an earlier summon or screen line cannot
        // satisfy the waits below.
        int m = game.mark();
        key("v", "keydown");
        key("v", "keyup");
        game.await(m, "sound SoundEvent[beltania:summon]", 10);
        key("j", "key");
        game.await(m, "Screen: com.beltania.client.StandCardScreen", 10);
        key("Escape", "key");
    }

    @Test
    @Order(10)
    void hudPanelIsInTheScreenshotAndTheStandIsDrawnWithItsModel() throws Exception {
        int m = game.mark();
        key("F2", "key");
        String saved = game.await(m, "Saved screenshot as ", 10);
        BufferedImage shot = ImageIO.read(Path.of(saved.substring(saved.indexOf(" as ") + 4).trim()).toFile());
        // The sky colour is sampled 5 pixels in from the top right corner; more than 5000 of the
        // 10000 top-left pixels differing from it means the HUD panel covers over half that
        // square.
        int sky = shot.getRGB(shot.getWidth() - 5, 5), covered = 0;
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) if (shot.getRGB(x, y) != sky) covered++;
        assertTrue(covered > 5000, "the HUD panel covers the sky at the top left: " + covered + " of 10000 pixels");
        game.await(m, "entities rendered", 30);
        game.await(m, "[beltania:generated/stand/star_platinum]=", 10);
    }

    /** Puts the mod's item in the player's hand and waits for the client to hold it too. */
    private static void give(String item) throws Exception {
        game.ask("/give @s beltania:" + item, "Gave beltania:" + item);
        Thread.sleep(500);
    }

    /** Clicks a mouse button at a point of the window (pixels of the 854x480 window); button 0 only moves there. */
    private static void click(int x, int y, int button) throws Exception {
        // For button 0 the chained xdotool word is sleep instead of click, giving "sleep 0", so
        // the pointer only moves.
        new ProcessBuilder("xdotool", "mousemove", String.valueOf(x), String.valueOf(y), button == 0 ? "sleep" : "click", String.valueOf(button))
                .inheritIO().start().waitFor();
        Thread.sleep(150);
    }

    @Test
    @Order(11)
    void menuItemsOpenTheirScreensAndTheArrowGivesAStand() throws Exception {
        give("stand_codex");
        int m = game.mark();
        // Button 3 at 427,240, the centre of the 854x480 window, right-clicks to use the held
        // item.
        click(427, 240, 3);
        game.await(m, "Screen: com.beltania.client.CodexScreen", 10);
        key("Escape", "key");
        give("stand_arrow");
        m = game.mark();
        click(427, 240, 3);
        game.await(m, "Use it again within 3 s", 10);
        // The first use only asks for confirmation; a second use within 3 s is what gives the
        // stand.
        click(427, 240, 3);
        game.await(m, "The Arrow pierces you...", 10);
    }

    @Test
    @Order(12)
    void arenaScreenSpawnsAnNpcThroughItsRequest() throws Exception {
        give("arena_controller");
        int m = game.mark();
        click(427, 240, 3);
        game.await(m, "Screen: com.beltania.client.ArenaScreen", 10);
        click(425, 343, 1); // Spawn
        Thread.sleep(1000);
        click(644, 446, 1); // Remove all
        Thread.sleep(500);
        game.ask("/stand npc list", "No NPC stand users");
        // Undo brings back the NPCs that Remove all took away, which the list checks once the
        // screen is closed.
        click(774, 446, 1); // Undo
        Thread.sleep(1000);
        key("Escape", "key");
        game.ask("/stand npc list", "(random) - Enemy");
        game.ask("/stand npc clear", "Removed 1");
    }

    @Test
    @Order(13)
    void deathEndsTheStandAndRespawnKeepsIt() throws Exception {
        game.ask("/stand give @s star_platinum", "Gave Star Platinum");
        key("v", "keydown");
        key("v", "keyup");
        int m = game.mark();
        game.ask("/kill @s", "Killed 1 player(s)");
        game.await(m, "Screen: net.minecraft.class_310$DeathScreen", 10);
        // Death must remove the stand entity, yet after respawning the player still has Star
        // Platinum.
        game.await(m, "removed StandEntity[", 10);
        click(427, 284, 1); // Respawn
        game.ask("/stand moves", "== Star Platinum");
    }

    @Test
    @Order(14)
    void codexSearchAndPickerEquipThroughTheirRequest() throws Exception {
        give("stand_codex");
        int m = game.mark();
        click(427, 240, 3);
        game.await(m, "Screen: com.beltania.client.CodexScreen", 10);
        click(150, 32, 1); // the search box
        new ProcessBuilder("xdotool", "type", "hiero").inheritIO().start().waitFor();
        Thread.sleep(500);
        click(96, 180, 1); // the one match
        click(555, 447, 1); // Equip
        game.await(m, "Your stand: Hierophant Green", 10);
        key("Escape", "key");
    }

    @Test
    @Order(15)
    void breathKeyHeldWhileGazingAtTheSunOpensHamonTraining() throws Exception {
        // Each pass moves the pointer to the bottom edge while the pause menu holds the view, then
        // to the top edge with the menu closed, so every pass turns the view up; three passes
        // reach straight up at the sun.
        for (int i = 0; i < 3; i++) { // look straight up: the pause menu holds the view while the mouse goes back down
            key("Escape", "key");
            click(427, 479, 0);
            key("Escape", "key");
            click(427, 0, 0);
        }
        int m = game.mark();
        key("b", "keydown");
        // Holding b while gazing at the sun starts Hamon training at its first of 3 steps.
        game.await(m, "Hamon training 1/3", 15);
        key("b", "keyup");
    }

    @Test
    @Order(16)
    void aRejoiningPlayerGetsTheStandBack() throws Exception {
        key("Escape", "key");
        click(427, 236, 1); // Save and Quit to Title
        game.await("left the game", 10);
        game.close();
        // The client restarts in the same directory, so it reloads the world saved by Save and
        // Quit.
        game = Game.client(dir);
        game.await("joined the game", 120);
        // Hierophant Green, the last stand equipped, must survive leaving and rejoining.
        game.ask("/stand moves", "== Hierophant Green");
    }
}
