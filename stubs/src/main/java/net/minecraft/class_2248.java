// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/Block: only the members the project calls.
package net.minecraft;

/** block/Block */
public class class_2248 extends net.minecraft.class_4970 implements net.minecraft.class_1935 {
    public net.minecraft.class_2689 field_10647; // stateManager
    public void method_9496(net.minecraft.class_2680 arg0, net.minecraft.class_1937 arg1, net.minecraft.class_2338 arg2, net.minecraft.class_5819 arg3) { throw new UnsupportedOperationException("stand-in: randomDisplayTick"); }
    public static int method_9507(net.minecraft.class_2680 arg0) { throw new UnsupportedOperationException("stand-in: getRawIdFromState"); }
    public void method_9515(net.minecraft.class_2689.class_2690 arg0) { throw new UnsupportedOperationException("stand-in: appendProperties"); }
    public net.minecraft.class_5250 method_9518() { throw new UnsupportedOperationException("stand-in: getName"); }
    public static net.minecraft.class_265 method_9541(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5) { throw new UnsupportedOperationException("stand-in: createCuboidShape"); }
    public net.minecraft.class_2680 method_9564() { throw new UnsupportedOperationException("stand-in: getDefaultState"); }
    public void method_9590(net.minecraft.class_2680 arg0) { throw new UnsupportedOperationException("stand-in: setDefaultState"); }
}
