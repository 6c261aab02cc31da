// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttributes: only the members the project calls.
package net.minecraft;

/** entity/attribute/EntityAttributes */
public class class_5134 {
    public static net.minecraft.class_6880 field_23716; // ?
    public static net.minecraft.class_6880 field_23717; // ?
    public static net.minecraft.class_6880 field_23719; // ?
    public static net.minecraft.class_6880 field_23721; // ?
    public static net.minecraft.class_6880 field_23728; // ?
    public static net.minecraft.class_6880 field_47760; // ?
    public static net.minecraft.class_6880 field_49078; // ?
}
