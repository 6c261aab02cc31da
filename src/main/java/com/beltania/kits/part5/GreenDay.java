/*
 * Defines a stand kit that gives each enemy a Mold counter and grows or shrinks it by how they
 * move around spore clouds. Mold Cloud and the ultimate each create a Cloud cylinder kept in the
 * shared State. Every tick, the kit expires old clouds and runs moldRule on each tracked or
 * in-cloud entity: dropping down or crouching grows Mold, and climbing strips it. Mold then deals
 * periodic damage, fades outside clouds and spreads to nearby entities. Every increase goes
 * through addMold, which caps stacks, pays Rot for the stacks actually added, and refreshes the
 * label and slow. The Crawling Hand, Rot Bloom and the NPC Playbook read and change the same
 * State.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Green Day: high-ground area denial. Enemies who go down or crouch inside the spore cloud grow Mold, which eats
 *  their HP until they climb back up. Rot builds as your mold feeds: +1 per mold gained, +3 per HP the mold eats,
 *  +2 per landed punch. */
public class GreenDay extends StandKit {
    /**
     * Wires the eight slots to their moves. The jab's +2 Rot per landed punch is not in the
     * ChainJab itself; onDealtHit grants it whenever the current action is a ChainJab.
     */
    public GreenDay() {
        super("green_day", "Green Day");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x5E7F3A, 0x2C3324, 0xB9D46A, 0xE9F2C8};
        role = "High-ground area denial / mold";
        canonStats = "ACAAEA";
        user = "Cioccolata";
        part = 5;
        plan = "Fill the air with spores and take the high ground - anyone who steps down, drops or crouches in your cloud starts to rot until they climb back up.";
        resourceName = "Rot";
        resourceColor = 0xFF8FB04A;
        resourceHow = "Rot builds as your mold feeds: +1 per Mold stack it grows, +3 per HP the mold eats, +2 per landed"
            + " punch. Rot Bloom costs 30, the ultimate 50.";

