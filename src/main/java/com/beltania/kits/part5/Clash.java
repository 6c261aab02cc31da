/*
 * Runs a liquid-based ambush kit: a per-wielder State, made by newState and read through rt.st(),
 * records which liquid Clash occupies (null means home at the wielder's side), plus puddles,
 * bleeding foes, the flask in flight, the Snap Back window and the Frenzy timers. Moves change
 * that state through shared helpers: moveTo and strand set State.in, syncBody places the stand
 * body to match, and findLiquid and stillLiquid sense and re-check liquids. The kit's per-tick
 * method decays Frenzy, expires bleeds, runs the puddle lifecycle, re-validates Clash's liquid,
 * then steps the flask and the Feeding Frenzy. The playbook feeds NPC choices from the same
 * helpers.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3486;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Clash (Squalo): a liquid ambusher. Clash sits at your side or inside a liquid - a spilled
 * puddle, water, a cauldron, rain over open ground, or a bleeding foe - and bites whoever stands
 * near the liquid it occupies. Liquid Warp moves it from liquid to liquid; a puddle stamped dry
 * with Clash inside strands it.
 *
 * State: the liquid Clash occupies, puddles (arming, lifetime, stamp-down), bleeding foes, the
 * flask in flight, the Snap Back window and the Feeding Frenzy.
 */
public class Clash extends StandKit {

