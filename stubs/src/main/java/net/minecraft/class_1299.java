// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/EntityType: only the members the project calls.
package net.minecraft;

/** entity/EntityType */
public class class_1299 {
    public static net.minecraft.class_1299 field_6051; // ?
    public static net.minecraft.class_1299 field_6071; // ?
    public static net.minecraft.class_1299 field_42460; // ?
    public net.minecraft.class_1297 method_5883(net.minecraft.class_1937 arg0) { throw new UnsupportedOperationException("stand-in: create"); }
    public static java.util.Optional method_5892(net.minecraft.class_2487 arg0, net.minecraft.class_1937 arg1) { throw new UnsupportedOperationException("stand-in: getEntityFromNbt"); }
    public boolean method_20210(net.minecraft.class_6862 arg0) { throw new UnsupportedOperationException("stand-in: isIn"); }
    public java.lang.String method_35050() { throw new UnsupportedOperationException("stand-in: getUntranslatedName"); }
    /** entity/EntityType$Builder */
    public static class class_1300 {
        public net.minecraft.class_1299.class_1300 method_5901() { throw new UnsupportedOperationException("stand-in: disableSummon"); }
        public static net.minecraft.class_1299.class_1300 method_5903(net.minecraft.class_1299.class_4049 arg0, net.minecraft.class_1311 arg1) { throw new UnsupportedOperationException("stand-in: create"); }
        public net.minecraft.class_1299.class_1300 method_5904() { throw new UnsupportedOperationException("stand-in: disableSaving"); }
        public net.minecraft.class_1299 method_5905(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: build"); }
        public net.minecraft.class_1299.class_1300 method_17687(float arg0, float arg1) { throw new UnsupportedOperationException("stand-in: dimensions"); }
        public net.minecraft.class_1299.class_1300 method_19947() { throw new UnsupportedOperationException("stand-in: makeFireImmune"); }
        public net.minecraft.class_1299.class_1300 method_27299(int arg0) { throw new UnsupportedOperationException("stand-in: maxTrackingRange"); }
        public net.minecraft.class_1299.class_1300 method_27300(int arg0) { throw new UnsupportedOperationException("stand-in: trackingTickInterval"); }
    }
    /** entity/EntityType$EntityFactory */
    public static interface class_4049 {
    }
}
