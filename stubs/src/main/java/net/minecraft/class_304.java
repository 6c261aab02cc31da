// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/KeyBinding: a named action bound to a key or mouse button; the window's key
// events press and release it and count presses for wasPressed.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** client/option/KeyBinding */
public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
    private static final List<class_304> ALL = new ArrayList<>();
    private final String translationKey;
    private final String category;
    private final net.minecraft.class_3675.class_306 defaultKey;
    private net.minecraft.class_3675.class_306 field_1655; // boundKey
    private boolean pressed;
    private int timesPressed;

    public class_304(java.lang.String translationKey, net.minecraft.class_3675.class_307 type, int code, java.lang.String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.defaultKey = type.key(code);
        this.field_1655 = defaultKey;
        synchronized (ALL) {
            KEYS_BY_ID.put(translationKey, this);
            ALL.add(this);
        }
    }

    /** onKeyPressed: one more press for every binding on this key. */
    static void onKeyPressed(net.minecraft.class_3675.class_306 key) {
        // Every binding on the key counts here; the game counts only the one binding mapped to the
        // key.
        for (class_304 kb : all()) if (kb.field_1655.equals(key)) kb.timesPressed++;
    }

    /** setKeyPressed: held state of every binding on this key. */
    static void setKeyPressed(net.minecraft.class_3675.class_306 key, boolean down) {
        for (class_304 kb : all()) if (kb.field_1655.equals(key)) kb.pressed = down;
    }

    /** unpressAll: e.g. when a screen opens. */
    static void unpressAll() {
        for (class_304 kb : all()) {
            // Unlike the game, pending presses are kept.
            kb.pressed = false;
        }
    }

    static List<class_304> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    static class_304 byId(String id) {
        synchronized (ALL) {
            return KEYS_BY_ID.get(id);
        }
    }

    /** matchesKey(keyCode, scanCode) */
    public boolean method_1417(int keyCode, int scanCode) {
        if (keyCode == -1) return field_1655.method_1442() == net.minecraft.class_3675.class_307.field_1671 && field_1655.method_1444() == scanCode;
        return field_1655.method_1442() == net.minecraft.class_3675.class_307.field_1668 && field_1655.method_1444() == keyCode;
    }

    /** wasPressed: takes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    boolean isPressed() {
        return pressed;
    }

    /** getBoundKeyLocalizedText */
    public net.minecraft.class_2561 method_16007() {
        return net.minecraft.class_2561.method_43470(field_1655.displayName());
    }

    String id() {
        return translationKey;
    }

    net.minecraft.class_3675.class_306 boundKey() {
        return field_1655;
    }

    void setBoundKey(net.minecraft.class_3675.class_306 key) {
        this.field_1655 = key;
    }

    @Override
    public String toString() {
        return translationKey + "=" + field_1655.displayName() + " (" + category + ")";
    }
}
