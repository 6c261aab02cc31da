// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/EntityTypeTags: the entity type tags the project tests (members added by the entity part).
package net.minecraft;

/** registry/tag/EntityTypeTags */
public class class_3483 {
    private class_3483() {}
    public static final class_6862<class_1299<?>> field_46232 = class_6862.vanilla("entity_type", "undead");
}
