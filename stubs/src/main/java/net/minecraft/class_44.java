// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/provider/number/ConstantLootNumberProvider: only the members the project calls.
package net.minecraft;

/** loot/provider/number/ConstantLootNumberProvider */
public class class_44 {
    public static net.minecraft.class_44 method_32448(float arg0) { throw new UnsupportedOperationException("stand-in: create"); }
}
