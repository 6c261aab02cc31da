// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ParticleEffect: a particle type with its parameters.
package net.minecraft;

/** particle/ParticleEffect */
public interface class_2394 {
    /** The type of this effect (getType). */
    class_2396<?> type();
}
