// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/math/MatrixStack: only the members the project calls.
package net.minecraft;

/** client/util/math/MatrixStack */
public class class_4587 {
    public void method_22903() { throw new UnsupportedOperationException("stand-in: push"); }
    public void method_22904(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: translate"); }
    public void method_22905(float arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: scale"); }
    public void method_22907(org.joml.Quaternionf arg0) { throw new UnsupportedOperationException("stand-in: multiply"); }
    public void method_22909() { throw new UnsupportedOperationException("stand-in: pop"); }
    public net.minecraft.class_4587.class_4665 method_23760() { throw new UnsupportedOperationException("stand-in: peek"); }
    public void method_46416(float arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: translate"); }
    /** client/util/math/MatrixStack$Entry */
    public static class class_4665 {
        public org.joml.Matrix4f method_23761() { throw new UnsupportedOperationException("stand-in: getPositionMatrix"); }
        public org.joml.Matrix3f method_23762() { throw new UnsupportedOperationException("stand-in: getNormalMatrix"); }
    }
}
