/*
 * Runs a stand kit that builds a 0–100 softness meter on enemies and turns it into slowing, longer
 * stuns, extra knockback, bonus bill damage and a timed melt. Every source of softness goes
 * through soften, which needs a summoned stand, an enemy target and that target in reach, caps the
 * meter at 100 and melts at 100. A per-player State holds the meters, the laid prints, the
 * covered-room centre and the guard timer. Each tick expires the room, runs softTick for meltdown
 * upkeep, fading, slowing and visuals, softens untracked enemies in the room, springs armed
 * prints, syncs the slow list, then shows the user the highest meter. Hooks add softness and
 * Prints on landed blows and run Slip Away's counter, and a playbook drives NPC use of the moves.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * Vitamin C — a trapper kit built on softness. Blows, fingerprints and a covered room soften enemies within reach; softness slows
 * them, and at 100 they melt for a moment. Everything lets go once they get RANGE blocks away (outside a covered room).
 */
public class VitaminC extends StandKit {

    /**
     * PRINT and PRINT_BIG share one colour at two sizes: the small one for repeated redraws and
     * the room ring, the big one when a print is laid, sprung or drawn by a move.
     */
    static final class_2390 PRINT = new class_2390(new Vector3f(0.72f, 0.95f, 0.45f), 0.45f);
    static final class_2390 PRINT_BIG = new class_2390(new Vector3f(0.72f, 0.95f, 0.45f), 0.9f);
    static final class_2390 GOO = new class_2390(new Vector3f(0.55f, 0.85f, 0.35f), 1.0f);
    static final class_2390 FLESH = new class_2390(new Vector3f(0.95f, 0.62f, 0.62f), 0.8f);

    /**
     * Label keys for Tags.show and Tags.clear, so each kind of floating label replaces or clears
     * only itself.
     */
    static final String K_SOFT = "vc_soft";
    static final String K_PRINT = "vc_print";
    static final String K_ROOM = "vc_room";
    static final String K_MELT = "vc_melt";
    /**
     * Identifier handed to slow and unslow, so this kit's speed change can be taken off without
     * touching other modifiers.
     */
    static final class_2960 SLOW = BatchEUtil.id("vc_soft");

    // --- costs ----------------------------------------------------------------------------------------------------------------
    static final float PRINT_COST = 10;
    /**
     * Each cost is checked in canStart, taken with spendResource, and also compared against the
     * meter by the playbook.
     */
    static final float ROOM_COST = 30;
    static final float BILL_COST = 10;
    static final float ULT_COST = 60;

    // --- numbers --------------------------------------------------------------------------------------------------------------
    static final float PRINT_SOFT = 35;
    /**
     * All amounts go through soften, which caps at 100: a sprung print (35) plus six landed blows
     * (6 × 7 = 42) gives 77, still 23 short of a melt.
     */
    static final float TOUCH_SOFT = 13;     // Fingerprint's own hand
    static final float JAB_SOFT = 7;
    /**
     * At 20 ticks a second this is 4 softness a second inside the room.
     */
    static final float ROOM_SOFT = 2;       // every 10 ticks inside a covered room
    static final float ULT_SOFT = 60;       // Melt Down
    /**
     * Tick counts: PRINT_LIFE 300 is 15 s, ROOM_LIFE 240 is 12 s, MELT_TICKS 30 is 1.5 s.
     */
    static final int PRINT_ARM = 10;        // 0.5s before a new print may take anyone
    static final int PRINT_LIFE = 300;
    static final int MAX_PRINTS = 4;        // a new one past this pushes the oldest out
    static final int ROOM_LIFE = 240;
    static final int MELT_TICKS = 30;       // 1.5s, capped by the shared seal limit
    static final int ULT_TELEGRAPH = 12;    // Melt Down's telegraph
    static final double RANGE = 10;         // reach from the user that keeps softness alive
    static final double ROOM_RADIUS = 7;
    static final double ULT_RADIUS = 6;
    /**
     * 0.2 a tick is 4 a second, so a full meter fades to zero in 500 ticks once fading starts.
     */
    static final float FADE_PER_TICK = 0.2f;

    /** Per-player state (onRemove clears it). */
    static final class State {
        /**
         * Insertion order is kept, so softTick and the HUD search visit enemies in the order they
         * first took softness.
         */
        final Map<class_1309, Soft> soft = new LinkedHashMap<>();
        /**
         * Oldest first; addPrint drops index 0 when the list is full.
         */
        final List<Print> prints = new ArrayList<>();
        /**
         * Enemies this kit has slowed; tick compares it with soft's keys and takes the slow off
         * any entity no longer tracked there.
         */
        final List<class_1309> slowed = new ArrayList<>();
        /**
         * room is null when there is no room; roomUntil is the tick it expires; guardUntil is the
         * end of Slip Away's window, 0 when off.
         */
        class_243 room;
        int roomUntil, guardUntil;
        int printsSprung, melts;                    // observable counts
    }

    /** One enemy's softness and melt state. */
    static final class Soft {
        float v;
        /**
         * Both stay -1 while not melted; meltStart is compared with the target's last Burst tick
         * to end a melt early.
         */
        int meltStart = -1;
        int meltUntil = -1;                         // -1 unless melted
        /**
         * Tick of the last accepted gain; fading waits 40 ticks after it.
         */
        int lastGain;
        /**
         * Handles filled by BatchEUtil.seal and handed back to unseal when the melt ends.
         */
        final List<BatchEUtil.Seal> seals = new ArrayList<>();
    }

    /** A laid fingerprint. */
    static final class Print {
        /**
         * at is the surface hit point and normal the face's unit normal; armedAt is the first tick
         * it can catch anyone, until the tick it expires.
         */
        final class_243 at, normal;
        final int armedAt, until;

