/*
 * Runs a stand kit whose touch sets a dust vortex on one target, which then forms near them,
 * follows, cuts and lunges at them until time, range, its damage budget or the target runs out.
 * The State from newState holds at most one Hunt, plus the Shredding Wind and Gust Guard timers.
 * The move classes write into that state, and tick, onDamaged, onDealtHit and onIncoming read and
 * change it. Each tick runs huntTick before the wind ring. Blows on the user shrink or scatter the
 * vortex, Dust Devil hits on the hunted target grow it, and Breath Storm turns the hunt into a
 * short, stronger phase that the NPC playbook also drives.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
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

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Doobie Wah! - a touch starts a dust vortex that forms out of the target's
 * breath and hunts them on its own; hurting its user shrinks it.
 */
public class DoobieWah extends StandKit {

    // ---- constants ----
    static final class_2390 DUST = new class_2390(new Vector3f(0.72f, 0.64f, 0.50f), 1.1f);
    /**
     * Dust particle options built from an RGB vector and a scale; DUST_SMALL is the finer dust
     * used for cuts, the idle swirl, the wind ring and Wind Step.
     */
    static final class_2390 DUST_SMALL = new class_2390(new Vector3f(0.62f, 0.56f, 0.46f), 0.6f);
    /**
     * Used only for the lunge telegraph flare.
     */
    static final class_2390 BLUE = new class_2390(new Vector3f(0.35f, 0.55f, 0.95f), 0.8f);

    /**
     * Tag keys for Tags.show/clear: K_HUNT and K_STORM label the target, K_WIND the user, and
     * K_VORTEX labels the model or the target; K_VORTEX is also the visual key passed to
     * BatchEUtil.flier.
     */
    static final String K_HUNT = "dw_hunt";
    static final String K_VORTEX = "dw_vortex";
    static final String K_STORM = "dw_storm";
    static final String K_WIND = "dw_wind";

    /**
     * Gale costs; canStart only checks them, and the actual spend happens in start, tick or
     * followUp.
     */
    static final float TOUCH_COST = 20f, LUNGE_COST = 10f, DEVIL_COST = 10f, WIND_COST = 15f, ULT_COST = 60f;
    /**
     * Counts are in ticks, with the trailing notes assuming 20 a second; Breath Storm on a fresh
     * target uses a 96-tick life instead.
     */
    static final int HUNT_LIFE = 200;                  // 10 s
    /**
     * Minimum ticks between two normal cuts, measured from Hunt.lastCut.
     */
    static final int CUT_GAP = 12;                     // 0.6 s
    /**
     * After this many ticks of holding the target starts gasping and must drain breathHeld back to
     * 0, one per tick, before holding again.
     */
    static final int BREATH_MAX = 60;                  // 3 s held
    static final int REFORM = 40;                      // 2 s after a model loss
    /**
     * Counted in consecutive ticks; a single tick with sight resets it.
     */
    static final int NO_LOS_LIMIT = 20;                // 1 s behind a wall
    /**
     * lungeReadyAt is set from the moment the lunge is triggered, so the 60-tick gap includes the
     * 8-tick flare and the 4-tick dash.
     */
    static final int LUNGE_TELEGRAPH = 8, LUNGE_DASH = 4, LUNGE_GAP = 60;
    static final int STORM_TELEGRAPH = 16, STORM_TIME = 60, STORM_CUT_GAP = 8;
    /**
     * Ring radius around a point one block above the user's feet; WIND_DMG is also the base of a
     * normal cut, 0.8 + 0.2 × size giving 1.0, 1.2 and 1.4 for sizes 1 to 3.
     */
    static final double WIND_R = 2.8;
    static final float WIND_DMG = 0.8f;
    /**
     * CUT_BUDGET caps normal cuts and lunges together for one hunt; with STORM_CUT 1.1 the test
     * stormDealt + 1.1 <= 9.01 allows 8 full storm cuts (8.8), which also fits STORM_TIME /
     * STORM_CUT_GAP = 60 / 8.
     */
    static final float CUT_BUDGET = 6f, STORM_CAP = 9f, LUNGE_DMG = 1.5f, STORM_CUT = 1.1f;
    /**
     * Largest distance between the target and the user before huntTick ends the hunt.
     */
    static final double MAX_RANGE = 32;
    /**
     * Also bounds the lunge dash, whose length is at most FORM_DIST + 1 = 3.5.
     */
    static final double FORM_DIST = 2.5;               // in front of the breath source

    /**
     * Per-target vortex state; reformAt, lungeAt, stormAt and stormUntil use -1 for "not set", and
     * lastCut starts at -100 so the first cut is never held back by a gap.
     */
    static final class Hunt {
        final class_1309 target;
        /**
         * Absolute end tick; Breath Storm can push it later but never earlier.
         */
        int until;
        StandProjectileEntity model;                   // null while reforming
        /**
         * Where the vortex is tracked; the model is moved to it through BatchEUtil.moveFlier, and
         * it is null until the first formation.
         */
        class_243 pos;
        /**
         * Kept in 0..120; each 60 is one size step.
         */
        double growth;
        float dealt;                                    // damage dealt by hunt cuts
        /**
         * breathHeld counts up while holding and down otherwise; noLos counts ticks without sight.
         */
        int lastCut = -100, noLos, reformAt = -1, breathHeld;
        boolean holding, gasping;
        /**
         * lungeAt is the first dash tick (-1 when no lunge is running); lungeReadyAt is the
         * earliest tick another lunge may start.
         */
        int lungeAt = -1, lungeReadyAt;
        class_243 lungeFrom, lungeTo;
        /**
         * Makes a single lunge cut at most once.
         */
        boolean lungeHit;
        /**
         * Once stormAt is set it stays set for the rest of this hunt, and the hunt ends at
         * stormUntil.
         */
        int stormAt = -1, stormUntil = -1;
        float stormDealt;

