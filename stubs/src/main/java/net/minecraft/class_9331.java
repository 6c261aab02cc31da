// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// component/ComponentType: the key of one kind of data component on an item stack.
package net.minecraft;

/** component/ComponentType */
public final class class_9331<T> {
    private final String name;

    class_9331(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
