// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/PlayerEntityRenderer: only the members the project calls.
package net.minecraft;

/** client/render/entity/PlayerEntityRenderer */
public class class_1007 extends net.minecraft.class_922 {
    public net.minecraft.class_572.class_573 method_4210(net.minecraft.class_742 arg0, net.minecraft.class_1268 arg1) { throw new UnsupportedOperationException("stand-in: getArmPose"); }
    public void method_4213(net.minecraft.class_742 arg0, net.minecraft.class_2561 arg1, net.minecraft.class_4587 arg2, net.minecraft.class_4597 arg3, int arg4, float arg5) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2960 method_4216(net.minecraft.class_742 arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public void method_4218(net.minecraft.class_742 arg0) { throw new UnsupportedOperationException("stand-in: setModelPose"); }
}
