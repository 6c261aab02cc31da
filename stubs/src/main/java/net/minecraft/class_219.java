// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/condition/RandomChanceLootCondition: only the members the project calls.
package net.minecraft;

/** loot/condition/RandomChanceLootCondition */
public class class_219 {
    public static net.minecraft.class_5341.class_210 method_932(float arg0) { throw new UnsupportedOperationException("stand-in: builder"); }
}
