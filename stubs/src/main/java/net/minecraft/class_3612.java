// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// fluid/Fluids: the game's fluids, and the contents of the fluid tags.
package net.minecraft;

/** fluid/Fluids */
public class class_3612 {
    public static final class_3611 field_15906 = new class_3611("empty", true); // EMPTY
    /**
     * The game also registers flowing water and lava.
     */
    static final class_3611 WATER = new class_3611("water", false);
    static final class_3611 LAVA = new class_3611("lava", false);

    static {
        class_3486.field_15517.add(WATER);
        class_3486.field_15518.add(LAVA);
    }

    /** Whether a fluid is in a fluid tag. */
    static boolean isIn(class_6862<class_3611> tag, class_3611 fluid) { return tag != null && tag.contains(fluid); }
}
