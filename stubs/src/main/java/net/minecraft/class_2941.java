// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/TrackedDataHandler: how values of one kind are copied between trackers.
package net.minecraft;

/** entity/data/TrackedDataHandler */
public interface class_2941<T> {
    /** Copy a value for another tracker (mutable values are duplicated). */
    default T copy(T value) { return value; }
}
