// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/RegistryKey: only the members the project calls.
package net.minecraft;

/** registry/RegistryKey */
public class class_5321 {
    public net.minecraft.class_2960 method_29177() { throw new UnsupportedOperationException("stand-in: getValue"); }
    public static net.minecraft.class_5321 method_29179(net.minecraft.class_5321 arg0, net.minecraft.class_2960 arg1) { throw new UnsupportedOperationException("stand-in: of"); }
}
