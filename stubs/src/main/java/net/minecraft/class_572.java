// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/BipedEntityModel: only the members the project calls.
package net.minecraft;

/** client/render/entity/model/BipedEntityModel */
public class class_572 extends net.minecraft.class_583 {
    public net.minecraft.class_630 field_3392; // rightLeg
    public net.minecraft.class_630 field_3394; // hat
    public net.minecraft.class_630 field_3397; // leftLeg
    public net.minecraft.class_630 field_3398; // head
    public net.minecraft.class_630 field_3401; // rightArm
    public net.minecraft.class_630 field_27433; // leftArm
    public void method_2805(boolean arg0) { throw new UnsupportedOperationException("stand-in: setVisible"); }
    /** client/render/entity/model/BipedEntityModel$ArmPose */
    public static enum class_573 {
        field_3408, field_3410;
    }
}
