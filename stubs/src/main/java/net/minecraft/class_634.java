// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: loader (type named by Fabric API's ClientPlayConnectionEvents).
// client/network/ClientPlayNetworkHandler: no members are called by the project.
package net.minecraft;

/** client/network/ClientPlayNetworkHandler */
public class class_634 {
}
