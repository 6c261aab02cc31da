// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/ServerWorld: only the members the project calls.
package net.minecraft;

/** server/world/ServerWorld */
public class class_3218 extends net.minecraft.class_1937 implements net.minecraft.class_5424 {
    public boolean field_13957; // savingDisabled
    public boolean method_14166(net.minecraft.class_3222 arg0, net.minecraft.class_2394 arg1, boolean arg2, double arg3, double arg4, double arg5, int arg6, double arg7, double arg8, double arg9, double arg10) { throw new UnsupportedOperationException("stand-in: spawnParticles"); }
    public void method_14171(net.minecraft.class_2338 arg0, net.minecraft.class_3611 arg1) { throw new UnsupportedOperationException("stand-in: tickFluid"); }
    public net.minecraft.class_3215 method_14178() { throw new UnsupportedOperationException("stand-in: ?"); }
    public void method_14189(net.minecraft.class_2338 arg0, net.minecraft.class_2248 arg1) { throw new UnsupportedOperationException("stand-in: tickBlock"); }
    public int method_14199(net.minecraft.class_2394 arg0, double arg1, double arg2, double arg3, int arg4, double arg5, double arg6, double arg7, double arg8) { throw new UnsupportedOperationException("stand-in: spawnParticles"); }
    public net.minecraft.class_26 method_17983() { throw new UnsupportedOperationException("stand-in: getPersistentStateManager"); }
    public void method_18203(net.minecraft.class_2818 arg0, int arg1) { throw new UnsupportedOperationException("stand-in: tickChunk"); }
    public java.lang.Iterable method_27909() { throw new UnsupportedOperationException("stand-in: iterateEntities"); }
    public void method_27910(int arg0, int arg1, boolean arg2, boolean arg3) { throw new UnsupportedOperationException("stand-in: setWeather"); }
    public void method_29199(long arg0) { throw new UnsupportedOperationException("stand-in: setTimeOfDay"); }
    public boolean method_37118(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: shouldTickEntity"); }
}
