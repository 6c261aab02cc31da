// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// server/command/AbstractServerCommandSource: a command source with a permission level.
package net.minecraft;

/** server/command/AbstractServerCommandSource */
public interface class_8839<S extends class_8839<S>> {
    /** hasPermissionLevel: 0 everyone, 2 command blocks / cheats, 4 the server owner. */
    boolean method_9259(int level);
}
