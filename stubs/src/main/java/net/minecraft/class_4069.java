// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/ParentElement: only the members the project calls.
package net.minecraft;

/** client/gui/ParentElement */
public interface class_4069 extends net.minecraft.class_364 {
    public default void method_25395(net.minecraft.class_364 arg0) { throw new UnsupportedOperationException("stand-in: setFocused"); }
}
