// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// server/command/ServerCommandSource: only the members the project calls.
package net.minecraft;

/** server/command/ServerCommandSource */
public class class_2168 {
    public net.minecraft.class_3222 method_9207() { throw new UnsupportedOperationException("stand-in: getPlayerOrThrow"); }
    public net.minecraft.class_241 method_9210() { throw new UnsupportedOperationException("stand-in: getRotation"); }
    public net.minecraft.server.MinecraftServer method_9211() { throw new UnsupportedOperationException("stand-in: getServer"); }
    public void method_9213(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: sendError"); }
    public net.minecraft.class_243 method_9222() { throw new UnsupportedOperationException("stand-in: getPosition"); }
    public net.minecraft.class_3218 method_9225() { throw new UnsupportedOperationException("stand-in: getWorld"); }
    public void method_9226(java.util.function.Supplier arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: sendFeedback"); }
}
