// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/Ownable: only the members the project calls.
package net.minecraft;

/** entity/Ownable */
public interface class_8046 {
    public default net.minecraft.class_1297 method_24921() { throw new UnsupportedOperationException("stand-in: getOwner"); }
}
