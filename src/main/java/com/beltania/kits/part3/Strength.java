/*
 * Strength is a stand kit whose moves draw on a Hull resource kept in a per-runtime State object,
 * which every hook reads and writes. Possess sets up a timed Vessel zone with scene dressing and
 * construct posts. The tick method refills Hull by nearby solid blocks, runs wall grabs inside the
 * Vessel, tracks the current Bulkhead Slam victim and settles shackles. Cable roots made by Hull
 * Shackles and Scrap Crush all go through shackle(), and tick later frees or crushes them.
 * onRemove undoes anything still live in State, and playbook() tells the NPC driver when to use
 * each slot.
 */
package com.beltania.kits.part3;

import com.beltania.block.SceneDressing;
import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Strength: terrain possessor. Claims a Vessel whose walls, hooks and cables
 * pin enemies while Bulkhead Slam pounds them into the hull.
 */
public class Strength extends StandKit {

    /**
     * Packed ARGB ints handed to Shots.line for cable lines; HOOK_COLOR is used only for the Cargo
     * Hook chain.
     */
    static final int CABLE_COLOR = -7564648;
    static final int HOOK_COLOR = -11907500;
    /**
     * RUST and RIVET are the particle options passed to every particle burst in this kit: RUST for
     * rings and telegraphs, RIVET for impacts and cable anchors.
     */
    static final class_2390 RUST = new class_2390(new Vector3f(0.62f, 0.33f, 0.15f), 1.3f);
    static final class_2390 RIVET = new class_2390(new Vector3f(0.75f, 0.77f, 0.8f), 0.9f);
    /**
     * Horizontal radius of the Vessel, shared by inVessel, the rail ring and the edge particles;
     * the deck plates stop half a block inside it.
     */
    static final double VESSEL_R = 7;

    /**
     * A claimed zone: c is the center, armedAt is the tick from which walls may grab, and until is
     * the tick at which inVessel starts returning false.
     */
    static final class Vessel {
        final class_243 c; final int armedAt, until;
        Vessel(class_243 c, int armedAt, int until) { this.c = c; this.armedAt = armedAt; this.until = until; }
    }

    /**
     * Per-enemy wall-grab timer: pendingAt is 0 when idle or else the tick the creak resolves;
     * readyAt is the earliest tick a new grab may begin; wall is the spot the creak effects play
     * at.
     */
    static final class Grab { int pendingAt, readyAt; class_243 wall; }

    /**
     * One target rooted by several cables; perCable is root ticks per surviving cable, until is
     * the hard deadline, and a crush above 0 deals that much damage when the shackle resolves with
     * cables intact.
     */
    static final class Shackle {
        final class_1309 e; final List<LineEntity> cables = new ArrayList<>();
        final int perCable; final int until; float crush;
        Shackle(class_1309 e, int perCable, int until) { this.e = e; this.perCable = perCable; this.until = until; }
    }

    /**
     * Per-runtime mutable state from newState(); built is refreshed every 20 ticks and on ultimate
     * cast, and grabs is keyed by identity so each entity object has its own timer.
     */
    static final class State {
        Vessel vessel;
        int built;
        final Map<class_1309, Grab> grabs = new IdentityHashMap<>();
        final List<Shackle> shackles = new ArrayList<>();
        class_1309 slammed; int slamUntil; int reboundUntil;
        final List<class_2338> hull = new ArrayList<>(); // posts raised by raiseHull
        /**
         * Every scene-dressing block from dressShip plus the post plates from raiseHull, so one
         * SceneDressing.remove call clears both.
         */
        final List<class_8113> ship = new ArrayList<>();
    }

    public Strength() {
        super("strength", "Strength");
        rig = RigFamily.OBJECT;
        grounded = true; modelScale = 1.3f;
        palette = new int[]{0x2E3035, 0xB8382A, 0xE6E0D0, 0xFFB347};
        resourceName = "Hull"; resourceColor = -4889301;
        extraName = "Built";
        resourceHow = "Hull refills 1/s on open ground and up to 8/s surrounded by walls and structures (Built = solid blocks around you), x1.5 inside your Vessel, +4 per hit. Spend it on the Vessel (25), Hull Shackles (20) and Scrap Crush (70).";
        role = "Terrain possessor / grappler";
        canonStats = "BDDAEE";
        user = "Forever";
        part = 3;
        plan = "Possess the ground you fight on, then let its walls, hooks and cables pin them while you pound them into the hull.";
        set(Slot.JAB, new ChainJab("Riveter", 3, 5,
            Strike.of(1.8f).reach(3).stun(6).push(0.3).sound(class_3417.field_14695, 1.4f),
            Strike.of(1.8f).reach(3).stun(6).push(0.3).sound(class_3417.field_14695, 1.2f),
            Strike.of(2.4f).reach(3).stun(12).push(1.2).sound(class_3417.field_14833, 1.4f))
            .info("3 iron blows, 1.8/1.8/2.4 dmg, 3 reach"));
        set(Slot.HEAVY, new BulkheadSlam());
        set(Slot.SIGNATURE, new Possess());
        set(Slot.SPECIAL_1, new CargoHook());
        set(Slot.SPECIAL_2, new HullShackles());
        set(Slot.DEFENSIVE, new IronRebound());
        set(Slot.MOBILITY, new Winch());
        set(Slot.ULTIMATE, new ScrapCrush());
    }

    /**
     * The runtime is expected to store this object and hand it back through rt.st(), which every
     * method here casts to State.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 40; }

    // ----------------- helpers -----------------

    static boolean inVessel(State s, class_243 p, int now) {
        // Membership is a horizontal circle plus a height band: a point 5 east and 4 north of the
        // center gives 25 + 16 = 41 ≤ 49 and is inside if its height differs by less than 5; an
        // expired or absent Vessel always gives false.
        Vessel v = s.vessel;
        if (v == null || now >= v.until) return false;
        double dx = p.field_1352 - v.c.field_1352, dz = p.field_1350 - v.c.field_1350;
        return dx * dx + dz * dz <= VESSEL_R * VESSEL_R && Math.abs(p.field_1351 - v.c.field_1351) < 5;
    }

    /** Solid blocks within 4 horizontally and 2 up of the player, capped at 30: Hull regen and the ultimate's power. */
    static int countBuilt(StandRuntime rt) {
        class_3218 level = rt.level();
        class_2338 base = rt.p.method_24515();
        int n = 0;
        // The box spans 9 x 3 x 9 = 243 positions from the feet level upward, so the cap of 30 is
        // reached well before the box fills.
        for (class_2338 p : class_2338.method_10097(base.method_10069(-4, 0, -4), base.method_10069(4, 2, 4)))
            if (!level.method_8320(p).method_26220(level, p).method_1110()) n++;
        return Math.min(30, n);
    }

