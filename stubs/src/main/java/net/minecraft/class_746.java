// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/network/ClientPlayerEntity: only the members the project calls.
package net.minecraft;

/** client/network/ClientPlayerEntity */
public class class_746 extends net.minecraft.class_742 {
}
