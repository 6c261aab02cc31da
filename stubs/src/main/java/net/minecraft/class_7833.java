// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/RotationAxis: makes quaternions turning about an axis.
package net.minecraft;

import org.joml.Quaternionf;

/** util/math/RotationAxis */
@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad); // POSITIVE_X
    class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad); // POSITIVE_Y
    class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad); // POSITIVE_Z

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
