// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// screen/PlayerScreenHandler: only the members the project calls.
package net.minecraft;

/** screen/PlayerScreenHandler */
public class class_1723 extends net.minecraft.class_1703 {
}
