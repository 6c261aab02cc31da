// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttributeInstance: base value plus modifiers of one attribute of one entity.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** entity/attribute/EntityAttributeInstance */
public class class_1324 {
    private final class_6880<class_1320> type;
    private final Runnable onChange;
    private double base;
    /**
     * All modifiers sit in one map in insertion order, and none is marked persistent, whereas the
     * game keeps a separate map per operation and a separate set of persistent modifiers.
     */
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
    private boolean dirty = true;
    private double value;

    public class_1324(class_6880<class_1320> type, Runnable onChange) {
        this.type = type;
        this.onChange = onChange;
        this.base = type.comp_349().getDefaultValue();
    }

    public class_6880<class_1320> getAttribute() { return type; }

    public void method_6192(double v) {
        if (v == base) return;
        base = v;
        changed();
    }

    public double method_6201() { return base; }

    public double method_6194() {
        if (dirty) { value = compute(); dirty = false; }
        return value;
    }

    private double compute() {
        double d = base;
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6328) d += m.comp_2449();
        double e = d;
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6330) e += d * m.comp_2449();
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6331) e *= 1.0 + m.comp_2449();
        return type.comp_349().clamp(e);
    }

    public Set<class_1322> method_6195() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(modifiers.values()));
    }

    public class_1322 method_6199(class_2960 id) { return modifiers.get(id); }

    public boolean method_6200(class_2960 id) {
        if (modifiers.remove(id) == null) return false;
        changed();
        return true;
    }

    public void method_26835(class_1322 m) {
        if (modifiers.containsKey(m.comp_2447())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(m.comp_2447(), m);
        changed();
    }

    /** Stand-in: copies base and modifiers from another instance (respawn, client mirror). */
    public void copyFrom(class_1324 other) {
        base = other.base;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        changed();
    }

    private void changed() {
        dirty = true;
        if (onChange != null) onChange.run();
    }
}
