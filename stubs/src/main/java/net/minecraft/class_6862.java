// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/TagKey: only the members the project calls.
package net.minecraft;

/** registry/tag/TagKey */
public class class_6862 {
    public static net.minecraft.class_6862 method_40092(net.minecraft.class_5321 arg0, net.minecraft.class_2960 arg1) { throw new UnsupportedOperationException("stand-in: of"); }
}
