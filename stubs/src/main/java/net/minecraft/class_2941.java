// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/TrackedDataHandler: only the members the project calls.
package net.minecraft;

/** entity/data/TrackedDataHandler */
public interface class_2941 {
}
