// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/tutorial/TutorialStep: the steps of the new-player tutorial.
package net.minecraft;

/** client/tutorial/TutorialStep */
public enum class_1157 {
    field_5650, // MOVEMENT
    field_5648, // FIND_TREE
    field_5649, // PUNCH_TREE
    field_5652, // OPEN_INVENTORY
    field_5655, // CRAFT_PLANKS
    field_5653 // NONE
}
