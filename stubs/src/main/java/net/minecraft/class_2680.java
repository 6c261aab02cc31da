// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/BlockState: one state of a block.
package net.minecraft;

/** block/BlockState */
public class class_2680 extends class_4970.class_4971 {
    class_2680(class_2248 block, java.util.Map<class_2769<?>, Comparable<?>> values, class_2689<class_2248, ?> manager) {
        super(block, values, manager);
    }
}
