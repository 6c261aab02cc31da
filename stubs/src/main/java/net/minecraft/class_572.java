// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/BipedEntityModel: head, hat, body, two arms and two legs.
package net.minecraft;

/** client/render/entity/model/BipedEntityModel */
public class class_572<T extends net.minecraft.class_1309> extends net.minecraft.class_583<T> {
    public final net.minecraft.class_630 field_3398; // head
    public final net.minecraft.class_630 field_3394; // hat
    final net.minecraft.class_630 body;
    public final net.minecraft.class_630 field_3401; // rightArm
    public final net.minecraft.class_630 field_27433; // leftArm
    public final net.minecraft.class_630 field_3392; // rightLeg
    public final net.minecraft.class_630 field_3397; // leftLeg
    class_573 rightArmPose = class_573.field_3409;
    class_573 leftArmPose = class_573.field_3409;

    class_572(net.minecraft.class_630 root) {
        this.field_3398 = root.child("head");
        this.field_3394 = root.child("hat");
        this.body = root.child("body");
        this.field_3401 = root.child("right_arm");
        this.field_27433 = root.child("left_arm");
        this.field_3392 = root.child("right_leg");
        this.field_3397 = root.child("left_leg");
    }

    /** setVisible */
    public void method_2805(boolean visible) {
        field_3398.field_3665 = visible;
        field_3394.field_3665 = visible;
        body.field_3665 = visible;
        field_3401.field_3665 = visible;
        field_27433.field_3665 = visible;
        field_3392.field_3665 = visible;
        field_3397.field_3665 = visible;
    }

    /**
     * The stub sets only head turn, a plain limb swing and two arm poses. The game's biped model
     * also poses sneaking, riding, swimming and attack swings.
     */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        field_3398.yaw = headYaw * ((float) Math.PI / 180f);
        field_3398.pitch = headPitch * ((float) Math.PI / 180f);
        field_3394.yaw = field_3398.yaw;
        field_3394.pitch = field_3398.pitch;
        float swing = (float) Math.cos(limbAngle * 0.6662f) * limbDistance;
        field_3401.pitch = swing;
        field_27433.pitch = -swing;
        field_3392.pitch = -swing * 1.4f;
        field_3397.pitch = swing * 1.4f;
        field_3401.yaw = 0;
        field_27433.yaw = 0;
        pose(field_3401, rightArmPose, -1);
        pose(field_27433, leftArmPose, 1);
    }

    private void pose(net.minecraft.class_630 arm, class_573 pose, int side) {
        if (pose == class_573.field_3410) {
            arm.pitch = arm.pitch * 0.5f - (float) Math.PI / 10f;
        } else if (pose == class_573.field_3408) {
            arm.pitch = -(float) Math.PI / 2f + field_3398.pitch;
            arm.yaw = field_3398.yaw + side * 0.3f;
        }
    }

    @Override
    public void method_2828(net.minecraft.class_4587 matrices, net.minecraft.class_4588 vertices, int light, int overlay, int color) {
        for (net.minecraft.class_630 part : parts()) part.render(matrices, vertices, light, overlay, color);
    }

    java.util.List<net.minecraft.class_630> parts() {
        return java.util.List.of(field_3398, field_3394, body, field_3401, field_27433, field_3392, field_3397);
    }

    /** client/render/entity/model/BipedEntityModel$ArmPose */
    public enum class_573 {
        /**
         * The stub has only three of the game's arm poses. The game also has poses such as bow,
         * spear, block and spyglass.
         */
        field_3409, // EMPTY
        field_3410, // ITEM
        field_3408 // CROSSBOW_HOLD (aiming)
    }
}
