package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.stand.Key;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class Keybinds {
    private static final String CATEGORY = "key.categories.beltania";
    private static final Map<Key, class_304> KEYS = new EnumMap<>(Key.class);
    /**
     * Indexed by Key ordinal, so it always has one slot per Key value.
     */
    private static final boolean[] WAS_DOWN = new boolean[Key.VALUES.length];

    public static class_304 breath, card, codex, hud, arena;

    private Keybinds() {}

    /** Registers the stand keys so they show up in Controls; their state is polled directly
     *  in {@link #tick}. */
    public static void register() {
        bind(Key.HEAVY, "heavy", GLFW.GLFW_KEY_X);
        bind(Key.SIGNATURE, "signature", GLFW.GLFW_KEY_Z);
        bind(Key.GUARD, "guard", GLFW.GLFW_KEY_C);
        bind(Key.SPECIAL_1, "special_1", GLFW.GLFW_KEY_R);
        bind(Key.SPECIAL_2, "special_2", GLFW.GLFW_KEY_G);
        bind(Key.MOBILITY, "mobility", GLFW.GLFW_KEY_LEFT_ALT);
        bind(Key.ULTIMATE, "ultimate", GLFW.GLFW_KEY_H);
        bind(Key.SUMMON, "summon", GLFW.GLFW_KEY_V);
        // Hamon breath is its own hold key, reported separately from the stand keys.
        breath = KeyBindingHelper.registerKeyBinding(new class_304("key.beltania.hamon_breath",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_B, CATEGORY));
    }

    /** Current key name for the HUD prompt ("B" etc). */
    public static String breathLabel() {
        // Falls back to "B" when this runs before register() has created the breath mapping.
        return breath == null ? "B" : breath.method_16007().getString().toUpperCase(Locale.ROOT);
    }

    private static boolean breathWasDown;

    private static void tickBreath(class_310 mc, boolean canPlay) {
        // Turns false when there is no player or play is not allowed, so a held breath key sends
        // one release instead of staying down.
        boolean now = mc.field_1724 != null && canPlay && breath != null && physicallyDown(mc, breath);
        if (now != breathWasDown) {
            breathWasDown = now;
            // Skip when the server has no channel for it.
            if (ClientPlayNetworking.canSend(Payloads.BreathInput.TYPE))
                ClientPlayNetworking.send(new Payloads.BreathInput(now));
        }
    }

    /**
     * Stores the mapping so that tick, label and mapping all read the player's current binding.
     */
    private static void bind(Key key, String id, int defaultKey) {
        class_304 kb = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.beltania." + id, class_3675.class_307.field_1668, defaultKey, CATEGORY));
        KEYS.put(key, kb);
    }

    /** Card defaults to J; codex, move list and arena start unbound but appear in Controls. */
    public static void registerCard() {
        card = KeyBindingHelper.registerKeyBinding(new class_304("key.beltania.card",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_J, CATEGORY));
        codex = KeyBindingHelper.registerKeyBinding(new class_304("key.beltania.open_codex",
                class_3675.class_307.field_1668, -1, CATEGORY));
        hud = KeyBindingHelper.registerKeyBinding(new class_304("key.beltania.move_list",
                class_3675.class_307.field_1668, -1, CATEGORY));
        arena = KeyBindingHelper.registerKeyBinding(new class_304("key.beltania.open_arena",
                class_3675.class_307.field_1668, -1, CATEGORY));
    }

    /** Live key bindings so the HUD reflects what the player actually bound. */
    public static class_304 mapping(Key key) { return KEYS.get(key); }

    /** Short human label for the slot's current binding ("LMB", "X", "LAlt", ...). */
    public static String label(Key key) {
        // JAB has no mapping of its own; it rides on the attack button, so its label is fixed.
        if (key == Key.JAB) return "LMB";
        class_304 kb = KEYS.get(key);
        if (kb == null) return key.defaultLabel;
        String s = kb.method_16007().getString();
        // Shortens prefixes, for example "Left Alt" becomes "LAlt".
        if (s.startsWith("Left ")) s = "L" + s.substring(5);
        if (s.startsWith("Right ")) s = "R" + s.substring(6);
        // The result is capped at five characters, for example "Right Shift" becomes "RShift" and
        // then "RShif".
        return s.length() > 5 ? s.substring(0, 5) : s;
    }

    /** Reads the physical key or mouse button bound to the mapping directly. */
    private static boolean physicallyDown(class_310 mc, class_304 kb) {
        class_3675.class_306 b = KeyBindingHelper.getBoundKeyOf(kb);
        // Unbound mappings report the unknown key.
        if (b == null || b.equals(class_3675.field_16237)) return false;
        long w = mc.method_22683().method_4490();
        // Mouse-type bindings are polled as GLFW mouse buttons and all others as keyboard keys.
        return b.method_1442() == class_3675.class_307.field_1672
                ? GLFW.glfwGetMouseButton(w, b.method_1444()) == GLFW.GLFW_PRESS
                : class_3675.method_15987(w, b.method_1444());
    }

    /** Edge-detects each stand key and sends press/release changes to the server. */
    public static void tick(class_310 mc) {
        // Held F3 (debug combos) doesn't count as a press.
        if (mc.field_1724 != null) {
            boolean f3 = class_3675.method_15987(mc.method_22683().method_4490(), GLFW.GLFW_KEY_F3);
            boolean canPlay = mc.field_1755 == null && mc.method_1569() && !f3;
            tickBreath(mc, canPlay);
        } else {
            breathWasDown = false;
        }
        if (mc.field_1724 == null || !ClientState.hasStand()) {
            // With no player or no stand, every key still marked down sends a release so the
            // server never keeps it held, and then all state resets.
            for (Key key : Key.VALUES) { if (WAS_DOWN[key.ordinal()]) send(key, false); WAS_DOWN[key.ordinal()] = false; }
            return;
        }
        // Recomputed here because the breath step above only runs when a player exists.
        boolean f3 = class_3675.method_15987(mc.method_22683().method_4490(), GLFW.GLFW_KEY_F3);
        boolean canPlay = mc.field_1755 == null && mc.method_1569() && !f3;
        for (Key key : Key.VALUES) {
            boolean now;
            if (key == Key.JAB) {
                // The attack button only counts as JAB while the stand is summoned.
                now = canPlay && ClientState.summoned() && physicallyDown(mc, mc.field_1690.field_1886);
            } else {
                class_304 kb = KEYS.get(key);
                now = canPlay && kb != null && physicallyDown(mc, kb);
            }
            // Only changes are sent, so holding a key produces one press and later one release.
            if (now != WAS_DOWN[key.ordinal()]) { WAS_DOWN[key.ordinal()] = now; send(key, now); }
        }
    }

    /** Last polled state of this stand key. */
    public static boolean isDown(Key key) { return WAS_DOWN[key.ordinal()]; }

    public static void send(Key key, boolean pressed) {
        if (ClientPlayNetworking.canSend(Payloads.StandInput.TYPE))
            ClientPlayNetworking.send(new Payloads.StandInput(key.ordinal(), pressed));
    }
}