    /** True if a solid block touches the entity's box widened by 0.45 on each side. */
    static boolean againstWall(class_3218 level, class_1309 e) {
        class_238 box = e.method_5829();
        // The bottom is raised 0.2 and the top lowered 0.1 so the block under the feet or over the
        // head does not count; only blocks to the sides can touch the widened box.
        class_238 side = new class_238(box.field_1323 - 0.45, box.field_1322 + 0.2,
            box.field_1321 - 0.45, box.field_1320 + 0.45, box.field_1325 - 0.1, box.field_1324 + 0.45);
        for (class_2338 p : class_2338.method_10097(
                class_2338.method_49637(side.field_1323, side.field_1322, side.field_1321),
                class_2338.method_49637(side.field_1320, side.field_1325, side.field_1324))) {
            class_265 shape = level.method_8320(p).method_26220(level, p);
            // The block's shape, moved to its position, must touch the side box, so a thin or
            // partial block only counts if it reaches into the 0.45 margin.
            if (!shape.method_1110() && shape.method_1107().method_996(p).method_994(side)) return true;
        }
        return false;
    }

    /** Up to {@code max} points on the surfaces near an entity — walls first, ground second. */
    static List<class_243> anchors(StandRuntime rt, class_1309 t, int max) {
        class_3218 level = rt.level();
        class_243 c = t.method_5829().method_1005();
        class_2338 base = t.method_24515();
        List<class_243> walls = new ArrayList<>(), floor = new ArrayList<>();
        // Scans a 7 x 5 x 7 area around the target's block, one layer below the feet up to three
        // above.
        for (class_2338 p : class_2338.method_10097(base.method_10069(-3, -1, -3), base.method_10069(3, 3, 3))) {
            if (level.method_8320(p).method_26220(level, p).method_1110()) continue;
            class_243 bc = class_243.method_24953(p);
            class_243 to = c.method_1020(bc);
            // A block centered on the target would give a zero-length direction to normalize, so
            // it is skipped.
            if (to.method_1027() < 1.0e-4) continue;
            // The anchor sits 0.95 from the block center toward the target, roughly on the face
            // that looks at it.
            class_243 face = bc.method_1019(to.method_1029().method_1021(0.95));
            // Anchors closer than 1.3 to the target center, or without line of sight to it, are
            // dropped; blocks at or above the feet level count as walls, and lower ones count as
            // floor.
            if (face.method_1022(c) < 1.3 || !Hitbox.los(level, face, c, t)) continue;
            (p.method_10264() >= base.method_10264() ? walls : floor).add(face);
        }
        // Both groups are sorted by squared distance, so the nearest surfaces are tried first
        // within each group.
        var near = Comparator.comparingDouble((class_243 pt) -> pt.method_1025(c));
        walls.sort(near); floor.sort(near);
        List<class_243> out = new ArrayList<>();
        // Walls are used up before any floor point; each accepted point must be at least 4 blocks
        // (squared 16) from every earlier one, and the method returns once max points are taken,
        // possibly fewer or none.
        for (List<class_243> group : List.of(walls, floor))
            for (class_243 v : group) {
                if (out.size() >= max) return out;
                boolean spread = true;
                for (class_243 o : out) if (o.method_1025(v) < 16) { spread = false; break; } // 4-block spread
                if (spread) out.add(v);
            }
        return out;
    }

    /** Best enemy in a cone ahead, scored by angle and distance, preferring players. */
    static class_1309 frontTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571(), look = rt.look();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The dot product is clamped to [-1, 1] before acos so rounding cannot yield NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Lower is better: a player at 20 degrees and 8 blocks scores 10 + 8 = 18, while a mob
            // at 5 degrees and 4 blocks scores 2.5 + 4 + 6 = 12.5 and still wins.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** A cable line from a point to an entity at 55% of its height. */
    static LineEntity cable(StandRuntime rt, class_243 from, class_1309 to, int color) {
        LineEntity l = Shots.line(rt, 3, color);
        // The line is attached to the entity, so it follows the target as it moves; the caller
        // sets life or hp afterwards.
        l.startAt(from).endAt(to, to.method_17682() * 0.55f);
        Shots.addLine(rt, l);
        return l;
    }

    /** Root a target in place by several cables; each cable adds root time and breaks in one hit. */
    static Shackle shackle(StandRuntime rt, class_1309 e, List<class_243> points, int perCable) {
        State s = (State) rt.st();
        // Root time scales with cable count and is never below one cable's worth: 3 points at 10
        // ticks each root for 30 ticks.
        int dur = perCable * Math.max(1, points.size());
        Shackle sh = new Shackle(e, perCable, rt.now() + dur);
        for (class_243 p : points) {
            LineEntity l = cable(rt, p, e, CABLE_COLOR);
            // One point of hp lets a single hit cut the cable; the listener only plays a sound and
            // discards the line, and tick notices the loss through the removed check.
            l.hp = 1;
            l.listener = (line, by, tags) -> {
                rt.soundAt(line.method_19538(), class_3417.field_24065, 1, 1.2f);
                line.method_31472();
            };
            sh.cables.add(l);
            rt.level().method_14199(RIVET, p.field_1352, p.field_1351, p.field_1350, 6, 0.15, 0.15, 0.15, 0.02);
        }
        // The root is applied once here; tick then lowers rootUntil as cables disappear but never
        // raises it.
        Status.of(e).root(rt.now(), dur);
        s.shackles.add(sh);
        rt.soundAt(e.method_19538(), class_3417.field_24063, 1.4f, 0.6f);
        return sh;
    }

    /**
     * Discards every cable of the shackle and empties its list; it does not touch the target's
     * root.
     */
    static void release(Shackle sh) {
        for (LineEntity l : sh.cables) l.method_31472();
        sh.cables.clear();
    }

