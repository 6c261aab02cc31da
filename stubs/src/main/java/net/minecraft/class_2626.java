// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/s2c/play/BlockUpdateS2CPacket: tells a client the state of one block.
package net.minecraft;

/** network/packet/s2c/play/BlockUpdateS2CPacket */
public class class_2626 implements class_2596<class_2602> {
    private final class_2338 pos;
    private final class_2680 state;

    public class_2626(class_2338 pos, class_2680 state) { this.pos = pos.method_10062(); this.state = state; }
    /** The block as it is in the world now. */
    public class_2626(class_1922 world, class_2338 pos) { this(pos, world.method_8320(pos)); }

    public class_2338 pos() { return pos; }
    public class_2680 state() { return state; }

    @Override public void method_11054(class_2602 listener) { listener.onBlockUpdate(this); }
}
