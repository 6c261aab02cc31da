// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/Registry: only the members the project calls.
package net.minecraft;

/** registry/Registry */
public interface class_2378 {
    public default net.minecraft.class_2960 method_10221(java.lang.Object arg0) { throw new UnsupportedOperationException("stand-in: getId"); }
    public static java.lang.Object method_10230(net.minecraft.class_2378 arg0, net.minecraft.class_2960 arg1, java.lang.Object arg2) { throw new UnsupportedOperationException("stand-in: register"); }
    public default java.util.Optional method_40264(net.minecraft.class_5321 arg0) { throw new UnsupportedOperationException("stand-in: getEntry"); }
    public default net.minecraft.class_6880.class_6883 method_40290(net.minecraft.class_5321 arg0) { throw new UnsupportedOperationException("stand-in: entryOf"); }
}
