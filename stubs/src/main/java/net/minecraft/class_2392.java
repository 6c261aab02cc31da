// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ItemStackParticleEffect: item particles showing an item stack.
package net.minecraft;

/** particle/ItemStackParticleEffect */
public class class_2392 implements class_2394 {
    private final class_2396<class_2392> type;
    final class_1799 stack;

    public class_2392(class_2396<class_2392> type, class_1799 stack) { this.type = type; this.stack = stack.copyStack(); }

    @Override public class_2396<?> type() { return type; }
    @Override public String toString() { return type + "[" + stack + "]"; }
}
