package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.stand.Kits;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Everything the HUD and input need, filled by the network handlers:
 * - {@link #own}: the local player's own stand state;
 * - {@link #PUBLIC}: public state of other entities, valid only while fresh.
 */
@Environment(EnvType.CLIENT)
public final class ClientState {

    public static Payloads.StandState own = Payloads.StandState.EMPTY;

    /* Cooldown local mirror: values come from the server, the client only counts them down. */
    public static int[] cooldownLeft = new int[Slot.VALUES.length];
    public static int[] cooldownTotal = new int[Slot.VALUES.length];

    public static final Int2ObjectOpenHashMap<Payloads.PublicState> PUBLIC = new Int2ObjectOpenHashMap<>();
    public static final Int2IntOpenHashMap PUBLIC_AT = new Int2IntOpenHashMap(); // tick it arrived at

    public static final Int2IntOpenHashMap REVEALED = new Int2IntOpenHashMap();  // entity → expiry tick
    public static Payloads.Intel intel;
    public static int intelUntil;

    public static int ticks;

    /** Callbacks run whenever the own stand changes or the state is cleared. A thrown
     *  exception is caught where it is fired, so it cannot break the update path. */
    private static final List<Runnable> KIT_CHANGE = new ArrayList<>();

    private ClientState() {}

    public static void onKitChange(Runnable reset) {
        KIT_CHANGE.add(reset);
    }

    private static void kitChanged() {
        for (Runnable r : KIT_CHANGE) {
            try {
                r.run();
            } catch (RuntimeException e) {
                // A broken callback must not take state tracking down with it
            }
        }
    }

    public static void update(Payloads.StandState s) {
        // The chime compares against the old state, so it must run before own is replaced.
        reserveChime(own, s);
        boolean changed = !s.standId().equals(own.standId());
        own = s;
        if (changed) kitChanged();
        // Cooldowns are replaced only when the array matches the slot count, so a malformed
        // payload keeps the old countdown.
        if (s.cooldownLeft().length == Slot.VALUES.length) {
            // Copies so the local countdown in tick() does not change the payload's arrays.
            cooldownLeft = s.cooldownLeft().clone();
            cooldownTotal = s.cooldownTotal().clone();
        }
    }

    /** One soft chime when the resource rises across the kit's reserve line. */
    private static void reserveChime(Payloads.StandState prev, Payloads.StandState s) {
        // No chime on a stand change, since the resources of two kits are not comparable.
        if (!s.standId().equals(prev.standId()) || s.resourceMax() <= 0) return;
        StandKit kit = Kits.get(s.standId());
        if (kit == null || !kit.reserve || kit.resourceName.isEmpty()) return;
        // Only when flag 128 is set on either the previous or the new state.
        if (!prev.has(128) && !s.has(128)) return;
        float line = s.resourceMax() * kit.reserveLine;
        // The 0.01 margin lets a value that lands just under the line through float rounding still
        // count as reaching it; only a rise across the line chimes, not holding above it.
        if (prev.resource() < line - 0.01f && s.resource() >= line - 0.01f) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.method_1483().method_4873(class_1109.method_4757(
                    class_3417.field_14725.comp_349(), 1.6f, 0.35f));
            }
        }
    }

    public static void onPublic(Payloads.PublicState p) {
        PUBLIC.put(p.entityId(), p);
        // Arrival tick drives both publicOf freshness and the ten-second purge.
        PUBLIC_AT.put(p.entityId(), ticks);
    }

    public static void onReveal(Payloads.Reveal r) {
        // A repeated reveal overwrites the expiry, so the latest one wins even if it is shorter.
        for (int id : r.ids()) REVEALED.put(id, ticks + r.ticks());
    }

    public static void onIntel(Payloads.Intel i) {
        intel = i;
        intelUntil = ticks + i.ticks();
    }

    public static boolean isRevealed(int entityId) {
        int until = REVEALED.getOrDefault(entityId, -1);
        return until >= ticks;
    }

    /** Public state of the entity, only if it is fresh. */
    public static Payloads.PublicState publicOf(int entityId) {
        // The -1000 default puts unseen entities far past the 40-tick window.
        int at = PUBLIC_AT.getOrDefault(entityId, -1000);
        if (ticks - at > 40) return null; // more than 2 seconds without a signal = unknown
        return PUBLIC.get(entityId);
    }

    public static void tick() {
        ticks++;
        // Counts down locally between server updates; values stop at 0.
        for (int i = 0; i < cooldownLeft.length; i++) if (cooldownLeft[i] > 0) cooldownLeft[i]--;
        // Every 5 seconds drop expired reveals and public states older than 10 seconds
        if (ticks % 100 == 0) {
            REVEALED.int2IntEntrySet().removeIf(e -> e.getIntValue() < ticks);
            // PUBLIC is pruned together with PUBLIC_AT so both maps keep the same keys.
            PUBLIC_AT.int2IntEntrySet().removeIf(e -> {
                boolean old = ticks - e.getIntValue() > 200;
                if (old) PUBLIC.remove(e.getIntKey());
                return old;
            });
        }
        // Intel is kept through the tick equal to intelUntil.
        if (intel != null && ticks > intelUntil) intel = null;
    }

    public static StandKit kit() {
        return Kits.get(own.standId());
    }

    public static boolean hasStand() {
        return !own.standId().isEmpty() && kit() != null;
    }

    public static boolean summoned() {
        return own.has(1);
    }

    /* Whether the local player is frozen by a time field. */
    public static boolean localFrozen() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && ClientTime.localIsFrozen();
    }

    public static void clear() {
        // Only fires when a stand was held, so clearing an empty state notifies nobody.
        if (!own.standId().isEmpty()) kitChanged(); // leaving a world counts as a stand change
        own = Payloads.StandState.EMPTY;
        cooldownLeft = new int[Slot.VALUES.length];
        cooldownTotal = new int[Slot.VALUES.length];
        PUBLIC.clear();
        PUBLIC_AT.clear();
        REVEALED.clear();
        intel = null;
    }
}
