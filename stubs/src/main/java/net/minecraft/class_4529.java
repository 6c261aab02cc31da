// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/TestFunction: only the members the project calls.
package net.minecraft;

/** test/TestFunction */
public record class_4529() {
}
