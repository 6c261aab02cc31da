// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/VertexConsumerProvider: only the members the project calls.
package net.minecraft;

/** client/render/VertexConsumerProvider */
public interface class_4597 {
    /** client/render/VertexConsumerProvider$Immediate */
    public static class class_4598 {
    }
}
