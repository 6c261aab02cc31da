// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// state/State: a block or fluid state, an owner plus property values; states are interned per owner.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** state/State */
public class class_2688<O, S> {
    protected final O owner;
    final Map<class_2769<?>, Comparable<?>> values;
    final class_2689<O, ?> manager;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> values, class_2689<O, ?> manager) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.manager = manager;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (value == null) throw new IllegalArgumentException("Cannot set property " + property + " to null on " + owner);
        if (!property.method_11898().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        if (value.equals(values.get(property))) return (S) this;
        Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        // States are made on demand and interned through the manager, where the game's
        // StateManager builds every state and its lookup table up front; either way, equal values
        // give the same object.
        return (S) manager.intern(m);
    }

    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    @Override
    public String toString() {
        if (values.isEmpty()) return String.valueOf(owner);
        StringBuilder sb = new StringBuilder().append(owner).append('[');
        for (Map.Entry<class_2769<?>, Comparable<?>> e : values.entrySet()) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append(e.getKey().method_11899()).append('=').append(e.getValue());
        }
        return sb.append(']').toString();
    }
}