    // ----------------- HUD and cleanup -----------------

    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).built; }

    /**
     * Bit 1 is set while the player stands inside a live Vessel.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        return inVessel(s, rt.p.method_19538(), rt.now()) ? 1 : 0;
    }

    /**
     * Runs when the kit is taken off. It frees shackled targets by cutting any root that outlasts
     * now, drops all scene dressing and grab timers, then crumbles only those hull posts still
     * holding a sand or glass construct, so blocks replaced since then are left alone.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        for (Shackle sh : s.shackles) {
            release(sh);
            Status st = Status.peek(sh.e);
            if (st != null && st.rootUntil > rt.now()) st.rootUntil = rt.now();
        }
        s.shackles.clear();
        SceneDressing.remove(s.ship);
        s.vessel = null; s.grabs.clear(); s.slammed = null;
        for (class_2338 p : s.hull) {
            if (rt.level().method_8320(p).method_27852(ModBlocks.SAND_CONSTRUCT)
                    || rt.level().method_8320(p).method_27852(ModBlocks.GLASS_CONSTRUCT))
                StandBlocks.crumble(rt.level(), p);
        }
        s.hull.clear();
    }

    /**
     * Decorative ship around a Vessel: a deck of 2x2 plates, a ring of rails at
     * the Vessel's edge and a mast with a boom and sail behind the center, all
     * SceneDressing blocks kept in State.ship.
     */
    static void dressShip(StandRuntime rt, class_243 c) {
        State s = (State) rt.st();
        class_3218 level = rt.level();

        // ---- deck: thin 2x2 plates just above the floor ----
        class_2680 deck = class_2246.field_9975.method_9564();
        // A 7 x 7 grid of 2-block plates: x and z are plate corners, so each plate center is c +
        // 2·ix on each axis.
        for (int ix = -3; ix <= 3; ix++) for (int iz = -3; iz <= 3; iz++) {
            double x = c.field_1352 + ix * 2 - 1;
            double z = c.field_1350 + iz * 2 - 1;
            // Plates whose center lies beyond 6.5 are skipped: ix = 3, iz = 0 gives 36 ≤ 42.25 and
            // is kept, while ix = 3, iz = 2 gives 52 and is dropped.
            if ((x + 1 - c.field_1352) * (x + 1 - c.field_1352) + (z + 1 - c.field_1350) * (z + 1 - c.field_1350)
                    > (VESSEL_R - 0.5) * (VESSEL_R - 0.5))
                continue;
            // A NaN floor height means no floor was found at that column, so no plate is placed
            // there.
            double y = SceneDressing.floorY(level, x + 1, c.field_1351, z + 1);
            if (Double.isNaN(y)) continue;
            var d = SceneDressing.block(level, deck, new class_243(x, y + 0.005, z), 2, 0.06f, 2, 0);
            if (d != null) s.ship.add(d);
        }

        // ---- railings: a ring of rail blocks at the Vessel's edge ----
        for (int i = 0; i < 28; i++) {
            // 28 rails spaced 360/28 degrees apart on the VESSEL_R circle, each snapped to the
            // block grid.
            double a = i * Math.PI * 2 / 28;
            double x = c.field_1352 + Math.cos(a) * (VESSEL_R), z = c.field_1350 + Math.sin(a) * (VESSEL_R);
            double y = SceneDressing.floorY(level, x, c.field_1351, z);
            if (Double.isNaN(y)) continue;
            var d = SceneDressing.block(level, class_2246.field_10132.method_9564(),
                new class_243(Math.floor(x), y, Math.floor(z)), 1, 1, 1, 0);
            if (d != null) s.ship.add(d);
        }

        // ---- mast + boom + sail behind the center; boom runs across the look direction ----
        class_243 back = rt.flatLook().method_1021(-2.5);
        double mx = c.field_1352 + back.field_1352, mz = c.field_1350 + back.field_1350;
        double my = SceneDressing.floorY(level, mx, c.field_1351, mz);
        if (!Double.isNaN(my)) {
            var log = class_2246.field_10037.method_9564();
            var sail = class_2246.field_10446.method_9564();
            s.ship.add(SceneDressing.block(level, log, new class_243(mx - 0.25, my, mz - 0.25), 0.5f, 8, 0.5f, 0));
            // When the look is mostly along z, the boom and sail lie along x, and otherwise along
            // z, so they always cross the look.
            boolean alongX = Math.abs(rt.flatLook().field_1350) >= Math.abs(rt.flatLook().field_1352);
            if (alongX) {
                s.ship.add(SceneDressing.block(level, log, new class_243(mx - 2.5, my + 6.6, mz - 0.15), 5, 0.3f, 0.3f, 0));
                s.ship.add(SceneDressing.block(level, sail, new class_243(mx - 2.2, my + 3.4, mz - 0.4), 4.4f, 3.2f, 0.08f, 0));
            } else {
                s.ship.add(SceneDressing.block(level, log, new class_243(mx - 0.15, my + 6.6, mz - 2.5), 0.3f, 0.3f, 5, 0));
                s.ship.add(SceneDressing.block(level, sail, new class_243(mx - 0.4, my + 3.4, mz - 2.2), 0.08f, 3.2f, 4.4f, 0));
            }
        }
        // The mast, boom and sail adds above are not null-checked, so nulls are stripped here.
        s.ship.removeIf(d -> d == null); // SceneDressing.block may return null
        rt.soundAt(c, class_3417.field_14718, 1.2f, 0.6f);
        rt.soundAt(c, class_3417.field_14756, 0.8f, 0.6f);
    }

    /**
     * Raises 8 two-block construct posts 4 blocks around the Vessel center, each
     * covered by a plate that is removed after 140 ticks. Positions that are no
     * longer constructs are dropped from the hull list first.
     */
    static void raiseHull(StandRuntime rt, class_243 c) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // Positions whose block is no longer a construct are pruned first, so the list only holds
        // live posts before the new ones are added.
        s.hull.removeIf(old -> !level.method_8320(old).method_27852(ModBlocks.SAND_CONSTRUCT)
                && !level.method_8320(old).method_27852(ModBlocks.GLASS_CONSTRUCT));
        for (int i = 0; i < 8; i++) {
            // Eight posts at 22.5 + 45·i degrees and radius 4, so none of them sits on an axis
            // line through the center.
            double a = i * Math.PI / 4 + Math.PI / 8;
            class_2338 base = class_2338.method_49637(c.field_1352 + Math.cos(a) * 4, c.field_1351 + 0.5,
                c.field_1350 + Math.sin(a) * 4);
            // Each post base falls at most 3 blocks while the block below it has an empty shape,
            // so posts settle onto nearby ground but not into deep drops.
            for (int k = 0; k < 3 && level.method_8320(base.method_10074()).method_26220(level, base.method_10074()).method_1110(); k++)
                base = base.method_10074(); // drop up to 3 blocks onto solid ground
            for (int h = 0; h < 2; h++) {
                class_2338 p = base.method_10086(h);
                // Only positions where construct succeeds enter the hull list and get a plate;
                // failed heights are skipped silently.
                if (StandBlocks.construct(level, p, 7)) {
                    s.hull.add(p.method_10062());
                    // plate over the post, removed after 140 ticks
                    var flash = SceneDressing.block(level, class_2246.field_10085.method_9564(),
                        new class_243(p.method_10263() - 0.01, p.method_10264() - 0.01, p.method_10260() - 0.01), 1.02f, 1.02f, 1.02f, 0);
                    // The plate also goes into State.ship, so Vessel expiry or onRemove clears it
                    // even before its own timer fires.
                    if (flash != null) {
                        s.ship.add(flash);
                        rt.schedule(140, () -> {
                            // The delayed removal checks first whether the plate has already been
                            // removed, so a plate cleared early is not removed twice.
                            if (!flash.method_31481())
                                SceneDressing.remove(new ArrayList<>(List.of(flash)));
                        });
                    }
                }
            }
        }
        rt.soundAt(c, class_3417.field_14785, 1, 0.6f);
    }

    // ----------------- reactive -----------------

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Each landed hit adds 4 Hull, except hits carrying flag 64, which this file sets on Scrap
        // Crush's bind (112) and crush (80).
        if (!hit.has(64)) rt.addResource(4);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // The rebound only applies while Iron Rebound is the current action and its 10-tick window
        // is open; clearing reboundUntil means only the first qualifying hit is caught.
        if (rt.action instanceof IronRebound && rt.now() < s.reboundUntil
                && !hit.has(64)) {
            s.reboundUntil = 0;
            ActionData.of(rt).flag = true; // marks the rebound as landed
            // The incoming damage is halved in place on the Hit, and the flag lets
            // IronRebound.tick skip its whiff recovery.
            hit.damage *= 0.5f;
            rt.addResource(10);
            rt.sound(class_3417.field_14833, 0.8f, 1.6f);
            // Rivet sparks spawn 40% of the way toward the hit's origin, or at the player when the
            // hit has no origin.
            class_243 at = hit.origin == null ? rt.p.method_19538() : hit.origin;
            rt.level().method_14199(RIVET, rt.p.method_23317() + (at.field_1352 - rt.p.method_23317()) * 0.4,
                rt.p.method_23318() + 1, rt.p.method_23321() + (at.field_1350 - rt.p.method_23321()) * 0.4, 16, 0.3, 0.4, 0.3, 0.05);
            class_1309 attacker = hit.attacker;
            // The throw is scheduled one tick later and only for an attacker within 6 blocks; it
            // pushes the attacker 3 blocks away from the player, and on a landed hit it sets a
            // 12-tick sling window worth 2 damage.
            if (attacker != null && attacker.method_5739(rt.p) < 6) {
                rt.schedule(1, () -> { // throw the attacker on the next tick
                    class_243 d = attacker.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, attacker, 1f).stun(12)
                        .push(BatchCSafe.safePush(attacker, d, 3.0), 0.25).dir(d).flags(128);
                    if (Combat.hit(h)) {
                        var st = Status.of(attacker);
                        st.slingUntil = rt.now() + 12;
                        st.slingDamage = 2f;
                        st.slingBy = rt.p;
                    }
                });
            }
            return false;
        }
        return false;
    }

    // ----------------- tick -----------------

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Built is recounted once every 20 ticks and is read by the regen line below and by the
        // HUD.
        if (now % 20 == 0) s.built = countBuilt(rt);
        boolean home = inVessel(s, rt.p.method_19538(), now);
        // Per-tick regen is 0.05 + 0.015 per Built block, capped at 0.4 and then raised 1.5x in
        // the Vessel: Built 20 gives 0.35, or 0.525 at home; Built 30 hits the cap at 0.4, or 0.6.
        rt.addResource((float) Math.min(0.4, 0.05 + 0.015 * s.built) * (home ? 1.5f : 1f));

        // ---- the Vessel: edge ring + wall grabs ----
        Vessel v = s.vessel;
        // On expiry the grab timers are cleared together with the Vessel, so a later Vessel starts
        // fresh.
        if (v != null && now >= v.until) { s.vessel = null; s.grabs.clear(); v = null; }
        if (v != null) {
            boolean armed = now >= v.armedAt;
            // Before arming, the rim ring redraws every 3 ticks with vertical spread; once armed
            // it redraws every 10 ticks and lies flat.
            if (now % (armed ? 10 : 3) == 0) { // ring of rust around the reach
                int steps = 40;
                for (int i = 0; i < steps; i++) {
                    double a = i * Math.PI * 2 / steps;
                    level.method_14199(RUST, v.c.field_1352 + Math.cos(a) * VESSEL_R, v.c.field_1351 + 0.1,
                        v.c.field_1350 + Math.sin(a) * VESSEL_R, 1, 0, armed ? 0 : 0.2, 0, 0);
                }
            }
            if (armed && now % 50 == 0) rt.soundAt(v.c, class_3417.field_14695, 0.6f, 0.5f);

            // Grabs only run while the Vessel is armed and the stand is active; the query box is
            // widened by 1 so the circular inVessel test decides final membership.
            if (armed && rt.standActive()) {
                for (class_1309 e : level.method_8390(class_1309.class,
                        new class_238(v.c, v.c).method_1009(VESSEL_R + 1, 5, VESSEL_R + 1),
                        x -> Hitbox.valid(rt.p, x))) {
                    if (!inVessel(s, e.method_19538(), now)) continue;
                    // Each enemy is first seen here and gets a Grab with all fields zero, so it is
                    // idle and ready at once.
                    Grab g = s.grabs.computeIfAbsent(e, k -> new Grab());
                    boolean wall = againstWall(level, e);
                    // Stepping off the wall cancels a pending creak, so a grab only lands on
                    // someone who stays on the wall for the full 8 ticks.
                    if (!wall) { g.pendingAt = 0; continue; }
                    // After a landed grab, readyAt blocks a new one for 100 ticks.
                    if (now < g.readyAt) continue;
                    // The first tick of wall contact starts an 8-tick creak; a later tick at or
                    // past pendingAt resolves it.
                    if (g.pendingAt == 0) {
                        g.pendingAt = now + 8;
                        g.wall = e.method_19538().method_1031(0, 1, 0);
                        rt.soundAt(g.wall, class_3417.field_14785, 0.5f, 1.8f);
                        level.method_14199(RIVET, g.wall.field_1352, g.wall.field_1351, g.wall.field_1350, 10, 0.5, 0.5, 0.5, 0.02);
                    } else if (now >= g.pendingAt) {
                        g.pendingAt = 0; g.readyAt = now + 100;
                        Hit h = Hit.of(rt.p, e, 1f).stun(0).flags(160).slot(Slot.SIGNATURE);
                        h.origin = e.method_19538(); // the hit comes from the victim's own spot
                        if (Combat.hit(h)) {
                            Status.of(e).root(now, 20);
                            List<class_243> pts = anchors(rt, e, 2);
                            // Grab cables are purely visual with a 20-tick life; they are not
                            // stored in a Shackle, so they cannot shorten the root.
                            for (class_243 p : pts) { LineEntity l = cable(rt, p, e, CABLE_COLOR); l.life = 20; }
                            rt.soundAt(e.method_19538(), class_3417.field_24063, 1.2f, 0.8f);
                            if (e instanceof class_1657 pl) pl.method_7353(
                                class_2561.method_43470("The wall grabbed you! (Burst: Alt)"), true);
                        }
                    }
                }
            }
        }

        // ---- Bulkhead Slam victim: riveted when it hits a wall inside the Vessel ----
        if (s.slammed != null) {
            // Only one victim is tracked: when Bulkhead Slam hits several targets, the last one in
            // its list overwrites the rest.
            class_1309 e = s.slammed;
            // Tracking ends after the 15-tick window or on death; on the first tick the checked
            // flag is set, the victim is riveted only if it is inside the Vessel at that moment,
            // and either way tracking stops.
            if (now >= s.slamUntil || !e.method_5805()) s.slammed = null;
            else if (e.field_5976) {
                s.slammed = null;
                if (inVessel(s, e.method_19538(), now)) {
                    Status.of(e).root(now, 20);
                    List<class_243> pts = anchors(rt, e, 2);
                    for (class_243 p : pts) cable(rt, p, e, CABLE_COLOR).life = 20;
                    rt.soundAt(e.method_19538(), class_3417.field_14833, 1, 0.7f);
                }
            }
        }

        // ---- shackles: keep them rooted, resolve ----
        for (Shackle sh : new ArrayList<>(s.shackles)) {
            if (!s.shackles.contains(sh)) continue;
            // Cables that were cut or expired leave the list first, so all the checks below count
            // only live cables.
            sh.cables.removeIf(class_1297::method_31481);
            var st = Status.peek(sh.e);
            // A shackle resolves when its target has no status, dies, is no longer rooted, passes
            // its deadline or loses every cable.
            boolean free = st == null || !sh.e.method_5805() || st.rootUntil <= now
                || now >= sh.until || sh.cables.isEmpty();
            if (!free) {
                // While held, the root is clipped to perCable ticks per remaining cable: with 10
                // per cable and 2 left, rootUntil cannot pass now + 20.
                int cap = now + sh.perCable * sh.cables.size(); // root can't outlast the remaining cables
                if (st.rootUntil > cap) st.rootUntil = cap;
                if (now % 4 == 0) level.method_14199(RIVET, sh.e.method_23317(), sh.e.method_23318() + 0.8, sh.e.method_23321(),
                    2, 0.3, 0.4, 0.3, 0);
                continue;
            }
            // The crush fires only if the target is still alive and at least one cable survived,
            // so cutting every cable avoids it.
            if (sh.crush > 0 && sh.e.method_5805() && !sh.cables.isEmpty()) {
                Hit crush = Hit.of(rt.p, sh.e, sh.crush).stun(16).push(0.5, 0.3)
                    .flags(80).slot(Slot.ULTIMATE);
                crush.origin = sh.e.method_19538();
                Combat.hit(crush);
                level.method_14199(RIVET, sh.e.method_23317(), sh.e.method_23318() + 1, sh.e.method_23321(),
                    40, 0.4, 0.6, 0.4, 0.1);
                rt.soundAt(sh.e.method_19538(), class_3417.field_14833, 1.6f, 0.5f);
                rt.soundAt(sh.e.method_19538(), class_3417.field_21076, 1.2f, 0.6f);
            }
            // A target freed by losing its last cable has any remaining root ended right away.
            if (st != null && st.rootUntil > now && sh.cables.isEmpty()) st.rootUntil = now;
            release(sh);
            s.shackles.remove(sh);
        }
    }

    // ----------------- Heavy: Bulkhead Slam -----------------

    static final class BulkheadSlam extends Move {
        /**
         * A cooldown of 80 and a stamina cost of 10; the windup, arc, damage and sling numbers
         * below match the info text.
         */
        BulkheadSlam() { super("Bulkhead Slam", 80); stamina = 10;
            info = "8-tick windup, 70-degree swing, 3.5 reach: 4 dmg, 16 stun, 3.5-block knockback (never off a ledge); hitting a wall deals 2 more, and inside your Vessel rivets them (1 s root). Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3); rt.windup(8);
            rt.sound(class_3417.field_14819, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The swing lands on tick 8, right after the 8-tick windup; the arc takes a 3.5 radius
            // and 35 degrees each side of the look, for the 70-degree swing.
            if (t == 8) {
                rt.anim(4);
                List<class_1309> hit = new ArrayList<>();
                // Knockback runs from the player toward each target and goes through
                // BatchCSafe.safePush with strength 3.5.
                for (class_1309 e : Hitbox.arc(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0),
                        rt.look(), 3.5, 35)) {
                    class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, e, 4f).stun(16)
                        .push(BatchCSafe.safePush(e, d, 3.5), 0.2).dir(d).flags(1);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(h)) hit.add(e);
                }
                // Along with the hits, strikeAlong acts on blocks along the 4 blocks in front of
                // the player.
                StandBlocks.strikeAlong(rt.level(), rt.origin(),
                    rt.origin().method_1019(rt.look().method_1021(4)), 1);
                rt.soundAt(rt.p.method_19538(), hit.isEmpty() ? class_3417.field_14706 : class_3417.field_14833, 0.9f, 0.8f);
                State s = (State) rt.st();
                // Each target hit gets a 15-tick sling worth 2 damage, and the slam tracking
                // window is the same 15 ticks.
                for (class_1309 e : hit) {
                    var st = Status.of(e);
                    st.slingUntil = rt.now() + 15; st.slingDamage = 2f; st.slingBy = rt.p;
                    s.slammed = e; s.slamUntil = rt.now() + 15;
                }
                // A whiff adds 14 ticks of recovery; the move ends once t reaches 16.
                if (hit.isEmpty()) rt.recover(14);
            }
            return t < 16;
        }
    }

    // ----------------- Signature: Possess -----------------

    static final class Possess extends Move {
        /**
         * canStart checks for 25 Hull and start spends it, so the cost is paid only when the cast
         * begins.
         */
        Possess() { super("Possess", 100); resourceCost = 25; stamina = 6;
            info = "25 Hull: claim a 7-block Vessel around you for 15 s (arms in 0.75 s) and raise 8 two-block hull posts 4 blocks out (2 hits each, rebuilt once). Its walls grab anyone leaning on them (8-tick creak, 1 dmg, 1 s root); Hull x1.5 inside"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) { rt.deny("Needs 25 Hull"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(25);
            State s = (State) rt.st();
            // Armed 15 ticks after the cast and expiring at 300; the center is the player's
            // position at cast time.
            Vessel v = new Vessel(rt.p.method_19538(), rt.now() + 15, rt.now() + 300);
            s.vessel = v; s.grabs.clear();
            // Old dressing is removed before the new ship is built, so re-casting never stacks two
            // ships.
            SceneDressing.remove(s.ship);
            dressShip(rt, v.c);
            raiseHull(rt, v.c);
            // Both scheduled tasks compare against this exact Vessel object, so a re-cast before
            // they fire leaves the newer Vessel's ship and posts alone.
            rt.schedule(300, () -> { // ship dressing goes when this Vessel expires
                State st = (State) rt.st();
                if (st.vessel == v) SceneDressing.remove(st.ship);
            });
            rt.schedule(150, () -> { // second set of posts halfway through
                State st = (State) rt.st();
                if (st.vessel == v && rt.p.method_5805()) raiseHull(rt, v.c);
            });
            rt.anim(7);
            rt.sound(class_3417.field_14559, 1.2f, 0.5f);
            rt.sound(class_3417.field_14567, 1, 0.5f);
            // Always returns false after its one-shot setup, unlike the moves that return true
            // after a windup.
            return false;
        }
    }

    // ----------------- Special 1: Cargo Hook -----------------

    static final class CargoHook extends Move {
        /**
         * The 120 cooldown is cut to 60 in start when cast inside the Vessel.
         */
        CargoHook() { super("Cargo Hook", 120); stamina = 8;
            info = "8-tick windup marks a spot (14 blocks); a hook drops from above: 3 dmg, 10 stun, hoisted and left hanging 0.8 s. Cooldown halves inside your Vessel"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Aims at the block hit within 14 blocks, or 6 blocks ahead along the flat look when
            // nothing is hit, then drops up to 6 blocks from 1 above to find ground.
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
            class_243 at = r.method_17783() != class_239.class_240.field_1333 ? r.method_17784()
                : rt.p.method_19538().method_1019(rt.flatLook().method_1021(6));
            class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 1, 0), new class_243(0, -1, 0), 6, rt.p);
            d.point = ground != null ? ground : at;
            // the hook hangs just under whatever roof covers the spot, or 9 blocks above it
            class_243 roof = Hitbox.blockHit(rt.level(), d.point.method_1031(0, 0.5, 0), new class_243(0, 1, 0), 9, rt.p);
            // d.dir holds the hook's top point, not a direction, and tick lowers the chain from
            // it.
            d.dir = roof != null ? roof.method_1023(0, 0.2, 0) : d.point.method_1031(0, 9, 0); // d.dir holds the hook's high point
            LineEntity l = Shots.line(rt, 3, HOOK_COLOR);
            l.startAt(d.dir).endAt(d.dir.method_1023(0, 0.3, 0)); l.life = 40;
            Shots.addLine(rt, l); d.obj = l;
            // Setting a 60-tick cooldown here only works if the runtime does not overwrite it with
            // the default later.
            if (inVessel((State) rt.st(), rt.p.method_19538(), rt.now())) rt.setCooldown(Slot.SPECIAL_1, 60);
            rt.anim(11); rt.windup(8);
            rt.soundAt(d.dir, class_3417.field_24064, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 p = d.point;
            // The rust ring of radius 1.2 is drawn on even ticks before impact.
            if (t < 8 && t % 2 == 0)
                for (int i = 0; i < 10; i++) { // ring marking the drop spot
                    double a = i * Math.PI / 5;
                    rt.level().method_14199(RUST, p.field_1352 + Math.cos(a) * 1.2, p.field_1351 + 0.1,
                        p.field_1350 + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
                }
            if (d.obj instanceof LineEntity l && !l.method_31481() && t <= 8)
                l.endAt(d.dir.method_35590(p.method_1031(0, 0.8, 0), t / 8.0)); // the chain lowers to the spot
            if (t == 8) {
                rt.soundAt(p, class_3417.field_14833, 1, 0.9f);
                rt.level().method_14199(RIVET, p.field_1352, p.field_1351 + 0.6, p.field_1350, 14, 0.5, 0.3, 0.5, 0.05);
                class_1309 got = null;
                // Everyone within 1.3 of the spot is hit, but only the first target whose hit
                // lands unblocked is hoisted.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, 0.8, 0), 1.3)) {
                    Hit h = Hit.of(rt.p, e, 3f).stun(10).flags(1);
                    h.origin = d.dir; // the hit comes from the hook above
                    if (Combat.hit(h) && !h.blocked && got == null) got = e;
                }
                // The hoisted target gets upward velocity, is suspended by its status and is
                // spared fall damage for 60 ticks, and the chain is re-attached to it for 26 more
                // ticks; on a miss the chain fades within 6 ticks.
                if (got != null) {
                    got.method_18800(0, 0.55, 0);
                    got.field_6037 = true;
                    var st = Status.of(got);
                    st.suspendAtApex(rt.now(), 16, 8); // hoisted into the air and held there
                    st.noFallUntil = rt.now() + 60; // ...and the fall can't hurt them
                    if (d.obj instanceof LineEntity rope && !rope.method_31481()) {
                        rope.endAt(got, got.method_17682()); rope.life = 26;
                    }
                } else if (d.obj instanceof LineEntity rope && !rope.method_31481()) rope.life = 6;
            }
            // The move runs until t = 12, 4 ticks after impact.
            return t < 12;
        }
    }

    // ----------------- Special 2: Hull Shackles -----------------

    static final class HullShackles extends Move {
        /**
         * Costs 20 Hull only once a target is found; without one it ends with 12 recovery and a
         * short 20-tick cooldown instead of the full 160.
         */
        HullShackles() { super("Hull Shackles", 160); resourceCost = 20; stamina = 8;
            info = "20 Hull, target within 10: 10-tick windup as cables crawl out of up to 4 nearby blocks (5 in your Vessel; walls first), then 1 + 0.5 per cable and 10 ticks of root per cable. Each cable breaks in 1 hit"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Needs 20 Hull"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Takes the best enemy within 10 blocks and 30 degrees of the look.
            class_1309 t = frontTarget(rt, 10, 30);
            rt.anim(9);
            if (t == null) { rt.recover(12); rt.setCooldown(Slot.SPECIAL_2, 20); rt.deny("No target in front (10 blocks)"); return false; }
            rt.spendResource(20);
            State s = (State) rt.st();
            d.target = t; d.point = t.method_19538();
            // One extra anchor is allowed when the caster stands in the Vessel; the anchors come
            // from the target's surroundings at cast time.
            List<class_243> pts = anchors(rt, t, inVessel(s, rt.p.method_19538(), rt.now()) ? 5 : 4);
            List<LineEntity> crawl = new ArrayList<>();
            for (class_243 p : pts) {
                LineEntity l = Shots.line(rt, 3, CABLE_COLOR);
                l.startAt(p).endAt(p.method_1031(0, 0.1, 0)); // starts as a dot and crawls toward the target
                l.life = 12; Shots.addLine(rt, l); crawl.add(l);
            }
            d.obj = crawl;
            rt.windup(10);
            rt.soundAt(t.method_19538(), class_3417.field_24064, 1.4f, 0.5f);
            return true;
        }
        @SuppressWarnings("unchecked")
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // d.obj holds the crawl lines as a raw List, cast back here; any other value is
            // treated as no lines.
            List<LineEntity> crawl = d.obj instanceof List<?> l ? (List<LineEntity>) l : List.of();
            // If the target died or vanished, every crawl line is discarded and the move ends
            // early.
            if (e == null || !e.method_5805()) { for (LineEntity l : crawl) l.method_31472(); return false; }
            class_243 c = e.method_5829().method_1005();
            // Each cable end creeps from its anchor toward the target's current center over 10
            // ticks.
            if (t < 10) for (LineEntity l : crawl) if (!l.method_31481())
                l.endAt(l.start().method_35590(c, t / 10.0));
            if (t == 10) {
                List<class_243> pts = new ArrayList<>();
                for (LineEntity l : crawl) {
                    // Only surviving cables whose anchor is still within 6 of the target count, so
                    // a target that walked away sheds cables; all crawl lines are discarded either
                    // way, and shackle() draws new ones.
                    if (!l.method_31481() && l.start().method_1022(c) < 6) pts.add(l.start());
                    l.method_31472();
                }
                // With no usable anchors, or an invalid target, the cast fizzles with 12 recovery;
                // the Hull is already spent.
                if (pts.isEmpty() || !Hitbox.valid(rt.p, e)) { rt.recover(12); return false; }
                // Damage grows with the cable count: 3 cables give 1 + 1.5 = 2.5, and shackle()
                // then roots for 30 ticks.
                Hit h = Hit.of(rt.p, e, 1f + 0.5f * pts.size()).stun(0).flags(32);
                h.origin = pts.get(0); // the hit comes from the first cable
                if (Combat.hit(h)) {
                    shackle(rt, e, pts, 10);
                    if (e instanceof class_1657 pl) pl.method_7353(
                        class_2561.method_43470("Shackled! Cut the cables or Burst (Alt)"), true);
                }
            }
            return t < 12;
        }
    }

    // ----------------- Defensive: Iron Rebound -----------------

    static final class IronRebound extends Move {
        /**
         * No resource cost; the catch itself happens in onIncoming, and this move only opens and
         * closes the window.
         */
        IronRebound() { super("Iron Rebound", 110);
            info = "10-tick plate: the first hit of any kind (not ultimates) deals half; an attacker within 6 takes 1 and is thrown 3 blocks (+2 dmg if they hit a wall; never off a ledge); +10 Hull. Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).reboundUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15131, 1.2f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14); // whiff
            // An unflagged plate ends after t = 10 with the whiff recovery queued, while a landed
            // rebound keeps the move running until t = 13.
            return t <= 10 || (d.flag && t < 14);
        }
        /**
         * Clears the window however the move ends, so a late hit after an interrupt is not halved.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).reboundUntil = 0;
        }
    }

    // ----------------- Mobility: Winch -----------------

    static final class Winch extends Move {
        /**
         * The three modes are tried in the order coded in start: an enemy in a 25-degree cone
         * within 12, then a block within 14, then a leap.
         */
        Winch() { super("Winch", 70); stamina = 10;
            info = "6-tick cable shot. An enemy within 12: you're hauled 60% of the way and they 40% (1 dmg, 8 stun, never over a ledge). Else a block within 14: you're winched to it. Else an ape leap"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // enemy first, then a block surface, else a plain leap
            d.target = frontTarget(rt, 12, 25);
            // The block ray is cast only when no enemy was found, so an enemy always takes
            // priority over terrain.
            if (d.target == null) {
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
                if (r.method_17783() != class_239.class_240.field_1333) d.point = r.method_17784();
            }
            // The leap needs no cable and ends the move at once by returning false.
            if (d.target == null && d.point == null) { // ape leap
                class_243 f = rt.flatLook();
                rt.velocity(new class_243(f.field_1352 * 0.95, 0.62, f.field_1350 * 0.95));
                rt.anim(20);
                rt.sound(class_3417.field_14929, 1, 1.4f);
                return false;
            }
            LineEntity l = Shots.line(rt, 3, CABLE_COLOR);
            // The cable starts at the player and is stretched toward the goal over the windup.
            l.startAt(rt.p, 1.2f).endAt(rt.p.method_33571().method_1019(rt.look())); l.life = 14;
            Shots.addLine(rt, l); d.obj = l;
            rt.anim(8); rt.windup(6);
            rt.sound(class_3417.field_24064, 1.2f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A cable that was already removed is ignored, but the pull still happens without it.
            LineEntity l = d.obj instanceof LineEntity le && !le.method_31481() ? le : null;
            // The goal follows the live target's center, or else stays at the fixed block point.
            class_243 goal = d.target != null ? d.target.method_5829().method_1005() : d.point;
            if (goal == null) return false;
            if (t < 6 && l != null) l.endAt(rt.p.method_33571().method_35590(goal, t / 6.0));
            if (t == 6) {
                rt.sound(class_3417.field_24063, 1.4f, 0.8f);
                if (d.target != null) {
                    class_1309 e = d.target;
                    // At release the target must still be alive, within 13 blocks and in line of
                    // sight, or the shot fizzles with 10 recovery.
                    if (!e.method_5805() || e.method_5739(rt.p) > 13
                            || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                        if (l != null) l.life = 3;
                        rt.recover(10); return false;
                    }
                    if (l != null) l.endAt(e, e.method_17682() * 0.55f);
                    class_243 gap = e.method_19538().method_1020(rt.p.method_19538());
                    // 1.5 blocks of the gap are left as standing room; a 10-block gap gives dist
                    // 8.5, so the target is pushed toward the player by 8.5 × 0.4 = 3.4.
                    double dist = Math.max(0, gap.method_37267() - 1.5);
                    Hit h = Hit.of(rt.p, e, 1f).stun(8)
                        .push(BatchCSafe.safePush(e, gap.method_1021(-1), dist * 0.4)).dir(gap.method_1021(-1))
                        .flags(160);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    // The player's horizontal speed is 0.16 × 0.6 × dist + 0.3, capped at 1.6:
                    // dist 8.5 gives about 1.12, with 0.25 of lift.
                    class_243 me = new class_243(gap.field_1352, 0, gap.field_1350).method_1029().method_1021(Math.min(1.6, 0.16 * dist * 0.6 + 0.3));
                    rt.velocity(new class_243(me.field_1352, 0.25, me.field_1350));
                } else {
                    class_243 to = d.point.method_1020(rt.p.method_19538());
                    double dist = to.method_1033();
                    // Speed toward a block is 0.6 + 0.08 per block, capped at 1.7: 10 blocks give
                    // 1.4.
                    class_243 v = to.method_1029().method_1021(Math.min(1.7, 0.6 + dist * 0.08));
                    // The vertical part is at least 0.3, so the player never gets a downward pull
                    // toward a low target.
                    rt.velocity(new class_243(v.field_1352, Math.max(0.3, v.field_1351 + 0.3), v.field_1350));
                    if (l != null) l.endAt(d.point);
                }
            }
            return t < 10;
        }
    }

    // ----------------- Ultimate: Scrap Crush -----------------

    static final class ScrapCrush extends Move {
        /**
         * Costs 70 Hull, paid in start after canStart confirms the balance.
         */
        ScrapCrush() { super("Scrap Crush", 800); resourceCost = 70;
            info = "70 Hull: 14-tick telegraph, then everyone within 8 blocks is cabled down for 2 s (1 dmg) and crushed for 3 + 1 per 6 Built (max 8). Cut every cable or Burst to escape"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 70) { rt.deny("Needs 70 Hull"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(70);
            rt.anim(7); rt.windup(14);
            rt.sound(class_3417.field_14559, 1.6f, 0.4f);
            rt.sound(class_3417.field_21077, 1.4f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538();
            // A 36-point ring of radius 8 is drawn on even ticks during the telegraph, turning by
            // 0.1 rad per tick and rising 0.08 per tick.
            if (t < 14 && t % 2 == 0) { // rising, turning ring telegraph
                int steps = 36;
                for (int i = 0; i < steps; i++) {
                    // The phase offset, minus t × 0.1, makes the ring spin.
                    double a = i * Math.PI * 2 / steps - t * 0.1;
                    rt.level().method_14199(RUST, c.field_1352 + Math.cos(a) * 8, c.field_1351 + 0.1 + t * 0.08,
                        c.field_1350 + Math.sin(a) * 8, 1, 0, 0, 0, 0);
                }
                if (t % 6 == 0) rt.sound(class_3417.field_14695, 1.5f, 0.4f);
            }
            if (t == 14) {
                State s = (State) rt.st();
                // Built is recounted at release, so blocks placed during the telegraph count
                // toward the crush.
                s.built = countBuilt(rt);
                // Crush damage is 3 + Built/6 using integer division, capped at 8: Built 13 gives
                // 5, and Built 30 gives 8.
                float crush = 3 + Math.min(5, s.built / 6);
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 8)) {
                    Hit bind = Hit.of(rt.p, e, 1f).stun(0).flags(112);
                    bind.origin = c;
                    // Only targets whose bind hit lands get shackled; the bind's flags include 64,
                    // so it adds no Hull.
                    if (!Combat.hit(bind)) continue;
                    List<class_243> pts = anchors(rt, e, 4);
                    // With no anchors, a single point just below the target's feet stands in, so
                    // everyone bound gets at least one cable.
                    if (pts.isEmpty()) pts.add(e.method_19538().method_1031(0, -0.1, 0));
                    // perCable is 40 / n + 1 with integer division: 4 anchors give 11 per cable
                    // and a 44-tick root, while 1 anchor gives 41.
                    Shackle sh = shackle(rt, e, pts, 40 / pts.size() + 1); // about 40 ticks overall
                    sh.crush = crush;
                }
                rt.sound(class_3417.field_24063, 2, 0.4f);
            }
            return t < 18;
        }
    }

    /**
     * The NPC plan: Heavy fires on locked, stunned or busy targets; Signature only re-claims when
     * no Vessel is left or it has under 20 ticks to run and the meter is at least 45 or the target
     * is close; Shackles are skipped on already-locked targets; the ultimate waits for a hurt,
     * long-locked or grouped target.
     */
    @Override public Playbook playbook() {
        return new Playbook("Claim a Vessel where the fight is, then pin and pound: Hull Shackles or a leading Cargo Hook to hold them, Bulkhead Slam the pinned target into the hull, Riveter chains up close, Winch in on runners, Iron Rebound real hits, and Scrap Crush when they're within 7 and hurt or held")
            .range(2.8).mobility(0.45f)
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(5)
                .when(c -> c.targetLockedFor(8) || c.targetStunned() || c.targetBusy()))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 10).weight(6).setup().noLos().when(c -> {
                State s = (State) c.st(); // re-claim only when the Vessel is gone or about to expire
                return (s.vessel == null || c.now >= s.vessel.until - 20)
                    && (c.meter() >= 45 || c.dist < 6);
            }))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3.5, 13).feet().lead(1).weight(3))
            .opt(Opt.tap(Slot.SPECIAL_1).range(2, 13).feet().weight(6)
                .when(c -> c.targetLockedFor(8) || c.targetStunned()))
            .opt(Opt.tap(Slot.SPECIAL_2).range(2, 9.5).weight(4)
                .when(c -> !c.targetLocked() && (c.targetBusy() || c.targetStunned()
                    || c.ready(Slot.HEAVY) || c.meter() >= 60)))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
            .opt(Opt.tap(Slot.MOBILITY).gapClose().range(6, 11.5))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 7).weight(10)
                .when(c -> c.targetHp() < 0.65f || c.targetLockedFor(14) || c.enemiesWithin(7.5) >= 2))
            .custom(c -> {
                State s = (State) c.st();
                // When the target stands inside a live Vessel and this NPC does not, it asks for a
                // close range so it follows the target into its own zone; returning false leaves
                // the other options in play.
                if (s.vessel != null && c.now < s.vessel.until && c.target != null
                        && inVessel(s, c.target.method_19538(), c.now)
                        && !inVessel(s, c.me.method_19538(), c.now))
                    c.wantRange(0, 2.5, 10);
                return false;
            });
    }
}
