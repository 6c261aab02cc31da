// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/BlockStateParticleEffect: block particles (breaking, falling dust) showing a block state.
package net.minecraft;

/** particle/BlockStateParticleEffect */
public class class_2388 implements class_2394 {
    private final class_2396<class_2388> type;
    final class_2680 state;

    public class_2388(class_2396<class_2388> type, class_2680 state) { this.type = type; this.state = state; }

    @Override public class_2396<?> type() { return type; }
    @Override public String toString() { return type + "[" + state + "]"; }
}
