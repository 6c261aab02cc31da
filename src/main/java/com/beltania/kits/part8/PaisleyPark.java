/*
 * Defines a stand kit that marks foes and rewards hitting them. A per-runtime State holds several
 * things: the one pinned foe and its expiry, the ids of pin shots in flight, slowed ankles with
 * their end ticks, the mapped foes with the map's expiry, and the Flat Shadow window. The moves
 * write into that State. Each tick, tick runs pinTick, ankleTick and mapTick, which refresh labels
 * and drop anything that has lapsed. The hit hooks read the State: onOutgoing scales damage on
 * guided foes, onDealtHit turns a landed pin shot into a pin and grants Signal, and onIncoming
 * runs Flat Shadow. onDesummon and onRemove undo the pins, labels, slows and map.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Paisley Park - a navigator kit. A map pin marks one foe so your blows on them hit harder,
 * Map Head puts every nearby foe on the map, Reroute turns incoming shots toward the pin,
 * and Collision Course carries the pinned foe along a route, into a wall if there is one.
 */
public class PaisleyPark extends StandKit {

    /**
     * Per-runtime state, made by newState and read back through rt.st() with a cast. The pinned
     * field may still point at a dead or distant entity, so readers go through pinUp instead of
     * testing it alone.
     */
    static final class State {
        class_1309 pinned; int pinUntil;
        final Set<Integer> pins = new HashSet<>();                     // ids of pin shots in flight
        final Map<class_1309, Integer> ankles = new HashMap<>();       // ANKLE TWISTED
        final List<class_1309> onMap = new ArrayList<>();              // ON THE MAP
        int mapUntil;                                                  // map expiry
        int flatUntil;                                                 // Flat Shadow window
    }

    // --- particle palette
    static final class_2390 ROSE = new class_2390(
            new Vector3f(0.92f, 0.28f, 0.42f), 1.0f);
    static final class_2390 ROSE_SMALL = new class_2390(
            new Vector3f(1.0f, 0.55f, 0.65f), 0.55f);
    static final class_2390 ROUTE = new class_2390(
            new Vector3f(1.0f, 0.95f, 0.95f), 0.8f);
    static final class_2390 ROUTE_RED = new class_2390(
            new Vector3f(0.95f, 0.15f, 0.2f), 0.9f);

    /**
     * Label keys passed to Tags. Each names one kind of floating label, so that label can be
     * replaced or cleared without touching the others.
     */
    static final String K_PIN     = "pp_pin";
    static final String K_ANKLE   = "pp_ankle";
    static final String K_MAP     = "pp_map";
    static final String K_COURSE  = "pp_course";
    static final String K_RES     = "pp_res";
    /**
     * Modifier id for the ankle slow. The same id goes to slow and unslow, so the slow that Wrong
     * Turn adds is the one removed later.
     */
    static final class_2960 ANKLE_ID = BatchAUtil.id("pp_ankle");

    /**
     * Signal costs. canStart only checks them; each move spends its cost when its windup ends.
     */
    static final float REROUTE_COST = 15, MAP_COST = 15, ULT_COST = 60;
    /**
     * Durations in server ticks: a pin lasts 120 (6 s), a Flat Shadow pin 60, an ankle 40 and the
     * map 100. The ultimate's telegraph takes 14 ticks and its carry 6.
     */
    static final int PIN_TICKS = 120, FLAT_PIN_TICKS = 60, ANKLE_TICKS = 40, MAP_TICKS = 100, COURSE_TELL = 14, COURSE_DRAG = 6;
    /**
     * Distances are in blocks and PIN_SPEED is in blocks per tick. PIN_RANGE divided by PIN_SPEED
     * sets the pin shot's life.
     */
    static final double PIN_SPEED = 1.8, PIN_RANGE = 22, REROUTE_R = 7, MAP_R = 32, ROUTE_LEN = 6, COURSE_RANGE = 16, SHORTCUT_PIN = 12;
    static final int WRONG_TURN_WINDUP = 6;
    /**
     * PIN_BONUS multiplies outgoing damage on guided foes; for example, the 2.2 third jab becomes
     * 2.97. CRASH_DMG and OPEN_DMG are the end-of-route hit with and without a wall.
     */
    static final float PIN_BONUS = 1.35f, CRASH_DMG = 7, OPEN_DMG = 4;

    /**
     * Fills in the display data and binds one move object to each of the eight slots. Per-use data
     * lives in State or ActionData, not in the moves.
     */
    public PaisleyPark() {
        super("paisley_park", "Paisley Park");
        rig = RigFamily.HUMANOID;
        palette = new int[] { 0xD8475E, 0xF4F0EE, 0xF29AC0, 0xFF7FB6, 0xB0287A };
        resourceName = "Signal"; resourceColor = 0xFFD8475E;
        resourceHow = "+6 when a map pin lands, +3 for each of your blows on the pinned foe or a foe on your map, +4 for each shot Reroute turns (up to 3). " +
                "Reroute and Map Head cost 15, Collision Course 60.";
        role = "Navigator / mark and redirect";
        canonStats = "--AADC";
        user = "Yasuho Hirose";
        part = 8;
        plan = "Drop a map pin on them so your blows hit harder and nothing they do is hidden, " +
                "turn the shots flying at you onto the pin, and route the pinned foe into a wall.";

        set(Slot.JAB, new ChainJab("Guiding Hand", 3, 5,
                Strike.of(1.7f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14625, 1.3f),
                Strike.of(1.8f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14625, 1.2f),
                Strike.of(2.2f).reach(3.0).stun(12).push(0.9).sound(class_3417.field_14999, 1.1f))
                .info("3 slaps, 1.7 / 1.8 / 2.2 dmg, 3 reach (x1.35 on the pinned foe)"));
        set(Slot.HEAVY, new WrongTurn());                                // low kick - ANKLE TWISTED on a clean hit
        set(Slot.SIGNATURE, new PinDrop());                              // the map pin
        set(Slot.SPECIAL_1, new Reroute());                              // enemy shots turned toward the pin
        set(Slot.SPECIAL_2, new MapHead());                              // ON THE MAP: guided blows on every foe nearby
        set(Slot.DEFENSIVE, new FlatShadow());                           // halve a blow, slide away, pin the attacker
        set(Slot.MOBILITY, new Shortcut());                              // straight at the pin, or along your walk
        set(Slot.ULTIMATE, new CollisionCourse());                       // carry the pinned foe along a route
    }

