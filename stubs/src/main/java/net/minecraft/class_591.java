// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/PlayerEntityModel: the biped plus the outer skin layers.
package net.minecraft;

/** client/render/entity/model/PlayerEntityModel */
public class class_591<T extends net.minecraft.class_1309> extends net.minecraft.class_572<T> {
    public final net.minecraft.class_630 field_3479; // rightPants
    public final net.minecraft.class_630 field_3482; // leftPants
    public final net.minecraft.class_630 field_3484; // leftSleeve
    public final net.minecraft.class_630 field_3486; // rightSleeve
    final net.minecraft.class_630 jacket;
    final boolean thinArms;

    public class_591(net.minecraft.class_630 root, boolean thinArms) {
        super(root);
        this.thinArms = thinArms;
        this.field_3479 = root.child("right_pants");
        this.field_3482 = root.child("left_pants");
        this.field_3484 = root.child("left_sleeve");
        this.field_3486 = root.child("right_sleeve");
        this.jacket = root.child("jacket");
    }

    @Override
    public void method_2805(boolean visible) {
        super.method_2805(visible);
        field_3479.field_3665 = visible;
        field_3482.field_3665 = visible;
        field_3484.field_3665 = visible;
        field_3486.field_3665 = visible;
        jacket.field_3665 = visible;
    }

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        super.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        copy(field_3392, field_3479);
        copy(field_3397, field_3482);
        copy(field_27433, field_3484);
        copy(field_3401, field_3486);
        copy(body, jacket);
    }

    private static void copy(net.minecraft.class_630 from, net.minecraft.class_630 to) {
        to.pitch = from.pitch;
        to.yaw = from.yaw;
        to.roll = from.roll;
        to.pivot(from.pivotX, from.pivotY, from.pivotZ);
    }

    @Override
    java.util.List<net.minecraft.class_630> parts() {
        java.util.List<net.minecraft.class_630> all = new java.util.ArrayList<>(super.parts());
        all.addAll(java.util.List.of(field_3479, field_3482, field_3484, field_3486, jacket));
        return all;
    }
}
