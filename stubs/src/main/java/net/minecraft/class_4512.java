// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/GameTestException: a failed assertion or an expectation that is not met yet.
package net.minecraft;

/** test/GameTestException */
public class class_4512 extends RuntimeException {
    public class_4512(String message) {
        super(message);
    }
}
