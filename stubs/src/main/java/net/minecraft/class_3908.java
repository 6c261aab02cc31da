// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// screen/NamedScreenHandlerFactory: opens a screen that has a title.
package net.minecraft;

/** screen/NamedScreenHandlerFactory */
public interface class_3908 {
    /** getDisplayName: the screen's title. */
    class_2561 method_5476();
}
