// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/ServerScoreboard: the server's scoreboard.
package net.minecraft;

/** scoreboard/ServerScoreboard */
public class class_2995 extends class_269 {
    class_2995() {}
}
