/*
 * Runs a rubber-themed fighting kit in which marked targets store part of the damage they take and
 * have it released back on them later. Per-user State holds the soft marks, at most one armed
 * floor, at most one wall and the guard window; tick runs softTick, floorTick and wallTick in that
 * order on every tick. onDealtHit feeds the stored charge, snap releases it, and onIncoming drives
 * the guard window opened by SoftBody. The move classes start and end floors and walls through the
 * shared State, and the playbook reads the same State to pick AI moves.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.StandKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

public class SpiceGirl extends StandKit {

    /**
     * Every particle call in this kit uses this colour.
     */
    static final class_2390 PINK = new class_2390(new Vector3f(1.0f, 0.55f, 0.75f), 1.0f);
    static final class_2390 GOLD = new class_2390(new Vector3f(1.0f, 0.85f, 0.35f), 0.9f);

    /**
     * Keys for the text tags shown over targets and over the user; each key is cleared separately,
     * so overlapping tags do not clobber each other.
     */
    static final String K_SOFT = "sg_soft", K_SINK = "sg_sink", K_SNAP = "sg_snap",
            K_WANNA = "sg_wanna";

    /**
     * Fixed ids let the sink slow and the jump modifier be removed by id when a target leaves the
     * floor or the floor ends.
     */
    static final class_2960 SINK_SLOW = BatchBUtil.id("spice_girl_sink");
    static final class_2960 SINK_JUMP = BatchBUtil.id("spice_girl_sink_jump");

    /**
     * Horizontal radius of the soft floor, used by onFloor, the arming ring and the border ring.
     */
    static final double FLOOR_R = 2.5;

    // ---- SOFTENED: they stored our damage. Unblockable when it springs. ----

    static final class Soft {
        /**
         * Tick deadline of the mark; soften only ever raises it, so re-softening never shortens a
         * mark.
         */
        int until;
        /**
         * Charge waiting to snap back. onDealtHit caps it at 3.0, but Wannabe adds on top after
         * that cap.
         */
        float stored;
    }

    /**
     * The floor is drawn only from armedAt until until; its tiles are created on the first armed
     * tick and removed by endFloor.
     */
    static final class Floor {
        final class_243 c;
        final int armedAt;
        final int until;
        final java.util.List<class_8113> pics = new ArrayList<>();

        Floor(class_243 c, int armedAt, int until) {
            this.c = c;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    static final class Wall {
        final class_243 c;
        final class_2350 face;
        final int until;
        final java.util.List<class_8113> pics = new ArrayList<>();
        /**
         * Maps a target's method_5628 value to the first tick it may be bounced again. The user
         * gets 10 ticks, others 20.
         */
        final java.util.Map<Integer, Integer> ready = new HashMap<>();

        Wall(class_243 c, class_2350 face, int until) {
            this.c = c;
            this.face = face;
            this.until = until;
        }

        /**
         * Only horizontal faces are accepted when a wall is made, so this normal never has a
         * vertical part.
         */
        class_243 normal() {
            return class_243.method_24954(face.method_10163());
        }

        /**
         * The trigger box is 1.2 thick along the normal and 3 across each other axis, centred half
         * a block out from the hit point. For an east-facing normal it is 1.2 x 3 x 3 at c plus
         * (0.5, 0, 0).
         */
        class_238 box() {
            class_243 n = normal();
            double sx = n.field_1352 != 0 ? 1.2 : 3.0;
            double sy = n.field_1351 != 0 ? 1.2 : 3.0;
            double sz = n.field_1350 != 0 ? 1.2 : 3.0;
            return class_238.method_30048(c.method_1019(n.method_1021(0.5)), sx, sy, sz);
        }
    }

    /**
     * Created once per user by newState and read through rt.st() everywhere else, including the AI
     * playbook.
     */
    static final class State {
        final java.util.Map<class_1309, Soft> soft = new HashMap<>();
        Floor floor;
        Wall wall;
        final java.util.Set<class_1309> sinking = new HashSet<>();
        /**
         * Tick before which SoftBody's guard can still trigger; 0 disarms it.
         */
        int guardUntil;
        int trishBounceAt;
    }

    /**
     * Fills the kit's display data and puts one move in each of the eight slots. Spring starts at
     * 20 via startResource.
     */
    public SpiceGirl() {
        super("spice_girl", "Spice Girl");
        rig = com.beltania.stand.RigFamily.HUMANOID;
        palette = new int[]{0xF07FB0, 0xF6E9D8, 0x6A3A8C, 0xFFD45E};
        resourceName = "Spring";
        resourceColor = 0xFFFF8CC6;
        resourceHow = "Spring is energy stored in rubber: +4 for each of your hits on someone " +
                "softened, +3/s for every enemy sinking in your soft floor, +5 for a wall rebound, " +
                "+6 per caught projectile, +12 when Soft Body takes a blow. Snap Back! spends up " +
                "to 50 for +2 dmg; WANNABEEE! needs 60.";
        role = "Rubber setplay / delayed burst";
        canonStats = "AACBDC";
        user = "Trish Una";
        part = 5;
        plan = "Soften everything they touch - floors that swallow their feet, walls that throw " +
                "them back, bodies that snap back on their owners - then let it all spring at once.";
        set(com.beltania.stand.Slot.JAB, new ChainJab("Wannabe!", 2, 4,
                Strike.of(1.5f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_14863, 1.2f),
                Strike.of(1.5f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_14863, 1.0f),
                Strike.of(2.0f).reach(3.0).stun(10).push(1.0).sound(class_3417.field_14919, 0.8f))
                .info("3 quick blows, 1.5 / 1.5 / 2.0 dmg. On someone softened each one stores a " +
                        "third of itself to snap back later"));
        set(com.beltania.stand.Slot.HEAVY, new SofteningBlow());
        set(com.beltania.stand.Slot.SIGNATURE, new SoftGround());
        set(com.beltania.stand.Slot.SPECIAL_1, new SoftCatch());
        set(com.beltania.stand.Slot.SPECIAL_2, new RubberWall());
        set(com.beltania.stand.Slot.DEFENSIVE, new SoftBody());
        set(com.beltania.stand.Slot.MOBILITY, new RubberBounce());
        set(com.beltania.stand.Slot.ULTIMATE, new Wannabe());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        return 20;
    }

    // ---- soften / stored-charge bookkeeping ----

    static void soften(com.beltania.stand.StandRuntime rt, class_1309 e, int ticks) {
        // computeIfAbsent keeps any charge already stored, so softening a target again extends the
        // mark without emptying it.
        State s = rt.st();
        Soft so = s.soft.computeIfAbsent(e, k -> new Soft());
        // With an active mark at tick 100 and ticks of 40 at now 80, until stays 120 rather than
        // 100.
        so.until = Math.max(so.until, rt.now() + ticks);
        showSoft(rt, e, so);
        rt.soundAt(e.method_19538(), class_3417.field_15095, 1.0f, 0.8f);
    }

    /**
     * Charge we are holding for this target, or -1 if they are not soft.
     */
    public static float stored(com.beltania.stand.StandRuntime rt, class_1309 e) {
        // An expired mark can stay in the map until the next softTick pass removes it, so the
        // deadline is checked here as well as the map.
        Soft so = rt.<State>st().soft.get(e);
        return so == null || rt.now() >= so.until ? -1 : so.stored;
    }

    static boolean isSoft(com.beltania.stand.StandRuntime rt, class_1309 e) {
        Soft so = rt.<State>st().soft.get(e);
        return so != null && rt.now() < so.until;
    }

    static void showSoft(com.beltania.stand.StandRuntime rt, class_1309 e, Soft so) {
        // The stored amount is shown only above 0.05, so a mark that has stored almost nothing
        // reads as plain SOFTENED.
        int left = so.until - rt.now();
        String txt = so.stored > 0.05f
                ? String.format(java.util.Locale.ROOT, "SOFTENED %ds - %.1f STORED",
                BatchBUtil.wholeSecs(left), so.stored)
                : "SOFTENED " + BatchBUtil.wholeSecs(left) + "s";
        Tags.show(e, K_SOFT, txt, 0xFFFF8AC8, 15);
    }

    /** Release what they hold: they take it back half again as hard. */
    static void snap(com.beltania.stand.StandRuntime rt, class_1309 e, Soft so, int extraFlags) {
        // The tag is cleared before the early return, so even an empty or skipped snap removes the
        // SOFTENED label.
        Tags.clear(e, K_SOFT);
        // Nothing is released when under 0.1 is stored, when the target fails the method_5805
        // check, or when its method_37908 differs from the user's.
        if (so.stored < 0.1f || !e.method_5805() || e.method_37908() != rt.p.method_37908()) {
            return;
        }
        // Any extraFlags raises the cap from 3.5 to 4.5. Stored 2.0 gives 3.0; stored 3.0 gives
        // 4.5, capped to 3.5 with no extra flags.
        float dmg = Math.min(extraFlags != 0 ? 4.5f : 3.5f, so.stored * 1.5f);
        // Flags 0x90 carry bits 16 and 128, the pair onDealtHit treats as a snap, so this release
        // never feeds the store again.
        Hit h = Hit.of(rt.p, e, dmg).stun(10).push(0, 0.55).flags(0x90 | extraFlags);
        h.origin = e.method_19538();
        Combat.hit(h);
        Tags.show(e, K_SNAP, "SNAP!", 0xFFFF8AC8, 20);
        rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 24,
                0.4, 0.5, 0.4, 0.15);
        rt.soundAt(e.method_19538(), class_3417.field_14560, 1.5f, 0.6f);
        // Zeroing the charge keeps a second snap on the same record from dealing damage again.
        so.stored = 0;
    }

    // ---- tick ----

    static void softTick(com.beltania.stand.StandRuntime rt, State s, int now) {
        // An explicit iterator lets entries be removed during the walk without a
        // concurrent-modification failure.
        java.util.Iterator<java.util.Map.Entry<class_1309, Soft>> it = s.soft.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<class_1309, Soft> en = it.next();
            class_1309 e = en.getKey();
            Soft so = en.getValue();
            // A target that fails the method_5805 check or has left the user's method_37908 is
            // dropped with no snap.
            if (!e.method_5805() || e.method_37908() != rt.p.method_37908()) {
                Tags.clear(e, K_SOFT);
                it.remove();
                continue;
            }
            // The entry is removed before snap runs, so the expired mark cannot fire twice.
            if (now >= so.until) {
                it.remove();
                snap(rt, e, so, 0);
                continue;
            }
            // The label is refreshed every 10 ticks counted back from the deadline, so the shown
            // seconds change on whole steps.
            if ((so.until - now) % 10 == 0) {
                showSoft(rt, e, so);
            }
            if (now % 5 == 0) {
                rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 0.3,
                        e.method_23321(), 2, 0.35, 0.2, 0.35, 0);
            }
        }
    }

    /**
     * The search box reaches r sideways and 2 up and down; the circle test then narrows it to a
     * true horizontal radius. Teammates never count.
     */
    static boolean foeNear(com.beltania.stand.StandRuntime rt, class_243 c, double r) {
        for (class_1309 e : rt.level().method_8390(class_1309.class,
                new class_238(c, c).method_1009(r, 2, r), e1 -> Hitbox.valid(rt.p, e1))) {
            if (BatchBUtil.teammate(rt.p, e)) {
                continue;
            }
            double dx = e.method_23317() - c.field_1352;
            double dz = e.method_23321() - c.field_1350;
            if (dx * dx + dz * dz < r * r) {
                return true;
            }
        }
        return false;
    }

    // ---- soft floor ----

    static boolean onFloor(Floor f, class_1309 e) {
        double dx = e.method_23317() - f.c.field_1352;
        double dz = e.method_23321() - f.c.field_1350;
        // A target counts as on the floor within 2.5 horizontally and less than 0.8 vertically
        // from the centre.
        return dx * dx + dz * dz <= FLOOR_R * FLOOR_R && Math.abs(e.method_23318() - f.c.field_1351) < 0.8;
    }

    /**
     * Also releases every sinking target, so ending a floor never leaves the slow or jump modifier
     * behind.
     */
    static void endFloor(com.beltania.stand.StandRuntime rt, State s) {
        if (s.floor != null) {
            SceneDressing.remove(s.floor.pics);
        }
        s.floor = null;
        unsinkAll(s);
    }

    static void unsinkAll(State s) {
        for (class_1309 e : s.sinking) {
            // Removed by the fixed ids, so only this kit's modifiers come off.
            BatchBUtil.unslow(e, SINK_SLOW);
            BatchBUtil.unmodify(e, class_5134.field_23728, SINK_JUMP);
            Tags.clear(e, K_SINK);
        }
        s.sinking.clear();
    }

    static void floorTick(com.beltania.stand.StandRuntime rt, State s, int now) {
        Floor f = s.floor;
        if (f == null) {
            return;
        }
        class_3218 level = rt.level();
        if (now >= f.until) {
            endFloor(rt, s);
            return;
        }
        if (now < f.armedAt) {
            // The arming ring grows from radius 0 to full size over the 10 arming ticks: 10 ticks
            // out it is 0, 5 out it is 1.25, 1 out it is 2.25.
            double r = FLOOR_R * (1 - (f.armedAt - now) / 10.0);
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                level.method_14199(PINK, f.c.field_1352 + Math.cos(a) * r, f.c.field_1351 + 0.1,
                        f.c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
            return;
        }
        // Tiles are placed on the first armed tick only; pics stays non-empty after that unless
        // every candidate tile was skipped.
        if (f.pics.isEmpty()) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Skips only the four corners of the 5x5 patch, where dx² + dz² is 8, leaving
                    // 21 tiles.
                    if (dx * dx + dz * dz > 6) {
                        continue;
                    }
                    double x = Math.floor(f.c.field_1352) + dx;
                    double z = Math.floor(f.c.field_1350) + dz;
                    double fy = SceneDressing.floorY(level, x + 0.5, f.c.field_1351 + 0.5, z + 0.5);
                    // A column with no floor, or one more than 1.2 blocks above or below the
                    // centre, gets no tile.
                    if (Double.isNaN(fy) || Math.abs(fy - f.c.field_1351) > 1.2) {
                        continue;
                    }
                    BatchBUtil.add(f.pics, SceneDressing.block(level,
                            class_2246.field_10522.method_9564(),
                            new class_243(x, fy + 0.005, z), 1, 0.06f, 1, 0));
                }
            }
        }
        Set<class_1309> on = new HashSet<>();
        // The sphere of radius 4.0 only gathers candidates; onFloor decides who is actually on the
        // floor.
        for (class_1309 e : Hitbox.sphere(level, rt.p, f.c, FLOOR_R + 1.5)) {
            if (!BatchBUtil.teammate(rt.p, e) && onFloor(f, e)) {
                on.add(e);
            }
        }
        // Iterates over a copy because targets are removed from sinking inside the loop.
        for (class_1309 e : new ArrayList<>(s.sinking)) {
            if (!on.contains(e)) {
                BatchBUtil.unslow(e, SINK_SLOW);
                BatchBUtil.unmodify(e, class_5134.field_23728, SINK_JUMP);
                Tags.clear(e, K_SINK);
                s.sinking.remove(e);
            }
        }
        for (class_1309 e : on) {
            // add returns true only for newly arrived targets, so the slow, jump modifier and
            // sound are applied once per stay.
            if (s.sinking.add(e)) {
                BatchBUtil.slow(e, SINK_SLOW, -0.35);
                BatchBUtil.modifier(e, class_5134.field_23728, SINK_JUMP, -0.5, class_1322.class_1323.field_6331);
                rt.soundAt(e.method_19538(), class_3417.field_21075, 1.2f, 0.6f);
            }
            // Gives 3 Spring per second for each target on the floor, so two sinking targets give
            // 6 per second.
            if (now % 20 == 0) {
                rt.addResource(3);
            }
            if (now % 10 == 0) {
                Tags.show(e, K_SINK, "SINKING " + BatchBUtil.wholeSecs(f.until - now) + "s",
                        0xFFFF8AC8, 15);
            }
            if (now % 4 == 0) {
                level.method_14199(PINK, e.method_23317(), f.c.field_1351 + 0.1, e.method_23321(),
                        3, 0.3, 0.02, 0.3, 0);
            }
        }
        if (now % 10 == 0) {
            for (int i = 0; i < 12; i++) {
                // The offset now * 0.02 slowly turns the 12-point border ring between refreshes.
                double a = i * Math.PI / 6 + now * 0.02;
                level.method_14199(PINK, f.c.field_1352 + Math.cos(a) * FLOOR_R,
                        f.c.field_1351 + 0.12, f.c.field_1350 + Math.sin(a) * FLOOR_R, 1, 0, 0, 0, 0);
            }
        }
    }

    // ---- rubber wall ----

    static void endWall(State s) {
        if (s.wall != null) {
            SceneDressing.remove(s.wall.pics);
        }
        s.wall = null;
    }

    static void wallTick(com.beltania.stand.StandRuntime rt, State s, int now) {
        Wall w = s.wall;
        if (w == null) {
            return;
        }
        // Expiry is checked before any bounce, so a wall never acts on its last tick.
        if (now >= w.until) {
            endWall(s);
            return;
        }
        class_3218 level = rt.level();
        class_243 n = w.normal();
        class_238 box = w.box();
        for (class_1309 e : level.method_8390(class_1309.class, box, x -> x.method_5805())) {
            // Cooldowns are keyed by method_5628 values, so each target has its own bounce timer.
            Integer ready = w.ready.get(e.method_5628());
            if (ready != null && now < ready) {
                continue;
            }
            // The user is bounced before the validity and teammate checks. With horizontal normals
            // this gives 1.0 along the normal and 0.6 upward.
            if (e == rt.p) {
                w.ready.put(e.method_5628(), now + 10);
                rt.velocity(new class_243(n.field_1352 * 1.0, Math.max(0.6, n.field_1351),
                        n.field_1350 * 1.0));
                rt.soundAt(e.method_19538(), class_3417.field_14919, 1.2f, 1.2f);
                continue;
            }
            if (!Hitbox.valid(rt.p, e) || BatchBUtil.teammate(rt.p, e)) {
                continue;
            }
            // The cooldown is set before the hit, so it applies whether or not the hit lands.
            w.ready.put(e.method_5628(), now + 20);
            Hit h = Hit.of(rt.p, e, 1.5f).stun(8)
                    .push(BatchBUtil.safePush(e, n, 3), 0.35).dir(n).flags(128);
            h.origin = w.c;
            // Spring is granted only when Combat.hit reports the hit landed.
            if (Combat.hit(h)) {
                rt.addResource(5);
            }
            level.method_14199(PINK, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                    14, 0.3, 0.4, 0.3, 0.1);
            rt.soundAt(e.method_19538(), class_3417.field_14560, 1.3f, 0.9f);
        }
        if (now % 6 == 0) {
            // Particles are spread thinly along the normal and 1.2 across the face, drawing a flat
            // sheet just in front of the wall.
            class_243 c = w.c.method_1019(n.method_1021(0.05));
            level.method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 4,
                    n.field_1352 != 0 ? 0.02 : 1.2, n.field_1351 != 0 ? 0.02 : 1.2,
                    n.field_1350 != 0 ? 0.02 : 1.2, 0);
        }
    }

    @Override
    public int hudFlags(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        // Bit 1 is set only while an armed floor exists; SoftGround.label reads it to show Snap
        // Back!.
        return s.floor != null && rt.now() >= s.floor.armedAt ? 1 : 0;
    }

    @Override
    public void tick(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        // Marks are resolved first, then the floor, then the wall, all with the same now value.
        softTick(rt, s, now);
        floorTick(rt, s, now);
        wallTick(rt, s, now);
    }

    @Override
    public void onDealtHit(com.beltania.stand.StandRuntime rt, Hit hit) {
        // Hits with bit 4096, with no target, or that dealt nothing never feed the store.
        if (hit.has(4096) || hit.target == null || hit.dealt <= 0) {
            return;
        }
        State s = rt.st();
        Soft so = s.soft.get(hit.target);
        if (so == null || rt.now() >= so.until) {
            return;
        }
        if (hit.has(16) && hit.has(128)) {
            return; // a snap releasing the store is not more of it
        }
        // Hits with bit 64 store 60% and others 35%. A 2.0 jab stores 0.7; a 0.65 rush blow stores
        // 0.39. The total is capped at 3.0.
        so.stored = Math.min(3.0f,
                so.stored + hit.dealt * (hit.has(64) ? 0.6f : 0.35f));
        // Bit 64 hits, such as the Wannabe rush blows, add to the store but give no Spring.
        if (!hit.has(64)) {
            rt.addResource(4);
        }
        showSoft(rt, hit.target, so);
    }

    @Override
    public boolean onIncoming(com.beltania.stand.StandRuntime rt, Hit hit) {
        State s = rt.st();
        int now = rt.now();
        // Soft Body: halve the next hit, cut its stun and spring away from it.
        if (rt.action instanceof SoftBody && now < s.guardUntil
                && !hit.has(32) && !hit.has(64)
                && !hit.has(4096)) {
            // Clearing the deadline means only the first qualifying hit is softened.
            s.guardUntil = 0;
            // The flag tells SoftBody.tick a hit was caught, which extends the action and skips
            // the whiff recovery.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            rt.addResource(12);
            class_243 away = rt.p.method_19538().method_1020(hit.origin);
            class_243 flat = new class_243(away.field_1352, 0, away.field_1350);
            // When the hit comes from straight above or below, the flat direction is near zero, so
            // the spring goes backwards from the look instead.
            class_243 dir = flat.method_1027() > 1.0e-4 ? flat.method_1029() : rt.flatLook().method_1021(-1);
            // Spring only as far as is safe, never off a ledge
            double go = BatchBUtil.safeDistance(rt.level(), rt.p.method_19538(), dir, 3.5);
            // Horizontal speed is 0.28 per safe block, capped at 0.9: 3.5 safe blocks give 0.9, 2
            // give 0.56. The push is scheduled for the next tick rather than set during hit
            // handling.
            rt.schedule(1, () -> rt.velocity(new class_243(dir.field_1352 * Math.min(0.9, go * 0.28),
                    0.45, dir.field_1350 * Math.min(0.9, go * 0.28))));
            rt.particles(PINK, rt.p.method_19538().method_1031(0, 0.2, 0), 16, 0.5, 0.05);
            rt.sound(class_3417.field_14640, 1.4f, 0.8f);
            return false; // the hit still lands, halved
        }
        return false;
    }

    @Override
    public void onRemove(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        // Every mark's tag is cleared before the map is emptied; no snap fires on removal.
        for (class_1309 e : s.soft.keySet()) {
            Tags.clear(e, K_SOFT);
        }
        s.soft.clear();
        endFloor(rt, s);
        endWall(s);
        s.guardUntil = 0;
        // The WANNABEEE tag is cleared only when method_14239 returns false for the user.
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_WANNA);
        }
    }

    // ============================= moves =============================

    static final class SofteningBlow extends Move {
        SofteningBlow() {
            super("Softening Blow", 90);
            stamina = 8;
            info = "6-tick windup, 3.2 reach: 3 dmg, 12 stun, and they're SOFTENED for 3 s: a " +
                    "third of every hit you land on them is stored (shown over them) and snaps " +
                    "back on them half again as hard when it ends (unblockable, at most 3.5). " +
                    "Whiff = 12 recovery. When: Open with it, then hit hard while they're softened";
        }

        /**
         * Only the windup starts here; the blow itself is resolved in tick at t 6.
         */
        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            rt.sound(class_3417.field_15095, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(4);
                // One ray check in front of the origin, 3.2 long with 0.6 width.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.6);
                if (e == null) {
                    rt.soundAt(rt.origin().method_1019(rt.look().method_1021(2.5)),
                            class_3417.field_14706, 0.7f, 1.3f);
                    rt.recover(12);
                    // On a whiff, 12 recovery is added and the action still runs to t 13.
                    return t < 13;
                }
                // Flags 1 lacks bit 16, so a landed hook on a target that is already soft also
                // feeds its store.
                Hit h = Hit.of(rt.p, e, 3).stun(12).push(0.9).flags(1);
                // Softens for 60 ticks only when the hit landed and was not blocked.
                if (Combat.hit(h) && !h.blocked) {
                    soften(rt, e, 60);
                }
            }
            return t < 13;
        }
    }

    static final class SoftGround extends Move {
        SoftGround() {
            super("Soft Ground", 220);
            stamina = 8;
            info = "Punch the floor where you aim (6 blocks): pink ripples for 0.5 s, then 2.5 " +
                    "blocks of rubber floor for 8 s. Enemies on it sink: 35% slower and can barely " +
                    "jump (SINKING over them; +3 Spring/s each). Z again: Snap Back! - the floor " +
                    "springs: 2 dmg (+ up to 2 for up to 50 Spring), 12 stun, straight up; you're " +
                    "thrown up too, unhurt. When: Soften the floor under someone, or in front of a rusher";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            State s = rt.st();
            // Aims up to 6 blocks ahead.
            class_243 at = BatchBUtil.aimFloor(rt, 6, 3);
            // Walk the spot back toward us until no enemy stands within the floor's reach.
            class_243 clear = null;
            // Tries the aimed spot, then six points stepping back toward the user in sixths, each
            // dropped to the floor. The sixth step is the user's own position.
            for (int i = 0; i <= 6 && clear == null; i++) {
                class_243 c = i == 0 ? at
                        : BatchBUtil.floor(rt, at.method_35590(rt.p.method_19538(), i / 6.0)
                                .method_1031(0, 0.05, 0));
                // Needs no non-teammate within 2.5 horizontally, the floor radius, so nobody
                // starts the floor already standing on it.
                if (!foeNear(rt, c, 2.5)) {
                    clear = c;
                }
            }
            if (clear == null) {
                rt.deny("Too close to them - aim past them");
                // A failed placement costs only a 10-tick short cooldown.
                BatchBUtil.shortCooldown(rt, com.beltania.stand.Slot.SIGNATURE, 10);
                return false;
            }
            at = clear;
            endFloor(rt, s); // only ever one of our floors down at a time
            // Arms 10 ticks after placement and ends 170 ticks after it, so it is active for 160
            // ticks, 8 s.
            s.floor = new Floor(at, rt.now() + 10, rt.now() + 170);
            rt.anim(4);
            rt.soundAt(at, class_3417.field_14788, 1.4f, 0.6f);
            rt.soundAt(at, class_3417.field_14658, 1.0f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            return t < 6;
        }

        /**
         * Runs when the signature is pressed again. It needs an armed floor, a user that is not
         * busy, and a user not locked by Status.
         */
        @Override
        public boolean followUp(com.beltania.stand.StandRuntime rt) {
            State s = rt.st();
            if (s.floor == null || rt.now() < s.floor.armedAt || rt.busy()
                    || Status.of(rt.p).locked(rt.now())) {
                return false;
            }
            Floor f = s.floor;
            // Spends at most 50 Spring, and 25 Spring gives 1 damage: 50 spent gives 4 damage, 30
            // gives 3.2, and 0 leaves the base 2.
            float spend = Math.min(50, rt.resource);
            rt.resource -= spend;
            float bonus = spend / 25f;
            class_3218 level = rt.level();
            for (class_1309 e : Hitbox.sphere(level, rt.p, f.c, FLOOR_R + 1.5)) {
                if (!BatchBUtil.teammate(rt.p, e) && onFloor(f, e)) {
                    Hit h = Hit.of(rt.p, e, 2 + bonus).stun(12).push(0, 0.9).flags(128);
                    // The origin sits under each target at floor height, so the launch pushes
                    // straight up.
                    h.origin = new class_243(e.method_23317(), f.c.field_1351, e.method_23321());
                    Combat.hit(h);
                }
            }
            // The user gets an upward velocity of 1.0 but keeps their horizontal speed, and is not
            // hit.
            if (onFloor(f, rt.p)) {
                rt.velocity(new class_243(rt.p.method_18798().field_1352, 1.0,
                        rt.p.method_18798().field_1350));
            }
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12;
                level.method_14199(PINK, f.c.field_1352 + Math.cos(a) * FLOOR_R * 0.8,
                        f.c.field_1351 + 0.2, f.c.field_1350 + Math.sin(a) * FLOOR_R * 0.8,
                        2, 0.1, 0.3, 0.1, 0.2);
            }
            rt.soundAt(f.c, class_3417.field_14560, 2, 0.5f);
            rt.soundAt(f.c, class_3417.field_15134, 1.2f, 0.6f);
            Tags.show(rt.p, K_SNAP, "SNAP BACK!", 0xFFFF8AC8, 20);
            // The floor ends, so every sinking modifier is removed right after the launch.
            endFloor(rt, s);
            rt.anim(4);
            return true;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Snap Back!" : name;
        }
    }

    static final class SoftCatch extends Move {
        SoftCatch() {
            super("Soft Catch", 120);
            stamina = 6;
            info = "10 ticks: enemy projectiles within 2.5 blocks in front are softened and " +
                    "stopped (not ultimates; +6 Spring each). A moment later up to 3 of them snap " +
                    "back along your aim, 2 dmg, 8 stun each. Nothing caught: 10 recovery and a " +
                    "short cooldown. When: Use it against a shooter";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            // Clears the per-action counter that tick uses to count catches.
            ActionData.reset(rt);
            rt.anim(17);
            rt.sound(class_3417.field_15095, 1.0f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The catch centre is two blocks ahead of the eye along the look.
            class_243 c = rt.p.method_33571().method_1019(rt.look().method_1021(2));
            if (t <= 10) {
                for (class_1676 pr : Shots.enemyProjectiles(rt.level(), rt.p, c, 2.5)) {
                    // Ultimate projectiles can't be caught.
                    if (pr instanceof StandProjectileEntity sp && (sp.flags & 0x40) != 0) {
                        continue;
                    }
                    class_243 at = pr.method_19538();
                    rt.level().method_14199(PINK, at.field_1352, at.field_1351, at.field_1350, 8,
                            0.1, 0.1, 0.1, 0.02);
                    // Each caught shot has method_31472 called on it, adds 1 to the count and
                    // gives 6 Spring, so three catches give 18.
                    pr.method_31472();
                    d.count++;
                    rt.addResource(6);
                    rt.soundAt(at, class_3417.field_15148, 1.2f, 1.4f);
                }
                if (t % 3 == 0) {
                    class_243 f = rt.flatLook();
                    // side is the flat look turned a quarter-turn, so the seven particles form a
                    // row across the front, spaced 0.4 apart with alternate heights.
                    class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
                    class_243 base = rt.p.method_19538().method_1019(f.method_1021(2));
                    for (int i = -3; i <= 3; i++) {
                        rt.level().method_14199(PINK,
                                base.field_1352 + side.field_1352 * i * 0.4,
                                base.field_1351 + 0.3 + (i & 1) * 0.6,
                                base.field_1350 + side.field_1350 * i * 0.4, 1, 0, 0.3, 0, 0);
                    }
                }
            }
            // When nothing was caught by t 11 the action ends at once, with 10 recovery and a
            // 40-tick short cooldown.
            if (t == 11 && d.count == 0) {
                rt.recover(10);
                BatchBUtil.shortCooldown(rt, com.beltania.stand.Slot.SPECIAL_1, 40);
                return false;
            }
            if (t == 16) {
                // At most 3 shots fire whatever the catch count. Offsets are (i - (n-1)/2) * 4:
                // -4, 0, 4 for three shots, -2 and 2 for two.
                int n = Math.min(3, d.count);
                for (int i = 0; i < n; i++) {
                    // Each return shot deals 2 damage with 8 stun, as the info text states.
                    StandProjectileEntity p = Shots.projectile(rt, K_SOFT, 2, 8);
                    p.push = 0.6;
                    class_243 dir = Shots.spread(rt.look(), (i - (n - 1) / 2.0) * 4,
                            0);
                    Shots.fire(rt, p, rt.origin().method_1019(rt.look().method_1021(0.8)), dir, 1.6);
                }
                rt.anim(8);
                rt.sound(class_3417.field_14919, 1.4f, 1.6f);
                rt.sound(class_3417.field_15187, 0.8f, 1.2f);
            }
            return t < 18;
        }
    }

    static final class RubberWall extends Move {
        RubberWall() {
            super("Rubber Wall", 140);
            stamina = 6;
            info = "Soften a 3x3 patch of the wall you aim at (6 blocks) for 6 s: enemies who " +
                    "touch it are flung 3 blocks back off it (1.5 dmg, 8 stun, once a second; " +
                    "never off a ledge; +5 Spring), and you spring off it whenever you touch it. " +
                    "Not aiming at a wall: a short cooldown. When: Use it with them backed against a wall";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            State s = rt.st();
            // Casts up to 6 blocks from the eye along the look, ignoring the user.
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 6, rt.p);
            // Rejected when the ray result's type is field_1333 or its face axis is field_11052,
            // with a 20-tick short cooldown.
            if (r.method_17783() == class_239.class_240.field_1333
                    || r.method_17780().method_10166() == class_2350.class_2351.field_11052) {
                rt.deny("Aim at a wall");
                BatchBUtil.shortCooldown(rt, com.beltania.stand.Slot.SPECIAL_2, 20);
                return false;
            }
            // Any previous wall and its tiles are removed first, so only one wall exists at a
            // time.
            endWall(s);
            class_2350 face = r.method_17780();
            class_243 c = r.method_17784();
            // The wall lasts 120 ticks from now.
            Wall w = new Wall(c, face, rt.now() + 120);
            class_243 n = w.normal();
            // Lay the panel flush on the wall face, spanning the wall's two plane axes.
            class_243 corner = new class_243(
                    n.field_1352 != 0 ? c.field_1352 + (n.field_1352 > 0 ? 0.002 : -0.06)
                            : c.field_1352 - 1.5, c.field_1351 - 1.5,
                    n.field_1350 != 0 ? c.field_1350 + (n.field_1350 > 0 ? 0.002 : -0.06)
                            : c.field_1350 - 1.5);
            BatchBUtil.add(w.pics, SceneDressing.block(rt.level(), class_2246.field_10522.method_9564(),
                    corner, n.field_1352 != 0 ? 0.058f : 3, 3, n.field_1350 != 0 ? 0.058f : 3, 0));
            s.wall = w;
            rt.anim(4);
            rt.soundAt(c, class_3417.field_14788, 1.4f, 0.7f);
            rt.level().method_14199(PINK, c.field_1352, c.field_1351, c.field_1350, 20,
                    0.8, 0.8, 0.8, 0.05);
            return false;
        }
    }

    static final class SoftBody extends Move {
        SoftBody() {
            super("Soft Body", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is " +
                    "halved, its stun cut to 4, and you spring about 3 blocks away from it " +
                    "(never off a ledge), +12 Spring. Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData.reset(rt);
            // Opens a 10-tick window that onIncoming checks; end closes it on any exit.
            rt.<State>st().guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15095, 1.0f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A whiff at t 11 costs 14 recovery, and the return value then ends the action.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Without a caught hit the action lasts to t 10; with one it lasts to t 13.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            // Always disarms the guard, so an interrupted SoftBody leaves no window open.
            rt.<State>st().guardUntil = 0;
        }
    }

    static final class RubberBounce extends Move {
        RubberBounce() {
            super("Rubber Bounce", 60);
            stamina = 8;
            info = "Soften the ground under you and bounce up and forward (no fall damage). On " +
                    "your soft floor: about twice as high. When: Bounce away from a rusher";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            State s = rt.st();
            // The higher bounce needs the user's own floor to exist, to be armed, and to have the
            // user on it.
            boolean onMine = s.floor != null && rt.now() >= s.floor.armedAt
                    && onFloor(s.floor, rt.p);
            // Uses flat movement input, falling back to the flat look when there is no input or it
            // is near zero. Horizontal speed is 0.55 either way; vertical is 1.15 on the floor and
            // 0.75 elsewhere.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 1.0e-3 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 0.55, onMine ? 1.15 : 0.75,
                    dir.field_1350 * 0.55));
            rt.anim(20);
            rt.sound(class_3417.field_14919, 1.2f, onMine ? 0.7f : 1.1f);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(PINK, f.field_1352, f.field_1351 + 0.1, f.field_1350, 12,
                    0.5, 0.05, 0.5, 0.05);
            return false;
        }
    }

    static final class Wannabe extends Move {
        Wannabe() {
            super("WANNABEEE!", 800);
            resourceCost = 60;
            info = "60 Spring, 10-tick windup (WANNABEEE! over you): a rush on the enemy in " +
                    "front (3.5 reach) - 8 blows of 0.65 (6 stun) that soften them and store 60% " +
                    "of each - then the snap: everything stored, half again (at most 4.5), plus " +
                    "up to 1.6 for the rest of your Spring, unblockable, launching them. About 9 " +
                    "in all. Nobody in front: Spring kept, short cooldown. When: Use it on " +
                    "someone softened or held";
        }

        @Override
        public boolean canStart(com.beltania.stand.StandRuntime rt) {
            // Checked before the action starts. The windup spends nothing, so a miss at t 10 keeps
            // all the Spring.
            if (rt.resource < 60) {
                rt.deny("Needs 60 Spring");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(10);
            rt.sound(class_3417.field_15095, 1.6f, 0.6f);
            Tags.show(rt.p, K_WANNA, "WANNABEEE!", 0xFFFF8AC8, 30);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = rt.st();
            // Only at the end of the windup is the target chosen and the whole Spring taken into
            // charge.
            if (t == 10) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.5, 0.7);
                if (e == null) {
                    Tags.clear(rt.p, K_WANNA);
                    rt.recover(12);
                    BatchBUtil.shortCooldown(rt, com.beltania.stand.Slot.ULTIMATE, 100);
                    return false;
                }
                d.target = e;
                d.charge = (int) rt.resource;
                rt.resource = 0;
                soften(rt, e, 60);
                rt.anim(5);
            }
            class_1309 e = d.target;
            // Before t 10 there is no target yet, so the windup runs until t 10 picks one or ends
            // the move.
            if (e == null) {
                return t < 10;
            }
            // Blows land on t 12, 14 up to 26, eight in all, each only while the target passes the
            // method_5805 check and method_5739 to the user is under 5.
            if (t > 10 && t <= 26 && (t - 10) % 2 == 0) {
                if (e.method_5805() && e.method_5739(rt.p) < 5) {
                    // Flags 2113 include bit 64, so each blow stores 60% (0.39) and gives no
                    // Spring. Eight blows would store 3.12, capped at 3.0.
                    Hit h = Hit.of(rt.p, e, 0.65f).stun(6).push(0.05)
                            .flags(2113);
                    Combat.hit(h);
                    // Each blow pushes the mark's deadline to at least 40 ticks out, so it cannot
                    // lapse mid-rush.
                    soften(rt, e, 40);
                    rt.sound(class_3417.field_14863, 0.9f, 1.0f + (t - 10) * 0.03f);
                }
            }
            if (t == 28) {
                Soft so = s.soft.get(e);
                if (so != null) {
                    // Spring above 60 adds up to 1.6: a charge of 100 adds 1.6, 80 adds 0.8, 60
                    // adds nothing.
                    so.stored += Math.min(1.6f, (d.charge - 60) / 25f);
                    // Removed before the snap so softTick never releases the same mark again.
                    s.soft.remove(e);
                    // extraFlags 64 raises the cap to 4.5: a stored 4.6 would give 6.9, capped to
                    // 4.5.
                    snap(rt, e, so, 64);
                }
                Tags.clear(rt.p, K_WANNA);
                rt.anim(4);
            }
            return t < 30;
        }

        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            // Clears the tag on every exit, including interruptions before t 28.
            Tags.clear(rt.p, K_WANNA);
        }
    }

    // ---- playbook ----

    static boolean npcSoft(com.beltania.npc.Ctx c) {
        // True only while the AI's target holds an active mark from this kit's State.
        return c.target != null && isSoft(c.rt, c.target);
    }

    static boolean npcWallBehind(com.beltania.npc.Ctx c) {
        // Only checks targets within 5.5 blocks.
        if (c.target == null || c.dist > 5.5) {
            return false;
        }
        class_243 eye = c.me.method_33571();
        class_243 to = c.target.method_5829().method_1005().method_1020(eye);
        // Casts 6 blocks from the AI's eye toward the target's box centre.
        class_3965 r = Hitbox.blockRay(c.me.method_51469(), eye, to.method_1029(), 6, c.me);
        // The hit must be on a non-vertical face and lie beyond the target by under 2 blocks.
        // Target at 3, wall at 4.5: true; wall at 5.5: false.
        return r.method_17783() != class_239.class_240.field_1333
                && r.method_17780().method_10166() != class_2350.class_2351.field_11052
                && r.method_17784().method_1022(eye) > to.method_1033()
                && r.method_17784().method_1022(eye) - to.method_1033() < 2;
    }

    @Override
    public Playbook playbook() {
        // Weights favour the hook when the target is not soft, jabs when it is or just after the
        // hook, and the ultimate on stunned, held or weak soft targets.
        return new Playbook("Soften them with the hook, store damage with quick blows until it "
                + "snaps back, lay a sinking floor in their path and spring it under them, "
                + "rubber the wall behind them, WANNABEEE! the stunned")
                .range(2.6).mobility(0.6f)
                .opt(Opt.tap(com.beltania.stand.Slot.HEAVY).range(0, 3.2).weight(4)
                        .when(c -> !npcSoft(c)).note("soften"))
                .opt(Opt.tap(com.beltania.stand.Slot.HEAVY).range(0, 3.2).weight(1))
                .opt(Opt.tap(com.beltania.stand.Slot.JAB).range(0, 3).weight(1))
                .opt(Opt.tap(com.beltania.stand.Slot.JAB).range(0, 3).weight(3)
                        .when(SpiceGirl::npcSoft).note("store damage"))
                .opt(Opt.tap(com.beltania.stand.Slot.JAB).range(0, 3).weight(2)
                        .after(com.beltania.stand.Slot.HEAVY, 16))
                .opt(Opt.tap(com.beltania.stand.Slot.SIGNATURE).range(3.5, 8).feet().weight(3)
                        .when(c -> ((State) c.st()).floor == null).note("soft floor"))
                .opt(Opt.tap(com.beltania.stand.Slot.SPECIAL_1).counter()
                        .when(c -> c.incomingProjectile()).note("catch shots"))
                .opt(Opt.tap(com.beltania.stand.Slot.SPECIAL_2).range(0, 5.5).weight(3)
                        .when(SpiceGirl::npcWallBehind).note("rubber wall behind them"))
                .opt(Opt.tap(com.beltania.stand.Slot.DEFENSIVE).counter())
                .opt(Opt.tap(com.beltania.stand.Slot.MOBILITY).range(7, 12).gapClose())
                .opt(Opt.tap(com.beltania.stand.Slot.ULTIMATE).range(0, 3.3).weight(10)
                        .when(c -> c.targetStunned() || c.targetLockedFor(10)
                                || (npcSoft(c) && c.targetHp() < 0.6f)))
                // Spring the floor under a target standing on it
                .custom(c -> {
                    // The custom rule only ever presses the signature again, and only on an armed
                    // floor under the target.
                    State s = (State) c.st();
                    Floor f = s.floor;
                    if (f == null || c.now < f.armedAt || !onFloor(f, c.target)) {
                        // Resets the standing timer to -1 whenever the target is off the floor or
                        // no armed floor exists.
                        c.memInt("sg_on", -1);
                        return false;
                    }
                    // Records the first tick the target was seen on the floor; later ticks keep
                    // that value.
                    if (c.memInt("sg_on") < 0) {
                        c.memInt("sg_on", c.now);
                    }
                    double dx = c.target.method_23317() - f.c.field_1352;
                    double dz = c.target.method_23321() - f.c.field_1350;
                    // Leaving means more than 1.9 from the centre, inside the 2.5 radius.
                    boolean leaving = Math.sqrt(dx * dx + dz * dz) > 1.9;
                    // Hold while the ultimate is ready and close; otherwise spring once they have
                    // stood on it a while, are leaving it, or the floor is about to expire.
                    boolean cashClose = c.ready(com.beltania.stand.Slot.ULTIMATE)
                            && c.meter() >= 60 && c.dist < 3.3;
                    // Springs once the target has stood there 25 ticks, is leaving, or fewer than
                    // 15 ticks of floor remain. Seen at 100, a tick of 125 fires even if centred.
                    if (cashClose || (c.now - c.memInt("sg_on") < 25 && !leaving && f.until - c.now >= 15)) {
                        return false;
                    }
                    c.tap(com.beltania.stand.Slot.SIGNATURE);
                    return true;
                });
    }
}
