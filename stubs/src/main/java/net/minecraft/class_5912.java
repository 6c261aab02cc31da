// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/ResourceFactory: finds a resource by id.
package net.minecraft;

import java.util.Optional;

/** resource/ResourceFactory */
@FunctionalInterface
public interface class_5912 {
    /** getResource */
    Optional<class_3298> method_14486(class_2960 id);
}
