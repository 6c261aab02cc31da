// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/AbstractTexture: only the members the project calls.
package net.minecraft;

/** client/texture/AbstractTexture */
public class class_1044 {
}
