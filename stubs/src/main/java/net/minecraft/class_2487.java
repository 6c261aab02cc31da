// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtCompound: named elements. Getters give 0 / "" / false / an empty compound or list when the
// key is missing or holds another type, as the game's do.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** nbt/NbtCompound */
public class class_2487 implements class_2520 {
    /**
     * Keys keep their insertion order here, unlike the game's compound, which holds them in a
     * HashMap.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() {}

    public Set<String> method_10541() { return entries.keySet(); } // getKeys
    public boolean method_10545(String key) { return entries.containsKey(key); } // contains
    public void method_10551(String key) { entries.remove(key); } // remove
    /** put: returns the element the key held before, or null. */
    public class_2520 method_10566(String key, class_2520 element) {
        if (element == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return entries.put(key, element);
    }
    /** The element under the key, or null. */
    public class_2520 get(String key) { return entries.get(key); }

    public void method_10569(String key, int v) { entries.put(key, NbtScalar.ofInt(v)); } // putInt
    public void method_10548(String key, float v) { entries.put(key, class_2494.method_23244(v)); } // putFloat
    public void method_10549(String key, double v) { entries.put(key, NbtScalar.ofDouble(v)); } // putDouble
    public void method_10556(String key, boolean v) { entries.put(key, NbtScalar.ofByte((byte) (v ? 1 : 0))); } // putBoolean
    public void method_10582(String key, String v) { entries.put(key, NbtScalar.ofString(v)); } // putString
    /** putLong */
    public void putLong(String key, long v) { entries.put(key, NbtScalar.ofLong(v)); }

    private Number number(String key) {
        return entries.get(key) instanceof NbtScalar s && s.number() != null ? s.number() : 0;
    }
    public int method_10550(String key) { return number(key).intValue(); } // getInt
    public float method_10583(String key) { return number(key).floatValue(); } // getFloat
    public double method_10574(String key) { return number(key).doubleValue(); } // getDouble
    public boolean method_10577(String key) { return number(key).byteValue() != 0; } // getBoolean
    /** getLong */
    public long getLong(String key) { return number(key).longValue(); }
    /** getString */
    public String method_10558(String key) {
        return entries.get(key) instanceof NbtScalar s && s.type == STRING_TYPE ? (String) s.value : "";
    }
    /** getCompound: the compound under the key, or a new empty one (not stored). */
    public class_2487 method_10562(String key) { return entries.get(key) instanceof class_2487 c ? c : new class_2487(); }
    /** getList: the list under the key if its elements have the type (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        return entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.getHeldType() == type) ? l : new class_2499();
    }

    @Override public byte getType() { return COMPOUND_TYPE; }
    @Override public class_2487 copy() {
        class_2487 c = new class_2487();
        entries.forEach((k, v) -> c.entries.put(k, v.copy()));
        return c;
    }
    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        // Keys outside the simple-name pattern get quoted but not escaped, unlike the game, which
        // escapes quotes and backslashes inside them.
        entries.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k.matches("[A-Za-z0-9._+-]+") ? k : '"' + k + '"').append(':').append(v));
        return b.append('}').toString();
    }
}
