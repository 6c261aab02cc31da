// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/shape/VoxelShape: only the members the project calls.
package net.minecraft;

/** util/shape/VoxelShape */
public class class_265 {
    public double method_1105(net.minecraft.class_2350.class_2351 arg0) { throw new UnsupportedOperationException("stand-in: getMax"); }
    public net.minecraft.class_238 method_1107() { throw new UnsupportedOperationException("stand-in: getBoundingBox"); }
    public boolean method_1110() { throw new UnsupportedOperationException("stand-in: isEmpty"); }
}
