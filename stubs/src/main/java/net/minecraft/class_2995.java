// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/ServerScoreboard: only the members the project calls.
package net.minecraft;

/** scoreboard/ServerScoreboard */
public class class_2995 {
}
