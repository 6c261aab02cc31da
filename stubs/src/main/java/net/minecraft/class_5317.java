// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/gen/WorldPresets: the world presets, registered in the world preset registry.
package net.minecraft;

/** world/gen/WorldPresets */
public final class class_5317 {
    public static final class_5321<class_7145> field_25054 = register("flat", true); // FLAT

    private class_5317() {}

    private static class_5321<class_7145> register(String name, boolean flat) {
        class_2960 id = class_2960.method_60656(name);
        class_2378.method_10230(class_7923.getOrCreate(class_7924.field_41250), id, new class_7145(flat));
        return class_5321.method_29179(class_7924.field_41250, id);
    }
}
