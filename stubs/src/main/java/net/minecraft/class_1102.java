// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/AbstractSoundInstance: a sound event with volume, pitch, position and looping.
package net.minecraft;

/** client/sound/AbstractSoundInstance */
public abstract class class_1102 implements net.minecraft.class_1113 {
    protected final net.minecraft.class_3414 sound;
    protected final net.minecraft.class_3419 category;
    protected final net.minecraft.class_5819 random;
    protected float field_5442 = 1.0f; // volume
    protected float field_5441 = 1.0f; // pitch
    protected double field_5439; // x
    protected double field_5450; // y
    protected double field_5449; // z
    protected boolean field_5446; // repeat
    protected int field_5451; // repeatDelay
    protected net.minecraft.class_1113.class_1114 field_5440 = net.minecraft.class_1113.class_1114.field_5476; // attenuationType
    protected boolean field_18936; // relative

    protected class_1102(net.minecraft.class_3414 sound, net.minecraft.class_3419 category, net.minecraft.class_5819 random) {
        this.sound = sound;
        this.category = category;
        this.random = random;
    }

    boolean isRepeatable() {
        return field_5446;
    }

    /** A readable description for the sound log. */
    String describe() {
        return String.format("%s [%s] volume %.2f pitch %.2f at %.1f %.1f %.1f%s%s", sound, category == null ? "master" : category,
            field_5442, field_5441, field_5439, field_5450, field_5449, field_18936 ? " relative" : "", field_5446 ? " looping" : "");
    }
}
