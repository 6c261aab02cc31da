// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/listener/ServerPlayPacketListener: only the members the project calls.
package net.minecraft;

/** network/listener/ServerPlayPacketListener */
public interface class_2792 extends net.minecraft.class_2547 {
    public default void method_12046(net.minecraft.class_2885 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerInteractBlock"); }
    public default void method_12052(net.minecraft.class_2879 arg0) { throw new UnsupportedOperationException("stand-in: onHandSwing"); }
    public default void method_12062(net.minecraft.class_2824 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerInteractEntity"); }
    public default void method_12063(net.minecraft.class_2828 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerMove"); }
    public default void method_12065(net.minecraft.class_2886 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerInteractItem"); }
    public default void method_12066(net.minecraft.class_2846 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerAction"); }
}
