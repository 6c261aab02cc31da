// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/entry/RegistryEntry: a holder of a registered value.
package net.minecraft;

/** registry/entry/RegistryEntry */
public interface class_6880<T> {
    /** value */
    T comp_349();

    /** isIn: whether the held value is in the tag. */
    default boolean method_40220(class_6862<T> tag) { return tag.contains(comp_349()); }

    /** registry/entry/RegistryEntry$Reference: the entry of a value registered under a key. */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        class_6883(class_5321<T> key, T value) { this.key = key; this.value = value; }

        @Override public T comp_349() { return value; }
        /** The key the value is registered under. */
        public class_5321<T> registryKey() { return key; }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
