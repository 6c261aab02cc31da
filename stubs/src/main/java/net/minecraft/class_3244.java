// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ServerPlayNetworkHandler: only the members the project calls.
package net.minecraft;

/** server/network/ServerPlayNetworkHandler */
public class class_3244 extends net.minecraft.class_8609 implements net.minecraft.class_2792 {
    public net.minecraft.class_3222 field_14140; // player
    public void method_14360(double arg0, double arg1, double arg2, float arg3, float arg4, java.util.Set arg5) { throw new UnsupportedOperationException("stand-in: requestTeleport"); }
    public void method_14363(double arg0, double arg1, double arg2, float arg3, float arg4) { throw new UnsupportedOperationException("stand-in: requestTeleport"); }
    public void method_14372() { throw new UnsupportedOperationException("stand-in: syncWithPlayerPosition"); }
    public void method_52415() { throw new UnsupportedOperationException("stand-in: cleanUp"); }
    public void method_12063(net.minecraft.class_2828 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerMove"); }
    public void method_12066(net.minecraft.class_2846 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerAction"); }
    public void method_12046(net.minecraft.class_2885 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerInteractBlock"); }
    public void method_12065(net.minecraft.class_2886 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerInteractItem"); }
    public void method_12062(net.minecraft.class_2824 arg0) { throw new UnsupportedOperationException("stand-in: onPlayerInteractEntity"); }
    public void method_12052(net.minecraft.class_2879 arg0) { throw new UnsupportedOperationException("stand-in: onHandSwing"); }
}
