// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/DynamicRegistryManager: only the members the project calls.
package net.minecraft;

/** registry/DynamicRegistryManager */
public interface class_5455 extends net.minecraft.class_7225.class_7874 {
    public default net.minecraft.class_2378 method_30530(net.minecraft.class_5321 arg0) { throw new UnsupportedOperationException("stand-in: get"); }
    public default java.util.Optional method_33310(net.minecraft.class_5321 arg0) { throw new UnsupportedOperationException("stand-in: getOptional"); }
}
