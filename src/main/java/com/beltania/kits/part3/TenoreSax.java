/*
 * Implements an illusionist stand kit with several tools: walls that exist only as per-player fake
 * block updates, walking decoys, a veil that conceals the user, a False Image that splits an
 * incoming blow, a hop with brief invisibility, and a maze ultimate. Moves write into a per-user
 * State holding walls, decoys, deadlines and the pending labyrinth. The kit's tick() turns that
 * State into what each nearby player sees: it fades walls in, shows, refreshes or hides them per
 * viewer, credits struck decoys, fires the maze's Final Note and keeps invisibility up. A real
 * hit, death, or assigning or removing the kit all funnel into shatter(), which clears every
 * illusion together. A playbook at the end drives the same moves for an AI-controlled user.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Tenore Sax: an illusionist kit. Illusory walls exist only as fake block
 * updates sent to nearby enemy players; decoys, a concealing Mirage Veil and
 * a maze ultimate round it out. A real hit on the user shatters every
 * illusion.
 */
public class TenoreSax extends StandKit {
    /**
     * Each user gets a fresh State, and every helper below reads it back through rt.st().
     */
    @Override public Object newState() { return new State(); }
    /**
     * A user starts with 40 Melody, which covers any single move except the 50-cost Labyrinth.
     */
    @Override public float startResource() { return 40f; }

    /** Particle used for every illusion effect. */
    static final net.minecraft.class_2390 SHIMMER =
            new net.minecraft.class_2390(new org.joml.Vector3f(0.55f, 0.92f, 0.86f), 0.7f);
    /**
     * Only ordinary walls are capped. illusoryWalls() skips maze walls, so a Labyrinth can add
     * many more walls to State.walls at once.
     */
    static final int MAX_WALLS = 3;
    /**
     * Counted after the 10-tick fade-in. IllusoryWall sets armedAt to now + 10 and until to now +
     * 170, so the wall is visible for exactly 160 ticks.
     */
    static final int WALL_LIFE = 160;           // 8s
    /**
     * Horizontal radius only. inVeil and the outline check in tick() also require less than 3
     * blocks of height difference, which makes the zone a flat cylinder around the centre.
     */
    static final double VEIL_RADIUS = 4.5;
    /**
     * Serves both as the radius of each maze's outer ring and as the radius of the Final Note's
     * damage sphere around each recorded centre.
     */
    static final double MAZE_RADIUS = 6;
    /**
     * One illusion: a list of block positions all shown as the same block state, with a fade-in
     * tick (armedAt) and an expiry tick (until). tick() prunes positions once the real world fills
     * them. The maze flag exempts a wall from MAX_WALLS eviction.
     */
    static final class Wall {
        /**
         * The world the positions belong to. Viewers in any other world are skipped, and clearWall
         * only resends blocks to players still in this one.
         */
        final net.minecraft.class_3218 level;
        final List<net.minecraft.class_2338> blocks;
        /**
         * The block state sent in the fake updates. It is chosen by material() from the floor
         * under the wall's centre.
         */
        final net.minecraft.class_2680 look;
        /**
         * Before armedAt the wall only shimmers. Once now reaches until, tick() clears it and
         * drops it from the list.
         */
        final int armedAt, until;
        /**
         * True for Labyrinth walls. These are never evicted when a new Illusory Wall needs room.
         */
        final boolean maze;
        /** players currently shown this wall (so we can hide it from them). */
        final Set<UUID> shown = new HashSet<>();
        /** players who walked into this wall and no longer see it. */
        final Set<UUID> dispelled = new HashSet<>();
        /**
         * Keeps the given list itself, and tick() later removes entries from it. The callers in
         * this file pass a fresh ArrayList built from their set.
         */
        Wall(net.minecraft.class_3218 level, List<net.minecraft.class_2338> b, net.minecraft.class_2680 look,
             int armedAt, int until, boolean maze) {
            this.level = level; this.blocks = b; this.look = look; this.armedAt = armedAt; this.until = until; this.maze = maze;
        }
    }

    /**
     * A pending Final Note. It holds one centre per creature caught by the ultimate, the tick the
     * note fires, and the entity ids already struck, so a creature inside two overlapping spheres
     * is damaged only once.
     */
    static final class Labyrinth {
        final List<net.minecraft.class_243> centers = new ArrayList<>();
        final int finalAt;
        final Set<Integer> struck = new HashSet<>();
        Labyrinth(int finalAt) { this.finalAt = finalAt; }
    }

    /**
     * Per-user mutable state shared by every move and by tick(). The int fields are deadlines
     * compared against rt.now(), so zero or a past tick means inactive.
     */
    static final class State {
        final List<Wall> walls = new ArrayList<>();
        final List<SandFigureEntity> decoys = new ArrayList<>();
        /**
         * The last recorded remaining life of each decoy, refreshed every tick. After a decoy
         * disappears, this value tells tick() whether it ran out or was removed early.
         */
        final Map<SandFigureEntity, Integer> decoyLife = new HashMap<>();
        Labyrinth labyrinth;
        int swapUntil;            // armed Swap ready while tick<this && !swapped
        boolean swapped;
        /**
         * The point where the veil was raised; the veil does not follow the user afterwards. It is
         * null while no veil is up.
         */
        net.minecraft.class_243 veilCenter;
        /**
         * Three deadlines: how long the veil lasts, how long Slip Away's concealment lasts, and
         * until when concealment is suppressed after attacking or a struck decoy.
         */
        int veilUntil, slipUntil, revealUntil;
        int imageUntil;           // False Image armed until tick
        /**
         * onDamaged compares this with the current tick, so the halved blow that set off the image
         * does not also shatter the illusions.
         */
        int imageFiredAt = -1;    // tick the image last took a blow
        boolean hidden;           // we granted ourselves the invisibility effect
    }

    /**
     * Fills in the kit's descriptive fields, then binds one move object to each of the eight
     * slots.
     */
    public TenoreSax() { super("tenore_sax", "Tenore Sax");
        this.rig = RigFamily.OBJECT; this.modelScale = 1.1F;
        palette = new int[] { 13214011, 5978654, 8378057, 16246704 };
        resourceName = "Melody"; resourceColor = -8399159;
        // These rates follow from tick() at 20 ticks per second: 0.075 and 0.11 per tick give
        // 1.5/s and 2.2/s, and the 0.1 per tick while hidden gives the extra 2/s.
        resourceHow = "Melody fills over time (+1.5/s with the stand out, +2.2/s with it put away), +2/s more while you are hidden within 12 blocks of an enemy, and from hits (+6), decoys someone strikes (+15) and a False Image that takes a blow (+8). A real hit on you costs 10 and shatters every illusion. Walls 20, decoys 30, Veil 25, False Image 15, Labyrinth 50.";
        this.role = "Illusionist / misdirection setplay"; this.canonStats = "EEDAEE";
        this.user = "Kenny G."; this.part = 3;
        this.plan = "Make the arena lie: wall them in with illusions only they can see, hide among decoys and in the mirage, and poke them through walls they believe are real - but one clean hit on you and it all shatters.";
        set(Slot.JAB, new SourNotes());
        set(Slot.HEAVY, new Honk());
        set(Slot.SIGNATURE, new IllusoryWall());
        set(Slot.SPECIAL_1, new PhantomKenny());
        set(Slot.SPECIAL_2, new MirageVeil());
        set(Slot.DEFENSIVE, new FalseImage());
        set(Slot.MOBILITY, new SlipAway());
        set(Slot.ULTIMATE, new Labyrinthine());
    }

