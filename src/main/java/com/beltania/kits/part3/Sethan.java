/*
 * Tracks a regression value for each target caught in the kit's ground zones and turns it into
 * attribute penalties, stage labels, stamina drain and a five-slot stand seal. Moves store up to
 * three Zone records in the shared State (strip, pool, flood). Each tick() draws them, scans the
 * owner's surroundings, adds the highest rate of any zone a target stands in through regress(),
 * and credits the slot that owns each zone. A second pass over the Victim map decays regression
 * after 40 ticks out of shade, rewrites modifiers through setMod, and releases records that are
 * gone or fully recovered. regress() also fills the Years resource that ShadowPool and
 * BackToTheWomb spend, and the Playbook holds and releases Long Shadow for an AI controller
 * through custom() and during().
 */
package com.beltania.kits.part3;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;

import org.joml.Vector3f;

// Sethan: a shadow zoner. Anything standing in his shadow regresses; every 20
// Regression is one stage younger (smaller, weaker, slower), up to stage 5.
//
// Years fill at 0.3 per point of Regression dealt and +3 when one of his hits
// lands on an already regressed target: 25 Years buys a Shadow Pool, 60+ Years
// are all spent on Back to the Womb, a 6-block shadow flood that chips and
// stuns anyone it fully regresses (more damage the more Years were spent).
//
// Regression bleeds off at 0.4/tick once a victim has been out of shadow for
// 2 s. Reaching 80 seals their stand's X/Z/R/G/H moves for up to 2 s; that can
// only happen again after they fall back below 50.
public class Sethan extends StandKit {
    /**
     * One ground zone. drawZone treats it as a circle when start and end nearly coincide and as a
     * strip otherwise; inZone tests it as distance to a flat segment. kind is only read in tick(),
     * to spot the flood.
     */
    static final class Zone {
        class_243 start, end;  // strip: flattened segment; pool/flood: start
        double radius;
        float rate;            // regression per tick while inside
        int armedAt, until;    // grows in until armedAt; expires at until
        final int kind;
        Zone(int kind) { this.kind = kind; }
    }

    /**
     * Per-target record kept in State.victims under the entity's numeric id. The entity reference
     * is stored so that lookups can reject a record whose id now belongs to a different object.
     * The applied* fields cache the modifier amounts last written, so setMod can skip small
     * changes.
     */
    static final class Victim {
        final class_1309 entity;
        float regress;                          // 0..MAX
        /**
         * Starting far in the past means a fresh record is out of shade until regress() stamps it
         * with the current tick.
         */
        int lastShade = -1000;
        int lastStage;
        double appliedScale, appliedAttack, appliedSpeed;
        boolean infantDone;                     // ult full-regression chip spent
        boolean standLost;                      // 80-regression seal latch
        boolean labelled;                       // age label currently shown
        Victim(class_1309 e) { entity = e; }
        /**
         * Integer division by 20, capped at 5: 19.9 gives stage 0, 40 gives 2, and 100 gives 5.
         */
        int stage() { return Math.min(5, (int) (regress / 20f)); }
    }

    /**
     * Per-runtime state from newState(). Each zone field is overwritten on cast, so at most one
     * zone of each kind exists.
     */
    static final class State {
        final Map<Integer, Victim> victims = new HashMap<>();
        Zone strip, pool, flood;
        int floodPower;                         // years spent on the ultimate
        /**
         * Tick number until which Grovel's counter window is open. onIncoming zeroes it after
         * softening one hit, so a second hit in the same window is taken normally.
         */
        int grovelUntil;
    }

    /**
     * Sets the kit's metadata and binds one nested Move to each of eight slots. The moves keep
     * their progress in ActionData or State rather than in fields of their own.
     */
    public Sethan() {
        super("sethan", "Sethan");
        rig = RigFamily.HUMANOID; grounded = true;
        palette = new int[]{0x1E1426, 0x4A2A63, 0xB04CE0, 0xF2E8FF};
        resourceName = "Years"; resourceColor = 0xFF9B6BD6;
        resourceHow = "Years fill as your shadow regresses people (0.3 per point of Regression) and when your hatchet hits a regressed foe (+3). "
                + "Spend 25 on a Shadow Pool; 60+ unleashes Back to the Womb.";
        role = "Shadow zoner / attrition";
        canonStats = "DDECDD";
        user = "Alessi";
        part = 3;
        plan = "Lay your shadow where they must stand; the longer they stay in it the smaller and weaker they get, then bully the child with your hatchet.";

        set(Slot.JAB, new Hatchet());
        set(Slot.HEAVY, new ShadowRise());
        set(Slot.SIGNATURE, new LongShadow());
        set(Slot.DEFENSIVE, new Grovel());
        set(Slot.SPECIAL_1, new ShadowPool());
        set(Slot.SPECIAL_2, new PickOnSmaller());
        set(Slot.MOBILITY, new ShadowSlip());
        set(Slot.ULTIMATE, new BackToTheWomb());
    }

    /**
     * Cap for regress. stage() reaches 5 exactly at 100, and the flood chip in tick() needs
     * regress >= 100.
     */
    static final float MAX = 100f;
    // Too young for a stand at 80 Regression; the seal can only come back
    // after regression falls below STAND_BACK_BELOW.
    static final float STAND_LOST_AT = 80f, STAND_BACK_BELOW = 50f;
    static final int STAND_LOST_TICKS = 40;
    // name-tag key of the age label
    static final String K_AGE = "sethan_age";
    static final int RECOVER_AFTER = 40;      // 2 s out of shadow
    static final float RECOVER_RATE = 0.4f;   // per tick after that
    static final float STRIP_RATE = 1.6f;     // under his signature
    // zone kinds
    static final int STRIP = 0, POOL = 1, FLOOD = 2;
    static final double CHILD_SLOW = 0.25;
    static final float CHILD_WEAK = 0.55f;

