// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/DisconnectionInfo: only the members the project calls.
package net.minecraft;

/** network/DisconnectionInfo */
public class class_9812 {
}
