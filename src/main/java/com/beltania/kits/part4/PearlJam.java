/*
 * Runs a combat kit whose moves serve a four-course menu that rotates in order. A dish reaches a
 * target in one of two ways: as a plate set on the floor that someone eats by stepping on it, or
 * as a lobbed dish moved forward by hand each tick. eat() sends each meal either to cure() for
 * allies or to a delayed purge queue for enemies. All per-user bookkeeping lives in the State
 * object reached through rt.st(): plates, lobs, purges, heal drips, jab seals, the table pieces,
 * and weak-keyed timer maps for Full, Seasoning, Diagnosed and the speed buff. tick() advances all
 * of these in a fixed order, and onRemove() undoes everything they left on the world and on other
 * targets. Service is earned through meals, Seasoning, counters and palm readings and spent on the
 * lob and the Full Course, and an NPC playbook drives the same slots.
 */
package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Payloads;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Part 4 kit: Pearl Jam. Plates and lobbed dishes cure friends and purge enemies; Service pays for the lob and the Full Course.
   Plates and the Full Course tables are decorative scene dressing that is cleared when the plate is eaten or the table expires. */
public class PearlJam extends StandKit {

    /**
     * These arrays are indexed by course number 0..3, the same index that nextCourse hands out and
     * that Plate, Lob and Purge store. cure, purge and the labels index them directly, so the five
     * arrays must keep the same length and order.
     */
    static final String[] COURSE = {"Mineral Water", "Caprese", "Puttanesca", "Lamb & Applesauce"};
    static final String[] SHORT  = {"Water", "Caprese", "Puttanesca", "Lamb"};
    static final String[] PURGE  = {"TEARS", "SHEDDING", "TEETH OUT", "GUT BURST"};
    /**
     * Example: an enemy who eats Lamb (course 3) is hit 24 ticks later, and one who eats Mineral
     * Water is hit after 15.
     */
    static final int[] PURGE_DELAY = {15, 10, 10, 24};          // ticks from eating until the purge
    /**
     * Each value is scaled by the Purge mult, which eat caps at 1.75. Only course 3 is then
     * clamped to GUT_MAX, so 4 × 1.75 = 7 becomes 5.5.
     */
    static final float[] PURGE_DMG = {1F, 1F, 1.5F, 4F};        // enemy damage to that "cure"; gut-burst capped to 5.5 total
    static final float GUT_MAX = 5.5F;
    /**
     * eat writes this into fullUntil and full() reads it back. While it runs, that eater is passed
     * over by plates and gets a FULL flash from a lob, except during the Full Course.
     */
    static final int FULL_TICKS = 70;          // 3.5 s after eating before the next dish can be eaten
    /**
     * At most three plates exist, because putPlate evicts the oldest. A new plate cannot be eaten
     * for 12 ticks and is cleared 400 ticks after it was set.
     */
    static final int MAX_PLATES = 3, PLATE_ARM = 12, PLATE_LIFE = 400;
    /**
     * PLATE_REACH is the horizontal half-width of the box that tick() checks around each plate, so
     * a plate can be eaten from up to 0.9 blocks away on either axis.
     */
    static final double PLATE_REACH = 0.9, ULT_RADIUS = 8.0;
    /** Fresh Caprese: +15% movement speed. */
    static final class_2960 FRESH_ID = BeltaNia.id("pearl_jam_fresh");
    /**
     * Particle options reused across the kit: PEARL marks plates, flicks and seasoning; SAUCE
     * marks lobs, spills and the gut burst; HERB marks an enemy's meal.
     */
    static final class_2390 PEARL = new class_2390(new Vector3f(0.98f, 0.93f, 0.86f), 0.7f);
    static final class_2390 SAUCE = new class_2390(new Vector3f(0.85f, 0.15f, 0.1f), 1f);
    static final class_2390 HERB = new class_2390(new Vector3f(0.3f, 0.75f, 0.25f), 0.8f);
    /** "SOAP!" foam puff. */
    static final class_2388 SOAP = new class_2388(class_2398.field_11217, class_2246.field_10197.method_9564());

    /**
     * pos and armedAt are mutable so that Waiter's Glide can carry a plate and re-arm it, while
     * until stays fixed, so a carried plate keeps its original expiry. pieces holds what dress()
     * created, and clearPlate removes those pieces.
     */
    static final class Plate { class_243 pos; final int course; int armedAt; final int until; final List<class_8113> pieces = new ArrayList<>(); Plate(class_243 p, int c, int a, int u) { pos = p; course = c; armedAt = a; until = u; } }
    /**
     * tick() moves a lob each tick: vel loses 0.04 in y, then pos advances by vel. life counts
     * down only on ticks where the lob hits nothing, so the dish spills after 30 such ticks.
     */
    static final class Lob { class_243 pos, vel; final int course; int life = 30; Lob(class_243 p, class_243 v, int c) { pos = p; vel = v; course = c; } }
    /**
     * at is the tick the purge fires and mult scales both damage and stamina drain. ult adds flag
     * bit 64 to the hit, and src, when not null, tags the hit with the slot that served the dish.
     */
    record Purge(class_1309 e, int course, int at, float mult, boolean ult, Slot src) {}
    /**
     * pulses is how many heals of perPulse remain, and next is the tick of the next pulse; tick()
     * sets next 10 ticks after each pulse runs.
     */
    static final class Heal { final class_1309 e; final float perPulse; int pulses, next; Heal(class_1309 e, float pp, int n, int next) { this.e = e; perPulse = pp; pulses = n; this.next = next; } }
    /**
     * Records a jab seal this kit put on another runtime, so onRemove can end that cooldown early
     * if it still matches until.
     */
    record Rip(StandRuntime victim, int until) {}

    /**
     * Every helper casts rt.st() to this type, so each one relies on the runtime holding the
     * object that newState() returned.
     */
    static final class State {
        /**
         * Index of the course to serve next; nextCourse returns it and then advances it modulo 4.
         */
        int course;                                              // serve rotation
        final List<Plate> plates = new ArrayList<>();
        final List<Lob> lobs = new ArrayList<>();
        final List<Purge> purges = new ArrayList<>();
        final List<Heal> heals = new ArrayList<>();
        final List<Rip> rips = new ArrayList<>();
        /**
         * Maps each eater to the tick they stop being Full. Because the keys are weak, an entry
         * can vanish once nothing else references its key.
         */
        final Map<class_1309, Integer> fullUntil = new WeakHashMap<>();
        /**
         * season holds each enemy's stack count (1..3) and seasonAt holds the tick of their latest
         * stack. tick() drops both entries once more than 200 ticks pass without a new stack.
         */
        final Map<class_1309, Integer> season = new WeakHashMap<>();
        final Map<class_1309, Integer> seasonAt = new WeakHashMap<>();
        /**
         * Maps each target to the tick their x1.5 Diagnosed bonus ends. eat() removes the entry on
         * any meal, whether it has expired or not.
         */
        final Map<class_1309, Integer> diagnosed = new WeakHashMap<>();
        final Map<class_1309, Integer> fresh = new WeakHashMap<>();   // speed-buff expiry timers
        /**
         * washUntil is the tick at which the counter window closes. washTriggered limits the
         * window to one counter per use.
         */
        int washUntil; boolean washTriggered;
        /**
         * Holds the scene pieces of the current Full Course. FullCourse.start removes the old set
         * before building a new one, and tick() removes them once tableUntil passes.
         */
        final List<class_8113> table = new ArrayList<>();        // the one active Full Course
        int tableUntil;
    }

    /**
     * Sets the presentation fields on StandKit and binds one move to each of the eight slots. The
     * HUD labels for Serve and Lob read the upcoming course through hudFlags.
     */
    public PearlJam() {
        super("pearl_jam", "Pearl Jam");
        rig = RigFamily.SWARM; swarmUnits = 5; modelScale = 0.5f;
        palette = new int[]{0xE85A2A, 0x4FA83A, 0xF7B886, 0xFFE14A};
        resourceName = "Service"; resourceColor = 0xFFE8574A;
        resourceHow = "Service fills when someone eats your cooking: +10 when a friend eats, +18 when an enemy does, +3 per Seasoning, +10 for a Wash Your Hands counter, +8 for a palm reading. Spend it on Buon Appetito (20) and the Full Course (70).";
        role = "Healing chef / cuisine control"; canonStats = "ECBAEC"; user = "Tonio Trussardi"; part = 4;
        plan = "Serve the menu: plates and lobbed dishes cure your friends and violently \"cure\" your enemies, then seat everyone for the Full Course.";
        set(Slot.JAB, new PearlFlick());
        set(Slot.HEAVY, new KitchenKnife());
        set(Slot.SIGNATURE, new ServeCourse());
        set(Slot.SPECIAL_1, new BuonAppetito());
        set(Slot.SPECIAL_2, new PalmReading());
        set(Slot.DEFENSIVE, new WashYourHands());
        set(Slot.MOBILITY, new WaitersGlide());
        set(Slot.ULTIMATE, new FullCourse());
    }

