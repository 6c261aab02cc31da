// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/gen/GeneratorOptions: the seed of a new world.
package net.minecraft;

/** world/gen/GeneratorOptions */
public final class class_5285 {
    final long seed;

    private class_5285(long seed) { this.seed = seed; }

    /** createRandom: options with a random seed. */
    public static class_5285 method_45541() { return new class_5285(new java.util.Random().nextLong()); }
}