    /** Nearby non-teammate players besides the user (plus the user when the smoke-test property is set). */
    static List<net.minecraft.class_3222> viewers(StandRuntime rt) {
        // Distance is compared squared, so 96 blocks becomes 9216 and no square root is needed per
        // player.
        List<net.minecraft.class_3222> out = new ArrayList<>();
        for (net.minecraft.class_3222 o : rt.level().method_18456()) {
            if (o == rt.p || o.method_7325() || o.method_5722(rt.p)) continue;
            if (o.method_5858(rt.p) >= 96 * 96) continue;
            out.add(o);
        }
        // When the smoke-test system property holds any non-empty value, the user is appended as a
        // viewer, so a lone tester sees their own walls.
        String smoke = System.getProperty("beltania.smoke");
        if (smoke != null && !smoke.isEmpty()) out.add(rt.p);
        return out;
    }

    /**
     * Sends one fake block update per position, but only where the real block is currently air, so
     * a wall never visually replaces a real block. No block in the world is changed.
     */
    static void show(net.minecraft.class_3218 level, net.minecraft.class_3222 v, Wall w) {
        for (net.minecraft.class_2338 bp : w.blocks)
            if (level.method_8320(bp).method_26215())
                v.field_13987.method_14364(new net.minecraft.class_2626(bp, w.look));
    }

    /**
     * Undoes show() for one player by resending the real state of every wall position. Positions
     * that were never shown are simply resent as they are.
     */
    static void hide(net.minecraft.class_3218 level, net.minecraft.class_3222 v, Wall w) {
        for (net.minecraft.class_2338 bp : w.blocks)
            v.field_13987.method_14364(new net.minecraft.class_2626(level, bp)); // real block
    }

    /** Walls up that count toward MAX_WALLS: a Labyrinth's maze walls don't. */
    static long illusoryWalls(State s) { return s.walls.stream().filter(w -> !w.maze).count(); }

    /** Clear a wall from every player who had it shown. */
    static void clearWall(Wall w) {
        // Players are looked up through the server's player list because a Wall stores only UUIDs.
        // If there is no server, nothing is resent, but the set is still emptied.
        net.minecraft.server.MinecraftServer server = w.level.method_8503();
        for (UUID id : w.shown) {
            net.minecraft.class_3222 v = server == null ? null
                    : server.method_3760().method_14602(id);
            // A player who can no longer be found, or who is now in another world, gets no packet,
            // since this world's blocks mean nothing there.
            if (v != null && !v.method_14239() && v.method_37908() == w.level) hide(w.level, v, w);
        }
        // Emptying shown means a second clearWall on the same wall sends nothing.
        w.shown.clear();
    }

    /** Whether a player's body or feet overlap one of the wall's blocks. */
    static boolean overlaps(net.minecraft.class_3222 v, Wall w) {
        class_238 box = v.method_5829().method_1011(0.05);
        // A thin extra box just under the feet, 0.5 wide and reaching from 0.30 to 0.01 below
        // them, catches a player standing on top of a wall block.
        class_238 feet = new class_238(v.method_23317() - 0.25, v.method_23318() - 0.30, v.method_23321() - 0.25,
                v.method_23317() + 0.25, v.method_23318() - 0.01, v.method_23321() + 0.25);
        // Returns true on the first overlapping block. A wall whose list has been pruned to empty
        // never overlaps anyone.
        for (net.minecraft.class_2338 bp : w.blocks) {
            class_238 b = new class_238(bp);
            if (b.method_994(box) || b.method_994(feet)) return true;
        }
        return false;
    }

    /** The floor's material at a position (what the walls look like). */
    static net.minecraft.class_2680 material(net.minecraft.class_3218 level, net.minecraft.class_2338 floor) {
        // Failing any one of the four checks on the floor state sends the wall to a fixed fallback
        // block. Only a floor that passes all four is copied, so the wall looks like the ground it
        // stands on.
        net.minecraft.class_2680 s = level.method_8320(floor);
        if (s.method_26215() || s.method_31709() || !s.method_26234(level, floor)
                || !s.method_26227().method_15769()) return net.minecraft.class_2246.field_10056.method_9564();
        return s;
    }

    /** Collects up to {@code height} air blocks of a column at a point, settled
     *  onto the ground below and skipping spots occupied by a living entity. */
    static void column(net.minecraft.class_3218 level, double x, double y, double z, int height,
                       Set<net.minecraft.class_2338> out) {
        // Starts at the block containing the point and climbs at most two blocks to get out of
        // solid ground. If the block is still not air after that, the column is dropped entirely.
        net.minecraft.class_2338 base = net.minecraft.class_2338.method_49637(x, y, z);
        for (int i = 0; i < 2 && !level.method_8320(base).method_26215(); i++) base = base.method_10084();
        if (!level.method_8320(base).method_26215()) return;
        // Then sinks at most four blocks while the block below is air and the level's bound check
        // holds, so a point in mid-air settles onto the ground.
        for (int i = 0; i < 4 && level.method_8320(base.method_10074()).method_26215()
                && base.method_10264() > level.method_31607(); i++) base = base.method_10074();
        // Stacks up to height blocks upward from the settled base. The first non-air block ends
        // the column, so a low ceiling makes it shorter.
        for (int h = 0; h < height; h++) {
            net.minecraft.class_2338 bp = base.method_10086(h);
            if (!level.method_8320(bp).method_26215()) break;
            // A position with a living, non-excluded entity within 0.7 of its block is skipped,
            // but the loop goes on with higher positions. This is how a wall is never raised on
            // top of anyone, at the cost of leaving gaps.
            if (!level.method_8390(net.minecraft.class_1309.class, new class_238(bp).method_1014(0.7),
                    e -> e.method_5805() && !e.method_7325()).isEmpty()) continue;
            out.add(bp.method_10062());
        }
    }

    /**
     * Descends at most four blocks while the block is air and returns where it stops. If the drop
     * is deeper than four blocks, the returned block may still be air, and material() then uses
     * its fallback.
     */
    static net.minecraft.class_2338 floorUnder(net.minecraft.class_3218 level, net.minecraft.class_243 at) {
        net.minecraft.class_2338 p = net.minecraft.class_2338.method_49638(at);
        for (int i = 0; i < 4 && level.method_8320(p).method_26215() && p.method_10264() > level.method_31607(); i++)
            p = p.method_10074();
        return p;
    }

