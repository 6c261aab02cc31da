// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerMoveC2SPacket: the client's position/rotation update.
package net.minecraft;

/** network/packet/c2s/play/PlayerMoveC2SPacket */
public class class_2828 implements class_2596<class_2792> {
    private final double x, y, z;
    private final float yaw, pitch;
    private final boolean onGround, changePosition, changeLook;

    public class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean changePosition, boolean changeLook) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        this.onGround = onGround; this.changePosition = changePosition; this.changeLook = changeLook;
    }

    /** getX: the sent x, or the current one when the packet does not move */
    public double method_12269(double current) { return changePosition ? x : current; }
    /** getY */
    public double method_12268(double current) { return changePosition ? y : current; }
    /** getZ */
    public double method_12274(double current) { return changePosition ? z : current; }
    /** The sent yaw, or the current one when the packet does not turn. */
    public float yaw(float current) { return changeLook ? yaw : current; }
    /** The sent pitch, or the current one when the packet does not turn. */
    public float pitch(float current) { return changeLook ? pitch : current; }
    public boolean onGround() { return onGround; }
    public boolean changesPosition() { return changePosition; }
    public boolean changesLook() { return changeLook; }

    @Override public void method_11054(class_2792 listener) { listener.method_12063(this); }
}
