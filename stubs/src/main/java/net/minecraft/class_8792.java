// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ConnectedClientData: only the members the project calls.
package net.minecraft;

/** server/network/ConnectedClientData */
public class class_8792 {
}
