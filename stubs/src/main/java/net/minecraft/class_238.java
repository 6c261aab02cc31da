// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Box: only the members the project calls.
package net.minecraft;

/** util/math/Box */
public class class_238 {
    public double field_1320; // maxX
    public double field_1321; // minZ
    public double field_1322; // minY
    public double field_1323; // minX
    public double field_1324; // maxZ
    public double field_1325; // maxY
    public net.minecraft.class_238 method_989(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: offset"); }
    public java.util.Optional method_992(net.minecraft.class_243 arg0, net.minecraft.class_243 arg1) { throw new UnsupportedOperationException("stand-in: raycast"); }
    public boolean method_994(net.minecraft.class_238 arg0) { throw new UnsupportedOperationException("stand-in: intersects"); }
    public net.minecraft.class_238 method_996(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: offset"); }
    public net.minecraft.class_243 method_1005() { throw new UnsupportedOperationException("stand-in: getCenter"); }
    public boolean method_1006(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: contains"); }
    public net.minecraft.class_238 method_1009(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: expand"); }
    public net.minecraft.class_238 method_1011(double arg0) { throw new UnsupportedOperationException("stand-in: contract"); }
    public net.minecraft.class_238 method_1012(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: stretch"); }
    public net.minecraft.class_238 method_1014(double arg0) { throw new UnsupportedOperationException("stand-in: expand"); }
    public double method_17939() { throw new UnsupportedOperationException("stand-in: getLengthX"); }
    public double method_17940() { throw new UnsupportedOperationException("stand-in: getLengthY"); }
    public net.minecraft.class_238 method_18804(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: stretch"); }
    public static net.minecraft.class_238 method_30048(net.minecraft.class_243 arg0, double arg1, double arg2, double arg3) { throw new UnsupportedOperationException("stand-in: of"); }
    public double method_49271(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: squaredMagnitude"); }
}
