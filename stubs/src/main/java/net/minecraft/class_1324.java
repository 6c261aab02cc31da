// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttributeInstance: only the members the project calls.
package net.minecraft;

/** entity/attribute/EntityAttributeInstance */
public class class_1324 {
    public void method_6192(double arg0) { throw new UnsupportedOperationException("stand-in: setBaseValue"); }
    public double method_6194() { throw new UnsupportedOperationException("stand-in: getValue"); }
    public java.util.Set method_6195() { throw new UnsupportedOperationException("stand-in: getModifiers"); }
    public net.minecraft.class_1322 method_6199(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: getModifier"); }
    public boolean method_6200(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: removeModifier"); }
    public double method_6201() { throw new UnsupportedOperationException("stand-in: getBaseValue"); }
    public void method_26835(net.minecraft.class_1322 arg0) { throw new UnsupportedOperationException("stand-in: addTemporaryModifier"); }
}
