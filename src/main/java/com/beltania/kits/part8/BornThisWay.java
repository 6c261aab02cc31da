/*
 * Marks enemies with a timed touch, then sends a rider to ram a marked enemy whenever something
 * near them is open. That can be a block near them whose boolean state property turns true, a
 * container they have open, or a thrown item lying open within PEN_REACH. All per-user data lives
 * in one State returned by newState and read back through rt.st(). tick runs the pen, touch, ride
 * and frost updates in that order, so a pen that lands on a tick can bring the rider on that same
 * tick. Moves spend and build Chill, frost stacks slow and then blind, and playbook tells an
 * automated controller when to use each slot.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

public class BornThisWay extends StandKit {
    /**
     * Per-victim mark. until is the tick it expires; lastRide starts at -1000 so the first
     * RIDE_GAP check passes; open is the last scan of open positions near the victim, so only
     * positions missing from it count as newly opened.
     */
    static final class Touch { int until; int lastRide = -1000; Set<class_2338> open = new HashSet<>(); Touch(int u){ until = u; } }
    /**
     * A thrown item lying open at at until the until tick. prop is the visible entity and body the
     * hurtbox that shuts it; kind indexes the OPEN_ arrays (0 to 2).
     */
    static final class Pen { final class_243 at; final int until; final StandProjectileEntity prop; final BatchDUtil.Body body; final int kind; boolean capped;
        Pen(class_243 a, int u, StandProjectileEntity p, BatchDUtil.Body b, int k){ at = a; until = u; prop = p; body = b; kind = k; }
        /**
         * For kind 1 this gives "OPEN NOTEBOOK - HIT TO SHUT IT".
         */
        String label(){ return "OPEN " + OPEN_NAME[kind] + " - HIT TO " + OPEN_SHUT[kind] + " IT"; } }
    /**
     * The ordinal is sent as the cause code in causeCode, so reordering changes what receivers of
     * cue 908 see. ULT rides are never closed by closed() and are skipped by rideTick.
     */
    enum Cause { PEN, DOOR, CONTAINER, ULT }
    /**
     * One rider run. until is start + RIDE_MAX, and the first ram is lined up 6 ticks after start.
     * chargeAt and chargeEnd are -1 while no ram is lined up. hit holds the entity ids struck in
     * the current charge, so each enemy is hit at most once per ram.
     */
    static final class Ride {
        final class_1309 victim; final Cause cause; final class_2338 door; final int start, until; class_243 pos;
        int nextRam; int chargeAt = -1, chargeEnd = -1; class_243 from, dir; final Set<Integer> hit = new HashSet<>();
        boolean blinded;
        Ride(class_1309 v, Cause c, class_2338 d, int now, class_243 sp){ victim = v; cause = c; door = d; start = now; until = now + RIDE_MAX; pos = sp; nextRam = now + 6; }
    }
    /**
     * stacks stays in 0..3; until is when all stacks drop at once; blindedAt starts at -1000 so
     * the first third stack can blind.
     */
    static final class Frost { int stacks; int until; int blindedAt = -1000; }
    /**
     * penFlying, penLast and penFlyingKind track a thrown item in the air; nextOpen cycles which
     * item the next throw uses. guardUntil is the Kick-Start window, and jabStep with jabAt is the
     * three-shot jab combo.
     */
    static final class State {
        /**
         * Keyed by entity object identity rather than equals, one entry per live entity object.
         */
        final Map<class_1309, Touch> touched = new IdentityHashMap<>();
        final Map<class_1309, Frost> frost = new IdentityHashMap<>();
        StandProjectileEntity penFlying; class_243 penLast; int penFlyingKind;
        int nextOpen;
        Pen pen; Ride ride;
        int guardUntil;
        int jabStep; int jabAt = -100;
    }

    // ------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------
    static final class_2960 FROST_ID = BatchDUtil.id("born_this_way_frost");
    /**
     * Tag keys for Tags.show and Tags.clear; each clear only touches the tag under its own key.
     */
    static final String K_TOUCH = "btw_touch", K_RIDER = "btw_rider", K_PEN = "btw_pen", K_FROST = "btw_frost", K_BLIZZ = "btw_blizzard";
    static final float TOUCH_COST = 10f, PEN_COST = 15f, WIND_COST = 20f, ULT_COST = 60f;
    public static final float RIDE_RAM = 1.8f;
    /**
     * In ticks. TOUCH_LIFE 400 is the 20 s the touch info gives, PEN_OPEN 120 is 6 s, and RIDE_GAP
     * is the least time between the end of one ride on a victim and the start of the next.
     */
    static final int TOUCH_LIFE = 400, PEN_OPEN = 120, RIDE_MAX = 80, RIDE_GAP = 100;
    /**
     * A ram cycle is RAM_EVERY ticks: RAM_TELL of warning, RAM_TICKS of charge, and the remaining
     * 10 ticks of rest (see rideTick).
     */
    static final int RAM_EVERY = 30, RAM_TELL = 10, RAM_TICKS = 10;
    /**
     * The rider moves RAM_SPEED blocks per charge tick. FROST_SLOW is per stack, so 3 stacks pass
     * -0.18 to the slow.
     */
    static final double RAM_SPEED = 0.9, PEN_REACH = 6.0, FROST_SLOW = 0.06;

    /**
     * Parallel arrays indexed by Pen.kind: 0 pen, 1 notebook, 2 phone.
     */
    static final String[] OPEN_THROWN = { "btw_pen", "btw_notebook", "btw_phone" };
    static final String[] OPEN_LYING = { "btw_pen_open", "btw_notebook_open", "btw_phone_open" };
    static final String[] OPEN_NAME = { "PEN", "NOTEBOOK", "PHONE" };
    static final String[] OPEN_SHUT = { "CAP", "SHUT", "SHUT" };

    public BornThisWay() {
        super("born_this_way", "Born This Way");
        rig = RigFamily.HUMANOID; grounded = true;
        palette = new int[]{ 2500139, 13225171, 12100313, 10478591, 15913532, 5921379 };
        resourceName = "Chill"; resourceColor = -6298625;
        // The numbers here match the code: +3 in onDealtHit, +8 in chargeStep and chargeRam, +6 in
        // startRide.
        resourceHow = "Chill fills as you fight: +3 for every ice shard that lands, +8 for every ram that lands, +6 when the rider comes for someone. "
                + "A touch costs " + (int) TOUCH_COST + ", a pen " + (int) PEN_COST + ", Freezing Wind " + (int) WIND_COST + ", Blizzard Ride " + (int) ULT_COST + ".";
        role = "Trap zoner / automatic stand"; canonStats = "CBAAEE"; user = "Kei Nijimura"; part = 8;
        plan = "Touch them once; from then on, anything they open - a door, a chest, or the pen you throw at "
                + "their feet - brings the rider, who rams them through a freezing wind until somebody closes it.";
        set(Slot.JAB, new IceShards());
        set(Slot.HEAVY, new Ram());
        set(Slot.SIGNATURE, new ColdTouch());
        set(Slot.SPECIAL_1, new PenToss());
        set(Slot.SPECIAL_2, new FreezingWind());
        set(Slot.DEFENSIVE, new KickStart());
        set(Slot.MOBILITY, new BackSeat());
        set(Slot.ULTIMATE, new BlizzardRide());
    }

    /**
     * Every helper casts rt.st() to State, so the runtime must hold the object made here.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Expired entries stay in the map until touchTick removes them, so the until check is what
     * decides.
     */
    public static boolean touched(StandRuntime rt, class_1309 e) { Touch t = ((State) rt.st()).touched.get(e); return t != null && t.until > rt.now(); }
    public static boolean ridingAt(StandRuntime rt, class_1309 e) { State s = (State) rt.st(); return s.ride != null && s.ride.victim == e; }
    /**
     * Capping a pen also runs closePen, which clears s.pen, so the capped test mostly covers the
     * window inside the hurtbox callback.
     */
    public static boolean penOpen(StandRuntime rt) { State s = (State) rt.st(); return s.pen != null && !s.pen.capped; }
    public static String openThing(StandRuntime rt) { State s = (State) rt.st(); return s.pen == null ? null : OPEN_NAME[s.pen.kind]; }
    /**
     * Returns 0 for an entity that never got frost or whose stacks ran out and were removed.
     */
    public static int frostOn(StandRuntime rt, class_1309 e) { Frost f = ((State) rt.st()).frost.get(e); return f == null ? 0 : f.stacks; }

    // ------------------------------------------------------------------
    // Cold Touch
    // ------------------------------------------------------------------
    static void touch(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st(); int now = rt.now();
        Touch t = s.touched.get(e);
        if (t == null) { t = new Touch(now + TOUCH_LIFE); t.open = openNear(rt.level(), e); s.touched.put(e, t); }
        else t.until = now + TOUCH_LIFE;
        Tags.show(e, K_TOUCH, "COLD TOUCH " + BatchDUtil.wholeSecs(TOUCH_LIFE) + "s", -8599297, 15);
        // Cue 906 carries the touch duration; untouch sends the same code with 0.
        BatchDUtil.cue(e, 906, (double) TOUCH_LIFE, 0, 0, rt.p.method_5628());
        rt.level().method_14199(class_2398.field_28013, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 10, 0.3, 0.4, 0.3, 0.02);
    }

    /**
     * Removes the mark and its tag. Calling it on an unmarked entity does nothing, and a removed
     * entity only loses its map entry.
     */
    static void untouch(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        if (s.touched.remove(e) == null || e.method_31481()) return;
        Tags.clear(e, K_TOUCH);
        BatchDUtil.cue(e, 906, 0, 0, 0, rt.p.method_5628());
    }

    /**
     * Scans a 5 by 4 by 5 box of 100 positions around e's block: two blocks to each side
     * horizontally and from one below to two above. A position is kept when its block state has
     * the property and it is true.
     */
    static Set<class_2338> openNear(class_3218 level, class_1309 e) {
        Set<class_2338> out = new HashSet<>();
        class_2338 c = e.method_24515();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = -1; dy <= 2; dy++) {
                    class_2338 p = c.method_10069(dx, dy, dz);
                    class_2680 bs = level.method_8320(p);
                    if (!bs.method_28498(class_2741.field_12537)) continue;
                    if (bs.method_11654(class_2741.field_12537)) out.add(p.method_10062());
                }
        return out;
    }

    // ------------------------------------------------------------------
    // the rider
    // ------------------------------------------------------------------
    static boolean doorOpen(class_3218 level, class_2338 p) {
        class_2680 bs = level.method_8320(p);
        return bs.method_28498(class_2741.field_12537) && bs.method_11654(class_2741.field_12537);
    }

    /** Is the target opening a container? Only player victims, who have one. */
    static boolean containerOpen(class_1309 e) {
        return e instanceof class_3222 sp && sp.field_7512 != sp.field_7498;
    }

    /**
     * Runs every tick over a copy of the keys, because untouch removes entries while the loop
     * runs. Marks are dropped when the entity is not live, is in another level, or has expired.
     * Tags refresh every 10 ticks and the open scan runs on even ticks only. The snapshot is
     * replaced on every scan, even when no ride can start, so a door opened during the gap does
     * not trigger once the gap ends.
     */
    static void touchTick(StandRuntime rt, State s, int now) {
        if (s.touched.isEmpty()) return;
        class_3218 level = rt.level();
        for (class_1309 e : new ArrayList<>(s.touched.keySet())) {
            Touch t = s.touched.get(e);
            if (!BatchDUtil.live(e) || e.method_37908() != level || now >= t.until) { untouch(rt, e); continue; }
            if (now % 10 == 0) Tags.show(e, K_TOUCH, "COLD TOUCH " + BatchDUtil.wholeSecs(t.until - now) + "s", -8599297, 15);
            if (now % 2 != 0) continue;
            Set<class_2338> open = openNear(level, e);
            class_2338 fresh = null;
            // Takes any one position open now but absent from the last scan; the order among
            // several is the set's iteration order.
            for (class_2338 p : open) if (!t.open.contains(p)) { fresh = p; break; }
            t.open = open;

            // Only one ride exists at a time across all victims. Each victim also waits RIDE_GAP
            // after their last ride: one that ended at tick 500 allows the next at 600.
            if (!rt.summoned || s.ride != null || now - t.lastRide < RIDE_GAP) continue;
            // An open pen in reach wins first, then an open container, then a
            // freshly opened door. One ride gap covers all.
            if (s.pen != null && !s.pen.capped && e.method_19538().method_1022(s.pen.at) <= PEN_REACH) {
                startRide(rt, e, Cause.PEN, null); continue;
            }
            if (containerOpen(e)) { startRide(rt, e, Cause.CONTAINER, null); continue; }
            if (fresh != null) startRide(rt, e, Cause.DOOR, fresh);
        }
    }

    /**
     * Clears s.pen before anything else, so a second call or a re-entry returns at once. A why
     * message and the shut sound appear only while the prop is still alive. Both entities are
     * discarded either way.
     */
    static void closePen(StandRuntime rt, String why) {
        State s = (State) rt.st(); Pen p = s.pen; if (p == null) return; s.pen = null;
        if (why != null && p.prop != null && !p.prop.method_31481()) {
            Tags.show(p.body != null ? p.body : p.prop, K_PEN, why, 0xfff0f0f0, 20);
            rt.soundAt(p.at, class_3417.field_14862.comp_349(), 0.8f, 1.8f);
        }
        BatchDUtil.discard(p.prop); BatchDUtil.discard(p.body);
    }

    /** The pen physics: a thrown pen flies, lands, and lies open for PEN_OPEN ticks. */
    static void penTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        StandProjectileEntity f = s.penFlying;
        if (f != null) {
            if (f.method_31481()) {
                s.penFlying = null;
                // Land it where it was last seen, or at the user's feet if it never was.
                class_243 at = BatchDUtil.floor(level, s.penLast == null ? rt.p.method_19538() : s.penLast);
                // Any earlier pen is removed before the new one is placed, so at most one lies
                // open.
                closePen(rt, null);
                StandProjectileEntity prop = BatchDUtil.prop(rt, OPEN_LYING[s.penFlyingKind], at.method_1031(0, 0.02, 0), rt.flatLook(), 1.4f);
                // Any hit on the hurtbox from someone other than the user or a teammate caps the
                // pen. It reads the current s.pen at hit time, and closePen discards older bodies,
                // so that pen is the one this body belongs to.
                BatchDUtil.Body body = BatchDUtil.hurtbox(rt, at, 0.45f, (by, tags) -> {
                    State st = (State) rt.st();
                    if (st.pen == null || st.pen.capped) return;
                    if (by != rt.p && !BatchDUtil.teammate(rt.p, by)) {
                        st.pen.capped = true;
                        closePen(rt, st.pen.kind == 0 ? "CAPPED" : "SHUT");
                    }
                });
                // Open for PEN_OPEN ticks from landing, e.g. landed at tick 300 closes at 420.
                s.pen = new Pen(at, now + PEN_OPEN, prop, body, s.penFlyingKind);
                level.method_14199(class_2398.field_28013, at.field_1352, at.field_1351 + 0.3, at.field_1350, 10, 0.3, 0.2, 0.3, 0.02);
                rt.soundAt(at, s.penFlyingKind == 1 ? class_3417.field_17481 : class_3417.field_15197, 1f, 1.8f);
                Tags.show(body, K_PEN, s.pen.label(), -8599297, 15);
            } else s.penLast = f.method_19538();
        }

        Pen p = s.pen; if (p == null) return;
        // Also closes if something else removed the prop, so a pen never stays open without its
        // visible item.
        if (now >= p.until || p.prop == null || p.prop.method_31481()) { closePen(rt, null); return; }
        if (now % 10 == 0) Tags.show(p.body, K_PEN, p.label() + " " + BatchDUtil.wholeSecs(p.until - now) + "s", -8599297, 15);
        // Snow ring marking the pen's reach.
        if (now % 5 == 0) for (int i = 0; i < 10; i++) {
            double ang = i * Math.PI / 5.0 + now * 0.03;
            level.method_14199(class_2398.field_28013, p.at.field_1352 + Math.cos(ang) * PEN_REACH, p.at.field_1351 + 0.1,
                    p.at.field_1350 + Math.sin(ang) * PEN_REACH, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Adds n stacks, capped at 3, and resets the 60-tick expiry. It passes -FROST_SLOW times
     * stacks under FROST_ID, e.g. 2 stacks give -0.12. At 3 stacks it applies the 20-tick effect
     * if more than 200 ticks have passed since the last time; otherwise it only updates the stack
     * count tag.
     */
    static void addFrost(StandRuntime rt, class_1309 e, int n) {
        State s = (State) rt.st(); int now = rt.now();
        Frost f = s.frost.computeIfAbsent(e, k -> new Frost());
        f.stacks = Math.min(3, f.stacks + n); f.until = now + 60;
        BatchDUtil.slow(e, FROST_ID, -FROST_SLOW * f.stacks);
        if (f.stacks >= 3 && now - f.blindedAt > 200) {
            f.blindedAt = now;
            e.method_6092(new class_1293(class_1294.field_5919, 20, 0, false, false, true));
            Tags.show(e, K_FROST, "EYES FREEZING", -8599297, 20);
        } else Tags.show(e, K_FROST, "FROST " + f.stacks + "/3", -8599297, 15);
        BatchDUtil.cue(e, 907, (double) 60, f.stacks, 0, rt.p.method_5628());
        rt.level().method_14199(class_2398.field_28013, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 8, 0.3, 0.5, 0.3, 0.02);
    }

    /**
     * Stacks never decay one by one. An entry lives until its 60-tick timer runs out or the entity
     * is not live, then its slow, tag and cue 907 are removed together.
     */
    static void frostTick(StandRuntime rt, State s, int now) {
        if (s.frost.isEmpty()) return;
        for (class_1309 e : new ArrayList<>(s.frost.keySet())) {
            Frost f = s.frost.get(e);
            if (!BatchDUtil.live(e) || now >= f.until) {
                s.frost.remove(e);
                BatchDUtil.unslow(e, FROST_ID);
                if (!e.method_31481()) { Tags.clear(e, K_FROST); BatchDUtil.cue(e, 907, 0, 0, 0, rt.p.method_5628()); }
            }
        }
    }

    // ------------------------------------------------------------------
    // the ride
    // ------------------------------------------------------------------

    static void rev(StandRuntime rt, class_243 at, float volume, float pitch) {
        rt.soundAt(at, class_3417.field_15134, volume * 0.8f, 0.5f * pitch);
        rt.soundAt(at, class_3417.field_15013, volume * 0.5f, 0.7f * pitch);
    }

    /**
     * Does nothing without a live stand. A null position recalls the stand only when it is
     * detached; any other value sends it out to that spot.
     */
    static void riderAt(StandRuntime rt, class_243 at) {
        if (rt.stand == null || rt.stand.method_31481()) return;
        if (at == null) { if (rt.stand.isDetached()) rt.stand.setRemote(null); }
        else rt.stand.setRemote(at);
    }

    /** Cause code sent with the rider cue; a lying notebook or phone gets its own. */
    static int causeCode(StandRuntime rt, Cause c) {
        State s = (State) rt.st();
        if (c == Cause.PEN && s.pen != null && s.pen.kind > 0) return 3 + s.pen.kind;
        return c.ordinal();
    }

    /**
     * Does nothing if a ride already runs. base is the flat direction from the victim to the user;
     * the flatLook fallback is passed as the opposite of the look. Eight candidates 45 degrees
     * apart at radius 4.5 are tried, starting on the user's side. The first one with line of sight
     * at head height where standAt finds a place wins. Example: user due east gives a first try
     * 4.5 blocks east of the victim.
     */
    static void startRide(StandRuntime rt, class_1309 v, Cause cause, class_2338 door) {
        State s = (State) rt.st(); if (s.ride != null) return;
        class_3218 level = rt.level();
        // Place the rider 4.5 blocks from the victim, starting on your side and
        // turning round them until a spot is in their sight.
        class_243 spot = null;
        class_243 base = BatchDUtil.flat(rt.p.method_19538().method_1020(v.method_19538()), rt.flatLook().method_1021(-1));
        for (int i = 0; i < 8 && spot == null; i++) {
            double ang = Math.atan2(base.field_1350, base.field_1352) + i * Math.PI / 4.0;
            class_243 want = v.method_19538().method_1031(Math.cos(ang) * 4.5, 0.2, Math.sin(ang) * 4.5);
            if (!Hitbox.los(level, v.method_19538().method_1031(0, 1, 0), want.method_1031(0, 1, 0), v)) continue;
            spot = BatchDUtil.standAt(level, want);
        }
        // With no usable spot, the rider appears 2 blocks from the victim toward the user, with no
        // sight or footing check.
        if (spot == null) spot = v.method_19538().method_1019(base.method_1021(2));

        int now = rt.now();
        s.ride = new Ride(v, cause, door, now, spot);
        // lastRide is set at the start and again in endRide, so the gap is measured from the end
        // of the ride.
        Touch t = s.touched.get(v); if (t != null) t.lastRide = now;
        rt.addResource(6);
        riderAt(rt, spot); rt.anim(19);
        level.method_14199(class_2398.field_28013, spot.field_1352, spot.field_1351 + 1, spot.field_1350, 30, 0.6, 0.8, 0.6, 0.05);
        rev(rt, spot, 0.8f, 1.6f);
        rt.soundAt(spot, class_3417.field_27848, 1.2f, 0.6f);

        String what = switch (cause) {
            case PEN -> "THE " + (s.pen != null ? OPEN_NAME[s.pen.kind] : "PEN") + " WAS OPEN";
            case DOOR -> "YOU OPENED A DOOR";
            case CONTAINER -> "YOU OPENED SOMETHING";
            case ULT -> "BLIZZARD";
        };
        Tags.show(v, K_RIDER, "THE RIDER IS HERE - " + what, -8599297, 30);
        BatchDUtil.cue(v, 908, (double) RIDE_MAX, 0, causeCode(rt, cause), rt.p.method_5628());
    }

    /**
     * Clears s.ride first, so repeated calls are harmless. It recalls the stand and shows why or
     * clears the rider tag. Victim entries that were removed skip the tag and cue.
     */
    static void endRide(StandRuntime rt, String why) {
        State s = (State) rt.st(); Ride r = s.ride; if (r == null) return; s.ride = null;
        riderAt(rt, null);
        class_1309 v = r.victim;
        Touch t = v == null ? null : s.touched.get(v); if (t != null) t.lastRide = rt.now();
        if (v != null && !v.method_31481()) {
            if (why != null) Tags.show(v, K_RIDER, why, 0xfff0f0f0, 20); else Tags.clear(v, K_RIDER);
            BatchDUtil.cue(v, 908, 0, 0, 0, rt.p.method_5628());
        }
        if (r.pos != null) rt.level().method_14199(class_2398.field_28013, r.pos.field_1352, r.pos.field_1351 + 1, r.pos.field_1350, 16, 0.5, 0.6, 0.5, 0.03);
    }

    /** Whether what brought the rider has been shut again. */
    static boolean closed(StandRuntime rt, Ride r) {
        State s = (State) rt.st();
        return switch (r.cause) {
            case PEN -> s.pen == null || s.pen.capped;
            case DOOR -> r.door == null || !doorOpen(rt.level(), r.door);
            case CONTAINER -> !containerOpen(r.victim);
            case ULT -> false;
        };
    }

    /** Aim the next ram at the victim and warn them. */
    static void lineUp(StandRuntime rt, Ride r, int tell) {
        int now = rt.now();
        r.from = r.pos;
        r.dir = BatchDUtil.flat(r.victim.method_19538().method_1020(r.pos), rt.flatLook());
        r.chargeAt = now + tell; r.chargeEnd = r.chargeAt + RAM_TICKS;
        r.hit.clear();
        Tags.show(r.victim, K_RIDER, "RAM!", -42406, tell + 2);
        // The cue carries the remaining ride ticks, at least 1, and 1 as its second value while a
        // ram is lined up; rideTick sends 0 there once the charge ends.
        BatchDUtil.cue(r.victim, 908, (double) Math.max(1, r.until - now), 1, causeCode(rt, r.cause), rt.p.method_5628());
        rev(rt, r.pos, 1f, 1.2f);
    }

    /** Move the rider one tick along the line. Returns false when the charge ends. */
    static boolean chargeStep(StandRuntime rt, Ride r, float dmg, int stun, boolean ult) {
        int now = rt.now(); class_3218 level = rt.level();
        class_243 next = r.pos.method_1019(r.dir.method_1021(RAM_SPEED));
        // A wall or a drop ahead ends the ram.
        if (BatchDUtil.safeDistance(level, r.pos, r.dir, RAM_SPEED) < 0.45) { r.chargeAt = -1; return false; }
        class_243 prev = r.pos; r.pos = next; riderAt(rt, r.pos);

        for (class_1309 e : Hitbox.capsule(level, rt.p, prev.method_1031(0, 0.8, 0), r.dir, 1.1, 1.1)) {
            if (!BatchDUtil.enemy(rt, e) || !r.hit.add(e.method_5628())) continue;
            Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(1.2, 0.2).dir(r.dir).flags(0x800 | (ult ? 64 : 0));
            if (!ult) h.slot(r.cause == Cause.PEN ? Slot.SPECIAL_1 : Slot.SIGNATURE);
            h.origin = prev;
            if (Combat.hit(BatchDUtil.safe(h)) && !ult) rt.addResource(8);
            rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.7f);
        }
        level.method_14199(class_2398.field_28013, prev.field_1352, prev.field_1351 + 0.5, prev.field_1350, 4, 0.3, 0.3, 0.3, 0.02);

        if (now >= r.chargeEnd) { r.chargeAt = -1; return false; }
        return true;
    }

    static void rideTick(StandRuntime rt, State s, int now) {
        Ride r = s.ride;
        // BlizzardRide.tick drives ULT rides, so this only handles rides started by touchTick.
        if (r == null || r.cause == Cause.ULT) return; // the ult ticks its own ride
        class_1309 v = r.victim;
        // Ends silently when the stand is not summoned or the victim is not live, in another level
        // or more than 48 blocks from the user.
        if (!rt.summoned || !BatchDUtil.live(v) || v.method_37908() != rt.level() || v.method_5739(rt.p) > 48) { endRide(rt, null); return; }
        if (closed(rt, r)) { endRide(rt, "CLOSED - THE RIDER IS GONE"); return; }
        // Also ends once the rider is more than 24 blocks from the victim, e.g. after a victim
        // outruns it.
        if (now >= r.until || r.pos.method_1022(v.method_19538()) > 24) { endRide(rt, null); return; }

        class_3218 level = rt.level();
        // Worked timing for a ride starting at tick S. lineUp at S+6 gives a charge from S+16 to
        // S+26, then nextRam S+36 and a charge from S+46 to S+56. The next lineUp at S+66 charges
        // from S+76 but is cut off at S+80.
        if (r.chargeAt >= 0) {
            if (now < r.chargeAt) {
                if (now % 2 == 0) for (int i = 1; i <= 9; i++) {
                    class_243 q = r.from.method_1019(r.dir.method_1021(i));
                    level.method_14199(class_2398.field_28013, q.field_1352, q.field_1351 + 0.1, q.field_1350, 1, 0.05, 0, 0.05, 0);
                }
            } else if (!chargeStep(rt, r, RIDE_RAM, 10, false)) { r.nextRam = now + RAM_EVERY - RAM_TELL - RAM_TICKS; BatchDUtil.cue(v, 908, (double) Math.max(1, r.until - now), 0, causeCode(rt, r.cause), rt.p.method_5628()); }
        } else if (now >= r.nextRam) lineUp(rt, r, RAM_TELL);

        // Every 10 ticks the victim gains a frost stack if within 6 blocks of the rider, enough to
        // reach 3 stacks in 30 ticks.
        if (now % 10 == 0 && v.method_19538().method_1022(r.pos) <= 6.0) addFrost(rt, v, 1);
        if (now % 3 == 0) level.method_14199(class_2398.field_28013, r.pos.field_1352, r.pos.field_1351 + 1, r.pos.field_1350, 3, 0.8, 0.6, 0.8, 0.04);
    }

    // ------------------------------------------------------------------
    // tick housekeeping + contract hooks
    // ------------------------------------------------------------------
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st(); int now = rt.now();
        penTick(rt, s, now);
        touchTick(rt, s, now);
        rideTick(rt, s, now);
        frostTick(rt, s, now);
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only the jab's shards build Chill; the ultimate's shards carry flag 64 and don't.
        if (hit.via instanceof StandProjectileEntity sp && "btw_shard".equals(sp.visual()) && !hit.has(64))
            rt.addResource(3);
    }

    /**
     * Bit 1: a non-ultimate ride. Bit 2: an uncapped pen. Bit 4: at least one live, unexpired
     * touch. A ride plus a touch gives 5.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st(); int f = 0;
        if (s.ride != null && s.ride.cause != Cause.ULT) f |= 1;
        if (s.pen != null && !s.pen.capped) f |= 2;
        for (Map.Entry<class_1309, Touch> en : s.touched.entrySet()) if (BatchDUtil.live(en.getKey()) && en.getValue().until > rt.now()) { f |= 4; break; }
        return f;
    }

    /**
     * Acts only while a KickStart action runs and before guardUntil. Hits flagged 32, 64 or 4096
     * pass untouched. The first other hit uses up the guard, sets the action flag that lets
     * KickStart.tick run longer, and halves the damage in place. Every path returns false. An
     * attacker within 5 blocks is struck and touched one tick later, and is checked again for
     * being alive when that runs.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st(); int now = rt.now();
        if (!(rt.action instanceof KickStart) || now >= s.guardUntil) return false;
        if (hit.has(32) || hit.has(64) || hit.has(4096)) return false;
        s.guardUntil = 0; ActionData.of(rt).flag = true;
        hit.damage *= 0.5f;
        class_1309 attacker = hit.attacker;
        rev(rt, rt.p.method_19538(), 1f, 1.8f);
        if (attacker != null && attacker != rt.p && attacker.method_5805() && attacker.method_5739(rt.p) < 5) {
            rt.schedule(1, () -> {
                if (!attacker.method_5805()) return;
                class_243 d = BatchDUtil.flat(attacker.method_19538().method_1020(rt.p.method_19538()), rt.flatLook());
                Hit h = Hit.of(rt.p, attacker, 1.5f).stun(8).push(2.5, 0.15).dir(d).flags(2048);
                h.origin = rt.p.method_19538();
                Combat.hit(BatchDUtil.safe(h));
                touch(rt, attacker);
            });
        }
        return false;
    }

    /**
     * Ends only the ride; pens, touches and frost keep running, though touchTick starts no rides
     * while unsummoned.
     */
    @Override public void onDesummon(StandRuntime rt) { endRide(rt, null); }

    /**
     * Ends the ride and the pen, discards a flying item, and strips every touch and frost slow
     * with its tag. Loops run over copies because untouch edits the map.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st(); if (s == null) return;
        endRide(rt, null); closePen(rt, null);
        BatchDUtil.discard(s.penFlying); s.penFlying = null;
        for (class_1309 e : new ArrayList<>(s.touched.keySet())) untouch(rt, e);
        for (class_1309 e : new ArrayList<>(s.frost.keySet())) { BatchDUtil.unslow(e, FROST_ID);
            if (!e.method_31481()) { Tags.clear(e, K_FROST); BatchDUtil.cue(e, 907, 0, 0, 0, rt.p.method_5628()); } }
        s.frost.clear(); s.guardUntil = 0;
    }

    // ================= JAB - Ice Shards ===================================
    static final class IceShards extends Move {
        /**
         * Indexed by the combo step 0, 1, 2; NEXT is the jab cooldown after that step, so the
         * third shot is followed by a 32-tick rest.
         */
        static final float[] DMG = { 0.5f, 0.5f, 0.6f };
        static final int[] STUN = { 1, 1, 3 };
        static final int[] NEXT = { 10, 10, 32 };
        IceShards() { super("Ice Shards", 0);
            info = "Ice shards (1.8 blocks a tick, about 7 blocks), 3 in a row: 0.5 / 0.5 / 0.6 dmg, 1 / 1 / 3 stun (a flinch, never a hold), then a short rest (+3 Chill a hit)"; }
        /**
         * The combo resets when more than 20 ticks pass since the last jab. Example: jabs at 0, 10
         * and 20 fire steps 0, 1 and 2. A jab at 30 after a step-0 jab at 0 starts at step 0
         * again. The shard lives 4 ticks at 1.8 blocks a tick, about the 7 blocks the info gives.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); int now = rt.now();
            if (now - s.jabAt > 20) s.jabStep = 0;
            int i = s.jabStep % 3; s.jabStep = (i + 1) % 3; s.jabAt = now;
            StandProjectileEntity p = Shots.projectile(rt, "btw_shard", DMG[i], STUN[i]);
            p.life = 4; p.push = 0.05;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0);
            Shots.fire(rt, p, from, rt.look(), 1.8);
            rt.setCooldown(Slot.JAB, NEXT[i]);
            rt.anim(i == 2 ? 8 : i == 0 ? 1 : 2);
            rt.sound(class_3417.field_14583, 0.8f, 1.5f + i * 0.1f);
            return false;
        }
    }

    // ================= HEAVY - Ram ========================================
    static final class Ram extends Move {
        Ram() { super("Ram", 160); stamina = 10;
            info = "The rider revs beside you for 8 ticks (a line of snow shows its path), then rides 9 blocks the "
                    + "way you face (stopping at walls and drops): 3 dmg, 12 stun, 1.2 blocks of push to anyone in its way "
                    + "(+8 Chill). With the rider already out at someone: it lines up its next ram on them now (10-tick warning, 1.8 dmg, 10 stun)"; }
        /**
         * With a non-ultimate ride active it only lines the rider's next ram up on its victim, if
         * one is not already lined up. Otherwise it starts the 8-tick windup of a straight dash
         * from 0.4 blocks behind the user along the flat look.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); ActionData d = ActionData.reset(rt);
            if (s.ride != null && s.ride.cause != Cause.ULT) {
                if (s.ride.chargeAt < 0) lineUp(rt, s.ride, RAM_TELL);
                rt.anim(11); return false;
            }
            d.point = rt.p.method_19538().method_1019(rt.flatLook().method_1021(-0.4));
            d.dir = rt.flatLook();
            rt.anim(19);
            rt.windup(8); rev(rt, rt.p.method_19538(), 1f, 1f);
            return true;
        }
        /**
         * Ticks 0 to 7 draw the 9-block path every other tick. At tick 8 a private Ride is built
         * with the user as victim and kept only in ActionData, so rideTick and closed never see
         * it. chargeRam then runs each tick until it stops, and the action ends after tick 23.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt); class_3218 level = rt.level();
            if (d.point == null) return false;
            if (t < 8) {
                if (t % 2 == 0) for (int i = 1; i <= 9; i++) {
                    class_243 q = d.point.method_1019(d.dir.method_1021(i));
                    level.method_14199(class_2398.field_28013, q.field_1352, q.field_1351 + 0.1, q.field_1350, 1, 0.05, 0, 0.05, 0);
                }
                return true;
            }
            if (t == 8) {
                // Marked ULT so the cause code path and closed treat it as a ride nothing can
                // shut.
                Ride r = new Ride(rt.p, Cause.ULT, null, rt.now(), d.point);
                r.from = d.point; r.dir = d.dir; r.chargeAt = rt.now(); r.chargeEnd = rt.now() + RAM_TICKS;
                d.obj = r;
                rt.sound(class_3417.field_14706, 1f, 0.6f);
            }
            if (d.obj instanceof Ride r && r.chargeAt >= 0) {
                if (!chargeRam(rt, r)) r.chargeAt = -1;
                return true;
            }
            return t < 24;
        }
        /** One step of the Ram move's own charge; false once it has stopped. */
        static boolean chargeRam(StandRuntime rt, Ride r) {
            int now = rt.now(); class_3218 level = rt.level();
            if (BatchDUtil.safeDistance(level, r.pos, r.dir, RAM_SPEED) < 0.45 || now >= r.chargeEnd) return false;
            class_243 prev = r.pos; r.pos = prev.method_1019(r.dir.method_1021(RAM_SPEED)); riderAt(rt, r.pos);
            for (class_1309 e : Hitbox.capsule(level, rt.p, prev.method_1031(0, 0.8, 0), r.dir, 1.1, 1.1)) {
                if (!BatchDUtil.enemy(rt, e) || !r.hit.add(e.method_5628())) continue;
                Hit h = Hit.of(rt.p, e, 3.0f).stun(12).push(1.2, 0.2).dir(r.dir).flags(2048);
                h.origin = prev;
                if (Combat.hit(BatchDUtil.safe(h))) rt.addResource(8);
                rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.7f);
            }
            level.method_14199(class_2398.field_28013, prev.field_1352, prev.field_1351 + 0.5, prev.field_1350, 4, 0.3, 0.3, 0.3, 0.02);
            return true;
        }
        /**
         * Recalls the stand only when this move's own rider was used and no state ride needs it
         * placed.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st(); ActionData d = ActionData.of(rt);
            if (d.obj instanceof Ride && s.ride == null) riderAt(rt, null);
            d.obj = null;
        }
    }

    // ================= SIGNATURE - Cold Touch =============================
    static final class ColdTouch extends Move {
        ColdTouch() { super("Cold Touch", 60); stamina = 4; resourceCost = TOUCH_COST;
            info = "10 Chill. A 5-tick reach (3.5 blocks): 1 dmg, and they're touched for "
                    + "20 s - whenever they open something near them (a door, a trapdoor, a gate, a chest, or "
                    + "whatever you threw open within 6 blocks), the rider comes for them "
                    + "(every 1.5 s it lines up a ram with a 10-tick warning: "
                    + "1.8 dmg, 10 stun) - while your stand is out. Miss: nothing spent, 1 s cooldown"; }
        /**
         * Checked before start, but Chill is spent only at tick 5 once a target is found.
         */
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < TOUCH_COST) { rt.deny("Needs " + (int) TOUCH_COST + " Chill"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) { rt.anim(9); rt.windup(5); return true; }
        /**
         * At tick 5 it looks for a target within 3.5. A miss, or a failed spend, costs nothing but
         * adds 8 recovery and a 20-tick cooldown. A hit deals 1 damage with 6 stun and marks the
         * target for TOUCH_LIFE. The action runs until tick 9.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t != 5) return t < 10;
            class_1309 e = BatchDUtil.findTarget(rt, 3.5, 30);
            if (e == null || !rt.spendResource(TOUCH_COST)) { rt.recover(8); BatchDUtil.shortCooldown(rt, Slot.SIGNATURE, 20); return true; }
            Hit h = Hit.of(rt.p, e, 1f).stun(6).flags(2049);
            Combat.hit(h); touch(rt, e);
            rt.sound(class_3417.field_27852, 1.2f, 1.2f);
            return true;
        }
    }

    // ================= SPECIAL 1 - Toss It Open ===========================
    static final class PenToss extends Move {
        PenToss() { super("Toss It Open", 100); stamina = 4; resourceCost = PEN_COST;
            info = "15 Chill. Throw something shut in an arc - a capped pen, then a notebook, "
                    + "then a flip phone, in turn (about 13 blocks thrown level; 1 dmg if it hits someone). Wherever it lands "
                    + "it falls open and lies there for 6 s with a ring of snow 6 blocks "
                    + "round it: anyone you've touched inside the ring brings the rider. Anyone else's blow on it shuts it, "
                    + "and the rider leaves. One at a time"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < PEN_COST) { rt.deny("Needs " + (int) PEN_COST + " Chill"); return false; } return true; }
        /**
         * Any item still in the air is discarded, but a pen already lying open stays until the new
         * one lands. floorMod keeps kind in 0..2, so throws cycle pen, notebook, phone. penLast
         * starts at the throw point, so an item removed before its first update lands below where
         * it was thrown.
         */
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(PEN_COST)) return false;
            State s = (State) rt.st(); BatchDUtil.discard(s.penFlying);
            int kind = Math.floorMod(s.nextOpen, OPEN_THROWN.length); s.nextOpen = (kind + 1) % OPEN_THROWN.length;
            StandProjectileEntity p = Shots.projectile(rt, OPEN_THROWN[kind], 1f, 4);
            p.gravity = 0.04; p.life = 40;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0);
            // Aimed 0.12 above the look direction, with 0.04 gravity and a 40-tick life.
            Shots.fire(rt, p, from, rt.look().method_1031(0, 0.12, 0), 1.1);
            s.penFlying = p; s.penFlyingKind = kind; s.penLast = from;
            rt.anim(8);
            rt.sound(class_3417.field_15012, 1f, 1.4f);
            return false;
        }
    }

    // ================= SPECIAL 2 - Freezing Wind ==========================
    static final class FreezingWind extends Move {
        FreezingWind() { super("Freezing Wind", 140); stamina = 6; resourceCost = WIND_COST;
            info = "20 Chill. A freezing gust 7 blocks long from the rider (beside you, or out at someone - then it blows at them): "
                    + "1 dmg, 4 stun, pushed back 1.5 blocks and +1 Frost (each Frost slows 6% for 3 s; at 3 their eyes freeze - blind 1 s, once per 10 s)"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < WIND_COST) { rt.deny("Needs " + (int) WIND_COST + " Chill"); return false; } return true; }
        /**
         * With a ride whose victim is live, including a ULT ride, the gust starts 1 block above
         * the rider and points at the victim's box centre; otherwise it starts 0.4 below the
         * user's eye along the look. It hits enemies within 7 blocks, within 35 degrees of the
         * gust and in line of sight. Each takes 1 damage and one frost stack.
         */
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(WIND_COST)) return false;
            State s = (State) rt.st(); class_3218 level = rt.level();
            class_243 from, dir;
            if (s.ride != null && BatchDUtil.live(s.ride.victim)) {
                from = s.ride.pos.method_1031(0, 1, 0);
                dir = s.ride.victim.method_5829().method_1005().method_1020(from).method_1029();
            } else { from = rt.p.method_33571().method_1031(0, -0.4, 0); dir = rt.look(); }

            for (class_1309 e : Hitbox.sphere(level, rt.p, from, 7)) {
                if (!BatchDUtil.enemy(rt, e)) continue;
                class_243 to = e.method_5829().method_1005().method_1020(from);
                // Skips an entity centred on the origin, whose direction could not be normalised.
                if (to.method_1027() < 1e-4) continue;
                // The dot product is clamped to [-1, 1] so rounding cannot push acos out of range.
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(dir)))));
                if (ang > 35 || !Hitbox.los(level, from, e.method_5829().method_1005(), rt.p)) continue;
                Hit h = Hit.of(rt.p, e, 1f).stun(4).push(1.5, 0.1).dir(BatchDUtil.flat(dir, rt.flatLook())).flags(2048);
                h.origin = from; Combat.hit(BatchDUtil.safe(h));
                addFrost(rt, e, 1);
            }
            // Seven visual points along the gust, widening 0.15 per block, e.g. spread 1.05 at the
            // seventh.
            for (int i = 1; i <= 7; i++) {
                class_243 q = from.method_1019(dir.method_1021(i));
                double w = 0.15 * i;
                level.method_14199(class_2398.field_28013, q.field_1352, q.field_1351, q.field_1350, 4, w, w * 0.6, w, 0.05);
                level.method_14199(class_2398.field_11204, q.field_1352, q.field_1351, q.field_1350, 1, w * 0.5, w * 0.3, w * 0.5, 0.02);
            }
            rt.anim(7);
            rt.soundAt(from, class_3417.field_27848, 1.4f, 0.6f);
            rt.soundAt(from, class_3417.field_14706, 1f, 0.5f);
            return false;
        }
    }

    // ================= DEFENSIVE - Kick-Start =============================
    static final class KickStart extends Move {
        KickStart() { super("Kick-Start", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved, and an attacker "
                    + "within 5 is clipped by the bike - 1.5 dmg, 8 stun, pushed 2.5 blocks - and touched (as Cold Touch). Whiff = 14 recovery"; }
        /**
         * Opens the 10-tick guard that onIncoming checks; ActionData.reset clears the flag that
         * marks a used guard.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6); rev(rt, rt.p.method_19538(), 0.6f, 1.6f);
            return true;
        }
        /**
         * Without a blocked hit the action lasts through tick 10, and tick 11 adds 14 recovery.
         * After a blocked hit it runs to tick 12 with no recovery.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Clears the window so onIncoming cannot block after the action ends early.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    // ================= MOBILITY - Back Seat ===============================
    static final class BackSeat extends Move {
        BackSeat() { super("Back Seat", 100); stamina = 10;
            info = "Hop on behind the rider: a fast dash (about 6 blocks) the way you're moving (forward if standing still)"; }
        /**
         * Dashes along the horizontal part of moveVec, falling back to flatLook when it is null or
         * its squared length is 0.001 or less. The push is 1.2 horizontal and 0.18 up.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 1.2, 0.18, dir.field_1350 * 1.2));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_28013, f.field_1352, f.field_1351 + 0.2, f.field_1350, 10, 0.4, 0.1, 0.4, 0.02);
            rev(rt, rt.p.method_19538(), 0.9f, 1.4f);
            return false;
        }
    }

    // ================= ULTIMATE - Blizzard Ride ===========================
    static final class BlizzardRide extends Move {
        BlizzardRide() { super("Blizzard Ride", 800); stamina = 10; resourceCost = ULT_COST;
            info = "60 Chill, on someone you've touched within 24 (or the one you face within 8). 14-tick telegraph: "
                    + "the rider rides up 6 blocks from them and a ring of snow closes in (BLIZZARD over them). Then about 3 s of blizzard: "
                    + "3 Frost at once (kept topped up), five ice shards from the rider (0.9 dmg each, dodgeable), and a last "
                    + "ram through them after a 8-tick warning: 4.5 dmg, 16 stun. 9 max. Hitting you stops it; "
                    + "they escape by leaving 26 blocks during the telegraph. Nobody there: no Chill spent, 5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Chill"); return false; } return true; }
        /**
         * Picks among touched, live, unexpired targets within 24 blocks by the lowest score: angle
         * from the look in degrees plus half the distance. A target 10 degrees off at 8 blocks
         * scores 14; one 2 degrees off at 20 blocks scores 12 and wins. With none, it falls back
         * to findTarget at 8.
         */
        static class_1309 pick(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 best = null; double bestScore = Double.MAX_VALUE;
            class_243 eye = rt.p.method_33571();
            for (Map.Entry<class_1309, Touch> en : s.touched.entrySet()) {
                class_1309 e = en.getKey();
                if (!BatchDUtil.live(e) || en.getValue().until <= rt.now() || e.method_5739(rt.p) > 24) continue;
                class_243 to = e.method_5829().method_1005().method_1020(eye);
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
                double score = ang + to.method_1033() * 0.5;
                if (score < bestScore) { bestScore = score; best = e; }
            }
            return best != null ? best : BatchDUtil.findTarget(rt, 8, 40);
        }
        /**
         * With no target it adds 12 recovery and a 100-tick cooldown and spends nothing. Otherwise
         * it ends any current ride and puts the rider 6 blocks from the target. It tries the first
         * of eight angles where standAt finds a place, with no sight check, and otherwise uses 3
         * blocks toward the user. The ride is ULT, so rideTick leaves it to this move.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); ActionData d = ActionData.reset(rt);
            d.target = pick(rt);
            rt.anim(7);
            rt.windup(14);
            if (d.target == null) { rt.recover(12); BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100); rt.deny("Nobody touched or in front of you"); return false; }
            endRide(rt, null);
            // Place the rider 6 blocks from the target, starting on your side.
            class_1309 v = d.target; class_3218 level = rt.level();
            class_243 base = BatchDUtil.flat(rt.p.method_19538().method_1020(v.method_19538()), rt.flatLook().method_1021(-1));
            class_243 spot = null;
            for (int i = 0; i < 8 && spot == null; i++) {
                double ang = Math.atan2(base.field_1350, base.field_1352) + i * Math.PI / 4.0;
                spot = BatchDUtil.standAt(level, v.method_19538().method_1031(Math.cos(ang) * 6, 0.2, Math.sin(ang) * 6));
            }
            if (spot == null) spot = v.method_19538().method_1019(base.method_1021(3));
            Ride r = new Ride(v, Cause.ULT, null, rt.now(), spot);
            s.ride = r; riderAt(rt, spot);
            Tags.show(v, K_BLIZZ, "BLIZZARD", -8599297, 16);
            BatchDUtil.cue(v, 909, 66.0, 0, 0, rt.p.method_5628());
            rt.soundAt(v.method_19538(), class_3417.field_27848, 1.6f, 0.5f);
            rev(rt, spot, 1f, 0.9f);
            return true;
        }
        /**
         * Stops early when the target is gone or s.ride no longer holds a ULT ride. The 14-tick
         * telegraph shrinks the ring by 0.3 a tick, from radius 6 at t 0 to 2.1 at t 13. Chill is
         * spent only at t 14, after the 26-block escape check.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt); State s = (State) rt.st();
            class_1309 v = d.target; Ride r = s.ride; class_3218 level = rt.level();
            if (v == null || r == null || r.cause != Cause.ULT) return false;

            if (t < 14) {
                // The ring closing in.
                double rad = 6.0 - t * 0.3;
                if (t % 2 == 0) for (int i = 0; i < 16; i++) {
                    double ang = i * Math.PI / 8 + t * 0.1;
                    level.method_14199(class_2398.field_28013, v.method_23317() + Math.cos(ang) * rad, v.method_23318() + 0.5,
                            v.method_23321() + Math.sin(ang) * rad, 1, 0, 0.3, 0, 0);
                }
                return true;
            }
            if (t == 14) {
                if (!BatchDUtil.live(v) || v.method_5739(rt.p) > 26 || !rt.spendResource(ULT_COST)) {
                    BatchDUtil.cue(v, 909, 0, 0, 0, rt.p.method_5628());
                    endRide(rt, null); rt.recover(12); BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100); return false;
                }
                // Three stacks at once fill frost and can blind, if 200 ticks have passed since
                // the last blind; the stack added every 10 ticks keeps its 60-tick timer from
                // running out.
                addFrost(rt, v, 3);
                Tags.show(v, K_BLIZZ, "BLIZZARD", -8599297, 60);
            }
            if (!BatchDUtil.live(v)) return false;
            if (t % 3 == 0) level.method_14199(class_2398.field_28013, v.method_23317(), v.method_23318() + 1.2, v.method_23321(), 10, 2, 1.2, 2, 0.08);
            if (t % 10 == 0) addFrost(rt, v, 1);

            // Five shards from the rider, one every 8 ticks.
            if (t >= 18 && t <= 50 && (t - 18) % 8 == 0) {
                class_243 from = r.pos.method_1031(0, 1.3, 0);
                class_243 dir = v.method_5829().method_1005().method_1020(from);
                StandProjectileEntity p = Shots.projectile(rt, "btw_shard", 0.9f, 6);
                p.flags(64); p.life = 14; Shots.fire(rt, p, from, dir, 1.4);
                rt.soundAt(from, class_3417.field_14583, 1f, 1.2f);
            }

            // The last ram, after an 8-tick warning.
            if (t == 50) {
                lineUp(rt, r, 8);
                Tags.show(v, K_BLIZZ, "RAM!", -42406, RAM_TELL);
            }
            if (r.chargeAt >= 0) {
                if (rt.now() < r.chargeAt) {
                    if (t % 2 == 0) for (int i = 1; i <= 9; i++) {
                        class_243 q = r.from.method_1019(r.dir.method_1021(i));
                        level.method_14199(class_2398.field_28013, q.field_1352, q.field_1351 + 0.1, q.field_1350, 1, 0.05, 0, 0.05, 0);
                    }
                } else chargeStep(rt, r, 4.5f, 16, true);
            }
            return t < 72;
        }
        /**
         * Ends the ride only if it is still the ULT ride, so a newer ride started meanwhile is
         * left alone.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt); State s = (State) rt.st();
            if (s.ride != null && s.ride.cause == Cause.ULT) endRide(rt, null);
            if (d.target != null) { Tags.clear(d.target, K_BLIZZ); BatchDUtil.cue(d.target, 909, 0, 0, 0, rt.p.method_5628()); }
        }
    }

    /**
     * The controller-side form of touched, using the context's target and tick.
     */
    static boolean isTouched(Ctx c) { Touch t = ((State) c.st()).touched.get(c.target); return t != null && t.until > c.now; }

    /**
     * The touch is used only on untouched targets. The pen is used only on touched targets with no
     * ride and no open pen near them. The ultimate is used only on touched targets that are below
     * 0.6 health or locked for 14 ticks.
     */
    @Override public Playbook playbook() {
        return new Playbook("Touch them once up close, then keep away: throw the pen to their feet so the rider comes, "
                + "shards and wind while it rams them, a straight Ram to punish, Blizzard Ride on a touched target")
            .range(6.0).keepAway(3.0).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(2.0, 7.0).lead(1.8).weight(2.0f))
            .opt(Opt.tap(Slot.SIGNATURE).range(0.0, 3.4).weight(6.0f)
                .when(c -> !isTouched(c) && c.meter() >= TOUCH_COST).note("cold touch"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, 14.0).feet().weight(6.0f)
                .when(c -> isTouched(c) && ((State) c.st()).ride == null && !penOpenNear(c) && c.meter() >= PEN_COST)
                .note("pen at their feet"))
            .opt(Opt.tap(Slot.HEAVY).range(2.0, 9.0).weight(3.0f)
                .when(c -> c.targetLockedFor(8) || ((State) c.st()).ride != null || c.targetBusy()).note("ram"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 7.0).weight(3.0f)
                .when(c -> c.meter() >= WIND_COST && (c.dist < 3.5 || ((State) c.st()).ride != null)).note("freezing wind"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(12, 20).gapClose())
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 22.0).noLos().weight(10.0f)
                .when(c -> c.meter() >= ULT_COST && isTouched(c) && (c.targetHp() < 0.6f || c.targetLockedFor(14)))
                .note("blizzard ride"));
    }

    /**
     * True when an uncapped pen lies within PEN_REACH of the target, the same reach touchTick uses
     * to start a PEN ride.
     */
    static boolean penOpenNear(Ctx c) { State s = (State) c.st(); return s.pen != null && !s.pen.capped && s.pen.at.method_1022(c.target.method_19538()) <= PEN_REACH; }

}