        /**
         * Model and pos start unset; callers schedule the first formation through reformAt.
         */
        Hunt(class_1309 t, int u) { target = t; until = u; }

        /**
         * Storm always reports 4; otherwise growth 0-59 gives 1, 60-119 gives 2 and 120 gives 3,
         * e.g. growth 90 gives 1 + min(2, 1) = 2.
         */
        int size() {
            if (stormAt >= 0) return 4;
            return 1 + (int) Math.min(2, growth / 60);
        }

        /**
         * False while a reform is pending even if a model object still exists, and false once the
         * model entity reports removal.
         */
        boolean formed() { return model != null && !model.method_31481() && reformAt < 0; }

        /**
         * Horizontal cut reach: 1.1, 1.4, 1.7 and 2.0 for sizes 1 to 4.
         */
        double radius() { return 0.8 + 0.3 * size(); }
    }

    /**
     * One per kit runtime, created by newState; hunt is null whenever no vortex is active.
     */
    static final class State {
        Hunt hunt;
        /**
         * End tick of Shredding Wind; tick resets it to 0 once passed.
         */
        int shieldUntil;
        /**
         * Entity id to last tick the wind cut it, giving each enemy a 20-tick gap; cleared when
         * the wind ends.
         */
        final Map<Integer, Integer> shredAt = new HashMap<>();
        /**
         * End tick of the Gust Guard window; zeroed on the first guarded blow and when the action
         * ends.
         */
        int guardUntil;
        /**
         * Only ever incremented here; read through cuts() and lunges().
         */
        int cuts, lunges;
    }

    public DoobieWah() {
        super("doobie_wah", "Doobie Wah!");
        rig = RigFamily.HUMANOID;
        palette = new int[]{ 4091844, 14273970, 8023644, 16769658, 2307166 };
        resourceName = "Gale";
        resourceColor = -6501922;
        // The +4 and +2 quoted here come from onDealtHit and cut, and the costs from the
        // constants, so the text must change with them.
        resourceHow = "+4 for every blow that lands, +2 every time the vortex cuts. "
            + "Breath Touch 20, Lunge 10, Dust Devil 10, Shredding Wind 15, Breath Storm 60.";
        role = "Hunter / automatic pursuit";
        canonStats = "------";
        user = "Aisho Dainenjiyama";
        part = 8;
        plan = "Touch them once and let the vortex hunt their breath: they have to "
            + "keep moving, hold their breath (sneak) or put a wall between them and "
            + "it - while you make it hard to get to you, because hurting you is "
            + "what shrinks it.";
        set(Slot.JAB, new BladedFingers());
        set(Slot.HEAVY, new LongArmRake());
        set(Slot.SIGNATURE, new BreathTouch());
        set(Slot.SPECIAL_1, new DustDevil());
        set(Slot.SPECIAL_2, new ShreddingWind());
        set(Slot.DEFENSIVE, new GustGuard());
        set(Slot.MOBILITY, new WindStep());
        set(Slot.ULTIMATE, new BreathStorm());
    }

    @Override
    public Object newState() {
        // A fresh State has no hunt and all timers at 0.
        return new State();
    }

    // ---- public hooks for move classes and the NPC ----

    public static boolean hunting(StandRuntime rt, class_1309 e) {
        // Identity comparison: true only for the exact entity the current hunt follows.
        State s = (State) rt.st();
        return s.hunt != null && s.hunt.target == e;
    }

    public static int cuts(StandRuntime rt) {
        return ((State) rt.st()).cuts;
    }

    public static int lunges(StandRuntime rt) {
        return ((State) rt.st()).lunges;
    }

    /**
     * False between the touch and the first formation and during any reform wait.
     */
    public static boolean formed(StandRuntime rt) {
        State s = (State) rt.st();
        return s.hunt != null && s.hunt.formed();
    }

    // ---- core ----

    static boolean wantsToHold(class_1309 e) {
        // Only players can hold their breath; any other target is never treated as holding.
        return e instanceof class_1657 p && p.method_5715();
    }

    /**
     * At most one hunt exists: a new one replaces the old, and the first formation is scheduled 6
     * ticks out; huntTick will not form it while the target holds.
     */
    static void startHunt(StandRuntime rt, class_1309 e, int life) {
        State s = (State) rt.st();
        // Must run before s.hunt is overwritten, since endHunt reads s.hunt to clear the old
        // target's tags, prompts and model.
        endHunt(rt, false);
        Hunt h = new Hunt(e, rt.now() + life);
        h.reformAt = rt.now() + 6;                     // forms shortly after the touch
        s.hunt = h;
        Tags.show(e, K_HUNT, "BREATH HUNTED " + BatchEUtil.wholeSecs(life) + "s", -8599297, 15);
        BatchEUtil.prompt(e, 2, 20, 0);
        rt.soundAt(e.method_19538(), class_3417.field_47192, 1f, 0.8f);
    }

    /**
     * s.hunt is cleared before the cleanup so nothing that runs during it still sees the hunt;
     * loud only adds the dust burst and sound at the model.
     */
    static void endHunt(StandRuntime rt, boolean loud) {
        State s = (State) rt.st();
        Hunt h = s.hunt;
        if (h == null) return;
        s.hunt = null;
        if (h.model != null) {
            class_243 p = h.model.method_19538();
            if (loud) {
                rt.level().method_14199(DUST, p.field_1352, p.field_1351 + 1, p.field_1350, 30,
                    0.6, 0.8, 0.6, 0.05);
                rt.soundAt(p, class_3417.field_47199, 0.9f, 1.4f);
            }
            BatchEUtil.removeFlier(h.model);
        }
        // Tags and prompts are only cleared on a target that has not been removed.
        if (h.target != null && !h.target.method_31481()) {
            Tags.clear(h.target, K_HUNT);
            Tags.clear(h.target, K_STORM);
            BatchEUtil.unprompt(h.target, 2);
            BatchEUtil.unprompt(h.target, 3);
            BatchEUtil.unprompt(h.target, 5);
        }
        // Prompt 14 is the user's size readout set in tick.
        BatchEUtil.unprompt(rt.p, 14);
    }

