/*
 * Runs a zone-control stand kit whose per-runtime State, reached through rt.st(), is shared by
 * every helper, move, hook and the AI playbook. The moves only set fields on that state: the
 * house, the seal window, fogUntil, palmAt and ultAt. Each tick, tick runs three passes in a fixed
 * order: houseTick grows and maintains the house, ultTick runs the Lethal Pressure tell and crush,
 * and pressureTick raises, drains and pays out each victim's pressure. The hit hooks onDealtHit
 * and onIncoming add pressure and Compression from landed and caught hits, and the playbook reads
 * the same state to decide when to place, seal and decompress.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Ozon Baby.
 *
 * <p>The toy house sets down a pressure zone. Enemies standing
 * inside build <b>pressure</b>: at 60 their ears pop (slowed), at
 * 100 it crushes them over time. Leaving the zone while carrying
 * pressure deals <b>THE BENDS</b>, once per visit; a sealed room
 * makes pressure climb faster and the bends hit harder. Decompress
 * pays out the bends on everyone still inside, and Lethal Pressure
 * crushes everyone in the zone after a readable tell. */
public class OzonBaby extends StandKit {

    // --- particles ------------------------------------------------
    /** The bubble itself: pale, translucent. */
    static final class_2390 AIR = new class_2390(new Vector3f(0.75f, 0.92f, 0.98f), 0.6f);
    /** Sealed-room warning ring (orange). */
    static final class_2390 SEALED = new class_2390(new Vector3f(1.0f, 0.55f, 0.3f), 0.8f);
    /** Lethal ring / ult boom. */
    static final class_2390 CRIT = new class_2390(new Vector3f(1.0f, 0.2f, 0.15f), 1.0f);
    /** Bends spray. */
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.65f, 0.04f, 0.06f), 0.7f);

    /**
     * Key for the ears slow; pressureTick and forget pass the same id to slow and unslow, so the
     * modifier added at 60 pressure can later be removed.
     */
    static final class_2960 EAR_SLOW = BatchFUtil.id("ozon_baby_ears");

    // --- tag keys / markers ---------------------------------------
    static final String K_PRESS = "ob_pressure";
    /**
     * Tag key for the house model and for the labels shown on the house body; removeHouse clears
     * it from the body.
     */
    static final String K_HOUSE = "ob_house";
    /**
     * Tag key for the ultimate's warnings and CRUSHED label; cancelUlt and onRemove clear it from
     * tracked entities.
     */
    static final String K_ULT = "ob_ult";
    static final String HOUSE = "ob_house";
    static final int HOUSE_KIND = 955;
    /**
     * Radius of a vertical cylinder: inField and the crush both test horizontal distance against
     * it and also require a height difference under 4 blocks.
     */
    static final double FIELD_R = 7.0;          // the zone's radius
    /**
     * Compared with method_5739 distance to the user; inside it the rise is 0.7 per tick instead
     * of 0.45.
     */
    static final double NEAR_USER = 4.0;        // close to the user: pressure climbs faster

    // --- costs ----------------------------------------------------
    static final float HOUSE_COST = 20.0f;
    /**
     * Each cost is checked in canStart and spent in start, except Blowout, which spends its cost
     * only when its blast fires at tick 6.
     */
    static final float BURST_COST = 15.0f;
    static final float SEAL_COST = 25.0f;
    static final float ULT_COST = 60.0f;

    // --- timing (ticks) -------------------------------------------
    static final int HOUSE_ARM = 15;      // the model's swell
    /**
     * Counted by houseStruck, which ignores blows under 6 ticks apart, so smashing takes at least
     * 12 ticks from the first counted blow.
     */
    static final int HOUSE_HP = 3;        // blows to smash it
    static final int SEAL_TELL = 10;      // orange ring before it shuts
    /**
     * sealUntil is sealAt plus this, so House.sealed holds for exactly 60 ticks.
     */
    static final int SEAL_TICKS = 60;
    /**
     * Ticks from casting Lethal Pressure to the crush, and also the lifetime of HUD prompt 9.
     */
    static final int ULT_TELL = 20;

    /** Per-victim pressure book. */
    static final class Pressure {
        /**
         * Clamped to 0..100 by addPressure and pressureTick; 60 and 100 are the slow and damage
         * bands.
         */
        float value;
        /**
         * Whether the victim was in the field at the end of its last pressureTick pass; a change
         * from true to false is what triggers the bends.
         */
        boolean in;
        /**
         * Both beat fields start at 0, so the first beat needs now of at least 20, and later beats
         * come every 20 ticks.
         */
        int lastDot;     // max-pressure damage beat
        int lastIncome;  // Compression income beat
        /**
         * Mirrors whether this book has applied EAR_SLOW, so slow and unslow are each called once
         * per crossing of 60.
         */
        boolean slowed;
    }

    /** The toy house: its hittable body, the floating model, and
     * the seal timing. */
    static final class House {
        /**
         * Fixed floor position; the zone test, ring, particles and sounds all centre here.
         */
        final class_243 at;
        final StandProjectileEntity model;
        final BatchFUtil.Body box;
        /**
         * Tick from which the house counts as grown; before it inField is false and the house only
         * swells.
         */
        final int armedAt;
        int hits;
        /**
         * Starts far in the past, so the first blow is never inside the 6-tick blow cooldown.
         */
        int lastHit = -100;
        /**
         * -1 means no seal is scheduled; SealTheRoom sets both fields, and houseTick resets both
         * to -1 when the window ends.
         */
        int sealAt = -1;
        int sealUntil = -1;
        House(class_243 at, StandProjectileEntity model, BatchFUtil.Body box, int armedAt) {
            this.at = at; this.model = model; this.box = box; this.armedAt = armedAt;
        }
        boolean armed(int now) { return now >= armedAt; }
        /**
         * Sealed only in the half-open window sealAt..sealUntil; during the tell sealAt is still
         * ahead of now, so this is false.
         */
        boolean sealed(int now) { return sealAt >= 0 && now >= sealAt && now < sealUntil; }
    }

    /**
     * Per-runtime state created by newState; every static helper casts rt.st() or c.st() to it.
     */
    static final class State {
        House house;
        /**
         * Pressure books keyed by entity; addPressure, the registration scan and the crush add
         * entries, and pressureTick removes them once their entity is dead, far away or fully
         * drained outside.
         */
        final Map<class_1309, Pressure> pressure = new HashMap<>();
        /**
         * Tick until which Through the Fog's guard is live; it is zeroed when a hit is caught or
         * the move ends.
         */
        int fogUntil;
        /**
         * onDealtHit compares it for equality with now, so it only affects hits landed on that
         * same tick.
         */
        int palmAt = -1;     // a full Pressure Palm flagged itself
        /**
         * The house ring and pressureTick treat any value of 0 or more as the tell running.
         */
        int ultAt = -1;      // fire tick of a cast whose tell is running
        /**
         * Floor point under the user at cast time; ultTick uses it as the crush centre only when
         * no house stands.
         */
        class_243 ultCentre;
    }

    /**
     * Sets the kit's display data and binds one move to each of eight slots.
     */
    public OzonBaby() {
        super("ozon_baby", "Ozon Baby");
        rig = RigFamily.HUMANOID;
        palette = new int[] { 0xF2B27A, 0x3E8A4E, 0x2FB8B0, 0xFFE8C8 };
        resourceName = "Compression";
        resourceColor = -4659980;
        resourceHow = "Compression builds from the pressure you put on people: +3 for a swipe that lands, +1 a second for each enemy inside the zone, +6 for every case of the bends. The house costs 20, Blowout 15, Seal the Room 25, Lethal Pressure 60.";
        role = "Zone control / punish leaving";
        canonStats = "--A---";
        user = "Poor Tom";
        part = 8;
        plan = "Set the house down where the fight is: the longer they stay near it the higher their pressure climbs, and if they run out of the zone they get the bends - so make them choose, then decompress it on them.";
        set(Slot.JAB, new NailSwipes());
        set(Slot.HEAVY, new PressurePalm());
        set(Slot.SIGNATURE, new SetHouse());
        set(Slot.SPECIAL_1, new Blowout());
        set(Slot.SPECIAL_2, new SealTheRoom());
        set(Slot.DEFENSIVE, new ThroughTheFog());
        set(Slot.MOBILITY, new WheelDash());
        set(Slot.ULTIMATE, new LethalPressure());
    }

    /**
     * Every rt.st() cast in this class expects the object returned here.
     */
    @Override
    public Object newState() { return new State(); }

    // ==============================================================
    // helpers / API
    // ==============================================================

    /** Target pressure (0..100). */
    public static float pressureOn(StandRuntime rt, class_1309 e) {
        // Returns 0 for anyone without a pressure book, so callers need not tell untracked from
        // drained.
        State s = (State) rt.st();
        Pressure p = s.pressure.get(e);
        return p == null ? 0.0f : p.value;
    }

    /** Is the house standing and fully grown? */
    public static boolean houseUp(StandRuntime rt) {
        // True only after the growth ticks, which is also when the field starts to apply.
        State s = (State) rt.st();
        return s.house != null && s.house.armed(rt.now());
    }

    /** The house's position (null if none). */
    public static class_243 houseAt(StandRuntime rt) {
        // Reports the position even while the house is still growing, unlike houseUp.
        State s = (State) rt.st();
        return s.house == null ? null : s.house.at;
    }

    /** Bend burst size from a pressure level on exit. */
    static float bends(float pressure, boolean sealed) {
        // Pressure of 15 or less gives 0. At 70 unsealed, (70 - 15) / 11 = 5.0, which is also the
        // cap. At 48 sealed it is 3.0 × 1.3 = 3.9, and at 100 sealed 7.7 × 1.3 ≈ 10 is capped to
        // 6.
        float d = Math.max(0.0f, (pressure - 15.0f) / 11.0f);
        return sealed ? Math.min(6.0f, d * 1.3f) : Math.min(5.0f, d);
    }

    /**
     * False while no house is down or the house is still growing, so every zone-gated bonus does
     * nothing in that time.
     */
    static boolean inField(State s, class_1309 e, int now) {
        House h = s.house;
        if (h == null || !h.armed(now)) return false;
        double dx = e.method_23317() - h.at.field_1352;
        double dz = e.method_23321() - h.at.field_1350;
        return dx * dx + dz * dz <= FIELD_R * FIELD_R
            && Math.abs(e.method_23318() - h.at.field_1351) < 4.0;
    }

    static void addPressure(StandRuntime rt, class_1309 e, float amount) {
        // Ignores non-fighters, the user and teammates, so hit hooks cannot give a book to anyone
        // on the user's side.
        if (!BatchFUtil.fighter(e) || e == rt.p || BatchFUtil.teammate(rt.p, e)) return;
        State s = (State) rt.st();
        Pressure p = s.pressure.computeIfAbsent(e, k -> new Pressure());
        // Capped, e.g. 90 plus the palm's 25 gives 100, not 115.
        p.value = Math.min(100.0f, p.value + amount);
    }

    /** Burst damage + reset pressure for one victim (shared by
     * leaving the zone and decompress). */
    static void doBends(StandRuntime rt, class_1309 e, Pressure p, boolean sealed, boolean ult) {
        // Damage is read before the reset, and the reset happens even when the damage is too small
        // to deal, so a victim leaving with about 15.5 pressure or less just loses it.
        float dmg = bends(p.value, sealed);
        p.value = 0.0f;
        if (dmg <= 0.05f) return;
        Hit h = Hit.of(rt.p, e, dmg).stun(6).flags(0x810 | (ult ? 64 : 0));
        h.origin = e.method_19538();
        // Compression is paid only when Combat.hit reports the hit as dealt.
        if (Combat.hit(h)) rt.addResource(6.0f);
        class_3218 level = rt.level();
        level.method_14199(BLOOD, e.method_23317(), e.method_23318() + e.method_17682() * 0.85, e.method_23321(), 18, 0.2, 0.15, 0.2, 0.06);
        level.method_14199(class_2398.field_11209, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 4, 0.3, 0.3, 0.3, 0.1);
        rt.soundAt(e.method_19538(), class_3417.field_15205, 1.0f, 0.7f);
        // Reuses the pressure tag key, so this label replaces the running PRESSURE readout.
        Tags.show(e, K_PRESS, String.format(Locale.ROOT, "THE BENDS %.1f", dmg), -42406, 24);
        BatchFUtil.screen(e, 943, 14, 0.0, 0.0);
    }

    /** Pressure upkeep: rise inside, bends on exit, drain outside,
     * slow / damage bands, and feedback. */
    static void pressureTick(StandRuntime rt, State s, int now) {
        // Keeps running after the house goes as long as any book is left, so the remaining
        // pressure still drains out.
        House h = s.house;
        if (h == null && s.pressure.isEmpty()) return;
        class_3218 level = rt.level();
        // While the tell shows, walking out gives no bends; the flag is also passed to the screen
        // effect.
        boolean ultTell = s.ultAt >= 0;
        // register anyone standing near the zone (cheap sphere scan)
        if (h != null && h.armed(now)) {
            // Creates empty books; an empty book for someone outside the field drains to 0 and is
            // dropped again in the same pass, so only those inside keep one.
            for (class_1309 e : Hitbox.sphere(level, rt.p, h.at, FIELD_R + 4)) {
                if (e == rt.p || !BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)) continue;
                s.pressure.computeIfAbsent(e, k -> new Pressure());
            }
        }
        var it = s.pressure.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            class_1309 e = en.getKey();
            Pressure p = en.getValue();
            // Drops books for dead entities, entities on a different level from the user, and
            // anyone more than 64 from the user; forget first undoes the book's slow, tag and
            // screen effect.
            if (!BatchFUtil.live(e) || e.method_37908() != rt.level() || e.method_5739(rt.p) > 64.0f) {
                forget(e, p); it.remove(); continue;
            }
            // When no house stands or the tell is showing, an exit falls through to the drain of
            // 0.75 a tick (15 a second), so 60 pressure drains away in 80 ticks.
            boolean in = inField(s, e, now);
            if (in) {
                // At 20 ticks a second the rise is 9 a second, or 14 within NEAR_USER; sealed
                // doubles these to 18 and 28. From 0 at 0.45 a tick, the ears pop after 134 ticks.
                float rise = e.method_5739(rt.p) <= NEAR_USER ? 0.7f : 0.45f;
                if (h.sealed(now)) rise *= 2.0f;     // the sealed window
                p.value = Math.min(100.0f, p.value + rise);
                // Each victim has its own income beat, so two victims inside give +2 Compression a
                // second.
                if (now - p.lastIncome >= 20) {
                    p.lastIncome = now;
                    rt.addResource(1.0f);            // +1 Compression a second
                }
            } else if (p.in && !ultTell && h != null) {
                // walked out: BENDS (suppressed while ultimate shows)
                doBends(rt, e, p, h.sealed(now), false);
            } else {
                // outside the zone: slow drain
                p.value = Math.max(0.0f, p.value - 0.75f);
            }
            // Stored after the branch so the next pass compares against this one; doBends leaves
            // in untouched, so this write ends the visit and the bends fire once per exit.
            p.in = in;
            // bands
            boolean ears = p.value >= 60.0f;
            // The slow starts at 60 and lifts once pressure drops below it, e.g. after the bends
            // reset it to 0.
            if (ears && !p.slowed) BatchFUtil.slow(e, EAR_SLOW, -0.15);
            else if (!ears && p.slowed) BatchFUtil.unslow(e, EAR_SLOW);
            p.slowed = ears;
            // At the 100 cap this deals 0.5 every 20 ticks, timed by lastDot apart from the income
            // beat.
            if (p.value >= 100.0f && now - p.lastDot >= 20) {   // once a second at MAX
                p.lastDot = now;
                Hit dot = Hit.of(rt.p, e, 0.5f).flags(6288);
                dot.origin = e.method_19538();
                Combat.hit(dot);
            }
            // A drained book outside the field is dropped, and forget clears the victim's tag and
            // screen effect.
            if (p.value <= 0.0f && !in) { forget(e, p); it.remove(); continue; }
            // feedback: tag + meter + blood particles
            if (now % 10 == 0) {
                boolean sealed = h != null && h.sealed(now);
                String text = in
                    ? String.format(Locale.ROOT, "PRESSURE %d - LEAVING: THE BENDS %.1f",
                    (int) p.value, bends(p.value, sealed))
                    : String.format(Locale.ROOT, "PRESSURE %d", (int) p.value);
                Tags.show(e, K_PRESS, text, p.value >= 60.0f ? -42406 : -8599297, 15);
                BatchFUtil.screen(e, 942, 15, p.value, (sealed ? 1 : 0) | (ultTell ? 2 : 0));
                // The count is 1 + (int)(p / 40), so 2 particles from 40 to 79 and 3 from 80 up.
                if (p.value >= 40.0f) {
                    level.method_14199(BLOOD, e.method_23317(), e.method_23318() + e.method_17682() * 0.8, e.method_23321(),
                        1 + (int) (p.value / 40.0f), 0.08, 0.05, 0.08, 0.0);
                }
            }
        }
    }

    /**
     * Undoes what a book put on its victim: the ears slow only if this book applied it, plus the
     * tag and screen effect; removing the map entry is left to the caller.
     */
    static void forget(class_1309 e, Pressure p) {
        if (e.method_31481()) return;
        if (p.slowed) BatchFUtil.unslow(e, EAR_SLOW);
        Tags.clear(e, K_PRESS);
        BatchFUtil.screen(e, 942, 0, 0.0, 0.0);
    }

    // ==============================================================
    // the toy house
    // ==============================================================

    static House placeHouse(StandRuntime rt, class_243 at, int arm) {
        State s = (State) rt.st();
        // Replaces any earlier house without venting, so the existing readings survive a
        // re-placement.
        removeHouse(rt, false);
        // The model starts at scale 0.4, and houseTick grows it to 1.0 by the time the house is
        // grown.
        StandProjectileEntity model = BatchFUtil.flier(rt, K_HOUSE, at.method_1031(0.0, 0.02, 0.0), 0.4f);
        model.method_36456(rt.p.method_36454());
        BatchFUtil.Body box = BatchFUtil.body(rt, at, HOUSE_KIND, 0.6f, false,
            (by, tags) -> houseStruck(rt, by));
        // armedAt is now plus arm, so SetHouse's 15 and SealTheRoom's 10 decide how long the zone
        // stays inert.
        House h = new House(at, model, box, rt.now() + arm);
        s.house = h;
        rt.soundAt(at, class_3417.field_14718, 1.0f, 1.6f);
        rt.level().method_14199(AIR, at.field_1352, at.field_1351 + 0.3, at.field_1350, 12, 0.4, 0.2, 0.4, 0.02);
        return h;
    }

    /**
     * Clears s.house first; a vented house zeroes every reading and in flag, while an unvented
     * house keeps its readings, which pressureTick then drains with no bends because no house
     * stands.
     */
    static void removeHouse(StandRuntime rt, boolean vented) {
        State s = (State) rt.st();
        House h = s.house;
        if (h == null) return;
        s.house = null;
        BatchFUtil.removeFlier(h.model);
        if (h.box != null) {
            Tags.clear(h.box, K_HOUSE);
            BatchFUtil.remove(h.box);
        }
        if (vented) {
            // smashed / recalled: every reading drops to zero harmlessly
            for (var en : s.pressure.entrySet()) {
                en.getValue().value = 0.0f;
                en.getValue().in = false;
            }
        }
        // Prompts 3 and 4 are the highest-pressure and seal-seconds readouts that houseTick sets.
        if (!rt.p.method_14239()) {
            BatchFUtil.clearPrompt(rt.p, 3);
            BatchFUtil.clearPrompt(rt.p, 4);
        }
    }

    /** The house struck: three blows smash it and all pressure
     * vents harmlessly. */
    static void houseStruck(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        House h = s.house;
        int now = rt.now();
        // Ignores teammates, the user, and any blow within 6 ticks of the last counted one.
        if (h == null || BatchFUtil.teammate(rt.p, by) || by == rt.p || now - h.lastHit < 6) {
            return;
        }
        h.lastHit = now;
        h.hits++;
        rt.level().method_14199(class_2398.field_11205, h.at.field_1352, h.at.field_1351 + 0.4, h.at.field_1350, 8, 0.3, 0.2, 0.3, 0.1);
        rt.soundAt(h.at, class_3417.field_14808, 1.0f, 1.4f);
        if (h.hits >= HOUSE_HP) {
            rt.level().method_14199(AIR, h.at.field_1352, h.at.field_1351 + 0.5, h.at.field_1350, 40, 1.5, 0.6, 1.5, 0.1);
            rt.soundAt(h.at, class_3417.field_15215, 1.2f, 1.2f);
            rt.soundAt(h.at, class_3417.field_15102, 1.0f, 0.6f);
            Tags.show(by, K_PRESS, "HOUSE SMASHED - PRESSURE GONE", -986896, 24);
            // The ult is cancelled before the house goes, so ultTick cannot fall back to ultCentre
            // and crush anyway.
            cancelUlt(rt, s);
            removeHouse(rt, true);
        } else {
            // Shows progress, e.g. HOUSE CRACKED 2/3 on the second counted blow.
            Tags.show(h.box, K_HOUSE, "HOUSE CRACKED " + h.hits + "/" + HOUSE_HP, -986896, 20);
        }
    }

    /** Per-tick house upkeep: growth, zone ring, prompt numbers,
     * seal countdown. */
    static void houseTick(StandRuntime rt, State s, int now) {
        House h = s.house;
        if (h == null) return;
        // Vents the house when its model or body is missing or gone, or when the user is more than
        // 64 blocks from it.
        if (h.model == null || h.model.method_31481() || h.box == null || h.box.method_31481()
            || h.at.method_1022(rt.p.method_19538()) > 64.0) {
            removeHouse(rt, true);
            return;
        }
        class_3218 level = rt.level();
        if (!h.armed(now)) {
            // Scale rises linearly: 15 ticks before armedAt f is 0 and the size 0.4; 5 ticks
            // before, f is 0.67 and the size 0.8. A house armed in 10 ticks starts at f 0.33, size
            // 0.6.
            float f = 1.0f - (h.armedAt - now) / (float) HOUSE_ARM;
            h.model.size(0.4f + 0.6f * Math.max(0.0f, Math.min(1.0f, f)));
            level.method_14199(AIR, h.at.field_1352, h.at.field_1351 + 0.2, h.at.field_1350, 2, 0.3, 0.1, 0.3, 0.01);
            return;
        }
        // Grown ticks skip the growth branch, so the full size is set here on the first grown
        // tick.
        if (now == h.armedAt) h.model.size(1.0f);
        boolean sealed = h.sealed(now);
        // True during the seal tell, so the ring and label turn to the seal colour and SEALING
        // before sealed is true.
        boolean telling = h.sealAt > now;
        if (now % 3 == 0) {
            // the zone ring, coloured by state
            class_2390 edge = s.ultAt >= 0 ? CRIT : sealed || telling ? SEALED : AIR;
            int n = 24;
            for (int i = 0; i < n; i += 2) {
                // Twelve particles on every other one of 24 slots; (now / 3) % 2 shifts them by
                // one slot each pass, so the ring alternates.
                double a = (i + (now / 3) % 2) * Math.PI * 2.0 / n;
                level.method_14199(edge, h.at.field_1352 + Math.cos(a) * FIELD_R, h.at.field_1351 + 0.2, h.at.field_1350 + Math.sin(a) * FIELD_R,
                    1, 0.0, 0.05, 0.0, 0.0);
            }
        }
        if (now % 10 == 0) {
            Tags.show(h.box, K_HOUSE, sealed ? "ROOM SEALED" : telling ? "SEALING..." : "PRESSURE ZONE",
                sealed || telling ? -42406 : -8599297, 15);
            // the highest pressure among those inside
            float most = 0.0f;
            // Only books marked in count, so the prompt reads 0 when no one is inside.
            for (Pressure p : s.pressure.values()) if (p.in) most = Math.max(most, p.value);
            BatchFUtil.prompt(rt.p, 3, 15, (int) most);
            if (sealed) {
                BatchFUtil.prompt(rt.p, 4, 15, BatchFUtil.wholeSecs(h.sealUntil - now));
            }
        }
        // Clearing both fields after the window lets Seal the Room, and the AI's sealAt < 0 check,
        // schedule a new seal.
        if (h.sealUntil >= 0 && now >= h.sealUntil) {
            h.sealAt = -1; h.sealUntil = -1;
            BatchFUtil.clearPrompt(rt.p, 4);
        }
    }

    /** Decompress: everyone still inside the zone takes their bends
     * at once and the house is removed (Z on the Toy House). */
    static void decompress(StandRuntime rt) {
        // Pays the bends only to those marked in by the last pressure pass, marks them out so
        // pressureTick cannot pay again, then removes the house unvented, so everyone else's
        // readings drain.
        State s = (State) rt.st();
        House h = s.house;
        if (h == null) return;
        int now = rt.now();
        boolean sealed = h.sealed(now);
        for (var en : s.pressure.entrySet()) {
            if (!en.getValue().in) continue;   // only those still inside
            doBends(rt, en.getKey(), en.getValue(), sealed, false);
            en.getValue().in = false;
        }
        rt.level().method_14199(AIR, h.at.field_1352, h.at.field_1351 + 0.5, h.at.field_1350, 50, FIELD_R * 0.4, 0.5, FIELD_R * 0.4, 0.15);
        rt.soundAt(h.at, class_3417.field_15102, 1.4f, 0.5f);
        rt.anim(11);
        removeHouse(rt, false);
    }

    // ==============================================================
    // ultimate
    // ==============================================================

    static void ultTick(StandRuntime rt, State s, int now) {
        if (s.ultAt < 0) return;
        class_3218 level = rt.level();
        // Recomputed every tick, so if the house is decompressed during the tell, the crush moves
        // to ultCentre.
        class_243 c = s.house != null ? s.house.at : s.ultCentre;
        if (c == null) { s.ultAt = -1; return; }
        // left counts down from ULT_TELL, and the crush runs on the first tick where it is 0 or
        // less.
        int left = s.ultAt - now;
        if (left > 0) {
            // the tell: red ring + tags over the zone
            if (now % 2 == 0) {
                int n = 32;
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2.0 / n;
                    level.method_14199(CRIT, c.field_1352 + Math.cos(a) * FIELD_R, c.field_1351 + 0.3, c.field_1350 + Math.sin(a) * FIELD_R,
                        1, 0.0, 0.1, 0.0, 0.0);
                }
            }
            if (now % 5 == 0) {
                // Warnings reach FIELD_R + 2, so people just outside the ring also see them.
                for (class_1309 e : Hitbox.sphere(level, rt.p, c, FIELD_R + 2)) {
                    if (e == rt.p || !BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)) continue;
                    Tags.show(e, K_ULT, "PRESSURE CRITICAL " + BatchFUtil.secs(left) + " - GET OUT", -42406, 8);
                }
            }
            return;
        }
        // the crush
        s.ultAt = -1;
        // The FIELD_R + 1 sphere is narrowed to the same cylinder as inField, but the test works
        // without a grown house.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c, FIELD_R + 1)) {
            if (e == rt.p || !BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)) continue;
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            if (dx * dx + dz * dz > FIELD_R * FIELD_R || Math.abs(e.method_23318() - c.field_1351) >= 4.0) continue;
            // Untracked victims get a fresh book, so their crush uses pressure 0.
            Pressure p = s.pressure.computeIfAbsent(e, k -> new Pressure());
            // 3 + p / 25 capped at 7: pressure 0 gives 3, 50 gives 5, 100 gives 7.
            float dmg = Math.min(7.0f, 3.0f + p.value / 25.0f);
            Hit h = Hit.of(rt.p, e, dmg).stun(14).flags(2112);
            h.origin = c;
            if (Combat.hit(h)) rt.addResource(6.0f);
            // Clearing in as well as value stops pressureTick paying the bends when a crushed
            // victim then steps out.
            p.value = 0.0f; p.in = false;
            Tags.show(e, K_ULT, String.format(Locale.ROOT, "CRUSHED %.1f", dmg), -42406, 24);
            level.method_14199(BLOOD, e.method_23317(), e.method_23318() + 1.2, e.method_23321(), 24, 0.25, 0.3, 0.25, 0.08);
            BatchFUtil.screen(e, 943, 20, 1.0, 0.0);
        }
        level.method_14199(class_2398.field_11236, c.field_1352, c.field_1351 + 0.5, c.field_1350, 2, 1.0, 0.3, 1.0, 0.0);
        rt.soundAt(c, class_3417.field_15152.comp_349(), 1.2f, 0.5f);
        // the warning marker ends with the crush
        if (!rt.p.method_14239()) BatchFUtil.clearPrompt(rt.p, 9);
    }

    // ==============================================================
    // lifecycle
    // ==============================================================

    @Override
    public void tick(StandRuntime rt) {
        // houseTick runs first, so a house vented this tick is gone before ultTick picks its
        // centre and pressureTick reads the zone.
        State s = (State) rt.st();
        int now = rt.now();
        houseTick(rt, s, now);
        ultTick(rt, s, now);
        pressureTick(rt, s, now);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.blocked || hit.target == null) return;
        // Needs flag 1 without 4096 or 64, landed via the user; the bends, 100-pressure damage,
        // crush and Blowout hits built in this class all fail it, so they never feed these
        // bonuses.
        boolean own = hit.has(1) && !hit.has(4096)
            && !hit.has(64) && hit.via == rt.p;
        if (own) {
            rt.addResource(3.0f);
            State s = (State) rt.st();
            if (inField(s, hit.target, rt.now())) addPressure(rt, hit.target, 4.0f);
            // A full-charge palm's hit gets +25 even outside the zone, on top of the +4 for being
            // inside.
            if (s.palmAt == rt.now()) addPressure(rt, hit.target, 25.0f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // The guard is live only while the current action is Through the Fog, before fogUntil, and
        // for hits without flags 32, 64 or 4096.
        if (!(rt.action instanceof ThroughTheFog) || rt.now() >= s.fogUntil
            || hit.has(32) || hit.has(64) || hit.has(4096)) {
            return false;
        }
        // Zeroing fogUntil lets only the first qualifying hit be caught; the flag tells
        // ThroughTheFog.tick that the window connected.
        s.fogUntil = 0;
        ActionData.of(rt).flag = true;
        // E.g. a 4.0 hit lands as 2.0.
        hit.damage *= 0.5f;
        rt.sound(class_3417.field_15102, 0.6f, 1.6f);
        class_1309 a = hit.attacker;
        // One tick later the user slides 2.5 blocks horizontally away from the attacker, or
        // backward along the flat look when there is no separate attacker, teleporting only if
        // safeSlide's point differs by more than a tiny margin.
        rt.schedule(1, () -> {
            class_243 away = a != null && a != rt.p ? rt.p.method_19538().method_1020(a.method_19538())
                : rt.flatLook().method_1021(-1.0);
            class_243 to = rt.p.method_19538().method_1019(new class_243(away.field_1352, 0.0, away.field_1350).method_1029().method_1021(2.5));
            class_243 at = BatchFUtil.safeSlide(rt.p, to);
            if (at.method_1025(rt.p.method_19538()) > 0.04) BatchFUtil.teleport(rt.p, at);
            rt.level().method_14199(AIR, rt.p.method_23317(), rt.p.method_23318() + 1.0, rt.p.method_23321(), 14, 0.4, 0.6, 0.4, 0.02);
            // an attacker standing in the zone takes +15 pressure
            if (a != null && a.method_5805() && inField(s, a, rt.now())) addPressure(rt, a, 15.0f);
        });
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.house != null) f |= 1;
        if (s.house != null && s.house.sealed(rt.now())) f |= 2;
        if (s.house != null && s.house.armed(rt.now())) f |= 4;   // Decompress only once grown
        return f;
    }

    /**
     * Only tracked entities have their K_ULT tag cleared.
     */
    static void cancelUlt(StandRuntime rt, State s) {
        if (s.ultAt < 0) return;
        s.ultAt = -1;
        for (class_1309 e : s.pressure.keySet()) {
            if (!e.method_31481()) Tags.clear(e, K_ULT);
        }
        if (!rt.p.method_14239()) BatchFUtil.clearPrompt(rt.p, 9);
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Recalling the stand cancels a pending crush and vents the house, so all pressure ends
        // harmlessly.
        State s = (State) rt.st();
        if (s == null) return;
        cancelUlt(rt, s);
        removeHouse(rt, true);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Full teardown: vents the house, undoes each book's effects and ult tag, then clears the
        // books and timers.
        State s = (State) rt.st();
        if (s == null) return;
        removeHouse(rt, true);
        for (var en : s.pressure.entrySet()) {
            forget(en.getKey(), en.getValue());
            if (!en.getKey().method_31481()) { Tags.clear(en.getKey(), K_ULT); }
        }
        s.pressure.clear();
        s.ultAt = -1;
        s.fogUntil = 0;
        if (!rt.p.method_14239()) BatchFUtil.clearPrompt(rt.p, 9);
    }

    // ==============================================================
    // the AI playbook
    // ==============================================================

    /** Ctx helper: the target's pressure (0 when untracked). */
    static float pressureOf(Ctx c) {
        // Same lookup as pressureOn, but through the AI context and its current target.
        State s = (State) c.st();
        Pressure p = s.pressure.get(c.target);
        return p == null ? 0.0f : p.value;
    }

    /** Ctx helper: has the target stepped inside my zone? */
    static boolean targetIn(Ctx c) {
        State s = (State) c.st();
        return inField(s, c.target, c.now);
    }

    @Override
    public Playbook playbook() {
        // The two ultimate options match the two centres: with a house, fire when the target is in
        // the zone at 30+ pressure; with none, stay within 4.5 blocks, since the crush then
        // centres on the user with radius 7.
        return new Playbook("Set the house down by them and fight inside the zone; seal the room when they stay, decompress when their pressure is high, and punish them for running out")
            .range(3.0).mobility(0.5f)
            .opt(Opt.tap(Slot.JAB).range(0.0, 2.9).weight(2.0f))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0.0, 3.4).weight(3.0f).after(Slot.JAB, 14))
            .opt(Opt.hold(Slot.HEAVY, 16).range(0.0, 3.6).weight(3.0f).when(Ctx::targetGuarding))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0.0, 4.4).weight(3.0f).when(c -> c.meter() >= 35.0f))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(0.0, 2.2).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(8.0, 16.0).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).range(4.5, 8.0).gapClose().when(c -> !c.closing()))
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 12.0).weight(10.0f)
                .when(c -> c.meter() >= 60.0f && targetIn(c) && pressureOf(c) >= 30.0f).note("lethal pressure"))
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 4.5).weight(9.0f)
                .when(c -> c.meter() >= 60.0f && ((State) c.st()).house == null
                    && (c.targetLockedFor(20) || c.targetHp() < 0.5f)).note("lethal pressure round you"))
            // house, build pressure, seal, decompress
            .custom(c -> {
                State s = (State) c.st();
                if (s.house == null) {
                    // Meter 20 matches HOUSE_COST, and a target under 9 away keeps the spot inside
                    // SetHouse's 10-block aim.
                    if (c.ready(Slot.SIGNATURE) && c.meter() >= 20.0f && c.dist < 9.0) {
                        // set it down between the target and me, nearer the target
                        c.tapAt(Slot.SIGNATURE, c.target.method_19538().method_35590(c.me.method_19538(), 0.4));
                        return true;
                    }
                    return false;
                }
                // stay near the house once it has grown
                if (s.house.armed(c.now) && c.me.method_19538().method_1022(s.house.at) > 5.5) c.goTo(s.house.at, 20);
                float p = pressureOf(c);
                // SetHouse.followUp turns this into decompress; at the 60 threshold the bends are
                // (60 - 15) / 11 ≈ 4.1 each.
                if (targetIn(c) && p >= 60.0f && c.sinceLast() > 6) {
                    // decompress while they're inside with high pressure
                    c.followUp(Slot.SIGNATURE);
                    return true;
                }
                // sealAt < 0 means no seal is pending or running, so a second seal is never
                // stacked.
                if (targetIn(c) && p >= 25.0f && s.house.sealAt < 0 && c.ready(Slot.SPECIAL_2)
                    && c.meter() >= 25.0f && !c.saving()) {
                    c.tap(Slot.SPECIAL_2);   // seal the room
                    return true;
                }
                return false;
            });
    }

    // ==============================================================
    // the moves
    // ==============================================================

    /** Light string - 3 nail swipes, Compression on contact. */
    static final class NailSwipes extends ChainJab {
        /**
         * The third swipe has the most damage, stun and push; the +3 Compression and +4 pressure
         * come from onDealtHit, not from the strikes.
         */
        NailSwipes() {
            super("Nail Swipes", 3, 5,
                Strike.of(1.7f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14706, 1.5f),
                Strike.of(1.8f).reach(3.0).stun(7).push(0.3).sound(class_3417.field_14706, 1.3f),
                Strike.of(2.2f).reach(3.0).stun(10).push(0.8).sound(class_3417.field_14840, 1.2f));
            info("3 swipes of long nails, 1.7 / 1.8 / 2.2 dmg, 3 reach (+3 Compression; +4 pressure on someone in the zone)");
        }
    }

    /** Heavy - chargeable palm; a full charge marks its hit for
     * +25 pressure. */
    static final class PressurePalm extends ChargedStrike {
        PressurePalm() {
            super("Pressure Palm", 70, 16,
                Strike.of(3.2f).reach(3.4).stun(10).push(0.6).sound(class_3417.field_14999, 1.2f),
                Strike.of(4.6f).reach(3.6).stun(16).push(1.2, 0.2).flags(8).sound(class_3417.field_14999, 0.8f));
            stamina = 10.0f;
            info = "Hold up to 16 ticks: 3.2 to 4.6 dmg, 3.6 reach; a full charge cracks guard and puts +25 pressure on whoever it hits";
        }

        @Override
        protected void fire(StandRuntime rt, ActionData d) {
            // Stamped before super.fire deals its strike, so a hit landing on this tick matches
            // palmAt in onDealtHit.
            if (d.charge >= maxCharge) ((State) rt.st()).palmAt = rt.now();
            super.fire(rt, d);
        }
    }

    /** The Toy House: set it down / decompress. */
    static final class SetHouse extends Move {
        SetHouse() {
            super("Toy House", 200);
            stamina = 6.0f;
            resourceCost = HOUSE_COST;
            info = "20 Compression. Set the toy house down where you aim (10 blocks). It grows for 15 ticks, then raises the pressure on everyone within 7 blocks (a ring of thick air shows the edge): +9 a second, +14 within 4 blocks of you (outside the zone it drains 15 a second). At 60 their ears pop (15% slower); at 100 it crushes (0.5 a second). Leave the zone carrying pressure and it drops at once: THE BENDS, (pressure - 15) / 11 dmg, 5 at most, through guard (the label over them shows it). Three blows on the house smash it and the pressure goes harmlessly. Z again (once it has grown): Decompress - everyone inside takes the bends now and you pick the house up. Recalling your stand takes the house away and the pressure goes harmlessly";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // With a house down, the signature input means Decompress rather than a new placement.
            State s = (State) rt.st();
            if (s.house == null) return false;
            if (s.house.armed(rt.now())) decompress(rt);
            return true;   // the input is consumed even while the house is still growing
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < HOUSE_COST) { rt.deny("Needs 20 Compression"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(HOUSE_COST)) return false;
            // Aims at the floor within 10 blocks; a point more than 11 away falls back to the
            // floor 3 blocks ahead along the flat look.
            class_243 at = BatchFUtil.aimFloor(rt, 10.0, 3.0);
            if (at.method_1022(rt.p.method_19538()) > 11.0) at = BatchFUtil.floor(rt, rt.p.method_19538().method_1019(rt.flatLook().method_1021(3.0)));
            placeHouse(rt, at, HOUSE_ARM);
            rt.anim(11);
            return false;   // placement is instant
        }

        /**
         * While a house stands the button reads Decompress at cost 0, and it is usable only once
         * the house is grown.
         */
        @Override
        public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Decompress" : name; }

        @Override
        public float hudCost(int hudFlags, int extra) { return (hudFlags & 1) != 0 ? 0.0f : resourceCost; }

        @Override
        public boolean hudUsable(int hudFlags) { return (hudFlags & 1) == 0 || (hudFlags & 4) != 0; }
    }

    /** Blowout - air blast in a 90-degree cone. */
    static final class Blowout extends Move {
        Blowout() {
            super("Blowout", 90);
            stamina = 8.0f;
            resourceCost = BURST_COST;
            info = "15 Compression. 6-tick wind-up, then a blast of air in front of you (4.5 blocks, a 90-degree cone): 2.5 dmg, 8 stun, 1.5 blocks back (never off a ledge), and +20 pressure on anyone in the zone";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < BURST_COST) { rt.deny("Needs 15 Compression"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Nothing is spent here; the cost is taken at tick 6 when the blast fires.
            rt.anim(7);
            rt.windup(6);
            rt.sound(class_3417.field_47192, 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The puffs sit 1 to 4 blocks ahead with 4 + 2i particles and spread growing with i;
            // the hit cone has a 45-degree half-angle out to 4.5 blocks.
            if (t == 6) {
                if (!rt.spendResource(BURST_COST)) return false;
                State s = (State) rt.st();
                class_3218 level = rt.level();
                class_243 c = rt.p.method_19538().method_1031(0.0, 1.0, 0.0);
                class_243 f = rt.flatLook();
                for (int i = 1; i <= 4; i++) {
                    class_243 p = c.method_1019(f.method_1021(i));
                    level.method_14199(AIR, p.field_1352, p.field_1351, p.field_1350, 4 + i * 2, 0.15 * i, 0.3, 0.15 * i, 0.05);
                }
                for (class_1309 e : Hitbox.arc(level, rt.p, c, rt.look(), 4.5, 45.0)) {
                    if (BatchFUtil.teammate(rt.p, e)) continue;
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(8).push(1.5, 0.1).dir(e.method_19538().method_1020(rt.p.method_19538())).flags(2048);
                    h.origin = rt.p.method_19538();
                    // +20 pressure only when the hit is dealt, not blocked, and the target is in
                    // the grown zone.
                    if (Combat.hit(BatchFUtil.safe(h)) && !h.blocked && inField(s, e, rt.now())) addPressure(rt, e, 20.0f);
                }
                rt.sound(class_3417.field_47195, 1.2f, 0.8f);
                rt.recover(8);
            }
            // Keeps the move running through tick 13.
            return t < 14;
        }
    }

    /** Seal the Room: 10-tick warning ring, then doubled pressure
     * for 60 ticks. */
    static final class SealTheRoom extends Move {
        SealTheRoom() {
            super("Seal the Room", 240);
            stamina = 6.0f;
            resourceCost = SEAL_COST;
            info = "25 Compression. The zone's ring turns orange for 10 ticks (SEALING over the house), then the room is sealed for 3 s: pressure climbs twice as fast and the bends on the way out are x1.3 (6 at most). No house down: you set it down at your feet first (it grows for 10 ticks)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < SEAL_COST) { rt.deny("Needs 25 Compression"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // With no house down, one is placed at the user's feet with 10 growth ticks, equal to
            // SEAL_TELL, so the seal starts as it finishes growing.
            if (!rt.spendResource(SEAL_COST)) return false;
            State s = (State) rt.st();
            int now = rt.now();
            House h = s.house;
            if (h == null) {
                h = placeHouse(rt, BatchFUtil.floor(rt, rt.p.method_19538()), 10);
            }
            // The seal never starts before the house is grown: cast 2 ticks after a SetHouse
            // placement, armedAt is now + 13, so sealAt is now + 13 and sealUntil 60 ticks after
            // that.
            h.sealAt = Math.max(h.armedAt, now + SEAL_TELL);
            h.sealUntil = h.sealAt + SEAL_TICKS;
            rt.anim(7);
            rt.soundAt(h.at, class_3417.field_14541, 1.2f, 0.7f);
            rt.soundAt(h.at, class_3417.field_15228, 0.8f, 0.6f);
            return false;
        }
    }

    /** Through the Fog: guard window that halves the next hit,
     * slips away, and pressures an attacker in the zone. */
    static final class ThroughTheFog extends Move {
        ThroughTheFog() {
            super("Through the Fog", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and you slip 2.5 blocks back from the attacker (never off a ledge); if the attacker is in the zone, +15 pressure on them. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resets ActionData so the caught-hit flag starts false for this use.
            ActionData.reset(rt);
            ((State) rt.st()).fogUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15102, 0.5f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A window that caught nothing costs 14 ticks of recovery at tick 11.
            if (t == 11 && !d.flag) rt.recover(14);   // whiff punish
            // Runs ticks 0 to 10, or on to 12 when a hit was caught.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closes the window on every end, interrupted or not, so onIncoming cannot catch hits
         * after the move.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).fogUntil = 0;
        }
    }

    /** Wheel Dash - a short roll along the movement direction. */
    static final class WheelDash extends Move {
        WheelDash() {
            super("Wheel Dash", 70);
            stamina = 10.0f;
            info = "A 5-block roll the way you're moving (forward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Uses only the horizontal part of the movement input; with none, or a squared length
            // of 0.001 or less, it rolls along the flat look.
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0.0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // Horizontal speed 1.05 with a small 0.15 hop.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.15, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(AIR, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_16865, 0.6f, 1.6f);
            return false;
        }
    }

    /** Lethal Pressure: readable two-step ultimate. */
    static final class LethalPressure extends Move {
        LethalPressure() {
            super("Lethal Pressure", 800);
            stamina = 10.0f;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Compression. The zone's ring turns red for 20 ticks (PRESSURE CRITICAL over everyone in it; leaving gives no bends while it shows), then everyone still inside is crushed for 3 + pressure / 25 dmg (7 at most), 14 stun, and their pressure resets. No house down: the zone is 7 blocks round where you stand. Smash the house, or recall your stand, to stop it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Compression"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The tell and crush then run in ultTick; start returns false at once.
            if (!rt.spendResource(ULT_COST)) return false;
            State s = (State) rt.st();
            s.ultAt = rt.now() + ULT_TELL;
            s.ultCentre = BatchFUtil.floor(rt, rt.p.method_19538());   // used when no house stands
            rt.anim(7);
            // The sound plays where ultTick will centre the crush: at the house if one stands,
            // otherwise at ultCentre.
            class_243 c = s.house != null ? s.house.at : s.ultCentre;
            rt.soundAt(c, class_3417.field_38068, 1.5f, 1.2f);
            // the warning marker for the length of the tell
            BatchFUtil.prompt(rt.p, 9, ULT_TELL, 0.0);
            rt.recover(10);
            return false;
        }
    }
}
