// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/HandSwingC2SPacket: the client swung a hand.
package net.minecraft;

/** network/packet/c2s/play/HandSwingC2SPacket */
public class class_2879 implements class_2596<class_2792> {
    private final class_1268 hand;

    public class_2879(class_1268 hand) { this.hand = hand; }

    public class_1268 hand() { return hand; }

    @Override public void method_11054(class_2792 listener) { listener.method_12052(this); }
}
