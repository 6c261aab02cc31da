// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/ChatScreen: only the members the project calls.
package net.minecraft;

/** client/gui/screen/ChatScreen */
public class class_408 extends net.minecraft.class_437 {
}
