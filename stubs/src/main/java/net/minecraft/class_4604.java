// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/Frustum: the camera's view volume, tested by box.
package net.minecraft;

/** client/render/Frustum */
public class class_4604 {
    private final org.joml.FrustumIntersection intersection;
    private final double x, y, z;

    class_4604(org.joml.Matrix4f positionMatrix, org.joml.Matrix4f projection, double x, double y, double z) {
        this.intersection = new org.joml.FrustumIntersection(new org.joml.Matrix4f(projection).mul(positionMatrix));
        this.x = x;
        this.y = y;
        this.z = z;
    }

    boolean isVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersection.testAab((float) (minX - x), (float) (minY - y), (float) (minZ - z),
            (float) (maxX - x), (float) (maxY - y), (float) (maxZ - z));
    }
}
