// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/model/Model: something drawn as quads into a VertexConsumer.
package net.minecraft;

/** client/model/Model */
public abstract class class_3879 {
    /** render(matrices, vertices, light, overlay, argb) */
    public abstract void method_2828(net.minecraft.class_4587 matrices, net.minecraft.class_4588 vertices, int light, int overlay, int color);
}
