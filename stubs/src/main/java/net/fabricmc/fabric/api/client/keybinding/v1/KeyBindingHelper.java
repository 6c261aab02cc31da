// Stand-in for Fabric API, part: loader (key bindings).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.fabricmc.fabric.impl.client.keybinding.KeyBindingRegistryImpl;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Registers mod key bindings so the game options list (and save/load) them with the vanilla ones. */
public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return KeyBindingRegistryImpl.registerKeyBinding(keyBinding);
    }

    /** The key the binding is currently bound to (after the player's changes). */
    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return KeyBindingRegistryImpl.getBoundKey(keyBinding);
    }
}
