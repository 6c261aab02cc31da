// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/DustParticleEffect: only the members the project calls.
package net.minecraft;

/** particle/DustParticleEffect */
public class class_2390 implements net.minecraft.class_2394 {
}
