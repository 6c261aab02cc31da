// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffectCategory: only the members the project calls.
package net.minecraft;

/** entity/effect/StatusEffectCategory */
public enum class_4081 {
    field_18272;
}
