// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/Drawable: only the members the project calls.
package net.minecraft;

/** client/gui/Drawable */
public interface class_4068 {
    public default void method_25394(net.minecraft.class_332 arg0, int arg1, int arg2, float arg3) { throw new UnsupportedOperationException("stand-in: render"); }
}
