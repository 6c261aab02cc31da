// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/feature/FeatureRenderer: an extra layer drawn after a living entity's model.
package net.minecraft;

/** client/render/entity/feature/FeatureRenderer */
public abstract class class_3887<T extends net.minecraft.class_1297, M extends net.minecraft.class_583<T>> {
    private final net.minecraft.class_3883<T, M> context;

    public class_3887(net.minecraft.class_3883<T, M> context) {
        this.context = context;
    }

    /** render(matrices, consumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch) */
    public abstract void method_4199(net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light, T entity,
                                     float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch);

    /** getContextModel */
    public M method_17165() {
        return context.method_4038();
    }
}