    @Override public Object newState() { return new State(); }
    /**
     * A fresh runtime has 40 Signal. That covers Reroute or Map Head at 15, but not Collision
     * Course at 60.
     */
    @Override public float startResource() { return 40; }

    /** The foe currently pinned by this runtime, or null. */
    public static class_1309 pinnedBy(StandRuntime rt) {
        // Returns null both when no State is attached and when pinUp fails. Callers therefore
        // never get a pin that has lapsed, died or moved to another level.
        if (rt != null && rt.state instanceof State s) return pinUp(rt, s) ? s.pinned : null;
        return null;
    }

    /** Whether the entity is currently on this runtime's map. */
    public static boolean onMap(StandRuntime rt, class_1309 e) {
        if (rt == null || !(rt.state instanceof State s)) return false;
        // The expiry is checked as well as membership, because onMap is only emptied when mapTick
        // or clearMap runs.
        return s.mapUntil > rt.now() && s.onMap.contains(e);
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 means a pin is up. No other bit is set here.
        return pinUp(rt, s) ? 1 : 0;
    }

    // =====================================================================
    //  state helpers
    // =====================================================================

    static boolean pinUp(StandRuntime rt, State s) {
        // A pin counts only while all four checks pass: a target is set, the expiry is still
        // ahead, BatchAUtil.live accepts the target, and the target is in the user's level.
        // Nothing is cleared here; pinTick does that.
        return s.pinned != null && s.pinUntil > rt.now()
                && BatchAUtil.live(s.pinned)
                && s.pinned.method_37908() == rt.p.method_37908();
    }

    /**
     * Moves the single pin to e. The previous target's label is cleared first, so this runtime
     * shows at most one PINNED label. Pinning the same foe again just pushes the expiry to now
     * plus ticks. The warning is capped at 40 ticks even for longer pins.
     */
    static void pin(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        if (s.pinned != null && s.pinned != e && !s.pinned.method_31481()) Tags.clear(s.pinned, K_PIN);
        s.pinned = e;
        s.pinUntil = rt.now() + ticks;
        pinLabel(rt, s);
        rt.level().method_14199(ROSE, e.method_23317(), e.method_23318() + e.method_17682() + 0.6, e.method_23321(),
                14, 0.15, 0.3, 0.15, 0.02);
        rt.soundAt(e.method_19538(), class_3417.field_14725.comp_349(), 1.2f, 1.6f);
        BatchAUtil.warn(e, 3, Math.min(ticks, 40));
        BatchAUtil.prompt(rt.p, 7, 40);
    }

    static void pinLabel(StandRuntime rt, State s) {
        // The remaining time is recomputed from pinUntil on every call, so refreshing the label
        // every 10 ticks keeps the countdown current.
        Tags.show(s.pinned, K_PIN, "PINNED " + BatchAUtil.secs(s.pinUntil - rt.now()), 0xFFFF8AC8, 15);
    }

    static void unpin(StandRuntime rt) {
        State s = (State) rt.st();
        // The label is cleared before the reference is dropped, because afterwards nothing would
        // point at the entity to clear it.
        if (s.pinned != null && !s.pinned.method_31481()) Tags.clear(s.pinned, K_PIN);
        s.pinned = null; s.pinUntil = 0;
    }

    static void pinTick(StandRuntime rt, State s, int now) {
        // Called every tick from tick. Once pinUp fails, the pin is dropped through unpin so its
        // label does not linger.
        if (s.pinned == null) return;
        if (!pinUp(rt, s)) { unpin(rt); return; }
        class_1309 e = s.pinned;
        // The label refreshes every 10 ticks and the particles every 4. At now = 40 both run on
        // the same tick.
        if (now % 10 == 0) pinLabel(rt, s);
        if (now % 4 == 0) {
            double y = e.method_23318() + e.method_17682() + 0.5;
            // Pin marker above the head
            rt.level().method_14199(ROSE, e.method_23317(), y + 0.35, e.method_23321(), 1, 0.04, 0.04, 0.04, 0.0);
            rt.level().method_14199(ROUTE, e.method_23317(), y + 0.35, e.method_23321(), 1, 0.0, 0.0, 0.0, 0.0);
            rt.level().method_14199(ROSE_SMALL, e.method_23317(), y, e.method_23321(), 1, 0.02, 0.05, 0.02, 0.0);
        }
    }

