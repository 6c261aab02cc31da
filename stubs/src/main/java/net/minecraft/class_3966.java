// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/hit/EntityHitResult: only the members the project calls.
package net.minecraft;

/** util/hit/EntityHitResult */
public class class_3966 extends net.minecraft.class_239 {
    public net.minecraft.class_1297 method_17782() { throw new UnsupportedOperationException("stand-in: getEntity"); }
}
