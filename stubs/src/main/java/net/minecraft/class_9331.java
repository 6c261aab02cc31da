// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// component/ComponentType: only the members the project calls.
package net.minecraft;

/** component/ComponentType */
public class class_9331 {
}
