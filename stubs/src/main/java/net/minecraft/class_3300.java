// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/ResourceManager: only the members the project calls.
package net.minecraft;

/** resource/ResourceManager */
public interface class_3300 {
    public default java.util.Map method_14488(java.lang.String arg0, java.util.function.Predicate arg1) { throw new UnsupportedOperationException("stand-in: findResources"); }
}
