// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/DefaultSkinHelper: the default (Steve) skin.
package net.minecraft;

/** client/util/DefaultSkinHelper */
public class class_1068 {
    private static final net.minecraft.class_8685 STEVE = new net.minecraft.class_8685(
        net.minecraft.class_2960.method_60656("textures/entity/player/wide/steve.png"), net.minecraft.class_8685.class_7920.field_41123);

    /** getTexture */
    public static net.minecraft.class_2960 method_4649() {
        return STEVE.comp_1626();
    }

    static net.minecraft.class_8685 skinOf(java.util.UUID uuid) {
        // This always gives Steve; the game picks one of its default skins from the UUID's hash.
        return STEVE;
    }
}
