// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/RegistryWrapper: only the members the project calls.
package net.minecraft;

/** registry/RegistryWrapper */
public interface class_7225 {
    /** registry/RegistryWrapper$WrapperLookup */
    public static interface class_7874 {
    }
}
