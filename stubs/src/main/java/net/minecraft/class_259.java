// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/shape/VoxelShapes: only the members the project calls.
package net.minecraft;

/** util/shape/VoxelShapes */
public class class_259 {
    public static net.minecraft.class_265 method_1073() { throw new UnsupportedOperationException("stand-in: empty"); }
}
