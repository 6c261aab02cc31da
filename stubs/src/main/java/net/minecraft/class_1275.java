// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Nameable: only the members the project calls.
package net.minecraft;

/** util/Nameable */
public interface class_1275 {
    public default net.minecraft.class_2561 method_5477() { throw new UnsupportedOperationException("stand-in: getName"); }
    public default net.minecraft.class_2561 method_5797() { throw new UnsupportedOperationException("stand-in: getCustomName"); }
    public default boolean method_16914() { throw new UnsupportedOperationException("stand-in: hasCustomName"); }
}
