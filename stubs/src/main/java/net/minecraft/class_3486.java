// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/FluidTags: water and lava (members added by the world part).
package net.minecraft;

/** registry/tag/FluidTags */
public class class_3486 {
    private class_3486() {}
    public static final class_6862<class_3611> field_15517 = class_6862.vanilla("fluid", "water");
    public static final class_6862<class_3611> field_15518 = class_6862.vanilla("fluid", "lava");
}
