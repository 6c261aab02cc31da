// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/SimpleParticleType: only the members the project calls.
package net.minecraft;

/** particle/SimpleParticleType */
public class class_2400 extends net.minecraft.class_2396 implements net.minecraft.class_2394 {
}
