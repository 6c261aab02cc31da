// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/integrated/IntegratedServerLoader: only the members the project calls.
package net.minecraft;

/** server/integrated/IntegratedServerLoader */
public class class_7196 {
    public void method_41895(java.lang.String arg0, net.minecraft.class_1940 arg1, net.minecraft.class_5285 arg2, java.util.function.Function arg3, net.minecraft.class_437 arg4) { throw new UnsupportedOperationException("stand-in: createAndStart"); }
}
