// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Hand: only the members the project calls.
package net.minecraft;

/** util/Hand */
public enum class_1268 {
    field_5808, field_5810;
}
