// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/SoundInstance: only the members the project calls.
package net.minecraft;

/** client/sound/SoundInstance */
public interface class_1113 {
    public static net.minecraft.class_5819 method_43221() { throw new UnsupportedOperationException("stand-in: createRandom"); }
    /** client/sound/SoundInstance$AttenuationType */
    public static enum class_1114 {
        field_5478;
    }
}
