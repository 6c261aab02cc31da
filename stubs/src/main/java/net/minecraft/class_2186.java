// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// command/argument/EntityArgumentType: only the members the project calls.
package net.minecraft;

/** command/argument/EntityArgumentType */
public class class_2186 {
    public static net.minecraft.class_2186 method_9308() { throw new UnsupportedOperationException("stand-in: players"); }
    public static java.util.Collection method_9312(com.mojang.brigadier.context.CommandContext arg0, java.lang.String arg1) { throw new UnsupportedOperationException("stand-in: getPlayers"); }
}
