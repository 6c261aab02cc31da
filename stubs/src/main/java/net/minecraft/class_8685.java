// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/SkinTextures: a player's skin texture and arm model.
package net.minecraft;

/** client/util/SkinTextures */
public record class_8685(net.minecraft.class_2960 comp_1626, net.minecraft.class_8685.class_7920 comp_1629) {

    /** client/util/SkinTextures$Model */
    public enum class_7920 {
        field_41122, // SLIM
        field_41123 // WIDE
    }
}
