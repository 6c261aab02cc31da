// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/gen/GeneratorOptions: only the members the project calls.
package net.minecraft;

/** world/gen/GeneratorOptions */
public class class_5285 {
    public static net.minecraft.class_5285 method_45541() { throw new UnsupportedOperationException("stand-in: createRandom"); }
}