        Print(class_243 at, class_243 normal, int armedAt, int until) {
            this.at = at;
            this.normal = normal;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    public VitaminC() {
        super("vitamin_c", "Vitamin C");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x9ED84A, 0xF2F0E6, 0xD8383A, 0xFFE040, 0x48C8D8, 0xF078B0};
        resourceName = "Prints";
        resourceColor = 0xFFB8F070;
        // The +5 and +4 here match the addResource calls in onDealtHit and printTick.
        resourceHow = "+5 for every blow that lands, +4 every time a fingerprint softens someone. Fingerprint 10, Cover the Room 30, 1000-Yen Cut 10, Melt Down 60.";

        role = "Trapper / soften and fold";
        canonStats = "------";
        user = "Tamaki Damo";
        part = 8;
        plan = "Leave fingerprints where they'll step and on them with your hands; the softer they get the slower they are, and at 100 they melt for a moment - but it all lets go the instant they get 10 blocks from you.";

        set(Slot.JAB, new ManyHands());
        set(Slot.HEAVY, new IntoTheWall());
        set(Slot.SIGNATURE, new Fingerprint());
        set(Slot.SPECIAL_1, new CoverTheRoom());
        set(Slot.SPECIAL_2, new YenCut());
        set(Slot.DEFENSIVE, new SlipAway());
        set(Slot.MOBILITY, new Skitter());
        set(Slot.ULTIMATE, new MeltDown());
    }

    @Override
    public Object newState() {
        // Each runtime gets its own State; every read in this class casts rt.st() back to it.
        return new State();
    }

    // ==================================================================== reads =====================================

    /** 0-100 softness someone carries. */
    public static float softness(StandRuntime rt, class_1309 e) {
        // An enemy with no entry reads as 0.
        Soft s = ((State) rt.st()).soft.get(e);
        return s == null ? 0 : s.v;
    }

    /** Live prints down (<= 4). */
    public static int printCount(StandRuntime rt) {
        return ((State) rt.st()).prints.size();
    }

    /** Prints that have taken someone. */
    public static int printsSprung(StandRuntime rt) {
        return ((State) rt.st()).printsSprung;
    }

    /** Whether the room is covered right now. */
    public static boolean roomCovered(StandRuntime rt) {
        State s = (State) rt.st();
        // The expiry is checked here as well, because tick only sets room to null on the first
        // tick at or past roomUntil.
        return s.room != null && rt.now() < s.roomUntil;
    }

    public static int melts(StandRuntime rt) {
        return ((State) rt.st()).melts;
    }

    /** Whether e is melted by this stand right now. */
    public static boolean melted(StandRuntime rt, class_1309 e) {
        Soft s = ((State) rt.st()).soft.get(e);
        // meltUntil is -1 when not melted, so that case is always false.
        return s != null && s.meltUntil > rt.now();
    }

    // ==================================================================== the two rules ==============================

    static boolean inRoom(State s, class_1309 e, int now) {
        // Distance to the room centre is measured in 3D, and the room counts only until it
        // expires; e.g. 6.9 blocks away is inside a 7-block room, 7.1 is not.
        return s.room != null && now < s.roomUntil && e.method_19538().method_1022(s.room) <= ROOM_RADIUS;
    }

    /** Within RANGE of the user, or anywhere inside a covered room. */
    static boolean inReach(StandRuntime rt, State s, class_1309 e, int now) {
        // Either rule is enough: an enemy 12 blocks from the user but 3 from a live room centre
        // stays in reach.
        return e.method_5739(rt.p) <= RANGE || inRoom(s, e, now);
    }

    /** Soften an enemy in reach by amount; a full meter melts them. Range is checked here once, for every source. */
    static void soften(StandRuntime rt, class_1309 e, float amount) {
        // With the stand put away nothing softens, so prints and the room do nothing then.
        if (!rt.summoned || !BatchEUtil.enemy(rt.p, e)) {
            return;
        }
        State s = (State) rt.st();
        int now = rt.now();

        if (!inReach(rt, s, e, now)) {
            return;
        }

        // The entry is made only after the checks pass, so an out-of-reach or non-enemy target
        // never gets one.
        Soft f = s.soft.computeIfAbsent(e, k -> new Soft());

        // lastGain is not touched here either, so a melted target's fade timer keeps its old
        // value.
        if (f.meltUntil > now) {
            return;                                 // mid-melt: nothing to add
        }
        // Example: 80 plus a print's 35 is 115, capped to 100, which then melts.
        f.v = Math.min(100, f.v + amount);
        f.lastGain = now;
        Tags.show(e, K_SOFT, "MELTING " + Math.round(f.v) + "%", 0xFF7CFF7C, 15);

        // melt may instead set v back to 85 when no seal time is left.
        if (f.v >= 100) {
            melt(rt, e, f);
        }
    }

    /** Room softening, run as if from Slot.SPECIAL_1 so it is attributed to Cover the Room. */
    static void roomSoften(StandRuntime rt, class_1309 e) {
        // The global running runtime and this runtime's slot are saved and restored in finally, so
        // anything soften triggers is seen as Cover the Room and the previous values come back
        // even if soften throws.
        StandRuntime wasRt = StandRuntime.running;
        Slot wasSlot = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = Slot.SPECIAL_1;
        try {
            soften(rt, e, ROOM_SOFT);
        } finally {
            StandRuntime.running = wasRt;
            rt.curSlot = wasSlot;
        }
    }