    /**
     * Breaks up the model but keeps the hunt and its end time; the vortex returns at size 1 with
     * any pending lunge cancelled.
     */
    static void disperse(StandRuntime rt, Hunt h, String why) {
        if (h.model != null) {
            class_243 p = h.model.method_19538();
            rt.level().method_14199(DUST, p.field_1352, p.field_1351 + 0.8, p.field_1350, 20,
                0.5, 0.6, 0.5, 0.04);
            BatchEUtil.removeFlier(h.model);
            h.model = null;
        }
        // huntTick re-forms it at breathSpot once this tick is reached and the target is not
        // holding.
        h.reformAt = rt.now() + REFORM;
        h.growth = 0;
        h.lungeAt = -1;
        if (h.target != null) Tags.show(h.target, K_VORTEX, why, -986896, 24);
    }

    /**
     * Places the vortex on the flattened look direction of the target; BatchEUtil.safeDistance
     * gives the room along it up to FORM_DIST, and with less than one block it tries the opposite
     * side.
     */
    static class_243 breathSpot(StandRuntime rt, class_1309 e) {
        class_243 l = e.method_5720();
        class_243 f = new class_243(l.field_1352, 0, l.field_1350);
        // A look straight up or down leaves almost no horizontal part (squared length below
        // 1.0e-4), so +Z is used instead of normalizing near zero.
        f = f.method_1027() < 1.0e-4 ? new class_243(0, 0, 1) : f.method_1029();
        double ok = BatchEUtil.safeDistance(rt.level(), e.method_19538(), f, FORM_DIST);
        if (ok < 1) {
            f = f.method_1021(-1);
            ok = BatchEUtil.safeDistance(rt.level(), e.method_19538(), f, FORM_DIST);
        }
        // Never less than one block from the target's feet, even when both sides report less room.
        return e.method_19538().method_1019(f.method_1021(Math.max(1, ok)));
    }

    /**
     * One vortex cut; only a landed cut counts towards the damage budget.
     */
    static void cut(StandRuntime rt, Hunt h, float dmg, int stun, boolean ult) {
        State s = (State) rt.st();
        class_1309 e = h.target;
        // The ultimate flag adds 64, one of the values onDealtHit checks before granting +4 Gale.
        Hit hit = Hit.of(rt.p, e, dmg).stun(stun)
            .flags(0x802 | (ult ? 64 : 0));
        if (h.model != null) hit.via(h.model);
        hit.origin = h.pos;                            // the hit comes from the vortex
        // Particles and sound below play whether or not the hit landed; only a landed hit changes
        // counters, Gale and budgets.
        boolean landed = Combat.hit(hit);
        class_243 c = e.method_5829().method_1005();
        rt.level().method_14199(class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350, 2,
            0.3, 0.3, 0.3, 0.0);
        rt.level().method_14199(DUST_SMALL, c.field_1352, c.field_1351, c.field_1350, 10, 0.4, 0.5,
            0.4, 0.05);
        rt.soundAt(c, class_3417.field_49049.comp_349(), 0.8f, 1.6f);
        if (landed) {
            s.cuts++;
            rt.addResource(2);
            // hit.damage is read after Combat.hit, so the stored value after combat processing is
            // what counts towards the budget.
            if (ult) h.stormDealt += hit.damage;
            else h.dealt += hit.damage;
            BatchEUtil.cue(e, 924, 12, 0, 0, -1);
        }
    }

