// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/ActionResult: the outcome of an interaction.
package net.minecraft;

/** util/ActionResult */
public enum class_1269 {
    field_5812, // SUCCESS
    field_21466, // CONSUME
    field_5811, // PASS
    field_5814; // FAIL
}
