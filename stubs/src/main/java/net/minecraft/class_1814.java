// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Rarity: how rare an item is (the colour of its name).
package net.minecraft;

/** util/Rarity */
public enum class_1814 {
    field_8906(class_124.field_1068), // COMMON
    field_8907(class_124.field_1054), // UNCOMMON
    field_8903(class_124.field_1075), // RARE
    field_8904(class_124.field_1076); // EPIC

    private final class_124 formatting;

    class_1814(class_124 formatting) { this.formatting = formatting; }

    /** The colour of the item's name. */
    public class_124 getFormatting() { return formatting; }
}
