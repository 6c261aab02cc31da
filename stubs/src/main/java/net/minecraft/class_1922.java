// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/BlockView: reads blocks and fluids; raycasts against their shapes.
package net.minecraft;

/** world/BlockView */
public interface class_1922 extends class_5539 {
    class_3610 method_8316(class_2338 pos);
    class_2680 method_8320(class_2338 pos);

    /** raycast: the first block (or fluid) shape the segment of the context enters; a miss at the end otherwise. */
    default class_3965 method_17742(class_3959 context) { return context.cast(this); }
}
