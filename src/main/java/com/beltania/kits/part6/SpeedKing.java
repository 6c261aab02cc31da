/*
 * Runs a heat-storing fighter: Heat comes from landed hits, a once-per-second trickle near heat
 * sources and Draw Heat, and is spent on floor traps and two cash-in moves. Each user has a State
 * that the moves write into and that the kit's tick walks every tick, arming and triggering floor
 * points, counting down hot spots, boiling and chill, and clearing their tags and slows when they
 * run out. onDealtHit adds jab follow-ups on a hot spot, and onIncoming halves hits during Hot
 * Skin or Draw Heat. onRemove drops the tracked marks and their slows, and playbook gives the AI
 * its move choices.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

import org.joml.Vector3f;

/** Speed King: stores heat on the floor and on bodies. Stepping on a stored point or taking
 *  a palm leaves a HOT SPOT, which jabs, a second palm, Boil the Blood or Burst the Temples
 *  cash in. Draw Heat refills the meter. */
public class SpeedKing extends StandKit {

    /**
     * A stored floor point, where armAt is the first tick it can trigger and until is the tick
     * tick() drops it; stored at tick 1000 it arms at 1012 and expires at 1412.
     */
    static final class Point {
        final class_243 pos;
        final int armAt, until;
        Point(class_243 pos, int armAt, int until) {
            this.pos = pos; this.armAt = armAt; this.until = until;
        }
    }

    /**
     * Per-user state created by newState; each map keys a target to the tick its effect ends, and
     * an entry counts only while now is below that tick.
     */
    static final class State {
        final List<Point> points = new ArrayList<>();
        /**
         * One entry per target, so a second palm overwrites the expiry instead of stacking.
         */
        final Map<class_1309, Integer> spots = new HashMap<>();    // expiry
        /**
         * Filled only by Boil the Blood with now + 80; tick() applies the slow and the damage
         * pulses from it.
         */
        final Map<class_1309, Integer> boiling = new HashMap<>();
        /**
         * Filled only by Draw Heat with now + 40, which is 2 s.
         */
        final Map<class_1309, Integer> chilled = new HashMap<>();
        /**
         * skinUntil bounds Hot Skin's parry window and is zeroed once it absorbs a hit; sinkUntil
         * bounds Draw Heat's fire-feeding window; 0 means the window is closed.
         */
        int skinUntil, sinkUntil;
        /**
         * incomeWindow is the tick the current 20-tick window opened, and incomeUsed sums what
         * income() has paid out within it.
         */
        int incomeWindow; float incomeUsed;                        // <=1 resource/s
    }

    /**
     * Binds one move per slot; the info, resourceHow and plan strings are player-facing text that
     * repeats the constants below (15/20/60 costs, 1.1 and 2.0 jab extras), so any change to those
     * numbers needs the text changed too.
     */
    public SpeedKing() {
        super("speed_king", "Speed King");
        this.rig = RigFamily.HUMANOID;
        this.palette = new int[] { 0xE8833A, 0xB3233A, 0xE9B44C, 0xFFE2A8 };
        this.resourceName = "Heat"; this.resourceColor = 0xFFFF7A3A;
        this.extraName = "Points";
        this.resourceHow = "+3 per hit, +20 from Draw Heat, +1/s in the sun or beside fire or "
            + "lava. Store Heat costs 15, Boil the Blood 20, Burst the Temples 60.";
        this.role = "Heat storer / touch trapper"; this.canonStats = "??????"; this.user = "Jobin Higashikata";
        this.part = 8;
        this.plan = "Store heat in a touch: hide hot points on the floor where they'll step, put "
            + "a hot spot on their body with every palm, then cash it in - boil their blood or "
            + "put the heat on their temples.";

        set(Slot.JAB, new ChainJab("Speed King Rush", 3, 5,
            Strike.of(1.7f).reach(3.0).stun(5).push(0.3).sound(class_3417.field_14625, 1.3f),
            Strike.of(1.8f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14625, 1.5f),
            Strike.of(2.3f).reach(3.0).stun(9).push(0.9).sound(class_3417.field_14999, 1.2f))
            .anims(new int[]{1, 2}, 12)
            .info("3 fast hits, 3 reach: 1.7 / 1.8 / 2.3 dmg, +3 Heat each. The first two hits "
                + "on a HOT SPOT add 1.1 fire each; the third sets it off: +2 fire dmg, and the "
                + "spot is spent"));
        set(Slot.HEAVY, new SearingPalm());
        set(Slot.SIGNATURE, new StoreHeat());
        set(Slot.SPECIAL_1, new BoilTheBlood());
        set(Slot.SPECIAL_2, new DrawHeat());
        set(Slot.DEFENSIVE, new HotSkin());
        set(Slot.MOBILITY, new HeatHaze());
        set(Slot.ULTIMATE, new BurstTheTemples());
    }

    /**
     * Every method here casts rt.st() to State, so this must keep returning a State.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Public wrapper over hotSpot for callers outside this class.
     */
    public static boolean hasHotSpot(StandRuntime rt, class_1309 e) { return hotSpot(rt, e); }
    /**
     * False for a null target, a target with no entry, or one whose expiry has passed.
     */
    public static boolean boiling(StandRuntime rt, class_1309 e) {
        State s = rt.st();
        Integer u = e == null ? null : s.boiling.get(e);
        return u != null && rt.now() < u;
    }
    /**
     * Points are kept in insertion order (StoreHeat appends and trims index 0), so i = 0 is the
     * oldest; an index past the end gives null.
     */
    public static class_243 pointAt(StandRuntime rt, int i) {
        State s = rt.st();
        return i < s.points.size() ? s.points.get(i).pos : null;
    }
    /**
     * Same count that extra() reports as "Points".
     */
    public static int points(StandRuntime rt) { return ((State) rt.st()).points.size(); }

