// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/FluidTags: only the members the project calls.
package net.minecraft;

/** registry/tag/FluidTags */
public class class_3486 {
    public static net.minecraft.class_6862 field_15517; // ?
    public static net.minecraft.class_6862 field_15518; // ?
}
