// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/SoundInstance: one sound to play (a record here; there is no audio).
package net.minecraft;

/** client/sound/SoundInstance */
public interface class_1113 {
    /** createRandom */
    public static net.minecraft.class_5819 method_43221() {
        return net.minecraft.class_5819.method_43049(java.util.concurrent.ThreadLocalRandom.current().nextLong());
    }

    /** client/sound/SoundInstance$AttenuationType */
    public enum class_1114 {
        field_5478, // NONE
        field_5476 // LINEAR
    }
}