    /** Melt a fully softened enemy: rooted and sealed for up to MELT_TICKS, within the shared seal limit. */
    static void melt(StandRuntime rt, class_1309 e, Soft f) {
        State s = (State) rt.st();
        int now = rt.now();
        // t is the melt length the target's Status allows with MELT_TICKS as the request; 0 or
        // less means no melt.
        int t = Status.of(e).sealTicks(now, MELT_TICKS);

        if (t <= 0) {
            // No seal time left: hold them just short of melting.
            f.v = 85;
            Tags.show(e, K_SOFT, "BARELY HOLDING TOGETHER", 0xFF7CFF7C, 20);
            return;
        }
        // meltStart is kept so softTick can end the melt early once a Burst lands after it.
        f.meltStart = now;
        f.meltUntil = now + t;
        Status.of(e).root(now, t);
        // Six slots are sealed; DEFENSIVE and MOBILITY are left out of the list.
        BatchEUtil.seal(e, t, f.seals, Slot.JAB, Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.ULTIMATE);
        s.melts++;
        Tags.show(e, K_MELT, "MELTED", 0xFF7CFF7C, t);
        // Prompt channel 10 is the one unmelt removes; the softness gauge uses channel 9.
        BatchEUtil.prompt(e, 10, t, 0);

        BatchEUtil.cue(e, 922, t, 0, 0, -1);
        class_243 c = e.method_19538();
        rt.level().method_14199(GOO, c.field_1352, c.field_1351 + 0.3, c.field_1350, 30, 0.5, 0.2, 0.5, 0.02);
        rt.soundAt(c, class_3417.field_21074, 1.4f, 0.6f);
        rt.soundAt(c, class_3417.field_15095, 1.2f, 0.5f);
    }

    /**
     * Resets the melt markers to -1 and unseals; labels and the prompt are only cleared on an
     * entity that is non-null and still present.
     */
    static void unmelt(Soft f, class_1309 e) {
        f.meltUntil = -1;
        f.meltStart = -1;
        BatchEUtil.unseal(f.seals);
        if (e != null && !e.method_31481()) {
            Tags.clear(e, K_MELT);
            BatchEUtil.unprompt(e, 10);
        }
    }

    /** Let a soft go entirely. */
    static void release(class_1309 e, Soft f) {
        // release does not remove the map entry; every caller does that itself.
        unmelt(f, e);
        if (e != null && !e.method_31481()) {
            BatchEUtil.unslow(e, SLOW);
            Tags.clear(e, K_SOFT);
            BatchEUtil.unprompt(e, 9);
        }
    }

    // ==================================================================== tick ======================================

    static void softTick(StandRuntime rt, State s, int now) {
        // An explicit iterator lets entries be dropped with it.remove while looping.
        Iterator<Map.Entry<class_1309, Soft>> it = s.soft.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<class_1309, Soft> en = it.next();
            class_1309 e = en.getKey();
            Soft f = en.getValue();

            // Dead targets or targets in another level are let go and dropped.
            if (!BatchEUtil.live(e) || e.method_37908() != rt.level()) {
                release(e, f);
                it.remove();
                continue;
            }

            if (!inReach(rt, s, e, now)) {
                // Out of reach: they let go right here, whatever was on the gauge.
                release(e, f);
                it.remove();
                // Shown after release cleared the soft label, so this message replaces it.
                Tags.show(e, K_SOFT, "OUT OF REACH - SOLID AGAIN", 0xFFF0F0F0, 24);
                rt.soundAt(e.method_19538(), class_3417.field_15194, 0.8f, 1.5f);
                continue;
            }

            // meltUntil stays ≥ 0 until unmelt runs, so this branch also catches a melt whose time
            // has just run out.
            if (f.meltUntil >= 0) {
                Status st = Status.of(e);

                // The melt holds while time remains and the target's last Burst came before it
                // started; continue skips fading, slowing and the usual label.
                if (now < f.meltUntil && st.lastBurstAt < f.meltStart) {
                    if (now % 3 == 0) {
                        rt.level().method_14199(GOO, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 3, 0.4, 0.05, 0.4, 0);
                    }
                    meltedLook(rt, e, now);
                    continue;
                }
                // The melt is over (ran out, or a Burst ended it): soft and whole again.
                unmelt(f, e);
                // Coming out of a melt at 40 leaves exactly 60 to go, one Melt Down's worth.
                f.v = 40;
                Tags.show(e, K_SOFT, "PULLED TOGETHER", 0xFFF0F0F0, 20);
            }

            // Softening upkeep.
            boolean room = inRoom(s, e, now);
            // Tracked enemies are room-softened here; tick softens only untracked ones afterwards,
            // so nobody is softened twice on the same tick.
            if (room && now % 10 == 0) {
                roomSoften(rt, e);
            }
            // Fading only outside the room and 40 ticks after the last gain: a meter at 50 then
            // reaches 0 after 250 more ticks.
            if (!room && now - f.lastGain > 40) {
                f.v = Math.max(0, f.v - FADE_PER_TICK);
            }

            // A meter at zero lets go entirely and the entry is dropped.
            if (f.v <= 0) {
                release(e, f);
                it.remove();
                continue;
            }

            // ~40% slower at 100.
            BatchEUtil.slow(e, SLOW, -0.4 * f.v / 100);

            if (f.v >= 20) {
                sag(rt, e, f.v, now);
            }

            // Refreshed every 10 ticks with a 15-tick lifetime, so the label and gauge never lapse
            // between updates.
            if (now % 10 == 0) {
                Tags.show(e, K_SOFT, "MELTING " + Math.round(f.v) + "%", 0xFF7CFF7C, 15);
                BatchEUtil.prompt(e, 9, 15, Math.round(f.v));
            }
        }
    }

