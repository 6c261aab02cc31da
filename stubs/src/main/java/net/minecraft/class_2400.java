// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/SimpleParticleType: a particle type that is its own effect (no parameters).
package net.minecraft;

/** particle/SimpleParticleType */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    class_2400() {}

    @Override public class_2396<?> type() { return this; }
}