    /** Remove every illusion; with a reason, also play the shatter effect and tell the user. */
    static void shatter(StandRuntime rt, String why) {
        // The any flag is computed before anything is cleared, because afterwards every field is
        // empty. It decides whether the shatter effects play.
        State s = rt.st();
        boolean any = !s.walls.isEmpty() || !s.decoys.isEmpty() || s.labyrinth != null
                || s.veilCenter != null;
        // Each wall's fake blocks are reverted for its viewers before the list is dropped.
        // Otherwise players would keep seeing blocks that State no longer tracks.
        for (Wall w : s.walls) clearWall(w);
        s.walls.clear();
        // Decoys already removed are skipped. dissolve(false) is the variant this file uses for
        // quiet removal; only the False Image uses true.
        for (SandFigureEntity f : s.decoys) if (!f.method_31481()) f.dissolve(false);
        s.decoys.clear(); s.decoyLife.clear();
        s.labyrinth = null;
        s.veilCenter = null; s.veilUntil = 0; s.slipUntil = 0;
        // Invisibility is removed only if hidden shows this kit granted it. imageUntil and the
        // swap fields are left untouched.
        if (s.hidden) { rt.p.method_6016(net.minecraft.class_1294.field_5905); s.hidden = false; }
        // A null reason (assign, remove, death) clears silently. Sounds, particles and the message
        // play only when something was actually up.
        if (any && why != null) {
            net.minecraft.class_243 c = rt.p.method_19538();
            rt.sound(net.minecraft.class_3417.field_15081, 1.2f, 0.7f);
            rt.sound(net.minecraft.class_3417.field_14941, 1.0f, 0.6f);
            rt.level().method_14199(SHIMMER, c.field_1352, c.field_1351 + 0.3, c.field_1350,
                    30, 1.6, 0.3, 1.6, 0.02);
            rt.deny(why);
        }
    }

    /**
     * Clears any leftover illusions when the kit is assigned to a user who already has state. The
     * null reason keeps this silent.
     */
    @Override public void onAssign(StandRuntime rt) { State s = rt.st(); if (s != null) shatter(rt, null); }
    @Override public void onRemove(StandRuntime rt) {
        State s = rt.st(); if (s == null) return;
        shatter(rt, null);
        // Removes invisibility even when hidden is false, so the user never keeps the effect after
        // the kit is taken away.
        rt.p.method_6016(net.minecraft.class_1294.field_5905);
    }

