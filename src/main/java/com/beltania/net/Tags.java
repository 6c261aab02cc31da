package com.beltania.net;

import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server side half of the Tag payload. Remembers, per entity and key, until
 * when a floating text is still visible, so a tag lives as long as it is told
 * to.
 */
public final class Tags {
    /**
     * Colors are 0xAARRGGBB with the alpha fully opaque.
     */
    public static final int GOLD = 0xFFFFC94A;
    public static final int RED = 0xFFFF5A5A;
    public static final int GREEN = 0xFF7CFF7C;
    public static final int BLUE = 0xFF7CC8FF;
    public static final int VIOLET = 0xFFC79CFF;
    public static final int PINK = 0xFFFF8AC8;
    public static final int WHITE = 0xFFF0F0F0;

    private Tags() {
    }

    /** entity id -> tag key -> tick at which the tag lapses. */
    private static final Map<Integer, Map<String, Integer>> SHOWING = new HashMap<>();

    /** Whether this tag is still showing on the entity. */
    public static boolean showing(class_1297 on, String key) {
        Map<String, Integer> show = SHOWING.get(on.method_5628());
        Integer until = show == null ? null : show.get(key);
        // The tag counts as lapsed on the very tick it reaches until, matching the cleanup rule
        // that drops it when until <= now.
        return until != null && StandManager.now() < until;
    }

    private static void remember(class_1297 on, String key, String text, int ticks) {
        int now = StandManager.now();
        // An empty or null text, or a non-positive ticks value, is taken as a clear; the entity's
        // inner map is dropped once it becomes empty.
        if (text == null || text.isEmpty() || ticks <= 0) {
            Map<String, Integer> show = SHOWING.get(on.method_5628());
            if (show != null) {
                show.remove(key);
                if (show.isEmpty()) SHOWING.remove(on.method_5628());
            }
            return;
        }
        // Tags that are never cleared would otherwise pile up; once the map
        // grows large, drop everything that has already lapsed.
        if (SHOWING.size() > 512) {
            SHOWING.values().removeIf(inner -> {
                inner.values().removeIf(until -> until <= now);
                return inner.isEmpty();
            });
        }
        SHOWING.computeIfAbsent(on.method_5628(), id -> new HashMap<>())
                .put(key, now + ticks);
    }

    /**
     * Floats text above an entity for all players within 48 blocks.
     *
     * @param key   what is being said — two different things with the same key
     *              overwrite each other
     * @param color 0xAARRGGBB
     * @param ticks how long it stays, as the server counts them
     */
    public static void show(class_1297 on, String key, String text, int color, int ticks) {
        // This only works on the server; on a client level it does nothing and records nothing.
        if (!(on.method_37908() instanceof class_3218 level)) return;
        remember(on, key, text, ticks);
        StandRuntime.creditEffect(on);
        // Negative ticks are clamped to 0 before sending, so a clear still goes out as a zero-tick
        // tag.
        var payload = new Payloads.Tag(on.method_5628(), key, text, color, Math.max(0, ticks));
        for (class_3222 player : level.method_18456()) {
            // The distance is compared squared, so 48 * 48 = 2304 is the same as 48 blocks without
            // a square root.
            if (player.method_5858(on) < 48 * 48) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /** Shows a tag to one player only. */
    public static void showTo(class_3222 viewer, class_1297 on, String key,
                              String text, int color, int ticks) {
        ServerPlayNetworking.send(viewer,
                new Payloads.Tag(on.method_5628(), key, text, color, Math.max(0, ticks)));
    }

    public static void clear(class_1297 on, String key) {
        // Clearing reuses show, so it also goes through remember's removal branch and credits the
        // effect.
        show(on, key, "", 0, 0);
    }
}
