// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// server/command/AbstractServerCommandSource: only the members the project calls.
package net.minecraft;

/** server/command/AbstractServerCommandSource */
public class class_8839 {
    public boolean method_9259(int arg0) { throw new UnsupportedOperationException("stand-in: hasPermissionLevel"); }
}
