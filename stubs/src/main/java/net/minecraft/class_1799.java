// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/ItemStack: a count of an item, with the item's data components.
package net.minecraft;

/** item/ItemStack */
public final class class_1799 implements class_9322 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0); // EMPTY

    private final class_1792 item;
    private int count;

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = asItem(item);
        this.count = count;
    }

    static class_1792 asItem(class_1935 c) {
        if (c == null) return null;
        if (c instanceof class_1792 i) return i;
        // Any other ItemConvertible, such as a block, gives null and so an empty stack. The game
        // converts it through asItem().
        return null;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.AIR : item; }

    public void method_7934(int amount) { if (this != field_8037) count = Math.max(0, count - amount); }

    public int method_7947() { return method_7960() ? 0 : count; }

    public boolean method_7960() { return this == field_8037 || item == null || item == class_1802.AIR || count <= 0; }

    /** isIn: the stack's item is in an item tag. */
    public boolean method_31573(class_6862<class_1792> tag) { return !method_7960() && tag.contains(item); }

    /** contains: whether the stack carries a data component (those of its item). */
    @Override
    public boolean method_57826(class_9331 type) { return !method_7960() && item.components.contains(type); }

    class_1799 copyStack() { return method_7960() ? field_8037 : new class_1799(item, count); }

    int maxCount() { return method_7960() ? 64 : item.maxCount; }

    void setCount(int c) { if (this != field_8037) count = c; }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
