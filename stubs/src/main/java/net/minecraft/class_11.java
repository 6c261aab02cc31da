// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ai/pathing/Path: only the members the project calls.
package net.minecraft;

/** entity/ai/pathing/Path */
public class class_11 {
    public void method_44() { throw new UnsupportedOperationException("stand-in: next"); }
    public boolean method_46() { throw new UnsupportedOperationException("stand-in: isFinished"); }
    public net.minecraft.class_9 method_29301() { throw new UnsupportedOperationException("stand-in: getCurrentNode"); }
}
