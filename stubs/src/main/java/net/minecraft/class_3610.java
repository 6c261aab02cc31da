// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// fluid/FluidState: the state of a fluid in a block.
package net.minecraft;

/** fluid/FluidState */
public class class_3610 extends class_2688<class_3611, class_3610> {
    class_3610(class_3611 fluid, java.util.Map<class_2769<?>, Comparable<?>> values, class_2689<class_3611, ?> manager) {
        super(fluid, values, manager);
    }

    class_3611 fluid() { return owner; }

    /** getHeight: a source fluid fills 8/9 of its block; empty fluid has no height. */
    public float method_15763(class_1922 world, class_2338 pos) { return owner.empty ? 0.0F : 8.0F / 9.0F; }

    public boolean method_15767(class_6862<class_3611> tag) { return class_3612.isIn(tag, owner); }

    public boolean method_15769() { return owner.empty; }
}
