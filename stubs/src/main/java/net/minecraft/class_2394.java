// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ParticleEffect: only the members the project calls.
package net.minecraft;

/** particle/ParticleEffect */
public interface class_2394 {
}
