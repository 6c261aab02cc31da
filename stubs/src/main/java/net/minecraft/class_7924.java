// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/RegistryKeys: the keys of the registries the project names.
package net.minecraft;

/** registry/RegistryKeys */
public class class_7924 {
    private class_7924() {}
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry(class_2960.method_60656("dimension")); // WORLD
    public static final class_5321<class_2378<class_7145>> field_41250 = class_5321.ofRegistry(class_2960.method_60656("worldgen/world_preset")); // WORLD_PRESET
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.ofRegistry(class_2960.method_60656("block")); // BLOCK
    public static final class_5321<class_2378<class_8110>> field_42534 = class_5321.ofRegistry(class_2960.method_60656("damage_type")); // DAMAGE_TYPE
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.ofRegistry(class_2960.method_60656("item_group")); // ITEM_GROUP
}
