package com.beltania.client.geo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws a {@link GeoModel} into a vertex consumer.
 *
 * <p>The tree is walked once; every bone pushes its pivot/rotation onto the matrix stack,
 * draws its cubes, then descends into its children before popping. That ordering (parent
 * transform applied first) is what lets a swung arm carry its hand with it.
 */
@Environment(EnvType.CLIENT)
public final class GeoRenderer {
    private GeoRenderer() {}

    /** Render every root of the model. */
    public static void render(GeoModel model, class_4587 pose, class_4588 v,
                              int light, int overlay, int argb) {
        for (GeoModel.Bone bone : model.roots) {
            renderBone(bone, pose, v, light, overlay, argb);
        }
    }

    private static void renderBone(GeoModel.Bone bone, class_4587 pose, class_4588 v,
                                   int light, int overlay, int argb) {
        pose.method_22903();
        // the bone's animation offset, then rotation and scale about its pivot
        pose.method_46416(-bone.posX / 16f, bone.posY / 16f, bone.posZ / 16f);
        pose.method_46416(bone.pivotX / 16f, bone.pivotY / 16f, bone.pivotZ / 16f);
        // Rotations apply Z, then Y, then X, about the pivot, with animation added to the base
        // pose.
        float rz = bone.baseRotZ + bone.rotZ, ry = bone.baseRotY + bone.rotY, rx = bone.baseRotX + bone.rotX;
        if (rz != 0) pose.method_22907(new Quaternionf().rotationZ(rz));
        if (ry != 0) pose.method_22907(new Quaternionf().rotationY(ry));
        if (rx != 0) pose.method_22907(new Quaternionf().rotationX(rx));
        if (bone.scale != 1) pose.method_22905(bone.scale, bone.scale, bone.scale);
        pose.method_46416(-bone.pivotX / 16f, -bone.pivotY / 16f, -bone.pivotZ / 16f);

        // A hidden bone also skips its children, but its push and pop still pair up.
        if (!bone.hidden) {
            if (!bone.cubesHidden) for (GeoModel.Cube cube : bone.cubes) renderCube(cube, pose, v, light, overlay, argb);
            for (GeoModel.Bone child : bone.children) renderBone(child, pose, v, light, overlay, argb);
        }
        pose.method_22909();
    }

    private static void renderCube(GeoModel.Cube cube, class_4587 pose, class_4588 v,
                                   int light, int overlay, int argb) {
        pose.method_22903();
        pose.method_46416(cube.pivotX / 16f, cube.pivotY / 16f, cube.pivotZ / 16f);
        if (cube.rotZ != 0) pose.method_22907(new Quaternionf().rotationZ(cube.rotZ));
        if (cube.rotY != 0) pose.method_22907(new Quaternionf().rotationY(cube.rotY));
        if (cube.rotX != 0) pose.method_22907(new Quaternionf().rotationX(cube.rotX));
        pose.method_46416(-cube.pivotX / 16f, -cube.pivotY / 16f, -cube.pivotZ / 16f);

        Matrix4f mat = pose.method_23760().method_23761();
        Matrix3f normalMat = pose.method_23760().method_23762();
        for (GeoModel.Quad q : cube.quads) {
            // Normals go through the normal matrix, so lighting follows the bone and cube
            // rotations.
            Vector3f n = normalMat.transform(new Vector3f(q.normal()));
            for (int i = 0; i < 4; i++) {
                Vector3f p = q.pos()[i];
                // Model positions are in pixels; dividing by 16 turns them into block units before
                // the pose matrix.
                Vector4f tp = mat.transform(new Vector4f(p.x / 16f, p.y / 16f, p.z / 16f, 1f));
                v.method_23919(tp.x(), tp.y(), tp.z(), argb, q.u()[i], q.v()[i], overlay, light, n.x(), n.y(), n.z());
            }
        }
        pose.method_22909();
    }
}