        set(Slot.JAB, new ChainJab("Rotting Blows", 3, 5,
            Strike.of(2f).reach(3).stun(6).push(0.4).sound(class_3417.field_14625, 0.9f),
            Strike.of(2.5f).reach(3).stun(9).push(0.9).sound(class_3417.field_14999, 0.8f))
            .info("2 punches, 3 reach: 2.0 / 2.5 dmg, +2 Rot each"));
        set(Slot.HEAVY, new DownwardSmash());
        set(Slot.SIGNATURE, new MoldCloud());
        set(Slot.SPECIAL_1, new CrawlingHand());
        set(Slot.SPECIAL_2, new RotBloom());
        set(Slot.DEFENSIVE, new ComeApart());
        set(Slot.MOBILITY, new SporeLift());
        set(Slot.ULTIMATE, new EverythingBelowRots());
    }

    /** Mold caps at 10 stacks. */
    static final int MAX_MOLD = 10;

    /** Ticks a new cloud takes to settle before it arms. */
    static final int SETTLE = 10;
    /**
     * Tag keys for the floating labels. moldRule and the ult pass "gd_mold" as a literal, and the
     * kit's tick and the removal hooks pass "gd_pour" and "gd_bloom" the same way, so both forms
     * address the same label.
     */
    static final String K_MOLD = "gd_mold";
    static final String K_HAND = "gd_hand";
    static final String K_BLOOM = "gd_bloom";
    static final String K_POUR = "gd_pour";
    /** Ticks after the last growth before mold starts fading outside a cloud, then one stack per FADE_EVERY ticks. */
    static final int FADE_GRACE = 30;
    /**
     * Worked timing: growth at tick 100 sets decayAt to 130; outside every cloud the first stack
     * drops at 130, the next at 150, then every 20 ticks.
     */
    static final int FADE_EVERY = 20;

    /**
     * Particle settings built from a 0-1 RGB vector and a scale. SPORE is reused for clouds,
     * growth puffs and bursts; ROT is smaller and darker for the hand trail and body motes.
     */
    static final class_2390 SPORE = new class_2390(new Vector3f(0.42f, 0.58f, 0.28f), 1.1f);
    static final class_2390 ROT = new class_2390(new Vector3f(0.3f, 0.38f, 0.18f), 0.8f);
    /**
     * Fixed id of the movement-speed modifier, so applySlow and cleanse add and remove the same
     * modifier instead of stacking new ones.
     */
    static final class_2960 MOLD_SLOW = BeltaNia.id("green_day_mold");

    /**
     * Per-entity mold record, kept in State.mold and keyed by the entity; it can sit at 0 stacks
     * while the entity stays inside a cloud, so its ground height keeps being tracked.
     */
    static final class Mold {
        int stacks;
        /**
         * NaN until the entity is first seen on the ground, so the first landing only records a
         * height and grows nothing.
         */
        double groundY = Double.NaN;
        /**
         * Ticks spent crouching inside a cloud; at 20 it grows Mold and resets, and it is zeroed
         * whenever the entity stops crouching or leaves the clouds.
         */
        int sneak;
        int lastAt;
        /**
         * Game tick from which the next stack may fade; addMold pushes it FADE_GRACE ahead, and
         * each fade pushes it FADE_EVERY ahead.
         */
        int decayAt;
        /**
         * Slot credited for the periodic mold damage; the latest addMold source wins, so Mold
         * first grown by the cloud and topped up by the hand is credited to SPECIAL_1.
         */
        Slot src = Slot.SIGNATURE;
        /** Growths drawn on the body. */
        final List<class_8113> patches = new ArrayList<>();
    }

    /** Moss and rooted-dirt growths spiralling up the body, one per two stacks, so the mold climbs as it thickens. */
    static final int MAX_PATCHES = 5;

    /**
     * Edge length of the small patch blocks. The spiral offsets subtract half of it so each patch
     * sits centred on its orbit point.
     */
    static final float PATCH = 0.32f;

    /**
     * Keeps the body patches in step with the stack count and re-places them around the entity
     * each tick. Called from tick for every living moldy entity, so the patches follow the body as
     * it moves.
     */
    static void patchFx(StandRuntime rt, class_1309 e, Mold m) {
        // One patch per two stacks, rounded up: 1 stack gives 1, 3 gives 2, and 9 or 10 give the
        // cap of 5.
        int want = Math.min(MAX_PATCHES, (m.stacks + 1) / 2);
        while (m.patches.size() > want) SceneDressing.remove(new ArrayList<>(List.of(m.patches.remove(m.patches.size() - 1))));
        // Patches 0-2 use the first block state and are drawn tall (1.92 high), while patches 3-4
        // use the second and are small cubes.
        while (m.patches.size() < want) {
            int i = m.patches.size();
            class_8113 d = SceneDressing.block(rt.level(),
                (i >= 3 ? class_2246.field_28681 : class_2246.field_28680).method_9564(), e.method_19538(),
                PATCH, i >= 3 ? PATCH : 1.92f, PATCH, 0f);
            // If the display block can't be created, the loop stops instead of retrying; the next
            // tick tries again.
            if (d == null) break;
            m.patches.add(d);
        }
        // Height, width and yaw are read once, so every patch orbits relative to the entity's
        // current facing.
        double h = e.method_17682(), w = e.method_17681(), yaw = Math.toRadians(e.method_36454());
        for (int i = 0; i < m.patches.size(); i++) {
            class_8113 d = m.patches.get(i);
            if (d.method_31481()) continue;
            // Each patch turns 2.4 rad further around and climbs 0.19 of the height: patch 0 sits
            // at 5% of the height, patch 4 at 81%, all at 0.42 of the width from the centre.
            double a = yaw + i * 2.4, y = h * (0.05 + 0.19 * i), r = w * 0.42;
            d.method_5859(e.method_23317() + Math.cos(a) * r - PATCH / 2, e.method_23318() + y,
                e.method_23321() + Math.sin(a) * r - PATCH / 2);
        }
    }

    /**
     * Null-tolerant, so removal paths can pass the result of a map lookup directly.
     */
    static void clearPatches(Mold m) {
        if (m != null) SceneDressing.remove(m.patches);
    }

    /** A spore cloud (Mold Cloud or the ult's area): a cylinder from 8 below to top above its centre, armed once it
     *  has settled. */
    static final class Cloud {
        final class_243 c;
        /**
         * The cylinder's radius and its reach above and below the centre height. bottom is fixed
         * at 8 for every cloud.
         */
        final double r, top, bottom;
        final int armedAt, until;
        final boolean ult;
        /** Moss plates on the ground inside the cloud. */
        final List<class_8113> moss = new ArrayList<>();

        /**
         * armedAt and until are absolute game ticks that makeCloud computes from the current tick,
         * not durations.
         */
        Cloud(class_243 c, double r, double top, int armedAt, int until, boolean ult) {
            this.c = c;
            this.r = r;
            this.top = top;
            this.bottom = 8;
            this.armedAt = armedAt;
            this.until = until;
            this.ult = ult;
        }

        /**
         * Horizontal distance is compared squared against r squared, so the test needs no square
         * root. Height is checked only at the entity's feet.
         */
        boolean inside(class_1309 e) {
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            // Example, Mold Cloud centred at y=64 with top 3: feet anywhere from 56 to 67 within 5
            // blocks horizontally count as inside.
            return dx * dx + dz * dz <= r * r
                && e.method_23318() <= c.field_1351 + top
                && e.method_23318() >= c.field_1351 - bottom;
        }
    }

    /**
     * Per-user state created by newState and reached through rt.st(). It is shared by the tick
     * loop, the moves and the NPC playbook.
     */
    static final class State {
        /**
         * Entity keys are held strongly; entries leave only through the tick loop (death, or 0
         * stacks outside clouds) or onRemove.
         */
        final Map<class_1309, Mold> mold = new HashMap<>();
        /**
         * At most one of each kind; casting a new one clears the old one's moss first.
         */
        Cloud cloud, ultCloud;
        Hand hand;
        /**
         * Absolute tick the Come Apart window closes, with apartHit marking that its one halved
         * hit was used. slowFall marks that Spore Lift granted the effect that tick later strips
         * on landing.
         */
        int apartUntil;
        boolean apartHit, slowFall;
    }

    /**
     * The single live Crawling Hand. pos is on the floor, dir is a flat unit direction, and target
     * may be null, in which case the hand keeps crawling straight.
     */
    static final class Hand {
        class_243 pos, dir;
        class_1309 target;
        int until;
        /** the line others can hit to knock the hand away. */
        LineEntity hitbox;
    }

    /**
     * The runtime stores this object and hands it back through rt.st(); every cast to State in the
     * kit relies on this.
     */
    @Override public Object newState() { return new State(); }
    /**
     * A fresh user starts with 20 Rot, which is below both the 30 for Rot Bloom and the 50 for the
     * ultimate.
     */
    @Override public float startResource() { return 20f; }

    /**
     * Stacks on the NPC's current target, or 0 when there is no target or no record.
     */
    private static int moldOn(Ctx c) {
        State s = (State) c.st();
        Mold m = c.target == null ? null : s.mold.get(c.target);
        return m == null ? 0 : m.stacks;
    }

    /** Nearest standable spot around the user that is at least 1.5 above the target, cached for 30 ticks. */
    private static class_243 highGround(Ctx c) {
        // The cached value is read before the age check, so within 30 ticks a cached null (no spot
        // found) is also reused rather than searched again.
        Object cached = c.mem.get("gd_high");
        // The search time is stored before scanning, so the 30-tick reuse starts from this call
        // whether or not a spot turns up.
        if (c.now - c.memInt("gd_highAt") < 30) {
            return cached instanceof class_243 v ? v : null;
        }
        c.memInt("gd_highAt", c.now);
        class_3218 level = c.me.method_51469();
        class_243 best = null;
        double bd = Double.MAX_VALUE;
        // Scans a 7 by 7 grid, 49 spots 2 blocks apart, spanning 6 blocks each way from the user's
        // block centre.
        for (int dx = -6; dx <= 6; dx += 2) {
            for (int dz = -6; dz <= 6; dz += 2) {
                double x = Math.floor(c.me.method_23317()) + dx + 0.5;
                double z = Math.floor(c.me.method_23321()) + dz + 0.5;
                // Floors are probed downward from 5 above the target's feet, so ledges higher than
                // that are never considered.
                double y = SceneDressing.floorY(level, x, c.target.method_23318() + 5.0, z);
                // A spot must be at least 1.5 above the target and no more than 3 above the user,
                // so it is high ground the NPC can actually reach.
                if (Double.isNaN(y) || y < c.target.method_23318() + 1.5 || y > c.me.method_23318() + 3.0) continue;
                class_2338 head = class_2338.method_49637(x, y + 1.2, z);
                // Requires empty collision at the block 1.2 above the floor, so the user has
                // headroom there.
                if (!level.method_8320(head).method_26220(level, head).method_1110()) continue;
                class_243 at = new class_243(x, y, z);
                // Spots more than 9 from the target are dropped so the NPC stays in fighting
                // range; among the rest the one nearest the user wins.
                if (at.method_1022(c.target.method_19538()) > 9.0) continue;
                double d = at.method_1022(c.me.method_19538());
                if (d < bd) {
                    bd = d;
                    best = at;
                }
            }
        }
        // Null is stored too, so a failed search is not repeated every tick.
        c.mem.put("gd_high", best);
        return best;
    }

    /**
     * True only with a target and the user at least `by` blocks higher by feet height.
     */
    private static boolean above(Ctx c, double by) {
        return c.target != null && c.me.method_23318() - c.target.method_23318() >= by;
    }

    /**
     * NPC plan: weighted options for each slot, plus a custom step that both moves toward high
     * ground and decides the ultimate. Custom returns true only when it taps a slot itself.
     */
    @Override public Playbook playbook() {
        return new Playbook("Drop the Mold Cloud on them, send the Crawling Hand, smash them down and bloom the mold once it stacks; climb to the high ground (or Spore Lift) above them and pour Everything Below Rots from the high ground")
            .range(3.0).mobility(0.6f)
            .opt(Opt.tap(Slot.SIGNATURE).range(2.0, 12.0).feet().lead(0.3).weight(5f)
                .when(c -> ((State) c.st()).cloud == null || !((State) c.st()).cloud.inside(c.target))
                .note("mold cloud on them"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3.5, 14.0).weight(3f).when(c -> ((State) c.st()).hand == null)
                .note("crawling hand"))
            .opt(Opt.tap(Slot.JAB).range(0.0, 3.0).weight(2f))
            .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.2).weight(3f).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.2).weight(6f)
                .when(c -> c.targetAirborne() || c.targetLockedFor(8)).note("slam them down"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 19.0).noLos().weight(6f)
                .when(c -> moldOn(c) >= 5 || moldOn(c) >= 3 && c.targetHp() < 0.2f).note("rot bloom"))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .custom(c -> {
                // Runs every decision; the movement part below can issue goTo even when the method
                // then returns false.
                State st = (State) c.st();
                // Movement toward high ground only triggers for an armed Mold Cloud; a
                // still-settling cloud doesn't count.
                boolean inCloud = st.cloud != null && armed(c.rt, st.cloud) && st.cloud.inside(c.target);
                // head for the high ground while they're in the cloud or the ult is up
                if ((inCloud || c.ready(Slot.ULTIMATE)) && !above(c, 1.2) && c.dist < 12.0) {
                    class_243 high = highGround(c);
                    if (high != null) c.goTo(high, 20);
                }
                // The ultimate is held when it isn't ready, when the target is over 10 away or
                // airborne, or when the two checks below fail.
                if (!c.ready(Slot.ULTIMATE) || c.dist > 10.0 || c.targetAirborne()) return false;
                // A healthy target (70% HP or more) must already carry 3 Mold; below 70% HP this
                // gate doesn't apply.
                if (c.targetHp() >= 0.7f && moldOn(c) < 3) return false;
                // From 1.2 or more above, the ult's blast hits the target as "below" (1 block
                // needed), so it fires right away.
                if (above(c, 1.2)) {
                    c.tap(Slot.ULTIMATE);
                    return true;
                }
                // With no reachable high ground and the user on the ground within 7, Spore Lift is
                // used to gain height; the ult is tried again on a later decision.
                if (c.me.method_24828() && c.dist < 7.0 && c.ready(Slot.MOBILITY) && highGround(c) == null) {
                    c.tap(Slot.MOBILITY);
                    return true;
                }
                return false;
            });
    }

    /**
     * Public read of an entity's stacks for code outside the kit; returns 0 when the entity has no
     * record.
     */
    public static int moldOn(StandRuntime rt, class_1309 e) {
        Mold m = ((State) rt.st()).mold.get(e);
        return m == null ? 0 : m.stacks;
    }

    /**
     * Armed from armedAt inclusive to until exclusive. A null cloud counts as unarmed, so callers
     * can pass State fields directly.
     */
    static boolean armed(StandRuntime rt, Cloud c) {
        return c != null && rt.now() >= c.armedAt && rt.now() < c.until;
    }

    /**
     * Credits the slot of the running action, falling back to SIGNATURE when nothing is running,
     * for example growth that comes from tick spreading.
     */
    static void addMold(StandRuntime rt, class_1309 e, int n) {
        addMold(rt, e, n, rt.curSlot != null ? rt.curSlot : Slot.SIGNATURE);
    }

    /**
     * Every Mold increase goes through here: it caps stacks, resets the fade timer, pays Rot, and
     * refreshes the label, slow and particles.
     */
    static void addMold(StandRuntime rt, class_1309 e, int n, Slot src) {
        // Zero or negative amounts and dead entities are ignored, so no empty record is created
        // for them.
        if (n <= 0 || !BatchFUtil.alive(rt, e)) return;
        State s = (State) rt.st();
        Mold m = s.mold.computeIfAbsent(e, k -> new Mold());
        m.src = src;
        // Rot is paid on the real gain after the cap: 9 stacks plus 3 becomes 10 and pays 1 Rot,
        // and at 10 stacks a new addMold pays nothing but still resets the fade timer.
        int before = m.stacks;
        m.stacks = Math.min(MAX_MOLD, m.stacks + n);
        m.lastAt = rt.now();
        m.decayAt = rt.now() + FADE_GRACE;
        // This is the "+1 Rot per stack" income; the "+3 per HP" income comes later through
        // onDealtHit when the mold damages.
        rt.addResource(m.stacks - before);
        label(e, m);
        applySlow(e, m.stacks);
        rt.level().method_14199(SPORE, e.method_23317(), e.method_23318() + 0.3, e.method_23321(),
            6 + n * 2, 0.3, 0.2, 0.3, 0.01);
    }

    /**
     * Fifteen-tick label. tick re-shows it every 10 ticks while stacks remain, so it stays up
     * continuously.
     */
    static void label(class_1309 e, Mold m) {
        Tags.show(e, K_MOLD, "MOLD " + m.stacks + " - CLIMB!", 0xFF7CFF7C, 15);
    }

    /** -15% movement speed from 5 stacks up. */
    static void applySlow(class_1309 e, int stacks) {
        // Below 5 the modifier is removed, so falling under 5 by climbing, fading or blooming
        // lifts the slow straight away.
        if (stacks >= 5) BatchFUtil.mod(e, class_5134.field_23719, MOLD_SLOW, -0.15);
        else BatchFUtil.unmod(e, class_5134.field_23719, MOLD_SLOW);
    }

    /**
     * Removes the slow and the label without touching the record; callers remove the map entry and
     * the patches themselves.
     */
    static void cleanse(class_1309 e) {
        BatchFUtil.unmod(e, class_5134.field_23719, MOLD_SLOW);
        Tags.clear(e, K_MOLD);
    }

    /** The armed cloud the entity stands in, the ult's first. */
    static Cloud cloudOf(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        if (armed(rt, s.ultCloud) && s.ultCloud.inside(e)) return s.ultCloud;
        if (armed(rt, s.cloud) && s.cloud.inside(e)) return s.cloud;
        return null;
    }

    /** Make a cloud and lay moss plates over its ground on a sunflower spiral. Shared by Mold Cloud and the ult. */
    static Cloud makeCloud(StandRuntime rt, class_243 c, double r, double top, int settle, int life, boolean ult) {
        // settle and life are offsets from now: Mold Cloud passes 10 and 200 (arms at +10, gone at
        // +200), and the ult passes 0 and 120, so it is armed at once.
        Cloud cl = new Cloud(c, r, top, rt.now() + settle, rt.now() + life, ult);
        class_3218 level = rt.level();
        // 22 moss plates for the 12-radius ult and 10 for the 5-radius Mold Cloud.
        int n = ult ? 22 : 10;
        for (int i = 0; i < n; i++) {
            // A 2.39996 rad (golden-angle) turn per plate, so successive plates never line up
            // along one spoke.
            double a = i * 2.39996;
            // The distance grows with the square root of the index, so the plates cover the disc
            // evenly by area. Example, r=5 and n=10: plate 0 sits at 1.12, plate 9 at 4.87.
            double d = r * Math.sqrt((i + 0.5) / n);
            double x = c.field_1352 + Math.cos(a) * d;
            double z = c.field_1350 + Math.sin(a) * d;
            double y = SceneDressing.floorY(level, x, c.field_1351 + 1.5, z);
            if (Double.isNaN(y)) continue;
            // The block is placed from its corner, hence the -0.5 offsets that centre each 1x1
            // plate on its point; +0.01 lifts it just above the floor.
            class_8113 dsp = SceneDressing.block(level, class_2246.field_28680.method_9564(),
                new class_243(x - 0.5, y + 0.01, z - 0.5), 1f, 1f, 1f, 0f);
            if (dsp != null) cl.moss.add(dsp);
        }
        return cl;
    }

    /**
     * Only removes the moss displays; callers still null the State field.
     */
    static void clearCloud(Cloud c) {
        if (c != null) SceneDressing.remove(c.moss);
    }

    /**
     * Rot income from hits. Hits carrying flag 4096 (the periodic mold damage in tick) pay 3 per
     * point dealt; otherwise only an unblocked hit during a ChainJab pays 2.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Example: 5 stacks deal 0.4 every 10 ticks, so 1.2 Rot per beat if all of it is dealt.
        if (hit.has(4096)) {
            rt.addResource(3f * hit.dealt);
        } else if (rt.action instanceof ChainJab && !hit.blocked) rt.addResource(2f);
    }

    /** Come Apart: the first non-ultimate hit in the window deals half with no knockback, and the attacker gets
     *  Mold. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Returns false on every path, so the incoming hit is never cancelled here; it is only
        // weakened in place.
        State s = (State) rt.st();
        // Applies only while Come Apart is the running action, before apartUntil, and for the
        // first hit of the window.
        if (!(rt.action instanceof ComeApart) || rt.now() >= s.apartUntil || s.apartHit) return false;
        // Hits with flag 64 (the ult's blast) or 4096 (mold damage) pass through unchanged and do
        // not use up the window.
        if (hit.has(64) || hit.has(4096)) return false;
        s.apartHit = true;
        // Marks the window as used; ComeApart.tick reads this flag to skip the whiff recovery.
        ActionData.of(rt).flag = true;
        // Half damage, and the push and lift are zeroed, so the hit deals no knockback.
        hit.damage *= 0.5f;
        hit.push = 0;
        hit.lift = 0;
        class_1309 a = hit.attacker;
        class_243 c = rt.p.method_19538();
        rt.level().method_14199(SPORE, c.field_1352, c.field_1351 + 0.3, c.field_1350, 24, 0.6, 0.3, 0.6, 0.02);
        rt.sound(class_3417.field_15095, 1.2f, 0.6f);
        // Mold is added one tick later and only to an attacker other than the user within 8
        // blocks. It is credited to DEFENSIVE because the Mold source is passed explicitly.
        if (a != null && a != rt.p && a.method_5739(rt.p) <= 8) rt.schedule(1, () -> {
            addMold(rt, a, 2, Slot.DEFENSIVE);
            BatchFUtil.tell(a, "Mold came off the cut onto you");
        });
        return false;
    }

    /**
     * Per-tick order: expire clouds, draw them, run moldRule on every relevant entity, then
     * damage, fade and spread the Mold, advance the hand, and end Spore Lift's slow fall.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Expired clouds lose their moss and are nulled before any other step, so nothing below
        // treats them as present.
        if (s.cloud != null && now >= s.cloud.until) { clearCloud(s.cloud); s.cloud = null; }
        // The ult cloud's end also clears the "SPORES POURING" tag on the user.
        if (s.ultCloud != null && now >= s.ultCloud.until) { clearCloud(s.ultCloud); s.ultCloud = null; Tags.clear(rt.p, "gd_pour"); }
        cloudFx(rt, s.cloud);
        cloudFx(rt, s.ultCloud);

        // which entities to run through the mold rules this tick
        Set<class_1309> watch = new HashSet<>(s.mold.keySet());
        // The search sphere's radius is r plus bottom plus 2, which for the shown clouds (top 3 or
        // 4, below bottom 8) covers the whole cylinder; inside() then trims it to the cylinder.
        for (Cloud c : new Cloud[]{s.cloud, s.ultCloud}) if (armed(rt, c))
            for (class_1309 e : Hitbox.sphere(level, rt.p, c.c, c.r + c.bottom + 2))
                if (!e.method_5722(rt.p) && c.inside(e)) watch.add(e);

        // Tracked entities are included even outside clouds, so climbing can still strip Mold
        // there; untracked ones outside every cloud are skipped inside moldRule.
        for (class_1309 e : watch) moldRule(rt, s, e);

        // Targets for spreading are gathered first and given Mold only after the pass, so new
        // records don't appear during it.
        List<class_1309> spread = new ArrayList<>();
        // Iterates a snapshot because the loop removes entries.
        for (Map.Entry<class_1309, Mold> en : new ArrayList<>(s.mold.entrySet())) {
            if (s.mold.get(en.getKey()) != en.getValue()) continue; // removed or replaced since the snapshot
            class_1309 e = en.getKey();
            Mold m = en.getValue();
            // Dead entities lose their slow, label and patches, and their record is dropped before
            // any other step.
            if (!BatchFUtil.alive(rt, e)) {
                cleanse(e);
                clearPatches(m);
                s.mold.remove(en.getKey());
                continue;
            }
            patchFx(rt, e, m); // the mold drawn onto the body, thickening with the stacks
            // A zero-stack record is kept while the entity is inside an armed cloud, so its ground
            // height keeps tracking; outside, it is dropped.
            if (m.stacks <= 0) {
                if (cloudOf(rt, e) == null) {
                    cleanse(e);
                    clearPatches(m);
                    s.mold.remove(en.getKey());
                }
                continue;
            }
            // Damage beats fall on ticks divisible by 10. Example: 10 stacks deal 0.8 per beat,
            // twice a second.
            if (now % 10 == 0) {
                // the mold eats: 0.08 per stack every 10 ticks; label, slow and particles refresh on the same beat
                float dmg = 0.08f * m.stacks;
                // Flags 4240 include the 4096 bit that onDealtHit turns into Rot. The damage is
                // credited to the slot that last added Mold.
                Hit h = Hit.of(rt.p, e, dmg).flags(4240).slot(m.src);
                h.origin = e.method_19538();
                Combat.hit(h);
                label(e, m);
                applySlow(e, m.stacks);
                // the body mottles: more rot motes and spores, and a glow mote from 5 stacks up
                level.method_14199(ROT, e.method_23317(), e.method_23318() + 0.25, e.method_23321(),
                    1 + m.stacks / 2, 0.25, 0.2, 0.25, 0d);
                // The body's mottling reaches up with the stacks: 5 stacks on a 1.8-high body
                // reach 0.9.
                double line = e.method_17682() * m.stacks / 10.0;
                level.method_14199(SPORE, e.method_23317(), e.method_23318() + line * 0.5, e.method_23321(),
                    Math.min(4, 1 + m.stacks / 3), e.method_17681() * 0.4, line * 0.35, e.method_17681() * 0.4, 0d);
                if (m.stacks >= 5) level.method_14199(class_2398.field_28803, e.method_23317(), e.method_23318() + line,
                    e.method_23321(), 1, 0.2, 0.05, 0.2, 0d);
            }
            // Outside every armed cloud, once decayAt passes, one stack fades and the next fade is
            // set FADE_EVERY later. Growth from addMold pushes decayAt back by FADE_GRACE.
            if (cloudOf(rt, e) == null && now >= m.decayAt) {
                m.stacks--; // outside clouds the mold fades one stack a second
                m.decayAt = now + FADE_EVERY;
                label(e, m);
                applySlow(e, m.stacks);
            }
            // heavy mold passes a stack to anyone standing close (slowly)
            if (m.stacks >= 4 && now % 40 == 0 && rt.standActive())
                for (class_1309 o : Hitbox.sphere(level, rt.p, e.method_19538(), 2.5))
                    if (o != e && !o.method_5722(rt.p)) spread.add(o);
        }
        // Each gathered entity gains 1 stack, credited to the running action's slot; an entity
        // near two heavily moldy bodies is listed twice and gains 2.
        for (class_1309 o : spread) addMold(rt, o, 1);

        // Runs after the mold pass, so Mold from a grab this tick is first damaged and faded on
        // the next tick.
        handTick(rt, s);

        // Spore Lift slow fall ends on touching down
        if (s.slowFall && rt.p.method_24828() && !(rt.action instanceof SporeLift)) {
            // Only once Spore Lift is no longer the running action, so the launch doesn't cancel
            // its own effect.
            rt.p.method_6016(class_1294.field_5906);
            s.slowFall = false;
        }
    }

    /** Inside an armed cloud, landing lower than the last ground height grows Mold (1 per half block, doubled in the
     *  ult's cloud), and crouching grows 1 per second (2 in the ult's). Climbing strips 2 per block. */
    private static void moldRule(StandRuntime rt, State s, class_1309 e) {
        // The ult's cloud takes precedence, so overlap doubles the growth.
        Cloud c = cloudOf(rt, e);
        Mold m = s.mold.get(e);
        // No record and no cloud means nothing to track. A new record starts at 0 stacks with an
        // unknown ground height.
        if (m == null) {
            if (c == null) return;
            m = new Mold();
            s.mold.put(e, m);
        }
        // descent is measured by height lost since last on solid ground; walking level or jumping up is fine
        if (e.method_24828()) {
            double y = e.method_23318();
            // Height is compared with the last tick the entity was on the ground, so time spent in
            // the air is ignored until it lands.
            if (!Double.isNaN(m.groundY)) {
                // Positive means it now stands lower than its last ground height; a normal jump
                // lands at about the same height and gives roughly 0.
                double down = m.groundY - y;
                if (down >= 0.45 && c != null) {
                    // One stack per half block, rounded, capped at 6. Example: a 1-block drop
                    // gives 2, a 0.45 step rounds 0.9 to 1, and a 3.5 drop gives 6; the ult's
                    // cloud doubles these, up to 12.
                    int add = Math.min(6, (int) Math.round(down / 0.5));
                    // Overwrites the Mold label that addMold just set with the "went down" text.
                    if (c.ult) add *= 2;
                    addMold(rt, e, add, c.ult ? Slot.ULTIMATE : Slot.SIGNATURE);
                    Tags.show(e, "gd_mold", "WENT DOWN: MOLD +" + add, 0xFF7CFF7C, 15);
                } else if (down <= -0.9 && m.stacks > 0) {
                    // Two stacks per whole block climbed, with a small tolerance: a 0.9 rise gives
                    // floor(1.0)=1, so 2 stacks; a 1.9 rise gives 4. Climbing works outside clouds
                    // too, but only while stacks remain.
                    int cut = 2 * (int) Math.floor(-down + 0.1);
                    m.stacks = Math.max(0, m.stacks - cut);
                    applySlow(e, m.stacks);
                    Tags.show(e, "gd_mold", m.stacks > 0 ? "CLIMBED: MOLD " + m.stacks : "CLIMBED CLEAR", 0xFFF0F0F0,
                        15);
                    rt.level().method_14199(class_2398.field_23956, e.method_23317(), e.method_23318() + 0.3,
                        e.method_23321(), 10, 0.3, 0.2, 0.3, 0d);
                }
            }
            // Updated on every ground tick, so a slow walk down a slope in small steps under 0.45
            // grows nothing, while stairs or ledges do.
            m.groundY = y;
        }
        // Crouching counts only inside an armed cloud; anywhere else the counter resets.
        if (c != null && e.method_5715()) {
            // Twenty consecutive crouching ticks grow 1 stack (2 in the ult's cloud), then the
            // count starts again.
            if (++m.sneak >= 20) {
                m.sneak = 0;
                addMold(rt, e, c.ult ? 2 : 1, c.ult ? Slot.ULTIMATE : Slot.SIGNATURE);
            }
        } else m.sneak = 0;
    }

    /**
     * Draws a cloud: falling spores while it settles, then drifting spores, a ground haze, motes
     * at the top, and a turning ring at the edge.
     */
    private static void cloudFx(StandRuntime rt, Cloud c) {
        if (c == null) return;
        class_3218 level = rt.level();
        int now = rt.now();
        // The ult cloud is made with settle 0, so it never shows the settling phase.
        boolean settling = now < c.armedAt;
        // The main particles run every third tick.
        if (now % 3 == 0) {
            int n = c.ult ? 14 : 7;
            for (int i = 0; i < n; i++) {
                double a = level.field_9229.method_43058() * Math.PI * 2.0;
                // The square root of a uniform random number spreads the points evenly over the
                // disc rather than bunching them near the centre.
                double d = c.r * Math.sqrt(level.field_9229.method_43058());
                // while settling the spores sink from the top of the cloud
                double y = settling ? c.c.field_1351 + c.top - (now - c.armedAt + 10) * 0.3
                    : c.c.field_1351 + level.field_9229.method_43058() * c.top;
                level.method_14199(SPORE, c.c.field_1352 + Math.cos(a) * d, y, c.c.field_1350 + Math.sin(a) * d,
                    1, 0.1, 0.1, 0.1, 0d);
            }
            level.method_14199(class_2398.field_11219, c.c.field_1352, c.c.field_1351 + 0.3, c.c.field_1350,
                c.ult ? 12 : 5, c.r * 0.5, 0.2, c.r * 0.5, 0d);
            if (!settling) {
                // Once armed, a few particles appear at the cloud's top height, 2 per burst for
                // Mold Cloud and 4 for the ult.
                for (int i = 0; i < (c.ult ? 4 : 2); i++) {
                    double a = level.field_9229.method_43058() * Math.PI * 2.0;
                    double d = c.r * Math.sqrt(level.field_9229.method_43058());
                    level.method_14199(class_2398.field_28802, c.c.field_1352 + Math.cos(a) * d,
                        c.c.field_1351 + c.top, c.c.field_1350 + Math.sin(a) * d, 1, 0d, 0d, 0d, 0d);
                }
            }
        }
        // The edge ring is drawn every 10 ticks, with a sound every 40.
        if (now % 10 == 0) {
            // ring at the edge: spores on the ground, rot motes at the top
            int n = c.ult ? 36 : 20;
            for (int i = 0; i < n; i++) {
                // The ring's start angle advances 0.01 rad per tick, so the ring slowly turns.
                double a = i * Math.PI * 2.0 / n + now * 0.01;
                double x = c.c.field_1352 + Math.cos(a) * c.r;
                double z = c.c.field_1350 + Math.sin(a) * c.r;
                level.method_14199(SPORE, x, c.c.field_1351 + 0.15, z, 1, 0d, 0.05, 0d, 0d);
                if (i % 2 == 0) level.method_14199(ROT, x, c.c.field_1351 + c.top, z, 1, 0d, 0d, 0d, 0d);
            }
            if (now % 40 == 0) rt.soundAt(c.c, class_3417.field_28594, 0.8f, 0.6f);
        }
    }

    /** Moves the hand 0.3 a tick toward its target along the ground, grabbing on contact; it ends when time runs
     *  out, its line is gone, the ground is lost or the target jumps over it. */
    private static void handTick(StandRuntime rt, State s) {
        // Called once per tick from tick. The order below is: expiry, steering and contact with
        // its target, one step along the floor, then contact with anyone else.
        Hand h = s.hand;
        if (h == null) return;
        class_3218 level = rt.level();
        int now = rt.now();
        // A line entity marked removed means the hand's hitbox is gone, so the hand ends even if
        // its listener didn't fire.
        if (now >= h.until || h.hitbox != null && h.hitbox.method_31481()) {
            endHand(rt, s, true);
            return;
        }
        class_243 dir = h.dir;
        // Without a live target, the hand keeps its previous direction.
        if (BatchFUtil.alive(rt, h.target)) {
            class_243 to = h.target.method_19538().method_1020(h.pos);
            class_243 flat = new class_243(to.field_1352, 0.0, to.field_1350);
            // Contact is checked horizontally within 0.9 before judging height.
            if (flat.method_1033() < 0.9) {
                double dy = h.target.method_23318() - h.pos.field_1351;
                // The target is grabbed if it stands less than 0.6 above the hand, or is on the
                // ground less than 1.6 above (a step up). If it is airborne 0.6 or higher, it has
                // jumped clear and the hand ends. A grounded target 1.6 or more above is neither,
                // so the hand keeps crawling.
                if (dy < 0.6 || h.target.method_24828() && dy < 1.6) {
                    grab(rt, s, h.target);
                } else if (dy >= 0.6 && !h.target.method_24828()) {
                    Tags.show(h.target, "gd_hand", "JUMPED CLEAR", 0xFF7CFF7C, 20);
                    endHand(rt, s, true);
                }
                // Both grab and endHand null s.hand; this return stops the ended hand from moving
                // on.
                if (s.hand == null) return;
            }
            // Steers only when the flat offset isn't near zero, avoiding normalising a zero vector
            // when the target is straight above.
            if (flat.method_1027() > 0.0001) dir = flat.method_1029();
            if (now % 10 == 0) Tags.show(h.target, "gd_hand", "A HAND IS CRAWLING AT YOU", 0xFF7CFF7C, 15);
        }
        h.dir = dir;
        // 0.3 per tick is 6 blocks per second.
        class_243 next = h.pos.method_1019(dir.method_1021(0.3));
        // The floor is probed from 1 above the current height, so the hand can find a floor up to
        // that rise.
        double y = SceneDressing.floorY(level, next.field_1352, h.pos.field_1351 + 1.0, next.field_1350);
        // climbs up to a block, drops up to three
        if (Double.isNaN(y) || y > h.pos.field_1351 + 1.05 || y < h.pos.field_1351 - 3.0) {
            endHand(rt, s, true);
            return;
        }
        // The hand snaps onto the floor height it found, so its y follows the terrain.
        h.pos = new class_243(next.field_1352, y, next.field_1350);
        level.method_14199(ROT, h.pos.field_1352, h.pos.field_1351 + 0.1, h.pos.field_1350, 3, 0.12, 0.05, 0.12, 0d);
        level.method_14199(SPORE, h.pos.field_1352, h.pos.field_1351 + 0.25, h.pos.field_1350, 1, 0.1, 0.05, 0.1, 0d);
        if (now % 4 == 0) rt.soundAt(h.pos, class_3417.field_15148, 0.6f, 1.4f);
        // Keeps the hittable line a 0.6-tall post standing at the hand.
        if (h.hitbox != null) {
            h.hitbox.startAt(h.pos);
            h.hitbox.endAt(h.pos.method_1031(0.0, 0.6, 0.0));
        }
        // After moving, the first entity found within 0.7 that is on the ground or within 0.6 of
        // the floor is grabbed, even if it isn't the target; entities passing the method_5722
        // check against the user are skipped.
        for (class_1309 e : Hitbox.sphere(level, rt.p, h.pos.method_1031(0.0, 0.3, 0.0), 0.7)) {
            // An airborne entity 0.6 or more above the hand isn't caught.
            if (!e.method_5722(rt.p) && (e.method_24828() || e.method_23318() - h.pos.field_1351 < 0.6)) {
                grab(rt, s, e);
                return;
            }
        }
    }

    /**
     * Resolves a grab on `e` and ends the hand whether or not the hit connects.
     */
    private static void grab(StandRuntime rt, State s, class_1309 e) {
        Hand h = s.hand;
        Hit hit = Hit.of(rt.p, e, 2f).stun(10).flags(1).slot(Slot.SPECIAL_1);
        hit.origin = h.pos;
        // Root and Mold apply only when the hit lands unblocked; the sound and particles play
        // regardless.
        if (Combat.hit(hit) && !hit.blocked) {
            Status.of(e).root(rt.now(), 10);
            addMold(rt, e, 2, Slot.SPECIAL_1);
            Tags.show(e, "gd_hand", "GRABBED BY THE ANKLE", 0xFF7CFF7C, 20);
        }
        rt.soundAt(h.pos, class_3417.field_14863, 1.2f, 0.7f);
        rt.level().method_14199(SPORE, e.method_23317(), e.method_23318() + 0.2, e.method_23321(),
            16, 0.3, 0.1, 0.3, 0.02);
        // No rot puff here, since the grab has its own particles.
        endHand(rt, s, false);
    }

    /**
     * The one teardown path for the hand: it discards the line entity, clears the target's hand
     * label, and nulls s.hand. Safe to call with no hand.
     */
    static void endHand(StandRuntime rt, State s, boolean puff) {
        Hand h = s.hand;
        if (h == null) return;
        if (puff && h.pos != null) {
            rt.level().method_14199(ROT, h.pos.field_1352, h.pos.field_1351 + 0.2, h.pos.field_1350,
                8, 0.2, 0.1, 0.2, 0.01);
        }
        // The line is discarded, so its listener can't fire for this hand again.
        if (h.hitbox != null) h.hitbox.method_31472();
        if (h.target != null) Tags.clear(h.target, K_HAND);
        s.hand = null;
    }

    /**
     * Clears the clouds and the hand but leaves every enemy's Mold record; tick keeps fading and
     * damaging those while the user has this kit.
     */
    @Override public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        clearCloud(s.cloud);
        clearCloud(s.ultCloud);
        s.cloud = null;
        s.ultCloud = null;
        Tags.clear(rt.p, "gd_pour");
        endHand(rt, s, true);
    }

    /**
     * Full teardown: Mold, patches, labels and slows on every tracked entity, both clouds, the
     * hand, the slow fall and the Come Apart window.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        // Also clears the bloom label, which onDesummon doesn't touch.
        for (Map.Entry<class_1309, Mold> en : s.mold.entrySet()) {
            class_1309 e = en.getKey();
            clearPatches(en.getValue());
            cleanse(e);
            Tags.clear(e, "gd_bloom");
        }
        s.mold.clear();
        clearCloud(s.cloud);
        clearCloud(s.ultCloud);
        s.cloud = null;
        s.ultCloud = null;
        endHand(rt, s, false);
        // The slow-fall effect is removed only when this kit granted it.
        if (s.slowFall) rt.p.method_6016(class_1294.field_5906);
        s.slowFall = false;
        s.apartUntil = 0;
        Tags.clear(rt.p, "gd_pour");
    }

    // ---- actions ----

    /** Heavy - Downward Smash: an overhead blow, 4.1 dmg and 14 stun, that slams airborne targets back down and adds
     *  Mold (2 inside a cloud, else 1). */
    static final class DownwardSmash extends Move {
        /**
         * 90-tick cooldown and 8 stamina.
         */
        DownwardSmash() {
            super("Downward Smash", 90);
            stamina = 8;
            info = "8-tick windup, 3.2 reach: overhead blow, 4.1 dmg + 14 stun, slams airborne foes down. Bent over: +1 Mold (+2 inside a cloud). Whiff = 10 recovery. When: Smash someone in the air or bent over";
        }

        /**
         * The overhead blow is delayed by an 8-tick windup; the strike itself resolves in tick at
         * t==8.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14919, 1f, 0.6f);
            return true;
        }

        /**
         * The blow resolves once, at t==8; the move then returns true until t reaches 14.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 8) {
                rt.anim(4);
                // The first entity along the look ray out to 3.2 reach, with 0.7 width.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
                boolean landed = false;
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 4.1f).stun(14).push(0.3).flags(1);
                    if (Combat.hit(h)) {
                        landed = true;
                        if (!h.blocked) {
                            // An unblocked hit on an airborne target keeps 30% of its horizontal
                            // speed and drives it down at 0.9, with fall damage suppressed for 40
                            // ticks.
                            if (!e.method_24828()) {
                                e.method_18800(e.method_18798().field_1352 * 0.3, -0.9, e.method_18798().field_1350 * 0.3);
                                e.field_6037 = true;
                                // Max keeps any longer fall protection the target already has.
                                Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, rt.now() + 40);
                            }
                            // Every unblocked hit adds Mold, airborne or not: 2 inside an armed
                            // cloud, 1 elsewhere.
                            addMold(rt, e, cloudOf(rt, e) != null ? 2 : 1);
                        }
                        rt.level().method_14199(SPORE, e.method_23317(), e.method_23318() + 0.6, e.method_23321(),
                            14, 0.3, 0.4, 0.3, 0.02);
                        rt.soundAt(e.method_19538(), class_3417.field_14840, 1f, 0.6f);
                    }
                }
                // a whiff costs 10 ticks of recovery
                if (!landed) rt.recover(10);
            }
            // The move runs until t=13, or until t=23 with the whiff recovery added.
            return t < 14;
        }
    }

    /** Signature - Mold Cloud: a 5-block spore cloud where you aim, settling for SETTLE ticks; the mold rules run in
     *  tick(). */
    static final class MoldCloud extends Move {
        /**
         * 180-tick cooldown and 6 stamina.
         */
        MoldCloud() {
            super("Mold Cloud", 180);
            stamina = 6;
            info = "Spores settle over a 5-block circle where you look (12 blocks) for 10 s, from 8 below to 3 above"
                + " the ground there (ring at the top). After 0.5 s: anyone who lands half a block or more lower than"
                + " they were gets 1 Mold per half block, and 1 per second crouching. Mold eats 0.16 HP/s per stack"
                + " (damage over time, 0.5 HP/s at most), -15% speed at 5. Climbing a block removes 2; outside clouds"
                + " it fades 1 per second. You're immune. When: Drop it where they have to go down - a slope, steps, or"
                + " below your high ground";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Aims at the ground up to 12 blocks ahead; the 4 is passed through to groundAim as
            // given.
            class_243 at = BatchFUtil.groundAim(rt, 12, 4);
            // Only one Mold Cloud exists at a time; the old moss is removed before the new cloud
            // replaces the old one.
            clearCloud(s.cloud);
            // Radius 5, 3 above the aimed point, arming after SETTLE's 10 ticks, lasting 200 ticks
            // in all (10 s), so it is armed for 190.
            s.cloud = makeCloud(rt, at, 5, 3, 10, 200, false);
            rt.anim(7);
            rt.soundAt(at, class_3417.field_28610, 1.4f, 0.6f);
            rt.soundAt(at, class_3417.field_28599, 1.2f, 0.7f);
            return true;
        }

        /**
         * The cast lasts 8 ticks; the cloud itself then lives on in State and is run by tick.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
    }

    /** Special 1 - Crawling Hand: a hand crawls along the ground after the target in front. Grab on contact
     *  (2 dmg + 0.5 s root + 2 Mold); a hit on it or a jump over it stops it. */
    static final class CrawlingHand extends Move {
        /**
         * 140-tick cooldown and 6 stamina.
         */
        CrawlingHand() {
            super("Crawling Hand", 140);
            stamina = 6;
            info = "A severed hand crawls along the ground (6 b/s, 4 s, climbs 1 block) after the target in front (14"
                + " blocks). It grabs whoever it reaches: 2 dmg, rooted 0.5 s, +2 Mold. One hit or a jump over it stops"
                + " it. When: Send it after someone who stays low or keeps their distance";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Any earlier hand is ended first, so only one hand is active at a time.
            endHand(rt, s, true);
            Hand h = new Hand();
            // The target may be null; then the hand crawls along the cast direction until it runs
            // into someone or ends.
            h.target = BatchFUtil.findTarget(rt, 14, 35);
            h.dir = rt.flatLook();
            // Starts 1.2 ahead of the user; if no floor is found there it falls back to the user's
            // feet height.
            class_243 from = rt.p.method_19538().method_1019(h.dir.method_1021(1.2));
            double y = SceneDressing.floorY(rt.level(), from.field_1352, rt.p.method_23318() + 1, from.field_1350);
            h.pos = new class_243(from.field_1352, Double.isNaN(y) ? rt.p.method_23318() : y, from.field_1350);
            // The hand lasts 80 ticks, which is 4 s.
            h.until = rt.now() + 80;
            // a line entity follows the hand so it can be hit and knocked away
            LineEntity l = Shots.line(rt, 5, 0xFFFFFF);
            l.startAt(h.pos).endAt(h.pos.method_1031(0, 0.6, 0));
            // Checking that the hit line is the current hand's hitbox keeps a hit on an older line
            // from ending a newer hand.
            l.listener = (line, by, tags) -> {
                State st = (State) rt.st();
                if (st.hand != null && st.hand.hitbox == line) {
                    BatchFUtil.tell(by, "You knocked the hand away");
                    endHand(rt, st, true);
                }
            };
            Shots.addLine(rt, l);
            h.hitbox = l;
            s.hand = h;
            rt.anim(8);
            rt.sound(class_3417.field_15095, 1f, 0.8f);
            return true;
        }

        /**
         * The cast lasts 6 ticks; the hand then moves by itself in handTick.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** Special 2 - Rot Bloom: after an 8-tick swell, the mold on every moldy enemy within 20 bursts: 0.5 unblockable
     *  per stack (4 max) and half their Mold is used up. If nobody is moldy, no Rot is spent. */
    static final class RotBloom extends Move {
        /**
         * Length of the swelling telegraph in ticks; it is both the windup and the tick on which
         * the payout happens.
         */
        static final int TELL = 8;

        RotBloom() {
            super("Rot Bloom", 160);
            resourceCost = 30;
            info = "30 Rot: 8 ticks of swelling, then the mold on every enemy within 20 blooms: 0.5 unblockable per stack (4 max) and half their Mold is used up. Nobody moldy: no cost, 1 s cooldown. When: Cash in once they carry 5+ Mold";
        }

        /**
         * Blocks the cast below 30 Rot. The Rot is spent in tick, at t==TELL.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 30) { rt.deny("Needs 30 Rot"); return false; }
            return true;
        }

        /**
         * Looks for a moldy entity within 20. If there is one, it starts the swell; if not, it
         * dry-fires and no Rot is spent.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            boolean any = false;
            // Checks only stack count and distance; the payout later also skips entities that are
            // not alive.
            for (Map.Entry<class_1309, Mold> en : s.mold.entrySet())
                if (en.getValue().stacks > 0 && en.getKey().method_5739(rt.p) <= 20) any = true;
            rt.anim(7);
            // A dry fire sets its own 20-tick cooldown instead of the move's full 160, plus 6
            // ticks of recovery.
            if (!any) { // dry fire: short recovery and cooldown, no Rot spent
                rt.deny("Nobody is moldy");
                rt.recover(6);
                rt.setCooldown(Slot.SPECIAL_2, 20);
                d.flag = true; // skip the payout
                return true;
            }
            rt.windup(TELL);
            rt.sound(class_3417.field_37364, 1.2f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A dry fire ends after 6 ticks and never reaches the payout.
            if (d.flag) return t < 6; // dry-fired on start
            State s = (State) rt.st();
            // The swelling rises 0.1 per tick, with particles on even ticks; the label is
            // refreshed with 6 ticks left on it each time.
            if (t < TELL) {
                // telegraph - the swelling marks who is about to burst
                for (Map.Entry<class_1309, Mold> en : s.mold.entrySet()) {
                    class_1309 e = en.getKey();
                    if (en.getValue().stacks > 0 && e.method_5739(rt.p) <= 20) {
                        if (t % 2 == 0) rt.level().method_14199(SPORE, e.method_23317(), e.method_23318() + 0.2 + t * 0.1,
                            e.method_23321(), 4, 0.3, 0.1, 0.3, 0d);
                        Tags.show(e, "gd_bloom", "MOLD SWELLING", 0xFF7CFF7C, 6);
                    }
                }
                return true;
            }
            // Moldy entities are re-checked at the payout, so someone whose Mold faded during the
            // swell is skipped.
            if (t == TELL) {
                // If the 30 Rot can no longer be paid, the move ends here with no burst.
                if (!rt.spendResource(30)) return false;
                // Iterates a copy of the mold map while hitting each moldy entity.
                for (Map.Entry<class_1309, Mold> en : new ArrayList<>(s.mold.entrySet())) {
                    class_1309 e = en.getKey();
                    Mold m = en.getValue();
                    if (m.stacks <= 0 || !e.method_5805() || e.method_5739(rt.p) > 20) continue;
                    // Half a point per stack, capped at 4: 6 stacks deal 3, and 9 stacks would be
                    // 4.5 but deal 4.
                    float dmg = Math.min(4f, 0.5f * m.stacks);
                    Hit h = Hit.of(rt.p, e, dmg).stun(8).flags(144);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                    // Integer halving rounds down: 9 becomes 4, and 1 becomes 0. A record at 0
                    // outside clouds is dropped by tick.
                    m.stacks /= 2;
                    applySlow(e, m.stacks);
                    Tags.show(e, "gd_bloom", "BLOOMED", 0xFF7CFF7C, 20);
                    rt.level().method_14199(SPORE, e.method_23317(), e.method_23318() + 0.8, e.method_23321(),
                        30, 0.4, 0.6, 0.4, 0.05);
                    rt.soundAt(e.method_19538(), class_3417.field_37359, 1.2f, 0.6f);
                }
                rt.anim(17);
            }
            // Runs until t=11 after a real bloom, four ticks past the burst.
            return t < 12;
        }
    }

    /** Defensive - Come Apart: for 10 ticks the next non-ultimate hit deals half with no knockback, and the attacker
     *  within 8 gets +2 Mold. Whiffing the window costs 14 ticks of recovery. */
    static final class ComeApart extends Move {
        /**
         * 120-tick cooldown and no stamina cost.
         */
        ComeApart() {
            super("Come Apart", 120);
            info = "10-tick window: the next non-ultimate hit deals half with no knockback - your body splits where it lands - and the attacker (within 8) gets +2 Mold. Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        /**
         * Resets the action flag so a hit left over from an earlier window doesn't count;
         * onIncoming sets it when the window catches a hit.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            // The window spans 10 ticks from now; end() closes it at once if the action stops
            // early.
            s.apartUntil = rt.now() + 10;
            s.apartHit = false;
            rt.anim(22);
            rt.sound(class_3417.field_15148, 1f, 0.7f);
            return true;
        }

        /**
         * Runs ticks 0 to 11, returning false at t=11.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            // At t=11, if no hit was caught, 14 ticks of recovery are applied just before the
            // action ends.
            if (t == 11 && !ActionData.of(rt).flag) rt.recover(14); // whiffed the window
            return t <= 10;
        }

        /**
         * Closes the window on any end, so onIncoming can't halve hits after the move is over.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).apartUntil = 0; }
    }

    /** Mobility - Spore Lift: leap about 5 up and a little forward, then a short slow fall that ends on
     *  touchdown. */
    static final class SporeLift extends Move {
        /**
         * 80-tick cooldown and 10 stamina.
         */
        SporeLift() {
            super("Spore Lift", 80);
            stamina = 10;
            info = "Leap about 5 blocks up (a little forward) and drift down slowly for 1.5 s - take the high ground. When: Take the high ground before the cloud, so they're the ones below";
        }

        /**
         * Launches the user up and a little forward, and gives 30 ticks of slow falling that the
         * kit's tick removes early on touchdown.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 f = rt.flatLook();
            // Vertical speed 1.05 with 0.35 of the flat look direction added horizontally.
            rt.velocity(new class_243(f.field_1352 * 0.35, 1.05, f.field_1350 * 0.35));
            rt.anim(20);
            // The effect lasts 30 ticks at the base level, with its particles hidden and its icon
            // shown.
            rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
            ((State) rt.st()).slowFall = true; // ends on touchdown (see tick)
            class_243 c = rt.p.method_19538();
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                rt.level().method_14199(SPORE, c.field_1352 + Math.cos(a) * 1.3, c.field_1351 + 0.1,
                    c.field_1350 + Math.sin(a) * 1.3, 1, 0, 0.05, 0, 0d);
            }
            rt.sound(class_3417.field_14869, 1f, 0.7f);
            return true;
        }

        /**
         * Runs 4 ticks, resetting fall distance on each one; after that, the slow fall is what
         * cushions the landing.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            rt.p.field_6017 = 0;
            return t < 4;
        }
    }

    /** Ultimate - Everything Below Rots: after a 16-tick tell, a 12-block cloud (up to 4 above) centred on the user
     *  for 6 s, where going down grows double Mold. Everyone a block or more below takes 3 dmg and 3 Mold, everyone
     *  else in range 1 Mold. */
    static final class EverythingBelowRots extends Move {
        /**
         * Length of the ult's telegraph in ticks; the cloud and blast come at t==TELL.
         */
        static final int TELL = 16;

        EverythingBelowRots() {
            super("Everything Below Rots", 900);
            resourceCost = 50;
            info = "50 Rot: 16 ticks of spores pouring off you, then a 12-block cloud (up to 4 above you) for 6 s"
                + " where going down grows double Mold. Everyone within 12 standing a block or more below you:"
                + " 3 dmg + 3 Mold; everyone else in it: 1 Mold. When: Use it from a block or more above them";
        }

        /**
         * The same 50 Rot gate as resourceCost; the Rot is spent immediately in start.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) { rt.deny("Needs 50 Rot"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // Unlike Rot Bloom, the cost is paid up front, so the 50 Rot is gone even if the ult
            // is cut short during the tell.
            rt.spendResource(50);
            rt.anim(7);
            rt.windup(TELL);
            Tags.show(rt.p, "gd_pour", "SPORES POURING", 0xFF7CFF7C, 20);
            rt.sound(class_3417.field_38060, 1.2f, 0.6f);
            return true;
        }

        /**
         * During the tell it draws a widening ring and sounds; at t==TELL it creates the cloud and
         * blasts; it ends at t=19.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            // Read every tick, so the cloud is centred wherever the user stands at t==TELL, not
            // where the cast began.
            class_243 c = rt.p.method_19538();
            if (t < TELL) {
                // a widening ring of spores around the user
                if (t % 2 == 0) {
                    // The ring grows 0.6 per tick: 2 at t=0 and 10.4 at t=14.
                    double r = 2 + t * 0.6;
                    for (int i = 0; i < 20; i++) {
                        double a = i * Math.PI / 10;
                        rt.level().method_14199(SPORE, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.2,
                            c.field_1350 + Math.sin(a) * r, 1, 0, 0.1, 0, 0d);
                    }
                }
                if (t % 4 == 0) rt.sound(class_3417.field_28599, 1.6f, 0.5f + t * 0.03f);
                return true;
            }
            if (t == TELL) {
                State s = (State) rt.st();
                clearCloud(s.ultCloud);
                // Radius 12, 4 above, armed at once (settle 0), lasting 120 ticks, which is 6 s;
                // any earlier ult cloud is cleared first.
                s.ultCloud = makeCloud(rt, c, 12, 4, 0, 120, true);
                // the immediate blast on everyone already in range
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 12)) {
                    if (e.method_5722(rt.p)) continue;
                    // "Below" means feet at least 1 block lower than the user's: they take 3
                    // damage, 12 stun and 3 Mold. Anyone else in range gets just 1 Mold.
                    boolean below = e.method_23318() <= rt.p.method_23318() - 1;
                    if (below) {
                        Hit h = Hit.of(rt.p, e, 3f).stun(12).flags(64);
                        h.origin = c;
                        Combat.hit(h);
                        addMold(rt, e, 3);
                        Tags.show(e, "gd_mold", "BELOW: ROTTING", 0xFF7CFF7C, 25);
                    } else addMold(rt, e, 1);
                }
                rt.sound(class_3417.field_37364, 2f, 0.5f);
                rt.anim(17);
            }
            // The move ends four ticks after the blast, at t=19.
            return t < TELL + 4;
        }
    }
}
