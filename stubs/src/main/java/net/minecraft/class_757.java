// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/GameRenderer: only the members the project calls.
package net.minecraft;

/** client/render/GameRenderer */
public class class_757 {
    public net.minecraft.class_279 field_4024; // postProcessor
    public void method_3168(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: loadPostProcessor"); }
    public void method_3207() { throw new UnsupportedOperationException("stand-in: disablePostProcessor"); }
    public net.minecraft.class_4184 method_19418() { throw new UnsupportedOperationException("stand-in: getCamera"); }
}
