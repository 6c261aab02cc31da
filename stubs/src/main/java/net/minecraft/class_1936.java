// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/WorldAccess: only the members the project calls.
package net.minecraft;

/** world/WorldAccess */
public interface class_1936 extends net.minecraft.class_4538, net.minecraft.class_1945 {
    public default void method_8396(net.minecraft.class_1657 arg0, net.minecraft.class_2338 arg1, net.minecraft.class_3414 arg2, net.minecraft.class_3419 arg3, float arg4, float arg5) { throw new UnsupportedOperationException("stand-in: playSound"); }
    public default void method_8406(net.minecraft.class_2394 arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6) { throw new UnsupportedOperationException("stand-in: addParticle"); }
    public default net.minecraft.class_1267 method_8407() { throw new UnsupportedOperationException("stand-in: getDifficulty"); }
    public default net.minecraft.server.MinecraftServer method_8503() { throw new UnsupportedOperationException("stand-in: getServer"); }
    public default void method_39279(net.minecraft.class_2338 arg0, net.minecraft.class_2248 arg1, int arg2) { throw new UnsupportedOperationException("stand-in: scheduleBlockTick"); }
    public default void method_39281(net.minecraft.class_2338 arg0, net.minecraft.class_3611 arg1, int arg2) { throw new UnsupportedOperationException("stand-in: scheduleFluidTick"); }
}
