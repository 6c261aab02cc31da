// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/DefaultSkinHelper: only the members the project calls.
package net.minecraft;

/** client/util/DefaultSkinHelper */
public class class_1068 {
    public static net.minecraft.class_2960 method_4649() { throw new UnsupportedOperationException("stand-in: getTexture"); }
}
