// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/math/MatrixStack: a stack of position and normal matrices (real joml maths).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** client/util/math/MatrixStack */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new org.joml.Matrix4f(), new org.joml.Matrix3f()));
    }

    /** push */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new org.joml.Matrix4f(top.position), new org.joml.Matrix3f(top.normal)));
    }

    /** translate(double) */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.position.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1f);
        } else {
            float ix = 1f / x, iy = 1f / y, iz = 1f / z;
            float cbrt = (float) Math.cbrt(ix * iy * iz);
            top.normal.scale(cbrt * ix, cbrt * iy, cbrt * iz);
        }
    }

    /** multiply(quaternion) */
    public void method_22907(org.joml.Quaternionf q) {
        class_4665 top = stack.getLast();
        top.position.rotate(q);
        top.normal.rotate(q);
    }

    /** pop */
    public void method_22909() {
        // The game's MatrixStack pops without this check, so popping its last entry fails only at
        // a later peek; this stub throws at once.
        if (stack.size() <= 1) throw new IllegalStateException("MatrixStack popped more often than pushed");
        stack.removeLast();
    }

    /** peek */
    public net.minecraft.class_4587.class_4665 method_23760() {
        return stack.getLast();
    }

    /** translate(float) */
    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    /** True when every push has been popped. */
    boolean isEmpty() {
        return stack.size() == 1;
    }

    /** client/util/math/MatrixStack$Entry */
    public static final class class_4665 {
        final org.joml.Matrix4f position;
        final org.joml.Matrix3f normal;

        class_4665(org.joml.Matrix4f position, org.joml.Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** getPositionMatrix */
        public org.joml.Matrix4f method_23761() {
            return position;
        }

        /** getNormalMatrix */
        public org.joml.Matrix3f method_23762() {
            return normal;
        }
    }
}
