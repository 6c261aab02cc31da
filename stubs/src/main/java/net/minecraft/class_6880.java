// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/entry/RegistryEntry: only the members the project calls.
package net.minecraft;

/** registry/entry/RegistryEntry */
public interface class_6880 {
    public default java.lang.Object comp_349() { throw new UnsupportedOperationException("stand-in: value"); }
    /** registry/entry/RegistryEntry$Reference */
    public static class class_6883 {
    }
}
