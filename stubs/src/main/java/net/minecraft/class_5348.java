// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/StringVisitable: only the members the project calls.
package net.minecraft;

/** text/StringVisitable */
public interface class_5348 {
}
