/*
 * Collects every kit into a static registry when the class first initializes, then derives a
 * second, display-ordered list from it. The static block hands register to each batch and part,
 * and register stores kits in an insertion-ordered map keyed by id. Only after all registrations
 * does buildOrder fill ORDERED, so the two views hold the same kits in different orders. Id
 * lookups go through the map, all() exposes the ordered list, and stands() and ids() return fresh
 * copies in registration order.
 */
package com.beltania.stand;

import com.beltania.kits.HermitPurple;
import com.beltania.kits.HierophantGreen;
import com.beltania.kits.MagiciansRed;
import com.beltania.kits.SilverChariot;
import com.beltania.kits.StarPlatinum;
import com.beltania.kits.TheFool;
import com.beltania.kits.TheWorld;
import com.beltania.kits.part3.BatchA;
import com.beltania.kits.part3.BatchB;
import com.beltania.kits.part3.BatchC;
import com.beltania.kits.part3.BatchD;
import com.beltania.kits.part3.BatchE;
import com.beltania.kits.part3.BatchF;
import com.beltania.kits.part3.BatchG;
import com.beltania.kits.part9.Part9;
import com.beltania.kits.styles.Styles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Id → kit lookup, in registration order, plus a display order sorted by part and
 * {@link StandOrder} rank.
 */
public final class Kits {
    /**
     * Keyed by kit id; insertion order is registration order and drives both stands() and the slot
     * layout in buildOrder.
     */
    private final static Map<String, StandKit> KITS = new LinkedHashMap<>();
    /**
     * Filled once by buildOrder, with one entry per entry of KITS.
     */
    private final static List<StandKit> ORDERED = new ArrayList<>();

    private Kits() {}

    static {
        register(new StarPlatinum());
        register(new TheWorld());
        register(new MagiciansRed());
        register(new HermitPurple());
        register(new HierophantGreen());
        register(new SilverChariot());
        register(new TheFool());
        BatchA.register(Kits::register);
        BatchB.register(Kits::register);
        BatchC.register(Kits::register);
        BatchD.register(Kits::register);
        BatchE.register(Kits::register);
        BatchF.register(Kits::register);
        BatchG.register(Kits::register);
        com.beltania.kits.part4.BatchA.register(Kits::register);
        com.beltania.kits.part4.BatchB.register(Kits::register);
        com.beltania.kits.part4.BatchC.register(Kits::register);
        com.beltania.kits.part4.BatchD.register(Kits::register);
        com.beltania.kits.part4.BatchE.register(Kits::register);
        com.beltania.kits.part4.BatchF.register(Kits::register);
        com.beltania.kits.part4.BatchG.register(Kits::register);
        com.beltania.kits.part5.BatchA.register(Kits::register);
        com.beltania.kits.part5.BatchB.register(Kits::register);
        com.beltania.kits.part5.BatchC.register(Kits::register);
        com.beltania.kits.part5.BatchD.register(Kits::register);
        com.beltania.kits.part5.BatchE.register(Kits::register);
        com.beltania.kits.part5.BatchF.register(Kits::register);
        com.beltania.kits.part5.BatchG.register(Kits::register);
        com.beltania.kits.part6.BatchA.register(Kits::register);
        com.beltania.kits.part6.BatchB.register(Kits::register);
        com.beltania.kits.part6.BatchC.register(Kits::register);
        com.beltania.kits.part6.BatchD.register(Kits::register);
        com.beltania.kits.part6.BatchE.register(Kits::register);
        com.beltania.kits.part6.BatchF.register(Kits::register);
        com.beltania.kits.part6.BatchG.register(Kits::register);
        com.beltania.kits.part7.BatchA.register(Kits::register);
        com.beltania.kits.part7.BatchB.register(Kits::register);
        com.beltania.kits.part7.BatchC.register(Kits::register);
        com.beltania.kits.part7.BatchD.register(Kits::register);
        com.beltania.kits.part7.BatchE.register(Kits::register);
        com.beltania.kits.part7.BatchF.register(Kits::register);
        com.beltania.kits.part7.BatchG.register(Kits::register);
        com.beltania.kits.part8.BatchA.register(Kits::register);
        com.beltania.kits.part8.BatchB.register(Kits::register);
        com.beltania.kits.part8.BatchC.register(Kits::register);
        com.beltania.kits.part8.BatchD.register(Kits::register);
        com.beltania.kits.part8.BatchE.register(Kits::register);
        com.beltania.kits.part8.BatchF.register(Kits::register);
        com.beltania.kits.part8.BatchG.register(Kits::register);
        Part9.register(Kits::register);
        Styles.register(Kits::register);
        // Must run after every registration, since ORDERED is built once from the map as it stands
        // here.
        buildOrder();
    }

    /**
     * A repeated id replaces the stored kit but keeps the first registration's position in the
     * map.
     */
    private static void register(StandKit kit) { KITS.put(kit.id, kit); }

    /** Forces class init, which registers all kits and builds {@link #ORDERED}. */
    public static void init() {}

    /** Stands are sorted by part, then {@link StandOrder} rank, into the slots stands held in
     *  registration order; styles keep their own slots. */
    private static void buildOrder() {
        List<StandKit> stands = stands();
        // List.sort is stable, so stands tied on both part and rank keep their registration order.
        stands.sort(Comparator.comparingInt((StandKit k) -> k.part).thenComparingInt(k -> StandOrder.index(k.id)));
        int next = 0;
        // Example: registration order A (part 4), S (style), B (part 3) sorts stands to B, A,
        // giving ORDERED = B, S, A; next never overruns because the non-style slots number exactly
        // stands.size().
        for (StandKit k : KITS.values()) ORDERED.add(k.style ? k : stands.get(next++));
    }

    /**
     * A null id returns null without touching the map; an unregistered id also yields null.
     */
    public static StandKit get(String id) { return id == null ? null : KITS.get(id); }

    /**
     * Read-only view over ORDERED; callers cannot add or reorder kits through it.
     */
    public static Collection<StandKit> all() { return Collections.unmodifiableList(ORDERED); }

    /** Non-style kits only, in registration order. */
    public static List<StandKit> stands() {
        // A fresh list on every call, which lets buildOrder sort it in place without disturbing
        // the registry.
        List<StandKit> out = new ArrayList<>();
        for (StandKit k : KITS.values()) if (!k.style) out.add(k);
        return out;
    }

    /**
     * Copy of the map's keys, in registration order rather than display order.
     */
    public static List<String> ids() { return new ArrayList<>(KITS.keySet()); }
}
