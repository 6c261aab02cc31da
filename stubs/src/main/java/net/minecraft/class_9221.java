// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/DataTracked: only the members the project calls.
package net.minecraft;

/** entity/data/DataTracked */
public interface class_9221 {
    public default void method_5674(net.minecraft.class_2940 arg0) { throw new UnsupportedOperationException("stand-in: onTrackedDataSet"); }
}
