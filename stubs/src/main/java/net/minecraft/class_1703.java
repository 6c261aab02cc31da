// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// screen/ScreenHandler: only the members the project calls.
package net.minecraft;

/** screen/ScreenHandler */
public class class_1703 {
}
