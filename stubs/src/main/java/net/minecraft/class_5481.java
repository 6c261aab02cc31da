// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/OrderedText: only the members the project calls.
package net.minecraft;

/** text/OrderedText */
public interface class_5481 {
}
