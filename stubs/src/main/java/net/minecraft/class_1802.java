// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/Items: the game's items, registered in Registries.ITEM
// (items whose readable name is not known to the stand-in are called item_NNNNN).
package net.minecraft;

/** item/Items */
public class class_1802 {
    /** The empty item (what an empty stack holds). */
    static final class_1792 AIR = register("air");
    public static final class_1792 field_8045 = register("item_8045");
    public static final class_1792 field_8187 = register("item_8187");
    public static final class_1792 field_8218 = register("item_8218");
    public static final class_1792 field_8255 = register("item_8255");
    public static final class_1792 field_8267 = register("item_8267");
    public static final class_1792 field_8283 = register("item_8283");
    public static final class_1792 field_8313 = register("item_8313");
    public static final class_1792 field_8371 = register("item_8371");
    public static final class_1792 field_8396 = register("item_8396");
    public static final class_1792 field_8397 = register("item_8397");
    public static final class_1792 field_8399 = register("item_8399");
    public static final class_1792 field_8403 = register("item_8403");
    public static final class_1792 field_8407 = register("paper");
    public static final class_1792 field_8469 = register("item_8469");
    public static final class_1792 field_8475 = register("item_8475");
    public static final class_1792 field_8477 = register("item_8477");
    public static final class_1792 field_8523 = register("item_8523");
    public static final class_1792 field_8550 = register("item_8550");
    public static final class_1792 field_8574 = register("item_8574");
    public static final class_1792 field_8578 = register("item_8578");
    public static final class_1792 field_8609 = register("item_8609");
    public static final class_1792 field_8620 = register("item_8620");
    public static final class_1792 field_8638 = register("cauldron");
    public static final class_1792 field_8660 = register("item_8660");
    public static final class_1792 field_8675 = register("item_8675");
    public static final class_1792 field_8699 = register("item_8699");
    public static final class_1792 field_8705 = register("item_8705");
    public static final class_1792 field_8743 = register("item_8743");
    public static final class_1792 field_8773 = register("iron_block");
    public static final class_1792 field_8782 = register("anvil");
    public static final class_1792 field_8868 = register("item_8868");
    public static final class_1792 field_8873 = register("item_8873");
    public static final class_1792 field_20412 = register("cobblestone");
    public static final class_1792 field_23983 = register("chain");
    public static final class_1792 field_49814 = register("item_49814");

    /**
     * Every entry is registered as a plain item with default settings (a stack of 64 and no
     * rarity). In the game, entries such as cobblestone, anvil and cauldron are block items tied
     * to their blocks.
     */
    private static class_1792 register(String name) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(name),
                new class_1792(new class_1792.class_1793()));
    }
}
