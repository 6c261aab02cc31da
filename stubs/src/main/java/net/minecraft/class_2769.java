// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/Property: a named block-state property with its allowed values.
package net.minecraft;

import java.util.Collection;
import java.util.List;

/** state/property/Property */
public abstract class class_2769<T extends Comparable<T>> {
    /**
     * Identity equality, unlike the game's name-and-type equals.
     */
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected class_2769(String name, Class<T> type, List<T> values) { this.name = name; this.type = type; this.values = List.copyOf(values); }

    /** getName */
    public String method_11899() { return name; }
    /** getType */
    public Class<T> method_11902() { return type; }
    /** getValues, in order (the first is the default state's value) */
    public Collection<T> method_11898() { return values; }

    @Override public String toString() { return name + values; }
}
