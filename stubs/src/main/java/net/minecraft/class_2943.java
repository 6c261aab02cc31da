// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/TrackedDataHandlerRegistry: only the members the project calls.
package net.minecraft;

/** entity/data/TrackedDataHandlerRegistry */
public class class_2943 {
    public static net.minecraft.class_2941 field_13320; // FLOAT
    public static net.minecraft.class_2941 field_13323; // BOOLEAN
    public static net.minecraft.class_2941 field_13326; // STRING
    public static net.minecraft.class_2941 field_13327; // INTEGER
    public static net.minecraft.class_2941 field_42237; // VECTOR3F
}
