// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtList: a list of elements that all have the same type.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** nbt/NbtList */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();
    private byte heldType;

    public class_2499() {}

    /** The type of the elements (0 while empty). */
    public byte getHeldType() { return values.isEmpty() ? 0 : heldType; }

    /** getCompound: the compound at the index, or a new empty one when it is not a compound. */
    public class_2487 method_10602(int i) {
        return i >= 0 && i < values.size() && values.get(i) instanceof class_2487 c ? c : new class_2487();
    }

    private void check(class_2520 e) {
        if (e == null) throw new NullPointerException("null NBT list element");
        if (!values.isEmpty() && e.getType() != heldType)
            throw new UnsupportedOperationException("Trying to add tag of type " + e.getType() + " to list of " + heldType);
        heldType = e.getType();
    }

    @Override public class_2520 get(int i) { return values.get(i); }
    @Override public int size() { return values.size(); }
    @Override public class_2520 set(int i, class_2520 e) {
        // With at most one element this set() may change the list's type, unlike the game, which
        // throws unless the element has the held type.
        if (values.size() > 1 && e.getType() != heldType) throw new UnsupportedOperationException("Trying to add tag of type " + e.getType() + " to list of " + heldType);
        heldType = e.getType();
        return values.set(i, e);
    }
    @Override public void add(int i, class_2520 e) { check(e); values.add(i, e); }
    @Override public class_2520 remove(int i) { return values.remove(i); }

    @Override public byte getType() { return LIST_TYPE; }
    @Override public class_2499 copy() {
        class_2499 l = new class_2499();
        for (class_2520 e : values) l.add(e.copy());
        return l;
    }
    @Override public String toString() { return values.toString().replace(" ", ""); }
}
