// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/RegistryWrapper: read access to registries (only named in signatures here).
package net.minecraft;

/** registry/RegistryWrapper */
public interface class_7225<T> {
    /** registry/RegistryWrapper$WrapperLookup */
    interface class_7874 {
    }
}
