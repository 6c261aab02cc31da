// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffect: a kind of effect with its category and the attribute modifiers it applies
// (amount per level).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** entity/effect/StatusEffect */
public class class_1291 {
    private final String name;
    private final class_4081 category;
    private final int color;
    final Map<class_6880<class_1320>, class_1322> modifiers = new LinkedHashMap<>();

    public class_1291(String name, class_4081 category, int color) {
        this.name = name;
        this.category = category;
        this.color = color;
    }

    public class_4081 method_18792() { return category; }
    /** Stand-in: the effect's name ("speed") and colour. */
    public String name() { return name; }
    public int color() { return color; }

    /** Stand-in: adds an attribute modifier whose amount is multiplied by (amplifier + 1). */
    class_1291 addModifier(class_6880<class_1320> attribute, double perLevel, class_1322.class_1323 op) {
        modifiers.put(attribute, new class_1322(class_2960.method_60656("effect." + name), perLevel, op));
        return this;
    }

    /** Applies the modifiers of this effect at the amplifier to the entity's attributes. */
    void applyModifiers(class_1309 entity, int amplifier) {
        for (Map.Entry<class_6880<class_1320>, class_1322> e : modifiers.entrySet()) {
            class_1324 inst = entity.method_5996(e.getKey());
            if (inst == null) continue;
            class_1322 m = e.getValue();
            inst.method_6200(m.comp_2447());
            inst.method_26835(new class_1322(m.comp_2447(), m.comp_2449() * (amplifier + 1), m.comp_2450()));
        }
    }

    void removeModifiers(class_1309 entity) {
        for (Map.Entry<class_6880<class_1320>, class_1322> e : modifiers.entrySet()) {
            class_1324 inst = entity.method_5996(e.getKey());
            if (inst != null) inst.method_6200(e.getValue().comp_2447());
        }
    }

    @Override public String toString() { return "effect.minecraft." + name; }
}