    /** Dripping and sagging that grows with softness. All cosmetic. */
    static void sag(StandRuntime rt, class_1309 e, float v, int now) {
        // Runs on every fourth tick only. drips is 1 + v/35 rounded down: v 35 gives 2, v 100
        // gives 3. top shrinks with v, down to 0.65 of the height at 100.
        if (now % 4 != 0) {
            return;
        }
        class_3218 level = rt.level();
        double h = e.method_17682();
        double w = e.method_17681() * 0.45;
        int drips = 1 + (int) (v / 35);
        double top = h * (1 - 0.35 * v / 100);

        level.method_14199(class_2398.field_20534, e.method_23317(), e.method_23318() + top * 0.6, e.method_23321(), drips, w, top * 0.3, w, 0);

        if (now % 8 == 0) {
            level.method_14199(FLESH, e.method_23317(), e.method_23318() + top * 0.7, e.method_23321(), 1 + drips / 2, w, 0.15, w, 0);
        }

        if (v >= 50 && now % 8 == 0) {
            // Pooling out from under them once half soft.
            double r = 0.35 + 0.4 * v / 100;
            level.method_14199(class_2398.field_20536, e.method_23317(), e.method_23318() + 0.05, e.method_23321(), 2, r, 0, r, 0);
        }

        if (v >= 60 && now % 40 == 0) {
            rt.soundAt(e.method_19538(), class_3417.field_21074, 0.5f, 0.5f);
        }
    }

    /** Melted outright: a shapeless mass. */
    static void meltedLook(StandRuntime rt, class_1309 e, int now) {
        // Called every tick during a melt; the cadences (2, 6 and 30 ticks) keep the particle
        // count down.
        class_3218 level = rt.level();
        double h = e.method_17682();
        double w = e.method_17681() * 0.4;

        if (now % 2 == 0) {
            level.method_14199(class_2398.field_20535, e.method_23317(), e.method_23318() + h * 0.8, e.method_23321(), 2, w, 0.1, w, 0);
        }
        if (now % 6 == 0) {
            level.method_14199(class_2398.field_20536, e.method_23317(), e.method_23318() + 0.05, e.method_23321(), 3, 0.7, 0, 0.7, 0);
        }
        if (now % 6 == 0) {
            level.method_14199(FLESH, e.method_23317(), e.method_23318() + h * 0.5, e.method_23321(), 2, w, h * 0.3, w, 0);
        }
        if (now % 30 == 0) {
            rt.soundAt(e.method_19538(), class_3417.field_21075, 0.6f, 0.5f);
        }
    }

    // ==================================================================== prints ====================================

    /** Goo at a print: pooled on floors, dripping on walls. */
    static void printGoo(class_3218 level, Print p) {
        // Offset 0.05 along the normal so particles sit just off the surface; a normal with y
        // above 0.5 counts as a floor.
        class_243 o = p.at.method_1019(p.normal.method_1021(0.05));
        if (p.normal.field_1351 > 0.5) {
            level.method_14199(class_2398.field_20536, o.field_1352, o.field_1351, o.field_1350, 2, 0.2, 0, 0.2, 0);
        } else {
            level.method_14199(class_2398.field_20534, o.field_1352, o.field_1351 - 0.1, o.field_1350, 1, 0.15, 0.05, 0.15, 0);
        }
    }

    /** Two axes spanning the surface whose normal is n. */
    static class_243[] basis(class_243 n) {
        // The helper axis must not be near-parallel to n, or the cross product collapses. For a
        // floor n = (0,1,0): up = (0,0,1), u = (-1,0,0), v = (0,0,1).
        class_243 up = Math.abs(n.field_1351) > 0.9 ? new class_243(0, 0, 1) : new class_243(0, 1, 0);
        class_243 u = up.method_1036(n).method_1029();
        class_243 v = n.method_1036(u).method_1029();
        return new class_243[]{u, v};
    }