    /** Blood red (bleed drips). */
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.7F, 0.05F, 0.08F), 1.0F);
    /** Dorsal-fin grey (fins circling Clash's liquid and its telegraphs). */
    static final class_2390 FIN = new class_2390(new Vector3f(0.55F, 0.62F, 0.72F), 1.2F);

    /** A liquid Clash can sit in. */
    static final class Liquid {
        /** 1 = puddle, 2 = water block or cauldron, 3 = rain over open ground, 4 = a foe's bleed. */
        final int kind;
        final class_243 at;             // fixed spot (puddle / water / rain)
        final Puddle puddle;
        final class_1309 host;          // the bleeding foe (kind 4)
        final class_2338 block;         // the water block (kind 2) or rained-on block (kind 3)
        /**
         * Which fields are filled depends on kind: findLiquid sets at and puddle for puddles, at
         * and block for water and rain, and at plus host for blood; frenzyTick and warpSpot build
         * the same shapes directly.
         */
        Liquid(int kind, class_243 at, Puddle puddle, class_1309 host, class_2338 block) {
            this.kind = kind;
            this.at = at;
            this.puddle = puddle;
            this.host = host;
            this.block = block;
        }

        /**
         * A blood pool reads its host's current position on every call, so Clash moves with the
         * bleeding foe; every other kind stays at the point captured when it was sensed.
         */
        class_243 pos() {
            return host != null ? host.method_19538() : at;
        }
    }

    /** A spilled puddle: lifecycle (arming, lifetime, stamp-down) plus its display blocks. */
    static final class Puddle {
        final class_243 pos;
        final int armedAt;              // spreads in: unbiteable + unwarpable until then
        /**
         * Tick on which the puddle expires: the kit tick drops it once now reaches this value, and
         * stillLiquid treats it as gone from then on.
         */
        final int until;
        /**
         * Display objects returned by SceneDressing.block; every path that drops a puddle (expiry,
         * stamping, fire, eviction, onRemove) passes this list to SceneDressing.remove.
         */
        final List<class_8113> look = new ArrayList<>();
        int stamp;                      // crouch ticks accumulated on it
        Puddle(class_243 pos, int armedAt, int until) {
            this.pos = pos;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    /**
     * These codes match Liquid.kind (1 to 4); home is represented by State.in being null rather
     * than by a Liquid of kind 0.
     */
    static final int HOME = 0;
    static final int PUDDLE = 1;
    static final int WATER = 2;
    static final int RAIN = 3;
    static final int BLOOD_POOL = 4;

    static final double WARP_RANGE = 8.0;   // from Clash's liquid to the next liquid
    static final double FIRST_DIVE = 10.0;  // from you, when Clash is at your side
    static final double BITE_REACH = 3.0;   // Clash Bite reach
    /**
     * Enforced in shatter, which evicts the oldest puddle until there is room before adding a new
     * one.
     */
    static final int MAX_PUDDLES = 3;
    /**
     * Lifetime in ticks counted from the shatter; a new puddle is armed 10 ticks after it lands
     * and is removed 300 ticks after it lands.
     */
    static final int PUDDLE_LIFE = 300;
    /**
     * bleed stores now + 60 for the foe; bleeding again overwrites the entry, so the time restarts
     * rather than stacking.
     */
    static final int BLEED_TICKS = 60;

    /** Per-wielder kit state. */
    static final class State {
        Liquid in;                                  // null = home, at your side
        final List<Puddle> puddles = new ArrayList<>();
        /**
         * Maps each bleeding entity to the tick its bleed ends; expired or dead entries stay until
         * the kit tick prunes them, so readers check both time and method_5805().
         */
        final Map<class_1309, Integer> bleeding = new HashMap<>();
        class_243 flask;                            // flask in flight (null = none)
        /**
         * Added to the flask position each tick, then lowered by 0.05 on y, so the flask follows a
         * falling arc.
         */
        class_243 flaskVel;
        /**
         * Ticks the flask has flown; after 40 it is dropped without leaving a puddle.
         */
        int flaskAge;
        /**
         * Tick the Snap Back window closes; onIncoming consumes it by zeroing it, and SnapBack.end
         * zeroes it too.
         */
        int snapUntil;                              // Snap Back armed
        int lastFeed = -1000;                       // Frenzy decays after 5 s without a feed
        /**
         * Zero means no Frenzy is running: frenzyTick only runs while this is non-zero, and it
         * resets the value to 0 when time runs out.
         */
        int frenzyUntil;
        /**
         * Earliest tick for the next Frenzy bite round; rounds are spaced 12 ticks apart.
         */
        int nextFrenzyBite;
        /**
         * Bites each entity has taken during the current Frenzy; frenzyTick skips any entity that
         * has reached 4, and the map is cleared when a Frenzy starts or ends.
         */
        final Map<class_1309, Integer> frenzyBites = new HashMap<>();
    }

    public Clash() {
        super("clash", "Clash");
        rig = RigFamily.BEAST;
        modelScale = 0.9f;
        palette = new int[]{0x8C9BAE, 0x2B3A52, 0xD8343A, 0x9FF3FF};
        resourceName = "Frenzy";
        resourceColor = 0xFFE04E58;
        // The amounts quoted here match the code: feed gives +4 per bite without flag 0x40, +10 on
        // a landed Breach and +3 per Warp, and the kit tick decays the resource once 100 ticks
        // pass without a feed.
        resourceHow = "Frenzy builds when Clash bites (+4), breaches (+10) and warps (+3), and fades "
                + "to the reserve line after 5 s without a bite. Spend it on Drag Under (25) and "
                + "Feeding Frenzy (60).";
        role = "Liquid ambusher / area denial";
        canonStats = "DABAAC";
        user = "Squalo";
        part = 5;
        plan = "Spill water around them, then warp Clash from liquid to liquid and bite whoever stands "
                + "near one: stay dry or get bitten.";
        set(Slot.JAB, new ClashBite());
        set(Slot.HEAVY, new Breach());
        set(Slot.SIGNATURE, new Warp());
        set(Slot.SPECIAL_1, new Spill());
        set(Slot.SPECIAL_2, new DragUnder());
        set(Slot.DEFENSIVE, new SnapBack());
        set(Slot.MOBILITY, new RideTheCurrent());
        set(Slot.ULTIMATE, new FeedingFrenzy());
    }

    @Override
    public Object newState() {
        // Each wielder gets a fresh State; every helper casts rt.st() to it, so this type must
        // stay in step with those casts.
        return new State();
    }

    @Override
    public float startResource() {
        // Starting at 20, below Drag Under's 25, means at least one feed is needed first; for
        // example one landed bite (+4) brings it to 24, still short, while a Breach (+10) reaches
        // 30.
        return 20f;
    }

    // --- shared logic --------------------------------------------------------------------------

    private static boolean clashBy(Ctx c, double r) {
        // Home Clash never counts. The target's method_5829() squared distance to clashPos is
        // compared with r * r, so no square root is taken.
        return remote(c.rt) && c.target != null
                && c.target.method_5829().method_49271(clashPos(c.rt)) <= r * r;
    }

    /**
     * Used by the Spill option so the NPC only lobs a flask when no warp target already exists.
     */
    private static boolean warpable(Ctx c) {
        return warpSpot(c) != null;
    }

    /** Where Liquid Warp would take Clash: the target's bleed, else the liquid by their feet -
     *  if it's also within one leap. Null = nowhere. */
    private static class_243 warpSpot(Ctx c) {
        // Works out the same destination Warp.start would accept, so the custom playbook step can
        // aim Warp at it.
        if (c.target == null) {
            return null;
        }
        State s = (State) c.st();
        // A bleeding target is itself the liquid; otherwise the search looks within 1.5 of the
        // target's feet, using findLiquid's priority order.
        Liquid l = bleeding(c.rt, c.target) ? new Liquid(BLOOD_POOL, c.target.method_19538(), null, c.target, null)
                : findLiquid(c.rt, c.target.method_19538(), 1.5);
        if (l == null) {
            return null;
        }
        // Drops liquids more than 2.6 from the target, since findLiquid's slack (r + 0.8 for
        // puddles, r + 0.9 for blocks) can return one farther out than the radius asked for.
        if (l.pos().method_1022(c.target.method_19538()) > 2.6) {
            return null;
        }
        class_243 from = s.in == null ? c.me.method_19538() : clashPos(c.rt);
        // The 0.5 margin keeps NPC picks inside Warp.start's own limit; for example, with Clash
        // home and a liquid 9.6 from you, 9.6 > 10 - 0.5 rejects it here even though Warp itself
        // would allow it.
        if (l.pos().method_1022(from) > (s.in == null ? FIRST_DIVE : WARP_RANGE) - 0.5) {
            return null;
        }
        // For blood, the point returned comes from the host's method_5829().method_1005() rather
        // than its feet; other liquids return their pos().
        return l.host != null ? l.host.method_5829().method_1005() : l.pos();
    }

    /** Is the target wet, bleeding or by a liquid - i.e. worth a Frenzy? */
    private static boolean targetWet(Ctx c) {
        // Passes on the target's own method_5721() check, on an active bleed, or on any liquid
        // within 2.5 of their feet, which matches the radius frenzyTick uses to find liquids near
        // foes.
        return c.target != null && (c.target.method_5721() || bleeding(c.rt, c.target)
                || findLiquid(c.rt, c.target.method_19538(), 2.5) != null);
    }

    @Override
    public Playbook playbook() {
        // Each option's distance check sits just inside the matching move's own reach: Drag Under
        // at 2.3 against its 2.5 search, the bite at 2.8 against BITE_REACH 3, and Breach at 5.5
        // against its 6-block pick. A second Breach entry drops the not-bleeding condition but is
        // gated by only(Slot.SPECIAL_2, 22). Ride the Current is offered only when Clash is within
        // 13.5 of you, under its 14-block limit. The custom step runs last and returns true only
        // when it taps Liquid Warp.
        return new Playbook("Spill puddles at their feet (or Breach to make them bleed), warp Clash into "
                + "the liquid by them, then bite and Drag Under from there; Feeding Frenzy when they "
                + "stand wet")
                .range(5.0).keepAway(3.0).mobility(0.6f)
                // 1) Spill at their feet once inside one leap.
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, 12.0).feet().lead(0.8).weight(3f).when(
                        c -> !warpable(c) && !clashBy(c, 3.0) && (remote(c.rt)
                                ? clashPos(c.rt).method_1022(c.target.method_19538()) <= 8.0 : c.distFeet() <= 9.5))
                        .note("spill at their feet, inside one leap"))
                // 2) Bind from the liquid Clash's in.
                .opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 30.0).noLos().weight(7f).when(c -> clashBy(c, 2.3) && !c.targetLocked()).note("drag under"))
                // 3) Bite / breach from the current liquid.
                .opt(Opt.tap(Slot.JAB).range(0.0, 30.0).noLos().weight(3f).when(c -> clashBy(c, 2.8)).note("bite from the liquid"))
                .opt(Opt.tap(Slot.HEAVY).range(0.0, 30.0).noLos().weight(4f).when(c -> clashBy(c, 5.5) && !bleeding(c.rt, c.target)).note("breach from the liquid"))
                .opt(Opt.tap(Slot.HEAVY).range(0.0, 30.0).noLos().weight(4f).only(Slot.SPECIAL_2, 22).when(c -> clashBy(c, 5.5)))
                // At your side: bite, then breach.
                .opt(Opt.tap(Slot.JAB).range(0.0, 3.0).weight(2f).when(c -> !remote(c.rt)))
                .opt(Opt.tap(Slot.HEAVY).range(0.0, 5.5).weight(3f).when(c -> !remote(c.rt)).after(Slot.JAB, 14))
                // 4) Frenzy when they stand wet and badly hurt.
                .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 14.0).noLos().weight(10f).when(c -> targetWet(c) && c.targetHp() < .75f))
                // 5) MOVEMENT: ride the current to Clash's liquid when it's by them and you stand wet.
                .opt(Opt.tap(Slot.MOBILITY).gapClose().weight(2f).when(
                        c -> remote(c.rt) && clashBy(c, 3.0) && (c.me.method_5721()
                                || findLiquid(c.rt, c.me.method_19538(), 1.2) != null)
                                && clashPos(c.rt).method_1022(c.me.method_19538()) <= 13.5))
                // Escape slide + the counter.
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .custom(c -> {
                    // Nothing in the custom step works without Liquid Warp ready, so it bails out
                    // first.
                    if (!c.ready(Slot.SIGNATURE)) {
                        return false;
                    }

                    // Try warping at a valid spot first
                    class_243 spot = clashBy(c, 2.7) ? null : warpSpot(c);
                    // Skips warping when Clash is already within 2.7 of the target. The 15.5 limit
                    // from your eye keeps the tap inside Warp.start's 16-block aim search.
                    if (spot != null && c.me.method_33571().method_1022(spot) <= 15.5) {
                        c.tapAt(Slot.SIGNATURE, spot);
                        return true;
                    }

                    // Otherwise recall a far-off Clash that isn't near them.
                    if (remote(c.rt) && !clashBy(c, 6.0) && (clashPos(c.rt).method_1022(c.me.method_19538()) > 6.0)) {
                        // Warp.start treats an aim point within 1.6 blocks of you as a recall, so
                        // tapping at your own position sends a remote Clash home.
                        c.tapAt(Slot.SIGNATURE, c.me.method_19538());
                        return true;
                    }
                    return false;
                });
    }

    // --- state access -------------------------------------------------------------------------

    public static boolean inLiquid(StandRuntime rt) {
        return remote(rt);
    }

    public static boolean bleedingFrom(StandRuntime rt, class_1309 e) {
        return bleeding(rt, e);
    }

    /**
     * The single test for home versus remote that every other check builds on.
     */
    static boolean remote(StandRuntime rt) {
        return ((State) rt.st()).in != null;
    }

    /** Where Clash is: its liquid, or one block up at your side when home. */
    static class_243 clashPos(StandRuntime rt) {
        // Home Clash is reported one block above the wielder's position, so distance checks made
        // while home measure from there.
        State s = (State) rt.st();
        return s.in != null ? s.in.pos() : rt.p.method_19538().method_1031(0, 1.0, 0);
    }

    /** Where effects play: in front of you when Clash is home, else at its liquid. */
    static class_243 fxPos(StandRuntime rt) {
        // Home effects play 1.4 blocks ahead along the flat look and 0.1 up, which is also where
        // moveTo's splash appears when Clash leaves or returns home.
        return remote(rt) ? clashPos(rt)
                : rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4)).method_1031(0, 0.1, 0);
    }

    static boolean bleeding(StandRuntime rt, class_1309 e) {
        // A missing entry, a past end tick, or a dead entity each count as not bleeding, so stale
        // map entries never count before tick prunes them.
        Integer u = ((State) rt.st()).bleeding.get(e);
        return u != null && u > rt.now() && e.method_5805();
    }

    // --- liquid finding -----------------------------------------------------------------------

    static boolean waterBlock(class_3218 level, class_2338 bp) {
        // Either test is enough: the fluid state carrying class_3486.field_15517, or the block
        // state matching class_2246.field_27097, which findLiquid later gives a fixed 0.9 surface.
        return level.method_8316(bp).method_15767(class_3486.field_15517)
                || level.method_8320(bp).method_27852(class_2246.field_27097);
    }

    /** Best liquid within {@code r} blocks of {@code at}: an armed puddle, a bleeding foe, a water
     *  block or cauldron, or rain over open ground. */
    static Liquid findLiquid(StandRuntime rt, class_243 at, double r) {
        // The priority order is fixed: armed puddles first, then bleeding foes, then water blocks,
        // and only then rain at the floor. An earlier source wins even when a later one is nearer.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Within puddles, list order (oldest first) decides, not distance; unarmed puddles are
        // skipped so a spreading puddle can't be bitten from or warped into.
        for (Puddle p : s.puddles) {
            if (now < p.armedAt) {
                continue;
            }
            double dx = p.pos.field_1352 - at.field_1352, dz = p.pos.field_1350 - at.field_1350;
            // Puddle range is horizontal with 0.8 of slack, plus a vertical band under 2.2; for
            // example r = 1.5 accepts a puddle up to 2.3 away across the ground.
            if (dx * dx + dz * dz <= (r + 0.8) * (r + 0.8) && Math.abs(p.pos.field_1351 - at.field_1351) < 2.2) {
                return new Liquid(PUDDLE, p.pos, p, null, null);
            }
        }
        // The first live bleeder in map iteration order that is in this level and within r + 0.3
        // is returned.
        for (var en : s.bleeding.entrySet()) {
            var e = en.getKey();
            if (en.getValue() > now && e.method_5805() && e.method_37908() == level
                    && e.method_5829().method_49271(at) <= (r + 0.3) * (r + 0.3)) {
                return new Liquid(BLOOD_POOL, e.method_19538(), null, e, null);
            }
        }
        class_2338 c = class_2338.method_49638(at);
        // For example r = 1.5 gives ri = 2, so the scan covers a 5 by 3 by 5 block box, one layer
        // above and below.
        int ri = (int) Math.ceil(r);
        class_2338 best = null;
        double bd = Double.MAX_VALUE;
        for (class_2338 bp : class_2338.method_10097(c.method_10069(-ri, -1, -ri), c.method_10069(ri, 1, ri))) {
            if (!waterBlock(level, bp)) {
                continue;
            }
            double d = class_243.method_24953(bp).method_1025(at);
            // The nearest block inside r + 0.9 is kept, measured squared from the block's corner
            // point produced by method_24953 to the query point.
            if (d < bd && d <= (r + 0.9) * (r + 0.9)) {
                bd = d;
                best = bp.method_10062();
            }
        }
        if (best != null) {
            // Surface height: a fixed 0.9 for blocks matching class_2246.field_27097, otherwise
            // the fluid height at that block with a floor of 0.2, so the liquid point never sits
            // at the block's base.
            double top = level.method_8320(best).method_27852(class_2246.field_27097) ? 0.9
                    : Math.max(0.2, level.method_8316(best).method_15763(level, best));
            return new Liquid(WATER, new class_243(best.method_10263() + 0.5, best.method_10264() + top,
                    best.method_10260() + 0.5), null, null, best);
        }
        // When floorY returns NaN the query point itself is used, and rain is tested at the block
        // just above that point (0.1 up).
        double fy = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        class_243 floor = Double.isNaN(fy) ? at : new class_243(at.field_1352, fy, at.field_1350);
        class_2338 rp = class_2338.method_49637(floor.field_1352, floor.field_1351 + 0.1, floor.field_1350);
        if (level.method_8520(rp)) {
            return new Liquid(RAIN, floor, null, null, rp);
        }
        return null;
    }

    /** Is a previously-sensed liquid still liquid? (Puddles time out, blood stops, rain stops.) */
    static boolean stillLiquid(StandRuntime rt, Liquid l) {
        // Used every 5 ticks by the kit tick to decide whether Clash must be stranded; each kind
        // re-tests the fact that made it a liquid.
        State s = (State) rt.st();
        class_3218 level = rt.level();
        return switch (l.kind) {
            // Puddles are not re-checked for arming here; they stop counting once removed from the
            // list or past their end tick.
            case PUDDLE -> s.puddles.contains(l.puddle) && rt.now() < l.puddle.until;
            case WATER -> l.block != null && waterBlock(level, l.block);
            case RAIN -> l.block != null && level.method_8520(l.block);
            // Blood also ends when the host changes level, matching the level check in findLiquid.
            case BLOOD_POOL -> l.host != null && l.host.method_37908() == level && bleeding(rt, l.host);
            default -> false;
        };
    }

    /** Send Clash into {@code to} (null = home): a splash at both ends, then the body follows. */
    static void moveTo(StandRuntime rt, Liquid to) {
        State s = (State) rt.st();
        // The start point is read before State.in changes and the end point after, so one splash
        // plays at the old spot and one at the new, each through fxPos.
        class_243 from = fxPos(rt);
        s.in = to;
        class_243 dest = fxPos(rt);
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11202, from.field_1352, from.field_1351 + 0.1, from.field_1350, 15, 0.3, 0.1, 0.3, 0.1);
        level.method_14199(class_2398.field_11202, dest.field_1352, dest.field_1351 + 0.1, dest.field_1350, 20, 0.4, 0.1, 0.4, 0.15);
        rt.soundAt(dest, class_3417.field_14810, 0.8f, 1.4f);
        syncBody(rt);
    }

    /** While remote the body rests at the liquid; at home it returns to your side. */
    static void syncBody(StandRuntime rt) {
        // Does nothing when no live stand body exists; onSummon calls this again, so the body
        // catches up when summoned.
        if (rt.stand == null || rt.stand.method_31481()) {
            return;
        }
        State s = (State) rt.st();
        // The home branch only resets a detached body, so a body already at your side is left
        // alone.
        if (s.in != null) {
            class_243 p = s.in.pos();                // sits slightly below the surface
            rt.stand.setRemote(new class_243(p.field_1352, p.field_1351 - 0.35, p.field_1350));
        } else if (rt.stand.isDetached()) {
            rt.stand.setRemote(null);
        }
    }

    /** Clash is forced home when its liquid is gone; if someone stamped it out, they hit you back. */
    static void strand(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        // Stranding a home Clash does nothing, so callers may call this without checking first.
        if (s.in == null) {
            return;
        }
        // The position is captured before State.in is cleared, because clashPos would otherwise
        // return the home point.
        class_243 at = clashPos(rt);
        s.in = null;
        syncBody(rt);
        rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.2, at.field_1350, 10, 0.2, 0.1, 0.2, 0.05);
        // Only a stamping player triggers the backlash; expiry, eviction and dried-up liquids pass
        // null and just send Clash home.
        if (by != null) {
            rt.soundAt(at, class_3417.field_14584, 1.2f, 0.8f);
            // Here the stamper is the attacker and the wielder the victim: 1.5 damage, 8 stun,
            // flags 144, with origin at the wielder.
            Hit back = Hit.of(by, rt.p, 1.5f).stun(8).flags(144);
            back.origin = rt.p.method_19538();
            Combat.hit(back);
            // The cooldown is raised to at least 80 and never shortened; for example 30 left
            // becomes 80, while 120 left stays 120.
            if (rt.cooldownLeft(Slot.SIGNATURE) < 80) {
                rt.setCooldown(Slot.SIGNATURE, 80);
            }
            rt.deny("Clash was stranded on dry ground!");
            Tags.show(rt.p, "clash_out", "CLASH STRANDED", 0xFFFF5A5A, 30);
        }
    }

    /**
     * Ignores null or dead targets, so the map never gains an entry that would expire unseen.
     */
    static void bleed(StandRuntime rt, class_1309 e) {
        if (e == null || !e.method_5805()) {
            return;
        }
        ((State) rt.st()).bleeding.put(e, rt.now() + BLEED_TICKS);
        // Shown for 15 ticks; the kit tick refreshes the tag every 10 ticks while the bleed lasts.
        Tags.show(e, "clash_bleed", "BLEEDING", 0xFFFF5A5A, 15);
    }

    /** Feed the Frenzy and restart its decay timer. */
    static void feed(StandRuntime rt, float amount) {
        // Every Frenzy gain goes through here, so the 100-tick decay in the kit tick restarts at
        // each feed.
        rt.addResource(amount);
        ((State) rt.st()).lastFeed = rt.now();
    }

    /** One bite from {@code from}; flag 0x40 bites give no Frenzy. */
    static void bite(StandRuntime rt, class_1309 e, class_243 from, float dmg, int stun, double push, int flags) {
        // Knockback points from the bite's origin toward the victim, so a remote bite pushes foes
        // away from Clash's liquid.
        Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(push).flags(flags);
        h.origin = from;
        h.pushDir = e.method_19538().method_1020(from);
        // Frenzy only comes from a hit that Combat.hit reports as landed and that was neither
        // blocked nor perfect-guarded.
        if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
            // For example flags 1 gives +4, while flags 193 (128 + 64 + 1) has 0x40 set and gives
            // 0.
            feed(rt, (flags & 0x40) != 0 ? 0f : 4f);
        }
        // Effects play at the origin when Clash is remote or the bite carries 0x40, otherwise on
        // the victim.
        class_243 fx = remote(rt) || (flags & 0x40) != 0 ? from : e.method_19538();
        rt.level().method_14199(class_2398.field_11202, fx.field_1352, fx.field_1351 + 0.3, fx.field_1350, 10, 0.2, 0.2, 0.2, 0.1);
        rt.soundAt(e.method_19538(), class_3417.field_14992, 1.0f, 0.7f);
    }

    @Override
    public int hudFlags(StandRuntime rt) {                              // 1 = in a liquid, 2 = frenzy
        State s = (State) rt.st();
        // For example a remote Clash during a Frenzy gives 1 | 2 = 3.
        return (remote(rt) ? 1 : 0) | (rt.now() < s.frenzyUntil ? 2 : 0);
    }

    @Override
    public boolean exposed(StandRuntime rt) {
        // Exposed only while remote and more than 6 blocks from the wielder, matching the
        // threshold quoted in Warp's info.
        return remote(rt) && clashPos(rt).method_1022(rt.p.method_19538()) > 6.0;
    }

    @Override
    public void onSummon(StandRuntime rt) {
        syncBody(rt);
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Desummoning brings Clash home and ends the Frenzy but keeps puddles, bleeds and a flying
        // flask; onRemove is the full teardown.
        State s = (State) rt.st();
        s.in = null;
        s.frenzyUntil = 0;
        Tags.clear(rt.p, "clash_frenzy");
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {               // pre-damage: Snap Back window
        State s = (State) rt.st();
        // Only during a live SnapBack action with the window open; hits carrying flag 32, 64 or
        // 4096 pass through untouched and leave the window armed.
        if (rt.action instanceof SnapBack && rt.now() < s.snapUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window makes it trigger once, even if more hits arrive before the action
            // ends.
            s.snapUntil = 0;
            // The flag tells SnapBack.tick that the window fired, so it ends early without the
            // 14-tick whiff recovery.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            var a = hit.attacker;
            class_243 from = clashPos(rt);
            // The 9.0 is a squared distance, so the attacker must be within 3 of Clash's current
            // position, at your side or at its liquid.
            if (a != null && a.method_5805() && a.method_5829().method_49271(from) <= 9.0) {
                // The counter-bite runs one tick later, so clashPos is read again then and the
                // attacker's method_5805() is checked again.
                rt.schedule(1, () -> {
                    if (a.method_5805()) {
                        // Flag 193 includes 0x40, so this bite gives no Frenzy itself; the
                        // explicit feed of 2 is what counts.
                        bite(rt, a, clashPos(rt), 1.5f, 8, 0.6, 193);
                        feed(rt, 2f);
                    }
                });
            }
            rt.sound(class_3417.field_14810, 0.8f, 1.6f);
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Full teardown: clears every piece of State, removes puddle displays and tags, and
        // detaches nothing that is already removed.
        State s = (State) rt.st();
        s.in = null;
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) {
            rt.stand.setRemote(null);
        }
        for (Puddle p : s.puddles) {
            SceneDressing.remove(p.look);
        }
        s.puddles.clear();
        for (var e : s.bleeding.keySet()) {
            Tags.clear(e, "clash_bleed");
        }
        s.bleeding.clear();
        s.flask = null;
        s.frenzyUntil = 0;
        s.frenzyBites.clear();
        Tags.clear(rt.p, "clash_frenzy");
        Tags.clear(rt.p, "clash_out");
    }

    // --- per-tick passive world logic ---------------------------------------------------------

    @Override
    public void tick(StandRuntime rt) {
        // Order matters each tick: Frenzy decay, bleed upkeep, the puddle lifecycle (which may
        // strand Clash), re-validation of Clash's liquid, syncing a home body, then the flask and
        // the Frenzy.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Frenzy decays when Clash stops eating.
        if (now - s.lastFeed > 100) {
            // Because lastFeed starts at -1000, decay begins from the first tick until something
            // feeds the Frenzy.
            rt.decay(0.1f);
        }

        // Bleeds: tag and drip while they last, then expire.
        var it = s.bleeding.entrySet().iterator();
        // Entries are removed through the iterator so expired bleeds can be pruned during
        // iteration.
        while (it.hasNext()) {
            var en = it.next();
            var e = en.getKey();
            // Removed entities and dead foes are pruned along with expired bleeds, and their tag
            // is cleared.
            if (!e.method_5805() || e.method_31481() || en.getValue() <= now) {
                Tags.clear(e, "clash_bleed");
                it.remove();
                continue;
            }
            // Refreshing every 10 ticks with a 15-tick display keeps the BLEEDING tag shown
            // continuously.
            if (now % 10 == 0) {
                Tags.show(e, "clash_bleed", "BLEEDING", 0xFFFF5A5A, 15);
            }
            if (now % 4 == 0) {
                level.method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.8, e.method_23321(), 2, 0.2, 0.3, 0.2, 0);
            }
        }

        // Puddles: expiry, arming, stamping (a crouching player on it) and fire. A puddle that dies
        // with Clash inside strands it.
        for (Puddle p : new ArrayList<>(s.puddles)) {
            // Iterates a copy because puddles are removed mid-loop; a puddle no longer in the live
            // list is skipped.
            if (!s.puddles.contains(p)) {
                continue;
            }
            // Expiry only removes the puddle; a Clash inside it is caught by the stillLiquid check
            // below within 5 ticks and stranded with no backlash.
            if (now >= p.until) {
                SceneDressing.remove(p.look);
                s.puddles.remove(p);
                continue;
            }
            // Puddles are unarmed for 10 ticks after landing; they show spread particles then and
            // can't be stamped or set on fire.
            if (now < p.armedAt) {
                if (now % 2 == 0) {
                    level.method_14199(class_2398.field_11202, p.pos.field_1352, p.pos.field_1351 + 0.05, p.pos.field_1350, 3, 0.5, 0, 0.5, 0);
                }
                continue;
            }
            if (now % 15 == 0) {
                level.method_14199(class_2398.field_11232, p.pos.field_1352, p.pos.field_1351 + 0.3, p.pos.field_1350, 2, 0.6, 0.05, 0.6, 0);
            }
            // A player crouching on it is stamping it dry.
            class_1309 stamper = null;
            // The first player found within 1.3 of a point 0.5 above the puddle who passes both
            // method_5715() and method_24828() is taken as the stamper.
            for (var e : Hitbox.sphere(level, rt.p, p.pos.method_1031(0, 0.5, 0), 1.3)) {
                if (e instanceof class_1657 pl && pl.method_5715() && pl.method_24828()) {
                    stamper = e;
                    break;
                }
            }
            // Stamping adds one per tick while someone stands on it and drains one per tick
            // otherwise, so broken-off stamping slowly undoes itself.
            if (stamper != null) {
                p.stamp++;
                if (now % 3 == 0) {
                    level.method_14199(class_2398.field_11202, p.pos.field_1352, p.pos.field_1351 + 0.1, p.pos.field_1350, 4, 0.4, 0.05, 0.4, 0.05);
                }
            } else {
                p.stamp = Math.max(0, p.stamp - 1);
            }
            // Fire is only checked every 10 ticks, so a puddle near fire can survive up to 9 ticks
            // longer.
            boolean fire = now % 10 == 0 && BatchEUtil.fireNear(level, p.pos, 1.5);
            // It dies at 12 stamp ticks, for example 12 straight ticks of crouching, or on a
            // positive fire check.
            if (p.stamp < 12 && !fire) {
                continue;
            }
            // Dies.
            level.method_14199(fire ? class_2398.field_11204 : class_2398.field_11202, p.pos.field_1352, p.pos.field_1351 + 0.2, p.pos.field_1350,
                    15, 0.6, 0.1, 0.6, 0.02);
            rt.soundAt(p.pos, fire ? class_3417.field_15102 : class_3417.field_15095, 0.8f, 1.2f);
            // Checked before the puddle leaves the list, because strand needs to know Clash was
            // inside this one.
            boolean clashIn = s.in != null && s.in.puddle == p;
            SceneDressing.remove(p.look);
            s.puddles.remove(p);
            if (clashIn) {
                strand(rt, stamper);
                // After stranding, the rest of the puddles skip this tick and are handled on the
                // next one.
                break;     // stop once Clash is stranded
            }
        }

        // Clash leaves a liquid that dried up, one too far from you, or a host in another level.
        if (s.in != null) {
            // If the stand is no longer summoned, Clash is sent home silently, with no splash or
            // strand.
            if (!rt.summoned) {
                s.in = null;
            } else if (now % 5 == 0 && !stillLiquid(rt, s.in)) {
                strand(rt, null);
            } else if (clashPos(rt).method_1022(rt.p.method_19538()) > 32.0
                    || (s.in.host != null && s.in.host.method_37908() != level)) {
                // Beyond 32 blocks, or with a host in another level, Clash returns home through
                // moveTo, with splashes but no penalty.
                moveTo(rt, null);
            } else {
                syncBody(rt);
                // Fins circling Clash's liquid.
                class_243 c = clashPos(rt);
                // Three fins spaced 2.1 radians apart circle 0.6 from Clash's liquid, advancing
                // 0.3 radians per tick.
                if (now % 6 == 0) {
                    for (int k = 0; k < 3; k++) {
                        double a = now * 0.3 + k * 2.1;
                        level.method_14199(FIN, c.field_1352 + Math.cos(a) * 0.6, c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * 0.6,
                                1, 0, 0, 0, 0);
                    }
                }
            }
        }
        // A detached body is pulled home whenever Clash is home, including right after a strand
        // earlier in this tick.
        if (s.in == null && rt.stand != null && rt.stand.isDetached()) {
            syncBody(rt);                            // home body returns to your side
        }

        // The flask and the Frenzy run after the liquid checks, so a puddle made or a hop taken
        // this tick is validated from the next tick.
        if (s.flask != null) {
            flaskTick(rt, s);
        }
        if (s.frenzyUntil != 0) {
            frenzyTick(rt, s);
        }
    }

    /**
     * The flask advances by its velocity before gravity is applied, so the first step uses the
     * launch velocity unchanged.
     */
    private void flaskTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        class_243 prev = s.flask;
        class_243 next = prev.method_1019(s.flaskVel);
        s.flaskVel = s.flaskVel.method_1031(0, -0.05, 0);
        s.flaskAge++;
        level.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8574)),
                next.field_1352, next.field_1351, next.field_1350, 1, 0.02, 0.02, 0.02, 0);
        // Direct hits and walls both settle it.
        for (var e : Hitbox.sphere(level, rt.p, next, 0.8)) {
            // The first entity found near the new point shatters the flask on it, with a direct
            // hit.
            shatter(rt, s, next, e);
            return;
        }
        // The block ray runs along this tick's step, from the old point toward the new one, for
        // its full length, so fast flasks can't skip through walls.
        var r = Hitbox.blockRay(level, prev, next.method_1020(prev), prev.method_1022(next), rt.p);
        if (r.method_17783() != class_239.class_240.field_1333) {
            shatter(rt, s, r.method_17784(), null);
            return;
        }
        s.flask = next;
        // A flask that lands nothing within 40 ticks disappears without a puddle.
        if (s.flaskAge > 40) {
            s.flask = null;
        }
    }

    private void shatter(StandRuntime rt, State s, class_243 at, class_1309 direct) {
        // The flask is cleared first, so a shatter always ends the flight even when no puddle can
        // be made.
        s.flask = null;
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.2, at.field_1350, 35, 0.9, 0.3, 0.9, 0.2);
        level.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8469)),
                at.field_1352, at.field_1351 + 0.2, at.field_1350, 8, 0.2, 0.2, 0.2, 0.1);
        rt.soundAt(at, class_3417.field_14839, 1.0f, 1.1f);
        // A direct hit deals 1 damage, 5 stun, with flags 2, from the impact point.
        if (direct != null) {
            Hit h = Hit.of(rt.p, direct, 1.0f).stun(5).flags(2);
            h.origin = at;
            Combat.hit(h);
        }
        // The puddle spreads FROM the impact (gravity finds the floor).
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.3, at.field_1350);
        // With no floor found below the impact, no puddle is made.
        if (Double.isNaN(y)) {
            return;
        }
        class_243 floor = new class_243(at.field_1352, y, at.field_1350);
        // Puddles are appended at the end, so index 0 is the oldest; eviction repeats until fewer
        // than 3 remain.
        while (s.puddles.size() >= MAX_PUDDLES) {      // the oldest puddle goes first
            var old = s.puddles.remove(0);
            SceneDressing.remove(old.look);
            // Evicting the puddle Clash sits in strands it with no backlash.
            if (s.in != null && s.in.puddle == old) {
                strand(rt, null);
            }
        }
        // Armed 10 ticks after landing and gone 300 ticks after landing.
        Puddle p = new Puddle(floor, rt.now() + 10, rt.now() + PUDDLE_LIFE);
        // Two flat display blocks are centred on the floor point, 2.2 and 1.2 blocks wide, each
        // slightly above it; a null result is simply not tracked.
        var d = SceneDressing.block(level, class_2246.field_10271.method_9564(),
                floor.method_1031(-1.1, 0.01, -1.1), 2.2f, 0.02f, 2.2f, 0);
        if (d != null) {
            p.look.add(d);
        }
        var d2 = SceneDressing.block(level, class_2246.field_10060.method_9564(),
                floor.method_1031(-0.6, 0.015, -0.6), 1.2f, 0.02f, 1.2f, 0);
        if (d2 != null) {
            p.look.add(d2);
        }
        s.puddles.add(p);
    }

    /**
     * Runs only while frenzyUntil is non-zero. When time runs out it resets the Frenzy state;
     * otherwise it does one bite round every 12 ticks.
     */
    private void frenzyTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        if (now >= s.frenzyUntil) {
            s.frenzyUntil = 0;
            s.frenzyBites.clear();
            Tags.clear(rt.p, "clash_frenzy");
            return;
        }
        // The countdown tag is refreshed every 10 ticks with a 15-tick display, so it stays
        // visible until cleared.
        if (now % 10 == 0) {
            Tags.show(rt.p, "clash_frenzy", "FEEDING FRENZY " + BatchEUtil.secs(s.frenzyUntil - now) + "s", 0xFFFF5A5A, 15);
        }
        if (now < s.nextFrenzyBite) {
            return;
        }
        // Starting at the arming tick, rounds fall at offsets 0, 12, ... 96 of the 100-tick
        // window, so there are at most 9 rounds, though each foe is capped at 4 bites.
        s.nextFrenzyBite = now + 12;
        Liquid last = null;
        // Every entity Hitbox.sphere returns within 16 of the wielder is a candidate; no target
        // filter is applied here beyond the cap and liquid checks.
        for (var e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 16.0)) {
            int n = s.frenzyBites.getOrDefault(e, 0);
            if (n >= 4) {
                continue;
            }
            // A foe in water or rain is bitten where they stand, otherwise from a liquid near them.
            Liquid l = e.method_5721() ? new Liquid(e.method_5799() ? WATER : RAIN, e.method_19538(), null, null,
                    e.method_24515()) : findLiquid(rt, e.method_19538(), 2.5);
            // Foes with no liquid on or near them are skipped, so dry ground is not bitten.
            if (l == null) {
                continue;
            }
            class_243 from = l.pos();
            // Each bite needs a clear line from 0.4 above the liquid to the foe, or that foe is
            // skipped this round without using up a bite.
            if (!Hitbox.los(level, from.method_1031(0, 0.4, 0), e.method_5829().method_1005(), rt.p)) {
                continue;
            }
            s.frenzyBites.put(e, n + 1);
            level.method_14199(class_2398.field_11202, from.field_1352, from.field_1351 + 0.2, from.field_1350, 20, 0.4, 0.2, 0.4, 0.2);
            // Flags 193 carry 0x40, so Frenzy bites feed no Frenzy.
            bite(rt, e, from, 2f, 6, 0.4, 193);
            // Only the last foe bitten in iteration order decides where Clash hops.
            last = l;
        }
        // The Frenzy follows the food: Clash hops to the last liquid used.
        if (last != null) {
            // One hop per round, after all bites, so each bite's origin is its own liquid and not
            // Clash's position.
            moveTo(rt, last);
        }
    }

    // --- the moves ----------------------------------------------------------------------------

    /** JAB: a two-bite chain. */
    static final class ClashBite extends Move {
        ClashBite() {
            super("Clash Bite", 0);
            info = "2 bites: 1.1, 1.3 dmg. At your side: 3 blocks ahead. In a liquid: anyone within "
                    + "3 of that liquid";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The chain resets when more than 14 ticks pass since the last bite, so a late press
            // restarts at the first bite.
            int sl = Slot.JAB.ordinal();
            if (rt.now() - rt.chainAt[sl] > 14) {
                rt.chain[sl] = 0;
            }
            ActionData d = ActionData.reset(rt);
            // The parity of the chain picks the bite: 0 is the first (1.1 damage), 1 the second
            // (1.3 damage).
            d.count = rt.chain[sl] % 2;
            rt.anim(d.count == 0 ? 2 : 4);
            rt.windup(3);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int i = d.count;
            // The bite resolves on tick 3, matching the windup of 3.
            if (t == 3) {
                class_243 from = clashPos(rt);
                class_1309 e;
                // A remote Clash bites the nearest foe within 3 of its liquid with a clear line;
                // at home the bite searches along your look for 3 blocks at width 0.6.
                if (remote(rt)) {
                    e = BatchEUtil.nearestTo(rt, from, BITE_REACH);
                    if (e != null && !Hitbox.los(rt.level(), from.method_1031(0, 0.4, 0), e.method_5829().method_1005(), rt.p)) {
                        e = null;
                    }
                } else {
                    e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), BITE_REACH, 0.6);
                }
                if (e != null) {
                    // Flags 1 lacks 0x40, so a landed bite feeds 4 Frenzy through bite.
                    bite(rt, e, from, i == 0 ? 1.1f : 1.3f, i == 0 ? 5 : 9, i == 0 ? 0.3 : 0.8, 1);
                } else {
                    class_243 at = remote(rt) ? from : rt.p.method_33571().method_1019(rt.look().method_1021(2.5));
                    rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.2, at.field_1350, 6, 0.2, 0.1, 0.2, 0.05);
                    rt.soundAt(at, class_3417.field_14918, 0.6f, 1.4f);
                }
                int sl = Slot.JAB.ordinal();
                rt.chain[sl] = i + 1;
                rt.chainAt[sl] = rt.now();
                // After the second bite the chain resets and the jab goes on a 22-tick cooldown.
                if (i == 1) {
                    rt.chain[sl] = 0;
                    rt.setCooldown(Slot.JAB, 22);
                }
            }
            // For example the first bite ends after tick 7 and the second after tick 10, giving
            // the second a longer recovery.
            return t < 3 + (i == 1 ? 8 : 5);
        }
    }

    /** HEAVY: leap at a foe by the current liquid (or ahead of you); the breach makes them bleed. */
    static final class Breach extends Move {
        Breach() {
            super("Breach", 90);
            stamina = 8;
            info = "8-tick windup (a fin circles Clash's liquid): Clash leaps at the nearest foe "
                    + "within 6 of it (or 6 ahead of you): 3.2 dmg, 10 stun, and they BLEED 3 s - "
                    + "their blood is a liquid Clash can warp into. Whiff = 12 recovery. When: Leap "
                    + "at whoever stands by the liquid; it makes them bleed - a new liquid to warp into";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears leftover action data before the windup.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(8);
            rt.soundAt(clashPos(rt), class_3417.field_14876, 1f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 from = clashPos(rt);
            class_243 fx = fxPos(rt);
            // During the 8-tick windup, four fins circle 1.0 around fxPos on even ticks.
            if (t < 8 && t % 2 == 0) {
                for (int k = 0; k < 4; k++) {
                    double a = t * 0.6 + k * Math.PI / 2;
                    rt.level().method_14199(FIN, fx.field_1352 + Math.cos(a) * 1.0, fx.field_1351 + 0.1, fx.field_1350 + Math.sin(a) * 1.0,
                            1, 0, 0.05, 0, 0);
                }
            }
            if (t == 8) {
                rt.anim(4);
                // Remote: nearest foe within 6 of the liquid. Home: findTarget with 6 and 35, from
                // the wielder.
                class_1309 e = remote(rt) ? BatchEUtil.nearestTo(rt, from, 6.0)
                        : BatchEUtil.findTarget(rt, 6.0, 35.0);
                // Needs a clear line from 0.5 above the origin to the foe, or the breach whiffs.
                if (e != null && !Hitbox.los(rt.level(), from.method_1031(0, 0.5, 0), e.method_5829().method_1005(), rt.p)) {
                    e = null;
                }
                if (e == null) {
                    // A whiff adds 12 recovery and a splash, with no Frenzy.
                    rt.recover(12);
                    rt.level().method_14199(class_2398.field_11202, fx.field_1352, fx.field_1351 + 0.5, fx.field_1350, 20, 0.3, 0.5, 0.3, 0.2);
                } else {
                    class_243 to = e.method_5829().method_1005();
                    for (int k = 2; k <= 10; k++) {
                        // The trail spans 20 % to 100 % of the way, lifted by sin(k/10·π)·1.2,
                        // peaking 1.2 up at the midpoint.
                        class_243 p = from.method_35590(to, k / 10.0).method_1031(0, Math.sin(k / 10.0 * Math.PI) * 1.2, 0);
                        rt.level().method_14199(class_2398.field_11202, p.field_1352, p.field_1351, p.field_1350, 3, 0.1, 0.1, 0.1, 0.02);
                    }
                    Hit h = Hit.of(rt.p, e, 3.2f).stun(10).push(1.0, 0.2).flags(1);
                    h.origin = from;
                    h.pushDir = to.method_1020(from);
                    // A landed, unblocked, non-perfect-guarded breach starts a bleed, giving a new
                    // liquid, and feeds 10; it does not go through bite, so the +4 does not apply.
                    if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
                        bleed(rt, e);
                        feed(rt, 10f);
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_14992, 1.4f, 0.5f);
                }
            }
            // The action runs through tick 13 either way.
            return t < 14;
        }
    }

    /** SIGNATURE: warp Clash to a liquid chosen by your crosshair. */
    static final class Warp extends Move {
        Warp() {
            super("Liquid Warp", 20);
            selfOnly = true;
            stamina = 4;
            info = "Clash leaps into the liquid you aim at (16 blocks): a puddle, water, a cauldron, "
                    + "rain-soaked ground or a bleeding foe - up to 8 blocks from its last liquid "
                    + "(10 from you out of the flask). Aim at nothing or yourself: back to the flask. "
                    + "Clash 6+ blocks away = you're Exposed. When: Warp next to them - a puddle at "
                    + "their feet, or their blood";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Everything happens in start, which always returns false, so Warp never runs as a
            // ticking action.
            State s = (State) rt.st();
            class_243 eye = rt.p.method_33571();
            // A bleeding foe near the crosshair wins; otherwise the aim point is the first block
            // hit within 16.
            class_1309 aimed = BatchEUtil.findTarget(rt, 16.0, 6.0);
            class_243 at;
            if (aimed != null && bleeding(rt, aimed)) {
                at = aimed.method_19538();
            } else {
                var r = Hitbox.blockRay(rt.level(), eye, rt.look(), 16.0, rt.p);
                at = r.method_17783() == class_239.class_240.field_1333 ? null : r.method_17784();
            }
            // Aim points are searched with radius 1.5, using findLiquid's priority order.
            Liquid l = at == null ? null : findLiquid(rt, at, 1.5);
            rt.anim(11);
            // No block hit, no liquid, or an aim point within 1.6 of you all mean recall.
            if (l == null || (at != null && at.method_1022(rt.p.method_19538()) < 1.6)) {
                // Aimed at nothing / yourself: back to the flask.
                if (s.in != null) {
                    // Recalling from a liquid is free: no cooldown, recovery or Frenzy.
                    moveTo(rt, null);
                    rt.sound(class_3417.field_14779, 1f, 1.2f);
                } else {
                    // When Clash is already home, a failed warp costs a 10-tick cooldown and 4
                    // recovery.
                    rt.deny("No liquid there");
                    rt.setCooldown(Slot.SIGNATURE, 10);
                    rt.recover(4);
                }
                return false;
            }
            // The range is measured from you at 10 when Clash is home, otherwise from Clash's
            // liquid at 8.
            double max = s.in == null ? FIRST_DIVE : WARP_RANGE;
            class_243 from = s.in == null ? rt.p.method_19538() : clashPos(rt);
            // For example, with Clash in a liquid 8.5 from the aim point's liquid, the warp is
            // refused even if you stand beside that liquid.
            if (l.pos().method_1022(from) > max) {
                rt.deny("Too far for one leap (" + (int) max + " blocks)");
                rt.setCooldown(Slot.SIGNATURE, 10);
                rt.recover(4);
                return false;
            }
            moveTo(rt, l);
            // Each successful warp feeds 3 Frenzy and restarts the decay timer.
            feed(rt, 3f);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // The label is the move's name whatever the HUD flags are.
            return name;
        }
    }

    /** SPECIAL_1: lob a flask that leaves a puddle. */
    static final class Spill extends Move {
        Spill() {
            super("Spill", 70);
            stamina = 6;
            info = "Lob a flask (~12 blocks): 1 dmg on a direct hit; it leaves a puddle (radius ~1, "
                    + "15 s, up to 3) that spreads for 0.5 s. Foes can stamp a puddle dry by "
                    + "crouching on it 0.6 s - with Clash inside, it's stranded and you take 1.5. "
                    + "When: Lob it at their feet, inside one leap of Clash";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The windup of 5 lines up with the launch on tick 5.
            rt.anim(8);
            rt.windup(5);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                State s = (State) rt.st();
                // The flask starts 0.8 ahead along the flat look and 0.3 below the eye; setting it
                // replaces any flask still in flight without shattering it.
                s.flask = rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, -0.3, 0);
                // The launch velocity is the full look times 0.85 plus 0.18 up; flaskTick then
                // lowers it by 0.05 per tick.
                s.flaskVel = rt.look().method_1021(0.85).method_1031(0, 0.18, 0);
                s.flaskAge = 0;
                rt.sound(class_3417.field_14910, 1f, 0.9f);
            }
            // The action ends after tick 8; the flask keeps flying on the kit tick.
            return t < 9;
        }
    }

    /** SPECIAL_2: bind a foe by the liquid and pull them onto it. */
    static final class DragUnder extends Move {
        DragUnder() {
            super("Drag Under", 140);
            stamina = 6;
            resourceCost = 25;
            info = "25 Frenzy, Clash in a liquid with a foe within 2.5 of it: 8-tick telegraph "
                    + "(\"CLASH BELOW!\" over them), then a bind: 2 dmg, 10 stun, rooted 20 ticks, "
                    + "pulled onto the liquid, BLEEDING. Nobody there: no cost, short cooldown. "
                    + "When: Use it when Clash is in a liquid and they stand at its edge";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // The 25 check also runs here, so a denied start shows the message before start is
            // reached.
            if (rt.resource < 25) {
                rt.deny("Drag Under needs 25 Frenzy");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Only a remote Clash can drag, taking the nearest foe within 2.5 of its liquid.
            class_1309 e = remote(rt)
                    ? BatchEUtil.nearestTo(rt, clashPos(rt), 2.5) : null;
            // With no victim, nothing is spent; only a 20-tick cooldown and 6 recovery apply.
            if (e == null) {
                rt.deny(remote(rt) ? "Nobody at Clash's liquid" : "Clash needs to be in a liquid by them");
                rt.setCooldown(Slot.SPECIAL_2, 20);
                rt.recover(6);
                return false;
            }
            // Frenzy is spent as soon as a victim is chosen, even if the bind later misses.
            rt.spendResource(25);
            d.target = e;
            rt.anim(7);
            rt.windup(8);
            Tags.show(e, "clash_below", "CLASH BELOW!", 0xFFFF5A5A, 10);
            rt.soundAt(e.method_19538(), class_3417.field_14880, 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            if (e == null) {
                return false;
            }
            // Clash's position is read each tick, so the bind uses where Clash is at tick 8.
            class_243 from = clashPos(rt);
            // During the telegraph, five fins circle the victim at 0.8.
            if (t < 8 && t % 2 == 0) {
                for (int k = 0; k < 5; k++) {
                    double a = t * 0.7 + k * Math.PI * 2 / 5;
                    rt.level().method_14199(FIN, e.method_23317() + Math.cos(a) * 0.8, e.method_23318() + 0.05,
                            e.method_23321() + Math.sin(a) * 0.8, 1, 0, 0, 0, 0);
                }
            }
            if (t == 8) {
                Tags.clear(e, "clash_below");
                // The bind needs Clash still remote, the victim alive, and a squared distance
                // within 3.5 squared (12.25); otherwise it costs 10 recovery.
                if (!remote(rt) || !e.method_5805() || e.method_5829().method_49271(from) > 3.5 * 3.5) {
                    rt.recover(10);
                    return false;
                }
                // Flags 33 has 32 set, which Snap Back's check lets through; it also lacks 0x40.
                Hit h = Hit.of(rt.p, e, 2f).stun(10).flags(33);
                h.origin = from;
                // Blocking does not stop the root, bleed and pull; only a perfect guard does.
                if (Combat.hit(h) && !h.perfectGuarded) {
                    Status.of(e).root(rt.now(), 20);
                    bleed(rt, e);
                    // The victim is pulled toward Clash's horizontal spot at their own height.
                    class_243 dest = new class_243(from.field_1352, e.method_23318(), from.field_1350);
                    if (BatchEUtil.safeStand(rt.level(), dest) && dest.method_1022(e.method_19538()) > 0.3) {
                        // The pull is capped at 3; for example a victim 2 blocks off is pushed
                        // with 2.0.
                        Combat.push(e, dest.method_1020(e.method_19538()), Math.min(3.0, dest.method_1022(e.method_19538())), 0.0);
                    }
                    Tags.show(e, "clash_drag", "DRAGGED UNDER", 0xFFFF5A5A, 20);
                    rt.level().method_14199(class_2398.field_11202, e.method_23317(), e.method_23318() + 0.3, e.method_23321(),
                            30, 0.4, 0.2, 0.4, 0.2);
                    rt.soundAt(e.method_19538(), class_3417.field_14876, 1.2f, 0.6f);
                }
            }
            // The action runs through tick 11.
            return t < 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clears the warning tag on any end, interrupted or not, so it can't linger after a
            // cancelled telegraph.
            class_1309 e = ActionData.of(rt).target;
            if (e != null) {
                Tags.clear(e, "clash_below");
            }
        }
    }

    /** DEFENSIVE: halve the next hit and bite the attacker if they're within reach of Clash. */
    static final class SnapBack extends Move {
        SnapBack() {
            super("Snap Back", 110);
            info = "10-tick window: the next hit (not binds or ultimates) deals half with at most 4 "
                    + "stun; if the attacker is within 3 of Clash (at your side, or at its liquid) "
                    + "it snaps: 1.5 dmg, 8 stun. Whiff = 14 recovery. When: Press it as a blow "
                    + "comes in, with Clash at your side";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The 10-tick window starts here; onIncoming does the actual work.
            ActionData.reset(rt);
            ((State) rt.st()).snapUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14834, 0.8f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Tick 11 with no trigger means the window expired unused, so 14 recovery is applied.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Ends the action the tick after a trigger, or after tick 11 when the window ran out.
            return t <= 10 && !d.flag;
        }

        /**
         * Zeroes the window on end, so it can't outlive the action.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).snapUntil = 0;
        }
    }

    /** MOBILITY: dive into a liquid by you, surface at Clash's; otherwise a slide. */
    static final class RideTheCurrent extends Move {
        RideTheCurrent() {
            super("Ride the Current", 80);
            stamina = 10;
            info = "Standing in or by a liquid (puddle, water, rain) with Clash in another within "
                    + "14: you dive in and come out of Clash's liquid. Otherwise: a 5-block slide. "
                    + "When: Use it to jump to Clash's liquid, away from a rusher";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            // The dive only applies while Clash is remote; otherwise the move goes straight to the
            // slide.
            if (s.in != null) {
                class_243 here = rt.p.method_19538();
                // Counts as wet when rt.p.method_5721() holds or a liquid lies within 1.2 of your
                // feet.
                boolean wet = rt.p.method_5721() || findLiquid(rt, here, 1.2) != null;
                class_243 dest = clashPos(rt);
                // The destination must be within 14 and more than 1.5 away, so you can't dive into
                // the liquid you already stand in.
                if (wet && dest.method_1022(here) <= 14.0 && dest.method_1022(here) > 1.5) {
                    class_243 stand = dest;
                    if (s.in.host != null) {
                        // Surface behind a bleeding host.
                        class_243 back = s.in.host.method_5720().method_18805(1, 0, 1);
                        // For a blood host, you come up 1.2 behind its flattened facing; if that
                        // facing is near zero, class_243.field_1353 is added instead.
                        stand = s.in.host.method_19538().method_1019(back.method_1027() < 1e-4 ? class_243.field_1353
                                : back.method_1029().method_1021(-1.2));
                    }
                    // Both the standing spot and the path to it must pass their checks, or the
                    // dive falls through to the slide.
                    if (BatchEUtil.safeStand(level, stand) && BatchEUtil.pathPhaseable(level,
                            here.method_1031(0, 0.5, 0), stand.method_1031(0, 0.5, 0))) {
                        level.method_14199(class_2398.field_11202, here.field_1352, here.field_1351 + 0.2, here.field_1350, 25, 0.4, 0.1, 0.4, 0.2);
                        // The call on rt.p.field_13987 gets the destination coordinates and the
                        // wielder's current rotation; field_6017 is zeroed afterward.
                        rt.p.field_13987.method_14363(stand.field_1352, stand.field_1351, stand.field_1350, rt.p.method_36454(), rt.p.method_36455());
                        rt.p.field_6017 = 0;
                        level.method_14199(class_2398.field_11202, stand.field_1352, stand.field_1351 + 0.3, stand.field_1350, 30, 0.4, 0.2, 0.4, 0.25);
                        rt.soundAt(stand, class_3417.field_14876, 1f, 1f);
                        rt.anim(20);
                        return false;
                    }
                }
            }
            // The fallback slide runs whenever any dive condition fails.
            rt.motion(1, class_243.field_1353, 0.9, 6);
            rt.anim(20);
            rt.sound(class_3417.field_14810, 0.6f, 1.6f);
            return false;
        }
    }

    // --- ULT: Feeding Frenzy ------------------------------------------------------------------

    /** ULT: Clash bites from every liquid around you. */
    static final class FeedingFrenzy extends Move {
        FeedingFrenzy() {
            super("Feeding Frenzy", 800);
            resourceCost = 60;
            info = "60 Frenzy, 14-tick telegraph: for 5 s Clash leaps between every liquid within 16 "
                    + "of you; every 0.6 s, each foe within 2.5 of a liquid (puddle, water, rain, "
                    + "their own blood) is bitten for 2 (max 4 bites each). Dry ground is safe. "
                    + "When: Use it when puddles or bleeding foes are all around";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // The 60 check also runs here, so a denied start shows the message before start is
            // reached.
            if (rt.resource < 60) {
                rt.deny("Feeding Frenzy needs 60 Frenzy");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Frenzy is spent at start, before the 14-tick telegraph.
            rt.spendResource(60);
            rt.anim(7);
            rt.windup(14);
            rt.sound(class_3417.field_15203, 0.8f, 1.6f);
            Tags.show(rt.p, "clash_frenzy", "BLOOD IN THE WATER...", 0xFFFF5A5A, 16);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // During the telegraph, on even ticks, fins mark every puddle and one circles you at
            // 2.2.
            if (t < 14 && t % 2 == 0) {
                State s = (State) rt.st();
                for (Puddle p : s.puddles) {
                    rt.level().method_14199(FIN, p.pos.field_1352, p.pos.field_1351 + 0.15, p.pos.field_1350, 3, 0.6, 0, 0.6, 0);
                }
                class_243 c = rt.p.method_19538();
                double a = t * 0.5;
                rt.level().method_14199(FIN, c.field_1352 + Math.cos(a) * 2.2, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 2.2, 2, 0, 0, 0, 0);
            }
            if (t == 14) {
                State s = (State) rt.st();
                // The Frenzy runs 100 ticks from here on the kit tick, with its first bite round
                // due at once.
                s.frenzyUntil = rt.now() + 100;
                s.nextFrenzyBite = rt.now();
                s.frenzyBites.clear();
                rt.sound(class_3417.field_14876, 1.5f, 0.5f);
                // Returning false ends the action; the Frenzy goes on in frenzyTick until
                // frenzyUntil.
                return false;
            }
            return true;
        }
    }
}
