// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// component/ComponentHolder: something carrying data components (an item stack).
package net.minecraft;

/** component/ComponentHolder */
public interface class_9322 {
    /** contains: whether a component of the type is present. */
    boolean method_57826(class_9331<?> type);
}
