// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/EntityView: only the members the project calls.
package net.minecraft;

/** world/EntityView */
public interface class_1924 {
    public default java.util.List method_8333(net.minecraft.class_1297 arg0, net.minecraft.class_238 arg1, java.util.function.Predicate arg2) { throw new UnsupportedOperationException("stand-in: getOtherEntities"); }
    public default java.util.List method_8335(net.minecraft.class_1297 arg0, net.minecraft.class_238 arg1) { throw new UnsupportedOperationException("stand-in: getOtherEntities"); }
    public default java.util.List method_8390(java.lang.Class arg0, net.minecraft.class_238 arg1, java.util.function.Predicate arg2) { throw new UnsupportedOperationException("stand-in: getEntitiesByClass"); }
    public default java.util.List method_18456() { throw new UnsupportedOperationException("stand-in: getPlayers"); }
    public default java.util.List method_18467(java.lang.Class arg0, net.minecraft.class_238 arg1) { throw new UnsupportedOperationException("stand-in: getNonSpectatingEntities"); }
}
