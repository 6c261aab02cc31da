// Stand-in for Fabric API, part: loader (key bindings).
package net.fabricmc.fabric.impl.client.keybinding;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * The mod key bindings. A KeyBinding joins the game's list of all keys when it is made (so the
 * options save and load it and input presses it); this keeps the mod ones and refuses a binding
 * registered twice.
 */
public final class KeyBindingRegistryImpl {
    private static final List<class_304> MODDED = new ArrayList<>();

    private KeyBindingRegistryImpl() {}

    public static synchronized class_304 registerKeyBinding(class_304 binding) {
        // Only the same object is refused here; Fabric also refuses a binding with an equal
        // translation key.
        for (class_304 existing : MODDED) {
            if (existing == binding) throw new IllegalArgumentException("Key binding registered twice");
        }
        MODDED.add(binding);
        return binding;
    }

    /** KeyBinding.boundKey (field_1655): the key the binding is bound to now. */
    public static class_3675.class_306 getBoundKey(class_304 binding) {
        try {
            Field f = class_304.class.getDeclaredField("field_1655");
            f.setAccessible(true);
            return (class_3675.class_306) f.get(binding);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("KeyBinding has no boundKey field", e);
        }
    }
}
