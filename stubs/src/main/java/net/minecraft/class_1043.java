// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/NativeImageBackedTexture: only the members the project calls.
package net.minecraft;

/** client/texture/NativeImageBackedTexture */
public class class_1043 {
}
