// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/feature/FeatureRendererContext: only the members the project calls.
package net.minecraft;

/** client/render/entity/feature/FeatureRendererContext */
public interface class_3883 {
    public default net.minecraft.class_583 method_4038() { throw new UnsupportedOperationException("stand-in: getModel"); }
}
