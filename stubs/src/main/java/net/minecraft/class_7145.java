// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/gen/WorldPreset: only the members the project calls.
package net.minecraft;

/** world/gen/WorldPreset */
public class class_7145 {
    public net.minecraft.class_7723 method_45546() { throw new UnsupportedOperationException("stand-in: createDimensionsRegistryHolder"); }
}
