// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/entry/LeafEntry: an entry that yields items itself.
package net.minecraft;

/** loot/entry/LeafEntry */
public abstract class class_85 extends class_79 {
    protected class_85(int weight) { super(weight); }

    /** loot/entry/LeafEntry$Builder */
    public abstract static class class_86<T extends class_86<T>> extends class_79.class_80<T> {
        int weight = 1;
    }
}
