// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/LivingEntityRenderer: poses the model, draws it, then each feature layer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** client/render/entity/LivingEntityRenderer */
public abstract class class_922<T extends net.minecraft.class_1309, M extends net.minecraft.class_583<T>>
        extends net.minecraft.class_897<T> implements net.minecraft.class_3883<T, M> {
    protected M field_4737; // model
    protected final List<net.minecraft.class_3887<T, M>> features = new ArrayList<>();

    public class_922(net.minecraft.class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    /** addFeature */
    protected final boolean method_4046(net.minecraft.class_3887<T, M> feature) {
        return features.add(feature);
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    /** render (living): body rotation, model pose, model quads, then every feature's render. */
    public void method_4054(T entity, float yaw, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        matrices.method_22903();
        // Body and head yaw are used as they are, while the game interpolates them by tickDelta
        // between the previous and current tick.
        float bodyYaw = entity.field_6283;
        float headYaw = entity.field_6241;
        float relHead = headYaw - bodyYaw;
        float pitch = entity.field_6004 + tickDelta * (entity.method_36455() - entity.field_6004);
        float age = entity.field_6012 + tickDelta;
        matrices.method_22907(new org.joml.Quaternionf().rotationY((float) Math.toRadians(180f - bodyYaw)));
        matrices.method_22905(-1f, -1f, 1f);
        matrices.method_46416(0f, -1.501f, 0f);
        // Limb swing comes from x plus z position and from horizontal speed times 4, capped at 1
        // (velocity 0.1, 0 gives 0.4), where the game reads both from the entity's limb animator.
        float limbPos = (float) (entity.method_23317() + entity.method_23321()) * 2f;
        net.minecraft.class_243 v = entity.method_18798();
        float limbSpeed = (float) Math.min(1.0, Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350) * 4.0);
        field_4737.method_2819(entity, limbPos, limbSpeed, age, relHead, pitch);
        boolean visible = !entity.method_5767();
        net.minecraft.class_2960 texture = method_3931(entity);
        if (visible) {
            net.minecraft.class_4588 buffer = consumers.getBuffer(net.minecraft.class_1921.method_23578(texture));
            // The overlay is always the plain one, so hurt entities are not tinted red as in the
            // game.
            field_4737.method_2828(matrices, buffer, light, net.minecraft.class_4608.field_21444, 0xFFFFFFFF);
        }
        if (!entity.method_7325()) {
            for (net.minecraft.class_3887<T, M> feature : features) {
                feature.method_4199(matrices, consumers, light, entity, limbPos, limbSpeed, tickDelta, age, relHead, pitch);
            }
        }
        matrices.method_22909();
        if (method_4055(entity)) {
            renderLabel(entity, net.minecraft.class_2561.method_43470(((net.minecraft.class_1657) entity).method_7334().getName()), matrices, consumers, light);
        }
        super.method_3936(entity, yaw, tickDelta, matrices, consumers, light);
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        method_4054(entity, yaw, tickDelta, matrices, consumers, light);
    }

    /** hasLabel: other visible players show their name. */
    protected boolean method_4055(T entity) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (entity == mc.method_1560() || entity.method_5767()) return false;
        return entity instanceof net.minecraft.class_1657;
    }
}