    /**
     * Adds a to the target's regression, capped at MAX, and stamps lastShade so recovery waits
     * another RECOVER_AFTER ticks. The owner and targets failing method_5805 are ignored. Years
     * grow by 0.3 per point actually gained, so a capped target pays nothing: at 95 a +15 hit adds
     * 5 and earns 1.5 Years.
     */
    static void regress(StandRuntime r, class_1309 p, float a) {
        if (p == null || !p.method_5805() || p == r.p) return;
        Victim v = victim(r, p);
        // victim() hands back the stored record for this id even when it holds another entity
        // object; leaving it untouched keeps that record's values intact.
        if (v.entity != p) return;  // id now belongs to another entity
        float before = v.regress;
        v.regress = Math.min(MAX, v.regress + a);
        v.lastShade = r.now();
        // The gain is 0 once regress is at MAX, so no Years are added then.
        r.addResource((v.regress - before) * 0.3f);
    }

    // Re-apply a modifier only when its value changed noticeably
    private static double setMod(class_1309 p, class_6880<class_1320> attr, class_2960 id,
                                 double want, double current, class_1322.class_1323 op) {
        // The 0.004 threshold skips small drifts. Recovery of 0.4 per tick moves the scale amount
        // by only 0.0014 (0.35 × 0.004), so the scale modifier is rewritten every few ticks rather
        // than on every tick.
        if (Math.abs(want - current) < 0.004) return current;
        class_1324 a = p.method_5996(attr);
        // Without the attribute the wanted value is still cached, so later calls compare against
        // it and skip the attribute again until the value moves by 0.004.
        if (a == null) return want;
        // Removing by id first keeps a single modifier per attribute per owner. A value near zero
        // leaves none at all.
        a.method_6200(id);
        if (Math.abs(want) > 0.004) a.method_26835(new class_1322(id, want, op));
        return want;
    }

    /**
     * Scales three penalties linearly with regression: at 60 regression scale gets -0.21, attack
     * -0.24 and speed -0.15. Scale uses operation field_6330, while attack and speed use
     * field_6331. The ids embed the owner's method_5667() value.
     */
    static void apply(StandRuntime r, Victim v) {
        // regress is capped at MAX, so f stays between 0 and 1.
        double f = v.regress / 100f;
        v.appliedScale = setMod(v.entity, class_5134.field_47760, scaleId(r), -0.35 * f,
                v.appliedScale, class_1322.class_1323.field_6330);
        v.appliedAttack = setMod(v.entity, class_5134.field_23721, attackId(r), -0.40 * f,
                v.appliedAttack, class_1322.class_1323.field_6331);
        v.appliedSpeed = setMod(v.entity, class_5134.field_23719, speedId(r), -0.25 * f,
                v.appliedSpeed, class_1322.class_1323.field_6331);
    }

    /**
     * Undoes what apply() and the tick loop put on one target. It removes the three modifiers and
     * zeroes the cache so a later apply() writes them again, then clears both name tags.
     */
    static void release(StandRuntime r, Victim v) {
        class_1324 sc = v.entity.method_5996(class_5134.field_47760);
        if (sc != null) sc.method_6200(scaleId(r));
        class_1324 at = v.entity.method_5996(class_5134.field_23721);
        if (at != null) at.method_6200(attackId(r));
        class_1324 sp = v.entity.method_5996(class_5134.field_23719);
        if (sp != null) sp.method_6200(speedId(r));
        v.appliedSpeed = 0;
        v.appliedScale = 0;
        v.appliedAttack = 0;
        if (v.labelled) Tags.clear(v.entity, K_AGE);
        if (v.standLost) Tags.clear(v.entity, "sethan_lost");
        v.labelled = false;
        // only clear the short weakness this kit keeps refreshing
        class_1293 mi = v.entity.method_6112(class_1294.field_5911);
        // The kit renews field_5911 every 10 ticks with a duration of 25. An instance with 25
        // ticks or fewer left and method_5581 false matches that renewal; any other instance is
        // left in place.
        if (mi != null && mi.method_5584() <= 25 && !mi.method_5581())
            v.entity.method_6016(class_1294.field_5911);
    }

    /**
     * Releases every tracked target and empties the map. Used when the owner fails method_5805 and
     * when the kit is removed.
     */
    static void releaseAll(StandRuntime r) {
        State s = (State) r.st();
        for (Victim v : s.victims.values()) release(r, v);
        s.victims.clear();
    }

    /**
     * Cuts every positive regression by n, floored at 0. Particles and sound play only if at least
     * one target was affected. Records that reach 0 are released on the next tick pass. Called on
     * hits of 4 or more and on guard breaks.
     */
    static void loosen(StandRuntime r, float n) {
        State s = (State) r.st(); boolean did = false;
        for (Victim v : s.victims.values()) if (v.regress > 0) {
            v.regress = Math.max(0, v.regress - n); did = true;
        }
        if (did) {
            r.particles(SHADE_EDGE, r.p.method_19538().method_1031(0, 0.1, 0), 20, 1.2, 0.05);
            r.sound(class_3417.field_14905, 0.4f, 1.8f);
        }
    }

