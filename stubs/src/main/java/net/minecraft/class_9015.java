// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/ScoreHolder: only the members the project calls.
package net.minecraft;

/** scoreboard/ScoreHolder */
public interface class_9015 {
    public default java.lang.String method_5820() { throw new UnsupportedOperationException("stand-in: getNameForScoreboard"); }
}
