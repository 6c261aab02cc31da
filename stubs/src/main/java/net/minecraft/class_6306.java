// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/TestServer: only the members the project calls.
package net.minecraft;

/** test/TestServer */
public class class_6306 extends net.minecraft.server.MinecraftServer {
    public net.minecraft.class_6306 method_40378(java.lang.Thread arg0, net.minecraft.class_32.class_5143 arg1, net.minecraft.class_3283 arg2, java.util.Collection arg3, net.minecraft.class_2338 arg4) { throw new UnsupportedOperationException("stand-in: create"); }
}