    /**
     * Particle options built from an RGB vector and a scale; EMBER_SMALL marks minor heat, SHIMMER
     * the stored points and parry, FROST the chill.
     */
    static final class_2390 EMBER = new class_2390(new Vector3f(1f, 0.45f, 0.15f), 1.0f);
    static final class_2390 EMBER_SMALL = new class_2390(new Vector3f(1f, 0.55f, 0.2f), 0.5f);
    static final class_2390 SHIMMER = new class_2390(new Vector3f(1f, 0.86f, 0.7f), 0.4f);
    static final class_2390 FROST = new class_2390(new Vector3f(0.72f, 0.88f, 1f), 0.7f);

    /**
     * Tag keys passed to Tags.show and Tags.clear; K_TEMPLE serves both the warning shown to other
     * players and the mark on the ultimate's target.
     */
    static final String K_SPOT = "sk_spot", K_BOIL = "sk_boil", K_CHILL = "sk_chill",
        K_TEMPLE = "sk_temple", K_SINK = "sk_sink";
    /**
     * Separate ids let the boil slow and the chill slow be applied and removed independently on
     * the same target.
     */
    static final class_2960 BOIL_SLOW = BatchFUtil.id("speed_king_boil");
    static final class_2960 CHILL_SLOW = BatchFUtil.id("speed_king_chill");

    /**
     * Checked in canStart or the move's own tick and spent with spendResource; BOIL_COST also
     * feeds hudCost.
     */
    static final float STORE_COST = 15, BOIL_COST = 20, ULT_COST = 60;
    /**
     * In ticks: a point arms 12 ticks after storing and then lives 400 more (20 s); at most 3
     * points exist; a hot spot lasts 160 ticks (8 s).
     */
    static final int POINT_LIFE = 400, POINT_ARM = 12, MAX_POINTS = 3, SPOT_TICKS = 160;
    /**
     * Horizontal trigger radius of a point; the vertical test in tick() is separate (under 1.2).
     */
    static final double POINT_R = 1.5;
    /**
     * SPOT_TOUCH is the extra hit from each of the first two jabs on a hot spot, and JAB_BURST the
     * hit from the third jab, which spends the spot.
     */
    static final float SPOT_TOUCH = 1.1f, JAB_BURST = 2.0f;
    /**
     * Searing Palm reach, slightly longer than the 3.0 jab reach.
     */
    static final double PALM_REACH = 3.3;

