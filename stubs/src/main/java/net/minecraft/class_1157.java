// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/tutorial/TutorialStep: only the members the project calls.
package net.minecraft;

/** client/tutorial/TutorialStep */
public enum class_1157 {
    field_5653;
}
