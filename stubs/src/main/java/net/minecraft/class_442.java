// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/TitleScreen: only the members the project calls.
package net.minecraft;

/** client/gui/screen/TitleScreen */
public class class_442 extends net.minecraft.class_437 {
}
