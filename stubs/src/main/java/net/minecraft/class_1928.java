// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/GameRules: only the members the project calls.
package net.minecraft;

/** world/GameRules */
public class class_1928 {
    public static net.minecraft.class_1928.class_4313 field_19390; // DO_MOB_SPAWNING
    public static net.minecraft.class_1928.class_4313 field_19396; // ?
    public static net.minecraft.class_1928.class_4313 field_19406; // ?
    public static net.minecraft.class_1928.class_4313 field_19409; // ANNOUNCE_ADVANCEMENTS
    public boolean method_8355(net.minecraft.class_1928.class_4313 arg0) { throw new UnsupportedOperationException("stand-in: getBoolean"); }
    public net.minecraft.class_1928.class_4315 method_20746(net.minecraft.class_1928.class_4313 arg0) { throw new UnsupportedOperationException("stand-in: get"); }
    /** world/GameRules$BooleanRule */
    public static class class_4310 {
        public void method_20758(boolean arg0, net.minecraft.server.MinecraftServer arg1) { throw new UnsupportedOperationException("stand-in: set"); }
    }
    /** world/GameRules$Rule */
    public static class class_4315 {
    }
    /** world/GameRules$Key */
    public static class class_4313 {
    }
}
