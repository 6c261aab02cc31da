// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/DefaultAttributeContainer: the attributes (and their base values) an entity type has.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** entity/attribute/DefaultAttributeContainer */
public class class_5132 {
    private static final Map<class_1299<?>, class_5132> DEFAULTS = new ConcurrentHashMap<>();

    final Map<class_6880<class_1320>, Double> bases;

    private class_5132(Map<class_6880<class_1320>, Double> bases) { this.bases = bases; }

    /** Stand-in: registers the default attributes of a living entity type (FabricDefaultAttributeRegistry). */
    public static void registerDefault(class_1299<?> type, class_5132 container) { DEFAULTS.put(type, container); }

    /** Stand-in: the default attributes of a type, or null. */
    public static class_5132 forType(class_1299<?> type) { return DEFAULTS.get(type); }

    public boolean has(class_6880<class_1320> attribute) { return bases.containsKey(attribute); }

    /** entity/attribute/DefaultAttributeContainer$Builder */
    public static class class_5133 {
        private final Map<class_6880<class_1320>, Double> bases = new LinkedHashMap<>();

        public class_5133 add(class_6880<class_1320> attribute) {
            bases.put(attribute, attribute.comp_349().getDefaultValue());
            return this;
        }

        public class_5133 add(class_6880<class_1320> attribute, double base) {
            bases.put(attribute, base);
            return this;
        }

        public class_5132 build() { return new class_5132(new LinkedHashMap<>(bases)); }
    }
}
