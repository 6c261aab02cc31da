// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/Entity: only the members the project calls.
package net.minecraft;

/** entity/Entity */
public class class_1297 implements net.minecraft.class_1275, net.minecraft.class_5568, net.minecraft.class_9015, net.minecraft.class_9221 {
    public boolean field_5960; // noClip
    public double field_5969; // prevZ
    public boolean field_5976; // horizontalCollision
    public float field_5982; // prevYaw
    public float field_6004; // prevPitch
    public int field_6008; // timeUntilRegen
    public net.minecraft.class_2945 field_6011; // dataTracker
    public int field_6012; // age
    public double field_6014; // prevX
    public float field_6017; // fallDistance
    public double field_6036; // prevY
    public boolean field_6037; // velocityModified
    public boolean field_27857; // inPowderSnow
    public boolean field_28628; // wasInPowderSnow
    public boolean method_5624() { throw new UnsupportedOperationException("stand-in: isSprinting"); }
    public void method_5636(float arg0) { throw new UnsupportedOperationException("stand-in: setBodyYaw"); }
    public boolean method_5640(double arg0) { throw new UnsupportedOperationException("stand-in: shouldRender"); }
    public boolean method_5643(net.minecraft.class_1282 arg0, float arg1) { throw new UnsupportedOperationException("stand-in: damage"); }
    public void method_5646() { throw new UnsupportedOperationException("stand-in: extinguish"); }
    public net.minecraft.class_2487 method_5647(net.minecraft.class_2487 arg0) { throw new UnsupportedOperationException("stand-in: writeNbt"); }
    public void method_5648(boolean arg0) { throw new UnsupportedOperationException("stand-in: setInvisible"); }
    public double method_5649(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: squaredDistanceTo"); }
    public void method_5650(net.minecraft.class_1297.class_5529 arg0) { throw new UnsupportedOperationException("stand-in: remove"); }
    public void method_5651(net.minecraft.class_2487 arg0) { throw new UnsupportedOperationException("stand-in: readNbt"); }
    public void method_5652(net.minecraft.class_2487 arg0) { throw new UnsupportedOperationException("stand-in: writeCustomDataToNbt"); }
    public void method_5660(boolean arg0) { throw new UnsupportedOperationException("stand-in: setSneaking"); }
    public void method_5665(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: setCustomName"); }
    public void method_5670() { throw new UnsupportedOperationException("stand-in: baseTick"); }
    public boolean method_5680(net.minecraft.class_3222 arg0) { throw new UnsupportedOperationException("stand-in: canBeSpectated"); }
    public net.minecraft.server.MinecraftServer method_5682() { throw new UnsupportedOperationException("stand-in: getServer"); }
    public java.util.List method_5685() { throw new UnsupportedOperationException("stand-in: getPassengerList"); }
    public boolean method_5687(int arg0) { throw new UnsupportedOperationException("stand-in: hasPermissionLevel"); }
    public void method_5693(net.minecraft.class_2945.class_9222 arg0) { throw new UnsupportedOperationException("stand-in: initDataTracker"); }
    public void method_5702(net.minecraft.class_2183.class_2184 arg0, net.minecraft.class_243 arg1) { throw new UnsupportedOperationException("stand-in: lookAt"); }
    public double method_5707(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: squaredDistanceTo"); }
    public boolean method_5715() { throw new UnsupportedOperationException("stand-in: isSneaking"); }
    public net.minecraft.class_243 method_5720() { throw new UnsupportedOperationException("stand-in: getRotationVector"); }
    public boolean method_5721() { throw new UnsupportedOperationException("stand-in: isTouchingWaterOrRain"); }
    public boolean method_5722(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: isTeammate"); }
    public void method_5728(boolean arg0) { throw new UnsupportedOperationException("stand-in: setSprinting"); }
    public boolean method_5732() { throw new UnsupportedOperationException("stand-in: isAttackable"); }
    public float method_5739(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: distanceTo"); }
    public boolean method_5740() { throw new UnsupportedOperationException("stand-in: hasNoGravity"); }
    public boolean method_5747(float arg0, float arg1, net.minecraft.class_1282 arg2) { throw new UnsupportedOperationException("stand-in: handleFallDamage"); }
    public int method_5748() { throw new UnsupportedOperationException("stand-in: getMaxAir"); }
    public void method_5749(net.minecraft.class_2487 arg0) { throw new UnsupportedOperationException("stand-in: readCustomDataFromNbt"); }
    public float method_5751() { throw new UnsupportedOperationException("stand-in: getStandingEyeHeight"); }
    public java.util.Set method_5752() { throw new UnsupportedOperationException("stand-in: getCommandTags"); }
    public boolean method_5765() { throw new UnsupportedOperationException("stand-in: hasVehicle"); }
    public boolean method_5767() { throw new UnsupportedOperationException("stand-in: isInvisible"); }
    public void method_5768() { throw new UnsupportedOperationException("stand-in: kill"); }
    public boolean method_5771() { throw new UnsupportedOperationException("stand-in: isInLava"); }
    public void method_5773() { throw new UnsupportedOperationException("stand-in: tick"); }
    public boolean method_5780(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: addCommandTag"); }
    public net.minecraft.class_268 method_5781() { throw new UnsupportedOperationException("stand-in: getScoreboardTeam"); }
    public void method_5783(net.minecraft.class_3414 arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: playSound"); }
    public void method_5784(net.minecraft.class_1313 arg0, net.minecraft.class_243 arg1) { throw new UnsupportedOperationException("stand-in: move"); }
    public float method_5791() { throw new UnsupportedOperationException("stand-in: getHeadYaw"); }
    public boolean method_5799() { throw new UnsupportedOperationException("stand-in: isTouchingWater"); }
    public void method_5803(boolean arg0) { throw new UnsupportedOperationException("stand-in: setSilent"); }
    public boolean method_5805() { throw new UnsupportedOperationException("stand-in: isAlive"); }
    public void method_5808(double arg0, double arg1, double arg2, float arg3, float arg4) { throw new UnsupportedOperationException("stand-in: refreshPositionAndAngles"); }
    public boolean method_5809() { throw new UnsupportedOperationException("stand-in: isOnFire"); }
    public boolean method_5810() { throw new UnsupportedOperationException("stand-in: isPushable"); }
    public void method_5814(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: setPosition"); }
    public boolean method_5816() { throw new UnsupportedOperationException("stand-in: isInsideWaterOrBubbleColumn"); }
    public net.minecraft.class_243 method_5828(float arg0) { throw new UnsupportedOperationException("stand-in: getRotationVec"); }
    public void method_5834(boolean arg0) { throw new UnsupportedOperationException("stand-in: setGlowing"); }
    public net.minecraft.class_243 method_5836(float arg0) { throw new UnsupportedOperationException("stand-in: getCameraPosVec"); }
    public void method_5847(float arg0) { throw new UnsupportedOperationException("stand-in: setHeadYaw"); }
    public boolean method_5851() { throw new UnsupportedOperationException("stand-in: isGlowing"); }
    public net.minecraft.class_1297 method_5854() { throw new UnsupportedOperationException("stand-in: getVehicle"); }
    public void method_5855(int arg0) { throw new UnsupportedOperationException("stand-in: setAir"); }
    public double method_5858(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: squaredDistanceTo"); }
    public void method_5859(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: requestTeleport"); }
    public boolean method_5863() { throw new UnsupportedOperationException("stand-in: canHit"); }
    public net.minecraft.class_1299 method_5864() { throw new UnsupportedOperationException("stand-in: getType"); }
    public void method_5872(double arg0, double arg1) { throw new UnsupportedOperationException("stand-in: changeLookDirection"); }
    public void method_5875(boolean arg0) { throw new UnsupportedOperationException("stand-in: setNoGravity"); }
    public void method_5880(boolean arg0) { throw new UnsupportedOperationException("stand-in: setCustomNameVisible"); }
    public boolean method_7325() { throw new UnsupportedOperationException("stand-in: isSpectator"); }
    public double method_7490() { throw new UnsupportedOperationException("stand-in: getGravity"); }
    public float method_17681() { throw new UnsupportedOperationException("stand-in: getWidth"); }
    public float method_17682() { throw new UnsupportedOperationException("stand-in: getHeight"); }
    public boolean method_18276() { throw new UnsupportedOperationException("stand-in: isInSneakingPose"); }
    public net.minecraft.class_243 method_18798() { throw new UnsupportedOperationException("stand-in: getVelocity"); }
    public void method_18799(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: setVelocity"); }
    public void method_18800(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: setVelocity"); }
    public net.minecraft.class_243 method_19538() { throw new UnsupportedOperationException("stand-in: getPos"); }
    public net.minecraft.class_2561 method_23315() { throw new UnsupportedOperationException("stand-in: getDefaultName"); }
    public double method_23317() { throw new UnsupportedOperationException("stand-in: getX"); }
    public double method_23318() { throw new UnsupportedOperationException("stand-in: getY"); }
    public double method_23320() { throw new UnsupportedOperationException("stand-in: getEyeY"); }
    public double method_23321() { throw new UnsupportedOperationException("stand-in: getZ"); }
    public void method_24203(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: refreshPositionAfterTeleport"); }
    public boolean method_24828() { throw new UnsupportedOperationException("stand-in: isOnGround"); }
    public void method_24830(boolean arg0) { throw new UnsupportedOperationException("stand-in: setOnGround"); }
    public void method_29495(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: refreshPositionAfterTeleport"); }
    public net.minecraft.class_243 method_30950(float arg0) { throw new UnsupportedOperationException("stand-in: getLerpedPos"); }
    public void method_31472() { throw new UnsupportedOperationException("stand-in: discard"); }
    public boolean method_31481() { throw new UnsupportedOperationException("stand-in: isRemoved"); }
    public int method_32312() { throw new UnsupportedOperationException("stand-in: getFrozenTicks"); }
    public void method_32317(int arg0) { throw new UnsupportedOperationException("stand-in: setFrozenTicks"); }
    public net.minecraft.class_243 method_33571() { throw new UnsupportedOperationException("stand-in: getEyePos"); }
    public float method_36454() { throw new UnsupportedOperationException("stand-in: getYaw"); }
    public float method_36455() { throw new UnsupportedOperationException("stand-in: getPitch"); }
    public void method_36456(float arg0) { throw new UnsupportedOperationException("stand-in: setYaw"); }
    public void method_36457(float arg0) { throw new UnsupportedOperationException("stand-in: setPitch"); }
    public net.minecraft.class_1937 method_37908() { throw new UnsupportedOperationException("stand-in: getWorld"); }
    public void method_38785() { throw new UnsupportedOperationException("stand-in: onLanding"); }
    public net.minecraft.class_8109 method_48923() { throw new UnsupportedOperationException("stand-in: getDamageSources"); }
    public net.minecraft.class_5819 method_59922() { throw new UnsupportedOperationException("stand-in: getRandom"); }
    /** entity/Entity$RemovalReason */
    public static enum class_5529 {
        ;
    }
}
