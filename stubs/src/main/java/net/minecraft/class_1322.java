// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttributeModifier: id, amount and operation of a change to an attribute.
package net.minecraft;

/** entity/attribute/EntityAttributeModifier */
public record class_1322(class_2960 comp_2447, double comp_2449, class_1322.class_1323 comp_2450) {
    /** entity/attribute/EntityAttributeModifier$Operation */
    public static enum class_1323 {
        field_6328, // ADD_VALUE
        field_6330, // ADD_MULTIPLIED_BASE
        field_6331; // ADD_MULTIPLIED_TOTAL
    }
}
