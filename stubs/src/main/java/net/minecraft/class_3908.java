// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// screen/NamedScreenHandlerFactory: only the members the project calls.
package net.minecraft;

/** screen/NamedScreenHandlerFactory */
public interface class_3908 {
    public default net.minecraft.class_2561 method_5476() { throw new UnsupportedOperationException("stand-in: getDisplayName"); }
}
