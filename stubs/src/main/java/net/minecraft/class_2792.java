// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/listener/ServerPlayPacketListener: the server's handler of play packets from a client.
package net.minecraft;

/** network/listener/ServerPlayPacketListener */
public interface class_2792 extends class_2547 {
    void method_12046(class_2885 packet); // onPlayerInteractBlock
    void method_12052(class_2879 packet); // onHandSwing
    void method_12062(class_2824 packet); // onPlayerInteractEntity
    void method_12063(class_2828 packet); // onPlayerMove
    void method_12065(class_2886 packet); // onPlayerInteractItem
    void method_12066(class_2846 packet); // onPlayerAction
}
