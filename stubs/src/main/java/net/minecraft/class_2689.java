// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// state/StateManager: the properties of a block or fluid and its interned states.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** state/StateManager */
public class class_2689<O, S extends class_2688<O, S>> {
    /** Makes a state object for an owner, its values and this manager. */
    interface Factory<O, S> { S create(O owner, Map<class_2769<?>, Comparable<?>> values, class_2689<O, ?> manager); }

    private final O owner;
    private final List<class_2769<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<class_2769<?>, Comparable<?>>, S> states = new HashMap<>();
    private final S defaultState;

    class_2689(O owner, List<class_2769<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
        Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>();
        for (class_2769<?> p : this.properties) m.put(p, initialValue(p));
        this.defaultState = intern(m);
    }

    /** A manager for an owner without properties (fluids, simple blocks). */
    static <O, S extends class_2688<O, S>> class_2689<O, S> of(O owner, Factory<O, S> factory) {
        return new class_2689<>(owner, List.of(), factory);
    }

    synchronized S intern(Map<class_2769<?>, Comparable<?>> values) {
        S s = states.get(values);
        if (s == null) {
            s = factory.create(owner, values, this);
            states.put(new LinkedHashMap<>(values), s);
        }
        return s;
    }

    public S method_11664() { return defaultState; }

    List<class_2769<?>> properties() { return properties; }

    /** The value a property starts with in the default state: its first value. */
    static Comparable<?> initialValue(class_2769<?> p) { return p.method_11898().iterator().next(); }

    /** state/StateManager$Builder */
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        class_2690(O owner) { this.owner = owner; }

        public class_2689.class_2690<O, S> method_11667(class_2769<?>... props) {
            // The game throws on a duplicate name, a badly formed name or fewer than two values;
            // here a repeat is skipped and nothing is checked.
            for (class_2769<?> p : props) if (!properties.contains(p)) properties.add(p);
            return this;
        }

        class_2689<O, S> build(Factory<O, S> factory) { return new class_2689<>(owner, properties, factory); }
    }
}
