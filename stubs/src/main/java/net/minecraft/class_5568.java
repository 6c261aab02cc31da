// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/entity/EntityLike: only the members the project calls.
package net.minecraft;

/** world/entity/EntityLike */
public interface class_5568 {
    public default int method_5628() { throw new UnsupportedOperationException("stand-in: getId"); }
    public default java.util.UUID method_5667() { throw new UnsupportedOperationException("stand-in: getUuid"); }
    public default net.minecraft.class_2338 method_24515() { throw new UnsupportedOperationException("stand-in: getBlockPos"); }
    public default boolean method_31746() { throw new UnsupportedOperationException("stand-in: shouldSave"); }
}
