// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/ActionResult: only the members the project calls.
package net.minecraft;

/** util/ActionResult */
public enum class_1269 {
    field_5811;
}
