// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/entry/ItemEntry: yields one stack of an item.
package net.minecraft;

import java.util.List;

/** loot/entry/ItemEntry */
public class class_77 extends class_85 {
    private final class_1792 item;

    private class_77(class_1792 item, int weight) { super(weight); this.item = item; }

    /**
     * Always one plain stack; loot functions are never applied here.
     */
    @Override
    void generate(class_5819 random, List<class_1799> out) { out.add(new class_1799(item)); }

    public static class_85.class_86<?> method_411(class_1935 item) {
        class_1792 it = class_1799.asItem(item);
        return new Builder(it);
    }

    private static final class Builder extends class_85.class_86<Builder> {
        private final class_1792 item;
        Builder(class_1792 item) { this.item = item; }
        @Override class_79 build() { return new class_77(item, weight); }
    }
}
