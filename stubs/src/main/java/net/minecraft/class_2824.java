// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerInteractEntityC2SPacket: the client attacked or used a hand on an entity.
package net.minecraft;

/** network/packet/c2s/play/PlayerInteractEntityC2SPacket */
public class class_2824 implements class_2596<class_2792> {
    private final int entityId;
    private final boolean attack;
    private final class_1268 hand;
    private final boolean sneaking;

    /** attack = true for a hit (hand is then the main hand), false for a use. */
    public class_2824(int entityId, boolean attack, class_1268 hand, boolean sneaking) {
        this.entityId = entityId; this.attack = attack; this.hand = hand; this.sneaking = sneaking;
    }

    public int entityId() { return entityId; }
    public boolean isAttack() { return attack; }
    public class_1268 hand() { return hand; }
    public boolean sneaking() { return sneaking; }

    @Override public void method_11054(class_2792 listener) { listener.method_12062(this); }
}
