// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/VertexConsumer: receives vertices; the stand-in's consumers record them.
package net.minecraft;

/** client/render/VertexConsumer */
public interface class_4588 {
    /** vertex(x, y, z): starts a vertex at an already transformed position. */
    net.minecraft.class_4588 method_22912(float x, float y, float z);

    /** color(argb) */
    net.minecraft.class_4588 method_39415(int argb);

    /** texture(u, v) */
    net.minecraft.class_4588 method_22913(float u, float v);

    /** overlay(packed uv) */
    net.minecraft.class_4588 method_22922(int overlay);

    /** light(packed uv) */
    net.minecraft.class_4588 method_60803(int light);

    /** normal(x, y, z) */
    net.minecraft.class_4588 method_22914(float x, float y, float z);

    /** vertex(matrix, x, y, z): transforms the position by the matrix first. */
    public default net.minecraft.class_4588 method_22918(org.joml.Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector3f v = matrix.transformPosition(x, y, z, new org.joml.Vector3f());
        return method_22912(v.x, v.y, v.z);
    }

    /** vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz): a whole vertex at once. */
    public default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        method_22912(x, y, z);
        method_39415(color);
        method_22913(u, v);
        method_22922(overlay);
        method_60803(light);
        method_22914(nx, ny, nz);
    }
}
