// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/ItemTags: the item tags the project tests (members added by the world part).
package net.minecraft;

/** registry/tag/ItemTags */
public class class_3489 {
    private class_3489() {}
    public static final class_6862<class_1792> field_42611 = class_6862.vanilla("item", "swords");
    public static final class_6862<class_1792> field_42612 = class_6862.vanilla("item", "axes");
}
