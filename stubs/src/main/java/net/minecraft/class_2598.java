// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/NetworkSide: the direction a connection receives in.
package net.minecraft;

/** network/NetworkSide */
public enum class_2598 {
    field_11941, // SERVERBOUND: the server's end, receiving from a client
    field_11942; // CLIENTBOUND: the client's end, receiving from the server
}