    // --- ground zones ---
    static boolean inZone(Zone z, class_1309 p, int now) {
        // Zones do nothing before armedAt, which gives targets time to step out, and until is
        // exclusive.
        if (z == null || now < z.armedAt || now >= z.until) return false;
        // The zone hugs the ground: only grounded entities are caught
        if (!p.method_24828()) return false;
        class_243 pos = p.method_19538();
        // Only the start's height is compared, with a tolerance of 1.6; the end's height is
        // ignored.
        if (Math.abs(pos.field_1351 - z.start.field_1351) > 1.6) return false;
        // distance to the flattened segment
        class_243 ab = new class_243(z.end.field_1352 - z.start.field_1352, 0, z.end.field_1350 - z.start.field_1350);
        class_243 ap = new class_243(pos.field_1352 - z.start.field_1352, 0, pos.field_1350 - z.start.field_1350);
        double len2 = ab.method_1027();
        double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1, ap.method_1026(ab) / len2));
        class_243 c = ab.method_1021(t);
        // Half of method_17681() widens the zone, so touching its edge counts.
        double rr = z.radius + p.method_17681() * 0.5;
        return ap.method_1020(c).method_1027() <= rr * rr;
    }

    // Attribute the aging tick to the slot that owns the zone
    static void credit(StandRuntime r, Slot slot, class_1309 e) {
        // Points the static StandRuntime.running and r.curSlot at this runtime and slot while
        // creditEffect runs. The finally block restores both even if it throws, so the static
        // never stays pointing here.
        StandRuntime savedR = StandRuntime.running;
        Slot saved = r.curSlot;
        StandRuntime.running = r;
        r.curSlot = slot;
        try { StandRuntime.creditEffect(e); }
        finally { StandRuntime.running = savedR; r.curSlot = saved; }
    }

    /**
     * Particle options passed to method_14199 and r.particles. SHADE is used for fills and
     * telegraphs, and SHADE_EDGE for rims and markers on targets.
     */
    static final class_2390 SHADE =
            new class_2390(new Vector3f(0.07f, 0.02f, 0.10f), 1.8f);
    static final class_2390 SHADE_EDGE =
            new class_2390(new Vector3f(0.42f, 0.12f, 0.55f), 1.0f);

    // Before the zone is armed, circles fill out from the centre over 15 ticks
    static void drawZone(StandRuntime r, Zone z, int now, boolean trail) {
        class_243 ab = z.end.method_1020(z.start);
        double len = Math.sqrt(ab.field_1352 * ab.field_1352 + ab.field_1350 * ab.field_1350);
        boolean armed = now >= z.armedAt;
        // A segment under 0.1 blocks is drawn as a circle, which covers pools and floods since
        // their end equals their start.
        if (len < 0.1) {
            // pool / flood: a filled shadow circle
            int n = (int) (z.radius * (trail ? 10 : 5));
            for (int i = 0; i < n; i++) {
                double a = r.p.method_59922().method_43058() * Math.PI * 2;
                // Taking the square root of a uniform number spreads points evenly over the disc's
                // area instead of bunching them at the centre.
                double d = z.radius * Math.sqrt(r.p.method_59922().method_43058());
                // Shrinks the fill while the zone is growing. With armedAt 5 ticks away the factor
                // is 1 − 5/15 = 2/3.
                if (!armed) d *= Math.min(1.0, 1.0 - (z.armedAt - now) / 15.0);
                r.level().method_14199(SHADE, z.start.field_1352 + Math.cos(a) * d, z.start.field_1351 + 0.05,
                        z.start.field_1350 + Math.sin(a) * d, 1, 0, 0, 0, 0);
            }
            for (int i = 0; i < 6; i++) {   // rim outlines the real radius
                // The rim turns by 0.1 radians per tick, with six points 60° apart.
                double a = now * 0.1 + i * Math.PI / 3;
                r.level().method_14199(SHADE_EDGE, z.start.field_1352 + Math.cos(a) * z.radius,
                        z.start.field_1351 + 0.08, z.start.field_1350 + Math.sin(a) * z.radius, 1, 0, 0, 0, 0);
            }
        } else {
            // strip: particles scattered across its width
            class_243 side = new class_243(-ab.field_1350 / len, 0, ab.field_1352 / len);
            // n+1 points are sampled along the strip: an 8-block trailed strip gives 24, so 25
            // points.
            int n = (int) (len * (trail ? 3 : 1.5));
            for (int i = 0; i <= n; i++) {
                // Math.max(1, n) avoids dividing by zero when a short strip gives n = 0.
                class_243 c = z.start.method_1019(ab.method_1021(i / (double) Math.max(1, n)));
                // A random offset across ±radius along the perpendicular side vector.
                double off = (r.p.method_59922().method_43058() * 2 - 1) * z.radius;
                r.level().method_14199(SHADE, c.field_1352 + side.field_1352 * off, c.field_1351 + 0.05,
                        c.field_1350 + side.field_1350 * off, 1, 0, 0, 0, 0);
            }
        }
    }

    @Override public Object newState() { return new State(); }

    /**
     * Modifier ids are built per owner from method_5667(), and release() removes exactly these.
     */
    static class_2960 scaleId(StandRuntime r) {
        return BeltaNia.id("sethan_scale_" + r.p.method_5667());
    }
    static class_2960 speedId(StandRuntime r) {
        return BeltaNia.id("sethan_speed_" + r.p.method_5667());
    }
    static class_2960 attackId(StandRuntime r) {
        return BeltaNia.id("sethan_attack_" + r.p.method_5667());
    }

    // Victims are keyed by entity id; callers check the stored entity matches
    static Victim victim(StandRuntime r, class_1309 p) {
        State s = (State) r.st();
        return s.victims.computeIfAbsent(p.method_5628(), k -> new Victim(p));
    }

    // Read-only: existence is a query, not an event — no record is minted
    static int stage(StandRuntime r, class_1309 p) {
        State s = (State) r.st();
        Victim v = s.victims.get(p.method_5628());
        // Gives 0 for untracked targets and for records whose id was reused.
        return (v != null && v.entity == p) ? v.stage() : 0;
    }

    // --- lifecycle ---
    @Override public void tick(StandRuntime r) {
        // Runs every tick for the owner. Zones expire first, then they are drawn, then the zone
        // pass adds regression, and finally the victim pass decays, applies, labels and cleans up.
        State s = (State) r.st();
        int now = r.now();
        if (!r.p.method_5805()) {
            // When the owner fails method_5805, all modifiers are released and the zones dropped
            // before the victim pass can run.
            releaseAll(r); s.flood = s.pool = s.strip = null; return;
        }
        // Zones vanish when the stand is inactive, but targets keep their regression and recover
        // in the usual way.
        if (!r.standActive()) { s.flood = null; s.pool = null; s.strip = null; }
        // Expiry is checked here only for the pool and the flood. inZone still rejects a strip
        // past its until, and LongShadow.end clears it.
        if (s.pool != null && now >= s.pool.until) s.pool = null;
        if (s.flood != null && now >= s.flood.until) s.flood = null;
        // the pool is drawn sparser and less often
        if (s.strip != null && now % 2 == 0) drawZone(r, s.strip, now, true);
        if (s.pool != null && now % 3 == 0) drawZone(r, s.pool, now, false);
        if (s.flood != null && now % 2 == 0) drawZone(r, s.flood, now, true);
        // zones up this tick
        List<Zone> src = new ArrayList<>(3);
        if (s.strip != null) src.add(s.strip);
        if (s.pool != null) src.add(s.pool);
        if (s.flood != null) src.add(s.flood);

        // zones regress whoever's inside — players, mobs, anything living
        if (!src.isEmpty()) {
        // Candidates come from Hitbox.sphere of radius 28 around the owner. That covers an 8-block
        // strip, a pool up to 9 blocks away and a flood of radius 6.
        for (class_1309 p : Hitbox.sphere(r.level(), r.p, r.p.method_19538(), 28)) {
            float agg = 0; boolean inFlood = false;
            for (Zone z : src) if (inZone(z, p, now)) {
                // Overlapping zones do not stack; the highest rate wins. A strip (1.6) over a
                // flood (2.2) gives 2.2 per tick.
                agg = Math.max(agg, z.rate);
                if (z.kind == FLOOD) inFlood = true;
            }
            if (agg <= 0) continue;
            // Each zone the target stands in credits its own slot, so overlapping zones credit
            // several slots for the same tick.
            regress(r, p, agg);
            if (inZone(s.pool, p, now)) credit(r, Slot.SPECIAL_1, p);
            if (inZone(s.strip, p, now)) credit(r, Slot.SIGNATURE, p);
            if (inZone(s.flood, p, now)) credit(r, Slot.ULTIMATE, p);
            // Fetched after regress() so the stage used below already includes this tick's gain.
            Victim v = victim(r, p);
            if (v.entity != p) continue;  // id now belongs to another entity
            // Regression drains the victim's stamina, more at later stages
            StandRuntime vr = BatchFUtil.runtime(p);
            // The drain is 0.06 × stage: nothing at stage 0 and 0.3 per tick at stage 5. Targets
            // without a runtime are skipped.
            if (vr != null) vr.drainStamina((0.06f) * v.stage());
            // Full regression inside the flood: one-time chip + stun
            if (inFlood && v.regress >= 100 && !v.infantDone) {
                v.infantDone = true;
                // Damage grows with the Years spent: 60 Years gives 2 + 1.8 = 3.8, and 100 gives
                // 5.
                float dmg = 2f + s.floodPower / 100f * 3f;
                // Flag 64 makes onDealtHit skip the +3 Years bonus for this chip.
                Hit h = Hit.of(r.p, p, dmg).stun(30).flags(16 | 128 | 64).slot(Slot.ULTIMATE);
                h.origin = p.method_19538();
                Combat.hit(h);
                BatchFUtil.tell(p, "Back to the womb...");
                r.soundAt(p.method_19538(), class_3417.field_15168, 0.8f, 1.8f);
                r.level().method_14199(SHADE_EDGE, p.method_23317(), p.method_23318() + 0.5, p.method_23321(),
                        30, 0.4, 0.4, 0.4, 0.02);
            }
        }
        }

        // An explicit iterator allows records to be removed while the map is being walked.
        for (Iterator<Victim> it = s.victims.values().iterator(); it.hasNext(); ) {
            Victim v = it.next();
            // A record is released and dropped once its entity reports method_31481, fails
            // method_5805, or is in a different method_37908 from the owner.
            if (v.entity.method_31481() || !v.entity.method_5805() || v.entity.method_37908() != r.p.method_37908()) {
                release(r, v); it.remove(); continue;
            }
            // Decay starts only after more than 40 ticks without shade. From 100 regression it
            // then takes 250 ticks at 0.4 per tick to reach 0.
            if (now - v.lastShade > RECOVER_AFTER)
                v.regress = Math.max(0, v.regress - RECOVER_RATE);
            // Releasing at 0 on the same tick leaves no zero-valued modifiers or labels behind.
            if (v.regress <= 0) { release(r, v); it.remove(); continue; }
            apply(r, v);
            int st = v.stage();
            // Announces only rises in stage. lastStage is updated every tick, so dropping a stage
            // and climbing back announces again.
            if (st > v.lastStage) {
                String age = agesFor(st);
                BatchFUtil.tell(v.entity, "Your body is regressing! (age " + age + ")");
            }
            v.lastStage = st;
            // Too young for a stand at 80 Regression; the latch only resets
            // below STAND_BACK_BELOW, so hovering near 80 can't re-seal.
            if (v.regress < STAND_BACK_BELOW) v.standLost = false;
            // The seal fires once per crossing. Going from 78 to 82 seals, drifting 82 → 75 → 85
            // does not, but dropping to 49 and then reaching 80 seals again. The latch is set even
            // if standForgotten seals nothing.
            if (!v.standLost && v.regress >= STAND_LOST_AT) {
                v.standLost = true;
                standForgotten(r, v.entity);
            }
            // age label on the victim's name tag from stage 1 on
            if (now % 10 == 0) {
                // The label is refreshed every 10 ticks from stage 1, so regress of 20 or more.
                if (st >= 1) {
                    Tags.show(v.entity, K_AGE, "REGRESSED: " + agesFor(st).toUpperCase(Locale.ROOT),
                            0xFFC79CFF, 15);
                    v.labelled = true;
                } else if (v.labelled) {
                    Tags.clear(v.entity, K_AGE); v.labelled = false;
                }
            }
            // re-arm the flood chip once no flood is up
            if (s.flood == null) v.infantDone = false;
            // field_5911 is renewed every 10 ticks for 25 ticks at amplifier 0, so it holds while
            // the record exists. release() recognises it by that short duration.
            if (now % 10 == 0) {
                v.entity.method_6092(new class_1293(class_1294.field_5911,
                        25, 0, false, false, true));
            }
            // Marker particles grow with stage: 2 at stage 0 and 7 at stage 5.
            if (now % 10 == 0)
                r.level().method_14199(SHADE_EDGE, v.entity.method_23317(), v.entity.method_23318() + 0.1,
                        v.entity.method_23321(), 2 + st, 0.3, 0.05, 0.3, 0);
        }
    }

    // 80 Regression: seal the victim's stand moves and tag them
    static void standForgotten(StandRuntime r, class_1309 p) {
        // Seals five slots of the target's runtime for 40 ticks. The value sealSlots returns is
        // both the success test and the tag's duration, so nothing is shown when it is 0 or there
        // is no runtime.
        StandRuntime vr = BatchFUtil.runtime(p); if (vr == null) return;
        int sealed = BatchFUtil.sealSlots(vr, 40,
                Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.ULTIMATE);
        if (sealed <= 0) return;
        Tags.show(p, "sethan_lost", "TOO YOUNG FOR A STAND", 0xFFFF5A5A, sealed);
        BatchFUtil.tell(p, "You're too young to have a stand yet!");
        r.deny("Too young for a stand!");
        r.soundAt(p.method_19538(), class_3417.field_14905, 0.7f, 2f);
        r.level().method_14199(SHADE_EDGE, p.method_23317(), p.method_23318() + p.method_17682() + 0.3,
                p.method_23321(), 20, 0.3, 0.2, 0.3, 0.02);
    }

    // Read-only view of Sethan's regression state.
    public static float regressionOf(StandRuntime r, class_1309 p) {
        // Public lookup that never creates a record and gives 0 for untracked or reused ids.
        Victim v = ((State) r.st()).victims.get(p.method_5628());
        return (v != null && v.entity == p) ? v.regress : 0;
    }

    // Named stages for the age label; stages 0 and 1 both read as teen
    static String agesFor(int st) {
        // Stage 5, and any value outside 0..4, falls through to "infant".
        switch (st) { case 1: case 0: return "teen";
            case 2: return "child";
            case 3: return "small child";
            case 4: return "toddler"; }
        return "infant";
    }

    /**
     * Releases every target and drops all zones; the State object itself stays.
     */
    @Override public void onRemove(StandRuntime r) {
        releaseAll(r);
        State s = (State) r.st();
        s.pool = s.flood = s.strip = null;
    }

    @Override public void onMoveStart(StandRuntime r, Slot slot) {
        // ShadowSlip grants field_5905 for 8 ticks. Starting any move except MOBILITY or GUARD
        // removes it early, which matches the move's "unless you attack" rule.
        if (slot != Slot.MOBILITY && slot != Slot.GUARD
                && r.p.method_6059(class_1294.field_5905))
            r.p.method_6016(class_1294.field_5905); }

    @Override public float speedMult(StandRuntime r) {
        // Half speed only while the current action is LongShadow.
        return r.action instanceof LongShadow ? 0.5f : 1f;
    }

    @Override public int hudFlags(StandRuntime r) {
        State s = (State) r.st();
        // Bit 1 is set while a pool exists.
        return s.pool != null ? 1 : 0;
    }

    @Override public void onDealtHit(StandRuntime r, Hit h) {
        // Hits flagged 64, such as the flood chip, give no bonus. A hit carrying flag 1 on a
        // target at stage 1 or higher (regress ≥ 20) adds 3 Years.
        if (h.has(64) || h.target == null) return;
        if (stage(r, h.target) >= 1 && h.has(1)) r.addResource(3);
    }

    @Override public boolean onIncoming(StandRuntime r, Hit h) {
        // Grovel: a hit in the window is halved with almost no stun and he
        // flees; a nearby attacker regresses
        State s = (State) r.st();
        // The window needs Grovel as the current action and now before grovelUntil. Hits flagged
        // 32 or 64 go through unchanged; PickOnSmaller's throw uses 32 and the flood chip uses 64.
        if (r.action instanceof Grovel && r.now() < s.grovelUntil
                && !h.has(32) && !h.has(64)) {
            s.grovelUntil = 0;
            // Marks the hit as consumed, so Grovel.tick skips the whiff recovery and keeps the
            // move running until tick 14.
            ActionData.of(r).flag = true;
            class_1309 atk = h.attacker;
            // Only an attacker within 8 (by method_5739) gets the 30 regression.
            if (atk != null && atk.method_5739(r.p) <= 8) {
                regress(r, atk, 30);
                r.level().method_14199(SHADE_EDGE, atk.method_23317(), atk.method_23318() + 0.1,
                        atk.method_23321(), 25, 0.5, 0.1, 0.5, 0.02);
                BatchFUtil.tell(atk, "\"P-please, spare me!\"");
            }
            // flee flat, directly away from the attacker
            class_243 away = atk != null ? r.p.method_19538().method_1020(atk.method_19538())
                    : r.flatLook().method_1021(-1);
            away = new class_243(away.field_1352, 0, away.field_1350);
            // A near-zero vector, when the attacker stands on top of him, falls back to the
            // direction behind his flat look.
            away = away.method_1027() < 1e-4 ? r.flatLook().method_1021(-1) : away.method_1029();
            h.damage *= 0.5f;
            h.stun = Math.min(h.stun, 4);   // at most 4 ticks of hitstun
            h.push = 0; h.lift = 0;
            class_243 dir = away;
            // away was reassigned, so it is copied to the final dir before the lambda captures it.
            // The flee velocity is applied one tick later.
            r.schedule(1, () -> r.velocity(new class_243(dir.field_1352 * 0.9, 0.3, dir.field_1350 * 0.9)));
            r.sound(class_3417.field_15139, 0.8f, 0.7f);
            return false;
        }
        // Regressed attackers hit weaker
        if (h.attacker != null) {
            // Mirrors the attack penalty: at 60 regression the incoming damage is multiplied by 1
            // − 0.55 × 0.6 = 0.67.
            Victim v = s.victims.get(h.attacker.method_5628());
            if (v != null && v.entity == h.attacker)
                h.damage *= 1f - 0.55f * (v.regress / 100f);
        }
        return false;
    }

    /**
     * Only hits of 4 or more loosen targets, by 40 each.
     */
    @Override public void onDamaged(StandRuntime r, float amt) { if (amt >= 4) loosen(r, 40); }
    @Override public void onGuardBroken(StandRuntime r) { loosen(r, 40); }

    static class_243 groundAhead(StandRuntime r, double range, double want) {
        // stop at the first block in view; otherwise drop to the ground ahead
        class_3965 b = Hitbox.blockRay(r.level(), r.p.method_33571(), r.look(), range, r.p);
        // A ray along the look up to range that does not report field_1333 gives its hit position
        // directly.
        if (b.method_17783() != class_239.class_240.field_1333) return b.method_17784();
        // Otherwise the point want blocks ahead on the flat look is cast downward from 2 blocks
        // above, over 6 blocks; if that misses too, the point is used as is.
        class_243 at = r.p.method_19538().method_1019(r.flatLook().method_1021(want));
        class_243 down = Hitbox.blockHit(r.level(), at.method_1031(0, 2, 0), new class_243(0, -1, 0), 6, r.p);
        return down != null ? down : at;
    }

    // --- Move impls ---
    static final class Hatchet extends ChainJab {
        /**
         * A two-hit chain. strike() works on a copy, so the per-target scaling never piles up on
         * the shared template.
         */
        Hatchet() {
            super("Hatchet", 3, 5,
                    Strike.of(2.1f).reach(3).stun(6).push(0.4).sound(class_3417.field_14675, 1.3f),
                    Strike.of(2.5f).reach(3).stun(9).push(0.9).sound(class_3417.field_14675, 0.9f));
            info("2 hatchet chops (2.1, 2.5); +15% dmg per Regression stage of the target");
        }
        @Override protected Strike strike(StandRuntime r, int i) {
            Strike s = hits[i].copy();
            // At stage 3 the second chop deals 2.5 × 1.45 = 3.625.
            s.scale(t -> 1.0 + 0.15 * stage(r, t));
            return s;
        }
    }

    // marked spot up to 8 blocks away; 8-tick windup, then a launcher
    static final class ShadowRise extends Move {
        ShadowRise() {
            super("Shadow Rise", 90);
            stamina = 10;
            info = "8-tick windup, marked spot up to 8 blocks: 4.5 dmg launch + 15 Regression. Step off the dark circle to dodge";
        }
        @Override public boolean start(StandRuntime r) {
            ActionData d = ActionData.reset(r);
            // Locks onto a target found by findTarget(8, 25), or else onto the ground ahead. The
            // point is fixed here, so the target can still step out of it.
            class_1309 t = BatchFUtil.findTarget(r, 8, 25);
            d.point = t != null ? t.method_19538() : groundAhead(r, 8, 5);
            r.anim(3); r.windup(8);
            r.soundAt(d.point, class_3417.field_28081, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime r, int t) {
            ActionData d = ActionData.of(r);
            class_243 p = d.point;
            if (p == null) return false;
            // An 8-point ring of radius 1.2 turns 0.2 radians per tick during the windup.
            if (t < 8) {   // rotating telegraph ring
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.2;
                    r.level().method_14199(SHADE, p.field_1352 + Math.cos(a) * 1.2, p.field_1351 + 0.05,
                            p.field_1350 + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
                }
            }
            if (t == 8) {
                r.anim(4);
                r.level().method_14199(SHADE, p.field_1352, p.field_1351 + 0.8, p.field_1350, 40, 0.4, 0.8, 0.4, 0.05);
                r.soundAt(p, class_3417.field_37347, 1.2f, 0.7f);
                boolean any = false;
                // At tick 8, a sphere of radius 1.4 centred 0.8 above the point is checked; each
                // hit that lands adds 15 regression.
                for (class_1309 e : Hitbox.sphere(r.level(), r.p, p.method_1031(0, 0.8, 0), 1.4)) {
                    Hit h = Hit.of(r.p, e, 4.5f).stun(14).push(0.3, 0.8).flags(1);
                    h.origin = p;
                    if (Combat.hit(h)) { regress(r, e, 15); any = true; }
                }
                // If nothing was hit, 12 ticks of recovery are added.
                if (!any) r.recover(12);
            }
            // The move runs through tick 13.
            return t < 14;
        }
    }

    // hold: a shadow strip stretching ahead of him
    static final class LongShadow extends Move {
        LongShadow() {
            super("Long Shadow", 120);
            stamina = 6; input = "hold";
            info = "Hold up to 3.5 s: an 8-block shadow strip ahead (grows over 8 ticks). "
                    + "Standing in it: +1.6 Regression/tick. You move at 50%; drains 0.25 stamina/tick. Any shadow that takes someone to 80 Regression makes them too young for their stand: its X/Z/R/G/H seal for up to 2 s (again only after they grow back below 50)";
        }
        @Override public boolean start(StandRuntime r) {
            State s = (State) r.st();
            // The strip starts as a zero-length segment at his feet and arms 4 ticks later. Its
            // until of 200 outlasts the 70-tick hold cap, so end() is what removes it.
            Zone z = new Zone(STRIP); z.start = r.p.method_19538(); z.end = z.start;
            z.radius = 0.9; z.rate = STRIP_RATE;
            z.armedAt = r.now() + 4; z.until = r.now() + 200;
            s.strip = z;
            r.anim(7);
            r.sound(class_3417.field_37357, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime r, int t) {
            State s = (State) r.st();
            if (s.strip == null) return false;
            // The hold and stamina checks are skipped for the first two ticks, so a tap still
            // opens the strip; past tick 70 it ends regardless.
            if (t > 70 || (t > 2 && !r.isHeld(r.actionSlot.key))) return false;
            if (t > 2 && r.stamina <= 0) return false;
            r.drainStamina(0.25f);
            // strip follows his feet and aim, reaching further each tick up to 8 blocks
            double len = Math.min(8.0, 1.0 + t * 0.9);
            class_243 fwd = r.flatLook();
            class_243 feet = r.p.method_19538();
            s.strip.start = feet.method_1019(fwd.method_1021(0.8));
            s.strip.end = feet.method_1019(fwd.method_1021(len));
            if (t % 10 == 0) r.sound(class_3417.field_37357, 0.6f, 0.5f);
            return true;
        }
        @Override public void end(StandRuntime r, boolean interrupted) {
            ((State) r.st()).strip = null;
        }
    }

    // short counter window: a hit taken is softened and he flees
    static final class Grovel extends Move {
        Grovel() {
            super("Grovel", 110);
            info = "10-tick window: a hit (not binds/ultimates) deals half damage with almost no stun, you flee 3 blocks, attacker within 8 gets +30 Regression. Whiff = 14 ticks recovery";
        }
        @Override public boolean start(StandRuntime r) {
            ActionData.reset(r);
            ((State) r.st()).grovelUntil = r.now() + 10;
            r.anim(6);
            r.sound(class_3417.field_15008, 0.8f, 0.7f);
            r.particles(SHADE_EDGE, r.p.method_19538().method_1031(0, 0.1, 0), 10, 0.6, 0);
            return true;
        }
        @Override public boolean tick(StandRuntime r, int t) {
            ActionData d = ActionData.of(r);
            // A window that ends with no hit consumed adds 14 ticks of recovery.
            if (t == 11 && !d.flag) r.recover(14);
            // Runs through tick 10, or until tick 13 once a hit has been consumed.
            return t <= 10 || (d.flag && t < 14);
        }
    }

    // persistent regression zone where you point (one at a time)
    static final class ShadowPool extends Move {
        ShadowPool() {
            super("Shadow Pool", 140);
            resourceCost = 25; stamina = 8;
            info = "25 Years: a 2.2-radius shadow pool up to 9 blocks away (spreads for 15 ticks, lasts 7 s): +0.9 Regression/tick. One at a time";
        }
        @Override public boolean canStart(StandRuntime r) {
            // Checks the 25-Year cost itself and denies with a message when it is short.
            if (r.resource < 25) { r.deny("Needs 25 Years"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime r) {
            r.spendResource(25);
            State s = (State) r.st();
            Zone z = new Zone(POOL);
            // A new pool replaces any existing one. It arms after 15 ticks and ends 155 ticks
            // after casting, so it is active for 140 ticks.
            z.start = groundAhead(r, 9, 5); z.end = z.start;
            z.radius = 2.2; z.rate = 0.9f;
            z.armedAt = r.now() + 15; z.until = r.now() + 155;
            s.pool = z;
            r.anim(7);
            r.soundAt(z.start, class_3417.field_37364, 1.2f, 0.7f);
            return false;
        }
    }

    // single-target grab; throws well-regressed targets, dmg by Regression
    static final class PickOnSmaller extends Move {
        PickOnSmaller() {
            super("Pick on Someone Smaller", 100);
            stamina = 10;
            info = "6-tick windup grab, 3.2 blocks. Target at 40+ Regression: thrown 5 blocks, 3-5 dmg (by Regression), +10 Regression. "
                    + "Otherwise a 1 dmg shove";
        }
        @Override public boolean start(StandRuntime r) {
            ActionData.reset(r);
            r.anim(9); r.windup(6);
            r.sound(class_3417.field_14581.comp_349(), 1.0f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime r, int t) {
            // Resolved once, at tick 6, against the first target within 3.2 blocks along the look.
            if (t == 6) {
                class_1309 e = Hitbox.first(r.level(), r.p, r.origin(), r.look(), 3.2, 0.7);
                // A whiff adds 12 ticks of recovery; the move keeps running.
                if (e == null) { r.recover(12); return t < 8; }
                State s = (State) r.st();
                float rg = 0;
                // Reads the map directly instead of calling victim(), so grabbing a fresh target
                // creates no record.
                Victim v = s.victims.get(e.method_5628());
                if (v != null && v.entity == e) rg = v.regress;
                if (rg >= 40) {
                    r.anim(8);
                    // Damage runs from 3 at 40 regression to 5 at 100; at 70 it is 4.
                    float dmg = 3 + 2 * (rg - 40) / 60f;
                    Hit h = Hit.of(r.p, e, dmg).stun(20).push(5.0, 0.5)
                            .dir(r.flatLook()).flags(1 | 32);
                    // The +10 regression applies only if the throw lands.
                    if (Combat.hit(h)) regress(r, e, 10);
                    r.sound(class_3417.field_14999, 1f, 1.3f);
                } else {
                    Hit h = Hit.of(r.p, e, 1f).stun(6).push(1.5).dir(r.flatLook()).flags(1);
                    Combat.hit(h);
                    r.sound(class_3417.field_14625, 1f, 0.8f);
                }
            }
            return t < 12;
        }
    }

    // ground dash; anyone along the path regresses
    static final class ShadowSlip extends Move {
        ShadowSlip() {
            super("Shadow Slip", 80);
            stamina = 10;
            info = "Slide 7 blocks as a shadow (in your move direction, unseen for 8 ticks unless you attack); anyone within 1.3 blocks of the path gets +12 Regression";
        }
        @Override public boolean start(StandRuntime r) {
            ActionData d = ActionData.reset(r);
            class_243 mv = new class_243(r.moveVec.field_1352, 0, r.moveVec.field_1350);
            // Slides along the flattened input direction, or along the flat look when there is no
            // input.
            d.dir = mv.method_1027() > 0.001 ? mv.method_1029() : r.flatLook();
            r.velocity(new class_243(d.dir.field_1352 * 1.1, 0.05, d.dir.field_1350 * 1.1));
            r.p.method_6092(new class_1293(class_1294.field_5905, 8, 0, false, false));
            r.sound(class_3417.field_37357, 1f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime r, int t) {
            ActionData d = ActionData.of(r);
            if (d.dir == null) return false;
            // Ticks 0 to 6 keep speed at 1.1 per tick and clamp vertical speed to zero or below,
            // so the slide cannot rise.
            if (t <= 6) r.velocity(new class_243(d.dir.field_1352 * 1.1,
                    Math.min(0, r.p.method_18798().field_1351), d.dir.field_1350 * 1.1));
            for (class_1309 e : Hitbox.sphere(r.level(), r.p, r.p.method_19538(), 1.3))
                if (d.hitIds.add(e.method_5628())) regress(r, e, 12);
            class_243 c = r.p.method_19538();
            r.level().method_14199(SHADE, c.field_1352, c.field_1351 + 0.05, c.field_1350, 6, 0.4, 0.02, 0.4, 0);
            return t < 8;
        }
    }

    // spends all Years on a 6-block shadow flood (chip scales with spend)
    static final class BackToTheWomb extends Move {
        BackToTheWomb() {
            super("Back to the Womb", 800);
            resourceCost = 60;
            info = "60+ Years (spends all): 12-tick spreading telegraph, then a 6-block shadow flood for 6 s: +2.2 Regression/tick. Full Regression inside: 2-5 dmg + 30 stun once";
        }
        @Override public boolean canStart(StandRuntime r) {
            if (r.resource < 60) { r.deny("Needs 60 Years"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime r) {
            ActionData d = ActionData.reset(r);
            // The flood's centre is fixed where he stood when casting.
            d.point = r.p.method_19538();
            r.anim(7); r.windup(12);
            r.sound(class_3417.field_38060, 1.5f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime r, int t) {
            ActionData d = ActionData.of(r);
            class_243 c = d.point;
            if (c == null) return false;
            if (t < 12) {
                // The telegraph ring grows 0.5 blocks per tick and reaches 6 at tick 12.
                double rad = 6.0 * t / 12;
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8;
                    r.level().method_14199(SHADE, c.field_1352 + Math.cos(a) * rad, c.field_1351 + 0.05,
                            c.field_1350 + Math.sin(a) * rad, 1, 0, 0, 0, 0);
                }
                return true;
            }
            State s = (State) r.st();
            // At tick 12 a flood of radius 6 is placed, armed at once and lasting 120 ticks.
            Zone z = new Zone(FLOOD);
            z.start = c; z.end = c; z.radius = 6; z.rate = 2.2f;
            z.armedAt = r.now(); z.until = r.now() + 120;
            s.flood = z;
            // The rounded Years are recorded before the resource is zeroed, so the chip damage
            // reflects the whole spend.
            s.floodPower = Math.round(r.resource);
            r.resource = 0;
            // Clears every chip latch, so targets already fully regressed in an earlier flood can
            // be chipped again.
            for (Victim v : s.victims.values()) v.infantDone = false;
            r.soundAt(c, class_3417.field_38831, 1f, 0.5f);
            r.deny("Back to the womb!");
            return false;
        }
    }

    /**
     * AI-side version of regressionOf. It gives 0 when there is no target, no record, or a reused
     * id.
     */
    static float regressOf(Ctx c) {
        State s = (State) c.st();
        Victim v = c.target == null ? null : s.victims.get(c.target.method_5628());
        return (v != null && v.entity == c.target) ? v.regress : 0;
    }

    /**
     * Most options are taps gated by range, weight and conditions. Long Shadow is held instead:
     * custom() presses it and records sethHeld and sethSince in memory, and during() releases it.
     */
    @Override public Playbook playbook() {
        return new Playbook("Zone from 5: sweep Long Shadow over them (aim tracks while held), drop a Shadow Pool "
                + "under anyone pinned, Shadow Rise on stunned or committed targets, Grovel real hits to shrink "
                + "the attacker, then hatchet and throw the shrunken child; flood Back to the Womb when they're "
                + "close and already small")
                .range(5).keepAway(2.5).mobility(0.55f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 3.1).weight(5).when(c -> regressOf(c) >= 40)
                        .after(Slot.JAB, 16))
                .opt(Opt.tap(Slot.HEAVY).range(2, 8).weight(5).when(c -> c.targetStunned() || c.targetLockedFor(8) || c.targetBusy())
                        .after(Slot.SPECIAL_2, 14))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2, 9).feet().weight(4).when(c -> {
                    State s = (State) c.st();
                    // A pool is only placed when none exists, since a new cast would overwrite it.
                    return s.pool == null && !c.targetAirborne()
                            && (c.targetLocked() || c.targetStunned() || c.targetBusy() || c.dist < 4);
                }))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || (c.incomingProjectile() && c.dist <= 8)))
                .opt(Opt.tap(Slot.MOBILITY).gapClose().range(7, 11))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4).weight(10).when(c -> !c.targetAirborne()
                        && (regressOf(c) >= 40 || c.targetStunned() || c.targetLockedFor(12) || c.meter() >= 90)))
                // Long Shadow is held: press it at mid range, then release it in
                // during() once the hold stops paying off
                .custom(c -> {
                    // Flow: close in on a target near stage 4, hug an active flood, release a hold
                    // whose move ended, or else start a new hold.
                    State s = (State) c.st();
                    // nearly an infant: close in for the hatchet
                    if (regressOf(c) >= 80 && c.memInt("sethHeld") != 1)
                        c.wantRange(0, 2.6, 10);
                    // flood is up: stay close to keep them in it
                    if (s.flood != null && s.flood.start != null) {
                        // While a flood is up it stays within 3.5 blocks and leaves any hold
                        // alone.
                        c.wantRange(0, 3.5, 10); return false; }
                    // Clears a hold whose move has already ended, so the key is not left down.
                    if (c.memInt("sethHeld") == 1 && c.acting() != Slot.SIGNATURE) {
                        c.key(Key.SIGNATURE, false); c.memInt("sethHeld", 0); return true;
                    }
                    // start holding at mid range with line of sight and stamina to spare
                    if (c.ready(Slot.SIGNATURE) && c.dist >= 2 && c.dist <= 7.5
                            && c.los && !c.targetAirborne() && c.stamina() > 25
                            && c.sinceLast() > 6) {
                        c.key(Key.SIGNATURE, true);
                        c.memInt("sethHeld", 1); c.memInt("sethSince", c.now);
                        return true;
                    }
                    return false;
                })
                .during(c -> {
                    // Acts only while a hold is being tracked.
                    if (c.memInt("sethHeld") != 1) return false;
                    if (c.acting() != Slot.SIGNATURE) {   // the move already ended
                        c.key(Key.SIGNATURE, false); c.memInt("sethHeld", 0); return true; }
                    // Ticks since the key was pressed.
                    int held = c.now - c.memInt("sethSince");
                    // Release: target out of reach, LOS broken, stamina low, held
                    // long enough, or the target is pressing in
                    boolean pressing = c.dist < 2.2 && !c.targetStunned() && !c.targetLocked();
                    // The first 4 ticks are never released. After that: release when the target is
                    // beyond 9.5 blocks, line of sight is lost, stamina is under 6, the hold
                    // passes 60 ticks, the target reaches 60 regression after 25 ticks, or an
                    // unstunned, unlocked target closes inside 2.2 blocks.
                    if (held > 4 && (c.dist > 9.5 || !c.los || c.stamina() < 6 || held > 60
                            || (regressOf(c) >= 60 && held > 25) || pressing)) {
                        c.key(Key.SIGNATURE, false); c.memInt("sethHeld", 0); return true; }
                    return false;
                });
    }
}
