// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/TestContext: only the members the project calls.
package net.minecraft;

/** test/TestContext */
public class class_4516 {
    public net.minecraft.class_3218 method_35943() { throw new UnsupportedOperationException("stand-in: getWorld"); }
    public void method_35946(int arg0, int arg1, int arg2, net.minecraft.class_2248 arg3) { throw new UnsupportedOperationException("stand-in: setBlockState"); }
    public net.minecraft.class_243 method_35978(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: getAbsolute"); }
    public net.minecraft.class_2680 method_35980(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: getBlockState"); }
    public void method_35984(net.minecraft.class_2338 arg0, net.minecraft.class_2248 arg1) { throw new UnsupportedOperationException("stand-in: setBlockState"); }
    public void method_35986(net.minecraft.class_2338 arg0, net.minecraft.class_2680 arg1) { throw new UnsupportedOperationException("stand-in: setBlockState"); }
    public void method_35995(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: throwGameTestException"); }
    public void method_36003(long arg0, java.lang.Runnable arg1) { throw new UnsupportedOperationException("stand-in: waitAndRun"); }
    public void method_36018(java.lang.Runnable arg0) { throw new UnsupportedOperationException("stand-in: addInstantFinalTask"); }
    public void method_36036() { throw new UnsupportedOperationException("stand-in: complete"); }
    public void method_36040(java.lang.Runnable arg0) { throw new UnsupportedOperationException("stand-in: forEachRemainingTick"); }
    public net.minecraft.class_4693 method_36041() { throw new UnsupportedOperationException("stand-in: createTimedTaskRunner"); }
    public long method_36045() { throw new UnsupportedOperationException("stand-in: getTick"); }
    public net.minecraft.class_2338 method_36052(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: getAbsolutePos"); }
    public net.minecraft.class_2338 method_36054(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: getRelativePos"); }
    public void method_46226(boolean arg0, java.lang.String arg1) { throw new UnsupportedOperationException("stand-in: assertTrue"); }
    public net.minecraft.class_243 method_46227(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: getRelative"); }
    public void method_49994(boolean arg0, java.lang.String arg1) { throw new UnsupportedOperationException("stand-in: assertFalse"); }
    public net.minecraft.class_3222 method_51891() { throw new UnsupportedOperationException("stand-in: createMockCreativeServerPlayerInWorld"); }
}
