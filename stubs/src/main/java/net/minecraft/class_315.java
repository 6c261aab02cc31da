// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/GameOptions: only the members the project calls.
package net.minecraft;

/** client/option/GameOptions */
public class class_315 {
    public boolean field_1837; // pauseOnLostFocus
    public boolean field_1842; // hudHidden
    public net.minecraft.class_304 field_1886; // attackKey
    public boolean field_41785; // onboardAccessibility
    public void method_1640() { throw new UnsupportedOperationException("stand-in: write"); }
    public void method_31043(net.minecraft.class_5498 arg0) { throw new UnsupportedOperationException("stand-in: setPerspective"); }
    public net.minecraft.class_5498 method_31044() { throw new UnsupportedOperationException("stand-in: getPerspective"); }
    public net.minecraft.class_7172 method_41808() { throw new UnsupportedOperationException("stand-in: getFov"); }
}
