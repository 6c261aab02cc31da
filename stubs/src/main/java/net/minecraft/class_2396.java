// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ParticleType: a kind of particle, by id.
package net.minecraft;

/** particle/ParticleType */
public class class_2396<T extends class_2394> {
    class_2960 id;

    class_2396() {}

    @Override public String toString() { return String.valueOf(id); }
}
