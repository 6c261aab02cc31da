// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/DefaultedRegistry: only the members the project calls.
package net.minecraft;

/** registry/DefaultedRegistry */
public class class_7922 {
}