    /** A real hit on the user shatters everything and costs Melody. */
    @Override public void onDamaged(StandRuntime rt, float amount) {
        if (amount < 1.0f) return; // chip damage below 1 doesn't count
        if (rt.now() == rt.<State>st().imageFiredAt) return; // his own image just burst
        // Losing Melody is done with a negative addResource. The cost is paid before the shatter.
        rt.addResource(-10);
        shatter(rt, "The illusion shatters!");
    }
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Every dealt hit adds 6 Melody unless it carries flag 64.
        if (!hit.has(64)) rt.addResource(6);
    }

    /** Attacking ends the Veil and Slip Away and reveals the user for a moment. */
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // Only the attacking slots reveal the user. Walls, decoys, the veil, the image and Slip
        // Away itself leave concealment in place.
        if (slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.ULTIMATE) {
            // 30 ticks is the 1.5 s quoted in the veil's text; tick() refuses to hide while now <
            // revealUntil.
            State s = rt.st(); s.revealUntil = rt.now() + 30;
            s.slipUntil = 0;
            // The veil itself ends here, not just the invisibility it grants.
            if (s.veilCenter != null) { s.veilCenter = null; s.veilUntil = 0;
                rt.sound(net.minecraft.class_3417.field_14941, 0.8f, 0.7f); }
            // Invisibility is dropped immediately instead of waiting for the next tick().
            if (s.hidden) { rt.p.method_6016(net.minecraft.class_1294.field_5905); s.hidden = false; }
        }
    }

    /** Model variant while concealed. */
    @Override public int variant(StandRuntime rt) {
        return (rt.<State>st()).hidden ? 8 : 0; // bit3 = concealed
    }

    /** Flag 1 while a decoy Swap is available. */
    @Override public int hudFlags(StandRuntime rt) { return canSwap(rt) ? 1 : 0; }

    /**
     * All three conditions must hold: the swap is unused, the 140-tick window from Phantom Double
     * is still open, and some decoy is still alive. Slip Away's still decoy also sits in the list,
     * so it can be the swap target.
     */
    static boolean canSwap(StandRuntime rt) {
        State s = rt.st();
        return !s.swapped && rt.now() < s.swapUntil && s.decoys.stream().anyMatch(d -> !d.method_31481());
    }

    /**
     * True only while the veil timer runs and the user is within VEIL_RADIUS horizontally
     * (squared, 20.25) and less than 3 blocks above or below the centre.
     */
    static boolean inVeil(StandRuntime rt) {
        State s = rt.st();
        if (s.veilCenter == null || rt.now() >= s.veilUntil) return false;
        class_243 d = rt.p.method_19538().method_1020(s.veilCenter);
        return d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 <= VEIL_RADIUS * VEIL_RADIUS
                && Math.abs(d.field_1351) < 3;
    }

    /**
     * A blow is intercepted only while False Image is the current action, its 8-tick window is
     * open, and the hit carries neither flag 32 nor flag 64. Otherwise the hit is left untouched.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        if (!(rt.action instanceof FalseImage) || rt.now() >= s.imageUntil
                || hit.has(32) || hit.has(64)) return false;
        // Zeroing imageUntil lets the image fire at most once per use. imageFiredAt lets onDamaged
        // ignore the damage arriving this same tick.
        s.imageUntil = 0; s.imageFiredAt = rt.now();
        ActionData.of(rt).flag = true; // skips the whiff recovery
        // Example: a 6-damage blow lands as 3, with no stun, push or lift.
        hit.damage *= 0.5f; hit.stun = 0; hit.push = 0; hit.lift = 0;
        falseImage(rt, hit);
        return false;      // the weakened blow still lands
    }

    // ────────────────────────────────────────────────── per-tick chores

    @Override public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();

        // A dead user loses every illusion silently, and the rest of the tick is skipped.
        if (!rt.p.method_5805()) { shatter(rt, null); return; }
        // Passive Melody gain, faster with the stand put away.
        rt.addResource(rt.summoned ? 0.075f : 0.11f);

        // The viewer list is built once and shared by the wall loop and the veil check.
        List<net.minecraft.class_3222> viewers = viewers(rt);

        // Walls: fade-in shimmer, per-player visibility, expiry.
        Iterator<Wall> it = s.walls.iterator();
        while (it.hasNext()) {
            Wall w = it.next();
            net.minecraft.class_3218 L = w.level;
            // Expiry is checked first, so a wall past until is cleared even if it never finished
            // forming.
            if (now >= w.until) { clearWall(w); it.remove(); continue; }
            if (now < w.armedAt) {                     // forming: tell-tale shimmer
                // On every other tick, four random blocks give off a small puff, warning others
                // before the wall becomes visible.
                if (now % 2 == 0 && !w.blocks.isEmpty())
                    for (int i = 0; i < 4; i++) {
                        net.minecraft.class_2338 bp = w.blocks.get(L.field_9229.method_43048(w.blocks.size()));
                        L.method_14199(SHIMMER, bp.method_10263() + 0.5, bp.method_10264() + 0.5,
                                bp.method_10260() + 0.5, 2, 0.35, 0.35, 0.35, 0);
                    }
                continue;
            }
            // Positions the real world has since filled are forgotten, so show() and hide() stop
            // sending anything for them.
            w.blocks.removeIf(bp -> !L.method_8320(bp).method_26215());
            for (net.minecraft.class_3222 v : viewers) {
                if (v.method_37908() != L) continue;
                UUID id = v.method_5667();
                // A player who walked through the wall stays free of it for the rest of its life.
                if (w.dispelled.contains(id)) continue;
                if (overlaps(v, w)) {                  // walking into it dispels it for them
                    // hide() reverts this player's fake blocks. Removing the id from shown keeps
                    // clearWall from sending to them again.
                    hide(L, v, w); w.dispelled.add(id); w.shown.remove(id); continue;
                }
                // Players already shown the wall are resent only every 20 ticks after arming
                // (armedAt + 20, + 40 …). New viewers are shown at once.
                if (w.shown.contains(id) && (now - w.armedAt) % 20 != 0) continue; // periodic refresh
                show(L, v, w);
                w.shown.add(id);
            }
            if (now % 12 == 0 && !w.blocks.isEmpty()) {    // occasional sparkle
                net.minecraft.class_2338 bp = w.blocks.get(L.field_9229.method_43048(w.blocks.size()));
                L.method_14199(SHIMMER, bp.method_10263() + 0.5, bp.method_10264() + 0.5,
                        bp.method_10260() + 0.5, 1, 0.4, 0.4, 0.4, 0);
            }
        }

        // Decoy meter pickup + life tracking (a bursting decoy credits us).
        Iterator<SandFigureEntity> dit = s.decoys.iterator();
        while (dit.hasNext()) {
            SandFigureEntity f = dit.next();
            // A decoy gone from the world is judged by the last life recorded for it.
            if (f.method_31481()) {
                Integer last = s.decoyLife.remove(f);
                // Example: a decoy removed with 50 ticks of life left gives 15 Melody. One
                // recorded at 2 or less gives nothing.
                if (last != null && last > 2) {            // struck, not expired
                    rt.addResource(15);
                    s.revealUntil = Math.max(s.revealUntil, now + 20); // drawing fire exposes us
                }
                dit.remove(); continue;
            }
            // Recording every tick keeps the stored value current for that removal check.
            s.decoyLife.put(f, f.life);
        }

        // Labyrinth final chord.
        Labyrinth lab = s.labyrinth;
        if (lab != null) {
            // The warning chord sounds once at each centre, exactly 10 ticks before the note.
            if (now == lab.finalAt - 10)
                for (net.minecraft.class_243 c : lab.centers) {
                    rt.soundAt(c, net.minecraft.class_3417.field_18310.comp_349(), 2f, 0.5f);
                    rt.soundAt(c, net.minecraft.class_3417.field_14793.comp_349(), 2f, 0.5f);
                }
            // On the even ticks from finalAt - 10 to finalAt - 1, about five times in all, a ring
            // marks each damage radius.
            if (now >= lab.finalAt - 10 && now < lab.finalAt && now % 2 == 0)
                for (net.minecraft.class_243 c : lab.centers)
                    Cream.ring(level, net.minecraft.class_2398.field_11224,
                            c.method_1031(0, 0.3, 0), MAZE_RADIUS, 20);
            // Using >= lets the note still fire if the exact tick is missed.
            if (now >= lab.finalAt) {
                for (net.minecraft.class_243 c : lab.centers) {
                    for (net.minecraft.class_1309 e : Hitbox
                            .sphere(level, rt.p, c.method_1031(0, 1, 0), MAZE_RADIUS)) {
                        if (e instanceof SandFigureEntity) continue;
                        // add returns false for an id already struck, so each creature is hit at
                        // most once across all the spheres.
                        if (!lab.struck.add(e.method_5628())) continue;
                        // Each strike deals 5 damage with 16 stun, flags 80 and ultimate credit.
                        // Its origin is the maze centre rather than the user.
                        Hit h = Hit.of(rt.p, e, 5).stun(16).push(0.5, 0.3)
                                .flags(80).slot(Slot.ULTIMATE);
                        h.origin = c;
                        Combat.hit(h);
                        level.method_14199(net.minecraft.class_2398.field_11224,
                                e.method_23317(), e.method_23318() + 2.2, e.method_23321(), 8, 0.6, 0.3, 0.6, 1);
                    }
                    rt.soundAt(c, net.minecraft.class_3417.field_18310.comp_349(), 2.5f, 1f);
                }
                // The labyrinth fires once and is cleared. Its maze walls expire on this same tick
                // in the wall loop above, since both use now + DURATION.
                s.labyrinth = null;
            }
        }

        // Mirage Veil: outline reveal to anyone stepping inside.
        boolean veil = s.veilCenter != null && now < s.veilUntil;
        // An expired veil is dropped here, so a stale centre does not linger.
        if (s.veilCenter != null && !veil) s.veilCenter = null;
        // Every 10 ticks the edge ring is drawn, and each viewer inside the same cylinder gets
        // Net.reveal of the user for 14 ticks. That outlasts the 10-tick gap, so the reveal stays
        // continuous.
        if (veil && now % 10 == 0) {
            Cream.ring(level, SHIMMER, s.veilCenter.method_1031(0, 0.15, 0), VEIL_RADIUS, 18);
            for (net.minecraft.class_3222 v : viewers) {
                class_243 d = v.method_19538().method_1020(s.veilCenter);
                if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 <= VEIL_RADIUS * VEIL_RADIUS
                        && Math.abs(d.field_1351) < 3)
                    Net.reveal(v, List.of(rt.p), 14);
            }
        }

        // Concealment upkeep (refreshed invisibility) - and the slow
        // trickle that says being hidden near someone is worth Melody.
        boolean hide = (inVeil(rt) || now < s.slipUntil) && now >= s.revealUntil;
        // Concealment holds only while the user is in the veil or within Slip Away's 20 ticks, and
        // never during a reveal.
        if (hide) {
            // The 30-tick effect is applied on the first hidden tick and then every 10 ticks, so
            // it cannot run out while hiding holds.
            if (!s.hidden || now % 10 == 0)
                rt.p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5905,
                        30, 0, false, false, false));
            s.hidden = true;
            // The first non-decoy creature within 12 blocks adds 0.1 Melody and ends the search,
            // so the bonus does not grow with the crowd.
            for (net.minecraft.class_1309 e : Hitbox
                    .sphere(level, rt.p, rt.p.method_19538(), 12))
                if (!(e instanceof SandFigureEntity)) { rt.addResource(0.1f); break; }
        } else if (s.hidden) {
            // Leaving concealment removes the effect at once instead of letting its 30 ticks run
            // down.
            rt.p.method_6016(net.minecraft.class_1294.field_5905);
            s.hidden = false;
        }
    }

    /** Leaves a bursting image where the user stood and slips the user aside. */
    static void falseImage(StandRuntime rt, Hit hit) {
        // The direction is taken from the attacker's position, or from the hit's origin when the
        // hit has no attacker.
        net.minecraft.class_243 from = hit.attacker != null ? hit.attacker.method_19538() : hit.origin;
        net.minecraft.class_243 old = rt.p.method_19538();
        // Slip to a spot that has room and line of sight from where the user stood.
        net.minecraft.class_243 to = old.method_1020(from);
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        // When the attacker is almost straight above or below (horizontal length squared under
        // 1e-4), the flat look reversed is used instead, so the user slips backwards.
        flat = flat.method_1027() < 1e-4 ? rt.flatLook().method_1021(-1) : flat.method_1029();
        // A horizontal perpendicular: (x, z) becomes (-z, x).
        class_243 side = new class_243(-flat.field_1350, 0, flat.field_1352);
        net.minecraft.class_243 dest = null;
        // Candidates in order: 4 blocks to one side, 4 to the other, 4 straight away from the
        // attacker, then 2.5 to each side. The first spot where the user's box fits and there is
        // line of sight one block up wins.
        for (class_243 off : new class_243[] {
                side.method_1021(4), side.method_1021(-4), flat.method_1021(4),
                side.method_1021(2.5), side.method_1021(-2.5) }) {
            net.minecraft.class_243 at = old.method_1019(off);
            if (rt.level().method_8587(rt.p, rt.p.method_5829().method_989(off.field_1352, 0, off.field_1350))
                    && Hitbox.los(rt.level(),
                        old.method_1031(0, 1, 0), at.method_1031(0, 1, 0), rt.p)) {
                dest = at; break;
            }
        }
        // The image spawns at the user's position before the teleport. Life 10 and zero run
        // velocity keep it still, and one tick later it is dissolved with the burst variant.
        SandFigureEntity image = Shots.figure(rt, 0);
        image.life = 10; image.runVelocity = net.minecraft.class_243.field_1353;
        rt.level().method_8649(image);
        rt.schedule(1, () -> { if (!image.method_31481()) image.dissolve(true); });
        // If no candidate passes, the user stays in place, but the image still spawns and the 8
        // Melody is still granted.
        if (dest != null) rt.p.field_13987.method_14363(dest.field_1352, dest.field_1351, dest.field_1350,
                rt.p.method_36454(), rt.p.method_36455());
        rt.sound(net.minecraft.class_3417.field_14941, 1.2f, 1f);
        rt.addResource(8);
    }

    // ================================================== moves ==================================================

    /** Jab - Sour Notes: three sonic notes with 3.6 reach. */
    static final class SourNotes extends ChainJab {
        static final double REACH = 3.6;
        SourNotes() {
            // The finisher keeps the same reach but trades up: 1.7 damage, 8 stun and 0.9 push,
            // against 1.4, 5 and 0.3 for the first two notes.
            super("Sour Notes", 3, 5,
                    Strike.of(1.4f).reach(REACH).radius(0.45).stun(5).push(0.3).sound(net.minecraft.class_3417.field_14989.comp_349(), 1.4f),
                    Strike.of(1.4f).reach(REACH).radius(0.45).stun(5).push(0.3).sound(net.minecraft.class_3417.field_14989.comp_349(), 1.6f),
                    Strike.of(1.7f).reach(REACH).radius(0.45).stun(8).push(0.9).sound(net.minecraft.class_3417.field_14989.comp_349(), 1.1f));
            info("3 sonic notes, 1.4 / 1.4 / 1.7 dmg, 3.6 reach (they pass through your own illusions)");
            anims(new int[] {7, 7}, 11);
        }
        /**
         * Runs the chain's own start, then adds one note particle 2.6 blocks along the look from
         * the eyes. It returns true whatever super returned.
         */
        @Override public boolean start(StandRuntime rt) {
            super.start(rt);
            net.minecraft.class_243 p = rt.p.method_33571().method_1019(rt.look().method_1021(2.6));
            rt.level().method_14199(net.minecraft.class_2398.field_11224, p.field_1352, p.field_1351, p.field_1350,
                    1, 0.1, 0.1, 0.1, rt.level().field_9229.method_43058());
            return true;
        }
    }

    /** Heavy - Honk: a 6-tick horn bark; 5 blocks x 80 deg, 3 dmg, 12 stun,
     *  pushes 2 blocks. Whiff: 12 ticks of recovery. */
    static final class Honk extends Move {
        Honk() { super("Honk", 90); stamina = 10; info = "6-tick windup, 5-block 80-degree blast: 3 dmg, 12 stun, pushes 2 blocks. Whiff = 12 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) { rt.anim(16); rt.windup(6); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Everything happens once on tick 6, when the windup ends.
            if (t == 6) {
                rt.anim(7);
                // Strike.hit returns the creatures struck, and that list decides the whiff penalty
                // below.
                List<net.minecraft.class_1309> hit = Strike.of(3).reach(5).arc(40).stun(12).push(2.0, 0.2)
                        .sound(net.minecraft.class_3417.field_18310.comp_349(), 0.6f).hit(rt);
                rt.sound(net.minecraft.class_3417.field_18310.comp_349(), 1.6f, 0.5f);
                class_243 f = rt.flatLook();
                for (int i = 2; i <= 5; i++) {   // note particles along the blast
                    class_243 p = rt.p.method_19538().method_1019(f.method_1021(i)).method_1031(0, 1, 0);
                    rt.level().method_14199(net.minecraft.class_2398.field_11224, p.field_1352, p.field_1351, p.field_1350,
                            2, 0.6, 0.4, 0.6, 0.5);
                }
                // An empty result adds 12 ticks of recovery.
                if (hit.isEmpty()) rt.recover(12);
            }
            // The move keeps running until tick 12, six ticks after the blast.
            return t < 12;
        }
    }

    // ────────────────────────────────────────────────── signature: Illusory Wall

    static final class IllusoryWall extends Move {
        IllusoryWall() { super("Illusory Wall", 50); stamina = 6; resourceCost = 20;
            info = "20 Melody: a 5-wide, 3-high illusory wall up to 7 blocks ahead, copying the floor's material. Fades in over 10 ticks, lasts 8 s, 3 at a time. Only enemy players see it: it blocks their sight and their feet, but every blow and shot passes through. Never raised on top of anyone"; }
        @Override public boolean canStart(StandRuntime rt) {
            // Below 20 Melody the start is refused with a message rather than silently.
            if (rt.resource < 20) { rt.deny("Needs 20 Melody"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            net.minecraft.class_3218 level = rt.level();
            rt.spendResource(20);
            net.minecraft.class_243 eye = rt.p.method_33571();
            class_243 f = rt.flatLook();
            // The ray runs from the eyes along the full look, for up to 7 blocks.
            net.minecraft.class_3965 r = Hitbox.blockRay(level, eye, rt.look(), 7, rt.p);
            // On a miss, the centre is 6 blocks ahead along the flat look. On a hit, it is 0.6
            // back from the impact, so the wall stands in front of the surface that was struck.
            net.minecraft.class_243 c = r.method_17783() == net.minecraft.class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(f.method_1021(6))
                    : r.method_17784().method_1020(rt.look().method_1021(0.6));
            // A centre closer than 2.5 blocks is pushed out to 2.5 ahead, so aiming at one's feet
            // still gives a wall in front.
            if (c.method_1022(rt.p.method_19538()) < 2.5) c = rt.p.method_19538().method_1019(f.method_1021(2.5));
            // A horizontal perpendicular to the look. Five columns are laid along it at offsets
            // from -2 to +2.
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            // LinkedHashSet merges positions shared by neighbouring columns while keeping their
            // order.
            Set<net.minecraft.class_2338> blocks = new LinkedHashSet<>();
            for (int w = -2; w <= 2; w++) {
                class_243 col = c.method_1019(side.method_1021(w));
                // Each column starts at the higher of the centre's y and the user's feet, so
                // aiming down at the floor does not bury the wall.
                column(level, col.field_1352, Math.max(c.field_1351, rt.p.method_23318()),
                        col.field_1350, 3, blocks);
            }
            // The material is sampled once, under the centre, and used for the whole wall.
            net.minecraft.class_2680 look = material(level, floorUnder(level, c));
            // While three ordinary walls are up, the first ordinary wall in the list, the oldest,
            // is cleared and removed. Maze walls are stepped over.
            while (illusoryWalls(s) >= MAX_WALLS)
                for (int i = 0; i < s.walls.size(); i++)
                    if (!s.walls.get(i).maze) { clearWall(s.walls.remove(i)); break; }
            // armedAt falls 10 ticks ahead (the fade-in) and until falls 170 ticks ahead.
            s.walls.add(new Wall(level, new ArrayList<>(blocks), look, rt.now() + 10, rt.now() + 10 + WALL_LIFE, false));
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14545, 1f, 1.3f);
            rt.sound(net.minecraft.class_3417.field_14989.comp_349(), 1f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
    }

    // ────────────────────────────────────────────────── special 1: Phantom Double

    static final class PhantomKenny extends Move {
        PhantomKenny() { super("Phantom Double", 200); stamina = 8; resourceCost = 30;
            info = "30 Melody: two decoy copies of you appear 2.5 blocks to each side and stroll forward for 7 s. A struck decoy bursts (1 dmg, 15 stun, blind 1 s) and gives +15 Melody. R again: Swap places with the decoy nearest your aim (once)"; }
        /**
         * The second press does the swap, and only while canSwap holds and the user is not busy.
         */
        @Override public boolean followUp(StandRuntime rt) {
            if (!canSwap(rt) || rt.busy()) return false;
            State s = rt.st();
            // The start value is below -1, the lowest dot product two unit vectors can have, so
            // any live decoy qualifies.
            SandFigureEntity best = null; double bestDot = -2;
            net.minecraft.class_243 eye = rt.p.method_33571();
            for (SandFigureEntity f : s.decoys) {
                if (f.method_31481()) continue;
                // The cosine between the look and the direction to the decoy's chest. A decoy dead
                // ahead scores 1.0 and one straight behind scores -1.0, so the highest score is
                // nearest the crosshair.
                double dot = f.method_19538().method_1031(0, 1, 0).method_1020(eye).method_1029()
                        .method_1026(rt.look());
                if (dot > bestDot) { bestDot = dot; best = f; }
            }
            if (best == null) return false;
            // Marked before teleporting, so a Phantom Double cast allows only one swap.
            s.swapped = true;
            net.minecraft.class_243 me = rt.p.method_19538();
            net.minecraft.class_243 them = best.method_19538();
            // The decoy takes the user's spot and the user is teleported to the decoy's old spot,
            // keeping the user's own facing.
            best.method_5808(me.field_1352, me.field_1351, me.field_1350, best.method_36454(), 0);
            rt.p.field_13987.method_14363(them.field_1352, them.field_1351, them.field_1350,
                    rt.p.method_36454(), rt.p.method_36455());
            rt.level().method_14199(SHIMMER, me.field_1352, me.field_1351 + 1, me.field_1350, 14, 0.3, 0.6, 0.3, 0.01);
            rt.level().method_14199(SHIMMER, them.field_1352, them.field_1351 + 0.2, them.field_1350, 14, 0.5, 0.1, 0.5, 0.01);
            rt.soundAt(me, net.minecraft.class_3417.field_14941, 1f, 1.2f);
            return true;
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 30) { rt.deny("Needs 30 Melody"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            rt.spendResource(30);
            // Recasting quietly removes all earlier decoys, including Slip Away's.
            for (SandFigureEntity f : s.decoys) if (!f.method_31481()) f.dissolve(false);
            s.decoys.clear(); s.decoyLife.clear();
            class_243 f = rt.flatLook();
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            // sgn takes the values -1 and then +1, one decoy to each side.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                class_243 off = side.method_1021(2.5 * sgn);
                // If the user's box would not fit 2.5 blocks to that side, the decoy is placed at
                // 40% of the offset (1 block) instead, without a second check.
                boolean free = rt.level().method_8587(rt.p, rt.p.method_5829().method_989(off.field_1352, 0, off.field_1350));
                class_243 at = rt.p.method_19538().method_1019(free ? off : off.method_1021(0.4));
                // Each decoy walks forward at 0.06 and lives 140 ticks, the 7 s in the
                // description.
                spawnDecoy(rt, at, f.method_1021(0.06), 140);
            }
            // The swap window matches the decoys' life, and swapped is reset for the new pair.
            s.swapUntil = rt.now() + 140; s.swapped = false;
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14738, 1f, 1f);
            return false;
        }
        /**
         * The button reads Swap while bit 1 of hudFlags is set, which hudFlags sets exactly when
         * canSwap holds.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Swap" : name; }
    }

    /**
     * Creates a figure facing the user's yaw with zero pitch, gives it a run velocity and a life,
     * spawns it, then registers it in both decoys and decoyLife. Storing the starting life here
     * means a decoy removed before the next tick still counts as struck when that life is above 2.
     */
    static SandFigureEntity spawnDecoy(StandRuntime rt, class_243 at, class_243 velocity, int life) {
        State s = rt.st();
        SandFigureEntity d = Shots.figure(rt, 0);
        d.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        d.method_5847(rt.p.method_36454());
        d.runVelocity = velocity;
        d.life = life;
        rt.level().method_8649(d);
        s.decoys.add(d);
        s.decoyLife.put(d, life);
        rt.level().method_14199(SHIMMER, at.field_1352, at.field_1351 + 1, at.field_1350, 10, 0.3, 0.6, 0.3, 0.01);
        return d;
    }

    // ────────────────────────────────────────────────── special 2: Mirage Veil

    static final class MirageVeil extends Move {
        MirageVeil() { super("Mirage Veil", 260); selfOnly = true; stamina = 6; resourceCost = 25;
            info = "25 Melody: a 4.5-block mirage around you for 7 s (its edge shimmers). Inside it you are invisible to anyone outside; enemies who step in see your outline. Attacking ends the Veil and reveals you for 1.5 s. Raise it to break a ranged foe's aim or to set up a hit they can't see coming"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) { rt.deny("Needs 25 Melody"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            rt.spendResource(25);
            // The centre is fixed at the cast position.
            s.veilCenter = rt.p.method_19538();
            // 140 ticks is the 7 s in the description.
            s.veilUntil = rt.now() + 140;
            // Records the cast tick for this slot in rt.slotEffectAt.
            rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
            Cream.ring(rt.level(), SHIMMER, s.veilCenter.method_1031(0, 0.15, 0), VEIL_RADIUS, 30);
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14545, 1f, 0.9f);
            rt.sound(net.minecraft.class_3417.field_14725.comp_349(), 0.8f, 0.7f);
            return false;
        }
    }

    // ────────────────────────────────────────────────── defensive: False Image

    static final class FalseImage extends Move {
        FalseImage() { super("False Image", 110); resourceCost = 15;
            info = "15 Melody: for 8 ticks a hit (not binds or ultimates) is split with a false image - you take 50%, no stun or knockback, it doesn't shatter your illusions; the image bursts (1 dmg, 15 stun, blind 1 s within 3 blocks) and you reappear 4 blocks aside. Whiff = 14 ticks recovery"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Needs 15 Melody"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Resets the action data so the flag left by a previous image starts false.
            ActionData.reset(rt);
            rt.spendResource(15);
            // onIncoming checks this 8-tick window.
            rt.<State>st().imageUntil = rt.now() + 8;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14738, 0.8f, 1.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // If no blow was split by tick 9, 14 ticks of recovery are added.
            if (t == 9 && !d.flag) rt.recover(14);
            // Without a split blow the move runs through tick 8. With one, the flag set by
            // onIncoming carries it to tick 11.
            return t <= 8 || (d.flag && t < 12);
        }
        /**
         * Closing the window on every end, including interruption, stops onIncoming from splitting
         * a blow after the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.<State>st().imageUntil = 0; }
    }

    // ────────────────────────────────────────────────── mobility: Slip Away

    static final class SlipAway extends Move {
        SlipAway() { super("Slip Away", 90); stamina = 12;
            info = "Hop 5 blocks back and turn invisible for 1 s (attacking ends it), leaving a still decoy where you stood (2 s)"; }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            class_243 at = rt.p.method_19538();
            // A still 40-tick decoy is left behind only while fewer than four decoys are tracked.
            if (s.decoys.size() < 4) spawnDecoy(rt, at, net.minecraft.class_243.field_1353, 40);
            // The push goes 0.95 opposite the flat look, with 0.38 upward.
            class_243 back = rt.flatLook().method_1021(-0.95);
            rt.velocity(new class_243(back.field_1352, 0.38, back.field_1350));
            // tick() reads this 20-tick window to keep the user concealed.
            s.slipUntil = rt.now() + 20;
            rt.sound(net.minecraft.class_3417.field_14941, 0.8f, 1.4f);
            return false;
        }
    }

    // ────────────────────────────────────────────────── ultimate: Labyrinth

    static final class Labyrinthine extends Move {
        static final int WAIL = 16, DURATION = 180;   // 9s of maze
        Labyrinthine() { super("Labyrinth", 800); resourceCost = 50;
            info = "50 Melody: a 16-tick wail, then every enemy within 14 blocks is ringed by an illusory maze (radius 6, two exits) for 9 s. The Final Note (10-tick warning chord) deals 5 unblockable dmg to anyone still within 6 blocks of a maze's centre. A hit on you shatters it"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) { rt.deny("Needs 50 Melody"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(50);
            rt.anim(7);
            rt.windup(WAIL);
            rt.sound(net.minecraft.class_3417.field_18310.comp_349(), 2f, 0.6f);
            rt.sound(net.minecraft.class_3417.field_15019, 1.5f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // During the wail, an expanding shimmer ring appears every 2 ticks with radius 2 +
            // 0.75t (t = 0 gives 2, t = 14 gives 12.5). Every 5th tick a note sounds, its pitch
            // rising 0.05 per tick.
            if (t < WAIL) {
                if (t % 2 == 0) Cream.ring(rt.level(), SHIMMER, rt.p.method_19538().method_1031(0, 0.2, 0),
                        2.0 + t * 0.75, 24);
                if (t % 5 == 0) rt.sound(net.minecraft.class_3417.field_14989.comp_349(), 1.5f, 0.5f + t * 0.05f);
                return true;
            }
            // The maze is built once, on tick 16. The move then runs 4 more ticks.
            if (t == WAIL) build(rt);
            return t < WAIL + 4;
        }
        private void build(StandRuntime rt) {
            State s = rt.st();
            net.minecraft.class_3218 level = rt.level();
            int now = rt.now();
            // finalAt uses the same now + DURATION as the maze walls' until.
            Labyrinth lab = new Labyrinth(now + DURATION);
            // Every living non-decoy within 14 blocks adds a Final Note centre at its current
            // position, fixed from then on even if it moves.
            for (net.minecraft.class_1309 e : Hitbox
                    .sphere(level, rt.p, rt.p.method_19538(), 14)) {
                if (e instanceof SandFigureEntity) continue;
                net.minecraft.class_243 c = e.method_19538();
                lab.centers.add(c);
                if (!(e instanceof net.minecraft.class_3222)) continue; // non-players only get the Final Note
                // outer ring with two exits
                double gap1 = level.field_9229.method_43058() * Math.PI * 2;
                // The second exit sits 0.7π to 1.3π past the first, so the two exits are always at
                // least 126 degrees apart.
                double gap2 = gap1 + Math.PI * (0.7 + level.field_9229.method_43058() * 0.6);
                Set<net.minecraft.class_2338> outer = new LinkedHashSet<>();
                // A full circle at radius 6, with each exit 0.30 radians wide on either side of
                // its angle.
                arc(level, c, MAZE_RADIUS, 0, Math.PI * 2, new double[] { gap1, gap2 }, 0.30, outer);
                // three short inner arcs at random offsets
                Set<net.minecraft.class_2338> inner = new LinkedHashSet<>();
                double off = level.field_9229.method_43058() * Math.PI * 2;
                for (int i = 0; i < 3; i++) {
                    double a0 = off + i * Math.PI * 2 / 3;
                    // Each inner arc spans 75 degrees at radius 3.5, and the arcs start 120
                    // degrees apart.
                    arc(level, c, 3.5, a0, a0 + Math.toRadians(75), new double[0], 0, inner);
                }
                net.minecraft.class_2680 look = material(level, floorUnder(level, c));
                // Maze walls arm after 2 ticks and carry the maze flag.
                s.walls.add(new Wall(level, new ArrayList<>(outer), look, now + 2, now + DURATION, true));
                s.walls.add(new Wall(level, new ArrayList<>(inner), look, now + 2, now + DURATION, true));
            }
            // A labyrinth is set only if someone was caught. A cast with nobody in range still
            // spends the 50 Melody.
            if (!lab.centers.isEmpty()) s.labyrinth = lab;
            rt.sound(net.minecraft.class_3417.field_14545, 2f, 0.6f);
            rt.deny("Welcome to the labyrinth");
        }
        private static void arc(net.minecraft.class_3218 level, net.minecraft.class_243 c, double r,
                                double a0, double a1, double[] gaps, double gapHalf, Set<net.minecraft.class_2338> out) {
            // Samples n + 1 evenly spaced angles. The full ring at radius 6 gives n =
            // ceil(2π·6·1.6) = 61; a 75-degree arc at 3.5 gives n = ceil(1.309·3.5·1.6) = 8.
            int n = Math.max(6, (int) Math.ceil((a1 - a0) * r * 1.6));
            for (int i = 0; i <= n; i++) {
                double a = a0 + (a1 - a0) * i / n;
                boolean skip = false;
                for (double g : gaps) {
                    // The wrapped angular distance, between 0 and π, so a gap near 0 also matches
                    // angles near 2π.
                    double diff = Math.abs(Math.atan2(Math.sin(a - g), Math.cos(a - g)));
                    if (diff < gapHalf) skip = true;
                }
                if (skip) continue;
                // Each sample point gets a 3-high column. Samples close together fill the same
                // blocks, and the set keeps one copy.
                column(level, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.5, c.field_1350 + Math.sin(a) * r, 3, out);
            }
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // The refund is 25 of the 50 Melody, and only when the wail is cut off before tick 16.
            if (interrupted && rt.actionT < WAIL) rt.addResource(25); // refund the unraised maze
        }
    }

    // ================================================== AI ==================================================

    static boolean fooled(Ctx c) { return c.target instanceof net.minecraft.class_3222 && !c.targetIsNpc(); }

    /**
     * Options gate each slot by range and conditions, several of them reading the same State as
     * the moves. For example, Phantom Double and False Image are not picked while a swap is
     * available.
     */
    @Override public Playbook playbook() { return new Playbook(
        "Poke with long-reach Sour Notes and Honk them off; wall a human's approach with illusions, send out Phantom Doubles and Swap onto one when a hit comes (they strike the decoy), False Image real blows, sit in the Mirage Veil to build Melody and ambush whoever steps in, then Labyrinth them and stay clear until the Final Note")
        .range(3.3000000000000003).keepAway(3.0).mobility(0.7f)
        .opt(Opt.tap(Slot.JAB).range(0, 3.5).weight(2))
        .opt(Opt.tap(Slot.HEAVY).range(0, 4.8).weight(3).when(c -> c.dist < 3 || c.targetStunned() || c.targetBusy()))
        .opt(Opt.tap(Slot.HEAVY).range(0, 4.8).weight(4).after(Slot.JAB, 12).when(c -> c.landedSinceLast()))
        .opt(Opt.tap(Slot.SPECIAL_1).range(3, 9).weight(3).keep(15).when(c -> !canSwap(c.rt)))
        .opt(Opt.tap(Slot.SPECIAL_2).range(6, 14).noLos().setup().weight(3)
            .when(c -> { State s = c.st(); return s.labyrinth == null && c.meter() >= 25 && c.meter() < 75 && !c.ready(Slot.ULTIMATE) && c.sinceWeWereHit() > 40; })) // build Melody
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !canSwap(c.rt) && (c.incomingMelee() || c.incomingProjectile())))
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.MOBILITY).range(0, 2.5).weight(2).when(c -> c.sinceWeWereHit() < 20))
        .opt(Opt.tap(Slot.ULTIMATE).range(4, 13).noLos().weight(10).when(c -> c.sinceWeWereHit() > 20 && c.ready(Slot.MOBILITY)))
        .custom(c -> {
            State s = c.st();
            // swap out under fire
            if (canSwap(c.rt) && (c.incomingMelee() || c.incomingProjectile() || (c.hp() < 0.35f && c.dist < 4)) && !c.busy()) {
                // Swapping out is checked first in the custom hook whenever a blow is coming or
                // health is low at close range.
                c.followUp(Slot.SPECIAL_1); return true;
            }
            // wall off human players who are closing in or fleeing
            if (fooled(c) && illusoryWalls(s) < MAX_WALLS && c.ready(Slot.SIGNATURE)
                    && c.meter() >= 35 && c.dist > 5 && c.dist < 11 && (c.closing() || c.targetFleeing())) {
                // closing: across their approach line; fleeing: where they are headed
                class_243 at = c.closing() ? onPath(c, 2.5, 6.8) : c.predict(20).method_1031(0, -0.1, 0);
                // A target point is used only if it lies within 7 blocks of the eyes, the same
                // reach as the wall's ray.
                if (at != null && at.method_1022(c.me.method_33571()) <= 7) { c.tapAt(Slot.SIGNATURE, at); return true; }
            }
            // in a Labyrinth: stay clear until the Final Note
            if (s.labyrinth != null) { c.wantRange(8, 13, 10); return c.dist > 4.5; }
            // hidden in the Veil: hold distance, leave room for the ultimate
            if (inVeil(c.rt) && s.hidden) {
                // A narrow band around the current distance keeps the user roughly in place inside
                // the veil.
                c.wantRange(c.dist - 0.6, c.dist + 0.6, 12);
                if (c.ready(Slot.ULTIMATE) && c.dist <= 13 && c.dist >= 4) return false;
                return c.dist > 4.5;
            }
            return false;
        }); }

    /** A point {@code fromTarget} blocks from the target towards me, if it is
     *  within {@code reach} of my eyes; otherwise null. */
    static class_243 onPath(Ctx c, double fromTarget, double reach) {
        if (c.target == null) return null;
        class_243 t = c.target.method_19538();
        class_243 d = c.me.method_19538().method_1020(t).method_18805(1, 0, 1);
        // The horizontal vector from target to me. With fromTarget 2.5, a target 2.9 blocks away
        // is too close and gives null.
        if (d.method_1033() < fromTarget + 0.5) return null;
        net.minecraft.class_243 p = t.method_1019(d.method_1029().method_1021(fromTarget)).method_1031(0, -0.1, 0);
        // The point is returned only if it lies within reach of my eyes; otherwise null.
        return p.method_1022(c.me.method_33571()) <= reach ? p : null;
    }
}
