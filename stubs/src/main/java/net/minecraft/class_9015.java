// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/ScoreHolder: something with a name on the scoreboard.
package net.minecraft;

/** scoreboard/ScoreHolder */
public interface class_9015 {
    String method_5820();
}
