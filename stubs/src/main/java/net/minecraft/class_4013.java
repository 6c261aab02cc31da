// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/SynchronousResourceReloader: reloads its data from a resource manager.
package net.minecraft;

/** resource/SynchronousResourceReloader */
public interface class_4013 {
    /** reload */
    void method_14491(class_3300 manager);
}
