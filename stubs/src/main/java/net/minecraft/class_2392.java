// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ItemStackParticleEffect: only the members the project calls.
package net.minecraft;

/** particle/ItemStackParticleEffect */
public class class_2392 implements net.minecraft.class_2394 {
}
