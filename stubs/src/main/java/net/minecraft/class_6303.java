// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/CustomTestProvider: only the members the project calls.
package net.minecraft;

/** test/CustomTestProvider */
public @interface class_6303 {
}
