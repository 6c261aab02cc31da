// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ParticleType: only the members the project calls.
package net.minecraft;

/** particle/ParticleType */
public class class_2396 {
}
