// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/SimpleOption: one option value.
package net.minecraft;

/** client/option/SimpleOption */
public final class class_7172<T> {
    private final String key;
    private T value;

    class_7172(String key, T value) {
        this.key = key;
        this.value = value;
    }

    /** getValue */
    public T method_41753() {
        return value;
    }

    void setValue(T value) {
        // Stores the value as given, with no validation or change callback, unlike the game.
        this.value = value;
    }

    String key() {
        return key;
    }
}
