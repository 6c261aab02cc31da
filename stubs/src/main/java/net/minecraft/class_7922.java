// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/DefaultedRegistry: a registry that answers unknown ids and values with a default.
package net.minecraft;

/** registry/DefaultedRegistry */
public interface class_7922<T> extends class_2378<T> {
    /** The id answered for unregistered values (null for a plain registry). */
    class_2960 getDefaultId();
}