    /**
     * Steps run in a fixed order with early returns: end checks, model loss, breath, formation,
     * sight, growth and scale, lunge, holding, swelling, then follow and cut; so a lunge or
     * telegraph tick skips both movement and normal cuts.
     */
    static void huntTick(StandRuntime rt, State s, int now) {
        Hunt h = s.hunt;
        if (h == null) return;
        class_1309 e = h.target;
        class_3218 level = rt.level();
        // Ends on a dead target, a different level, more than MAX_RANGE from the user, the hunt's
        // end tick, or the end of a storm.
        if (!BatchEUtil.live(e) || e.method_37908() != level
            || e.method_5739(rt.p) > MAX_RANGE || now >= h.until
            || (h.stormAt >= 0 && now >= h.stormUntil)) {
            endHunt(rt, true);
            return;
        }
        // model gone: it re-forms 2 s later
        if (h.model != null && h.model.method_31481() && h.reformAt < 0) {
            h.model = null;
            h.reformAt = now + REFORM;
            h.growth = 0;
            h.lungeAt = -1;
        }
        // Example: holding 60 ticks in a row sets gasping; from then on breathHeld drops by one a
        // tick even while sneaking, so it takes another 60 ticks before holding is allowed again.
        boolean want = wantsToHold(e);
        if (want && !h.gasping) {
            h.holding = true;
            if (++h.breathHeld >= BREATH_MAX) {
                h.holding = false;
                h.gasping = true;
                BatchEUtil.prompt(e, 4, BREATH_MAX, 0);   // "again this long"
                rt.soundAt(e.method_19538(), class_3417.field_14726, 1f, 0.8f);
            }
        } else {
            h.holding = false;
            h.breathHeld = Math.max(0, h.breathHeld - 1);
            if (h.gasping && h.breathHeld == 0) {
                h.gasping = false;
                BatchEUtil.unprompt(e, 4);
            }
        }
        // Every 5 ticks the held-breath prompt shows the seconds left before gasping.
        if (h.holding && now % 5 == 0) {
            BatchEUtil.prompt(e, 3, 8, BatchEUtil.wholeSecs(BREATH_MAX - h.breathHeld));
        }
        // An unformed vortex never moves or cuts; it forms only once reformAt is reached and the
        // target is not holding, so holding keeps it away.
        if (!h.formed()) {
            if (h.reformAt >= 0 && now >= h.reformAt && !h.holding) {
                h.pos = breathSpot(rt, e);
                // Created at scale 1.0; this tick returns below, so the size scale is applied on
                // the next tick.
                h.model = BatchEUtil.flier(rt, K_VORTEX, h.pos, 1.0f);
                h.reformAt = -1;
                // A fresh model starts its wall count from zero.
                h.noLos = 0;
                level.method_14199(class_2398.field_11204, h.pos.field_1352, h.pos.field_1351 + 0.6,
                    h.pos.field_1350, 10, 0.3, 0.4, 0.3, 0.02);
                rt.soundAt(h.pos, class_3417.field_47193, 1f, 1.2f);
                Tags.show(h.model, K_VORTEX, "DOOBIE WAH!", -8599297, 20);
            }
            if (now % 10 == 0) {
                Tags.show(e, K_HUNT, "BREATH HUNTED " + BatchEUtil.wholeSecs(h.until - now) + "s",
                    -8599297, 15);
            }
            return;
        }
        // line of sight: the vortex is NOT omnipresent
        class_243 c = e.method_5829().method_1005();
        // Sight is checked from one block above the vortex to the target's box centre; beyond 48
        // blocks it counts as no sight too.
        class_243 mid = h.pos.method_1031(0, 1, 0);
        if (mid.method_1022(c) <= 48 && Hitbox.los(level, mid, c, rt.p)) h.noLos = 0;
        else if (++h.noLos >= NO_LOS_LIMIT) {
            disperse(rt, h, "WALL - VORTEX BROKE UP");
            return;
        }

        // storming covers stormAt onward; swelling is the telegraph window before it.
        boolean storming = h.stormAt >= 0 && now >= h.stormAt;
        boolean swelling = h.stormAt >= 0 && now < h.stormAt;
        // growth: 1 size per 3 s of hunting (twice as fast while sprinting), cap 3
        if (!h.holding && h.stormAt < 0) h.growth = Math.min(120, h.growth + (e.method_5624() ? 2 : 1));
        // Model scale 1.0, 1.3, 1.6 and 1.9 for sizes 1 to 4, only pushed to the model when it
        // differs by more than 0.01.
        float scale = 0.7f + 0.3f * h.size();
        if (Math.abs(h.model.size() - scale) > 0.01f) h.model.size(scale);

        // During a lunge the vortex does nothing else: before lungeAt it only flares and stands
        // still, then it dashes for LUNGE_DASH ticks.
        if (h.lungeAt >= 0) {
            if (now < h.lungeAt) {                     // telegraph flare
                if (now % 2 == 0) {
                    level.method_14199(BLUE, mid.field_1352, mid.field_1351 + 0.4, mid.field_1350, 6,
                        0.4, 0.6, 0.4, 0.05);
                }
                return;
            }
            int k = now - h.lungeAt + 1;
            // On the first dash tick the path is fixed from the current spot towards the target's
            // feet, e.g. a target 6 blocks off gives a 3.5-block dash, one 2 blocks off a 2-block
            // dash.
            if (k == 1 || h.lungeFrom == null || h.lungeTo == null) {
                h.lungeFrom = h.pos;
                class_243 d = new class_243(e.method_23317() - h.pos.field_1352, 0,
                    e.method_23321() - h.pos.field_1350);
                double len = Math.min(FORM_DIST + 1.0, d.method_1033());
                // A target directly on the vortex leaves it in place instead of normalizing a zero
                // vector.
                h.lungeTo = d.method_1027() < 1.0e-4 ? h.pos : h.pos.method_1019(d.method_1029().method_1021(len));
                rt.soundAt(h.pos, class_3417.field_47196, 1.2f, 0.8f);
            }
            // Step k moves k / 4 of the way: 0.25, 0.5, 0.75 and then the end point.
            h.pos = h.lungeFrom.method_35590(h.lungeTo, Math.min(1.0, k / (double) LUNGE_DASH));
            // Height follows the target's feet during the dash.
            h.pos = new class_243(h.pos.field_1352, e.method_23318(), h.pos.field_1350);
            BatchEUtil.moveFlier(h.model, h.pos, null);
            class_243 flat = new class_243(c.field_1352 - h.pos.field_1352, 0, c.field_1350 - h.pos.field_1350);
            // Lunge reach is 0.3 wider than a normal cut, measured flat to the box centre, with
            // the same 2.2 height limit.
            if (!h.lungeHit && flat.method_1033() <= h.radius() + 0.3
                && Math.abs(e.method_23318() - h.pos.field_1351) < 2.2) {
                h.lungeHit = true;
                s.lunges++;
                // Clipped to the remaining budget, e.g. with 5.0 already dealt the lunge deals
                // 1.0.
                cut(rt, h, Math.min(LUNGE_DMG, CUT_BUDGET - h.dealt), 8, false);
                // The 0.01 slack absorbs float rounding in the summed damage.
                if (h.dealt >= CUT_BUDGET - 0.01f) {
                    Tags.show(e, K_HUNT, "VORTEX BLOWN OUT", -986896, 24);
                    endHunt(rt, true);
                    return;
                }
            }
            // After the last dash step the lunge clears and the vortex returns to normal follow on
            // the next tick.
            if (k >= LUNGE_DASH) {
                h.lungeAt = -1;
                Tags.clear(e, K_VORTEX);
            }
            return;
        }
        // While the target holds, the vortex stops, neither moving nor cutting; this also applies
        // once a storm is active.
        if (h.holding && !swelling) {
            if (now % 10 == 0) Tags.show(h.model, K_VORTEX, "LOST THE BREATH...", -986896, 15);
            idleDust(level, h, now);
            return;
        }
        // During the storm telegraph the vortex stays where it is.
        if (swelling) {
            if (now % 2 == 0) {
                level.method_14199(DUST, mid.field_1352, mid.field_1351 + 0.6, mid.field_1350, 8,
                    1.2, 1.2, 1.2, 0.05);
            }
            return;
        }
        // follow-move: straight at the target each tick, no pathfinding
        double speed = storming ? 0.2 : 0.14 + 0.03 * h.size();
        // Speed is 0.2 in a storm, else 0.17, 0.20 and 0.23 for sizes 1 to 3; each step is
        // horizontal and capped at the remaining distance, while height eases 30% towards the
        // target's feet.
        class_243 flat = new class_243(e.method_23317() - h.pos.field_1352, 0,
            e.method_23321() - h.pos.field_1350);
        double dist = flat.method_1033();
        // Skips normalizing when the vortex is practically on the target.
        if (dist > 0.05) {
            class_243 step = flat.method_1029().method_1021(Math.min(dist, speed));
            h.pos = new class_243(h.pos.field_1352 + step.field_1352,
                h.pos.field_1351 + (e.method_23318() - h.pos.field_1351) * 0.3,
                h.pos.field_1350 + step.field_1350);
        }
        BatchEUtil.moveFlier(h.model, h.pos, null);
        idleDust(level, h, now);
        // dist was measured before this tick's step, so reach is checked against the position the
        // vortex had at the start of the tick.
        if (dist <= h.radius() && Math.abs(e.method_23318() - h.pos.field_1351) < 2.2) {
            if (storming) {
                // Storm cuts share lastCut with normal cuts and stop once another 1.1 would pass
                // STORM_CAP.
                if (now - h.lastCut >= STORM_CUT_GAP && h.stormDealt + STORM_CUT <= STORM_CAP + 0.01f) {
                    h.lastCut = now;
                    cut(rt, h, STORM_CUT, 5, true);
                }
            } else if (now - h.lastCut >= CUT_GAP) {
                h.lastCut = now;
                // Example: size 3 with 5.6 already dealt cuts for min(1.4, 0.4) = 0.4, which
                // reaches the budget and ends the hunt.
                cut(rt, h, Math.min(WIND_DMG + 0.2f * h.size(), CUT_BUDGET - h.dealt), 4, false);
                if (h.dealt >= CUT_BUDGET - 0.01f) {
                    Tags.show(e, K_HUNT, "VORTEX BLOWN OUT", -986896, 24);
                    endHunt(rt, true);
                    return;
                }
            }
        }
        // Labels refresh every 10 ticks; the hunted prompt and countdown are only refreshed
        // outside a storm.
        if (now % 10 == 0) {
            if (!storming) {
                Tags.show(e, K_HUNT, "BREATH HUNTED " + BatchEUtil.wholeSecs(h.until - now) + "s",
                    -8599297, 15);
            }
            Tags.show(h.model, K_VORTEX, storming ? "BREATH STORM" : "DOOBIE WAH! SIZE " + h.size(),
                storming ? -42406 : -8599297, 15);
            if (!storming) BatchEUtil.prompt(e, 2, 15, 0);
        }
    }

