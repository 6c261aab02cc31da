// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/listener/ClientPlayPacketListener: the client's handler of the server's play packets
// (only the packets the project sends itself).
package net.minecraft;

/** network/listener/ClientPlayPacketListener */
public interface class_2602 extends class_2547 {
    void onBlockUpdate(class_2626 packet);
    void onGameStateChange(class_2668 packet);
    void onChunkDeltaUpdate(class_2637 packet);
}
