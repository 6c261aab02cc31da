// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/integrated/IntegratedServer: the server a singleplayer client runs in its own process.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** server/integrated/IntegratedServer */
public class class_1132 extends MinecraftServer {
    final class_1940 levelInfo;
    final class_5285 generatorOptions;

    /** A server for a new singleplayer world. */
    public class_1132(class_1940 levelInfo, class_5285 generatorOptions) {
        super(levelInfo.method_27339(), levelInfo.gameRules, levelInfo.difficulty);
        this.levelInfo = levelInfo;
        this.generatorOptions = generatorOptions;
    }

    /** The game mode players start with in this world (the level's). */
    @Override public class_1934 defaultGameMode() { return levelInfo.gameMode; }
}
