// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/DamageTypeTags: the damage type tags the project tests (members added by the entity part).
package net.minecraft;

/** registry/tag/DamageTypeTags */
public class class_8103 {
    private class_8103() {}
    private static class_6862<class_8110> of(String id) { return class_6862.vanilla("damage_type", id); }
    public static final class_6862<class_8110> field_42242 = of("bypasses_invulnerability");
    public static final class_6862<class_8110> field_42246 = of("is_fire");
    public static final class_6862<class_8110> field_42250 = of("is_fall");
}
