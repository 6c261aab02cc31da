// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/TrackedData: only the members the project calls.
package net.minecraft;

/** entity/data/TrackedData */
public class class_2940 {
}
