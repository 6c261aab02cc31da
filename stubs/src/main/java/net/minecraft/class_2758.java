// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/IntProperty: the integers min..max.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** state/property/IntProperty */
public class class_2758 extends class_2769<Integer> {
    private class_2758(String name, List<Integer> values) { super(name, Integer.class, values); }

    /** of(name, min, max) */
    public static class_2758 method_11867(String name, int min, int max) {
        if (min < 0 || max <= min) throw new IllegalArgumentException("bad range for " + name + ": " + min + ".." + max);
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        return new class_2758(name, v);
    }
}
