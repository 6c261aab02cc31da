// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/World: only the members the project calls.
package net.minecraft;

/** world/World */
public class class_1937 implements net.minecraft.class_1936 {
    public net.minecraft.class_5819 field_9229; // random
    public boolean field_9236; // isClient
    public static net.minecraft.class_5321 field_25179; // OVERWORLD
    public boolean method_8419() { throw new UnsupportedOperationException("stand-in: isRaining"); }
    public float method_8430(float arg0) { throw new UnsupportedOperationException("stand-in: getRainGradient"); }
    public net.minecraft.class_1928 method_8450() { throw new UnsupportedOperationException("stand-in: getGameRules"); }
    public net.minecraft.class_1297 method_8469(int arg0) { throw new UnsupportedOperationException("stand-in: getEntityById"); }
    public float method_8478(float arg0) { throw new UnsupportedOperationException("stand-in: getThunderGradient"); }
    public void method_8486(double arg0, double arg1, double arg2, net.minecraft.class_3414 arg3, net.minecraft.class_3419 arg4, float arg5, float arg6, boolean arg7) { throw new UnsupportedOperationException("stand-in: playSound"); }
    public void method_8509(int arg0) { throw new UnsupportedOperationException("stand-in: setLightningTicksLeft"); }
    public long method_8510() { throw new UnsupportedOperationException("stand-in: getTime"); }
    public boolean method_8520(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: hasRain"); }
    public boolean method_8530() { throw new UnsupportedOperationException("stand-in: isDay"); }
    public long method_8532() { throw new UnsupportedOperationException("stand-in: getTimeOfDay"); }
    public void method_18471() { throw new UnsupportedOperationException("stand-in: tickBlockEntities"); }
    public void method_18472(java.util.function.Consumer arg0, net.minecraft.class_1297 arg1) { throw new UnsupportedOperationException("stand-in: tickEntity"); }
    public net.minecraft.class_5321 method_27983() { throw new UnsupportedOperationException("stand-in: getRegistryKey"); }
    public boolean method_41411(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: shouldTickBlockPos"); }
    public void method_43128(net.minecraft.class_1657 arg0, double arg1, double arg2, double arg3, net.minecraft.class_3414 arg4, net.minecraft.class_3419 arg5, float arg6, float arg7) { throw new UnsupportedOperationException("stand-in: playSound"); }
    public net.minecraft.class_8109 method_48963() { throw new UnsupportedOperationException("stand-in: getDamageSources"); }
}
