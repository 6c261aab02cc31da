package com.beltania.battle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3230;

/// One fighting box in the overworld. It loads the chunks around its centre,
/// levels a flat floor with air above it, and restores that box block by
/// block after every fight. Distance is what isolates it from other arenas.
public final class Arena {
    /**
     * RADIUS and HEIGHT bound the restored box; SWEEP reaches 32 blocks past it to catch entities
     * knocked out of the floor area.
     */
    public static final int RADIUS = 40;
    public static final int HEIGHT = 40;
    public static final int SWEEP = 72;

    /**
     * The ticket level radius, in chunks, around the centre chunk.
     */
    private static final int TICKET_RADIUS = 6;
    /// chunk ticket that keeps the arena loaded, keyed by arena id
    private static final class_3230<Integer> TICKET =
            class_3230.method_14291("beltania_battle", Integer::compare);
    /// block update flags used when restoring blocks
    private static final int FLAGS = 50;
    /// rows of the box restored per tick, spread over ticks to avoid hitches
    private static final int ROWS_PER_TICK = 12;
    /// chunks generated per tick while the arena prepares
    private static final int CHUNKS_PER_TICK = 16;
    /// how long the chunks get to reach entity-ticking before the build goes
    /// ahead anyway
    private static final int MAX_TICKING_WAIT = 200;

    /**
     * Order of life: NEW, GENERATING, LOADING, BUILDING, READY, then FIGHTING and CLEANING back to
     * READY.
     */
    public enum State { NEW, GENERATING, LOADING, BUILDING, READY, FIGHTING, CLEANING }

    public final int id;
    public final class_3218 level;
    public final class_2338 centre;
    public State state = State.NEW;
    /// y of the floor surface; air above, stone at and below
    public int floorY;
    public Fight fight;
    private int restoreX;
    /// ticks to wait before the first sweep of a clean-up
    private int cleanWait;
    /// this arena's own phase clock (ticks since build started / cleanup
    /// started)
    public int prepTicks;
    private int genIndex;
    private int waited;
    private final List<class_1923> chunks = new ArrayList<>();
    public int blocksRestored;
    private boolean ticketed;

    public Arena(int id, class_3218 level, class_2338 centre) {
        this.id = id;
        this.level = level;
        this.centre = centre;
    }

    /**
     * Only READY counts as idle; a fighting or rebuilding arena is never handed a new fight.
     */
    public boolean idle() {
        return state == State.READY;
    }

    /// A combat spawn point: dx/dz in blocks from the centre.
    public class_243 spot(double dx, double dz) {
        // The 0.5 puts the spot at a block centre, and floorY + 1 stands it on the floor surface.
        return new class_243(centre.method_10263() + 0.5 + dx, floorY + 1, centre.method_10260() + 0.5 + dz);
    }

    public class_238 sweepBox() {
        // The box reaches 16 below the floor and 64 above the build height to catch falling or
        // launched entities.
        return new class_238(centre.method_10263() - SWEEP, floorY - 16, centre.method_10260() - SWEEP,
                centre.method_10263() + SWEEP + 1, floorY + HEIGHT + 64, centre.method_10260() + SWEEP + 1);
    }