    /** A hand drawn in dust on a surface: a palm and five fingertips fanned around it. */
    static void drawHand(class_3218 level, class_243 at, class_243 n, class_2390 dust) {
        class_243[] b = basis(n);
        class_243 o = at.method_1019(n.method_1021(0.03));
        level.method_14199(dust, o.field_1352, o.field_1351, o.field_1350, 1, 0, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            // Fingertip angles are -60, -30, 0, 30 and 60 degrees in the surface plane; sin goes
            // on u and cos on v.
            double a = Math.toRadians(-60 + i * 30);
            double r = i == 0 ? 0.2 : 0.28;         // the thumb sits closer
            class_243 p = o.method_1019(b[0].method_1021(Math.sin(a) * r)).method_1019(b[1].method_1021(Math.cos(a) * r));
            level.method_14199(dust, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
        }
    }

    static void addPrint(StandRuntime rt, class_243 at, class_243 normal, int armIn) {
        State s = (State) rt.st();
        // Drops oldest prints until there is room, so laying a fifth pushes the first one out.
        while (s.prints.size() >= MAX_PRINTS) {
            s.prints.remove(0);
        }
        s.prints.add(new Print(at, normal, rt.now() + armIn, rt.now() + PRINT_LIFE));
        drawHand(rt.level(), at, normal, PRINT_BIG);
        class_243 o = at.method_1019(normal.method_1021(0.05));
        rt.level().method_14199(class_2398.field_20536, o.field_1352, o.field_1351, o.field_1350, 4, 0.18, 0.02, 0.18, 0);
        rt.soundAt(at, class_3417.field_15148, 0.8f, 1.6f);
    }

    /**
     * Expiry and drawing come before the arming check, so a print shows as soon as it is laid but
     * catches nobody until armedAt.
     */
    static void printTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        Iterator<Print> it = s.prints.iterator();

        while (it.hasNext()) {
            Print p = it.next();
            if (now >= p.until) {
                it.remove();
                continue;
            }
            if (now % 8 == 0) {
                drawHand(level, p.at, p.normal, PRINT);
            }
            if (now % 16 == 0) {
                printGoo(level, p);
            }
            if (now < p.armedAt) {
                continue;
            }

            // Touched? Range-free: the print itself is the reach, but the enemy's box must cover it.
            if (!rt.summoned) {
                continue;
            }
            class_1309 hit = null;

            // The sphere query narrows the candidates; the first enemy whose box, grown by 0.25,
            // contains the print point springs it.
            for (class_1309 e : Hitbox.sphere(level, rt.p, p.at, 1.6)) {
                if (BatchEUtil.enemy(rt.p, e) && e.method_5829().method_1014(0.25).method_1006(p.at)) {
                    hit = e;
                    break;
                }
            }
            if (hit == null) {
                continue;
            }

            // A print is spent by the first enemy that springs it, and it is removed before
            // softening so it cannot fire twice.
            it.remove();
            s.printsSprung++;
            rt.addResource(4);
            soften(rt, hit, PRINT_SOFT);
            drawHand(level, p.at, p.normal, PRINT_BIG);
            level.method_14199(GOO, hit.method_23317(), hit.method_23318() + 0.5, hit.method_23321(), 12, 0.3, 0.4, 0.3, 0.02);
            rt.soundAt(p.at, class_3417.field_21075, 1.4f, 0.7f);
            Tags.show(hit, K_PRINT, "TOUCHED A FINGERPRINT", 0xFF7CFF7C, 20);
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        // The order matters: room expiry, then softness upkeep, then new room targets, then
        // prints, then slow sync, then the HUD.
        State s = (State) rt.st();
        int now = rt.now();

        // Clearing first means an expired room is never drawn and never softens on its last tick.
        if (s.room != null && now >= s.roomUntil) {
            s.room = null;
            Tags.clear(rt.p, K_ROOM);
        }

        if (s.room != null) {
            class_3218 level = rt.level();
            if (now % 10 == 0) {
                // The ring where the room ends.
                for (int i = 0; i < 24; i++) {
                    // 24 points 15 degrees apart, turning 0.01 radians a tick.
                    double a = i * Math.PI / 12 + now * 0.01;
                    level.method_14199(PRINT, s.room.field_1352 + Math.cos(a) * ROOM_RADIUS, s.room.field_1351 + 0.15, s.room.field_1350 + Math.sin(a) * ROOM_RADIUS,
                            1, 0, 0, 0, 0);
                }
                Tags.show(rt.p, K_ROOM, "ROOM COVERED " + BatchEUtil.wholeSecs(s.roomUntil - now) + "s", 0xFF7CFF7C, 15);
            }
            if (now % 4 == 0) {
                // Hands moving under the floor.
                double a = rt.p.method_59922().method_43058() * Math.PI * 2;
                double d = Math.sqrt(rt.p.method_59922().method_43058()) * ROOM_RADIUS;
                class_243 at = BatchEUtil.floor(level, s.room.method_1031(Math.cos(a) * d, 0.5, Math.sin(a) * d));
                drawHand(level, at, new class_243(0, 1, 0), PRINT);
            }
        }

        // Enemies carrying softness, then room softening for anyone inside who isn't soft yet.
        softTick(rt, s, now);
        // Only enemies not yet tracked; tracked ones in the room were already handled in softTick
        // this tick.
        if (s.room != null && rt.summoned && now % 10 == 0) {
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, s.room, ROOM_RADIUS)) {
                if (!s.soft.containsKey(e) && inRoom(s, e, now)) {
                    roomSoften(rt, e);
                }
            }
        }

        printTick(rt, s, now);

        // Drop the slow from anyone no longer soft.
        Iterator<class_1309> it = s.slowed.iterator();
        while (it.hasNext()) {
            class_1309 e = it.next();
            if (!s.soft.containsKey(e)) {
                BatchEUtil.unslow(e, SLOW);
                it.remove();
            }
        }
        for (class_1309 e : s.soft.keySet()) {
            if (!s.slowed.contains(e)) {
                s.slowed.add(e);
            }
        }

