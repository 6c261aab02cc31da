// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/Camera: only the members the project calls.
package net.minecraft;

/** client/render/Camera */
public class class_4184 {
    public net.minecraft.class_243 method_19326() { throw new UnsupportedOperationException("stand-in: getPos"); }
    public float method_19329() { throw new UnsupportedOperationException("stand-in: getPitch"); }
    public float method_19330() { throw new UnsupportedOperationException("stand-in: getYaw"); }
    public org.joml.Quaternionf method_23767() { throw new UnsupportedOperationException("stand-in: getRotation"); }
}
