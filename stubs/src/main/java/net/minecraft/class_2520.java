// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtElement: only the members the project calls.
package net.minecraft;

/** nbt/NbtElement */
public class class_2520 {
}
