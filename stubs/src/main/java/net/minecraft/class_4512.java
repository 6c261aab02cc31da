// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/GameTestException: only the members the project calls.
package net.minecraft;

/** test/GameTestException */
public class class_4512 {
}