    /**
     * Each call returns a new State, so a runtime's plates, queues and timers belong to that
     * runtime alone.
     */
    @Override public Object newState() { return new State(); }
    /**
     * The kit starts with 20 Service, exactly the cost of one Buon Appetito.
     */
    @Override public float startResource() { return 20f; }

    // ---- shared helpers ----

    static boolean friend(StandRuntime rt, class_1309 e) {
        // Returns true for the user itself, or when method_5722 against the user returns true.
        // Every other target, including unrelated bystanders, is handled as an enemy.
        return e == rt.p || e.method_5722(rt.p);
    }

    static boolean full(StandRuntime rt, class_1309 e) {
        // A missing entry means not Full. The stored tick is exclusive, so when rt.now() equals u
        // the eater may eat again.
        Integer u = ((State) rt.st()).fullUntil.get(e);
        return u != null && rt.now() < u;
    }

    /** Best target inside an aim cone, scored by angle and distance. */
    static class_1309 aim(StandRuntime rt, double range, double coneDeg) {
        // Scans every target that Hitbox.sphere finds within range of the user's position. A
        // target is kept only if it is inside the cone measured from the eye and has line of
        // sight; the lowest score wins, and the result is null when none qualify.
        class_243 eye = rt.p.method_33571(), look = rt.look();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The clamp keeps rounding error in the dot product from pushing acos out of its
            // domain and returning NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Lower scores are better, and angle in degrees counts half as much as distance in
            // blocks. Example: a target 10° off at 6 blocks scores 11, while one 2° off at 9
            // blocks scores 10 and is chosen.
            double score = ang * 0.5 + to.method_1033();
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static void flash(class_1309 on, String key, String text, int color, int ticks) {
        com.beltania.net.Tags.show(on, key, text, color, ticks);
    }

    /** Cycle the serving rotation one course. */
    static int nextCourse(StandRuntime rt) {
        // Returns the course to serve now and then advances the rotation: when course is 3 it
        // returns 3 and leaves 0. This is why the hudFlags label always names the dish that the
        // next Serve or Lob will use.
        State s = (State) rt.st(); int c = s.course; s.course = (s.course + 1) % 4; return c;
    }

    /** A Seasoning stack lands on an enemy: +3 Service, and it counts toward their next dish. */
    static void addSeason(StandRuntime rt, class_1309 e) {
        // Friends never take stacks, so flicks that land on allies earn no Service.
        if (friend(rt, e)) return;
        State s = (State) rt.st();
        // Stacks cap at 3, but the +3 Service below is still paid on every landed flick, even when
        // the target is already at the cap.
        int n = Math.min(3, s.season.getOrDefault(e, 0) + 1);
        s.season.put(e, n); s.seasonAt.put(e, rt.now());
        rt.addResource(3);
        seasonLabel(rt, e);
        rt.level().method_14199(PEARL, e.method_23317(), e.method_23318() + e.method_17682() * 0.8, e.method_23321(), 4, 0.25, 0.2, 0.25, 0);
    }

    static void seasonLabel(StandRuntime rt, class_1309 e) {
        int n = ((State) rt.st()).season.getOrDefault(e, 0);
        // The tag lasts 15 ticks, and tick() calls this every 10 ticks while the stacks are fresh,
        // so the label stays up without gaps.
        if (n > 0) com.beltania.net.Tags.show(e, "pj_season", "SEASONED " + n + "/3", 0xFFFFC94A, 15);
        else com.beltania.net.Tags.clear(e, "pj_season");
    }

    /** Eat course {@code course}: friends get cured, enemies get the purge queued. */
    static boolean eat(StandRuntime rt, class_1309 eater, int course, boolean ult) {
        // Overload with no source slot, so any purge hit it leads to carries no slot tag; the Full
        // Course calls it this way.
        return eat(rt, eater, course, ult, null);
    }

    /**
     * This is the meal handler. It returns false only when a non-ult meal is refused because the
     * eater is Full; otherwise it marks the eater Full for FULL_TICKS and then either cures a
     * friend or sets up an enemy's purge.
     */
    static boolean eat(StandRuntime rt, class_1309 eater, int course, boolean ult, Slot src) {
        State s = (State) rt.st(); int now = rt.now();
        // The Full Course skips this check because its caller has already tested Full and flashed
        // its own message.
        if (!ult && full(rt, eater)) { flash(eater, "pj_serve", "FULL", 0xFFF0F0F0, 20); return false; }
        // This is set before the friend and enemy branches split, so both kinds of eater become
        // Full.
        s.fullUntil.put(eater, now + FULL_TICKS);
        net.minecraft.class_3218 level = rt.level();
        level.method_43128(null, eater.method_23317(), eater.method_23318(), eater.method_23321(), class_3417.field_20614, class_3419.field_15248, 1f, 1f);
        // Any meal consumes the Diagnosed mark. An expired entry is removed as well but gives no
        // bonus.
        Integer dg = s.diagnosed.remove(eater);
        boolean diag = dg != null && now < dg;
        if (diag) com.beltania.net.Tags.clear(eater, "pj_diag");
        if (friend(rt, eater)) {
            // The friend multiplier is 1.5 if Diagnosed, then × 0.6 when the user eats their own
            // dish, so a Diagnosed self-meal gives 0.9.
            float m = diag ? 1.5f : 1f;
            boolean self = eater == rt.p;
            cure(rt, eater, course, m * (self ? 0.6f : 1f));
            // Feeding an ally by plate or lob pays 10 Service; self-meals and the Full Course pay
            // nothing.
            if (!ult && !self) rt.addResource(10);
            flash(eater, "pj_serve", "BUON APPETITO: " + COURSE[course].toUpperCase(java.util.Locale.ROOT), 0xFF7CFF7C, 30);
            level.method_14199(class_2398.field_11211, eater.method_23317(), eater.method_23318() + 1, eater.method_23321(), 8, 0.4, 0.5, 0.4, 0);
            return true;
        }
        // enemy: a little sugar-rush first, then the "cure" timer starts
        Status.heal(eater, 0.5f);
        // Seasoning is cashed in and cleared here, even for an ult meal.
        int st = s.season.getOrDefault(eater, 0);
        s.season.remove(eater); com.beltania.net.Tags.clear(eater, "pj_season");
        // Example: 2 stacks plus Diagnosed gives 1.5 × 1.5 = 2.25, which is capped to 1.75; a
        // single stack alone gives 1.25.
        float mult = Math.min(1.75f, (1f + 0.25f * st) * (diag ? 1.5f : 1f));
        // The ult queues its own four purges, so only a plate or lob schedules one here, at the
        // course's PURGE_DELAY, and pays 18 Service.
        if (!ult) { s.purges.add(new Purge(eater, course, now + PURGE_DELAY[course], mult, false, src)); rt.addResource(18); }
        level.method_14199(HERB, eater.method_23317(), eater.method_23318() + 1, eater.method_23321(), 6, 0.3, 0.4, 0.3, 0);
        if (eater instanceof class_1657 pl) pl.method_7353(class_2561.method_43470("\"Buon appetito!\" ...something is moving inside you"), true);
        return true;
    }

    /**
     * Applies the effect of one course to a friend. m scales only the Puttanesca and Lamb heals;
     * Water and Caprese ignore it.
     */
    static void cure(StandRuntime rt, class_1309 e, int course, float m) {
        State s = (State) rt.st();
        StandRuntime ert = StandManager.get(e);
        switch (course) {
            case 0 -> {                                              // MINERAL WATER: stamina + cleanse blindness, darkness, nausea
                // Only targets that have a stand runtime get the +30 stamina, clamped to their
                // maximum; the three effect removals apply to anyone.
                if (ert != null) ert.stamina = Math.min(ert.maxStamina(), ert.stamina + 30);
                e.method_6016(class_1294.field_5919); e.method_6016(class_1294.field_38092); e.method_6016(class_1294.field_5916);
            }
            // Setting rootUntil to now ends any root at once, and the speed buff then runs for 80
            // ticks.
            case 1 -> { Status.of(e).rootUntil = rt.now(); freshen(rt, e, 80); } // CAPRESE: root cleared + a brief speed buff
            case 2 -> Status.heal(e, 3f * m);                       // PUTTANESCA: instant heal
            // Six pulses of 0.85 × m, the first 10 ticks from now. At m = 1 that totals 5.1 HP
            // over 60 ticks; for a Diagnosed ally it is 7.65.
            default -> s.heals.add(new Heal(e, 0.85f * m, 6, rt.now() + 10));   // LAMB: slow heal that lingers
        }
    }

    static void freshen(StandRuntime rt, class_1309 e, int ticks) {
        // A target whose attribute instance is null gets neither the buff nor a timer.
        net.minecraft.class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // Removing the old modifier first keeps a single Fresh modifier in place, so a second
        // Caprese only pushes the expiry in fresh later.
        a.method_6200(FRESH_ID);
        a.method_26835(new class_1322(FRESH_ID, 0.15, class_1322.class_1323.field_6331));
        ((State) rt.st()).fresh.put(e, rt.now() + ticks);
    }

    /**
     * tick() calls this when a fresh timer lapses, and onRemove calls it too. It only strips the
     * modifier; each caller removes the map entry itself.
     */
    static void unfreshen(class_1309 e) {
        net.minecraft.class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(FRESH_ID);
    }

    /** Run one purge pulse (every course goes through here, ult or not). */
    static void purge(StandRuntime rt, Purge p) {
        class_1309 e = p.e();
        // Skips a target that fails method_5805 or is on another level. The purge was already
        // dequeued, so it is lost.
        if (!e.method_5805() || e.method_37908() != rt.level()) return;
        State s = (State) rt.st();
        int now = rt.now();
        // Ult purges OR bit 64 into every purge hit, and onIncoming's Wash Your Hands check
        // ignores hits that carry 64.
        int ultFlag = p.ult() ? 64 : 0;
        net.minecraft.class_3218 level = rt.level();
        // ey is 85% of the target's height above its feet and places particles at face level.
        double ey = e.method_23318() + e.method_17682() * 0.85;
        switch (p.course()) {
            case 0 -> {   // TEARS: weeping fit, brief blindness
                // Each case builds a Hit from the user, scaled by mult, adds the src tag when
                // present, and sets origin to the target's own position.
                Hit h = Hit.of(rt.p, e, PURGE_DMG[0] * p.mult()).stun(4).flags(0x90 | ultFlag); if (p.src() != null) h.slot(p.src()); h.origin = e.method_19538(); Combat.hit(h);
                e.method_6092(new net.minecraft.class_1293(class_1294.field_5919, 30, 0, false, false));
                level.method_14199(class_2398.field_18306, e.method_23317(), ey, e.method_23321(), 30, 0.25, 0.1, 0.25, 0);
                level.method_14199(class_2398.field_11202, e.method_23317(), ey, e.method_23321(), 20, 0.3, 0.1, 0.3, 0.1);
                rt.soundAt(e.method_19538(), class_3417.field_14810, 0.8f, 1.6f);
            }
            case 1 -> {   // SHEDDING: stamina drain
                Hit h = Hit.of(rt.p, e, PURGE_DMG[1] * p.mult()).stun(6).flags(0x90 | ultFlag); if (p.src() != null) h.slot(p.src()); h.origin = e.method_19538(); Combat.hit(h);
                // The drain is scaled by mult as well: 25 at a mult of 1, and up to 43.75 at the
                // 1.75 cap.
                StandRuntime ert = StandManager.get(e); if (ert != null) ert.drainStamina(25 * p.mult());
                level.method_14199(class_2398.field_23956, e.method_23317(), e.method_23318() + 1.3, e.method_23321(), 40, 0.4, 0.3, 0.4, 0.02);
                rt.soundAt(e.method_19538(), class_3417.field_15074, 1f, 1.4f);
            }
            case 2 -> {   // TEETH OUT: seals their jab
                Hit h = Hit.of(rt.p, e, PURGE_DMG[2] * p.mult()).stun(8).flags(0x90 | ultFlag); if (p.src() != null) h.slot(p.src()); h.origin = e.method_19538(); Combat.hit(h);
                StandRuntime ert = StandManager.get(e);
                // sealTicks is asked for 40 ticks, and only a positive result is acted on.
                int sealed = Status.of(e).sealTicks(now, 40);
                // The jab cooldown is only ever raised, never shortened. Each raise is recorded as
                // a Rip so that onRemove can undo it.
                if (ert != null && sealed > 0 && ert.cooldownLeft(Slot.JAB) < sealed) { ert.setCooldown(Slot.JAB, sealed); s.rips.add(new Rip(ert, now + sealed)); }
                // This case shows its own seal countdown in place of the generic label at the end,
                // and the tag lasts at least 20 ticks.
                if (sealed > 0) flash(e, "pj_purge", "TEETH OUT: NO JAB " + String.format(java.util.Locale.ROOT, "%.1fs", sealed / 20f), 0xFFFF5A5A, Math.max(20, sealed));
                level.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10166.method_9564()), e.method_23317(), ey - 0.15, e.method_23321(), 14, 0.15, 0.1, 0.15, 0.15);
                rt.soundAt(e.method_19538(), class_3417.field_15069, 1f, 1.5f);
            }
            default -> {   // GUT BURST: the big hit, capped at GUT_MAX
                // This is the only case that clamps to GUT_MAX and pushes, and its base flags
                // differ from the other three cases.
                Hit h = Hit.of(rt.p, e, Math.min(GUT_MAX, PURGE_DMG[3] * p.mult())).stun(10).push(0.3).flags(0x10 | ultFlag); if (p.src() != null) h.slot(p.src()); h.origin = e.method_19538(); Combat.hit(h);
                level.method_14199(SAUCE, e.method_23317(), e.method_23318() + 0.9, e.method_23321(), 40, 0.35, 0.3, 0.35, 0.05);
                rt.soundAt(e.method_19538(), class_3417.field_15095, 1.3f, 0.6f);
                rt.soundAt(e.method_19538(), class_3417.field_19149, 1f, 0.7f);
            }
        }
        // Course 2 is left out because TEETH OUT has already flashed on the same pj_purge key.
        if (p.course() != 2) flash(e, "pj_purge", PURGE[p.course()] + "!", 0xFFFF5A5A, 25);
    }

    // ---- restaurant scene dressing ----

    /** Lay out a course on a plate: plate, food piece, garnish. */
    static void dress(StandRuntime rt, Plate pl) {
        // Builds up to four pieces: a plate slab, the course's food block, and a garnish for
        // Caprese and Lamb. Any piece for which SceneDressing.block returns null is dropped by
        // addPiece.
        net.minecraft.class_3218 level = rt.level();
        class_243 c = pl.pos;
        // plate + course piece + garnish
        addPiece(pl, SceneDressing.block(level, class_2246.field_10107.method_9564(), c.method_1031(-0.35, 0.01, -0.35), 0.7f, 0.05f, 0.7f, 0));
        class_2680 food = switch (pl.course) {
            case 0 -> class_2246.field_10271.method_9564();            // MINERAL WATER
            case 1 -> class_2246.field_10058.method_9564();            // CAPRESE
            case 2 -> class_2246.field_10184.method_9564();            // PUTTANESCA
            default -> class_2246.field_10580.method_9564();           // LAMB
        };
        // Mineral Water stands as a 0.36 cube; every other food is a slab 0.14 tall.
        addPiece(pl, SceneDressing.block(level, food, c.method_1031(-0.18, 0.06, -0.18), 0.36f, pl.course == 0 ? 0.36f : 0.14f, 0.36f, 0));
        if (pl.course == 1) addPiece(pl, SceneDressing.block(level, class_2246.field_10446.method_9564(), c.method_1031(-0.1, 0.2, -0.1), 0.2f, 0.05f, 0.2f, 0));  // garnish
        if (pl.course == 3) addPiece(pl, SceneDressing.block(level, class_2246.field_10028.method_9564(), c.method_1031(0.06, 0.2, -0.12), 0.12f, 0.06f, 0.12f, 0)); // garnish
    }

    static void addPiece(Plate pl, class_8113 d) { if (d != null) pl.pieces.add(d); }

    /**
     * Removes the scene pieces only. Callers remove the plate from the list themselves, except
     * Waiter's Glide, which keeps the plate and dresses it again later.
     */
    static void clearPlate(Plate pl) { SceneDressing.remove(pl.pieces); }

    static class_243 floorAt(StandRuntime rt, class_243 at) {
        // The floor search starts 0.6 above the point, and a NaN result keeps the point unchanged.
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.6, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    static boolean enemyNear(StandRuntime rt, class_243 at, double r) {
        // The search box is a cube of half-width r around the point, not a sphere, and only valid
        // non-friends count.
        return !rt.level().method_8390(class_1309.class, new net.minecraft.class_238(at, at).method_1014(r),
                e -> Hitbox.valid(rt.p, e) && !friend(rt, e)).isEmpty();
    }

    /** Drop a dressed plate; past the cap the oldest plates are cleared first. */
    static void putPlate(StandRuntime rt, class_243 at, int course) {
        // The loop below evicts from the front of the list, where the oldest plate sits, until
        // there is room, so at most MAX_PLATES exist after the add.
        State s = (State) rt.st();
        while (s.plates.size() >= MAX_PLATES) clearPlate(s.plates.remove(0));
        // The plate can be eaten from now + 12 and expires at now + 400.
        Plate pl = new Plate(at, course, rt.now() + PLATE_ARM, rt.now() + PLATE_LIFE);
        dress(rt, pl);
        s.plates.add(pl);
        rt.soundAt(at, class_3417.field_42581, 0.9f, 1.3f);
    }

    // =================================================================================
    //  WIRING
    // =================================================================================

    @Override public int hudFlags(StandRuntime rt) { return ((State) rt.st()).course & 3; }

    /**
     * Seasoning comes only from unblocked hits with flag bit 1 that land while Pearl Flick is the
     * current action.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (rt.action instanceof PearlFlick && hit.has(1) && !hit.blocked) addSeason(rt, hit.target);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Counters only while Wash Your Hands is the action and its window is open, only once per
        // use, only for hits with bit 1 and without bit 64, and only when the attacker is known.
        if (rt.action instanceof WashYourHands && rt.now() < s.washUntil && !hit.has(64) && hit.has(1) && hit.attacker != null && !s.washTriggered) {
            s.washTriggered = true;
            // Marks the action as a success so that WashYourHands.tick skips the 14-tick whiff
            // recovery.
            ActionData.of(rt).flag = true;
            // The incoming hit is halved in place, before it goes on.
            hit.damage *= 0.5f;
            class_1309 attacker = hit.attacker;
            rt.addResource(10);
            // The soap strike runs one tick later and first checks the attacker with method_5805.
            rt.schedule(1, () -> {
                if (!attacker.method_5805()) return;
                // Pushes along the line from the user to the attacker.
                Hit h = Hit.of(rt.p, attacker, 0.5f).stun(10).push(2.0).dir(attacker.method_19538().method_1020(rt.p.method_19538())).flags(129);
                Combat.hit(h);
                attacker.method_6092(new net.minecraft.class_1293(class_1294.field_5919, 20, 0, false, false));
                rt.level().method_14199(SOAP, attacker.method_23317(), attacker.method_23320(), attacker.method_23321(), 20, 0.25, 0.2, 0.25, 0.05);
                rt.level().method_14199(class_2398.field_11241, attacker.method_23317(), attacker.method_23320(), attacker.method_23321(), 12, 0.3, 0.2, 0.3, 0.05);
                flash(attacker, "pj_serve", "SOAP! WASH YOUR HANDS", 0xFFF0F0F0, 30);
            });
            rt.sound(class_3417.field_14640, 1f, 1.6f);
            if (attacker instanceof class_1657 pl) pl.method_7353(class_2561.method_43470("\"Wash your hands before you enter my kitchen!\""), true);
        }
        // Returns false on every path; the counter works only by editing the hit and scheduling
        // the strike.
        return false;
    }

    /**
     * Runs in a fixed order: plates, lobs, the purge queue, heal drips and speed-buff expiry.
     * Every tenth tick it then refreshes the Full, Seasoning and Diagnosed labels, and it finishes
     * with seal and table cleanup. Plates, lobs and purges are walked over copies so that entries
     * can be removed during the pass.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();

        // plates: expiry, arming particles, step-on eating
        for (Plate pl : new ArrayList<>(s.plates)) {
            // Skips plates already taken out of the live list earlier in this pass.
            if (!s.plates.contains(pl)) continue;   // cleared mid-loop
            // Expiry is checked before arming, so an unarmed plate still expires on time. A
            // carried plate, with armedAt at Integer.MAX_VALUE, stays in the branch below and
            // cannot be eaten.
            if (now >= pl.until) { clearPlate(pl); s.plates.remove(pl); continue; }
            if (now < pl.armedAt) { if (now % 3 == 0) level.method_14199(PEARL, pl.pos.field_1352, pl.pos.field_1351 + 0.15, pl.pos.field_1350, 2, 0.2, 0.05, 0.2, 0); continue; }
            if (now % 10 == 0) level.method_14199(class_2398.field_11204, pl.pos.field_1352, pl.pos.field_1351 + 0.35, pl.pos.field_1350, 1, 0.05, 0.05, 0.05, 0.01);
            // The box spans PLATE_REACH each way horizontally and runs from 0.2 below to 1.0 above
            // the plate.
            net.minecraft.class_238 box = new net.minecraft.class_238(pl.pos.field_1352 - PLATE_REACH, pl.pos.field_1351 - 0.2, pl.pos.field_1350 - PLATE_REACH,
                    pl.pos.field_1352 + PLATE_REACH, pl.pos.field_1351 + 1.0, pl.pos.field_1350 + PLATE_REACH);
            class_1309 eater = null;
            // Candidates must pass method_5805 and exclude class_1657 targets for which
            // method_7325 returns true. The first candidate that is not Full eats, so a Full guest
            // standing on a plate does not block anyone else.
            for (class_1309 e : level.method_8390(class_1309.class, box, e1 -> e1.method_5805() && !(e1 instanceof class_1657 p1 && p1.method_7325())))
                if (e == rt.p && !rt.p.method_5715()) continue;   // you eat your own cooking by crouching on it
                else if (!full(rt, e)) { eater = e; break; }
            // An eaten plate disappears every time. eat cannot refuse here, because Full eaters
            // were filtered out on the same tick.
            if (eater != null) { eat(rt, eater, pl.course, false, Slot.SIGNATURE); clearPlate(pl); s.plates.remove(pl); }
        }

        // lobbed dishes: guard spill / block or timeout / eat
        for (Lob lb : new ArrayList<>(s.lobs)) {
            if (!s.lobs.contains(lb)) continue;   // cleared mid-loop
            class_243 prev = lb.pos;
            // The downward drift after n ticks adds up to 0.04 × n(n+1)/2 blocks, which is 0.6
            // after 5 ticks, on top of the launch direction.
            lb.vel = lb.vel.method_1031(0, -0.04, 0);
            class_243 next = prev.method_1019(lb.vel);
            level.method_14199(SAUCE, next.field_1352, next.field_1351, next.field_1350, 1, 0.03, 0.03, 0.03, 0);
            level.method_14199(PEARL, next.field_1352, next.field_1351, next.field_1350, 1, 0.05, 0.05, 0.05, 0);
            // Sweeps from the previous position along this tick's velocity, 0.3 longer and with
            // radius 0.4, so a fast lob does not skip past a target between ticks.
            class_1309 hitE = Hitbox.first(level, rt.p, prev, lb.vel, lb.vel.method_1033() + 0.3, 0.4);
            boolean done = false;
            if (hitE != null) {
                done = true;
                // Only a non-friend whose guard faces the lob's previous position spills it;
                // allies always eat. A Full eater gets the FULL flash, and the lob is used up
                // anyway.
                boolean guarded = !friend(rt, hitE) && guardingAgainst(hitE, prev);
                if (guarded) {      // the guard catches it - but the dish goes everywhere
                    level.method_14199(SAUCE, hitE.method_23317(), hitE.method_23318() + 1.2, hitE.method_23321(), 16, 0.3, 0.2, 0.3, 0.05);
                    rt.soundAt(hitE.method_19538(), class_3417.field_42577, 1f, 1.2f);
                    flash(hitE, "pj_serve", "SPILLED", 0xFFF0F0F0, 20);
                } else eat(rt, hitE, lb.course, false, Slot.SPECIAL_1);
            } else if (Hitbox.blockHit(level, prev, lb.vel, lb.vel.method_1033(), rt.p) != null || --lb.life <= 0) {
                done = true;
                level.method_14199(SAUCE, prev.field_1352, prev.field_1351, prev.field_1350, 10, 0.2, 0.1, 0.2, 0.02);
                rt.soundAt(prev, class_3417.field_42577, 0.7f, 1.3f);
            }
            if (done) s.lobs.remove(lb);
            else lb.pos = next;
        }

        // purge queue
        for (Purge p : new ArrayList<>(s.purges)) {
            if (!s.purges.contains(p)) continue;   // cleared mid-loop
            // A purge whose target fails method_5805 is dropped without firing.
            if (!p.e().method_5805()) { s.purges.remove(p); continue; }
            // The entry is removed before firing, so purge() cannot run twice for it.
            if (now >= p.at()) { s.purges.remove(p); purge(rt, p); continue; }
            // Shows the countdown every 5 ticks of remaining time. Lamb queued 24 ticks ahead
            // shows 1.0s at 20 ticks left and 0.5s at 10 left, and the 8-tick tag fills the gaps.
            if ((p.at() - now) % 5 == 0) {
                flash(p.e(), "pj_purge", PURGE[p.course()] + " IN " + String.format(java.util.Locale.ROOT, "%.1fs", (p.at() - now) / 20f), 0xFFFF5A5A, 8);
                if (p.course() == 3) level.method_14199(SAUCE, p.e().method_23317(), p.e().method_23318() + 0.9, p.e().method_23321(), 2, 0.2, 0.1, 0.2, 0);
            }
        }

        // healing drips
        java.util.Iterator<Heal> hi = s.heals.iterator();
        while (hi.hasNext()) {
            Heal h = hi.next();
            // A drip ends when its target fails method_5805 or its pulses are used up; it is
            // removed on the tick after its last pulse.
            if (!h.e.method_5805() || h.pulses <= 0) { hi.remove(); continue; }
            // Pulses come every 10 ticks, counted from the tick the previous pulse actually ran.
            if (now >= h.next) { Status.heal(h.e, h.perPulse); h.pulses--; h.next = now + 10;
                level.method_14199(class_2398.field_11201, h.e.method_23317(), h.e.method_23318() + h.e.method_17682() + 0.3, h.e.method_23321(), 1, 0.2, 0.1, 0.2, 0); }
        }

        // speed-buff expiry
        java.util.Iterator<Map.Entry<class_1309, Integer>> fi = s.fresh.entrySet().iterator();
        // Removes the speed modifier once the timer is reached or the target fails method_5805.
        while (fi.hasNext()) { var en = fi.next(); if (now >= en.getValue() || !en.getKey().method_5805()) { unfreshen(en.getKey()); fi.remove(); } }

        // ---- labels + bookkeeping ----
        if (now % 10 == 0) {
            // Every 10 ticks the Full label is refreshed or cleared, with seconds rounded up: 61
            // to 80 ticks left show 4s and 60 shows 3s. An entry at zero or below is dropped.
            java.util.Iterator<Map.Entry<class_1309, Integer>> it = s.fullUntil.entrySet().iterator();
            while (it.hasNext()) { var en = it.next(); int left = en.getValue() - now; if (left <= 0 || !en.getKey().method_5805()) { com.beltania.net.Tags.clear(en.getKey(), "pj_full"); it.remove(); }
                else com.beltania.net.Tags.show(en.getKey(), "pj_full", "FULL " + ((left + 19) / 20) + "s", 0xFFF0F0F0, 15); }
            java.util.Iterator<Map.Entry<class_1309, Integer>> si = s.seasonAt.entrySet().iterator();
            while (si.hasNext()) { var en = si.next(); class_1309 e = en.getKey();
                // Seasoning lapses more than 200 ticks after its latest stack, and season,
                // seasonAt and the label are cleared together.
                if (now - en.getValue() > 200 || !e.method_5805()) { s.season.remove(e); com.beltania.net.Tags.clear(e, "pj_season"); si.remove(); }
                else seasonLabel(rt, e); }
            // Diagnosed entries and labels are kept the same way and expire at their stored tick.
            java.util.Iterator<Map.Entry<class_1309, Integer>> di = s.diagnosed.entrySet().iterator();
            while (di.hasNext()) { var en = di.next(); if (now >= en.getValue() || !en.getKey().method_5805()) { com.beltania.net.Tags.clear(en.getKey(), "pj_diag"); di.remove(); }
                else com.beltania.net.Tags.show(en.getKey(), "pj_diag", "DIAGNOSED: NEXT DISH x1.5", 0xFFC79CFF, 15); }
        }
        // drop jab seals once they expire
        s.rips.removeIf(r -> now >= r.until());
        // the Full Course table fades on its own
        if (!s.table.isEmpty() && now >= s.tableUntil) SceneDressing.remove(s.table);
    }

    /**
     * A spill needs the target to be guarding, either through its stand runtime or through
     * method_6039, and the lob's origin must be in front of it according to Combat.isFront.
     */
    static boolean guardingAgainst(class_1309 e, class_243 from) {
        StandRuntime ert = StandManager.get(e);
        boolean guard = (ert != null && ert.guarding) || e.method_6039();
        return guard && Combat.isFront(e, from);
    }

    /**
     * Undoes everything State left in the world or on other targets: plate and table pieces, speed
     * modifiers, jab seals and labels. Queued purges, lobs and drips are only dropped, so none of
     * them fire afterward.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        for (Plate pl : s.plates) clearPlate(pl); s.plates.clear();
        s.lobs.clear(); s.purges.clear(); s.heals.clear();
        SceneDressing.remove(s.table);
        // Strips the speed modifier from every target still listed in fresh, then empties the map.
        for (class_1309 e : new ArrayList<>(s.fresh.keySet())) unfreshen(e); s.fresh.clear();
        int now = rt.now();
        // A seal is ended early only while it is still running and the victim's jab cooldown end
        // still equals the recorded until; a different, later cooldown is left in place.
        for (Rip r : s.rips)
            if (now < r.until() && r.victim().cooldownUntil[Slot.JAB.ordinal()] == r.until())
                r.victim().cooldownUntil[Slot.JAB.ordinal()] = now;
        s.rips.clear();
        // Labels are cleared before the maps are emptied, because the map keys are the only record
        // of who carries them.
        for (class_1309 e : new ArrayList<>(s.fullUntil.keySet())) com.beltania.net.Tags.clear(e, "pj_full");
        for (class_1309 e : new ArrayList<>(s.season.keySet())) com.beltania.net.Tags.clear(e, "pj_season");
        for (class_1309 e : new ArrayList<>(s.diagnosed.keySet())) com.beltania.net.Tags.clear(e, "pj_diag");
        s.fullUntil.clear(); s.season.clear(); s.seasonAt.clear(); s.diagnosed.clear();
    }

    // =================================================================================
    //  THE MOVES
    // =================================================================================

    /** LMB - PEARL FLICK: two flicks; each one that lands Seasons the target (3 stacks max, used by their next dish). */
    static final class PearlFlick extends ChainJab {
        /**
         * Two strikes in sequence, where the second hits harder and pushes farther. Seasoning is
         * not applied here but in onDealtHit, which checks that this move is the current action.
         */
        PearlFlick() {
            super("Pearl Flick", 3, 5,
                    Strike.of(1.3f).reach(4.2).radius(0.45).stun(5).push(0.3).sound(class_3417.field_15040, 1.6f),
                    Strike.of(1.6f).reach(4.2).radius(0.45).stun(8).push(0.6).sound(class_3417.field_15040, 1.2f));
            info("2 flicks of Pearl Jam, 4.2 blocks: 1.3 / 1.6 dmg. Each one that lands Seasons the target (max 3): +25% purge per stack on their next dish");
            anims(new int[]{11, 11}, 8);
        }

        /**
         * Calls the chain-jab start for the strike itself, then adds a five-particle trail spaced
         * 0.8 blocks apart, starting 1.2 blocks ahead of the eyes and 0.3 below them.
         */
        @Override public boolean start(StandRuntime rt) {
            super.start(rt);
            // a little trail of bubbles leaving the hand
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(1.2)).method_1031(0, -0.3, 0);
            for (int i = 0; i < 5; i++) {
                class_243 p = from.method_1019(rt.look().method_1021(i * 0.8));
                rt.level().method_14199(PEARL, p.field_1352, p.field_1351, p.field_1350, 1, 0.03, 0.03, 0.03, 0);
            }
            return true;
        }
    }

    /** RMB - KITCHEN KNIFE: windup, thrown knife. Pushes hard (shove them onto a plate). */
    static final class KitchenKnife extends Move {
        KitchenKnife() {
            super("Kitchen Knife", 80);
            stamina = 8f;
            info = "6-tick windup: a thrown kitchen knife, 3.5 dmg, 12 stun, pushes 1.2 blocks (shove them onto a plate)";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            // The 6-tick windup matches the release at t == 6 in tick().
            rt.windup(6);
            rt.sound(class_3417.field_14770, 1f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(8);
                // The projectile gets 3.5 damage and 12 stun here, and push 1.2 and a 30-tick life
                // are set before it is fired.
                StandProjectileEntity k = Shots.projectile(rt, "knife", 3.5f, 12);
                k.push = 1.2; k.life = 30;
                // Fired along the look direction at speed 1.4, from 0.8 blocks ahead of the eyes
                // and 0.2 below them.
                Shots.fire(rt, k, rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0), rt.look(), 1.4);
                rt.sound(class_3417.field_15001.comp_349(), 0.8f, 1.6f);
            }
            // The move runs through tick 11 and ends when t reaches 12.
            return t < 12;
        }
    }

    /** SIGNATURE - SERVE: set the next course's plate where you look. */
    static final class ServeCourse extends Move {
        ServeCourse() {
            super("Serve", 80);
            stamina = 5f;
            info = "Set the next course on a plate where you look (5 blocks; up to 3, 20 s; ready after 0.6 s). The first to step on it eats it: friends are cured, enemies purged. Courses rotate: Water, Caprese, Puttanesca, Lamb. You eat your own by crouching on it";
        }

        @Override public boolean start(StandRuntime rt) {
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 5, rt.p);
            // When the ray's type is field_1333, the plate goes 2 blocks ahead along the flat
            // look; otherwise it goes where the ray hit, within 5 blocks.
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0))
                    : r.method_17784();
            // The spot is snapped to the floor before the enemy check, so the check runs at the
            // final height.
            at = floorAt(rt, at);
            // If a non-friend is within 2 blocks of the spot, the plate falls back to the user's
            // feet. If that spot is crowded too, the move is denied with 6 ticks of recovery, and
            // no course is used up.
            if (enemyNear(rt, at, 2.0)) {
                at = rt.p.method_19538();           // can't plate right in someone's face
                if (enemyNear(rt, at, 2.0)) { rt.deny("No room to set a plate"); rt.recover(6); return false; }
            }
            // The course is consumed only once placement is certain.
            int c = nextCourse(rt);
            putPlate(rt, at, c);
            rt.anim(7);
            rt.level().method_14199(PEARL, at.field_1352, at.field_1351 + 0.2, at.field_1350, 10, 0.3, 0.1, 0.3, 0);
            return true;
        }

        /**
         * Returns true through tick 5; the plate itself was already placed in start.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
        /**
         * hudFlags & 3 is the course index, so the label shows the course that the next Serve will
         * place.
         */
        @Override public String label(int hudFlags) { return "Serve: " + SHORT[hudFlags & 3]; }
    }

    /** SPECIAL 1 - BUON APPETITO: lob the next course; it feeds whoever it hits. */
    static final class BuonAppetito extends Move {
        /**
         * Launch speed in blocks per tick; tick() applies gravity on top.
         */
        static final double LOB_SPEED = 1.1;
        BuonAppetito() {
            super("Buon Appetito!", 90);
            stamina = 6f; resourceCost = 20f;
            info = "20 Service, 8-tick windup: lob the next course in a flat arc (1.1 blocks/tick; aimed straight at someone it reaches about 11 blocks). It feeds whoever it hits: friends are cured, enemies purged. A guard facing it spills the dish";
        }

        /**
         * This only checks the balance. The 20 Service is spent at release on tick 8, so a lob
         * that ends before then costs nothing.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource >= 20f) return true;
            rt.deny("Needs 20 Service");
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3); rt.windup(8);
            rt.sound(class_3417.field_34376, 1f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Ends the move early once the action's flag is set.
            if (d.flag) return false;
            if (t == 8) {
                rt.spendResource(20f);
                State s = (State) rt.st();
                int c = nextCourse(rt);
                // Tilts the aim up by 0.12 before normalizing, so aiming level gives a shallow
                // arc.
                class_243 dir = rt.look().method_1031(0, 0.12, 0).method_1029();   // a flat lob, not a moonshot
                // The lob starts 1 block ahead of the eyes and 0.2 below them.
                s.lobs.add(new Lob(rt.p.method_33571().method_1019(rt.look().method_1021(1.0)).method_1031(0, -0.2, 0), dir.method_1021(LOB_SPEED), c));
                rt.anim(8);
                rt.sound(class_3417.field_15067, 1f, 1.2f);
            }
            return t < 12;
        }

        @Override public String label(int hudFlags) { return "Lob: " + SHORT[hudFlags & 3]; }
    }

    /** SPECIAL 2 - PALM READING: Diagnosed buff; +resource. */
    static final class PalmReading extends Move {
        PalmReading() {
            super("Palm Reading", 300);
            stamina = 6f;
            info = "8-tick windup on whoever you point at (10 blocks; yourself if nobody): Diagnosed for 10 s, their next dish counts x1.5. On an enemy you also see their cooldowns and outline for 5 s. +8 Service";
        }

        @Override public boolean start(StandRuntime rt) {
            // The target is chosen at start, before the windup: the best-scoring target within 10
            // blocks and a 22° cone, or null.
            ActionData d = ActionData.reset(rt);
            d.target = aim(rt, 10, 22);
            rt.anim(9);
            rt.windup(8);
            rt.sound(class_3417.field_17481, 1f, 1f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 8) {
                State s = (State) rt.st();
                // Falls back to the user when nobody was aimed at or the target failed method_5805
                // during the windup.
                class_1309 t0 = d.target != null && d.target.method_5805() ? d.target : rt.p;
                // Diagnosed lasts 200 ticks; a repeated reading replaces the expiry instead of
                // stacking.
                s.diagnosed.put(t0, rt.now() + 200);
                com.beltania.net.Tags.show(t0, "pj_diag", "DIAGNOSED: NEXT DISH x1.5", 0xFFC79CFF, 15);
                rt.addResource(8);
                rt.level().method_14199(class_2398.field_11215, t0.method_23317(), t0.method_23318() + 1, t0.method_23321(), 20, 0.4, 0.5, 0.4, 0.5);
                // Only enemies are revealed: an outline for 100 ticks plus a snapshot of their
                // cooldowns.
                if (t0 != rt.p && !friend(rt, t0)) {
                    Net.reveal(rt.p, java.util.List.of(t0), 100);
                    StandRuntime ort = com.beltania.stand.StandManager.get(t0);
                    if (ort != null) {
                        // Cooldowns are sent in Slot.VALUES order, one entry per slot, along with
                        // the target's id and kit id.
                        int n = Slot.VALUES.length;
                        int[] left = new int[n];
                        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
                        ServerPlayNetworking.send(rt.p, new Payloads.Intel(t0.method_5628(), ort.kit.id, left, 100));
                    }
                    if (t0 instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(rt.p.method_5477().getString() + " studies your palm... \"You have a weak stomach.\""), true);
                }
            }
            return t < 12;
        }
    }

    /** DEFENSIVE - WASH YOUR HANDS: halves the next melee hit and soaps the attacker. */
    static final class WashYourHands extends Move {
        WashYourHands() {
            super("Wash Your Hands!", 110);
            info = "10-tick window: the next melee hit deals half, and the attacker gets soap in the face (0.5 dmg, 10 stun, pushed 2 blocks, blinded 1 s). +10 Service. Whiff = 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            // Opens a 10-tick window and resets the one-counter flag; onIncoming reads both.
            s.washUntil = rt.now() + 10; s.washTriggered = false;
            rt.anim(6);
            rt.sound(class_3417.field_15126, 0.8f, 1.4f);
            class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
            rt.level().method_14199(class_2398.field_11241, f.field_1352, f.field_1351 + 1, f.field_1350, 6, 0.3, 0.3, 0.3, 0.02);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // On tick 11, if no counter has set the action flag, 14 ticks of recovery are applied.
            // The move then ends because t is past 10.
            if (t == 11 && !ActionData.of(rt).flag) rt.recover(14);   // whiff
            return t <= 10;
        }

        /**
         * Closing the window on every end, including interruption, keeps onIncoming from
         * countering after the move is over.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).washUntil = 0; }
    }

    /** MOBILITY - WAITER'S GLIDE: carry a plate along when you slide. */
    static final class WaitersGlide extends Move {
        WaitersGlide() {
            super("Waiter's Glide", 70);
            stamina = 10f;
            info = "Glide 5 blocks the way you're moving (forward if still). Your nearest plate within 4 blocks rides along and is set down where you stop (ready again after 0.6 s)";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 v = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Uses the horizontal movement input when its squared length is above 0.001, and the
            // flat look otherwise.
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // Launches at 1.1 horizontally and 0.15 upward.
            rt.velocity(new class_243(dir.field_1352 * 1.1, 0.15, dir.field_1350 * 1.1));
            rt.anim(20);
            rt.sound(class_3417.field_14581.comp_349(), 1f, 1.5f);
            // the nearest plate rides along
            final Plate carried;
            // best starts at 16, a squared distance, so only plates within 4 blocks qualify and
            // the nearest one is carried.
            Plate c = null; double best = 16;
            for (Plate pl : s.plates) { double d = pl.pos.method_1025(rt.p.method_19538()); if (d < best) { best = d; c = pl; } }
            carried = c;
            if (carried != null) {
                // The plate stays in the list but loses its pieces, and setting armedAt to
                // Integer.MAX_VALUE keeps tick() from letting anyone eat it.
                clearPlate(carried); carried.armedAt = Integer.MAX_VALUE;   // inert in flight
                // Seven ticks later the plate is set down on the floor under the user. If it
                // expired or was evicted in the meantime, nothing happens, and its original expiry
                // is unchanged.
                rt.schedule(7, () -> {
                    State st = (State) rt.st();
                    if (!st.plates.contains(carried)) return;
                    class_243 at = floorAt(rt, rt.p.method_19538());
                    // If a non-friend is within 2 blocks, the plate goes back to where it was
                    // picked up.
                    if (enemyNear(rt, at, 2.0)) at = carried.pos;           // don't set the plate in their lap
                    // The plate is re-armed with the usual 12-tick delay.
                    carried.pos = at; carried.armedAt = rt.now() + PLATE_ARM;
                    dress(rt, carried);
                    rt.soundAt(at, class_3417.field_42581, 0.8f, 1.5f);
                });
            }
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(PEARL, f.field_1352, f.field_1351 + 0.1, f.field_1350, 8, 0.3, 0.05, 0.3, 0);
            // Returns false right after the launch; the landing is handled by the scheduled task,
            // not by tick().
            return false;
        }
    }

    /** ULTIMATE - THE FULL COURSE: build the restaurant; feed friends fully, enemies step by step. */
    static final class FullCourse extends Move {
        FullCourse() {
            super("Full Course", 800);
            resourceCost = 70f;
            info = "70 Service: 12-tick telegraph as the restaurant appears (8 blocks). Friends inside are fed the whole meal (stamina, cleanse, +4 HP over 2 s). Enemies inside who aren't Full get every purge in order plus dessert: 1 + 1 + 1.5 + 4 + 1 dmg (Seasoning/Diagnosis up to x1.5), teeth seal their jab. Step out before the bell";
        }

        /**
         * Only checks the balance; start then spends the 70 at once, so the cost is paid even if
         * the telegraph is cut short.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource >= 70f) return true;
            rt.deny("Needs 70 Service");
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Paid before anything is built, at the start of the telegraph.
            rt.spendResource(70f);
            State s = (State) rt.st();
            d.point = rt.p.method_19538();
            // Removing the previous table first means only one set of tables ever exists.
            SceneDressing.remove(s.table);   // never stack two
            // build the restaurant: six decorative tables on a 5-block ring
            net.minecraft.class_3218 level = rt.level();
            // Places six tables 60° apart, offset by 30°, at 5 blocks out. A spot with no floor is
            // skipped, so fewer than six can appear.
            for (int i = 0; i < 6; i++) {                       // a ring of tables
                double a = i * Math.PI / 3.0 + Math.PI / 6.0;
                double x = d.point.field_1352 + Math.cos(a) * 5.0, z = d.point.field_1350 + Math.sin(a) * 5.0;
                // The floor search starts 1 block above the center's height.
                double y = SceneDressing.floorY(level, x, d.point.field_1351 + 1, z);
                if (Double.isNaN(y)) continue;
                class_243 c = new class_243(x, y, z);
                addT(s, SceneDressing.block(level, class_2246.field_10132.method_9564(), c.method_1031(-0.12, 0, -0.12), 0.24f, 0.75f, 0.24f, 0));   // leg
                addT(s, SceneDressing.block(level, class_2246.field_10446.method_9564(), c.method_1031(-0.55, 0.75, -0.55), 1.1f, 0.06f, 1.1f, 0));  // tabletop
                addT(s, SceneDressing.block(level, class_2246.field_10314.method_9564(), c.method_1031(-0.56, 0.76, -0.12), 1.12f, 0.05f, 0.24f, 0)); // cloth strip
                addT(s, SceneDressing.block(level, class_2246.field_10314.method_9564(), c.method_1031(-0.12, 0.76, -0.56), 0.24f, 0.05f, 1.12f, 0)); // cloth strip
                addT(s, SceneDressing.block(level, class_2246.field_9975.method_9564(), c.method_1031(Math.cos(a) * 0.9 - 0.2, 0.4, Math.sin(a) * 0.9 - 0.2), 0.4f, 0.06f, 0.4f, 0)); // seat
            }
            // tick() removes the pieces once this passes, whatever state the move is in.
            s.tableUntil = rt.now() + 80;   // the restaurant vanishes in 4 s on its own
            // Warns only non-friend class_3222 targets within 8 blocks at start; anyone who
            // arrives later sees only the countdown tags.
            for (class_1309 e : Hitbox.sphere(level, rt.p, d.point, 8))
                if (!friend(rt, e) && e instanceof class_3222 sp)
                    sp.method_7353(class_2561.method_43470("\"Please, be seated.\" (leave the restaurant!)"), true);
            rt.anim(7);
            rt.windup(12);
            rt.sound(class_3417.field_14793.comp_349(), 1.5f, 1.2f);
            return true;
        }
        /**
         * Keeps only the pieces that are not null.
         */
        static void addT(State s, class_8113 d) { if (d != null) s.table.add(d); }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Ends the move at once if the action flag is set.
            if (d.flag) return false;
            net.minecraft.class_3218 level = rt.level();
            if (t < 12) {
                // Every second tick during the 12-tick telegraph, draws 24 alternating particles
                // on the 8-block ring, turned by 0.05 radians per tick.
                if (t % 2 == 0) for (int i = 0; i < 24; i++) {
                    double a = i * Math.PI / 12.0 + t * 0.05;
                    level.method_14199(i % 2 == 0 ? SAUCE : PEARL,
                            d.point.field_1352 + Math.cos(a) * 8, d.point.field_1351 + 0.15, d.point.field_1350 + Math.sin(a) * 8, 1, 0, 0, 0, 0);
                }
                com.beltania.net.Tags.show(rt.p, "pj_table", "TRATTORIA " + rt.p.method_5477().getString().toUpperCase(java.util.Locale.ROOT), 0xFFFFC94A, 15);
                // Every 4 ticks, non-friends in range see the time until the bell: at t = 4 that
                // is (12 − 4) / 20 = 0.4s.
                if (t % 4 == 0) for (class_1309 e : Hitbox.sphere(level, rt.p, d.point, 8))
                    if (!friend(rt, e)) com.beltania.net.Tags.show(e, "pj_purge", "BE SEATED " + String.format(java.util.Locale.ROOT, "%.1fs", (12 - t) / 20f), 0xFFFF5A5A, 8);
                return true;
            }
            // The bell on tick 12 resolves everyone within 8 blocks of the center fixed at start.
            if (t == 12) {
                rt.sound(class_3417.field_14793.comp_349(), 2f, 1.6f);
                State s = (State) rt.st(); int now = rt.now();
                java.util.List<class_1309> guests = new ArrayList<>(Hitbox.sphere(level, rt.p, d.point, 8));
                // The user is added only when within 8 blocks of the center, so one who walked
                // away misses their own meal.
                if (rt.p.method_19538().method_1022(d.point) <= 8) guests.add(rt.p);
                for (class_1309 e : guests) {
                    if (friend(rt, e)) {
                        // Courses 0 to 2 with m = 0, so stamina, cleanse, root clear and speed
                        // apply but Puttanesca's instant heal is zero; the healing comes from the
                        // drip added next.
                        for (int c = 0; c < 3; c++) cure(rt, e, c, 0);
                        // Four 1 HP pulses, 10 ticks apart.
                        s.heals.add(new Heal(e, 1f, 4, now + 10));      // +4 HP over 2 s
                        // Friends are marked Full for 70 ticks, the same length as FULL_TICKS.
                        s.fullUntil.put(e, now + 70);
                        flash(e, "pj_serve", "THE FULL COURSE", 0xFF7CFF7C, 40);
                    } else {
                        // Full enemies are skipped completely: no purges and no dessert.
                        if (full(rt, e)) { flash(e, "pj_serve", "FULL", 0xFFF0F0F0, 20); continue; }
                        Integer dg = s.diagnosed.get(e);
                        // Read before eat() clears Seasoning and Diagnosed, and capped at 1.5.
                        // Example: 2 stacks plus Diagnosed is 1 + 0.5 + 0.5 = 2, clamped to 1.5.
                        float mult = Math.min(1.5f, 1f + 0.25f * s.season.getOrDefault(e, 0) + (dg != null && now < dg ? 0.5f : 0f));
                        eat(rt, e, 0, true);            // marks them Full and clears their Seasoning
                        // Purges fire at +4, +14, +24 and +40 ticks in course order. At mult 1
                        // they deal 1, 1, 1.5 and 4; at 1.5 they deal 1.5, 1.5, 2.25 and 5.5, the
                        // last one capped.
                        s.purges.add(new Purge(e, 0, now + 4, mult, true, null));
                        s.purges.add(new Purge(e, 1, now + 14, mult, true, null));
                        s.purges.add(new Purge(e, 2, now + 24, mult, true, null));
                        s.purges.add(new Purge(e, 3, now + 40, mult, true, null));
                        class_1309 guest = e;
                        // Dessert lands at +56, scaled by the same mult, after a method_5805 check
                        // on the guest; it carries no source slot.
                        rt.schedule(56, () -> {          // "and dessert"
                            if (!guest.method_5805()) return;
                            Hit h = Hit.of(rt.p, guest, 1f * mult).stun(6).flags(208);
                            h.origin = guest.method_19538(); Combat.hit(h);
                            flash(guest, "pj_purge", "DESSERT!", 0xFFFF8AC8, 25);
                            rt.level().method_14199(PEARL, guest.method_23317(), guest.method_23318() + 0.2, guest.method_23321(), 20, 0.4, 0.1, 0.4, 0.02);
                        });
                    }
                }
                com.beltania.net.Tags.clear(rt.p, "pj_table");
                return true;
            }
            // After the bell the move lingers until t reaches 18.
            return t < 18;
        }
    }

    // =================================================================================
    //  NPC kit: seasons with flicks, drops plates in the target's path, reads palms,
    //  lobs food at hurt friends and the heavy courses at un-Full enemies.
    // =================================================================================

    private static boolean npcFull(Ctx c, class_1309 e) { return e != null && full(c.rt, e); }
    /**
     * Seasoning stacks on the current target, or 0 when there is no target.
     */
    private static int npcSeason(Ctx c) { return c.target == null ? 0 : ((State) c.st()).season.getOrDefault(c.target, 0); }
    private static boolean npcDiagnosed(Ctx c) {
        Integer u = c.target == null ? null : ((State) c.st()).diagnosed.get(c.target);
        return u != null && c.now < u;
    }
    /**
     * The course the next Serve or Lob will use, read without advancing the rotation.
     */
    private static int npcCourse(Ctx c) { return ((State) c.st()).course; }

    /**
     * NPC options keyed by slot. The offensive lob needs the target not Full and not guarding,
     * plus one of: a course index of at least 2, at least 2 stacks, a Diagnosis, or 40 meter. Once
     * the Ultimate is ready it also needs 90 meter, which leaves 70 after the 20 cost. The support
     * lob skips an ally that is Full, and npcFull is false for a null ally.
     */
    @Override public Playbook playbook() {
        return new Playbook(
                "Kitchen kiter: season them with flicks from 3-4 blocks, drop plates in their path while backing off, "
                + "read their palm, then lob the heavy courses (Puttanesca/Lamb) into an unguarded, un-Full mouth; "
                + "feed hurt friends; seat everyone for the Full Course when they can't leave in time")
                .range(3.6).keepAway(2.0).mobility(0.75f).recharge(0f)
                // Buon Appetito at a hurt friend - it burns Service, so only for a real heal
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 9).support().weight(5).lead(1.1)
                        .when(c -> !npcFull(c, c.weakestAlly(11, 0.7f))).when(c -> npcCourse(c) >= 2 || c.weakestAlly(11, 0.4f) != null))
                .opt(Opt.tap(Slot.JAB).range(0, 4.2).weight(1.6f))
                .opt(Opt.tap(Slot.JAB).range(0, 4.2).weight(2.0f).only(Slot.JAB, 12))
                // Serve: drop a plate in their path
                .custom(c -> {
                    // Serves only when the slot is ready, fewer than 3 plates exist, and the
                    // target is 3.5 to 12 blocks away; beyond 7 blocks the target must also be
                    // closing in.
                    if (!c.ready(Slot.SIGNATURE) || ((State) c.st()).plates.size() >= MAX_PLATES
                            || c.dist < 3.5 || c.dist > 12) return false;
                    if (!c.closing() && c.dist > 7) return false;   // only when they're closing in or already near
                    class_243 me = c.me.method_19538(), to = c.target.method_19538().method_1020(me).method_18805(1, 0, 1);
                    // Uses the horizontal offset only, so a target straight above or below gives a
                    // near-zero length and no plate.
                    double d = to.method_1033(); if (d < 0.001) return false;
                    // Aims min(4.6, d − 2.6) blocks toward the target along the ground. At d = 6
                    // the plate lands 3.4 out, 2.6 short of the target; from about 7.2 blocks on
                    // it stays at 4.6.
                    c.tapAt(Slot.SIGNATURE, me.method_1019(to.method_1021(Math.min(4.6, d - 2.6) / d)).method_1031(0, 0.05, 0));
                    return true;
                })
                .opt(Opt.tap(Slot.HEAVY).range(2, 14).lead(1.4).weight(2.2f))
                .opt(Opt.tap(Slot.HEAVY).range(0, 5).weight(2.5f).after(Slot.JAB, 16))
                .opt(Opt.tap(Slot.SPECIAL_2).range(2, 10).weight(2.5f).when(c -> !npcDiagnosed(c) && !npcFull(c, c.target)))
                // lob at an unguarded, un-Full target once the dish is worth it
                .opt(Opt.tap(Slot.SPECIAL_1).range(2.5, 9).lead(1.1).weight(3.0f)
                        .when(c -> !npcFull(c, c.target) && !c.targetGuarding())
                        .when(c -> npcCourse(c) >= 2 || npcSeason(c) >= 2 || npcDiagnosed(c) || c.meter() >= 40)
                        .when(c -> !c.ready(Slot.ULTIMATE) || c.meter() >= 90).note("keep 70 for the Full Course once it's up"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.2).weight(1.5f).when(c -> c.hp() < 0.6f && !c.targetBusy()).note("back off to plate range"))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10).noLos().when(c -> !npcFull(c, c.target))
                        .when(c -> c.targetLockedFor(12) || c.targetStunned() || c.targetBusy()
                                || c.dist < 3 || c.enemiesWithin(5) >= 2 || c.weakestAlly(7, 0.5f) != null));
    }

    // ---- inspect support ----

    public static boolean isFull(StandRuntime rt, class_1309 e) { return full(rt, e); }

    /** World position of the oldest plate, or null if none. */
    public static class_243 firstPlate(StandRuntime rt) {
        // plates is filled by appending and evicted from the front, so index 0 is the oldest
        // plate.
        State s = (State) rt.st();
        return s.plates.isEmpty() ? null : s.plates.get(0).pos;
    }

    /** Whether the oldest plate is armed. */
    public static boolean firstPlateArmed(StandRuntime rt) {
        // Armed means rt.now() has reached armedAt, so a plate being carried reports false.
        State s = (State) rt.st();
        return !s.plates.isEmpty() && rt.now() >= s.plates.get(0).armedAt;
    }
}
