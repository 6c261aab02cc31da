// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/BooleanProperty: false / true.
package net.minecraft;

import java.util.List;

/** state/property/BooleanProperty */
public class class_2746 extends class_2769<Boolean> {
    private class_2746(String name) { super(name, Boolean.class, List.of(false, true)); }

    /** of */
    public static class_2746 method_11825(String name) { return new class_2746(name); }
}
