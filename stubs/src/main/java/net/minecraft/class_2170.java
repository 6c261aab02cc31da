// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// server/command/CommandManager: only the members the project calls.
package net.minecraft;

/** server/command/CommandManager */
public class class_2170 {
    public static com.mojang.brigadier.builder.RequiredArgumentBuilder method_9244(java.lang.String arg0, com.mojang.brigadier.arguments.ArgumentType arg1) { throw new UnsupportedOperationException("stand-in: argument"); }
    public static com.mojang.brigadier.builder.LiteralArgumentBuilder method_9247(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: literal"); }
}
