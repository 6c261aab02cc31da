// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/Camera: where the view is, following the camera entity each frame.
package net.minecraft;

/** client/render/Camera */
public class class_4184 {
    private net.minecraft.class_243 pos = new net.minecraft.class_243(0, 0, 0);
    private float yaw;
    private float pitch;
    private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    boolean thirdPerson;

    class_4184() {
    }

    /** update: eye position of the entity (interpolated), pulled back 4 blocks in third person. */
    void update(net.minecraft.class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.thirdPerson = thirdPerson;
        float y = lerpAngle(tickDelta, focused.field_5982, focused.method_36454());
        float p = focused.field_6004 + tickDelta * (focused.method_36455() - focused.field_6004);
        // Here this flips first-person views too; the game flips the view only in third person.
        if (inverseView) {
            y += 180f;
            p = -p;
        }
        setRotation(y, p);
        double x = lerp(tickDelta, focused.field_6014, focused.method_23317());
        double ey = lerp(tickDelta, focused.field_6036, focused.method_23318()) + focused.method_5751();
        double z = lerp(tickDelta, focused.field_5969, focused.method_23321());
        pos = new net.minecraft.class_243(x, ey, z);
        // The game shortens this pull-back where blocks are in the way and scales it by the
        // entity's size; here it is always 4 blocks.
        if (thirdPerson) {
            org.joml.Vector3f back = new org.joml.Vector3f(0, 0, -4f).rotate(rotation);
            pos = new net.minecraft.class_243(x - back.x, ey - back.y, z - back.z);
        }
    }

    static double lerp(float delta, double from, double to) {
        return from + delta * (to - from);
    }

    static float lerpAngle(float delta, float from, float to) {
        float d = ((to - from) % 360f + 540f) % 360f - 180f;
        return from + delta * d;
    }

    private void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180f), -pitch * ((float) Math.PI / 180f), 0f);
    }

    /** getPos */
    public net.minecraft.class_243 method_19326() {
        return pos;
    }

    /** getPitch */
    public float method_19329() {
        return pitch;
    }

    /** getYaw */
    public float method_19330() {
        return yaw;
    }

    /** getRotation */
    public org.joml.Quaternionf method_23767() {
        return rotation;
    }
}
