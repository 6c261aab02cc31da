// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/GameTestState: only the members the project calls.
package net.minecraft;

/** test/GameTestState */
public class class_4517 {
    public boolean method_22180() { throw new UnsupportedOperationException("stand-in: isCompleted"); }
}
