// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/hit/BlockHitResult: only the members the project calls.
package net.minecraft;

/** util/hit/BlockHitResult */
public class class_3965 extends net.minecraft.class_239 {
    public net.minecraft.class_2338 method_17777() { throw new UnsupportedOperationException("stand-in: getBlockPos"); }
    public net.minecraft.class_2350 method_17780() { throw new UnsupportedOperationException("stand-in: getSide"); }
}
