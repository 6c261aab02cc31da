// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/RenderTickCounter: the fraction of a tick between the last tick and this frame.
package net.minecraft;

/** client/render/RenderTickCounter */
public interface class_9779 {
    /** getTickDelta(ignoreFreeze) */
    float method_60637(boolean ignoreFreeze);
}
