// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/integrated/IntegratedServer: only the members the project calls.
package net.minecraft;

/** server/integrated/IntegratedServer */
public class class_1132 extends net.minecraft.server.MinecraftServer {
}
