// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/damage/DamageSource: only the members the project calls.
package net.minecraft;

/** entity/damage/DamageSource */
public class class_1282 {
    public java.lang.String method_5525() { throw new UnsupportedOperationException("stand-in: getName"); }
    public net.minecraft.class_1297 method_5526() { throw new UnsupportedOperationException("stand-in: getSource"); }
    public net.minecraft.class_1297 method_5529() { throw new UnsupportedOperationException("stand-in: getAttacker"); }
    public boolean method_48789(net.minecraft.class_6862 arg0) { throw new UnsupportedOperationException("stand-in: isIn"); }
    public boolean method_49708(net.minecraft.class_5321 arg0) { throw new UnsupportedOperationException("stand-in: isOf"); }
}
