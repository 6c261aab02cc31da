// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/LivingEntityRenderer: only the members the project calls.
package net.minecraft;

/** client/render/entity/LivingEntityRenderer */
public class class_922 extends net.minecraft.class_897 implements net.minecraft.class_3883 {
    public net.minecraft.class_583 field_4737; // model
    public boolean method_4046(net.minecraft.class_3887 arg0) { throw new UnsupportedOperationException("stand-in: addFeature"); }
    public void method_4054(net.minecraft.class_1309 arg0, float arg1, float arg2, net.minecraft.class_4587 arg3, net.minecraft.class_4597 arg4, int arg5) { throw new UnsupportedOperationException("stand-in: ?"); }
    public boolean method_4055(net.minecraft.class_1309 arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
}
