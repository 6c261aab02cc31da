// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/level/LevelInfo: the settings a new world is made with.
package net.minecraft;

/** world/level/LevelInfo */
public final class class_1940 {
    private final String name;
    final class_1934 gameMode;
    final boolean hardcore;
    final class_1267 difficulty;
    final boolean allowCommands;
    final class_1928 gameRules;
    final class_7712 dataConfiguration;

    public class_1940(String name, class_1934 gameMode, boolean hardcore, class_1267 difficulty, boolean allowCommands, class_1928 gameRules, class_7712 dataConfiguration) {
        this.name = name; this.gameMode = gameMode; this.hardcore = hardcore; this.difficulty = difficulty;
        this.allowCommands = allowCommands; this.gameRules = gameRules; this.dataConfiguration = dataConfiguration;
    }

    public String method_27339() { return name; }
}
