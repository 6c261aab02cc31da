// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// fluid/Fluid: a fluid type (empty, water, lava) with its default state.
package net.minecraft;

/** fluid/Fluid */
public class class_3611 {
    final String name;
    final boolean empty;
    private final class_3610 defaultState;

    class_3611(String name, boolean empty) {
        this.name = name;
        this.empty = empty;
        this.defaultState = class_2689.<class_3611, class_3610>of(this, class_3610::new).method_11664();
    }

    public class_3610 method_15785() { return defaultState; }

    /** How many ticks between two flow steps of this fluid. */
    int tickRate() { return "lava".equals(name) ? 30 : 5; }

    @Override public String toString() { return "Fluid{minecraft:" + name + "}"; }
}
