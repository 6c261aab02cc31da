// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttribute: a named attribute with its default and clamping range.
package net.minecraft;

/** entity/attribute/EntityAttribute */
public class class_1320 {
    private final String translationKey;
    private final double fallback, min, max;

    public class_1320(String translationKey, double fallback, double min, double max) {
        this.translationKey = translationKey;
        this.fallback = fallback;
        this.min = min;
        this.max = max;
    }

    public double getDefaultValue() { return fallback; }
    /**
     * Always clamps; the game's base attribute class returns v unchanged.
     */
    public double clamp(double v) { return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v)); }
    public String getTranslationKey() { return translationKey; }
    @Override public String toString() { return translationKey; }
}
