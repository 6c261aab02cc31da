// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/gen/WorldPreset: a kind of world (the stand-in knows the flat one).
package net.minecraft;

/** world/gen/WorldPreset */
public final class class_7145 {
    private final boolean flat;

    class_7145(boolean flat) { this.flat = flat; }

    public class_7723 method_45546() { return new class_7723(flat); }
}
