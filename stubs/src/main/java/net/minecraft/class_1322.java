// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttributeModifier: only the members the project calls.
package net.minecraft;

/** entity/attribute/EntityAttributeModifier */
public class class_1322 {
    public net.minecraft.class_2960 comp_2447() { throw new UnsupportedOperationException("stand-in: id"); }
    public double comp_2449() { throw new UnsupportedOperationException("stand-in: value"); }
    public net.minecraft.class_1322.class_1323 comp_2450() { throw new UnsupportedOperationException("stand-in: operation"); }
    /** entity/attribute/EntityAttributeModifier$Operation */
    public static enum class_1323 {
        field_6328, field_6330, field_6331;
    }
}
