// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerActionC2SPacket: digging, dropping, releasing a used item, swapping hands.
package net.minecraft;

/** network/packet/c2s/play/PlayerActionC2SPacket */
public class class_2846 implements class_2596<class_2792> {
    /** What the player did. */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND }

    private final Action action;
    private final class_2338 pos;
    private final class_2350 direction;

    public class_2846(Action action, class_2338 pos, class_2350 direction) { this.action = action; this.pos = pos; this.direction = direction; }

    public Action action() { return action; }
    public class_2338 pos() { return pos; }
    public class_2350 direction() { return direction; }

    @Override public void method_11054(class_2792 listener) { listener.method_12066(this); }
}
