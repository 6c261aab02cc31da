// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/RenderTickCounter: only the members the project calls.
package net.minecraft;

/** client/render/RenderTickCounter */
public interface class_9779 {
    public default float method_60637(boolean arg0) { throw new UnsupportedOperationException("stand-in: getTickDelta"); }
}
