// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/feature/FeatureRendererContext: what a feature renderer draws on (the model).
package net.minecraft;

/** client/render/entity/feature/FeatureRendererContext */
public interface class_3883<T extends net.minecraft.class_1297, M extends net.minecraft.class_583<T>> {
    /** getModel */
    M method_4038();

    /** getTexture(entity) */
    net.minecraft.class_2960 method_3931(T entity);
}
