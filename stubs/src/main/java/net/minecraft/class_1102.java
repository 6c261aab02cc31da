// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/AbstractSoundInstance: only the members the project calls.
package net.minecraft;

/** client/sound/AbstractSoundInstance */
public class class_1102 implements net.minecraft.class_1113 {
    public double field_5439; // x
    public net.minecraft.class_1113.class_1114 field_5440; // attenuationType
    public float field_5441; // pitch
    public float field_5442; // volume
    public boolean field_5446; // repeat
    public double field_5449; // z
    public double field_5450; // y
    public int field_5451; // repeatDelay
    public boolean field_18936; // relative
}