    /** Shows a tag on {@code on} to the other players within 48 blocks. */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        // Only runs on a class_3218 level; otherwise nothing is shown.
        if (!(on.method_37908() instanceof class_3218 s)) return;
        for (class_3222 p : s.method_18456()) {
            // Compares squared distance, 48 * 48 = 2304, so no square root is needed; the tagged
            // entity itself never gets the tag.
            if (p == on || p.method_5858(on) >= 48 * 48) continue;
            Tags.showTo(p, on, key, text, color, ticks);
        }
    }

    /**
     * A spot planted at tick 100 expires at 260, so this is true for ticks 100 to 259; an expired
     * entry stays in the map until tick() removes it.
     */
    static boolean hotSpot(StandRuntime rt, class_1309 e) {
        State s = rt.st();
        Integer u = e == null ? null : s.spots.get(e);
        return u != null && rt.now() < u;
    }

    /**
     * put overwrites any earlier expiry, so planting on a marked target restarts the full 160
     * ticks rather than adding to them.
     */
    static void plantSpot(StandRuntime rt, class_1309 e) {
        State s = rt.st();
        s.spots.put(e, rt.now() + SPOT_TICKS);
        Tags.show(e, K_SPOT, "HOT SPOT " + BatchFUtil.secs(SPOT_TICKS), 0xFFFFC94A, 15);
        // Cue 885 is started here with SPOT_TICKS and sent again with 0 on consume, expiry and
        // removal; those calls must stay matched.
        BatchFUtil.cue(e, 885, SPOT_TICKS, 0, 0, rt.p.method_5628());
        rt.level().method_14199(EMBER, e.method_23317(), e.method_23318() + 1.0,
            e.method_23321(), 8, 0.25, 0.3, 0.25, 0.01);
    }

    /**
     * Returns false and changes nothing for an absent or expired spot; only a live spot is removed
     * and its tag and cue cleared.
     */
    static boolean consumeSpot(StandRuntime rt, class_1309 e) {
        State s = rt.st();
        if (!hotSpot(rt, e)) return false;
        s.spots.remove(e);
        Tags.clear(e, K_SPOT);
        BatchFUtil.cue(e, 885, 0, 0, 0, rt.p.method_5628());
        return true;
    }

    /** Fire/lava within 2 blocks or open sun. */
    static boolean nearHeat(class_3218 level, class_1309 e) {
        class_2338 at = e.method_24515();
        // All three calls must hold: two level checks and one on the block above the entity's
        // position.
        if (level.method_8530() && !level.method_8419() && level.method_8311(at.method_10084())) return true;
        // Scans a 5 x 3 x 5 box, 75 positions, and returns on the first block that matches either
        // block tag or whose fluid matches the fluid tag.
        for (class_2338 p : class_2338.method_10097(at.method_10069(-2, -1, -2), at.method_10069(2, 1, 2))) {
            class_2680 s = level.method_8320(p);
            if (s.method_26164(class_3481.field_21952) || s.method_26164(class_3481.field_23799)
                || s.method_26227().method_15767(class_3486.field_15518)) return true;
        }
        return false;
    }

    /**
     * Caps payouts at 1.0 per 20-tick window; with the window opened at tick 40 and 0.6 used, a
     * call at 50 for 1 pays 0.4, and at tick 60 the window resets and pays in full again.
     */
    static void income(StandRuntime rt, float amount) {
        State s = rt.st();
        int now = rt.now();
        if (now - s.incomeWindow >= 20) { s.incomeWindow = now; s.incomeUsed = 0; }
        // give is never above what remains of the 1.0 cap, and the early return skips a zero or
        // negative payout.
        float give = Math.min(amount, 1.0f - s.incomeUsed);
        if (give <= 0) return;
        s.incomeUsed += give;
        rt.addResource(give);
    }

    /**
     * Shown as the "Points" counter.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).points.size(); }

    /** Heat per hit, and the jab follow-ups on a hot spot. */
    @Override public void onDealtHit(StandRuntime rt, Hit h) {
        // Hits carrying bit 4096 or 64 give no Heat: the boil pulse flags 4244 contain 4096, and
        // the ultimate's 96 and 84 contain 64.
        if (h.has(4096) || h.has(64)) return;
        rt.addResource(3);
        class_1309 e = h.target;
        if (h.has(4) && h.has(2048)) return;   // follow-up fire hits trigger no further follow-ups
        // While ActionData.of(rt).count is below 2 during a jab chain, an unblocked hit on a live
        // hot spot queues a 1.1 follow-up and leaves the spot in place.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab
            && ActionData.of(rt).count < 2 && !h.blocked && e != null && hotSpot(rt, e)) {
            // The hit lands a tick later, by which time the target may have died or been removed,
            // hence the check inside.
            rt.schedule(1, () -> {
                if (!e.method_5805() || e.method_31481()) return;
                Hit b = Hit.of(rt.p, e, SPOT_TOUCH).slot(Slot.JAB)
                    .flags(2180);
                b.origin = rt.p.method_19538();
                Combat.hit(b);
                rt.level().method_14199(EMBER_SMALL, e.method_23317(), e.method_23318() + 1.0,
                    e.method_23321(), 6, 0.2, 0.3, 0.2, 0.01);
            });
        }
        // With count at 2, consumeSpot in the condition removes the spot before the scheduled 2.0
        // burst lands, so a target killed meanwhile still loses it.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab
            && ActionData.of(rt).count == 2 && !h.blocked && e != null && consumeSpot(rt, e)) {
            rt.schedule(1, () -> {
                if (!e.method_5805() || e.method_31481()) return;
                Hit b = Hit.of(rt.p, e, JAB_BURST).slot(Slot.JAB).stun(4)
                    .flags(2052);
                b.origin = rt.p.method_19538();
                Combat.hit(b);
                rt.level().method_14199(class_2398.field_11240, e.method_23317(), e.method_23318() + 1.0,
                    e.method_23321(), 12, 0.3, 0.4, 0.3, 0.03);
                rt.soundAt(e.method_19538(), class_3417.field_15013, 1.1f, 1.1f);
            });
        }
    }

    /** Engine event: heat effects on the incoming side. */
    @Override public boolean onIncoming(StandRuntime rt, Hit h) {
        // Returns false on every path; the hit goes through, possibly with lowered stun or damage.
        State s = rt.st();
        int now = rt.now();
        // the ultimate's windup ignores anything lighter than 12 stun
        if (rt.action instanceof BurstTheTemples && rt.now() < rt.windupUntil
            && h.stun < 12 && !h.has(32) && !h.has(64)) h.stun = 0;
        // after Draw Heat: fire hits are halved and feed Heat
        if (now < s.sinkUntil && h.has(4) && !h.has(64)) {
            // While the Draw Heat window is open, a fire hit such as 4.2 becomes 2.1 and pays +5
            // Heat; this runs before and independently of Hot Skin, so both halvings can stack.
            h.damage *= 0.5f;
            rt.addResource(5);
            rt.level().method_14199(EMBER_SMALL, rt.p.method_23317(), rt.p.method_23318() + 0.4,
                rt.p.method_23321(), 8, 0.4, 0.2, 0.4, 0);
        }
        // Hot Skin reacts only while its action runs and its window is open, and lets hits
        // carrying bit 32, 64 or 4096 pass untouched.
        if (!(rt.action instanceof HotSkin) || now >= s.skinUntil
            || h.has(32) || h.has(64) || h.has(4096)) return false;
        // Closing the window means only the first qualifying hit is halved.
        s.skinUntil = 0;
        // Tells HotSkin.tick the parry caught something, which skips the whiff recovery and
        // extends the action.
        ActionData.of(rt).flag = true;
        h.damage *= 0.5f;
        rt.sound(class_3417.field_15102, 1.2f, 1.2f);
        class_1309 attacker = h.attacker;
        // The counter needs an attacker other than the user, bit 1 on the incoming hit, and a
        // distance under 4.5.
        if (attacker != null && attacker != rt.p && h.has(1)
            && attacker.method_5739(rt.p) < 4.5) {
            rt.schedule(1, () -> {
                if (!attacker.method_5805()) return;
                Hit b = Hit.of(rt.p, attacker, 1.2f).stun(6).flags(132);
                b.origin = rt.p.method_19538();
                // The spot is planted only if the counter hit lands.
                if (Combat.hit(b)) plantSpot(rt, attacker);
            });
        }
        return false;
    }

    /**
     * Order matters: points are handled before spots, so a point that scalds this tick shows its
     * fresh spot in the same tick's spot pass.
     */
    @Override public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Runs once every 20 ticks, so near heat pays at most 1 Heat per second through income.
        if (now % 20 == 0 && nearHeat(level, rt.p)) income(rt, 1);

        // Iterates a copy so points can be removed from s.points during the loop; the contains
        // check skips any no longer in the list.
        for (Point pt : new ArrayList<>(s.points)) {
            if (!s.points.contains(pt)) continue;   // consumed or expired mid-iteration
            // Expired points are dropped here even when unarmed or while the stand is put away.
            if (now >= pt.until) { s.points.remove(pt); continue; }
            if (now % 10 == 0) level.method_14199(SHIMMER, pt.pos.field_1352, pt.pos.field_1351 + 0.15,
                pt.pos.field_1350, 2, 0.12, 0.05, 0.12, 0.005);
            // Before armAt a point only throws embers every 3 ticks and cannot trigger.
            if (now < pt.armAt) {
                if (now % 3 == 0) level.method_14199(EMBER_SMALL, pt.pos.field_1352,
                    pt.pos.field_1351 + 0.1, pt.pos.field_1350, 2, 0.1, 0.02, 0.1, 0);
                continue;
            }
            // points stay dormant while the stand is put away
            if (!rt.summoned) continue;
            // The sphere of radius 1.6 around a spot half a block above the point gathers
            // candidates; the first that is within POINT_R horizontally and within 1.2 vertically
            // becomes the victim.
            class_1309 victim = null;
            for (class_1309 e : Hitbox.sphere(level, rt.p,
                    pt.pos.method_1031(0, 0.5, 0), 1.6)) {
                // Sand figures and the user's teammates never trigger a point.
                if (e instanceof SandFigureEntity || BatchFUtil.teammate(rt.p, e)) continue;
                double dx = e.method_23317() - pt.pos.field_1352, dz = e.method_23321() - pt.pos.field_1350;
                if (dx * dx + dz * dz <= POINT_R * POINT_R
                    && Math.abs(e.method_23318() - pt.pos.field_1351) < 1.2) {
                    victim = e; break;
                }
                // a proximity crackle - the audible tell
                if (now % 20 == 0 && dx * dx + dz * dz < 2.5 * 2.5)
                    rt.soundAt(pt.pos, class_3417.field_15006, 0.5f, 1.4f);
            }
            // The point is used up once a victim is found, even if the 3.0 hit does not land; the
            // hot spot and SCALDED tag follow only a landed hit.
            if (victim != null) {
                Hit h = Hit.of(rt.p, victim, 3.0f).slot(Slot.SIGNATURE)
                    .stun(8).push(0.3, 0.35).flags(4);
                h.origin = pt.pos;
                if (Combat.hit(h)) {
                    plantSpot(rt, victim);
                    Tags.show(victim, K_BOIL, "SCALDED", 0xFFFF5A5A, 20);
                }
                level.method_14199(class_2398.field_11240, pt.pos.field_1352, pt.pos.field_1351 + 0.2,
                    pt.pos.field_1350, 14, 0.25, 0.3, 0.25, 0.03);
                level.method_14199(class_2398.field_11237, pt.pos.field_1352, pt.pos.field_1351 + 0.3,
                    pt.pos.field_1350, 6, 0.2, 0.3, 0.2, 0.02);
                rt.soundAt(pt.pos, class_3417.field_15013, 1.4f, 1.1f);
                s.points.remove(pt);
            }
        }

        // hot spots: countdown, crackle, clear
        Iterator<Map.Entry<class_1309, Integer>> it = s.spots.entrySet().iterator();
        // Walks the live map with an explicit iterator so entries can be removed with it.remove.
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            // left counts down from 160 after planting; at 0, or when method_5805 fails, the entry
            // is removed and its tag and cue cleared.
            int left = en.getValue() - now;
            if (left <= 0 || !e.method_5805()) {
                Tags.clear(e, K_SPOT);
                BatchFUtil.cue(e, 885, 0, 0, 0, rt.p.method_5628());
                it.remove();
                continue;
            }
            // Refreshed every 10 ticks with a 15-tick life so the tag overlaps and stays visible,
            // reading the time left as it drops.
            if (left % 10 == 0) Tags.show(e, K_SPOT, "HOT SPOT " + BatchFUtil.secs(left), 0xFFFFC94A, 15);
            if (now % 6 == 0) level.method_14199(EMBER_SMALL, e.method_23317(),
                e.method_23318() + 1.1, e.method_23321(), 1, 0.2, 0.2, 0.2, 0);
        }

        // blood boiling: slowed, small fire damage every half second
        for (Map.Entry<class_1309, Integer> en : new ArrayList<>(s.boiling.entrySet())) {
            if (s.boiling.get(en.getKey()) != en.getValue()) continue;
            class_1309 e = en.getKey();
            // left starts near 80 for a fresh boil and triggers cleanup at 0.
            int left = en.getValue() - now;
            // Ending removes the slow by its own id, so an active chill stays.
            if (left <= 0 || !e.method_5805()) {
                BatchFUtil.unslow(e, BOIL_SLOW);
                Tags.clear(e, K_BOIL);
                BatchFUtil.cue(e, 886, 0, 0, 0, rt.p.method_5628());
                s.boiling.remove(en.getKey());
                continue;
            }
            // Re-applied every tick under the same id while the boil lasts.
            BatchFUtil.slow(e, BOIL_SLOW, -0.2);
            // A 0.25 pulse every 10 ticks gives 0.5 damage per second, about 2.0 over the 4 s; its
            // flags contain 4096, so it pays no Heat in onDealtHit.
            if (left % 10 == 0) {
                Tags.show(e, K_BOIL, "BLOOD BOILING " + BatchFUtil.secs(left), 0xFFFF5A5A, 15);
                Hit h = Hit.of(rt.p, e, 0.25f).slot(Slot.SPECIAL_1)
                    .flags(4244);
                h.origin = e.method_19538();
                Combat.hit(h);
            }
            if (now % 4 == 0) level.method_14199(class_2398.field_11241, e.method_23317(),
                e.method_23318() + 1.0, e.method_23321(), 3, 0.25, 0.4, 0.25, 0.02);
        }

        // chilled targets stay slowed until it wears off
        Iterator<Map.Entry<class_1309, Integer>> it2 = s.chilled.entrySet().iterator();
        // Same pattern as the spots: the live iterator removes finished entries, and the slow is
        // lifted under its own id.
        while (it2.hasNext()) {
            Map.Entry<class_1309, Integer> en = it2.next();
            class_1309 e = en.getKey();
            if (now >= en.getValue() || !e.method_5805()) {
                BatchFUtil.unslow(e, CHILL_SLOW);
                Tags.clear(e, K_CHILL);
                it2.remove();
                continue;
            }
            BatchFUtil.slow(e, CHILL_SLOW, -0.2);
            if (now % 5 == 0) level.method_14199(FROST, e.method_23317(), e.method_23318() + 0.8,
                e.method_23321(), 2, 0.25, 0.4, 0.25, 0);
        }

        // Draw Heat embers in front of the user
        if (now < s.sinkUntil && now % 4 == 0) {
            // Embers 1.2 blocks ahead on the flat look vector, every 4 ticks while sinkUntil lies
            // ahead.
            class_243 f = rt.flatLook();
            class_243 c = rt.p.method_19538().method_1019(f.method_1021(1.2));
            level.method_14199(EMBER_SMALL, c.field_1352, c.field_1351 + 0.6, c.field_1350, 2, 0.3, 0.3, 0.3, 0);
        }
    }

    /**
     * Iterates key copies, then clears the maps, so every tracked spot, boil and chill has its
     * tag, cue or slow removed before the state is emptied.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = rt.st();
        for (class_1309 e : new ArrayList<>(s.spots.keySet())) {
            Tags.clear(e, K_SPOT);
            BatchFUtil.cue(e, 885, 0, 0, 0, rt.p.method_5628());
        }
        for (class_1309 e : new ArrayList<>(s.boiling.keySet())) {
            BatchFUtil.unslow(e, BOIL_SLOW);
            Tags.clear(e, K_BOIL);
            BatchFUtil.cue(e, 886, 0, 0, 0, rt.p.method_5628());
        }
        for (class_1309 e : new ArrayList<>(s.chilled.keySet())) {
            BatchFUtil.unslow(e, CHILL_SLOW);
            Tags.clear(e, K_CHILL);
        }
        // Points and both windows are reset too, so a fresh summon starts with no traps or open
        // parry.
        s.spots.clear(); s.boiling.clear(); s.chilled.clear();
        s.points.clear(); s.skinUntil = s.sinkUntil = 0;
        // An empty text with 0 ticks clears the ultimate's warning on nearby players; this is
        // skipped when method_14239 holds on the user.
        if (!rt.p.method_14239()) showOthers(rt.p, K_TEMPLE, "", 0, 0);
    }

    /**
     * Bit 1 is set when any live, unexpired hot spot sits under 4 blocks from the user;
     * BoilTheBlood.hudCost reads it to show 20 instead of 0.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        for (Map.Entry<class_1309, Integer> en : s.spots.entrySet())
            if (en.getValue() > now && en.getKey().method_5805() && en.getKey().method_5739(rt.p) < 4)
                return 1;
        return 0;
    }

    // ---- heavy palm ----------------------------------------------------------

    static final class SearingPalm extends Move {
        SearingPalm() {
            super("Searing Palm", 80);
            stamina = 8;
            info = "6-tick windup, 3.3 reach: 4.2 dmg (fire), 12 stun, and a HOT SPOT stays on "
                + "them for 8 s. Palm someone who already has one: it goes off (5.9 in all). "
                + "Whiff = 14 recovery";
        }
        /**
         * The windup of 6 matches the t == 6 strike in tick; embers appear 1.3 blocks ahead and 1
         * block up.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            class_243 hand = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3))
                .method_1031(0, 1.0, 0);
            rt.level().method_14199(SpeedKing.EMBER_SMALL, hand.field_1352, hand.field_1351,
                hand.field_1350, 6, 0.15, 0.15, 0.15, 0);
            return true;
        }
        /**
         * The single strike happens at t == 6; on any other tick this only decides whether the
         * move keeps running.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), PALM_REACH, 0.6);
                // A whiff plays a sound 3 blocks ahead, sets 14 recovery and returns true at t =
                // 6, so the move keeps running.
                if (e == null) { rt.soundAt(rt.origin().method_1019(rt.look().method_1021(3)),
                    class_3417.field_14706, 0.7f, 1.4f); rt.recover(14); return t < 14; }
                // Decided before the hit, so the 5.9 burst versus 4.2 is fixed by whether the spot
                // was live when the palm came out.
                boolean burst = hotSpot(rt, e);
                class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                Hit h = Hit.of(rt.p, e, burst ? 5.9f : 4.2f).stun(12).push(1.1)
                    .flags(5).dir(d);
                // On a landed hit a burst spends the spot even if blocked, while a fresh spot is
                // planted only when the hit is not blocked.
                if (Combat.hit(h)) {
                    if (burst) {
                        consumeSpot(rt, e);
                        rt.level().method_14199(class_2398.field_11240, e.method_23317(),
                            e.method_23318() + 1.0, e.method_23321(), 16, 0.3, 0.4, 0.3, 0.04);
                        rt.soundAt(e.method_19538(), class_3417.field_15013, 1.4f, 0.8f);
                    } else if (!h.blocked) plantSpot(rt, e);
                }
            }
            // A landed or blocked palm ends once t reaches 12.
            return t < 12;
        }
    }

    // ---- signature: store heat on the floor ----------------------------------

    static final class StoreHeat extends Move {
        StoreHeat() {
            super("Store Heat", 50);
            stamina = 6;
            resourceCost = SpeedKing.STORE_COST;
            info = "15 Heat. Touch the floor where you aim (within 4.5): heat is stored there, "
                + "armed after 12 ticks, for 20 s (3 at most; the oldest goes cold). Whoever "
                + "steps on it: 3 dmg (fire) and a HOT SPOT. A faint shimmer marks it, and it "
                + "crackles when someone is close. Never on top of anyone. While your stand is "
                + "put away the points lie dormant and scald no one";
        }
        /**
         * Checked before start; denies and calls BatchFUtil.refuse for 10 when Heat is under 15.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SpeedKing.STORE_COST) {
                rt.deny("Needs 15 Heat");
                BatchFUtil.refuse(rt, Slot.SIGNATURE, 10);
                return false;
            }
            return true;
        }
        /**
         * The cost is spent only after the position is settled, and the new point goes on the end
         * of the list.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            class_3218 level = rt.level();
            class_243 at = BatchFUtil.aimFloor(rt, 4.5, 2.2);
            class_243 me = rt.p.method_19538();
            // never under anyone - nudge back along the line to the caster
            for (int i = 0; i < 6 && occupied(rt, at); i++) {
                // Up to 6 steps of 0.5 blocks toward the user on the horizontal plane, stopping
                // early once the remaining offset measures under 0.6.
                class_243 back = me.method_1020(at);
                if (back.method_37267() < 0.6) break;
                at = BatchFUtil.floor(rt, at.method_1019(
                    new class_243(back.field_1352, 0, back.field_1350).method_1029().method_1021(0.5)));
            }
            // If still occupied, the point goes 1 block behind the user along the flat look
            // vector.
            if (occupied(rt, at)) at = BatchFUtil.floor(rt, me.method_1019(rt.flatLook().method_1021(-1.0)));
            rt.spendResource(SpeedKing.STORE_COST);
            // Stored at tick 1000 it arms at 1012 and ends at 1412; a fourth point trims index 0,
            // so the oldest goes cold first.
            s.points.add(new Point(at, rt.now() + POINT_ARM, rt.now() + POINT_ARM + POINT_LIFE));
            while (s.points.size() > MAX_POINTS) s.points.remove(0);
            rt.anim(9);
            level.method_14199(EMBER, at.field_1352, at.field_1351 + 0.1, at.field_1350, 10, 0.2, 0.05, 0.2, 0);
            rt.soundAt(at, class_3417.field_14993, 1.0f, 1.6f);
            return true;
        }
        /**
         * True when any non-sand-figure entity stands within 1.2 horizontally; unlike the trigger
         * check, teammates count here.
         */
        static boolean occupied(StandRuntime rt, class_243 at) {
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 1.6)) {
                if (e instanceof SandFigureEntity) continue;
                double dx = e.method_23317() - at.field_1352, dz = e.method_23321() - at.field_1350;
                if (dx * dx + dz * dz < 1.2 * 1.2) return true;
            }
            return false;
        }
        /**
         * Runs 6 ticks with no further effect after start.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    // ---- blood boil ----------------------------------------------------------

    static final class BoilTheBlood extends Move {
        BoilTheBlood() {
            super("Boil the Blood", 140);
            stamina = 8;
            resourceCost = SpeedKing.BOIL_COST;
            info = "6-tick touch, 2.8 reach. On a HOT SPOT (20 Heat): it's pushed into the "
                + "blood - 2.5 dmg, then BLOOD BOILING for 4 s (0.5 dmg/s, 20% slower). No "
                + "hot spot: 2.5 dmg and the touch leaves one. Whiff = 12 recovery";
        }
        /**
         * The windup of 6 lines up with the t == 6 touch in tick.
         */
        @Override public boolean start(StandRuntime rt) { rt.anim(9); rt.windup(6); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 2.8, 0.6);
                // A miss or a sand figure sets 12 recovery and keeps the move running until t
                // reaches 12.
                if (e == null || e instanceof SandFigureEntity) { rt.recover(12); return t < 12; }
                // Boiling needs both a live spot and at least 20 Heat, decided before the hit; the
                // Heat is spent only if the touch lands unblocked.
                boolean boil = hotSpot(rt, e) && rt.resource >= SpeedKing.BOIL_COST;
                Hit h = Hit.of(rt.p, e, 2.5f).stun(8).push(0.4)
                    .flags(5);
                // A blocked or failed touch neither boils nor plants.
                if (Combat.hit(h) && !h.blocked) {
                    if (boil) {
                        rt.spendResource(SpeedKing.BOIL_COST);
                        consumeSpot(rt, e);
                        State s = rt.st();
                        // 80 ticks, matching the "4.0s" tag and the 80 passed to cue 886.
                        s.boiling.put(e, rt.now() + 80);
                        Tags.show(e, K_BOIL, "BLOOD BOILING 4.0s", 0xFFFF5A5A, 15);
                        BatchFUtil.cue(e, 886, 80, 0, 0, rt.p.method_5628());
                        rt.soundAt(e.method_19538(), class_3417.field_14576, 1.6f, 0.8f);
                        BatchFUtil.tell(e, "Your blood is boiling");
                    } else {
                        // With a spot but not enough Heat, the user is told why, and plantSpot
                        // then refreshes the spot's 160 ticks.
                        if (hotSpot(rt, e)) rt.deny("Needs " + (int) SpeedKing.BOIL_COST
                            + " Heat to boil it - the touch only keeps the spot hot");
                        plantSpot(rt, e);
                    }
                }
            }
            // A landed touch ends at t = 10, two ticks sooner than a whiff.
            return t < 10;
        }
        /**
         * Reports 20 only when hudFlags bit 1 says a hot spot is near; otherwise the move reads as
         * free.
         */
        @Override public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 1) != 0 ? SpeedKing.BOIL_COST : 0;
        }
        @Override public String costText() { return "20 on a hot spot, else 0"; }
    }

    // ---- heat drain ----------------------------------------------------------

    static final class DrawHeat extends Move {
        DrawHeat() {
            super("Draw Heat", 120);
            stamina = 6;
            info = "5-tick touch, 2.8 reach: 1.5 dmg and their warmth is stored in you - "
                + "CHILLED (20% slower) for 2 s, +20 Heat. For 3 s after, fire hits on you are "
                + "halved and feed you +5 Heat. Puts out your own fire (+10). Whiff = 10 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            rt.anim(17);
            rt.windup(5);
            // Set at start, so the 65 ticks cover the 5-tick windup plus 60 ticks (3 s) after the
            // touch, whether or not it lands.
            s.sinkUntil = rt.now() + 65;
            // When method_5809 holds, method_5646 is called and +10 Heat paid; the info text calls
            // this putting out the user's fire.
            if (rt.p.method_5809()) {
                rt.p.method_5646();
                rt.addResource(10);
                rt.sound(class_3417.field_15102, 1.0f, 1.4f);
            }
            return true;
        }
        /**
         * The touch happens at t == 5, after the windup.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 2.8, 0.6);
                if (e == null || e instanceof SandFigureEntity) { rt.recover(10); return t < 10; }
                // Only bit 1 is set, so this hit pays +3 Heat through onDealtHit on top of the +20
                // below.
                Hit h = Hit.of(rt.p, e, 1.5f).stun(8).flags(1);
                if (Combat.hit(h) && !h.blocked) {
                    State s = rt.st();
                    // 40 ticks of chill that tick() slows under CHILL_SLOW.
                    s.chilled.put(e, rt.now() + 40);
                    Tags.show(e, K_CHILL, "CHILLED", 0xFF7CC8FF, 40);
                    rt.addResource(20);
                    rt.level().method_14199(FROST, e.method_23317(), e.method_23318() + 1.0,
                        e.method_23321(), 14, 0.3, 0.4, 0.3, 0.01);
                    rt.soundAt(e.method_19538(), class_3417.field_27852, 1.4f, 0.8f);
                }
            }
            // A landed touch ends at t = 9; a whiff returns true at t = 5 with 10 recovery.
            return t < 9;
        }
    }

    // ---- parry into a hot spot -----------------------------------------------

    static final class HotSkin extends Move {
        HotSkin() {
            super("Hot Skin", 100);
            info = "10-tick window: a hit (not grabs, ultimates or damage over time) is halved, "
                + "and a melee attacker within 4.5 is burned (1.2) and left with a HOT SPOT. "
                + "Whiff = 14 recovery";
        }
        /**
         * ActionData.reset clears flag so a parry from an earlier use cannot carry over.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).skinUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14993, 1.2f, 1.8f);
            return true;
        }
        /**
         * Shimmer every 3 ticks through t = 10; recovery of 14 at t = 11 applies only when nothing
         * was caught.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t <= 10 && t % 3 == 0) {
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3));
                rt.level().method_14199(SHIMMER, c.field_1352, c.field_1351 + 0.9, c.field_1350,
                    6, 0.4, 0.5, 0.4, 0.01);
            }
            if (t == 11 && !d.flag) rt.recover(14);
            // Without a catch the move ends after t = 10; with one it runs through t = 13.
            return t <= 10 || (d.flag && t < 14);
        }
        /**
         * Zeroing on any end keeps onIncoming from halving hits after the move stops.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).skinUntil = 0;
        }
    }

    // ---- mobility ------------------------------------------------------------

    static final class HeatHaze extends Move {
        HeatHaze() {
            super("Heat Haze", 70);
            stamina = 10;
            info = "Dash about 5 blocks where you're looking, behind a shimmer of hot air";
        }
        /**
         * Only start is defined: a shimmer burst at the user's position, then the dash is handed
         * to rt.motion with 0.85 and 6.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(SHIMMER, at.field_1352, at.field_1351 + 1.0, at.field_1350,
                16, 0.3, 0.6, 0.3, 0.01);
            rt.motion(1, class_243.field_1353, 0.85, 6);
            rt.anim(20);
            rt.sound(class_3417.field_14993, 1.0f, 2.0f);
            return false;
        }
    }

    // ---- ultimate --------------------------------------------------------------

    static final class BurstTheTemples extends Move {
        BurstTheTemples() {
            super("Burst the Temples", 800);
            resourceCost = SpeedKing.ULT_COST;
            info = "60 Heat, spent as it starts. 12-tick reach (SPEED KING - TEMPLES over you; "
                + "light blows don't break it, 12+ stun does), 3 reach, grabs through guard: "
                + "three pulses of heat into their temples, 2.4 dmg each (+0.5 each while they "
                + "carry a HOT SPOT), unblockable, then their eyes are scorched - 1.5 s of "
                + "blindness. Whiff = 18 recovery";
        }
        /**
         * Denies and calls BatchFUtil.refuse for 20 when Heat is under 60.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SpeedKing.ULT_COST) {
                rt.deny("Needs " + (int) SpeedKing.ULT_COST + " Heat");
                BatchFUtil.refuse(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }
        /**
         * The 60 Heat is spent here, before the grab is tried, so a whiff still costs it.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.spendResource(SpeedKing.ULT_COST);
            rt.anim(3);
            rt.windup(12);
            showOthers(rt.p, K_TEMPLE, "SPEED KING - TEMPLES", 0xFFFF5A5A, 14);
            rt.sound(class_3417.field_14991, 1.2f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            // During the 12-tick windup, two embers are placed every 2 ticks at hand height on
            // either side.
            if (t < 12 && t % 2 == 0) {
                class_243 f = rt.flatLook();
                // side is the flat look vector turned a quarter turn, (-z, 0, x), so sgn -1 and 1
                // put the hands 0.5 blocks to each side.
                class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    class_243 hand = rt.p.method_19538().method_1019(f.method_1021(1.4))
                        .method_1019(side.method_1021(0.5 * sgn)).method_1031(0, 1.4, 0);
                    level.method_14199(SpeedKing.EMBER, hand.field_1352, hand.field_1351, hand.field_1350,
                        2, 0.05, 0.05, 0.05, 0);
                }
            }
            // The warning is cleared before the grab is tried, so it goes away on a whiff as well.
            if (t == 12) {
                showOthers(rt.p, K_TEMPLE, "", 0, 0);
                rt.anim(17);
                class_1309 e = Hitbox.first(level, rt.p, rt.origin(), rt.look(), 3.0, 0.6);
                if (e == null || e instanceof SandFigureEntity || BatchFUtil.teammate(rt.p, e)) {
                    rt.recover(18); return t < 18;
                }
                // A grab of 0.5; if it does not land, 18 recovery and the pulses never start
                // because d.target stays null.
                Hit h = Hit.of(rt.p, e, 0.5f).stun(8).flags(96);
                h.origin = rt.p.method_19538();
                if (!Combat.hit(h)) { rt.recover(18); return t < 18; }
                d.target = e;
                // Captured at grab time, so the +0.5 bonus holds for all three pulses even though
                // the spot is only consumed at the last.
                d.flag = hotSpot(rt, e);
                Tags.show(e, K_TEMPLE, "HEAT ON YOUR TEMPLES", 0xFFFF5A5A, 24);
            }
            // (t - 12) % 6 == 0 with 12 < t <= 30 picks t = 18, 24 and 30, the three pulses.
            if (t > 12 && d.target != null && (t - 12) % 6 == 0 && t <= 30) {
                class_1309 e = d.target;
                // A pulse is skipped if method_5805 fails on the target or it is 5 or more blocks
                // away.
                if (e.method_5805() && e.method_5739(rt.p) < 5) {
                    // 2.4 per pulse, or 2.9 with a spot, so 7.2 versus 8.7 over three pulses.
                    float dmg = d.flag ? 2.9f : 2.4f;
                    Hit h = Hit.of(rt.p, e, dmg).stun(7)
                        .flags(84);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(h)) {
                        class_243 head = e.method_33571();
                        level.method_14199(class_2398.field_11240, head.field_1352, head.field_1351 + 0.1,
                            head.field_1350, 6, 0.25, 0.1, 0.25, 0.01);
                        rt.soundAt(head, class_3417.field_15013, 1.2f, 0.8f + (t - 12) * 0.03f);
                    }
                    // The last pulse spends any spot and adds a 30-tick (1.5 s) effect that the
                    // info text calls blindness.
                    if (t == 30) {
                        consumeSpot(rt, e);
                        e.method_6092(new class_1293(class_1294.field_5919, 30, 0, false, true));
                        Tags.show(e, K_TEMPLE, "EYES SCORCHED", 0xFFFF5A5A, 30);
                    }
                }
            }
            // Ends at t = 33, three ticks after the last pulse.
            return t < 33;
        }
        /**
         * Clears the warning on interruption during the windup as well; skipped when method_14239
         * holds.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            if (!rt.p.method_14239()) showOthers(rt.p, K_TEMPLE, "", 0, 0);
        }
    }

    // ---- AI policy -----------------------------------------------------------

    static boolean spotOn(Ctx c) { return c.target != null && hotSpot(c.rt, c.target); }

    /**
     * Heavier weights and conditions bias the AI: Boil the Blood weighs 7 when a spot is on and
     * Heat is at least 20, the ultimate 10 when the target is stunned or marked under 0.6 health,
     * and Store Heat is tried only while closing at 40 Heat or more, at least 40 apart.
     */
    @Override public Playbook playbook() {
        return new Playbook("Rushdown at a touch: store heat on the floor between you and them, "
            + "rush with jabs, mark them with the Searing Palm, then cash the hot spot in - a "
            + "second palm, boiling blood, or the temples when they're hurt; Hot Skin on swings, "
            + "Draw Heat to refill")
            .range(2.2).mobility(0.65f)
            .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(3))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(4).after(Slot.JAB, 12))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(6).when(Ctx::targetStunned))
            .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 6).feet().lead(0.3).weight(4).spacing(40)
                .when(c -> c.closing() && c.meter() >= 40))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 2.7).weight(7).when(c -> spotOn(c) && c.meter() >= 20))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 2.7).weight(2).after(Slot.JAB, 12)
                .when(c -> !spotOn(c)))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 2.7).weight(4).when(c -> c.meterFrac() < 0.5f))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).range(5, 11).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 2.8).weight(10)
                .when(c -> c.targetStunned() || (spotOn(c) && c.targetHp() < 0.6f)));
    }
}
