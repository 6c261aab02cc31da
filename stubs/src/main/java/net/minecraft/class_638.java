// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/world/ClientWorld: only the members the project calls.
package net.minecraft;

/** client/world/ClientWorld */
public class class_638 extends net.minecraft.class_1937 {
    public void method_8435(long arg0) { throw new UnsupportedOperationException("stand-in: setTimeOfDay"); }
    public java.lang.Iterable method_18112() { throw new UnsupportedOperationException("stand-in: getEntities"); }
}
