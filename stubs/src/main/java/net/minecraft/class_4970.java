// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/AbstractBlock: only the members the project calls.
package net.minecraft;

/** block/AbstractBlock */
public class class_4970 {
    public net.minecraft.class_265 method_9530(net.minecraft.class_2680 arg0, net.minecraft.class_1922 arg1, net.minecraft.class_2338 arg2, net.minecraft.class_3726 arg3) { throw new UnsupportedOperationException("stand-in: getOutlineShape"); }
    public void method_9548(net.minecraft.class_2680 arg0, net.minecraft.class_1937 arg1, net.minecraft.class_2338 arg2, net.minecraft.class_1297 arg3) { throw new UnsupportedOperationException("stand-in: onEntityCollision"); }
    public net.minecraft.class_265 method_9549(net.minecraft.class_2680 arg0, net.minecraft.class_1922 arg1, net.minecraft.class_2338 arg2, net.minecraft.class_3726 arg3) { throw new UnsupportedOperationException("stand-in: getCollisionShape"); }
    public void method_9588(net.minecraft.class_2680 arg0, net.minecraft.class_3218 arg1, net.minecraft.class_2338 arg2, net.minecraft.class_5819 arg3) { throw new UnsupportedOperationException("stand-in: scheduledTick"); }
    public void method_9615(net.minecraft.class_2680 arg0, net.minecraft.class_1937 arg1, net.minecraft.class_2338 arg2, net.minecraft.class_2680 arg3, boolean arg4) { throw new UnsupportedOperationException("stand-in: onBlockAdded"); }
    public com.mojang.serialization.MapCodec method_53969() { throw new UnsupportedOperationException("stand-in: getCodec"); }
    public com.mojang.serialization.MapCodec method_54094(java.util.function.Function arg0) { throw new UnsupportedOperationException("stand-in: createCodec"); }
    /** block/AbstractBlock$AbstractBlockState */
    public static class class_4971 extends net.minecraft.class_2688 {
        public boolean method_26164(net.minecraft.class_6862 arg0) { throw new UnsupportedOperationException("stand-in: isIn"); }
        public net.minecraft.class_2248 method_26204() { throw new UnsupportedOperationException("stand-in: getBlock"); }
        public float method_26214(net.minecraft.class_1922 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: getHardness"); }
        public boolean method_26215() { throw new UnsupportedOperationException("stand-in: isAir"); }
        public net.minecraft.class_2464 method_26217() { throw new UnsupportedOperationException("stand-in: getRenderType"); }
        public net.minecraft.class_265 method_26220(net.minecraft.class_1922 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: getCollisionShape"); }
        public net.minecraft.class_3610 method_26227() { throw new UnsupportedOperationException("stand-in: getFluidState"); }
        public net.minecraft.class_2498 method_26231() { throw new UnsupportedOperationException("stand-in: getSoundGroup"); }
        public boolean method_26234(net.minecraft.class_1922 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: isFullCube"); }
        public boolean method_27852(net.minecraft.class_2248 arg0) { throw new UnsupportedOperationException("stand-in: isOf"); }
        public boolean method_31709() { throw new UnsupportedOperationException("stand-in: hasBlockEntity"); }
        public boolean method_45474() { throw new UnsupportedOperationException("stand-in: isReplaceable"); }
    }
    /** block/AbstractBlock$Settings */
    public static class class_2251 {
        public net.minecraft.class_4970.class_2251 method_9618() { throw new UnsupportedOperationException("stand-in: breakInstantly"); }
        public net.minecraft.class_4970.class_2251 method_9626(net.minecraft.class_2498 arg0) { throw new UnsupportedOperationException("stand-in: sounds"); }
        public net.minecraft.class_4970.class_2251 method_9631(java.util.function.ToIntFunction arg0) { throw new UnsupportedOperationException("stand-in: luminance"); }
        public net.minecraft.class_4970.class_2251 method_9632(float arg0) { throw new UnsupportedOperationException("stand-in: strength"); }
        public net.minecraft.class_4970.class_2251 method_9634() { throw new UnsupportedOperationException("stand-in: noCollision"); }
        public static net.minecraft.class_4970.class_2251 method_9637() { throw new UnsupportedOperationException("stand-in: create"); }
        public net.minecraft.class_4970.class_2251 method_22488() { throw new UnsupportedOperationException("stand-in: nonOpaque"); }
        public net.minecraft.class_4970.class_2251 method_26243(net.minecraft.class_4970.class_4973 arg0) { throw new UnsupportedOperationException("stand-in: suffocates"); }
        public net.minecraft.class_4970.class_2251 method_26245(net.minecraft.class_4970.class_4973 arg0) { throw new UnsupportedOperationException("stand-in: blockVision"); }
        public net.minecraft.class_4970.class_2251 method_31710(net.minecraft.class_3620 arg0) { throw new UnsupportedOperationException("stand-in: mapColor"); }
        public net.minecraft.class_4970.class_2251 method_42327() { throw new UnsupportedOperationException("stand-in: dropsNothing"); }
        public net.minecraft.class_4970.class_2251 method_50012(net.minecraft.class_3619 arg0) { throw new UnsupportedOperationException("stand-in: pistonBehavior"); }
        public net.minecraft.class_4970.class_2251 method_51371() { throw new UnsupportedOperationException("stand-in: replaceable"); }
    }
    /** block/AbstractBlock$ContextPredicate */
    public static interface class_4973 {
    }
}
