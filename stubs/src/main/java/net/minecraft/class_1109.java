// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/PositionedSoundInstance: a one-shot sound.
package net.minecraft;

/** client/sound/PositionedSoundInstance */
public class class_1109 extends net.minecraft.class_1102 {
    class_1109(net.minecraft.class_3414 sound, net.minecraft.class_3419 category, float volume, float pitch, boolean relative) {
        super(sound, category, net.minecraft.class_1113.method_43221());
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_18936 = relative;
        this.field_5440 = relative ? net.minecraft.class_1113.class_1114.field_5478 : net.minecraft.class_1113.class_1114.field_5476;
    }

    /** master(sound, pitch, volume): a non-positional UI sound in the master category. */
    public static net.minecraft.class_1109 method_4757(net.minecraft.class_3414 sound, float pitch, float volume) {
        // The category is null here and is logged as master; the game passes the MASTER sound
        // category.
        return new class_1109(sound, null, volume, pitch, true);
    }
}
