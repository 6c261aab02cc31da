// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/ResourceFactory: only the members the project calls.
package net.minecraft;

/** resource/ResourceFactory */
public interface class_5912 {
    public default java.util.Optional method_14486(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: getResource"); }
}
