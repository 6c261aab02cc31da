// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// sound/BlockSoundGroup: only the members the project calls.
package net.minecraft;

/** sound/BlockSoundGroup */
public class class_2498 {
    public static net.minecraft.class_2498 field_11526; // SAND
    public static net.minecraft.class_2498 field_11537; // GLASS
    public static net.minecraft.class_2498 field_11543; // WOOL
    public net.minecraft.class_3414 method_10595() { throw new UnsupportedOperationException("stand-in: getBreakSound"); }
    public net.minecraft.class_3414 method_10596() { throw new UnsupportedOperationException("stand-in: getHitSound"); }
    public net.minecraft.class_3414 method_10598() { throw new UnsupportedOperationException("stand-in: getPlaceSound"); }
}
