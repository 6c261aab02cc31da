// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/network/AbstractClientPlayerEntity: a player as the client sees it, with its skin.
package net.minecraft;

/** client/network/AbstractClientPlayerEntity */
public abstract class class_742 extends net.minecraft.class_1657 {
    final net.minecraft.class_638 clientWorld;

    protected class_742(net.minecraft.class_638 world, com.mojang.authlib.GameProfile profile) {
        // Starts at the origin with yaw 0, not at the world's spawn point as in the game.
        super(world, net.minecraft.class_2338.field_10980, 0.0f, profile);
        this.clientWorld = world;
    }

    /** getSkinTextures: the default skin for the profile (no skin server here). */
    public net.minecraft.class_8685 method_52814() {
        return net.minecraft.class_1068.skinOf(method_7334().getId());
    }
}