    /**
     * Every other tick, three particles 120 degrees apart turn 0.5 rad a tick, at heights of 0 to
     * 2 blocks in 0.5 steps, with the ring widening as they rise.
     */
    static void idleDust(class_3218 level, Hunt h, int now) {
        if (now % 2 != 0) return;
        double r = h.radius();
        for (int i = 0; i < 3; i++) {
            double a = now * 0.5 + i * Math.PI * 2 / 3;
            double y = (i + now % 3) * 0.5;
            level.method_14199(DUST_SMALL, h.pos.field_1352 + Math.cos(a) * r * (0.4 + y * 0.25),
                h.pos.field_1351 + y, h.pos.field_1350 + Math.sin(a) * r * (0.4 + y * 0.25),
                1, 0, 0, 0, 0);
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        // The hunt is advanced before the wind ring each tick.
        State s = (State) rt.st();
        int now = rt.now();
        huntTick(rt, s, now);
        // Shredding Wind: shred enemy shots, cut and shove enemies in the ring
        if (s.shieldUntil > now) {
            class_243 c = rt.p.method_19538().method_1031(0, 1, 0);
            for (class_1676 p : Shots.enemyProjectiles(rt.level(), rt.p, c, WIND_R)) {
                class_243 at = p.method_19538();
                rt.level().method_14199(DUST, at.field_1352, at.field_1351, at.field_1350, 8, 0.2, 0.2,
                    0.2, 0.05);
                rt.soundAt(at, class_3417.field_47725, 0.8f, 1.2f);
                p.method_31472();
            }
            // Each enemy is cut and pushed away from the user at most once per 20 ticks, keyed by
            // entity id.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, WIND_R)) {
                if (!BatchEUtil.enemy(rt.p, e)) continue;
                Integer last = s.shredAt.get(e.method_5628());
                if (last != null && now - last < 20) continue;
                s.shredAt.put(e.method_5628(), now);
                Hit h = Hit.of(rt.p, e, WIND_DMG).stun(4).push(1.2, 0.1)
                    .dir(e.method_19538().method_1020(rt.p.method_19538()))
                    .flags(2048).slot(Slot.SPECIAL_2);
                h.origin = rt.p.method_19538();
                Combat.hit(BatchEUtil.safe(h));
                class_243 q = e.method_5829().method_1005();
                rt.level().method_14199(DUST, q.field_1352, q.field_1351, q.field_1350, 10, 0.3, 0.4,
                    0.3, 0.05);
                rt.soundAt(q, class_3417.field_49049.comp_349(), 0.7f, 1.4f);
            }
            // Four particles circle at 2.4 blocks on alternating heights every other tick.
            if (now % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    double a = now * 0.4 + i * Math.PI / 2;
                    rt.level().method_14199(DUST_SMALL, rt.p.method_23317() + Math.cos(a) * 2.4,
                        rt.p.method_23318() + 0.3 + i % 2 * 1.2,
                        rt.p.method_23321() + Math.sin(a) * 2.4, 1, 0, 0, 0, 0);
                }
            }
            if (now % 10 == 0) Tags.show(rt.p, K_WIND,
                "SHREDDING WIND " + BatchEUtil.wholeSecs(s.shieldUntil - now) + "s", -8599297, 15);
        } else if (s.shieldUntil > 0) {
            s.shieldUntil = 0;
            s.shredAt.clear();
            Tags.clear(rt.p, K_WIND);
        }
        // The user's prompt carries the current size, refreshed every 10 ticks while a hunt
        // exists.
        if (s.hunt != null && now % 10 == 0) {
            BatchEUtil.prompt(rt.p, 14, 15, s.hunt.size());
        }
    }

    /**
     * Ignored with no hunt, no damage, during a storm or while unformed; size 1 breaks it up, and
     * larger sizes drop one step, with partial growth lost.
     */
    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        Hunt h = s.hunt;
        if (h == null || amount <= 0 || h.stormAt >= 0 || !h.formed()) return;
        // its user was hit: the vortex shrinks a size, or breaks up at size 1
        if (h.size() <= 1) {
            disperse(rt, h, "ITS USER WAS HIT - VORTEX GONE");
        } else {
            // Sets growth to the start of the lower step: size 3 becomes 60 (size 2) and size 2
            // becomes 0 (size 1).
            h.growth = Math.max(0, (h.size() - 2) * 60);
            Tags.show(h.target, K_VORTEX, "ITS USER WAS HIT - IT SHRANK", -986896, 20);
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(1) && !hit.has(256)
            && !hit.has(64) && !hit.has(4096)) rt.addResource(4);
        State s = (State) rt.st();
        // Dust Devil on the hunted one: instant +1 size
        if (hit.via instanceof StandProjectileEntity sp && "dw_dust_devil".equals(sp.visual())
            && s.hunt != null && s.hunt.target == hit.target && s.hunt.stormAt < 0) {
            // A Dust Devil projectile hitting the hunted target adds 60 growth, one size, capped
            // at 120 and ignored during a storm; it is recognised by the visual key DustDevil
            // fires with.
            s.hunt.growth = Math.min(120, s.hunt.growth + 60);
        }
    }

    /**
     * Requires a formed vortex outside a storm, no lunge running, a target not holding, the gap
     * passed, and the vortex within 6 blocks of the target's feet.
     */
    static boolean lungeReady(StandRuntime rt, State s) {
        Hunt h = s.hunt;
        return h != null && h.formed() && h.stormAt < 0 && h.lungeAt < 0
            && !h.holding && rt.now() >= h.lungeReadyAt
            && h.pos.method_1022(h.target.method_19538()) <= 6;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.hunt != null) f |= 1;
        if (lungeReady(rt, s)) f |= 2;
        return f;
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        return s.hunt != null && s.hunt.formed() ? s.hunt.size() : 0;
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Gust Guard: halve a plain blow and blow a close attacker back
        if (rt.action instanceof GustGuard && now < s.guardUntil && BatchEUtil.plainBlow(hit)) {
            // Zeroing the window makes the guard apply to only one blow.
            s.guardUntil = 0;
            // GustGuard.tick reads this flag to skip the whiff recovery and hold the action a
            // little longer.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.addResource(10);
            class_1309 a = hit.attacker;
            rt.sound(class_3417.field_49049.comp_349(), 1f, 1f);
            if (a != null && a != rt.p && BatchEUtil.enemy(rt.p, a) && a.method_5739(rt.p) < 5) {
                // The push runs one tick later, so the attacker is checked again for being live
                // first.
                rt.schedule(1, () -> {
                    if (!BatchEUtil.live(a)) return;
                    class_243 away = a.method_19538().method_1020(rt.p.method_19538());
                    // BatchEUtil.safePush returns the push distance to use; nothing is pushed when
                    // it returns 0 or less.
                    double b = BatchEUtil.safePush(a, away, 2.5);
                    if (b > 0) Combat.push(a, away, b, 0.2);
                    rt.level().method_14199(DUST, a.method_23317(), a.method_23318() + 1,
                        a.method_23321(), 14, 0.4, 0.5, 0.4, 0.05);
                });
            }
        }
        // Every path returns false, including a guarded blow, whose damage is only halved.
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // The state may be null here, hence the check; the target is told before the loud end
        // clears its tags.
        State s = (State) rt.st();
        if (s != null && s.hunt != null) {
            if (s.hunt.target != null && !s.hunt.target.method_31481()) {
                Tags.show(s.hunt.target, K_VORTEX, "VORTEX GONE", -986896, 20);
            }
            endHunt(rt, true);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Ends quietly and zeroes both timers; with shieldUntil at 0 the wind-cleanup branch of
        // tick will not run, so the wind label is cleared directly here.
        State s = (State) rt.st();
        if (s == null) return;
        endHunt(rt, false);
        s.shieldUntil = 0;
        s.guardUntil = 0;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_WIND);
    }

    /**
     * True when the hunt follows the NPC's current target.
     */
    static boolean huntOn(Ctx c) {
        State s = (State) c.st();
        return s.hunt != null && s.hunt.target == c.target;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Touch them, then keep away and let the vortex chase "
            + "their breath: lunge it when it's close, Dust Devil to feed it, "
            + "Shredding Wind against shots; storm a hunted target that's hurt")
            .range(3.4)
            .mobility(0.7f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.7).weight(2))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.8).weight(3).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(6)
                .when(c -> ((State) c.st()).hunt == null && c.meter() >= TOUCH_COST)
                .note("breath touch"))
            // Dust Devil from mid range, keeping enough Gale for a touch
            .opt(Opt.tap(Slot.SPECIAL_1).range(4, 14).lead(0.75).weight(3)
                .keep(TOUCH_COST).note("dust devil"))
            // Shredding Wind whenever a shot is in the air
            .opt(Opt.tap(Slot.SPECIAL_2).weight(4)
                .when(c -> c.incomingProjectile() && c.meter() >= WIND_COST)
                .note("shredding wind"))
            // ...and as a point-blank answer to a rush
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4).weight(5)
                .when(c -> c.closing() && c.meter() >= WIND_COST && !c.saving())
                .note("wind ring against a rush"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            // close the gap only while no hunt is running
            .opt(Opt.tap(Slot.MOBILITY).range(6, 14).gapClose()
                .when(c -> ((State) c.st()).hunt == null))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            // ultimate on the hunted one, or up close, once the target is hurt
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 10).weight(10)
                .when(c -> c.meter() >= ULT_COST
                    && (huntOn(c) || c.dist <= 8) && c.targetHp() < 0.7f)
                .note("breath storm"))
            .custom(c -> {
                State s = (State) c.st();
                Hunt h = s.hunt;
                // The custom step only acts while the hunt follows the current target; returning
                // true means it issued an action.
                if (h == null || h.target != c.target) return false;
                // The NPC lunges only with the vortex inside 4.5 blocks, tighter than the 6
                // lungeReady allows, and pressing the signature again reaches
                // BreathTouch.followUp.
                if (lungeReady(c.rt, s) && c.meter() >= LUNGE_COST && !c.saving()
                    && h.pos.method_1022(c.target.method_19538()) < 4.5) {
                    c.followUp(Slot.SIGNATURE); // Lunge
                    return true;
                }
                // keep distance: the vortex does the work
                if (c.dist < 4) c.wantRange(5, 8, 20);
                return false;
            });
    }

    // ---- moves ----

    static final class BladedFingers extends ChainJab {
        /**
         * Three strikes in a row, the last one heavier, with more stun and push.
         */
        BladedFingers() {
            super("Bladed Fingers", 3, 5,
                Strike.of(1.4f).reach(3.8).stun(6).push(0.3).sound(class_3417.field_14706, 1.3f),
                Strike.of(1.5f).reach(3.8).stun(7).push(0.3).sound(class_3417.field_14706, 1.2f),
                Strike.of(2.0f).reach(3.8).stun(10).push(0.8).sound(class_3417.field_14840, 1f));
            info("3 rakes with the long arms, 1.4 / 1.5 / 2.0 dmg, 3.8 reach (+4 Gale a hit)");
        }
    }

    static final class LongArmRake extends ChargedStrike {
        LongArmRake() {
            super("Long Arm Rake", 70, 16,
                Strike.of(2.8f).reach(3.6).stun(10).push(0.6),
                Strike.of(4.4f).reach(4.0).stun(16).push(1.2, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks: 2.8 to 4.4 dmg, 3.6 to 4 reach; a full charge cracks guard";
        }
    }

    /**
     * The touch is resolved on tick 5 after a 5-tick windup; the same slot doubles as Lunge
     * through followUp while a lunge is ready.
     */
    static final class BreathTouch extends Move {
        BreathTouch() {
            super("Breath Touch", 120);
            stamina = 6;
            resourceCost = TOUCH_COST;
            info = "20 Gale. A touch in 5 ticks, 3.4 reach (0.5 dmg): for 10 s a dust "
                + "vortex forms out of their breath (2.5 blocks in front of them) and "
                + "drifts after them (0.17 to 0.23 blocks a tick: size 3 keeps up with "
                + "a walk, never a sprint). Each breath grows it: size 2 after 3 s, 3 "
                + "after 6 (twice as fast while they sprint). In reach it cuts every "
                + "0.6 s for 1.0 / 1.2 / 1.4 (6 dmg in all, lunges included, then it's "
                + "blown out). A sneaking player holds their breath: it loses them for "
                + "up to 3 s, then they must breathe for as long as they held it. A "
                + "wall between them for 1 s breaks it up (it re-forms 2 s later); "
                + "every blow on you shrinks it a size; putting your stand away blows "
                + "it out. Striking the vortex does nothing. Z again while it's within "
                + "6 of them: Lunge (10 Gale) - 8-tick flare, then it dashes 3.5 "
                + "blocks at them: 1.5 dmg, 8 stun (once every 3 s). Miss: 1.5 s cooldown";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!lungeReady(rt, s)) return false;
            if (rt.resource < LUNGE_COST) {
                rt.deny("Needs 10 Gale");
                return true;
            }
            rt.spendResource(LUNGE_COST);
            Hunt h = s.hunt;
            h.lungeAt = rt.now() + LUNGE_TELEGRAPH;
            h.lungeReadyAt = rt.now() + LUNGE_GAP;
            h.lungeHit = false;
            // Cleared so huntTick recomputes both end points on the first dash tick.
            h.lungeTo = null;
            h.lungeFrom = null;
            Tags.show(h.target, K_VORTEX, "VORTEX LUNGING!", -42406, 14);
            rt.soundAt(h.pos, class_3417.field_47724, 1.2f, 1f);
            rt.anim(11);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks; the Gale is spent on tick 5 and only if a target is found.
            if (rt.resource < TOUCH_COST) {
                rt.deny("Needs 20 Gale");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(9);
            rt.windup(5);
            rt.sound(class_3417.field_47192, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                // Searches within 3.4 blocks; a miss or a failed spend (Gale may have dropped
                // during the windup) costs no Gale, 10 recovery and a 30-tick cooldown.
                class_1309 e = BatchEUtil.findTarget(rt, 3.4, 30);
                if (e == null || !rt.spendResource(TOUCH_COST)) {
                    rt.recover(10);
                    BatchEUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
                    return true;
                }
                Combat.hit(Hit.of(rt.p, e, 0.5f).stun(5)
                    .flags(2049));
                startHunt(rt, e, HUNT_LIFE);
            }
            // The action keeps running through tick 10.
            return t < 11;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Lunge!" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            // show the lunge cost while a lunge is ready
            return (hudFlags & 2) != 0 ? LUNGE_COST : TOUCH_COST;
        }
    }

    static final class DustDevil extends Move {
        DustDevil() {
            super("Dust Devil", 50);
            stamina = 6;
            resourceCost = DEVIL_COST;
            info = "10 Gale: a whirl of dust flies straight about 15 blocks: 2.2 dmg, "
                + "8 stun. On the one your vortex hunts it also grows the vortex a size";
        }

        /**
         * The projectile lives 20 ticks at speed 0.75: 20 × 0.75 = 15, the distance the info text
         * gives.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < DEVIL_COST) {
                rt.deny("Needs 10 Gale");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(DEVIL_COST)) return false;
            // onDealtHit matches this visual key to grow the vortex, so the two strings must stay
            // equal.
            StandProjectileEntity p = Shots.projectile(rt, "dw_dust_devil", 2.2f, 8);
            p.life = 20;
            p.push = 0.4;
            p.flags(2048);
            // Spawns 0.8 blocks ahead along the look direction.
            Shots.fire(rt, p, rt.origin().method_1019(rt.look().method_1021(0.8)), rt.look(), 0.75);
            rt.anim(11);
            rt.sound(class_3417.field_47195, 1f, 1.2f);
            return false;
        }
    }

    static final class ShreddingWind extends Move {
        ShreddingWind() {
            super("Shredding Wind", 160);
            stamina = 6;
            resourceCost = WIND_COST;
            info = "15 Gale: for 2.5 s a ring of wind 2.8 blocks round you shreds every "
                + "shot that flies into it (not ultimates), and cuts anyone who comes into it: "
                + "0.8 dmg, 4 stun, blown back 1.2 blocks (once a second each). It "
                + "doesn't stop blows";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < WIND_COST) {
                rt.deny("Needs 15 Gale");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Only the end tick is set here, 50 ticks ahead; tick does the shredding and cutting.
            if (!rt.spendResource(WIND_COST)) return false;
            State s = (State) rt.st();
            s.shieldUntil = rt.now() + 50;
            Tags.show(rt.p, K_WIND, "SHREDDING WIND 2.5s", -8599297, 15);
            rt.anim(7);
            rt.sound(class_3417.field_47194, 1.2f, 0.8f);
            return false;
        }
    }

    static final class GustGuard extends Move {
        GustGuard() {
            super("Gust Guard", 110);
            info = "10-tick window: the next hit (not binds, ultimates or "
                + "damage over time) is halved, you gain 10 Gale, and an "
                + "attacker within 5 blocks is blown back 2.5 blocks "
                + "(never off a ledge). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Opens a 10-tick window that onIncoming reads.
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_47193, 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // A whiff gets 14 recovery on tick 11 and ends; a guarded blow keeps the action going
            // while t < 13.
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    static final class WindStep extends Move {
        WindStep() {
            super("Wind Step", 70);
            stamina = 10;
            info = "A gust carries you about 6 blocks the way you're moving (forward "
                + "if standing still), stopping short of walls and drops";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Moves 6 blocks along BatchEUtil.moveDir.
            BatchEUtil.dash(rt, BatchEUtil.moveDir(rt), 6, 0.3);
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(DUST_SMALL, f.field_1352, f.field_1351 + 0.1, f.field_1350, 12,
                0.4, 0.05, 0.4, 0.03);
            rt.sound(class_3417.field_47196, 1f, 1.2f);
            return false;
        }
    }

    /** The ultimate: the hunted one (or whoever's in range) gets a storm vortex. */
    static final class BreathStorm extends Move {
        BreathStorm() {
            super("Breath Storm", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Gale. On the one your vortex hunts within 32 blocks (or whoever "
                + "you face within 8, touched from afar): a 16-tick telegraph as it swells "
                + "where it stands, then for 3 s a huge vortex (2 block reach) hunts them at "
                + "0.2 blocks a tick, cutting every 0.4 s for 1.1 (9 max). Sneaking holds "
                + "your breath and it loses you; a wall breaks it up; outrunning it works. "
                + "Nobody there: no Gale spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Gale");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Prefers a live hunted target at any range, else searches 8 blocks; with nobody, no
            // Gale is spent and a 100-tick cooldown applies.
            State s = (State) rt.st();
            class_1309 e = s.hunt != null && BatchEUtil.live(s.hunt.target) ? s.hunt.target
                : BatchEUtil.findTarget(rt, 8, 35);
            if (e == null || !rt.spendResource(ULT_COST)) {
                rt.recover(10);
                BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("No breath to hunt");
                return false;
            }
            int now = rt.now();
            // A different target gets a new 96-tick hunt, replacing the old one; 96 = 16 + 60 +
            // 20, the same span as the extension below.
            if (s.hunt == null || s.hunt.target != e) startHunt(rt, e, 96);
            Hunt h = s.hunt;
            // An unformed vortex is formed at once at the large storm scale, dropping any model
            // left behind.
            if (!h.formed()) {
                h.pos = breathSpot(rt, e);
                if (h.model != null) BatchEUtil.removeFlier(h.model);
                h.model = BatchEUtil.flier(rt, K_VORTEX, h.pos, 1.9f);
                h.reformAt = -1;
                h.noLos = 0;
            }
            // Example: at tick 1000 the storm starts at 1016, ends at 1076 and until is at least
            // 1096; huntTick ends the hunt at 1076 through the storm check.
            h.until = Math.max(h.until, now + STORM_TELEGRAPH + STORM_TIME + 20);
            h.stormAt = now + STORM_TELEGRAPH;
            h.stormUntil = h.stormAt + STORM_TIME;
            h.stormDealt = 0;
            h.lungeAt = -1;
            // 76 = STORM_TELEGRAPH + STORM_TIME, so the label and prompt 5 last the whole storm;
            // endHunt clears both.
            Tags.show(e, K_STORM, "BREATH STORM!", -42406, 76);
            BatchEUtil.prompt(e, 5, 76, 0);
            rt.anim(7);                                // telegraph pose
            rt.windup(10);
            rt.soundAt(h.pos, class_3417.field_47724, 1.6f, 0.5f);
            rt.sound(class_3417.field_49049.comp_349(), 1.2f, 0.5f);
            return false;
        }
    }
}
