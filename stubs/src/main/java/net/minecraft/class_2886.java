// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerInteractItemC2SPacket: the client used the item in a hand.
package net.minecraft;

/** network/packet/c2s/play/PlayerInteractItemC2SPacket */
public class class_2886 implements class_2596<class_2792> {
    private final class_1268 hand;
    private final float yaw, pitch;

    public class_2886(class_1268 hand, float yaw, float pitch) { this.hand = hand; this.yaw = yaw; this.pitch = pitch; }

    public class_1268 hand() { return hand; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }

    @Override public void method_11054(class_2792 listener) { listener.method_12065(this); }
}
