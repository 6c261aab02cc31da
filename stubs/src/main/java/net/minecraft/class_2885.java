// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerInteractBlockC2SPacket: the client used a hand on a block.
package net.minecraft;

/** network/packet/c2s/play/PlayerInteractBlockC2SPacket */
public class class_2885 implements class_2596<class_2792> {
    private final class_1268 hand;
    private final class_3965 hit;

    public class_2885(class_1268 hand, class_3965 hit) { this.hand = hand; this.hit = hit; }

    public class_1268 hand() { return hand; }
    public class_3965 hit() { return hit; }

    @Override public void method_11054(class_2792 listener) { listener.method_12046(this); }
}