    static void ankleTick(StandRuntime rt, State s, int now) {
        // An explicit iterator lets expired entries be removed while walking the map.
        Iterator<Map.Entry<class_1309, Integer>> it = s.ankles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            // An entry ends when the foe is no longer live, its end tick is reached, or it has
            // left the user's level. In every case the slow is lifted before the entry is dropped,
            // so no slow outlives its entry.
            if (!BatchAUtil.live(e) || now >= en.getValue() || e.method_37908() != rt.level()) {
                BatchAUtil.unslow(e, ANKLE_ID);
                if (!e.method_31481()) Tags.clear(e, K_ANKLE);
                it.remove();
                continue;
            }
            // For example, an entry ending at tick 140 shows 140 minus now, refreshed on ticks
            // divisible by 10.
            if (now % 10 == 0) Tags.show(e, K_ANKLE, "ANKLE TWISTED " + BatchAUtil.secs(en.getValue() - now), 0xFFFF8AC8, 15);
        }
    }

    static void mapTick(StandRuntime rt, State s, int now) {
        // A mapUntil of 0 means no map; clearMap sets it. Returning here keeps clearMap from
        // running again on every tick after the map ends.
        if (s.mapUntil == 0) return;
        if (now >= s.mapUntil) { clearMap(rt); return; }
        if (now % 10 != 0) return;
        // The map labels are sent only to the map's viewers
        for (class_1309 e : s.onMap) {
            // Foes that are no longer live, or that are in another level, stay in onMap but get no
            // label update until the map is cleared.
            if (!BatchAUtil.live(e) || e.method_37908() != rt.level()) continue;
            // The distance to the user is rounded to whole blocks, so 12.6 shows as 13m.
            String txt = "ON THE MAP " + Math.round(e.method_5739(rt.p)) + "m";
            // Each viewer gets the label through its own showTo call, so only the user and the
            // listed teammates receive it.
            for (class_3222 v : mapViewers(rt)) Tags.showTo(v, e, K_MAP, txt, 0xFFFF8AC8, 15);
        }
    }

    /** Who sees the map: the user and teammates within 64 blocks. */
    static List<class_3222> mapViewers(StandRuntime rt) {
        // The user is always first. The list is rebuilt on every call, so a teammate who comes
        // within 64 blocks is included at the next refresh.
        List<class_3222> out = new java.util.ArrayList<>();
        out.add(rt.p);
        for (class_3222 o : rt.level().method_18456())
            if (o != rt.p && BatchAUtil.teammate(rt.p, o) && o.method_5739(rt.p) < 64) out.add(o);
        return out;
    }

    static void clearMap(StandRuntime rt) {
        State s = (State) rt.st();
        // Sends each viewer an empty label for each mapped entity to erase it. Entities for which
        // method_31481 is true are skipped, and nothing is sent while method_14239 on the user
        // returns true.
        for (class_1309 e : s.onMap) {
            if (e.method_31481() || rt.p.method_14239()) continue;
            for (class_3222 v : mapViewers(rt)) Tags.showTo(v, e, K_MAP, "", 0, 0);
        }
        // onMap is emptied and mapUntil reset on every path, so afterwards guided and onMap return
        // false for every entity.
        s.onMap.clear();
        s.mapUntil = 0;
    }

    /**
     * True only when the playbook's current target is the foe held by a pin that is up. Several
     * options use it to gate moves that depend on the pin.
     */
    static boolean pinned(Ctx c) {
        State s = (State) c.st();
        return pinUp(c.rt, s) && s.pinned == c.target;
    }

    // =====================================================================
    //  playbook
    // =====================================================================

    @Override
    public Playbook playbook() {
        // Each option pairs a slot with a range band, a weight and a condition. The weights are 3
        // for jab and heavy, 6 for the pin, 5 for Reroute and Map Head, and 10 for Collision
        // Course. Reroute and Map Head wait for 25 Signal although they cost 15, which leaves 10
        // spare after the cast.
        return new Playbook("Drop a map pin on them from range, open the map when the pin misses, " +
                "hit the guided foe while the bonus lasts, turn their shots back with Reroute, " +
                "twist an ankle up close, and route a pinned foe into a wall")
                .range(3.1).mobility(0.65f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(3))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 16))
                // The pin: drop it whenever the target is not marked
                .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 11.0).lead(1.3).weight(6)
                        .when(c -> !pinned(c)).note("pin drop"))
                // Reroute: while the pin is up or shots are incoming
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, 20.0).weight(5)
                        .when(c -> c.meter() >= 25 && (pinned(c) || c.incomingProjectile()))
                        .note("reroute"))
                // Map Head: when the target is not pinned or out of sight
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 14.0).noLos().weight(5)
                        .when(c -> c.meter() >= 25 && !c.saving() && ((State) c.st()).mapUntil <= c.now
                                && (!pinned(c) || !c.los))
                        .note("map head: guide the blows"))
                // Flat Shadow: counter an incoming melee blow
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                // Close in on the pinned foe
                .opt(Opt.tap(Slot.MOBILITY).range(5.0, 12.0).gapClose().when(PaisleyPark::pinned))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // Collision Course: on a pinned foe that is hurt or stunned
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 14.0).weight(10)
                        .when(c -> c.meter() >= 60 && pinned(c) && (c.targetHp() < 0.6f || c.targetStunned()))
                        .note("collision course"));
    }

    // =====================================================================
    //  runtime
    // =====================================================================

    @Override
    public void tick(StandRuntime rt) {
        // Each helper works on its own part of State: the pin, the ankles or the map. All three
        // get the same now, so their every-10-ticks refreshes fall on the same ticks.
        State s = (State) rt.st();
        int now = rt.now();
        pinTick(rt, s, now);
        ankleTick(rt, s, now);
        mapTick(rt, s, now);
    }

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit h) {
        State s = (State) rt.st();
        // Damage is changed in place, and hits with flag 4096 get no bonus. For example, a 3.8
        // Wrong Turn on a pinned foe becomes 5.13. False is returned on every path.
        if (guided(rt, s, h.target) && !h.has(4096)) h.damage *= PIN_BONUS;
        return false;
    }

    static boolean guided(StandRuntime rt, State s, class_1309 e) {
        if (e == null) return false;
        // The pin is checked first. A foe that is both pinned and mapped still gets a single
        // x1.35.
        if (e == s.pinned && pinUp(rt, s)) return true;
        return s.mapUntil > rt.now() && s.onMap.contains(e);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit h) {
        State s = (State) rt.st();
        // A pin shot landing pins its target
        if (h.via instanceof StandProjectileEntity sp && s.pins.remove(sp.method_5628())) {
            // Only perfectGuarded is tested, so a blocked pin shot still pins and grants +6.
            if (!h.perfectGuarded && BatchAUtil.foe(rt, h.target)) {
                PaisleyPark.pin(rt, h.target, PIN_TICKS);
                rt.addResource(6);
            }
            return;
        }
        // Hits with flag 4096 or flag 256 earn no Signal.
        if (h.has(4096) || h.has(256)) return;
        // Blows on a pinned or mapped foe build Signal
        if (guided(rt, s, h.target) && !h.blocked) rt.addResource(3);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit h) {
        State s = (State) rt.st();
        // Flat Shadow: halve the blow, then slide away along the floor next tick
        if (rt.action instanceof FlatShadow && rt.now() < s.flatUntil
                && !h.has(32) && !h.has(64) && !h.has(4096)) {
            // flatUntil is cleared first, so only the first qualifying blow in the window is
            // halved.
            s.flatUntil = 0;
            ActionData.of(rt).flag = true;                              // the window caught a blow
            h.damage *= 0.5f;
            class_1309 attacker = h.attacker;
            // The slide is scheduled one tick later instead of being done inside the hit hook. The
            // user may be dead by then, hence the check.
            rt.schedule(1, () -> {
                if (!rt.p.method_5805()) return;
                // Away from the attacker, else backwards from the look
                class_243 away = attacker != null
                        ? BatchAUtil.flat(rt.p.method_19538().method_1020(attacker.method_19538()))
                        : rt.flatLook().method_1021(-1);
                if (away == class_243.field_1353) away = rt.flatLook().method_1021(-1);
                // safeSlide receives the point 3 blocks along away from the user and returns where
                // the user is teleported.
                class_243 to = BatchAUtil.safeSlide(rt.p, rt.p.method_19538().method_1019(away.method_1021(3)));
                rt.level().method_14199(ROSE_SMALL, rt.p.method_23317(), rt.p.method_23318() + 0.05, rt.p.method_23321(), 16, 0.5, 0.0, 0.5, 0.0);
                BatchAUtil.teleport(rt.p, to);
                rt.level().method_14199(ROSE_SMALL, to.field_1352, to.field_1351 + 0.05, to.field_1350, 16, 0.5, 0.0, 0.5, 0.0);
                rt.sound(class_3417.field_28397, 1f, 1.2f);
                Tags.show(rt.p, K_RES, "FLAT AS A SHADOW", 0xFFFF8AC8, 15);
                // The attacker is pinned for 60 ticks only when no pin is up, so this never
                // replaces a 120-tick Pin Drop pin. The distance is measured after the slide.
                if (attacker != null && BatchAUtil.foe(rt, attacker) && !pinUp(rt, s) && attacker.method_5739(rt.p) < 8)
                    pin(rt, attacker, FLAT_PIN_TICKS);
            });
        }
        // Only the damage is adjusted in place; false is returned on every path.
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) { unpin(rt); clearMap(rt); }   // putting the stand away clears pin and map

    @Override
    public void onRemove(StandRuntime rt) {
        // A runtime whose State is missing has nothing to undo.
        State s = (State) rt.st();
        if (s == null) return;
        unpin(rt);
        // Every Wrong Turn slow is lifted here at once instead of waiting for ankleTick to expire
        // it.
        for (class_1309 e : s.ankles.keySet()) {
            BatchAUtil.unslow(e, ANKLE_ID);
            if (!e.method_31481()) Tags.clear(e, K_ANKLE);
        }
        s.ankles.clear();
        clearMap(rt);
        // Pin shot ids are forgotten, so a pin shot that lands later no longer counts as a pin.
        s.pins.clear();
    }

    // =====================================================================
    //  moves
    // =====================================================================

    /** Wrong Turn - a low kick; a clean hit twists the ankle and slows the foe. */
    static final class WrongTurn extends Move {
        WrongTurn() {
            super("Wrong Turn", 80);
            stamina = 10;
            info = "6-tick windup, a low kick: 3.8 dmg, 3.5 reach, 12 stun, short push. " +
                    "Clean (not guarded): ANKLE TWISTED for 2 s, 30% slower. Whiff: 12 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            // Clearing the action data resets fired, so the whiff check at impact sees only this
            // swing.
            ActionData.reset(rt);
            rt.anim(3);
            // The windup goes through kit.ticks, as do the 12-tick recovery and the 8-tick
            // follow-through, so all three scale the same way.
            rt.windup(rt.kit.ticks(rt, WRONG_TURN_WINDUP));
            rt.sound(class_3417.field_14581.comp_349(), 1f, 1.2f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // w comes from the same call every tick, so the impact runs exactly once, at t == w.
            int w = rt.kit.ticks(rt, WRONG_TURN_WINDUP);
            ActionData d = ActionData.of(rt);
            if (t < w) {
                // Windup sparkles two blocks ahead at ground height
                if (t % 2 == 0) {
                    class_243 spot = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2));
                    rt.level().method_14199(ROSE_SMALL, spot.field_1352, spot.field_1351 + 0.2, spot.field_1350, 2, 0.2, 0.05, 0.2, 0.0);
                }
                return true;
            }
            if (t == w) {
                rt.anim(12);
                class_243 o = rt.origin().method_1031(0, -0.8, 0);       // the feet
                // Hitbox.first looks 3.5 blocks along the look from a point 0.8 below the origin.
                // If it finds nothing, findTarget with 3.6 and 30 supplies a target.
                class_1309 e = Hitbox.first(rt.level(), rt.p, o, rt.look(), 3.5, 0.9);
                if (e == null) e = BatchAUtil.findTarget(rt, 3.6, 30);   // fallback: nearest foe in front
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 3.8f).stun(12).push(0.6).flags(1);
                    h.dir(e.method_19538().method_1020(rt.p.method_19538()));
                    Combat.hit(BatchAUtil.safe(h));
                    // A landed but blocked kick still sets fired, so it skips whiff recovery but
                    // twists no ankle.
                    if (h.landed) {
                        d.fired = true;
                        if (!h.blocked && !h.perfectGuarded && BatchAUtil.foe(rt, e)) {
                            State s = (State) rt.st();
                            // put replaces any earlier entry, so a second clean kick restarts the
                            // 40 ticks instead of stacking them.
                            s.ankles.put(e, rt.now() + ANKLE_TICKS);
                            // The -0.3 matches "30% slower" in the info, applied under ANKLE_ID.
                            BatchAUtil.slow(e, ANKLE_ID, -0.3);
                            Tags.show(e, K_ANKLE, "ANKLE TWISTED " + BatchAUtil.secs(ANKLE_TICKS), 0xFFFF8AC8, 15);
                        }
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_14999, 1f, 1.1f);
                }
                // Recovery applies when no target was found or when the hit did not land.
                if (!d.fired) rt.recover(rt.kit.ticks(rt, 12));
            }
            // The move runs for 8 scaled ticks past the impact.
            return t < w + rt.kit.ticks(rt, 8);
        }
    }

    /** Pin Drop - fires the map pin shot; its hit pins the target. */
    static final class PinDrop extends Move {
        PinDrop() {
            super("Pin Drop", 70);
            stamina = 4;
            info = "4-tick windup: a map pin flies along your look (1.8 blocks/tick, about 22 blocks): " +
                    "0.5 dmg, 4 stun, and the one it hits is PINNED for 6 s - everyone sees the pin, " +
                    "it shows through walls, and your blows on them deal x1.35. +6 Signal. One pin at " +
                    "a time (a new one moves it); putting your stand away takes it off. A raised guard stops the damage, " +
                    "not the pin (a perfect guard stops both)";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(rt.kit.ticks(rt, 4));
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 4);
            if (t == w) {
                State s = (State) rt.st();
                // The shot deals 0.5 damage with 4 stun.
                StandProjectileEntity p = Shots.projectile(rt, "pp_pin", 0.5f, 4);
                // ceil(22 / 1.8) = 13 ticks of life, or about 23.4 blocks of flight.
                p.life = (int) Math.ceil(PIN_RANGE / PIN_SPEED);
                class_243 from = rt.origin().method_1019(rt.look().method_1021(0.6));
                Shots.fire(rt, p, from, rt.look(), PIN_SPEED);
                // The id is recorded so onDealtHit can tell this shot apart from any other
                // projectile that hits.
                s.pins.add(p.method_5628());
                // Drop ids of shots that no longer exist
                if (s.pins.size() > 8) s.pins.removeIf(id -> rt.level().method_8469(id) == null);
                rt.soundAt(from, class_3417.field_14622.comp_349(), 0.8f, 1.8f);
            }
            return t < w + 4;
        }
    }

    /** Reroute - turns nearby enemy shots toward the pinned foe, then fires a signal. */
    static final class Reroute extends Move {
        Reroute() {
            super("Reroute", 80);
            stamina = 6;
            resourceCost = REROUTE_COST;
            info = "15 Signal, 6-tick windup: every enemy shot within 7 blocks is turned (now yours) " +
                    "toward your pinned foe, or along your look with no pin (+4 Signal each, for up to 3). Then a signal flies out (1.2 " +
                    "blocks/tick, about 20 blocks, curving after the pinned foe): 3 dmg, 8 stun";
        }

        @Override public boolean canStart(StandRuntime rt) {
            // A failed check denies with a message and puts the slot on a 10-tick cooldown.
            if (rt.resource < REROUTE_COST) { rt.deny("Needs 15 Signal"); rt.setCooldown(Slot.SPECIAL_1, 10); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(rt.kit.ticks(rt, 6));
            rt.sound(class_3417.field_18311.comp_349(), 1f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 6);
            class_3218 level = rt.level();
            if (t < w) {
                // The ring radius grows 0.6 per tick, so it is 4.4 at t = 4.
                if (t % 2 == 0) BatchAUtil.ring(level, rt.p.method_19538(), 2.0 + t * 0.6, ROSE_SMALL, 16, t * 0.4);
                return true;
            }
            if (t == w) {
                // The cost is spent at release, and Signal may have changed since canStart. If
                // spending fails, the move ends with no effect.
                if (!rt.spendResource(REROUTE_COST)) { rt.deny("Needs 15 Signal"); return false; }
                State s = (State) rt.st();
                // Shots are aimed only at a pinned foe within 24 blocks; otherwise they follow the
                // look.
                class_1309 aim = pinUp(rt, s) && s.pinned.method_5739(rt.p) < 24 ? s.pinned : null;
                int n = 0;
                for (class_1676 p : Shots.enemyProjectiles(level, rt.p, rt.p.method_19538().method_1031(0, 1, 0), REROUTE_R)) {
                    if (TimeFields.isFrozen(p)) continue;            // frozen shots are left alone
                    // The direction is taken from each shot to the center of the foe's bounding
                    // box, so shots on different sides converge.
                    class_243 dir = aim != null ? aim.method_5829().method_1005().method_1020(p.method_19538())
                            : rt.look();
                    Shots.redirect(p, rt.p, dir, 1.0);
                    level.method_14199(ROSE, p.method_23317(), p.method_23318(), p.method_23321(), 6, 0.1, 0.1, 0.1, 0.02);
                    // n counts every turned shot, but only the first three add 4 Signal. Turning
                    // five shots gives +12 and shows REROUTED 5.
                    if (n++ < 3) rt.addResource(4);
                }
                if (n > 0) Tags.show(rt.p, K_RES, "REROUTED " + n, 0xFFFF8AC8, 20);
                // The signal shot
                StandProjectileEntity sig = Shots.projectile(rt, "pp_signal", 3f, 8);
                // 18 ticks at 1.2 blocks per tick is about 21.6 blocks.
                sig.life = 18;
                sig.push = 0.4;
                if (aim != null) { sig.homing = aim; sig.homingDegPerTick = 8f; }   // curves after the pinned foe
                class_243 from = rt.origin().method_1019(rt.look().method_1021(0.6));
                // With an aim, the signal starts pointed at the foe's center and also homes at 8
                // degrees per tick.
                class_243 dir = aim != null ? aim.method_5829().method_1005().method_1020(from) : rt.look();
                Shots.fire(rt, sig, from, dir, 1.2);
                rt.soundAt(from, class_3417.field_18311.comp_349(), 1.2f, 2f);
            }
            return t < w + 4;
        }
    }

    /** Map Head - puts every foe in range on the map, guiding blows to them like the pin. */
    static final class MapHead extends Move {
        MapHead() {
            super("Map Head", 160);
            stamina = 4;
            resourceCost = MAP_COST;
            info = "15 Signal, 6-tick windup: every foe within 32 blocks is put ON THE MAP for " +
                    "5 s - a label over them that you and your teammates see through walls, with how far they are - and " +
                    "the map guides your blows to them as the pin does: x1.35 on every blow you land on them (not bleeds), " +
                    "+3 Signal a blow";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < MAP_COST) { rt.deny("Needs 15 Signal"); rt.setCooldown(Slot.SPECIAL_2, 10); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(rt.kit.ticks(rt, 6));
            rt.sound(class_3417.field_17484, 1f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 6);
            if (t == w) {
                if (!rt.spendResource(MAP_COST)) { rt.deny("Needs 15 Signal"); return false; }
                State s = (State) rt.st();
                // The old map is cleared first, which erases its labels, so only foes in range now
                // are mapped.
                clearMap(rt);
                // Foes are added only here. A foe that comes into range after the cast is not on
                // this map.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), MAP_R))
                    if (BatchAUtil.foe(rt, e)) { s.onMap.add(e); StandRuntime.creditEffect(e); }
                s.mapUntil = rt.now() + MAP_TICKS;
                // Show the labels right away
                mapTick(rt, s, rt.now() - rt.now() % 10);
                // The cue carries the number of mapped foes.
                BatchAUtil.cue(rt.p, 0x034D, 100.0, s.onMap.size(), 0.0, -1);
                BatchAUtil.prompt(rt.p, 8, 40);
                BatchAUtil.ring(rt.level(), rt.p.method_19538(), 3.0, ROSE_SMALL, 24, 0.0);
                rt.sound(class_3417.field_17481, 1.2f, 1f);
            }
            return t < w + 4;
        }
    }

    /** Flat Shadow - a short anti-melee window. */
    static final class FlatShadow extends Move {
        FlatShadow() {
            super("Flat Shadow", 110);
            info = "10-tick window: the next blow (not binds, ultimates or bleeds) is halved and you slide 3 blocks " +
                    "away along the floor as a flat shadow (never off a ledge); with no pin up, an attacker within 8 is " +
                    "pinned for 3 s. Whiff: 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            // Clearing the action data resets flag, which onIncoming sets when the window catches
            // a blow. The next line opens the 10-tick window that onIncoming checks.
            ActionData.reset(rt);
            ((State) rt.st()).flatUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_28397, 0.8f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t = 11 with nothing caught, 14 ticks of recovery are set. The return below is
            // false, so the move ends on that same tick.
            if (t == 11 && !d.flag) rt.recover(14);                     // nothing came: whiff recovery
            // A caught blow keeps the move running through t = 12.
            return t <= 10 || d.flag && t < 13;
        }

        /**
         * The window is closed however the move ends, interrupted or not.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).flatUntil = 0;
        }
    }

    /** Shortcut - a dash at the pinned foe, or along the movement direction. */
    static final class Shortcut extends Move {
        Shortcut() {
            super("Shortcut", 60);
            stamina = 10;
            info = "A quick dash: straight at your pinned foe if they are within 12 (stopping short of them), " +
                    "otherwise about 5 blocks the way you're moving (forward if standing still)";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 dir;
            double speed = 1.0;
            // The pin branch needs both a pin that is up and a distance under 12.
            if (pinUp(rt, s) && s.pinned.method_5739(rt.p) < SHORTCUT_PIN) {
                class_243 to = s.pinned.method_19538().method_1020(rt.p.method_19538());
                dir = BatchAUtil.flat(to);
                // Stop short of the foe
                double gap = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350) - 1.8;
                // The horizontal gap minus 1.8, times 0.22, is clamped to 0.4..1.35. A foe 10
                // blocks away gives 1.804, clamped to 1.35; 4 blocks gives 0.484; 2 blocks gives
                // the floor of 0.4.
                speed = Math.max(0.4, Math.min(1.35, gap * 0.22));
            } else {
                // Without a usable pin, the direction is the flattened move input, normalized.
                // Below a squared length of 0.001 the look is used instead.
                class_243 v = rt.moveVec == null ? class_243.field_1353
                        : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
                if (v.method_1027() > 0.001) dir = v.method_1029(); else dir = rt.flatLook();
            }
            // If flattening the vector to the pin gave the zero vector, the look is used.
            if (dir == class_243.field_1353) dir = rt.flatLook();
            // The 0.15 upward part adds a small hop to the dash.
            rt.velocity(new class_243(dir.field_1352 * speed, 0.15, dir.field_1350 * speed));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            // Four ROUTE dots at 1.2, 2.4, 3.6 and 4.8 blocks show the dash line.
            for (int i = 1; i <= 4; i++) {
                class_243 p = f.method_1019(dir.method_1021(i * 1.2));
                rt.level().method_14199(ROUTE, p.field_1352, p.field_1351 + 0.1, p.field_1350, 1, 0.05, 0.0, 0.05, 0.0);
            }
            rt.sound(class_3417.field_15204.comp_349(), 1f, 1.4f);
            // Shortcut defines no tick; all of its work happens in start.
            return false;
        }
    }

    /** Collision Course - telegraphs a route, then carries the pinned foe along it; a wall at the end is a crash. */
    static final class CollisionCourse extends Move {
        CollisionCourse() {
            super("Collision Course", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Signal. On your pinned foe within 16 (no pin: the foe you face within 12 is " +
                    "pinned first): a 14-tick telegraph - a red route on the ground from them, straight away from you, " +
                    "and COLLISION COURSE over them. Then, if they're still within 18 and in your sight: 1 dmg and they are carried up to " +
                    "6 blocks along the route over 6 ticks (never over a drop or into fire); a wall in the way is a crash for " +
                    "7 more, open ground 4 (ultimate; the pin's x1.35 applies: 10 at most). " +
                    "Guarding it stops the carry; nobody there: no Signal spent, 5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Signal"); rt.setCooldown(Slot.ULTIMATE, 10); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // A held pin is used only when it is within 16 blocks and has line of sight between
            // eye positions. Otherwise the foe faced within 12 is pinned for the full 120 ticks.
            class_1309 e = pinUp(rt, s) && s.pinned.method_5739(rt.p) <= COURSE_RANGE
                    && Hitbox.los(rt.level(), rt.p.method_33571(), s.pinned.method_33571(), rt.p)
                    ? s.pinned : null;
            if (e == null) {                                            // no usable pin: pin the foe you face
                class_1309 f = BatchAUtil.findTarget(rt, 12, 30);
                if (f != null && BatchAUtil.foe(rt, f)) { pin(rt, f, PIN_TICKS); e = f; }
            }
            rt.anim(11);
            // With no target, no Signal is spent; 10 ticks of recovery and a 100-tick short
            // cooldown apply.
            if (e == null) { rt.recover(10); BatchAUtil.shortCooldown(rt, Slot.ULTIMATE, 100); rt.deny("No one to route"); return false; }
            // The target is kept in ActionData so that tick and end can find it.
            d.target = e;
            // The telegraph is not passed through kit.ticks, unlike the other windups.
            rt.windup(COURSE_TELL);
            Tags.show(e, K_COURSE, "COLLISION COURSE", 0xFFFF5A5A, 18);
            BatchAUtil.warn(e, 4, 18);
            BatchAUtil.prompt(rt.p, 9, COURSE_TELL);
            rt.sound(class_3417.field_14793.comp_349(), 1.4f, 0.8f);
            return true;
        }

        /** The route: flat, straight away from the user (the look direction if they overlap). */
        static class_243 routeDir(StandRuntime rt, class_1309 e) {
            // The direction is recomputed from current positions on each call, so the drawn route
            // turns as either party moves.
            class_243 dir = BatchAUtil.flat(e.method_19538().method_1020(rt.p.method_19538()));
            return dir == class_243.field_1353 ? rt.flatLook() : dir;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            class_3218 level = rt.level();
            // If the target stops being live at any stage, the action ends.
            if (e == null || !BatchAUtil.live(e)) return false;
            if (t < COURSE_TELL) {
                if (t % 2 == 0) {
                    class_243 dir = routeDir(rt, e);
                    // Twelve dots at 0.5-block steps out to 6 blocks. (int)(k*2) % 3 picks plain
                    // ROUTE for k = 1.5, 3, 4.5 and 6, and ROUTE_RED for the rest.
                    for (double k = 0.5; k <= ROUTE_LEN; k += 0.5) {
                        class_243 p = BatchAUtil.floor(rt, e.method_19538().method_1019(dir.method_1021(k)));
                        level.method_14199((int) (k * 2) % 3 == 0 ? ROUTE : ROUTE_RED, p.field_1352, p.field_1351 + 0.1, p.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
                return true;
            }
            if (t == COURSE_TELL) {
                Tags.clear(e, K_COURSE);
                // This check allows 18 blocks, two more than start's 16, so a foe who stepped a
                // little away is still caught. Line of sight is checked again.
                if (e.method_5739(rt.p) > COURSE_RANGE + 2
                        || !Hitbox.los(level, rt.p.method_33571(), e.method_33571(), rt.p)) {
                    Tags.show(e, K_RES, "OFF THE ROUTE", 0xFF7CFF7C, 20);
                    rt.recover(10);
                    BatchAUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                // Signal is taken only after the range and sight checks pass. If spending fails,
                // the move ends with nothing shown.
                if (!rt.spendResource(ULT_COST)) return false;
                rt.anim(24);
                // The opening slap; a guarded or missed slap stops the carry
                Hit h = Hit.of(rt.p, e, 1f).stun(12).flags(2112);
                h.origin = rt.p.method_19538();
                Combat.hit(h);
                // Any failed slap clears fired, so the next tick ends the move at once.
                if (!h.landed || h.blocked || h.perfectGuarded || !BatchAUtil.foe(rt, e)) {
                    d.fired = false; rt.recover(12); return false;
                }
                // How far the carry goes, and whether a wall stops it
                class_243 dir = routeDir(rt, e);
                // go is the carry length along dir returned by safeDistance, with ROUTE_LEN as its
                // limit.
                double go = BatchAUtil.safeDistance(level, e.method_19538(), dir, ROUTE_LEN);
                class_243 past = e.method_19538().method_1019(dir.method_1021(go + 0.6));
                class_2338 pb = class_2338.method_49637(past.field_1352, past.field_1351 + 0.5, past.field_1350);
                // A crash needs a carry cut short and a solid block at, or one above, the spot 0.6
                // past its end at foot height plus 0.5. For example, go = 3 checks 3.6 blocks out.
                // A short carry with nothing solid there ends as ROUTED.
                d.flag = go < ROUTE_LEN - 0.01 && (BatchAUtil.solid(level, pb) || BatchAUtil.solid(level, pb.method_10084()));
                // The start point, direction and distance are fixed here, so the carry follows one
                // line even though routeDir would change.
                d.dir = dir; d.distance = go; d.point = e.method_19538(); d.fired = true;
                rt.soundAt(e.method_19538(), class_3417.field_15134, 1f, 1.2f);
                return true;
            }
            // k counts ticks after release and starts at 1.
            int k = t - COURSE_TELL;
            if (!d.fired) return false;
            if (k <= COURSE_DRAG) {
                // The carry: one step along the route each tick
                class_243 to = d.point.method_1019(d.dir.method_1021(d.distance * k / COURSE_DRAG));
                // standAt may return null; the foe then stays put for that tick.
                class_243 feet = BatchAUtil.standAt(level, to.method_1031(0, 0.5, 0));
                if (feet != null) BatchAUtil.teleport(e, feet);
                level.method_14199(ROUTE_RED, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 3, 0.2, 0.0, 0.2, 0.0);
                if (k < COURSE_DRAG) return true;
                // The end of the route
                float dmg = d.flag ? CRASH_DMG : OPEN_DMG;
                Hit h = Hit.of(rt.p, e, dmg).stun(14).flags(2112);
                // The hit's origin is one block back along the route, behind the direction the foe
                // was carried.
                h.origin = e.method_19538().method_1020(d.dir);
                Combat.hit(h);
                Tags.show(e, K_RES, d.flag ? "CRASH!" : "ROUTED", 0xFFFF5A5A, 25);
                level.method_14199(class_2398.field_11236, e.method_23317(), e.method_23318() + 1, e.method_23321(), 1, 0, 0, 0, 0);
                level.method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1, e.method_23321(), 20, 0.4, 0.5, 0.4, 0.2);
                rt.soundAt(e.method_19538(), d.flag ? class_3417.field_14833 : class_3417.field_14999, 1.2f, 0.8f);
                if (d.flag) rt.soundAt(e.method_19538(), class_3417.field_15081, 1.2f, 0.8f);
                return true;
            }
            // Six ticks follow the end hit, so the move ends when k reaches 12.
            return k < COURSE_DRAG + 6;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // The telegraph label is cleared however the move ends, including an interrupt during
            // the telegraph.
            if (d.target != null && !d.target.method_31481()) Tags.clear(d.target, K_COURSE);
        }
    }
}
