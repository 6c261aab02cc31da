// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/DataTracker: only the members the project calls.
package net.minecraft;

/** entity/data/DataTracker */
public class class_2945 {
    public void method_12778(net.minecraft.class_2940 arg0, java.lang.Object arg1) { throw new UnsupportedOperationException("stand-in: set"); }
    public java.lang.Object method_12789(net.minecraft.class_2940 arg0) { throw new UnsupportedOperationException("stand-in: get"); }
    public static net.minecraft.class_2940 method_12791(java.lang.Class arg0, net.minecraft.class_2941 arg1) { throw new UnsupportedOperationException("stand-in: registerData"); }
    /** entity/data/DataTracker$Builder */
    public static class class_9222 {
        public net.minecraft.class_2945.class_9222 method_56912(net.minecraft.class_2940 arg0, java.lang.Object arg1) { throw new UnsupportedOperationException("stand-in: add"); }
    }
}
