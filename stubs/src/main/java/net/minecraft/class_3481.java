// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/BlockTags: the block tags the project tests. The ids are read from how the project
// uses each tag (the listing gives no names); members are added by the world part (TagKey.add).
package net.minecraft;

/** registry/tag/BlockTags */
public class class_3481 {
    private class_3481() {}
    private static class_6862<class_2248> of(String id) { return class_6862.vanilla("block", id); }
    public static final class_6862<class_2248> field_15463 = of("rails");
    public static final class_6862<class_2248> field_15465 = of("snow"); // natural terrain (guess)
    public static final class_6862<class_2248> field_15466 = of("sand");
    public static final class_6862<class_2248> field_15467 = of("ice");
    public static final class_6862<class_2248> field_15471 = of("planks");
    public static final class_6862<class_2248> field_15475 = of("logs");
    public static final class_6862<class_2248> field_15486 = of("anvil");
    public static final class_6862<class_2248> field_21952 = of("fire");
    public static final class_6862<class_2248> field_22414 = of("climbable");
    public static final class_6862<class_2248> field_23799 = of("campfires");
    public static final class_6862<class_2248> field_25806 = of("base_stone_overworld");
    public static final class_6862<class_2248> field_25807 = of("base_stone_nether");
    public static final class_6862<class_2248> field_29822 = of("dirt");
    public static final class_6862<class_2248> field_29823 = of("stone_ore_replaceables"); // natural terrain (guess)
    public static final class_6862<class_2248> field_36265 = of("terracotta"); // natural terrain (guess)
}