    /// Advances the build or clean-up by one step.
    public void tick() {
        // The phase clock runs only while building or cleaning, never during READY or FIGHTING.
        if (state != State.READY && state != State.FIGHTING) prepTicks++;
        switch (state) {
            case NEW -> {
                // The ticket is keyed by id so release can remove exactly this arena's ticket.
                level.method_14178().method_17297(TICKET,
                        new class_1923(centre), TICKET_RADIUS, id);
                ticketed = true;
                class_1923 c = new class_1923(centre);
                // RADIUS / 16 + 2 is 4 at RADIUS 40, giving a 9 by 9 grid of 81 chunks around the
                // centre chunk.
                int r = RADIUS / 16 + 2;
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++)
                        chunks.add(new class_1923(c.field_9181 + dx, c.field_9180 + dz));
                genIndex = 0;
                prepTicks = 0;
                state = State.GENERATING;
                Tournament.log("arena " + id + " at " + centre.method_23854()
                        + ": loading " + chunks.size() + " chunks");
            }
            case GENERATING -> {
                int end = Math.min(chunks.size(), genIndex + CHUNKS_PER_TICK);
                while (genIndex < end) {
                    class_1923 cp = chunks.get(genIndex);
                    // Chunks are generated to FULL, 16 per tick, so 81 chunks take 6 ticks.
                    level.method_8402(cp.field_9181, cp.field_9180, class_2806.field_12803, true);
                    genIndex++;
                }
                if (genIndex >= chunks.size()) {
                    waited = 0;
                    state = State.LOADING;
                }
            }
            case LOADING -> {
                // wait for the arena to be entity-ticking, up to MAX_TICKING_WAIT ticks
                boolean ticking = loaded();
                // Up to 200 ticks are waited; after that the build proceeds whether or not the
                // chunks are entity-ticking.
                if (!ticking && ++waited < MAX_TICKING_WAIT) return;
                if (!ticking) Tournament.log("arena " + id
                        + ": chunks still not entity-ticking after " + waited + " ticks, going ahead");
                // The floor is read only after generation so the heightmap exists.
                floorY = findFloor();
                restoreX = -RADIUS;
                state = State.BUILDING;
            }
            case BUILDING -> {
                if (restore()) {
                    int swept = sweep();
                    state = State.READY;
                    Tournament.log("arena " + id + " ready after " + prepTicks
                            + " ticks: floor y=" + floorY + ", " + blocksRestored + " blocks set, "
                            + swept + " entities swept");
                }
            }
            case CLEANING -> {
                // Cleaning waits 3 ticks and sweeps once first, so entities dying as the fight
                // ends are removed before rebuilding.
                if (cleanWait > 0) {
                    if (--cleanWait == 0) sweep();
                    return;
                }
                if (restore()) {
                    int swept = sweep();
                    state = State.READY;
                    if (Tournament.verbose())
                        Tournament.log("arena " + id + " cleaned in " + prepTicks + " ticks ("
                                + blocksRestored + " blocks set so far, " + swept + " late entities swept)");
                }
            }
            default -> {}
        }
    }

    public String describe() {
        return id + ":" + state
                + (state == State.LOADING ? "(" + waited + ")"
                : state == State.GENERATING ? "(" + genIndex + "/" + chunks.size() + ")" : "");
    }

    public void startCleaning() {
        // Clearing the fight here detaches it from the arena before the rebuild starts.
        fight = null;
        prepTicks = 0;
        cleanWait = 3;
        restoreX = -RADIUS;
        state = State.CLEANING;
    }

    /// stop tending this arena and let its chunks unload.
    public void release() {
        // The ticketed flag keeps a second release from removing the ticket twice.
        if (ticketed) level.method_14178().method_17300(TICKET,
                new class_1923(centre), TICKET_RADIUS, id);
        ticketed = false;
    }

    private boolean loaded() {
        // Steps of RADIUS sample nine points: four corners, four edge midpoints and the centre.
        int r = RADIUS; // corners, edge midpoints and the centre
        for (int dx = -r; dx <= r; dx += r)
            for (int dz = -r; dz <= r; dz += r)
                if (!level.method_37118(centre.method_10069(dx, 0, dz))) return false;
        return true;
    }

    private int findFloor() {
        int min = Integer.MAX_VALUE;
        for (int dx = -RADIUS; dx <= RADIUS; dx += RADIUS)
            for (int dz = -RADIUS; dz <= RADIUS; dz += RADIUS)
                min = Math.min(min, level.method_8624(class_2902.class_2903.field_13203,
                        centre.method_10263() + dx, centre.method_10260() + dz));
        // one below the lowest surface sample, clamped so the build always
        // fits inside the world
        int y = min - 1;
        // The floor is clamped between 3 above the world bottom and HEIGHT + 2 below the top, so
        // both the two stone rows under it and the air box above stay in the world.
        return Math.max(level.method_31607() + 3, Math.min(y, level.method_31600() - HEIGHT - 2));
    }

    /// Air above the floor, stone at and below it.
    private class_2680 expected(int y) {
        return y > floorY ? class_2246.field_10124.method_9564() : class_2246.field_10340.method_9564();
    }

    private boolean restore() {
        class_2338.class_2339 p = new class_2338.class_2339();
        // At most 12 x columns per tick; the 81 columns of a RADIUS of 40 take 7 ticks.
        int end = Math.min(RADIUS, restoreX + ROWS_PER_TICK - 1);
        for (int dx = restoreX; dx <= end; dx++)
            for (int dz = -RADIUS; dz <= RADIUS; dz++)
                for (int y = floorY - 2; y <= floorY + HEIGHT; y++) {
                    p.method_10103(centre.method_10263() + dx, y, centre.method_10260() + dz);
                    class_2680 want = expected(y);
                    class_2680 have = level.method_8320(p);
                    // States are compared by identity, so unchanged blocks are skipped without a
                    // block update.
                    if (have == want) continue;
                    level.method_8652(p, want, FLAGS);
                    blocksRestored++;
                }
        restoreX = end + 1;
        // Done once the column past +RADIUS is reached.
        return restoreX > RADIUS;
    }

    /// Discards every non-player entity in the sweep box; returns how many.
    public int sweep() {
        int n = 0;
        // Players are never discarded by the sweep.
        for (class_1297 e : level.method_8390(class_1297.class, sweepBox(), e1 -> !(e1 instanceof class_1657))) {
            e.method_31472();
            n++;
        }
        return n;
    }

    public int leftovers() {
        // Unlike sweep, only living entities are counted here.
        return level.method_8390(class_1297.class, sweepBox(),
                e -> !(e instanceof class_1657) && e.method_5805()).size();
    }

}
