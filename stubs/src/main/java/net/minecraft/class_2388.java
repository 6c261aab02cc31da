// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/BlockStateParticleEffect: only the members the project calls.
package net.minecraft;

/** particle/BlockStateParticleEffect */
public class class_2388 implements net.minecraft.class_2394 {
}
