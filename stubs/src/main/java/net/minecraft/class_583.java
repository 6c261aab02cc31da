// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/EntityModel: a model posed from an entity each frame.
package net.minecraft;

/** client/render/entity/model/EntityModel */
public abstract class class_583<T extends net.minecraft.class_1297> extends net.minecraft.class_3879 {
    /** setAngles(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch) */
    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch);
}