        // Show the user the softest enemy's meter.
        if (now % 10 == 0) {
            class_1309 best = null;
            float v = 0;

            for (Map.Entry<class_1309, Soft> en : s.soft.entrySet()) {
                if (en.getValue().v > v) {
                    v = en.getValue().v;
                    best = en.getKey();
                }
            }

            if (best != null) {
                BatchEUtil.prompt(rt.p, 18, 15, Math.round(v));
            }
        }
    }

    // ==================================================================== hooks ======================================

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (!hit.has(1) || hit.has(256) || hit.has(4096)) {
            return;
        }
        State s = (State) rt.st();
        class_1309 e = hit.target;
        Soft f = s.soft.get(e);
        // Read before this blow's own softening, so a target at 45 goes to 52 without the bonus
        // this time; a melted target never counts.
        boolean wasSoft = f != null && f.v >= 50 && f.meltUntil < rt.now();

        // Hits carrying flag 64 still soften but give no Prints.
        if (!hit.has(64)) {
            // Every blow that lands gains Prints.
            rt.addResource(5);
        }
        soften(rt, e, JAB_SOFT);

        if (wasSoft) {
            // Half soft: the blow stuns longer.
            Status.of(e).stun(rt.now(), hit.stun + 4);

            if (rt.action instanceof IntoTheWall) {
                // Into the Wall on a soft one throws them 1.5 further, never off a ledge.
                class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                double b = BatchEUtil.safePush(e, dir, 1.5);
                if (b > 0) {
                    Combat.push(e, dir, b, 0.15);
                }
                rt.level().method_14199(GOO, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 14, 0.3, 0.5, 0.3, 0.05);
            }
        }
    }

    /** The bill cuts deeper into someone 50%+ soft. */
    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // The bill is recognised by the "vc_bill" visual that YenCut gives its projectile; the
        // +1.6 takes 1.8 to 3.4.
        if (hit.via instanceof StandProjectileEntity sp && "vc_bill".equals(sp.visual())) {
            Soft f = ((State) rt.st()).soft.get(hit.target);
            if (f != null && f.v >= 50) {
                hit.damage += 1.6f;
                Tags.show(hit.target, K_PRINT, "CUT DEEP", 0xFFFF5A5A, 20);
            }
        }
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Can still read 1 for one tick past roomUntil, until tick clears room.
        return s.room != null ? 1 : 0;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Reports the number of live prints.
        return ((State) rt.st()).prints.size();
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();

        // Slip Away: halve the blow, slip sideways and leave a print where you stood.
        if (rt.action instanceof SlipAway && now < s.guardUntil && BatchEUtil.plainBlow(hit)) {
            // Zeroing guardUntil limits the counter to the first blow; flag tells SlipAway.tick to
            // skip the whiff recovery and run a little longer.
            s.guardUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_243 from = rt.p.method_19538();
            // With no attacker, a point one flat look step ahead stands in as the blow's source.
            class_243 by = hit.attacker != null ? hit.attacker.method_19538() : from.method_1019(rt.flatLook());
            // from is captured now, before the dash, so the print lands where the user stood.
            rt.schedule(1, () -> {
                // Slip to whichever side has more safe room.
                class_243 toward = by.method_1020(from);
                // Rotates the horizontal direction 90 degrees: toward (1,0,0) gives side (0,0,1);
                // a zero vector falls back to +x.
                class_243 side = new class_243(-toward.field_1350, 0, toward.field_1352);
                if (side.method_1027() < 0.0001) {
                    side = new class_243(1, 0, 0);
                }
                side = side.method_1029();
                // Each side is probed up to 3 blocks; the dash goes the longer way, to the right
                // on a tie.
                double a = BatchEUtil.safeDistance(rt.level(), rt.p.method_19538(), side, 3);
                double b = BatchEUtil.safeDistance(rt.level(), rt.p.method_19538(), side.method_1021(-1), 3);
                class_243 dir = a >= b ? side : side.method_1021(-1);
                BatchEUtil.dash(rt, dir, Math.max(a, b), 0.15);
                addPrint(rt, BatchEUtil.floor(rt.level(), from.method_1031(0, 0.3, 0)), new class_243(0, 1, 0), PRINT_ARM);
            });
            rt.sound(class_3417.field_21074, 1f, 1.4f);
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // A null state leaves nothing to undo. Otherwise every soft enemy is released and
        // unslowed, and all lists and timers are reset.
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        for (Map.Entry<class_1309, Soft> en : s.soft.entrySet()) {
            release(en.getKey(), en.getValue());
        }
        s.soft.clear();
        for (class_1309 e : s.slowed) {
            BatchEUtil.unslow(e, SLOW);
        }
        s.slowed.clear();
        s.prints.clear();
        s.room = null;
        s.guardUntil = 0;
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_ROOM);
        }
    }

    // ==================================================================== the brain ====================================

    static float softOf(Ctx c) {
        // Softness of the playbook's current target, 0 when untracked.
        Soft f = ((State) c.st()).soft.get(c.target);
        return f == null ? 0 : f.v;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Fast hands to print them, fingerprints where they'll walk, cover the room when they stay close; cut and fold them "
                + "once they're soft; Melt Down when they're half soft")
                .range(2.6)
                .mobility(0.75f)
                // Common
                .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(3))
                // Heavies: after the jab chain, or held longer against a guard.
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3).weight(3).after(Slot.JAB, 14))
                .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3).weight(3).when(Ctx::targetGuarding))
                // The hand, up close.
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3).weight(4).when(c -> c.meter() >= PRINT_COST).note("touch"))
                // The room, when there is meter for it and a print besides.
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 6).weight(3).when(c -> ((State) c.st()).room == null && c.meter() >= ROOM_COST + PRINT_COST)
                        .note("cover the room"))
                // The bill, only into a soft one.
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 12).lead(1).weight(4).when(c -> softOf(c) >= 50).note("1000-yen cut"))
                // The slip, against incoming melee.
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                // Closing in.
                .opt(Opt.tap(Slot.MOBILITY).range(5, 10).gapClose())
                // Getting out.
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // The ultimate, once they're a quarter soft.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 5).weight(10).when(c -> c.meter() >= ULT_COST && softOf(c) >= 25).note("melt down"))
                // Lay a print between them and him while they close in.
                .custom(c -> {
                    State s = (State) c.st();

                    // Needs twice the print cost so one print's worth stays in hand. The print
                    // goes 45% of the way from the target toward the NPC: at distance 6 that is
                    // 2.7 blocks in front of the target.
                    if (c.ready(Slot.SIGNATURE) && c.meter() >= PRINT_COST * 2 && !c.saving() && s.prints.size() < MAX_PRINTS
                            && c.closing() && c.dist > 4 && c.dist < 8) {
                        class_243 mid = c.target.method_19538().method_35590(c.me.method_19538(), 0.45);
                        c.tapAt(Slot.SIGNATURE, mid);
                        return true;
                    }
                    // Keep a softened target within reach before softness lets go.
                    if (softOf(c) > 0 && c.dist > 7.5) {
                        c.wantRange(2, 5, 20);
                    }
                    return false;
                });
    }

    // ==================================================================== MOVES =====================================

    /** Many Hands — four fast slaps, each softening on hit. */
    static final class ManyHands extends ChainJab {
        ManyHands() {
            // Only damage, reach, stun, push and sound are set here; the softening and Prints come
            // from onDealtHit for every landed blow.
            super("Many Hands", 2, 4,
                    Strike.of(1.4f).reach(3.1).stun(5).push(0.2).sound(class_3417.field_14863, 1.6f),
                    Strike.of(1.4f).reach(3.1).stun(5).push(0.2).sound(class_3417.field_14863, 1.5f),
                    Strike.of(1.5f).reach(3.1).stun(6).push(0.2).sound(class_3417.field_14863, 1.4f),
                    Strike.of(1.9f).reach(3.1).stun(9).push(0.7).sound(class_3417.field_14999, 1.2f));
            info("4 very fast slaps, 1.4 / 1.4 / 1.5 / 1.9 dmg, 3.1 reach: each one that lands softens them 7 (+5 Prints). On someone "
                    + "50%+ soft, every blow stuns 4 ticks longer");
        }
    }

    /** Into the Wall — a charged slap; on someone half soft it throws them further (see onDealtHit). */
    static final class IntoTheWall extends ChargedStrike {
        IntoTheWall() {
            // Both strikes are set here; the extra throw on a soft target comes from onDealtHit,
            // which checks that the current action is Into the Wall.
            super("Into the Wall", 70, 16,
                    Strike.of(3.2f).reach(2.9).stun(10).push(0.6),
                    Strike.of(4.4f).reach(3.1).stun(16).push(1.0, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks: 3.2 to 4.4 dmg, 3.1 reach; a full charge cracks guard. Softens 7 like every blow; on someone "
                    + "50%+ soft it throws them 1.5 blocks further (never off a ledge)";
        }
    }

    /** Fingerprint — a hand on someone close; otherwise a print on the aimed surface that arms after PRINT_ARM ticks. */
    static final class Fingerprint extends Move {
        Fingerprint() {
            super("Fingerprint", 30);
            stamina = 4;
            resourceCost = PRINT_COST;
            info = "10 Prints, 4 ticks. Someone in front within 3: a hand on them (0.5 dmg) softens them 20. Otherwise a fingerprint on the "
                    + "floor or wall you aim at (8 blocks, never under someone): it shows after 0.5 s (faint green hand) and the first enemy "
                    + "who touches it softens 35 (+4 Prints). 4 at most, 15 s each. Soft: 40% slower at 100; at 100 they melt - can't move or "
                    + "attack for 1.5 s (Resolve Burst ends it; shared seal limit), then 40. Softness fades 4 a second after 2 s and is gone "
                    + "at once if they get 10 blocks from you (outside a covered room). Nothing to touch: no Prints spent";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the meter; the cost is taken at tick 4, once a target or surface is
            // found, so a failed aim costs nothing.
            if (rt.resource < PRINT_COST) {
                rt.deny("Needs " + (int) PRINT_COST + " Prints");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(9);
            rt.sound(class_3417.field_15148, 0.8f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // All the work happens on tick 4; the action runs until tick 8.
            if (t == 4) {
                State s = (State) rt.st();
                class_1309 e = BatchEUtil.findTarget(rt, 3, 30);

                if (e != null) {
                    // The touch only happens if the spend succeeds; either way the action goes on
                    // to tick 8.
                    if (rt.spendResource(PRINT_COST)) {
                        Combat.hit(Hit.of(rt.p, e, 0.5f).stun(5).flags(2049));
                        soften(rt, e, TOUCH_SOFT);
                        class_243 c = e.method_5829().method_1005();
                        rt.level().method_14199(PRINT_BIG, c.field_1352, c.field_1351, c.field_1350, 8, 0.25, 0.3, 0.25, 0);
                    }
                    return true;
                }

                // No block within 8: the move is denied, gives 6 ticks of recovery and ends.
                class_3965 r = BatchEUtil.aimBlock(rt, 8);
                if (r == null) {
                    rt.deny("Nothing to leave a print on");
                    rt.recover(6);
                    return false;
                }
                class_243 at = r.method_17784();

                // Never lay a print right under an enemy.
                for (class_1309 o : Hitbox.sphere(rt.level(), rt.p, at, 1.2)) {
                    if (BatchEUtil.enemy(rt.p, o)) {
                        rt.deny("Can't print right under someone");
                        rt.recover(6);
                        return false;
                    }
                }
                if (!rt.spendResource(PRINT_COST)) {
                    return false;
                }
                class_2350 face = r.method_17780();
                // The hit face's vector becomes the print normal; a floor's top face gives
                // (0,1,0), which printGoo treats as a floor.
                class_243 n = class_243.method_24954(face.method_10163());
                addPrint(rt, at, n, PRINT_ARM);
            }
            return t < 8;
        }
    }

    /** Cover the Room — covers the floor around you in prints for ROOM_LIFE ticks. */
    static final class CoverTheRoom extends Move {
        CoverTheRoom() {
            super("Cover the Room", 400);
            stamina = 8;
            resourceCost = ROOM_COST;
            info = "30 Prints: for 12 s the floor 7 blocks round where you stand is covered in prints (a ring of them marks the edge). "
                    + "Enemies inside soften 4 a second and don't recover, and anywhere inside counts as within reach of you. With your "
                    + "stand put away the prints do nothing";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ROOM_COST) {
                rt.deny("Needs " + (int) ROOM_COST + " Prints");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The room is centred where the user stands now and does not follow them.
            if (!rt.spendResource(ROOM_COST)) {
                return false;
            }
            State s = (State) rt.st();
            s.room = rt.p.method_19538();
            s.roomUntil = rt.now() + ROOM_LIFE;
            Tags.show(rt.p, K_ROOM, "ROOM COVERED 12s", 0xFF7CFF7C, 15);
            rt.anim(7);
            rt.sound(class_3417.field_21073, 1.4f, 0.7f);

            class_3218 level = rt.level();
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                // 16 hands at 22.5-degree steps, with distances cycling 1.5, 2.9, 4.3 and 5.7
                // blocks.
                double d = 1.5 + (i % 4) * 1.4;
                drawHand(level, BatchEUtil.floor(level, s.room.method_1031(Math.cos(a) * d, 0.5, Math.sin(a) * d)), new class_243(0, 1, 0), PRINT_BIG);
            }
            return false;
        }
    }

    /** 1,000-Yen Cut — a folded bill thrown to cut. */
    static final class YenCut extends Move {
        YenCut() {
            super("1000-Yen Cut", 60);
            stamina = 6;
            resourceCost = BILL_COST;
            info = "10 Prints: a folded bill flies straight about 14 blocks: 1.8 dmg, 6 stun; into someone 50%+ soft it cuts deep: 3.4";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < BILL_COST) {
                rt.deny("Needs " + (int) BILL_COST + " Prints");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(BILL_COST)) {
                return false;
            }
            // 1.8 damage and 6 stun; the "vc_bill" visual is what onOutgoing checks for the deep
            // cut.
            StandProjectileEntity p = Shots.projectile(rt, "vc_bill", 1.8f, 6);
            p.life = 14;
            p.flags(2048);
            // Fired from 0.8 along the look direction in front of the origin.
            Shots.fire(rt, p, rt.origin().method_1019(rt.look().method_1021(0.8)), rt.look(), 1.0);
            rt.anim(11);
            rt.sound(class_3417.field_17481, 1.2f, 1.6f);
            return false;
        }
    }

    /** Slip Away — a short guard window; a plain blow is halved and leaves a print where you stood (see onIncoming). */
    static final class SlipAway extends Move {
        SlipAway() {
            super("Slip Away", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and you slip up to 3 blocks sideways, "
                    + "leaving a fingerprint where you stood (it shows after 0.5 s). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15148, 1f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Whiff: with no blow caught by tick 11, 14 ticks of recovery.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Runs through tick 10, or through tick 12 after a caught blow.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    /** Skitter — a short fast dash, stopping short of walls and drops. */
    static final class Skitter extends Move {
        Skitter() {
            super("Skitter", 60);
            stamina = 10;
            info = "A fast skitter about 6 blocks the way you're moving (forward if standing still), stopping short of walls and drops";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // 6 blocks in the movement direction, which the info text says is forward when
            // standing still.
            BatchEUtil.dash(rt, BatchEUtil.moveDir(rt), 6, 0.12);
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(PRINT, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.4, 0.05, 0.4, 0.02);
            rt.sound(class_3417.field_15148, 1f, 1.8f);
            return false;
        }
    }

    /** Melt Down — a telegraphed bloom that softens everyone near, then a barrage on the closest. */
    static final class MeltDown extends Move {
        MeltDown() {
            super("Melt Down", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Prints. 12-tick telegraph: fingerprints bloom over everything within 6 blocks. Then every enemy still within 6 "
                    + "softens 60, and the hands rush the closest: 8 blows of 0.9 (7.2) within 3 blocks. Nobody within 6 when it blooms: no "
                    + "Prints spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Prints");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(ULT_TELEGRAPH);
            BatchEUtil.showOthers(rt.p, K_MELT, "MELT DOWN!", 0xFF7CFF7C, 14);

            // Warns enemies within 8 blocks, wider than the 6-block radius that is actually
            // affected.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 8)) {
                if (BatchEUtil.enemy(rt.p, e)) {
                    BatchEUtil.prompt(e, 11, 14, 0);
                }
            }
            rt.sound(class_3417.field_21073, 1.6f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();

            // Ticks 0–11 are telegraph only: four hands every other tick at random radii of 2–6
            // blocks.
            if (t < ULT_TELEGRAPH) {
                if (t % 2 == 0) {
                    for (int i = 0; i < 4; i++) {
                        double a = rt.p.method_59922().method_43058() * Math.PI * 2;
                        double r = 2 + rt.p.method_59922().method_43058() * 4;
                        drawHand(level, BatchEUtil.floor(level, rt.p.method_19538().method_1031(Math.cos(a) * r, 0.5, Math.sin(a) * r)),
                                new class_243(0, 1, 0), PRINT_BIG);
                    }
                }
                return true;
            }

            // Targets are taken and the cost is spent only on tick 12. With nobody in range, or a
            // failed spend, the move gives 10 ticks of recovery and a 100-tick cooldown, and ends.
            if (t == ULT_TELEGRAPH) {
                List<class_1309> in = new ArrayList<>();
                for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), ULT_RADIUS)) {
                    if (BatchEUtil.enemy(rt.p, e)) {
                        in.add(e);
                    }
                }
                if (in.isEmpty() || !rt.spendResource(ULT_COST)) {
                    rt.recover(10);
                    BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }

                class_1309 near = null;
                for (class_1309 e : in) {
                    // A fresh target goes to 60; one already at 40 or more reaches 100 and melts.
                    soften(rt, e, ULT_SOFT);
                    // Nearest is measured by distance to the user.
                    if (near == null || e.method_5739(rt.p) < near.method_5739(rt.p)) {
                        near = e;
                    }
                }
                d.target = near;
                rt.anim(5);
                rt.barraging = true;
                rt.sound(class_3417.field_21074, 1.6f, 0.6f);
                // Step in toward the closest.
                class_243 to = near.method_19538().method_1020(rt.p.method_19538());
                // Steps in only when more than 2 away, stopping about 1.5 short and at most 4:
                // from 5 away the dash is 3.5.
                if (to.method_1033() > 2) {
                    BatchEUtil.dash(rt, to, Math.min(4, to.method_1033() - 1.5), 0.1);
                }
            }

            class_1309 e = d.target;
            // Even ticks 14 to 28 give 8 chances at 0.9, up to 7.2. Each needs a live target
            // within 4 inside a 0.7-wide capsule; the sound plays on each of those ticks whether
            // or not a hit lands.
            if (t > ULT_TELEGRAPH && t <= ULT_TELEGRAPH + 16 && t % 2 == 0) {
                if (BatchEUtil.live(e) && e.method_5739(rt.p) < 4) {
                    class_243 dir = e.method_5829().method_1005().method_1020(rt.origin());
                    if (Hitbox.capsule(level, rt.p, rt.origin(), dir, Math.min(3, dir.method_1033() + 0.5), 0.7).contains(e)) {
                        Combat.hit(Hit.of(rt.p, e, 0.9f).stun(6).flags(2113));
                    }
                }
                rt.sound(class_3417.field_14863, 0.8f, 1.3f + (t % 6) * 0.05f);
            }

            // The action ends after tick 31, leaving a short tail after the last blow.
            return t < ULT_TELEGRAPH + 20;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Runs on interruption too, so the barrage state and the others' warning label never
            // stay behind.
            rt.barraging = false;
            BatchEUtil.clearOthers(rt.p, K_MELT);
        }
    }
}
