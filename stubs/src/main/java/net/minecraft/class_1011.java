// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/NativeImage: only the members the project calls.
package net.minecraft;

/** client/texture/NativeImage */
public class class_1011 {
    public void method_4305(int arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: setColor"); }
    public void method_4326(int arg0, int arg1, int arg2, int arg3, int arg4) { throw new UnsupportedOperationException("stand-in: fillRect"); }
}
