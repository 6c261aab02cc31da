// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/AbstractTeam: a named team and whether its members may hurt each other.
package net.minecraft;

/** scoreboard/AbstractTeam */
public abstract class class_270 {
    public abstract String method_1197();

    public abstract boolean method_1205();

    /** isEqual: the same team. */
    public boolean method_1206(class_270 other) { return other != null && this == other; }
}
