// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/Frustum: only the members the project calls.
package net.minecraft;

/** client/render/Frustum */
public class class_4604 {
}
