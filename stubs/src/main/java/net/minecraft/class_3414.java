// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// sound/SoundEvent: a sound by id; playing one only records it (no audio).
package net.minecraft;

/** sound/SoundEvent */
public class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) { this.id = id; }

    /** of: a sound event with a fixed id. */
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); }

    class_2960 id() { return id; }

    @Override public String toString() { return "SoundEvent[" + id + "]"; }
}
