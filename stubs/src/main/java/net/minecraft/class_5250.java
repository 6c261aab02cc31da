// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/MutableText: only the members the project calls.
package net.minecraft;

/** text/MutableText */
public class class_5250 implements net.minecraft.class_2561 {
    public net.minecraft.class_5250 method_10852(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: append"); }
    public net.minecraft.class_5250 method_27692(net.minecraft.class_124 arg0) { throw new UnsupportedOperationException("stand-in: formatted"); }
}
