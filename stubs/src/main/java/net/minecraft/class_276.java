// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gl/Framebuffer: only the members the project calls.
package net.minecraft;

/** client/gl/Framebuffer */
public class class_276 {
}
