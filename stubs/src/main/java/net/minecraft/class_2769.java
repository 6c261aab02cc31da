// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/Property: only the members the project calls.
package net.minecraft;

/** state/property/Property */
public class class_2769 {
}
