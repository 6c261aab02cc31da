// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/TypedActionResult: an ActionResult with a value (the item stack after use).
package net.minecraft;

/** util/TypedActionResult */
public class class_1271<T> {
    private final class_1269 result;
    private final T value;

    public class_1271(class_1269 result, T value) { this.result = result; this.value = value; }

    /** getResult */
    public class_1269 method_5467() { return result; }
    /** getValue */
    public T method_5466() { return value; }

    public static <T> class_1271<T> method_22427(T v) { return new class_1271<>(class_1269.field_5812, v); } // success
    public static <T> class_1271<T> method_22428(T v) { return new class_1271<>(class_1269.field_21466, v); } // consume
    public static <T> class_1271<T> method_22430(T v) { return new class_1271<>(class_1269.field_5811, v); } // pass
    public static <T> class_1271<T> method_22431(T v) { return new class_1271<>(class_1269.field_5814, v); } // fail
    /** success(value, swingHand): SUCCESS when the hand swings (client side), CONSUME otherwise */
    public static <T> class_1271<T> method_29237(T v, boolean swingHand) { return swingHand ? method_22427(v) : method_22428(v); }

    @Override public String toString() { return result + "(" + value + ")"; }
}
