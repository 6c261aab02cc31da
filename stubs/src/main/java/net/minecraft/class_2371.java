// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/collection/DefaultedList: a fixed-size list whose empty slots hold a default value.
package net.minecraft;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/** util/collection/DefaultedList */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> delegate;
    private final E initialElement;

    private class_2371(List<E> delegate, E initialElement) { this.delegate = delegate; this.initialElement = initialElement; }

    /** ofSize: size slots, each holding the default. */
    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        if (defaultValue == null) throw new NullPointerException("default value");
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        return new class_2371<>(Arrays.asList((E[]) a), defaultValue);
    }

    @Override public E get(int i) { return delegate.get(i); }
    @Override public E set(int i, E e) {
        if (e == null) throw new NullPointerException("element");
        return delegate.set(i, e);
    }
    @Override public int size() { return delegate.size(); }
    /** Puts the default back in every slot. */
    @Override public void clear() { for (int i = 0; i < size(); i++) set(i, initialElement); }
}
