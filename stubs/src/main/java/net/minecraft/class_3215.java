// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/ServerChunkManager: only the members the project calls.
package net.minecraft;

/** server/world/ServerChunkManager */
public class class_3215 {
    public void method_14096(net.minecraft.class_3222 arg0) { throw new UnsupportedOperationException("stand-in: updatePosition"); }
    public void method_17297(net.minecraft.class_3230 arg0, net.minecraft.class_1923 arg1, int arg2, java.lang.Object arg3) { throw new UnsupportedOperationException("stand-in: addTicket"); }
    public void method_17300(net.minecraft.class_3230 arg0, net.minecraft.class_1923 arg1, int arg2, java.lang.Object arg3) { throw new UnsupportedOperationException("stand-in: removeTicket"); }
}
