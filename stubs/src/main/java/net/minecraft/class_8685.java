// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/SkinTextures: only the members the project calls.
package net.minecraft;

/** client/util/SkinTextures */
public class class_8685 {
    public net.minecraft.class_2960 comp_1626() { throw new UnsupportedOperationException("stand-in: texture"); }
    public net.minecraft.class_8685.class_7920 comp_1629() { throw new UnsupportedOperationException("stand-in: model"); }
    /** client/util/SkinTextures$Model */
    public static enum class_7920 {
        field_41122;
    }
}
