// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/ResourceType: only the members the project calls.
package net.minecraft;

/** resource/ResourceType */
public enum class_3264 {
    field_14188;
}
