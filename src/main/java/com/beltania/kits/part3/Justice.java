/*
 * Runs the Justice stand kit, whose moves lay fog fields, cut "Holes" into enemies, string holed
 * enemies up as puppets and raise a cutting curtain. Each runtime owns one State from newState;
 * the moves write fogs, holes, puppets and the wall into it, and the onDealtHit and onIncoming
 * hooks add Holes from landed snips and from melee swings taken during Fog Body. Every tick,
 * tick() drops expired fogs, slows and credits enemies inside them, feeds the Fog resource, decays
 * Holes outside fog, steers puppets toward the caster's aim and runs the fence. The NPC playbook
 * reads the same State through puppetPlay, holesOn and targetInFog.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * The constructor fills in the display data and binds one move to each slot. All per-fight data
 * lives in the State object, not in fields of the kit.
 */
public class Justice extends StandKit {
    /**
     * Colour shared by the claw's raking streaks and the two puppet strings.
     */
    static final int STRING_COLOR = 0xFFCFD8E2; // pale threads
    static final class_2390 FOG = new class_2390(new Vector3f(0.8f, 0.83f, 0.87f), 1.8f);
    static final class_2390 FOG_EDGE = new class_2390(new Vector3f(0.7f, 0.74f, 0.8f), 1.2f);
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.55f, 0.04f, 0.08f), 0.8f);
    /**
     * Cap enforced in addHole. Fog Graveyard adds 3 at once, so it fills any target to the cap in
     * one hit.
     */
    static final int MAX_HOLES = 3;
    /**
     * FogBank counts only non-big fogs against this cap, so the Graveyard fog can stand alongside
     * two banks.
     */
    static final int MAX_BANKS = 2;
    /**
     * Turn the Blade damage is BLADE_BASE + BLADE_PER_HOLE * holes spent: 1 Hole gives 3.6, 2 give
     * 4.8, and 3 give 2.4 + 3.6 = 6.0, the stated maximum.
     */
    static final float BLADE_BASE = 2.4f, BLADE_PER_HOLE = 1.2f;
    /**
     * Horizontal radius of each field, as read by inFog. BIG_RADIUS also sizes the Graveyard's hit
     * sphere and its telegraph ring.
     */
    static final double BANK_RADIUS = 6.0, BIG_RADIUS = 9.0;
    // Movement slow applied to enemies standing in any of your fog fields
    static final class_2960 FOG_SLOW = BatchCSafe.id("justice_fog_slow");

    /**
     * One fog field. until is the absolute tick at which tick() removes it. big marks the
     * Graveyard field, which escapes the MAX_BANKS cap and credits its slow to the ULTIMATE slot.
     */
    static final class Fog {
        final class_243 center;
        final double radius;
        final int until;
        final boolean big;
        Fog(class_243 center, double radius, int until, boolean big) {
            this.center = center; this.radius = radius; this.until = until; this.big = big;
        }
    }

    /**
     * Per-enemy wound counter. count stays in 1..MAX_HOLES while tracked, and the entry is removed
     * once it reaches zero. nextDecay is the tick at which one Hole closes if the enemy is out of
     * fog.
     */
    static final class Hole {
        int count;
        int nextDecay;
    }

    /**
     * A bound enemy. holes is how many Holes were spent to bind it, which later sets Turn the
     * Blade's damage. lines holds the two string entities that are redrawn each tick.
     */
    static final class Puppet {
        final class_1309 body;
        final List<LineEntity> lines = new ArrayList<>();
        final int holes;
        Puppet(class_1309 body, int holes) { this.body = body; this.holes = holes; }
    }

    /**
     * The Phantom Fence. normal is the caster's flat look when cast, and side is built from it to
     * measure along the curtain's width. armedAt and until are absolute ticks.
     */
    static final class Wall {
        final class_243 center, normal, side;
        final int armedAt, until;
        // Who was already standing in the curtain before it armed - they have to leave before it can cut them
        final Set<Integer> inside = new HashSet<>();
        /**
         * Keyed by the int that method_5628 returns, as inside is. Once an id is added here, that
         * enemy is never cut again by this wall.
         */
        final Set<Integer> cut = new HashSet<>(); // whoever's already been cut once
        Wall(class_243 center, class_243 normal, int armedAt, int until) {
            this.center = center; this.normal = normal;
            this.side = new class_243(-normal.field_1350, 0, normal.field_1352);
            this.armedAt = armedAt; this.until = until;
        }
    }

    /**
     * Per-runtime data. The entity maps and sets use identity, so entries match the exact entity
     * object, not an equal one.
     */
    static final class State {
        final List<Fog> fogs = new ArrayList<>();
        final Map<class_1309, Hole> holes = new IdentityHashMap<>();
        final List<Puppet> puppets = new ArrayList<>();
        Wall wall;
        /**
         * Tick until which onIncoming halves damage. FogBody.end resets it to 0, so an interrupted
         * Fog Body stops protecting at once.
         */
        int bodyUntil;
        final Set<class_1309> slowed = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Tracked so onRemove can strip blindness only from enemies whose fence blindness is still
         * running. tick() drops expired entries.
         */
        final Map<class_1309, Integer> blinded = new IdentityHashMap<>(); // entity -> tick the fence's blindness expires
    }

    /**
     * Fixes the kit's id and name, its look and HUD text, then binds each slot to its move.
     */
    public Justice() {
        super("justice", "Justice");
        rig = RigFamily.OBJECT;
        modelScale = 1.5f;
        palette = new int[]{0xB9C0C8, 0xE4DCC4, 0xC9A23A, 0xC8ECFF};
        resourceName = "Fog";
        resourceColor = 0xFFB8C4D0;
        extraName = "Holes";
        resourceHow = "Fog seeps back 1/s, +1.2/s for every enemy standing in your fog, +8 for every Hole you open. Spend it on Fog Banks (30), the Phantom Fence (15) and Fog Graveyard (70).";
        role = "Fog field controller / wound puppeteer";
        canonStats = "DEAAEE";
        user = "Enya the Hag";
        part = 3;
        plan = "Blanket the arena in fog, nick them to open Holes, then walk their body around on strings through those holes.";
        set(Slot.JAB, new Snips());
        set(Slot.HEAVY, new FogClaw());
        set(Slot.SIGNATURE, new FogBank());
        set(Slot.SPECIAL_1, new PuppetStrings());
        set(Slot.SPECIAL_2, new PhantomFence());
        set(Slot.DEFENSIVE, new FogBody());
        set(Slot.MOBILITY, new FogDrift());
        set(Slot.ULTIMATE, new FogGraveyard());
    }

    /**
     * Called once per runtime. Every cast of (State) rt.st() in this class depends on it.
     */
    @Override
    public Object newState() { return new State(); }

    /**
     * Fifty Fog at the start covers a bank (30) plus a fence (15), but not the Graveyard (70).
     */
    @Override
    public float startResource() { return 50f; }

    // ---- FOG HELPERS ----

    static int holesOn(Ctx ctx) { return ctx.target == null ? 0 : holes((State) ctx.st(), ctx.target); }
    /**
     * Returns false when there is no target.
     */
    static boolean targetInFog(Ctx ctx) { return ctx.target != null && inFog((State) ctx.st(), ctx.target); }

    // Puppet steering for the NPC: burst in the last six ticks, otherwise walk the puppet somewhere useful
    static boolean puppetPlay(Ctx ctx, boolean inMove) {
        // Returns false at once when nothing is puppeted. It returns true after calling the Turn
        // the Blade follow-up, or when it wants steering to go on.
        State s = (State) ctx.st();
        if (s.puppets.isEmpty()) return false;
        int left = 0;
        for (Puppet pp : s.puppets) {
            Status ps = Status.peek(pp.body);
            // left becomes the longest remaining puppet time across all puppets. A puppet with no
            // Status adds nothing, so if none has a Status left stays 0 and the burst fires.
            if (ps != null) left = Math.max(left, ps.puppetUntil - ctx.now);
        }
        // Example: puppetUntil 105 at now 100 gives left 5, which is 6 or less, so Turn the Blade
        // fires before the strings lapse.
        if (left <= 6) { ctx.followUp(Slot.SPECIAL_1); return true; } // burst in the final six ticks
        if (inMove && (ctx.acting() == Slot.JAB || ctx.acting() == Slot.HEAVY)) return false; // let a jab or claw play out
        class_243 tp = ctx.target.method_19538();
        class_243 point = null;
        Wall w = s.wall;
        // The fence route applies only once the wall is armed, the target has not been cut by it
        // yet, and the target is within 12 of the curtain centre.
        if (w != null && ctx.now >= w.armedAt && !w.cut.contains(ctx.target.method_5628()) && tp.method_1022(w.center) < 12) {
            // Walk them through the armed fence: aim at the far side from where they stand
            double sign = Math.signum(tp.method_1020(w.center).method_1026(w.normal));
            // sign is the side of the curtain the target stands on, measured along normal. Moving
            // 2 along normal the opposite way from that side makes the aim point lie beyond the
            // curtain. A sign of 0 is treated as 1.
            point = w.center.method_1020(w.normal.method_1021((sign == 0 ? 1 : sign) * 2.0)); // 2 blocks out, past the curtain
        } else if (!inFog(s, ctx.target)) {
            // Otherwise walk them toward the nearest fog field
            Fog best = null;
            // Picks the field whose centre is nearest the target, and uses it only if that centre
            // lies within 20.
            for (Fog f : s.fogs)
                if (best == null || f.center.method_1022(tp) < best.center.method_1022(tp)) best = f;
            if (best != null && best.center.method_1022(tp) < 20) point = best.center;
        }
        if (point == null) {
            // Nowhere better: a point just in front of you, toward them
            class_243 toThem = tp.method_1020(ctx.me.method_19538()).method_18805(1, 0, 1);
            // toThem is flattened to horizontal. When its length is near zero it is not
            // normalized, and class_243.field_1353 is added instead. Otherwise the point is 1.6
            // out toward the target.
            point = ctx.me.method_19538().method_1019(toThem.method_1027() < 1e-4 ? class_243.field_1353 : toThem.method_1029().method_1021(1.6));
        }
        // tick() steers each puppet toward aimPoint, which follows the caster's look, so turning
        // the caster toward point is what walks the puppet there.
        ctx.lookAt(point, 6); // steer the puppet
        // During another move this only steers and never claims control.
        if (inMove) return false;
        // Keep steering unless the puppet is in melee range with no uncut fence to walk it into
        return (!(ctx.dist <= 3.2) || w != null)
            && (!(ctx.dist <= 3.2) || !w.cut.contains(ctx.target.method_5628()));
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Drop a fog bank on them and fence the approach, open Holes with the third snip and the Fog Claw, then string them up through the Holes, beat on the puppet and Turn the Blade before the strings run out; Fog Graveyard cuts everyone near to 3 Holes for a big string-up")
            .range(4).keepAway(2).mobility(0.6f)
            .custom(ctx -> puppetPlay(ctx, false))
            .during(ctx -> puppetPlay(ctx, true))
            // Lay a fog bank on them while they're outside your fog
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 12).feet().setup().weight(5)
                .when(ctx -> !targetInFog(ctx) && ctx.meter() >= 30))
            // String them up at 2+ Holes, or 1 on a low target, if they're in fog or in sight close by
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 40).noLos().weight(7)
                .when(ctx -> ((State) ctx.st()).puppets.isEmpty()
                    && (holesOn(ctx) >= 2 || holesOn(ctx) >= 1 && ctx.targetHp() < 0.3f)
                    && (targetInFog(ctx) || ctx.dist <= 9.5 && ctx.los)))
            // Nick them for Holes: the third snip opens one
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
            // Follow the snips with the claw
            .opt(Opt.tap(Slot.HEAVY).range(0, 5).weight(3).after(Slot.JAB, 14))
            // Claw from range while they're short of 3 Holes or locked down
            .opt(Opt.tap(Slot.HEAVY).range(2.8, 5).weight(3)
                .when(ctx -> holesOn(ctx) < 3 || ctx.targetLocked()))
            // Fence the path of a target that's moving in
            .opt(Opt.tap(Slot.SPECIAL_2).range(4, 8).weight(3)
                .when(ctx -> ((State) ctx.st()).wall == null && !ctx.targetFleeing() && ctx.targetVel().method_37267() > 0.05))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(ctx -> !ctx.enemyUlting())).opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
            // Graveyard when Puppet Strings is nearly ready to follow and the target isn't at 3 Holes yet
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 8).weight(10)
                .when(ctx -> ctx.cooldownLeft(Slot.SPECIAL_1) <= 16
                    && holesOn(ctx) < MAX_HOLES && (ctx.targetHp() < 0.6f || ctx.enemiesWithin(9) >= 2 || ctx.targetLockedFor(14))));
    }

    /**
     * Tests a vertical cylinder for each field: horizontal distance at most radius, and height
     * from -2.5 to 4.5 relative to the centre, both ends excluded. Example: radius 6 with dx 3 and
     * dz 4 gives 25, which is 36 or less, so it is inside, unless dy is 5.
     */
    static boolean inFog(State s, class_1297 e) {
        for (Fog f : s.fogs) {
            double dx = e.method_23317() - f.center.field_1352, dz = e.method_23321() - f.center.field_1350;
            double dy = e.method_23318() - f.center.field_1351;
            if (dx * dx + dz * dz <= f.radius * f.radius && dy > -2.5 && dy < 4.5) return true;
        }
        return false;
    }

    // Which move's fog an enemy stands in, so the slow is credited to that slot
    static Slot fogSlot(State s, class_1297 e) {
        // Uses the same cylinder test as inFog. The first matching field in list order decides, so
        // where fields overlap the older one is credited. It falls back to SIGNATURE when none
        // matches.
        for (Fog f : s.fogs) {
            double dx = e.method_23317() - f.center.field_1352, dz = e.method_23321() - f.center.field_1350;
            double dy = e.method_23318() - f.center.field_1351;
            if (dx * dx + dz * dz <= f.radius * f.radius && dy > -2.5 && dy < 4.5)
                return f.big ? Slot.ULTIMATE : Slot.SIGNATURE;
        }
        return Slot.SIGNATURE;
    }

    static void credit(StandRuntime rt, Slot slot, class_1297 e) {
        // Points the static StandRuntime.running and rt.curSlot at this runtime and slot so
        // creditEffect attributes the effect to it. The finally block restores both even if
        // crediting throws, which keeps any outer action's values intact.
        StandRuntime outerRt = StandRuntime.running; Slot outer = rt.curSlot;
        StandRuntime.running = rt; rt.curSlot = slot;
        try { StandRuntime.creditEffect(e); }
        finally { rt.curSlot = outer; StandRuntime.running = outerRt; }
    }

    static List<class_1309> enemies(StandRuntime rt, double radius) {
        // Searches a box made by growing the player's bounding box by radius on every side, so
        // corners beyond radius are included. Hitbox.valid filters out anything that is not a
        // legal target.
        return rt.level().method_8390(class_1309.class, rt.p.method_5829().method_1014(radius), e -> Hitbox.valid(rt.p, e));
    }

    static int holes(State s, class_1309 e) {
        // An untracked entity counts as having 0 Holes.
        Hole h = s.holes.get(e);
        return h == null ? 0 : h.count;
    }

    static void addHole(StandRuntime rt, class_1309 e, int n) {
        // Null or non-living targets gain nothing, and no decay timer is created for them.
        if (e == null || !e.method_5805()) return;
        State s = (State) rt.st();
        Hole h = s.holes.computeIfAbsent(e, k -> new Hole());
        int before = h.count;
        // Clamped to MAX_HOLES. Example: count 2 plus n 3 gives 3, so opened is 1 and only 8 Fog
        // is gained.
        h.count = Math.min(MAX_HOLES, h.count + n);
        // Every call pushes decay back 120 ticks, even when the target is already capped and
        // nothing opens.
        h.nextDecay = rt.now() + 120;
        int opened = h.count - before;
        if (opened > 0) {
            // Pays 8 Fog for each Hole actually opened. The blood and sound below also play only
            // then.
            rt.addResource(8 * opened);
            rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + e.method_17682() * 0.55, e.method_23321(),
                    10, 0.25, 0.3, 0.25, 0.02);
            rt.soundAt(e.method_19538(), class_3417.field_14975, 0.9f, 1.4f);
        }
    }

    // Where you're aiming: the block you look at, else a point partway along your look
    static class_243 aimPoint(StandRuntime rt, double range) {
        // If no block is hit within range, the point is 60% of the range along the look. tick()
        // passes 25, so the fallback lies 15 blocks out.
        class_243 eye = rt.p.method_33571();
        class_243 hit = Hitbox.blockHit(rt.level(), eye, rt.look(), range, rt.p);
        return hit != null ? hit : eye.method_1019(rt.look().method_1021(range * 0.6));
    }

    // Where a thrown field lands: the block you're looking at, else a point ahead snapped to ground
    static class_243 groundAim(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // Any ray result whose type is not field_1333 uses the ray's location directly.
        if (r.method_17783() != class_239.class_240.field_1333) return r.method_17784();
        class_243 ahead = rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback));
        // Otherwise it looks fallback blocks ahead along the flat look, then probes down from 1.5
        // above that spot for up to 6 blocks to reach the ground. If there is nothing below, the
        // spot ahead is used as it is.
        class_243 ground = Hitbox.blockHit(rt.level(), ahead.method_1031(0, 1.5, 0), new class_243(0, -1, 0), 6, rt.p);
        return ground != null ? ground : ahead;
    }

    static void releasePuppet(Puppet pp) {
        Status st = Status.peek(pp.body);
        // Cuts the puppet time to now only while the status still shows it puppeted, so a lapsed
        // status is left untouched. It does not remove the Puppet from State.puppets; callers do
        // that.
        if (st != null && st.puppetBy != null && st.puppeted(Combat.now())) st.puppetUntil = Combat.now();
        for (LineEntity l : pp.lines) l.method_31472();
        pp.lines.clear();
    }

    static void clearPuppets(State s) {
        // Releases every puppet and then empties the list, so no strings outlive the state.
        for (Puppet pp : s.puppets) releasePuppet(pp);
        s.puppets.clear();
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 is set while any puppet is held. PuppetStrings.label reads it to show Turn the
        // Blade.
        State s = (State) rt.st();
        return s.puppets.isEmpty() ? 0 : 1; // Blade flag
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        // Reports the highest Hole count on any tracked enemy, or 0 when none is tracked.
        int best = 0;
        for (Hole h : s.holes.values()) best = Math.max(best, h.count);
        return best;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Undoes everything the kit applied to other entities: strings and puppeting, the fog
        // slow, and any fence blindness still in force. It then empties the fields, holes and
        // wall.
        State s = (State) rt.st();
        clearPuppets(s);
        for (class_1309 e : s.slowed) BatchCSafe.unslow(e, FOG_SLOW);
        s.slowed.clear();
        for (Map.Entry<class_1309, Integer> entry : s.blinded.entrySet())
            if (entry.getValue() > rt.now()) entry.getKey().method_6016(class_1294.field_5919);
        s.blinded.clear();
        s.fogs.clear();
        s.holes.clear();
        s.wall = null;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // The third snip opens a Hole
        if (rt.action instanceof Snips && hit.has(1) && !hit.has(256) && ActionData.of(rt).count == 2)
            addHole(rt, hit.target, 1);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Applies only while Fog Body is the running action and before bodyUntil. Hits carrying
        // flag 32 or 64 pass through at full damage.
        if (rt.action instanceof FogBody && rt.now() < s.bodyUntil
                && !hit.has(32) && !hit.has(64)) {
            // Half damage; melee attackers part from the fog carrying a Hole
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_243 at = hit.origin == null ? rt.p.method_19538() : hit.origin;
            rt.level().method_14199(FOG, at.field_1352, at.field_1351 + 1, at.field_1350, 6, 0.4, 0.4, 0.4, 0.0);
            rt.sound(class_3417.field_14628, 1f, 0.6f);
            if (hit.has(1) && hit.attacker != null) {
                class_1309 attacker = hit.attacker;
                // The attacker is copied to a local and the Hole is added one tick later through
                // rt.schedule. The hook returns false on both paths.
                rt.schedule(1, () -> addHole(rt, attacker, 1));
            }
            return false;
        }
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        boolean active = rt.standActive();
        // Expired fields go first, so the scans below see only live ones. While the stand is
        // inactive every field and the wall are cleared.
        s.fogs.removeIf(f -> now >= f.until || !active);
        if (!active) s.wall = null;
        for (Fog f : s.fogs) fogFx(rt, f, now);

        // Crowd control + housekeeping for everyone in your fields
        int inside = 0;
        List<class_1297> seen = new ArrayList<>();
        Set<class_1309> fogged = Collections.newSetFromMap(new IdentityHashMap<>());
        // Only scans while a field is up. With no fogs, fogged stays empty, so the cleanup below
        // unslows everyone.
        if (!s.fogs.isEmpty()) // only scan while a field is up
        for (class_1309 e : enemies(rt, 40)) {
            if (!inFog(s, e)) continue;
            inside++;
            seen.add(e);
            fogged.add(e);
            // The slow is reapplied every tick inside. slowed.add is true only on the first tick
            // of a stay, which limits credit to once per entry.
            BatchCSafe.slow(e, FOG_SLOW, -0.15);
            // Credit the slow to the move whose field they walked into, once per entry
            if (s.slowed.add(e)) credit(rt, fogSlot(s, e), e);
        }
        // Anyone slowed before but not in fog this tick is unslowed and forgotten. Re-entering a
        // field therefore slows and credits them again.
        s.slowed.removeIf(e -> {
            if (fogged.contains(e)) return false;
            BatchCSafe.unslow(e, FOG_SLOW);
            return true;
        });
        s.blinded.values().removeIf(until -> until <= now);

        // At 20 ticks a second, 0.05 per tick is 1 Fog per second, and each enemy inside adds
        // 0.06, which is 1.2 per second. Three enemies inside give 0.23 per tick.
        rt.addResource(0.05f + 0.06f * (float) inside); // the field feeds itself off the scared
        // Every 10 ticks, the enemies found in fog are passed to Net.reveal with 14.
        if (now % 10 == 0 && !seen.isEmpty()) Net.reveal(rt.p, seen, 14);

        // Holes: one closes every 120 ticks spent out of your fog
        for (Iterator<Map.Entry<class_1309, Hole>> it = s.holes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1309, Hole> entry = it.next();
            class_1309 e = entry.getKey();
            Hole h = entry.getValue();
            // Drops entries for dead or removed enemies and for those on another level.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.level()) { it.remove(); continue; }
            // In fog the timer is held 120 ahead, so Holes never close there. Out of fog one
            // closes every 120 ticks, and 3 Holes are gone 360 ticks after the last refresh.
            if (inFog(s, e)) h.nextDecay = now + 120;
            else if (now >= h.nextDecay) {
                h.count--;
                h.nextDecay = now + 120;
            }
            if (h.count <= 0) { it.remove(); continue; }
            // Every 10 ticks a bleed plays, with 2 particles per Hole.
            if (now % 10 == 0) rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.7, e.method_23321(),
                    h.count * 2, 0.22, 0.25, 0.22, 0.0);
        }

        // Puppets walk toward your aim point; their strings hang from above them
        if (!s.puppets.isEmpty()) {
        // The aim point is computed once per tick and shared by all puppets.
        class_243 aim = aimPoint(rt, 25);
        for (Iterator<Puppet> it = s.puppets.iterator(); it.hasNext(); ) {
            Puppet pp = it.next();
            Status ps = Status.peek(pp.body);
            // Drops a puppet whose status lapsed or is missing, that another caster took over,
            // that died, or that changed level.
            if (ps == null || !ps.puppeted(now) || ps.puppetBy != rt.p || !pp.body.method_5805()
                    || pp.body.method_37908() != rt.level()) {
                releasePuppet(pp);
                it.remove();
                continue;
            }
            // Each tick the puppet's destination follows the caster's aim, passed through
            // BatchCSafe.safeTarget.
            ps.puppetTarget = BatchCSafe.safeTarget(pp.body, aim);
            for (int i = 0; i < pp.lines.size(); i++) {
                LineEntity l = pp.lines.get(i);
                if (l.method_31481()) continue;
                // Cut strings are skipped. The rest keep their top ends 4.5 above the body, at
                // -0.5 and +0.5, matching the anchors set in PuppetStrings.
                l.startAt(pp.body.method_19538().method_1031(i == 0 ? -0.5 : 0.5, 4.5, 0));
            }
        }
        }

        // Phantom Fence
        if (s.wall != null) wallTick(rt, s, now);
    }

    /**
     * Draws each field: wisps every 3 ticks, a perimeter ring every 10, and an ambient sound every
     * 40.
     */
    private static void fogFx(StandRuntime rt, Fog f, int now) {
        class_243 eye = rt.p.method_33571();
        if (now % 3 == 0) {
            // Wisps scattered through the volume
            int n = f.big ? 22 : 12;
            for (int i = 0; i < n; i++) {
                double a = rt.p.method_59922().method_43058() * Math.PI * 2;
                // Taking the square root of a uniform draw spreads the wisps evenly over the
                // disc's area instead of crowding the centre.
                double rr = Math.sqrt(rt.p.method_59922().method_43058()) * f.radius;
                double x = f.center.field_1352 + Math.cos(a) * rr;
                double z = f.center.field_1350 + Math.sin(a) * rr;
                double y = f.center.field_1351 + 0.2 + rt.p.method_59922().method_43058() * 2.8;
                if (eye.method_1028(x, y, z) < 6.25) continue; // the caster walks the field - keep the wisp off their face
                rt.level().method_14199(FOG, x, y, z, 1, 0.2, 0.15, 0.2, 0.0);
            }
        }
        if (now % 10 == 0) { // the perimeter, so she can read her own field
            // The ring uses 5 points per block of radius: 30 for a bank and 45 for the Graveyard.
            int steps = (int) (f.radius * 5);
            for (int i = 0; i < steps; i++) {
                double a = (Math.PI * 2 * i) / steps;
                rt.level().method_14199(FOG_EDGE, f.center.field_1352 + Math.cos(a) * f.radius, f.center.field_1351 + 0.15,
                        f.center.field_1350 + Math.sin(a) * f.radius, 1, 0, 0, 0, 0);
            }
        }
        if (now % 40 == 0)
            rt.soundAt(f.center, class_3417.field_23060.comp_349(), 0.5f, 0.6f);
    }

    private static void wallTick(StandRuntime rt, State s, int now) {
        Wall w = s.wall;
        // The wall is cleared at until, before any cutting that tick.
        if (now >= w.until) { s.wall = null; return; }
        boolean armed = now >= w.armedAt;
        if (now % 2 == 0) {
            // Sparse particles until the wall arms, then 14 per draw so the armed state can be
            // read.
            int n = armed ? 14 : 4;
            for (int i = 0; i < n; i++) {
                // sd is spread from -2.5 to 2.5 along the side, matching the curtain's width.
                double sd = (rt.p.method_59922().method_43058() * 2 - 1) * 2.5;
                double h = rt.p.method_59922().method_43058() * 2.8;
                class_243 point = w.center.method_1019(w.side.method_1021(sd)).method_1031(0, h, 0);
                rt.level().method_14199(FOG, point.field_1352, point.field_1351, point.field_1350, 1, 0.05, 0.1, 0.05, 0.0);
            }
        }
        // Walking into the armed curtain cuts each enemy once; anyone already in it when it armed is spared until they leave
        class_238 box = new class_238(w.center, w.center).method_1009(3.2, 0, 3.2).method_1012(0, 3.0, 0).method_989(0, -1.0, 0);
        for (class_1309 e : rt.level().method_8390(class_1309.class, box, x -> Hitbox.valid(rt.p, x))) {
            class_243 d = e.method_19538().method_1020(w.center);
            double along = d.method_1026(w.normal);
            double sd = d.method_1026(w.side);
            // In means within 0.7 of the plane along normal, within 2.6 along side, and from -1 to
            // 3 high.
            boolean in = Math.abs(along) < 0.7 && Math.abs(sd) <= 2.6 && d.field_1351 > -1 && d.field_1351 < 3.0;
            // Stepping out clears the spared mark, so an enemy who stood in the curtain while it
            // armed can be cut when walking back in.
            if (!in) { w.inside.remove(e.method_5628()); continue; }
            // Before arming, anyone inside is marked as spared.
            if (!armed) { w.inside.add(e.method_5628()); continue; }
            // cut.add returns false for an enemy already cut, so each one is cut once per wall.
            if (w.inside.contains(e.method_5628()) || !w.cut.add(e.method_5628())) continue;
            Hit hit = Hit.of(rt.p, e, 1).stun(8).flags(144).slot(Slot.SPECIAL_2);
            hit.origin = w.center;
            Combat.hit(hit);
            // Blindness lasts 30 ticks, and its expiry is recorded in blinded so onRemove can undo
            // it.
            e.method_6092(new class_1293(class_1294.field_5919, 30, 0, false, false));
            s.blinded.put(e, now + 30);
            addHole(rt, e, 1);
            rt.soundAt(e.method_19538(), class_3417.field_24065, 1f, 0.8f);
        }
    }

    // ---- SCISSOR SNIPS: three quick cuts, the third opens a Hole ----
    static final class Snips extends ChainJab {
        /**
         * Three strikes in a chain. The third hits harder with longer stun and push, and
         * onDealtHit gives it the Hole.
         */
        Snips() {
            super("Scissor Snips", 3, 4,
                    Strike.of(1.75f).reach(2.8).radius(0.5).stun(5).push(0.2).sound(class_3417.field_14975, 1.6f),
                    Strike.of(1.75f).reach(2.8).radius(0.5).stun(5).push(0.2).sound(class_3417.field_14975, 1.8f),
                    Strike.of(2.4f).reach(2.8).radius(0.5).stun(10).push(0.6).sound(class_3417.field_14975, 1.2f));
            info("3 snips, 1.75/1.75/2.4 dmg, 2.8 reach; the 3rd opens a Hole");
            anims(new int[]{13, 14}, 13);
        }
    }

    // ---- FOG CLAW: a raking pull that opens a Hole ----
    static final class FogClaw extends Move {
        FogClaw() { super("Fog Claw", 80); stamina = 8; info = "7-tick windup, 5-block rake: 3.5 dmg, 14 stun, drags 1.5 blocks toward you, opens a Hole. Whiff = 14 recovery"; }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the action data so flag starts false and any landed hit is seen this cast.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_23060.comp_349(), 1.2f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Fog gathers 2.5 ahead on even windup ticks.
            if (t < 7 && t % 2 == 0) { // fog gathering ahead of you
                class_243 p = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.5));
                rt.level().method_14199(FOG, p.field_1352, p.field_1351 + 1.2, p.field_1350, 3, 0.4, 0.4, 0.4, 0.0);
            }
            if (t == 7) {
                rt.anim(9);
                class_243 from = rt.origin();
                // The rake stops at the first block within 5. Both the streak tips and the capsule
                // length below use that shortened reach.
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 5, rt.p);
                class_243 tip = wall != null ? wall : from.method_1019(rt.look().method_1021(5));
                // Perpendicular to the flat look. The streaks end at offsets of -0.45, 0 and 0.45
                // from the tip.
                class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
                // Three raking streaks
                for (int i = -1; i <= 1; i++) {
                    LineEntity l = Shots.line(rt, 5, STRING_COLOR);
                    l.startAt(rt.p, 1.4f).endAt(tip.method_1019(side.method_1021(i * 0.45)));
                    l.life = 6;
                    Shots.addLine(rt, l);
                }
                rt.sound(class_3417.field_14729, 1f, 0.6f);
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, rt.look(), wall != null ? from.method_1022(wall) : 5, 0.9)) {
                    class_243 toUser = rt.p.method_19538().method_1020(e.method_19538());
                    // Pull at most 1.5 blocks, stopping 1.2 short of you
                    double drag = Math.min(1.5, BatchCSafe.safePush(e, toUser, Math.max(0, toUser.method_37267() - 1.2)));
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(14).push(drag).dir(toUser).flags(1);
                    if (Combat.hit(h)) {
                        d.flag = true;
                        // A blocked hit still counts as landing, so no whiff recovery follows, but
                        // it opens no Hole.
                        if (!h.blocked) addHole(rt, e, 1);
                    }
                }
                // The 14-tick recovery applies only when no hit landed.
                if (!d.flag) rt.recover(14);
            }
            // The move runs through tick 14.
            return t < 15;
        }
    }

    // ---- FOG BANK: a fog field where you look ----
    static final class FogBank extends Move {
        FogBank() { super("Justice Fog", 60); resourceCost = 30; info = "30 Fog: a 6-block fog bank where you look (12 blocks) for 12 s, 2 at once. Enemies inside are slowed 15%, outlined for you, and their Holes never close"; }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refuses to start below 30 Fog with a message. start spends the Fog.
            if (rt.resource < 30) { rt.deny("Needs 30 Fog"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(30);
            State s = (State) rt.st();
            // Aims up to 12 blocks out, falling back to 4 ahead on the ground.
            class_243 at = groundAim(rt, 12, 4);
            // Fogs are appended in order, so the first non-big entry is the oldest bank. It is
            // removed until fewer than MAX_BANKS remain, and the Graveyard fog is never evicted
            // here.
            while (s.fogs.stream().filter(f -> !f.big).count() >= MAX_BANKS) {
                for (Fog f : s.fogs) if (!f.big) { s.fogs.remove(f); break; } // the oldest bank gives way
            }
            // Each bank lasts 240 ticks from the cast.
            s.fogs.add(new Fog(at, BANK_RADIUS, rt.now() + 240, false));
            rt.anim(7);
            rt.soundAt(at, class_3417.field_23060.comp_349(), 1.5f, 0.5f);
            rt.soundAt(at, class_3417.field_14564.comp_349(), 0.6f, 1.4f);
            rt.level().method_14199(FOG, at.field_1352, at.field_1351 + 1, at.field_1350, 30, 2, 0.8, 2, 0.02);
            return false;
        }
    }

    // ---- PUPPET STRINGS: strings through the Holes, then Turn the Blade ----
    static final class PuppetStrings extends Move {
        PuppetStrings() { super("Puppet Strings", 140); stamina = 10; info = "8-tick windup: every enemy with Holes in your fog (or within 10 blocks, in sight) is puppeted 12 ticks per Hole (max 36), walked to where you aim. Spends the Holes. R again: Turn the Blade (2.4 + 1.2 per Hole spent, max 6, 10 stun, unblockable)"; }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.puppets.isEmpty()) return false;
            // Iterates over a copy. The list is emptied after the loop.
            for (Puppet pp : new ArrayList<>(s.puppets)) {
                class_1309 e = pp.body;
                releasePuppet(pp); // the strings drop before the blade lands
                // Damage follows the Holes spent: 2 Holes give 2.4 + 2.4 = 4.8. Flag 16 is set on
                // the blade hit.
                Hit h = Hit.of(rt.p, e, BLADE_BASE + BLADE_PER_HOLE * pp.holes).stun(10).push(0.3).flags(16);
                h.origin = e.method_19538().method_1019(e.method_5720());
                Combat.hit(h);
                rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 1, e.method_23321(), 20, 0.3, 0.4, 0.3, 0.05);
                rt.soundAt(e.method_19538(), class_3417.field_17614, 1.2f, 0.7f);
                if (e instanceof class_1657 pl) pl.method_7353(class_2561.method_43470("Your own hand turns on you!"), true);
            }
            s.puppets.clear();
            rt.anim(8);
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(8);
            rt.sound(class_3417.field_23060.comp_349(), 1.5f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // During the windup, every enemy with Holes is marked from above.
            if (t < 8 && t % 2 == 0) for (class_1309 e : s.holes.keySet())
                if (e.method_5805())
                    rt.level().method_14199(FOG_EDGE, e.method_23317(), e.method_23318() + 3.5, e.method_23321(), 4, 0.4, 0.2, 0.4, 0.0);
            if (t == 8) {
                int caught = 0;
                // Iterates over a copy because caught enemies are removed from s.holes inside the
                // loop.
                for (class_1309 e : new ArrayList<>(s.holes.keySet())) {
                    int n = holes(s, e);
                    if (n <= 0 || !Hitbox.valid(rt.p, e) || e.method_37908() != rt.level()) continue;
                    // Reach means standing in a field, or being within 10 blocks with line of
                    // sight from the caster's eye to theirs.
                    boolean reach = inFog(s, e) || e.method_5739(rt.p) <= 10 && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
                    if (!reach) continue;
                    // Taking the bind is the whole trade: a body that resists the lift keeps its Holes
                    Hit bind = Hit.of(rt.p, e, 0.5f).stun(0).flags(160);
                    bind.origin = e.method_19538().method_1031(0, 4, 0);
                    // A bind that does not land leaves the Holes in place.
                    if (!Combat.hit(bind)) continue;
                    s.holes.remove(e);
                    Status st = Status.of(e);
                    // Asks for 12 ticks per Hole, capped at 36: 1 Hole asks 12, 3 ask 36.
                    // sealTicks may give less, and a result of 0 or below skips the puppet after
                    // the Holes have already been spent.
                    int dur = st.sealTicks(rt.now(), Math.min(36, 12 * n));
                    if (dur <= 0) continue;
                    st.puppetUntil = rt.now() + dur;
                    st.puppetBy = rt.p;
                    st.puppetTarget = e.method_19538();
                    Puppet pp = new Puppet(e, n);
                    // Two strings from above: cut either one and the puppeting ends at once
                    for (int i = 0; i < 2; i++) {
                        LineEntity l = Shots.line(rt, 5, STRING_COLOR);
                        l.startAt(e.method_19538().method_1031(i == 0 ? -0.5 : 0.5, 4.5, 0))
                                .endAt(e, e.method_17682() * (i == 0 ? 0.7f : 0.45f));
                        // With 1 hp a single hit breaks a string. The listener ends the puppeting
                        // only while this caster still holds it.
                        l.hp = 1;
                        l.listener = (line, by, tags) -> {
                            Status ps = Status.peek(pp.body);
                            if (ps != null && ps.puppetBy == rt.p) ps.puppetUntil = rt.now();
                            rt.soundAt(line.method_19538(), class_3417.field_14983, 1f, 1.4f);
                        };
                        Shots.addLine(rt, l);
                        pp.lines.add(l);
                    }
                    s.puppets.add(pp);
                    caught++;
                    rt.soundAt(e.method_19538(), class_3417.field_15095, 1.2f, 0.5f);
                    if (e instanceof class_1657 pl) pl.method_7353(class_2561.method_43470("Strings through your wounds! (Burst: Alt)"), true);
                }
                // Recovers 12 ticks only when nobody was caught.
                if (caught == 0) rt.recover(12); else rt.anim(9);
            }
            // The move runs through tick 11.
            return t < 12;
        }

        @Override
        public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Turn the Blade" : name; }
    }

    // ---- PHANTOM FENCE: a fog curtain that cuts whoever walks through ----
    static final class PhantomFence extends Move {
        PhantomFence() { super("Phantom Fence", 140); resourceCost = 15; stamina = 6; info = "15 Fog: a 5x3 fog curtain 3 blocks ahead for 8 s, arms after 10 ticks. It blocks sight; walking through it: 1 dmg, 8 stun, 1.5 s blindness, a Hole"; }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refuses below 15 Fog. start spends it.
            if (rt.resource < 15) { rt.deny("Needs 15 Fog"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            State s = (State) rt.st();
            class_243 dir = rt.flatLook();
            // The default spot is 3 blocks ahead along the flat look.
            class_243 center = rt.p.method_19538().method_1019(dir.method_1021(3));
            // A wall in the way: set the curtain just in front of it
            class_243 wall = Hitbox.blockHit(rt.level(), rt.p.method_19538().method_1031(0, 0.5, 0), dir, 3, rt.p);
            // When a block is hit within 3 at knee height, the centre is pulled back 0.6 toward
            // the caster and lowered 0.5.
            if (wall != null) center = wall.method_1020(dir.method_1021(0.6)).method_1023(0, 0.5, 0);
            // Seat the curtain on the ground below
            class_243 ground = Hitbox.blockHit(rt.level(), center.method_1031(0, 1.5, 0), new class_243(0, -1, 0), 5, rt.p);
            if (ground != null) center = ground;
            // Arms 10 ticks after the cast and expires 160 ticks after it. A new cast replaces any
            // existing wall.
            s.wall = new Wall(center, dir, rt.now() + 10, rt.now() + 160);
            rt.anim(7);
            rt.soundAt(center, class_3417.field_23060.comp_349(), 1.2f, 0.8f);
            return false;
        }
    }

    // ---- FOG BODY: become fog for a moment ----
    static final class FogBody extends Move {
        FogBody() { super("Fog Body", 120); info = "12 ticks as fog: hits (not binds or ultimates) deal half damage and melee attackers come out with a Hole. Whiff = 14 recovery"; }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).bodyUntil = rt.now() + 12;
            rt.anim(21);
            rt.sound(class_3417.field_23060.comp_349(), 1.4f, 1f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t % 2 == 0) {
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 6; i++) {
                    // Six points 60 degrees apart, turning 0.3 radians per tick, circle the caster
                    // at 1.4.
                    double a = t * 0.3 + i * Math.PI / 3;
                    rt.level().method_14199(FOG, c.field_1352 + Math.cos(a) * 1.4, c.field_1351 + 0.3,
                            c.field_1350 + Math.sin(a) * 1.4, 1, 0.1, 0.1, 0.1, 0.0);
                }
            }
            // Runs once the window is over. flag is set only when onIncoming absorbed a hit.
            if (t == 13 && !ActionData.of(rt).flag) rt.recover(14);
            // Returns true through tick 12, so the check at 13 fires only if the runner asks for
            // that tick.
            return t <= 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).bodyUntil = 0;
        }
    }

    // ---- FOG DRIFT: blink through your fog, or drift outside it ----
    static final class FogDrift extends Move {
        FogDrift() { super("Fog Drift", 80); stamina = 10; info = "Inside your fog: blink to the point you aim at in the fog (12 blocks). Outside: a 5-block drift"; }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(20);
            class_243 from = rt.p.method_19538();
            // Blinking is possible only when the caster stands in one of their own fields.
            if (inFog(s, rt.p)) {
                // Search back from the farthest point short of any wall for a spot inside a fog field
                class_243 f = rt.flatLook();
                class_243 wall = Hitbox.blockHit(rt.level(), from.method_1031(0, 0.6, 0), f, 12, rt.p);
                // Stops 0.8 short of the first block within 12. With no block, the search starts
                // at 12.
                double dist = wall != null ? Math.max(0, from.method_1031(0, 0.6, 0).method_1022(wall) - 0.8) : 12;
                // Steps back in 0.5 increments down to 2, so the farthest valid spot wins.
                for (double d = dist; d >= 2; d -= 0.5) {
                    class_243 to = from.method_1019(f.method_1021(d));
                    if (!inFogPoint(s, to)) continue;
                    // Land on the ground below that spot, if there's room to stand
                    class_243 ground = Hitbox.blockHit(rt.level(), to.method_1031(0, 1.5, 0), new class_243(0, -1, 0), 5, rt.p);
                    if (ground == null) continue;
                    class_243 off = ground.method_1020(from);
                    // The bounding box is shifted to the landing spot and checked with
                    // method_8587. A false result moves on to the next candidate.
                    if (!rt.level().method_8587(rt.p, rt.p.method_5829().method_989(off.field_1352, off.field_1351 + 0.01, off.field_1350))) continue;
                    rt.level().method_14199(FOG, from.field_1352, from.field_1351 + 1, from.field_1350, 16, 0.4, 0.6, 0.4, 0.01);
                    // Moves the player to the ground spot, passing the current method_36454 and
                    // method_36455 values.
                    rt.p.field_13987.method_14363(ground.field_1352, ground.field_1351 + 0.01, ground.field_1350,
                            rt.p.method_36454(), rt.p.method_36455());
                    rt.p.field_6017 = 0;
                    rt.soundAt(ground, class_3417.field_23060.comp_349(), 1f, 1.5f);
                    return false;
                }
            }
            // With no valid spot, or outside fog, it falls back to the plain drift.
            rt.motion(1, class_243.field_1353, 1, 5);
            rt.level().method_14199(FOG_EDGE, from.field_1352, from.field_1351 + 0.2, from.field_1350, 10, 0.4, 0.1, 0.4, 0.0);
            rt.sound(class_3417.field_23060.comp_349(), 0.8f, 1.6f);
            return false;
        }

        /**
         * A looser test than inFog: height within 4 either way of the centre, used for candidate
         * landing points.
         */
        private static boolean inFogPoint(State s, class_243 p) {
            for (Fog f : s.fogs) {
                double dx = p.field_1352 - f.center.field_1352, dz = p.field_1350 - f.center.field_1350;
                if (dx * dx + dz * dz <= f.radius * f.radius && Math.abs(p.field_1351 - f.center.field_1351) < 4) return true;
            }
            return false;
        }
    }

    // ---- FOG GRAVEYARD: a great fog around you that cuts everyone inside to 3 Holes ----
    static final class FogGraveyard extends Move {
        FogGraveyard() { super("Fog Graveyard", 800); resourceCost = 70; info = "70 Fog: 14-tick telegraph, then a 9-block fog for 10 s centred on you; every enemy inside takes 2 dmg and is cut to 3 Holes. Follow with Puppet Strings"; }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 70) { rt.deny("Needs 70 Fog"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The cost is paid when the cast starts, before the telegraph.
            rt.spendResource(70);
            rt.anim(7);
            rt.windup(14);
            rt.sound(class_3417.field_15163, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Read every tick, so the ring follows the caster, and the field is centred on where
            // they stand at tick 14.
            class_243 c = rt.p.method_19538();
            if (t < 14 && t % 2 == 0) { // the air going white
                int steps = 36;
                for (int i = 0; i < steps; i++) {
                    double a = Math.PI * 2 * i / steps;
                    // The ring rises 0.12 per tick from 0.3, reaching 1.74 by tick 12.
                    rt.level().method_14199(FOG, c.field_1352 + Math.cos(a) * BIG_RADIUS, c.field_1351 + 0.3 + t * 0.12,
                            c.field_1350 + Math.sin(a) * BIG_RADIUS, 1, 0.1, 0.1, 0.1, 0.0);
                }
            }
            if (t == 14) {
                State s = (State) rt.st();
                // Only one Graveyard fog exists at a time. A recast replaces it, and banks are
                // left alone.
                s.fogs.removeIf(f -> f.big);
                // The field lasts 200 ticks.
                s.fogs.add(new Fog(c, BIG_RADIUS, rt.now() + 200, true));
                rt.sound(class_3417.field_23060.comp_349(), 2f, 0.4f);
                rt.sound(class_3417.field_19167, 1f, 0.6f);
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, BIG_RADIUS)) {
                    Hit h = Hit.of(rt.p, e, 2).stun(10).flags(80);
                    h.origin = c;
                    // Only a landed hit adds Holes. Adding 3 caps at 3, so Fog is paid only for
                    // the Holes actually opened: 8 per Hole, 24 from zero.
                    if (Combat.hit(h)) addHole(rt, e, 3);
                }
            }
            // The move runs through tick 17.
            return t < 18;
        }
    }
}
