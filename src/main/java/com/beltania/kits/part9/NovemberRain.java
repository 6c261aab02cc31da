/*
 * Runs a rain-themed combat kit. A downpour moves with the user and stacks soak, from 0 to 5, on
 * enemies inside it, and each stack slows them by 6%. The constructor binds eight moves to slots,
 * and each user's State is created by newState and reached through rt.st(). The kit tick drives
 * the downpour pulses, soak decay and the storm cell, while the moves and the hit hooks write into
 * the same maps. Heavy Rain turns soak into damage and a root, and the ultimate sets a storm
 * centre that stormTick walks through wind-up, rain and a final drop without keeping the user
 * busy.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

// PART IX - November Rain. A downpour that follows the user and SOAKS enemies inside it:
// a stacking quantity (0-5) that slows them and feeds Heavy Rain. The ultimate drops a
// storm cell: a wind-up, 50 ticks of rain inside its ring, then a marked drop on the centre.
public class NovemberRain extends StandKit {

    /**
     * Dust options reused for the heavy-rain ground marks in rainFx and the Weighted Drop burst.
     */
    static final class_2390 NAVY = new class_2390(new Vector3f(0.25f, 0.32f, 0.62f), 1.0f); // November blue
    /**
     * Colours the rotating storm ring and the lethal ring drawn during the last 12 rain ticks.
     */
    static final class_2390 MAGENTA = new class_2390(new Vector3f(0.85f, 0.25f, 0.65f), 0.9f);
    /**
     * Key under which the soak slow is applied, so dry can lift exactly this modifier.
     */
    static final class_2960 SOAK_ID = Part9Util.id("november_rain_soak");
    /**
     * Tag keys for the soak label on enemies and the Heavy Rain and storm labels; each is cleared
     * by the same key it was shown with.
     */
    static final String K_SOAK = "nr_soak", K_HEAVY = "nr_heavy", K_STORM = "nr_storm";

    /**
     * The rain area is a vertical cylinder round the user, radius 3.2, from 1.5 below the feet to
     * 4.0 above, as tested in inRain; RAIN_H is also the height rain particles start from.
     */
    static final double RAIN_R = 3.2, RAIN_H = 4.0;
    /**
     * Downpour lasts 120 ticks, ending it sets at least a 40-tick signature cooldown, and soak
     * never exceeds 5.
     */
    static final int DOWNPOUR_TICKS = 120, DOWNPOUR_CD = 40, MAX_SOAK = 5;
    static final float HEAVY_COST = 30, SIDEWAYS_COST = 15, ULT_COST = 60;
    /**
     * Storm ring radius and the smaller lethal radius at its centre, both tested on the horizontal
     * plane only.
     */
    static final double STORM_R = 3.5, LETHAL_R = 1.5;
    /**
     * Storm timeline in ticks: 16 of wind-up, then 50 of rain, with the centre marked 12 ticks
     * before the drop.
     */
    static final int STORM_WIND = 16, STORM_RAIN = 50, LETHAL_TELL = 12;
    /**
     * Per-target ceiling on everything the storm deals, tracked in State.stormDealt.
     */
    static final float ULT_CAP = 10f;
    /**
     * Heavy Rain strikes on action tick 6 and hits everyone within 4 blocks of the user.
     */
    static final int HEAVY_WIND = 6;
    static final double HEAVY_R = 4.0;

    /**
     * Per-enemy soak: current stacks and the tick they were last wet, which the decay in tick
     * counts from.
     */
    static final class Soak { int stacks; int lastWet; }

    /**
     * Per-user kit state; its maps are keyed by the entity object and are emptied by clearSoak and
     * endStorm.
     */
    static final class State {
        /**
         * Tick the downpour ends; 0 means no rain, which stopRain checks so the cooldown is
         * applied once.
         */
        int downpourUntil;
        final Map<class_1309, Soak> soaked = new HashMap<>();
        class_243 storm;                // active storm-cell centre
        /**
         * Tick the storm was cast; stormTick takes its age as now minus this.
         */
        int stormStart;
        int stormEnd;
        final Map<class_1309, Float> stormDealt = new HashMap<>();   // ult 10 cap
        /**
         * Tick the curtain's damage halving stops; zeroed after one caught hit and when the
         * curtain action ends.
         */
        int curtainUntil;
    }

    /**
     * Sets display data and binds one move to each of eight slots; the Rainfall amounts in
     * resourceHow match those added in tick and onDealtHit.
     */
    public NovemberRain() {
        super("november_rain", "November Rain");
        this.rig = RigFamily.BEAST;
        this.palette = new int[]{0xE8ECF4, 0x23305E, 0xD0409A, 0x5A8CFF, 0x4A6FD8, 0x161A30};
        this.resourceName = "Rainfall";
        this.resourceColor = 0xFF5A8CFF;
        this.resourceHow = "Rainfall fills as the rain does its work: +3 for every drop or blow that lands, +2 a second for every enemy standing in your downpour. "
                + "Sideways Rain costs 15, Heavy Rain 30, November Rain 60.";
        this.role = "Close-range zone / soak and crush";
        this.canonStats = "??????";
        this.user = "Jodio Joestar";
        this.part = 9;
        this.plan = "Call a downpour around you and fight inside it: everyone who stays in your rain gets soaked and slower, and when they're soaked through, make the drops heavy enough to pin them to the floor.";

        set(Slot.JAB, new SteeredDrops());
        set(Slot.HEAVY, new WeightedDrop());
        set(Slot.SIGNATURE, new Downpour());
        set(Slot.SPECIAL_1, new HeavyRain());
        set(Slot.SPECIAL_2, new SidewaysRain());
        set(Slot.DEFENSIVE, new RainCurtain());
        set(Slot.MOBILITY, new RainSlide());
        set(Slot.ULTIMATE, new LethalRain());
    }

    /**
     * Each runtime gets its own State, so soak and storm data belong to one user.
     */
    @Override public Object newState() { return new State(); }

    // ===== hooks =====

    public static int soak(StandRuntime rt, class_1309 e) {
        // Reads without creating an entry, so an enemy never soaked returns 0.
        Soak s = ((State) rt.st()).soaked.get(e);
        return s == null ? 0 : s.stacks;
    }

    /**
     * True only strictly before the end tick; at now == downpourUntil the rain counts as over.
     */
    public static boolean raining(StandRuntime rt) { return ((State) rt.st()).downpourUntil > rt.now(); }

    // ends the downpour and puts the signature on at least its 2 s cooldown
    static void stopRain(StandRuntime rt, State s) {
        // Returns early when no rain is set, so repeated calls do not reapply the cooldown.
        if (s.downpourUntil <= 0) return;
        s.downpourUntil = 0;
        // Math.max keeps a longer cooldown already running: 60 left stays 60, 10 left becomes 40.
        rt.setCooldown(Slot.SIGNATURE, Math.max(rt.cooldownLeft(Slot.SIGNATURE), DOWNPOUR_CD));
    }

    /**
     * Measured from the user's current position, so the area moves with them. An enemy 3 blocks
     * out and 1 up gives 9 <= 10.24 and -1.5 < 1 < 4, so it is inside; at 3.3 out, 10.89 exceeds
     * 10.24.
     */
    static boolean inRain(StandRuntime rt, class_1309 e) {
        class_243 c = rt.p.method_19538();
        double dx = e.method_23317() - c.field_1352;
        double dz = e.method_23321() - c.field_1350;
        double dy = e.method_23318() - c.field_1351;
        return dx * dx + dz * dz <= RAIN_R * RAIN_R && dy > -1.5 && dy < RAIN_H;
    }

    static void addSoak(StandRuntime rt, class_1309 e, int n) {
        // Non-enemies and n <= 0 leave the map untouched.
        if (!Part9Util.enemy(rt, e) || n <= 0) return;
        State s = (State) rt.st();
        Soak k = s.soaked.computeIfAbsent(e, x -> new Soak());
        // Stacks clamp at MAX_SOAK: 4 stacks plus 3 gives min(5, 7) = 5.
        k.stacks = Math.min(MAX_SOAK, k.stacks + n);
        // Being soaked counts as being wet, which restarts the 30-tick decay timer.
        k.lastWet = rt.now();
        // The slow is computed from the whole stack count each time and reapplied under SOAK_ID,
        // so 5 stacks give -0.30.
        Part9Util.slow(e, SOAK_ID, -0.06 * k.stacks);   // 6% per stack, 30% at soaked
        Tags.show(e, K_SOAK, "SOAKED " + k.stacks + "/" + MAX_SOAK, 0xFF7CC8FF, 25);
        Part9Util.prompt(e, 0, 30);
        // Three stacks is also the threshold the playbook waits for before Heavy Rain and the
        // ultimate.
        if (k.stacks >= 3) Part9Util.prompt(rt.p, 38, 30); // your "the rain is heavy now" cue
        class_243 c = e.method_5829().method_1005();
        rt.level().method_14199(class_2398.field_11202, c.field_1352, c.field_1351 + 0.4, c.field_1350, 10, 0.3, 0.4, 0.3, 0.1);
    }

    /**
     * Removes the soak slow; the label is cleared only while method_31481 returns false for the
     * entity.
     */
    static void dry(class_1309 e) {
        Part9Util.unslow(e, SOAK_ID);
        if (!e.method_31481()) Tags.clear(e, K_SOAK);
    }

    /**
     * Dries every soaked enemy before emptying the map, so no slow outlives its entry.
     */
    static void clearSoak(State s) {
        for (class_1309 e : s.soaked.keySet()) dry(e);
        s.soaked.clear();
    }

    // ===== visuals =====

    static void rainFx(StandRuntime rt, class_243 c, double r, int drops, boolean heavy) {
        class_3218 level = rt.level();
        // Each drop lands at a random angle and a distance between 1.2 and r, leaving the inner
        // 1.2 blocks clear; with r = 3.2 the distance runs from 1.2 to 3.2.
        for (int i = 0; i < drops; i++) {
            double a = level.field_9229.method_43058() * Math.PI * 2;
            double d = 1.2 + level.field_9229.method_43058() * (r - 1.2);
            double x = c.field_1352 + Math.cos(a) * d, z = c.field_1350 + Math.sin(a) * d;
            level.method_14199(class_2398.field_18306, x, c.field_1351 + RAIN_H, z, 1, 0.05, 0.3, 0.05, 0.0);
            // Heavy rain marks every drop on the ground in navy; light rain splashes only every
            // third, such as drops 0, 3 and 6 of 8.
            if (heavy) level.method_14199(NAVY, x, c.field_1351 + 0.1, z, 1, 0.05, 0.02, 0.05, 0.0);
            else if (i % 3 == 0) level.method_14199(class_2398.field_11202, x, c.field_1351 + 0.1, z, 1, 0.05, 0.0, 0.05, 0.0);
        }
    }

    static void stormFx(StandRuntime rt, class_243 c, int t) {
        class_3218 level = rt.level();
        // Twelve ring points 30 degrees apart, turned 4 degrees further per tick of storm age, so
        // the ring turns once every 90 ticks.
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30 + t * 4);
            level.method_14199(MAGENTA, c.field_1352 + Math.cos(a) * STORM_R, c.field_1351 + 0.1,
                    c.field_1350 + Math.sin(a) * STORM_R, 1, 0, 0, 0, 0);
        }
        // A cloud of particles spread six blocks above the centre.
        level.method_14199(class_2398.field_11204, c.field_1352, c.field_1351 + 6, c.field_1350, 4, 2.1, 0.2, 2.1, 0.0);
    }

    // ===== tick =====

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // When Part9Util.out is false, rain, soak and storm are cleared at once, but only if one
        // of them is active, and the rest of the tick is skipped.
        if (!Part9Util.out(rt)) {
            if (s.downpourUntil > now || !s.soaked.isEmpty() || s.storm != null) {
                s.downpourUntil = 0;
                clearSoak(s);
                endStorm(rt, s);
            }
            return;
        }
        class_3218 level = rt.level();
        // A downpour that runs out on its own also goes through stopRain, so expiry sets the same
        // cooldown as pressing stop.
        if (s.downpourUntil > 0 && now >= s.downpourUntil) stopRain(rt, s);
        boolean raining = s.downpourUntil > now;

        if (raining) {
            if (now % 2 == 0) rainFx(rt, rt.p.method_19538(), RAIN_R, 3, false);
            // Once a second, each enemy inside the cylinder gains a soak and the user 2 Rainfall;
            // three enemies inside give +6 Rainfall.
            if (now % 20 == 0) {
                // During the pulse the runtime reports the signature slot as current and itself as
                // running; the earlier values are restored in finally even if a call throws.
                Slot outer = rt.curSlot;
                StandRuntime outerRt = StandRuntime.running;
                rt.curSlot = Slot.SIGNATURE;
                StandRuntime.running = rt;
                try {
                    // The 5.2-block search is wider than the rain; inRain then applies the exact
                    // cylinder.
                    for (class_1309 e : Part9Util.enemiesNear(rt, rt.p.method_19538(), RAIN_R + 2)) {
                        if (!inRain(rt, e)) continue;
                        addSoak(rt, e, 1);
                        rt.addResource(2);
                    }
                } finally {
                    rt.curSlot = outer;
                    StandRuntime.running = outerRt;
                }
            }
        }

        // soak decay: after 30 ticks unwet, 1 stack every 30 ticks
        var it = s.soaked.entrySet().iterator();
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        while (it.hasNext()) {
            var en = it.next();
            class_1309 e = en.getKey();
            Soak k = en.getValue();
            // Dead entities and those in another level are dried and dropped at once.
            if (!Part9Util.live(e) || e.method_37908() != level) { dry(e); it.remove(); continue; }
            // Standing in active rain keeps lastWet fresh, so decay only starts once they leave
            // it.
            if (raining && inRain(rt, e)) k.lastWet = now;
            // Thirty ticks after last wet, one stack is lost and the timer restarts, so 5 stacks
            // take 150 ticks outside the rain to clear.
            if (now - k.lastWet >= 30) {
                k.stacks--;
                k.lastWet = now;
                // At zero stacks the slow and label go and the entry is removed.
                if (k.stacks <= 0) { dry(e); it.remove(); continue; }
                // Otherwise the slow is reapplied for the smaller count, 4 stacks giving -0.24.
                Part9Util.slow(e, SOAK_ID, -0.06 * k.stacks);
            }
            // The label is refreshed every 10 ticks with a 15-tick life, so it stays up between
            // refreshes.
            if (now % 10 == 0) {
                Tags.show(e, K_SOAK, "SOAKED " + k.stacks + "/" + MAX_SOAK, 0xFF7CC8FF, 15);
                class_243 c = e.method_19538();
                level.method_14199(class_2398.field_11232, c.field_1352, c.field_1351 + e.method_17682(),
                        c.field_1350, 2, 0.25, 0.1, 0.25, 0.0);
            }
        }

        // The storm runs from the kit tick rather than the ultimate's action, so it continues
        // while the user does other things.
        stormTick(rt, s, now);
    }

    // the storm cell: tell -> rain -> marked drop
    static void stormTick(StandRuntime rt, State s, int now) {
        // t is the storm's age. Ticks 0 to 15 are wind-up and 16 to 65 are rain, with r = t - 16
        // from 0 to 49. The drop falls on the first tick with r >= 50 and then ends the storm.
        if (s.storm == null) return;
        class_243 c = s.storm;
        int t = now - s.stormStart;
        if (t % 2 == 0) stormFx(rt, c, t);
        if (t < STORM_WIND) {
            // During wind-up, enemies within 4.5 blocks get a prompt every 4 ticks.
            if (t % 4 == 0) for (class_1309 e : Part9Util.enemiesNear(rt, c, STORM_R + 1))
                Part9Util.prompt(e, 2, 12);
            return;
        }
        class_3218 level = rt.level();
        int r = t - STORM_WIND;
        if (r < STORM_RAIN) {
            // Six random drops a tick inside the ring, falling from five blocks up.
            for (int i = 0; i < 6; i++) {
                double a = level.field_9229.method_43058() * Math.PI * 2;
                double d = level.field_9229.method_43058() * STORM_R;
                level.method_14199(class_2398.field_18306, c.field_1352 + Math.cos(a) * d, c.field_1351 + 5,
                        c.field_1350 + Math.sin(a) * d, 1, 0, 0.4, 0, 0.0);
            }
            // Pulses land at r = 0, 5, ..., 45, ten in all; at full value that is 5.5 damage, and
            // addSoak caps the soak they add at 5.
            if (r % 5 == 0) {
                for (class_1309 e : Part9Util.enemiesNear(rt, c, STORM_R + 1.5)) {
                    double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
                    // The search reaches 5 blocks, but only enemies within 3.5 horizontally are
                    // hit; height is not checked.
                    if (dx * dx + dz * dz > STORM_R * STORM_R) continue;
                    stormHit(rt, s, e, 0.55f, 4);
                    addSoak(rt, e, 1);
                    Part9Util.cue(e, 981, 8, 2.0, 0, -1);
                }
                rt.soundAt(c, class_3417.field_28035, 1.2f, 0.6f);
            }
            // At r = 38 nearby enemies get a 16-tick warning, which covers the drop 12 ticks later
            // at r = 50.
            if (r == STORM_RAIN - 12) {
                for (class_1309 e : Part9Util.enemiesNear(rt, c, STORM_R + 3))
                    Tags.show(e, K_STORM, "THE DROP FALLS - LEAVE THE CENTRE", 0xFFFF5A5A, LETHAL_TELL + 4);
                rt.soundAt(c, class_3417.field_19167, 1.0f, 1.6f);
            }
            // From r = 38, every other tick, the 1.5-block lethal ring is drawn with 10 points 36
            // degrees apart.
            if (r >= STORM_RAIN - 12 && r % 2 == 0) { // draw the marked ring round the centre
                for (int i = 0; i < 10; i++) {
                    double a = Math.toRadians(i * 36);
                    level.method_14199(class_2398.field_18306, c.field_1352 + Math.cos(a) * LETHAL_R, c.field_1351 + 0.2,
                            c.field_1350 + Math.sin(a) * LETHAL_R, 1, 0, 0, 0, 0);
                    level.method_14199(MAGENTA, c.field_1352 + Math.cos(a) * LETHAL_R, c.field_1351 + 0.15,
                            c.field_1350 + Math.sin(a) * LETHAL_R, 1, 0, 0, 0, 0);
                }
            }
            return;
        }
        // the lethal drop on the centre
        level.method_14199(class_2398.field_11202, c.field_1352, c.field_1351 + 0.2, c.field_1350, 60, 0.75, 0.2, 0.75, 0.3);
        rt.soundAt(c, class_3417.field_14737, 1.4f, 0.6f);
        // Candidates within 3 blocks are filtered to 1.5 horizontally and hit for 3 with 12 stun,
        // still under the per-target cap.
        for (class_1309 e : Part9Util.enemiesNear(rt, c, LETHAL_R * 2)) {
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            if (dx * dx + dz * dz > LETHAL_R * LETHAL_R) continue;
            stormHit(rt, s, e, 3f, 12);
        }
        // The storm ends in the same tick as the drop, which also resets stormDealt.
        endStorm(rt, s);
    }

    static void stormHit(StandRuntime rt, State s, class_1309 e, float dmg, int stun) {
        // Caps storm damage per target at ULT_CAP: with 9.7 already dealt, a 0.55 pulse is cut to
        // 0.3; at 9.995 dealt, the 0.005 left is under 0.01 and no hit is made.
        float dealt = s.stormDealt.getOrDefault(e, 0f);
        float d = Math.min(dmg, ULT_CAP - dealt);
        if (d <= 0.01f) return;
        Hit h = Hit.of(rt.p, e, d).stun(stun)
                .flags(2112).slot(Slot.ULTIMATE);
        h.origin = e.method_19538().method_1031(0, 3, 0);
        // Only a hit Combat.hit accepts is recorded, and by h.dealt rather than the requested
        // amount.
        if (Combat.hit(h)) s.stormDealt.put(e, dealt + h.dealt);
    }

    static void endStorm(StandRuntime rt, State s) {
        // Labels are cleared only when a storm exists and rt.p.method_14239() is false; the centre
        // and damage record are reset in every case, so a new cast starts from zero.
        if (s.storm != null && !rt.p.method_14239()) {
            for (class_1309 e : Part9Util.enemiesNear(rt, s.storm, STORM_R + 4))
                Tags.clear(e, K_STORM);
            Part9Util.clearOthers(rt.p, K_STORM);
        }
        s.storm = null;
        s.stormDealt.clear();
    }

    // ===== combat hooks =====

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits with flag 4096 or 64, or with no target, give neither Rainfall nor soak.
        if (hit.has(4096) || hit.target == null) return;
        if (hit.has(64)) return;
        // Any other hit gives 3 Rainfall, blocked or not; only unblocked hits go on to soak.
        rt.addResource(3);
        if (hit.blocked) return;
        // Soak comes from one of three sources: a projectile whose visual is nr_drop, the jab
        // whose count is 2 (the third, by its info), or a Weighted Drop at full charge.
        if (hit.via instanceof StandProjectileEntity sp && "nr_drop".equals(sp.visual())) {
            addSoak(rt, hit.target, 1);       // sideways drops soak on landing
        } else if (rt.action instanceof SteeredDrops && ActionData.of(rt).count == 2) {
            addSoak(rt, hit.target, 1);       // 3-hit finisher
        } else if (rt.action instanceof WeightedDrop w && ActionData.of(rt).charge >= w.maxCharge) {
            addSoak(rt, hit.target, 1);       // fully charged drop
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Halving applies only while the curtain action runs and before curtainUntil, and never to
        // hits with flag 32, 64 or 4096.
        if (rt.action instanceof RainCurtain && rt.now() < s.curtainUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing curtainUntil limits the halving to one hit.
            s.curtainUntil = 0;
            ActionData.of(rt).flag = true;   // counts as a catch: no whiff recovery
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14737, 1.0f, 1.4f);
            class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4)).method_1031(0, 1, 0);
            rt.level().method_14199(class_2398.field_11202, c.field_1352, c.field_1351, c.field_1350, 30, 0.6, 0.6, 0.6, 0.1);
        }
        // Returns false in every case; the curtain's only effect on the hit is the lower damage.
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // Desummoning clears the rain without stopRain, so no signature cooldown is set here.
        s.downpourUntil = 0;
        clearSoak(s);
        endStorm(rt, s);
    }

    @Override
    public void onRemove(StandRuntime rt) {              // no soak left stranded on enemies
        State s = (State) rt.st();
        // Guards against a runtime whose state was never created.
        if (s == null) return;
        s.downpourUntil = 0;
        clearSoak(s);
        endStorm(rt, s);
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 means the downpour is active, and Downpour.label reads it.
        int f = s.downpourUntil > rt.now() ? 1 : 0;
        for (var en : s.soaked.entrySet())
            if (en.getValue().stacks > 0 && en.getKey().method_5739(rt.p) <= RAIN_R + 1.5) { f |= 2; break; }
        return f;
    }

    /**
     * Same lookup as soak, but for the bot context's current target.
     */
    static int soakOf(Ctx c) {
        Soak k = ((State) c.st()).soaked.get(c.target);
        return k == null ? 0 : k.stacks;
    }

    // ===== bot playbook =====

    @Override
    public Playbook playbook() {
        // Options are gated so the downpour is only cast when not raining, and Heavy Rain only
        // with 30 Rainfall and 3 soak on the target. The ultimate needs 60 Rainfall and a target
        // that is stunned, soaked to 3 or below half health.
        return new Playbook("Open a downpour and stay on top of them so the rain soaks them; poke with sideways rain while they close; "
                + "when they're soaked through, make the rain heavy and pin them; drop the storm on them when they're slowed")
                .range(2.6).mobility(0.6f)
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 6).noLos().weight(8).when(c -> !raining(c.rt)).note("downpour"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(3))
                .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.6).weight(3).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.SPECIAL_2).range(4, 11).weight(4).when(c -> c.meter() >= 25).note("sideways rain"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.9).noLos().weight(7)
                        .when(c -> c.meter() >= 30 && soakOf(c) >= 3).note("heavy rain"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
                .opt(Opt.tap(Slot.MOBILITY).range(5, 12).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 14).weight(10)
                        .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || soakOf(c) >= 3 || c.targetHp() < 0.5f))
                        .note("storm cell"));
    }

    // ================== moves ==================

    // M1: steered drops
    static final class SteeredDrops extends ChainJab {
        SteeredDrops() {
            // Three strikes at 3.6 reach; the third has more damage, stun and push.
            super("Steered Drops", 3, 5,
                    Strike.of(1.5f).reach(3.6).radius(0.7).stun(6).push(0.2).sound(class_3417.field_28035, 1.4f),
                    Strike.of(1.5f).reach(3.6).radius(0.7).stun(7).push(0.2).sound(class_3417.field_28035, 1.2f),
                    Strike.of(2.2f).reach(3.6).radius(0.7).stun(10).push(0.5).sound(class_3417.field_14737, 1.3f));
            info("3 drops steered onto what's in front, 1.5 / 1.5 / 2.2 dmg, 3.6 reach (+3 Rainfall a hit); the third, unguarded, soaks them by 1");
        }

        @Override
        protected Strike strike(StandRuntime rt, int i) {
            // Particles appear 2.6 blocks along the look from the eye before each strike; the hit
            // itself is left to the parent.
            class_243 at = rt.p.method_33571().method_1019(rt.look().method_1021(2.6));
            rt.level().method_14199(class_2398.field_18306, at.field_1352, at.field_1351 + 1.2, at.field_1350, 6, 0.15, 0.3, 0.15, 0);
            rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351, at.field_1350, 6, 0.2, 0.2, 0.2, 0.05);
            return super.strike(rt, i);
        }
    }

    // M2: charged heavy drop
    static final class WeightedDrop extends ChargedStrike {
        WeightedDrop() {
            // Damage ranges from the 2.6 strike to the 4.2 one; only the stronger strike carries
            // flag 8.
            super("Weighted Drop", 70, 10,
                    Strike.of(2.6f).reach(3.4).radius(0.8).stun(8).push(0.5).sound(class_3417.field_14737, 1.0f),
                    Strike.of(4.2f).reach(3.8).radius(0.8).stun(14).push(0.9).flags(8)
                            .sound(class_3417.field_14737, 0.6f));
            this.stamina = 10;
            this.info = "Hold up to 10 ticks: one drop made heavy, 2.6 to 4.2 dmg, 3.4 to 3.8 reach; "
                    + "a full charge cracks guard and, unguarded, soaks them by 1";
        }

        @Override
        protected void onFire(StandRuntime rt, float charge) {
            class_243 at = rt.p.method_33571().method_1019(rt.look().method_1021(3.0));
            // Particle count grows with charge as 10 + 30 × charge, so 40 when charge is 1.
            rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351, at.field_1350,
                    (int) (10 + 30 * charge), 0.4, 0.4, 0.4, 0.2);
            rt.level().method_14199(NAVY, at.field_1352, at.field_1351 + 1, at.field_1350, 8, 0.1, 0.6, 0.1, 0);
        }
    }

    // S1: Downpour - the terrain of the fight; follow-up stops it
    static final class Downpour extends Move {
        Downpour() {
            super("Downpour", 0);
            this.stamina = 6;
            // The cooldown quoted here is set by stopRain when the rain ends.
            this.info = "Rain falls in a " + RAIN_R + "-block radius round you (" + (int) RAIN_H + " high) for " + (DOWNPOUR_TICKS / 20) + " s and "
                    + "moves with you. Every second, each enemy in it is soaked by 1 (" + MAX_SOAK + " at most: 6% slower per soak) and you gain "
                    + "+2 Rainfall. Soaked people dry off 1 soak every 1.5 s outside your rain. Press again while it rains: it stops. "
                    + (DOWNPOUR_CD / 20) + " s cooldown once the rain stops";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // Only acts while rain is on; otherwise it returns false.
            if (s.downpourUntil <= rt.now()) return false;
            stopRain(rt, s);
            rt.sound(class_3417.field_15020, 0.4f, 1.6f);
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Sets the end 120 ticks ahead; the kit tick reads it for pulses and expiry.
            s.downpourUntil = rt.now() + DOWNPOUR_TICKS;
            rt.anim(7);
            rt.sound(class_3417.field_15020, 0.8f, 1.0f);
            rainFx(rt, rt.p.method_19538(), RAIN_R, 30, false);
            Part9Util.showOthers(rt.p, "nr_rainlabel", "DOWNPOUR", 0xFF7CC8FF, 30);
            return false;
        }

        @Override
        public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Stop Rain" : name; }
    }

    // S2: heavy rain - stun on contact, root if unguarded, uses up soak
    static final class HeavyRain extends Move {
        HeavyRain() {
            super("Heavy Rain", 120);
            this.stamina = 6;
            this.resourceCost = HEAVY_COST;
            this.info = (int) HEAVY_COST + " Rainfall. " + HEAVY_WIND + "-tick wind-up (HEAVY RAIN over you, the rain darkens), then "
                    + "everyone within " + (int) HEAVY_R + " is pressed down by the drops: 1.2 dmg +0.35 per soak (2.95 at " + MAX_SOAK + "), "
                    + "10 stun and, unguarded, rooted for 12 ticks; their soak is used up. Nobody in reach: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only the meter is checked here; the cost is taken on the strike tick, so a wind-up
            // cut short costs nothing.
            if (rt.resource < HEAVY_COST) {
                rt.deny("Needs " + (int) HEAVY_COST + " Rainfall");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.windup(HEAVY_WIND);
            rt.anim(7);
            Part9Util.showOthers(rt.p, K_HEAVY, "HEAVY RAIN", 0xFFFF5A5A, 12);
            // Enemies within 4 blocks get a prompt as the wind-up starts.
            for (class_1309 e : Part9Util.enemiesNear(rt, rt.p.method_19538(), HEAVY_R))
                Part9Util.prompt(e, 1, 10);
            rt.sound(class_3417.field_15020, 1.0f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t < HEAVY_WIND) {
                if (t % 2 == 0) rainFx(rt, rt.p.method_19538(), 3.6, 6, true);
                return true;
            }
            if (t == HEAVY_WIND) {
                State s = (State) rt.st();
                List<class_1309> who = Part9Util.enemiesNear(rt, rt.p.method_19538(), HEAVY_R);
                // With no enemy in reach, or if spending fails, nothing is hit and 6 ticks of
                // recovery and a 20-tick cooldown follow.
                if (who.isEmpty() || !rt.spendResource(HEAVY_COST)) {
                    rt.deny("Nobody in your rain");
                    rt.recover(6);
                    Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    return false;
                }
                int now = rt.now();
                for (class_1309 e : who) {
                    Soak k = s.soaked.get(e);
                    int stacks = k == null ? 0 : k.stacks;
                    // Damage is 1.2 plus 0.35 per stack: 0 soak gives 1.2, 3 gives 2.25, 5 gives
                    // 2.95.
                    Hit h = Hit.of(rt.p, e, 1.2f + 0.35f * stacks).stun(10).flags(2048);
                    h.origin = e.method_19538().method_1031(0, 3, 0);
                    // The root needs a hit that lands and is not blocked.
                    if (Combat.hit(h) && !h.blocked)
                        Status.of(e).root(now, 12);
                    // Soak is used up whether or not the hit landed.
                    if (k != null) { s.soaked.remove(e); dry(e); }
                    Part9Util.cue(e, 981, 12, 1.0, 0, -1);
                    class_243 c = e.method_19538();
                    rt.level().method_14199(class_2398.field_11202, c.field_1352, c.field_1351 + 0.1, c.field_1350, 30, 0.5, 0.1, 0.5, 0.2);
                }
                rt.sound(class_3417.field_14737, 1.4f, 0.5f);
                Part9Util.clearOthers(rt.p, K_HEAVY);
            }
            // The action runs through tick 11, five ticks after the strike.
            return t < HEAVY_WIND + 6;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // An interrupted cast clears the HEAVY RAIN label that the strike would otherwise
            // clear.
            if (interrupted) Part9Util.clearOthers(rt.p, K_HEAVY);
        }
    }

    // S3: sideways rain projectiles that soak on landing
    static final class SidewaysRain extends Move {
        SidewaysRain() {
            super("Sideways Rain", 80);
            this.stamina = 6;
            this.resourceCost = SIDEWAYS_COST;
            this.info = (int) SIDEWAYS_COST + " Rainfall. 4-tick lean, then 5 drops fly level along your aim in a narrow fan "
                    + "(about 12 blocks): 0.8 dmg and 4 stun each, and each one that lands unguarded soaks them by 1";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < SIDEWAYS_COST) {
                rt.deny("Needs " + (int) SIDEWAYS_COST + " Rainfall");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Unlike Heavy Rain, the Rainfall is taken at start.
            if (!rt.spendResource(SIDEWAYS_COST)) return false;
            rt.windup(4);
            rt.anim(8);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // All five drops fire together on tick 4, after the lean.
            if (t == 4) {
                class_243 eye = rt.p.method_33571();
                class_243 look = rt.look();
                // i runs from -2 to 2; the sideways offset is i × 4 and the vertical is (i % 2) ×
                // 1.5, which in Java gives 0, -1.5, 0, 1.5, 0.
                for (int i = -2; i <= 2; i++) {
                    // The nr_drop visual is what onDealtHit checks to soak on landing.
                    StandProjectileEntity p = Shots.projectile(rt, "nr_drop", 0.8f, 4);
                    p.life = 8;
                    p.push = 0.15;
                    p.method_5875(true);
                    Shots.fire(rt, p, eye.method_1019(look.method_1021(0.8)).method_1031(0, -0.2, 0),
                            Shots.spread(look, i * 4, (i % 2) * 1.5), 1.6);
                }
                rt.sound(class_3417.field_14946, 0.8f, 1.6f);
            }
            // Ends after tick 7.
            return t < 8;
        }
    }

    // S4: a dense timed shower that knocks down projectiles and halves the next hit
    static final class RainCurtain extends Move {
        RainCurtain() {
            super("Rain Curtain", 110);
            this.info = "10-tick window: a dense shower round you knocks down every enemy projectile that comes within 3.5"
                    + ", and the next hit (not binds, ultimates or damage over time) is halved. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resetting the action data makes the catch flag start false for this cast.
            ActionData.reset(rt);
            ((State) rt.st()).curtainUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15020, 0.9f, 1.3f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Through tick 10, enemy projectiles within 3.5 of a point 1 block above the user are
            // removed, except those whose owner is a teammate.
            if (t <= 10) {
                rainFx(rt, rt.p.method_19538(), 3.5, 8, true);
                for (class_1676 pr : Shots.enemyProjectiles(rt.level(), rt.p,
                        rt.p.method_19538().method_1031(0, 1, 0), 3.5)) {
                    if (pr.method_24921() instanceof class_1309 o && Part9Util.teammate(rt.p, o)) continue;
                    class_243 c = pr.method_19538();
                    rt.level().method_14199(class_2398.field_11202, c.field_1352, c.field_1351, c.field_1350, 10, 0.2, 0.2, 0.2, 0.1);
                    pr.method_31472();
                    // The flag records a catch, from a removed projectile here or from a halved
                    // hit in onIncoming.
                    d.flag = true;
                }
            }
            // With no catch by tick 11 the whiff costs 14 recovery; a catch keeps the action to
            // tick 12 with no recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closes the halving window however the action ends.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).curtainUntil = 0;
        }
    }

    // S5: a short dash
    static final class RainSlide extends Move {
        RainSlide() {
            super("Rain Slide", 50);
            this.stamina = 10;
            this.info = "A 5-block slide the way you're moving (forward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            Part9Util.dash(rt, 1.05, 0.12, false);
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11202, f.field_1352, f.field_1351 + 0.1, f.field_1350, 16, 0.4, 0.05, 0.4, 0.1);
            rt.sound(class_3417.field_14737, 0.6f, 1.6f);
            return false;
        }
    }

    // U: the storm cell
    static final class LethalRain extends Move {
        LethalRain() {
            super("November Rain", 850);
            this.stamina = 10;
            this.resourceCost = ULT_COST;
            this.info = (int) ULT_COST + " Rainfall. A storm cell over the spot you aim at (16 blocks): "
                    + STORM_WIND + "-tick wind-up (cloud and a " + STORM_R + "-block ring), then "
                    + STORM_RAIN + " ticks of rain inside the ring - " + 0.55 + " dmg every 5 ticks and 1 soak to everyone in it - "
                    + "and a last drop on the centre, marked " + LETHAL_TELL + " ticks ahead (" + LETHAL_R + " radius): "
                    + "3 dmg, 12 stun. Ultimate, " + (int) ULT_CAP + " at most per person. You can act once it's cast";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Rainfall");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The meter is spent first; a failed spend starts nothing.
            if (!rt.spendResource(ULT_COST)) return false;
            State s = (State) rt.st();
            // A running storm is ended first, clearing its labels and damage record.
            endStorm(rt, s); // one cell at a time
            class_1309 t = Part9Util.findTarget(rt, 16, 20);
            // Centres on the floor under a target found within 16 blocks, else on the aimed floor
            // point.
            class_243 at = t != null ? Part9Util.floor(rt, t.method_19538()) : Part9Util.aimFloor(rt, 16, 6);
            s.storm = at;
            s.stormStart = rt.now();
            // The action lasts 10 ticks, 6 fewer than the storm wind-up, so the user is free
            // before the rain starts.
            rt.windup(STORM_WIND - 6);
            rt.anim(7);
            Part9Util.showOthers(rt.p, K_STORM, "NOVEMBER RAIN", 0xFFFF5A5A, 20);
            rt.sound(class_3417.field_14865, 0.6f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < STORM_WIND - 6;
        }
    }
}
