// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/LivingEntity: only the members the project calls.
package net.minecraft;

/** entity/LivingEntity */
public class class_1309 extends net.minecraft.class_1297 {
    public float field_6212; // sidewaysSpeed
    public float field_6220; // prevBodyYaw
    public int field_6235; // hurtTime
    public float field_6241; // headYaw
    public float field_6250; // forwardSpeed
    public boolean field_6252; // handSwinging
    public float field_6259; // prevHeadYaw
    public int field_6279; // handSwingTicks
    public float field_6283; // bodyYaw
    public net.minecraft.class_8080 field_42108; // limbAnimator
    public java.lang.Iterable method_5661() { throw new UnsupportedOperationException("stand-in: getArmorItems"); }
    public net.minecraft.class_1324 method_5996(net.minecraft.class_6880 arg0) { throw new UnsupportedOperationException("stand-in: getAttributeInstance"); }
    public net.minecraft.class_1799 method_5998(net.minecraft.class_1268 arg0) { throw new UnsupportedOperationException("stand-in: getStackInHand"); }
    public boolean method_6016(net.minecraft.class_6880 arg0) { throw new UnsupportedOperationException("stand-in: removeStatusEffect"); }
    public void method_6025(float arg0) { throw new UnsupportedOperationException("stand-in: heal"); }
    public java.util.Collection method_6026() { throw new UnsupportedOperationException("stand-in: getStatusEffects"); }
    public void method_6027() { throw new UnsupportedOperationException("stand-in: updatePotionVisibility"); }
    public float method_6032() { throw new UnsupportedOperationException("stand-in: getHealth"); }
    public void method_6033(float arg0) { throw new UnsupportedOperationException("stand-in: setHealth"); }
    public boolean method_6039() { throw new UnsupportedOperationException("stand-in: isBlocking"); }
    public void method_6043() { throw new UnsupportedOperationException("stand-in: jump"); }
    public net.minecraft.class_1799 method_6047() { throw new UnsupportedOperationException("stand-in: getMainHandStack"); }
    public net.minecraft.class_1309 method_6052() { throw new UnsupportedOperationException("stand-in: getAttacking"); }
    public boolean method_6057(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: canSee"); }
    public boolean method_6059(net.minecraft.class_6880 arg0) { throw new UnsupportedOperationException("stand-in: hasStatusEffect"); }
    public float method_6063() { throw new UnsupportedOperationException("stand-in: getMaxHealth"); }
    public net.minecraft.class_1309 method_6065() { throw new UnsupportedOperationException("stand-in: getAttacker"); }
    public float method_6067() { throw new UnsupportedOperationException("stand-in: getAbsorptionAmount"); }
    public net.minecraft.class_1306 method_6068() { throw new UnsupportedOperationException("stand-in: getMainArm"); }
    public void method_6078(net.minecraft.class_1282 arg0) { throw new UnsupportedOperationException("stand-in: onDeath"); }
    public net.minecraft.class_1282 method_6081() { throw new UnsupportedOperationException("stand-in: getRecentDamageSource"); }
    public int method_6083() { throw new UnsupportedOperationException("stand-in: getLastAttackTime"); }
    public void method_6087(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: pushAway"); }
    public boolean method_6092(net.minecraft.class_1293 arg0) { throw new UnsupportedOperationException("stand-in: addStatusEffect"); }
    public void method_6100(boolean arg0) { throw new UnsupportedOperationException("stand-in: setJumping"); }
    public boolean method_6101() { throw new UnsupportedOperationException("stand-in: isClimbing"); }
    public void method_6104(net.minecraft.class_1268 arg0) { throw new UnsupportedOperationException("stand-in: swingHand"); }
    public net.minecraft.class_1293 method_6112(net.minecraft.class_6880 arg0) { throw new UnsupportedOperationException("stand-in: getStatusEffect"); }
    public boolean method_6115() { throw new UnsupportedOperationException("stand-in: isUsingItem"); }
    public int method_6117() { throw new UnsupportedOperationException("stand-in: getLastAttackedTime"); }
    public void method_6122(net.minecraft.class_1268 arg0, net.minecraft.class_1799 arg1) { throw new UnsupportedOperationException("stand-in: setStackInHand"); }
    public void method_23667(net.minecraft.class_1268 arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: swingHand"); }
    public static net.minecraft.class_5132.class_5133 method_26827() { throw new UnsupportedOperationException("stand-in: createLivingAttributes"); }
    public boolean method_29504() { throw new UnsupportedOperationException("stand-in: isDead"); }
    public double method_45325(net.minecraft.class_6880 arg0) { throw new UnsupportedOperationException("stand-in: getAttributeValue"); }
    public float method_55693() { throw new UnsupportedOperationException("stand-in: getScale"); }
    public boolean method_5643(net.minecraft.class_1282 arg0, float arg1) { throw new UnsupportedOperationException("stand-in: damage"); }
}
