// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/DisconnectionInfo: why a connection closed.
package net.minecraft;

/** network/DisconnectionInfo */
public record class_9812(class_2561 reason) {
}
