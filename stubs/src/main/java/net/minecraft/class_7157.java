// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// command/CommandRegistryAccess: the registries commands may read while they are registered.
package net.minecraft;

/** command/CommandRegistryAccess */
public interface class_7157 extends class_7225.class_7874 {
    /** The registry manager behind this access. */
    class_5455 registryManager();

    /** An access over the given registry manager. */
    static class_7157 of(class_5455 manager) { return () -> manager; }
}
