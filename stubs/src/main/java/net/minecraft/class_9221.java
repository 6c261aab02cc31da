// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/DataTracked: what a DataTracker reports its changes to.
package net.minecraft;

/** entity/data/DataTracked */
public interface class_9221 {
    void method_5674(class_2940<?> data);
}
